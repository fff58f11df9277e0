package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Résultat de la validation de sens d'une ligne : validité et message d'erreur.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValidationSensResponseDto {
    /**
     * Primitive, so it defaults to false when the builder or no-arg constructor leaves it unset.
     */
    private boolean valid;
    private String error;
}
