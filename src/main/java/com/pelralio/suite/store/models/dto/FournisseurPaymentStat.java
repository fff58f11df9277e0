package com.pelralio.suite.store.models.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Amount paid to one supplier over the period (top suppliers list). */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FournisseurPaymentStat {
    private String fournisseurId;
    private String nom;
    private Double montantPayer;
}
