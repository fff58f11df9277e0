package com.pelralio.suite.store.models.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One labelled row of a report (payment mode, server, table, dish...): count, amount, quantity. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReportNamedStat {
    private String name;
    /**
     * Primitive fields: a row built without a count or an amount reports 0, never null.
     */
    private long count;
    private double amount;
    private double quantity;
}
