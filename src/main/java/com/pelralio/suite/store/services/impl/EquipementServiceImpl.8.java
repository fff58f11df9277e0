package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EquipementServiceImpl implements EquipementService {

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private CategoryRepository categoryRepository;


    @PersistenceContext
    private EntityManager entityManager;

    @SuppressWarnings("unchecked")
    @Override
    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
            OffsetDateTime startDate, OffsetDateTime endDate,
            String structureId, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("La date de début est requise");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("La date de fin est requise");
        }
        // Equal start and end dates are allowed. BETWEEN includes both ends.
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("La date de début ne peut pas être après la date de fin");
        }

        // A blank or whitespace-only filter is treated as no filter, so the LIKE clause and its
        // parameter are left out. The filter and count queries must apply the same condition.
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NOT NULL " +
            "AND e.create_at BETWEEN :startDate AND :endDate ");

        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        appendDeletedEquipementColumnFilters(sql, columnFilters, structureId);
        // The count query gets no ORDER BY and no paging. It shares the filter SQL so that the
        // total matches the filtered rows.
        appendNativeOrderBy(sql, pageable, structureId, true, "e.delete_at DESC");

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("structureId", structureId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate);

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NOT NULL " +
            "AND e.create_at BETWEEN :startDate AND :endDate ");

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        appendDeletedEquipementColumnFilters(countSql, columnFilters, structureId);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("structureId", structureId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate);

        // :filter exists only when the LIKE clause was appended. Binding it at any other time
        // would fail on an unknown parameter.
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
            countQuery.setParameter("filter", normalizedFilter);
        }
        bindDeletedEquipementColumnFilterParams(query, columnFilters);
        bindDeletedEquipementColumnFilterParams(countQuery, columnFilters);

        // Pageable offset is a long but setFirstResult takes an int. An offset above
        // Integer.MAX_VALUE would overflow here.
        query.setFirstResult((int) pageable.getOffset());
        int pageSize = pageable.getPageSize();
        query.setMaxResults(pageSize);

        List<Equipement> results = query.getResultList();

        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    // Parameter names (cf0, cf1, ...) must follow the same order as in bindDeletedEquipementColumnFilterParams
    private void appendDeletedEquipementColumnFilters(StringBuilder sql, List<ColumnFilterDTO> columnFilters, String structureId) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int paramIndex = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            String paramName = "cf" + paramIndex;
            String operator = filter.getOperator();
            // Each applied filter takes the next free cfN name, and skipped or unknown columns do
            // not take one. Ten valid filters with two blanks give cf0..cf7. The bind loop must
            // skip and count the same filters in the same order, or setParameter will name a
            // parameter the query does not contain.
            boolean applied = switch (column) {
                case "codeBar" -> {
                    appendNativeTextFilter(sql, "e.code_bar", paramName, operator);
                    yield true;
                }
                case "name" -> {
                    appendNativeTextFilter(sql, "e.name", paramName, operator);
                    yield true;
                }
                case "equipementType" -> {
                    // The enum column is cast to text so that the text operators such as LIKE can
                    // be applied to it.
                    appendNativeTextFilter(sql, "e.equipement_type::text", paramName, operator);
                    yield true;
                }
                case "prix" -> {
                    // The price filter compares against a computed TTC sale price for the
                    // structure, not the raw prix column.
                    appendNativeNumberFilter(sql, salePriceTtcSqlExpression(structureId), paramName, operator);
                    yield true;
                }
                case "qteRestante" -> {
                    appendNativeNumberFilter(sql, "e.qte_restante", paramName, operator);
                    yield true;
                }
                case "updateAt" -> {
                    ColumnFilterUtils.appendNativeDateFilter(sql, "e.update_at", paramName, operator);
                    yield true;
                }
                case "deleteAt" -> {
                    ColumnFilterUtils.appendNativeDateFilter(sql, "e.delete_at", paramName, operator);
                    yield true;
                }
                default -> false;
            };
            if (applied) {
                paramIndex++;
            }
        }
    }

    private void bindDeletedEquipementColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int paramIndex = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            // The cases here must match the columns that append a clause in
            // appendDeletedEquipementColumnFilters. A column that appends SQL but is not bound
            // here leaves its placeholder unbound, and a column bound here that appends nothing
            // shifts every later cfN.
            switch (column) {
                case "codeBar", "name", "equipementType" -> {
                    query.setParameter("cf" + paramIndex, filter.getValue().trim());
                    paramIndex++;
                }
                case "updateAt", "deleteAt" -> {
                    query.setParameter("cf" + paramIndex, ColumnFilterUtils.bindDateParamValue(
                            filter.getValue(), filter.getOperator()));
                    paramIndex++;
                }
                case "prix", "qteRestante" -> {
                    String op = ColumnFilterUtils.normalizeOperator(filter.getOperator());
                    // For a "contains" operator the number column is matched as text, so the raw
                    // trimmed string is bound. Every other operator binds a number.
                    if ("contains".equals(op)) {
                        query.setParameter("cf" + paramIndex, filter.getValue().trim());
                    } else {
                        Double num = ColumnFilterUtils.parseNumber(filter.getValue());
                        // A value that cannot be parsed binds 0.0 and does not reject the filter.
                        // For example "abc" with an equality operator matches rows equal to zero.
                        query.setParameter("cf" + paramIndex, num != null ? num : 0.0d);
                    }
                    paramIndex++;
                }
                default -> {
                }
            }
        }
    }

    @Override
    public Optional<Equipement> findEquipementByIdMouvement(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndStructureId(id, structureId);
        // Both lookups fill in produit forfaits before returning. This one also returns deleted
        // equipements, while findByIdAndStructureId excludes them.
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        return equipementOpt;
    }

    @Override
    public Optional<Equipement> findByIdAndStructureId(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        return equipementOpt;
    }

    @Override
    public Equipement insertEquipementInOtherStructure(Equipement equipement) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }
        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure de destination est requis");
        }
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de liaison de destination est requis");
        }

        // The copy starts from a new entity, so it never carries the source's id and is saved as a
        // new row. Stock and sales counters reset to 0. The category, garanty, unite and
        // fournisseur ids are blanked because they belong to the source structure, and only their
        // text names are copied.
        Equipement newEquipement = new Equipement();
        newEquipement.setApiObjetId(equipement.getApiObjetId() != null ? equipement.getApiObjetId() : "");
        newEquipement.setStructureId(equipement.getStructureId());

        newEquipement.setName(equipement.getName());
        newEquipement.setTrockName(equipement.getTrockName());
        newEquipement.setSubCategory(equipement.getSubCategory());
        newEquipement.setCodeBar(equipement.getCodeBar());
        newEquipement.setCodeNPIU(equipement.getCodeNPIU());
        newEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        newEquipement.setDescription(equipement.getDescription());

        newEquipement.setPrix(equipement.getPrix());
        newEquipement.setPrixPromotion(equipement.getPrixPromotion());
        newEquipement.setCostumPrix(equipement.getCostumPrix());
        newEquipement.setRemisePrix(equipement.getRemisePrix());
        newEquipement.setDebutPromotion(equipement.getDebutPromotion());
        newEquipement.setFinPromotion(equipement.getFinPromotion());
        newEquipement.setMargeProduit(equipement.getMargeProduit());

        newEquipement.setAvailableOnWeb(equipement.getAvailableOnWeb() != null ? equipement.getAvailableOnWeb() : false);
        newEquipement.setNombreLivree(equipement.getNombreLivree());
        newEquipement.setPriority(equipement.getPriority() != null ? equipement.getPriority() : 0);
        newEquipement.setUrlMedia(equipement.getUrlMedia());

        newEquipement.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
        newEquipement.setServiceRangeType(equipement.getServiceRangeType());
        newEquipement.setAlertPeremption(equipement.getAlertPeremption() != null ? equipement.getAlertPeremption() : 0);
        newEquipement.setPerimeAt(equipement.getPerimeAt());

        newEquipement.setSourceId(equipement.getSourceId());
        newEquipement.setQteSelectionne(0.0);

        newEquipement.setQteInitial(0.0);
        newEquipement.setQteRestante(0.0);
        newEquipement.setQteAlertStock(equipement.getQteAlertStock());
        newEquipement.setNbreVente(0.0);
        newEquipement.setNbreArticleVendu(0.0);

        newEquipement.setCategory(equipement.getCategory());
        newEquipement.setGaranty(equipement.getGaranty());
        newEquipement.setUnite(equipement.getUnite());
        newEquipement.setCategoryId("");
        newEquipement.setGarantyId("");
        newEquipement.setUniteId("");
        newEquipement.setFourniseurId("");

        // A new list is made so the copy does not share the source's department list.
        if (equipement.getDepartementList() != null) {
            newEquipement.setDepartementList(new ArrayList<>(equipement.getDepartementList()));
        } else {
            newEquipement.setDepartementList(new ArrayList<>());
        }

        // Names are stored trimmed and uppercased. preparePlat applies the same rule.
        if (newEquipement.getName() != null) {
            newEquipement.setName(newEquipement.getName().trim().toUpperCase());
        }

        validateEquipement(newEquipement);

        System.err.println("insertEquipementInOtherStructure "+newEquipement);
        return equipementRepository.save(newEquipement);
    }

    private void resolveCaracteristiqueListNames(Equipement equipement) {
        List<String> list = equipement.getCaracteristiqueList();
        if (list == null || list.isEmpty()) {
            return;
        }
        List<String> resolved = new ArrayList<>();
        for (String value : list) {
            if (value == null || value.isBlank()) {
                continue;
            }
            String trimmed = value.trim();
            // UUID-shaped entries are treated as category ids and replaced by "titre:description",
            // or by titre alone when the description is blank. Ids that are not found are logged
            // and dropped. Any other text is kept as given, trimmed. Blank entries are removed.
            if (trimmed.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                categoryRepository.findById(trimmed).ifPresentOrElse(cat -> {
                    String titre = cat.getTitre() != null ? cat.getTitre() : "";
                    String desc = cat.getDescription() != null ? cat.getDescription() : "";
                    String label = !desc.isBlank() ? titre + ":" + desc : titre;
                    if (!label.isBlank()) resolved.add(label);
                }, () -> log.warn("Caractéristique introuvable pour l'id: {}", trimmed));
            } else {
                resolved.add(trimmed);
            }
        }
        equipement.setCaracteristiqueList(resolved);
    }

    /**
     * Résout categoryId / uniteId depuis le titre texte lorsque l'appelant n'a
     * renseigné que le nom. Recherche scopée structure + api_objet_id.
     */
    @Override
    public void resolveCategoryAndUnitIds(Equipement equipement) {
        if (equipement == null) {
            return;
        }
        String structureId = equipement.getStructureId();
        String apiObjetId = equipement.getApiObjetId();
        // Lookups are scoped by both structure and apiObjetId, so nothing is resolved unless both
        // are present.
        if (structureId == null || structureId.isBlank()
                || apiObjetId == null || apiObjetId.isBlank()) {
            return;
        }
        // An id the caller already set is never overwritten. Only a missing id is filled from the
        // matching name.
        if ((equipement.getCategoryId() == null || equipement.getCategoryId().isBlank())
                && equipement.getCategory() != null && !equipement.getCategory().isBlank()) {
            // The category is matched ignoring case, but the unit lookup below matches the titre
            // exactly.
            categoryRepository.findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    equipement.getCategory().trim(),
                    categoryTypeFor(equipement),
                    structureId,
                    apiObjetId
            ).ifPresent(cat -> equipement.setCategoryId(cat.getId()));
        }
        if ((equipement.getUniteId() == null || equipement.getUniteId().isBlank())
                && equipement.getUnite() != null && !equipement.getUnite().isBlank()) {
            categoryRepository.findByTitreAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    equipement.getUnite().trim(),
                    CategoryType.UNITE,
                    structureId,
                    apiObjetId
            ).ifPresent(cat -> equipement.setUniteId(cat.getId()));
        }
    }

    /**
     * Types other than PLAT and BOISSON, including null, fall back to the PRODUIT category type.
     */
    private static CategoryType categoryTypeFor(Equipement equipement) {
        EquipementType t = equipement.getEquipementType();
        if (t == EquipementType.PLAT) {
            return CategoryType.PLAT;
        }
        if (t == EquipementType.BOISSON) {
            return CategoryType.BOISSON;
        }
        return CategoryType.PRODUIT;
    }

    private void validateEmployerIdForPriceHistory(String employerId) {
        if (employerId == null || employerId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis pour l'historique des prix");
        }
    }

    private void preparePlat(Equipement plat, List<Equipement> ingredients) {
        plat.setEquipementType(EquipementType.PLAT);
        if (plat.getName() != null) {
            plat.setName(plat.getName().trim().toUpperCase());
        }
        // A plat with no sourceId is linked to itself through its own id. It gets an empty string
        // when no id is assigned yet.
        if (plat.getSourceId() == null || plat.getSourceId().isBlank()) {
            plat.setSourceId(plat.getId() != null ? plat.getId() : "");
        }
        List<Equipement> compositionLines = ingredients != null ? ingredients : Collections.emptyList();
        // In COMPOSITION mode both an ingredient list and a sale price are required, because stock
        // and margin are computed from them.
        if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION && compositionLines.isEmpty()) {
            throw new IllegalArgumentException("Un plat en mode COMPOSITION doit contenir au moins un ingrédient");
        }
        if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION && plat.getCostumPrix() == null) {
            throw new IllegalArgumentException("Le prix de vente du plat (costumPrix) est requis en mode COMPOSITION");
        }
        if (plat.getCostumPrix() != null && plat.getCostumPrix() < 0) {
            throw new IllegalArgumentException("Le prix de vente du plat ne peut pas être négatif");
        }
        if (Boolean.TRUE.equals(plat.getPlatAccompagnementsActif())) {
            Integer min = plat.getPlatAccompagnementMin();
            Integer max = plat.getPlatAccompagnementMax();
            if (min == null || max == null) {
                throw new IllegalArgumentException("Le minimum et le maximum d'accompagnements sont requis lorsque les accompagnements sont activés");
            }
            if (min < 0) {
                throw new IllegalArgumentException("Le minimum d'accompagnements ne peut pas être négatif");
            }
            if (max < min) {
                throw new IllegalArgumentException("Le maximum d'accompagnements doit être supérieur ou égal au minimum");
            }
        } else {
            plat.setPlatAccompagnementsActif(false);
            plat.setPlatAccompagnementMin(null);
            plat.setPlatAccompagnementMax(null);
        }
        if (plat.getPlatSupplementsActif() == null) {
            plat.setPlatSupplementsActif(false);
        }
        if (plat.getPlatPreferencesActif() == null) {
            plat.setPlatPreferencesActif(false);
        }

        if (!compositionLines.isEmpty()) {
            double totalCost = 0.0d;
            // This starts at Long.MAX_VALUE so the first Math.min always takes the first line's
            // value. hasStockLine tells whether any line lowered it.
            long availableStock = Long.MAX_VALUE;
            boolean hasStockLine = false;
            for (Equipement line : compositionLines) {
                if (line == null || line.getId() == null || line.getId().isBlank()) {
                    throw new IllegalArgumentException("Chaque ingrédient doit référencer un équipement (id requis)");
                }
                Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(line.getId())
                        .orElseThrow(() -> new IllegalArgumentException("Ingrédient inconnu: " + line.getId()));
                EquipementType type = component.getEquipementType();
                // Only PRODUIT or SERVICE components are accepted, so a plat cannot contain
                // another plat or a boisson.
                if (type != EquipementType.PRODUIT && type != EquipementType.SERVICE) {
                    throw new IllegalArgumentException("Un plat ne peut contenir que des produits ou services (ligne: " + line.getId() + ")");
                }
                double quantity = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0d;
                if (quantity <= 0) {
                    throw new IllegalArgumentException("La quantité d'un ingrédient doit être un réel strictement positif");
                }
                totalCost += (component.getPrix() != null ? component.getPrix() : 0.0d) * quantity;
                // In COMPOSITION mode the plat stock is derived from the ingredients, so
                // qteRestante and qteInitial are overwritten. Other modes keep the stock the
                // caller set, and only prix is recomputed.
                if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION && quantity > 0) {
                    double componentStock = component.getQteRestante() != null ? component.getQteRestante() : 0.0d;
                    // The number of plats that can be made is limited by the scarcest ingredient.
                    // With 10 units in stock and 3 per plat, floor(10/3) gives 3 plats. Negative
                    // stock gives a negative floor, which is clamped to 0 below.
                    availableStock = Math.min(availableStock, (long) Math.floor(componentStock / quantity));
                    hasStockLine = true;
                }
            }
            // prix becomes the summed ingredient cost. Ingredients with no prix count as 0. This
            // replaces any prix the caller sent.
            plat.setPrix(totalCost);
            if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION) {
                double stock = hasStockLine ? Math.max(availableStock, 0L) : 0.0d;
                plat.setQteRestante(stock);
                plat.setQteInitial(stock);
            }
        }

        if (plat.getCostumPrix() != null) {
            double cost = plat.getPrix() != null ? plat.getPrix() : 0.0d;
            // The margin is a percentage over cost. A cost of 4 and a costumPrix of 5 give 25.0.
            // When the cost is zero or missing the margin is 0, which avoids dividing by zero.
            double margin = cost > 0 ? ((plat.getCostumPrix() - cost) / cost) * 100.0d : 0.0d;
            plat.setMargeProduit(margin);
        } else if (plat.getMargeProduit() == null) {
            plat.setMargeProduit(0.0d);
        }
    }

}
