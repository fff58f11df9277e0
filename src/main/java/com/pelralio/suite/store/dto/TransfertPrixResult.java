/*
 * Reports a price transfer outcome: how many items were updated or ignored, plus the updated
 * equipment objects, built through Lombok's builder.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransfertPrixResult {
    private Integer updatedCount;
    private Integer ignoredCount;
    private List<Equipement> updatedEquipements; // Pour retourner les items modifiés
}
