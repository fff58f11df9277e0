/*
 * Lombok generates the getters, setters, constructors and builder for this response, which carries
 * an account's balance over the dateDebut–dateFin period.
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
public class SoldeComptePeriodeResponseDto {
    private String compteId;
    private double solde;
    private OffsetDateTime dateDebut;
    private OffsetDateTime dateFin;
}
