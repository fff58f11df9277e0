/*
 * Describes a product creation: who acts, for which structure, an API object id and the movement
 * details.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreationProduitRequest {
    private String employerId;
    private String structureId;
    private String apiObjetId;
    private MouvementDetails detail;
}
