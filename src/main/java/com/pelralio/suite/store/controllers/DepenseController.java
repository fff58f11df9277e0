/*
 * Exposes HTTP endpoints under /api/depense to create, read, update, delete, approve and reject
 * Depense records, and to list them with paging, sorting and filters. Each handler checks its path
 * or query input and then asks ApiAuthorizationService to require a RoleKey on the structure the
 * data belongs to. It then hands the work to DepenseService and wraps the result or failure in a
 * ResponseEntity. Single-record handlers take the structure from the stored record they load by
 * id, while list handlers take it from the structureId query parameter. Failures become
 * ReponseError bodies with status 400, 404, 409 or 500, and every handler except the POST
 * date-range search rethrows MultiStructureException unchanged.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.DepenseFilterRequest;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.DepenseService;
import com.pelralio.suite.store.services.MultiStructureException;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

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
 * Every route shares the /api/depense prefix, and CrossOrigin with "*" allows browser calls from
 * any origin.
 */
@RestController
@RequestMapping("/api/depense")
@CrossOrigin(origins = "*")
@Slf4j
public class DepenseController {

    /**
     * Performs every lookup, change and search. The controller keeps no other per-request state,
     * so each handler call stands alone.
     */
    private final DepenseService depenseService;
    /**
     * Checks a RoleKey on a structure before each service call, and during approval turns the
     * account id parameter into the user id given to the service.
     */
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Constructor injection sets both final fields once, when Spring builds the controller, before
     * any request is handled.
     */
    @Autowired
    public DepenseController(DepenseService depenseService, ApiAuthorizationService apiAuthorizationService) {
        this.depenseService = depenseService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Loads the record before deleting it so that the DEPENSE_SUPPRIMER check runs against the
     * structure stored on the record, not one named by the caller. deleteDepense is only reached
     * after that check returns without throwing.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteDepense(
            @PathVariable String id
    ) {
        try {
            // A blank id such as three spaces gets a 400 before any lookup or permission check
            // happens.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la dépense est requis"));
            }

            // An unknown id throws EntityNotFoundException here, and the first catch turns it into
            // a 404 whose message contains the id.
            Depense existing = depenseService.getDepenseById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Dépense non trouvée: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.DEPENSE_SUPPRIMER);

            depenseService.deleteDepense(id);
            // Success returns 200 with a plain text message, not the deleted entity.
            return ResponseEntity.ok().body("Dépense supprimée avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            // Rethrown so it leaves the handler instead of reaching the generic Exception catch
            // below, which would report it as a 500.
            throw e;
        } catch (Exception e) {
            // Any other failure, including one from the service delete itself, becomes a 500 with
            // the exception message appended to the French prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la suppression de la dépense: " + e.getMessage()));
        }
    }

