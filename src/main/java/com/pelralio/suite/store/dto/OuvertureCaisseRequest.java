/*
 * Request to open a cash register: the opening user and the float amount, a boxed Double that may
 * be null.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OuvertureCaisseRequest {
    private String userId;
    private Double montantFondCaisse;
}
