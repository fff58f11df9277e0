/*
 * Tablet login payload of a structure id and a matricule, with Lombok-generated accessors and
 * constructors.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginTabletteRequest {
    private String structureId;
    private String matricule;
}
