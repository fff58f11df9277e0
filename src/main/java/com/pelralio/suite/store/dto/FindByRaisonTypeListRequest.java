/*
 * Carries the parameters of a paged, sorted and filtered query for one structure, limited to a
 * list of reason types, a date window and per-column filters; Lombok generates accessors,
 * equality, string form and both constructors.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class FindByRaisonTypeListRequest {
    private String structureId;
    
    private List<MouvementStockRaisonType> mouvementRaisonTypes;
    
    /**
     * The defaults of 0 and 20 apply only through the no-args constructor; the all-args
     * constructor sets whatever values it is given.
     */
    private int page = 0;
    
    private int size = 20;
    
    private String sortBy;
    
    /**
     * Boxed, so it can stay null when no direction is given.
     */
    private Boolean isAscending;
    
    private String filter;
    
    private OffsetDateTime startDate;
    
    private OffsetDateTime endDate;
    
    private List<ColumnFilterDTO> columnFilters;
}
