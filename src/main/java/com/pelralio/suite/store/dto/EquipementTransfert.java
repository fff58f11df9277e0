/*
 * Lombok-generated data holder for an equipment transfer, with accessors, equals/hashCode, a
 * builder and both constructors; every field is an object type, so unset values stay null.
 */
package com.pelralio.suite.store.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EquipementTransfert {
  private String equipementId;
  private String equipementReference;
  private String equipementName;
  private Double equipementQuantite;
  private String structureId;
  /**
   * Nothing here ties this map to structureId or equipementQuantite; callers must keep them
   * consistent.
   */
  private Map<String, Double> quantitiesByStructure;
  private String sourceId;
  private Map<String, TargetEquipementInfo> targetEquipementsInfo;
  private Double prixAchat;
  private Double prixVente;
}
