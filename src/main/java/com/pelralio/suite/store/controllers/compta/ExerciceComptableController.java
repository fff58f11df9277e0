/*
 * Exposes /api/compta/exercices to list a structure's accounting periods page by page, fetch the
 * open one, create one, close one and delete one, each through ExerciceComptableService.
 * Exceptions map as follows: IllegalArgumentException to 400, EntityNotFoundException to 404 and
 * IllegalStateException to 409. Each handler catches only the types written on it, so any other
 * exception leaves the method unhandled.
 */
package com.pelralio.suite.store.controllers.compta;

import com.pelralio.suite.store.dto.CreateExerciceRequest;
import com.pelralio.suite.store.dto.ExerciceComptableDto;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.compta.ExerciceComptableService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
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
@RequestMapping("/api/compta/exercices")
@CrossOrigin(origins = "*")
@RequiredArgsConstructor
public class ExerciceComptableController {

  private final ExerciceComptableService exerciceService;

  @GetMapping
  public ResponseEntity<?> findAll(
    @RequestParam String structureId,
    @RequestParam(defaultValue = "0") int page,
    @RequestParam(defaultValue = "20") int size
  ) {
    try {
      // page (default 0) and size (default 20) are passed to the service as plain ints; no
      // Pageable is built here.
      return ResponseEntity.ok(exerciceService.findAll(structureId, page, size));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
    }
  }

  @GetMapping("/actif")
  public ResponseEntity<?> findActif(@RequestParam String structureId) {
    try {
      Optional<ExerciceComptableDto> actif = exerciceService.findActif(structureId);
      // An empty Optional becomes 404 with a fixed message. This keeps "none open" apart from the
      // 400 given when the service throws IllegalArgumentException.
      if (actif.isEmpty()) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
          .body(new ReponseError(HttpStatus.NOT_FOUND, "Aucun exercice comptable OUVERT pour cette structure"));
      }
      return ResponseEntity.ok(actif.get());
    } catch (IllegalArgumentException e) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
    }
  }

  @PostMapping
  public ResponseEntity<?> create(
    @RequestParam String structureId,
    @RequestBody @Valid CreateExerciceRequest request
  ) {
    try {
      // With @Valid, Spring validates the body before this method runs, so constraint failures
      // never reach this try block. Success answers 200, not 201, and IllegalStateException is
      // answered with 409 Conflict rather than the 400 used for IllegalArgumentException.
      return ResponseEntity.ok(exerciceService.create(structureId, request));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
    } catch (IllegalStateException e) {
      return ResponseEntity.status(HttpStatus.CONFLICT)
        .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
    }
  }

  /**
   * Closing is a POST on a sub-path. An unknown id gives 404 and a state the service refuses gives
   * 409; IllegalArgumentException is not caught here.
   */
  @PostMapping("/{id}/cloturer")
  public ResponseEntity<?> cloturer(@PathVariable String id) {
    try {
      return ResponseEntity.ok(exerciceService.cloturer(id));
    } catch (EntityNotFoundException e) {
      return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
    } catch (IllegalStateException e) {
      return ResponseEntity.status(HttpStatus.CONFLICT)
        .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
    }
  }

  @DeleteMapping("/{id}")
  public ResponseEntity<?> delete(@PathVariable String id) {
    try {
      exerciceService.delete(id);
      // Success answers 204 No Content with no body.
      return ResponseEntity.noContent().build();
    } catch (EntityNotFoundException e) {
      return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
    }
  }

}
