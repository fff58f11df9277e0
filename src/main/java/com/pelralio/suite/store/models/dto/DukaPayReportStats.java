package com.pelralio.suite.store.models.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Duka Pay section of the sales report: POS takings and paid storefront orders. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DukaPayReportStats {
    /**
     * Primitive doubles: an amount that is never set reads 0, not null.
     */
    private double encaissementsPos;
    private double vitrinePayee;
    private double vitrinePayeeNonFacturee;
}
