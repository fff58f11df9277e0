package com.pelralio.suite.store.dto;

import java.util.List;
import java.util.Map;

/**
 * applyApps is a boxed Boolean, so an absent field arrives as null, not false.
 */
public record CompleteOnboardingRequest(
        List<String> appKeys,
        Boolean applyApps,
        /** questionId → identifiants d'options cochées (réponses brutes). */
        Map<String, List<String>> answers
) {
}
