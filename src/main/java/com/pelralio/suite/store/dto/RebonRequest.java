/*
 * Request body identifying an equipment, a structure, an employer and an API object by id, with
 * Lombok generating the accessors and both constructors.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RebonRequest {
    private String equipementId;
    private String structureId;
    private String employerId;
    private String apiObjetId;
}
