/*
 * Holds per-product sales statistics as a plain data record. Lombok generates getters, setters,
 * equals, hashCode, toString, an empty constructor and an all-fields constructor. Jackson
 * annotations fix the JSON key of each statistic.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelralio.suite.store.models.enums.EquipementType;

import jakarta.persistence.Column;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its parameters in field declaration order, so reordering or
 * inserting fields changes the argument order for every caller.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ProduitStats {

    @JsonProperty("equipementId")
    private String equipementId;

    @JsonProperty("factureId")
    private String factureId;

    @JsonProperty("nom")
    private String nom;

    @JsonProperty("categorie")
    private String categorie;

    @JsonProperty("fourniseur")
    private String fourniseur;

    @JsonProperty("factureRef")
    private String factureRef;

    @JsonProperty("referenceProduit")
    private String referenceProduit;

    @JsonProperty("quantite")
    private Double quantite;

    @JsonProperty("nbreArticleVendu")
    private Double nbreArticleVendu;

    @JsonProperty("nbrVente")
    private Integer nbrVente;

    @JsonProperty("prixTotal")
    private Double prixTotal;

    @JsonProperty("prixTotalHt")
    private Double prixTotalHt;
    
    /**
     * This field is serialized as tva_vente, unlike the camelCase keys of the other fields, so
     * clients must read and write that exact key.
     */
    @JsonProperty("tva_vente")
    private Double tvaVente;
    
    @JsonProperty("margeTotal")
    private Double margeTotal;
    
    @JsonProperty("prixUReel")
    private Double prixUReel;

    @JsonProperty("prixUTheorique")
    private Double prixUTheorique;

    @JsonProperty("equipementType")
    private EquipementType equipementType;

    @JsonProperty("nbrOffert")
    private Double nbrOffert;

    @JsonProperty("nbrDegustation")
    private Double nbrDegustation;
    

    /**
     * These version and timestamp fields carry column metadata but no JsonProperty, so their JSON
     * keys come from the Lombok getter names, such as suiteDataVersion and createAt.
     */
    @Column(name = "suite_data_version", nullable = true)
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at", nullable = true)
    private OffsetDateTime deleteAt;


}
