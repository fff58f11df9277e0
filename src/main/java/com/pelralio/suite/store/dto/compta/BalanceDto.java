/*
 * Carries a trial balance for one structure and exercise, with its lines and debit, credit and
 * balance-side totals, via Lombok builder and accessors.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BalanceDto {
    private String structureId;
    private String exerciceId;
    private OffsetDateTime dateEdition;
    private List<BalanceLigneDto> lignes;
    private double totalDebit;
    private double totalCredit;
    private double totalSoldesDebiteurs;
    private double totalSoldesCrediteurs;
    /**
     * Only set through the builder, constructor or setter, and false when left unset.
     */
    private boolean equilibree;
}
