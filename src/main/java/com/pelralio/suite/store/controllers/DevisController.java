/*
 * Exposes the devis REST endpoints under /api/devis. Each handler validates its request input,
 * delegates the work to the injected DevisService and turns the outcome into an HTTP response.
 * Every handler wraps its work in try/catch, so service failures come back as a ReponseError body
 * instead of propagating. IllegalArgumentException maps to 400, EntityNotFoundException maps to
 * 404 where it is caught, and any other exception maps to 500 with its message appended. The
 * listing endpoints share one pattern: build a Sort (createAt descending by default), wrap it in a
 * PageRequest and return the service's Page unchanged. Some filters come from query parameters and
 * others from an optional FactureFilterRequest JSON body, which is why those searches use POST.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.FactureFilterRequest;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.DevisService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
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

@RestController
@RequestMapping("/api/devis")
@CrossOrigin(origins = "*")
@Slf4j
public class DevisController {

    /**
     * Assigned once through constructor injection and shared by all handlers; the controller keeps
     * no other state.
     */
    private final DevisService devisService;

    @Autowired
    public DevisController(DevisService devisService) {
        this.devisService = devisService;
    }

    /**
     * Crée une nouvelle devis
     * POST /api/devis
     */
    @PostMapping
    public ResponseEntity<?> createDevis(@RequestBody @Valid DevisClient devis) {
        try {
            if (devis == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // The structure id must contain a non-whitespace character; a value of "   " trims to
            // empty and gets a 400 before the service is ever called.
            if (devis.getStructureId() == null || devis.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The 201 body is the entity the service returns, not the request object, so any
            // values the service sets on creation are included.
            DevisClient createdDevis = devisService.createDevis(devis);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdDevis);
        } catch (IllegalArgumentException e) {
            // Validation failures the service signals with IllegalArgumentException reach the
            // client as 400 with the service's own message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes a 500, and the exception message is appended to a fixed
            // prefix so the client can see the cause.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la devis: " + e.getMessage()));
        }
    }

    /**
     * Récupère une facture par son identifiant
     * GET /api/devis/{id}
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findDevisById(@PathVariable String id) {
        try {
            // A blank or whitespace-only id is rejected here so the service lookup only runs with
            // a usable identifier.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }

            // The lookup goes through getFactureById; an empty Optional means no match and
            // produces a 404 that echoes the requested id.
            Optional<DevisClient> devis_clientOptional = devisService.getFactureById(id);
            if (devis_clientOptional.isPresent()) {
                return ResponseEntity.ok(devis_clientOptional.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Facture non trouvée avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la facture: " + e.getMessage()));
        }
    }

    /**
     * Récupère toutes les factures dans un intervalle de création, paginées
     * POST /api/devis/date-range
     */
    @PostMapping("/date-range")
    public ResponseEntity<?> findAllFacturesByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
        @RequestParam(required = false) List<String> departementIds,
        @RequestParam(required = false) List<String> userIds,
        @RequestParam(required = false) List<String> clientIds,
        @RequestParam(required = false) List<String> fourniseurIds,
        @RequestBody(required = false) FactureFilterRequest body) {
        try {
            // Créer le tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            // If sortBy is null, empty or only whitespace, the default createAt descending order
            // is kept.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The client-supplied column name is passed through Utils.snakeToCamel before it
                // is used as the sort property.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit isAscending=true gives ascending order; null or false both give
                // descending. For example, sortBy set with isAscending omitted sorts descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // 1. This method has no dedicated catch for it, so such input is answered by the
            // generic 500 handler.
            Pageable pageable = PageRequest.of(page, size, sort);

            // The body is optional. Without a body, both filter lists are null, just like the
            // query-string lists that were not sent, and the service receives those nulls.
            List<TypeFilterOptionDTO> typeFilterOptions = body != null ? body.getTypeFilterOptions() : null;
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            // The service receives all filters in a fixed argument order together with the
            // pageable, and the resulting Page is serialized to JSON as is.
            org.springframework.data.domain.Page<DevisClient> factures = devisService.findAllFacturesByCreateDateBetween(
                    structureId, startDate, endDate, filter,
                    categoryIds, departementIds, userIds, clientIds, fourniseurIds, typeFilterOptions, columnFilters, pageable);
            return ResponseEntity.ok(factures);
        } catch (Exception e) {
            // Missing or unparsable required parameters such as structureId or the dates fail
            // during Spring binding before this method runs, so they never reach this catch.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Stats des devis pour une structure dans un intervalle (sans pagination)
     * POST /api/devis/date-range/stats
     */
    @PostMapping("/date-range/stats")
    public ResponseEntity<?> getDevisListStats(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
        @RequestParam(required = false) List<String> departementIds,
        @RequestParam(required = false) List<String> userIds,
        @RequestParam(required = false) List<String> clientIds,
        @RequestParam(required = false) List<String> fourniseurIds,
        @RequestBody(required = false) FactureFilterRequest body) {
        try {
            // Same filter inputs as the paginated search, but without page, size or sort; whatever
            // the service computes is returned directly with 200.
            List<TypeFilterOptionDTO> typeFilterOptions = body != null ? body.getTypeFilterOptions() : null;
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            // Parameters are forwarded in the same order as in the listing endpoint so both views
            // apply identical filtering.
            return ResponseEntity.ok(devisService.getDevisListStats(
                    structureId, startDate, endDate, filter,
                    categoryIds, departementIds, userIds, clientIds, fourniseurIds, typeFilterOptions, columnFilters));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Récupère les équipements du devis
     * GET /api/devis/{devisId}/equipements
     */
    @GetMapping("/{devisId}/equipements")
    public ResponseEntity<?> findDevisEquipements(@PathVariable String devisId) {
        try {
            // The devisId is not validated here. Any failure, including one caused by an unknown
            // id, is reported as a 500 carrying the exception message.
            List<Equipement> equipements = devisService.findDevisEquipements(devisId);
            return ResponseEntity.ok(equipements);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Insère les équipements associés à un devis
     * POST /api/devis/{devisId}/equipements
     */
    @PostMapping("/{devisId}/equipements")
    public ResponseEntity<?> insertDevisEquipements(
            @PathVariable String devisId,
            @RequestBody List<Equipement> equipements) {
        try {
            // The service result is not returned; on success the client receives only a plain-text
            // confirmation string.
            devisService.insertDevisEquipements(devisId, equipements);
            return ResponseEntity.ok().body("Équipements du devis insérés avec succès");
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Met à jour un devis existant
     * PUT /api/devis/{id}
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateDevis(
            @PathVariable String id,
            @RequestBody @Valid DevisClient devis) {
        try {
            // Checked before the body so that a blank id gets its own error message.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du devis est requis"));
            }

            if (devis == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // S'assurer que l'ID du devis correspond à celui de l'URL
            devis.setId(id);

            // The path id was copied into the body just before this call, so any id in the JSON is
            // overwritten and the service acts on the record named in the URL.
            DevisClient updatedDevis = devisService.updateDevis(devis);
            return ResponseEntity.ok(updatedDevis);
        } catch (EntityNotFoundException e) {
            // EntityNotFoundException is caught before the generic handler, so an unknown id
            // yields 404 instead of 500.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the service yields 400; catch order matters because
            // both exception types would otherwise fall into the generic Exception handler.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour du devis: " + e.getMessage()));
        }
    }

    /**
     * Supprime un devis avec un motif de suppression
     * DELETE /api/devis/{id}
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteDevis(
            @PathVariable String id,
            @RequestBody(required = false) Map<String, String> body) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du devis est requis"));
            }

            // The reason is read from the JSON key "motif". A missing body, a missing key or a
            // whitespace-only value all give 400, and the service is not called.
            String motif = body != null ? body.get("motif") : null;
            if (motif == null || motif.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le motif de suppression est requis"));
            }

            // Both the id and the non-blank reason go to the service; the success response is a
            // plain-text message, not the deleted record.
            devisService.deleteDevis(id, motif);
            return ResponseEntity.ok().body("Devis supprimé avec succès");
        } catch (EntityNotFoundException e) {
            // An unknown id surfaced by the service as EntityNotFoundException becomes 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression du devis: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les devis d'un client paginés
     * GET /api/devis/client/{clientId}
     */
    @GetMapping("/client/{clientId}")
    public ResponseEntity<?> findAllDevisByClientId(
            @PathVariable String clientId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Créer le tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            // Same sorting rules as the date-range listing: blank sortBy keeps createAt
            // descending, and only isAscending=true switches to ascending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Page and size go straight to PageRequest.of, so invalid values end in the 500
            // handler below.
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Récupérer les devis paginés
            org.springframework.data.domain.Page<DevisClient> devisClients = devisService.findAllDevisByClientId(clientId, structureId, pageable);
            // The service filters by both clientId and structureId, and its Page is returned
            // unchanged.
            return ResponseEntity.ok(devisClients);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Récupère les devis supprimés dans un intervalle de createAt
     * GET /api/devis/deleted/date-range
     */
    @GetMapping("/deleted/date-range")
    public ResponseEntity<?> findAllDeletedDevisByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // The GET variant has no body, so it passes null column filters and relies on the
        // query-string filter only.
        return findAllDeletedDevisByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy, isAscending, filter, null);
    }

    /**
     * POST counterpart of the GET endpoint above. It accepts a FactureFilterRequest body but reads
     * only its column filters; any type filter options in the body are not used here.
     */
    @PostMapping("/deleted/date-range")
    public ResponseEntity<?> findAllDeletedDevisByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) FactureFilterRequest body) {
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllDeletedDevisByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy, isAscending, filter, columnFilters);
    }

    /**
     * Shared implementation for both HTTP verbs. It builds the same default createAt-descending
     * Sort, applies the optional sortBy and direction, and pages the deleted-devis search. Every
     * exception, including one from PageRequest.of, becomes a 500 with the raw message.
     */
    private ResponseEntity<?> findAllDeletedDevisByCreateDateBetweenInternal(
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
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // The free-text filter and column filters go to the service alongside the structure
            // and date range; the Page it returns is sent back as is.
            org.springframework.data.domain.Page<DevisClient> devis_clients = devisService.findAllDeletedDevisByCreateDateBetween(
                    structureId, startDate, endDate, filter, columnFilters, pageable);
            return ResponseEntity.ok(devis_clients);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
