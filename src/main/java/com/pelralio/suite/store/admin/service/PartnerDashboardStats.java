/*
 * Carries a partner's dashboard figures (client count, payment and commission totals,
 * pending-withdrawal flag) with Lombok-generated accessors and builder.
 */
package com.pelralio.suite.store.admin.service;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PartnerDashboardStats {
    private long clientCount;
    private double totalPayments;
    private double commissionsDue;
    private double commissionsPending;
    private double commissionsPaid;
    private boolean hasPendingWithdrawal;
}
