/*
 * Manages bon print configurations through REST CRUD under /api/resto/bon-print-configs, open to
 * any origin. Each handler first asks the authorization service for a permission on the structure:
 * RESTO_BONS_VIEW for reads, and PARAMETRE_AJOUT, PARAMETRE_MODIFIER or PARAMETRE_SUPPRIMER for
 * create, update and delete. Reads and delete take structureId and apiObjetId from the query.
 * Create and update take the structure from the body and validate it first. Errors become 400, 404
 * or 500 ReponseError bodies through the private helpers, and MultiStructureException is rethrown
 * untouched.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.RestoBonPrintConfig;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.RestoBonPrintConfigService;

import jakarta.persistence.EntityNotFoundException;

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
@RequestMapping("/api/resto/bon-print-configs")
@CrossOrigin(origins = "*")
public class RestoBonPrintConfigController {

    /**
     * Final and set once by the only constructor, through which Spring injects them.
     */
    private final RestoBonPrintConfigService service;
    private final ApiAuthorizationService apiAuthorizationService;

    public RestoBonPrintConfigController(RestoBonPrintConfigService service,
                                         ApiAuthorizationService apiAuthorizationService) {
        this.service = service;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    @GetMapping
    public ResponseEntity<?> findAll(@RequestParam String structureId,
                                     @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_BONS_VIEW);
            return ResponseEntity.ok(service.findAll(structureId, apiObjetId));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            // The 500 body carries only the exception message with no prefix, so the message
            // passed on is null when the exception has none.
            return serverError(e.getMessage());
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getById(@PathVariable String id,
                                     @RequestParam String structureId,
                                     @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_BONS_VIEW);
            return ResponseEntity.ok(service.getById(id, structureId, apiObjetId));
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestBody RestoBonPrintConfig body) {
        try {
            // This runs before the permission call because the structure to authorise comes from
            // the body. A null body, or a structureId that is null, empty or only whitespace, gets
            // a 400 without reaching the authorization service or the service.
            if (body == null || body.getStructureId() == null || body.getStructureId().isBlank()) {
                return badRequest("L'identifiant de la structure est requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(body.getStructureId(), RoleKey.PARAMETRE_AJOUT);
            // A successful creation answers 201 rather than 200, with whatever the service returns
            // as the body.
            return ResponseEntity.status(HttpStatus.CREATED).body(service.create(body));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            // This catch must stay before catch (Exception) so the exception escapes unchanged
            // instead of becoming a 500.
            throw e;
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id, @RequestBody RestoBonPrintConfig body) {
        try {
            if (body == null || body.getStructureId() == null || body.getStructureId().isBlank()) {
                return badRequest("L'identifiant de la structure est requis");
            }
            // The permission is checked on the structureId sent in the body, before the id is set.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(body.getStructureId(), RoleKey.PARAMETRE_MODIFIER);
            // The path id overrides any id in the body, so a body with id a sent to /b updates b.
            body.setId(id);
            return ResponseEntity.ok(service.update(body));
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String id,
                                    @RequestParam String structureId,
                                    @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.PARAMETRE_SUPPRIMER);
            service.delete(id, structureId, apiObjetId);
            // Delete answers 204 with an empty body; nothing from the service call is returned.
            return ResponseEntity.noContent().build();
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    /**
     * Each of the three helpers builds a response whose HTTP status matches the one inside its
     * ReponseError body.
     */
    private ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, message));
    }

    private ResponseEntity<?> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, message));
    }

    private ResponseEntity<?> serverError(String message) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, message));
    }
}
