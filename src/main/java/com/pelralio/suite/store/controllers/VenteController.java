/*
 * Exposes the sales and cash-register REST endpoints under /api/vente. Each handler validates its
 * input, runs an authorization check through ApiAuthorizationService, then hands the work to
 * VenteService, or to RectificativeFactureService for invoice correction. Each handler wraps its
 * body in one try block that turns exceptions into a ResponseEntity carrying a ReponseError:
 * IllegalArgumentException becomes 400, EntityNotFoundException becomes 404 where it is caught,
 * and other exceptions become 500. The controller keeps no mutable state beyond its injected
 * services, so the order that matters is inside each handler, where checks always run before the
 * service call.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.FermetureCaisseRequest;
import com.pelralio.suite.store.dto.OuvertureCaisseRequest;
import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.RectificativeFactureService;
import com.pelralio.suite.store.services.VenteService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur REST pour la gestion des ventes et de la caisse
 */
@RestController
@RequestMapping("/api/vente")
@CrossOrigin(origins = "*")
public class VenteController {

    private static final Logger log = LoggerFactory.getLogger(VenteController.class);

    /**
     * Constructor-injected and final, so every request handled by this controller uses the same
     * three service instances.
     */
    private final VenteService venteService;
    private final RectificativeFactureService rectificativeFactureService;
    private final ApiAuthorizationService apiAuthorizationService;

    /**
     * Spring passes the three services in here, so the controller cannot be built without all of
     * them.
     */
    @Autowired
    public VenteController(VenteService venteService,
            RectificativeFactureService rectificativeFactureService,
            ApiAuthorizationService apiAuthorizationService) {
        this.venteService = venteService;
        this.rectificativeFactureService = rectificativeFactureService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * GET /api/vente/ouverture-caisse
     * Récupère la date d'ouverture de la caisse ouverte d'un utilisateur
     * 
     * @param userId L'ID de l'utilisateur
     * @return La date d'ouverture de la caisse
     */
    @GetMapping("/ouverture-caisse")
    public ResponseEntity<?> getOuvertureCaisse(@RequestParam String userId,
            @RequestParam(required = false) String structureId) {
        try {
            // The parameter is reassigned with the resolved id, so requireSameUser and the later
            // service call both see the resolved value rather than the raw query parameter.
            userId = apiAuthorizationService.resolveUserId(userId);
            apiAuthorizationService.requireSameUser(userId);
            
            // structureId is optional. The CAISSE_VIEW check runs only for a non-blank value, but
            // the value is still passed on to the service unchanged, even when it is null.
            if (structureId != null && !structureId.isBlank()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.CAISSE_VIEW);
            }
            // Rejects with 400 a resolved id that is null or only whitespace; for example, "   "
            // trims to empty.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            Optional<OffsetDateTime> dateOuverture = venteService.getOuvertureCaisse(userId, structureId);

            // An empty Optional means the service found no open register for this user and
            // structure, and this is reported as 404 rather than as a 200 with an empty body.
            if (dateOuverture.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Aucune caisse ouverte trouvée"));
            }

            // The body is the OffsetDateTime itself, not a wrapper object.
            return ResponseEntity.ok(dateOuverture.get());

        } catch (IllegalArgumentException e) {
            // Errors from the authorization calls and from VenteService end up here and keep their
            // own message as the error text.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de la date d'ouverture: " + e.getMessage()));
        }
    }

