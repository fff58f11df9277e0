/*
 * Mutable request bean for a batch call, carrying a list of equipment plus one task id and one
 * structure id, each exposed through a plain getter and setter. Being package-private, it can only
 * be referenced from the controllers package.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.Equipement;

import java.util.List;

// Classe pour la requête batch
class BatchTacheEquipementRequest {
    private List<Equipement> equipements;
    private String tacheId;
    private String structureId;

    // Getters et Setters
    public List<Equipement> getEquipements() {
        return equipements;
    }

    public void setEquipements(List<Equipement> equipements) {
        this.equipements = equipements;
    }

    public String getTacheId() {
        return tacheId;
    }

    public void setTacheId(String tacheId) {
        this.tacheId = tacheId;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }
}
