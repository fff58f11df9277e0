/*
 * Serves an accounting summary for one exercice of a structure, optionally alongside a comparison
 * exercice, and turns every failure into a ReponseError carrying the matching HTTP status.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.compta.SyntheseComptableDto;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.compta.ComptaSyntheseService;

import jakarta.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/compta/synthese")
@CrossOrigin(origins = "*")
public class ComptaSyntheseController {

    private final ComptaSyntheseService syntheseService;

    @Autowired
    public ComptaSyntheseController(ComptaSyntheseService syntheseService) {
        this.syntheseService = syntheseService;
    }

    /**
     * GET /api/compta/synthese?structureId=&exerciceId=&exerciceComparatifId=
     *
     * Retourne la synthèse comptable de l'exercice.
     */
    @GetMapping
    public ResponseEntity<?> getSynthese(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam(required = false) String exerciceComparatifId) {
        try {
            // Spring already rejects a missing parameter, so these checks catch empty or blank
            // values: exerciceId=" " gives 400 "exerciceId requis".
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.badRequest().body(new ReponseError(HttpStatus.BAD_REQUEST, "structureId requis"));
            }
            if (exerciceId == null || exerciceId.isBlank()) {
                return ResponseEntity.badRequest().body(new ReponseError(HttpStatus.BAD_REQUEST, "exerciceId requis"));
            }
            // exerciceComparatifId stays null when omitted and is passed on unchanged.
            SyntheseComptableDto dto = syntheseService.getSynthese(structureId, exerciceId, exerciceComparatifId);
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
