/*
 * Package-private Lombok data holder carrying a list of Equipement entities together with a single
 * tacheId and structureId.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
class BatchTacheEquipementRequest {
    private List<Equipement> equipements;
    private String tacheId;
    private String structureId;


}
