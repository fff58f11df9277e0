package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.services.MouvementStockService;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    /**
     * Appends only the WHERE conditions whose inputs are non-empty; a null or empty list adds no
     * condition, so it matches everything. The same call is made for both branches of the union,
     * so the bound parameters must be the same for each.
     */
    private void appendInventaireCountFilters(StringBuilder sql, List<String> categoryIds,
            List<String> departementIds, List<String> fourniseurIds, boolean hasFilter) {
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append(" AND e.category_id IN :categoryIds ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            // A sequence of && conditions is an array-overlap test: a row matches when
            // departement_list shares at least one value with the given ids. Each id gets its own
            // parameter :dept0, :dept1, … so the caller must bind exactly departementIds.size() of
            // them, in list order.
            sql.append(" AND e.departement_list && CAST(ARRAY[");
            for (int i = 0; i < departementIds.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append(":dept").append(i);
            }
            sql.append("] AS TEXT[]) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append(" AND e.fourniseur_id IN :fourniseurIds ");
        }
        // One :filter parameter is reused in every LIKE. Each column is lowercased, so the caller
        // must pass a lowercased pattern that already contains its own wildcards.
        if (hasFilter) {
            sql.append(" AND (LOWER(e.name) LIKE :filter OR LOWER(e.trock_name) LIKE :filter ");
            sql.append(" OR LOWER(e.sub_category) LIKE :filter OR LOWER(e.code_bar) LIKE :filter ");
            sql.append(" OR LOWER(e.code_n_p_i_u) LIKE :filter OR LOWER(e.numero_de_lot) LIKE :filter ");
            sql.append(" OR LOWER(e.description) LIKE :filter OR LOWER(e.category) LIKE :filter) ");
        }
    }

    /**
     * Déclinaisons : une ligne par déclinaison, puis une ligne par produit décliné pour ses
     * mouvements de la période sans déclinaison.
     */
    private void appendInventaireDeclinaisons(StringBuilder sql, List<String> categoryIds, List<String> departementIds,
            List<String> fourniseurIds, boolean hasFilter) {
        // The sign of each movement: AJOUT and REBON add, RETRAIT subtracts, and any other type
        // counts as 0.
        String signe = "CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END";
        String achat = "COALESCE(e.prix, 0)";
        // Sale price is the purchase price raised by the product margin plus the structure VAT
        // rate, and it is 0 when there is no price. Example: price 100, margin 20, VAT 18 gives
        // 100 × 1.38 = 138. The subquery must return at most one row.
        String vente = "CASE WHEN COALESCE(e.prix, 0) > 0 THEN COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) ELSE 0 END";
        // Current balance at :end: the opening quantity plus every signed movement up to :end,
        // including those before :start. Example: opening 10, AJOUT 5 before :start, RETRAIT 3
        // inside the period gives 12.
        String actuelle = "COALESCE(d.qte_ouverture, 0) + COALESCE(SUM(CASE WHEN ms.create_at <= :end THEN CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END ELSE 0 END), 0)";

        sql.append(" UNION ALL SELECT e.id, e.equipement_type, ");
        sql.append(" e.name || ' · ' || COALESCE(NULLIF(btrim(d.libelle), ''), ''), ");
        sql.append(" COALESCE(NULLIF(btrim(d.code_bar), ''), COALESCE(e.code_bar, '')), ");
        sql.append(" e.category, COALESCE(f.nom, e.fourniseur_id, ''), e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, ");
        // quantite_ouverture : solde avant le début de la période
        sql.append(" COALESCE(d.qte_ouverture, 0) + COALESCE(SUM(CASE WHEN ms.create_at < :start THEN ")
                .append(signe).append(" ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.create_at >= :start AND ms.create_at <= :end AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite ELSE 0 END), 0), ");
        // Removals count a deleteFacture movement as negative, so a deleted invoice cancels the
        // removal it caused. That branch is tested first, so it wins over RETRAIT.
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) WHEN ms.mouvement_type = 'RETRAIT' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(actuelle).append(", ");
        // Sales net out deleteFacture and rectificative against vente. The count column just below
        // subtracts only deleteFacture.
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'rectificative' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN 1 WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -1 ELSE 0 END), 0), ");
        // Two fixed zero columns keep the column count and order identical to the other branches
        // of the UNION ALL. Every column added anywhere must be added here too, in the same
        // position.
        sql.append(" 0, 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.create_at >= :start AND ms.create_at <= :end AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (").append(achat)
                .append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.create_at >= :start AND ms.create_at <= :end AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (")
                .append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (").append(achat)
                .append(") WHEN ms.mouvement_type = 'RETRAIT' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (")
                .append(vente).append(") WHEN ms.mouvement_type = 'RETRAIT' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        // Stock value columns are the current balance times the unit price. These two are repeated
        // at the end of the select list to fill the last two column positions.
        sql.append(" (").append(actuelle).append(") * (").append(achat).append("), ");
        sql.append(" (").append(actuelle).append(") * (").append(vente).append("), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (")
                .append(achat).append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (")
                .append(vente).append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" (").append(actuelle).append(") * (").append(achat).append("), ");
        sql.append(" (").append(actuelle).append(") * (").append(vente).append(") ");
        sql.append(" FROM equipement_declinaison d ");
        sql.append(" JOIN equipement e ON e.id = d.equipement_id AND e.delete_at IS NULL ");
        // Movements are matched to their declinaison through the join. A declinaison with no
        // movements still gives a row, because the LEFT JOIN turns the sums into 0 through
        // COALESCE.
        sql.append(" LEFT JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL AND ms.declinaison_id = d.id ");
        sql.append(" LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
        sql.append(" WHERE d.delete_at IS NULL AND d.structure_id = :structureId AND e.structure_id = :structureId ");
        appendInventaireCountFilters(sql, categoryIds, departementIds, fourniseurIds, hasFilter);
        // Every non-aggregated column must be listed here, including e.prix and e.marge_produit,
        // because the price expressions use them.
        sql.append(
                " GROUP BY d.id, d.libelle, d.qte_ouverture, d.code_bar, e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, e.prix, e.marge_produit ");

        // Mouvements de la période sans déclinaison, pour les produits qui ont des déclinaisons
        sql.append(
                " UNION ALL SELECT e.id, e.equipement_type, e.name || ' · avant déclinaisons', COALESCE(e.code_bar, ''), ");
        sql.append(" e.category, COALESCE(f.nom, e.fourniseur_id, ''), e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, ");
        // Opening quantity and current balance are 0 in this row. It reports only period activity,
        // so no stock is counted twice against the declinaison rows.
        sql.append(" 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) WHEN ms.mouvement_type = 'RETRAIT' THEN ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(" 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'rectificative' THEN -ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN 1 WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -1 ELSE 0 END), 0), ");
        sql.append(" 0, 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (").append(achat)
                .append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (")
                .append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) * (").append(achat).append(") WHEN ms.mouvement_type = 'RETRAIT' THEN ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) * (")
                .append(vente).append(") WHEN ms.mouvement_type = 'RETRAIT' THEN ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" 0, 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite) * (").append(achat)
                .append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') THEN -ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite) * (").append(vente)
                .append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') THEN -ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" 0, 0 ");
        sql.append(" FROM equipement e ");
        // An inner join, combined with the date limit in the join condition, keeps only products
        // that have movements without a declinaison in the period. The sums below therefore need
        // no date checks of their own.
        sql.append(" JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
        // Treats a blank or whitespace declinaison_id the same as NULL.
        sql.append(" AND (ms.declinaison_id IS NULL OR btrim(ms.declinaison_id) = '') ");
        sql.append(" AND ms.create_at >= :start AND ms.create_at <= :end ");
        sql.append(" LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
        sql.append(" WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
        // Restricts this row to products that do have live declinaisons; products without any are
        // not handled by this method.
        sql.append(
                " AND EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");
        appendInventaireCountFilters(sql, categoryIds, departementIds, fourniseurIds, hasFilter);
        sql.append(
                " GROUP BY e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, e.prix, e.marge_produit ");
    }

}
