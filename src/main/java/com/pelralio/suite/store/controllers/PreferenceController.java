/*
 * Exposes REST endpoints under /api/preference to read, search, page, create, update and delete
 * Preference records, each scoped to a structure id. Every handler first resolves which structure
 * the request touches and passes it to the ApiAuthorizationService check with
 * RoleKey.RESTO_PREFERENCES_VIEW, then calls PreferenceService for the actual work. For a record
 * addressed by id, the structure comes from the stored record; otherwise it comes from the
 * request. Failures become a ReponseError body with a matching HTTP status, except
 * MultiStructureException, which every handler rethrows so it propagates out of the controller.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.Preference;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.PreferenceService;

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
 * The CrossOrigin annotation with origins "*" lets browser pages from any origin call these
 * endpoints.
 */
@RestController
@RequestMapping("/api/preference")
@CrossOrigin(origins = "*")
public class PreferenceController {
    private final PreferenceService preferenceService;
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Both collaborators arrive through constructor injection and are held in final fields, so a
     * controller instance always has them set.
     */
    @Autowired
    public PreferenceController(PreferenceService preferenceService, ApiAuthorizationService apiAuthorizationService) {
        this.preferenceService = preferenceService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /** Supprimer - getById d'abord, puis check structure. */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String id) {
        try {
            // The record is loaded before the check because the structure to check is only known
            // from the stored record; an unknown id throws here and is answered as 404 by the
            // first catch clause.
            Preference existing = preferenceService.getById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Préférence non trouvée"));
            // The check runs before the delete call, so if it throws, the record is left in place.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.RESTO_PREFERENCES_VIEW);
            preferenceService.delete(id);
            return ResponseEntity.ok().body("Préférence supprimée avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            // Rethrown ahead of the generic catch below, which would otherwise turn it into a 500
            // response.
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** ById : helper après métier. */
    @GetMapping("/{id}")
    public ResponseEntity<?> findById(@PathVariable String id) {
        try {
            // The permission check only runs when the record exists, so an unknown id gets the 404
            // answer without any structure check.
            Optional<Preference> opt = preferenceService.getById(id);
            if (opt.isPresent()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(opt.get().getStructureId(), RoleKey.RESTO_PREFERENCES_VIEW);
                return ResponseEntity.ok(opt.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Préférence non trouvée"));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** By-nom : helper sur structureId. */
    @GetMapping("/by-nom")
    public ResponseEntity<?> findByNom(@RequestParam String nom, @RequestParam String structureId, @RequestParam String apiObjetId) {
        try {
            // The structure id is taken from the query string and checked before the lookup, so no
            // data is read for a structure the check rejects.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_PREFERENCES_VIEW);
            Optional<Preference> opt = preferenceService.findByNom(nom, structureId, apiObjetId);
            if (opt.isPresent()) {
                return ResponseEntity.ok(opt.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Préférence non trouvée"));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** Actives : helper sur structureId. */
    @GetMapping("/active")
    public ResponseEntity<?> findAllActive(@RequestParam String structureId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_PREFERENCES_VIEW);
            // The same check-then-query order as findByNom; the service receives the already
            // checked structure id.
            return ResponseEntity.ok(preferenceService.findAllActive(structureId));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** By-ids : helper sur la structure de chaque id. */
    @PostMapping("/ids")
    public ResponseEntity<?> findByIds(@RequestBody List<String> ids) {
        try {
            // A null or empty list skips the checks entirely and is still passed on to findByIds
            // as given.
            if (ids != null && !ids.isEmpty()) {
                for (String prefId : ids) {
                    // Each id is loaded on its own and checked against its own structure; ids with
                    // no record are skipped by ifPresent. With ids [a, b], if the check for b
                    // throws, findByIds is never reached and nothing is returned for a either.
                    preferenceService.getById(prefId).ifPresent(p ->
                            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(p.getStructureId(), RoleKey.RESTO_PREFERENCES_VIEW));
                }
            }
            return ResponseEntity.ok(preferenceService.findByIds(ids));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** Create : vérifier structureId via helper. */
    @PostMapping
    public ResponseEntity<?> create(@RequestBody @Valid Preference preference) {
        try {
            // The check only runs when the body carries a non-blank structure id; a null or blank
            // one goes straight to create without a check.
            if (preference != null && preference.getStructureId() != null && !preference.getStructureId().isBlank()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(preference.getStructureId(), RoleKey.RESTO_PREFERENCES_VIEW);
            }
            Preference created = preferenceService.create(preference);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before the generic Exception clause, so it yields
            // 400 instead of 500; Java requires this more specific clause to come first.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** Update : vérifier via getById + helper. */
    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id, @RequestBody @Valid Preference preference) {
        try {
            // The id from the path overwrites any id sent in the body, so the path always decides
            // which record is updated.
            preference.setId(id);
            // A missing record gives null here instead of a 404; the 404 only comes later if
            // update throws EntityNotFoundException.
            String existingStructureId = preferenceService.getById(id).map(Preference::getStructureId).orElse(null);
            if (existingStructureId != null && !existingStructureId.isBlank()) {
                // Checks the structure the record belongs to now, before anything about the new
                // value is considered.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existingStructureId, RoleKey.RESTO_PREFERENCES_VIEW);
            }
            String structureId = preference.getStructureId();
            // A blank or absent structure id in the body falls back to the stored one. With stored
            // "S1" and body blank, S1 is checked twice; with body "S2", S1 and then S2 are
            // checked, so moving a record needs both to pass.
            if (structureId == null || structureId.isBlank()) {
                structureId = existingStructureId;
            }
            if (structureId != null && !structureId.isBlank()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_PREFERENCES_VIEW);
            }
            // Only reached after both checks, so a rejected check leaves the record unchanged.
            Preference updated = preferenceService.update(preference);
            return ResponseEntity.ok(updated);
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

    /** GetAll : helper multi-structure sur structureId. */
    @GetMapping
    public ResponseEntity<?> findAll(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // The GET form carries no column filters, so null is passed for them.
        return findAllInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    /** POST avec columnFilters (même filtrage que GET + filtres colonnes). */
    @PostMapping("/search")
    public ResponseEntity<?> findAllPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // The body is optional; without it the column filters are null and the search behaves like
        // the GET endpoint.
        return findAllInternal(structureId, page, size, sortBy, isAscending, filter,
                body != null ? body.getColumnFilters() : null);
    }

    private ResponseEntity<?> findAllInternal(String structureId, int page, int size, String sortBy, Boolean isAscending, String filter, List<ColumnFilterDTO> columnFilters) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_PREFERENCES_VIEW);
            // Default order is priority ascending, then nom ascending as a tiebreaker.
            Sort sort = Sort.by(Sort.Direction.ASC, "priority").and(Sort.by(Sort.Direction.ASC, "nom"));
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Only an explicit true gives ascending; null or false gives descending. For
                // sortBy=priority with isAscending absent, the result is sorted by priority
                // descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                // The client's sort key goes through Utils.snakeToCamel before use as the property
                // name, and this single-key sort replaces the whole default, including the nom
                // tiebreaker.
                sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
            }
            // PageRequest.of rejects a negative page or a size below one with
            // IllegalArgumentException, which here falls into the generic catch and returns 500;
            // for example page=-1 gives 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Preference> result = preferenceService.findAll(structureId, filter, pageable, columnFilters);
            return ResponseEntity.ok(result);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /** DateRange : helper structureId. */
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
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_PREFERENCES_VIEW);
            // Without sortBy, results come newest first by createAt; sortBy and isAscending follow
            // the same rules as in findAllInternal.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            // startDate and endDate are bound from ISO date-time strings with an offset, and the
            // service receives both along with the structure id and page settings.
            return ResponseEntity.ok(preferenceService.findAllByCreateDateBetween(structureId, startDate, endDate, pageable));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
