/*
 * Serves REST endpoints under /api/tache-equipement that tie equipment records to a task. It
 * offers paged listing per task, lookup by id, create, upsert, update, hard and soft delete,
 * delete-all per task, and batch create and update. Each handler checks its required identifiers
 * itself and returns 400 with a ReponseError before calling TacheEquipementService, then delegates
 * and wraps the result. Errors follow one pattern: IllegalArgumentException gives 400,
 * EntityNotFoundException gives 404 in the handlers that catch it, and any other exception gives
 * 500 with the exception message appended. The return type is ResponseEntity<?> because the body
 * is either the result or a ReponseError.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.TacheEquipementRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.TacheEquipementService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The "*" origin lets browser pages from any origin call these endpoints through CORS.
 */
@RestController
@RequestMapping("/api/tache-equipement")
@CrossOrigin(origins = "*")
public class TacheEquipementController {

    private final TacheEquipementService tacheEquipementService;

    /**
     * Constructor injection keeps the service field final and set once at creation.
     */
    @Autowired
    public TacheEquipementController(final TacheEquipementService tacheEquipementService) {
        this.tacheEquipementService = tacheEquipementService;
    }

    /**
     * Récupère tous les équipements d'une tâche spécifique
     */
    @GetMapping("/by-tache/{tacheId}")
    public ResponseEntity<?> findAllEquipementsByTache(
            @PathVariable final String tacheId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        try {
            // trim() makes a value of only spaces count as empty, so it is rejected with 400 like
            // a blank one.
            if (tacheId == null || tacheId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la tâche est requis"));
            }

            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException, which the catch below turns into 400. For example, page=-1
            // gives 400, while omitted parameters give page 0 with 20 items.
            Pageable pageable = PageRequest.of(page, size);
            Page<Equipement> equipements = tacheEquipementService.findAllEquipementsByTache(tacheId, pageable);

            // The Page is serialized as returned, so the JSON carries its content together with
            // the paging metadata.
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des équipements de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Récupère un équipement de tâche par son ID
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findTacheEquipementById(@PathVariable final String id) {
        try {
            // Same blank rule as the listing: an id of only spaces gives 400 before the service is
            // called.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du TacheEquipement est requis"));
            }

            Optional<Equipement> equipement = tacheEquipementService.findTacheEquipementById(id);
            // An empty Optional is answered with 404 directly here, not through an exception.
            if (equipement.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Équipement de tâche introuvable avec l'identifiant: " + id));
            }

            return ResponseEntity.ok(equipement.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de l'équipement de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Crée un nouvel équipement de tâche
     */
    @PostMapping
    public ResponseEntity<?> createTacheEquipement(@RequestBody final TacheEquipementRequest request) {
        try {
            // The request, its equipment and a non-blank task id are all required; if any one is
            // missing, the handler answers 400 without reaching the service.
            if (request == null || request.getEquipement() == null ||
                request.getTacheId() == null || request.getTacheId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations de l'équipement et de la tâche sont requises"));
            }

            Equipement createdEquipement = tacheEquipementService.createTacheEquipement(request.getEquipement(), request.getTacheId());
            // Answers 201 Created with the saved entity as the body; no Location header is set.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdEquipement);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // EntityNotFoundException from the service, for example when the referenced record
            // does not exist, is reported as 404 with the service's message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de l'équipement de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Crée ou met à jour un équipement de tâche
     */
    @PostMapping("/upsert")
    public ResponseEntity<?> createOrUpdateTacheEquipement(@RequestBody final TacheEquipementRequest request) {
        try {
            // Uses the same required-field check as create, so a payload rejected there is
            // rejected here too.
            if (request == null || request.getEquipement() == null ||
                request.getTacheId() == null || request.getTacheId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations de l'équipement et de la tâche sont requises"));
            }

            Equipement result = tacheEquipementService.createOrUpdateTacheEquipement(request.getEquipement(), request.getTacheId());
            // Unlike create, this answers 200 whether the service created or updated, so the
            // status alone does not tell the client which happened.
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création/mise à jour de l'équipement de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Met à jour un équipement de tâche existant
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateTacheEquipement(@PathVariable final String id, @RequestBody final TacheEquipementRequest request) {
        try {
            // This check covers the body only; the path id itself is not tested for blankness,
            // unlike in the delete handlers.
            if (request == null || request.getEquipement() == null ||
                request.getTacheId() == null || request.getTacheId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations de l'équipement et de la tâche sont requises"));
            }

            // The path id overwrites whatever id the body carried, so the id sent to the service
            // is the one named in the URL. The equipment object from the body is modified in place
            // before it is passed on.
            Equipement equipement = request.getEquipement();
            equipement.setId(id);
            Equipement updatedEquipement = tacheEquipementService.updateTacheEquipement(equipement, request.getTacheId());
            return ResponseEntity.ok(updatedEquipement);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de l'équipement de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Supprime un équipement de tâche par son ID
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteTacheEquipement(@PathVariable final String id) {
        try {
            // A blank id gives 400 here; whether a missing record raises EntityNotFoundException
            // (404) is decided by the service.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du TacheEquipement est requis"));
            }

            tacheEquipementService.deleteTacheEquipement(id);
            // Success returns 200 with an empty body.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de l'équipement de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Suppression logique d'un équipement de tâche
     */
    @DeleteMapping("/{id}/soft")
    public ResponseEntity<?> softDeleteTacheEquipement(@PathVariable final String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du TacheEquipement est requis"));
            }

            // Soft deletion goes through its own service method; what it changes on the record is
            // decided there. The response is the same empty 200 as a hard delete.
            tacheEquipementService.softDeleteTacheEquipement(id);
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression logique de l'équipement de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Supprime tous les équipements d'une tâche
     */
    @DeleteMapping("/by-tache/{tacheId}")
    public ResponseEntity<?> deleteAllTacheEquipementsByTache(@PathVariable final String tacheId) {
        try {
            // The task id must be non-blank; the handler does not check whether any equipment
            // exists for it.
            if (tacheId == null || tacheId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la tâche est requis"));
            }

            tacheEquipementService.deleteAllTacheEquipementsByTache(tacheId);
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException maps to 400 here; any other failure,
            // EntityNotFoundException included, falls to the 500 branch below.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression des équipements de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Crée les équipements d'une tâche à partir d'une liste d'équipements
     */
    @PostMapping("/batch")
    public ResponseEntity<?> createTacheEquipementsFromEquipements(@RequestBody final BatchTacheEquipementRequest request) {
        try {
            // Batch creation needs a non-empty list plus non-blank task and structure ids. For
            // example, an empty list gives 400 with "Les informations requises sont manquantes".
            if (request == null || request.getEquipements() == null || request.getEquipements().isEmpty() ||
                request.getTacheId() == null || request.getTacheId().trim().isEmpty() ||
                request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations requises sont manquantes"));
            }

            // The task and structure ids are passed alongside the list; how each equipment is
            // linked or created is decided by the service.
            List<Equipement> createdEquipements = tacheEquipementService.createTacheEquipementsFromEquipements(
                request.getEquipements(), request.getTacheId(), request.getStructureId());
            // Answers 201 with the list of created entities, in the order the service returns
            // them.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdEquipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création des équipements de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Met à jour les équipements d'une tâche à partir d'une liste d'équipements
     */
    @PutMapping("/batch/{tacheId}")
    public ResponseEntity<?> updateTacheEquipementsFromEquipements(
            @PathVariable final String tacheId,
            @RequestBody final BatchTacheEquipementRequest request) {
        try {
            // Here the list may be empty (only null is rejected), and the task id comes from the
            // path without a blank check. The structure id must still be non-blank. What an empty
            // list means for the task is decided by the service.
            if (request == null || request.getEquipements() == null ||
                request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations requises sont manquantes"));
            }

            List<Equipement> updatedEquipements = tacheEquipementService.updateTacheEquipementsFromEquipements(
                request.getEquipements(), tacheId, request.getStructureId());
            // Answers 200 with the list the service returns. As in batch create,
            // EntityNotFoundException is not caught separately and would give 500.
            return ResponseEntity.ok(updatedEquipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour des équipements de la tâche: " + e.getMessage()));
        }
    }


}
