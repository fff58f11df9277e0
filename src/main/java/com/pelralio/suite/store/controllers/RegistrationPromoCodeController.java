package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.impl.RegistrationPromoCodeServiceImpl;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriUtils;

/**
 * Contrôleur REST pour la validation des codes promo
 * Permet de consulter les détails d'un code promo
 */
@RestController
@RequestMapping("/api/promo-code")
public class RegistrationPromoCodeController {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationPromoCodeController.class);

    private final RegistrationPromoCodeServiceImpl registrationPromoCodeService;

    /**
     * Optional field injection: without a RemoteApiProxyService bean this stays null and the code
     * is validated locally.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    public RegistrationPromoCodeController(RegistrationPromoCodeServiceImpl registrationPromoCodeService) {
        this.registrationPromoCodeService = registrationPromoCodeService;
    }

    /**
     * Consulter la remise associée à un code promo
     * 
     * Valide un code promo et renvoie les détails de la remise à appliquer.
     * Si le proxy distant est actif, la requête lui est transmise.
     * 
     * @param code           Code promo à consulter
     * @param durationMonths Durée en mois (optionnelle)
     * @return Détails de la remise (montant/pourcentage) ou erreur 400 si code invalide
     */
    @GetMapping("/{code}/remise")
    public ResponseEntity<?> getRemiseByCode(
            @PathVariable String code,
            @RequestParam(required = false) Integer durationMonths) {
        // When the proxy is enabled, the remote answer is returned as is. Local validation and all
        // logging below are skipped.
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            Map<String, String> query = new java.util.HashMap<>();
            if (durationMonths != null) {
                // durationMonths is forwarded only when supplied, so the remote side sees the same
                // optional parameter.
                query.put("durationMonths", String.valueOf(durationMonths));
            }
            // The code is encoded as one path segment, so "A B/C" becomes "A%20B%2FC" and cannot
            // add path levels. A null code would give an empty segment.
            String path = "/api/promo-code/" + UriUtils.encodePathSegment(code == null ? "" : code, StandardCharsets.UTF_8) + "/remise";
            return remoteApiProxyService.forwardGet(path, Object.class, query);
        }
        logger.info("Demande de remise pour le code promo : '{}' (durée={} mois)", code, durationMonths);

        // Valider le code promo
        RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validationResult = registrationPromoCodeService
            .validatePromoCode(code, durationMonths);

        // Si le code promo est invalide
        if (!validationResult.isValid()) {
            // An invalid code answers 400 with valid=false, the code as submitted, the validation
            // message and a null remise.
            logger.warn("Code promo invalide : '{}' - {}", code, validationResult.getMessage());

            PromoCodeRemiseResponse errorResponse = new PromoCodeRemiseResponse(
                    false,
                    code,
                    validationResult.getMessage(),
                    null);

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
        }

        // Le code promo est valide, extraire les détails de la remise
        RegistrationPromoCode promoCode = validationResult.getPromoCode();

        // On success codePromo comes from the stored promo code, not from the submitted path
        // value.
        PromoCodeRemiseResponse response = new PromoCodeRemiseResponse(
                true,
                promoCode.getCodePromo(),
                "Code promo valide",
            new RemiseDetails(
                promoCode.getRemise(),
                promoCode.getRemisePercentMode(),
                promoCode.getExpireAt()));

        logger.info("Remise retournée pour le code '{}' : {} {}",
                code,
                promoCode.getRemise(),
            Boolean.TRUE.equals(promoCode.getRemisePercentMode()) ? "%" : "montant fixe");

        return ResponseEntity.ok(response);
    }

    /**
     * DTO pour la réponse de consultation de remise
     */
    public static class PromoCodeRemiseResponse {
        private boolean valid;
        private String codePromo;
        private String message;
        private RemiseDetails remise;

        public PromoCodeRemiseResponse(boolean valid, String codePromo, String message, RemiseDetails remise) {
            this.valid = valid;
            this.codePromo = codePromo;
            this.message = message;
            this.remise = remise;
        }

        public boolean isValid() {
            return valid;
        }

        public String getCodePromo() {
            return codePromo;
        }

        public String getMessage() {
            return message;
        }

        public RemiseDetails getRemise() {
            return remise;
        }
    }

    /**
     * DTO pour les détails de la remise
     */
    public static class RemiseDetails {
        private Double valeur;
        private Boolean estEnPourcentage;
        private String type; // "POURCENTAGE" ou "MONTANT_FIXE"
        private OffsetDateTime expireAt;

        public RemiseDetails(Double valeur, Boolean estEnPourcentage, OffsetDateTime expireAt) {
            this.valeur = valeur;
            this.estEnPourcentage = estEnPourcentage;
            // Only Boolean.TRUE gives "POURCENTAGE"; null and false both give "MONTANT_FIXE",
            // while estEnPourcentage keeps the original value, null included.
            this.type = Boolean.TRUE.equals(estEnPourcentage) ? "POURCENTAGE" : "MONTANT_FIXE";
            this.expireAt = expireAt;
        }

        public Double getValeur() {
            return valeur;
        }

        public Boolean getEstEnPourcentage() {
            return estEnPourcentage;
        }

        public String getType() {
            return type;
        }

        public OffsetDateTime getExpireAt() {
            return expireAt;
        }
    }
}
