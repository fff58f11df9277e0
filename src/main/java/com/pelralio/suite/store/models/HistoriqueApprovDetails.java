/*
 * Lombok data holder for one record of stock figures, payment amounts and dates, with a nested
 * list of per-declinaison quantities and no logic of its own.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.TypePayment;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor takes parameters in field declaration order, so reordering or
 * inserting fields changes every positional call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoriqueApprovDetails {
    /**
     * Boxed Double and reference fields stay null after the no-arg constructor until set.
     */
    private String equipementId;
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
    private TypePayment typePayment;
    private Double montantAPaye;
    private Double resteApaye;
    private OffsetDateTime dateEcheance;

    /**
     * Generated equals and hashCode compare this list element by element.
     */
    private List<DeclinaisonQuantite> declinaisonQuantites;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DeclinaisonQuantite {
        private String declinaisonId;
        private Double quantite;
    }
}
