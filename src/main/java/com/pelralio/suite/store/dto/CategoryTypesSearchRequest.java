/*
 * Lombok data holder for a search that combines a list of category types with a list of column
 * filters.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.CategoryType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CategoryTypesSearchRequest {
  private List<CategoryType> categoryTypes;
  private List<ColumnFilterDTO> columnFilters;
}
