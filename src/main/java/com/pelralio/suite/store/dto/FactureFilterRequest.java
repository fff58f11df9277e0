/*
 * Filter request pairing type options with column filters; either list may be null.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FactureFilterRequest {
    private List<TypeFilterOptionDTO> typeFilterOptions;
    private List<ColumnFilterDTO> columnFilters;
}
