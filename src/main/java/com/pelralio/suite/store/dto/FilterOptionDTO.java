package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Option d'un filtre par type (valeur d'énumération), cochée ou non.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterOptionDTO {

    /**
     * The enum constant name as a string; it is not checked against the enum here.
     */
    private String id;

    /** Null counts as unselected. */
    private Boolean selected;
}
