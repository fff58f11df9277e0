/*
 * Immutable row describing one client structure in the partner portal: its location and contact
 * details, licence, subscription mode and dates, promoter number and promo code.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;

public record PartnerPortalClientRow(
        String structureId,
        String name,
        String ville,
        String pays,
        String adresse,
        String phone,
        String licenceKey,
        SubscriptionMode subscriptionMode,
        OffsetDateTime expireAt,
        OffsetDateTime createAt,
        String numeroPromoteur,
        String promoCode
) {
    /**
     * Joins the trimmed city and country, skipping null or blank parts; for example " Lyon " and
     * "France" give "Lyon, France", and a blank city with "France" gives "France".
     */
    public String localisation() {
        StringBuilder sb = new StringBuilder();
        if (ville != null && !ville.isBlank()) {
            sb.append(ville.trim());
        }
        if (pays != null && !pays.isBlank()) {
            // The separator is added only when a city was already appended, so there is never a
            // leading comma.
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(pays.trim());
        }
        // Returns null rather than an empty string when both parts are missing.
        return sb.isEmpty() ? null : sb.toString();
    }
}
