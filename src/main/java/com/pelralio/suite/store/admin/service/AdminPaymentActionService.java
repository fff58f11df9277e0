/*
 * Runs admin actions on a single payment record, loaded by id with soft-deleted rows treated as
 * absent. A recheck asks PawaPay for the deposit status of direct payments only, maps it onto the
 * local status and saves the record. The confirm and force actions pass the payment id on to
 * either the registration service or the subscription-upgrade service, chosen by whether the
 * record holds a non-blank registration payload. The admin username is used only in log lines, and
 * each public action runs in a transaction.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RegistrationService;
import com.pelralio.suite.store.services.SubscriptionUpgradeService;

import jakarta.persistence.EntityNotFoundException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Actions administrateur sur les transactions de paiement.
 * <ul>
 *   <li>{@link #recheckStatus} — interroge PawaPay (paiements directs) et met à jour
 *       le statut en base</li>
 *   <li>{@link #confirmAndActivate} — confirme le paiement et active</li>
 *   <li>{@link #forceSucceededAndActivate} — force le paiement en SUCCEEDED et active</li>
 * </ul>
 *
 * <p>La présence d'un payload d'inscription détermine la procédure utilisée
 * (inscription ou mise à jour d'abonnement).</p>
 */
@Slf4j
@Service
public class AdminPaymentActionService {

    private final PaymentHistoryRepository paymentHistoryRepository;
    private final PaymentHistoryService paymentHistoryService;
    private final PaymentService paymentService;
    private final RegistrationService registrationService;
    private final SubscriptionUpgradeService subscriptionUpgradeService;

    public AdminPaymentActionService(PaymentHistoryRepository paymentHistoryRepository,
                                     PaymentHistoryService paymentHistoryService,
                                     PaymentService paymentService,
                                     RegistrationService registrationService,
                                     SubscriptionUpgradeService subscriptionUpgradeService) {
        this.paymentHistoryRepository = paymentHistoryRepository;
        this.paymentHistoryService = paymentHistoryService;
        this.paymentService = paymentService;
        this.registrationService = registrationService;
        this.subscriptionUpgradeService = subscriptionUpgradeService;
    }

    @Transactional
    public PaymentHistory recheckStatus(String paymentId, String adminUsername) {
        PaymentHistory ph = load(paymentId);
        // Payments in any other subscription mode are returned as loaded, with no remote call and
        // no save.
        if (ph.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
            applyRemoteDepositStatus(ph);
            // The record is saved even when the remote lookup left its status unchanged.
            paymentHistoryService.updatePaymentHistory(ph);
            log.info("Admin paiement recheck: admin={} paymentId={} ref={} status={}",
                    adminUsername, paymentId, ph.getTransactionReference(), ph.getPaymentStatus());
        }
        return ph;
    }

    @Transactional
    public ResponseEntity<?> confirmAndActivate(String paymentId, String adminUsername) {
        PaymentHistory ph = load(paymentId);
        log.info("Admin paiement confirm-activate: admin={} paymentId={} ref={}",
                adminUsername, paymentId, ph.getTransactionReference());
        // The chosen service receives only the id, not the record loaded here.
        return resolveConfirmDelegate(ph).confirmPaymentAndActivate(paymentId);
    }

    @Transactional
    public ResponseEntity<?> forceSucceededAndActivate(String paymentId, String adminUsername) {
        PaymentHistory ph = load(paymentId);
        log.warn("Admin paiement force-succeeded: admin={} paymentId={} ref={} amount={}",
                adminUsername, paymentId, ph.getTransactionReference(), ph.getAmount());
        // This uses the same routing rule as resolveConfirmDelegate: a payload that is null, empty
        // or only whitespace sends the payment down the subscription-upgrade path.
        if (ph.getRegistrationPayload() != null && !ph.getRegistrationPayload().isBlank()) {
            return registrationService.adminForceSucceededAndProvision(paymentId);
        }
        return subscriptionUpgradeService.adminForceConfirmPaymentAndActivate(paymentId);
    }

    private ConfirmDelegate resolveConfirmDelegate(PaymentHistory ph) {
        if (ph.getRegistrationPayload() != null && !ph.getRegistrationPayload().isBlank()) {
            return registrationService::confirmPaymentAndActivate;
        }
        return subscriptionUpgradeService::confirmPaymentAndActivate;
    }

    /**
     * Gives the two services' confirm methods a common type, so resolveConfirmDelegate can return
     * either one as a method reference.
     */
    @FunctionalInterface
    private interface ConfirmDelegate {
        ResponseEntity<?> confirmPaymentAndActivate(String paymentId);
    }

    private void applyRemoteDepositStatus(PaymentHistory paymentHistory) {
        // The local record id is sent as the deposit id to look up.
        PawaPayDepositStatusResponse response = paymentService.checkDepositStatus(paymentHistory.getId());
        // When the deposit is not found or the response carries no data, the current local status
        // is kept.
        if (response.getStatus() != PawaPayDepositStatusResponse.GlobalStatus.FOUND || response.getData() == null) {
            return;
        }
        // COMPLETED becomes SUCCEEDED, while PROCESSING, IN_RECONCILIATION and ACCEPTED become
        // PENDING. Every other remote status is stored as FAILED.
        switch (response.getData().getStatus()) {
            case COMPLETED -> paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
            case PROCESSING, IN_RECONCILIATION, ACCEPTED -> paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
            default -> paymentHistory.setPaymentStatus(PaymentStatus.FAILED);
        }
    }

    private PaymentHistory load(String paymentId) {
        // A soft-deleted payment fails the filter and raises the same EntityNotFoundException as
        // an unknown id, so no action ever runs on it.
        return paymentHistoryRepository.findById(paymentId)
                .filter(p -> p.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Paiement introuvable: " + paymentId));
    }
}
