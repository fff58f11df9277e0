/*
 * Lombok-generated mutable payload of string identifiers and movement detail lines.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VenteRequest {

    /**
     * Boxed, so it is null when unset rather than false.
     */
    private Boolean isRetraitNegative;
    private String employerId, structureId, apiObjetId;
    private List<MouvementDetails> details;
}
