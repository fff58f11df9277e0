package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.UpgradeSubscriptionRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;

public interface SubscriptionUpgradeService {

    /**
     * Initie le processus d'upgrade d'abonnement.
     */
    ResponseEntity<?> initiateUpgrade(UpgradeSubscriptionRequest request);

    /**
     * Confirme le paiement et active l'abonnement.
     */
    @Transactional ResponseEntity<?> confirmPaymentAndActivate(String paymentId);

    /**
     * Confirme le paiement et active l'abonnement sans passer par le gateway (admin/superadmin uniquement).
     */
    @Transactional
    ResponseEntity<?> adminForceConfirmPaymentAndActivate(String paymentId);
}
