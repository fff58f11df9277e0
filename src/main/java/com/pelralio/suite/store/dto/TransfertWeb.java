/*
 * Carries one page of transfer results, two lists plus paging counters, and can be built with the
 * Lombok builder or either constructor.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransfertWeb {
    private List<AssociatedStructureInfo> associatedStructureInfos;
    private List<EquipementTransfert> equipementTransferts;
    /**
     * The paging fields are boxed types, so each stays null unless it is set.
     */
    private Long totalElements;
    private Integer totalPages;
    private Integer number;
    private Integer size;
    private Boolean first;
    private Boolean last;
    private Boolean empty;
}
