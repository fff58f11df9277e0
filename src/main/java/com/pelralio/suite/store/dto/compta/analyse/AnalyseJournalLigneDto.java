/*
 * Carries one row of an analysis grouped by journal type, held as free text, with debit and credit
 * totals and a balance.
 */
package com.pelralio.suite.store.dto.compta.analyse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalyseJournalLigneDto {
    private String typeJournal;
    private double totalDebit;
    private double totalCredit;
    private double solde;
}
