/*
 * Exposes HTTP endpoints under /api/facture that read, create, edit, antidate, deliver and
 * soft-delete invoices, list them in pages with filters, and return product and off-machine
 * statistics. Most handlers follow one path: validate the inputs, look up the target when its
 * structure must be known, run the permission check on that structure with a specific RoleKey,
 * then delegate to FactureService and wrap the result in a ResponseEntity. Errors become
 * ReponseError bodies: EntityNotFoundException gives 404, IllegalArgumentException gives 400 where
 * it is caught, and other exceptions give 500 with the message appended. Most handlers rethrow
 * MultiStructureException so it leaves the controller unchanged. Paged lists share one recipe that
 * turns sortBy and isAscending into a Spring Sort and a PageRequest, and the controller keeps no
 * mutable state beyond three collaborators injected once.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.FactureFilterRequest;
import com.pelralio.suite.store.dto.NouveauPayementDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.MultiStructureException;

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

/**
 * Requests from any origin are accepted because of the CrossOrigin wildcard. The Lombok Slf4j
 * annotation generates the log field, which only the off-machine stats handler uses. Every handler
 * returns ResponseEntity<?> because the body is either the service result, a plain confirmation
 * string or a ReponseError, depending on the outcome.
 */
@RestController
@RequestMapping("/api/facture")
@CrossOrigin(origins = "*")
@Slf4j
public class FactureController {

    /**
     * Does the actual work for every endpoint. The controller only validates inputs, checks
     * permissions and maps outcomes to HTTP statuses, so business rules belong in this service and
     * not here.
     */
    private final FactureService factureService;
    /**
     * Used directly in only one place, the off-machine delete. There it finds the active factures
     * of a report before the service deletes them, so that their structure can be passed to the
     * permission check.
     */
    private final FactureRepository factureRepository;
    /**
     * Supplies the permission checks and user-id resolution. Each handler calls it before the
     * service call that reads or changes data, so a rejection thrown here stops the request before
     * any data is touched.
     */
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * The reason passed to the service when an off-machine delete request carries no non-blank
     * motif of its own. It is used only by deleteFacturesHorsMachine.
     */
    private static final String MOTIF_ANNULATION_HORS_MACHINE = "ANNULATION DE L'ENREGISTREMENT DES VENTES HORS MACHINE";

    /**
     * Constructor injection keeps all three collaborators final. They are set once here and never
     * reassigned, so handlers can share them across concurrent requests without any locking in
     * this class.
     */
    @Autowired
    public FactureController(FactureService factureService,
                            FactureRepository factureRepository,
                            ApiAuthorizationService apiAuthorizationService) {
        this.factureService = factureService;
        this.factureRepository = factureRepository;
        this.apiAuthorizationService = apiAuthorizationService;
    }


