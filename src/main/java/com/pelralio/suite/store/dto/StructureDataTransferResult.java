package com.pelralio.suite.store.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Per-type counters of a structure data transfer, keyed by the data type (PRODUIT, CLIENT, ...).
 */
@Getter
@Setter
public class StructureDataTransferResult {
    /**
     * A LinkedHashMap keeps the types in the order they were first counted.
     */
    private Map<String, TypeCount> counts = new LinkedHashMap<>();

    /** Counter for the type, created on first use. */
    public TypeCount count(String type) {
        return counts.computeIfAbsent(type, k -> new TypeCount());
    }

    /**
     * Counters start at zero.
     */
    @Getter
    @Setter
    public static class TypeCount {
        private int created;
        private int updated;
        private int removed;
    }
}
