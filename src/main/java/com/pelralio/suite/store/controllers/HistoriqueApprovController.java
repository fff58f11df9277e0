/*
 * Serves /api/historique-approv, where HistoriqueApprov records are created, deleted, fetched one
 * at a time, paged by equipment or for a structure's journal, and listed by rapport id, each call
 * passed to HistoriqueApprovService. Handlers trim and check their required string inputs, answer
 * 400 with a ReponseError when one is blank, and turn service exceptions into ReponseError bodies.
 * The two paged endpoints build a Pageable whose default order is createAt descending, while the
 * two rapport endpoints return plain lists. Error mapping differs per handler, so the same service
 * exception can give different statuses on different endpoints.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.HistoriqueApprovService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/historique-approv")
@CrossOrigin(origins = "*")
public class HistoriqueApprovController {

    /**
     * Injected once through the constructor; the controller keeps no other state.
     */
    private final HistoriqueApprovService historiqueApprovService;

    @Autowired
    public HistoriqueApprovController(HistoriqueApprovService historiqueApprovService) {
        this.historiqueApprovService = historiqueApprovService;
    }

    // Delete
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteApprovHistorique(@PathVariable String id) {
        try {
            // A whitespace-only id counts as missing and gets 400 without a service call.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'historique est requis"));
            }
            // Only the id is passed, with no structureId, unlike the lookup by id below. An
            // EntityNotFoundException from the service becomes 404; any other exception becomes
            // 500 with its message appended.
            historiqueApprovService.deleteApprovHistorique(id);
            return ResponseEntity.ok().body("Historique d'approvisionnement supprimé avec succès");
        } catch (EntityNotFoundException e) {
            // Must come before the generic Exception catch, as Java requires for a subclass catch.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de l'historique: " + e.getMessage()));
        }
    }

    // Find by ID
    @GetMapping("/{id}")
    public ResponseEntity<?> findApprovHistoriqueById(@PathVariable String id, @RequestParam String structureId) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'historique est requis"));
            }
            
            // structureId is required by Spring but not checked for blankness here. Both values go
            // to the service, and an empty Optional yields a 404 whose message names only the id.
            Optional<HistoriqueApprov> historiqueOpt = historiqueApprovService.getApprovHistoriqueById(id, structureId);
            if (historiqueOpt.isPresent()) {
                return ResponseEntity.ok(historiqueOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Historique d'approvisionnement non trouvé avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de l'historique: " + e.getMessage()));
        }
    }

    // Create
    @PostMapping
    public ResponseEntity<?> createApprovHistorique(@RequestBody @Valid HistoriqueApprov historiqueApprov) {
        try {
            // Checked first so the structureId check below cannot dereference null.
            if (historiqueApprov == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // Creation requires a non-blank structureId. An IllegalArgumentException from the
            // service is reported as 400 and anything else as 500.
            if (historiqueApprov.getStructureId() == null || historiqueApprov.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            HistoriqueApprov createdHistorique = historiqueApprovService.createApprovHistorique(historiqueApprov);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdHistorique);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de l'historique: " + e.getMessage()));
        }
    }

    // Find all by equipment ID with pagination
    @GetMapping("/equipement/{equipementId}")
    public ResponseEntity<?> findAllApprovHistoriqueByEquipementId(
            @PathVariable String equipementId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // The default sort is createAt descending. A non-blank sortBy replaces it after
            // conversion by Utils.snakeToCamel, and the sort is ascending only when isAscending is
            // exactly true. Example: sortBy=titre with isAscending=false sorts descending by the
            // converted name.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            // A page below 0 or a size below 1 makes PageRequest.of throw
            // IllegalArgumentException, which the generic catch reports as 500.
            Pageable pageable = PageRequest.of(page, size, sort);

            // equipementId and structureId reach the service without blank checks, and failures
            // come back as 500 carrying only the exception message.
            Page<HistoriqueApprov> historiques = historiqueApprovService.findAllApprovHistoriqueByEquipementId(equipementId, structureId, pageable);
            return ResponseEntity.ok(historiques);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    // Find all journal history
    @GetMapping("/journal")
    public ResponseEntity<?> findAllJournalHistoriqueApprov(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Same sort and paging rules as the equipment listing; only structureId scopes this
            // query.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);

            Page<HistoriqueApprov> historiques = historiqueApprovService.findAllJournalHistoriqueApprov(structureId, pageable);
            return ResponseEntity.ok(historiques);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    // Find all by rapport ID
    @GetMapping("/rapport/{rapportId}")
    public ResponseEntity<?> findAllApprovHistoriqueByRapport(@PathVariable String rapportId) {
        try {
            // The whole list is returned unpaged. Every service exception here, including
            // EntityNotFoundException, ends as 500.
            if (rapportId == null || rapportId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport est requis"));
            }
            
            List<HistoriqueApprov> historiques = historiqueApprovService.findAllApprovHistoriqueByRapport(rapportId);
            return ResponseEntity.ok(historiques);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    // Find all by rapport criteria
    @GetMapping("/rapport-criteria/{rapportId}")
    public ResponseEntity<?> findAllApprovHistoriqueByRapportCriteria(@PathVariable String rapportId) {
        try {
            if (rapportId == null || rapportId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport est requis"));
            }
            
            // Unlike the plain rapport listing, this handler maps IllegalArgumentException to 400
            // and EntityNotFoundException to 404. Those two catches must stay above the generic
            // Exception catch.
            List<HistoriqueApprov> historiques = historiqueApprovService.findAllApprovHistoriqueByRapportCriteria(rapportId);
            return ResponseEntity.ok(historiques);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
