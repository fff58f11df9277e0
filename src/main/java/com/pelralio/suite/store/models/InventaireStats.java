/*
 * Plain data record of inventory statistics for one equipment, holding quantities, sale counts,
 * balances, totals and descriptive text, with no logic of its own; Lombok generates its accessors,
 * equality, string form and constructors.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The all-args constructor takes the fields in declaration order, so reordering or inserting a
 * field changes its parameter list for every caller.
 */
@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class InventaireStats {
    /**
     * Every field is a boxed type, so any value may be null, including after the no-args
     * constructor.
     */
    private String equipementId;
    private EquipementType equipementType;
    private PlatQteMode platQteMode;
    private Double qtePrecedente;// le stock precedent
    private Double qteAjoute;    // le stock entrant
    private Double qteActuelle;
    private Double qteEnleve;  // le stock sortant
    private Double nbreArticleVendu;
    private Integer nbrVente;
    private Double soldePrecedentAchat;
    private Double soldeAjouteAchat;
    private Double soldeRetireAchat;
    private Double soldeStockAchat;
    private Double soldeVenduAchat;
    private Double soldePrecedentVente;
    private Double soldeAjouteVente;
    private Double soldeRetireVente;
    private Double soldeStockVente;
    private Double soldeVenduVente;
    private Double prixTotalAchat;
    private Double prixTotalVente;
    private Double margeTotal;
    private String nomProduits;
    private String fournisseur;
    private String categorie;
    private String reference;
    /**
     * These timestamps keep their UTC offset.
     */
    private OffsetDateTime createAt;
    private OffsetDateTime updateAt;
    private OffsetDateTime deleteAt;
}
