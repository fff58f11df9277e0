/*
 * Carries the report filters: the structure, the date range, and the lists of promo code types and
 * ids to select.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class RapportCodePromoRequest {
    private String structureId;
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
    private List<String> selectedCodePromoTypes;
    private List<String> selectedCodePromoIds;
}
