package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filtre saisi sur une colonne d'un tableau : nom de colonne, valeur et opérateur (contains, eq,
 * gt, lt... normalisé par ColumnFilterUtils).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnFilterDTO {

    /**
     * All three fields are plain strings and may be null; this type checks none of them.
     */
    private String column;

    private String value;

    private String operator;
}
