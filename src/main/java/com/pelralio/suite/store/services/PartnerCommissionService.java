package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.PaymentHistory;

/**
 * Logique commissions partenaire sur les paiements.
 */
public interface PartnerCommissionService {

    /**
     * Receives the payment record after it is saved, and the payer's id, which may not give rise
     * to any commission.
     */
    void recordCommissionIfApplicable(PaymentHistory savedPaymentHistory, String payerUserId);
}
