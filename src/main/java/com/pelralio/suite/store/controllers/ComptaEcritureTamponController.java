/*
 * Stores and reads buffered accounting-entry lines for one structure, keyed by exercice, optional
 * journal-config id, year and month. list and purge take the same five-part key, so a purge
 * removes exactly the lines that list would return for it. save writes the request's structureId
 * onto each line before persisting it, and delete also filters by structureId, so every write path
 * stays inside the structure named in the request.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.compta.ComptaEcritureTampon;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureTamponRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/compta/ecritures/tampon")
@RequiredArgsConstructor
public class ComptaEcritureTamponController {

    /**
     * Only collaborator, injected through the constructor that Lombok's RequiredArgsConstructor
     * generates; the controller keeps no other state.
     */
    private final ComptaEcritureTamponRepository tamponRepository;

    @GetMapping
    public ResponseEntity<?> list(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam(required = false) String typeJournalConfigId,
            @RequestParam int periodeAnnee,
            @RequestParam int periodeMois) {

        // Lines come back ordered by ordre, then by createAt for lines with equal ordre; an
        // omitted typeJournalConfigId is passed to the query as null rather than being left out of
        // the key.
        var lignes = tamponRepository
                .findByStructureIdAndExerciceIdAndTypeJournalConfigIdAndPeriodeAnneeAndPeriodeMoisOrderByOrdreAscCreateAtAsc(
                        structureId, exerciceId, typeJournalConfigId, periodeAnnee, periodeMois);
        return ResponseEntity.ok(lignes);
    }

    @PostMapping
    public ResponseEntity<?> save(
            @RequestParam String structureId,
            @RequestBody ComptaEcritureTampon ligne) {

        // Spring already rejects a missing structureId, so this check catches an empty or
        // whitespace-only value: "?structureId=" gives 400 "structureId requis".
        if (structureId == null || structureId.isBlank()) {
            return ResponseEntity.badRequest().body("structureId requis");
        }
        if (ligne.getExerciceId() == null || ligne.getExerciceId().isBlank()) {
            return ResponseEntity.badRequest().body("exerciceId requis");
        }
        if (ligne.getPeriodeAnnee() == null || ligne.getPeriodeMois() == null) {
            return ResponseEntity.badRequest().body("periodeAnnee et periodeMois requis");
        }
        // Overwrites any structureId sent in the body, so a client cannot place a line in another
        // structure by setting it there.
        ligne.setStructureId(structureId);
        // Empêche une collision d'ID avec une autre tenant — on force un nouvel ID si
        // l'id fourni n'appartient pas à cette structureId
        String id = ligne.getId();
        if (id != null && !id.isBlank()) {
            var existing = tamponRepository.findByIdAndStructureId(id, structureId);
            // An id with no match in this structure, whether unknown or owned by another
            // structure, is cleared so the line is saved without it instead of touching that row;
            // a matching id makes the save update the existing line.
            if (existing.isEmpty()) ligne.setId(null);
        }
        ComptaEcritureTampon saved = tamponRepository.save(ligne);
        return ResponseEntity.ok(saved);
    }

    @DeleteMapping("/{id}")
    @Transactional
    public ResponseEntity<?> delete(@PathVariable String id, @RequestParam String structureId) {
        // Matching on both id and structureId means an id from another structure deletes nothing,
        // and the response is 200 whether or not a row was removed.
        tamponRepository.deleteByIdAndStructureId(id, structureId);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping
    @Transactional
    public ResponseEntity<?> purge(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam(required = false) String typeJournalConfigId,
            @RequestParam int periodeAnnee,
            @RequestParam int periodeMois) {

        tamponRepository.deleteByStructureIdAndExerciceIdAndTypeJournalConfigIdAndPeriodeAnneeAndPeriodeMois(
                structureId, exerciceId, typeJournalConfigId, periodeAnnee, periodeMois);
        return ResponseEntity.ok().build();
    }
}
