/*
 * Serves the sales-report endpoints under /api/rapport-vente: paged listing by structure (GET, or
 * POST /search adding per-column filters from the body), lookup by id, a user's open report in a
 * structure, creation, update, off-machine settlement and deletion. Each handler checks its
 * required identifiers, delegates to RapportVenteService and wraps failures in a ReponseError
 * body. Every handler maps IllegalArgumentException to 400 and other unhandled exceptions to 500
 * with the message appended. Create, update, settlement and delete also map
 * EntityNotFoundException to 404, and settlement maps IllegalStateException to 409. The only state
 * is the injected service.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RapportVenteService;

import jakarta.persistence.EntityNotFoundException;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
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
 * Contrôleur REST pour la gestion du flux des rapports de vente
 */
@RestController
@RequestMapping("/api/rapport-vente")
@CrossOrigin(origins = "*")
public class RapportVenteController {

    /**
     * Single service instance used by every handler; it is final and set once through the
     * constructor, so the controller holds no per-request state.
     */
    private final RapportVenteService rapportVenteService;

    /**
     * Constructor injection lets Spring supply the service when the bean is created and allows the
     * field to stay final.
     */
    @Autowired
    public RapportVenteController(RapportVenteService rapportVenteService) {
        this.rapportVenteService = rapportVenteService;
    }

