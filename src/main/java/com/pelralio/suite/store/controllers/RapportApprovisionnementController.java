/*
 * Exposes supply reports as a JSON REST API under /api/rapport-approvisionnement: three paged
 * listings, a lookup by id, and create, update and delete. Every handler has the same shape:
 * reject blank input with a 400, call RapportApprovisionnementService, then map exceptions to
 * statuses, with IllegalArgumentException giving 400, EntityNotFoundException giving 404 on the
 * create, update and delete endpoints, and anything else giving 500. Error responses carry a
 * ReponseError built from the status and a message. The three listings build the same Sort and
 * PageRequest before delegating, so a change to sorting or paging rules must be made in all three.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RapportApprovisionnementService;

import jakarta.persistence.EntityNotFoundException;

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
 * origins = "*" lets browser scripts from any origin call every endpoint of this controller.
 */
@RestController
@RequestMapping("/api/rapport-approvisionnement")
@CrossOrigin(origins = "*")
public class RapportApprovisionnementController {
    
    private final RapportApprovisionnementService rapportApprovisionnementService;

    @Autowired
    public RapportApprovisionnementController(RapportApprovisionnementService rapportApprovisionnementService) {
        this.rapportApprovisionnementService = rapportApprovisionnementService;
    }

    /**
     * Lists one structure's reports a page at a time; filter, fournisseurId, userId and both dates
     * are optional and go to the service unchanged, as null when absent. Dates are parsed as ISO
     * date-times with an offset, and a value that does not parse is refused by Spring before this
     * method runs.
     */
    @GetMapping
    public ResponseEntity<?> findAllRapportApprovisionnements(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String fournisseurId,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        try {
            // A missing structureId is already refused by Spring as a required parameter; this
            // check catches a value that is present but blank, such as "structureId=" or only
            // spaces.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Without sortBy the newest reports come first, ordered by the entity's createAt
            // property.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit isAscending=true gives ascending order; false or an absent flag
                // both sort descending, so sortBy=x alone sorts x descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Page numbers start at 0; PageRequest.of throws IllegalArgumentException for a
            // negative page or a size below one, which the catch below turns into 400.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<RapportApprovisionnement> rapports = rapportApprovisionnementService
                    .findAllRapportApprovisionnements(structureId, filter, fournisseurId, userId, startDate, endDate, pageable);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            // Also receives any IllegalArgumentException thrown by the service, whose message
            // reaches the client as the 400 text.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Every other failure answers 500 with the exception's own message appended to the
            // French text, so the client sees the underlying cause.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des rapports d'approvisionnement: " + e.getMessage()));
        }
    }

    /**
     * Same query as the GET listing plus per-column filters; the filters travel in the JSON body
     * of a POST while every other criterion stays a query parameter.
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllRapportApprovisionnementsSearch(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String fournisseurId,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestBody(required = false) ColumnFilterRequest body) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Default sort and direction rules are identical to the GET listing.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");

            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // A missing body gives null column filters, and that null is passed as the service's
            // extra argument.
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            Page<RapportApprovisionnement> rapports = rapportApprovisionnementService
                    .findAllRapportApprovisionnements(structureId, filter, fournisseurId, userId, startDate, endDate, pageable, columnFilters);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des rapports d'approvisionnement: " + e.getMessage()));
        }
    }

    /**
     * Date-bounded listing; here both dates are mandatory, and no text, supplier or user filter is
     * accepted.
     */
    @GetMapping("/by-date-range")
    public ResponseEntity<?> findAllRapportApprovisionnementsByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Spring already refuses a request where either required date is absent; this check
            // gives the handler's own message if either still arrives null.
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }
            
            // JPQL query: the sort names the entity property (createAt); a client-supplied sortBy
            // is converted to camelCase.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // The service takes the two dates before structureId, unlike the parameter order of
            // this method.
            Page<RapportApprovisionnement> rapports = rapportApprovisionnementService
                    .findAllRapportApprovisionnementsByCreateDateBetween(startDate, endDate, structureId, pageable);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des rapports d'approvisionnement par date: " + e.getMessage()));
        }
    }

    /**
     * Returns the report itself as JSON, or a 404 ReponseError that echoes the requested id.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findRapportApprovisionnementById(@PathVariable String id) {
        try {
            // A path segment made only of spaces still matches this route and is refused here with
            // 400.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport d'approvisionnement est requis"));
            }
            
            Optional<RapportApprovisionnement> rapport = rapportApprovisionnementService.findRapportApprovisionnementById(id);
            // An empty Optional from the service means no report has that id, answered as 404
            // instead of a null body.
            if (rapport.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND, "Rapport d'approvisionnement introuvable avec l'identifiant: " + id));
            }
            
            return ResponseEntity.ok(rapport.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération du rapport d'approvisionnement: " + e.getMessage()));
        }
    }

    /**
     * Creates a report from the JSON body and answers 201 Created with the entity the service
     * returns, not the one that was sent.
     */
    @PostMapping
    public ResponseEntity<?> insertRapportApprovisionnement(@RequestBody RapportApprovisionnement rapportApprovisionnement) {
        try {
            // A null body answers 400 with the handler's own message before the service is called.
            if (rapportApprovisionnement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du rapport d'approvisionnement sont requises"));
            }
            
            RapportApprovisionnement createdRapport = rapportApprovisionnementService.createRapportApprovisionnement(rapportApprovisionnement);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // EntityNotFoundException from the service becomes 404 rather than falling through to
            // the generic 500.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la création du rapport d'approvisionnement: " + e.getMessage()));
        }
    }

    /**
     * Replaces the report named in the path with the JSON body; the service decides whether an
     * unknown id is a 404.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateRapportApprovisionnement(@PathVariable String id,
            @RequestBody RapportApprovisionnement rapportApprovisionnement) {
        try {
            if (rapportApprovisionnement == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du rapport d'approvisionnement sont requises"));
            }
            
            // Overwrites any id in the body with the path id, so a body carrying another id still
            // updates the report named in the URL.
            rapportApprovisionnement.setId(id);
            RapportApprovisionnement updatedRapport = rapportApprovisionnementService.updateRapportApprovisionnement(rapportApprovisionnement);
            return ResponseEntity.ok(updatedRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la mise à jour du rapport d'approvisionnement: " + e.getMessage()));
        }
    }

    /**
     * Deletes by id; localNetwork is optional and forwarded as is, so the service receives null
     * when the client omits it.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteRapportApprovisionnement(@PathVariable String id,
            @RequestParam(required = false) Boolean localNetwork) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport d'approvisionnement est requis"));
            }
            
            // Failures from the service follow the same mapping as the other write endpoints: 400,
            // 404 or 500.
            rapportApprovisionnementService.deleteRapportApprovisionnement(id, localNetwork);
            // Success answers 200 with an empty body, not 204 No Content.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la suppression du rapport d'approvisionnement: " + e.getMessage()));
        }
    }
}
