/*
 * Lombok getters and setters for a request that names a source and a destination structure, holds
 * a move flag and keeps one id list per kind of record. Each list starts as an empty ArrayList,
 * and the hand-written setters swap a null argument for a new empty list, so callers can iterate
 * the lists without null checks.
 */
package com.pelralio.suite.store.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StructureDataTransferRequest {
    private String sourceStructureId;
    private String destinationStructureId;
    /**
     * A primitive boolean, so it reads false when the request never sets it.
     */
    private boolean move;
    private List<String> types = new ArrayList<>();
    private List<String> produitIds = new ArrayList<>();
    private List<String> categorieIds = new ArrayList<>();
    private List<String> uniteIds = new ArrayList<>();
    private List<String> clientIds = new ArrayList<>();
    private List<String> departementIds = new ArrayList<>();
    private List<String> fournisseurIds = new ArrayList<>();

    /**
     * A non-null list is stored as given and not copied, so later changes made by the caller show
     * through this request.
     */
    public void setTypes(List<String> types) {
        this.types = types == null ? new ArrayList<>() : types;
    }

    public void setProduitIds(List<String> produitIds) {
        this.produitIds = produitIds == null ? new ArrayList<>() : produitIds;
    }

    public void setCategorieIds(List<String> categorieIds) {
        this.categorieIds = categorieIds == null ? new ArrayList<>() : categorieIds;
    }

    public void setUniteIds(List<String> uniteIds) {
        this.uniteIds = uniteIds == null ? new ArrayList<>() : uniteIds;
    }

    public void setClientIds(List<String> clientIds) {
        this.clientIds = clientIds == null ? new ArrayList<>() : clientIds;
    }

    public void setDepartementIds(List<String> departementIds) {
        this.departementIds = departementIds == null ? new ArrayList<>() : departementIds;
    }

    public void setFournisseurIds(List<String> fournisseurIds) {
        this.fournisseurIds = fournisseurIds == null ? new ArrayList<>() : fournisseurIds;
    }
}
