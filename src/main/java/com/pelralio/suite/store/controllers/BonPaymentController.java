/*
 * Exposes BonPayment records as a REST API under /api/bon-payment, turning each HTTP request into
 * one call on the injected BonPaymentService and wrapping the result or the failure in a
 * ResponseEntity. Every handler follows the same shape: reject blank identifiers with 400 and a
 * ReponseError, build paging and sorting where a list is returned, delegate to the service, then
 * map exceptions to status codes. IllegalArgumentException becomes 400 in the list, create and
 * update handlers, and EntityNotFoundException becomes 404 in the delete and update handlers. Any
 * other exception that reaches a handler becomes 500, with the exception message appended to a
 * fixed prefix. The controller keeps no state besides the service reference.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.BonPaymentService;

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
 * Return values are written straight to the response body, so BonPayment and Page objects are
 * serialized and String bodies go out as text. The cross-origin setting lets browser pages from
 * any origin call these endpoints.
 */
@RestController
@RequestMapping("/api/bon-payment")
@CrossOrigin(origins = "*")
public class BonPaymentController {

    /**
     * This is the single collaborator and every handler delegates to it. It is set once in the
     * constructor and never reassigned, which is why it is final.
     */
    private final BonPaymentService bonPaymentService;

    /**
     * Constructor injection: Spring supplies the service bean when it creates the controller.
     */
    @Autowired
    public BonPaymentController(BonPaymentService bonPaymentService) {
        this.bonPaymentService = bonPaymentService;
    }

