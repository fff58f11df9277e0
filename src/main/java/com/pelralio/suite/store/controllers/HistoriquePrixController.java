/*
 * Exposes create, read, update, delete and paged search endpoints for price-history records under
 * /api/historique-prix, each handing off to HistoriquePrixService and turning its results and
 * exceptions into HTTP responses. Errors are returned as ReponseError bodies. A blank identifier
 * or an IllegalArgumentException gives 400, an EntityNotFoundException or an empty Optional gives
 * 404, and any other exception gives 500 carrying its message. The three list endpoints build
 * their sort the same way: newest first by createAt, unless a snake_case sortBy is given. They
 * then build a PageRequest from page, size and that sort. The GET and POST structure searches both
 * go through one private method, and the POST variant adds column filters taken from the request
 * body.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.FactureFilterRequest;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.HistoriquePrixService;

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
 * CORS is open to every origin. The controller keeps no state besides the injected service, so
 * each request is handled on its own.
 */
@RestController
@RequestMapping("/api/historique-prix")
@CrossOrigin(origins = "*")
public class HistoriquePrixController {

    /**
     * Set once through the constructor; every endpoint hands its lookup or persistence work to it.
     */
    private final HistoriquePrixService historiquePrixService;

    @Autowired
    public HistoriquePrixController(HistoriquePrixService historiquePrixService) {
        this.historiquePrixService = historiquePrixService;
    }
    
    /**
     * Supprimer historique prix
     * @return Message de confirmation de la suppression
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteHistoriquePrix(@PathVariable String id) {
        // The id check runs before the service call, so a blank or whitespace-only id is answered
        // with 400 and never reaches deletion.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                        "L'identifiant de l'historique de prix est requis"));
            }

            // The service reports an unknown id by throwing EntityNotFoundException, which the
            // catch below turns into 404. On success the body is a plain confirmation string, not
            // the deleted record.
            historiquePrixService.deleteHistoriquePrix(id);
            
            return ResponseEntity.ok()
                    .body("Historique de prix supprimé avec succès");
                    
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes 500, with the exception message appended to the French
            // prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la suppression de l'historique de prix: " + e.getMessage()));
        }
    }
    
    /**
     * Trouver historique prix par ID
     * @return Historique prix trouvé
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findHistoriquePrixById(@PathVariable String id,@RequestParam String structureId) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                        "L'identifiant de l'historique de prix est requis"));
            }

            // The lookup is scoped by structureId as well as id. A record that exists only under
            // another structure therefore comes back as an empty Optional and is answered with the
            // 404 below.
            Optional<HistoriquePrix> historiqueOpt = historiquePrixService.getHistoriquePrixById(id,structureId);
            
            if (historiqueOpt.isPresent()) {
                return ResponseEntity.ok(historiqueOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                                "Historique de prix non trouvé avec l'identifiant: " + id));
            }
            
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération de l'historique de prix: " + e.getMessage()));
        }
    }
    
    /**
     * Créer un nouvel historique de prix
     * @param historiquePrix Données de l'historique de prix à créer
     * @return Historique prix créé
     */
    @PostMapping
    public ResponseEntity<?> createHistoriquePrix(@RequestBody @Valid HistoriquePrix historiquePrix) {
        try {
            // Because the body is declared @Valid, Spring raises bean-validation failures before
            // this method runs, so these catch blocks do not handle them.
            if (historiquePrix == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "Le corps de la requête est requis"));
            }
            
