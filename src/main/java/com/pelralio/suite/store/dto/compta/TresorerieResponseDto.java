package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour la réponse de trésorerie.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TresorerieResponseDto {

    /** Solde bancaire total */
    private double soldeBanque;

    /** Solde caisse total */
    private double soldeCaisse;

    /** Trésorerie totale */
    private double total;
}
