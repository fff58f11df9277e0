package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.LocalPartnerActivationKey;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Keys stay listed until usedAt is set.
 */
public interface LocalPartnerActivationKeyRepository extends JpaRepository<LocalPartnerActivationKey, String> {

    /** Clés non encore utilisées d'un partenaire, de la plus récente à la plus ancienne. */
    @Query("""
        SELECT k FROM LocalPartnerActivationKey k
        WHERE k.localPartnerId = :partnerId AND k.usedAt IS NULL
        ORDER BY k.createAt DESC
        """)
    List<LocalPartnerActivationKey> findUnusedByPartnerId(@Param("partnerId") String partnerId);

    /** Clé non utilisée la plus récente d'un partenaire, s'il y en a une. */
    Optional<LocalPartnerActivationKey> findFirstByLocalPartnerIdAndUsedAtIsNullOrderByCreateAtDesc(String localPartnerId);

    /** Les clés non encore utilisées expirant après une date donnée. */
    List<LocalPartnerActivationKey> findByUsedAtIsNullAndExpireAtAfter(OffsetDateTime date);
}
