/*
 * Serves the REST endpoints for equipment records of several kinds: products, services, forfaits,
 * plats, boissons and cocktails. They cover creation, updates, deletion, paged searches, stock
 * operations and links between structures. Each handler checks its inputs, often asks
 * ApiAuthorizationService for a role on the structure involved, builds a Spring Pageable through
 * buildEquipementSort where it pages, and then hands the work to EquipementService. Create and
 * update handlers finish with persistAndReloadCustomPrises, which saves the requested custom
 * prices through CustomPriseService only once the equipment has an id. Failures become
 * ReponseError bodies whose HTTP status depends on the exception type, while many handlers rethrow
 * MultiStructureException instead of letting their catch-all absorb it.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.dto.EquipementFilterRequest;
import com.pelralio.suite.store.dto.EquipementPeremptionRowDto;
import com.pelralio.suite.store.dto.ResetStockRequest;
import com.pelralio.suite.store.models.CreateCocktailRequest;
import com.pelralio.suite.store.models.CreateForfaitRequest;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.FindByIdsRequest;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.LinkEquipementsRequest;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.CustomPriseService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MultiStructureException;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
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
 * All routes below share the /api/equipement prefix, and the CrossOrigin setting with "*" lets
 * browser pages served from any origin call them.
 */
@RestController
@RequestMapping("/api/equipement")
@CrossOrigin(origins = "*")
public class EquipementController {

    /**
     * Receives every business call made by the handlers; it is final and set once by the
     * constructor.
     */
    private final EquipementService equipementService;
    /**
     * Used only by persistAndReloadCustomPrises, to save custom prices and then read them back
     * after an equipment is saved.
     */
    private final CustomPriseService customPriseService;

    /**
     * Field-injected, unlike the two services above, so Spring assigns it after construction and
     * it stays null if the class is built by hand through the constructor alone; every permission
     * check and every resolveUserId call goes through it.
     */
    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    /**
     * Constructor injection of the two final services; Spring calls it with the beans it manages.
     */
    @Autowired
    public EquipementController(EquipementService equipementService, CustomPriseService customPriseService) {
        this.equipementService = equipementService;
        this.customPriseService = customPriseService;
    }

    /**
     * Creates an equipment for an employer. It validates the body and employerId, resolves the
     * employer id, checks MAGASIN_AJOUT_PRODUIT on the structure named in the body, defaults the
     * type, saves through createEquipementWithMouvementStock and then stores the requested custom
     * prices, answering 201 with the saved entity.
     */
    @PostMapping
    public ResponseEntity<?> createEquipement(@RequestBody Equipement equipement,
            @RequestParam(required = true) String employerId) {
        try {
            System.out.println(equipement);
            if (equipement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // Rejects an empty value, so only a non-empty id reaches resolveUserId and the
            // permission check.
            if (employerId == null || employerId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'employé est obligatoire pour créer un produit"));
            }
            // employerId is replaced by whatever resolveUserId returns, and that resolved value is
            // what both the permission check and the service receive.
            employerId = apiAuthorizationService.resolveUserId(employerId);
            // The structure comes from the request body, because the equipment has no stored
            // record yet; the permission is passed by name through RoleKey.getName(). If this call
            // throws MultiStructureException, the matching clause below rethrows it.
            apiAuthorizationService.requirePermissionIfAuthenticated(employerId, equipement.getStructureId(),
                    RoleKey.MAGASIN_AJOUT_PRODUIT.getName());
            // Définir le type par défaut si non spécifié
            if (equipement.getEquipementType() == null) {
                // Runs after authorization and before the service call, so
                // createEquipementWithMouvementStock always receives a non-null type; a type sent
                // by the client is kept as it is.
                equipement.setEquipementType(EquipementType.PRODUIT);
            }

            // The service returns the saved entity, whose id persistAndReloadCustomPrises needs;
            // that is why custom prices are handled only after this call.
            Equipement createdEquipement = equipementService.createEquipementWithMouvementStock(equipement, employerId);

            // The prices are read from the request body object, not from the returned entity, so
            // the client's list is what gets saved even when the service returns a different
            // instance. The returned entity is updated in place and then serialized in the 201
            // body.
            persistAndReloadCustomPrises(createdEquipement, equipement.getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(createdEquipement);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised anywhere in the try, by resolution, authorization
            // or the service, is reported as 400 with its own message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException from the service or authorization calls becomes 404
            // carrying the exception's message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (DataIntegrityViolationException e) {
            // Every DataIntegrityViolationException gets this fixed duplicate-name message with
            // status 500, whatever constraint actually failed.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Un produit avec ce nom existe dejas"));
        } catch (MultiStructureException e) {
            // Placed before the catch-all so this exception propagates out of the handler
            // unchanged instead of being turned into a 500 response below.
            throw e;
        } catch (Exception e) {
            // Catch-all: any other failure becomes 500, with a French prefix followed by the
            // exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du produit: " + e.getMessage()));
        }
    }

    /**
     * Lists a structure's equipment one page at a time after a MAGASIN_VIEW check; the optional
     * text filter is passed to the service untouched, and the defaults are page 0 with 20 rows.
     */
    @GetMapping
    public ResponseEntity<?> findAllEquipements(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            // Rejects a blank value such as "   ", since trim() leaves it empty; a structureId
            // missing altogether is refused by Spring before this method runs.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Placed before the query, so findAllEquipementsByStructureId runs only if this call
            // returns normally.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.MAGASIN_VIEW);
            // buildEquipementSort falls back to name ascending when sortBy is blank.
            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one, so a request with page=-1 ends in the 400 clause below.
            Pageable pageable = PageRequest.of(page, size, buildEquipementSort(sortBy, isAscending));
            Page<Equipement> equipements = equipementService.findAllEquipementsByStructureId(structureId, pageable,
                    filter);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements: " + e.getMessage()));
        }
    }

    /**
     * Pages the equipment tied to the given fournisseurId within a structure; both ids are
     * required query parameters, while the filter and sorting are optional.
     */
    @GetMapping("/fournisseur")
    public ResponseEntity<?> findAllEquipementsByFournisseurId(
            @RequestParam String structureId,
            @RequestParam String fournisseurId,
            @RequestParam(required = false) String filter,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Default order when no sortBy is given; it equals what buildEquipementSort returns
            // for a blank sortBy, so the outcome matches calling that helper directly.
            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            // Only a non-blank sortBy replaces the default; buildEquipementSort then picks the
            // direction itself, ascending only when isAscending is true, so a request without
            // isAscending sorts descending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // filter may be null and is forwarded unchanged together with the paged sort.
            Page<Equipement> equipements = equipementService.findAllEquipementsByFournisseurId(
                    structureId, fournisseurId, filter, pageable);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements: " + e.getMessage()));
        }
    }

