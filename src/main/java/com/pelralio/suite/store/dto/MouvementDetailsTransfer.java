package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.EquipementType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MouvementDetailsTransfer {

    /**
     * Source and target ids are separate, so a transfer can move stock between different equipment
     * entries.
     */
    private String equipementIdSource; // Peut être un produitId ou un emballageId
    private String equipementIdTarget; // Peut être un produitId ou un emballageId
    private Double quantite; // Quantité concernée
    /**
     * One id field serves several source kinds; nothing here records which kind it is.
     */
    private String sourceId;//id de l'inventaire, ou de l'approv ou bien de la vente source à exploiter ici
    private String numeroDeLot; // numero de lot
    private Double prixAchat; // prix d'achat que devra prendre en compte le mouvement
    private Double prixVente; // prix de vente que devra prendre en compte le mouvement
    private EquipementType equipementType; // Type d'équipement (Produit ou Emballage)
    private String targetStructureId;
    private String declinaisonIdSource;
}
