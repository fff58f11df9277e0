package com.pelralio.suite.store.dto.compta.support;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Montants <strong>débit</strong> et <strong>crédit</strong> d'une ligne.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MontantDebitCreditDto {

    private double debit;

    private double credit;

    /**
     * Somme les débits (puis les crédits) de deux lignes ; si l'une est nulle,
     * l'autre est renvoyée telle quelle.
     */
    public static MontantDebitCreditDto merge(MontantDebitCreditDto a, MontantDebitCreditDto b) {
        // A null side returns the other instance itself, not a copy, so a later change to the
        // result also changes that argument; both null gives null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Sums each column on its own: (10, 0) merged with (5, 2) gives debit 15 and credit 2.
        return MontantDebitCreditDto.builder()
                .debit(a.debit + b.debit)
                .credit(a.credit + b.credit)
                .build();
    }
}
