/*
 * Exposes supplier records of the Fourniseur model over REST under /api/fourniseur. Each request
 * becomes one call on FourniseurService, made after ApiAuthorizationService checks a structure id
 * against a RoleKey. Single-record reads, updates and deletes take the structure from the stored
 * record, while creates, name lookups and list queries use the structure id the client sends.
 * Failures become ReponseError bodies with status 400, 404 or 500, except MultiStructureException,
 * which every try block rethrows unchanged. The four list endpoints funnel into two private
 * helpers that build the sort and page before querying.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.FourniseurService;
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

/**
 * Registered as a Spring REST controller whose return values are written straight to the response
 * body; the CrossOrigin value "*" lets browser pages from any origin call these routes.
 */
@RestController
@RequestMapping("/api/fourniseur")
@CrossOrigin(origins = "*")
public class FourniseurController {

    /**
     * Performs all reads and writes of supplier records; no handler here touches persistence
     * directly.
     */
    private final FourniseurService fourniseurService;
    /**
     * Checks the caller's RoleKey on a structure; each handler calls it before returning or
     * changing data, and anything it throws other than MultiStructureException falls into that
     * handler's catch clauses.
     */
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Constructor injection keeps both collaborators final, so they are set once and are not
     * null-checked anywhere afterwards.
     */
    @Autowired
    public FourniseurController(
            FourniseurService fourniseurService,
            ApiAuthorizationService apiAuthorizationService) {
        this.fourniseurService = fourniseurService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Supprimer un fournisseur par son ID
     * 
     * @param id Identifiant du fournisseur à supprimer
     * @return ResponseEntity avec un message de succès ou une erreur
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteFourniseur(@PathVariable String id) {
        // The record is loaded first, so an unknown id gives 404 before any permission check, and
        // the permission is then tested against the structure stored with the record rather than a
        // value from the client.
        try {
            // The trim also rejects an id made only of whitespace, such as a single encoded space,
            // before it reaches the service.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant du fournisseur est requis"));
            }

            Fourniseur existing = fourniseurService.getFourniseurById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Fournisseur non trouvé: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                existing.getStructureId(), RoleKey.FOURNISSEUR_SUPPRIMER);

            // Deletion runs only after both the lookup and the permission check have passed;
            // success returns a plain text message, not a structured object.
            fourniseurService.deleteFourniseur(id);
            return ResponseEntity.ok().body("Fournisseur supprimé avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            // Rethrown unchanged so the catch-all below cannot turn it into a 500 response.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes 500, with the exception message appended to a fixed prefix
            // naming the operation.
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Obtenir un fournisseur par son ID
     * 
     * @param id ID du fournisseur
     * @return ResponseEntity avec le fournisseur ou une erreur
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findFourniseurById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du fournisseur est requis"));
            }

            // Unlike delete, the permission check here runs only when the record exists, so an
            // unknown id yields 404 without any role being checked.
            Optional<Fourniseur> fourniseurOpt = fourniseurService.getFourniseurById(id);
            if (fourniseurOpt.isPresent()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    fourniseurOpt.get().getStructureId(), RoleKey.FOURNISSEUR_VIEW);
                return ResponseEntity.ok(fourniseurOpt.get());
            } else {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Fournisseur non trouvé avec l'identifiant: " + id));
            }
        } catch (MultiStructureException e) {
            // Same rethrow as in deleteFourniseur, keeping this exception out of the 500 branch.
            throw e;
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Obtenir un fournisseur par son nom
     * 
     * @param name        Nom du fournisseur
     * @param structureId ID de la structure
     * @param apiObjetId  ID de l'API objet
     * @return ResponseEntity avec le fournisseur ou une erreur
     */
    @GetMapping("/by-name")
    public ResponseEntity<?> findFourniseurByName(
            @RequestParam String name,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        // All three parameters are mandatory to Spring, which rejects a request missing any of
        // them before this method runs. The checks below add rejection of empty or whitespace-only
        // values, each with its own message.
        try {
            if (name == null || name.trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du fournisseur est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant API objet est requis"));
            }

            // Permission is checked on the structureId the client sent, before the lookup, so the
            // check runs whether or not a matching supplier exists.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FOURNISSEUR_VIEW);
            Optional<Fourniseur> fourniseurOpt = fourniseurService.findFourniseurByName(name, structureId, apiObjetId);
            if (fourniseurOpt.isPresent()) {
                return ResponseEntity.ok(fourniseurOpt.get());
            } else {
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Fournisseur non trouvé"));
            }
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Créer un nouveau fournisseur
     * 
     * @param fourniseur Fournisseur à créer
     * @return ResponseEntity avec le fournisseur créé ou une erreur
     */
    @PostMapping
    public ResponseEntity<?> createFourniseur(@RequestBody @Valid Fourniseur fourniseur) {
        // @Valid has already applied bean validation to the body. The structureId check gives a
        // dedicated 400 for a missing or blank structure, because the permission check below needs
        // that value.
        try {
            if (fourniseur == null) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            if (fourniseur.getStructureId() == null || fourniseur.getStructureId().trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Permission uses the structure named in the body, so the caller needs
            // FOURNISSEUR_AJOUT on the structure the new record claims.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                fourniseur.getStructureId(), RoleKey.FOURNISSEUR_AJOUT);
            Fourniseur createdFourniseur = fourniseurService.createFourniseur(fourniseur);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdFourniseur);
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Créer un fournisseur dans une autre structure
     * 
     * @param fourniseur Fournisseur à créer
     * @return ResponseEntity avec le fournisseur créé ou une erreur
     */
    @PostMapping("/other-structure")
    public ResponseEntity<?> createFourniseurInOtherStructure(@RequestBody @Valid Fourniseur fourniseur) {
        // Same validation, permission rule and error mapping as createFourniseur; only the service
        // method called differs.
        try {
            if (fourniseur == null) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            if (fourniseur.getStructureId() == null || fourniseur.getStructureId().trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                fourniseur.getStructureId(), RoleKey.FOURNISSEUR_AJOUT);
            Fourniseur createdFourniseur = fourniseurService.createFourniseurInOtherStructure(fourniseur);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdFourniseur);
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Mettre à jour un fournisseur existant
     * 
     * @param id         ID du fournisseur à mettre à jour
     * @param fourniseur Fournisseur avec les nouvelles valeurs
     * @return ResponseEntity avec le fournisseur mis à jour ou une erreur
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateFourniseur(
            @PathVariable String id,
            @RequestBody @Valid Fourniseur fourniseur) {
        // Order matters: id and body checks first, then the lookup (404 if absent), then the
        // permission check against the stored record's structure, and only then the write.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du fournisseur est requis"));
            }

            if (fourniseur == null) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            Fourniseur existing = fourniseurService.getFourniseurById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Fournisseur non trouvé: " + id));
            // The role is checked on the structure of the existing record, not on any structureId
            // carried in the request body.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                existing.getStructureId(), RoleKey.FOURNISSEUR_MODIFIER);

            // Overwrites any id in the body with the path id, so the service updates the record
            // that was looked up and authorized. For example, PUT /api/fourniseur/abc with a body
            // id of xyz still targets abc.
            fourniseur.setId(id);
            Fourniseur updatedFourniseur = fourniseurService.updateFourniseur(fourniseur);
            return ResponseEntity.ok(updatedFourniseur);
        } catch (EntityNotFoundException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Lists one structure's suppliers a page at a time, page 0 and size 20 by default, with an
     * optional free-text filter and sort. Column filters are only accepted through the POST
     * variant.
     */
    @GetMapping
    public ResponseEntity<?> findAllFourniseurs(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllFourniseursInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    /**
     * POST form of the list query. It takes the same query parameters as the GET route, plus
     * optional column filters in the body.
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllFourniseursPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // A missing body is allowed and yields null column filters, the same value the GET route
        // passes.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllFourniseursInternal(structureId, page, size, sortBy, isAscending, filter, columnFilters);
    }

    /**
     * Shared by both list routes: checks FOURNISSEUR_VIEW on the requested structure, builds a
     * Sort and PageRequest, then asks the service for one page using the filter and column filters
     * as given.
     */
    private ResponseEntity<?> findAllFourniseursInternal(
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FOURNISSEUR_VIEW);
            // Default ordering is newest first on the createAt property, used whenever sortBy is
            // absent or blank.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // sortBy goes through Utils.snakeToCamel before it is used as the Spring Data
                // property name.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Ascending only when isAscending is exactly true; null and false both mean
                // descending, so sortBy=name with no isAscending sorts descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one. That lands in the catch-all below and returns 500 with the library's message,
            // as with page=-1.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Fourniseur> fourniseurs = fourniseurService.findAllFourniseurs(structureId, filter, pageable,
                columnFilters);
            return ResponseEntity.ok(fourniseurs);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            // Unlike the single-record handlers, the 500 body here carries the bare exception
            // message with no prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Same listing as findAllFourniseurs, but also passes startDate and endDate to the service's
     * create-date query. Both must be present and parse as ISO date-times with an offset, or
     * Spring rejects the request before this method runs.
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllFourniseursByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllFourniseursByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy,
            isAscending, filter, null);
    }

    /**
     * POST form of the date-range listing; it adds column filters from an optional body, which may
     * be absent.
     */
    @PostMapping("/date-range/search")
    public ResponseEntity<?> findAllFourniseursByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // A null body gives null column filters, matching what the GET date-range route passes.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllFourniseursByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy,
            isAscending, filter, columnFilters);
    }

    /**
     * Repeats the permission, default sort, direction and paging rules of
     * findAllFourniseursInternal. The two helpers differ only in the service method called and the
     * two dates forwarded, so any change to sorting or paging must be made in both.
     */
    private ResponseEntity<?> findAllFourniseursByCreateDateBetweenInternal(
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
            // The role is checked on the client-supplied structureId before the sort is built or
            // any query runs.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FOURNISSEUR_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // The dates, filter, page and column filters are handed to the service exactly as
            // received from the route.
            Page<Fourniseur> fourniseurs = fourniseurService.findAllFourniseursByCreateDateBetween(structureId,
                startDate, endDate, filter, pageable, columnFilters);
            return ResponseEntity.ok(fourniseurs);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            // Same unprefixed 500 body as the plain list helper, so an invalid page or size
            // surfaces here with the library's message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

}
