/*
 * Manual check of ShortLicenceService, run as a plain main without Spring. It builds a key from a
 * fixed subscription id, the current time and an expiry one month later, decodes the key, and
 * prints the decoded fields and validity flag so they can be compared by eye with the inputs.
 */
package com.pelralio.suite.store;

import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.services.ShortLicenceService;

import java.time.OffsetDateTime;
import java.util.UUID;

public class MainTest {
    public static void main(String[] args) {
        ShortLicenceService service = new ShortLicenceService();

        // === 1. Génération d’une clé valide ===
        String apiObjectId = "b9839b8e-31a2-4b5a-a19b-a9b0f2eb83af";

        OffsetDateTime createdAt = OffsetDateTime.now();
        // plusDays(0) adds nothing, so expiry is one calendar month after now, for example from
        // the 31st of January to the last day of February.
        OffsetDateTime expireAt = OffsetDateTime.now().plusMonths(1).plusDays(0);

        String key = service.generateLicenceKey(apiObjectId, createdAt, expireAt, SubscriptionMode.DIRECT_PAYMENT);
        System.out.println("🔑 Clé générée : " + key +" pour la l'abonnement " + apiObjectId);


        // === 2. Décodage de la clé ===
        ShortLicenceService.LicenceData data = service.decodeLicenceKey(key);
        System.out.println("✅ Décodage : " + data.abonnementIdPart + " | " + data.createdAt + " | " + data.expireAt + " | " + data.subscriptionMode + " | valide=" + data.isValid);
        System.out.println(UUID.randomUUID().toString());
    }
}
