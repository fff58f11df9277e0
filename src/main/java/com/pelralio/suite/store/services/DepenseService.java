/*
 * Handles expenses: create, approve, reject, update and delete, lookup by id, and many paged
 * listings within a structure keyed by supplier, commande, type, state, account or date range.
 * findAllDepensesByCreateDateBetween and getDepenseListStats take the same filter set in the same
 * order, the stats method lacking only the Pageable, so a list page and its summary can be built
 * from one set of criteria.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DepenseService {

    Depense createDepense(final Depense depense);

    /**
     * Approval takes a second String, validateByAccountId, after the expense id, while rejection
     * takes the expense id alone.
     */
    Depense approuverDepense(final String depenseId, final String validateByAccountId);

    Depense rejeterDepense(final String depenseId);

    Page<Depense> findAllByPaiementFournisseur(final String fournisseurId, final String structureId,
            final Pageable pageable);

    Depense updateDepense(final Depense depense);

    void deleteDepense(final String id);

    Optional<Depense> getDepenseById(final String id);

    Page<Depense> findAllDepenses(final String structureId, final Pageable pageable);

    Page<Depense> findAllDepensesByCommandeId(final String commandeId, final String structureId,
            final Pageable pageable);

    /**
     * Four List<String> filters follow the search text in a fixed order: depenseTypeIds,
     * chnageIds, accountIds, supplierIds. Being the same type, they still compile if swapped.
     */
    Page<Depense> findAllDepensesByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable,
            final String searchField,
            final List<String> depenseTypeIds,
            final List<String> chnageIds,
            final List<String> accountIds,
            final List<String> supplierIds,
            final List<ColumnFilterDTO> columnFilters);

    ListFinancialStatsDTO getDepenseListStats(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String searchField,
            final List<String> depenseTypeIds,
            final List<String> chnageIds,
            final List<String> accountIds,
            final List<String> supplierIds,
            final List<ColumnFilterDTO> columnFilters);

    Page<Depense> findAllDepensesByTypeAndCreateDateBetween(
            final String type,
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable);

    /**
     * Filters by DemandeDepenseState with no account. The two methods below add an accountId after
     * structureId and differ from each other by creation versus update date in their names.
     */
    Page<Depense> findAllDepensesByCreateDateBetweenByState(
            final DemandeDepenseState status,
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable);

    Page<Depense> findAllDepensesByCreateDateBetweenByStateByAccount(final DemandeDepenseState status,
            final String structureId, final String accountId,
            final OffsetDateTime startDate, final OffsetDateTime endDate, final Pageable pageable);

    Page<Depense> findAllDepensesByUpdateDateBetweenByStateByAccount(final DemandeDepenseState status,
            final String structureId, final String accountId,
            final OffsetDateTime startDate, final OffsetDateTime endDate,
            final Pageable pageable);

    Page<Depense> findAllDepensesByDepenseType(final String commandeId,
            final String structureId,
            final Pageable pageable);

    /**
     * Both account listings take the account id first and the structureId second, both Strings.
     */
    Page<Depense> findAllDepensesByNeededByAccountId(final String accountId, final String structureId,
            final Pageable pageable);

    Page<Depense> findAllDepensesByValidateByAccountId(final String accountId, final String structureId,
            final Pageable pageable);
}
