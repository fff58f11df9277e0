/*
 * Pairs a structure id with its name, buildable through Lombok's builder or either generated
 * constructor.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssociatedStructureInfo {
  private String structureId;
  private String structureName;
}
