/*
 * Exposes the REST endpoints under /api/structure for listing, reading, creating, updating and
 * deleting Structure records, for linking and unlinking structures, for moving data between them
 * and for recording onboarding answers. Each handler validates its inputs and delegates the work
 * to StructureService, StructureAssocierService, the two repositories or the transfer service. It
 * then turns the outcome into a ResponseEntity whose error body is a ReponseError carrying a
 * status and a message. Writes and user-scoped reads call ApiAuthorizationService first. The four
 * paged list endpoints share one sort rule: createAt descending unless sortBy is given.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.CompleteOnboardingRequest;
import com.pelralio.suite.store.dto.StructureDataTransferRequest;
import com.pelralio.suite.store.dto.UpdateStructureTvaRequest;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureAccessService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.StructureAssocierService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.impl.StructureDataTransferServiceImpl;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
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
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no state besides the injected collaborators; the CrossOrigin setting accepts browser calls
 * from any origin for every endpoint below.
 */
@RestController
@RequestMapping("/api/structure")
@CrossOrigin(origins = "*")
public class StructureController {

    /**
     * Main business entry point: list queries, lookup by id, create, update, TVA recomputation and
     * deletion all go through it.
     */
    @Autowired
    private StructureService structureService;

    @Autowired
    private StructureAssocierService structureAssocierService;

    /**
     * Queried directly for link rows: the liaison listing reads destination ids from it, and
     * unlinking looks up rows by exact source and destination pair.
     */
    @Autowired
    private StructureAssocierRepository structureAssocierRepository;

    /**
     * Used directly, bypassing StructureService, by the TVA patch to reload and save the display
     * flag and by onboarding to load the record.
     */
    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private MultiStructureAccessService multiStructureAccessService;

    /**
     * Injected as its concrete implementation class; transferDatas hands it the whole request
     * without checking anything first.
     */
    @Autowired
    private StructureDataTransferServiceImpl structureDataTransferService;

