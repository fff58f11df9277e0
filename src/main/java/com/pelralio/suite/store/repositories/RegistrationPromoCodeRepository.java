/*
 * Manages registration promo codes: lookups by id or code, case-insensitive uniqueness checks,
 * paged text searches over active or deleted codes, partner listings and an atomic update of usage
 * totals. A non-null deleteAt marks soft deletion, and each query declared here except
 * findByCodePromo and addUsageStats takes it into account.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RegistrationPromoCode;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RegistrationPromoCodeRepository extends JpaRepository<RegistrationPromoCode, String> {

    Optional<RegistrationPromoCode> findByIdAndDeleteAtIsNull(String id);

    /**
     * Exact, case-sensitive match that also returns soft-deleted codes. With an Optional result,
     * more than one matching row makes Spring Data throw rather than pick one.
     */
    Optional<RegistrationPromoCode> findByCodePromo(String codePromo);

    /**
     * Case-insensitive and active only, so "promo10" finds a code stored as "PROMO10".
     */
    Optional<RegistrationPromoCode> findByCodePromoIgnoreCaseAndDeleteAtIsNull(String codePromo);

    /**
     * For updates: it ignores the row with the given id, so keeping a code's own value is not
     * reported as a clash, while another active row holding "Promo10" would be.
     */
    boolean existsByCodePromoIgnoreCaseAndDeleteAtIsNullAndIdNot(String codePromo, String id);

    /**
     * For creation: true when any active code already has this value in any letter case.
     */
    boolean existsByCodePromoIgnoreCaseAndDeleteAtIsNull(String codePromo);

    /**
     * A null or empty q returns every active code. Otherwise the text must appear, ignoring case,
     * in the code, the promoter name, email or number. There is no ORDER BY, so the order comes
     * from the Pageable.
     */
    @Query("""
        SELECT p FROM RegistrationPromoCode p
        WHERE p.deleteAt IS NULL
          AND (
            :q IS NULL OR :q = ''
            OR LOWER(p.codePromo) LIKE LOWER(CONCAT('%', :q, '%'))
            OR LOWER(p.nomDuPromoteur) LIKE LOWER(CONCAT('%', :q, '%'))
            OR LOWER(p.emailPromoteur) LIKE LOWER(CONCAT('%', :q, '%'))
            OR LOWER(p.numeroDuPromoteur) LIKE LOWER(CONCAT('%', :q, '%'))
          )
        """)
    Page<RegistrationPromoCode> searchActive(@Param("q") String q, Pageable pageable);

    /**
     * Same matching as searchActive, applied to codes whose deleteAt is set.
     */
    @Query("""
        SELECT p FROM RegistrationPromoCode p
        WHERE p.deleteAt IS NOT NULL
          AND (
            :q IS NULL OR :q = ''
            OR LOWER(p.codePromo) LIKE LOWER(CONCAT('%', :q, '%'))
            OR LOWER(p.nomDuPromoteur) LIKE LOWER(CONCAT('%', :q, '%'))
            OR LOWER(p.emailPromoteur) LIKE LOWER(CONCAT('%', :q, '%'))
            OR LOWER(p.numeroDuPromoteur) LIKE LOWER(CONCAT('%', :q, '%'))
          )
        """)
    Page<RegistrationPromoCode> searchDeleted(@Param("q") String q, Pageable pageable);

    // All active codes linked to a specific local partner
    @Query("""
        SELECT p FROM RegistrationPromoCode p
        WHERE p.deleteAt IS NULL AND p.localPartnerId = :partnerId
        ORDER BY p.createAt DESC
        """)
    Page<RegistrationPromoCode> findByLocalPartnerId(@Param("partnerId") String partnerId, Pageable pageable);

    /**
     * Adds one usage to the running totals in a single UPDATE (x = x + delta), so two usages
     * recorded at the same time cannot overwrite each other. Null totals count as 0.
     */
    @Modifying
    @Query("""
        UPDATE RegistrationPromoCode p
        SET p.montantTotal = COALESCE(p.montantTotal, 0) + :montant,
            p.montantAcquit = COALESCE(p.montantAcquit, 0) + :restourne,
            p.updateAt = :updateAt
        WHERE p.id = :id
        """)
    int addUsageStats(@Param("id") String id, @Param("montant") double montant,
                      @Param("restourne") double restourne, @Param("updateAt") OffsetDateTime updateAt);
}
