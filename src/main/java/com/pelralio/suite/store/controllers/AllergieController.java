/*
 * Exposes REST endpoints under /api/allergie for reading, listing, creating, updating and deleting
 * allergy records, each tied to a structure id. Each handler calls
 * ApiAuthorizationService.requirePermissionOnStructureIfAuthenticated with RESTO_ALLERGIES_VIEW
 * before it returns data or changes anything, then delegates to AllergieService. For routes
 * addressed by record id, the structure comes from the stored record, which is loaded first; query
 * routes take it from the structureId parameter. Failures become ReponseError bodies:
 * EntityNotFoundException gives 404, IllegalArgumentException gives 400 on create and update,
 * MultiStructureException is rethrown, and anything else gives 500. Both paged listing routes
 * share findAllInternal for sorting and paging.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.Allergie;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AllergieService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;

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

@RestController
@RequestMapping("/api/allergie")
@CrossOrigin(origins = "*")
public class AllergieController {

    /**
     * Injected once through the constructor and never reassigned, so every request shares these
     * two service instances.
     */
    private final AllergieService allergieService;
    private final ApiAuthorizationService apiAuthorizationService;

    @Autowired
    public AllergieController(AllergieService allergieService, ApiAuthorizationService apiAuthorizationService) {
        this.allergieService = allergieService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Loads the record before deleting it, because the permission check needs the structure id
     * stored on the record rather than anything the caller sends.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String id) {
        try {
            // An unknown id raises EntityNotFoundException here, which the first catch turns into
            // a 404 carrying this message.
            Allergie existing = allergieService.getById(id).orElseThrow(() -> new EntityNotFoundException("Allergie non trouvée"));
            // Runs before the delete, so if the check throws, the service delete is never reached.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.RESTO_ALLERGIES_VIEW);
            allergieService.delete(id);
            return ResponseEntity.ok().body("Allergie supprimée avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            // Rethrown on purpose so that the generic Exception catch below cannot turn it into a
            // 500 body; it leaves the controller unchanged.
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * The permission check runs only once a record is found, so an unknown id returns 404 without
     * any check.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findById(@PathVariable String id) {
        try {
            Optional<Allergie> opt = allergieService.getById(id);
            if (opt.isPresent()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(opt.get().getStructureId(), RoleKey.RESTO_ALLERGIES_VIEW);
                return ResponseEntity.ok(opt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Allergie non trouvée"));
            }
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * The check uses the structureId query parameter and runs before the lookup, so the search is
     * only reached once the check returns.
     */
    @GetMapping("/by-nom")
    public ResponseEntity<?> findByNom(
            @RequestParam String nom,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_ALLERGIES_VIEW);
            Optional<Allergie> opt = allergieService.findByNom(nom, structureId, apiObjetId);
            if (opt.isPresent()) {
                return ResponseEntity.ok(opt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Allergie non trouvée"));
            }
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/active")
    public ResponseEntity<?> findAllActive(@RequestParam String structureId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_ALLERGIES_VIEW);
            return ResponseEntity.ok(allergieService.findAllActive(structureId));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Each id is loaded on its own and checked against that record's own structure, so a list
     * spanning several structures needs permission on each of them. Ids with no stored record are
     * skipped by ifPresent.
     */
    @PostMapping("/ids")
    public ResponseEntity<?> findByIds(@RequestBody List<String> ids) {
        try {
            // A null or empty list skips the checks entirely and is still handed to the service as
            // is.
            if (ids != null && !ids.isEmpty()) {
                for (String allergieId : ids) {
                    allergieService.getById(allergieId).ifPresent(a -> apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(a.getStructureId(), RoleKey.RESTO_ALLERGIES_VIEW));
                }
            }
            return ResponseEntity.ok(allergieService.findByIds(ids));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * The check runs only when the body carries a non-blank structureId. A null or blank
     * structureId goes straight to the service, and any IllegalArgumentException it throws becomes
     * a 400.
     */
    @PostMapping
    public ResponseEntity<?> create(@RequestBody @Valid Allergie allergie) {
        try {
            if (allergie != null && allergie.getStructureId() != null && !allergie.getStructureId().isBlank()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(allergie.getStructureId(), RoleKey.RESTO_ALLERGIES_VIEW);
            }
            return ResponseEntity.status(HttpStatus.CREATED).body(allergieService.create(allergie));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id, @RequestBody @Valid Allergie allergie) {
        try {
            // The path id always overrides any id sent in the body, so the update targets the
            // record named in the URL.
            allergie.setId(id);
            String structureId = allergie.getStructureId();
            // Looks up the currently stored structure. If the id is unknown this yields null, so
            // only the body's structure is checked and the service decides the outcome, with
            // EntityNotFoundException mapped to 404.
            String storedStructureId = allergieService.getById(id).map(Allergie::getStructureId).orElse(null);
            if (storedStructureId != null && !storedStructureId.isBlank()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(storedStructureId, RoleKey.RESTO_ALLERGIES_VIEW);
            }
            // Checking both the stored structure and the requested one means moving a record from
            // structure A to structure B needs permission on both A and B.
            if (structureId != null && !structureId.isBlank()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_ALLERGIES_VIEW);
            }
            return ResponseEntity.ok(allergieService.update(allergie));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * GET variant of the paged listing, without column filters. page defaults to 0 and size to 20.
     */
    @GetMapping
    public ResponseEntity<?> findAll(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    /**
     * POST variant that also takes column filters from the JSON body. An absent body passes null
     * filters, which makes it behave like the GET listing.
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        return findAllInternal(structureId, page, size, sortBy, isAscending, filter,
                body != null ? body.getColumnFilters() : null);
    }

    private ResponseEntity<?> findAllInternal(String structureId, int page, int size, String sortBy,
            Boolean isAscending, String filter, List<ColumnFilterDTO> columnFilters) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_ALLERGIES_VIEW);
            // The default order is priority ascending, then nom ascending. A non-blank sortBy
            // replaces it completely rather than adding to it.
            Sort sort = Sort.by(Sort.Direction.ASC, "priority").and(Sort.by(Sort.Direction.ASC, "nom"));
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The order is ascending only when isAscending is explicitly true. If sortBy is
                // given and isAscending is absent or false, the result is descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                // The request's sort key passes through Utils.snakeToCamel before it is used as
                // the sort property name.
                sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
            }
            // Spring's PageRequest.of throws IllegalArgumentException when page is negative or
            // size is below 1. This method has no 400 branch, so such values end in the generic
            // 500 response.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Allergie> result = allergieService.findAll(structureId, filter, pageable, columnFilters);
            return ResponseEntity.ok(result);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Both dates must be ISO date-time strings with an offset. They are converted before the
     * method runs, so a malformed date is rejected by Spring's binding and never reaches this try
     * block.
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_ALLERGIES_VIEW);
            // The default order is createAt descending, so the newest records come first. A sortBy
            // parameter replaces it using the same direction rule as the listing.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            // The date bounds are passed through unchanged, so the service decides whether
            // startDate and endDate are inclusive.
            var result = allergieService.findAllByCreateDateBetween(structureId, startDate, endDate, pageable);
            return ResponseEntity.ok(result);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

}
