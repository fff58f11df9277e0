/*
 * Exposes REST endpoints under /api/addition to create, update, list, list by creation date range,
 * fetch and delete Addition records, passing each call to the injected AdditionService. Each
 * handler first rejects blank identifiers or missing input with a 400 ReponseError, then calls one
 * service method. The list endpoints build a Pageable with a default sort before calling the
 * service. Exceptions map to statuses: IllegalArgumentException gives 400, EntityNotFoundException
 * gives 404 on update and delete, and any other exception gives 500 with the exception message
 * appended.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AdditionService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.time.OffsetDateTime;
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
 * The CrossOrigin setting lets browser pages from any origin call these endpoints.
 */
@RestController
@RequestMapping("/api/addition")
@CrossOrigin(origins = "*")
public class AdditionController {

    /**
     * Every handler delegates its persistence and business rules to this service; the controller
     * holds no other state.
     */
    private final AdditionService additionService;

    @Autowired
    public AdditionController(AdditionService additionService) {
        this.additionService = additionService;
    }

    @PostMapping
    public ResponseEntity<?> createAddition(@Valid @RequestBody Addition addition) {
        try {
            if (addition == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requete est requis"));
            }

            // A whitespace-only value such as "   " trims to empty and is rejected here, like a
            // missing one.
            if (addition.getStructureId() == null || addition.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // An IllegalArgumentException thrown by the service becomes a 400 carrying the
            // service's own message.
            Addition createdAddition = additionService.createAddition(addition);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdAddition);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // The generic catch must stay after the IllegalArgumentException catch, or Java
            // rejects the more specific one as unreachable. A null exception message is appended
            // as the text "null".
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la creation de l'addition: " + e.getMessage()));
        }
    }

    /**
     * Returns 200 with the updated entity. The path id always wins: whatever id the JSON body
     * carried is overwritten before the service is called.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateAddition(@PathVariable String id, @Valid @RequestBody Addition addition) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'addition est requis"));
            }

            if (addition == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requete est requis"));
            }

            // S'assurer que l'ID du path correspond à l'ID de l'objet
            addition.setId(id);

            // The service must locate the existing record by the id set just above. If it throws
            // EntityNotFoundException, the handler returns 404 instead of 500.
            Addition updatedAddition = additionService.updateAddition(addition);
            return ResponseEntity.ok(updatedAddition);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // EntityNotFoundException is not a subclass of IllegalArgumentException, so this catch
            // is reached independently of the one above.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise a jour de l'addition: " + e.getMessage()));
        }
    }

    /**
     * The structureId parameter is required by Spring, so a request without it is rejected before
     * this method runs. The check below only adds protection against blank values.
     */
    @GetMapping
    public ResponseEntity<?> getAllAddition(@RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The default order is newest createAt first. A non-blank sortBy replaces this default
            // entirely rather than adding a secondary key.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Only an explicit isAscending=true sorts ascending. For example, sortBy=name with
                // isAscending omitted or false sorts by name descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }

            // PageRequest.of throws IllegalArgumentException when page is below 0 or size is below
            // 1. For example, size=0 is caught and returned as a 400.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Addition> additions = additionService.getAllAddition(structureId, pageable);
            return ResponseEntity.ok(additions);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recuperation des additions: " + e.getMessage()));
        }
    }

    /**
     * Both dates are parsed as ISO-8601 date-times with an offset; an unparsable value fails in
     * Spring before this body runs. Paging and sorting follow the same rules as getAllAddition.
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // This check does not verify that startDate precedes endDate. Interpreting the range
            // is left to the service.
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de debut et de fin sont requises"));
            }

            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // The optional filter string is forwarded unchanged, and may be null.
            Page<Addition> additions = additionService.findAllByCreateDateBetween(structureId, startDate, endDate, pageable, filter);
            return ResponseEntity.ok(additions);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recuperation des additions par date: " + e.getMessage()));
        }
    }

    /**
     * Returns 200 with the entity, or 404 naming the requested id when the service returns an
     * empty Optional.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getAdditionById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'addition est requis"));
            }

            Optional<Addition> additionOpt = additionService.getAdditionById(id);
            // The not-found case is detected from the Optional here rather than from an exception,
            // unlike update and delete.
            if (additionOpt.isPresent()) {
                return ResponseEntity.ok(additionOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Addition non trouvee avec l'identifiant: " + id));
            }

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recuperation de l'addition: " + e.getMessage()));
        }
    }

    /**
     * On success, responds 200 with a plain text confirmation string rather than the deleted
     * entity.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteAddition(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'addition est requis"));
            }

            // A missing record surfaces as EntityNotFoundException from the service and is turned
            // into 404 below.
            additionService.deleteAddition(id);
            return ResponseEntity.ok("Addition supprimee avec succes");

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression de l'addition: " + e.getMessage()));
        }
    }
}
