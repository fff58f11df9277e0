/*
 * Reads partner commission withdrawal requests through Spring Data derived queries and one JPQL
 * search. The partner-facing lookups all constrain by localPartnerId, so a request id that belongs
 * to another partner yields an empty result. searchAdmin instead lets each of its filters be
 * switched off by passing null.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PartnerCommissionWithdrawalRequest;
import com.pelralio.suite.store.models.enums.PartnerCommissionWithdrawalStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PartnerCommissionWithdrawalRequestRepository extends JpaRepository<PartnerCommissionWithdrawalRequest, String> {

    boolean existsByLocalPartnerIdAndStatut(String localPartnerId, PartnerCommissionWithdrawalStatus statut);

    Optional<PartnerCommissionWithdrawalRequest> findByIdAndLocalPartnerId(String id, String localPartnerId);

    Page<PartnerCommissionWithdrawalRequest> findByLocalPartnerIdOrderByRequestedAtDesc(
            String localPartnerId,
            Pageable pageable
    );

    /**
     * Each omitted filter becomes a condition that is true for every row. A null or empty
     * partnerId drops the partner test, and a null statut drops the status test. A null
     * fromInclusive compares requestedAt with itself, and a null toExclusive compares it with
     * itself plus one second. With both bounds set the range is half-open, so a request stamped
     * exactly at toExclusive falls into the next window.
     */
    @Query("""
            SELECT w FROM PartnerCommissionWithdrawalRequest w
            WHERE (:partnerId IS NULL OR :partnerId = '' OR w.localPartnerId = :partnerId)
              AND (:statut IS NULL OR w.statut = :statut)
              AND w.requestedAt >= COALESCE(:fromInclusive, w.requestedAt)
              AND w.requestedAt < COALESCE(:toExclusive, w.requestedAt + 1 second)
            """)
    Page<PartnerCommissionWithdrawalRequest> searchAdmin(
            @Param("partnerId") String partnerId,
            @Param("statut") PartnerCommissionWithdrawalStatus statut,
            @Param("fromInclusive") OffsetDateTime fromInclusive,
            @Param("toExclusive") OffsetDateTime toExclusive,
            Pageable pageable
    );

    List<PartnerCommissionWithdrawalRequest> findByLocalPartnerIdAndStatutOrderByRequestedAtDesc(
            String localPartnerId,
            PartnerCommissionWithdrawalStatus statut
    );
}
