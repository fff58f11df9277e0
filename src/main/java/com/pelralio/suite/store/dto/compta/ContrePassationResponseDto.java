/*
 * Lombok-built data holder with a builder and both constructors, carrying a message and two entry
 * identifiers as strings.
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
public class ContrePassationResponseDto {
    private String message;
    private String saisieOriginaleId;
    private String saisieContrePassationId;
}
