package com.pelralio.suite.store.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Totals of finished (cashed or with advances) orders, and the cashed amount per payment type. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoEncaissementResume {
    /**
     * Value of all finished orders, whether fully cashed or only paid with advances.
     */
    private double venteTotale;
    private double encaisse;
    private double avances;
    private double reste;
    private long nombre;
    /**
     * Keyed by payment type; holds cashed amounts only, not advances.
     */
    private Map<String, Double> parModePaiement;
}
