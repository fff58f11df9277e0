/*
 * Once the application is ready, this runs a single new transaction that does three things in
 * order: it switches each live order whose invoice status is AVANCES or NON_PAYE and whose statut
 * is still open to ENCAISSEE, writing one history row per order; it frees tables still marked
 * occupied that have no open order left; and it saves an app_startup_migration marker row. The
 * marker is checked first, so a later startup that finds it writes nothing. Backfill, table
 * release and marker share one transaction, so a failure rolls back all three and the next startup
 * retries from the start. The static predicates work on in-memory orders and need no database.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.models.AppStartupMigration;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoHistoriqueStatutCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.repositories.AppStartupMigrationRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoHistoriqueStatutCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Passe ENCAISSEE les commandes encore ouvertes :
 * factureStatus {@link FactureStatus#AVANCES} / {@link FactureStatus#NON_PAYE}
 * dont le {@code statut} n'est pas encore terminal (ENCAISSEE/CLOTUREE/ANNULEE).
 *
 * Action idempotente, posée dans un {@code app_startup_migration} :
 *  - pour chaque commande cible, statut → ENCAISSEE + une ligne
 *    {@link RestoHistoriqueStatutCommande} (statut "ENCAISSEE_BACKFILL_AVANCES_NON_PAYE") ;
 *  - libération de toute table OCCUPEE/EN_PREPARATION/PRETE_A_PAYER sans
 *    commande encore ouverte (statut LIBRE + champs editLock* effacés).
 *
 * L'addition et {@code modePaiement} ne sont pas touchés.
 *
 * @see com.pelralio.suite.store.models.RestoCommande
 * @see AppStartupMigration
 */
@Slf4j
@Component
public class RestoCommandeAvancesNonPayeEncaisseeMigration {

    /**
     * Together with LEDGER_STRUCTURE_ID, this key identifies the marker row. Changing either value
     * makes the migration run again on databases that already hold the old marker.
     */
    public static final String MIGRATION_KEY = "resto_commande_avances_non_paye_encaissee_v1";
    /** Sentinelle globale : la bascule ne cible aucune tenant en particulier. */
    public static final String LEDGER_STRUCTURE_ID = "00000000-0000-0000-0000-000000000000";
    /** Statut d'historique posé sur les commandes backfillées (audit). */
    public static final String HISTORY_STATUT = "ENCAISSEE_BACKFILL_AVANCES_NON_PAYE";

    private final RestoCommandeRepository commandeRepository;
    private final RestoTableRepository tableRepository;
    private final RestoHistoriqueStatutCommandeRepository historiqueRepository;
    private final AppStartupMigrationRepository migrationRepository;
    private final TransactionTemplate transactionTemplate;

    public RestoCommandeAvancesNonPayeEncaisseeMigration(RestoCommandeRepository commandeRepository,
                                                         RestoTableRepository tableRepository,
                                                         RestoHistoriqueStatutCommandeRepository historiqueRepository,
                                                         AppStartupMigrationRepository migrationRepository,
                                                         PlatformTransactionManager transactionManager) {
        this.commandeRepository = commandeRepository;
        this.tableRepository = tableRepository;
        this.historiqueRepository = historiqueRepository;
        this.migrationRepository = migrationRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives each run its own transaction, separate from any transaction already
        // open on the calling thread, so the run commits or rolls back on its own.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // Runs after the context has fully started. A RuntimeException thrown from applyOnce rolls
        // back every order, history row, table and the marker together.
        transactionTemplate.executeWithoutResult(status -> applyOnce());
    }

    void applyOnce() {
        // The marker is looked up by key and structure id only; its execution time and note play
        // no part in the check.
        if (migrationRepository.existsByMigrationKeyAndStructureId(MIGRATION_KEY, LEDGER_STRUCTURE_ID)) {
            log.info("RestoCommandeAvancesNonPayeEncaisseeMigration: {} déjà exécutée, aucune écriture", MIGRATION_KEY);
            return;
        }

        // The specification narrows the rows in the database, and doitBackfiller applies the same
        // criteria to each loaded instance before any write.
        List<RestoCommande> cibles = commandeRepository.findAll(specCibles());
        int updated = 0;
        for (RestoCommande commande : cibles) {
            if (!doitBackfiller(commande)) {
                continue;
            }
            // Only statut is changed on the order itself. The history row is written right after
            // the save, so each changed order gets exactly one audit entry.
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            commandeRepository.save(commande);
            writeHistory(commande);
            updated++;
        }

        // This must run after the loop. Orders just switched to ENCAISSEE in this transaction no
        // longer count as open, so their tables can be freed in the same run.
        int freed = libererTablesSansCommandeOuverte();

        // The marker is written even when no order or table changed, so orders that match the
        // criteria later are not backfilled by this migration.
        AppStartupMigration marker = new AppStartupMigration();
        marker.setId(AppStartupMigration.buildId(LEDGER_STRUCTURE_ID, MIGRATION_KEY));
        marker.setMigrationKey(MIGRATION_KEY);
        marker.setStructureId(LEDGER_STRUCTURE_ID);
        marker.setExecutedAt(OffsetDateTime.now());
        marker.setNote("Backfill ENCAISSEE pour AVANCES/NON_PAYE encore ouvertes + libération tables");
        migrationRepository.save(marker);

        log.info("RestoCommandeAvancesNonPayeEncaisseeMigration: {} commande(s), {} table(s) libérée(s), marqueur posé",
                updated, freed);
    }

