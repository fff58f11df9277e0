/*
 * Payment of a restaurant order: the transactions to record, a venteMode, a nullable remise, a
 * partId for a bill part and the author account id.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.TransactionCommande;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoPayerRequest {
    private List<TransactionCommande> transactions;
    private String venteMode;
    private Double remise;
    private String partId;
    private String auteurUserAccountId;
}
