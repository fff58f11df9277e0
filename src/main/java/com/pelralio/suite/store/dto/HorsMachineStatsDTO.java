/*
 * Sums up one sales report and seller: three amounts, an invoice count, a completion flag and the
 * list of HorsMachineFactureDTO rows behind them.
 */
package com.pelralio.suite.store.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class HorsMachineStatsDTO {
    private String rapportVenteId;
    
    private String vendeurId;
    
    private String faitPar;
    
    private double montantHorsMachine;
    
    private double montantEnregistre;
    
    private double montantRestant;
    
    private long nombreFactures;
    
    private boolean complete;
    
    /**
     * Starts empty under the no-args constructor, but the all-args constructor may set it to null.
     */
    private List<HorsMachineFactureDTO> factures = new ArrayList<>();
}
