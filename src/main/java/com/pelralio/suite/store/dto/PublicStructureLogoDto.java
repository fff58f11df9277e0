/*
 * Immutable structure summary sharing five values with PublicStructureLogoProjection, with logoUrl
 * in place of rawlogo.
 */
package com.pelralio.suite.store.dto;

public record PublicStructureLogoDto(
        String id,
        String name,
        String ville,
        String pays,
        String commerceType,
        String logoUrl) {
}
