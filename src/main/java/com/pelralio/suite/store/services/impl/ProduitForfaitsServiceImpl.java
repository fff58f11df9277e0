/*
 * Creates, updates, soft-deletes and reads the lines linking a forfait to an equipement. Each
 * write goes through validate, which requires both ids, and then stamps createAt and updateAt.
 * Reads use the deleteAt IS NULL repository queries, while update and single delete look rows up
 * with plain findById. The class-level @Transactional gives each public method its own
 * transaction, so a batch create or a cascade soft delete is saved as one unit.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.ProduitForfaitsRepository;
import com.pelralio.suite.store.services.ProduitForfaitsService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Composition lines (forfait, plat, cocktail → component equipement). Deletes are soft: deleteAt
 * is set, and every read goes through the repository's deleteAt IS NULL queries.
 */
@Service
@Transactional
public class ProduitForfaitsServiceImpl implements ProduitForfaitsService {

    /**
     * Field injection; the repository is the only collaborator.
     */
    @Autowired
    private ProduitForfaitsRepository produitForfaitsRepository;

    @Override
    public ProduitForfaits createProduitForfaits(ProduitForfaits produitForfaits) {
        validate(produitForfaits);
        // Two separate now() calls, so createAt and updateAt may differ slightly on a single
        // create.
        produitForfaits.setCreateAt(OffsetDateTime.now());
        produitForfaits.setUpdateAt(OffsetDateTime.now());
        return produitForfaitsRepository.save(produitForfaits);
    }

    /** Every line is checked before any is saved, then all are written in one saveAll. */
    @Override
    public List<ProduitForfaits> createProduitForfaitsList(List<ProduitForfaits> produitForfaitsList) {
        // Null or empty input returns an empty list without touching the repository.
        if (produitForfaitsList == null || produitForfaitsList.isEmpty()) {
            return Collections.emptyList();
        }
        // One timestamp for the whole batch, so every line gets the same createAt and updateAt.
        OffsetDateTime now = OffsetDateTime.now();
        for (ProduitForfaits produitForfaits : produitForfaitsList) {
            // A line that fails validation throws before saveAll, so no line of the batch is
            // saved.
            validate(produitForfaits);
            produitForfaits.setCreateAt(now);
            produitForfaits.setUpdateAt(now);
        }
        return produitForfaitsRepository.saveAll(produitForfaitsList);
    }

    @Override
    public ProduitForfaits updateProduitForfaits(ProduitForfaits produitForfaits) {
        // The id is checked before the content, so a missing id is reported first.
        if (produitForfaits.getId() == null || produitForfaits.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit forfait est requis pour la mise à jour");
        }
        validate(produitForfaits);
        // Plain findById also finds a row whose deleteAt is set.
        ProduitForfaits existing = produitForfaitsRepository.findById(produitForfaits.getId())
                .orElseThrow(() -> new EntityNotFoundException("Produit forfait introuvable avec l'identifiant: " + produitForfaits.getId()));
        // The incoming object replaces the stored row; createAt is carried over from it.
        produitForfaits.setCreateAt(existing.getCreateAt());
        // Only updateAt gets a new value; every other field comes from the incoming object.
        produitForfaits.setUpdateAt(OffsetDateTime.now());
        return produitForfaitsRepository.save(produitForfaits);
    }

    @Override
    public void deleteProduitForfaits(String id) {
        // Sets only deleteAt, whereas the cascade deletes through softDelete also refresh
        // updateAt.
        ProduitForfaits produitForfaits = produitForfaitsRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Produit forfait introuvable avec l'identifiant: " + id));
        produitForfaits.setDeleteAt(OffsetDateTime.now());
        produitForfaitsRepository.save(produitForfaits);
    }

    @Override
    public void deleteProduitForfaitsByEquipementId(String equipementId) {
        // Only lines not yet deleted are found, so already deleted lines keep their first
        // deleteAt.
        softDelete(produitForfaitsRepository.findByEquipementIdAndDeleteAtIsNull(equipementId));
    }

    @Override
    public void deleteProduitForfaitsByForfaitId(String forfaitId) {
        softDelete(produitForfaitsRepository.findByForfaitIdAndDeleteAtIsNull(forfaitId));
    }

    @Override
    public Optional<ProduitForfaits> getProduitForfaitsById(String id) {
        return produitForfaitsRepository.findByIdAndDeleteAtIsNull(id);
    }

    // ProduitForfaitsController passes an equipementId here ("produits forfaits d'un équipement").
    @Override
    public Page<ProduitForfaits> getAllProduitForfaits(String equipementId, Pageable pageable) {
        // A page of the live lines of one equipement, not of all lines.
        return produitForfaitsRepository.findByEquipementIdAndDeleteAtIsNull(equipementId, pageable);
    }

    /** An unknown type name throws IllegalArgumentException (400 in the controller). */
    @Override
    public List<ProduitForfaits> getProduitForfaitsByType(String type) {
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }
        // The name is trimmed and upper-cased before lookup, so " cocktail " is looked up as
        // "COCKTAIL"; a name matching no constant makes valueOf throw IllegalArgumentException.
        return produitForfaitsRepository.findByEquipementTypeAndDeleteAtIsNull(
                EquipementType.valueOf(type.trim().toUpperCase()));
    }

    @Override
    public List<ProduitForfaits> searchProduitForfaitsByName(String searchTerm) {
        // A null term becomes "", which a Containing query matches against every name.
        return produitForfaitsRepository.findByNameContainingIgnoreCaseAndDeleteAtIsNull(
                searchTerm != null ? searchTerm.trim() : "");
    }

    @Override
    public List<ProduitForfaits> getProduitForfaitsByEquipementId(String equipementId) {
        return produitForfaitsRepository.findByEquipementIdAndDeleteAtIsNull(equipementId);
    }

    @Override
    public List<ProduitForfaits> getProduitForfaitsByForfaitId(String forfaitId) {
        return produitForfaitsRepository.findByForfaitIdAndDeleteAtIsNull(forfaitId);
    }

    // equipement_id and forfait_id are NOT NULL columns.
    private void validate(ProduitForfaits produitForfaits) {
        // A null line, or a null or blank equipementId or forfaitId, throws
        // IllegalArgumentException before any timestamp is set or anything is saved.
        if (produitForfaits == null) {
            throw new IllegalArgumentException("Les informations du produit forfait sont requises");
        }
        if (produitForfaits.getEquipementId() == null || produitForfaits.getEquipementId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (produitForfaits.getForfaitId() == null || produitForfaits.getForfaitId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du forfait est requis");
        }
    }

    /**
     * Stamps deleteAt and updateAt with one shared time and saves all lines in one saveAll; an
     * empty list skips the save.
     */
    private void softDelete(List<ProduitForfaits> lines) {
        if (lines.isEmpty()) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        for (ProduitForfaits line : lines) {
            line.setDeleteAt(now);
            line.setUpdateAt(now);
        }
        produitForfaitsRepository.saveAll(lines);
    }
}
