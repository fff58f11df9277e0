/*
 * Exposes the kitchen side of a basket over HTTP. There is one read endpoint and three write
 * endpoints (sync, print, cancel), each keyed by the basket id in the path plus the structureId
 * and apiObjetId query parameters. Every handler passes its inputs straight to
 * PanierKitchenService and returns the result as 200. Exceptions are turned into status codes by
 * the private helpers at the bottom of the file. Conflicts from print and cancel become 409
 * responses that carry the service's code and state. Missing entities become 404, invalid
 * arguments 400, and anything else 500.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.PanierKitchenActionResponse;
import com.pelralio.suite.store.dto.PanierKitchenCancelRequest;
import com.pelralio.suite.store.dto.PanierKitchenConflictResponse;
import com.pelralio.suite.store.dto.PanierKitchenPrintRequest;
import com.pelralio.suite.store.dto.PanierKitchenStateResponse;
import com.pelralio.suite.store.dto.PanierKitchenSyncRequest;
import com.pelralio.suite.store.exceptions.PanierKitchenConflictException;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.PanierKitchenService;

import jakarta.persistence.EntityNotFoundException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route sits under /api/pannier/{id}/kitchen, and cross-origin requests are accepted from
 * any origin.
 */
@RestController
@RequestMapping("/api/pannier")
@CrossOrigin(origins = "*")
public class PanierKitchenController {

    private final PanierKitchenService panierKitchenService;

    /**
     * Spring injects the service through this single constructor; the field is final, so it is
     * assigned once and shared by all requests.
     */
    public PanierKitchenController(PanierKitchenService panierKitchenService) {
        this.panierKitchenService = panierKitchenService;
    }

    @GetMapping("/{id}/kitchen/state")
    public ResponseEntity<?> kitchenState(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId
    ) {
        // Catch order sets the status: EntityNotFoundException maps to 404,
        // IllegalArgumentException to 400, and the final Exception catch turns anything else into
        // 500.
        try {
            PanierKitchenStateResponse state = panierKitchenService.getKitchenState(id, structureId, apiObjetId);
            return ResponseEntity.ok(state);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            // getMessage() can be null, in which case the text ends in ": null" because of string
            // concatenation.
            return serverError("Erreur lors de la lecture de l'état cuisine panier: " + e.getMessage());
        }
    }

    /**
     * The body is optional here, so a request with no body reaches the service with body set to
     * null.
     */
    @PostMapping("/{id}/kitchen/sync")
    public ResponseEntity<?> kitchenSync(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestBody(required = false) PanierKitchenSyncRequest body
    ) {
        try {
            PanierKitchenStateResponse state = panierKitchenService.kitchenSync(id, structureId, apiObjetId, body);
            return ResponseEntity.ok(state);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return serverError("Erreur lors de la synchronisation cuisine panier: " + e.getMessage());
        }
    }

    /**
     * Here the body is required, so Spring rejects an empty body with 400 before the service is
     * called.
     */
    @PostMapping("/{id}/kitchen/print")
    public ResponseEntity<?> kitchenPrint(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestBody PanierKitchenPrintRequest body
    ) {
        try {
            PanierKitchenActionResponse response = panierKitchenService.kitchenPrint(id, structureId, apiObjetId, body);
            return ResponseEntity.ok(response);
        } catch (PanierKitchenConflictException e) {
            return kitchenConflict(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return serverError("Erreur lors de l'impression cuisine panier: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/kitchen/cancel")
    public ResponseEntity<?> kitchenCancel(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestBody PanierKitchenCancelRequest body
    ) {
        try {
            PanierKitchenActionResponse response = panierKitchenService.kitchenCancel(id, structureId, apiObjetId, body);
            return ResponseEntity.ok(response);
        } catch (PanierKitchenConflictException e) {
            return kitchenConflict(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return serverError("Erreur lors de l'annulation cuisine panier: " + e.getMessage());
        }
    }

    /**
     * Builds a 409 whose body repeats the numeric code (409) and its name ("CONFLICT"). It adds
     * the exception's message, its conflict code and the state it carries, so the caller gets the
     * current kitchen state together with the refusal.
     */
    private ResponseEntity<?> kitchenConflict(PanierKitchenConflictException e) {
        PanierKitchenConflictResponse body = PanierKitchenConflictResponse.builder()
                .statusCode(HttpStatus.CONFLICT.value())
                .status(HttpStatus.CONFLICT.name())
                .message(e.getMessage())
                .code(e.getCode())
                .state(e.getState())
                .build();
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /**
     * This helper and the next two wrap a message in ReponseError with the matching HttpStatus, so
     * 400, 404 and 500 bodies share one shape.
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
