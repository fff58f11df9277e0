package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    /**
     * Appends one AND clause per usable filter, using named parameters icf0, icf1, ... numbered
     * only over filters that were kept. Column names come from the fixed switch below, so only
     * whitelisted identifiers ever reach the SQL text.
     */
    private void appendInventaireColumnFilters(StringBuilder sql, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null
                    || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            String operator = filter.getOperator();
            // The index advances only after a clause is appended, so skipped filters leave no gaps
            // in the numbering.
            String param = "icf" + index;
            String sqlColumn = switch (column) {
                case "reference" -> "reference";
                case "nomProduits" -> "nom_produits";
                case "fournisseur" -> "fournisseur";
                case "qtePrecedente" -> "qte_precedente";
                case "qteAjoute" -> "qte_ajoute";
                case "qteEnleve" -> "qte_enleve";
                case "qteActuelle" -> "qte_actuelle";
                case "nbreArticleVendu" -> "nbre_article_vendu";
                case "nbrVente" -> "nbr_vente";
                case "soldePrecedentAchat" -> "solde_precedent_achat";
                case "soldePrecedentVente" -> "solde_precedent_vente";
                case "soldeAjouteAchat" -> "solde_ajoute_achat";
                case "soldeAjouteVente" -> "solde_ajoute_vente";
                case "soldeRetireAchat" -> "solde_retire_achat";
                case "soldeRetireVente" -> "solde_retire_vente";
                case "soldeStockAchat" -> "solde_stock_achat";
                case "soldeStockVente" -> "solde_stock_vente";
                case "soldeVenduAchat" -> "solde_vendu_achat";
                case "soldeVenduVente" -> "solde_vendu_vente";
                // Unknown column names are dropped silently instead of failing the whole query.
                default -> null;
            };
            if (sqlColumn == null) {
                continue;
            }
            boolean textFilter = "reference".equals(column)
                    || "nomProduits".equals(column)
                    || "fournisseur".equals(column);
            // Text columns compare case-insensitively with NULL treated as ''; any operator that
            // is not exact falls back to a substring match.
            if (textFilter) {
                if (ColumnFilterUtils.isExactText(operator)) {
                    sql.append("AND LOWER(COALESCE(").append(sqlColumn)
                            .append(", '')) = LOWER(:").append(param).append(") ");
                } else {
                    sql.append("AND LOWER(COALESCE(").append(sqlColumn)
                            .append(", '')) LIKE LOWER(CONCAT('%', :").append(param).append(", '%')) ");
                }
            } else {
                String op = ColumnFilterUtils.normalizeOperator(operator);
                // contains on a numeric column matches against the number's text form, with NULL
                // read as 0.
                if ("contains".equals(op)) {
                    sql.append("AND CAST(COALESCE(").append(sqlColumn)
                            .append(", 0) AS text) LIKE CONCAT('%', :").append(param).append(", '%') ");
                } else {
                    sql.append("AND COALESCE(").append(sqlColumn).append(", 0) ")
                            .append(ColumnFilterUtils.sqlNumberOperator(operator)).append(" :").append(param).append(" ");
                }
            }
            index++;
        }
    }

    /**
     * Must skip exactly the same filters, in the same order, as appendInventaireColumnFilters, so
     * that each icfN bound here matches the icfN placeholder written there; any change to one
     * loop's skip rules must be made in the other.
     */
    private void bindInventaireColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null
                    || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            boolean known = switch (column) {
                case "reference", "nomProduits", "fournisseur",
                        "qtePrecedente", "qteAjoute", "qteEnleve", "qteActuelle", "nbreArticleVendu",
                        "nbrVente", "soldePrecedentAchat", "soldePrecedentVente", "soldeAjouteAchat",
                        "soldeAjouteVente", "soldeRetireAchat", "soldeRetireVente", "soldeStockAchat",
                        "soldeStockVente", "soldeVenduAchat", "soldeVenduVente" -> true;
                default -> false;
            };
            if (!known) {
                continue;
            }
            boolean textFilter = "reference".equals(column)
                    || "nomProduits".equals(column)
                    || "fournisseur".equals(column);
            // Text columns and contains filters bind the trimmed string; all other filters bind a
            // number to match the numeric comparison.
            if (textFilter
                    || "contains".equals(ColumnFilterUtils.normalizeOperator(filter.getOperator()))) {
                query.setParameter("icf" + index, filter.getValue().trim());
            } else {
                Double numeric = ColumnFilterUtils.parseNumber(filter.getValue());
                // A value that does not parse as a number is bound as 0.0, so the filter still
                // applies rather than being skipped.
                query.setParameter("icf" + index, numeric != null ? numeric : 0.0);
            }
            index++;
        }
    }

    /**
     * Returns {sourceDeclinaisonId, targetDeclinaisonId}; both are null when no source declinaison
     * is given, which means the transfer is not tied to a declinaison.
     */
    private String[] resoudreDeclinaisonsTransfert(MouvementDetailsTransfer detail,
            Equipement equipementSource, Equipement equipementTarget) {
        if (detail.getDeclinaisonIdSource() == null || detail.getDeclinaisonIdSource().isBlank()) {
            return new String[] { null, null };
        }
        EquipementDeclinaison source =
                equipementDeclinaisonService.requireActive(detail.getDeclinaisonIdSource());
        // Rejects a source declinaison that belongs to another product before anything is created
        // on the target side.
        if (!equipementSource.getId().equals(source.getEquipementId())) {
            throw new IllegalArgumentException(
                    "La déclinaison source n'appartient pas au produit transféré.");
        }
        // This check runs before findOrCreateCible, so a failing check stops the creation of the
        // target declinaison.
        equipementDeclinaisonService.assertStockNonEtiqueteExplique(equipementTarget.getId());
        EquipementDeclinaison cible =
                equipementDeclinaisonService.findOrCreateCible(equipementTarget, source);
        return new String[] { source.getId(), cible.getId() };
    }

    /**
     * String identifiers must be non-null and non-empty; the enums and the quantity only need to
     * be non-null, so the quantity itself is not range-checked here.
     */
    private void validateMouvementStock(MouvementStock mouvementStock) {
        if(mouvementStock.getApiObjetId() == null || mouvementStock.getApiObjetId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'objet API est requis");
        }
        if(mouvementStock.getStructureId() == null || mouvementStock.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("La structure est requise");
        }
        if(mouvementStock.getEquipementId() == null || mouvementStock.getEquipementId().isEmpty()) {
            throw new IllegalArgumentException("Le produit est requis");
        }
        if(mouvementStock.getEmployerId() == null || mouvementStock.getEmployerId().isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }
        if(mouvementStock.getMouvementRaisonType() == null) {
            throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        }
        if(mouvementStock.getMouvementType() == null) {
            throw new IllegalArgumentException("Le type de mouvement est requis");
        }
        if(mouvementStock.getEquipementType() == null) {
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }
        if(mouvementStock.getQuantite() == null) {
            throw new IllegalArgumentException("La quantité est requise");
        }
    }

    /**
     * Converts the date types a driver may return into an OffsetDateTime. Types without an offset
     * are read as UTC, and a java.sql.Date becomes midnight UTC of its day.
     */
    private OffsetDateTime convertToLocalDateTime(Object dateObj) {
        if (dateObj == null) {
            return null;
        } else if (dateObj instanceof OffsetDateTime) {
            return (OffsetDateTime) dateObj;
        } else if (dateObj instanceof ZonedDateTime) {
            return ((ZonedDateTime) dateObj).toOffsetDateTime();
        } else if (dateObj instanceof Instant) {
            return OffsetDateTime.ofInstant((Instant) dateObj, ZoneOffset.UTC);
        } else if (dateObj instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) dateObj).toInstant().atOffset(ZoneOffset.UTC);
        } else if (dateObj instanceof java.sql.Date) {
            return ((java.sql.Date) dateObj).toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC);
        } else if (dateObj instanceof java.util.Date) {
            return OffsetDateTime.ofInstant(((java.util.Date) dateObj).toInstant(), ZoneOffset.UTC);
        } else {
            // Any other object is parsed from its toString in ISO offset form; a parse failure is
            // reported as an unsupported type.
            try {
                return OffsetDateTime.parse(dateObj.toString());
            } catch (Exception e) {
                throw new IllegalArgumentException("Type de date non supporté: " + dateObj.getClass().getName());
            }
        }
    }

    /**
     * Stock value at {@code asOf}: current value minus the value of the movements recorded after that date.
     */
    @Override
    @Transactional(readOnly = true)
    public double sumStockValueAsOf(String structureId, OffsetDateTime asOf) {
        // A missing structure or date yields 0 rather than an exception.
        if (structureId == null || structureId.isBlank() || asOf == null) {
            return 0;
        }
        String unitPv =
                "COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0)\n"
                + "  + COALESCE((SELECT s.tva FROM structure s WHERE s.id = :structureId LIMIT 1), 0)) / 100.0)\n";
        // Live value counts only undeleted PRODUIT rows: remaining quantity times sale price,
        // where sale price = prix * (1 + (marge_produit + structure tva) / 100). Example: prix 10,
        // marge 20, tva 18 gives 10 * 1.38 = 13.8 per unit.
        String liveSql = """
                SELECT COALESCE(SUM(COALESCE(e.qte_restante, 0) * (%s)), 0)
                FROM equipement e
                WHERE e.delete_at IS NULL
                  AND e.structure_id = :structureId
                  AND e.equipement_type = 'PRODUIT'
                """.formatted(unitPv);
        Object liveResult = entityManager.createNativeQuery(liveSql)
                .setParameter("structureId", structureId)
                .getSingleResult();
        double live = liveResult == null ? 0 : ((Number) liveResult).doubleValue();
        // now uses the offset of asOf so both sides of the comparison share the same offset; UTC
        // is only a fallback.
        OffsetDateTime now = OffsetDateTime.now(asOf.getOffset() != null ? asOf.getOffset() : ZoneOffset.UTC);
        // Dates within one second of now, or in the future, are treated as current, so the live
        // total is returned without the delta query.
        if (!asOf.isBefore(now.minusSeconds(1))) {
            return live;
        }
        // Movements after asOf are valued at today's price, not the price in force when they
        // happened; AJOUT adds, RETRAIT subtracts, any other type counts as zero.
        String deltaSql = """
                SELECT COALESCE(SUM(CASE
                    WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite * (%s)
                    WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite * (%s)
                    ELSE 0 END), 0)
                FROM mouvement_stock ms
                JOIN equipement e ON e.id = ms.equipement_id
                WHERE ms.structure_id = :structureId
                  AND ms.delete_at IS NULL
                  AND e.delete_at IS NULL
                  AND e.equipement_type = 'PRODUIT'
                  AND ms.create_at > :asOf
                """.formatted(unitPv, unitPv);
        Object deltaResult = entityManager.createNativeQuery(deltaSql)
                .setParameter("structureId", structureId)
                .setParameter("asOf", asOf)
                .getSingleResult();
        double deltaAfter = deltaResult == null ? 0 : ((Number) deltaResult).doubleValue();
        // Live minus later movements rolls the stock back to asOf. Example: live 500 and later net
        // AJOUT worth 120 gives 380; a negative result is clamped to 0.
        return Math.max(0, live - deltaAfter);
    }
}