    /**
     * Returns one equipment by id; the permission check needs the stored record's structure, so it
     * can only run after the lookup.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getEquipementById(@PathVariable String id) {
        try {
            Optional<Equipement> equipementOpt = equipementService.getEquipementById(id);
            if (equipementOpt.isPresent()) {
                // MAGASIN_DETAILS_PRODUIT is checked against the structure of the stored record,
                // not against any value sent by the client.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                        equipementOpt.get().getStructureId(),
                        RoleKey.MAGASIN_DETAILS_PRODUIT);
                return ResponseEntity.ok(equipementOpt.get());
            }
            // An unknown id answers 404 straight away, without any permission call.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Produit introuvable avec l'identifiant: " + id));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du produit: " + e.getMessage()));
        }
    }

    /**
     * Returns every equipment of a structure without paging, after a MAGASIN_VIEW check on the
     * structure id from the path.
     */
    @GetMapping("/structure/{structureId}")
    public ResponseEntity<?> getAllEquipementsByStructureId(@PathVariable String structureId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);
            // The service result goes straight into the 200 body; an IllegalArgumentException from
            // it becomes 400.
            return ResponseEntity.ok(equipementService.getAllEquipementsByStructureId(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des produits: " + e.getMessage()));
        }
    }

    /**
     * Updates an existing equipment. The stored record is loaded first so the
     * MAGASIN_MODIFIER_PRODUIT check uses its real structure; the path id is then forced onto the
     * body, the service saves it and the custom prices are stored again.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateEquipement(@PathVariable String id, @RequestBody Equipement equipement,
            @RequestParam("employerId") String employerId) {
        try {
            if (equipement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            System.err.println("updateEquipement " + equipement.getCustomPrises());

            // A missing record throws EntityNotFoundException here, which the clause below turns
            // into 404 before any resolution, authorization or write happens.
            Equipement existing = equipementService.getEquipementById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Produit introuvable: " + id));
            // Resolution takes place only once the record is known to exist, and the resolved id
            // is what both the check and updateEquipement receive.
            employerId = apiAuthorizationService.resolveUserId(employerId);
            // Uses existing.getStructureId(), so the structure id carried in the body plays no
            // part in this check.
            apiAuthorizationService.requirePermissionIfAuthenticated(employerId, existing.getStructureId(),
                    RoleKey.MAGASIN_MODIFIER_PRODUIT.getName());
            // The path id overrides any id in the body, so the service updates the record whose
            // structure was just checked.
            equipement.setId(id);

            // The entity returned here, not the request object, is what the response carries once
            // its custom prices are reloaded.
            Equipement updated = equipementService.updateEquipement(equipement, employerId);
            // Runs after the update so the equipment id is settled; the request's price list is
            // saved and then replaced by what the store holds.
            persistAndReloadCustomPrises(updated, equipement.getCustomPrises());
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du produit: " + e.getMessage()));
        }
    }

    /**
     * Deletes one equipment by id for an employer after checking MAGASIN_SUPPRIMER_PRODUIT on the
     * stored record's structure, and answers 200 with an empty body.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteEquipement(@PathVariable String id,
            @RequestParam(required = true) String employerId) {
        try {
            // Catches an empty employerId; a missing one is refused by Spring because the
            // parameter is required.
            if (employerId == null || employerId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'employé est requis"));
            }

            // On récupère l'équipement AVANT la suppression pour connaître la structure
            Equipement existing = equipementService.getEquipementById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Produit introuvable: " + id));

            // Resolved only after the lookup, so an unknown id ends in 404 without any
            // resolveUserId call.
            employerId = apiAuthorizationService.resolveUserId(employerId);
            apiAuthorizationService.requirePermissionIfAuthenticated(employerId, existing.getStructureId(),
                    RoleKey.MAGASIN_SUPPRIMER_PRODUIT.getName());

            // Receives the resolved employer id, so the service gets the same identity that passed
            // the check.
            equipementService.deleteEquipement(id, employerId);
            // Success has no body; every failure path below carries a ReponseError instead.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du produit: " + e.getMessage()));
        }
    }

    /**
     * Pages the service records of a structure, optionally narrowed to departementIds, with the
     * same default and sorting rules as the other listings.
     */
    @GetMapping("/services")
    public ResponseEntity<?> findAllServices(
            @RequestParam String structureId,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // departementIds is null when the parameter is absent and is forwarded as it is, first
            // in the argument list.
            Page<Equipement> services = equipementService.findAllServices(departementIds, structureId, pageable);
            return ResponseEntity.ok(services);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des services: " + e.getMessage()));
        }
    }

    /**
     * GET form of the advanced service search; it carries no column filters, so it passes null for
     * them.
     */
    @GetMapping("/services/advanced")
    public ResponseEntity<?> findAllServicesAdvanced(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false) List<String> serviceRangeTypes) {
        // The GET and POST forms both end in findAllServicesAdvancedInternal, so validation,
        // sorting and error mapping are written once.
        return findAllServicesAdvancedInternal(structureId, userId, page, size, sortBy, isAscending, filter,
                categoryIds, departementIds, fourniseurIds, serviceRangeTypes, null);
    }

    /**
     * POST form of the same search: identical query parameters, plus an optional JSON body that
     * adds column filters.
     */
    @PostMapping("/services/advanced")
    public ResponseEntity<?> findAllServicesAdvancedPost(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false) List<String> serviceRangeTypes,
            @RequestBody(required = false) EquipementFilterRequest body) {
        // The body is optional, so an absent body yields null column filters, the same value the
        // GET form sends.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllServicesAdvancedInternal(structureId, userId, page, size, sortBy, isAscending, filter,
                categoryIds, departementIds, fourniseurIds, serviceRangeTypes, columnFilters);
    }

    /**
     * Shared body of the advanced service search: it checks the structure id, builds the page and
     * sort, and forwards every filter list, each possibly null, to findAllServicesAdvanced.
     */
    private ResponseEntity<?> findAllServicesAdvancedInternal(
            String structureId,
            String userId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            List<String> serviceRangeTypes,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Default ordering by name ascending, replaced only when sortBy is non-blank.
            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // userId travels to the service with the filters; the controller makes no use of it
            // itself.
            Page<Equipement> services = equipementService.findAllServicesAdvanced(
                    structureId, userId, pageable, filter,
                    categoryIds, departementIds, fourniseurIds, serviceRangeTypes, columnFilters);
            return ResponseEntity.ok(services);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des services avancés: " + e.getMessage()));
        }
    }

    /**
     * Pages equipment for the approvisionnement listing of a structure through
     * findAllEquipementsApprovissionnement, with optional text filter and sorting.
     */
    @GetMapping("/approvisionnement")
    public ResponseEntity<?> findAllEquipementsApprovissionnement(
            @RequestParam String structureId,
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

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // structureId, the pageable and the filter are passed in that order; which records
            // belong to the listing is decided by the service.
            Page<Equipement> equipements = equipementService.findAllEquipementsApprovissionnement(structureId,
                    pageable, filter);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements d'approvisionnement: " + e.getMessage()));
        }
    }

    /**
     * Advanced equipment search without column filters: optional category, department and
     * fournisseur id lists narrow the page returned by findAllEquipementsAdvanced.
     */
    @GetMapping("/advanced")
    public ResponseEntity<?> findAllEquipementsAdvanced(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // Lists absent from the query string arrive as null and are forwarded as null.
            Page<Equipement> equipements = equipementService.findAllEquipementsAdvanced(
                    structureId, pageable, filter,
                    categoryIds, departementIds, fourniseurIds);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements avancés: " + e.getMessage()));
        }
    }

    /**
     * Endpoint avancé pour récupérer les équipements par type avec filtres.
     * Paramètre obligatoire: equipementType (SERVICE, PRODUIT, etc.)
     * Paramètre optionnel: userId
     */
    @GetMapping("/by-type/advanced")
    public ResponseEntity<?> findAllEquipementsByTypeAdvanced(
            @RequestParam EquipementType equipementType, // ✅ Paramètre obligatoire
            @RequestParam String structureId, // ✅ Paramètre obligatoire
            @RequestParam(required = false) String userId, // ✅ Optionnel
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            // ✅ Filtres avancés
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds, // IDs catégories
            @RequestParam(required = false) List<String> departementIds, // IDs départements
            @RequestParam(required = false) List<String> fourniseurIds // IDs fournisseurs
    ) {
        // Spring converts equipementType from its text form to the enum before this method runs,
        // so an unknown name fails binding and none of the catch clauses in the internal method
        // see it. This GET form passes null column filters.
        return findAllEquipementsByTypeAdvancedInternal(
                equipementType, structureId, userId, page, size, sortBy, isAscending,
                filter, categoryIds, departementIds, fourniseurIds, null);
    }

    /**
     * POST form of the typed search, taking column filters from an optional
     * EquipementFilterRequest body.
     */
    @PostMapping("/by-type/advanced")
    public ResponseEntity<?> findAllEquipementsByTypeAdvancedPost(
            @RequestParam EquipementType equipementType,
            @RequestParam String structureId,
            @RequestParam(required = false) String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestBody(required = false) EquipementFilterRequest body) {
        // An absent body yields null, matching what the GET form passes.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllEquipementsByTypeAdvancedInternal(
                equipementType, structureId, userId, page, size, sortBy, isAscending,
                filter, categoryIds, departementIds, fourniseurIds, columnFilters);
    }

    /**
     * Shared implementation of both typed searches; here userId is optional, whereas the magasin
     * and forfait searches require it.
     */
    private ResponseEntity<?> findAllEquipementsByTypeAdvancedInternal(
            EquipementType equipementType,
            String structureId,
            String userId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Calls buildEquipementSort directly rather than building a default first, which gives
            // the same result because a blank sortBy already yields name ascending.
            Pageable pageable = PageRequest.of(page, size, buildEquipementSort(sortBy, isAscending));
            // The service page goes straight into the 200 body; an IllegalArgumentException from
            // it becomes 400.
            return ResponseEntity.ok(equipementService.findAllEquipementsByTypeAdvanced(
                    equipementType, structureId, userId, pageable,
                    filter, categoryIds, departementIds, fourniseurIds, columnFilters));

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération avancée des équipements: " + e.getMessage()));
        }
    }

    /**
     * GET magasin search; stockStatus is an optional text value passed on without any validation
     * in this class.
     */
    @GetMapping("/magasin/advanced")
    public ResponseEntity<?> findAllEquipementsMagasinAdvanced(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false) String stockStatus) {
        // The internal method takes columnFilters before stockStatus, so null fills the column
        // filter slot and stockStatus comes last.
        return findAllEquipementsMagasinAdvancedInternal(
                structureId,
                userId,
                page,
                size,
                sortBy,
                isAscending,
                filter,
                categoryIds,
                departementIds,
                fourniseurIds,
                null,
                stockStatus);
    }

    /**
     * POST magasin search, taking column filters from the optional body.
     */
    @PostMapping("/magasin/advanced")
    public ResponseEntity<?> findAllEquipementsMagasinAdvancedPost(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false) String stockStatus,
            @RequestBody(required = false) EquipementFilterRequest body) {
        // Null when no body is sent, as in the GET form.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllEquipementsMagasinAdvancedInternal(
                structureId,
                userId,
                page,
                size,
                sortBy,
                isAscending,
                filter,
                categoryIds,
                departementIds,
                fourniseurIds,
                columnFilters,
                stockStatus);
    }

    /**
     * Shared magasin search; apart from the extra stockStatus argument it follows the same
     * validation, sorting and error mapping as the other advanced searches.
     */
    private ResponseEntity<?> findAllEquipementsMagasinAdvancedInternal(
            String structureId,
            String userId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            List<ColumnFilterDTO> columnFilters,
            String stockStatus) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // stockStatus is forwarded as received, so any parsing or rejection of its value
            // happens in the service, and an IllegalArgumentException raised there becomes 400.
            Page<Equipement> equipements = equipementService.findAllEquipementsMagasinAdvanced(
                    structureId, userId, pageable, filter, categoryIds, departementIds, fourniseurIds, columnFilters,
                    stockStatus);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Unlike most read handlers, this catch-all also prints the stack trace before
            // answering 500.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements magasin avancés: " + e.getMessage()));
        }
    }

    /**
     * Péremption search over magasin items; peremptionStatus becomes "TOUS" when the parameter is
     * absent.
     */
    @GetMapping("/magasin/peremption/advanced")
    public ResponseEntity<?> findAllEquipementsMagasinPeremptionAdvanced(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false, defaultValue = "TOUS") String peremptionStatus) {
        // Passes null column filters; the internal method takes the status before them.
        return findAllEquipementsMagasinPeremptionAdvancedInternal(
                structureId, userId, page, size, sortBy, isAscending,
                filter, categoryIds, departementIds, fourniseurIds, peremptionStatus, null);
    }

    /**
     * POST form of the péremption search, with column filters read from the optional body.
     */
    @PostMapping("/magasin/peremption/advanced")
    public ResponseEntity<?> findAllEquipementsMagasinPeremptionAdvancedPost(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false, defaultValue = "TOUS") String peremptionStatus,
            @RequestBody(required = false) EquipementFilterRequest body) {
        // Null when no body is sent.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllEquipementsMagasinPeremptionAdvancedInternal(
                structureId, userId, page, size, sortBy, isAscending,
                filter, categoryIds, departementIds, fourniseurIds, peremptionStatus, columnFilters);
    }

    /**
     * Shared péremption search; unlike the other searches it returns a page of
     * EquipementPeremptionRowDto rows rather than Equipement entities.
     */
    private ResponseEntity<?> findAllEquipementsMagasinPeremptionAdvancedInternal(
            String structureId,
            String userId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            String peremptionStatus,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // The text status becomes a PeremptionStatusFilter before the query runs; if fromParam
            // throws IllegalArgumentException for a value it does not accept, the request ends
            // with 400.
            PeremptionStatusFilter statusFilter = PeremptionStatusFilter.fromParam(peremptionStatus);
            // The service receives the parsed filter, not the raw string, along with the other
            // filters and the pageable.
            Page<EquipementPeremptionRowDto> rows = equipementService
                    .findAllEquipementsMagasinPeremptionAdvanced(
                            structureId, userId, pageable, filter, categoryIds, departementIds, fourniseurIds,
                            statusFilter, columnFilters);
            return ResponseEntity.ok(rows);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des produits péremption: " + e.getMessage()));
        }
    }

    /**
     * Pages the forfaits of a structure, optionally limited to departementIds and a text filter,
     * with the usual sorting rules.
     */
    @GetMapping("/forfaits")
    public ResponseEntity<?> findAllForfaits(
            @RequestParam String structureId,
            @RequestParam(required = false) List<String> departementIds,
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

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;

                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);

            // departementIds comes first in this service call, ahead of structureId.
            Page<Equipement> forfaits = equipementService.findAllForfaits(departementIds, structureId, pageable, filter);
            return ResponseEntity.ok(forfaits);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des forfaits: " + e.getMessage()));
        }
    }

    /**
     * GET advanced forfait search; it has no body, so column filters are null.
     */
    @GetMapping("/forfaits/advanced")
    public ResponseEntity<?> findAllForfaitsAdvanced(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds) {
        // Delegates with null column filters, so GET and POST share one implementation.
        return findAllForfaitsAdvancedInternal(
                structureId, userId, page, size, sortBy, isAscending,
                filter, categoryIds, departementIds, fourniseurIds, null);
    }

    /**
     * POST form: the same parameters plus an optional body holding column filters.
     */
    @PostMapping("/forfaits/advanced")
    public ResponseEntity<?> findAllForfaitsAdvancedPost(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestBody(required = false) EquipementFilterRequest body) {
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllForfaitsAdvancedInternal(
                structureId, userId, page, size, sortBy, isAscending,
                filter, categoryIds, departementIds, fourniseurIds, columnFilters);
    }

    /**
     * Shared forfait search: it validates the structure id, builds sort and page, then forwards
     * every filter, each possibly null.
     */
    private ResponseEntity<?> findAllForfaitsAdvancedInternal(
            String structureId,
            String userId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // userId, the filter lists and the column filters all go to findAllForfaitsAdvanced
            // unchanged.
            Page<Equipement> forfaits = equipementService.findAllForfaitsAdvanced(
                    structureId, userId, pageable, filter, categoryIds, departementIds, fourniseurIds, columnFilters);
            return ResponseEntity.ok(forfaits);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des forfaits avancés: " + e.getMessage()));
        }
    }

    /**
     * Lists a structure's deleted equipment between two instants; Spring parses both as ISO-8601
     * date-times with offset before the method runs, and a badly formatted value fails binding.
     */
    @GetMapping("/deleted")
    public ResponseEntity<?> findAllDeletedEquipementsByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // GET form: passes null column filters.
        return findAllDeletedEquipementsByCreateDateBetweenInternal(
                structureId,
                startDate,
                endDate,
                page,
                size,
                sortBy,
                isAscending,
                filter,
                null);
    }

    /**
     * POST form; its body type is ColumnFilterRequest, not the EquipementFilterRequest used by the
     * other searches.
     */
    @PostMapping("/deleted")
    public ResponseEntity<?> findAllDeletedEquipementsByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // Null when no body is sent.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllDeletedEquipementsByCreateDateBetweenInternal(
                structureId,
                startDate,
                endDate,
                page,
                size,
                sortBy,
                isAscending,
                filter,
                columnFilters);
    }

    /**
     * Shared deleted-items listing; its sorting differs from the other searches because it does
     * not use buildEquipementSort.
     */
    private ResponseEntity<?> findAllDeletedEquipementsByCreateDateBetweenInternal(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Default order puts the latest deletion first, using the snake_case property
            // delete_at.
            Sort sort = Sort.by(Sort.Direction.DESC, "delete_at");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The requested name goes through Utils.camelToSnakeCase and the result is used as
                // the sort property; the alias mapping and character check of
                // resolveEquipementSortProperty do not apply on this route.
                String camelCaseSortBy = Utils.camelToSnakeCase(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                // As elsewhere, only isAscending equal to true gives ascending order; null or
                // false gives descending.
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // startDate comes first in this call, then endDate, then structureId, the pageable and
            // the filters.
            Page<Equipement> equipements = equipementService.findAllDeletedEquipementsByCreateDateBetween(
                    startDate, endDate, structureId, pageable, filter, columnFilters);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            // Both error clauses of this handler print the stack trace before answering.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements supprimés: " + e.getMessage()));
        }
    }

    /**
     * Returns one equipment for the mouvement view of a structure; both ids must be non-blank.
     */
    @GetMapping("/{id}/mouvement")
    public ResponseEntity<?> findEquipementByIdMouvement(
            @PathVariable String id,
            @RequestParam String structureId) {
        try {
            // A path variable is never absent, so this only rejects an id made of whitespace.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The lookup takes both ids; an empty Optional leads to 404 with both of them in the
            // message.
            Optional<Equipement> equipementOpt = equipementService.findEquipementByIdMouvement(id, structureId);
            if (equipementOpt.isPresent()) {
                return ResponseEntity.ok(equipementOpt.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND,
                            "Équipement introuvable avec l'identifiant: " + id + " pour la structure: " + structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'équipement pour mouvement: " + e.getMessage()));
        }
    }

    /**
     * Looks up an equipment by its id within a given structure and answers 404 when the service
     * finds none.
     */
    @GetMapping("/{id}/structure/{structureId}")

    public ResponseEntity<?> findByIdAndStructureId(
            @PathVariable String id,
            @PathVariable String structureId) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Both ids are passed to the service together; validation above guarantees neither is
            // blank.
            Optional<Equipement> equipementOpt = equipementService.findByIdAndStructureId(id, structureId);
            if (equipementOpt.isPresent()) {
                return ResponseEntity.ok(equipementOpt.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND,
                            "Équipement introuvable avec l'identifiant: " + id + " pour la structure: " + structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'équipement: " + e.getMessage()));
        }
    }

    /**
     * Inserts an equipment into the structure named in its body after checking
     * MAGASIN_LIER_STRUCTURES on that destination structure.
     */
    @PostMapping("/other-structure")
    public ResponseEntity<?> insertEquipementInOtherStructure(@RequestBody Equipement equipement) {
        try {
            if (equipement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations de l'équipement sont requises"));
            }

            // The destination structure must be present before the permission check, which is run
            // against it.
            if (equipement.getStructureId() == null || equipement.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure de destination est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(equipement.getStructureId(),
                    RoleKey.MAGASIN_LIER_STRUCTURES);
            // Answers 201 with the entity from insertEquipementInOtherStructure; custom prices are
            // not handled on this route.
            Equipement createdEquipement = equipementService.insertEquipementInOtherStructure(equipement);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdEquipement);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion de l'équipement dans l'autre structure: " + e.getMessage()));
        }
    }

    /**
     * Import route: the same validation, authorization and type default as createEquipement, but
     * the record is saved through insertProduit.
     */
    @PostMapping("/import")
    public ResponseEntity<?> insertProduit(
            @RequestBody Equipement equipement,
            @RequestParam(required = true) String employerId) {
        try {
            if (equipement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            if (employerId == null || employerId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'employé est obligatoire pour créer un produit"));
            }
            // The resolved id replaces the one sent, both for the check and for insertProduit.
            employerId = apiAuthorizationService.resolveUserId(employerId);
            apiAuthorizationService.requirePermissionIfAuthenticated(employerId, equipement.getStructureId(),
                    RoleKey.MAGASIN_AJOUT_PRODUIT.getName());
            // Définir le type par défaut si non spécifié
            if (equipement.getEquipementType() == null) {
                equipement.setEquipementType(EquipementType.PRODUIT);
            }

            Equipement createdEquipement = equipementService.insertProduit(equipement, employerId);

            // Runs after insertProduit so the saved id exists; the price list comes from the
            // request body.
            persistAndReloadCustomPrises(createdEquipement, equipement.getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(createdEquipement);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException has its own status here; every other exception,
            // including DataIntegrityViolationException and MultiStructureException, reaches the
            // catch-all and becomes 500.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion du produit: " + e.getMessage()));
        }
    }

    /**
     * Creates a SERVICE-type equipment; employerId is optional on this route, unlike on the
     * product routes.
     */
    @PostMapping("/service")
    public ResponseEntity<?> createService(
            @RequestBody Equipement equipement,
            @RequestParam(required = false) String employerId) {
        try {
            if (equipement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // Forcer le type à SERVICE
            equipement.setEquipementType(EquipementType.SERVICE);
            // The type is forced before the check, so this route always produces a SERVICE;
            // authorization uses SERVICE_AJOUT on the structure given in the body.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(equipement.getStructureId(),
                    RoleKey.SERVICE_AJOUT);

            // A missing employerId is sent as an empty string, so createService never receives
            // null; the id does not go through resolveUserId on this route.
            Equipement createdService = equipementService.createService(equipement, employerId != null ? employerId : "");

            persistAndReloadCustomPrises(createdService, equipement.getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(createdService);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (DataIntegrityViolationException e) {
            // Any integrity violation is reported with the fixed duplicate-name message and status
            // 500.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "UN SERVICE AVEC CE NOM EXISTE DEJAS"));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du service: " + e.getMessage()));
        }
    }

    /**
     * Creates a forfait from a CreateForfaitRequest, which carries the forfait itself and the list
     * of equipements attached to it.
     */
    @PostMapping("/forfait")
    public ResponseEntity<?> createForfait(
            @RequestBody CreateForfaitRequest request,
            @RequestParam("employerId") String employerId) {
        try {
            if (request == null || request.getForfait() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // isBlank also rejects whitespace-only ids, which the isEmpty checks of the product
            // routes let through.
            if (employerId == null || employerId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "employerId est requis"));
            }

            // Type forced to FORFAITS on the request object before authorization and saving.
            request.getForfait().setEquipementType(EquipementType.FORFAITS);
            // FORFAIT_AJOUT is checked against the structure id carried by the forfait in the
            // body.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(request.getForfait().getStructureId(),
                    RoleKey.FORFAIT_AJOUT);
            // A missing list becomes an empty ArrayList, so the service never receives null here;
            // employerId is passed as sent.
            Equipement createdForfait = equipementService.createForfait(
                    request.getForfait(),
                    request.getEquipements() != null ? request.getEquipements() : new ArrayList<>(),
                    employerId);

            persistAndReloadCustomPrises(createdForfait, request.getForfait().getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(createdForfait);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du forfait: " + e.getMessage()));
        }
    }

    /**
     * Updates a forfait; the path id must equal the id inside the body before anything else runs.
     */
    @PutMapping("/forfait/{id}")
    public ResponseEntity<?> updateForfait(
            @PathVariable String id,
            @RequestBody CreateForfaitRequest request,
            @RequestParam("employerId") String employerId) {
        try {
            if (request == null || request.getForfait() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // id is a path variable and so never null; a body whose forfait has no id fails the
            // comparison and gets 400.
            if (!id.equals(request.getForfait().getId())) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant du path ne correspond pas à l'identifiant du forfait"));
            }

            request.getForfait().setEquipementType(EquipementType.FORFAITS);
            // The stored record's structure is preferred; only when no record exists does the
            // body's structureId decide which structure the FORFAIT_MODIFIER check uses.
            String structureId = equipementService.getEquipementById(id).map(Equipement::getStructureId)
                    .orElse(request.getForfait().getStructureId());
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FORFAIT_MODIFIER);
            // Same empty-list fallback as on creation; an EntityNotFoundException from the service
            // becomes 404.
            Equipement updatedForfait = equipementService.updateForfait(
                    request.getForfait(),
                    request.getEquipements() != null ? request.getEquipements() : new ArrayList<>(),
                    employerId);

            persistAndReloadCustomPrises(updatedForfait, request.getForfait().getCustomPrises());
            return ResponseEntity.ok(updatedForfait);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du forfait: " + e.getMessage()));
        }
    }

    /**
     * Creates a plat from the same CreateForfaitRequest shape: the forfait field holds the plat
     * and equipements holds the attached list.
     */
    @PostMapping("/plat")
    public ResponseEntity<?> createPlat(
            @RequestBody CreateForfaitRequest request,
            @RequestParam("employerId") String employerId) {
        try {
            if (request == null || request.getForfait() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (employerId == null || employerId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "employerId est requis"));
            }

            Equipement plat = request.getForfait();
            // The structure id is required because RESTO_PLATS_AJOUT is checked against it; the
            // type is left as sent on this route.
            if (plat.getStructureId() == null || plat.getStructureId().isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(plat.getStructureId(),
                    RoleKey.RESTO_PLATS_AJOUT);
            // A missing list is replaced by an empty one, as for forfaits.
            Equipement createdPlat = equipementService.createPlat(
                    plat,
                    request.getEquipements() != null ? request.getEquipements() : new ArrayList<>(),
                    employerId);

            persistAndReloadCustomPrises(createdPlat, plat.getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(createdPlat);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du plat: " + e.getMessage()));
        }
    }

    /**
     * Updates a plat: the path id is forced onto the body, then the structure for the
     * RESTO_PLATS_MODIFIER check comes from the stored record, or from the body when none is
     * stored.
     */
    @PutMapping("/plat/{id}")
    public ResponseEntity<?> updatePlat(
            @PathVariable String id,
            @RequestBody CreateForfaitRequest request,
            @RequestParam("employerId") String employerId) {
        try {
            if (request == null || request.getForfait() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            Equipement plat = request.getForfait();
            plat.setId(id);
            // orElse(null) keeps a missing record distinguishable, so the next check can fall back
            // to the body.
            String structureId = equipementService.getEquipementById(id).map(Equipement::getStructureId).orElse(null);
            if (structureId == null || structureId.isBlank()) {
                structureId = plat.getStructureId();
            }
            // Still blank only when neither the stored record nor the body provides a structure,
            // for example an unknown id sent without structureId; that gives 400.
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.RESTO_PLATS_MODIFIER);
            // Receives the plat with the path id already set and a non-null equipements list.
            Equipement updatedPlat = equipementService.updatePlat(
                    plat,
                    request.getEquipements() != null ? request.getEquipements() : new ArrayList<>(),
                    employerId);

            persistAndReloadCustomPrises(updatedPlat, plat.getCustomPrises());
            return ResponseEntity.ok(updatedPlat);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du plat: " + e.getMessage()));
        }
    }

    /**
     * Creates a boisson: body, employerId and structure id must all be present before
     * RESTO_BOISSONS_AJOUT is checked on that structure; the type is left as sent.
     */
    @PostMapping("/boisson")
    public ResponseEntity<?> createBoisson(
            @RequestBody Equipement boisson,
            @RequestParam("employerId") String employerId) {
        try {
            if (boisson == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (employerId == null || employerId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "employerId est requis"));
            }
            if (boisson.getStructureId() == null || boisson.getStructureId().isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(boisson.getStructureId(),
                    RoleKey.RESTO_BOISSONS_AJOUT);
            // The saved entity returned here is what the custom prices are attached to and what
            // the 201 body carries.
            Equipement created = equipementService.createBoisson(boisson, employerId);
            persistAndReloadCustomPrises(created, boisson.getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création de la boisson: " + e.getMessage()));
        }
    }

    /**
     * Updates a boisson, using the same stored-then-body fallback for the structure checked
     * against RESTO_BOISSONS_MODIFIER.
     */
    @PutMapping("/boisson/{id}")
    public ResponseEntity<?> updateBoisson(
            @PathVariable String id,
            @RequestBody Equipement boisson,
            @RequestParam("employerId") String employerId) {
        try {
            if (boisson == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (employerId == null || employerId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "employerId est requis"));
            }
            // The path id overrides the body's id before the lookup and the update.
            boisson.setId(id);
            String structureId = equipementService.getEquipementById(id).map(Equipement::getStructureId).orElse(null);
            if (structureId == null || structureId.isBlank()) {
                structureId = boisson.getStructureId();
            }
            // 400 only when neither the stored record nor the body supplies a structure.
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.RESTO_BOISSONS_MODIFIER);
            Equipement updated = equipementService.updateBoisson(boisson, employerId);
            persistAndReloadCustomPrises(updated, boisson.getCustomPrises());
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de la boisson: " + e.getMessage()));
        }
    }

    /**
     * Creates a cocktail from a CreateCocktailRequest, which carries the cocktail plus shots and
     * equipements lists.
     */
    @PostMapping("/cocktail")
    public ResponseEntity<?> createCocktail(
            @RequestBody CreateCocktailRequest request,
            @RequestParam("employerId") String employerId) {
        try {
            if (request == null || request.getCocktail() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (employerId == null || employerId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "employerId est requis"));
            }
            Equipement cocktail = request.getCocktail();
            // Type forced to COCKTAIL on the request object before the structure check and the
            // save.
            cocktail.setEquipementType(EquipementType.COCKTAIL);
            if (cocktail.getStructureId() == null || cocktail.getStructureId().isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // RESTO_COCKTAILS_AJOUT is checked against the structure named in the body.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(cocktail.getStructureId(),
                    RoleKey.RESTO_COCKTAILS_AJOUT);
            // Shots and equipements are passed as received, without the empty-list fallback used
            // for forfaits and plats, so either may reach the service as null.
            Equipement created = equipementService.createCocktail(
                    cocktail,
                    request.getShots(),
                    request.getEquipements(),
                    employerId);
            persistAndReloadCustomPrises(created, cocktail.getCustomPrises());
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du cocktail: " + e.getMessage()));
        }
    }

    /**
     * Updates a cocktail: it forces the path id and the COCKTAIL type, resolves the structure from
     * the stored record or the body, checks RESTO_COCKTAILS_MODIFIER, then saves and stores custom
     * prices.
     */
    @PutMapping("/cocktail/{id}")
    public ResponseEntity<?> updateCocktail(
            @PathVariable String id,
            @RequestBody CreateCocktailRequest request,
            @RequestParam("employerId") String employerId) {
        try {
            if (request == null || request.getCocktail() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (employerId == null || employerId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "employerId est requis"));
            }
            Equipement cocktail = request.getCocktail();
            cocktail.setId(id);
            cocktail.setEquipementType(EquipementType.COCKTAIL);
            // The stored structure wins; the body's value is used only when no stored record has
            // one.
            String structureId = equipementService.getEquipementById(id).map(Equipement::getStructureId).orElse(null);
            if (structureId == null || structureId.isBlank()) {
                structureId = cocktail.getStructureId();
            }
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.RESTO_COCKTAILS_MODIFIER);
            // As on creation, shots and equipements are forwarded exactly as the request holds
            // them.
            Equipement updated = equipementService.updateCocktail(
                    cocktail,
                    request.getShots(),
                    request.getEquipements(),
                    employerId);
            persistAndReloadCustomPrises(updated, cocktail.getCustomPrises());
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du cocktail: " + e.getMessage()));
        }
    }

    /**
     * Applies a batch of approvisionnement details for an employer; every detail's equipment is
     * permission-checked before the update starts.
     */
    @PutMapping("/approvisionnement")
    public ResponseEntity<?> updateEquipementByIdApprov(
            @RequestBody List<HistoriqueApprovDetails> details,
            @RequestParam(required = true) String employerId) {
        try {
            // An empty list is refused as well as a null one, so the service always gets at least
            // one detail.
            if (details == null || details.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La liste des détails d'approvisionnement est requise"));
            }

            if (employerId == null || employerId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'employé est obligatoire pour créer les mouvements de stock"));
            }

            // Checks MAGASIN_RESTOCKAGE on each detail's stored structure; a detail whose
            // equipment id is unknown is skipped by ifPresent and left to the service. All checks
            // finish before updateEquipementByIdApprov, so a check that throws stops the batch
            // before this controller writes anything.
            for (HistoriqueApprovDetails detail : details) {
                equipementService.getEquipementById(detail.getEquipementId()).ifPresent(eq -> apiAuthorizationService
                        .requirePermissionOnStructureIfAuthenticated(eq.getStructureId(), RoleKey.MAGASIN_RESTOCKAGE));
            }
            // One service call covers the whole list; employerId is passed as sent.
            equipementService.updateEquipementByIdApprov(details, employerId);
            // Map.of builds an immutable map with success and message keys, which Spring
            // serializes as a small JSON object.
            return ResponseEntity.ok().body(Map.of("success", true, "message", "Équipements mis à jour avec succès"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour des équipements: " + e.getMessage()));
        }
    }

    /**
     * Updates the equipment that a structure holds for a given source id; the path values
     * overwrite the body's structureId and sourceId before saving.
     */
    @PutMapping("/structure/{structureId}/source/{sourceId}")
    public ResponseEntity<?> updateEquipementByStructureIdAndSourceId(
            @PathVariable String structureId,
            @PathVariable String sourceId,
            @RequestBody Equipement equipement) {
        try {
            if (equipement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (sourceId == null || sourceId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant source est requis"));
            }

            // Set before the permission check and the service call, so both see the path values
            // whatever the body contained.
            equipement.setStructureId(structureId);
            equipement.setSourceId(sourceId);

            // Passes two role keys to the varargs check; how they are combined is decided inside
            // ApiAuthorizationService.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_MODIFIER_PRODUIT, RoleKey.MAGASIN_LIER_STRUCTURES);
            // The service finds the target through the structureId and sourceId just set; an
            // EntityNotFoundException becomes 404.
            Equipement updatedEquipement = equipementService.updateEquipementByStructureIdAndSourceId(equipement);
            return ResponseEntity.ok(updatedEquipement);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de l'équipement: " + e.getMessage()));
        }
    }

    /**
     * Runs a stock regression for a whole structure after checking MAGASIN_REGRESSION_STOCK;
     * forceFull is false unless the query says true.
     */
    @PostMapping("/regressement")

    public ResponseEntity<?> regressementDeStock(
            @RequestParam String structureId,
            @RequestParam(required = false, defaultValue = "false") boolean forceFull) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_REGRESSION_STOCK);
            // forceFull is forwarded unchanged; what a full regression changes is decided by the
            // service.
            equipementService.regressementDeStock(structureId, forceFull);
            return ResponseEntity.ok().body(Map.of("success", true, "message", "Régression de stock effectuée avec succès"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la régression de stock: " + e.getMessage()));
        }
    }

    /**
     * Resets stock to zero for selected equipment ids in a structure; the ids come from the
     * ResetStockRequest body.
     */
    @PostMapping("/reset-stock-by-equipementsIds")
    public ResponseEntity<?> resetStockByEquipements(
            @RequestParam String structureId,
            @RequestParam String employerId,
            @RequestBody ResetStockRequest request) {
        // Read before the try block, so the catch clauses below do not cover this call.
        List<String> equipementIds = request.equipementIds();
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (employerId == null || employerId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'employé est requis"));
            }

            // An empty list is refused, so the service always receives at least one id.
            if (equipementIds == null || equipementIds.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La liste des identifiants d'équipements est requise"));
            }
            // actorId, the resolved id, is used for the MAGASIN_RESET_STOCK check, while
            // employerId keeps the value that was sent.
            String actorId = apiAuthorizationService.resolveUserId(employerId);
            apiAuthorizationService.requirePermissionIfAuthenticated(actorId, structureId,
                    RoleKey.MAGASIN_RESET_STOCK.getName());

            // The service call receives employerId as sent, not actorId.
            equipementService.resetStockByEquipementIds(structureId, employerId, equipementIds);
            return ResponseEntity.ok()
                    .body(Map.of("success", true, "message",
                            "Stock remis à zéro pour les équipements sélectionnés avec succès"));
        } catch (MultiStructureException e) {
            // This handler turns MultiStructureException into a response, using the status the
            // exception carries both for the HTTP status and for the error body; its clause comes
            // first, so it is matched before IllegalArgumentException.
            return ResponseEntity.status(e.getStatus())
                    .body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la remise à zéro du stock: " + e.getMessage()));
        }
    }

    /**
     * Resets the whole stock of a structure to zero, with the same resolve-then-check sequence as
     * the selective reset.
     */
    @PostMapping("/reset-stock")
    public ResponseEntity<?> resetStock(
            @RequestParam String structureId,
            @RequestParam String employerId) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (employerId == null || employerId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'employé est requis"));
            }
            String actorId = apiAuthorizationService.resolveUserId(employerId);
            apiAuthorizationService.requirePermissionIfAuthenticated(actorId, structureId,
                    RoleKey.MAGASIN_RESET_STOCK.getName());

            // As in the selective reset, the service gets employerId as sent while the check used
            // actorId.
            equipementService.resetStock(structureId, employerId);
            return ResponseEntity.ok()
                    .body(Map.of("success", true, "message", "Stock remis à zéro avec succès"));
        } catch (MultiStructureException e) {
            // Same mapping as the selective reset: the exception's own status is used instead of
            // rethrowing.
            return ResponseEntity.status(e.getStatus())
                    .body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la remise à zéro du stock: " + e.getMessage()));
        }
    }

    /**
     * Removes duplicate equipment in a structure after a MAGASIN_NETTOYER_DOUBLONS check and
     * reports how many records were deleted.
     */
    @PostMapping("/clean-duplicates")
    public ResponseEntity<?> cleanDuplicateEquipements(@RequestParam String structureId) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_NETTOYER_DOUBLONS);
            int deletedCount = equipementService.cleanDuplicateEquipements(structureId);
            // Builds the response with an anonymous HashMap subclass whose initializer block fills
            // it; deletedCount is effectively final, which is what lets the block read it. The
            // JSON body holds message and deletedCount.
            return ResponseEntity.ok(new HashMap<String, Object>() {
                {
                    put("message", "Nettoyage des doublons terminé avec succès");
                    put("deletedCount", deletedCount);
                }
            });
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du nettoyage des doublons: " + e.getMessage()));
        }
    }

    /**
     * Deletes every equipment of a structure after resolving the employer and checking
     * MAGASIN_SUPPRIMER_TOUS_PRODUITS on that structure.
     */
    @DeleteMapping("/structure/{structureId}")
    public ResponseEntity<?> deleteAllEquipement(@PathVariable String structureId, @RequestParam String employerId) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (employerId == null || employerId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'employé est requis"));
            }
            employerId = apiAuthorizationService.resolveUserId(employerId);
            apiAuthorizationService.requirePermissionIfAuthenticated(employerId, structureId,
                    RoleKey.MAGASIN_SUPPRIMER_TOUS_PRODUITS.getName());

            // The resolved employer id goes to the service, which returns the number of removed
            // records.
            int deletedCount = equipementService.deleteAllEquipement(structureId, employerId);
            // Map.of rejects null values, but deletedCount is a primitive int boxed here, so the
            // map can always be built; the body has success, message and deletedCount.
            return ResponseEntity.ok()
                    .body(Map.of("success", true, "message", "Tous les équipements ont été supprimés avec succès",
                            "deletedCount", deletedCount));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression de tous les équipements: " + e.getMessage()));
        }
    }

    /**
     * Passes the listed equipment ids to blockForOperation and returns the entities it gives back.
     */
    @PostMapping("/block")
    public ResponseEntity<?> blockForOperation(
            @RequestBody List<String> equipementIds) {
        try {
            // A null or empty list is rejected with 400 before the service is called.
            if (equipementIds == null || equipementIds.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La liste des identifiants d'équipements est requise"));
            }

            List<Equipement> equipements = equipementService.blockForOperation(equipementIds);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du blocage des équipements: " + e.getMessage()));
        }
    }

    /**
     * Looks up equipment from a list of ids; this mapping accepts only application/json bodies.
     */
    @PostMapping(value = "/find-by-ids", consumes = "application/json")
    public ResponseEntity<?> findByListId(
            @RequestBody FindByIdsRequest request,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String filter) {
        try {
            // A missing request, a missing list and an empty list all get the same 400.
            if (request == null || request.getIds() == null || request.getIds().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des identifiants est requise"));
            }

            // page and size go to the service as plain ints with no PageRequest built here, so any
            // bounds check on them happens inside findByListId.
            Page<Equipement> equipements = equipementService.findByListId(request.getIds(), page, size, filter);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des équipements par liste d'IDs: " + e.getMessage()));
        }
    }

    /**
     * Sale listing: returns a plain List rather than a Page, with paging, sorting and filters
     * applied by findAllEquipementsVente.
     */
    @GetMapping("/vente")
    public ResponseEntity<?> findAllEquipementsVente(
            @RequestParam String structureId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String categoryId,
            @RequestParam(required = false) String codeBar) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // sortBy and isAscending go to the service raw, with isAscending last;
            // buildEquipementSort and its alias mapping are not used on this route.
            List<Equipement> equipements = equipementService.findAllEquipementsVente(
                    structureId, userId, page, size, sortBy, filter, categoryId, codeBar, isAscending);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements pour la vente: " + e.getMessage()));
        }
    }

    /**
     * Barcode lookup for sale within a structure; userId and codeBar are optional and may reach
     * the service as null.
     */
    @GetMapping("/vente/code-bar")
    public ResponseEntity<?> findAllEquipementsVenteCodeBar(
            @RequestParam String structureId,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) String codeBar) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The service returns a list, possibly empty, which is sent as is with 200.
            List<Equipement> equipements = equipementService.findAllEquipementsVenteCodeBar(
                    structureId, userId, codeBar);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements pour la vente: " + e.getMessage()));
        }
    }

    /**
     * Barcode lookup on the resto side; codeBar is optional and passed on as received.
     */
    @GetMapping("/resto/code-bar")
    public ResponseEntity<?> findAllEquipementsRestoCodeBar(
            @RequestParam String structureId,
            @RequestParam(required = false) String codeBar) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            List<Equipement> equipements = equipementService.findAllEquipementsRestoCodeBar(structureId, codeBar);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements pour la restauration: " + e.getMessage()));
        }
    }

    /**
     * Fetches the equipment a structure holds for a source id; when none exists, the 404 message
     * names both ids.
     */
    @GetMapping("/structure/{structureId}/source/{sourceId}")
    public ResponseEntity<?> findEquipementByStructureIdAndSourceId(
            @PathVariable String structureId,
            @PathVariable String sourceId) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (sourceId == null || sourceId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant source est requis"));
            }

            // Both ids are known to be non-blank at this point.
            Optional<Equipement> equipementOpt = equipementService.findEquipementByStructureIdAndSourceId(structureId,
                    sourceId);
            if (equipementOpt.isPresent()) {
                return ResponseEntity.ok(equipementOpt.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Équipement introuvable avec structureId: "
                            + structureId + " et sourceId: " + sourceId));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'équipement: " + e.getMessage()));
        }
    }

    /**
     * Récupère une page d'équipements liés à l'équipement donné dans la structure.
     */
    @GetMapping("/{equipementId}/liaisons")
    public ResponseEntity<?> findAllEquipementsLiason(
            @PathVariable String equipementId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String categoryId) {
        try {
            // The structure id is checked before the equipment id, so a request with both blank
            // reports the structure first.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (equipementId == null || equipementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // Paging and sorting values go to the service raw, as on the sale listing, and a Page
            // comes back.
            Page<Equipement> equipements = equipementService.findAllEquipementsLiason(
                    structureId, equipementId, page, size, sortBy, filter, categoryId, isAscending);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements liés: " + e.getMessage()));
        }
    }

    /**
     * Lie un équipement source à un équipement cible dans la structure cible.
     *
     * @param request Informations pour la liaison
     * @return Équipement lié
     */
    @PostMapping("/link")
    public ResponseEntity<?> linkEquipements(@RequestBody LinkEquipementsRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // All three ids must be non-blank, checked in source, target, structure order, each
            // with its own message.
            if (request.getSourceEquipementId() == null || request.getSourceEquipementId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement source est requis"));
            }

            if (request.getTargetEquipementId() == null || request.getTargetEquipementId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement cible est requis"));
            }

            if (request.getTargetStructureId() == null || request.getTargetStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure cible est requis"));
            }

            // MAGASIN_LIER_STRUCTURES is checked against the target structure given in the
            // request.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(request.getTargetStructureId(),
                    RoleKey.MAGASIN_LIER_STRUCTURES);
            // Returns the linked equipment produced by the service; an EntityNotFoundException
            // from it becomes 404.
            Equipement linkedEquipement = equipementService.linkEquipements(
                    request.getSourceEquipementId(),
                    request.getTargetEquipementId(),
                    request.getTargetStructureId());
            return ResponseEntity.ok(linkedEquipement);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la liaison des équipements: " + e.getMessage()));
        }
    }

    /**
     * Pages the equipment of a fournisseur given in the path, for a structure and user given as
     * query parameters.
     */
    @GetMapping("/fournisseur/{fournisseurId}")
    public ResponseEntity<?> findAllEquipementsWithFournisseurId(
            @RequestParam String structureId,
            @RequestParam String userId,
            @PathVariable String fournisseurId,
            @RequestParam(required = false) String filter,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Sort sort = Sort.by(Sort.Direction.ASC, "name");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = buildEquipementSort(sortBy, isAscending);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // structureId, fournisseurId, userId and filter are passed in that order, followed by
            // the pageable.
            Page<Equipement> equipements = equipementService.findAllEquipementsWithFournisseurId(
                    structureId, fournisseurId, userId, filter, pageable);
            return ResponseEntity.ok(equipements);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des équipements: " + e.getMessage()));
        }
    }

    /**
     * Maps a client sort name to the property used in Sort. Several camelCase and snake_case
     * aliases map to one snake_case name; any other value passes through when it holds only
     * letters, digits and underscores, and otherwise falls back to "name". Null or blank input
     * also gives "name".
     */
    private static String resolveEquipementSortProperty(String sortBy) {
        if (sortBy == null || sortBy.isBlank()) {
            return "name";
        }
        // Trims first, so " codeBar " matches the codeBar alias and yields "code_bar".
        String p = sortBy.trim();
        return switch (p) {
            // "en_ligne", "enLigne", "availableOnWeb" and "available_on_web" all resolve to the
            // same property.
            case "en_ligne", "enLigne", "availableOnWeb", "available_on_web" -> "available_on_web";
            // prixEnLigne and prix_en_ligne also resolve to costum_prix rather than to a property
            // of their own.
            case "costumPrix", "costum_prix", "prixEnLigne", "prix_en_ligne" -> "costum_prix";
            case "qteRestante", "qte_restante" -> "qte_restante";
            case "codeBar", "code_bar" -> "code_bar";
            case "equipementType", "equipement_type" -> "equipement_type";
            case "createAt", "create_at" -> "create_at";
            case "updateAt", "update_at" -> "update_at";
            // Names without an alias come back unchanged, so "prixAchat" stays camelCase while
            // "qteRestante" becomes "qte_restante"; a value with any other character, such as
            // "name desc" or "a-b", becomes "name".
            default -> p.matches("[a-zA-Z0-9_]+") ? p : "name";
        };
    }

    /**
     * Builds the Sort used by most paged listings. A blank sortBy gives name ascending whatever
     * isAscending says; otherwise the resolved property is sorted ascending only when isAscending
     * is Boolean.TRUE.
     */
    private static Sort buildEquipementSort(String sortBy, Boolean isAscending) {
        if (sortBy == null || sortBy.isBlank()) {
            return Sort.by(Sort.Direction.ASC, "name");
        }
        // Boolean.TRUE.equals handles a null isAscending without unboxing and treats it as
        // descending; for example sortBy=qteRestante with no isAscending gives qte_restante
        // descending.
        Sort.Direction direction = Boolean.TRUE.equals(isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
        return Sort.by(direction, resolveEquipementSortProperty(sortBy));
    }

    /**
     * Enregistre les prix personnalisés demandés puis recharge ceux persistés.
     */
    private void persistAndReloadCustomPrises(Equipement saved, List<CustomPrise> requested) {
        // Without a saved id there is nothing to attach prices to, so the requested list is
        // dropped and the entity is left untouched.
        if (saved == null || saved.getId() == null || saved.getId().isBlank()) {
            return;
        }
        // The requested list is put on the saved entity because saveOrUpdateCustomPrise takes the
        // whole equipment, not the list alone.
        saved.setCustomPrises(requested);
        // Runs only after the equipment has been saved, since the prices are tied to its id.
        customPriseService.saveOrUpdateCustomPrise(saved);
        // Replaces the request's list with what the store now holds for this id, so the response
        // shows the saved prices rather than the client's input.
        saved.setCustomPrises(customPriseService.getAllCustomPrisesByEquipementId(saved.getId()));
    }
}
