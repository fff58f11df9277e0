/*
 * Declares Allergie operations: create, update, delete, lookup by id or by several ids, name
 * lookup, paged and filtered listings per structure, and a list of active entries.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Allergie;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AllergieService {

    Allergie create(Allergie allergie);

    Allergie update(Allergie allergie);

    void delete(String allergieId);

    Optional<Allergie> getById(String allergieId);

    Optional<Allergie> findByNom(String nom, String structureId, String excludedId);

    Page<Allergie> findAll(String structureId, String nom, Pageable pageable, List<ColumnFilterDTO> columnFilters);

    /**
     * Paged listing bounded by creation dates, without the name filter and column filters that
     * findAll takes.
     */
    Page<Allergie> findAllByCreateDateBetween(
            String structureId,
            OffsetDateTime createDeb,
            OffsetDateTime createFin,
            Pageable pageable);

    List<Allergie> findAllActive(String structureId);

    List<Allergie> findByIds(List<String> ids);
}
