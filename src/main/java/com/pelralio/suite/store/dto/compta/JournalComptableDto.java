/*
 * Lombok value holder grouping two ids, a timestamp, JournalLigneDto rows, two double totals and a
 * flag.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalComptableDto {

    private String structureId;
    private String exerciceId;
    private OffsetDateTime dateEdition;
    private List<JournalLigneDto> lignes;
    private double totalDebit;
    private double totalCredit;
    /**
     * Stored as given; nothing here compares totalDebit with totalCredit.
     */
    private boolean equilibre;
}
