/*
 * Describes one reservable table: capacity, shape, status and an availability flag.
 */
package com.pelralio.suite.store.catalogue.dto;

public record TableDTO(
        String id,
        String name,
        int capacite,
        String forme,
        String statut,
        boolean available
) {}