    /**
     * POST with name and structureId as required query parameters, guarded by CAISSE_VIEW on that
     * structure. The success text says the product is not yet registered, so it is sent only when
     * verifyIfProductExist returns without throwing; an IllegalArgumentException from it becomes a
     * 400 with its message.
     */
    @PostMapping("/verify")
    public ResponseEntity<?> verifyIfProductExist(@RequestParam String name, @RequestParam String structureId) {
        try {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.CAISSE_VIEW);
            venteService.verifyIfProductExist(name, structureId);
            return ResponseEntity.ok("le produit " + name + " n'est pas encore enregistrer dans cette structure");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la verification" + e.getMessage()));
        }
    }

    /**
     * POST /api/vente/ouverture-caisse
     * Ouvre une nouvelle caisse pour un utilisateur
     * 
     * @param request La requête contenant l'userId et le montant du fond de caisse
     * @return Le rapport de vente créé
     */
    @PostMapping("/ouverture-caisse")
    public ResponseEntity<?> ouvertureCaisse(@RequestBody OuvertureCaisseRequest request) {
        try {
            // Null bodies and blank user ids are rejected before resolveUserId runs, so the
            // resolver only ever receives a non-blank id from this handler.
            if (request == null || request.getUserId() == null || request.getUserId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            
            // The resolved id is written back into the request object, so requireSameUser and
            // ouvertureCaisse both read the same value.
            request.setUserId(apiAuthorizationService.resolveUserId(request.getUserId()));
            apiAuthorizationService.requireSameUser(request.getUserId());

            // Only a missing or negative float is refused. For example, -5 gives 400, while 0
            // passes and opens a register with an empty float.
            if (request.getMontantFondCaisse() == null || request.getMontantFondCaisse() < 0) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le montant du fond de caisse doit être positif"));
            }

            RapportVente rapportVente = venteService.ouvertureCaisse(request.getUserId(),
                    request.getMontantFondCaisse());

            // The RapportVente built by the service is returned with 201 Created.
            return ResponseEntity.status(HttpStatus.CREATED).body(rapportVente);

        } catch (IllegalArgumentException | IllegalStateException e) {
            // IllegalStateException is also mapped to 400 here, so a state conflict raised while
            // opening reaches the client as a bad request rather than a 500.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'ouverture de la caisse: " + e.getMessage()));
        }
    }

    /**
     * POST /api/vente/fermeture-caisse
     * Ferme la caisse d'un utilisateur
     * 
     * @param request La requête contenant l'userId et le montant en caisse
     * @return Le rapport de vente mis à jour
     */
    @PostMapping("/fermeture-caisse")
    public ResponseEntity<?> fermetureCaisse(@RequestBody FermetureCaisseRequest request) {
        try {
            // Uses the same user-id check, resolution and requireSameUser sequence as opening the
            // register, in the same order.
            if (request == null || request.getUserId() == null || request.getUserId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            
            request.setUserId(apiAuthorizationService.resolveUserId(request.getUserId()));
            apiAuthorizationService.requireSameUser(request.getUserId());

            // A counted amount of zero is allowed; only a null or negative enCaisse is refused
            // with 400.
            if (request.getEnCaisse() == null || request.getEnCaisse() < 0) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le montant en caisse doit être positif"));
            }
            
            // The report returned by fermetureCaisse is answered with 200, not with the 201 used
            // when opening.
            RapportVente rapportVente = venteService.fermetureCaisse(request.getUserId(), request.getEnCaisse());

            return ResponseEntity.ok(rapportVente);

        } catch (IllegalArgumentException e) {
            // This handler has no IllegalStateException clause, so one thrown while closing falls
            // through to the generic 500 branch.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la fermeture de la caisse: " + e.getMessage()));
        }
    }

    /**
     * POST /api/vente/code-promo-stats
     * Met à jour les statistiques de code promo
     * 
     * @param request La requête contenant le pannier et le code promo
     * @return Statut de l'opération
     */
    @PostMapping("/code-promo-stats")
    public ResponseEntity<?> processCodePromoStats(@RequestBody CodePromoStatsRequest request) {
        try {
            // The basket and the client promo code must both be present. The basket is also the
            // source of the structure id for the permission check, so it must be non-null before
            // that check reads it.
            if (request == null || request.getPannier() == null || request.getCodePromoClient() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "Le pannier et le code promo client sont requis"));
            }

            // CAISSE_CODE_PROMO on the basket's structure is required before the statistics are
            // processed.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    request.getPannier().getStructureId(), RoleKey.CAISSE_CODE_PROMO);
            venteService.processCodePromoStats(request.getPannier(), request.getCodePromoClient());

            // Success is a 200 with an empty body.
            return ResponseEntity.ok().build();

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour des statistiques du code promo: " + e.getMessage()));
        }
    }

    /**
     * POST /api/vente/reset-prix
     * Réinitialise les prix d'une facture
     * 
     * @param facture La facture à traiter
     * @return Statut de l'opération
     */
    @PostMapping("/reset-prix")
    public ResponseEntity<?> resetPrises(@RequestBody Facture facture) {
        try {
            // This null test must come before facture.getStructureId(); otherwise a missing body
            // would throw a NullPointerException and be reported as a 500 instead of a 400.
            if (facture == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La facture est requise"));
            }

            // Resetting prices needs CAISSE_MODIFIER_PRIX on the structure id taken from the
            // submitted invoice itself.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    facture.getStructureId(), RoleKey.CAISSE_MODIFIER_PRIX);
            venteService.resetPrises(facture);

            return ResponseEntity.ok().build();

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la réinitialisation des prix: " + e.getMessage()));
        }
    }

    /**
     * additionId is an optional query parameter, passed unchanged (possibly null) to
     * VenteService.processPayment along with the body.
     */
    @PostMapping("/process-payment")
    public ResponseEntity<?> processPayment(
        @RequestBody ProcessPaymentRequest request, 
        @RequestParam(required = false) String additionId) {
        try {
            // Checks run from the outer object inward, so each getter below is called only on a
            // non-null value.
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La requête est nulle"));
            }
            
            if (request.getPannier() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le pannier est requis"));
            }
            
            // The basket's structure id must be non-blank because it is the key for the permission
            // check that follows.
            if (request.getPannier().getStructureId() == null || request.getPannier().getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Taking a payment only requires CAISSE_VIEW on the basket's structure.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    request.getPannier().getStructureId(), RoleKey.CAISSE_VIEW);
            Facture facture = venteService.processPayment(request, additionId);
            
            // The Facture created by the service is returned with 201 Created.
            return ResponseEntity.status(HttpStatus.CREATED).body(facture);
            
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (DataIntegrityViolationException e) {
            // A DataIntegrityViolationException is answered with 500 and a fixed message about a
            // product name that already exists, not with the exception text. This clause must stay
            // above the generic Exception catch, or Java rejects it as unreachable.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Un produit avec ce nom existe dejas"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @PostMapping("/rectifier-facture")
    public ResponseEntity<?> rectifierFacture(@RequestBody ProcessPaymentRequest request) {
        try {
            // The new basket and the old invoice are both required; a null in any of the three
            // objects gives 400 before any authorization or service work.
            if (request == null || request.getPannier() == null || request.getOldFacture() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La facture à rectifier est requise"));
            }

            // The structure comes from the basket and falls back to the old invoice's structure
            // when the basket's is null or blank. For example, a basket with "" and an old invoice
            // in structure A checks permissions on A.
            String structureId = request.getPannier().getStructureId();
            if (structureId == null || structureId.isBlank()) {
                structureId = request.getOldFacture().getStructureId();
            }
            // CAN_EDIT_INVOICE is checked on the structure chosen above. When the fallback is
            // used, the old invoice's value is passed as it is.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CAN_EDIT_INVOICE);
            // The whole request, including the old invoice, goes to RectificativeFactureService
            // rather than VenteService, and the resulting Facture is answered with 201.
            Facture facture = rectificativeFactureService.rectifier(request);
            return ResponseEntity.status(HttpStatus.CREATED).body(facture);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // IllegalStateException is grouped with IllegalArgumentException, so state errors
            // raised during correction also come back as 400.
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

    @PostMapping("/process-nouveau-payment")
    public ResponseEntity<?> processNouveauPayment(@RequestBody ProcessPaymentRequest request) {
        try {
            // Only the request and its basket are required here. The basket's structure id is
            // given to the FACTURE_NOUVEAU_PAIEMENT check as it is, without the blank test used by
            // processPayment.
            if (request == null || request.getPannier() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La requête de paiement et le pannier sont requis"));
            }

            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    request.getPannier().getStructureId(), RoleKey.FACTURE_NOUVEAU_PAIEMENT);
            // The Facture returned by processNouveauPayment is answered with 200, whereas
            // processPayment answers 201.
            Facture facture = venteService.processNouveauPayment(request);
            return ResponseEntity.ok(facture);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Any other exception is returned as 500 with only the exception message, without a
            // descriptive prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

}
