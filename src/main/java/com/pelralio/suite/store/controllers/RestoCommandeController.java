/*
 * Maps HTTP requests for restaurant orders, their lines, packaging, kitchen tickets, payments,
 * transactions, bill splits and edit locks onto service calls, scoped by structureId and
 * apiObjetId. Every endpoint first asks ApiAuthorizationService for a RoleKey permission on the
 * structure, then delegates to RestoCommandeService, RestoSplitService, RestoEditLockService or
 * the SSE hub. Failures become status codes in a fixed way: a table lock gives 403, a kitchen
 * conflict 409, a missing entity 404, an invalid argument 400 and anything else 500, while
 * MultiStructureException is rethrown untouched. The stream endpoint is the only one returning an
 * SseEmitter, and it first detaches the request's open EntityManager.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.RestoAffichageEncaissementRequest;
import com.pelralio.suite.store.dto.RestoEncaissementResume;
import com.pelralio.suite.store.dto.RestoKitchenCancelRequest;
import com.pelralio.suite.store.dto.RestoKitchenConflictResponse;
import com.pelralio.suite.store.dto.RestoKitchenPrintRequest;
import com.pelralio.suite.store.dto.RestoPayerRequest;
import com.pelralio.suite.store.dto.RestoSplitRequest;
import com.pelralio.suite.store.exceptions.RestoKitchenConflictException;
import com.pelralio.suite.store.exceptions.RestoTableLockedException;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.TransactionCommande;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoCommandeSseHub;
import com.pelralio.suite.store.services.RestoEditLockService;
import com.pelralio.suite.store.services.RestoSplitService;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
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
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/resto/commandes")
@CrossOrigin(origins = "*")
public class RestoCommandeController {

    /**
     * Serves every endpoint except the SSE stream, the three edit-lock endpoints and the split
     * endpoint.
     */
    private final RestoCommandeService commandeService;
    /**
     * Used only by the split endpoint, which hands it the requested parts unchanged.
     */
    private final RestoSplitService splitService;
    /**
     * Used only by stream(), which subscribes with the trimmed structure id and returns the
     * emitter it gets back.
     */
    private final RestoCommandeSseHub restoCommandeSseHub;
    /**
     * Backs the acquire, heartbeat and release edit-lock endpoints, each keyed by order id,
     * structure, apiObjetId and acting user account.
     */
    private final RestoEditLockService editLockService;
    /**
     * Called at the start of every endpoint with the structure id and one or two RoleKey values
     * before any service work happens.
     */
    private final ApiAuthorizationService apiAuthorizationService;
    /**
     * Never used to open an EntityManager here; it serves only as the key under which Spring binds
     * the request's EntityManagerHolder, so releaseOpenEntityManagerForSse can find and remove it.
     */
    private final EntityManagerFactory entityManagerFactory;

    /**
     * Single constructor, so Spring injects all six collaborators through it; the fully qualified
     * parameter types name the same classes as the imports.
     */
    public RestoCommandeController(RestoCommandeService commandeService,
                                  RestoSplitService splitService,
                                  com.pelralio.suite.store.services.RestoCommandeSseHub restoCommandeSseHub,
                                  com.pelralio.suite.store.services.RestoEditLockService editLockService,
                                  ApiAuthorizationService apiAuthorizationService,
                                  EntityManagerFactory entityManagerFactory) {
        this.commandeService = commandeService;
        this.splitService = splitService;
        this.restoCommandeSseHub = restoCommandeSseHub;
        this.editLockService = editLockService;
        this.apiAuthorizationService = apiAuthorizationService;
        this.entityManagerFactory = entityManagerFactory;
    }

    /**
     * Un flux SSE est long : ne pas conserver d’EntityManager OSIV issu du filtre sur le thread
     * (évite d’appliquer un flush “open session in view” à cette connexion longue durée).
     */
    private void releaseOpenEntityManagerForSse() {
        // unbindResource throws IllegalStateException when nothing is bound under the key, for
        // example when no open-in-view filter or interceptor ran for this request, so with nothing
        // bound there is nothing to release and the method returns.
        if (!TransactionSynchronizationManager.hasResource(entityManagerFactory)) {
            return;
        }
        // Unbinding detaches the manager from the current thread so no later code on this thread
        // reuses it; the cast holds because Spring's JPA support binds an EntityManagerHolder
        // under the factory key.
        EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager.unbindResource(entityManagerFactory);
        // EntityManagerFactoryUtils.closeEntityManager logs cleanup failures instead of throwing
        // them, so closing the manager cannot abort the subscription that follows.
        EntityManagerFactoryUtils.closeEntityManager(holder.getEntityManager());
    }

    // CRUD Commandes
    @GetMapping
    public ResponseEntity<?> findAll(@RequestParam String structureId,
                                   @RequestParam String apiObjetId,
                                   @RequestParam(defaultValue = "0") int page,
                                    @RequestParam(defaultValue = "20") int size,
                                    @RequestParam(required = false) String sortBy,
                                    @RequestParam(required = false) Boolean isAscending,
                                  @RequestParam(required = false) String tableId,
                                  @RequestParam(required = false) StatutCommandeResto statut,
                                  @RequestParam(required = false) ModeServiceResto modeService,
                                  @RequestParam(required = false) List<StatutCommandeResto> statuts,
                                  @RequestParam(required = false) List<ModeServiceResto> modeServices,
                                  @RequestParam(required = false) String liste,
                                  @RequestParam(required = false) String filter,
                                  @RequestParam(required = false) String serveurId,
                                  @RequestParam(required = false) Boolean serveurNonAssigne,
                                  @RequestParam(required = false) String serveurProprietaireId,
                                  @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
                                  @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        try {
            // The permission check comes before filter merging and sort building, so an
            // unauthorized caller never reaches the paging code.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_VIEW);
            // Folds the single statut parameter into the statuts list; for example statut=X with
            // statuts=[X,Y] gives [X,Y], and with neither supplied the result is null.
            List<StatutCommandeResto> effectiveStatuts = mergeStatuts(statut, statuts);
            List<ModeServiceResto> effectiveModes = mergeModeServices(modeService, modeServices);
            
            // Default ordering is newest first on the createAt property, used whenever sortBy is
            // absent or blank.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            // sortBy is trimmed and used as a property name as given, so "  total " sorts on
            // "total"; a blank string keeps the default createAt ordering.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // A null isAscending counts as false, so sortBy=total with no isAscending sorts
                // descending on total; only an explicit true gives ascending.
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy.trim());
            }
            
            // PageRequest.of throws IllegalArgumentException for a page below 0 or a size below 1,
            // so page=-1 or size=0 ends in the catch below and returns 400 rather than 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            // Both the raw single statut and modeService values and the merged lists are passed,
            // so the service receives the single filters on their own as well as inside
            // effectiveStatuts and effectiveModes.
            return ResponseEntity.ok(
                    commandeService.findAll(structureId, apiObjetId, tableId, statut, modeService,
                            effectiveStatuts, effectiveModes, liste, filter,
                            serveurId, serveurNonAssigne, serveurProprietaireId,
                            startDate, endDate, pageable)
            );
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException, whether from paging, the permission call or the
            // service, becomes a 400 carrying the exception's own message.
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            // This clause must stay above catch (Exception); otherwise the generic handler would
            // swallow MultiStructureException and turn it into a 500 instead of letting it leave
            // the method unchanged.
            throw e;
        } catch (Exception e) {
            // String concatenation prints "null" when the exception has no message, so the 500
            // body can end in ": null".
            return serverError("Erreur lors de la récupération des commandes: " + e.getMessage());
        }
    }

    @GetMapping("/par-serveur")
    public ResponseEntity<?> countByServeur(@RequestParam String structureId,
                                            @RequestParam String apiObjetId,
                                            @RequestParam(required = false) String tableId,
                                            @RequestParam(required = false) StatutCommandeResto statut,
                                            @RequestParam(required = false) ModeServiceResto modeService,
                                            @RequestParam(required = false) List<StatutCommandeResto> statuts,
                                            @RequestParam(required = false) List<ModeServiceResto> modeServices,
                                            @RequestParam(required = false) String liste,
                                            @RequestParam(required = false) String filter,
                                            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
                                            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_VIEW);
            // Two separate permission checks: the second, for viewing all orders, only runs once
            // the first returns normally, so a per-server breakdown needs both the view right and
            // the see-all right.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_VOIR_TOUTES);
            // Same merging as findAll, so a single statut or modeService joins its list and an
            // empty result is sent as null.
            List<StatutCommandeResto> effectiveStatuts = mergeStatuts(statut, statuts);
            List<ModeServiceResto> effectiveModes = mergeModeServices(modeService, modeServices);
            // Unlike findAll there is no paging or sorting here, and no serveur filters are
            // accepted, because the result is grouped by server.
            return ResponseEntity.ok(
                    commandeService.countByServeur(
                            structureId,
                            apiObjetId,
                            tableId,
                            statut,
                            modeService,
                            effectiveStatuts,
                            effectiveModes,
                            liste,
                            filter,
                            startDate,
                            endDate
                    )
            );
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'agrégation par serveur: " + e.getMessage());
        }
    }

    @GetMapping("/terminees/encaissements")
    public ResponseEntity<?> resumeEncaissementsTermines(@RequestParam String structureId,
                                                           @RequestParam String apiObjetId,
                                                           @RequestParam(required = false) List<ModeServiceResto> modeServices,
                                                           @RequestParam(required = false) String filter,
                                                           @RequestParam(required = false) String serveurId,
                                                           @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
                                                           @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_VIEW);
            // modeServices goes to the service exactly as bound, with no single-value merge, so an
            // absent list arrives as null.
            RestoEncaissementResume resume = commandeService.resumeEncaissementsTermines(
                    structureId, apiObjetId, modeServices, filter, serveurId, startDate, endDate);
            return ResponseEntity.ok(resume);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors du résumé des encaissements: " + e.getMessage());
        }
    }

    @GetMapping("/ouvertes/count")
    public ResponseEntity<?> countOpen(@RequestParam String structureId,
                                       @RequestParam String apiObjetId,
                                       @RequestParam(required = false) String vendeurId,
                                       @RequestParam(required = false, defaultValue = "true") boolean includeUnassigned) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_VIEW);
            long count;
            // A null or whitespace-only vendeurId selects the structure-wide count; anything else
            // selects the per-seller count.
            if (vendeurId != null && !vendeurId.isBlank()) {
                // The seller id is trimmed before use, and includeUnassigned, true unless the
                // caller sends false, only matters in this branch.
                count = commandeService.countOpenCommandesForVendeur(structureId, apiObjetId, vendeurId.trim(), includeUnassigned);
            } else {
                // In this branch includeUnassigned is ignored entirely, so the count covers every
                // open order of the structure and apiObjetId.
                count = commandeService.countOpenCommandes(structureId, apiObjetId);
            }
            // The count is a primitive long boxed into Map.of, so the value is never null; the
            // response body is a one-key JSON object such as {"count": 3}.
            return ResponseEntity.ok(Map.of("count", count));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors du comptage des commandes ouvertes: " + e.getMessage());
        }
    }

    @PostMapping("/passation-vendeur")
    public ResponseEntity<?> passationVendeur(@RequestParam String structureId,
                                              @RequestParam String apiObjetId,
                                              @RequestParam(required = false) String acteurUserAccountId,
                                              @RequestBody Map<String, String> body) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_PASSATION);
            // The new seller id is read from the "vendeurId" key of the JSON body; a missing key
            // or null body yields null, which is passed on to the service unchanged.
            String nouveauVendeurId = body == null ? null : body.get("vendeurId");
            // The service reports how many orders it reassigned, returned as {"updated": n}; the
            // acting account id is optional and may be null.
            int updated = commandeService.passationVendeur(structureId, apiObjetId, nouveauVendeurId, acteurUserAccountId);
            return ResponseEntity.ok(Map.of("updated", updated));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la passation des commandes: " + e.getMessage());
        }
    }

    /**
     * Convertit les commandes encaissées en factures lors de la fermeture de caisse.
     */
    @PostMapping("/fermeture-caisse/convertir-factures")
    public ResponseEntity<?> convertEncaissesToFactures(@RequestParam String structureId,
                                                        @RequestParam String apiObjetId) {
        try {
            // Conversion is gated by the cash register view permission, not by an order
            // permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_CAISSE_VIEW);
            // The number of orders converted is returned as {"converted": n}, so a caller can tell
            // a run that found nothing (0) from a failure.
            int converted = commandeService.convertEncaissesToFactures(structureId, apiObjetId);
            return ResponseEntity.ok(Map.of("converted", converted));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la conversion des commandes en factures: " + e.getMessage());
        }
    }

    @DeleteMapping("/ouvertes")
    public ResponseEntity<?> deleteAllOpen(@RequestParam String structureId,
                                         @RequestParam String apiObjetId) {
        try {
            // Bulk deletion of open orders needs the same delete permission as deleting a single
            // order.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_SUPPRIMER);
            // The deleted count comes back as {"deleted": n}; a lock held on a table makes the
            // service raise RestoTableLockedException, answered with 403 below.
            int deleted = commandeService.deleteAllOpenCommandes(structureId, apiObjetId);
            return ResponseEntity.ok(Map.of("deleted", deleted));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la suppression des commandes ouvertes: " + e.getMessage());
        }
    }

    @GetMapping("/cuisine")
    public ResponseEntity<?> findCommandesCuisine(@RequestParam String structureId,
                                                  @RequestParam String apiObjetId) {
        try {
            // The kitchen display permission gates this listing rather than the order view
            // permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_KDS_VIEW);
            // No acting user is passed, so the kitchen list does not depend on who asks.
            return ResponseEntity.ok(commandeService.findCuisine(structureId, apiObjetId));
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des commandes cuisine: " + e.getMessage());
        }
    }

    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream(@RequestParam String structureId) {
        // This check sits outside any try block; the ResponseStatusException goes straight to
        // Spring, which answers 400 with this reason before any permission or subscription work.
        if (structureId == null || structureId.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "structureId est requis");
        }
        // The trimmed id is used both for the permission check and for the subscription, so " s1 "
        // and "s1" reach the same channel.
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId.trim(), RoleKey.RESTO_COMMANDES_VIEW);
        // Detaching comes after the permission check; if authorization throws, no emitter is
        // created and the request-bound manager is left in place.
        releaseOpenEntityManagerForSse();
        // The emitter is returned at once and Spring keeps the response open for events pushed by
        // the hub; only the structure id selects which events a subscriber receives.
        return restoCommandeSseHub.subscribe(structureId.trim());
    }

    @PostMapping("/{id}/edit-lock")
    public ResponseEntity<?> acquireEditLock(@PathVariable String id,
                                             @RequestParam String structureId,
                                             @RequestParam String apiObjetId,
                                             @RequestParam String acteurUserAccountId) {
        try {
            // Taking, renewing and releasing an edit lock all need the order-opening permission,
            // and acteurUserAccountId is a required parameter here, so Spring rejects a call
            // without it before this method runs.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // Whatever the lock service returns for the acquisition is sent back as the 200 body.
            return ResponseEntity.ok(editLockService.acquireCommandeLock(id, structureId, apiObjetId, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            // The catch order puts table lock first, then missing order, then invalid argument, so
            // each lock endpoint distinguishes a lock held by someone else (403) from an unknown
            // order (404).
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'acquisition du verrou: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/edit-lock/heartbeat")
    public ResponseEntity<?> heartbeatEditLock(@PathVariable String id,
                                               @RequestParam String structureId,
                                               @RequestParam String apiObjetId,
                                               @RequestParam String acteurUserAccountId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // A heartbeat uses the same identifiers as the acquisition; the lock service's answer
            // is returned as-is.
            return ResponseEntity.ok(editLockService.heartbeatCommandeLock(id, structureId, apiObjetId, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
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
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // Release returns nothing, so the controller answers with its own fixed body
            // {"released": true}.
            editLockService.releaseCommandeLock(id, structureId, apiObjetId, acteurUserAccountId);
            return ResponseEntity.ok(Map.of("released", true));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la libération du verrou: " + e.getMessage());
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getById(@PathVariable String id,
                                   @RequestParam String structureId,
                                   @RequestParam String apiObjetId,
                                   @RequestParam(required = false) String acteurUserAccountId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_DETAILS);
            // Reading one order needs the details permission; the optional acting user is
            // forwarded, and the read can still fail with a table lock, mapped to 403.
            return ResponseEntity.ok(commandeService.getById(id, structureId, apiObjetId, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération de la commande: " + e.getMessage());
        }
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestBody RestoCommande commande,
                                    @RequestParam(required = false) String acteurUserAccountId) {
        try {
            // The structure id must be checked here, before authorization, because the permission
            // is looked up with the id taken from the request body; this short-circuit also keeps
            // a null body from reaching getStructureId.
            if (commande == null || commande.getStructureId() == null || commande.getStructureId().isBlank()) {
                return badRequest("L'identifiant de la structure est requis");
            }
            // Creation is authorized against the structure named in the posted order itself, not a
            // query parameter.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    commande.getStructureId(), RoleKey.RESTO_COMMANDES_AJOUT);
            // A successful creation answers 201 Created with whatever the service returns in the
            // body.
            return ResponseEntity.status(HttpStatus.CREATED)
                    .body(commandeService.create(commande, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la création de la commande: " + e.getMessage());
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id,
                                  @RequestBody RestoCommande commande,
                                  @RequestParam(required = false) String acteurUserAccountId) {
        try {
            // Null body and missing structure id get separate 400 messages so the caller can tell
            // which part is missing.
            if (commande == null) {
                return badRequest("Le corps de la requête est requis");
            }
            if (commande.getStructureId() == null || commande.getStructureId().isBlank()) {
                return badRequest("L'identifiant de la structure est requis");
            }
            // Updating an order needs the order-opening permission, checked against the structure
            // id in the body.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    commande.getStructureId(), RoleKey.RESTO_COMMANDES_OUVRIR);
            // The id from the URL path is written into the body object, so a different id sent in
            // the JSON is overwritten and the path always names the updated order.
            commande.setId(id);
            // acteurUserAccountId stays optional and may reach the service as null.
            return ResponseEntity.ok(commandeService.update(commande, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la mise à jour de la commande: " + e.getMessage());
        }
    }

    // Lignes
    @PostMapping("/{id}/lignes")
    public ResponseEntity<?> addLignes(@PathVariable String id,
                                     @RequestParam String structureId,
                                     @RequestParam String apiObjetId,
                                     @RequestParam(required = false) String acteurUserAccountId,
                                     @RequestBody List<RestoLigneCommande> lignes) {
        try {
            // Two role keys are passed in one call; how the service combines them is decided
            // inside requirePermissionOnStructureIfAuthenticated.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_AJOUT, RoleKey.RESTO_COMMANDES_OUVRIR);
            // Adding lines answers 201 Created, unlike replacing or removing lines, which answer
            // 200.
            return ResponseEntity.status(HttpStatus.CREATED)
                    .body(commandeService.addLignes(id, structureId, apiObjetId, lignes, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'ajout des lignes: " + e.getMessage());
        }
    }

    @PutMapping("/{id}/lignes")
    public ResponseEntity<?> updateLignes(@PathVariable String id,
                                        @RequestParam String structureId,
                                        @RequestParam String apiObjetId,
                                        @RequestParam(required = false) String acteurUserAccountId,
                                        @RequestBody List<RestoLigneCommande> lignes) {
        try {
            // Replacing lines needs only the order-opening permission, not the add permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // The full posted list goes to the service, which returns the result sent back as the
            // 200 body.
            return ResponseEntity.ok(commandeService.updateLignes(id, structureId, apiObjetId, lignes, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la mise à jour des lignes: " + e.getMessage());
        }
    }

    @GetMapping("/{id}/emballages")
    public ResponseEntity<?> findEmballages(@PathVariable String id,
                                            @RequestParam String structureId,
                                            @RequestParam String apiObjetId) {
        try {
            // Reading packaging entries needs only the view permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_VIEW);
            return ResponseEntity.ok(commandeService.findEmballagesByCommande(id, structureId, apiObjetId));
        } catch (EntityNotFoundException e) {
            // Only EntityNotFoundException gets its own status here; every other exception,
            // IllegalArgumentException and MultiStructureException included, falls to the generic
            // clause below and becomes a 500.
            return notFound(e.getMessage());
        } catch (Exception e) {
            return serverError("Erreur lors de la lecture des emballages: " + e.getMessage());
        }
    }

    @PutMapping("/{id}/emballages")
    public ResponseEntity<?> setEmballages(@PathVariable String id,
                                           @RequestParam String structureId,
                                           @RequestParam String apiObjetId,
                                           @RequestParam(required = false) String acteurUserAccountId,
                                           @RequestBody List<RestoCommandeEmballage> emballages) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // The posted list goes to the service as the new packaging set for the order, along
            // with the optional acting user.
            return ResponseEntity.ok(commandeService.setEmballages(id, structureId, apiObjetId, emballages, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la mise à jour des emballages: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}/lignes")
    public ResponseEntity<?> removeLignes(@PathVariable String id,
                                        @RequestParam String structureId,
                                        @RequestParam String apiObjetId,
                                        @RequestParam(required = false) String acteurUserAccountId,
                                        @RequestBody List<String> ligneIds) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // The line ids to remove travel in the body of the DELETE request as a JSON array of
            // strings.
            return ResponseEntity.ok(commandeService.removeLignes(id, structureId, apiObjetId, ligneIds, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la suppression des lignes: " + e.getMessage());
        }
    }

    // Statuts
    @PatchMapping("/{id}/statut")
    public ResponseEntity<?> updateStatut(@PathVariable String id,
                                        @RequestParam String structureId,
                                        @RequestParam String apiObjetId,
                                        @RequestParam(required = false) String acteurUserAccountId,
                                        @RequestBody Map<String, String> body) {
        try {
            // A status change is guarded only by the order-opening permission, whatever target
            // status is requested.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // required() rejects a missing or blank "statut", and valueOf rejects any name that is
            // not an exact, case-sensitive enum constant; both throw IllegalArgumentException, so
            // either mistake answers 400.
            StatutCommandeResto statut = StatutCommandeResto.valueOf(required(body, "statut"));
            // The author from the body is kept as sent, untrimmed and possibly blank, and passed
            // on separately from the actor.
            String auteur = body == null ? null : body.get("auteurUserAccountId");
            // The query parameter wins over the body author; for example acteurUserAccountId="  "
            // with auteurUserAccountId=" u7 " gives actor "u7", while auteur stays " u7 ".
            String actor = firstNonBlank(acteurUserAccountId, auteur);
            // The service receives both the raw author and the resolved actor, which is null only
            // when neither source holds a non-blank value.
            return ResponseEntity.ok(commandeService.updateStatut(id, structureId, apiObjetId, statut, auteur, actor));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors du changement de statut: " + e.getMessage());
        }
    }

    @PatchMapping("/lignes/{ligneId}/statut")
    public ResponseEntity<?> updateStatutLigne(@PathVariable String ligneId,
                                            @RequestParam String structureId,
                                            @RequestParam String apiObjetId,
                                            @RequestParam StatutLigneCommande statut,
                                            @RequestParam(required = false) String auteurUserAccountId) {
        try {
            // Changing one line's status accepts the voucher-printing and kitchen-display role
            // keys together, so kitchen screens can use it without the order-opening permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CAISSE_BONS_IMPRESSION, RoleKey.RESTO_KDS_VIEW);
            // statut is bound from the query string by Spring before this method runs, so an
            // unknown value is rejected during binding rather than by the catch clauses here.
            return ResponseEntity.ok(commandeService.updateStatutLigne(ligneId, structureId, apiObjetId, statut, auteurUserAccountId));
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors du changement de statut de la ligne: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/envoyer-cuisine")
    public ResponseEntity<?> envoyerCuisine(@PathVariable String id,
                                            @RequestParam String structureId,
                                            @RequestParam String apiObjetId,
                                            @RequestParam(required = false) String acteurUserAccountId,
                                            @RequestBody(required = false) Map<String, String> body) {
        try {
            // Sending to the kitchen needs the order-opening permission; the body is optional, so
            // a POST without one still works.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            String auteur = body == null ? null : body.get("auteurUserAccountId");
            // Same actor rule as updateStatut: a non-blank query parameter beats the body author,
            // and the result is trimmed.
            String actor = firstNonBlank(acteurUserAccountId, auteur);
            return ResponseEntity.ok(commandeService.envoyerCuisine(id, structureId, apiObjetId, auteur, actor));
        } catch (org.springframework.web.server.ResponseStatusException e) {
            throw e;
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'envoi en cuisine: " + e.getMessage());
        }
    }

    @GetMapping("/{id}/kitchen-state")
    public ResponseEntity<?> kitchenState(@PathVariable String id,
                                          @RequestParam String structureId,
                                          @RequestParam String apiObjetId,
                                          @RequestParam(required = false) String acteurUserAccountId) {
        try {
            // The kitchen state read shares the printing and display role keys with the print and
            // cancel endpoints.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CAISSE_BONS_IMPRESSION, RoleKey.RESTO_KDS_VIEW);
            // The optional acting user is forwarded, and reading the state can itself fail with a
            // table lock, answered with 403.
            return ResponseEntity.ok(commandeService.getKitchenState(id, structureId, apiObjetId, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la lecture de l'état cuisine: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/kitchen/print")
    public ResponseEntity<?> kitchenPrint(@PathVariable String id,
                                          @RequestParam String structureId,
                                          @RequestParam String apiObjetId,
                                          @RequestParam(required = false) String acteurUserAccountId,
                                          @RequestBody RestoKitchenPrintRequest body) {
        try {
            // Print and cancel are the only endpoints that can answer 409, through
            // RestoKitchenConflictException.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CAISSE_BONS_IMPRESSION, RoleKey.RESTO_KDS_VIEW);
            return ResponseEntity.ok(
                    commandeService.kitchenPrint(id, structureId, apiObjetId, body, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (RestoKitchenConflictException e) {
            return kitchenConflict(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'impression cuisine: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/kitchen/cancel")
    public ResponseEntity<?> kitchenCancel(@PathVariable String id,
                                           @RequestParam String structureId,
                                           @RequestParam String apiObjetId,
                                           @RequestParam(required = false) String acteurUserAccountId,
                                           @RequestBody RestoKitchenCancelRequest body) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CAISSE_BONS_IMPRESSION, RoleKey.RESTO_KDS_VIEW);
            // The cancel request body goes to the service as-is, and its answer becomes the 200
            // body.
            return ResponseEntity.ok(
                    commandeService.kitchenCancel(id, structureId, apiObjetId, body, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (RestoKitchenConflictException e) {
            return kitchenConflict(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'annulation cuisine: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/encaisser")
    public ResponseEntity<?> encaisser(@PathVariable String id,
                                     @RequestParam String structureId,
                                     @RequestParam String apiObjetId,
                                     @RequestParam(required = false) String acteurUserAccountId,
                                     @RequestBody(required = false) Map<String, String> body) {
        try {
            // Cash collection needs the encaisser permission, shared with payer, the change
            // display and the transaction edits.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_ENCAISSER);
            // A missing body gives a null author; the actor then comes only from the query
            // parameter, trimmed.
            String auteur = body == null ? null : body.get("auteurUserAccountId");
            String actor = firstNonBlank(acteurUserAccountId, auteur);
            return ResponseEntity.ok(commandeService.encaisser(id, structureId, apiObjetId, auteur, actor));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'encaissement: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/payer")
    public ResponseEntity<?> payer(@PathVariable String id,
                                   @RequestParam String structureId,
                                   @RequestParam String apiObjetId,
                                   @RequestParam(required = false) String acteurUserAccountId,
                                   @RequestBody RestoPayerRequest body) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_ENCAISSER);
            // The author comes from the payment request object rather than a map key; the same
            // query-first rule then picks the actor.
            String auteur = body == null ? null : body.getAuteurUserAccountId();
            String actor = firstNonBlank(acteurUserAccountId, auteur);
            // Transactions, sale mode, discount and the optional part id are read straight from
            // the request and handed to the service unchanged.
            return ResponseEntity.ok(commandeService.payer(id, structureId, apiObjetId,
                    body.getTransactions(), body.getVenteMode(), body.getRemise(), body.getPartId(),
                    auteur, actor));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors du paiement de la commande: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/affichage-encaissement")
    public ResponseEntity<?> affichageEncaissement(@PathVariable String id,
                                                   @RequestParam String structureId,
                                                   @RequestParam String apiObjetId,
                                                   @RequestParam(required = false) String acteurUserAccountId,
                                                   @RequestBody RestoAffichageEncaissementRequest body) {
        try {
            // The body check runs before authorization, so a missing body answers 400 without any
            // permission lookup.
            if (body == null) {
                return badRequest("Le corps de la requête est requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_ENCAISSER);
            // Only the amount received and the amount returned are taken from the body; the
            // service records them against the order.
            return ResponseEntity.ok(commandeService.memoriserAffichageEncaissement(
                    id, structureId, apiObjetId, body.getMontantRecu(), body.getMontantRemis(),
                    acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'enregistrement du rendu: " + e.getMessage());
        }
    }

    @GetMapping("/{id}/transactions-commande")
    public ResponseEntity<?> findTransactionsCommande(@PathVariable String id,
                                                      @RequestParam String structureId,
                                                      @RequestParam String apiObjetId) {
        try {
            // Listing an order's transactions needs the details permission, like getById, not the
            // encaisser permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_DETAILS);
            return ResponseEntity.ok(commandeService.findTransactionsCommande(id, structureId, apiObjetId));
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la récupération des transactions: " + e.getMessage());
        }
    }

    @PutMapping("/{id}/transactions-commande/{txId}")
    public ResponseEntity<?> updateTransactionCommande(@PathVariable String id,
                                                       @PathVariable String txId,
                                                       @RequestParam String structureId,
                                                       @RequestParam String apiObjetId,
                                                       @RequestParam(required = false) String acteurUserAccountId,
                                                       @RequestBody TransactionCommande body) {
        try {
            // As for the change display, a missing body answers 400 before the permission check.
            if (body == null) {
                return badRequest("Le corps de la requête est requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_ENCAISSER);
            // The order id and transaction id both come from the path; the posted transaction's
            // own fields go to the service as sent.
            return ResponseEntity.ok(commandeService.updateTransactionCommande(
                    id, txId, structureId, apiObjetId, body, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la modification de la transaction: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}/transactions-commande/{txId}")
    public ResponseEntity<?> deleteTransactionCommande(@PathVariable String id,
                                                       @PathVariable String txId,
                                                       @RequestParam String structureId,
                                                       @RequestParam String apiObjetId,
                                                       @RequestParam(required = false) String acteurUserAccountId) {
        try {
            // Cancelling a transaction needs the encaisser permission and takes no body; both ids
            // come from the path.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_ENCAISSER);
            return ResponseEntity.ok(commandeService.deleteTransactionCommande(
                    id, txId, structureId, apiObjetId, acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'annulation de la transaction: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/split")
    public ResponseEntity<?> split(@PathVariable String id,
                                   @RequestParam String structureId,
                                   @RequestParam String apiObjetId,
                                   @RequestParam(required = false) String acteurUserAccountId,
                                   @RequestBody RestoSplitRequest body) {
        try {
            // A null body, a null parts list and an empty parts list all give the same 400 before
            // any permission or service work.
            if (body == null || body.getParts() == null || body.getParts().isEmpty()) {
                return badRequest("Le corps de la requête avec parts est requis");
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // Splitting is the only operation handled by the split service; it gets the parts list
            // as posted.
            return ResponseEntity.ok(splitService.splitCommande(
                    id, structureId, apiObjetId, body.getParts(), acteurUserAccountId));
        } catch (RestoTableLockedException e) {
            return tableLocked(e);
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors du split de l'addition: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/addition-print")
    public ResponseEntity<?> additionPrint(@PathVariable String id,
                                           @RequestParam String structureId,
                                           @RequestParam String apiObjetId,
                                           @RequestBody(required = false) Map<String, String> body) {
        try {
            // Recording a bill print needs the order-opening permission.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_OUVRIR);
            // The author is read only from the body; this endpoint takes no acteurUserAccountId
            // parameter, so no query-first rule applies.
            String auteur = body == null ? null : body.get("auteurUserAccountId");
            // The author value is passed untrimmed and may be null when no body is sent.
            return ResponseEntity.ok(commandeService.recordAdditionPrint(id, structureId, apiObjetId, auteur));
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de l'impression de l'addition: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String id,
                                  @RequestParam String structureId,
                                  @RequestParam String apiObjetId) {
        try {
            // Single deletion needs the delete permission; the service gets no acting user.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.RESTO_COMMANDES_SUPPRIMER);
            commandeService.delete(id, structureId, apiObjetId);
            // The success body is a plain text confirmation rather than a JSON object, unlike the
            // other endpoints.
            return ResponseEntity.ok("Commande supprimée avec succès");
        } catch (EntityNotFoundException e) {
            return notFound(e.getMessage());
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return serverError("Erreur lors de la suppression de la commande: " + e.getMessage());
        }
    }

    /**
     * Merges a single filter value into a list: the list is copied, the single value is appended
     * only when absent, and an empty result becomes null, so statut=Z with statuts=[X] gives
     * [X,Z].
     */
    private List<StatutCommandeResto> mergeStatuts(StatutCommandeResto single, List<StatutCommandeResto> list) {
        // Copying keeps the caller's bound list untouched; duplicates already in it are kept,
        // because only the single value is tested for presence.
        List<StatutCommandeResto> merged = list == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(list);
        if (single != null && !merged.contains(single)) {
            merged.add(single);
        }
        // Returning null instead of an empty list means "no filter supplied" reaches the service
        // as null.
        return merged.isEmpty() ? null : merged;
    }

    /**
     * Same merging as mergeStatuts for service modes: a mode already in the list is not added
     * twice, and nothing supplied gives null.
     */
    private List<ModeServiceResto> mergeModeServices(ModeServiceResto single, List<ModeServiceResto> list) {
        List<ModeServiceResto> merged = list == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(list);
        if (single != null && !merged.contains(single)) {
            merged.add(single);
        }
        return merged.isEmpty() ? null : merged;
    }

    /**
     * Reads a mandatory key from a string map body, treating a null body, an absent key and a
     * whitespace-only value alike.
     */
    private String required(Map<String, String> body, String key) {
        String value = body == null ? null : body.get(key);
        if (value == null || value.isBlank()) {
            // Throws IllegalArgumentException so the calling endpoint's existing catch turns it
            // into a 400 naming the missing field.
            throw new IllegalArgumentException("Le champ " + key + " est requis");
        }
        return value;
    }

    /**
     * Picks the first argument that holds something besides whitespace and returns it trimmed;
     * with both null or blank the result is null, so ("", " b ") gives "b".
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) {
            return a.trim();
        }
        if (b != null && !b.isBlank()) {
            return b.trim();
        }
        return null;
    }

    /**
     * Builds the 409 answer for kitchen print and cancel, carrying the exception's code and
     * kitchen state so the client can see what clashed.
     */
    private ResponseEntity<?> kitchenConflict(RestoKitchenConflictException e) {
        // statusCode holds 409 and status the enum name "CONFLICT", matching the response's own
        // HTTP status.
        RestoKitchenConflictResponse body = RestoKitchenConflictResponse.builder()
                .statusCode(HttpStatus.CONFLICT.value())
                .status(HttpStatus.CONFLICT.name())
                .message(e.getMessage())
                .code(e.getCode())
                .state(e.getState())
                .build();
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /**
     * A table lock answers 403, not 409, and the error body adds the lock code and the id of the
     * server holding the lock.
     */
    private ResponseEntity<?> tableLocked(RestoTableLockedException e) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ReponseError(HttpStatus.FORBIDDEN, e.getMessage(), e.getCode(), e.getLockedByServeurId()));
    }

    /**
     * Wraps a message in a ReponseError with status 400; the message may be null when the
     * exception carried none.
     */
    private ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, message));
    }

    /**
     * Wraps a message in a ReponseError with status 404, used for EntityNotFoundException.
     */
    private ResponseEntity<?> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, message));
    }

    /**
     * Wraps a message in a ReponseError with status 500, used by every endpoint's last catch
     * clause.
     */
    private ResponseEntity<?> serverError(String message) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, message));
    }
}
