/*
 * Recomputes montant_total and reste_apayer for the scoped, non-deleted factures with a single SQL
 * statement on the JdbcTemplate injected here, instead of copying rows from the source. Three CTEs
 * come first: the scoped facture ids, a TTC total per facture from its top-level lines, and a paid
 * total per facture from its transactions. Either a COUNT or an UPDATE is then appended to them.
 * Dry-run mode only counts and records skips. Otherwise the update count is recorded as inserted,
 * and any exception becomes an error entry instead of propagating.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationRunEffective;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSql;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Recalcul des montants facture (montant_total, reste_apayer) à partir des lignes
 * {@code facture_equipement} et des transactions déjà importées.
 * Prix TTC d'une ligne : costum_prix, sinon prix × (1 + (marge% + tva%) / 100).
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class FactureMontantsRecalculationMigrationPhase implements MigrationPhaseStep {

    /**
     * Plain JdbcTemplate, not the source accessor used by the copy phases, so every query here
     * runs against the data this template is bound to.
     */
    private final JdbcTemplate jdbcTemplate;
    private final MigrationProperties migrationProperties;

    public FactureMontantsRecalculationMigrationPhase(
            JdbcTemplate jdbcTemplate,
            MigrationProperties migrationProperties) {
        this.jdbcTemplate = jdbcTemplate;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 241 runs after facture (200) and facture_equipement (205), whose lines feed
        // ligne_totaux.
        return 241;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("facture_montants_recalc");
        // Scope condition on the factures, built with the target api-objet id taken from the run
        // settings.
        var where = MigrationSql.whereApiObjetOrStructureTargetSide(scope,
                MigrationRunEffective.targetApiObjetId(migrationProperties));
        // A null argument list becomes an empty array, so the queryForObject and update calls get
        // a non-null varargs array.
        Object[] args = where.args() != null ? where.args() : new Object[0];
        // This text is placed inside "AND (...)" in the scoped CTE, so it must be a condition that
        // can refer to the alias f.
        String scopeFacture = where.sql();

        // Per line: costum_prix when set, else prix × (1 + (marge + tva)/100.0), times
        // qte_selectionne. The tva comes from tva_vente, else the structure's tva, else 0.
        // Example: prix 100, marge 20, tva 20, qte 2 gives 100 × 1.4 × 2 = 280. The 100.0 keeps
        // the division decimal. Child lines (parent_facture_equipement_id set) and deleted rows
        // are excluded. Transactions whose facture_id text is blank are skipped. "transaction" is
        // quoted because it is an SQL keyword.
        String sqlBase = """
                WITH scoped AS (
                    SELECT f.id
                    FROM facture f
                    WHERE f.delete_at IS NULL
                      AND (""" + scopeFacture + """
                    )
                ),
                ligne_totaux AS (
                    SELECT
                        fe.facture_id,
                        SUM(
                            (
                                CASE
                                    WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix
                                    ELSE COALESCE(fe.prix, 0)
                                        * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, s.tva, 0)) / 100.0)
                                END
                            ) * COALESCE(fe.qte_selectionne, 0)
                        ) AS total_ttc
                    FROM facture_equipement fe
                    LEFT JOIN structure s ON s.id = fe.structure_id
                    INNER JOIN scoped sc ON sc.id = fe.facture_id
                    WHERE fe.delete_at IS NULL
                      AND fe.parent_facture_equipement_id IS NULL
                    GROUP BY fe.facture_id
                ),
                paye_totaux AS (
                    SELECT
                        t.facture_id,
                        COALESCE(SUM(t.montant), 0) AS total_paye
                    FROM "transaction" t
                    INNER JOIN scoped sc ON sc.id = t.facture_id
                    WHERE t.delete_at IS NULL
                      AND t.facture_id IS NOT NULL
                      AND NULLIF(BTRIM(t.facture_id::text), '') IS NOT NULL
                    GROUP BY t.facture_id
                )
                """;
        try {
            // In dry-run mode nothing is updated; only the rows that would be touched are counted.
            if (MigrationRunEffective.dryRun(migrationProperties)) {
                // Counts ligne_totaux rows, that is, scoped factures with at least one non-deleted
                // top-level line.
                String countSql = sqlBase + "SELECT COUNT(*)::int FROM ligne_totaux l\n";
                Integer count = jdbcTemplate.queryForObject(countSql, Integer.class, args);
                // A null count is treated as 0.
                result.incrementSkippedBy(count != null ? count : 0);
                return result;
            }

            // Worked example: total 280, main d'oeuvre 50, remise 30 gives montant_total 300. With
            // 350 already paid, reste_apayer is GREATEST(0, -50) = 0. The LEFT JOIN means a
            // facture with no transactions keeps reste_apayer equal to montant_total. Factures
            // without lines are not in ligne_totaux and keep their values.
            String updateSql = sqlBase + """
                    UPDATE facture f
                    SET
                        montant_total = GREATEST(0,
                            l.total_ttc
                            + COALESCE(f.montant_main_oeuvre, 0)
                            - COALESCE(f.remise, 0)),
                        reste_apayer = GREATEST(0,
                            l.total_ttc
                            + COALESCE(f.montant_main_oeuvre, 0)
                            - COALESCE(f.remise, 0)
                            - COALESCE(p.total_paye, 0)),
                        update_at = NOW()
                    FROM ligne_totaux l
                    LEFT JOIN paye_totaux p ON p.facture_id = l.facture_id
                    WHERE f.id = l.facture_id
                    """;
            // The number of updated factures is reported as inserted.
            int updated = jdbcTemplate.update(updateSql, args);
            result.incrementInsertedBy(updated);
        } catch (Exception e) {
            // The exception message is stored in the result and the method continues to the return
            // instead of failing the run.
            result.addError("recalcul montants facture : " + e.getMessage());
        }
        return result;
    }
}