    /**
     * Supprime un bon de paiement par son identifiant
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteBonPayment(@PathVariable String id) {
        // Only EntityNotFoundException is singled out here; an IllegalArgumentException from the
        // service falls through to the generic 500 branch.
        try {
            // Rejects an id that is empty or only whitespace before the service is called.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du bon de paiement est requis"));
            }

            // If the service throws EntityNotFoundException, the first catch turns it into 404
            // carrying the service's own message. Once the call returns without throwing, the
            // handler reports success.
            bonPaymentService.deleteBonPayment(id);
            // The success body is a plain text message, not the deleted entity and not a
            // ReponseError.
            return ResponseEntity.status(HttpStatus.OK)
                    .body("Bon de paiement supprimé avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Every other failure becomes 500, and the exception's message is appended after a
            // fixed prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du bon de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les bons de paiement d'une structure avec pagination et filtre
     */
    @GetMapping
    public ResponseEntity<?> findAllBonPayments(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // Spring refuses a missing structureId parameter before this method runs. The check below
        // covers a value that is sent empty or as spaces.
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The default ordering is newest first by the createAt property. Supplying sortBy
            // replaces this ordering rather than adding to it.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The order is ascending only when isAscending is explicitly true; both null and
                // false give descending. Example: sortBy=code with no isAscending sorts by code,
                // descending.
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                // sortBy is used as given, untrimmed, as the property name.
                sort = Sort.by(direction, sortBy);
            }
            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one, and the catch below reports that as 400. For example, page=-1 or size=0 returns
            // a BAD_REQUEST ReponseError.
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // filter may be null. The filter and the structure scope are interpreted entirely by
            // the service.
            Page<BonPayment> bonPayments = bonPaymentService.findAllBonPayments(structureId, pageable, filter);
            // The Page is serialized as it is, so the client gets the content together with the
            // paging metadata.
            return ResponseEntity.ok(bonPayments);
        } catch (IllegalArgumentException e) {
            // This branch covers the paging errors from PageRequest.of as well as any
            // IllegalArgumentException thrown by the service.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des bons de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les bons de paiement créés entre deux dates
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllBonPaymentsByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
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

            // Each date is parsed as an ISO-8601 date-time with an offset, and Spring rejects text
            // that does not parse before this method is entered. Both bounds must be present, but
            // their order is not checked here, so the service receives them exactly as parsed.
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }

            // The sorting rule is the same as in the unfiltered listing: createAt descending
            // unless sortBy is given.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // The bounds and the filter are passed through unchanged; how the range is applied is
            // up to the service.
            Page<BonPayment> bonPayments = bonPaymentService.findAllBonPaymentsByCreateDateBetween(
                    structureId, startDate, endDate, pageable, filter);
            return ResponseEntity.ok(bonPayments);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des bons de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les bons de paiement créés par un utilisateur entre deux dates
     */
    @GetMapping("/date-range/user/{userId}")
    public ResponseEntity<?> findAllBonPaymentsByCreateDateBetweenByUserId(
            @PathVariable String userId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // userId arrives as a path segment and, unlike structureId, is not checked for blank
        // content before it is passed on.
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }

            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // Watch the argument order: the service takes structureId before userId, while the URL
            // puts userId first.
            Page<BonPayment> bonPayments = bonPaymentService.findAllBonPaymentsByCreateDateBetweenByUserId(
                    structureId, userId, startDate, endDate, pageable, filter);
            return ResponseEntity.ok(bonPayments);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des bons de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les bons de paiement d'un utilisateur mis à jour entre deux dates
     */
    @GetMapping("/update-date-range/user/{userId}")
    public ResponseEntity<?> findAllBonPaymentsByUpdateDateBetweenByUserId(
            @PathVariable String userId,
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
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

            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }

            // This endpoint defaults to updateAt descending, which matches its range on update
            // time; the other listings default to createAt.
            Sort sort = Sort.by(Sort.Direction.DESC, "updateAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // The argument order is the same as in the creation-date variant: structure, user,
            // bounds, paging, filter.
            Page<BonPayment> bonPayments = bonPaymentService.findAllBonPaymentsByUpdateDateBetweenByUserId(
                    structureId, userId, startDate, endDate, pageable, filter);
            return ResponseEntity.ok(bonPayments);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des bons de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère un bon de paiement par son identifiant
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getBonPaymentById(@PathVariable String id) {
        // There is no IllegalArgumentException or EntityNotFoundException branch here. A missing
        // record is reported through the Optional, and any exception that is thrown becomes 500.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du bon de paiement est requis"));
            }

            Optional<BonPayment> bonPaymentOpt = bonPaymentService.getBonPaymentById(id);
            // An empty Optional is the only way this handler returns 404, and the message echoes
            // the requested id.
            if (bonPaymentOpt.isPresent()) {
                return ResponseEntity.ok(bonPaymentOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Bon de paiement introuvable avec l'identifiant: " + id));
            }

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du bon de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère un bon de paiement par son code et l'identifiant de la structure
     */
    @GetMapping("/by-code/{structureId}/{code}")
    public ResponseEntity<?> getBonPaymentByCode(
            @PathVariable String structureId,
            @PathVariable String code) {
        // structureId is forwarded without a blank check; only code is validated.
        try {

            if (code == null || code.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du bon de paiement est requis"));
            }

            // Both path segments are passed to the service, so the code is looked up together with
            // the structure it was sent with.
            Optional<BonPayment> bonPaymentOpt = bonPaymentService.getBonPaymentByCode(structureId, code);
            if (bonPaymentOpt.isPresent()) {
                return ResponseEntity.ok(bonPaymentOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Bon de paiement introuvable avec l'identifiant: " + code));
            }

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du bon de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère le bon de paiement associé à une facture
     */
    @GetMapping("/facture/{factureId}")
    public ResponseEntity<?> getBonPaymentByFactureId(
            @PathVariable String factureId,
            @RequestParam String structureId) {
        try {
            // The facture id is validated first, so a request with both values blank reports the
            // facture error.
            if (factureId == null || factureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la facture est requis"));
            }

            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Watch the order: factureId comes before structureId here, the reverse of the by-code
            // lookup.
            Optional<BonPayment> bonPaymentOpt = bonPaymentService.getBonPaymentByFactureId(factureId, structureId);
            if (bonPaymentOpt.isPresent()) {
                return ResponseEntity.ok(bonPaymentOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Bon de paiement introuvable pour la facture: " + factureId));
            }

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du bon de paiement: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les bons de paiement associés à une liste d'identifiants de factures
     * pour une structure donnée. Supporte la pagination.
     */
    @PostMapping("/factures")
    public ResponseEntity<?> findAllBonPaymentByFactureId(
            @RequestBody List<String> factureIds,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // The list of facture ids is read from the JSON request body, for example ["f1","f2"],
        // while paging, sorting and filter stay in the query string.
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // An empty array is refused with 400 before any paging work is done. The individual
            // entries are not inspected.
            if (factureIds == null || factureIds.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des identifiants de factures est requise"));
            }

            // The sorting rule is the same as in the other listings: createAt descending unless
            // sortBy overrides it.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            Pageable pageable = PageRequest.of(page, size, sort);
            
            Page<BonPayment> bonPayments = bonPaymentService.findAllBonPaymentByFactureId(factureIds, structureId, pageable, filter);
            return ResponseEntity.ok(bonPayments);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des bons de paiement: " + e.getMessage()));
        }
    }

    /**
     * Crée un nouveau bon de paiement
     */
    @PostMapping
    public ResponseEntity<?> createBonPayment(@RequestBody @Valid BonPayment bonPayment) {
        // @Valid runs bean validation before this method is entered. A body that fails validation
        // is rejected by Spring and never reaches these checks or the catch branches.
        try {

            if (bonPayment == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // structureId is the only field checked here. Any other constraints come from the
            // validation annotations and from the service.
            if (bonPayment.getStructureId() == null || bonPayment.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Responds 201 CREATED with the object the service returns, not the request body.
            BonPayment createdBonPayment = bonPaymentService.createBonPayment(bonPayment);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdBonPayment);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du bon de paiement: " + e.getMessage()));
        }
    }

    /**
     * Met à jour un bon de paiement
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateBonPayment(@PathVariable String id, @RequestBody @Valid BonPayment bonPayment) {
        // There are three exception branches: IllegalArgumentException gives 400,
        // EntityNotFoundException gives 404, and anything else gives 500. The first two types are
        // unrelated, so their order relative to each other does not matter, but both must come
        // before Exception to compile.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du bon de paiement est requis"));
            }

            if (bonPayment == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // The path id overrides any id in the body. For example, PUT /api/bon-payment/abc with
            // a body whose id is xyz sends the service an object whose id is abc.
            bonPayment.setId(id);

            // No separate id argument is passed; the service gets the id only through the entity
            // set above.
            BonPayment updatedBonPayment = bonPaymentService.updateBonPayment(bonPayment);
            // Responds 200 with the object the service returns after the update.
            return ResponseEntity.ok(updatedBonPayment);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du bon de paiement: " + e.getMessage()));
        }
    }
}
