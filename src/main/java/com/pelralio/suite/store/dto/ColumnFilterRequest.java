/*
 * Lombok data holder wrapping a list of ColumnFilterDTO entries, with Lombok-generated accessors,
 * equals, hashCode and toString.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requ\u00eate de filtrage dynamique
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnFilterRequest {

  private List<ColumnFilterDTO> columnFilters;
}
