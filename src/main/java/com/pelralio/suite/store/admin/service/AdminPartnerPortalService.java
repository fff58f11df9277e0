/*
 * Builds one partner's dashboard figures. A raw SQL query counts the partner's client structures,
 * and repositories supply the total of succeeded payments, commission sums for the DUE,
 * WITHDRAWAL_PENDING and PAID states, and a flag for an open withdrawal request. Each numeric
 * total that comes back null is replaced by zero before the stats object is built.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;
import com.pelralio.suite.store.models.enums.PartnerCommissionWithdrawalStatus;
import com.pelralio.suite.store.repositories.PartnerCommissionEntryRepository;
import com.pelralio.suite.store.repositories.PartnerCommissionWithdrawalRequestRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AdminPartnerPortalService {

    private final JdbcTemplate jdbcTemplate;
    private final PaymentHistoryRepository paymentHistoryRepository;
    private final PartnerCommissionEntryRepository commissionEntryRepository;
    private final PartnerCommissionWithdrawalRequestRepository withdrawalRequestRepository;

    public PartnerDashboardStats dashboard(String partnerId) {
        // A structure counts only when neither it nor its subscription is soft-deleted, and the
        // partner link is read from the subscription's local_partner_id, not from the structure
        // itself.
        Long clients = jdbcTemplate.queryForObject("""
                        SELECT COUNT(*) FROM structure s
                        JOIN abonnement ab ON ab.id = s.abonnement_id AND ab.delete_at IS NULL
                        WHERE s.delete_at IS NULL AND ab.local_partner_id = ?
                        """,
                Long.class,
                partnerId);

        Double payments = paymentHistoryRepository.sumSucceededAmountByPartnerId(partnerId);
        Double due = commissionEntryRepository.sumMontantByPartnerAndStatut(partnerId, PartnerCommissionStatus.DUE);
        Double pending = commissionEntryRepository.sumMontantByPartnerAndStatut(partnerId, PartnerCommissionStatus.WITHDRAWAL_PENDING);
        Double paid = commissionEntryRepository.sumMontantByPartnerAndStatut(partnerId, PartnerCommissionStatus.PAID);
        boolean hasPendingWithdrawal = withdrawalRequestRepository.existsByLocalPartnerIdAndStatut(partnerId, PartnerCommissionWithdrawalStatus.PENDING);

        // Null totals, such as a sum with no matching rows, become 0 here, so a partner with no
        // paid commissions shows 0.0 rather than a null field.
        return PartnerDashboardStats.builder()
                .clientCount(clients != null ? clients : 0L)
                .totalPayments(payments != null ? payments : 0d)
                .commissionsDue(due != null ? due : 0d)
                .commissionsPending(pending != null ? pending : 0d)
                .commissionsPaid(paid != null ? paid : 0d)
                .hasPendingWithdrawal(hasPendingWithdrawal)
                .build();
    }
}