            // A record without its owning structure is never passed to the service; a
            // whitespace-only structureId counts as missing.
            if (historiquePrix.getStructureId() == null || historiquePrix.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "L'identifiant de la structure est requis"));
            }
            
            HistoriquePrix createdHistorique = historiquePrixService.createHistoriquePrix(historiquePrix);
            // Creation answers 201 with the record returned by the service rather than the object
            // that was submitted.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdHistorique);
            
        } catch (IllegalArgumentException e) {
            // The service signals invalid data with IllegalArgumentException, reported here as 400
            // with the service's own message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la création de l'historique de prix: " + e.getMessage()));
        }
    }
    
    /**
     * Mettre à jour un historique de prix existant
     * @param id Identifiant de l'historique de prix
     * @param historiquePrix Nouvelles données de l'historique de prix
     * @return Historique prix modifié
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateHistoriquePrix(
            @PathVariable String id, 
            @RequestBody @Valid HistoriquePrix historiquePrix) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                        "L'identifiant de l'historique de prix est requis"));
            }
            
            // The path id must equal the id inside the body. A body with no id also fails this
            // test: path "abc" with body id null gives 400 before the service is called.
            if (!id.equals(historiquePrix.getId())) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                        "L'ID dans le chemin ne correspond pas à l'ID de l'historique de prix"));
            }

            // Only the body is passed on, which is why the path id has to match it first. An
            // EntityNotFoundException from the service is answered with 404 below.
            HistoriquePrix updatedHistorique = historiquePrixService.updateHistoriquePrix(historiquePrix);
            return ResponseEntity.ok(updatedHistorique);
            
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la mise à jour de l'historique de prix: " + e.getMessage()));
        }
    }
    
    /**
     * Récupérer l'historique de prix pour un équipement spécifique
     * @param equipementId Identifiant de l'équipement
     * @param structureId Identifiant de la structure
     * @return Historique de prix trouvé
     */
    @GetMapping("/equipement/{equipementId}")
    public ResponseEntity<?> findHistoriquePrixByEquipementId(
            @PathVariable String equipementId,
            @RequestParam String structureId) {
        try {
            // Returns a single record for the equipment within the structure; the service decides
            // which one. The /list endpoint below returns all of them as pages.
            Optional<HistoriquePrix> historiqueOpt = 
                    historiquePrixService.findHistoriquePrixByEquipementId(equipementId, structureId);
                    
            if (historiqueOpt.isPresent()) {
                return ResponseEntity.ok(historiqueOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                                "Historique de prix non trouvé pour l'équipement: " + equipementId));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération de l'historique de prix: " + e.getMessage()));
        }
    }
    
    /**
     * Récupérer tout l'historique des prix pour un équipement spécifique avec pagination
     * @param equipementId Identifiant de l'équipement
     * @param structureId Identifiant de la structure
     * @param startDate Date de début (optionnelle)
     * @param endDate Date de fin (optionnelle)
     * @param page Numéro de page (défaut: 0)
     * @param size Taille de page (défaut: 20)
     * @param sortBy Champ de tri (optionnel, format snake_case)
     * @param isAscending Ordre de tri (optionnel, défaut: false)
     * @return Page d'historiques de prix
     */
    @GetMapping("/equipement/{equipementId}/list")
    public ResponseEntity<?> findAllHistoriquePrixByEquipementIdAndStructureId(
            @PathVariable String equipementId,
            @RequestParam String structureId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
            try {
            // Newest first on the createAt property is used whenever sortBy is null, empty or only
            // whitespace.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // sortBy arrives in snake_case and is passed through Utils.snakeToCamel; the
                // result is the property name handed to Sort.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true gives ascending order. Null and false both give
                // descending, so a custom sortBy without isAscending sorts descending, like the
                // default.
                Sort.Direction direction = isAscending != null && isAscending ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException. That exception falls into the generic catch here and
            // yields 500, not 400. With the defaults, page=0 and size=20 ask for the first 20
            // records.
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // startDate and endDate are passed through as given and may be null; the service
            // decides how an open bound is treated.
            Page<HistoriquePrix> historiques = historiquePrixService
                .findAllHistoriquePrixByEquipementIdAndStructureId(
                    equipementId, structureId, startDate, endDate, pageable);
                
            return ResponseEntity.ok(historiques);
        } catch (Exception e) {
            // Unlike the single-record handlers, this 500 body carries only the raw exception
            // message, with no French prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            e.getMessage()));
        }
    }
    
    /**
     * Récupérer tout l'historique des prix pour une structure spécifique avec pagination
     * @param structureId Identifiant de la structure
     * @param userIds Identifiants des utilisateurs
     * @param filter Filtre de recherche
     * @param startDate Date de début (optionnelle)
     * @param endDate Date de fin (optionnelle)
     * @param page Numéro de page (défaut: 0)
     * @param size Taille de page (défaut: 20)
     * @param sortBy Champ de tri (optionnel, format snake_case)
     * @param isAscending Ordre de tri (optionnel, défaut: false)
     * @return Page d'historiques de prix
     */
    @GetMapping
    public ResponseEntity<?> findAllHistoriquePrixByStructureId(
            @RequestParam String structureId,
            @RequestParam(required = false) java.util.List<String> userIds,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
    ) {
        // The GET search passes null column filters, so it behaves like the POST search sent with
        // no body.
        return findAllHistoriquePrixByStructureIdInternal(structureId, userIds, filter, startDate, endDate, page, size, sortBy, isAscending, null);
    }

    /**
     * Récupérer l'historique des prix (même logique que GET, paramètres en query string),
     * avec des filtres de colonnes optionnels dans le corps de la requête.
     */
    @PostMapping(params = "structureId")
    public ResponseEntity<?> findAllHistoriquePrixByStructureIdPost(
            @RequestParam String structureId,
            @RequestParam(required = false) java.util.List<String> userIds,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestBody(required = false) FactureFilterRequest body
    ) {
        // This handler matches only POST requests that carry a structureId query parameter, and
        // Spring prefers it over the create endpoint on the same path because of that params
        // condition. The optional body is read only for its column filters; a missing body means
        // no column filters.
        java.util.List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllHistoriquePrixByStructureIdInternal(structureId, userIds, filter, startDate, endDate, page, size, sortBy, isAscending, columnFilters);
    }

    /**
     * Shared by the GET and POST searches. It builds the same default-or-custom sort as the
     * equipment list, then asks the service for one page filtered by structure, optional dates,
     * userIds, the filter string and column filters. Any of these except structureId may be null.
     */
    private ResponseEntity<?> findAllHistoriquePrixByStructureIdInternal(
            String structureId,
            java.util.List<String> userIds,
            String filter,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            java.util.List<ColumnFilterDTO> columnFilters
    ) {
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            // Same rule as the equipment list: a custom field is used only for a non-blank sortBy,
            // and the order is ascending only when isAscending is true.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = isAscending != null && isAscending ?
                        Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            // The argument order here differs from the request parameters, because the dates come
            // before userIds and filter. When either signature changes, the positions must be
            // matched by hand.
            Page<HistoriquePrix> historiques = historiquePrixService.findAllHistoriquePrixByStructureId(
                    structureId, startDate, endDate, userIds, filter, columnFilters, pageable);
            return ResponseEntity.ok(historiques);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            e.getMessage()));
        }
    }
}
