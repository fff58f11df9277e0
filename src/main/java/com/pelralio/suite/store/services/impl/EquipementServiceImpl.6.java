package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.EquipementPeremptionRowDto;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.sql.PeremptionSqlFragments;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class EquipementServiceImpl implements EquipementService {
    @Autowired
    private EquipementRepository equipementRepository;
    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;
    @Autowired
    private CategoryRepository categoryRepository;
    @Autowired
    private FourniseurRepository fourniseurRepository;
    @Autowired
    private StructureService structureService;
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * @param filter texte de recherche sur le nom, le code-barres et la description
     * @param categoryIds liste d'IDs de catégories
     * @param departementIds liste d'IDs de départements
     * @param fourniseurIds liste d'IDs de fournisseurs
     * @param stockStatus filtre de statut de stock
     * @param columnFilters filtres par colonne — optionnel
     */
    private Page<Equipement> findAllEquipementsByTypeAdvanced(
            EquipementType equipementType,
            String structureId,
            String userId,
            Pageable pageable,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            List<ColumnFilterDTO> columnFilters,
            String stockStatus) {

        // Validation : structureId et equipementType sont requis, les autres filtres sont optionnels
        if (equipementType == null) {
            // The type drives both the WHERE clause and the PRODUIT-only branches below, so a null
            // type is rejected before any SQL is built.
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // A blank or whitespace-only userId is treated as absent, so no user departement lookup is
        // made.
        boolean noUserId = userId == null || userId.trim().isEmpty();
        // Duplicate, null and blank IDs are removed here. For example, [" d1 ", null, "d1", ""]
        // becomes ["d1"]. A list that holds only blanks therefore counts as no departement
        // selection.
        List<String> requestedDepartementIds = normalizeIds(departementIds);
        boolean hasRequestedDepartements = !requestedDepartementIds.isEmpty();

        // Récupérer les départements de l'utilisateur si userId est fourni
        List<String> userDepartementIds = noUserId ? null : resolveUserDepartementFilter(userId, null);

        // Si le user connecté n'a pas de département, et qu'aucune liste de départements n'est sélectionnée,
        // alors on attend des produits/services sans département.
        boolean userHasNoDepartement = !noUserId && !hasRequestedDepartements && (userDepartementIds == null);

        // S'il n'y a ni userId ni requestedDepartements, on ne filtre pas par département
        List<String> effectiveDepartementIds = hasRequestedDepartements ? requestedDepartementIds : userDepartementIds;

        if (hasRequestedDepartements && (effectiveDepartementIds == null || effectiveDepartementIds.isEmpty())) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        // The user has departements, but the resolved list is empty, so no row can match.
        // Returning an empty page here avoids both queries.
        if (!hasRequestedDepartements && !userHasNoDepartement && effectiveDepartementIds != null && effectiveDepartementIds.isEmpty()) {
            // Si aucun résultat n'est attendu côté départements, retourner une page vide
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        StringBuilder sql = new StringBuilder(
                "SELECT e.* FROM equipement e " +
                        "WHERE e.equipement_type = :equipementType " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL "
        );
        // For PRODUIT, rows flagged as supplements and the listed complement or accompaniment
        // types are excluded. The count query repeats the same two conditions.
        if (equipementType == EquipementType.PRODUIT) {
            sql.append("AND COALESCE(e.accompagnement_est_supplement, false) = false ");
            sql.append("AND COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') ");
        }

        // A whitespace-only filter counts as no filter. The trimmed value is bound, so leading and
        // trailing spaces never take part in the LIKE.
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        // Filtre catégorie : e.category_id = ANY(...)
        if (categoryIds != null && !categoryIds.isEmpty()) {
            // The list is bound as a String[] and cast to text[] so that one parameter can carry
            // any number of IDs.
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        // When departements are requested explicitly, only equipements sharing at least one of
        // them are returned. Equipements with no departement are not included in this case.
        if (hasRequestedDepartements) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        } else if (userHasNoDepartement) {
            // A NULL array and an empty array both count as "no departement". array_length returns
            // NULL for an empty array, so it is tested for both NULL and 0.
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            // Les équipements sans département sont toujours affichés, ainsi que ceux correspondant aux départements de l'utilisateur
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR ")
               .append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

            // Every clause appended to sql must also be appended to countSql below. If the two
            // differ, the page total no longer matches the rows returned.
            appendStockStatusFilter(sql, stockStatus);

        // The same column filters are bound on both queries through bindColumnFilterParams, so
        // their parameter names must agree.
        appendColumnFiltersForNativeQuery(sql, columnFilters, structureId, true);

        // ORDER BY goes only on the data query. The count query does not need an order.
        appendNativeOrderBy(sql, pageable, structureId, true);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("equipementType", equipementType.name())
                .setParameter("structureId", structureId);

        // Each parameter is bound only when its clause was appended. Binding a name that does not
        // appear in the SQL is rejected by the query.
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        // Construction de la requête de count via la même logique
        StringBuilder countSql = new StringBuilder(
                "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.equipement_type = :equipementType " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL "
        );
        if (equipementType == EquipementType.PRODUIT) {
            countSql.append("AND COALESCE(e.accompagnement_est_supplement, false) = false ");
            countSql.append("AND COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') ");
        }

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (hasRequestedDepartements) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        } else if (userHasNoDepartement) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            // Les équipements sans département sont toujours affichés, ainsi que ceux correspondant aux départements de l'utilisateur
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR ")
                    .append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        appendStockStatusFilter(countSql, stockStatus);

        appendColumnFiltersForNativeQuery(countSql, columnFilters, structureId, true);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("equipementType", equipementType.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        // departementIds is bound whenever the effective list is non-empty. That covers both the
        // explicit filter and the user-departement clause, which share this name.
        if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        bindColumnFilterParams(query, columnFilters);
        bindColumnFilterParams(countQuery, columnFilters);

        // The offset is cast to int. Offsets beyond Integer.MAX_VALUE would wrap.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        @SuppressWarnings("unchecked")
        List<Equipement> results = (List<Equipement>) query.getResultList();

        // regressement (PRODUIT uniquement)
        List<String> ids = results.stream().map(Equipement::getId).toList();
        // For PRODUIT, regressementPourLecture runs on the page's IDs first. The rows are then
        // reloaded so the returned entities reflect its changes, keeping the page order through
        // findAllByIdsOrdered.
        if (equipementType == EquipementType.PRODUIT) {
            regressementPourLecture(structureId, ids);
            // recharger proprement
            results = equipementRepository.findAllByIdsOrdered(ids.toArray(new String[0]));
        }

        // Hydration runs after the reload. Otherwise it would fill entities that have just been
        // replaced.
        hydrateCategoryAndFournisseurNames(results);
        hydrateProduitForfaits(results);
        hydrateCustomPrise(results);
        equipementDeclinaisonService.hydrate(results);

        // The count query runs last, after the page is built. Its filters match the data query, so
        // total covers all pages.
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }

    /**
     * Peuple {@link Equipement#setCategory} et {@link Equipement#setFourniseurUserAccount} depuis les IDs
     * {@code category_id} / {@code fourniseur_id}.
     */
    private void hydrateCategoryAndFournisseurNames(List<Equipement> equipements) {
        // Null or empty input is a no-op, and no repository call is made.
        if (equipements == null || equipements.isEmpty()) {
            return;
        }
        List<String> categoryIds = equipements.stream()
                .map(Equipement::getCategoryId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();
        List<String> fourniseurIds = equipements.stream()
                .map(Equipement::getFourniseurId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();
        // Duplicate IDs keep the first entry. A category with a null title maps to "" rather than
        // null, because Collectors.toMap rejects null values.
        Map<String, String> categoryById = categoryIds.isEmpty()
                ? Collections.emptyMap()
                : categoryRepository.findAllById(categoryIds).stream()
                        .collect(Collectors.toMap(Category::getId, c -> c.getTitre() != null ? c.getTitre() : "", (a, b) -> a));
        Map<String, Fourniseur> fournisseurById = fourniseurIds.isEmpty()
                ? Collections.emptyMap()
                : fourniseurRepository.findAllById(fourniseurIds).stream()
                        .collect(Collectors.toMap(Fourniseur::getId, Function.identity(), (a, b) -> a));
        for (Equipement e : equipements) {
            // IDs are trimmed the same way as when the lookup lists were built, so " c1 " finds
            // the entry stored under "c1". Unknown IDs leave the field untouched.
            String cid = e.getCategoryId() != null ? e.getCategoryId().trim() : "";
            if (!cid.isEmpty() && categoryById.containsKey(cid)) {
                e.setCategory(categoryById.get(cid));
            }
            String fid = e.getFourniseurId() != null ? e.getFourniseurId().trim() : "";
            if (!fid.isEmpty() && fournisseurById.containsKey(fid)) {
                e.setFourniseurUserAccount(fournisseurById.get(fid));
            }
        }
    }

    /**
     * Returns a mutable list with nulls and blanks dropped and values trimmed. The first
     * occurrence of each value is kept, in order.
     */
    private List<String> normalizeIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return Collections.emptyList();
        return ids.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Page<EquipementPeremptionRowDto> findAllEquipementsMagasinPeremptionAdvanced(
            String structureId,
            String userId,
            Pageable pageable,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            PeremptionStatusFilter peremptionStatus,
            List<ColumnFilterDTO> columnFilters
    ) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Unlike the listing above, this search always needs a user, because the departement
        // filter is resolved from that user.
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // The requested departementIds are passed to the resolver here. A null result means the
        // user has no departement, and an empty list means nothing can match.
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        // A null status is treated as TOUS.
        PeremptionStatusFilter status = (peremptionStatus != null) ? peremptionStatus : PeremptionStatusFilter.TOUS;

        /*
         * CTE stats_peremption_per_equipment filtrée par statut de péremption ; le SELECT final
         * remonte l'identifiant equipement pour rechargement JPA.
         */
        StringBuilder cteSql = new StringBuilder("WITH stats_peremption_per_equipment AS (\n");
        // The stats subquery aggregates historique_approv per equipement. The LEFT JOIN keeps
        // equipements that have no approvisionnement history, and its join conditions drop
        // soft-deleted history rows.
        PeremptionSqlFragments.beginStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append("    FROM equipement e\n");
        cteSql.append("    LEFT JOIN historique_approv ha ON ha.equipement_id = e.id AND ha.structure_id = e.structure_id AND ha.delete_at IS NULL\n");
        cteSql.append("    WHERE e.delete_at IS NULL\n");
        cteSql.append("    AND e.structure_id = :structureId\n");
        cteSql.append("    AND e.equipement_type = 'PRODUIT'\n");
        appendMagasinProduitFiltersForNativeQuery(cteSql, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        appendColumnFiltersForNativeQuery(cteSql, columnFilters, structureId, true);
        // GROUP BY lists every non-aggregated equipement column that the shared fragments read.
        cteSql.append("    GROUP BY e.id, e.qte_restante, e.alert_peremption\n");
        PeremptionSqlFragments.endStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append(")\n");

        // Count and data queries both start from the same CTE text, so they filter identically.
        // Only the outer SELECT and its status filter differ.
        StringBuilder countSql = new StringBuilder(cteSql);
        countSql.append("SELECT COUNT(*) FROM stats_peremption_per_equipment s\n");
        countSql.append("WHERE 1=1\n");
        appendPeremptionStatusWhere(countSql, status);

        String orderClause = resolvePeremptionOrderClause(pageable, structureId);

        StringBuilder dataSql = new StringBuilder(cteSql);
        dataSql.append("SELECT s.equipement_id, s.deja_perime, s.encour_de_permemtion, s.encor_bien\n");
        dataSql.append("FROM stats_peremption_per_equipment s\n");
        // The join back to equipement lets the ORDER BY clause reference e.* columns.
        dataSql.append("JOIN equipement e ON e.id = s.equipement_id\n");
        dataSql.append("WHERE 1=1\n");
        appendPeremptionStatusWhere(dataSql, status);
        dataSql.append("ORDER BY ").append(orderClause).append("\n");

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("structureId", structureId);
        // Both queries get the same bindings because they share every clause of the CTE.
        bindMagasinPeremptionParams(countQuery, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        bindColumnFilterParams(countQuery, columnFilters);

        Query dataQuery = entityManager.createNativeQuery(dataSql.toString())
                .setParameter("structureId", structureId);
        bindMagasinPeremptionParams(dataQuery, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        bindColumnFilterParams(dataQuery, columnFilters);

        dataQuery.setFirstResult((int) pageable.getOffset());
        dataQuery.setMaxResults(pageable.getPageSize());

        long total = ((Number) countQuery.getSingleResult()).longValue();
        // With no matching rows, the data query is skipped entirely.
        if (total == 0) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        @SuppressWarnings("unchecked")
        List<Object[]> rows = dataQuery.getResultList();
        List<String> orderedIds = new ArrayList<>();
        List<Double> dejaList = new ArrayList<>();
        List<Double> encourList = new ArrayList<>();
        List<Double> encorList = new ArrayList<>();
        for (Object[] row : rows) {
            // Column order follows the SELECT list: the id, then the three peremption metrics. The
            // four lists stay index-aligned.
            orderedIds.add(Objects.toString(row[0], null));
            dejaList.add(toDoubleMetric(row[1]));
            encourList.add(toDoubleMetric(row[2]));
            encorList.add(toDoubleMetric(row[3]));
        }

        // regressementPourLecture runs before the reload, so the DTOs carry the entities as they
        // are after it.
        regressementPourLecture(structureId, orderedIds);

        // Entities are looked up by id rather than by position, so the SQL order in orderedIds is
        // what decides the page order.
        Map<String, Equipement> eqMap = equipementRepository.findAllByIdsOrdered(orderedIds.toArray(new String[0]))
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Equipement::getId, Function.identity(), (a, b) -> a));

        List<EquipementPeremptionRowDto> content = new ArrayList<>();
        for (int i = 0; i < orderedIds.size(); i++) {
            String id = orderedIds.get(i);
            Equipement eq = eqMap.get(id);
            // An id that is not found on reload is skipped. The page can then hold fewer rows than
            // its size, while total is left unchanged.
            if (eq != null) {
                content.add(new EquipementPeremptionRowDto(eq, dejaList.get(i), encourList.get(i), encorList.get(i)));
            }
        }
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * A NULL aggregate becomes 0.0. A non-numeric value is parsed from its text and throws
     * NumberFormatException if that text is not a number.
     */
    private static double toDoubleMetric(Object v) {
        if (v == null) {
            return 0.0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return Double.parseDouble(v.toString());
    }

    /**
     * Filtres textuels / categorie / departement / fournisseur sur la passe detail de la CTE peremption.
     */
    private void appendMagasinProduitFiltersForNativeQuery(StringBuilder sql,
                                                          String normalizedFilter,
                                                          boolean userHasNoDepartement,
                                                          List<String> effectiveDepartementIds,
                                                          List<String> categoryIds,
                                                          List<String> fourniseurIds) {
        if (normalizedFilter != null) {
            sql.append("  AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ");
            sql.append("       LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ");
            sql.append("       LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("  AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        // "No departement" keeps only equipements with a NULL or empty departement_list.
        // Otherwise, equipements with no departement are shown alongside those sharing one of the
        // IDs.
        if (userHasNoDepartement) {
            sql.append("  AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("  AND (");
            sql.append("e.departement_list IS NULL OR ");
            sql.append("array_length(e.departement_list, 1) IS NULL OR ");
            sql.append("array_length(e.departement_list, 1) = 0 OR ");
            sql.append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))");
            sql.append(") ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("  AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
    }

    /**
     * A blank id, a missing structure or a null margin all give 0.0.
     */
    private double getStructureMargePercent(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getMargeProduit)
                .map(m -> m != null ? m.doubleValue() : 0.0)
                .orElse(0.0);
    }

    /**
     * The structure's TVA and default margin are inlined into the SQL as literal doubles, not
     * bound. A positive costum_prix wins as is. Otherwise prix is marked up by the equipement's
     * own margin, or the structure default when that margin is null, and then by TVA. For example,
     * prix 10 with marge 20 and tva 20 gives 10 × 1.2 × 1.2 = 14.4.
     */
    private String salePriceTtcSqlExpression(String structureId) {
        double tva = getStructureTvaPercent(structureId);
        double margeDef = getStructureMargePercent(structureId);
        return "(CASE WHEN COALESCE(e.costum_prix, 0) > 0 THEN COALESCE(e.costum_prix, 0) ELSE COALESCE(e.prix, 0) * "
                + "(1.0 + COALESCE(e.marge_produit, " + margeDef + ") / 100.0) * (1.0 + " + tva + " / 100.0) END)";
    }

    /**
     * Excluding tax, costum_prix is ignored. For example, prix 10 with marge 20 gives 12.
     */
    private String salePriceHtSqlExpression(String structureId) {
        double margeDef = getStructureMargePercent(structureId);
        return "(COALESCE(e.prix, 0) * (1.0 + COALESCE(e.marge_produit, " + margeDef + ") / 100.0))";
    }

    private String salePriceSqlExpression(String structureId, boolean ttc) {
        return ttc ? salePriceTtcSqlExpression(structureId) : salePriceHtSqlExpression(structureId);
    }

    private void appendNativeOrderBy(StringBuilder sql, Pageable pageable, String structureId, boolean prixAsTtc) {
        // The default sort is e.name ASC when the Pageable carries no usable order.
        appendNativeOrderBy(sql, pageable, structureId, prixAsTtc, "e.name ASC");
    }

}
