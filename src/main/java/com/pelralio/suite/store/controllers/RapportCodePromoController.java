package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.dto.RapportCodePromoRequest;
import com.pelralio.suite.store.models.RapportCodePromo;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RapportCodePromoService;

import java.time.OffsetDateTime;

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
@RequestMapping("/api/rapport-code-promo")
@CrossOrigin(origins = "*")

public class RapportCodePromoController {

    private final RapportCodePromoService rapportCodePromoService;

    /**
     * The service is injected through the constructor, so the field can stay final.
     */
    @Autowired
    public RapportCodePromoController(RapportCodePromoService rapportCodePromoService) {
        this.rapportCodePromoService = rapportCodePromoService;
    }

    /**
     * Récupère tous les rapports de code promo d'une structure avec pagination et filtres.
     * GET /api/rapport-code-promo
     * 
     * @param structureId L'identifiant de la structure (requis)
     * @param page Le numéro de page (défaut: 0)
     * @param size La taille de la page (défaut: 20)
     * @param sortBy Le champ de tri (snake_case, optionnel)
     * @param isAscending Direction du tri (optionnel, défaut: false = DESC)
     * @param filter Le filtre de recherche (optionnel)
     * @param startDate Date de début (optionnel)
     * @param endDate Date de fin (optionnel)
     * @return Une page de rapports de code promo
     */
    @GetMapping
    public ResponseEntity<?> findAllRapportCodePromos(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        try {
            // The structureId parameter is already required, so Spring rejects a missing one
            // before this point. This check only catches values that are empty or made of
            // whitespace.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Construire l'objet Sort
            // Par défaut, trier par createAt desc si aucun tri n'est spécifié
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            // isAscending only matters when sortBy is given. Without sortBy the order is always
            // createAt descending, whatever isAscending says. With sortBy, a null or false
            // isAscending sorts descending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Convertir la colonne snake_case en camelCase pour Spring Data JPA
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Déterminer la direction du tri : ASC si isAscending est true, sinon DESC
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                // The converted name replaces the default sort entirely, so createAt is no longer
                // used as a secondary order.
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of throws IllegalArgumentException when page is negative or size is
            // below 1, so page=-1 or size=0 ends up as a 400 in the first catch below.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<RapportCodePromo> rapports = rapportCodePromoService.findAllRapportCodePromos(
                    structureId, filter, startDate, endDate, pageable);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // The exception message is appended to the 500 response body, so the client sees it.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des rapports de code promo: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les rapports de code promo d'une structure avec pagination, filtres classiques
     * et filtres par colonne.
     * POST /api/rapport-code-promo/search
     *
     * @param structureId L'identifiant de la structure (requis)
     * @param page Le numéro de page (défaut: 0)
     * @param size La taille de la page (défaut: 20)
     * @param sortBy Le champ de tri (snake_case, optionnel)
     * @param isAscending Direction du tri (optionnel, défaut: false = DESC)
     * @param filter Le filtre de recherche (optionnel)
     * @param startDate Date de début (optionnel)
     * @param endDate Date de fin (optionnel)
     * @param body Corps de la requête contenant les filtres par colonne (optionnel)
     * @return Une page de rapports de code promo
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllRapportCodePromosSearch(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestBody(required = false) ColumnFilterRequest body) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The sorting rules match the GET endpoint: createAt descending by default, and
            // isAscending counts only when sortBy is set.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                    ? Sort.Direction.ASC
                    : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            // A missing body and a body without column filters both pass null. The search then
            // only applies the filter, date bounds and paging that the GET endpoint also uses.
            java.util.List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            Page<RapportCodePromo> rapports = rapportCodePromoService.findAllRapportCodePromos(
                    structureId, filter, startDate, endDate, pageable, columnFilters);
            return ResponseEntity.ok(rapports);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des rapports de code promo: " + e.getMessage()));
        }
    }

    /**
     * Only IllegalArgumentException is turned into a 400 here. Any other exception leaves the
     * method and goes to Spring's own error handling.
     */
    @PostMapping("/preview")
    public ResponseEntity<?> preview(@RequestBody RapportCodePromoRequest request) {
        try {
            return ResponseEntity.ok(rapportCodePromoService.preview(request));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        }
    }

    /**
     * All three parameters are required and have no blank check. A missing or unparseable date is
     * rejected by Spring before this method runs.
     */
    @GetMapping("/options")
    public ResponseEntity<?> options(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate) {
        try {
            return ResponseEntity.ok(rapportCodePromoService.options(structureId, startDate, endDate));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        }
    }

    /**
     * Récupère un rapport de code promo spécifique par son identifiant.
     * GET /api/rapport-code-promo/{id}
     * 
     * @param id L'identifiant du rapport de code promo
     * @return Le rapport de code promo ou une erreur 404
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findRapportCodePromoById(@PathVariable String id) {
        try {
            // The "/{id}" route always supplies a value, so this check only rejects ids made of
            // whitespace.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport de code promo est requis"));
            }

            java.util.Optional<RapportCodePromo> rapport = rapportCodePromoService.findRapportCodePromoById(id);
            // An empty Optional means no report has this id, and the client gets a 404 rather than
            // an empty 200.
            if (rapport.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rapport de code promo introuvable avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(rapport.get());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération du rapport de code promo: " + e.getMessage()));
        }
    }

    /**
     * Crée un nouveau rapport de code promo.
     * POST /api/rapport-code-promo
     * 
     * @param rapportCodePromo Le rapport de code promo à créer
     * @return Le rapport de code promo créé
     */
    @PostMapping
    public ResponseEntity<?> insertRapportCodePromo(@RequestBody RapportCodePromo rapportCodePromo) {
        try {
            // If the body is null, the service is never called and the client gets a 400.
            if (rapportCodePromo == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "Les informations du rapport de code promo sont requises"));
            }

            RapportCodePromo createdRapport = rapportCodePromoService.createRapportCodePromo(rapportCodePromo);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la création du rapport de code promo: " + e.getMessage()));
        }
    }

    /**
     * Met à jour un rapport de code promo existant.
     * PUT /api/rapport-code-promo/{id}
     * 
     * @param id L'identifiant du rapport de code promo à mettre à jour
     * @param rapportCodePromo Les nouvelles informations du rapport
     * @return Le rapport de code promo mis à jour
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateRapportCodePromo(
            @PathVariable String id,
            @RequestBody RapportCodePromo rapportCodePromo) {
        try {
            if (rapportCodePromo == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "Les informations du rapport de code promo sont requises"));
            }

            // S'assurer que l'ID dans l'objet correspond à l'ID du path
            rapportCodePromo.setId(id);

            RapportCodePromo updatedRapport = rapportCodePromoService.updateRapportCodePromo(rapportCodePromo);
            return ResponseEntity.ok(updatedRapport);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la mise à jour du rapport de code promo: " + e.getMessage()));
        }
    }

    /**
     * Supprime un rapport de code promo par son identifiant.
     * DELETE /api/rapport-code-promo/{id}
     * 
     * @param id L'identifiant du rapport de code promo à supprimer
     * @param localNetwork Option transmise au service (optionnel)
     * @return Une réponse de succès ou une erreur
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteRapportCodePromo(
            @PathVariable String id,
            @RequestParam(required = false) Boolean localNetwork) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport de code promo est requis"));
            }

            // localNetwork is passed through as is and may be null when the parameter is absent.
            rapportCodePromoService.deleteRapportCodePromo(id, localNetwork);
            // Success returns 200 with an empty body, not 204.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la suppression du rapport de code promo: " + e.getMessage()));
        }
    }

}
