/*
 * Response pairing a saisieId with its statut string; both stay null unless set.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SaisieStatutResponseDto {
    private String saisieId;
    private String statut;
}
