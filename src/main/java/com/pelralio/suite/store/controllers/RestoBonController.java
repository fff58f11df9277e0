/*
 * Gives read-only access to order bons under /api/resto/bons, open to any origin. Both endpoints
 * ask the authorization service for RESTO_BONS_VIEW on the requested structureId, then delegate to
 * RestoBonService with structureId and apiObjetId. The check runs inside the try block, so its
 * failures pass through the same mapping as service failures. Errors become ReponseError bodies
 * with 400, 404 or 500 through the private helpers. The exception is MultiStructureException,
 * which is rethrown for handling outside this class.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.RestoBonService;

import jakarta.persistence.EntityNotFoundException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Bons / récapitulatif de commande. */
@RestController
@RequestMapping("/api/resto/bons")
@CrossOrigin(origins = "*")
public class RestoBonController {

    /**
     * Final and set once by the constructor; Spring injects through it because it is the only
     * constructor.
     */
    private final RestoBonService bonService;
    private final ApiAuthorizationService apiAuthorizationService;

    public RestoBonController(RestoBonService bonService,
                              ApiAuthorizationService apiAuthorizationService) {
        this.bonService = bonService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    @GetMapping
    public ResponseEntity<?> findByCommandeId(@RequestParam String commandeId,
                                              @RequestParam String structureId,
                                              @RequestParam String apiObjetId) {
        try {
            // The permission is checked against the structureId from the query string, the same
            // value that is then handed to the service.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_BONS_VIEW);
            return ResponseEntity.ok(bonService.findByCommandeId(commandeId, structureId, apiObjetId));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            // This catch sits before catch (Exception) so the exception leaves the method
            // unchanged instead of becoming a 500. It needs no throws clause, so it is unchecked.
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la r\u00e9cup\u00e9ration des bons: " + e.getMessage());
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getById(@PathVariable String id,
                                     @RequestParam String structureId,
                                     @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_BONS_VIEW);
            return ResponseEntity.ok(bonService.getById(id, structureId, apiObjetId));
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la r\u00e9cup\u00e9ration du bon: " + e.getMessage());
        }
    }

    /**
     * Shared by the handlers; each helper wraps the message in a ReponseError that carries the
     * same status as the response.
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
