/*
 * Serves REST endpoints under /api/rapport-fournisseur that list, fetch, create, update and delete
 * RapportFournisseur records, and hands each call to the injected RapportFournisseurService. The
 * list endpoint turns page, size, sortBy and isAscending into a Pageable, then sends it to the
 * service with the structure id, optional text filter and optional date range. Handlers that take
 * an id or a body check them first. Each handler then catches exceptions from the service:
 * IllegalArgumentException becomes 400, EntityNotFoundException becomes 404 in the create, update
 * and delete handlers, and anything else becomes 500. Every error carries a ReponseError body.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.RapportFournisseur;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RapportFournisseurService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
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
 * The base path applies to every handler, and CrossOrigin accepts requests from any origin.
 */
@RestController
@RequestMapping("/api/rapport-fournisseur")
@CrossOrigin(origins = "*")
public class RapportFournisseurController {

    /**
     * This service is the controller's only dependency, and no request state is kept here.
     */
    private final RapportFournisseurService rapportFournisseurService;

    /**
     * Spring injects the service through this constructor.
     */
    @Autowired
    public RapportFournisseurController(RapportFournisseurService rapportFournisseurService) {
        this.rapportFournisseurService = rapportFournisseurService;
    }

    /**
     * Spring enforces that structureId is present, page defaults to 0 and size to 20. The filter
     * and ISO date-time bounds are null when absent.
     */
    @GetMapping
    public ResponseEntity<?> findAllRapportFournisseurs(
        @RequestParam String structureId,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "20") int size,
        @RequestParam(required = false) String sortBy,
        @RequestParam(required = false) Boolean isAscending,
        @RequestParam(required = false) String filter,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate
    ) {
        try {
            // A whitespace-only structureId passes Spring's required check but is rejected here
            // with 400.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Records are sorted by createAt, newest first, unless sortBy supplies another field,
            // which then replaces this order.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The client's field name is converted with Utils.snakeToCamel before it is used
                // as the sort property.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // A null or false isAscending gives descending order, so sortBy=x alone sorts x
                // from high to low.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // For a negative page or a size below 1, PageRequest.of throws
            // IllegalArgumentException, which the catch below turns into 400.
            Pageable pageable = PageRequest.of(page, size, sort);
            // The Page returned by the service is sent back as JSON with status 200.
            Page<RapportFournisseur> rapports = rapportFournisseurService.findAllRapportFournisseurs(structureId, filter, startDate, endDate, pageable);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other exception becomes 500, with its message appended to a French prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération des rapports fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Only IllegalArgumentException and generic exceptions are caught here, so an
     * EntityNotFoundException would produce 500, not 404.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findRapportFournisseurById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport fournisseur est requis"));
            }
            
            // An empty Optional from the service, not an exception, signals that no record
            // matches.
            Optional<RapportFournisseur> rapport = rapportFournisseurService.findRapportFournisseurById(id);
            if (rapport.isEmpty()) {
                // The 404 body includes the id that was not found.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Rapport fournisseur introuvable avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(rapport.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la récupération du rapport fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Spring rejects a missing body before this method runs. The null check guards the service
     * call.
     */
    @PostMapping
    public ResponseEntity<?> insertRapportFournisseur(@RequestBody RapportFournisseur rapportFournisseur) {
        try {
            if (rapportFournisseur == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du rapport fournisseur sont requises"));
            }
            
            // Status 201 carries the record returned by the service, including any values it set
            // during creation.
            RapportFournisseur createdRapport = rapportFournisseurService.createRapportFournisseur(rapportFournisseur);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException thrown during creation is reported as 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la création du rapport fournisseur: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> updateRapportFournisseur(@PathVariable String id, @RequestBody RapportFournisseur rapportFournisseur) {
        try {
            if (rapportFournisseur == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du rapport fournisseur sont requises"));
            }
            
            // The id from the URL replaces any id sent in the body before the service is called.
            rapportFournisseur.setId(id);
            // The updated entity from the service is returned with status 200.
            RapportFournisseur updatedRapport = rapportFournisseurService.updateRapportFournisseur(rapportFournisseur);
            return ResponseEntity.ok(updatedRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la mise à jour du rapport fournisseur: " + e.getMessage()));
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteRapportFournisseur(@PathVariable String id, @RequestParam(required = false) Boolean localNetwork) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport fournisseur est requis"));
            }
            
            // The optional localNetwork flag goes to the service unchanged and is null when
            // omitted.
            rapportFournisseurService.deleteRapportFournisseur(id, localNetwork);
            // A successful deletion answers 200 with no body.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                    "Erreur lors de la suppression du rapport fournisseur: " + e.getMessage()));
        }
    }
}
