/*
 * Pairs one forfait Equipement with a list of Equipement entries in a single Lombok request
 * object.
 */
package com.pelralio.suite.store.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateForfaitRequest {
    private Equipement forfait;
    private List<Equipement> equipements;
}
