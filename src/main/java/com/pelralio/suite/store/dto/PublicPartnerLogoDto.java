/*
 * Immutable partner summary; logoUrl holds the logo location as text.
 */
package com.pelralio.suite.store.dto;

public record PublicPartnerLogoDto(
        String id,
        String code,
        String displayName,
        String ville,
        String pays,
        String logoUrl) {
}
