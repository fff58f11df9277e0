/*
 * Handles orders: create, update, delete, lookup by id, and paged listings within a structure
 * filtered by CommandeStatus, creation-date range, supplier id or user id. Only the date-range
 * listing accepts search text, and only its second overload accepts column filters.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CommandeService {

    public Commande createCommande(final Commande commande);

    public Commande updateCommande(final Commande commande);

    public void deleteCommande(final String id);

    /**
     * Returns Optional, so an unknown id gives an empty result.
     */
    public Optional<Commande> getCommandeById(final String id);

    public Page<Commande> findAllCommandes(final String structureId, final Pageable pageable);

    public Page<Commande> findAllCommandesByStatus(final CommandeStatus status, final String structureId,
            final Pageable pageable);

    public Page<Commande> findAllCommandesByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate, final Pageable pageable, final String search);

    public Page<Commande> findAllCommandesByCreateDateBetween(
            final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final Pageable pageable, final String search, final List<ColumnFilterDTO> columnFilters);

    /**
     * fournisseurId and structureId are both Strings, so passing them in the wrong order still
     * compiles. The same holds for userId in the method below.
     */
    public Page<Commande> findAllCommandesByFourniseurId(final String fournisseurId, final String structureId,
            final Pageable pageable);

    public Page<Commande> findAllCommandesByUserId(final String userId, final String structureId,
            final Pageable pageable);
}
