package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.EquipementType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MouvementDetails {
    /**
     * The meaning of this id depends on equipementType, so the two must be set together.
     */
    private String equipementId; // Peut être un produitId ou un emballageId
    /**
     * Boxed Double fields stay null when the JSON omits them, so readers must handle null, not
     * zero.
     */
    private Double quantite; // Quantité concernée
    private EquipementType equipementType; // Type d'équipement (Produit ou Emballage)
    private Double prixAchat; // prix d'achat que devra prendre en compte le mouvement
    private Double prixVente; // prix de vente que devra prendre en compte le mouvement
    private Double margeProduit; // marge que devra prendre en compte le mouvement
    private String numeroDeLot; // numero de lot
    private String historiqueApprovId; //id de l'historique d'approvisionnement à prendre
    private String clientId;
    private String declinaisonId;
}
