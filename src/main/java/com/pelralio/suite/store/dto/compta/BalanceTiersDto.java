/*
 * Groups the lines of a tiers balance with its structure and exercice identifiers, edition
 * timestamp, covered period and overall totals; Lombok supplies accessors, constructors and a
 * builder.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BalanceTiersDto {
    private String structureId;
    private String exerciceId;
    private OffsetDateTime dateEdition;
    private OffsetDateTime dateDebut;
    private OffsetDateTime dateFin;

    /**
     * Stays null unless set, since neither the builder nor the no-args constructor gives it a
     * default.
     */
    private List<BalanceTiersLigneDto> lignes;

    // Totaux globaux de la balance
    private double totalSoldeOuverture;
    private double totalDebit;
    private double totalCredit;
    private double totalSoldesDebiteurs;
    private double totalSoldesCrediteurs;
}
