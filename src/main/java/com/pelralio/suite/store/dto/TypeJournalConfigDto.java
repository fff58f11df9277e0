/*
 * Holds one journal type configuration for a structure, with its entry counts; Lombok supplies the
 * accessors and both constructors.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TypeJournalConfigDto {
    private String id;
    private String structureId;
    private String nom;
    private String categorie;
    private Boolean actif;
    private OffsetDateTime createAt;
    /**
     * This is a primitive long, so the count defaults to zero rather than null.
     */
    private long ecrituresCount;
    private Map<Integer, Long> ecrituresParMois;
}
