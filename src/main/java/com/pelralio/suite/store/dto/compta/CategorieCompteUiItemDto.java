/*
 * Pairs a category value with its display label, accounting class and normal balance side, all as
 * plain strings.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CategorieCompteUiItemDto {
    private String value;

    private String label;

    private String classeComptable;

    private String sensNormal;
}
