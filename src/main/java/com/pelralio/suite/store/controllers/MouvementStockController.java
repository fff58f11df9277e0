/*
 * Exposes stock movements over HTTP under /api/mouvement-stock: paged and single lookups,
 * inventory statistics, and write endpoints for sales, invoice deletion, destocking, damage,
 * restocking, transfers, returns, expiry, product creation, regression and rebon. Each handler
 * checks its inputs and answers 400 with a ReponseError on the first one that is missing, then
 * asks ApiAuthorizationService for a permission, then delegates to MouvementStockService and wraps
 * the result. Most write endpoints first replace the request's employer id with the value from
 * resolveUserId. Failures map to 400, 404 or 500 per handler, and some handlers rethrow
 * MultiStructureException unchanged.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.dto.CreationProduitRequest;
import com.pelralio.suite.store.dto.DeleteFactureRequest;
import com.pelralio.suite.store.dto.DestockageRequest;
import com.pelralio.suite.store.dto.FindByRaisonTypeListRequest;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.dto.RebonRequest;
import com.pelralio.suite.store.dto.RestockageRequest;
import com.pelralio.suite.store.dto.TransfertRequest;
import com.pelralio.suite.store.dto.VenteRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.MultiStructureException;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mouvement-stock")
@CrossOrigin(origins = "*")
public class MouvementStockController {

    /**
     * Runs every query and stock change. The controller only checks inputs and turns the service's
     * results and exceptions into HTTP responses.
     */
    private final MouvementStockService mouvementStockService;
    private final EquipementService equipementService;
    /**
     * Provides the permission checks and the employer id resolution. In each handler it is called
     * after the handler's own input checks and before mouvementStockService.
     */
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Constructor injection lets the three fields be final, so they are set once when Spring
     * builds the controller and cannot be replaced afterwards.
     */
    @Autowired
    public MouvementStockController(MouvementStockService mouvementStockService, EquipementService equipementService,
            ApiAuthorizationService apiAuthorizationService) {
        this.mouvementStockService = mouvementStockService;
        this.equipementService = equipementService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Returns one page of movements for a structure. page defaults to 0 and size to 20, so a call
     * carrying only structureId asks the service for page 0 with 20 entries. sortBy, isAscending,
     * startDate and endDate are optional and reach the service as null when absent.
     */
    @GetMapping
    public ResponseEntity<?> findMouvementStockByStructureId(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        // The permission check also runs inside this try, so an IllegalArgumentException it raises
        // is answered with 400 like one from the service.
        try {
            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                // structureId is a required @RequestParam, so Spring rejects a request that lacks
                // it before this method runs. This branch handles a parameter sent with an empty
                // value, such as structureId= with nothing after it.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Runs only after the input checks, so a malformed request gets its 400 without the
            // authorization service being consulted. MAGASIN_VIEW is the key used by all of the
            // read endpoints in this controller.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // Arguments go structure first, then paging, sorting and the date window. The other
            // paged lookups put the movement type before structureId, so check the order when
            // editing any of these calls.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByStructureId(structureId,
                    page, size, sortBy, isAscending, startDate, endDate);

            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            // The exception's own message is copied unchanged into the ReponseError, so the client
            // sees whatever text the authorization or service layer gave it.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            // Rethrown as it is, so it leaves the controller instead of being turned into a
            // response by the generic clause below.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes 500, with the exception message appended to a fixed French
            // prefix. An exception with a null message yields the text null after the colon,
            // because string concatenation renders null that way.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Looks up one movement within one structure. Both the path id and the structureId query
     * parameter go to the service, which returns an Optional that this handler turns into 200 or
     * 404.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findMouvementStockById(@PathVariable String id, @RequestParam String structureId) {
        try {
            // Vérifier si l'ID du mouvement de stock est fourni
            if (id == null || id.isEmpty()) {
                // The id is checked before structureId, so a request missing both gets the
                // movement id error first.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant du mouvement de stock est requis"));
            }

            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Even a single read by id needs MAGASIN_VIEW on the structure given in the query.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            Optional<MouvementStock> mouvementStock = mouvementStockService.findMouvementStockById(id, structureId);

            // An empty Optional is the only not-found path here. The 404 message ends with the
            // requested id, so a lookup of abc ends with "identifiant: abc".
            if (mouvementStock.isPresent()) {
                return ResponseEntity.status(HttpStatus.OK).body(mouvementStock.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Mouvement de stock introuvable avec l'identifiant: " + id));
            }
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche du mouvement de stock: " + e.getMessage()));
        }
    }

    /**
     * Despite the path, this returns at most one movement. The service gives back an Optional, so
     * the body is either a single MouvementStock or a 404 error, never a list.
     */
    @GetMapping("/equipement/{equipementId}")
    public ResponseEntity<?> findMouvementStockByEquipementId(
            @PathVariable String equipementId,
            @RequestParam String structureId) {
        try {
            // Vérifier si l'ID de l'équipement est fourni
            if (equipementId == null || equipementId.isEmpty()) {
                // The equipment id is checked first and the structure id second, so the first
                // missing value decides the error message.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // The equipment id comes before structureId here, the reverse of the paged lookups,
            // where structureId leads.
            Optional<MouvementStock> mouvementStock = mouvementStockService.findMouvementStockByEquipementId(equipementId,
                    structureId);

            if (mouvementStock.isPresent()) {
                return ResponseEntity.status(HttpStatus.OK).body(mouvementStock.get());
            } else {
                // Unlike the lookup by id, this 404 message names the equipment id and not a
                // movement id.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Aucun mouvement de stock trouvé pour l'équipement: " + equipementId));
            }
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche du mouvement de stock: " + e.getMessage()));
        }
    }

    /**
     * Pages movements with one reason type. Spring converts the query value to
     * MouvementStockRaisonType by constant name, and a value that names no constant fails binding
     * before this method runs.
     */
    @GetMapping("/by-raison-type")
    public ResponseEntity<?> findMouvementStockByMouvementRaisonType(
            @RequestParam String structureId,
            @RequestParam MouvementStockRaisonType mouvementRaisonType,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                // Checked before the reason type, so a request with an empty structureId reports
                // that error even when the type is missing too.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Vérifier si le type de raison du mouvement est fourni
            if (mouvementRaisonType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de raison du mouvement est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // The service takes the reason type first, then structureId, then the same paging,
            // sorting and date arguments as the structure-wide lookup.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementRaisonType(
                    mouvementRaisonType, structureId, page, size, sortBy, isAscending, startDate, endDate);

            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Uses POST so that the reason types, paging, free-text filter, dates and column filters
     * travel in the JSON body, while the four optional id lists stay query parameters. For
     * example, ?userIds=a&userIds=b binds a two-element list, and an absent parameter binds null.
     */
    @PostMapping("/by-raison-type-list")
    public ResponseEntity<?> findMouvementStockByMouvementRaisonTypeList(
            @RequestBody FindByRaisonTypeListRequest request,
            @RequestParam(required = false) List<String> userIds,
            @RequestParam(required = false) List<String> clientIds,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> equipementIds) {
        try {
            // Vérifier si le corps de la requête est fourni
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // Vérifier si l'ID de la structure est fourni
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                // The structure id is read from the body here, not from the query string as in the
                // GET lookups.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Vérifier si la liste des types de raison du mouvement est fournie
            if (request.getMouvementRaisonTypes() == null || request.getMouvementRaisonTypes().isEmpty()) {
                // An empty list is refused as well as a missing one, so the service always
                // receives at least one reason type.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La liste des types de raison du mouvement est requise"));
            }

            // The permission is checked against the body's structureId, the same value passed to
            // the service below.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(request.getStructureId(),
                    RoleKey.MAGASIN_VIEW);

            // Fourteen arguments go in by position: types, structure, paging, sort and filter come
            // from the body, then its dates, then the four query id lists, and the body's column
            // filters come last. Swapping two List<String> arguments would still compile, so keep
            // this order matched to the service signature.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementRaisonTypeList(
                    request.getMouvementRaisonTypes(), request.getStructureId(), request.getPage(), request.getSize(),
                    request.getSortBy(), request.getIsAscending(), request.getFilter(), request.getStartDate(),
                    request.getEndDate(), userIds, clientIds, categoryIds, equipementIds, request.getColumnFilters());

            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Works like the reason-type lookup but filters on MouvementStockType. The enum is bound the
     * same way, by constant name from the query string.
     */
    @GetMapping("/by-type")
    public ResponseEntity<?> findMouvementStockByMouvementType(
            @RequestParam String structureId,
            @RequestParam MouvementStockType mouvementType,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Vérifier si le type de mouvement est fourni
            if (mouvementType == null) {
                // The type is checked only after structureId passes, so the two error messages
                // never appear together.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de mouvement est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // The movement type leads, then structureId, paging, sort and dates, in the same order
            // as the reason-type call above.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementType(
                    mouvementType, structureId, page, size, sortBy, isAscending, startDate, endDate);

            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Filters on a movement type and a reason type at once. The checks run in the order
     * structureId, type, reason, so the first missing one decides which 400 message is returned.
     */
    @GetMapping("/by-type-and-raison")
    public ResponseEntity<?> findMouvementStockByMouvementTypeAndMouvementRaisonType(
            @RequestParam String structureId,
            @RequestParam MouvementStockType mouvementType,
            @RequestParam MouvementStockRaisonType mouvementRaisonType,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Vérifier si le type de mouvement est fourni
            if (mouvementType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de mouvement est requis"));
            }

            // Vérifier si le type de raison du mouvement est fourni
            if (mouvementRaisonType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de raison du mouvement est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // The type comes before the reason type in the service call, matching the order of the
            // method name.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementTypeAndMouvementRaisonType(
                    mouvementType, mouvementRaisonType, structureId, page, size, sortBy, isAscending, startDate,
                    endDate);

            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Builds paged inventory statistics for a structure over a time window. start and end are
     * required and parsed as ISO date-time text with an offset. filter, categoryIds,
     * departementIds and fourniseurIds are optional and reach the service as null when absent.
     */
    @GetMapping("/inventaire-stats")
    public ResponseEntity<?> findAllInventaireStats(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime start,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime end,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Both bounds must be present. Their order is not compared here: a start later than
            // end is passed on as it is.
            if (start == null || end == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // Calls the overload without column filters. The POST search endpoint below calls the
            // one that adds them as a twelfth argument.
            Page<InventaireStats> result = mouvementStockService.findAllInventaireStats(start, end, structureId, page,
                    size, sortBy, isAscending, filter, categoryIds, departementIds, fourniseurIds);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            // As in the structure-wide lookup, this exception is rethrown unchanged and is not
            // turned into a 500 here.
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des statistiques d'inventaire: " + e.getMessage()));
        }
    }

    /**
     * POST variant of the statistics endpoint. Column filters come in an optional JSON body while
     * every other input stays in the query string, so the same URL parameters mean the same thing
     * on both endpoints.
     */
    @PostMapping("/inventaire-stats/search")
    public ResponseEntity<?> findAllInventaireStatsSearch(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime start,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime end,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestBody(required = false) ColumnFilterRequest body) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Uses the same date check as the GET statistics endpoint, so both answer a missing
            // bound with the same message.
            if (start == null || end == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_VIEW);

            // The body is optional, so a request without one passes null for columnFilters instead
            // of calling getColumnFilters on a null body.
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            // Apart from the trailing column filters, the arguments are identical in order to the
            // GET statistics call, so the two endpoints differ only in that last input.
            Page<InventaireStats> result = mouvementStockService.findAllInventaireStats(start, end, structureId, page,
                    size, sortBy, isAscending, filter, categoryIds, departementIds, fourniseurIds, columnFilters);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des statistiques d'inventaire: " + e.getMessage()));
        }
    }

    // DELETE a mouvementStock by id
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteMouvementStock(@PathVariable String id, @RequestParam String structureId) {
        try {
            // Vérifier si l'ID du mouvement de stock est fourni
            if (id == null || id.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant du mouvement de stock est requis"));
            }

            // Vérifier si l'ID de la structure est fourni
            if (structureId == null || structureId.isEmpty()) {
                // The path id is checked before structureId, as in the lookup by id.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Deleting a movement needs MAGASIN_REGRESSION_STOCK and not a view key. It shares
            // this key with the regression endpoint.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_REGRESSION_STOCK);

            // The service call returns nothing. On success the 200 body is a fixed French
            // confirmation string, not the deleted entity.
            mouvementStockService.deleteMouvementStock(id, structureId);
            return ResponseEntity.status(HttpStatus.OK).body("Mouvement de stock supprimé avec succès");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException from the service becomes 404 with its message, so an id
            // unknown under this structure is reported as not found and not as a server error.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du mouvement de stock: " + e.getMessage()));
        }
    }

    /**
     * Ajoute du stock à un équipement.
     */
    @PostMapping
    public ResponseEntity<?> ajoutStock(@RequestBody MouvementStockRequest request) {
        try {
            // No field of the request is checked here. structureId goes to the permission check as
            // received, and the whole request object is handed to the service.
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // Adding stock is guarded by MAGASIN_RESTOCKAGE, the same key as the batch restock,
            // product return and rebon endpoints.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(request.getStructureId(),
                    RoleKey.MAGASIN_RESTOCKAGE);
            MouvementStock createdMouvementStock = mouvementStockService.ajoutStock(request);
            // A successful addition answers 201 Created with the new movement, while the batch
            // endpoints answer 200.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdMouvementStock);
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
                            "Erreur lors de l'ajout de stock: " + e.getMessage()));
        }
    }

    /**
     * Records a sale over a list of detail lines. The checks require a body, at least one detail,
     * an employer id and a structure id, in that order, before any service is called.
     */
    @PostMapping("/vente")
    public ResponseEntity<?> insertMouvementStockVente(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // A detail list that is present but empty is refused too, so the service always gets
            // at least one line.
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // resolveUserId writes its result back into the request object, so the permission
            // check and the service call on the next lines both see the resolved id. Moving this
            // line after either call would leave them on different ids.
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // This form of the check takes the employer id, the structure and the role name as a
            // string, while the read endpoints use the structure-only form with the RoleKey
            // itself. A sale is guarded by CAISSE_VIEW.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.CAISSE_VIEW.getName());
            // Only an explicit true for isRetraitNegative passes true. Both null and false pass
            // false, so a client that omits the flag gets the false behaviour.
            boolean result = mouvementStockService.insertMouvementStockVente(
                    request.getIsRetraitNegative() != null && request.getIsRetraitNegative(),
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails());
            // The service's boolean is sent as the body with 200, so a false result is still an
            // HTTP success and the client must read the body.
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de vente: " + e.getMessage()));
        }
    }

    // delete a mouvement facture for a list of equipements
    @PostMapping("/delete-facture")
    public ResponseEntity<?> deleteMouvementFacture(@RequestBody DeleteFactureRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // Invoice deletion uses the same four presence checks, in the same order, as the sale
            // endpoint.
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The employer id is resolved before the permission check, as in the other batch
            // endpoints.
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // Guarded by FACTURE_SUPPRIMER on the request's structure, using the resolved employer
            // id.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.FACTURE_SUPPRIMER.getName());
            // apiObjetId is passed on with no check of its own, as in all the write endpoints that
            // carry it.
            boolean result = mouvementStockService.deleteMouvementFacture(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails());
            // As with the sale, a boolean comes back with 200, so a false result does not change
            // the status code.
            return ResponseEntity.status(HttpStatus.OK).body(result);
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
                            "Erreur lors de la suppression des mouvements de facture: " + e.getMessage()));
        }
    }

    /**
     * Removes stock for a list of detail lines and returns with 200 the list of Equipement
     * entities that the service produces.
     */
    @PostMapping("/destockage")
    public ResponseEntity<?> insertMouvementStockDestockage(@RequestBody DestockageRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // The checks match the sale endpoint, so a client can build destock requests with the
            // same required fields.
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // Destocking, damage and expiry all use MAGASIN_DESTOCKAGE, so this one key grants all
            // three endpoints.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_DESTOCKAGE.getName());
            // The argument order is employer, structure, apiObjetId, details, the order shared by
            // the destock, damage, return and expiry calls.
            List<Equipement> result = mouvementStockService.insertMouvementStockDestockage(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de destockage: " + e.getMessage()));
        }
    }

    /**
     * Takes a VenteRequest body, but its isRetraitNegative flag is not read here. Only employer,
     * structure, apiObjetId and details reach the service.
     */
    @PostMapping("/avarie")
    public ResponseEntity<?> insertMouvementStockAvarie(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The resolved employer id is written back into the request before it is used, as in
            // the sale endpoint.
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_DESTOCKAGE.getName());
            // Returns the Equipement list from the service, the same response shape as destocking.
            List<Equipement> result = mouvementStockService.insertMouvementStockAvarie(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements d'avarie: " + e.getMessage()));
        }
    }

    /**
     * Besides the shared fields, a restock carries payment data. typePayment, montantPaye,
     * dateEcheance, borderauxUrl and payementType are forwarded with no check here, so any of them
     * can reach the service as null.
     */
    @PostMapping("/restockage")
    public ResponseEntity<?> insertMouvementStockRestockage(@RequestBody RestockageRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // Only the detail list, employer and structure are required. None of the payment
            // fields is required at this level.
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_RESTOCKAGE.getName());
            // getTypePayment and getPayementType are two distinct getters passed in different
            // positions, fifth and ninth. Keep each matched to its service parameter when changing
            // either side.
            List<Equipement> result = mouvementStockService.insertMouvementStockRestockage(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails(),
                    request.getTypePayment(),
                    request.getMontantPaye(),
                    request.getDateEcheance(),
                    request.getBorderauxUrl(),
                    request.getPayementType());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de restockage: " + e.getMessage()));
        }
    }

    /**
     * Moves stock from one structure to another. Unlike the other batch endpoints, it requires
     * both a source and a target structure id, and the employer check comes after them.
     */
    @PostMapping("/transfert")
    public ResponseEntity<?> insertMouvementStockTransfert(@RequestBody TransfertRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            // There is no plain structureId field here: source and target replace it, and both
            // must be non-empty.
            if (request.getStructureSourceId() == null || request.getStructureSourceId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure source est requis"));
            }
            if (request.getStructureTargetId() == null || request.getStructureTargetId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure target est requis"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // Permission is checked against the source structure. The target structure id is not
            // passed to the authorization service.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureSourceId(), RoleKey.MAGASIN_TRANSFERT_PRODUITS.getName());
            // The argument order differs from the other inserts: source, target, employer,
            // apiObjetId, details, with the structure ids first.
            List<Equipement> result = mouvementStockService.insertMouvementStockTransfert(
                    request.getStructureSourceId(),
                    request.getStructureTargetId(),
                    request.getEmployerId(),
                    request.getApiObjetId(),
                    request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            // Each failure path in this handler prints the stack trace to standard error before
            // building the response, so the process output gets the full trace while the client
            // only sees the message.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            // MultiStructureException is rethrown here without printing, so it is the one failure
            // this handler does not log to standard error.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de transfert: " + e.getMessage()));
        }
    }

    /**
     * Transfers from one source to several targets read from getStructureTargetIds. Only the body
     * and the detail list are checked, so the employer, source and target ids reach resolveUserId,
     * the permission check and the service as they were sent.
     */
    @PostMapping("/transfert-rapide")
    public ResponseEntity<?> insertMouvementStockTransfertMultipleStructure(@RequestBody TransfertRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            // Unlike the single transfer, the employer id is not checked for presence first, so
            // what resolveUserId does with a null or empty id decides the outcome.
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // Uses the same permission key and the same source-structure check as the single
            // transfer.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureSourceId(), RoleKey.MAGASIN_TRANSFERT_PRODUITS.getName());
            // getStructureTargetIds supplies a list in place of the single target id, and the
            // other arguments keep the single transfer's order.
            List<Equipement> result = mouvementStockService.insertMouvementStockTransfertMultipleStructure(
                    request.getStructureSourceId(),
                    request.getStructureTargetIds(),
                    request.getEmployerId(),
                    request.getApiObjetId(),
                    request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de transfert: " + e.getMessage()));
        }
    }

    /**
     * Product returns reuse VenteRequest and the restock key, MAGASIN_RESTOCKAGE, rather than the
     * sale key.
     */
    @PostMapping("/retour-produit")
    public ResponseEntity<?> insertMouvementStockRetourProduit(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_RESTOCKAGE.getName());
            // As with damage, the request's isRetraitNegative flag is not forwarded. Only the four
            // shared fields reach the service.
            List<Equipement> result = mouvementStockService.insertMouvementStockRetourProduit(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de retour produit: " + e.getMessage()));
        }
    }

    /**
     * Expiry write-offs reuse VenteRequest and require MAGASIN_DESTOCKAGE, like destocking and
     * damage. The service's Equipement list is returned with 200.
     */
    @PostMapping("/peremption")
    public ResponseEntity<?> insertMouvementStockPeremption(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_DESTOCKAGE.getName());
            // The call has the same shape as the destock and damage calls, so all three differ
            // only in the service method invoked.
            List<Equipement> result = mouvementStockService.insertMouvementStockPeremption(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de péremption: " + e.getMessage()));
        }
    }

    /**
     * Creates the movement for a new product from one detail object rather than a list, so the
     * only detail check is for null.
     */
    @PostMapping("/creation-produit")
    public ResponseEntity<?> insertMouvementStockCreationProduit(@RequestBody CreationProduitRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // getDetail returns a single object here, so there is no emptiness check as there is
            // for the detail lists of the batch endpoints.
            if (request.getDetail() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le détail est requis"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // Guarded by MAGASIN_AJOUT_PRODUIT, the only endpoint in this controller that uses
            // that key.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_AJOUT_PRODUIT.getName());
            MouvementStock result = mouvementStockService.insertMouvementStockCreationProduit(
                    request.getEmployerId(),
                    request.getStructureId(),
                    request.getApiObjetId(),
                    request.getDetail());
            // Answers 201 Created with the new movement, like ajoutStock.
            return ResponseEntity.status(HttpStatus.CREATED).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion du mouvement de création produit: " + e.getMessage()));
        }
    }

    /**
     * All inputs are query parameters. isAllEquipement defaults to true and equipementIds is
     * optional, so a call with only structureId reaches the service as structureId, null, true.
     * How the two inputs combine is up to the service.
     */
    @PostMapping("/regressement")
    public ResponseEntity<?> regressement(
            @RequestParam String structureId,
            @RequestParam(required = false) List<String> equipementIds,
            @RequestParam(required = false, defaultValue = "true") boolean isAllEquipement) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Uses the structure-only form of the check, since this endpoint takes no employer id
            // to resolve.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId,
                    RoleKey.MAGASIN_REGRESSION_STOCK);
            // Nothing comes back from the service. The 200 body is a fixed confirmation string, so
            // the response does not say which equipment was affected.
            mouvementStockService.regressement(structureId, equipementIds, isAllEquipement);
            return ResponseEntity.status(HttpStatus.OK).body("Régression de stock effectuée avec succès");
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
     * Crée un rebon pour un équipement.
     */
    @PostMapping("/rebon")
    public ResponseEntity<?> rebon(@RequestBody RebonRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // The checks run in the order equipment, structure, employer, so the first missing
            // field decides the message. apiObjetId is optional and forwarded as it is.
            if (request.getEquipementId() == null || request.getEquipementId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            // The employer id is resolved before use, the same as in the batch endpoints.
            request.setEmployerId(apiAuthorizationService.resolveUserId(request.getEmployerId()));
            // Rebon is guarded by MAGASIN_RESTOCKAGE, the restock key, checked with the resolved
            // employer id.
            apiAuthorizationService.requirePermissionIfAuthenticated(request.getEmployerId(),
                    request.getStructureId(), RoleKey.MAGASIN_RESTOCKAGE.getName());
            // The equipment id comes first and the employer comes after the structure, an order
            // unlike the batch inserts, which start with the employer.
            MouvementStock result = mouvementStockService.rebon(
                    request.getEquipementId(),
                    request.getStructureId(),
                    request.getEmployerId(),
                    request.getApiObjetId());
            // Answers 200 with the resulting movement, while the other single-movement creators,
            // ajoutStock and creation-produit, answer 201.
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du rebon: " + e.getMessage()));
        }
    }
}
