/*
 * Holds one report for a structure and exercice, with an edition time, a list of
 * GrandLivreCompteDto entries and general totals; Lombok generates accessors, a builder and
 * constructors.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GrandLivreDto {
    private String structureId;
    private String exerciceId;
    private OffsetDateTime dateEdition;
    private List<GrandLivreCompteDto> comptes;
    /**
     * Both totals are plain doubles set by the caller, since nothing here sums the comptes.
     */
    private double totalDebitGeneral;
    private double totalCreditGeneral;
}
