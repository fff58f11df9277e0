/*
 * Lombok data holder for two double sums, with no-argument and all-field constructors.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListFinancialStatsDTO {

    private double somme;

    private double subSomme;
}
