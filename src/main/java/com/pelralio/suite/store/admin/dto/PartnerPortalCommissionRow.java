/*
 * Immutable commission row for the partner portal; the amount is a boxed Double and may be null.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;

import java.time.OffsetDateTime;

public record PartnerPortalCommissionRow(String id, Double montant, PartnerCommissionStatus statut,
                                        String abonnementId, String licenceKey, OffsetDateTime createAt) {
}
