/*
 * Support ticket dashboard figures. avgResolutionHours may be null, and topCategories pairs each
 * category with its count.
 */
package com.pelralio.suite.store.admin.dto;

import java.util.List;

public record AdminTicketDashboardStats(
        long openCount,
        long urgentCount,
        long unassignedCount,
        Double avgResolutionHours,
        List<CategoryCount> topCategories) {

    public record CategoryCount(String category, long count) {}
}
