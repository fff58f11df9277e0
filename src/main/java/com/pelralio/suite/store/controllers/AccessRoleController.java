/*
 * Exposes the HTTP endpoints under /api/access-role for creating, reading, listing, updating,
 * deleting and checking access roles. Storage work goes to AccessRoleService and permission checks
 * go to ApiAuthorizationService. Most handlers validate their inputs first. They then either load
 * the role to learn which structure it belongs to and check permissions on that structure, or
 * check permissions on a structure named by the caller before querying. Failures become a
 * ReponseError body with status 400, 404, 409 or 500, while most handlers rethrow
 * MultiStructureException so it leaves the controller as is. The GET listing and POST search
 * endpoints share one internal method that builds the Sort and Pageable.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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

/**
 * API REST pour la gestion des rôles d'accès
 */
@RestController
@RequestMapping("/api/access-role")
@CrossOrigin(origins = "*")
public class AccessRoleController {

    /**
     * Supplies every role lookup, listing, existence check, create, update and delete used by the
     * handlers.
     */
    private final AccessRoleService accessRoleService;
    /**
     * Called by every handler except the existence check; each call either returns normally or
     * throws, and the handlers rely on the throw to stop processing.
     */
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Both collaborators arrive through the constructor and are final, so every request shares the
     * same instances.
     */
    @Autowired
    public AccessRoleController(AccessRoleService accessRoleService, ApiAuthorizationService apiAuthorizationService) {
        this.accessRoleService = accessRoleService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Supprimer un rôle d'accès
     * DELETE /api/access-role/{id}
     * structureId optionnel : l'autorisation ("Modifier" ou "Ajout" de rôle) est toujours vérifiée sur la structure du rôle.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteAccessRole(@PathVariable String id,
                                              @org.springframework.web.bind.annotation.RequestParam(required = false) String structureId) {
        // Handles an IllegalStateException, an EntityNotFoundException and a
        // MultiStructureException separately; everything else becomes a 500 carrying the exception
        // message.
        try {
            // A blank id such as "   " is rejected here with 400 before any lookup happens.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rôle est requis"));
            }
            // A missing role throws EntityNotFoundException, which the catch below turns into a
            // 404 with a fixed message.
            AccessRole existing = accessRoleService.getAccessRoleById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Rôle non trouvé"));
            // Authorization uses the structure stored on the existing role, read from the service,
            // not any structure value sent by the caller.
            String structureForAuth = existing.getStructureId();
            // Either of the two role keys is passed to the check; it runs before the delete, so a
            // refused caller leaves the role in place.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureForAuth,
                    RoleKey.ROLE_MODIFIER, RoleKey.ROLE_AJOUT);
            // Any IllegalStateException raised during this delete surfaces as a 400 with the
            // exception's own message.
            accessRoleService.deleteAccessRole(id);
            return ResponseEntity.status(HttpStatus.OK).body("Rôle supprimé avec succès");
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle non trouvé"));
        } catch (MultiStructureException e) {
            // Rethrown so that handling outside this controller decides the response, instead of
            // the generic 500 branch below.
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression du rôle: " + e.getMessage()));
        }
    }

    /**
     * Récupérer tous les rôles d'accès avec pagination, tri et filtrage
     * GET /api/access-role?structureId=xxx&page=0&size=20&sortBy=roleName&isAscending=true&filter=admin
     */
    @GetMapping
    public ResponseEntity<?> findAllAccessRoles(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // Passing null column filters makes the GET listing differ from POST /search only in the
        // absence of per-column filters.
        return findAllAccessRolesInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    /**
     * Récupérer tous les rôles d'accès avec pagination, tri, filtrage global et filtres par colonnes
     * POST /api/access-role/search?structureId=xxx&page=0&size=20&sortBy=roleName&isAscending=true&filter=admin
     * 
     * Body (optionnel) : objet contenant la liste "columnFilters"
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllAccessRolesPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        
        // The body is optional, so a POST with no body searches with the global filter only,
        // exactly like the GET listing.
        List<ColumnFilterDTO> columnFilters = (body != null) ? body.getColumnFilters() : null;
        
        return findAllAccessRolesInternal(structureId, page, size, sortBy, isAscending, filter, columnFilters);
    }

    /**
     * Méthode interne pour récupérer les rôles (utilisée par GET et POST)
     */
    private ResponseEntity<?> findAllAccessRolesInternal(
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            // The structure is required even though @RequestParam already demands it, because a
            // present but blank value like " " must also give 400.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Checked before building the Sort and Pageable, so a refused caller never reaches the
            // service query.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
                    RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
            // Construire le tri
            Sort sort = Sort.by(Sort.Direction.ASC, "roleName");
            // With no sortBy the default is roleName ascending, whatever isAscending says; for
            // example sortBy null and isAscending false still sorts by roleName ascending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // A null isAscending counts as descending; for example sortBy=createdAt with no
                // isAscending yields createdAt descending.
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                // The sortBy text is passed through as the property name, so an unknown property
                // only fails when the service runs the query and lands in the catch blocks below.
                sort = Sort.by(direction, sortBy);
            }
            
            // Créer la pageable
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Récupérer les rôles avec pagination et filtrage
            Page<AccessRole> accessRoles = accessRoleService.findAllAccessRoles(structureId, pageable, filter, columnFilters);
            
            // The Page is serialised whole, so the response carries the role list together with
            // paging data such as total elements.
            return ResponseEntity.ok(accessRoles);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Récupérer un rôle d'accès par son ID
     * GET /api/access-role/{id}
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getAccessRoleById(@PathVariable String id) {
        try {
            // Rejecting blank ids here avoids a service lookup for an id that cannot match.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rôle est requis"));
            }
            
            // Looked up before any permission check, because the structure to check is only known
            // from the stored role.
            Optional<AccessRole> accessRoleOpt = accessRoleService.getAccessRoleById(id);
            if (accessRoleOpt.isPresent()) {
                // Roles are readable by callers holding any of the three listed keys on the role's
                // own structure.
                apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(accessRoleOpt.get().getStructureId(),
                        RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
                return ResponseEntity.ok(accessRoleOpt.get());
            } else {
                // A missing id gives 404 without any permission check, since there is no structure
                // to check against.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec l'identifiant: " + id));
            }
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du rôle: " + e.getMessage()));
        }
    }

    /**
     * Créer un nouveau rôle d'accès
     * POST /api/access-role
     * Body contient structureId dans AccessRole
     */
    @PostMapping
    public ResponseEntity<?> createAccessRole(@Valid @RequestBody AccessRole accessRole) {
        try {
            // Guards against a null deserialised body; with @RequestBody required by default, a
            // missing body is normally rejected before this method runs.
            if (accessRole == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // Required fields are checked by hand on top of @Valid, so a name of only spaces is
            // refused with a specific message.
            if (accessRole.getRoleName() == null || accessRole.getRoleName().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            // The initial route is required in the same way as the name; for example an empty
            // string "" gives 400 with the page message.
            if (accessRole.getInitialRoutes() == null || accessRole.getInitialRoutes().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La page initiale est requise"));
            }
            
            // The structure to check comes from the request body, since a new role has no stored
            // record yet; the check runs before the duplicate-name lookup.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(accessRole.getStructureId(),
                    RoleKey.ROLE_AJOUT, RoleKey.ROLE_MODIFIER, RoleKey.STRUCTURE_AJOUT);
            // Vérifier si le nom du rôle existe déjà dans cette structure
            if (accessRole.getStructureId() != null && 
                accessRoleService.existsByRoleNameAndStructureId(accessRole.getRoleName(), accessRole.getStructureId())) {
                // The duplicate-name test only runs when a structureId is set; a matching name in
                // the same structure gives 409 with the name quoted in the message.
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ReponseError(HttpStatus.CONFLICT, "Un rôle avec le nom '" + accessRole.getRoleName() + "' existe déjà dans cette structure"));
            }
            
            // The created role returned by the service, not the incoming body, is sent back with
            // 201.
            AccessRole createdAccessRole = accessRoleService.createAccessRole(accessRole);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdAccessRole);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création du rôle: " + e.getMessage()));
        }
    }

    /**
     * Mettre à jour un rôle d'accès existant
     * PUT /api/access-role/{id}
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateAccessRole(
            @PathVariable String id,
            @Valid @RequestBody AccessRole accessRole) {
        try {
            // Input checks run in this order: blank id, then null body, then existence, then
            // permission, then required fields.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rôle est requis"));
            }
            
            if (accessRole == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // Vérifier que le rôle existe
            Optional<AccessRole> existingRoleOpt = accessRoleService.getAccessRoleById(id);
            // A missing role gives 404 before any permission check, as in the single-role read.
            if (existingRoleOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec l'identifiant: " + id));
            }
            
            // Permission is checked on the stored role's structure, so the structureId inside the
            // body plays no part in who may update.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(existingRoleOpt.get().getStructureId(),
                    RoleKey.ROLE_MODIFIER, RoleKey.ROLE_AJOUT);
            // Field checks come after the permission check, so a refused caller gets the
            // authorization outcome rather than a 400 about missing fields.
            if (accessRole.getRoleName() == null || accessRole.getRoleName().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            if (accessRole.getInitialRoutes() == null || accessRole.getInitialRoutes().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La page initiale est requise"));
            }
            
            // S'assurer que l'ID est défini
            accessRole.setId(id);
            
            // The id from the path was just written into the body, so a different id inside the
            // body never decides which role the service updates.
            AccessRole updatedAccessRole = accessRoleService.updateAccessRole(accessRole);
            return ResponseEntity.ok(updatedAccessRole);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // Lets the service report a role that disappears between the existence check and the
            // update as a 404 carrying its own message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour du rôle: " + e.getMessage()));
        }
    }

    /**
     * Récupérer un rôle d'accès par son nom
     * GET /api/access-role/by-name/{roleName}
     */
    @GetMapping("/by-name/{roleName}")
    public ResponseEntity<?> getAccessRoleByRoleName(@PathVariable String roleName,
                                                      @RequestParam(required = false) String structureId) {
        try {
            // The path variable is always present when the route matches, so this only catches
            // blank names made of spaces.
            if (roleName == null || roleName.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            // With a non-blank structureId the lookup is scoped to that structure; otherwise the
            // name is searched across all structures.
            Optional<AccessRole> accessRoleOpt = (structureId != null && !structureId.trim().isEmpty())
                    ? accessRoleService.getAccessRoleByStructureIdAndRoleName(structureId, roleName)
                    : accessRoleService.getAccessRoleByRoleName(roleName);
            if (accessRoleOpt.isPresent()) {
                // Si structureId est fourni, vérifier que le rôle appartient à cette structure
                if (structureId != null && !structureId.trim().isEmpty()) {
                    AccessRole role = accessRoleOpt.get();
                    // Re-checks the structure of the role that was found, so a role whose
                    // structure differs from the one asked for is answered with 404, not returned.
                    if (!structureId.equals(role.getStructureId())) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec le nom '" + roleName + "' dans la structure spécifiée"));
                    }
                }
                // Permission is checked on the found role's own structure, which covers the
                // unscoped name lookup where the caller named no structure.
                apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(accessRoleOpt.get().getStructureId(),
                        RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
                return ResponseEntity.ok(accessRoleOpt.get());
            } else {
                // Both the no-match case and the structure mismatch above give 404, but with
                // different messages.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec le nom: " + roleName));
            }
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du rôle: " + e.getMessage()));
        }
    }

    /**
     * Récupérer tous les rôles d'accès
     * GET /api/access-role/all
     * Avec un JWT, seuls les rôles des structures que l'utilisateur peut consulter sont renvoyés.
     */
    @GetMapping("/all")
    public ResponseEntity<?> getAllAccessRoles() {
        try {
            // The full list is loaded first and filtered in memory afterwards.
            List<AccessRole> accessRoles = accessRoleService.getAllAccessRoles();
            // Without an authenticated context the whole list is returned unfiltered.
            if (ApiSecurityContext.isAuthenticated()) {
                // Caches one permission verdict per structureId for the length of this request;
                // for example ten roles spread over two structures trigger only two checks.
                Map<String, Boolean> visibleStructures = new HashMap<>();
                // computeIfAbsent stores false as well as true, so a refused structure is not
                // checked again for its other roles.
                accessRoles = accessRoles.stream()
                        .filter(r -> visibleStructures.computeIfAbsent(r.getStructureId(), this::canViewRolesOf))
                        .toList();
            }
            return ResponseEntity.ok(accessRoles);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Récupérer tous les rôles d'une structure
     * GET /api/access-role/structure/{structureId}
     */
    @GetMapping("/structure/{structureId}")
    public ResponseEntity<?> getAccessRolesByStructureId(@PathVariable String structureId) {
        try {
            // Guards against a blank path segment value such as " ", which would still match the
            // route.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Checked before the query, so a refused caller gets no role data for the structure.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
                    RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
            List<AccessRole> accessRoles = accessRoleService.getAccessRolesByStructureId(structureId);
            // An empty structure gives 200 with an empty list, not 404.
            return ResponseEntity.ok(accessRoles);
        } catch (MultiStructureException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Récupérer les rôles d'une structure avec pagination
     * GET /api/access-role/structure/{structureId}/page?page=0&size=20&sortBy=roleName&isAscending=true
     */
    @GetMapping("/structure/{structureId}/page")
    public ResponseEntity<?> getAccessRolesByStructureIdPaged(
            @PathVariable String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Unlike the shared listing method, this path builds the Sort and Pageable before the
            // permission check, but the check still precedes the query.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Construire le tri
            Sort sort = Sort.by(Sort.Direction.ASC, "roleName");
            // Same sort rules as the shared listing: default roleName ascending, and a given
            // sortBy with null isAscending sorts descending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            
            // Créer la pageable
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Récupérer les rôles avec pagination
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
                    RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
            // Only the structure's roles for the requested page are fetched, not the whole list.
            Page<AccessRole> accessRoles = accessRoleService.getAccessRolesByStructureId(structureId, pageable);
            
            return ResponseEntity.ok(accessRoles);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Récupérer un rôle d'accès par structureId et roleName
     * GET /api/access-role/structure/{structureId}/name/{roleName}
     */
    @GetMapping("/structure/{structureId}/name/{roleName}")
    public ResponseEntity<?> getAccessRoleByStructureIdAndRoleName(
            @PathVariable String structureId,
            @PathVariable String roleName) {
        try {
            // Both path values are checked for blankness separately, so the message names
            // whichever is missing first, structure before name.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            if (roleName == null || roleName.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            // Permission is checked on the structure named in the path before the lookup, so a
            // refused caller cannot learn whether the name exists there.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
                    RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
            Optional<AccessRole> accessRoleOpt = accessRoleService.getAccessRoleByStructureIdAndRoleName(structureId, roleName);
            if (accessRoleOpt.isPresent()) {
                return ResponseEntity.ok(accessRoleOpt.get());
            } else {
                // The 404 message quotes both the name and the structure that were searched.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec le nom '" + roleName + "' dans la structure '" + structureId + "'"));
            }
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du rôle: " + e.getMessage()));
        }
    }

    /**
     * Vérifier si un rôle existe par son nom et structureId
     * GET /api/access-role/exists?roleName=xxx&structureId=xxx
     */
    @GetMapping("/exists")
    public ResponseEntity<?> existsByRoleNameAndStructureId(
            @RequestParam String roleName,
            @RequestParam String structureId) {
        try {
            // Blank values are refused even though @RequestParam already requires both parameters
            // to be present.
            if (roleName == null || roleName.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // The raw boolean is returned as the body, so callers read true or false directly
            // rather than a role object.
            boolean exists = accessRoleService.existsByRoleNameAndStructureId(roleName, structureId);
            return ResponseEntity.ok(exists);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la vérification de l'existence du rôle: " + e.getMessage()));
        }
    }

    /**
     * Récupérer tous les rôles d'un utilisateur
     * GET /api/access-role/user/{userId}
     */
    @GetMapping("/user/{userId}")
    public ResponseEntity<?> getAllAccessRolesByUserId(@PathVariable String userId) {
        try {
            // A blank user id gives 400 before any role lookup.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            
            // Roles are fetched before the check because the structures to check are taken from
            // these roles.
            List<AccessRole> accessRoles = accessRoleService.getAllAccessRolesByUserId(userId);
            // Receives both the user id and the list of structures from the user's roles, one
            // entry per role, so a structure appearing twice is passed twice.
            apiAuthorizationService.requireSameUserOrPermissionOnStructuresIfAuthenticated(userId,
                    accessRoles.stream().map(AccessRole::getStructureId).toList(),
                    RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
            // The whole list is returned once the check returns normally; the check throws rather
            // than filtering individual roles.
            return ResponseEntity.ok(accessRoles);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Même droit que pour lire les rôles d'une structure (GET /structure/{structureId}).
     */
    private boolean canViewRolesOf(String structureId) {
        // Turns the throwing permission check into a yes-or-no answer for filtering the /all
        // listing.
        try {
            // Uses the same three role keys as the per-structure read, so /all shows a role only
            // where the per-structure endpoint would also show it.
            apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
                    RoleKey.ROLE_VIEW, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
            return true;
        } catch (MultiStructureException e) {
            // Only MultiStructureException counts as no access; any other exception escapes to
            // getAllAccessRoles, whose catch turns the whole request into a 500.
            return false;
        }
    }
}
