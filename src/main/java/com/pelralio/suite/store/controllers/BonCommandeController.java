/*
 * Exposes HTTP endpoints under /api/bon-commande that read, list, create, update and delete
 * BonCommande records by delegating to the injected BonCommandeService. Every handler checks its
 * own identifiers and answers 400 with a ReponseError when one is blank, before the service is
 * called. The four list endpoints share one flow. They build a Sort from sortBy and isAscending
 * through the two private helpers, or sort by createAt descending when sortBy is blank. They wrap
 * that Sort with page and size in a PageRequest and return the service's Page unchanged.
 * Exceptions are mapped to status codes by type, and anything else becomes 500 with the exception
 * message appended to the text.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.BonCommande;
import com.pelralio.suite.store.models.enums.CommandeStatus;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.BonCommandeService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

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
 * CORS is open to any origin for every handler below, and the class-level mapping prefixes all
 * their paths.
 */
@RestController
@RequestMapping("/api/bon-commande")
@CrossOrigin(origins = "*")
public class BonCommandeController {

    /**
     * Set once through the constructor and used by all handlers; the controller keeps no other
     * state.
     */
    private final BonCommandeService bonCommandeService;

    @Autowired
    public BonCommandeController(BonCommandeService bonCommandeService) {
        this.bonCommandeService = bonCommandeService;
    }