    /** Une commande est à backfiller si elle est AVANCES/NON_PAYE et encore non terminale. */
    static boolean doitBackfiller(RestoCommande commande) {
        // Null or deleted orders are never backfilled. Example: NON_PAYE with statut ANNULEE gives
        // false; AVANCES with any statut other than ENCAISSEE, CLOTUREE or ANNULEE gives true; any
        // other factureStatus, including null, gives false.
        if (commande == null || commande.getDeleteAt() != null) {
            return false;
        }
        FactureStatus fs = commande.getFactureStatus();
        if (fs != FactureStatus.AVANCES && fs != FactureStatus.NON_PAYE) {
            return false;
        }
        StatutCommandeResto statut = commande.getStatut();
        return statut != StatutCommandeResto.ENCAISSEE
                && statut != StatutCommandeResto.CLOTUREE
                && statut != StatutCommandeResto.ANNULEE;
    }

    /** Occupe encore une table si elle n'est ni supprimée, ni terminale, ni annulée. */
    static boolean occupeEncoreLaTable(RestoCommande commande) {
        // This is the same terminal-status test as doitBackfiller but without the invoice filter.
        // An order of any factureStatus keeps its table while its statut is open, and a null
        // statut counts as open.
        if (commande == null || commande.getDeleteAt() != null) {
            return false;
        }
        StatutCommandeResto statut = commande.getStatut();
        return statut != StatutCommandeResto.ENCAISSEE
                && statut != StatutCommandeResto.CLOTUREE
                && statut != StatutCommandeResto.ANNULEE;
    }

    /**
     * The predicate refers to the attributes deleteAt, factureStatus and statut by string name, so
     * renaming those fields on RestoCommande breaks it at run time rather than at compile time.
     */
    private Specification<RestoCommande> specCibles() {
        return (root, query, cb) -> cb.and(
                cb.isNull(root.get("deleteAt")),
                root.get("factureStatus").in(FactureStatus.AVANCES, FactureStatus.NON_PAYE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE)
        );
    }

    private void writeHistory(RestoCommande commande) {
        RestoHistoriqueStatutCommande historique = new RestoHistoriqueStatutCommande();
        historique.setCommandeId(commande.getId());
        historique.setStatut(HISTORY_STATUT);
        historique.setDateHeure(OffsetDateTime.now());
        // No author account is set, because the row comes from the startup run and not from a user
        // action.
        historique.setAuteurUserAccountId(null);
        historique.setStructureId(commande.getStructureId());
        historique.setApiObjetId(commande.getApiObjetId());
        historique.setActif(true);
        historiqueRepository.save(historique);
    }

    /** Libère les tables OCCUPEE/EN_PREPARATION/PRETE_A_PAYER sans plus aucune commande ouverte. */
    private int libererTablesSansCommandeOuverte() {
        // Only live tables in one of the three occupied statuses are candidates; tables already
        // LIBRE, or deleted, are never touched.
        List<RestoTable> tables = tableRepository.findAll((root, query, cb) -> cb.and(
                cb.isNull(root.get("deleteAt")),
                root.get("statut").in(StatutTable.OCCUPEE, StatutTable.EN_PREPARATION, StatutTable.PRETE_A_PAYER)
        ));
        int freed = 0;
        for (RestoTable table : tables) {
            // A table with a null or blank id cannot be matched to orders, so it is left as it is.
            if (table.getId() == null || table.getId().isBlank()) {
                continue;
            }
            // Orders are matched on table, structure and apiObjet ids together. An open order with
            // the same table id but another structure does not keep this table occupied.
            boolean stillOpen = commandeRepository
                    .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            table.getId(), table.getStructureId(), table.getApiObjetId())
                    .stream()
                    .anyMatch(RestoCommandeAvancesNonPayeEncaisseeMigration::occupeEncoreLaTable);
            if (stillOpen) {
                continue;
            }
            // Freeing a table clears all three edit-lock fields along with the statut, so no lock
            // is left on a LIBRE table.
            table.setStatut(StatutTable.LIBRE);
            table.setEditLockUserId(null);
            table.setEditLockExpiresAt(null);
            table.setEditLockCommandeId(null);
            tableRepository.save(table);
            freed++;
        }
        return freed;
    }

    /**
     * Indique si une table reste occupée par au moins une commande ouverte,
     * en ignorant la commande d'identifiant {@code ignoreId}.
     */
    static boolean tableResteOccupee(List<RestoCommande> commandesSurTable, String ignoreId) {
        // Null entries are dropped, and so is the order whose id equals ignoreId; because of
        // Objects.equals, a null ignoreId drops orders that have a null id. Example: with A open
        // and B ENCAISSEE, ignoreId A gives false and ignoreId B gives true.
        return commandesSurTable.stream()
                .filter(Objects::nonNull)
                .filter(c -> !Objects.equals(c.getId(), ignoreId))
                .anyMatch(RestoCommandeAvancesNonPayeEncaisseeMigration::occupeEncoreLaTable);
    }

    /** Filtre miroir du spec JPA, applicable à une instance en mémoire. */
    static boolean matchesCible(RestoCommande commande) {
        // This delegates to doitBackfiller, so this in-memory filter and the backfill loop always
        // apply the same criteria.
        return doitBackfiller(commande);
    }
}
