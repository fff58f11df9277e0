package com.pelralio.suite.store.messaging.crm.dto;

/**
 * DTOs pour le compte WhatsApp Business (Meta Cloud API) associé à une structure.
 */
public final class StructureWhatsAppAccountDtos {

    /**
     * Static holder of DTO records only.
     */
    private StructureWhatsAppAccountDtos() {}

    /**
     * tokenSet only reports whether a token is stored; the token itself is not part of this
     * response.
     */
    public record AccountResponse(
            String structureId,
            String phoneAccountId,
            String accountId,
            String displayPhone,
            boolean enabled,
            boolean configured,
            boolean tokenSet,        // true si un token est stocké
            String verifiedAt,       // horodatage ISO de la dernière vérification
            String registrationPin,  // PIN de validation en 2 étapes du numéro
            boolean phoneRegistered, // true si l'inscription du numéro s'est conclue
            String registeredAt,     // horodatage ISO de l'inscription
            boolean webhookRegistered, // true si l'abonnement webhook a réussi
            String webhookError      // erreur d'abonnement webhook
    ) {
        public AccountResponse withWebhook(boolean registered, String error) {
            // A copy with only the webhook fields replaced. Every other field must be listed here
            // in record order, so a new component has to be added to this call as well.
            return new AccountResponse(structureId, phoneAccountId, accountId, displayPhone,
                    enabled, configured, tokenSet, verifiedAt, registrationPin, phoneRegistered,
                    registeredAt, registered, error);
        }
    }

    /**
     * A reduced view with configuration flags and phone identifiers only.
     */
    public record AccountStatusResponse(
            String structureId,
            boolean configured,
            boolean enabled,
            String phoneAccountId,
            String displayPhone
    ) {}

    /**
     * A null enabled flag is distinct from false, so it can stand for "not supplied".
     */
    public record AccountUpsertRequest(
            String structureId,
            String phoneAccountId,
            String accountId,
            // null/blank → conserver le token existant (mode édition).
            String token,
            String displayPhone,
            Boolean enabled,
            String registrationPin // optionnel
    ) {
        // retro-compat : anciens appelants sans pin
        public AccountUpsertRequest(String structureId, String phoneAccountId, String accountId, String token, String displayPhone, Boolean enabled) {
            // A missing pin is null, the same as an upsert where the optional pin is not supplied.
            this(structureId, phoneAccountId, accountId, token, displayPhone, enabled, null);
        }
    }
}
