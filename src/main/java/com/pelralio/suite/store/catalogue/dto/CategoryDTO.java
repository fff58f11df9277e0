package com.pelralio.suite.store.catalogue.dto;

/**
 * appliesTo uses the same values SiteCategoryConfig normalises to.
 */
public record CategoryDTO(
        String key,            // stable id used by the storefront filter
        String label,          // human label "Plats"
        String appliesTo       // "produit" | "service" | "both"
) {}
