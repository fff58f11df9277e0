/*
 * Describes a transfer from one source structure to one or several target structures, with
 * employer, API object identifier and movement details.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransfertRequest {
    private String structureSourceId;
    private String structureTargetId;          // Pour un seul
    private List<String> structureTargetIds;   // Pour plusieurs
    private String employerId;
    private String apiObjetId;
    private List<MouvementDetailsTransfer> details;
}
