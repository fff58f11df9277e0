/*
 * Spring Data JPA repository for Abonnement, keyed by String, mixing derived finders, JPQL
 * searches and one native usage query. Rows with deleteAt set are soft-deleted, and several
 * listing and counting methods keep only rows where it is null. Several rows may share a licence
 * key or apiObjetId, so the sorted queries rank active rows first, then latest update and
 * creation, and findByLicenceKey and findByApiObjetId take the first of that ranking.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AbonnementRepository extends JpaRepository<Abonnement, String> {

    long countByDeleteAtIsNull();

    Page<Abonnement> findAllByDeleteAtIsNullOrderByCreateAtDesc(Pageable pageable);

    /**
     * Null or empty q returns all active rows; otherwise a case-insensitive substring match on
     * licence key or apiObjetId, where % and _ in q act as LIKE wildcards.
     */
    @Query("""
            SELECT a FROM Abonnement a
            WHERE a.deleteAt IS NULL
              AND (:q IS NULL OR :q = ''
                   OR LOWER(a.licenceKey) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(a.apiObjetId) LIKE LOWER(CONCAT('%', :q, '%')))
            ORDER BY a.createAt DESC
            """)
    Page<Abonnement> searchActive(@Param("q") String q, Pageable pageable);

    @Query("""
            SELECT a FROM Abonnement a
            WHERE a.licenceKey = :licenceKey
            ORDER BY CASE WHEN a.deleteAt IS NULL THEN 0 ELSE 1 END ASC,
                     a.updateAt DESC,
                     a.createAt DESC
            """)
    List<Abonnement> findAllByLicenceKeySorted(@Param("licenceKey") String licenceKey);

    /**
     * An active row wins over a deleted one with the same key; a deleted row is returned only when
     * no active one exists.
     */
    default Optional<Abonnement> findByLicenceKey(String licenceKey) {
        var matches = findAllByLicenceKeySorted(licenceKey);
        if (matches == null || matches.isEmpty()) return Optional.empty();
        return Optional.of(matches.get(0));
    }

    @Query("""
            SELECT a FROM Abonnement a
            WHERE a.apiObjetId = :apiObjetId
            ORDER BY CASE WHEN a.deleteAt IS NULL THEN 0 ELSE 1 END ASC,
                     a.updateAt DESC,
                     a.createAt DESC
            """)
    List<Abonnement> findAllByApiObjetIdSorted(@Param("apiObjetId") String apiObjetId);

    default Optional<Abonnement> findByApiObjetId(String apiObjetId) {
        var matches = findAllByApiObjetIdSorted(apiObjetId);
        if (matches == null || matches.isEmpty()) return Optional.empty();
        return Optional.of(matches.get(0));
    }

    /**
     * Unlike findAllByApiObjetIdSorted, active rows are not put first.
     */
    List<Abonnement> findAllByApiObjetIdOrderByUpdateAtDescCreateAtDesc(String apiObjetId);

    List<Abonnement> findBySubscriptionMode(SubscriptionMode mode);

    Page<Abonnement> findBySubscriptionMode(SubscriptionMode mode, Pageable pageable);

    /**
     * No deleteAt filter; rows with a null expireAt fail the comparison and are left out.
     */
    @Query("SELECT a FROM Abonnement a WHERE a.expireAt > :now")
    List<Abonnement> findActiveAbonnements(@Param("now") OffsetDateTime now);

    /**
     * BETWEEN includes both bounds.
     */
    @Query("SELECT a FROM Abonnement a WHERE a.subscriptionMode = 'TRIAL' AND a.expireAt BETWEEN :start AND :end")
    List<Abonnement> findExpiringTrials(@Param("start") OffsetDateTime start,
                                        @Param("end") OffsetDateTime end);

    boolean existsByLicenceKey(String licenceKey);
    boolean existsByApiObjetId(String apiObjetId);

    /**
     * One row of four columns: user count, invoice count and invoice total in the period, and
     * sales report count; invoices count only when not deleted and not replaced, the user count
     * ignores the period, and COALESCE makes the total 0 when there is none.
     */
    @Query(value = """
        SELECT 
            (SELECT COUNT(*) FROM user_account WHERE api_objet_id = :apiObjetId) AS nbr_user,
            (SELECT COUNT(*) FROM facture WHERE api_objet_id = :apiObjetId AND delete_at IS NULL AND remplacee_par_facture_id IS NULL AND create_at BETWEEN :startMonth AND :endMonth) AS nbr_facture,
            (SELECT COALESCE(SUM(montant_total), 0) FROM facture WHERE api_objet_id = :apiObjetId AND delete_at IS NULL AND remplacee_par_facture_id IS NULL AND create_at BETWEEN :startMonth AND :endMonth) AS facture_amount,
            (SELECT COUNT(*) FROM rapport_vente WHERE api_objet_id = :apiObjetId AND delete_at IS NULL AND create_at BETWEEN :startMonth AND :endMonth) AS nbr_rapport
        """, nativeQuery = true)
    List<Object[]> getUsageStatsForAbonnement(
            @Param("apiObjetId") String apiObjetId,
            @Param("startMonth") OffsetDateTime startMonth,
            @Param("endMonth") OffsetDateTime endMonth
    );

    /**
     * Half-open range, start included and end excluded, so back-to-back periods never count a row
     * twice.
     */
    @Query("SELECT COUNT(a) FROM Abonnement a WHERE a.deleteAt IS NULL AND a.createAt >= :start AND a.createAt < :end")
    long countCreatedBetween(@Param("start") OffsetDateTime start,
                             @Param("end") OffsetDateTime end);

    /**
     * Both bounds inclusive, unlike countCreatedBetween.
     */
    @Query("SELECT COUNT(a) FROM Abonnement a WHERE a.deleteAt IS NULL AND a.expireAt IS NOT NULL AND a.expireAt >= :from AND a.expireAt <= :to")
    long countExpiringBetween(@Param("from") OffsetDateTime from,
                              @Param("to") OffsetDateTime to);

    Page<Abonnement> findByLocalPartnerIdAndDeleteAtIsNullOrderByCreateAtDesc(String localPartnerId, Pageable pageable);
    long countByLocalPartnerIdAndDeleteAtIsNull(String localPartnerId);

}
