/*
 * Carries the inputs of one stock movement as a mutable Lombok bean (quantity, linked ids, enum
 * types, prices and lot data), with no checks of its own; the all-args constructor takes the
 * fields in declared order.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MouvementStockRequest {

    private Double quantite;
    private String employerId;
    private String structureId;
    private String clientId;
    private String categoryId;
    private String apiObjetId;
    private String equipementId;
    private String motif;
    private EquipementType equipementType;
    private MouvementStockRaisonType mouvementRaisonType;
    private MouvementStockType mouvementType;
    /**
     * Because the type is a boxed Boolean, Lombok names the accessors getIsRetraitNegative and
     * setIsRetraitNegative, and the value may be null.
     */
    private Boolean isRetraitNegative;
    private Double prixAchat;
    private Double prixVente;
    private Double margeProduit;
    private String numeroDeLot;
    private String historiqueApprovId;
    private String declinaisonId;
}
