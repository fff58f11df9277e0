package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.services.MouvementStockService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Builds inventory statistics per item (and per variant) for one structure over a date window,
 * using one native PostgreSQL query made of chained CTEs.
 */
@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Returns one page of rows sorted by a computed column, plus a total count. The start and end
     * bounds are both inclusive. Quantities before start form the opening balance, and quantities
     * up to end form the closing balance.
     */
    @Override
    public Page<InventaireStats> findAllInventaireStats(
            java.time.OffsetDateTime start,
            java.time.OffsetDateTime end,
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            java.util.List<String> categoryIds,
            java.util.List<String> departementIds,
            java.util.List<String> fourniseurIds,
            java.util.List<ColumnFilterDTO> columnFilters) {

        // All inputs that the SQL always binds are checked first, so the query never runs with a
        // null bound parameter.
        if (start == null || end == null) {
            throw new IllegalArgumentException("Les dates de d\u00e9but et de fin sont requises");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le num\u00e9ro de page doit \u00eatre sup\u00e9rieur ou \u00e9gal \u00e0 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit \u00eatre sup\u00e9rieure \u00e0 0");
        }

        // A blank or whitespace-only filter counts as no filter, so no LIKE clause is added and no
        // :filter parameter is bound.
        String normalizedFilter = (filter == null || filter.trim().isEmpty()) ? null : filter.trim();
        // Decides which count strategy is used further down.
        boolean hasColumnFilters = columnFilters != null && !columnFilters.isEmpty();

        // Item types whose sales may come from invoices or restaurant orders. The commercial_sales
        // CTE keeps only lines of these types.
        final String inventaireActiviteTypes = "('SERVICE','SERVICE_DIRECT','PLAT','ACCOMPAGNEMENT','SUPPLEMENT')";
        // Items whose sold quantity comes from invoices / restaurant orders rather than stock movements
        final String inventaireCommercialMerge = ""
                + "(b.equipement_type IN ('SERVICE','SERVICE_DIRECT','ACCOMPAGNEMENT','SUPPLEMENT') OR "
                + "COALESCE(b.plat_qte_mode, '') = 'SANS_SUIVI' OR "
                + "(b.equipement_type = 'PLAT' AND COALESCE(b.plat_qte_mode, 'DEFINI') <> 'DEFINI'))";

        StringBuilder sql = new StringBuilder();

        sql.append("WITH structure_tva AS (");
        // COALESCE makes a null VAT count as 0. If the structure row does not exist, this CTE is
        // empty, and the CROSS JOIN in mouvement_stats then returns no rows at all.
        sql.append("  SELECT COALESCE(tva, 0) AS tva FROM structure WHERE id = :structureId LIMIT 1");
        sql.append("), ");

        sql.append("mouvement_stats_base AS (");
        sql.append("  SELECT ");
        sql.append("    e.id AS equipement_id, ");
        sql.append("    e.equipement_type, ");
        sql.append("    e.name AS nom_produits, ");
        sql.append("    COALESCE(e.code_bar, '') AS reference, ");
        sql.append("    e.category AS categorie, ");
        sql.append("    COALESCE(f.nom, e.fourniseur_id, '') AS fournisseur, ");
        sql.append("    e.create_at, ");
        sql.append("    e.update_at, ");
        sql.append("    e.delete_at, ");
        sql.append("    e.plat_qte_mode, ");

        // Unit purchase price: the movement's own price when non-zero, else the item price, else
        // 0. A recorded price of 0 is treated as missing.
        String invUnitPrixAchat = "COALESCE(NULLIF(ms.prix_achat, 0), e.prix, 0)";
        // Purchase price plus product margin and structure VAT
        String invUnitPrixVenteCatalog =
                "CASE WHEN (" + invUnitPrixAchat + ") > 0 THEN ("
                        + invUnitPrixAchat
                        + ") * (1 + (COALESCE(e.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) "
                        + "ELSE 0 END";
        // Recorded sale price, falling back to the catalog price
        String invUnitPrixVenteReel =
                "COALESCE(NULLIF(ms.prix_vente, 0), " + invUnitPrixVenteCatalog + ")";

        // Opening quantity: additions minus withdrawals strictly before start. Invoice-deletion
        // movements are left out on both sides.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN ms.quantite ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN -ms.quantite ");
        sql.append("      ELSE 0 END), 0) AS qte_precedente, ");

        // Additions inside the window. Invoice deletions and corrective entries are excluded so
        // that only real restocking is counted.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("        AND ms.mouvement_raison_type != 'rectificative' ");
        sql.append("      THEN ms.quantite ");
        sql.append("      ELSE 0 END), 0) AS qte_ajoute, ");

        // CASE order matters here. An invoice-deletion row matches the first branch and is
        // subtracted, even if it is also a RETRAIT. Every other in-window RETRAIT adds its
        // absolute quantity.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) ");
        sql.append("      ELSE 0 END), 0) AS qte_enleve, ");

        // Closing quantity: every addition and withdrawal up to end, invoice deletions included.
        // This differs from the opening balance, which skips them.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite ");
        sql.append("      ELSE 0 END), 0) AS qte_actuelle, ");

        // Net units sold in the window: sales add, while invoice deletions and corrective entries
        // subtract. Example: 10 sold, 2 deleted and 1 corrected gives 7.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) ");
        sql.append("      WHEN ms.mouvement_raison_type = 'rectificative' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) ");
        sql.append("      ELSE 0 END), 0) AS nbre_article_vendu, ");

        // Counts sale movement rows, not units. Each invoice deletion removes one sale, while
        // corrective entries leave the count unchanged.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN 1 ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -1 ");
        sql.append("      ELSE 0 END), 0) AS nbr_vente, ");

        // The value columns below repeat the quantity rules, weighted by a unit price.
        // Purchase-side columns use invUnitPrixAchat. Stock-side sale columns use the catalog
        // price. Sold and withdrawn sale columns use the recorded sale price.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_precedent_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_precedent_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("        AND ms.mouvement_raison_type != 'rectificative' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_ajoute_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("        AND ms.mouvement_raison_type != 'rectificative' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_ajoute_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_retire_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_retire_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_stock_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_stock_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'rectificative' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_vendu_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'rectificative' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_vendu_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS prix_total_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS prix_total_vente ");

        sql.append("  FROM equipement e ");
        // Movement conditions sit in the ON clause so that items without movements still get a
        // row. For those items every SUM is null, and COALESCE turns it into 0.
        sql.append("  LEFT JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
        sql.append("  LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
        sql.append("  WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("    AND e.category_id IN :categoryIds ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            // The && operator matches items sharing at least one department. Each id gets its own
            // placeholder (:dept0, :dept1, ...), and the same numbering must be used when binding
            // further down.
            sql.append("    AND e.departement_list && CAST(ARRAY[");
            for (int i = 0; i < departementIds.size(); i++) {
                if (i > 0) sql.append(",");
                sql.append(":dept").append(i);
            }
            sql.append("] AS TEXT[]) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("    AND e.fourniseur_id IN :fourniseurIds ");
        }
        if (normalizedFilter != null) {
            sql.append("    AND (");
            sql.append("      LOWER(e.name) LIKE :filter ");
            sql.append("      OR LOWER(e.trock_name) LIKE :filter ");
            sql.append("      OR LOWER(e.sub_category) LIKE :filter ");
            sql.append("      OR LOWER(e.code_bar) LIKE :filter ");
            sql.append("      OR LOWER(e.code_n_p_i_u) LIKE :filter ");
            sql.append("      OR LOWER(e.numero_de_lot) LIKE :filter ");
            sql.append("      OR LOWER(e.description) LIKE :filter ");
            sql.append("      OR LOWER(e.category) LIKE :filter ");
            sql.append("    ) ");
        }

        // Items with variants are reported per variant instead
        sql.append(" AND NOT EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");

        // Every non-aggregated column in the select list, f.nom included, has to appear here, or
        // PostgreSQL rejects the query.
        sql.append("  GROUP BY e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at, e.plat_qte_mode ");

        // Appended inside the mouvement_stats_base CTE before its closing parenthesis. Whatever it
        // adds must produce the same columns in the same order as the SELECT above.
        appendInventaireDeclinaisons(sql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);

        sql.append("), ");

        // Sales from invoices, restaurant order lines and their chosen options
        sql.append("commercial_sales AS (");
        sql.append("  SELECT equipement_id, SUM(qte_vendue) AS qte_vendue, SUM(nbr_vente) AS nbr_vente ");
        sql.append("  FROM (");
        sql.append("    SELECT fe.equipement_id AS equipement_id, ");
        sql.append("      SUM(ABS(COALESCE(fe.qte_selectionne, 0))) AS qte_vendue, ");
        sql.append("      COUNT(DISTINCT fe.facture_id) AS nbr_vente ");
        sql.append("    FROM facture_equipement fe ");
        // Replaced invoices are skipped, so only the replacing invoice's lines count.
        sql.append("    INNER JOIN facture fa ON fa.id = fe.facture_id AND fa.delete_at IS NULL AND fa.remplacee_par_facture_id IS NULL ");
        sql.append("    WHERE fe.structure_id = :structureId ");
        sql.append("      AND fe.delete_at IS NULL ");
        // Lines with a blank item id are dropped, so they cannot join to an item.
        sql.append("      AND fe.equipement_id IS NOT NULL AND btrim(fe.equipement_id) <> '' ");
        sql.append("      AND fe.equipement_type IN ").append(inventaireActiviteTypes).append(" ");
        sql.append("      AND fa.create_at >= :start AND fa.create_at <= :end ");
        sql.append("    GROUP BY fe.equipement_id ");
        sql.append("    UNION ALL ");
        sql.append("    SELECT rl.plat_id AS equipement_id, ");
        sql.append("      SUM(ABS(rl.quantite)) AS qte_vendue, ");
        sql.append("      COUNT(DISTINCT rl.commande_id) AS nbr_vente ");
        sql.append("    FROM resto_ligne_commande rl ");
        sql.append("    INNER JOIN resto_commande rc ON rc.id = rl.commande_id AND rc.delete_at IS NULL ");
        sql.append("    INNER JOIN equipement er ON er.id = rl.plat_id AND er.delete_at IS NULL ");
        sql.append("    WHERE rl.structure_id = :structureId ");
        sql.append("      AND rl.delete_at IS NULL ");
        sql.append("      AND rl.plat_id IS NOT NULL AND btrim(rl.plat_id) <> '' ");
        // Cancelled lines are excluded, and only orders that have been paid are counted.
        sql.append("      AND (rl.statut_ligne IS NULL OR rl.statut_ligne <> 'ANNULEE') ");
        sql.append("      AND rc.statut = 'ENCAISSEE' ");
        sql.append("      AND er.equipement_type IN ").append(inventaireActiviteTypes).append(" ");
        sql.append("      AND rl.create_at >= :start AND rl.create_at <= :end ");
        sql.append("    GROUP BY rl.plat_id ");
        sql.append("    UNION ALL ");
        // The option's item id falls back to its choice id. Empty strings become null so that
        // COALESCE can move on to the next value.
        sql.append("    SELECT COALESCE(NULLIF(opt->>'equipementId', ''), NULLIF(opt->>'choixId', '')) AS equipement_id, ");
        sql.append("      SUM(ABS(rl.quantite) * CASE ");
        // The option quantity is used only when it is a plain positive decimal; anything else
        // counts as 1. Example: a line quantity of 3 with an option quantity of "2" gives 6, and
        // with "x" gives 3.
        sql.append("        WHEN (opt->>'quantite') ~ '^[0-9]+([.][0-9]+)?$' AND (opt->>'quantite')::numeric > 0 ");
        sql.append("        THEN (opt->>'quantite')::numeric ELSE 1 END) AS qte_vendue, ");
        sql.append("      COUNT(DISTINCT rl.commande_id) AS nbr_vente ");
        sql.append("    FROM resto_ligne_commande rl ");
        sql.append("    INNER JOIN resto_commande rc ON rc.id = rl.commande_id AND rc.delete_at IS NULL ");
        sql.append("    CROSS JOIN LATERAL jsonb_array_elements( ");
        // Only text starting with '[' is cast to jsonb. Any other value yields an empty array, and
        // the lateral join then produces no rows for that line.
        sql.append("      CASE WHEN rl.options_choisies IS NOT NULL AND btrim(rl.options_choisies) LIKE '[%' ");
        sql.append("        THEN rl.options_choisies::jsonb ELSE '[]'::jsonb END ");
        sql.append("    ) opt ");
        sql.append("    WHERE rl.structure_id = :structureId ");
        sql.append("      AND rl.delete_at IS NULL ");
        sql.append("      AND (rl.statut_ligne IS NULL OR rl.statut_ligne <> 'ANNULEE') ");
        sql.append("      AND rc.statut = 'ENCAISSEE' ");
        sql.append("      AND rl.create_at >= :start AND rl.create_at <= :end ");
        sql.append("      AND upper(COALESCE(opt->>'type', '')) IN ('ACCOMPAGNEMENT', 'SUPPLEMENT') ");
        // Groups by the computed id in the first select column.
        sql.append("    GROUP BY 1 ");
        sql.append("  ) ventes ");
        // Removes option rows whose id was missing in both JSON keys.
        sql.append("  WHERE equipement_id IS NOT NULL AND btrim(equipement_id) <> '' ");
        sql.append("  GROUP BY equipement_id ");
        sql.append("), ");

        sql.append("mouvement_stats AS (");
        sql.append("  SELECT ");
        sql.append("    b.equipement_id, ");
        sql.append("    b.equipement_type, ");
        sql.append("    b.nom_produits, ");
        sql.append("    b.reference, ");
        sql.append("    b.categorie, ");
        sql.append("    b.fournisseur, ");
        sql.append("    b.create_at, ");
        sql.append("    b.update_at, ");
        sql.append("    b.delete_at, ");
        sql.append("    b.qte_precedente, ");
        sql.append("    b.qte_ajoute, ");
        // For items sold through invoices or orders, the larger of the movement-based figure and
        // the commercial figure is kept, so the same sale is not added twice. Example: 4 from
        // movements and 6 from invoices gives 6.
        sql.append("    CASE WHEN ").append(inventaireCommercialMerge).append(" ");
        sql.append("      THEN GREATEST(COALESCE(b.qte_enleve, 0)::numeric, COALESCE(cs.qte_vendue, 0)::numeric) ");
        sql.append("      ELSE b.qte_enleve END AS qte_enleve, ");
        sql.append("    b.qte_actuelle, ");
        sql.append("    CASE WHEN ").append(inventaireCommercialMerge).append(" ");
        sql.append("      THEN GREATEST(COALESCE(b.nbre_article_vendu, 0)::numeric, COALESCE(cs.qte_vendue, 0)::numeric) ");
        sql.append("      ELSE b.nbre_article_vendu END AS nbre_article_vendu, ");
        sql.append("    CASE WHEN ").append(inventaireCommercialMerge).append(" ");
        sql.append("      THEN GREATEST(COALESCE(b.nbr_vente, 0)::numeric, COALESCE(cs.nbr_vente, 0)::numeric) ");
        sql.append("      ELSE b.nbr_vente END AS nbr_vente, ");

        sql.append("    b.solde_precedent_achat, ");
        sql.append("    b.solde_precedent_vente, ");
        sql.append("    b.solde_ajoute_achat, ");
        sql.append("    b.solde_ajoute_vente, ");
        sql.append("    b.solde_retire_achat, ");
        sql.append("    b.solde_retire_vente, ");
        sql.append("    b.solde_stock_achat, ");
        sql.append("    b.solde_stock_vente, ");
        sql.append("    b.solde_vendu_achat, ");
        sql.append("    b.solde_vendu_vente, ");
        sql.append("    b.prix_total_achat, ");
        sql.append("    b.prix_total_vente, ");
        // Margin is computed only for stock-tracked items. The sale total has VAT removed before
        // the purchase total is subtracted. Example: a sale total of 118 with 18% VAT and a
        // purchase total of 80 gives 100 - 80 = 20. NULLIF turns a zero divisor into null instead
        // of raising an error.
        sql.append("    CASE WHEN ((b.equipement_type IN ('PRODUIT', 'BOISSON') AND COALESCE(b.plat_qte_mode, '') <> 'SANS_SUIVI') OR (b.equipement_type = 'PLAT' AND COALESCE(b.plat_qte_mode, 'DEFINI') = 'DEFINI')) THEN ");
        sql.append("      COALESCE(b.prix_total_vente, 0) / NULLIF(1 + st.tva / 100.0, 0) - COALESCE(b.prix_total_achat, 0) ");
        sql.append("    ELSE 0 END AS marge_total, ");
        sql.append("    b.plat_qte_mode ");
        sql.append("  FROM mouvement_stats_base b ");
        sql.append("  CROSS JOIN structure_tva st ");
        sql.append("  LEFT JOIN commercial_sales cs ON cs.equipement_id = b.equipement_id ");

        sql.append(") ");
        // WHERE 1=1 lets each column filter start with AND. The count path searches for this exact
        // text to cut off the CTE prefix, so both strings have to stay identical.
        sql.append("SELECT * FROM mouvement_stats WHERE 1=1 ");
        appendInventaireColumnFilters(sql, columnFilters);

        // Closing quantity is the default sort column.
        String orderBy = "qte_actuelle";
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            // The camelCase sort key is converted to snake_case to match the SQL column aliases. A
            // candidate that is not a plain identifier is ignored and the default is kept.
            String candidate = Utils.camelToSnakeCase(sortBy).trim();
            // Only plain column identifiers may reach the ORDER BY clause
            if (candidate.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                orderBy = candidate;
            }
        }
        // A null or false value sorts descending.
        String direction = (isAscending != null && isAscending) ? "ASC" : "DESC";
        sql.append("ORDER BY ").append(orderBy).append(" ").append(direction);

        Query query = entityManager.createNativeQuery(sql.toString())
                .setParameter("structureId", structureId)
                .setParameter("start", start)
                .setParameter("end", end);

        // Each optional parameter is bound only when its clause was appended. Binding a name that
        // is absent from the SQL, or leaving out one that is present, makes the query fail.
        if (categoryIds != null && !categoryIds.isEmpty()) query.setParameter("categoryIds", categoryIds);
        if (departementIds != null && !departementIds.isEmpty()) {
            for (int i = 0; i < departementIds.size(); i++) query.setParameter("dept" + i, departementIds.get(i));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) query.setParameter("fourniseurIds", fourniseurIds);
        // The filter is lowercased to match the LOWER(...) columns and wrapped in % for a
        // substring match.
        if (normalizedFilter != null) query.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
        bindInventaireColumnFilterParams(query, columnFilters);

        // The page index is zero-based. For example, page 2 with size 20 skips 40 rows.
        int offset = page * size;
        query.setFirstResult(offset);
        query.setMaxResults(size);

        List<Object[]> rawResults = query.getResultList();
        List<InventaireStats> results = new ArrayList<>();

        // Row indexes follow the column order of mouvement_stats: 0 to 8 are identity and
        // timestamps, 9 to 14 are quantities, 15 to 26 are balances, 27 is the margin and 28 is
        // plat_qte_mode.
        for (Object[] row : rawResults) {
            InventaireStats stats = new InventaireStats();
            stats.setEquipementId(row[0] != null ? row[0].toString() : null);

            if (row[1] != null) {
                try {
                    // A type name outside the enum leaves the type null instead of failing the
                    // whole page.
                    stats.setEquipementType(EquipementType.valueOf(row[1].toString()));
                } catch (Exception e) {
                    stats.setEquipementType(null);
                }
            }

            stats.setNomProduits(row[2] != null ? row[2].toString() : null);

            stats.setReference(row[3] != null ? row[3].toString() : null);

            stats.setCategorie(row[4] != null ? row[4].toString() : null);

            stats.setFournisseur(row[5] != null ? row[5].toString() : null);

            stats.setCreateAt(convertToLocalDateTime(row[6]));

            stats.setUpdateAt(convertToLocalDateTime(row[7]));

            stats.setDeleteAt(convertToLocalDateTime(row[8]));

            stats.setQtePrecedente(row[9] != null ? ((Number) row[9]).doubleValue() : 0.0);

            stats.setQteAjoute(row[10] != null ? ((Number) row[10]).doubleValue() : 0.0);

            stats.setQteEnleve(row[11] != null ? ((Number) row[11]).doubleValue() : 0.0);

            stats.setQteActuelle(row[12] != null ? ((Number) row[12]).doubleValue() : 0.0);

            stats.setNbreArticleVendu(row[13] != null ? ((Number) row[13]).doubleValue() : 0.0);

            // The sale count is read as an int, while the other numeric columns are read as
            // doubles.
            stats.setNbrVente(row[14] != null ? ((Number) row[14]).intValue() : 0);

            stats.setSoldePrecedentAchat(row[15] != null ? ((Number) row[15]).doubleValue() : 0.0);

            stats.setSoldePrecedentVente(row[16] != null ? ((Number) row[16]).doubleValue() : 0.0);

            stats.setSoldeAjouteAchat(row[17] != null ? ((Number) row[17]).doubleValue() : 0.0);

            stats.setSoldeAjouteVente(row[18] != null ? ((Number) row[18]).doubleValue() : 0.0);

            stats.setSoldeRetireAchat(row[19] != null ? ((Number) row[19]).doubleValue() : 0.0);

            stats.setSoldeRetireVente(row[20] != null ? ((Number) row[20]).doubleValue() : 0.0);

            stats.setSoldeStockAchat(row[21] != null ? ((Number) row[21]).doubleValue() : 0.0);

            stats.setSoldeStockVente(row[22] != null ? ((Number) row[22]).doubleValue() : 0.0);

            stats.setSoldeVenduAchat(row[23] != null ? ((Number) row[23]).doubleValue() : 0.0);

            stats.setSoldeVenduVente(row[24] != null ? ((Number) row[24]).doubleValue() : 0.0);

            stats.setPrixTotalAchat(row[25] != null ? ((Number) row[25]).doubleValue() : 0.0);

            stats.setPrixTotalVente(row[26] != null ? ((Number) row[26]).doubleValue() : 0.0);

            stats.setMargeTotal(row[27] != null ? ((Number) row[27]).doubleValue() : 0.0);
            // The length check guards against a row with no plat_qte_mode column. An unknown mode
            // value is left null.
            if (row.length > 28 && row[28] != null) {
                try {
                    stats.setPlatQteMode(PlatQteMode.valueOf(row[28].toString()));
                } catch (Exception e) {
                    stats.setPlatQteMode(null);
                }
            }

            results.add(stats);
        }

        long total;
        // Column filters act on computed columns, so only the full query can count rows exactly.
        // Without them, a cheaper count built from the base tables is used.
        if (hasColumnFilters) {
            // Column filters act on computed columns, so the count reuses the full CTE chain
            String ctePrefix = sql.toString();
            // The CTE prefix is cut at the final SELECT. If this text is not found, indexOf
            // returns -1 and the append below throws.
            int selectIdx = ctePrefix.indexOf("SELECT * FROM mouvement_stats WHERE 1=1 ");
            StringBuilder countSqlBuilder = new StringBuilder();
            countSqlBuilder.append(ctePrefix, 0, selectIdx);
            countSqlBuilder.append("SELECT COUNT(*) FROM mouvement_stats WHERE 1=1 ");
            appendInventaireColumnFilters(countSqlBuilder, columnFilters);
            Query countQuery = entityManager.createNativeQuery(countSqlBuilder.toString())
                    .setParameter("structureId", structureId)
                    .setParameter("start", start)
                    .setParameter("end", end);
            if (categoryIds != null && !categoryIds.isEmpty()) countQuery.setParameter("categoryIds", categoryIds);
            if (departementIds != null && !departementIds.isEmpty()) {
                for (int i = 0; i < departementIds.size(); i++) countQuery.setParameter("dept" + i, departementIds.get(i));
            }
            if (fourniseurIds != null && !fourniseurIds.isEmpty()) countQuery.setParameter("fourniseurIds", fourniseurIds);
            if (normalizedFilter != null) countQuery.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
            // The count query has the same named parameters as the page query, so every binding is
            // repeated here.
            bindInventaireColumnFilterParams(countQuery, columnFilters);
            total = ((Number) countQuery.getSingleResult()).longValue();
        } else {
            // The total is the sum of three counts: items without active variants, active variants
            // of active items, and items with variants that have variant-less movements inside the
            // window.
            StringBuilder countSql = new StringBuilder();
            countSql.append("SELECT (");
            countSql.append(" SELECT COUNT(*) FROM equipement e ");
            countSql.append(" WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
            // This NOT EXISTS must match the variant exclusion used in mouvement_stats_base.
            countSql.append(" AND NOT EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");
            appendInventaireCountFilters(countSql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);
            countSql.append(") + (");
            countSql.append(" SELECT COUNT(*) FROM equipement_declinaison d ");
            countSql.append(" JOIN equipement e ON e.id = d.equipement_id AND e.delete_at IS NULL ");
            countSql.append(" WHERE d.delete_at IS NULL AND d.structure_id = :structureId AND e.structure_id = :structureId ");
            appendInventaireCountFilters(countSql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);
            countSql.append(") + (");
            countSql.append(" SELECT COUNT(*) FROM equipement e ");
            countSql.append(" WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
            countSql.append(" AND EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");
            countSql.append(" AND EXISTS (SELECT 1 FROM mouvement_stock ms WHERE ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
            // A movement counts as belonging to the parent item only when its variant id is null
            // or blank.
            countSql.append(" AND (ms.declinaison_id IS NULL OR btrim(ms.declinaison_id) = '') ");
            countSql.append(" AND ms.create_at >= :start AND ms.create_at <= :end) ");
            appendInventaireCountFilters(countSql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);
            countSql.append(") ");
            Query countQuery = entityManager.createNativeQuery(countSql.toString())
                    .setParameter("structureId", structureId)
                    .setParameter("start", start)
                    .setParameter("end", end);
            if (categoryIds != null && !categoryIds.isEmpty()) countQuery.setParameter("categoryIds", categoryIds);
            if (departementIds != null && !departementIds.isEmpty()) {
                for (int i = 0; i < departementIds.size(); i++) countQuery.setParameter("dept" + i, departementIds.get(i));
            }
            if (fourniseurIds != null && !fourniseurIds.isEmpty()) countQuery.setParameter("fourniseurIds", fourniseurIds);
            if (normalizedFilter != null) countQuery.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
            total = ((Number) countQuery.getSingleResult()).longValue();
        }

        // The total sets the page count. It comes from a separate query, so it is not derived from
        // the size of the result list.
        return new PageImpl<>(results, PageRequest.of(page, size), total);
    }

}