    /**
     * Unlike the other single-record handlers, this one branches on the Optional instead of
     * throwing. The not-found 404 is therefore built inline, and the handler has no
     * EntityNotFoundException catch.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findDepenseById(
            @PathVariable String id
    ) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la dépense est requis"));
            }

            Optional<Depense> depenseOpt = depenseService.getDepenseById(id);
            if (depenseOpt.isPresent()) {
                // The record must be read before authorization because the DEPENSE_DETAILS check
                // needs its structure. The entity is returned only after that check completes
                // without throwing.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(depenseOpt.get().getStructureId(), RoleKey.DEPENSE_DETAILS);
                return ResponseEntity.ok(depenseOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Dépense non trouvée avec l'identifiant: " + id));
            }
        } catch (MultiStructureException e) {
            // Propagated unchanged, as in the other handlers; every other exception becomes a 500.
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération de la dépense: " + e.getMessage()));
        }
    }

    /**
     * Lists the Depense rows tied to one paiement fournisseur within a structure. The only catch
     * rethrows MultiStructureException, so any other exception leaves the method and is handled
     * outside this controller rather than becoming a ReponseError. That includes the
     * IllegalArgumentException PageRequest.of raises for a negative page or a size below 1.
     */
    @GetMapping("/by-paiement-fournisseur/{paiementFournisseurId}")
    public ResponseEntity<?> findAllByPaiementFournisseur(
            @PathVariable String paiementFournisseurId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            // Authorization runs first here, so a refused caller never reaches the sort or paging
            // code.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);

            // The default is unsorted, and sortBy is used exactly as sent, without the
            // snake-to-camel conversion the other listings apply. When isAscending is missing or
            // false the order is DESC: sortBy=createAt with no isAscending sorts createAt
            // descending.
            Sort sort = Sort.unsorted();
            if (sortBy != null && !sortBy.isBlank()) {
                sort = Sort.by(
                        isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC,
                        sortBy
                );
            }

            // With the defaults page=0 and size=20 this asks for the first 20 rows.
            Pageable pageable = PageRequest.of(page, size, sort);

            // The service result is returned as-is with status 200.
            return ResponseEntity.ok(
                    depenseService.findAllByPaiementFournisseur(
                            structureId,
                            paiementFournisseurId,
                            pageable
                    )
            );
        } catch (MultiStructureException e) {
            throw e;
        }
    }

    @PostMapping
    public ResponseEntity<?> createDepense(@RequestBody @Valid Depense depense
    ) {
        try {
            if (depense == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // structureId must be checked before the DEPENSE_AJOUT check, because that check needs
            // a structure to test. A null or blank value gives a 400.
            if (depense.getStructureId() == null || depense.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(depense.getStructureId(), RoleKey.DEPENSE_AJOUT);

            // Runs only after the permission check has returned without throwing.
            Depense createdDepense = depenseService.createDepense(depense);
            // Returns 201 Created with the entity the service returned, not the request body.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdDepense);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, for example from the service, counts as bad input and
            // is reported as 400 with its own message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la création de la dépense: " + e.getMessage()));
        }
    }

    /**
     * The path id takes priority over any id in the body. The stored record is loaded by the path
     * id and checked for DEPENSE_MODIFIER against its stored structure, and only then is the
     * body's id overwritten and the update delegated.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateDepense(
            @PathVariable String id,
            @RequestBody @Valid Depense depense
    ) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la dépense est requis"));
            }

            if (depense == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            Depense existing = depenseService.getDepenseById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Dépense non trouvée: " + id));
            // The check uses the existing record's structure, so a different structureId in the
            // body does not change which structure is authorized.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.DEPENSE_MODIFIER);

            // Setting the id after the check makes the service update the record that was just
            // authorized, whatever id the body carried.
            depense.setId(id);
            Depense updatedDepense = depenseService.updateDepense(depense);
            return ResponseEntity.ok(updatedDepense);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalStateException e) {
            // An IllegalStateException from the service maps to 409 Conflict, while an unknown id
            // maps to 404 through the catch above.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la mise à jour de la dépense: " + e.getMessage()));
        }
    }

    /**
     * Approves one Depense on behalf of the account named by validateByAccountId, after a
     * DEPENSE_APPROUVER check on the record's structure.
     */
    @PostMapping("/{id}/approuver")
    public ResponseEntity<?> approuverDepense(
            @PathVariable String id,
            @RequestParam String validateByAccountId
    ) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la dépense est requis"));
            }

            // The permission check runs only when the record is found. For an unknown id the call
            // goes straight to approuverDepense, and an EntityNotFoundException raised there
            // becomes a 404.
            depenseService.getDepenseById(id).ifPresent(existing ->
                    apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.DEPENSE_APPROUVER));

            // The raw account id goes through resolveUserId, and its result is passed as the
            // approver. The value approuverDepense returns is sent back with 200.
            return ResponseEntity.ok(depenseService.approuverDepense(id, apiAuthorizationService.resolveUserId(validateByAccountId)));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException gives 400 and IllegalStateException gives 409, each
            // carrying the exception message. Anything else falls to the 500 below.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'approbation de la dépense: " + e.getMessage()));
        }
    }

    /**
     * Rejects one Depense after a DEPENSE_REJETER check, following the same steps as approval but
     * without an approver. There is no IllegalArgumentException branch, so such an exception
     * reaches the generic catch and becomes a 500.
     */
    @PostMapping("/{id}/rejeter")
    public ResponseEntity<?> rejeterDepense(
            @PathVariable String id
    ) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la dépense est requis"));
            }

            // As in approval, an unknown id skips the check and lets rejeterDepense decide. An
            // EntityNotFoundException from it becomes a 404.
            depenseService.getDepenseById(id).ifPresent(existing ->
                    apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.DEPENSE_REJETER));

            return ResponseEntity.ok(depenseService.rejeterDepense(id));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (IllegalStateException e) {
            // An IllegalStateException from the service maps to 409 Conflict.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du refus de la dépense: " + e.getMessage()));
        }
    }

    /**
     * Lists every Depense of one structure, page by page. This is the only listing handler that
     * tests structureId for blank before authorizing and that maps IllegalArgumentException to 400
     * instead of 500.
     */
    @GetMapping
    public ResponseEntity<?> findAllDepenses(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            // Spring already rejects a missing required structureId before this method runs; this
            // branch handles a value that is present but empty or blank.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Authorization follows the blank check, so the permission service never sees a blank
            // structure id from this handler.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);

            // Without sortBy, the page is ordered by createAt, newest first. With sortBy, the
            // converted name is used, and only an explicit isAscending=true gives ASC, so sortBy
            // alone still sorts descending.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // 1, and the catch below reports that as 400. For example, page=-1 returns 400 here
            // but 500 in most other listings.
            Pageable pageable = PageRequest.of(page, size, sort);
            // The Page from the service is serialized whole, so the response carries paging
            // metadata as well as the rows.
            Page<Depense> depenses = depenseService.findAllDepenses(structureId, pageable);

            return ResponseEntity.ok(depenses);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Lists the Depense rows linked to one commande within a structure. The Pageable is built
     * before the DEPENSE_VIEW check, so an invalid page or size fails first and is reported as 500
     * by the generic catch.
     */
    @GetMapping("/commande/{commandeId}")
    public ResponseEntity<?> findAllDepensesByCommandeId(
            @PathVariable String commandeId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            // Same sort rules as the full listing: createAt descending unless sortBy is given,
            // with ASC only when isAscending is true.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            // Both the commande id and the structure id go to the service, so the result is
            // limited to that structure.
            Page<Depense> depenses = depenseService.findAllDepensesByCommandeId(commandeId, structureId, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Helper method to parse comma-separated IDs string into a list
     * @param ids Comma-separated string of IDs
     * @return List of IDs, or null if the input string is null or empty
     */
    public static List<String> parseCommaSeparatedIds(String ids) {
        // Returns null for null input and for input made only of spaces, and callers pass that
        // null to the service unchanged.
        if (ids == null || ids.trim().isEmpty()) {
            return null;
        }
        // Each piece is trimmed and empty pieces are dropped: " a, ,b," becomes [a, b]. An input
        // of only commas, such as ",", yields an empty list rather than null, because every piece
        // is empty.
        return Arrays.stream(ids.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Searches one structure's Depense rows created between startDate and endDate. It accepts an
     * optional free-text filter and comma-separated lists of user, category, client and state ids.
     * Both dates are parsed from ISO-8601 date-times into OffsetDateTime before the method runs.
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllDepensesByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String userIds,
            @RequestParam(required = false) String categoryIds,
            @RequestParam(required = false) String clientIds,
            @RequestParam(required = false) String depenseStates
    ) {
        try {
            // Authorization runs before any sort or list work, so a refused caller gets
            // MultiStructureException or whatever the check throws before parsing happens.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);

            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);

            // Convert comma-separated strings to lists
            List<String> userIdList = parseCommaSeparatedIds(userIds);
            List<String> categoryIdList = parseCommaSeparatedIds(categoryIds);
            List<String> clientIdList = parseCommaSeparatedIds(clientIds);
            // States are passed as plain strings, not bound to DemandeDepenseState as they are on
            // the /state routes.
            List<String> depenseStateList = parseCommaSeparatedIds(depenseStates);

            // The last argument, the column filters, is always null on this GET route; only the
            // POST variant fills it from a request body.
            Page<Depense> depenses = depenseService.findAllDepensesByCreateDateBetween(
                    structureId, startDate, endDate, pageable, filter, userIdList, categoryIdList, clientIdList, depenseStateList, null);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Performs the same search as the GET route with the same query parameters, plus an optional
     * JSON body whose column filters are passed to the service. When the body is absent, the
     * column filters stay null.
     */
    @PostMapping("/date-range")
    public ResponseEntity<?> findAllDepensesByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String userIds,
            @RequestParam(required = false) String categoryIds,
            @RequestParam(required = false) String clientIds,
            @RequestParam(required = false) String depenseStates,
            @RequestBody(required = false) DepenseFilterRequest body
    ) {
        try {
            // Like the GET route, this handler authorizes before building the sort and lists.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);

            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);

            // Convert comma-separated strings to lists
            List<String> userIdList = parseCommaSeparatedIds(userIds);
            List<String> categoryIdList = parseCommaSeparatedIds(categoryIds);
            List<String> clientIdList = parseCommaSeparatedIds(clientIds);
            // Each list is null when its parameter is absent or blank, so the service receives
            // null rather than an empty list for filters that were not given.
            List<String> depenseStateList = parseCommaSeparatedIds(depenseStates);

            // Extract column filters if provided
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;

            // The query-string id lists and the body's column filters are passed together in one
            // service call.
            Page<Depense> depenses = depenseService.findAllDepensesByCreateDateBetween(
                    structureId, startDate, endDate, pageable, filter, userIdList, categoryIdList, clientIdList, depenseStateList, columnFilters);

            return ResponseEntity.ok(depenses);
        } catch (Exception e) {
            // This handler has a single catch, so every exception, MultiStructureException
            // included, is reported as a 500 with its message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Computes statistics over the same filtered set as the date-range search, taking the same
     * query parameters and optional body but no paging or sorting.
     */
    @PostMapping("/date-range/stats")
    public ResponseEntity<?> getDepenseListStats(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String userIds,
            @RequestParam(required = false) String categoryIds,
            @RequestParam(required = false) String clientIds,
            @RequestParam(required = false) String depenseStates,
            @RequestBody(required = false) DepenseFilterRequest body
    ) {
        try {
            // Convert comma-separated strings to lists
            List<String> userIdList = parseCommaSeparatedIds(userIds);
            List<String> categoryIdList = parseCommaSeparatedIds(categoryIds);
            List<String> clientIdList = parseCommaSeparatedIds(clientIds);
            List<String> depenseStateList = parseCommaSeparatedIds(depenseStates);

            // The same null rule as the search applies: without a body, the service receives null
            // column filters.
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;

            // Here the lists are parsed before authorization. Parsing changes no shared state, so
            // a caller who is refused still gets only the authorization outcome.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            // Whatever getDepenseListStats returns is sent back unchanged with 200.
            return ResponseEntity.ok(depenseService.getDepenseListStats(
                    structureId, startDate, endDate, filter, userIdList, categoryIdList, clientIdList, depenseStateList, columnFilters));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du calcul des statistiques des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Lists one structure's Depense rows of a given type that were created in the date range.
     * depenseType is a free string from the path, passed to the service unchanged.
     */
    @GetMapping("/type/{depenseType}/date-range")
    public ResponseEntity<?> findAllDepensesByTypeAndCreateDateBetween(
            @PathVariable String depenseType,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            // Same sort rules as the other listings, with createAt descending as the default.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // The Pageable is built before this check, so a negative page or a size below 1
            // becomes a 500 through the generic catch.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            Page<Depense> depenses = depenseService.findAllDepensesByTypeAndCreateDateBetween(
                    depenseType, structureId, startDate, endDate, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Spring binds depenseState from the path to the DemandeDepenseState enum before the method
     * runs. A name that matches no constant fails at that point, so the method's catches never see
     * it.
     */
    @GetMapping("/state/{depenseState}/date-range")
    public ResponseEntity<?> findAllDepensesByCreateDateBetweenByState(
            @PathVariable DemandeDepenseState depenseState,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // The state, structure and date bounds are all passed to the service, which applies
            // them together.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            Page<Depense> depenses = depenseService.findAllDepensesByCreateDateBetweenByState(
                    depenseState, structureId, startDate, endDate, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Narrows the state and date search to the account taken from the neededByAccountId path
     * segment.
     */
    @GetMapping("/state/{depenseState}/account/{neededByAccountId}/date-range")
    public ResponseEntity<?> findAllDepensesByCreateDateBetweenByStateByAccount(
            @PathVariable DemandeDepenseState depenseState,
            @PathVariable String neededByAccountId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            // neededByAccountId is passed as sent, without resolveUserId, unlike the approver id
            // in approval.
            Page<Depense> depenses = depenseService.findAllDepensesByCreateDateBetweenByStateByAccount(
                    depenseState, neededByAccountId, structureId, startDate, endDate, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Uses the same filters as the previous route but applies the date range to the update date,
     * so the default sort key here is updateAt, descending.
     */
    @GetMapping("/state/{depenseState}/account/{neededByAccountId}/update-date-range")
    public ResponseEntity<?> findAllDepensesByUpdateDateBetweenByStateByAccount(
            @PathVariable DemandeDepenseState depenseState,
            @PathVariable String neededByAccountId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            // A sortBy value still replaces updateAt entirely, so sorting by another column drops
            // the update-date ordering.
            Sort sort = Sort.by(Sort.Direction.DESC, "updateAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            Page<Depense> depenses = depenseService.findAllDepensesByUpdateDateBetweenByStateByAccount(
                    depenseState, neededByAccountId, structureId, startDate, endDate, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Lists one structure's Depense rows of a given type with no date bounds, using the same sort
     * and paging rules as the other listings.
     */
    @GetMapping("/type/{depenseType}")
    public ResponseEntity<?> findAllDepensesByDepenseType(
            @PathVariable String depenseType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            Page<Depense> depenses = depenseService.findAllDepensesByDepenseType(depenseType, structureId, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Lists one structure's Depense rows for the account in the path, with no date or state
     * filter.
     */
    @GetMapping("/needed-by/{neededByAccountId}")
    public ResponseEntity<?> findAllDepensesByNeededByAccountId(
            @PathVariable String neededByAccountId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            Page<Depense> depenses = depenseService.findAllDepensesByNeededByAccountId(neededByAccountId, structureId, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Lists one structure's Depense rows by the validator account id from the path. That id goes
     * to the service as sent, without the resolveUserId step used when approving.
     */
    @GetMapping("/validated-by/{validateByAccountId}")
    public ResponseEntity<?> findAllDepensesByValidateByAccountId(
            @PathVariable String validateByAccountId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Default sort
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convert snake_case to camelCase
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // As in the neighbouring listings, paging errors come before authorization and end up
            // as a 500.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.DEPENSE_VIEW);
            Page<Depense> depenses = depenseService.findAllDepensesByValidateByAccountId(validateByAccountId, structureId, pageable);

            return ResponseEntity.ok(depenses);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }
}
