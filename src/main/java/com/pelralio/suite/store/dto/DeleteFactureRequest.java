/*
 * Mutable Lombok request carrying employer, structure and API object identifiers plus a list of
 * movement detail lines.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteFactureRequest {

  private String employerId;
  private String structureId;
  private String apiObjetId;

  private List<MouvementDetails> details;
}
