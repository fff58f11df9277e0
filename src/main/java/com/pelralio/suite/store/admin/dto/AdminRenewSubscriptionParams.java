/*
 * Inputs for an admin subscription renewal, where amountPaid may be null.
 */
package com.pelralio.suite.store.admin.dto;

public record AdminRenewSubscriptionParams(
        int months,
        int maxStructures,
        int maxUsers,
        Double amountPaid) {
}
