package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a FREE-plan limit check; current and max are null when the denial sets only code
 * and message.
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class SubscriptionLimitCheckResult {
    private boolean allowed;
    private String code;
    private String message;
    private Integer current;
    private Integer max;

    /**
     * Allowed, with code, message, current and max all left null.
     */
    public static SubscriptionLimitCheckResult ok() {
        return SubscriptionLimitCheckResult.builder().allowed(true).build();
    }

    /**
     * Used for denials where both the current count and the limit are known.
     */
    public static SubscriptionLimitCheckResult denied(String code, String message, int current, int max) {
        return new SubscriptionLimitCheckResult(false, code, message, current, max);
    }
}
