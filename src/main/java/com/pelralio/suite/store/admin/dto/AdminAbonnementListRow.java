package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.Abonnement;

/** Ligne liste /abonnements : abonnement + premier nom de structure. */
public record AdminAbonnementListRow(
        Abonnement abonnement,
        String firstStructureName,
        int extraStructureCount,
        String localPartnerId,
        String localPartnerCode,
        String localPartnerName
) {
}
