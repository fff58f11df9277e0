/*
 * Declares supplier report operations: create, update, delete, lookup by id, and a paged search by
 * structure, free text and date range.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RapportFournisseur;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RapportFournisseurService {

    RapportFournisseur createRapportFournisseur(RapportFournisseur rapportFournisseur);

    RapportFournisseur updateRapportFournisseur(RapportFournisseur rapportFournisseur);

    /**
     * The Boolean hardDelete is boxed, so null is a possible argument alongside true and false.
     */
    void deleteRapportFournisseur(String id, Boolean hardDelete);

    Optional<RapportFournisseur> findRapportFournisseurById(String id);

    Page<RapportFournisseur> findAllRapportFournisseurs(String structureId, String search, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);
}
