/*
 * Covers expense listing and saving for accounting: a filtered paged listing over a date range,
 * listings by DemandeDepenseState that can be narrowed to an account, and insert and update of a
 * Depense.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ComptabiliteService {

    /**
     * The three List<String> filters follow the search text and share one type. Their order
     * (depenseTypeIds, chnageIds, accountIds) must match the declaration, since a swap still
     * compiles.
     */
    public Page<Depense> getAllDepense(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable,
            final String searchField,
            final List<String> depenseTypeIds,
            final List<String> chnageIds,
            final List<String> accountIds);

    public Page<Depense> getAllDepenseByState(final DemandeDepenseState state, final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate, final Pageable pageable);

    public Page<Depense> getAllDepenseByStateByAccount(final DemandeDepenseState state, final String structureId,
            final String accountId, final OffsetDateTime startDate,
            final OffsetDateTime endDate, final Pageable pageable);

    /**
     * Differs from the method above only by name; the parameter lists match in type and order.
     */
    public Page<Depense> getAllDepenseUpdateByStateByAccount(final DemandeDepenseState state, final String structureId,
            final String accountId, final OffsetDateTime startDate, final OffsetDateTime endDate,
            final Pageable pageable);

    public Depense insertDepense(final Depense depense);

    public Depense updateDepense(final Depense depense);

}
