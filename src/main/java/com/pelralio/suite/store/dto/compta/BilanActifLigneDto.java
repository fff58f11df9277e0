/*
 * Lombok data holder for one asset-side balance sheet line, with a label, gross value,
 * depreciation and provisions, and net value.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BilanActifLigneDto {
    private String libele;
    private double valeurBrute;
    private double amortissementsProvisions;
    private double valeurNette;
}
