/*
 * Current kitchen state of one cart: its id, the invoice status as a string and one entry for each
 * kitchen line.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenStateResponse {
    private String panierId;
    private String factureStatus;
    private List<PanierKitchenLigneState> lignes;
}
