/*
 * Pairs an account identifier with a double balance; Lombok adds accessors, constructors and a
 * builder.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AnalyseSoldeCompteDto {
    private String compteId;
    private double solde;
}
