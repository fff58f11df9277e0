/*
 * Exposes REST endpoints under /api/tache that create, update, delete, fetch, list and count
 * tasks. Each endpoint delegates to TacheService and turns its exceptions into HTTP statuses with
 * a ReponseError body. Create and update read the task and its equipment list from one
 * TacheRequest, and update first forces the path id onto the task. The GET and POST advanced
 * listings share one private method; the POST variant only adds column filters read from an
 * optional body. The stats endpoint takes the same filters as the listings but no paging, and the
 * controller holds no state beyond the injected service.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.dto.TacheRequest;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.TacheService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.format.annotation.DateTimeFormat;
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
 * Tasks (planning) with their equipment list. An update that changes the status sends the
 * customer's WhatsApp message chosen by the service (EN_COURS confirmation, A_VENIR postponement,
 * TERMINE thanks, ABANDONNE cancellation).
 */
@RestController
@RequestMapping("/api/tache")
@CrossOrigin(origins = "*")
public class TacheController {

    /**
     * The only collaborator, set once through the constructor and shared by every request that the
     * singleton controller serves.
     */
    private final TacheService tacheService;

    @Autowired
    public TacheController(final TacheService tacheService) {
        this.tacheService = tacheService;
    }

    /**
     * Returns 201 with the saved task. Exceptions map by type: IllegalArgumentException to 400,
     * EntityNotFoundException to 404, and anything else to 500 with a French prefix plus the
     * exception's message. Update and delete repeat the same mapping.
     */
    @PostMapping
    public ResponseEntity<?> createTache(@RequestBody final TacheRequest request) {
        try {
            // The task and its equipment list both come from the same request body and are handed
            // to the service in a single call.
            Tache created = tacheService.createTache(request.getTache(), request.getEquipements());
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // This catch-all comes last so that the more specific types above are matched first; a
            // null exception message is appended as the text "null".
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la tâche: " + e.getMessage()));
        }
    }

    /**
     * The id from the path overrides any id in the body; fields left null keep their stored value.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateTache(@PathVariable final String id, @RequestBody final TacheRequest request) {
        try {
            // Setting the id only when a task is present avoids a NullPointerException here; a
            // body without a task still reaches the service, with a null task.
            if (request.getTache() != null) {
                // Overwrites whatever id the body carried, so PUT /api/tache/42 with a body id of
                // 7 updates task 42.
                request.getTache().setId(id);
            }
            return ResponseEntity.ok(tacheService.updateTache(request.getTache(), request.getEquipements()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Answers 200 with an empty body on success; errors map the same way as in create.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteTache(@PathVariable final String id) {
        try {
            tacheService.deleteTache(id);
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Fetches one task by its path id, answering 200 with the task or 404 with a message that
     * names the id.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findTacheById(@PathVariable final String id) {
        try {
            Optional<Tache> tache = tacheService.findTacheById(id);
            // An absent task is reported here through the empty Optional. A thrown
            // EntityNotFoundException has no catch of its own in this method and falls into the
            // generic handler as 500.
            if (tache.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Tâche introuvable avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(tache.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la tâche: " + e.getMessage()));
        }
    }

    /**
     * Query-string version of the listing, with page defaulting to 0 and size to 20. Spring
     * rejects a request without structureId, or with a non-numeric page, before this method runs.
     */
    @GetMapping("/advanced")
    public ResponseEntity<?> findAllTachesAdvanced(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String clientId,
            @RequestParam(required = false) String employeAccountId,
            @RequestParam(required = false) String tacheStatus,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        // Passes null column filters, which is the same as a POST without a body.
        return findAllTachesAdvancedInternal(structureId, page, size, sortBy, isAscending, filter,
                clientId, employeAccountId, tacheStatus, startDate, endDate, null);
    }

    /**
     * Takes the same query parameters as the GET plus an optional JSON body of column filters; a
     * POST with no body behaves exactly like the GET.
     */
    @PostMapping("/advanced")
    public ResponseEntity<?> findAllTachesAdvancedPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String clientId,
            @RequestParam(required = false) String employeAccountId,
            @RequestParam(required = false) String tacheStatus,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // Unwraps the filter list only when a body was sent, so a request without a body does not
        // throw.
        return findAllTachesAdvancedInternal(structureId, page, size, sortBy, isAscending, filter,
                clientId, employeAccountId, tacheStatus, startDate, endDate,
                body != null ? body.getColumnFilters() : null);
    }

    /**
     * The service builds its own paging and sort from page, size, sortBy and isAscending.
     */
    private ResponseEntity<?> findAllTachesAdvancedInternal(String structureId, int page, int size, String sortBy,
            Boolean isAscending, String filter, String clientId, String employeAccountId, String tacheStatus,
            OffsetDateTime startDate, OffsetDateTime endDate, List<ColumnFilterDTO> columnFilters) {
        try {
            // PageRequest.of runs inside the try, so a page below 0 or a size below 1 throws
            // IllegalArgumentException and is answered with 400 rather than 500. For example,
            // page=-1 gives 400. Page and size are also passed as plain ints alongside the
            // Pageable.
            return ResponseEntity.ok(tacheService.findAllTachesAdvanced(structureId, page, size, sortBy, isAscending,
                    filter, clientId, employeAccountId, tacheStatus, startDate, endDate,
                    PageRequest.of(page, size), columnFilters));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des tâches: " + e.getMessage()));
        }
    }

    /**
     * Same filters as the advanced list, without paging.
     */
    @PostMapping("/advanced/stats")
    public ResponseEntity<?> getTacheListStats(
            @RequestParam String structureId,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String clientId,
            @RequestParam(required = false) String employeAccountId,
            @RequestParam(required = false) String tacheStatus,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestBody(required = false) ColumnFilterRequest body) {
        try {
            // Unlike the listing, this reads no page or size, and it unwraps the body's filters
            // with the same null check. Errors map only to 400 or 500.
            return ResponseEntity.ok(tacheService.getTacheListStats(structureId, filter, clientId, employeAccountId,
                    tacheStatus, startDate, endDate, body != null ? body.getColumnFilters() : null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du calcul des statistiques des tâches: " + e.getMessage()));
        }
    }
}
