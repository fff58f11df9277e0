/*
 * Response wrapper for one boolean flag, which defaults to false when left unset.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MouvementableResponseDto {
    private boolean mouvementable;
}
