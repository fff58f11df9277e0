package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Filtres colonne par colonne pour les dépenses. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DepenseFilterRequest {

  /**
   * A null or empty list leaves no column filter to apply.
   */
  private List<ColumnFilterDTO> columnFilters;
}
