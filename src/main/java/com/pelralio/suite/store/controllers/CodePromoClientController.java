/*
 * Serves promo-code records over HTTP under /api/code-promo-client. It supports paged and sorted
 * listing with a free-text filter and optional per-column filters, with or without a creation-date
 * range, plus lookup by id or code, creation, update and deletion. Each handler validates its
 * required identifiers, calls the authorization service with a structure id and a RoleKey, then
 * delegates to CodePromoClientService. For id-based operations the record is loaded first, so the
 * permission is checked against its stored structure. Each GET/POST list pair shares one private
 * method, and the POST variant only adds column filters from the body.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.CodePromoClientService;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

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

@Slf4j
@RestController
@RequestMapping("/api/code-promo-client")
@CrossOrigin(origins = "*")
public class CodePromoClientController {

    /**
     * Both collaborators are final and set once by the constructor; the controller holds no other
     * state.
     */
    private final CodePromoClientService codePromoClientService;
    private final ApiAuthorizationService apiAuthorizationService;

    @Autowired
    public CodePromoClientController(CodePromoClientService codePromoClientService,
                                     ApiAuthorizationService apiAuthorizationService) {
        this.codePromoClientService = codePromoClientService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Supprimer un code promo par id (permission CODE_PROMO_SUPPRIMER, structure = structure du code promo).
     * DELETE /api/code-promo-client/{id}
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteCodePromoClient(@PathVariable String id) {
        try {
            // A missing id, or one that is only whitespace such as "  ", is rejected with 400
            // before any lookup.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du code promo est requis"));
            }

            // Loading the record first supplies the structure to check permissions on; an unknown
            // id throws EntityNotFoundException, which the branch below answers with 404 before
            // any permission check runs.
            CodePromoClient existing = codePromoClientService.getCodePromoClientById(id)
                    .orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
                            "Code promo introuvable: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    existing.getStructureId(), RoleKey.CODE_PROMO_SUPPRIMER);

            // Deletion runs only after the permission call has returned without throwing.
            codePromoClientService.deleteCodePromoClient(id);

            return ResponseEntity.status(HttpStatus.OK)
                    .body("Code promo supprimé avec succès");
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            // Rethrown so the generic Exception branch below does not turn it into a 500 response;
            // it propagates out of the controller. Every handler repeats this branch.
            throw e;
        } catch (Exception e) {
            // Any other failure is answered with 500 and the exception message appended. This
            // includes an IllegalArgumentException, which has no separate branch in this handler.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du code promo: " + e.getMessage()));
        }
    }

    /**
     * Récupérer tous les codes promo d'une structure avec pagination et filtres optionnels (GET avec query params)
     * GET /api/code-promo-client?structureId=xxx&page=0&size=20&sortBy=createAt&isAscending=false&filter=texte
     * Filtres par colonne : utilisez POST /api/code-promo-client/search avec body columnFilters.
     */
    @GetMapping
    public ResponseEntity<?> findAllCodePromoClients(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // A GET carries no body, so column filters are always null here; all other work is shared
        // with the POST variant.
        return findAllCodePromoClientsInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    /**
     * Récupérer tous les codes promo d'une structure avec pagination et filtres POST (pour body columnFilters)
     * POST /api/code-promo-client/search
     * Body: { "columnFilters": [...] }
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllCodePromoClientsPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // A missing body leaves columnFilters null, giving the same behaviour as the GET endpoint.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllCodePromoClientsInternal(structureId, page, size, sortBy, isAscending, filter, columnFilters);
    }

    /**
     * Shared by both plain list endpoints. It validates the structure id, checks CODE_PROMO_VIEW,
     * builds a Pageable, and returns the service's Page as the response body.
     */
    private ResponseEntity<?> findAllCodePromoClientsInternal(
            String structureId, int page, int size, String sortBy, Boolean isAscending, String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // The permission check comes before any query is built, so a call that throws here
            // never reaches the service.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.CODE_PROMO_VIEW);

            // Default order when no sortBy is given: newest createAt first.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The requested column name is passed through Utils.snakeToCamel before becoming
                // the property name given to Sort.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true selects ascending; null and false both give descending.
                // For example, sortBy set with isAscending omitted sorts descending.
                Sort.Direction direction = (isAscending != null && isAscending) ?
                        Sort.Direction.ASC : Sort.Direction.DESC;
                // The requested sort replaces the default entirely, so results are ordered by that
                // single property.
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of rejects a negative page or a size below one with
            // IllegalArgumentException, which the catch below maps to 400. For example, size=0
            // yields 400.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<CodePromoClient> codePromoClients = codePromoClientService.findAllCodePromoClients(
                    structureId, pageable, filter, columnFilters);

            // The Page is returned as is, so the body carries the content together with its paging
            // metadata.
            return ResponseEntity.ok(codePromoClients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des codes promo: " + e.getMessage()));
        }
    }

    /**
     * Récupérer tous les codes promo d'une structure triés et filtrés par intervalle de dates de création (GET)
     * GET /api/code-promo-client/date-range?structureId=xxx&startDate=...&endDate=...&page=0&size=20&filter=texte
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllCodePromoClientsByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // Column filters are null for this GET variant, as in the plain list endpoint.
        return findAllCodePromoClientsByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy, isAscending, filter, null);
    }

    /**
     * Mêmes filtres date + filtres par colonne (POST avec body columnFilters)
     * POST /api/code-promo-client/date-range/search
     * Body: { "columnFilters": [...] }
     */
    @PostMapping("/date-range/search")
    public ResponseEntity<?> findAllCodePromoClientsByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllCodePromoClientsByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy, isAscending, filter, columnFilters);
    }

    /**
     * Follows the same flow as findAllCodePromoClientsInternal, and additionally requires a start
     * and end date that are passed to the service together with the pageable.
     */
    private ResponseEntity<?> findAllCodePromoClientsByCreateDateBetweenInternal(
            String structureId, OffsetDateTime startDate, OffsetDateTime endDate,
            int page, int size, String sortBy, Boolean isAscending, String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Only presence is checked here; the order of the two dates is left to the service.
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.CODE_PROMO_VIEW);

            // Sorting is built exactly as in the plain list method, defaulting to createAt
            // descending.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ?
                        Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            Page<CodePromoClient> codePromoClients = codePromoClientService.findAllCodePromoClientsByCreateDateBetween(
                    structureId, startDate, endDate, pageable, filter, columnFilters);

            return ResponseEntity.ok(codePromoClients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des codes promo: " + e.getMessage()));
        }
    }

    /**
     * Récupérer un code promo par id (permission CODE_PROMO_DETAILS).
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getCodePromoClientById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du code promo est requis"));
            }

            // The lookup runs before the permission check because the structure to check comes
            // from the record itself.
            Optional<CodePromoClient> codePromoClientOpt = codePromoClientService.getCodePromoClientById(id);

            if (codePromoClientOpt.isPresent()) {
                // CODE_PROMO_DETAILS is checked on the record's stored structure, and the record
                // is returned only after this call completes.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                        codePromoClientOpt.get().getStructureId(), RoleKey.CODE_PROMO_DETAILS);
                return ResponseEntity.ok(codePromoClientOpt.get());
            } else {
                // An unknown id gets 404 without the permission call ever running.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Code promo introuvable avec l'identifiant: " + id));
            }
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du code promo: " + e.getMessage()));
        }
    }

    /**
     * Récupérer un code promo par son code (permission CAISSE_CODE_PROMO).
     */
    @GetMapping("/code/{codePromo}")
    public ResponseEntity<?> getCodePromoClientByCode(
            @PathVariable String codePromo,
            @RequestParam String structureId) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Here the structure comes from the query parameter, so CAISSE_CODE_PROMO is checked
            // before the lookup. The lookup then receives both the code and that structure id.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.CAISSE_CODE_PROMO);
            Optional<CodePromoClient> codePromoClientOpt = codePromoClientService.getCodePromoClientByCode(codePromo, structureId);

            if (codePromoClientOpt.isPresent()) {
                return ResponseEntity.ok(codePromoClientOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Code promo introuvable avec le code: " + codePromo));
            }
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du code promo: " + e.getMessage()));
        }
    }

    /**
     * Créer un nouveau code promo (permission CODE_PROMO_AJOUT).
     */
    @PostMapping
    public ResponseEntity<?> createCodePromoClient(
            @RequestBody @Valid CodePromoClient codePromoClient) {
        try {
            if (codePromoClient == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // The structure id is required because the permission check below is made against it.
            if (codePromoClient.getStructureId() == null || codePromoClient.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    codePromoClient.getStructureId(), RoleKey.CODE_PROMO_AJOUT);
            // An IllegalArgumentException from the service is answered with 400 by the branch
            // below.
            CodePromoClient createdCodePromoClient = codePromoClientService.createCodePromoClient(codePromoClient);
            // A successful creation answers 201 with the entity the service returned.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdCodePromoClient);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du code promo: " + e.getMessage()));
        }
    }

    /**
     * Mettre à jour un code promo existant (permission CODE_PROMO_MODIFIER, structure = structure du code promo).
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateCodePromoClient(
            @PathVariable String id,
            @RequestBody @Valid CodePromoClient codePromoClient) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du code promo est requis"));
            }

            if (codePromoClient == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // The current record is loaded first so that CODE_PROMO_MODIFIER is checked on its
            // stored structure. An unknown id is answered with 404 by the EntityNotFoundException
            // branch.
            CodePromoClient existing = codePromoClientService.getCodePromoClientById(id)
                    .orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
                            "Code promo introuvable: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    existing.getStructureId(), RoleKey.CODE_PROMO_MODIFIER);
            // Moving a record to another structure also needs permission there. A stored structure
            // S1 with a body structure S2 checks S1 and then S2; a null or equal target checks S1
            // only.
            String targetStructureId = codePromoClient.getStructureId();
            if (targetStructureId != null && !targetStructureId.equals(existing.getStructureId())) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                        targetStructureId, RoleKey.CODE_PROMO_MODIFIER);
            }

            // The path id overwrites any id in the body, so the update targets the record named in
            // the URL.
            codePromoClient.setId(id);

            CodePromoClient updatedCodePromoClient = codePromoClientService.updateCodePromoClient(codePromoClient);
            return ResponseEntity.ok(updatedCodePromoClient);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du code promo: " + e.getMessage()));
        }
    }

}
