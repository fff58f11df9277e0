/*
 * Request body for a structure's TVA settings, checked with Bean Validation.
 */
package com.pelralio.suite.store.dto;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateStructureTvaRequest {
    /**
     * The check applies only when validation runs; displayTVA has no constraint and may be null.
     */
    @NotNull(message = "La valeur de TVA est requise")
    private Double tva;
    private Boolean displayTVA;
}