    /** Convertit un tri {@code snake_case} en propriété camelCase ; {@code createAt} par défaut. */
    private static String bonCommandeSortProperty(String sortBy) {
        // Null or blank falls back to createAt, the same property the endpoints use as their
        // default sort.
        if (sortBy == null || sortBy.isBlank()) {
            return "createAt";
        }
        String s = sortBy.trim();
        // Names without an underscore pass through with their case intact, so an already camelCase
        // value such as createAt is kept as is.
        if (!s.contains("_")) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        // upperNext records that the previous character was an underscore. Underscores themselves
        // are dropped, repeated ones act as one, a leading one capitalises the first letter ("_id"
        // gives "Id"), and a trailing one adds nothing.
        boolean upperNext = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_') {
                upperNext = true;
            } else if (upperNext) {
                out.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                // Every other character is lowercased. For "created_at", c,r,e,a,t,e,d are
                // appended, '_' sets the flag, and 'a' becomes 'A', giving createdAt;
                // "STRUCTURE_ID" gives structureId.
                out.append(Character.toLowerCase(c));
            }
        }
        return out.toString();
    }

    /**
     * Only an explicit true gives ascending order; null and false both give descending, matching
     * the newest-first default.
     */
    private static Sort bonCommandePageSort(String sortBy, Boolean isAscending) {
        Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
        String property = bonCommandeSortProperty(sortBy);
        // Nothing here checks that the property exists on BonCommande; the name is handed to the
        // query as given.
        return Sort.by(direction, property);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteCommande(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la commande est requis"));
            }
            // An EntityNotFoundException thrown from the service is mapped to 404 below; on
            // success the body is a plain text message, not the deleted entity.
            bonCommandeService.deleteCommande(id);
            return ResponseEntity.status(HttpStatus.OK)
                    .body("Commande supprimée avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes 500 with the exception's message appended to the French
            // prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression de la commande: " + e.getMessage()));
        }
    }

    /**
     * structureId is a required query parameter, page is zero-based and defaults to 0, and size
     * defaults to 20; filter is passed to the service untouched and may be null.
     */
    @GetMapping
    public ResponseEntity<?> findAllCommandes(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // A blank sortBy skips the helpers entirely. Otherwise the direction depends on
            // isAscending, so sortBy=create_at with no isAscending gives createAt DESC.
            Sort sort = sortBy != null && !sortBy.trim().isEmpty()
                ? bonCommandePageSort(sortBy, isAscending)
                : Sort.by(Sort.Direction.DESC, "createAt");
            
            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException, which the first catch turns into 400 with that message.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<BonCommande> commandes = bonCommandeService.findAllCommandes(structureId, pageable, filter);
            return ResponseEntity.ok(commandes);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des commandes: " + e.getMessage()));
        }
    }

    /**
     * Spring converts the status path segment to CommandeStatus before this body runs, so a name
     * that is not a constant of the enum never reaches the try block.
     */
    @GetMapping("/status/{status}")
    public ResponseEntity<?> findAllCommandesByStatus(
            @PathVariable CommandeStatus status,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Same sort and paging rules as findAllCommandes, but this endpoint takes no filter
            // parameter.
            Sort sort = sortBy != null && !sortBy.trim().isEmpty()
                ? bonCommandePageSort(sortBy, isAscending)
                : Sort.by(Sort.Direction.DESC, "createAt");
            
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<BonCommande> commandes = bonCommandeService.findAllCommandesByStatus(status, structureId, pageable);
            return ResponseEntity.ok(commandes);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des commandes: " + e.getMessage()));
        }
    }

    /**
     * startDate and endDate are parsed with the ISO date-time format into OffsetDateTime, so each
     * value must carry a zone offset.
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllCommandesByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }
            
            Sort sort = sortBy != null && !sortBy.trim().isEmpty()
                ? bonCommandePageSort(sortBy, isAscending)
                : Sort.by(Sort.Direction.DESC, "createAt");
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // The service takes the dates first, then structureId, then the page; the controller
            // does not compare the two bounds itself.
            Page<BonCommande> commandes = bonCommandeService.findAllCommandesByCreateDateBetween(
                    startDate, endDate, structureId, pageable);
            return ResponseEntity.ok(commandes);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des commandes: " + e.getMessage()));
        }
    }

    @GetMapping("/panier/{panierId}")
    public ResponseEntity<?> findAllCommandesByPanierId(
            @PathVariable String panierId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // structureId is checked before panierId, so a request missing both gets the structure
            // message.
            if (panierId == null || panierId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du panier est requis"));
            }
            
            Sort sort = sortBy != null && !sortBy.trim().isEmpty()
                ? bonCommandePageSort(sortBy, isAscending)
                : Sort.by(Sort.Direction.DESC, "createAt");
            
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<BonCommande> commandes = bonCommandeService.findAllCommandesByPanierId(panierId, structureId, pageable);
            return ResponseEntity.ok(commandes);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des commandes: " + e.getMessage()));
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getCommandeById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la commande est requis"));
            }
            // An empty Optional is answered with 404 here rather than through an exception. This
            // handler has no IllegalArgumentException branch, so every thrown error becomes 500.
            Optional<BonCommande> commandeOpt = bonCommandeService.getCommandeById(id);
            if (commandeOpt.isPresent()) {
                return ResponseEntity.ok(commandeOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Commande introuvable avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de la commande: " + e.getMessage()));
        }
    }

    @PostMapping
    public ResponseEntity<?> createCommande(@RequestBody @Valid BonCommande commande) {
        try {
            if (commande == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // structureId must be present on the body itself; other fields are left to validation
            // and the service.
            if (commande.getStructureId() == null || commande.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            BonCommande createdCommande = bonCommandeService.createCommande(commande);
            // Success answers 201 with the entity the service returned, not the request body.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdCommande);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création de la commande: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> updateCommande(@PathVariable String id,
                                         @RequestBody @Valid BonCommande commande) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la commande est requis"));
            }
            if (commande == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // The path id overwrites any id in the body, so the URL decides which record the
            // service updates.
            commande.setId(id);
            BonCommande updatedCommande = bonCommandeService.updateCommande(commande);
            return ResponseEntity.ok(updatedCommande);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // A missing record arrives as EntityNotFoundException and gets 404. The generic
            // Exception branch must stay last, because Java rejects a catch already covered by a
            // broader earlier one.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de la commande: " + e.getMessage()));
        }
    }

}
