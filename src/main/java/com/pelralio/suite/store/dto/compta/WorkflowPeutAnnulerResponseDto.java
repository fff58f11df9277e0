package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Indique si une écriture peut être annulée.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowPeutAnnulerResponseDto {
    /**
     * Primitive boolean, so an unset builder field reads as false: cannot be cancelled.
     */
    private boolean peutAnnuler;
}
