/*
 * Moves the lines of an entry (saisie) to the VALIDE status and reports whether a single line has
 * reached it. A line with status VALIDE is treated as immutable: assertModifiable throws for it
 * and points to reversal instead, while isValide returns the same repository check as a boolean.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaEcriturePostingService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
class ComptaEcriturePostingServiceImpl implements ComptaEcriturePostingService {

    private final ComptaEcritureRepository ecritureRepository;

    /**
     * Valide toutes les lignes d'une saisie en une seule opération.
     * Idempotent : ne re-valide pas si déjà toutes validées.
     */
    @Override
    @Transactional
    public void poster(String structureId, String saisieId) {
        List<ComptaEcriture> lignes = ecritureRepository
                .findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);

        // A saisie with no live lines (the query excludes soft-deleted ones) is treated as an
        // error rather than silently ignored.
        if (lignes.isEmpty()) {
            throw new IllegalStateException("Aucune ligne à valider pour la saisie " + saisieId);
        }

        // When every line is already VALIDE the call returns without saving or logging, so
        // repeating it has no effect.
        boolean toutesDejaValides = lignes.stream().allMatch(e -> "VALIDE".equals(e.getStatut()));
        if (toutesDejaValides) return;

        for (ComptaEcriture ligne : lignes) {
            // Only lines not yet VALIDE are saved, so a partly posted saisie is completed without
            // rewriting lines already validated; the log then reports the total line count, not
            // the number changed.
            if (!"VALIDE".equals(ligne.getStatut())) {
                ligne.setStatut("VALIDE");
                ecritureRepository.save(ligne);
            }
        }

        log.info("[Posting] Saisie {} → VALIDE ({} lignes)", saisieId, lignes.size());
    }

    /**
     * Lève IllegalStateException si l'écriture est immuable (VALIDE).
     */
    @Override
    public void assertModifiable(String structureId, String id) {
        boolean estValide = ecritureRepository.existsByIdAndStatutAndDeleteAtIsNull(id, "VALIDE");
        if (estValide) {
            throw new IllegalStateException(
                    "L'écriture " + id + " est validée et immuable. " +
                            "Utilisez la contre-passation pour la corriger.");
        }
    }

    /**
     * Retourne true si l'écriture est validée (VALIDE).
     */
    @Override
    public boolean isValide(String structureId, String id) {
        return ecritureRepository.existsByIdAndStatutAndDeleteAtIsNull(id, "VALIDE");
    }
}
