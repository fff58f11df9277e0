/*
 * Records a partner commission for a successful subscription payment. The payment must be linked
 * to a subscription whose partner is not deleted and has a positive rate. Every failed condition
 * returns without writing anything, and existsByPaymentHistoryId keeps it to at most one entry per
 * payment.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.PartnerCommissionEntry;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.PartnerCommissionEntryRepository;
import com.pelralio.suite.store.services.PartnerCommissionService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service ristourne partenaire :
 * une écriture par règlement {@link PaymentStatus#SUCCEEDED} sur abonnement associé à un partenaire avec taux &gt; 0.
 */
@Service
@RequiredArgsConstructor
public class PartnerCommissionServiceImpl implements PartnerCommissionService {

    private final PartnerCommissionEntryRepository commissionEntryRepository;
    private final AbonnementRepository abonnementRepository;
    private final LocalPartnerRepository localPartnerRepository;

    @Override
    @Transactional
    public void recordCommissionIfApplicable(PaymentHistory paymentHistory, String abonnementId) {
        // Only SUCCEEDED payments count, so pending or failed ones never produce a commission.
        if (paymentHistory == null || paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED) {
            return;
        }
        if (abonnementId == null || abonnementId.isBlank()) {
            return;
        }
        // Checked before any other lookup: a payment processed again, for example by a retried
        // callback, adds no second entry.
        if (commissionEntryRepository.existsByPaymentHistoryId(paymentHistory.getId())) {
            return;
        }
        Abonnement abonnement = abonnementRepository.findById(abonnementId).orElse(null);
        if (abonnement == null || abonnement.getLocalPartnerId() == null) {
            return;
        }
        // A partner with a deletion date is treated as absent, and no commission is recorded.
        LocalPartner partner = localPartnerRepository.findByIdAndDeleteAtIsNull(abonnement.getLocalPartnerId()).orElse(null);
        if (partner == null) {
            return;
        }
        Double taux = partner.getTauxRistourne();
        Double amountPaid = paymentHistory.getAmount();
        if (taux == null || taux <= 0 || amountPaid == null || amountPaid <= 0) {
            return;
        }
        // The amount is a percentage of the payment. For example, 50000 paid at a rate of 5 gives
        // 50000 * 5 / 100 = 2500.
        double montant = amountPaid * taux / 100.0;
        if (montant <= 0) {
            return;
        }
        // The entry links partner, subscription and payment, and starts with status DUE.
        PartnerCommissionEntry entry = PartnerCommissionEntry.builder()
                .localPartnerId(partner.getId())
                .abonnementId(abonnementId)
                .paymentHistoryId(paymentHistory.getId())
                .montant(montant)
                .statut(PartnerCommissionStatus.DUE)
                .build();
        commissionEntryRepository.save(entry);
    }
}
