/*
 * Handles HTTP requests for restaurant tables under /api/resto/tables: plan and paged listings,
 * the open orders of a table, edit locks with heartbeat and release, creation, update, deletion,
 * position changes, QR regeneration, and merging or splitting groups. Every handler calls the
 * authorization service with a structure id and the role the operation needs before delegating to
 * the table service or the edit-lock service, and some first reject blank identifiers with a 400.
 * Where a handler catches them, exceptions become ReponseError bodies: IllegalArgumentException
 * gives 400, EntityNotFoundException 404, RestoTableLockedException 403, and anything else 500
 * with its message appended. MultiStructureException is rethrown by all handlers, and the
 * controller keeps no state beyond its three injected services.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.exceptions.RestoTableLockedException;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.FormeTable;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.RestoEditLockService;
import com.pelralio.suite.store.services.RestoTableService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level annotation accepts cross-origin requests from any origin for every endpoint
 * below.
 */
@RestController
@RequestMapping("/api/resto/tables")
@CrossOrigin(origins = "*")
public class RestoTableController {

    /**
     * Serves every read and write on tables, including merge, split and QR regeneration; the lock
     * endpoints never call it.
     */
    private final RestoTableService tableService;
    /**
     * Used only by the three edit-lock endpoints; the results of acquire and heartbeat are
     * returned directly as the response body.
     */
    private final RestoEditLockService editLockService;
    /**
     * Called in every handler before any service call, so a permission check that throws stops the
     * request before data is read or changed.
     */
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Constructor injection lets the three fields stay final; they are set once here and never
     * reassigned.
     */
    @Autowired
    public RestoTableController(RestoTableService tableService,
            RestoEditLockService editLockService,
            ApiAuthorizationService apiAuthorizationService) {
        this.tableService = tableService;
        this.editLockService = editLockService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /* ────────────── Plan & lecture ────────────── */

    /**
     * Lecture filtrée du plan : filtre texte, statut et type de forme.
     */
    @GetMapping("/by-zone/{zoneId}/plan")
    public ResponseEntity<?> findForPlan(@PathVariable String zoneId,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) List<StatutTable> statuts,
            @RequestParam(required = false) List<FormeTable> formes) {
        // The structure and API-object checks run before authorization, so a blank identifier gets
        // a 400 with a fixed message. Spring already rejects an absent required parameter, so
        // isBlank only catches empty or whitespace values. Filter, statuses, shapes and sort
        // options may all be null and are passed through unchanged for the service to interpret.
        try {
            if (isBlank(structureId) || isBlank(apiObjetId)) {
                return badRequest("L'identifiant de la structure et l'API objet sont requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);

            List<RestoTable> tables = tableService.findTablesForPlan(
                    zoneId, structureId, apiObjetId, filter, statuts, formes, sortBy, isAscending);

            return ResponseEntity.ok(tables);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException thrown by the service becomes a 400 carrying the
            // service's own message.
            return badRequest(e.getMessage());
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            // MultiStructureException is rethrown before the generic catch can turn it into a 500,
            // so its response is left to Spring's exception handling outside this controller;
            // every handler repeats this rethrow.
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération du plan: " + e.getMessage());
        }
    }

    /**
     * Unfiltered list of a zone's tables for one structure and API object, with no sorting or
     * paging applied here. Unlike the plan endpoint it has no IllegalArgumentException branch, so
     * that exception from the service ends as a 500.
     */
    @GetMapping("/by-zone/{zoneId}")
    public ResponseEntity<?> findByZone(@PathVariable String zoneId,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            if (isBlank(structureId) || isBlank(apiObjetId)) {
                return badRequest("L'identifiant de la structure et l'API objet sont requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);

            List<RestoTable> tables = tableService.findTablesByZone(zoneId, structureId, apiObjetId);
            return ResponseEntity.ok(tables);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des tables: " + e.getMessage());
        }
    }

    /**
     * Paged listing with a zero-based page and a default size of 20. principalOnly is forwarded as
     * true unless the caller explicitly sends false, and zoneId, filter, statuses and shapes are
     * forwarded as null when absent.
     */
    @GetMapping
    public ResponseEntity<?> findAll(@RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String zoneId,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<StatutTable> statuts,
            @RequestParam(required = false) List<FormeTable> formes,
            @RequestParam(required = false, defaultValue = "true") Boolean principalOnly) {
        try {
            if (isBlank(structureId) || isBlank(apiObjetId)) {
                return badRequest("L'identifiant de la structure et l'API objet sont requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);

            String effectiveSort = sortBy;
            // Les tris "commandes" et "nbCommandes" sont remplacés par un tri sur "nom"
            if ("commandes".equals(effectiveSort) || "nbCommandes".equals(effectiveSort)) {
                effectiveSort = "nom";
            }
            // The default is nom ascending, used when sortBy is null, empty or only spaces. Any
            // other key replaces it with the trimmed key, and the direction is ascending only when
            // isAscending is exactly true, so a missing isAscending gives descending. Example:
            // sortBy=nbCommandes with no isAscending ends as nom DESC; sortBy=" nom " with
            // isAscending=true ends as nom ASC.
            Sort sort = Sort.by(Sort.Direction.ASC, "nom");
            if (effectiveSort != null && !effectiveSort.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, effectiveSort.trim());
            }
            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException; this handler has no branch for it, so such input reaches
            // the generic catch and becomes a 500.
            Pageable pageable = PageRequest.of(page, size, sort);

            // The Spring Data Page itself is returned, so the JSON body carries the content
            // together with the paging metadata.
            Page<RestoTable> tables = tableService.findAllTables(structureId, apiObjetId, pageable,
                    zoneId, filter, statuts, formes, principalOnly);
            return ResponseEntity.ok(tables);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des tables: " + e.getMessage());
        }
    }

    /**
     * Commandes ouvertes attachées à la table.
     */
    @GetMapping("/{id}/open-commandes")
    public ResponseEntity<?> getOpenCommandes(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam(required = false) String acteurUserAccountId) {
        try {
            if (isBlank(structureId) || isBlank(apiObjetId)) {
                return badRequest("L'identifiant de la structure et l'API objet sont requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);

            // acteurUserAccountId is optional and forwarded as null when absent; the service
            // result is returned as the body without inspection.
            return ResponseEntity.ok(tableService.getOpenCommandes(id, structureId, apiObjetId, acteurUserAccountId));
        } catch (EntityNotFoundException e) {
            // EntityNotFoundException from the service becomes a 404 using the exception message
            // as the error text.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des commandes ouvertes: " + e.getMessage());
        }
    }

    /* ────────────── Verrous d'édition ────────────── */

    @PostMapping("/{id}/edit-lock")
    public ResponseEntity<?> acquireEditLock(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam String acteurUserAccountId,
            @RequestParam(required = false) String commandeId) {
        try {
            // The lock endpoints skip the blank-identifier checks that the read endpoints perform
            // and rely only on Spring requiring the parameters. They ask for RESTO_TABLES_VIEW
            // rather than a modify role. commandeId is optional and forwarded as null when absent.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);
            return ResponseEntity
                    .ok(editLockService.acquireTableLock(id, structureId, apiObjetId, acteurUserAccountId, commandeId));
        } catch (RestoTableLockedException e) {
            // A RestoTableLockedException becomes a 403 whose error body adds the exception's code
            // and its getLockedByServeurId value to the message, so the client gets both;
            // heartbeat and release build the same body.
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ReponseError(HttpStatus.FORBIDDEN, e.getMessage(), e.getCode(), e.getLockedByServeurId()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'acquisition du verrou: " + e.getMessage());
        }
    }

    /**
     * Heartbeat takes the same identifiers as acquisition except commandeId, returns whatever the
     * lock service reports, and maps errors exactly like acquisition.
     */
    @PostMapping("/{id}/edit-lock/heartbeat")
    public ResponseEntity<?> heartbeatEditLock(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam String acteurUserAccountId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);
            return ResponseEntity.ok(editLockService.heartbeatTableLock(id, structureId, apiObjetId, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ReponseError(HttpStatus.FORBIDDEN, e.getMessage(), e.getCode(), e.getLockedByServeurId()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur heartbeat verrou: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}/edit-lock")
    public ResponseEntity<?> releaseEditLock(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam String acteurUserAccountId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);
            editLockService.releaseTableLock(id, structureId, apiObjetId, acteurUserAccountId);
            // Release answers with a fixed {"released": true} body; any result of releaseTableLock
            // is not used, so failures only show up as the exceptions mapped below.
            return ResponseEntity.ok(java.util.Map.of("released", true));
        } catch (RestoTableLockedException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ReponseError(HttpStatus.FORBIDDEN, e.getMessage(), e.getCode(), e.getLockedByServeurId()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la libération du verrou: " + e.getMessage());
        }
    }

    /**
     * Single-table read. An empty Optional from the service becomes a 404 with a fixed "Table non
     * trouvée" message instead of an exception. The explicit ResponseEntity<?> type argument on
     * map is needed so the mapped value and the orElseGet fallback share one type.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getById(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_VIEW);
            return tableService.getTableById(id, structureId, apiObjetId)
                    .<ResponseEntity<?>>map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ReponseError(HttpStatus.NOT_FOUND, "Table non trouvée")));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération de la table: " + e.getMessage());
        }
    }

    /* ────────────── Création / mise à jour / suppression ────────────── */

    @PostMapping
    public ResponseEntity<?> create(@RequestBody RestoTable table) {
        try {
            // The structure to authorize against is read from the body itself, so a null body or a
            // blank structureId is rejected with 400 before the permission check.
            if (table == null)
                return badRequest("Le corps de la requête est requis");
            if (isBlank(table.getStructureId()))
                return badRequest("L'identifiant de la structure est requis");
            // Creation needs RESTO_TABLES_AJOUT on the body's structure; the created entity is
            // returned with 201 Created and no Location header.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(table.getStructureId(), RoleKey.RESTO_TABLES_AJOUT);

            RestoTable created = tableService.createTable(table);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la création de la table: " + e.getMessage());
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id, @RequestBody RestoTable table) {
        try {
            if (table == null)
                return badRequest("Le corps de la requête est requis");
            if (isBlank(table.getStructureId()))
                return badRequest("L'identifiant de la structure est requis");
            // Authorization uses the structureId sent in the body, not one read from the stored
            // table, and needs RESTO_TABLES_MODIFIER.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(table.getStructureId(), RoleKey.RESTO_TABLES_MODIFIER);

            // The path id overwrites any id in the body, so a body naming another id still updates
            // the table addressed by the URL; it is set after authorization and before
            // updateTable, so the service always receives the path id.
            table.setId(id);
            RestoTable updated = tableService.updateTable(table);
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la mise à jour de la table: " + e.getMessage());
        }
    }

    /**
     * posX and posY are required doubles, and a non-numeric value is rejected by Spring with a 400
     * before this method runs. rotation defaults to 0, so a request without it sends 0 to the
     * service. Only not-found has a dedicated mapping here; an IllegalArgumentException becomes a
     * 500.
     */
    @PatchMapping("/{id}/position")
    public ResponseEntity<?> updatePosition(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestParam double posX,
            @RequestParam double posY,
            @RequestParam(defaultValue = "0") double rotation) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_MODIFIER);
            RestoTable updated = tableService.updatePosition(id, structureId, apiObjetId, posX, posY, rotation);
            return ResponseEntity.ok(updated);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la mise à jour de la position: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/regenerer-qr")
    public ResponseEntity<?> regenererQr(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_MODIFIER);
            // The service returns the updated table after regenerating its QR code, and that table
            // becomes the body; anything other than not-found or MultiStructureException is a 500.
            RestoTable updated = tableService.regenererQrCode(id, structureId, apiObjetId);
            return ResponseEntity.ok(updated);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la régénération du QR code: " + e.getMessage());
        }
    }

    /* ────────────── Fusion / division ────────────── */

    /**
     * Fusionne la table principale + tables secondaires.
     *
     * Body: { "principalId": "<id>", "tableIds": ["<id2>", "<id3>", ...] }
     */
    @SuppressWarnings("unchecked")
    @PostMapping("/fusionner")
    public ResponseEntity<?> fusionner(@RequestParam String structureId,
            @RequestParam String apiObjetId,
            @RequestBody Map<String, Object> body) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_MODIFIER);

            // principalId may be any JSON value and is converted with toString, so a numeric 12
            // becomes "12". Only a missing, null or empty value is rejected; a string of spaces
            // passes this check.
            String principalId = body.get("principalId") == null ? null : body.get("principalId").toString();
            if (principalId == null || principalId.isEmpty()) {
                return badRequest("La table principale est requise");
            }
            Object rawIds = body.get("tableIds");
            // tableIds must be a JSON array. A missing key, a null or a single string fails the
            // instanceof test and returns 400.
            if (!(rawIds instanceof List<?>)) {
                return badRequest("La liste des tables à fusionner est requise");
            }
            // Each element is converted with toString, so numeric ids are accepted too, and toList
            // yields an unmodifiable list. An empty array passes here and is left to the service
            // to accept or reject.
            List<String> tableIds = ((List<?>) rawIds).stream().map(Object::toString).toList();

            // The service returns the resulting group as a list of tables, which is sent back
            // unchanged.
            List<RestoTable> groupe = tableService.fusionner(principalId, tableIds, structureId, apiObjetId);
            return ResponseEntity.ok(groupe);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la fusion des tables: " + e.getMessage());
        }
    }

    /**
     * Splits the group addressed by the table id and returns the tables the service reports. There
     * is no 400 branch, so an IllegalArgumentException from diviser becomes a 500.
     */
    @PostMapping("/{id}/diviser")
    public ResponseEntity<?> diviser(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_MODIFIER);
            List<RestoTable> filles = tableService.diviser(id, structureId, apiObjetId);
            return ResponseEntity.ok(filles);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la division du groupe: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String id,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            // Deletion needs RESTO_TABLES_SUPPRIMER; on success the body is a plain text message
            // with status 200 rather than the deleted entity.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_TABLES_SUPPRIMER);
            tableService.deleteTable(id, structureId, apiObjetId);
            return ResponseEntity.ok("Table supprimée avec succès");
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la suppression de la table: " + e.getMessage());
        }
    }

    /* ────────────── Helpers ────────────── */

    private boolean isBlank(String s) {
        // True for null, empty or whitespace-only strings. trim only removes characters up to
        // U+0020, so other Unicode spaces count as content.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Builds the 400 response used by every validation branch and every IllegalArgumentException
     * handler, with the message as the ReponseError text.
     */
    private ResponseEntity<?> badRequest(String msg) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, msg));
    }

    /**
     * Builds the 500 response for each handler's generic catch; callers prepend an
     * operation-specific French prefix to the exception message.
     */
    private ResponseEntity<?> serverError(String msg) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, msg));
    }
}
