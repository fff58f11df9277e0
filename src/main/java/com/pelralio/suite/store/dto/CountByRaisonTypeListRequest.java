/*
 * Holds the criteria for counting stock movements by reason type: one structure, the reason types
 * to include, a text filter and a date range.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountByRaisonTypeListRequest {
    private String structureId;
    private List<MouvementStockRaisonType> mouvementRaisonTypes;
    private String filter;
    /**
     * Offset-aware, so both range bounds keep their UTC offset.
     */
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
}
