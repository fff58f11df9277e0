/*
 * Lombok-built response holding the balance for the account identified by compteTiersId.
 */
package com.pelralio.suite.store.dto.compta;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SoldeTiersResponseDto {
    private String compteTiersId;
    private double solde;
    /**
     * Jackson reads and writes this flag under the JSON name solde_zero instead of soldeZero.
     */
    @JsonProperty("solde_zero")
    private boolean soldeZero;
}
