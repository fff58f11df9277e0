package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.EquipementService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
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
    DepartementStructureidRepository departementStructureidRepository;
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<Equipement> findAllServices(List<String> departementIds, String structureId, Pageable pageable) {
        // Every query is scoped to one structure, so a missing structure id is rejected before any
        // SQL is built.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        // The departement clause is added only for a non-empty list; an empty or null list means
        // no departement restriction here, unlike the user-scoped search.
        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        appendNativeOrderBy(sql, pageable, structureId, true);
        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        Query countQuery = entityManager.createNativeQuery(countSql.toString())
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        // The same condition guards the clause and the binding, so the :departementIds placeholder
        // and its value are always present together.
        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();
        // The count runs without paging, so total is the full match count used by PageImpl to
        // compute the page count.
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }

    /**
     * Scope departements of a user:
     * - User has no departements -> null
     * - User filter list provided -> intersect with user departements
     * - No filter list provided -> user departements
     */
    private List<String> resolveUserDepartementFilter(String userId, List<String> requestedDepartementIds) {
        // The user's departement ids are trimmed, blanks and nulls are dropped, and duplicates are
        // removed before use, so the result is empty only when the user has no usable departement.
        List<String> userDepartementIds = departementStructureidRepository.findByUserId(userId)
            .stream()
            .map(DepartementStructureid::getDepartementId)
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .distinct()
            .collect(Collectors.toList());

        // Null, not an empty list, marks a user with no departement; callers tell this apart from
        // an empty intersection.
        if (userDepartementIds.isEmpty()) {
            return null;
        }

        if (requestedDepartementIds == null || requestedDepartementIds.isEmpty()) {
            return userDepartementIds;
        }

        // Requested ids are cleaned the same way so that " D1" still matches "D1".
        Set<String> requestedIds = requestedDepartementIds.stream()
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .collect(Collectors.toSet());

        // A request that holds only blank or null ids counts as no request and falls back to every
        // departement of the user.
        if (requestedIds.isEmpty()) {
            return userDepartementIds;
        }

        // The intersection keeps the order of the user's list. Example: user [D1, D2, D3] with
        // request {D3, D1, D7} gives [D1, D3].
        return userDepartementIds.stream()
            .filter(requestedIds::contains)
            .collect(Collectors.toList());
    }

    @Override
    public Page<Equipement> findAllServicesAdvanced(String structureId, String userId, Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds, List<String> serviceRangeTypes, List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        // Three outcomes drive the rest: null means the user has no departements, an empty list
        // means the requested ids share nothing with the user's, and a non-empty list is the scope
        // to apply.
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        // The requested departements and the user's departements have no id in common, so nothing
        // can match; returning an empty page skips both queries.
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );

        // A blank filter is treated as absent, and a present one is trimmed so that leading or
        // trailing spaces do not break the LIKE match.
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            // The filter is bound as a parameter and wrapped in % on the SQL side, so it matches
            // anywhere in the name, bar code or description, ignoring case.
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        // A user with no departement sees only equipements that are attached to no departement at
        // all.
        if (userHasNoDepartement) {
            // array_length returns NULL for an empty array, so the IS NULL test is what catches
            // empty lists; the "= 0" branch covers the same case a second way.
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            // Equipements with no departement stay visible to every user; the others must share at
            // least one id with the effective list. Example: effective list [D1, D2] matches rows
            // with list [D2, D9] and rows with an empty list, but not rows with [D9].
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            sql.append("AND e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])) ");
        }

        appendColumnFiltersForNativeQuery(sql, columnFilters, structureId, true);
        appendNativeOrderBy(sql, pageable, structureId, true);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        // The count query must repeat every clause of the select, minus the ORDER BY, or the page
        // total drifts from the rows it describes.
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (userHasNoDepartement) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            countSql.append("AND e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])) ");
        }
        appendColumnFiltersForNativeQuery(countSql, columnFilters, structureId, true);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        // Bound only when the departement clause was appended; a bound name that is missing from
        // the SQL, or a placeholder left without a value, fails the query.
        if (!userHasNoDepartement && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            query.setParameter("serviceRangeTypes", serviceRangeTypes.toArray(new String[0]));
            countQuery.setParameter("serviceRangeTypes", serviceRangeTypes.toArray(new String[0]));
        }
        // Column filters are appended to both statements with the same arguments, so the same
        // parameters are bound on both.
        bindColumnFilterParams(query, columnFilters);
        bindColumnFilterParams(countQuery, columnFilters);

        // Offset is cast to int, so pages starting beyond Integer.MAX_VALUE rows would wrap.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllEquipementsByStructureId(String structureId, Pageable pageable, String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // A blank filter is passed as null, like the native searches.
        return equipementRepository.findAllEquipementsByStructureId(structureId, (filter == null || filter.trim().isEmpty()) ? null : filter.trim(), pageable);
    }

    /**
     * Retrieves all equipements by structureId and fournisseurId.
     *
     * @param structureId   structure id
     * @param fournisseurId fournisseur id
     * @param filter        filter keyword
     * @param pageable      pageable
     * @return page of equipements
     */
    @Override
    public Page<Equipement> findAllEquipementsByFournisseurId(final String structureId, final String fournisseurId, final String filter, final Pageable pageable) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // The filter is passed untrimmed here, unlike the other repository calls.
        return equipementRepository
                .findAllEquipementsByStructureIdAndFournisseurId(structureId, fournisseurId, filter, pageable);
    }

    /**
     * Retrieves all equipements by structureId, fournisseurId and the user's departements.
     *
     * @param structureId   structure id
     * @param fournisseurId fournisseur id
     * @param userId        user id
     * @param filter        filter keyword
     * @param pageable      pageable
     * @return page of equipements
     */
    @Override
    public Page<Equipement> findAllEquipementsWithFournisseurId(final String structureId, final String fournisseurId, final String userId,
                                                                final String filter,
                                                                final Pageable pageable) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Find departements for the given user
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        // A user with no departement is passed an empty array rather than null, so the repository
        // always receives an array.
        String[] arrayDeptIds = userHasNoDepartement ? new String[0] : effectiveDepartementIds.toArray(new String[0]);
        return equipementRepository
                .findAllEquipementsByStructureIdAndFournisseurIdAndDepartementsId(structureId,
                        fournisseurId,
                        arrayDeptIds,
                        filter,
                        pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsApprovissionnement(final String structureId, final Pageable pageable, final String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return equipementRepository
            .findAllEquipementsApprovissionnement(structureId, (filter == null || filter.trim().isEmpty()) ? null : filter.trim(), pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsAdvanced(
            String structureId,
            Pageable pageable,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Unlike the service searches, this one is not limited to one equipement type.
        StringBuilder sql = new StringBuilder(
                "SELECT e.* FROM equipement e WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        // Here departements come straight from the request with no user scoping, and equipements
        // with no departement are excluded when a list is given.
        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        appendNativeOrderBy(sql, pageable, structureId, true);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e WHERE e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        Query countQuery = entityManager.createNativeQuery(countSql.toString())
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();
        // Category and fournisseur names are filled in on the page rows only, after paging, so the
        // work is bounded by the page size.
        hydrateCategoryAndFournisseurNames(results);
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllEquipementsMagasinAdvanced(
        String structureId,
        String userId,
        Pageable pageable,
        String filter,
        java.util.List<String> categoryIds,
        java.util.List<String> departementIds,
        java.util.List<String> fourniseurIds,
        java.util.List<ColumnFilterDTO> columnFilters,
        String stockStatus) {
        // The magasin search is the typed search fixed to PRODUIT, passing the stock status
        // through.
        return findAllEquipementsByTypeAdvanced(
            EquipementType.PRODUIT,
            structureId,
            userId,
            pageable,
            filter,
            categoryIds,
            departementIds,
            fourniseurIds,
            columnFilters,
            stockStatus);
    }

    @Override
    public Page<Equipement> findAllEquipementsByTypeAdvanced(
        EquipementType equipementType,
        String structureId,
        String userId,
        Pageable pageable,
        String filter,
        java.util.List<String> categoryIds,
        java.util.List<String> departementIds,
        java.util.List<String> fourniseurIds,
        java.util.List<ColumnFilterDTO> columnFilters) {
        // Same search without a stock status restriction
        return findAllEquipementsByTypeAdvanced(
            equipementType,
            structureId,
            userId,
            pageable,
            filter,
            categoryIds,
            departementIds,
            fourniseurIds,
            columnFilters,
            null);
    }
}
