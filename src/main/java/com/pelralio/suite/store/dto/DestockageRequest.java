/*
 * Mutable Lombok request carrying employer, structure and API object identifiers, plus detail
 * lines typed with the model class HistoriqueApprovDetails.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.HistoriqueApprovDetails;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DestockageRequest {

  private String employerId ;

  private String structureId;
  private String apiObjetId ;
  private List<HistoriqueApprovDetails> details;
}
