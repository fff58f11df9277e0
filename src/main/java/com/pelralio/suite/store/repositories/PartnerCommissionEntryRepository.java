/*
 * Reads a partner's commission entries, totals their amounts by status, and looks entries up by
 * payment history or withdrawal request.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PartnerCommissionEntry;
import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PartnerCommissionEntryRepository extends JpaRepository<PartnerCommissionEntry, String> {

    Page<PartnerCommissionEntry> findByLocalPartnerIdOrderByCreateAtDesc(String localPartnerId, Pageable pageable);

    /**
     * Sums every entry of the partner in that status. COALESCE returns 0 when the partner has
     * none.
     */
    @Query("""
            SELECT COALESCE(SUM(e.montant), 0) FROM PartnerCommissionEntry e
            WHERE e.localPartnerId = :partnerId AND e.statut = :statut
            """)
    Double sumMontantByPartnerAndStatut(@Param("partnerId") String partnerId,
                                        @Param("statut") PartnerCommissionStatus statut);

    /**
     * True as soon as any entry references this payment history id.
     */
    boolean existsByPaymentHistoryId(String paymentHistoryId);

    List<PartnerCommissionEntry> findByLocalPartnerIdAndStatut(String localPartnerId, PartnerCommissionStatus statut);

    /**
     * Entries attached to one withdrawal request, unordered.
     */
    List<PartnerCommissionEntry> findByWithdrawalRequestId(String withdrawalRequestId);
}
