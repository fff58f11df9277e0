/*
 * Exposes REST endpoints to list, page, read, create, update and delete restaurant zones, each
 * tied to a structure identifier. Each handler checks its inputs and asks ApiAuthorizationService
 * for a zone permission on that structure. It then calls RestoZoneService and wraps the result in
 * a ResponseEntity. Failures become ReponseError bodies through badRequest or serverError, except
 * MultiStructureException, which every handler rethrows so it leaves this class unchanged.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.RestoZone;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.RestoZoneService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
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
@RequestMapping("/api/resto/zones")
@CrossOrigin(origins = "*")
public class RestoZoneController {

    private final RestoZoneService zoneService;
    private final ApiAuthorizationService apiAuthorizationService;

    @Autowired
    public RestoZoneController(RestoZoneService zoneService, ApiAuthorizationService apiAuthorizationService) {
        this.zoneService = zoneService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    @GetMapping("/all")
    public ResponseEntity<?> findAll(
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            if (isBlank(structureId) || isBlank(apiObjetId)) {
                return badRequest("L'identifiant de la structure et l'API objet sont requis");
            }
            // The permission check comes after the blank checks, so a request missing either
            // identifier gets a 400 before any authorization is attempted.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);

            List<RestoZone> zones = zoneService.findAllZones(structureId, apiObjetId);
            return ResponseEntity.ok(zones);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des zones: " + e.getMessage());
        }
    }

    @GetMapping
    public ResponseEntity<?> findAllPaged(
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            if (isBlank(structureId) || isBlank(apiObjetId)) {
                return badRequest("L'identifiant de la structure et l'API objet sont requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);

            // Default ordering is newest first on createAt, used whenever sortBy is null or blank.
            // In that case isAscending is ignored entirely.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // A null isAscending counts as descending. For example, sortBy=name with no
                // isAscending sorts by name DESC, and isAscending=true gives name ASC.
                Sort.Direction direction = isAscending != null && isAscending ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            
            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one. That exception is not caught separately here, so it reaches the generic catch
            // and returns a 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<RestoZone> zones = zoneService.findAllZonesPaged(structureId, apiObjetId, pageable, filter);
            return ResponseEntity.ok(zones);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des zones: " + e.getMessage());
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getById(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);
            // An empty Optional from the service becomes a 404 with a ReponseError. The explicit
            // type witness lets the 200 branch and the 404 branch share the ResponseEntity<?>
            // type.
            return zoneService.getZoneById(id, structureId, apiObjetId)
                    .<ResponseEntity<?>>map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ReponseError(HttpStatus.NOT_FOUND, "Zone non trouvée")));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération de la zone: " + e.getMessage());
        }
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestBody RestoZone zone) {
        try {
            if (zone == null) {
                return badRequest("Le corps de la requête est requis");
            }
            // The structure identifier is read from the request body itself. The
            // RESTO_TABLES_AJOUT permission is therefore checked against the structure the
            // submitted zone names.
            if (isBlank(zone.getStructureId())) {
                return badRequest("L'identifiant de la structure est requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(zone.getStructureId(), RoleKey.RESTO_TABLES_AJOUT);
            RestoZone created = zoneService.createZone(zone);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised by the service maps to a 400 carrying the
            // service's own message instead of the generic 500 text.
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la création de la zone: " + e.getMessage());
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id, @RequestBody RestoZone zone) {
        try {
            if (zone == null) {
                return badRequest("Le corps de la requête est requis");
            }
            if (isBlank(zone.getStructureId())) {
                return badRequest("L'identifiant de la structure est requis");
            }
            // As with create, permission is checked against the structureId carried in the body,
            // here with RESTO_TABLES_MODIFIER.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(zone.getStructureId(), RoleKey.RESTO_TABLES_MODIFIER);
            // The path id overwrites any id in the body, so the zone named in the URL is the one
            // passed to updateZone.
            zone.setId(id);
            
            RestoZone updated = zoneService.updateZone(zone);
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException from the service becomes a 404 whose message is the
            // exception's own text.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la mise à jour de la zone: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            // Unlike the list endpoints, structureId and apiObjetId are not blank-checked here.
            // They go straight to the RESTO_TABLES_SUPPRIMER check and then to deleteZone.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_SUPPRIMER);
            zoneService.deleteZone(id, structureId, apiObjetId);
            // Success returns 200 with a plain string body rather than a ReponseError or zone
            // object.
            return ResponseEntity.ok("Zone supprimée avec succès");
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la suppression de la zone: " + e.getMessage());
        }
    }

    private boolean isBlank(String s) {
        // Whitespace-only input counts as blank, so "  " is rejected exactly like null or "".
        return s == null || s.trim().isEmpty();
    }

    private ResponseEntity<?> badRequest(String msg) {
        // The same status is set on the HTTP response and inside the ReponseError body, so clients
        // can read it from either place.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, msg));
    }

    private ResponseEntity<?> serverError(String msg) {
        // Callers build the message by appending e.getMessage() to a fixed prefix, so the
        // exception text is sent to the client.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, msg));
    }
}
