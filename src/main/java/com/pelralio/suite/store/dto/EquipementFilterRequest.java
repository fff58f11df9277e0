package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Filtres colonne par colonne pour les équipements. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EquipementFilterRequest {

  /**
   * A null or empty list leaves no column filter to apply.
   */
  private List<ColumnFilterDTO> columnFilters;
}
