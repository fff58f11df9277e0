/*
 * Reads promo code usages: the usage tied to one invoice, non-reversed usages in a time window,
 * and per-code counts of non-reversed usages. A usage counts as active while reversedAt is null.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CodePromoUsage;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Plain JPA repository keyed by a String id; there is no Specification support.
 */
public interface CodePromoUsageRepository extends JpaRepository<CodePromoUsage, String> {

    /**
     * Reversed usages are not excluded here; if more than one usage shares the invoice id, Spring
     * Data throws instead of choosing one.
     */
    Optional<CodePromoUsage> findByFactureId(String factureId);

    /**
     * The window is half-open, [startDate, endDate): with start 1 March 00:00 and end 1 April
     * 00:00, a usage applied exactly at 1 April falls in April only, so consecutive periods never
     * count it twice.
     */
    @Query("SELECT u FROM CodePromoUsage u\n" +
            "WHERE u.structureId = :structureId\n" +
            "  AND u.appliedAt >= :startDate\n" +
            "  AND u.appliedAt < :endDate\n" +
            "  AND u.reversedAt IS NULL\n")
    List<CodePromoUsage> findActiveUsagesForPeriod(@Param("structureId") String structureId,
                                                   @Param("startDate") OffsetDateTime startDate,
                                                   @Param("endDate") OffsetDateTime endDate);

    /**
     * Same half-open window and reversal rule as findActiveUsagesForPeriod, further limited to the
     * promo code ids given.
     */
    @Query("SELECT u FROM CodePromoUsage u\n" +
            "WHERE u.structureId = :structureId\n" +
            "  AND u.appliedAt >= :startDate\n" +
            "  AND u.appliedAt < :endDate\n" +
            "  AND u.reversedAt IS NULL\n" +
            "  AND u.codePromoClientId IN :codePromoIds\n")
    List<CodePromoUsage> findActiveUsagesForReport(@Param("structureId") String structureId,
                                                   @Param("startDate") OffsetDateTime startDate,
                                                   @Param("endDate") OffsetDateTime endDate,
                                                   @Param("codePromoIds") List<String> codePromoIds);

    /** Nombre d'utilisations actives (non annulees) groupees par code promo. */
    @Query("SELECT u.codePromoClientId, COUNT(u)\n" +
            "FROM CodePromoUsage u\n" +
            "WHERE u.codePromoClientId IN :codePromoIds\n" +
            "  AND u.reversedAt IS NULL\n" +
            "GROUP BY u.codePromoClientId\n")
    List<Object[]> countActiveUsagesByCodePromoIds(@Param("codePromoIds") List<String> codePromoIds);
}
