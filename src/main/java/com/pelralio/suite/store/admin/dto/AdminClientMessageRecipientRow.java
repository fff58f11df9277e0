package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

/** Destinataire potentiel pour un message client. */
public record AdminClientMessageRecipientRow(
        String userAccountId,
        String firstName,
        String lastName,
        String fullName,
        String email,
        String phone,
        String structureId,
        String structureName,
        String structureVille,
        String structurePays,
        String abonnementId,
        String licenceKey,
        String subscriptionMode,
        OffsetDateTime expireAt,
        OffsetDateTime lastConnectedAt,
        boolean hasEmail,
        boolean hasPhone) {
}
