package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One bill part: lignesAlloueesJson wins over ligneIds; an explicit montant wins over the computed one. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoSplitPartRequest {
    private String label;
    /**
     * Null means the amount is computed from the allocated lines.
     */
    private Double montant;
    private String lignesAlloueesJson;
    private List<String> ligneIds;
}
