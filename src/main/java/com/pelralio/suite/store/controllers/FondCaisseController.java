/*
 * REST endpoints under /api/fond-caisse create, read, update, delete and page through FondCaisse
 * records, and FondCaisseService does all of the storage work. Each handler checks its simple
 * inputs, makes one service call and turns the result into an HTTP response. A missing body or
 * blank id gives BAD_REQUEST, a missing record gives NOT_FOUND, and other exceptions give
 * INTERNAL_SERVER_ERROR, each with a ReponseError body. The three list endpoints build their sort
 * the same way: newest first by createAt by default, or by a client-chosen field name passed
 * through Utils.snakeToCamel.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.FondCaisseService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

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
 * Cross-origin requests are accepted from any origin for every endpoint of this controller.
 */
@RestController
@RequestMapping("/api/fond-caisse")
@CrossOrigin(origins = "*")
public class FondCaisseController {

    /**
     * Set once through the constructor and shared by every request handler; it is the controller's
     * only dependency.
     */
    private final FondCaisseService fondCaisseService;

    @Autowired
    public FondCaisseController(FondCaisseService fondCaisseService) {
        this.fondCaisseService = fondCaisseService;
    }

    /**
     * Delete a fond de caisse by ID
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteFondCaisse(@PathVariable String id) {
        try {
            // Trimming makes an id of only spaces count as missing, so the service is never called
            // with a blank key.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du fond de caisse est requis"));
            }

            // If the service reports a missing record with EntityNotFoundException, the catch
            // below maps it to 404. On success the body is a plain text message, not the deleted
            // entity.
            fondCaisseService.deleteFondCaisse(id);
            return ResponseEntity.ok().body("Fond de caisse supprimé avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du fond de caisse: " + e.getMessage()));
        }
    }

    /**
     * Delete multiple fond de caisse by IDs
     */
    @DeleteMapping("/batch")
    public ResponseEntity<?> deleteFondCaisses(@RequestBody List<String> ids) {
        try {
            // A null or empty list is refused before the service is called, so an empty batch
            // never counts as success.
            if (ids == null || ids.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des identifiants est requise"));
            }

            // This method has no EntityNotFoundException branch, so any failure the service
            // raises, whatever its cause, is returned as 500.
            fondCaisseService.deleteFondCaisses(ids);
            return ResponseEntity.ok().body("Fonds de caisse supprimés avec succès");
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression des fonds de caisse: " + e.getMessage()));
        }
    }

    /**
     * Get a fond de caisse by ID
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findFondCaisseById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du fond de caisse est requis"));
            }

            // The lookup returns an Optional, so a missing record is a normal empty result here
            // rather than an exception.
            Optional<FondCaisse> fondCaisseOpt = fondCaisseService.getFondCaisseById(id);

            if (fondCaisseOpt.isPresent()) {
                return ResponseEntity.ok(fondCaisseOpt.get());
            } else {
                // The requested id is echoed in the message, so the client can tell which lookup
                // failed.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Fond de caisse non trouvé avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du fond de caisse: " + e.getMessage()));
        }
    }

    /**
     * Create a new fond de caisse
     */
    @PostMapping
    public ResponseEntity<?> createFondCaisse(@RequestBody @Valid FondCaisse fondCaisse) {
        try {
            // This is a last check in the handler; other field rules come from @Valid on the
            // entity and from the service.
            if (fondCaisse == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // A record must belong to a structure: a null or all-space structureId is refused with
            // 400 before anything is saved.
            if (fondCaisse.getStructureId() == null || fondCaisse.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            FondCaisse createdFondCaisse = fondCaisseService.createFondCaisse(fondCaisse);
            // Answers 201 with the entity the service returns, which may carry values set during
            // creation.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdFondCaisse);

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the service is treated as a client input error and
            // returned as 400 with the service's message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du fond de caisse: " + e.getMessage()));
        }
    }

    /**
     * Update an existing fond de caisse
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateFondCaisse(@PathVariable String id, @RequestBody @Valid FondCaisse fondCaisse) {
        try {
            // The same blank-id rule as in delete and get applies to the path id.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du fond de caisse est requis"));
            }

            if (fondCaisse == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // Set the ID from the path variable
            fondCaisse.setId(id);

            // The body's own id, if it had one, was overwritten with the path id just above. This
            // makes the service update the record named in the URL.
            FondCaisse updatedFondCaisse = fondCaisseService.updateFondCaisse(fondCaisse);
            return ResponseEntity.ok(updatedFondCaisse);

        } catch (EntityNotFoundException e) {
            // 404 means the service found no record with the path id to update.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du fond de caisse: " + e.getMessage()));
        }
    }

    /**
     * Get all fond de caisses with pagination
     */
    @GetMapping
    public ResponseEntity<?> findAllFondCaisses(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Default order when no sortBy is given: newest records first by createAt.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");

            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The client sends a snake_case style field name, and the converted name becomes
                // the sort property.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true gives ascending order; false or a missing value both give
                // descending. For example, sortBy given with isAscending omitted sorts descending
                // by that field.
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                // The chosen field replaces the default sort entirely, so createAt is not kept as
                // a tie-breaker.
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Pages start at zero: page=0 and size=20 give the first twenty records.
            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one, and that exception lands in the generic 500 branch.
            Pageable pageable = PageRequest.of(page, size, sort);
            // Results are limited to the required structureId, so one structure's records are
            // never mixed with another's.
            Page<FondCaisse> fondCaisses = fondCaisseService.findAllFondCaisses(structureId, pageable);

            return ResponseEntity.ok(fondCaisses);

        } catch (Exception e) {
            // Unlike the single-record endpoints, the list endpoints return the bare exception
            // message with no French prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Get fond de caisses by user account ID and date range
     */
    @GetMapping("/date-range/user/{userAccountId}")
    public ResponseEntity<?> findAllFondCaissesByCreateDateBetween(
            @PathVariable String userAccountId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Spring parses startDate and endDate as ISO date-time values with an offset before this
        // body runs. A malformed date is therefore rejected during binding and never reaches the
        // catch below.
        try {
            // Same sort rules as the paged list: createAt descending unless sortBy is given.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");

            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
            }

            Pageable pageable = PageRequest.of(page, size, sort);

            // The user account id comes from the path but is passed last, after the structure and
            // the two dates, matching the service method's parameter order.
            Page<FondCaisse> fondCaisses = fondCaisseService.findAllFondCaissesByCreateDateBetween(
                    structureId, startDate, endDate, userAccountId, pageable);

            return ResponseEntity.ok(fondCaisses);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Get fond de caisses by date range (without user filter)
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllFondCaissesByCreateDateBetweenNoUser(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Same default sort as the other list endpoints.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");

            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
            }

            Pageable pageable = PageRequest.of(page, size, sort);

            // Same filtering as the user-scoped endpoint but without the account restriction, so
            // every record of the structure in the date range can match.
            Page<FondCaisse> fondCaisses = fondCaisseService.findAllFondCaissesByCreateDateBetweenNoUser(
                    structureId, startDate, endDate, pageable);

            return ResponseEntity.ok(fondCaisses);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