    /**
     * Source of every permission and identity check in this controller; the catch blocks around
     * its calls treat MultiStructureException as its failure signal.
     */
    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    /**
     * Structures accessibles par l'utilisateur pour un abonnement et un rôle.
     */
    @GetMapping("/eligible")
    public ResponseEntity<?> eligibleStructures(
            @RequestParam String userId,
            @RequestParam String abonnementId,
            @RequestParam String roleKey) {
        try {
            // The userId, abonnementId and roleKey values go to the service as given; roleKey
            // stays a raw String here and is not parsed into RoleKey.
            return ResponseEntity.ok(apiAuthorizationService.eligibleStructures(userId, abonnementId, roleKey));
        } catch (MultiStructureException mse) {
            // MultiStructureException keeps its own status and message here instead of being
            // rethrown as in the update and delete handlers; any other failure becomes a 500 with
            // the exception message appended.
            return ResponseEntity.status(mse.getStatus())
                    .body(new ReponseError(mse.getStatus(), mse.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors du chargement des structures: " + e.getMessage()));
        }
    }

    /**
     * Rechercher toutes les structures par apiObjetId
     * Paramètres:
     *   - apiObjetId (requis): identifiant de l'objet API
     *   - currentStructureId (requis): identifiant de la structure courante
     *   - page (optionnel, défaut=0): numéro de page (commence à 0)
     *   - size (optionnel, défaut=20): nombre d'éléments par page
     *   - sortBy (optionnel, défaut="createAt"): nom du champ pour le tri (format snake_case)
     *   - isAscending (optionnel, défaut=false): true pour tri ascendant, false pour tri descendant
     */
    @GetMapping
    public ResponseEntity<?> findAllStructures(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            // Because apiObjetId is a required request parameter, Spring rejects a missing one
            // before this method runs, so in practice this check catches only empty or
            // whitespace-only values.
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }
            if (currentStructureId == null || currentStructureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure courante est requis"));
            }
            
            // Configuration du tri
            Sort sort = Sort.by(
                Sort.Direction.DESC, "createAt"
            );
            
            // Si un paramètre de tri est fourni, l'utiliser
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The sortBy value, documented as snake_case, is passed through
                // Utils.snakeToCamel, and the result is used as the property name to sort on.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true gives ascending order; a null or false isAscending yields
                // descending, so sortBy=x alone sorts x descending. Without sortBy, isAscending is
                // ignored and the default createAt descending stays.
                Sort.Direction direction = Boolean.TRUE.equals(isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // Création de l'objet Pageable
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Récupération des structures avec pagination
            Page<Structure> structures = structureService.findAllStructures(
                apiObjetId,
                currentStructureId,
                pageable,
                filter
            );
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one; with no narrower catch here, that ends up as this 500 response rather than a
            // 400.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Alias de findAllStructures, mêmes paramètres.
     */
    @GetMapping("/by-type")
    public ResponseEntity<?> findAllStructuresByType(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // Delegates with identical arguments, so validation, sorting, error handling and results
        // are exactly those of findAllStructures.
        return findAllStructures(apiObjetId, currentStructureId, page, size, sortBy, isAscending, filter);
    }

    /**
     * Rechercher les structures liées à la structure courante
     * Paramètres:
     *   - apiObjetId (requis): identifiant de l'objet API
     *   - currentStructureId (requis): identifiant de la structure courante
     *   - page (optionnel, défaut=0): numéro de page (commence à 0)
     *   - size (optionnel, défaut=20): nombre d'éléments par page
     *   - sortBy (optionnel, défaut="createAt"): nom du champ pour le tri (format snake_case)
     *   - isAscending (optionnel, défaut=false): true pour tri ascendant, false pour tri descendant
     */
    @GetMapping("/liaison")
    public ResponseEntity<?> findAllStructuresLiason(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }
            // Also the source id for the link lookup that follows. Only association rows with
            // deleteAt null where this structure is the source are read, and their destination ids
            // are deduplicated: rows cur→A, cur→A and cur→B give [A, B]. Links where it appears
            // only as destination are not included, and the list, which may be empty, goes to the
            // service together with currentStructureId.
            if (currentStructureId == null || currentStructureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure courante est requis"));
            }
            
            // Récupérer les IDs des structures liées à la structure courante
            List<String> linkedStructureIds = structureAssocierRepository
                    .findByStructureSourceIdAndDeleteAtIsNull(currentStructureId)
                    .stream()
                    .map(StructureAssocier::getStructureDestinationId)
                    .distinct()
                    .collect(java.util.stream.Collectors.toList());
            
            // Configuration du tri
            Sort sort = Sort.by(
                Sort.Direction.DESC, "createAt"
            );
            
            // Si un paramètre de tri est fourni, l'utiliser
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Same sort construction as findAllStructures; it affects only the ordering of the
                // returned page, not which linked ids were gathered above.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = Boolean.TRUE.equals(isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // Création de l'objet Pageable
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Récupération des structures liées avec pagination
            Page<Structure> structures = structureService.findAllStructuresLiason(
                apiObjetId,
                currentStructureId,
                linkedStructureIds,
                pageable,
                filter
            );
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            // Failures of the link lookup and of the paged query both end here as a 500.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Rechercher les structures pour le transfert de données
     * Paramètres:
     *   - apiObjetId (requis): identifiant de l'objet API
     *   - currentStructureId (requis): identifiant de la structure courante
     *   - page (optionnel, défaut=0): numéro de page (commence à 0)
     *   - size (optionnel, défaut=20): nombre d'éléments par page
     *   - sortBy (optionnel, défaut="createAt"): nom du champ pour le tri (format snake_case)
     *   - isAscending (optionnel, défaut=false): true pour tri ascendant, false pour tri descendant
     */
    @GetMapping("/transfer")
    public ResponseEntity<?> findAllStructuresTransfer(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }
            if (currentStructureId == null || currentStructureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure courante est requis"));
            }
            
            // Configuration du tri
            Sort sort = Sort.by(
                Sort.Direction.DESC, "createAt"
            );
            
            // Si un paramètre de tri est fourni, l'utiliser
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // This block is repeated in findAllStructures, findAllStructuresLiason and
                // getAllStructuresNoByUserId, so a change to the sorting rules has to be made in
                // each copy; filter is passed to the service untouched and may be null.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = Boolean.TRUE.equals(isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // Création de l'objet Pageable
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Récupération des structures pour le transfert avec pagination
            Page<Structure> structures = structureService.findAllStructuresTransfer(
                apiObjetId,
                currentStructureId,
                pageable,
                filter
            );
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Récupérer toutes les structures actives par abonnement ID
     * @param abonnementId l'identifiant de l'abonnement
     * @return ResponseEntity contenant la liste des structures ou une erreur
     */
    @GetMapping("/by-abonnement/{abonnementId}")
    public ResponseEntity<?> getStructuresByAbonnement(@PathVariable String abonnementId) {
        try {
            // A matched route always supplies the path variable, so only blank values are
            // rejected; the value is trimmed before the lookup, so ' ab1 ' is searched as 'ab1'.
            if (abonnementId == null || abonnementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'abonnement est requis"));
            }
            // Soft-deleted structures, those with deleteAt set, are filtered out in memory after
            // the service returns; an abonnement with no active structure yields an empty list
            // with 200, not 404.
            List<Structure> structures = structureService.getStructuresByAbonnementId(abonnementId.trim())
                    .stream()
                    .filter(structure -> structure.getDeleteAt() == null)
                    .collect(java.util.stream.Collectors.toList());
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Rechercher une structure par son identifiant
     * @param id l'identifiant de la structure
     * @return ResponseEntity contenant la structure ou une erreur
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findStructureById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // A structure that exists but has deleteAt set gets the same 404 body as a missing
            // one, so callers cannot tell the two cases apart.
            Optional<Structure> structureOpt = structureService.getStructureById(id);
            if (structureOpt.isPresent()) {
                Structure structure = structureOpt.get();
                if (structure.getDeleteAt() != null) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
                }
                return ResponseEntity.ok(structure);
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération de la structure: " + e.getMessage()));
        }
    }

    /**
     * Insérer une nouvelle structure
     * @param structure l'objet Structure à insérer
     * @return ResponseEntity contenant la structure créée ou une erreur
     */
    @PostMapping
    public ResponseEntity<?> insertStructure(@RequestBody @Valid Structure structure) {
        try {
            // Checked in addition to the @Valid constraints, whose failures stop the request
            // before this body runs; a body without apiObjetId is refused before createStructure
            // is reached.
            if (structure.getApiObjetId() == null || structure.getApiObjetId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }
            Structure created = structureService.createStructure(structure);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la création de la structure: " + e.getMessage()));
        }
    }

    /**
     * Mettre à jour une structure existante
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateStructure(@PathVariable String id, @RequestBody @Valid Structure structure) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // The stored record is loaded first so that fields the client may not change can be
            // copied from it; a missing or soft-deleted record gives 404 before any permission
            // check.
            Optional<Structure> existingOpt = structureService.getStructureById(id);
            if (existingOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }
            Structure existing = existingOpt.get();
            if (existing.getDeleteAt() != null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }
            // Because the permission is checked only after the record is known to exist and be
            // active, an unknown id answers 404 regardless of the caller's rights.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(id, RoleKey.STRUCTURE_MODIFIER);
            // The body acts as a full replacement: the path id overrides any id in the body, and
            // createAt always comes from the stored record.
            structure.setId(id);
            structure.setCreateAt(existing.getCreateAt());
            // factureCounter and the three display flags below are taken from the stored record
            // only when the body leaves them null; an explicit value, including false or zero,
            // replaces the stored one. Example: with displayTVA stored as true, a body with null
            // keeps true and a body with false saves false.
            if (structure.getFactureCounter() == null) {
                structure.setFactureCounter(existing.getFactureCounter());
            }
            // TVA is always copied from the stored record, so this endpoint never changes it;
            // PATCH /{id}/tva is the route for that, and it also recomputes margins.
            structure.setTva(existing.getTva());
            if (structure.getDisplayTVA() == null) {
                structure.setDisplayTVA(existing.getDisplayTVA());
            }
            if (structure.getDisplayPrixUnitaire() == null) {
                structure.setDisplayPrixUnitaire(existing.getDisplayPrixUnitaire());
            }
            if (structure.getDisplayPrixBonCommande() == null) {
                structure.setDisplayPrixBonCommande(existing.getDisplayPrixBonCommande());
            }
            // catalogueSlug is likewise always kept, and any value sent in the body is discarded.
            structure.setCatalogueSlug(existing.getCatalogueSlug());
            Structure updated = structureService.updateStructure(structure);
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException ex) {
            // Rethrown so that an authorization failure leaves the handler instead of being turned
            // into the 500 body below. The catch order keeps it out of the generic Exception
            // branch, and the compiler accepts this order only because it is not an
            // IllegalArgumentException subtype.
            throw ex;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la mise à jour de la structure: " + e.getMessage()));
        }
    }

    /**
     * Mettre à jour le pourcentage de TVA (et éventuellement l'affichage TVA) et recalculer les marges.
     */
    @PatchMapping("/{id}/tva")
    public ResponseEntity<?> updateStructureTva(@PathVariable String id, @RequestBody @Valid UpdateStructureTvaRequest payload) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Unlike the full update, the permission check runs before any lookup; existence and
            // any rule not covered by the body's @Valid constraints are left to
            // updateTvaAndRecomputeMargins, whose IllegalArgumentException becomes a 400.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(id, RoleKey.STRUCTURE_MODIFIER);
            // The TVA update and margin recomputation run on every call; displayTVA is applied
            // afterwards as a separate save, and only when the payload carries it.
            Structure updated = structureService.updateTvaAndRecomputeMargins(id, payload.getTva());
            if (payload.getDisplayTVA() != null) {
                // Reloads the stored record so the flag is set on the state the service just
                // saved; if the lookup comes back empty, the object the service returned is used
                // instead. A null displayTVA skips this block and leaves the flag as it was.
                Structure fresh = structureRepository.findById(id).orElse(updated);
                fresh.setDisplayTVA(payload.getDisplayTVA());
                updated = structureRepository.save(fresh);
            }
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException ex) {
            throw ex;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la mise à jour de la TVA: " + e.getMessage()));
        }
    }

    /**
     * Supprimer une structure
     * @param id l'identifiant de la structure
     * @return ResponseEntity vide si réussi ou une erreur
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteStructure(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Only existence is checked: unlike the update handlers, a record whose deleteAt is
            // already set still goes on to the permission check and deleteStructure.
            Optional<Structure> structureOpt = structureService.getStructureById(id);
            if (structureOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }
            // The delete permission is distinct from STRUCTURE_MODIFIER, which the update handlers
            // use; it is checked after the 404 test, so an unknown id never reaches it.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(id, RoleKey.STRUCTURE_SUPPRIMER);
            structureService.deleteStructure(id);
            // Success is reported as 200 with an empty body, not 204.
            return ResponseEntity.ok().build();
        } catch (MultiStructureException ex) {
            throw ex;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la suppression de la structure: " + e.getMessage()));
        }
    }

    /**
     * Transférer des données d'une structure source vers des structures destination
     * @param request la demande de transfert
     * @return ResponseEntity contenant le résultat du transfert ou une erreur
     */
    @PostMapping("/transfer-datas")
    public ResponseEntity<?> transferDatas(@RequestBody StructureDataTransferRequest request) {
        try {
            // The body is not annotated @Valid, so all checking of the request happens inside the
            // transfer service; its IllegalArgumentException maps to 400, and its result object is
            // returned as the 200 body.
            return ResponseEntity.ok(structureDataTransferService.transfer(request));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors du transfert des données: " + e.getMessage()));
        }
    }

    /**
     * Lier deux structures ensemble
     * @param structureAssocier l'objet StructureAssocier contenant structureSourceId, structureDestinationId, apiObjetId et userId
     * @return ResponseEntity contenant le lien créé ou une erreur
     */
    @PostMapping("/link")
    public ResponseEntity<?> linkStructureTogether(@RequestBody @Valid StructureAssocier structureAssocier) {
        try {
            // Required fields are checked in the order source, destination, apiObjetId, userId,
            // and only the first missing one is reported, so a body missing all four gets the
            // source message.
            if (structureAssocier.getStructureSourceId() == null || structureAssocier.getStructureSourceId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure source est requis"));
            }
            if (structureAssocier.getStructureDestinationId() == null || structureAssocier.getStructureDestinationId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure destination est requis"));
            }
            if (structureAssocier.getApiObjetId() == null || structureAssocier.getApiObjetId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }
            if (structureAssocier.getUserId() == null || structureAssocier.getUserId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            // Source and destination are not compared here, unlike in unlinkStructures; an
            // IllegalArgumentException from the service maps to 400, and success returns 201 with
            // the created link.
            StructureAssocier created = structureAssocierService.linkStructureTogether(structureAssocier);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la liaison des structures: " + e.getMessage()));
        }
    }

    /**
     * Supprime les liens de liaison entre deux structures (dans les deux sens).
     * Nécessite la permission MAGASIN_LIER_STRUCTURES sur la structure source.
     */
    @DeleteMapping("/link/{sourceId}/{destinationId}")
    public ResponseEntity<?> unlinkStructures(
            @PathVariable String sourceId,
            @PathVariable String destinationId) {
        try {
            // A matched route always supplies both segments, so this catches only blank ones;
            // every later step works on the trimmed values.
            if (sourceId == null || sourceId.trim().isEmpty()
                    || destinationId == null || destinationId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les identifiants des structures sont requis"));
            }
            // Compared after trimming, so 'A' and ' A ' count as the same structure and are
            // refused.
            if (sourceId.trim().equals(destinationId.trim())) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Une structure ne peut pas être dissociée d'elle-même"));
            }
            // The permission is required only on the source structure from the path, and before
            // any link is looked up, so a caller without it gets the authorization failure even
            // when no link exists.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    sourceId.trim(), RoleKey.MAGASIN_LIER_STRUCTURES);
            // Links in both directions go into one list, so DELETE /link/A/B removes rows A→B and
            // B→A; if only B→A exists, that row alone is removed and the call still succeeds.
            List<StructureAssocier> active = new ArrayList<>();
            collectActiveStructureLinks(active, sourceId.trim(), destinationId.trim());
            collectActiveStructureLinks(active, destinationId.trim(), sourceId.trim());
            // 404 only when neither direction has an active link; rows already soft-deleted are
            // not counted.
            if (active.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Lien introuvable"));
            }
            // Every active row was collected, so duplicate rows for the same pair are each deleted
            // by id through the service, one call per row.
            for (StructureAssocier link : active) {
                structureAssocierService.deleteStructureAssocier(link.getId());
            }
            return ResponseEntity.ok().build();
        } catch (MultiStructureException ex) {
            throw ex;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la dissociation des structures: " + e.getMessage()));
        }
    }

    /**
     * Appends to target each row for the exact source→destination pair that is non-null, has no
     * deleteAt and has an id, because deletion later works by id. It never clears target, so the
     * two calls in unlinkStructures add up into one list.
     */
    private void collectActiveStructureLinks(List<StructureAssocier> target, String sourceId, String destinationId) {
        for (StructureAssocier link : structureAssocierRepository.findByStructureSourceIdAndStructureDestinationId(
                sourceId, destinationId)) {
            if (link != null && link.getDeleteAt() == null && link.getId() != null) {
                target.add(link);
            }
        }
    }

    /**
     * Récupérer toutes les structures de l'utilisateur connecté dans MongoDB
     */
    @GetMapping("/my-structures")
    public ResponseEntity<?> getAllMyStructuresMongo(@RequestParam String userId) {
        try {
            // The userId parameter is replaced by whatever resolveUserId returns, so the emptiness
            // check below applies to the resolved value, not to the raw parameter.
            userId = apiAuthorizationService.resolveUserId(userId);
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            // The resolved id must pass requireSameUser before any data is loaded; a
            // MultiStructureException from either authorization call is answered with its own
            // status and message rather than rethrown.
            apiAuthorizationService.requireSameUser(userId);
            List<Structure> structures = structureService.getAllMyStructuresMongo(userId);
            return ResponseEntity.ok(structures);
        } catch (MultiStructureException mse) {
            return ResponseEntity.status(mse.getStatus())
                    .body(new ReponseError(mse.getStatus(), mse.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }


    /**
     * Récupérer toutes les structures d'un utilisateur par userId
     * @param userId l'identifiant de l'utilisateur
     * @return ResponseEntity contenant la liste des structures ou une erreur
     */
    @GetMapping("/user/{userId}")
    public ResponseEntity<?> getAllStructuresByUserId(@PathVariable String userId) {
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            // The structures are loaded before the access check because the check needs their ids;
            // the helper passes those ids together with COLLABORATEUR_MODIFIER and
            // COLLABORATEUR_AJOUT to ApiAuthorizationService.
            List<Structure> structures = structureService.getAllStructuresByUserId(userId);
            requireSameUserOrCollaboratorRights(userId, structures);
            return ResponseEntity.ok(structures);
        } catch (MultiStructureException mse) {
            return ResponseEntity.status(mse.getStatus())
                    .body(new ReponseError(mse.getStatus(), mse.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Lister les structures non liées pour un utilisateur
     * GET /api/structure/user/no-associate?
     *      userId=...&
     *      page=0&
     *      size=10&
     *      sortBy=name&
     *      isAscending=false
     * @param userId identifiant de l'utilisateur
     * @param page numéro de page (commence à 0)
     * @param size taille de la page
     * @param sortBy champ de tri (optionnel, par défaut: createAt)
     * @param isAscending true pour tri ascendant, false pour tri descendant (par défaut: false)
     */
    @GetMapping("/user/no-associate")
    public ResponseEntity<?> getAllStructuresNoByUserId(
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            // Same default as the other list endpoints, createAt descending; the default size is
            // 20, and the size=10 in the doc example is only a request value.
            Sort sort = Sort.by(
                Sort.Direction.DESC, "createAt"
            );
            
            // Si un paramètre de tri est fourni, l'utiliser
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = Boolean.TRUE.equals(isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // Only the ids on the current page reach the access check, so each request is
            // authorised against the structures it actually returns, and page 0 and page 1 are
            // judged on different sets.
            Page<Structure> structures = structureService.getAllStructuresNoByUserId(userId, pageable);
            requireSameUserOrCollaboratorRights(userId, structures.getContent());
            return ResponseEntity.ok(structures);
        } catch (MultiStructureException mse) {
            return ResponseEntity.status(mse.getStatus())
                    .body(new ReponseError(mse.getStatus(), mse.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Les structures d'un autre utilisateur ne sont visibles qu'avec les droits collaborateur dans leur abonnement.
     */
    private void requireSameUserOrCollaboratorRights(String userId, List<Structure> structures) {
        // Maps the structures to their ids, which gives an empty id list when structures is empty,
        // and hands them with userId and the two collaborator roles to ApiAuthorizationService; a
        // MultiStructureException it throws propagates to the calling handler's catch.
        apiAuthorizationService.requireSameUserOrPermissionOnStructuresIfAuthenticated(userId,
                structures.stream().map(Structure::getId).toList(), RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
    }

    /**
     * Enregistre les réponses d'onboarding de la structure (sérialisées en JSON). Marque onboardingCompleted = true.
     */
    @PutMapping("/{id}/onboarding")
    public ResponseEntity<?> completeOnboarding(@PathVariable String id, @RequestBody CompleteOnboardingRequest request) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Loaded through the repository directly; a missing id throws EntityNotFoundException,
            // which is caught below as 404. A record with deleteAt set is not filtered out here,
            // unlike in updateStructure.
            Structure structure = structureRepository.findById(id).orElseThrow(() -> new jakarta.persistence.EntityNotFoundException("Structure introuvable"));
            // As in updateStructure, the permission check runs after the existence test, so an
            // unknown id yields 404 first.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(id, RoleKey.STRUCTURE_MODIFIER);
            // Answers are written only when present and non-empty; a null request, null answers or
            // empty answers keep any previously stored answers, yet onboarding is still marked
            // completed.
            if (request != null && request.answers() != null && !request.answers().isEmpty()) {
                // Serialised with a new default Jackson ObjectMapper built for this call, so no
                // mapper configuration from elsewhere applies; a serialisation failure lands in
                // the generic 500 catch.
                structure.setOnboardingAnswers(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(request.answers()));
            }
            // Set on every call that gets this far, so repeating the request leaves the flag true
            // and replaces the answers only when new ones are sent.
            structure.setOnboardingCompleted(true);
            // Saved through StructureService rather than the repository used for loading, so the
            // service's update path applies to this change.
            Structure updated = structureService.updateStructure(structure);
            return ResponseEntity.ok(updated);
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException ex) {
            throw ex;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'enregistrement de l'onboarding: " + e.getMessage()));
        }
    }

}
