package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO de retour après validation ou mise à jour de statut d'une saisie
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ValidationResponseDto {

    /**
     * Fields not set through the builder or constructor stay null.
     */
    private String message;
    private String saisieId;
    /**
     * Plain String, so any status text is accepted.
     */
    private String statut;

}
