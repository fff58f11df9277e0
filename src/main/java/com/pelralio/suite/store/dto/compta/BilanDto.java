/*
 * Holds a balance sheet for one structure and exercise: period dates, asset and liability
 * sections, their totals and a balance flag.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BilanDto {

    private String structureId;
    private String exerciceId;
    private String nomStructure;

    private OffsetDateTime dateEdition;
    private OffsetDateTime periodeDebut;
    private OffsetDateTime periodeFin;
    private BilanActifDto actif;
    private BilanPassifDto passif;

    /**
     * Plain stored values; nothing here computes them or equilibre.
     */
    private double totalActif;
    private double totalPassif;

    private boolean equilibre;
}
