/*
 * Immutable row summarising one structure's activity: its latest invoice, connection, sighting and
 * sync timestamps, linked subscription state, open support tickets and local partner.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

/**
 * The boolean flags and the ticket count are primitives and are never null, while every timestamp,
 * identifier and label field may be null.
 */
public record StructureActivityRow(
        String structureId,
        String structureName,
        String apiObjetId,
        String ville,
        OffsetDateTime createAt,
        OffsetDateTime lastFactureCreatedAt,
        OffsetDateTime lastUserConnectedAt,
        OffsetDateTime lastSeenAt,
        OffsetDateTime lastSuccessPullAt,
        OffsetDateTime lastSuccessPushAt,
        boolean syncActive,
        String abonnementSubscriptionMode,
        OffsetDateTime abonnementExpireAt,
        boolean hasAbonnementLinked,
        boolean abonnementExpired,
        String abonnementId,
        boolean hasOpenTicket,
        String openTicketPriority,
        String openTicketIntervention,
        int openTicketCount,
        String openTicketId,
        String localPartnerId,
        String localPartnerCode,
        String localPartnerName
) {
}
