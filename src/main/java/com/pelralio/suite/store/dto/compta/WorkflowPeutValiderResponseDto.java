package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Indique si une écriture peut être validée.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowPeutValiderResponseDto {
    /**
     * Primitive boolean, so an unset builder field reads as false: cannot be validated.
     */
    private boolean peutValider;
}
