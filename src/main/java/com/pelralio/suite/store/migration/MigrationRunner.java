/*
 * Runs one migration: it merges request overrides with configuration into a snapshot and binds
 * that snapshot, plus an optional ad hoc source connection, to the calling thread. It then either
 * logs a schema diff of the core tables and stops, or checks the scope, logs the diff and calls
 * each phase in ascending order. Progress events go through MigrationProgressContext, so they
 * reach the UI only if the caller installed a listener on the same thread. Every exit from the try
 * block clears the thread-bound source, closing its pool, and ends the snapshot, so the thread
 * carries nothing into a later run.
 */
package com.pelralio.suite.store.migration;

import com.pelralio.suite.store.migration.schema.SchemaDiffReport;
import com.pelralio.suite.store.migration.schema.SchemaDiffService;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Exécute les phases de migration dans un ordre stable (rapport schéma + copie ou simulation). */
@Service
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class MigrationRunner {

    private static final Logger log = LoggerFactory.getLogger(MigrationRunner.class);

    /**
     * The schema diff compares these tables in both report-only and full runs; in this class,
     * adding a table only changes what diffTables is asked to compare.
     */
    private static final Set<String> CORE_TABLES = Set.of(
        "abonnement",
        "structure",
        "user_account",
        "access_role",
        "role_id_structure_id",
        "departement_structureid",
        "business_type",
        "category",
        "client",
        "fourniseur",
        "code_promo_client",
        "garanty",
        "equipement",
        "custom_prise",
        "produit_forfaits",
        "historique_prix",
        "historique_approv",
        "devis_client",
        "devis_equipement",
        "facture",
        "facture_equipement",
        "commande",
        "bon_livraison",
        "bon_livraison_equipement",
        "mouvement_stock",
        "transaction",
        "depense",
        "addition",
        "addition_equipement",
        "bon_commande",
        "bon_payment",
        "fond_caisse",
        "payment_history",
        "pannier",
        "pannier_equipement",
        "tache",
        "tache_equipement",
        "reminder_notification",
        "rapport_vente",
        "rapport_approvisionnement",
        "notification_message",
        "file_storage",
        "structure_associer",
        "registration_promo_code",
        "document_liee",
        "compta_exercice",
        "compta_type_journal_config",
        "compta_plan_comptable_ohada",
        "compta_compte_tiers",
        "compta_saisie",
        "compta_ecriture",
        "compta_automatisation_mapping",
        "compta_grand_livre",
        "compta_balance");
    private final MigrationProperties migrationProperties;
    private final Environment environment;
    private final SchemaDiffService schemaDiffService;
    private final List<MigrationPhaseStep> phaseSteps;

    public MigrationRunner(MigrationProperties migrationProperties,
                           Environment environment,
                           SchemaDiffService schemaDiffService,
                           List<MigrationPhaseStep> phaseSteps) {
        this.migrationProperties = migrationProperties;
        this.environment = environment;
        this.schemaDiffService = schemaDiffService;
        // Sorted once by order(); steps with equal order keep the injected list's order, because
        // sorting an ordered stream is stable.
        this.phaseSteps = phaseSteps.stream()
            .sorted(Comparator.comparingInt(MigrationPhaseStep::order))
            .toList();
    }

    /**
     * Fusionne null = défaut configuration ; valeurs explicites pour le run courant.
     */
    public MigrationRunSnapshot buildSnapshot(Boolean dryRunOverride,
                                              Boolean skipExistingOverride,
                                              Integer batchSizeOverride,
                                              Boolean failFastOverride,
                                              String targetApiObjetIdOverride,
                                              String sourceJdbcUrlOverride,
                                              String sourceUsernameOverride,
                                              String sourcePasswordOverride) {
        // Each null override falls back to the configured value, so a request that sets only
        // dryRun keeps every other configured option.
        boolean dry = dryRunOverride != null ? dryRunOverride : migrationProperties.isDryRun();
        boolean skip = skipExistingOverride != null ? skipExistingOverride : migrationProperties.isSkipExisting();
        // A batch override of zero or less is ignored, so 0 becomes the configured size; a
        // configured size of zero or less then becomes 100 in the snapshot constructor.
        int batch = batchSizeOverride != null && batchSizeOverride > 0 ? batchSizeOverride : migrationProperties.getBatchSize();
        boolean ff = failFastOverride != null ? failFastOverride : migrationProperties.isFailFast();
        // A blank target override counts as absent; the result is trimmed, so " abc " becomes
        // "abc".
        String target = targetApiObjetIdOverride != null && !targetApiObjetIdOverride.isBlank()
                ? targetApiObjetIdOverride.trim()
                : (migrationProperties.getTargetApiObjetId() == null ? "" : migrationProperties.getTargetApiObjetId().trim());
        // No default URL is read here; without an override no ad hoc pool is built, and the
        // accessor falls back to the migrationJdbcTemplate bean.
        String srcUrl = sourceJdbcUrlOverride != null && !sourceJdbcUrlOverride.isBlank()
                ? sourceJdbcUrlOverride.trim()
                : "";
        String srcUser = "";
        String srcPass = "";
        // Credentials are resolved only for an ad hoc URL. Each blank override falls back to
        // migration.source.username or migration.source.password, and the password is not trimmed.
        if (!srcUrl.isEmpty()) {
            srcUser = sourceUsernameOverride != null && !sourceUsernameOverride.isBlank()
                    ? sourceUsernameOverride.trim()
                    : nullToEmpty(environment.getProperty("migration.source.username"));
            srcPass = sourcePasswordOverride != null && !sourcePasswordOverride.isBlank()
                    ? sourcePasswordOverride
                    : nullToEmpty(environment.getProperty("migration.source.password"));
        }
        return new MigrationRunSnapshot(dry, skip, batch, ff, target, srcUrl, srcUser, srcPass);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public MigrationRunResult run(MigrationScope scope, MigrationRunSnapshot snapshot, boolean schemaReportOnly) {
        MigrationRunResult out = new MigrationRunResult(schemaReportOnly);

        // Bound before the try, so phases and MigrationRunEffective see this snapshot; the finally
        // block removes it.
        MigrationRunContextHolder.begin(snapshot);
        MigrationProgressContext.publish(new MigrationProgressEvent(
                1, "Initialisation de la migration…", "", 0, phaseSteps.size()));
        try {
            // The ad hoc pool is installed for this thread, so MigrationSourceJdbcAccessor returns
            // it instead of the default; clear in the finally block closes it.
            if (snapshot.usesAdHocSource()) {
                HikariDataSource adhoc = MigrationAdhocSourceDataSourceFactory.create(
                        snapshot,
                        migrationProperties,
                        environment);
                MigrationSourceJdbcOverrideHolder.install(new JdbcTemplate(adhoc), adhoc);
                log.info("[migration] Source JDBC ad hoc (run unique) : {}", snapshot.sourceJdbcUrl());
            }

            log.info("=== Migration DB (migration.tool.enabled) ===");
            // Report-only mode returns after the diff without checking the scope, so an empty
            // scope is accepted here.
            if (schemaReportOnly) {
                MigrationProgressContext.publish(new MigrationProgressEvent(
                        10, "Génération du rapport de schéma…", "schema", 0, 1));
                SchemaDiffReport report = schemaDiffService.diffTables(CORE_TABLES);
                schemaDiffService.logReport(report);
                log.info("=== Fin rapport schema (aucune donnee copiee) ===");
                MigrationProgressContext.publish(new MigrationProgressEvent(
                        100, "Rapport de schéma terminé.", "schema", 1, 1));
                return out;
            }

            // A full run needs at least one source api_objet_id or structure_id; otherwise it
            // returns with a fatal message and no phase runs.
            if (scope.isEmpty()) {
                out.setFatalMessage("Renseigner au moins un api_objet_id source et/ou un structure_id.");
                MigrationProgressContext.publish(new MigrationProgressEvent(
                        100, out.getFatalMessage(), "", 0, phaseSteps.size()));
                return out;
            }
            log.info("api_objet_id source : {} | structure_id : {}", scope.apiObjetIds(), scope.structureIds());
            log.info("dryRun={}, skipExisting={}, targetApiObjetId={}",
                    snapshot.dryRun(),
                    snapshot.skipExisting(),
                    snapshot.hasTargetApiObjetId() ? snapshot.targetApiObjetId() : "(inchangé depuis source)");

            MigrationProgressContext.publish(new MigrationProgressEvent(
                    5, "Analyse du schéma cible/source…", "schema", 0, phaseSteps.size()));
            SchemaDiffReport report = schemaDiffService.diffTables(CORE_TABLES);
            schemaDiffService.logReport(report);

            int totalSteps = phaseSteps.size();
            for (int i = 0; i < totalSteps; i++) {
                MigrationPhaseStep step = phaseSteps.get(i);
                // The simple class name labels the progress and error messages; once the phase
                // returns, its result's own name is used instead.
                String phaseName = step.getClass().getSimpleName();
                int currentStep = i + 1;
                // Start percent for step i: with 4 steps, step 1 starts at 5 and step 3 at 5 +
                // round(2 * 94 / 4) = 52.
                int startPercent = progressPercent(i, totalSteps);
                MigrationProgressContext.publish(new MigrationProgressEvent(
                        startPercent,
                        "Phase " + currentStep + "/" + totalSteps + " : " + phaseName,
                        phaseName,
                        currentStep,
                        totalSteps));
                try {
                    // Every phase receives the same scope; option values reach it through the
                    // thread-bound snapshot rather than as arguments.
                    MigrationPhaseResult r = step.migrate(scope);
                    log.info("Phase [{}] inseres/mis a jour={}, ignores={}, erreurs={}",
                            r.getPhaseName(),
                            r.getInserted(),
                            r.getSkipped(),
                            r.getErrors());
                    for (String err : r.getErrorMessages()) {
                        log.warn("  erreur : {}", err);
                    }
                    // Only phases that return are recorded; a phase that throws adds no entry to
                    // the result.
                    out.addPhase(MigrationPhaseResultDto.from(r));
                    MigrationProgressContext.publish(new MigrationProgressEvent(
                            progressPercent(currentStep, totalSteps),
                            "Phase terminée : " + r.getPhaseName(),
                            r.getPhaseName(),
                            currentStep,
                            totalSteps));
                } catch (Exception e) {
                    log.error("Phase {} a leve une exception JDBC / runtime", step.getClass().getSimpleName(), e);
                    MigrationProgressContext.publish(new MigrationProgressEvent(
                            progressPercent(currentStep, totalSteps),
                            "Erreur pendant la phase : " + phaseName,
                            phaseName,
                            currentStep,
                            totalSteps));
                    // With failFast, the run stops at the first phase that throws and records that
                    // phase's class name and the exception message; without it, the error is only
                    // logged and the next phase runs.
                    if (snapshot.failFast()) {
                        out.setFatalMessage(step.getClass().getSimpleName() + ": " + e.getMessage());
                        return out;
                    }
                }
            }
            log.info("=== Migration terminee ===");
        } finally {
            // Clears the source before ending the snapshot; both run on every return path,
            // including the early returns for report-only mode and an empty scope.
            MigrationSourceJdbcOverrideHolder.clear();
            MigrationRunContextHolder.end();
        }
        return out;
    }

    private static int progressPercent(int completedSteps, int totalSteps) {
        // With no phases there is nothing to weight, so progress is reported as complete.
        if (totalSteps <= 0) {
            return 100;
        }
        // Maps completed steps onto 5 to 99, so a finished full run reports at most 99 while the
        // report-only and empty-scope paths publish 100; for example, 3 of 4 gives 5 + round(70.5)
        // = 76.
        return Math.min(99, 5 + (int) Math.round((completedSteps * 94.0) / totalSteps));
    }

    /** Utilise directement {@link MigrationProperties} (ex. appels internes). */
    public MigrationRunResult runFromConfiguration() {
        // Builds the scope from the configured comma-separated id lists and passes all-null
        // overrides, so every option comes from MigrationProperties.
        MigrationScope scope = new MigrationScope(
                migrationProperties.resolvedApiObjetIds(),
                migrationProperties.resolvedStructureIds());
        MigrationRunSnapshot snap = buildSnapshot(null, null, null, null, null, null, null, null);
        return run(scope, snap, migrationProperties.isSchemaReportOnly());
    }
}
