/*
 * Exposes the accounting expense endpoints under /api/comptabilite: four paged GET lookups of
 * Depense records and a create and an update route. Each GET handler builds a Sort from
 * sortBy/isAscending, wraps it with page and size in a PageRequest, passes it with the filters to
 * ComptabiliteService and returns the resulting Page as the body. The write handlers check a few
 * required fields, then delegate to the service. An IllegalArgumentException becomes a 400 on
 * writes, and any other exception becomes a 500 whose ReponseError message carries the exception
 * text. The injected service is the only shared state.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ComptabiliteService;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/comptabilite")
@CrossOrigin(origins = "*")
public class ComptabiliteController {

    /**
     * Set once by the constructor and used by every handler; the controller keeps no other state
     * between requests.
     */
    private final ComptabiliteService comptabiliteService;

    @Autowired
    public ComptabiliteController(ComptabiliteService comptabiliteService) {
        this.comptabiliteService = comptabiliteService;
    }

    /**
     * Most filtered listing: structure and date range are required, and the user, category and
     * state filters arrive as comma-separated strings rather than repeated parameters.
     */
    @GetMapping("/depenses")
    public ResponseEntity<?> getAllDepense(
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
            @RequestParam(required = false) String depenseStates) {
        try {
            // The three lists are parsed by the static helper on DepenseController; because this
            // runs inside the try, anything it throws surfaces as a 500, not a 400.
            List<String> userIdList = DepenseController.parseCommaSeparatedIds(userIds);
            List<String> categoryIdList = DepenseController.parseCommaSeparatedIds(categoryIds);
            List<String> depenseStateList = DepenseController.parseCommaSeparatedIds(depenseStates);

            // Spring already rejects a request with no structureId at all, so this check only
            // catches one that is present but blank; for example "structureId=%20" trims to empty
            // and returns 400.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Newest-created first unless sortBy is given. Then sortBy replaces createAt entirely
            // rather than adding a second key. sortBy=montant&isAscending=true gives montant ASC,
            // while sortBy=montant with isAscending omitted or false gives montant DESC.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException, which the generic catch turns into a 500. With the
            // defaults, page=0 and size=20 ask for the first twenty rows.
            Pageable pageable = PageRequest.of(page, size, sort);

            // The free-text filter and the three id lists go to the service untouched; how an
            // empty or absent list narrows the query is decided there.
            Page<Depense> depenses = comptabiliteService.getAllDepense(
                    structureId, startDate, endDate, pageable, filter, userIdList, categoryIdList, depenseStateList);
            
            return ResponseEntity.ok(depenses);
        } catch (Exception e) {
            // The exception message is appended to a fixed French prefix, so the client sees the
            // underlying cause text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * The state path segment is converted to DemandeDepenseState by Spring before this body runs,
     * so an unknown name is rejected without reaching the catch below. Unlike getAllDepense,
     * structureId here is passed on without a blank check.
     */
    @GetMapping("/depenses/state/{depenseState}")
    public ResponseEntity<?> getAllDepenseByState(
            @PathVariable DemandeDepenseState depenseState,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Same sorting rule as getAllDepense: createAt DESC by default, or sortBy with the
            // direction chosen by isAscending.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);

            Page<Depense> depenses = comptabiliteService.getAllDepenseByState(
                    depenseState, structureId, startDate, endDate, pageable);
            
            return ResponseEntity.ok(depenses);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Narrows the state listing to one account taken from the path; the paging and sorting rules
     * match the previous handler.
     */
    @GetMapping("/depenses/state/{depenseState}/account/{neededByAccountId}")
    public ResponseEntity<?> getAllDepenseByStateByAccount(
            @PathVariable DemandeDepenseState depenseState,
            @PathVariable String neededByAccountId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);

            Page<Depense> depenses = comptabiliteService.getAllDepenseByStateByAccount(
                    depenseState, neededByAccountId, structureId, startDate, endDate, pageable);
            
            return ResponseEntity.ok(depenses);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    /**
     * Same path parameters as the account listing. It calls a separate service method and defaults
     * to sorting on updateAt, so the most recently modified records come first. Which timestamp
     * the start and end range is applied to is decided by that service method.
     */
    @GetMapping("/depenses/state/{depenseState}/account/{neededByAccountId}/update-date-range")
    public ResponseEntity<?> getAllDepenseUpdateByStateByAccount(
            @PathVariable DemandeDepenseState depenseState,
            @PathVariable String neededByAccountId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // The default is updateAt rather than createAt. A supplied sortBy still replaces it
            // completely.
            Sort sort = Sort.by(Sort.Direction.DESC, "updateAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);

            Page<Depense> depenses = comptabiliteService.getAllDepenseUpdateByStateByAccount(
                    depenseState, neededByAccountId, structureId, startDate, endDate, pageable);
            
            return ResponseEntity.ok(depenses);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des dépenses: " + e.getMessage()));
        }
    }

    @PostMapping("/depenses")
    public ResponseEntity<?> insertDepense(@RequestBody @Valid Depense depense) {
        try {
            if (depense == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // A Depense without a non-blank structureId is refused with 400 before the service is
            // called.
            if (depense.getStructureId() == null || depense.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            Depense createdDepense = comptabiliteService.insertDepense(depense);
            // A successful insert answers 201 with whatever entity the service returned.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdDepense);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création de la dépense: " + e.getMessage()));
        }
    }

    /**
     * Full update of one expense, identified by the path segment.
     */
    @PutMapping("/depenses/{id}")
    public ResponseEntity<?> updateDepense(
            @PathVariable String id,
            @RequestBody @Valid Depense depense) {
        try {
            // The path variable cannot be absent on this route, so this only guards against an id
            // that is whitespace, such as "%20".
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la dépense est requis"));
            }
            
            if (depense == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // The path id overwrites any id in the body. A PUT to /depenses/abc whose body carries
            // id "xyz" is updated as "abc".
            depense.setId(id);
            Depense updatedDepense = comptabiliteService.updateDepense(depense);
            // Answers 200 with the entity returned by the service. Service argument errors become
            // 400 and all other failures become 500, as in insertDepense.
            return ResponseEntity.ok(updatedDepense);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de la dépense: " + e.getMessage()));
        }
    }

}
