/*
 * Holds one JSON request body: Jackson binds each key named by @JsonProperty to its field, while
 * Lombok adds accessors, equals, hashCode, toString, an empty constructor and one taking all
 * eleven fields in declaration order.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.Transaction;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessPaymentRequest {
	@JsonProperty("pannier")
    private Pannier pannier;
    
    @JsonProperty("selectedTransactions")
    private List<Transaction> selectedTransactions;
    
    @JsonProperty("codePromoClient")
    private CodePromoClient codePromoClient;
    
    /**
     * Wrapper type, so an omitted key leaves null rather than 0.0.
     */
    @JsonProperty("codePromoRemiseAmount")
    private Double codePromoRemiseAmount;
    
    @JsonProperty("bonRemboursement")
    private BonPayment bonRemboursement;
    
    /**
     * Lombok names a Boolean wrapper's getter getIsRetraitNegative; the annotation pins the JSON
     * key to isRetraitNegative either way.
     */
    @JsonProperty("isRetraitNegative")
    private Boolean isRetraitNegative;
    
    @JsonProperty("oldFacture")
    private Facture oldFacture;
    
    @JsonProperty("factureToInsert")
    private Facture factureToInsert;
    
    @JsonProperty("employerId")
    private String employerId;

    @JsonProperty("venteMode")
    private String venteMode;

    @JsonProperty("backdate")
    private OffsetDateTime backdate;
}
