/*
 * Input for creating an exercise with a name and start and end dates; Bean Validation rejects it
 * when the name is blank or either date is missing.
 */
package com.pelralio.suite.store.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateExerciceRequest {

    /**
     * NotBlank also rejects whitespace-only names, not only null or empty ones.
     */
    @NotBlank(message = "Le nom de l'exercice est requis")
    private String nom;

    /**
     * Plain calendar dates with no time or zone.
     */
    @NotNull(message = "La date de début est requise")
    private LocalDate dateDebut;

    @NotNull(message = "La date de fin est requise")
    private LocalDate dateFin;
}
