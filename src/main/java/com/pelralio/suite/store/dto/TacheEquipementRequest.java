/*
 * Pairs one equipment object with a task identifier; Lombok generates accessors, equals, hashCode
 * and both constructors.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TacheEquipementRequest {
    private Equipement equipement;
    private String tacheId;
}
