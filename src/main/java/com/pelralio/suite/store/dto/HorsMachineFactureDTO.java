/*
 * Describes one invoice row: its ids, reference and number, who recorded it, a name, its total and
 * its creation time, with Lombok accessors and constructors.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;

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
public class HorsMachineFactureDTO {
    private String factureId;
    
    private String reference;
    
    private String noFacture;
    
    private String recordedBy;
    
    private String nom;
    
    /**
     * Boxed, so the total can be null, unlike the primitive amounts in HorsMachineStatsDTO.
     */
    private Double montantTotal;
    
    private OffsetDateTime createAt;
}
