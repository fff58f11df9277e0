/*
 * One liability line of a balance sheet: a label and its net amount.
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
public class BilanPassifLigneDto {
    private String libele;
    private double valeurNette;
}
