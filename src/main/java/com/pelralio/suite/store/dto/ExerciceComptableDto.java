/*
 * Flat copy of an accounting period entity, carrying its id, owning structure, name, date range,
 * status and closing date.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.compta.ExerciceComptable;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExerciceComptableDto {

    private String id;

    private String structureId;

    private String nom;

    private LocalDate dateDebut;

    private LocalDate dateFin;

    private String statut;

    private LocalDate dateCloture;

    /**
     * Copies all seven fields one by one; a null entity throws NullPointerException, and the
     * LocalDate values are immutable, so sharing them is harmless.
     */
    public static ExerciceComptableDto fromEntity(ExerciceComptable e) {
        ExerciceComptableDto dto = new ExerciceComptableDto();
        dto.setId(e.getId());
        dto.setStructureId(e.getStructureId());
        dto.setNom(e.getNom());
        dto.setDateDebut(e.getDateDebut());
        dto.setDateFin(e.getDateFin());
        dto.setStatut(e.getStatut());
        dto.setDateCloture(e.getDateCloture());
        return dto;
    }
}
