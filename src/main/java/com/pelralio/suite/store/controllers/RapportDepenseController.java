/*
 * Serves REST endpoints under /api/rapport-depense that list, search, fetch, create, update and
 * delete RapportDepense records, and hands each operation to the injected RapportDepenseService.
 * Both list endpoints build a Pageable from page, size and an optional sort field, then pass it to
 * the service with the structure id, text filter and date range. The POST search variant also
 * passes column filters read from an optional JSON body. Each handler runs inside try/catch:
 * IllegalArgumentException becomes 400, EntityNotFoundException becomes 404 where it is caught,
 * and any other exception becomes 500. Every error response carries a ReponseError body with a
 * message.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.RapportDepense;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RapportDepenseService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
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
 * The class-level mapping prefixes every handler path, and the CrossOrigin setting accepts browser
 * requests from any origin.
 */
@RestController
@RequestMapping("/api/rapport-depense")
@CrossOrigin(origins = "*")
public class RapportDepenseController {

    /**
     * This service is the only collaborator, so the controller keeps no request data between
     * calls.
     */
    private final RapportDepenseService rapportDepenseService;

    /**
     * Spring supplies the service bean through this constructor, which lets the field stay final.
     */
    @Autowired
    public RapportDepenseController(RapportDepenseService rapportDepenseService) {
        this.rapportDepenseService = rapportDepenseService;
    }

    /**
     * structureId is a required parameter, so Spring rejects a request without it before this
     * method runs. page defaults to 0 and size to 20. filter, startDate and endDate stay null when
     * they are omitted, and the dates must be ISO date-time strings with an offset.
     */
    @GetMapping
    public ResponseEntity<?> findAllRapportDepenses(
        @RequestParam String structureId,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "20") int size,
        @RequestParam(required = false) String sortBy,
        @RequestParam(required = false) Boolean isAscending,
        @RequestParam(required = false) String filter,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate
    ) {
        try {
            // This check catches values that pass Spring's presence check but are blank. Because
            // of trim(), an id of three spaces counts as empty and gets 400.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // By default the newest records come first, ordered by createAt. A given sortBy
            // replaces this order rather than adding to it.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The raw sortBy goes through Utils.snakeToCamel, and the converted name is the
                // property Spring Data sorts on.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true gives ascending order. With sortBy=x and no isAscending,
                // the Boolean is null, so the sort is x descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // PageRequest.of throws IllegalArgumentException when page is below 0 or size is below
            // 1. The call sits inside the try, so page=-1 returns 400 with that message, not 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            // This is the five-argument service overload, and the nullable filter and date bounds
            // are passed through unchanged.
            Page<RapportDepense> rapports = rapportDepenseService.findAllRapportDepenses(structureId, filter, startDate, endDate, pageable);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException catch must come before the generic Exception catch,
            // because Java rejects a subclass catch that follows its superclass.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes 500, with the exception message appended to a fixed French
            // prefix. A null message shows up as the text "null".
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des rapports de dépense: " + e.getMessage()));
        }
    }

    /**
     * This handler takes the same query parameters as the GET list, and also accepts column
     * filters in an optional JSON body. Without a body, Spring binds body to null instead of
     * rejecting the request.
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllRapportDepensesSearch(
        @RequestParam String structureId,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "20") int size,
        @RequestParam(required = false) String sortBy,
        @RequestParam(required = false) Boolean isAscending,
        @RequestParam(required = false) String filter,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
        @RequestBody(required = false) ColumnFilterRequest body

    ) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // With no body, columnFilters is null rather than an empty list, and the service
            // receives it that way.
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            // The six-argument overload is the only difference from the GET list path. Paging,
            // sorting and error mapping are identical.
            Page<RapportDepense> rapports = rapportDepenseService.findAllRapportDepenses(structureId, filter, startDate, endDate, pageable, columnFilters);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des rapports de dépense: " + e.getMessage()));
        }
    }

    /**
     * This handler has no EntityNotFoundException catch, so if the service threw one it would
     * surface as 500.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findRapportDepenseById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport de dépense est requis"));
            }
            
            // The service signals absence with an empty Optional rather than an exception. This
            // handler turns that empty result into a 404.
            Optional<RapportDepense> rapport = rapportDepenseService.findRapportDepenseById(id);
            if (rapport.isEmpty()) {
                // The 404 message echoes the requested id, for example "...identifiant: abc" for
                // /api/rapport-depense/abc.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Rapport de dépense introuvable avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(rapport.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération du rapport de dépense: " + e.getMessage()));
        }
    }

    /**
     * The request body is required, so Spring answers a missing body before this method runs.
     */
    @PostMapping
    public ResponseEntity<?> insertRapportDepense(@RequestBody RapportDepense rapportDepense) {
        try {
            if (rapportDepense == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du rapport de dépense sont requises"));
            }
            
            // The response carries the entity the service returns, not the request object. Fields
            // the service fills in are therefore visible to the caller.
            RapportDepense createdRapport = rapportDepenseService.createRapportDepense(rapportDepense);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException raised by the service during creation maps to 404 instead
            // of falling through to 500.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la création du rapport de dépense: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> updateRapportDepense(@PathVariable String id, @RequestBody RapportDepense rapportDepense) {
        try {
            if (rapportDepense == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du rapport de dépense sont requises"));
            }
            
            // The path id overwrites any id in the JSON body, so the service always updates the
            // record named in the URL.
            rapportDepense.setId(id);
            // Error mapping matches the create handler: 400 for an illegal argument, 404 for a
            // missing entity, 500 otherwise.
            RapportDepense updatedRapport = rapportDepenseService.updateRapportDepense(rapportDepense);
            return ResponseEntity.ok(updatedRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la mise à jour du rapport de dépense: " + e.getMessage()));
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteRapportDepense(@PathVariable String id, @RequestParam(required = false) Boolean localNetwork) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport de dépense est requis"));
            }
            
            // localNetwork is passed as given and may be null when the query parameter is omitted.
            rapportDepenseService.deleteRapportDepense(id, localNetwork);
            // A successful delete returns 200 with an empty body.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la suppression du rapport de dépense: " + e.getMessage()));
        }
    }
}
