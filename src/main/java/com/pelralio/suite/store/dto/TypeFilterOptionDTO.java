package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Groupe de filtre par type : l'id nomme le champ filtré (ex. FactureStatus, DeliveryStatus,
 * PayementType), les options cochées donnent les valeurs retenues.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TypeFilterOptionDTO {

    /**
     * Doubles as the filtered field name, so renaming it changes which field is filtered.
     */
    private String id;

    private List<FilterOptionDTO> options;
}
