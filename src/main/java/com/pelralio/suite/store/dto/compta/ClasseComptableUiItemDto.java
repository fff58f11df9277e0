/*
 * Value and label pair for one accounting class option in a UI list.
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
public class ClasseComptableUiItemDto {
    private String value;
    private String label;
}