    /**
     * Récupère la liste paginée des rapports de vente liés à une structure
     * 
     * @param structureId        Identifiant de la structure
     * @param hasOffMachineSales Indicateur optionnel de vente hors caisse
     * @param page               Numéro de page (0-based)
     * @param size               Taille de page
     * @param sortBy             Champ de tri (optionnel)
     * @param isAscending        Sens du tri (optionnel)
     * @param filter             Filtre de recherche (optionnel)
     * @param startDate          Date de début pour le filtrage (optionnel)
     * @param endDate            Date de fin pour le filtrage (optionnel)
     * @return Page de rapports de vente
     */
    @GetMapping
    public ResponseEntity<?> findAllRapportVentes(
            @RequestParam String structureId,
            @RequestParam(required = false) Boolean hasOffMachineSales,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime startDate,
            @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime endDate) {
        // The whole handler runs inside one try, so a failure while building the sort, the page
        // request or the service query becomes a ReponseError body instead of propagating.
        try {
            // structureId is a required request parameter, so Spring rejects a request that omits
            // it before this method runs; this check catches a value that is present but blank,
            // such as "   ", and answers 400.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure est requis"));
            }

            // Créer le Sort avec tri dynamique
            org.springframework.data.domain.Sort sort = org.springframework.data.domain.Sort.by(
                    org.springframework.data.domain.Sort.Direction.DESC, "createAt");
            // Without sortBy the default of newest createAt first is kept; with it, the default is
            // replaced entirely rather than kept as a secondary key.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The client's field name goes through Utils.snakeToCamel, and the result is used
                // as the sort property name.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit isAscending=true gives ascending order; a missing or false
                // value gives descending. Example: sortBy=total with no isAscending sorts
                // descending on the converted name.
                org.springframework.data.domain.Sort.Direction direction = (isAscending != null && isAscending)
                        ? org.springframework.data.domain.Sort.Direction.ASC
                        : org.springframework.data.domain.Sort.Direction.DESC;
                sort = org.springframework.data.domain.Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of rejects a negative page or a size below 1 with
            // IllegalArgumentException, which the first catch turns into 400; page=-1 or size=0
            // therefore yields a Bad Request carrying Spring's message. Pages are zero-based, so
            // page=2&size=20 asks for rows 40 to 59.
            Pageable pageable = org.springframework.data.domain.PageRequest.of(page, size, sort);
            // hasOffMachineSales, filter, startDate and endDate may each be null and are passed
            // unchanged; how nulls narrow the query is decided by the service.
            org.springframework.data.domain.Page<RapportVente> rapports = rapportVenteService.findAllRapportVentes(
                    structureId, hasOffMachineSales, filter, startDate, endDate, pageable);
            // The Page object is serialized as the body, so the client receives the content list
            // together with its paging fields.
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            // Argument errors raised by paging or by the service return 400 with the exception's
            // own message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes 500, with the exception message appended to a fixed
            // prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des rapports de vente: " + e.getMessage()));
        }
    }

    /**
     * Récupère la liste paginée des rapports de vente liés à une structure avec
     * filtres avancés par colonne
     * 
     * @param structureId     Identifiant de la structure
     * @param hasOffMachineSales Indicateur optionnel de vente hors caisse
     * @param page            Numéro de page (0-based)
     * @param size            Taille de page
     * @param sortBy          Champ de tri (optionnel)
     * @param isAscending     Sens du tri (optionnel)
     * @param filter          Filtre de recherche global (optionnel)
     * @param startDate       Date de début pour le filtrage (optionnel)
     * @param endDate         Date de fin pour le filtrage (optionnel)
     * @param body            Filtres spécifiques par colonne (optionnel)
     * @return Page de rapports de vente
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllRapportVentesSearch(
            @RequestParam String structureId,
            @RequestParam(required = false) Boolean hasOffMachineSales,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime startDate,
            @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime endDate,
            @org.springframework.web.bind.annotation.RequestBody(required = false) com.pelralio.suite.store.dto.ColumnFilterRequest body) {
        // Same flow as the GET listing, except that column filters from an optional JSON body are
        // forwarded to the service.
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure est requis"));
            }

            // Créer le Sort avec tri dynamique
            org.springframework.data.domain.Sort sort = org.springframework.data.domain.Sort.by(
                    org.springframework.data.domain.Sort.Direction.DESC, "createAt");
            // Same sort rule as the GET listing: the createAt descending default is replaced when
            // sortBy is non-blank, and only isAscending=true gives ascending order.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                org.springframework.data.domain.Sort.Direction direction = (isAscending != null && isAscending)
                        ? org.springframework.data.domain.Sort.Direction.ASC
                        : org.springframework.data.domain.Sort.Direction.DESC;
                sort = org.springframework.data.domain.Sort.by(direction, camelCaseSortBy);
            }

            // Paging bounds are checked by PageRequest.of exactly as in the GET listing, giving
            // 400 for a negative page or a zero size.
            Pageable pageable = org.springframework.data.domain.PageRequest.of(page, size, sort);

            // The body is optional, so a POST without one gives null here rather than an error;
            // with a body, whatever its getter returns is passed on.
            java.util.List<com.pelralio.suite.store.dto.ColumnFilterDTO> columnFilters = body != null
                    ? body.getColumnFilters()
                    : null;

            // This calls the seven-argument service overload; the GET listing uses the
            // six-argument one, which takes no column filters.
            org.springframework.data.domain.Page<RapportVente> rapports = rapportVenteService.findAllRapportVentes(
                    structureId, hasOffMachineSales, filter, startDate, endDate, pageable, columnFilters);

            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des rapports de vente: " + e.getMessage()));
        }
    }

    /**
     * Récupère un rapport de vente par son identifiant
     * 
     * @param id Identifiant du rapport de vente
     * @return RapportVente ou erreur 404 si non trouvé
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findRapportVenteById(@PathVariable String id) {
        try {
            // The route only matches a non-empty path segment, so this check mainly rejects an id
            // made only of whitespace.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant du rapport de vente est requis"));
            }
            Optional<RapportVente> rapport = rapportVenteService.findRapportVenteById(id);
            // An empty Optional means no report has that id, answered with 404 and the id echoed
            // in the message.
            if (rapport.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Rapport de vente introuvable avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(rapport.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du rapport de vente: " + e.getMessage()));
        }
    }

    /**
     * Récupère le rapport de vente ouvert d'un utilisateur
     * 
     * @param userId      Identifiant de l'utilisateur
     * @param structureId Identifiant de la structure
     * @return RapportVente ouvert, ou 204 si aucun n'est trouvé
     */
    @GetMapping("/open/{userId}")
    public ResponseEntity<?> findRapportVenteOuvertByUserId(
            @PathVariable String userId,
            @RequestParam String structureId) {
        try {
            // userId comes from the path and structureId from a required query parameter; both are
            // checked for blank values, userId first, so a request with both blank reports only
            // the user error.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de l'utilisateur est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure est requis"));
            }
            // The service is asked for the open report matching both the user and the structure.
            Optional<RapportVente> rapport = rapportVenteService
                    .findRapportVenteOuvertByUserId(userId, structureId);
            if (rapport.isEmpty()) {
                // Absence of an open report is answered with 204 No Content, not with the 404 used
                // by the lookup by id.
                return ResponseEntity.status(HttpStatus.NO_CONTENT)
                        .body(new ReponseError(HttpStatus.NO_CONTENT,
                                "Aucun rapport de vente ouvert trouvé pour l'utilisateur: " + userId));
            }
            return ResponseEntity.ok(rapport.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du rapport de vente ouvert: " + e.getMessage()));
        }
    }

    /**
     * Insère un nouveau rapport de vente.
     * 
     * @param rapportVente Le rapport de vente à créer
     * @return Le rapport de vente créé
     */
    @PostMapping
    public ResponseEntity<?> insertRapportVente(@RequestBody RapportVente rapportVente) {
        try {
            if (rapportVente == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "Les informations du rapport de vente sont requises"));
            }
            System.err.println(rapportVente);

            // The instance returned by the service, not the request object, is what gets sent back
            // to the client.
            RapportVente createdRapport = rapportVenteService.createRapportVente(rapportVente);
            // Success answers 201 Created with the created report as the body.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // EntityNotFoundException from the service becomes 404 with its message, kept apart
            // from the 400 used for invalid arguments.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du rapport de vente: " + e.getMessage()));
        }
    }

    /**
     * Met à jour un rapport de vente existant
     * 
     * @param id           Identifiant du rapport de vente
     * @param rapportVente Le rapport de vente à mettre à jour
     * @return Le rapport de vente mis à jour
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateRapportVente(
            @PathVariable String id,
            @RequestBody RapportVente rapportVente) {
        try {
            if (rapportVente == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "Les informations du rapport de vente sont requises"));
            }
            // The path id overwrites any id carried in the body, so the report updated is the one
            // named in the URL.
            rapportVente.setId(id);

            // Whether the id must already exist is decided by the service; an
            // EntityNotFoundException it throws becomes 404.
            RapportVente updatedRapport = rapportVenteService.updateRapportVente(rapportVente);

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
                            "Erreur lors de la mise à jour du rapport de vente: " + e.getMessage()));
        }
    }

    /**
     * Delegates the off-machine settlement of the report with this id to the service, passing
     * structureId unchanged, which is null when the parameter is absent; on success the body is
     * whatever the service returns.
     */
    @PostMapping("/{id}/solder-hors-machine")
    public ResponseEntity<?> solderHorsMachine(@PathVariable String id,
            @RequestParam(required = false) String structureId) {
        try {
            return ResponseEntity.ok(rapportVenteService.solderHorsMachine(id, structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (IllegalStateException e) {
            // IllegalStateException from the service is answered with 409 Conflict, the only
            // handler here with that mapping, which keeps it apart from invalid arguments (400)
            // and missing entities (404).
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du soldé des ventes hors machine: " + e.getMessage()));
        }
    }

    /**
     * Supprime un rapport de vente par son identifiant
     * 
     * @param id Identifiant du rapport de vente
     * @return Code HTTP 200 si le rapport a été supprimé
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteRapportVente(@PathVariable String id,
            @RequestParam(required = false) Boolean localNetwork) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant du rapport de vente est requis"));
            }

            // localNetwork is optional and passed through as-is, so the service receives null when
            // the parameter is absent.
            rapportVenteService.deleteRapportVente(id, localNetwork);
            // Success answers 200 with an empty body.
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
                            "Erreur lors de la suppression du rapport de vente: " + e.getMessage()));
        }
    }
}
