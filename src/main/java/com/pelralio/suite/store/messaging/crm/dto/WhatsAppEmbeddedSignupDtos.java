package com.pelralio.suite.store.messaging.crm.dto;

/**
 * DTOs du flux Embedded Signup Meta (connexion WhatsApp).
 *
 * Trois temps : {@link StartResponse} → {@link FinishRequest} → {@link StatusResponse}.
 */
public final class WhatsAppEmbeddedSignupDtos {

    /**
     * Static holder of the signup DTO records only.
     */
    private WhatsAppEmbeddedSignupDtos() {}

    /** Réponse du démarrage : URL de la page + state. */
    public record StartResponse(String pageUrl, String state) {}

    /**
     * Requête de finalisation envoyée par la page callback.
     * {@code error} non nul = la page a reçu une annulation ou une erreur.
     */
    public record FinishRequest(
            String state,
            String code,
            String wabaId,
            String phoneNumberId,
            String displayPhone,
            String error,
            // Type d'onboarding capté par la SPA ("coexistence" ou "api"), null si absent.
            String featureType
    ) {}

    /** Réponse du statut : état + vue compte + erreur éventuelle. */
    public record StatusResponse(
            String status,
            StructureWhatsAppAccountDtos.AccountResponse account,
            String error
    ) {}
}
