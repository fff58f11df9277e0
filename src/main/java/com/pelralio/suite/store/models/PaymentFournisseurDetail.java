/*
 * Plain mutable data holder with no logic of its own; Lombok generates getters, setters, equals,
 * hashCode, toString, and no-argument and all-argument constructors.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.EquipementType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-argument constructor takes fields in declaration order, so reordering or inserting
 * fields silently changes the meaning of existing positional calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaymentFournisseurDetail {
    private String equipementId;
    /**
     * Boxed Double and reference fields stay null until set, so readers must handle absent values.
     */
    private Double prixAchat;
    private Double prixVente;
    private OffsetDateTime perimeAt;
    private String numeroDeLot;
    private Double quantityAjouter;
    private Double quantityPrecedente;
    private String fournisseurId;
    private String motif;
    private EquipementType equipementType;
    private String categorie;
    private String unite;
    private String nomProduit;
    private OffsetDateTime dateEcheance;
}
