/*
 * Holds an accounting entry header and its lines. Validation requires exerciceId, an operation
 * date and a non-empty list of lines.
 */
package com.pelralio.suite.store.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SaisieEcritureRequest {
    @NotBlank(message = "Exercice requis")
    private String exerciceId;

    @NotNull(message = "Date d'opération requise")
    private OffsetDateTime dateOperation;

    private String reference;
    private String numeroDossier;
    private String referenceFacture;
    private String numeroFacture;
    private String origineCle;

    @NotEmpty(message = "Au moins une ligne requise")
    @Valid
    private List<SaisieEcritureLigneDto> lignes;
}
