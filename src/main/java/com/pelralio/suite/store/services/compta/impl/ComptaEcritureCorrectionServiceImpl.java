/*
 * Corrects the lines of a saisie without altering existing lines. A fully VALIDE saisie is
 * reversed by a new saisie whose lines swap debit and credit, which ComptaEcritureService creates
 * and validates. A saisie with no VALIDE line is removed through
 * ComptaEcritureService.deleteSaisie. Both paths first load the saisie's non-deleted lines for the
 * structure, in creation order, and check their statut before acting. Each path runs under
 * @Transactional, so the check and the write share one transaction.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.SaisieComptable;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaEcritureCorrectionService;
import com.pelralio.suite.store.services.compta.ComptaEcritureService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de corrections comptables des écritures de Compta.
 * Gère la contre-passation et l'annulation avec respect de l'immuabilité.
 *
 * Contre-passation :
 *   - Pour correction d'une écriture déjà validée
 *   - Création d'une écriture inverse (débit ↔ crédit)
 *
 * Annulation brouillons :
 *   - Pour suppression d'une saisie en cours (BROUILLON)
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaEcritureCorrectionServiceImpl implements ComptaEcritureCorrectionService {

    /**
     * Creates and validates the correcting saisie and deletes drafts. The repository is only read.
     */
    private final ComptaEcritureService ecritureService;
    private final ComptaEcritureRepository ecritureRepository;

    @Override
    @Transactional
    public String contrePasserSaisie(
            String structureId, String saisieId, String libele, OffsetDateTime dateCorrection) {

        // 1. Vérifier que la saisie existe et est validée
        List<ComptaEcriture> originales = ecritureRepository
                .findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);

        // A saisie with no live lines is rejected before anything is written.
        if (originales.isEmpty()) {
            throw new IllegalArgumentException("Saisie introuvable ou vide : " + saisieId);
        }

        // Every line must be VALIDE. Any other statut on even one line raises
        // IllegalStateException.
        boolean toutesValidees = originales.stream()
                .allMatch(e -> "VALIDE".equals(e.getStatut()));

        if (!toutesValidees) {
            throw new IllegalStateException(
                    "La saisie " + saisieId + " n'est pas entièrement validée. Annulez-la directement.");
        }

        // 2. Construire les contre-passations (débit ↔ crédit inversés)
        List<ComptaEcriture> inverses = new ArrayList<>();
        for (ComptaEcriture orig : originales) {
            ComptaEcriture inverse = new ComptaEcriture();
            inverse.setStructureId(structureId);
            inverse.setCompteId(orig.getCompteId());
            inverse.setExerciceId(orig.getExerciceId());
            // Swapping amounts cancels the original: a line with debit 500 / credit 0 gets debit 0
            // / credit 500, so each account nets to zero across both saisies.
            inverse.setDebit(orig.getCredit());   // inversé
            inverse.setCredit(orig.getDebit());   // inversé
            inverse.setTypeJournal(orig.getTypeJournal());
            inverse.setTypeJournalConfigId(orig.getTypeJournalConfigId());
            inverse.setCompteTiersId(orig.getCompteTiersId());
            inverse.setNumeroCompteTiers(orig.getNumeroCompteTiers());
            // A supplied libele applies to every reversed line. Otherwise each line gets
            // "Contre-passation de " plus its own label. A null original reference becomes just
            // "CP-".
            inverse.setLibele(libele != null ? libele : "Contre-passation de " + orig.getLibele());
            inverse.setReference("CP-" + (orig.getReference() != null ? orig.getReference() : ""));
            inverse.setNumeroDossier(orig.getNumeroDossier());
            // Falls back to the current time. now() is evaluated per line and again for the
            // saisie, so fallback timestamps can differ slightly.
            inverse.setDateOperation(dateCorrection != null ? dateCorrection : OffsetDateTime.now());
            inverses.add(inverse);
        }

        // 3. Sauvegarder et valider la contre-passation
        SaisieComptable saisieCorrection = ecritureService.createAndValidate(
                structureId,
                originales.get(0).getExerciceId(),
                dateCorrection != null ? dateCorrection : OffsetDateTime.now(),
                "CP-" + (originales.get(0).getReference() != null ? originales.get(0).getReference() : saisieId),
                originales.get(0).getNumeroDossier(),
                inverses);

        // The originals are left unchanged. The new saisie took its exercice, dossier number and
        // reference from the first original line, with the reference falling back to "CP-" plus
        // saisieId. Its id is returned.
        log.info("[Correction] Contre-passation de saisie {} → nouvelle saisie {}", saisieId, saisieCorrection.getId());
        return saisieCorrection.getId();
    }

    @Override
    @Transactional
    public void annulerSaisieBrouillon(String structureId, String saisieId) {
        // Unlike contrePasserSaisie, an empty result is not rejected here, and the delete is still
        // delegated.
        List<ComptaEcriture> lignes = ecritureRepository
                .findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);

        // A single VALIDE line blocks cancellation, so validated entries can only be reversed.
        boolean hasValide = lignes.stream()
                .anyMatch(e -> "VALIDE".equals(e.getStatut()));

        if (hasValide) {
            throw new IllegalStateException(
                    "La saisie " + saisieId + " contient des écritures validées. Utilisez la contre-passation.");
        }

        ecritureService.deleteSaisie(structureId, saisieId);
        log.info("[Correction] Saisie brouillon {} annulée pour structure {}", saisieId, structureId);
    }
}
