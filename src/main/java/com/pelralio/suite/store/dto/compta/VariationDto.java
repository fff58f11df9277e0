/*
 * Holds a current-period value and its prior-period value, with a percentage change and a rise
 * flag.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Variation entre deux valeurs (N et N-1).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VariationDto {
    private double valeurN;
    private double valeurNMoins1;
    /**
     * Unlike the primitive fields, this boxed Double can hold null.
     */
    private Double variationPourcentage;
    private boolean enHausse;
}
