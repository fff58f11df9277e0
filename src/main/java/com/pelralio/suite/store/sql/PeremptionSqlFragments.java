/*
 * Builds, in two halves, a PostgreSQL subquery that splits each equipment's remaining stock into
 * already expired, soon expiring and still good quantities. The begin method writes the outer
 * computation and the inner per-equipment aggregates. The caller must then append the FROM, joins
 * and GROUP BY that bind aliases e and ha, and finally call the end method to close the derived
 * table as s. Each supply lot counts only what is left of it after its non-deleted RETRAIT
 * movements are subtracted.
 */
package com.pelralio.suite.store.sql;

/**
 * Fragments SQL réutilisables pour les indicateurs de péremption
 * au niveau relation {@code equipement} ↔ {@code historique_approv}.
 */
public final class PeremptionSqlFragments {

    private PeremptionSqlFragments() {
    }

    /**
     * Stock is attributed first to lots without an expiry date, then to expired lots, then to lots
     * in the alert window, and whatever is left is good. Example: q 100, sum_null 30, sum_exp 50,
     * sum_enc 40 gives deja_perime min(70, 50) = 50, encour_de_permemtion min(20, 40) = 20 and
     * encor_bien 100 - 50 - 20 = 30.
     */
    public static void beginStatsPeremptionPerEquipmentSubquery(final StringBuilder sql) {
        sql.append("  SELECT\n");
        sql.append("    s.equipement_id,\n");
        sql.append("    LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp) AS deja_perime,\n");
        sql.append("    LEAST(\n");
        sql.append("      GREATEST(0, GREATEST(0, s.q - s.sum_null) - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)),\n");
        sql.append("      s.sum_enc\n");
        sql.append("    ) AS encour_de_permemtion,\n");
        sql.append("    GREATEST(\n");
        sql.append("      0,\n");
        sql.append("      s.q\n");
        sql.append("      - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)\n");
        sql.append("      - LEAST(\n");
        sql.append("          GREATEST(0, GREATEST(0, s.q - s.sum_null) - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)),\n");
        sql.append("          s.sum_enc\n");
        sql.append("        )\n");
        sql.append("    ) AS encor_bien\n");
        sql.append("  FROM (\n");
        sql.append("    SELECT\n");
        sql.append("      e.id AS equipement_id,\n");
        // A null or negative remaining quantity counts as 0, and then all three outputs are 0.
        sql.append("      GREATEST(0, COALESCE(e.qte_restante, 0)) AS q,\n");
        sql.append("      COALESCE(SUM(\n");
        sql.append("        CASE\n");
        // A lot whose date is today counts as expired. The next bucket covers dates from tomorrow
        // up to today plus alert_peremption days, so with a null alert value that bucket is empty.
        sql.append("          WHEN ha.perime_at IS NOT NULL AND (ha.perime_at)::date <= CURRENT_DATE\n");
        sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE((\n");
        sql.append("            SELECT SUM(mm.quantite) FROM mouvement_stock mm\n");
        sql.append("            WHERE mm.delete_at IS NULL\n");
        sql.append("              AND mm.mouvement_type = 'RETRAIT'\n");
        sql.append("              AND mm.historique_approv_id IS NOT NULL\n");
        sql.append("              AND mm.historique_approv_id = ha.id\n");
        sql.append("          ), 0))\n");
        sql.append("          ELSE 0\n");
        sql.append("        END\n");
        sql.append("      ), 0) AS sum_exp,\n");
        sql.append("      COALESCE(SUM(\n");
        sql.append("        CASE\n");
        sql.append("          WHEN ha.perime_at IS NOT NULL\n");
        sql.append("            AND (ha.perime_at)::date > CURRENT_DATE\n");
        sql.append("            AND (ha.perime_at)::date <= CURRENT_DATE + COALESCE(e.alert_peremption, 0)\n");
        sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE((\n");
        sql.append("            SELECT SUM(mm.quantite) FROM mouvement_stock mm\n");
        sql.append("            WHERE mm.delete_at IS NULL\n");
        sql.append("              AND mm.mouvement_type = 'RETRAIT'\n");
        sql.append("              AND mm.historique_approv_id IS NOT NULL\n");
        sql.append("              AND mm.historique_approv_id = ha.id\n");
        sql.append("          ), 0))\n");
        sql.append("          ELSE 0\n");
        sql.append("        END\n");
        sql.append("      ), 0) AS sum_enc,\n");
        sql.append("      COALESCE(SUM(\n");
        sql.append("        CASE\n");
        sql.append("          WHEN ha.perime_at IS NULL\n");
        sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE((\n");
        sql.append("            SELECT SUM(mm.quantite) FROM mouvement_stock mm\n");
        sql.append("            WHERE mm.delete_at IS NULL\n");
        sql.append("              AND mm.mouvement_type = 'RETRAIT'\n");
        sql.append("              AND mm.historique_approv_id IS NOT NULL\n");
        sql.append("              AND mm.historique_approv_id = ha.id\n");
        sql.append("          ), 0))\n");
        sql.append("          ELSE 0\n");
        sql.append("        END\n");
        sql.append("      ), 0) AS sum_null\n");
    }

    /**
     * Must be called after the caller's grouping clause: it closes the parenthesis opened by FROM
     * ( and names the derived table s that the outer SELECT reads.
     */
    public static void endStatsPeremptionPerEquipmentSubquery(final StringBuilder sql) {
        sql.append("  ) s\n");
    }
}
