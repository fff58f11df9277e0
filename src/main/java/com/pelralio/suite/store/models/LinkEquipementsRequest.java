package com.pelralio.suite.store.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Corps de requête : lie un produit source à un produit d'une autre structure. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LinkEquipementsRequest {
    /**
     * All three ids are plain strings with no validation in this class.
     */
    private String sourceEquipementId;
    private String targetEquipementId;
    private String targetStructureId;
}
