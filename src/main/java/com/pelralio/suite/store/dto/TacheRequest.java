/*
 * Bundles a task with its list of equipment items; Lombok generates accessors, equals, hashCode
 * and both constructors.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Tache;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TacheRequest {
    private Tache tache;
    private List<Equipement> equipements;
}