    // ==================== ENDPOINTS DELETE ====================

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteFacture(@PathVariable String id, @RequestBody(required = false) Map<String, String> body) {
        // Soft-deletes one facture after checking the id and a mandatory reason. The order
        // matters. Validation comes first so blank input never reaches the database. The lookup
        // comes next so the permission check runs against the structure stored on the facture
        // rather than any id the client sends. The delete comes last.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            // The body is optional at binding level, so a missing body is treated like a missing
            // motif, and both end in 400. A motif made only of spaces also counts as missing,
            // because trim() leaves it empty.
            String motif = body != null ? body.get("motif") : null;
            if (motif == null || motif.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le motif de suppression est requis"));
            }
            // An unknown id makes orElseThrow raise EntityNotFoundException. The first catch below
            // turns it into a 404 whose message includes the id.
            Facture existing = factureService.getFactureById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée: " + id));
            // Role FACTURE_SUPPRIMER is required on the structure stored in the facture. If the
            // check throws MultiStructureException, the catch below rethrows it instead of turning
            // it into a 500.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.FACTURE_SUPPRIMER);
            // The motif is trimmed before it is handed over, so " erreur " reaches the service as
            // "erreur".
            factureService.deleteFacture(id, motif.trim());
            return ResponseEntity.ok().body("Facture supprimée avec succès");
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            // The exception is rethrown here so the generic Exception clause below cannot catch it
            // and report it as a 500.
            throw e;
        } catch (Exception e) {
            // Any other failure, including one from the service delete itself, ends here as a 500
            // with the exception message appended to a fixed prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de la facture: " + e.getMessage()));
        }
    }

    /**
     * Supprime toutes les factures hors machine liées au rapport de vente fourni.
     */
    @DeleteMapping("/hors-machine/{horsMachineRapportId}")
    public ResponseEntity<?> deleteFacturesHorsMachine(@PathVariable String horsMachineRapportId,
                                                         @RequestBody(required = false) Map<String, String> body) {
        // Validates the report id, defaults the reason, checks permission, then asks the service
        // to delete the factures linked to the report. The response reports how many factures the
        // service deleted.
        try {
            if (horsMachineRapportId == null || horsMachineRapportId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rapport hors machine est requis"));
            }
            // Motif par défaut pour l'annulation des ventes hors machine si aucun n'est fourni
            String motif = body != null ? body.get("motif") : null;
            // Unlike the single delete, a missing or blank motif is not an error here. The
            // constant reason is used instead, and it is trimmed like any client value before
            // reaching the service.
            if (motif == null || motif.trim().isEmpty()) {
                motif = MOTIF_ANNULATION_HORS_MACHINE;
            }
            // The trimmed id is used for both the repository lookup and the service call, so " R1
            // " and "R1" target the same report.
            String rapportId = horsMachineRapportId.trim();
            // This Spring Data derived query returns only factures whose deleteAt is null, so
            // factures already deleted do not take part in the permission check below.
            List<Facture> linked = factureRepository.findAllByHorsMachineRapportIdAndDeleteAtIsNull(rapportId);
            if (linked != null && !linked.isEmpty()) {
                // The check uses the structure of the first linked facture only. With three linked
                // factures, only the first one's structure is checked. When the list is null or
                // empty, no check runs here and the service call still goes ahead.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(linked.get(0).getStructureId(), RoleKey.FACTURE_SUPPRIMER);
            }
            // The service returns a count. A count of 0 still gives status 200 with the text "0
            // facture(s) supprimée(s) avec succès".
            int supprimees = factureService.deleteFacturesByHorsMachineRapportId(rapportId, motif.trim());
            return ResponseEntity.ok().body(supprimees + " facture(s) supprimée(s) avec succès");
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression des factures hors machine: " + e.getMessage()));
        }
    }

    // ==================== ENDPOINTS GET - PAR ID ====================

    @GetMapping("/{id}")
    public ResponseEntity<?> findFactureById(@PathVariable String id) {
        // Returns one facture by id. The permission check needs the facture's structure, so it
        // runs only after a successful lookup. When no facture is found, the handler answers 404
        // without running any check.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            Optional<Facture> factureOpt = factureService.getFactureById(id);
            if (factureOpt.isPresent()) {
                // FACTURE_VIEW is required on the stored structure before the facture is returned.
                // A rejection thrown here skips the return and is rethrown by the
                // MultiStructureException clause.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(factureOpt.get().getStructureId(), RoleKey.FACTURE_VIEW);
                return ResponseEntity.ok(factureOpt.get());
            }
            // The 404 for an unknown id is built directly here rather than through an exception,
            // so the generic catch is not involved.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Facture non trouvée avec l'identifiant: " + id));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la facture: " + e.getMessage()));
        }
    }

    /**
     * The mapping has no leading slash. Spring joins it to the class prefix, so the route resolves
     * to /api/facture/devis/{devisId}.
     */
    @GetMapping("devis/{devisId}")
    public ResponseEntity<?> findFactureByDevisId(@PathVariable String devisId) {
        // Finds the facture linked to a devis id through the service and applies the same
        // FACTURE_VIEW check on the facture's structure as the lookup by facture id.
        try {
            if (devisId == null || devisId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du devis est requis"));
            }
            Optional<Facture> factureOpt = factureService.getFactureByDevisId(devisId);
            if (factureOpt.isPresent()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(factureOpt.get().getStructureId(), RoleKey.FACTURE_VIEW);
                return ResponseEntity.ok(factureOpt.get());
            }
            // The not-found message names the devis id, because the devis id is the lookup key on
            // this route.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Devis non trouvée avec l'identifiant: " + devisId));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du devis: " + e.getMessage()));
        }
    }

    /**
     * Récupère une facture par son ID, même si elle est supprimée (soft delete).
     * 
     * @param id L'identifiant de la facture
     * @return La facture (même si supprimée) ou une erreur si non trouvée
     */
    @GetMapping("/{id}/with-deleted")
    public ResponseEntity<?> findFactureByIdWithDeleted(@PathVariable String id) {
        // Same flow as findFactureById, but the lookup goes through getFactureByIdWithDeleted,
        // which the method comment says includes soft-deleted factures. The FACTURE_VIEW check
        // still applies to the returned facture's structure.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            Optional<Facture> factureOpt = factureService.getFactureByIdWithDeleted(id);
            if (factureOpt.isPresent()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(factureOpt.get().getStructureId(), RoleKey.FACTURE_VIEW);
                return ResponseEntity.ok(factureOpt.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Facture non trouvée avec l'identifiant: " + id));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la facture: " + e.getMessage()));
        }
    }

    // ==================== ENDPOINTS POST - MODIFICATION ====================
    @PostMapping
    public ResponseEntity<?> createFacture(@RequestBody @Valid Facture facture) {
        // Creates a facture from the validated body. The handler checks that the body has a
        // structure id, runs the permission check on that structure, then creates the facture and
        // answers 201 with the service result.
        try {
            if (facture == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // No stored facture exists yet, so the structure id for the check must come from the
            // body. A value such as "  " returns 400 before any permission check or service call.
            if (facture.getStructureId() == null || facture.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // The role checked for creation is CAISSE_VIEW, not one of the FACTURE_ roles used by
            // the other handlers.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(facture.getStructureId(), RoleKey.CAISSE_VIEW);
            Facture createdFacture = factureService.createFacture(facture);
            // Status 201 CREATED distinguishes creation from the 200 returned by the update and
            // read handlers.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdFacture);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException thrown by the service is reported as a client error,
            // 400, with the service's own message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la facture: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> updateFacture(@PathVariable String id, @RequestBody @Valid Facture facture) {
        // Replaces a facture's data with the validated body. The handler checks the id and body,
        // loads the stored facture for its structure, runs the permission check, then forces the
        // path id onto the body before delegating.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            if (facture == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // The stored facture supplies the structure for the CAN_EDIT_INVOICE check, not the
            // body. Changing structureId in the body therefore does not change which structure is
            // checked.
            Facture existing = factureService.getFactureById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.CAN_EDIT_INVOICE);
            // The path id overwrites any id in the body, so a body carrying another facture's id
            // still updates the facture named in the URL.
            facture.setId(id);
            Facture updatedFacture = factureService.updateFacture(facture);
            return ResponseEntity.ok(updatedFacture);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            // Validation problems raised by the service as IllegalArgumentException become 400. An
            // unknown id is caught one clause earlier and becomes 404.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de la facture: " + e.getMessage()));
        }
    }

    /**
     * Antidate a facture.
     * 
     * @param id The facture ID
     * @param body JSON body with fields:
     *             - newDate: New date in ISO-8601 format
     *             - userId: ID of user making the change
     * @return The updated facture or error response
     */
    @PutMapping("/{id}/antidater")
    public ResponseEntity<?> antidaterFacture(@PathVariable String id, @RequestBody Map<String, String> body) {
        // Changes a facture's date. The handler parses the new date from the JSON body, resolves
        // the acting user, loads the facture for its structure, checks CAN_BACKDATE_INVOICE, then
        // lets the service apply the change and returns the updated facture.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            // If the body is null, newDateStr is null and the method returns 400 here. That early
            // return is why body.get("userId") further down cannot run on a null body.
            String newDateStr = body != null ? body.get("newDate") : null;
            if (newDateStr == null || newDateStr.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La nouvelle date est requise"));
            }
            OffsetDateTime newDate;
            try {
                // OffsetDateTime.parse expects an ISO-8601 date-time that includes an offset. A
                // value without an offset or time part fails, and the handler returns 400 echoing
                // the raw string.
                newDate = OffsetDateTime.parse(newDateStr);
            } catch (Exception ex) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Format de date invalide (ISO-8601 attendu): " + newDateStr));
            }
            String userId = body.get("userId");
            // The userId read from the body is passed through resolveUserId, and only the resolved
            // value is given to the service. A missing userId key reaches the resolver as null.
            userId = apiAuthorizationService.resolveUserId(userId);
            // The lookup runs after parsing, so a malformed date returns 400 even when the facture
            // id is also unknown.
            Facture existing = factureService.getFactureById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.CAN_BACKDATE_INVOICE);
            Facture updated = factureService.antidaterFacture(id, newDate, userId);
            return ResponseEntity.ok(updated);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised by the service during antidating becomes 400 with
            // the service's message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'antidatage de la facture: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}/livre")
    public ResponseEntity<?> updateFactureLivre(@PathVariable String id) {
        // Takes only the path id and reads no body. The handler loads the facture, checks
        // FACTURE_LIVRER on its structure, then calls updateFactureLivre and returns whatever
        // facture the service gives back.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            // The lookup exists only to obtain the structure for the permission check. The service
            // receives just the id.
            Facture existing = factureService.getFactureById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.FACTURE_LIVRER);
            Facture updatedFacture = factureService.updateFactureLivre(id);
            return ResponseEntity.ok(updatedFacture);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de la facture: " + e.getMessage()));
        }
    }

    // ==================== ENDPOINTS GET - LISTE PAGINÉE ====================

    @GetMapping
    public ResponseEntity<?> findAllFactures(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Lists a structure's factures in pages. The permission check runs before the Sort and
        // PageRequest are built.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            // When sortBy is absent or blank, results are ordered by createAt, newest first.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The sort key goes through Utils.snakeToCamel before it becomes the sort property
                // passed to Spring.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true gives ascending order. Both null and false give
                // descending, so sortBy=nom alone sorts nom in descending order.
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            // Pages are zero-based. With page=2 and size=20, the page covers rows 40 to 59 of the
            // sorted result. PageRequest.of throws IllegalArgumentException for a negative page or
            // a size below 1, and that exception reaches the catch below as a 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllFactures(structureId, pageable);
            return ResponseEntity.ok(factures);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/client/{clientId}")
    public ResponseEntity<?> findAllFacturesByClientId(
            @PathVariable String clientId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Same paging recipe as findAllFactures, filtered by the clientId path variable. The
        // permission check uses the structureId query parameter, and the service receives the
        // client id and structure id together.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            // Both ids go to the service. Nothing in this controller checks that the client
            // belongs to the given structure.
            Page<Facture> factures = factureService.findAllFacturesByClientId(clientId, structureId, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/tache/{tacheId}")
    public ResponseEntity<?> findAllFacturesByTacheId(
            @PathVariable String tacheId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Same paging recipe, filtered by the tacheId path variable. The permission check runs
        // against the structureId query parameter before the service call.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllFacturesByTacheId(tacheId, structureId, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Same paging recipe, filtered by status. Spring converts the path segment to the
     * FactureStatus enum before the method runs, so an unknown status name fails during binding
     * and never reaches this method's catch clauses.
     */
    @GetMapping("/status/{factureStatus}")
    public ResponseEntity<?> findAllFacturesByFactureStatus(
            @PathVariable FactureStatus factureStatus,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllFacturesByFactureStatus(factureStatus, structureId, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Recherche les factures créées dans une plage de dates.
     * 
     * @param structureId L'identifiant de la structure
     * @param startDate Date de début de la plage (format ISO DateTime)
     * @param endDate Date de fin de la plage (format ISO DateTime)
     * @param page Numéro de page (défaut: 0)
     * @param size Taille de la page (défaut: 20)
     * @param sortBy Champ de tri (optionnel)
     * @param isAscending Ordre de tri (optionnel)
     * @param filter Recherche textuelle optionnelle
     * @return Page de factures créées dans la plage de dates
     */
    @PostMapping("/date-range")
    public ResponseEntity<?> findAllFacturesByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean hasOffMachineSales,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String codePromo,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> userIds,
            @RequestParam(required = false) List<String> prestataireIds,
            @RequestParam(required = false) List<String> equipementIds,
            @RequestParam(required = false) List<String> clientIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestParam(required = false) List<String> structureIds,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) String abonnementId,
            @RequestBody(required = false) com.pelralio.suite.store.dto.FactureFilterRequest body) {
        // Unlike the other list handlers, the sort is built before any permission check, because
        // the check to run depends on whether multi-structure mode is selected below.
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            // The two richer filters come only from the optional JSON body. With no body, both are
            // null and the service receives nulls.
            List<TypeFilterOptionDTO> typeFilterOptions = body != null ? body.getTypeFilterOptions() : null;
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;

            // Cleans the structure list by dropping nulls and blank ids and removing duplicates
            // while keeping the first-seen order. For example, ["s1", " ", "s1", "s2"] becomes
            // ["s1", "s2"]. An absent parameter gives an empty list, which selects the
            // single-structure branch.
            List<String> selectedStructureIds = structureIds == null ? List.of() :
                    structureIds.stream().filter(id -> id != null && !id.isBlank()).distinct().toList();

            Page<Facture> factures;
            if (!selectedStructureIds.isEmpty()) {
                // The userId is resolved only in multi-structure mode, where authorizeStructures
                // needs a user, the abonnementId and the role name for every selected structure.
                userId = apiAuthorizationService.resolveUserId(userId);
                // Multi-structure mode: require permission on all selected structures
                apiAuthorizationService.authorizeStructures(userId, abonnementId, RoleKey.FACTURE_VIEW.getName(), selectedStructureIds);
                // In multi-structure mode the single structureId is still passed alongside the
                // cleaned list, so the service receives both.
                factures = factureService.findAllFacturesByCreateDateBetween(
                        structureId, startDate, endDate, filter, codePromo,
                        categoryIds, departementIds, userIds, clientIds, fourniseurIds, typeFilterOptions, columnFilters, pageable, hasOffMachineSales,
                        selectedStructureIds, prestataireIds, equipementIds);
            } else {
                // In single-structure mode only FACTURE_VIEW on structureId is checked, and null
                // is passed in place of the structure list.
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
                factures = factureService.findAllFacturesByCreateDateBetween(
                        structureId, startDate, endDate, filter, codePromo,
                        categoryIds, departementIds, userIds, clientIds, fourniseurIds, typeFilterOptions, columnFilters, pageable, hasOffMachineSales,
                        null, prestataireIds, equipementIds);
            }
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            // Unlike most handlers, this one converts MultiStructureException into a response
            // here, using the HTTP status the exception carries for both the response and the
            // ReponseError.
            return ResponseEntity.status(e.getStatus())
                    .body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Calcule les statistiques de la liste filtrée.
     */
    @PostMapping("/date-range/stats")
    public ResponseEntity<?> getFactureListStats(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String codePromo,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> userIds,
            @RequestParam(required = false) List<String> prestataireIds,
            @RequestParam(required = false) List<String> equipementIds,
            @RequestParam(required = false) List<String> clientIds,
            @RequestParam(required = false) List<String> fourniseurIds,
            @RequestBody(required = false) com.pelralio.suite.store.dto.FactureFilterRequest body) {
        // Computes totals for the same filters as the date-range list, but only for the single
        // structureId. It takes no structureIds, hasOffMachineSales or paging parameters, and it
        // checks FACTURE_VIEW before reading the body filters.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            List<TypeFilterOptionDTO> typeFilterOptions = body != null ? body.getTypeFilterOptions() : null;
            List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
            // The service result is returned as is with 200. Any failure other than
            // MultiStructureException becomes a 500 carrying only the raw message.
            return ResponseEntity.ok(factureService.getFactureListStats(
                    structureId, startDate, endDate, filter, codePromo,
                    categoryIds, departementIds, userIds, clientIds, fourniseurIds,
                    typeFilterOptions, columnFilters, prestataireIds, equipementIds));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/hors-machine/{rapportVenteId}")
    public ResponseEntity<?> getHorsMachineStats(@PathVariable String rapportVenteId, @RequestParam String structureId) {
        // Shares its path pattern with the off-machine DELETE but answers GET. The role checked is
        // CAISSE_VIEW on the structureId query parameter, and the report id and structure id both
        // go to the service.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.CAISSE_VIEW);
            return ResponseEntity.ok(factureService.getHorsMachineStats(rapportVenteId, structureId));
        } catch (jakarta.persistence.EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            // This is the only handler here that logs the failure with its stack trace before
            // answering 500.
            log.error("Erreur lors du calcul des stats hors machine", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Recherche les factures supprimées créées dans une plage de dates.
     */
    @GetMapping("/deleted/date-range")
    public ResponseEntity<?> findAllDeletedFacturesByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // The GET variant has no body, so it passes null column filters to the shared
        // implementation.
        return findAllDeletedFacturesByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy, isAscending, filter, null);
    }

    @PostMapping("/deleted/date-range")
    public ResponseEntity<?> findAllDeletedFacturesByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) com.pelralio.suite.store.dto.FactureFilterRequest body) {
        // The POST variant reads only columnFilters from the body. Any typeFilterOptions in the
        // same request body are ignored on this route.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllDeletedFacturesByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy, isAscending, filter, columnFilters);
    }

    /**
     * Shared by the GET and POST deleted-list routes. It checks FACTURE_VIEW on structureId,
     * builds the usual createAt-descending default sort, then asks the service for deleted
     * factures created in the range.
     */
    private ResponseEntity<?> findAllDeletedFacturesByCreateDateBetweenInternal(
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
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllDeletedFacturesByCreateDateBetween(
                    structureId, startDate, endDate, filter, columnFilters, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/date-range/pas-tout-paye")
    public ResponseEntity<?> findAllFacturesByCreateDateBetweenAndPasToutPaye(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Same paging recipe for factures created in the range that the service selects as not
        // fully paid. The permission check runs first, and the range bounds are passed through
        // without any check that start is before end.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllFacturesByCreateDateBetweenAndPasToutPaye(
                    structureId, startDate, endDate, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/date-range/status/{factureStatus}")
    public ResponseEntity<?> findAllFacturesByCreateDateBetweenAndStatus(
            @PathVariable FactureStatus factureStatus,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Combines the date range with a status from the path. As with the status-only list, an
        // unknown status name fails during binding before this method runs.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllFacturesByCreateDateBetweenAndStatus(
                    structureId, startDate, endDate, factureStatus, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/livraison/date-range")
    public ResponseEntity<?> findAllFacturesByDateDeLivraisonBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        // Filters on the delivery date range, yet the default sort is still createAt descending
        // unless sortBy is given.
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Facture> factures = factureService.findAllFacturesByDateDeLivraisonBetween(
                    structureId, startDate, endDate, pageable);
            return ResponseEntity.ok(factures);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/{factureId}/equipements")
    public ResponseEntity<?> findFactureEquipements(@PathVariable String factureId) {
        try {
            // This route has no blank-id check. An unknown or blank id fails the lookup and
            // becomes 404. The role required on the stored structure is FACTURE_DETAILS.
            Facture existing = factureService.getFactureById(factureId)
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée: " + factureId));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.FACTURE_DETAILS);
            List<Equipement> equipements = factureService.findFactureEquipements(factureId);
            return ResponseEntity.ok(equipements);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Insère les équipements associés à une facture.
     * @param factureId ID de la facture
     * @param equipements Liste des équipements à associer
     * @return Confirmation de l'insertion
     */
    @PostMapping("/{factureId}/equipements")
    public ResponseEntity<?> insertFactureEquipements(@PathVariable String factureId, @RequestBody List<Equipement> equipements) {
        try {
            // Attaching equipment counts as editing the facture, so CAN_EDIT_INVOICE is checked on
            // the stored structure. The body list is handed to the service without any check in
            // this controller.
            Facture existing = factureService.getFactureById(factureId)
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée: " + factureId));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(existing.getStructureId(), RoleKey.CAN_EDIT_INVOICE);
            factureService.insertFactureEquipements(factureId, equipements);
            return ResponseEntity.ok().body("Équipements de la facture insérés avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * Récupère les statistiques agrégées des produits à partir des factures pour une structure donnée,
     * avec filtres optionnels sur la recherche, les dates, les catégories, les fournisseurs et les utilisateurs.
     * @param structureId L'identifiant de la structure
     * @param filter Recherche textuelle optionnelle
     * @param startDate Date de début de la plage (obligatoire)
     * @param endDate Date de fin de la plage (obligatoire)
     * @param page Numéro de page (défaut: 0)
     * @param size Taille de la page (défaut: 20)
     * @param sortBy Champ de tri (optionnel)
     * @param isAscending Ordre de tri (optionnel)
     * @param categoryIds Filtre optionnel par IDs de catégories
     * @param fournisseurIds Filtre optionnel par IDs de fournisseurs
     * @param userIds Filtre optionnel par IDs d'utilisateurs
     * @return Page de {@link ProduitStats} correspondant aux critères
     */
    @GetMapping("/produit-stats")
    public ResponseEntity<?> findAllProduitStats(
            @RequestParam String structureId,
            @RequestParam(required = false) String filter,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> fournisseurIds,
            @RequestParam(required = false) List<String> userIds) {
        // The GET variant passes null column filters, and both variants share the validation,
        // permission and sorting logic in findAllProduitStatsInternal.
        return findAllProduitStatsInternal(structureId, filter, startDate, endDate, page, size, sortBy, isAscending, categoryIds, fournisseurIds, userIds, null);
    }

    @PostMapping("/produit-stats")
    public ResponseEntity<?> findAllProduitStatsPost(
            @RequestParam String structureId,
            @RequestParam(required = false) String filter,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> fournisseurIds,
            @RequestParam(required = false) List<String> userIds,
            @RequestBody(required = false) com.pelralio.suite.store.dto.FactureFilterRequest body) {
        // Only the column filters are taken from the optional body; with no body the internal
        // method receives null.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllProduitStatsInternal(structureId, filter, startDate, endDate, page, size, sortBy, isAscending, categoryIds, fournisseurIds, userIds, columnFilters);
    }

    /**
     * Builds product statistics pages. Unlike the invoice lists, it rejects a blank structureId
     * with 400 before the permission check.
     */
    private ResponseEntity<?> findAllProduitStatsInternal(
            String structureId,
            String filter,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            List<String> categoryIds,
            List<String> fournisseurIds,
            List<String> userIds,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_VIEW);
            // Default order is by nom, descending, not createAt, because the rows are product
            // statistics rather than invoices.
            Sort sort = Sort.by(Sort.Direction.DESC, "nom");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = com.pelralio.suite.store.controllers.utils.Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            // The service receives the raw sortBy and isAscending as well as the pageable, whose
            // Sort holds the camel-cased property. Both forms are available to it.
            Page<ProduitStats> produitStats = factureService.findAllProduitStats(
                    structureId, filter, startDate, endDate, sortBy, isAscending, categoryIds, fournisseurIds, userIds, columnFilters, pageable);
            return ResponseEntity.ok(produitStats);
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            // The stack trace is printed to standard error, while the client receives only the
            // message in a 500 response.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    // ==================== ENDPOINTS PAIEMENT ====================

    /**
     * Récupère les données nécessaires pour créer un nouveau paiement sur une facture.
     * @param id L'identifiant de la facture
     * @param structureId L'identifiant de la structure
     * @return Les données du formulaire de paiement
     */
    @GetMapping("/{id}/nouveau-payement")
    public ResponseEntity<?> getNouveauPayementData(@PathVariable String id, @RequestParam String structureId) {
        // Returns the form data for a new payment. Both ids are required and checked for blank
        // values first, then the permission check runs, then the service builds the data.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // No lookup happens here, so FACTURE_NOUVEAU_PAIEMENT is checked against the
            // structureId from the query rather than the structure stored on the facture. The
            // service then receives both ids.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.FACTURE_NOUVEAU_PAIEMENT);
            NouveauPayementDTO data = factureService.getNouveauPayementData(id, structureId);
            return ResponseEntity.ok(data);
        } catch (EntityNotFoundException e) {
            // An unknown facture reported by the service as EntityNotFoundException becomes 404
            // with the service's message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (com.pelralio.suite.store.services.MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des données de paiement: " + e.getMessage()));
        }
    }

}
