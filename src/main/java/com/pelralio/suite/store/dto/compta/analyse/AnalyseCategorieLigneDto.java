/*
 * Carries one row of an analysis grouped by account category: debit and credit totals and a
 * balance, with Lombok-generated accessors, builder and constructors.
 */
package com.pelralio.suite.store.dto.compta.analyse;

import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalyseCategorieLigneDto {
    private ComptaCategorieCompte categorie;
    private double totalDebit;
    private double totalCredit;
    private double solde;
}
