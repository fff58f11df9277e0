package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Received and returned amounts chosen at cash-in, kept for display. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoAffichageEncaissementRequest {
    /**
     * Boxed Doubles, so either amount can be left null when it was not entered.
     */
    private Double montantRecu;
    private Double montantRemis;
}
