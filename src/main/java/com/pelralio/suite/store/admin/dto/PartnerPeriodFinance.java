/*
 * Mutable Lombok bean with a builder, holding one period's partner-portal revenue, payment
 * counters, averages, new clients and commissions; equality and string form cover every field.
 */
package com.pelralio.suite.store.admin.dto;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Indicateurs financiers du portail partenaire sur une période.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
public class PartnerPeriodFinance {
    private double revenueTotal;
    private long paymentsSucceeded;
    private long paymentsTotal;
    /**
     * The total and the succeeded, failed and pending counters are separate fields; nothing here
     * computes one from the others.
     */
    private long paymentsFailed;
    private long paymentsPending;
    private double successRatePercent;
    private double averageAmount;
    private long newClients;
    private double commissionsGenerated;
}
