/*
 * Contract for partner activation keys: generate and store one with a validity in days, validate a
 * raw key, and mark it used.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.LocalPartnerActivationKey;

public interface LocalPartnerActivationKeyService {

    String generateAndStore(String partnerId, String partnerCode, int validityDays);

    LocalPartnerActivationKey validateRawKey(String rawKey);

    void markUsed(LocalPartnerActivationKey key);
}
