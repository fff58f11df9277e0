/*
 * Lombok-built response carrying an account's number, title and balance; soldeDebiteur is a
 * separate flag that this class never derives from solde.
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
public class SoldeCompteResponseDto {

    private String compteId;
    private Long numeroCompte;
    private String intituleCompte;
    private double solde;
    private boolean soldeDebiteur;
}
