/*
 * Manages the fiscal years of a structure: paged listing, creation, closing, soft deletion and
 * lookup of the single open year. Reads skip rows whose deleteAt is set, either through repository
 * queries ending in DeleteAtIsNull or through findActiveById for id-based operations. Status is
 * kept as the plain strings OUVERT and CLOTURE. create is the only path here that sets OUVERT and
 * refuses to run while another open year exists, so closing or deleting the open year is what
 * allows the next create.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.CreateExerciceRequest;
import com.pelralio.suite.store.dto.ExerciceComptableDto;
import com.pelralio.suite.store.models.compta.ExerciceComptable;
import com.pelralio.suite.store.repositories.compta.ExerciceComptableRepository;
import com.pelralio.suite.store.services.compta.ExerciceComptableService;

import jakarta.persistence.EntityNotFoundException;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des exercices comptables.
 *
 * <p>Règles métier :</p>
 * <ul>
 *   <li>Une structure ne peut avoir qu'<strong>un seul exercice OUVERT</strong> à la fois.</li>
 *   <li>Aucun chevauchement de dates n'est autorisé entre deux exercices d'une même structure.</li>
 * </ul>
 */
@Service
@Transactional
public class ExerciceComptableServiceImpl implements ExerciceComptableService {

    private final ExerciceComptableRepository repository;

    @Autowired
    public ExerciceComptableServiceImpl(ExerciceComptableRepository repository) {
        this.repository = repository;
    }

    // =========================================================================
    // Consultation
    // =========================================================================

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public Page<ExerciceComptableDto> findAll(String structureId, int page, int size) {
        // PageRequest.of takes a zero-based page and needs size of at least 1, otherwise it throws
        // IllegalArgumentException; results come with the newest start date first.
        Pageable pageable = PageRequest.of(page, size);
        return repository
                .findAllByStructureIdAndDeleteAtIsNullOrderByDateDebutDesc(structureId, pageable)
                .map(ExerciceComptableDto::fromEntity);
    }

    // =========================================================================
    // Création
    // =========================================================================

    /** {@inheritDoc} */
    @Override
    public ExerciceComptableDto create(String structureId, CreateExerciceRequest request) {
        // The rules run in order and the first failure wins: an existing open year gives
        // IllegalStateException, while bad or overlapping dates give IllegalArgumentException.
        validateStructureId(structureId);

        // ── Règle 1 : vérifier qu'aucun exercice OUVERT n'existe déjà ─────────
        if (repository.existsByStructureIdAndStatutAndDeleteAtIsNull(structureId, "OUVERT")) {
            throw new IllegalStateException(
                    "Un exercice comptable OUVERT existe déjà pour cette structure.");
        }

        // ── Règle 2 : dates cohérentes ────────────────────────────────────────
        if (request.getDateFin().isBefore(request.getDateDebut())) {
            // Only an end strictly before the start is rejected, so a year whose start and end
            // dates are equal passes.
            throw new IllegalArgumentException("La date de fin doit être après la date de début");
        }

        // ── Règle 3 : aucun chevauchement avec un exercice existant ───────────
        if (repository.existsOverlap(structureId, request.getDateDebut(), request.getDateFin())) {
            throw new IllegalArgumentException(
                    "Les dates de l'exercice chevauchent un exercice existant.");
        }

        ExerciceComptable exercice = new ExerciceComptable();
        exercice.setStructureId(structureId);
        // The name is trimmed before storage, so the request must carry a non-null name.
        exercice.setNom(request.getNom().trim());
        exercice.setDateDebut(request.getDateDebut());
        exercice.setDateFin(request.getDateFin());
        // dateCloture is not set here; cloturer fills it when the year is closed.
        exercice.setStatut("OUVERT");

        return ExerciceComptableDto.fromEntity(repository.save(exercice));
    }

    // =========================================================================
    // Clôture
    // =========================================================================

    /**
     * {@inheritDoc}
     *
     * <p>Passe le statut à CLOTURE et enregistre la date de clôture.</p>
     */
    @Override
    public ExerciceComptableDto cloturer(String id) {
        // A soft-deleted year is treated like an unknown id and raises EntityNotFoundException.
        ExerciceComptable exercice = findActiveById(id);

        // Closing is one-way: a second call fails instead of overwriting the first closing date.
        if ("CLOTURE".equals(exercice.getStatut())) {
            throw new IllegalStateException("Cet exercice est déjà clôturé.");
        }

        exercice.setStatut("CLOTURE");
        // LocalDate.now() uses the server's default time zone.
        exercice.setDateCloture(LocalDate.now());

        return ExerciceComptableDto.fromEntity(repository.save(exercice));
    }

    // =========================================================================
    // Suppression
    // =========================================================================

    /**
     * {@inheritDoc}
     *
     * <p>Suppression logique : seule la date de suppression est renseignée.</p>
     */
    @Override
    public void delete(String id) {
        // Only deleteAt is stamped, so the row stays stored but drops out of every DeleteAtIsNull
        // query; deleting an already deleted year fails in findActiveById.
        ExerciceComptable exercice = findActiveById(id);

        // The deletion timestamp is taken at the UTC offset.
        exercice.setDeleteAt(java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC));
        repository.save(exercice);
    }

    // =========================================================================
    // Recherche par statut
    // =========================================================================

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public Optional<ExerciceComptableDto> findActif(String structureId) {
        // Returns an empty Optional when no open year exists, while getExerciceOuvert throws
        // IllegalStateException for the same case.
        validateStructureId(structureId);
        return repository
                .findByStructureIdAndStatutAndDeleteAtIsNull(structureId, "OUVERT")
                .map(ExerciceComptableDto::fromEntity);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public ExerciceComptableDto getExerciceOuvert(String structureId) {
        validateStructureId(structureId);
        return repository
                .findByStructureIdAndStatutAndDeleteAtIsNull(structureId, "OUVERT")
                .map(ExerciceComptableDto::fromEntity)
                .orElseThrow(() -> new IllegalStateException(
                        "Aucun exercice comptable OUVERT trouvé pour la structure " + structureId));
    }

    // =========================================================================
    // Méthodes privées
    // =========================================================================

    /**
     * Récupère un exercice non soft-deleted par son identifiant ou lève
     * {@link jakarta.persistence.EntityNotFoundException}.
     */
    private ExerciceComptable findActiveById(String id) {
        // findById also returns soft-deleted rows, so this filter is what hides them.
        return repository.findById(id)
                .filter(e -> e.getDeleteAt() == null)
                .orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
                        "Exercice introuvable : " + id));
    }

    /**
     * Valide que le {@code structureId} est non-nul et non vide.
     *
     * @param structureId identifiant à valider
     */
    private void validateStructureId(String structureId) {
        // Null, empty and whitespace-only ids are all rejected.
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("structureId est requis");
        }
    }
}
