/*
 * One income-statement line: a label with its amounts for the current exercise and the one before.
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
public class CompteResultatLigneDto {

    private String libele;
    private double exerciceN;
    private double exerciceNMoins1;
}
