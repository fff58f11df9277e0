/*
 * Queries local partners for id, code and email lookups, uniqueness checks, back-office search,
 * public listing, filter values and counts. Every query that reads partners skips rows whose
 * deleteAt is set. Text filters treat null and the empty string alike as "no filter", so callers
 * may pass either. Most queries are JPQL over entity fields, while the logo query is native
 * PostgreSQL over table columns. Subscriptions are reached through subqueries that match
 * Abonnement.localPartnerId to the partner id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.dto.PublicPartnerLogoProjection;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LocalPartnerRepository extends JpaRepository<LocalPartner, String> {

    Optional<LocalPartner> findByIdAndDeleteAtIsNull(String id);

    /**
     * The code is compared case-insensitively, so "ab1" finds a partner stored as "AB1".
     */
    Optional<LocalPartner> findByCodeIgnoreCaseAndDeleteAtIsNull(String code);

    Optional<LocalPartner> findByEmailIgnoreCaseAndDeleteAtIsNull(String email);

    /**
     * Code uniqueness ignores status, so a partner in any status blocks reuse of the code.
     */
    boolean existsByCodeIgnoreCaseAndDeleteAtIsNull(String code);

    /**
     * Only partners in the given status count, so the same email held by a partner in another
     * status returns false.
     */
    boolean existsByEmailIgnoreCaseAndStatutAndDeleteAtIsNull(String email, LocalPartnerStatus statut);

    /**
     * Unlike the email check, the telephone is compared exactly, so differing spacing or
     * formatting counts as a different number.
     */
    boolean existsByTelephoneAndStatutAndDeleteAtIsNull(String telephone, LocalPartnerStatus statut);

    /**
     * Back-office search within one status. Country compares trimmed upper-case values, so " fr "
     * matches "FR". City is an exact match, trimmed and case-insensitive. q is a case-insensitive
     * substring over code, both names, email, telephone and city. Sorting and page size come only
     * from pageable.
     */
    @Query("""
            SELECT p FROM LocalPartner p
            WHERE p.deleteAt IS NULL AND p.statut = :statut
              AND (:country IS NULL OR :country = '' OR UPPER(TRIM(p.pays)) = UPPER(TRIM(:country)))
              AND (:city IS NULL OR :city = '' OR LOWER(TRIM(p.ville)) = LOWER(TRIM(:city)))
              AND (
                :q IS NULL OR :q = ''
                OR LOWER(p.code) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.raisonSociale) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.nomCommercial) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.email) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.telephone) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.ville) LIKE LOWER(CONCAT('%', :q, '%'))
              )
            """)
    Page<LocalPartner> searchByStatut(
            @Param("statut") LocalPartnerStatus statut,
            @Param("q") String q,
            @Param("country") String country,
            @Param("city") String city,
            Pageable pageable);

    /**
     * Countries are normalised as in searchByStatut, so "fr " and "FR" yield the single entry
     * "FR". Null and blank values are left out, and partners of every status are included.
     */
    @Query("""
            SELECT DISTINCT UPPER(TRIM(p.pays)) FROM LocalPartner p
            WHERE p.deleteAt IS NULL AND p.pays IS NOT NULL AND TRIM(p.pays) <> ''
            ORDER BY UPPER(TRIM(p.pays)) ASC
            """)
    List<String> findDistinctPays();

    /**
     * Cities are trimmed but keep their case, so "Paris" and "paris" come back as two entries.
     */
    @Query("""
            SELECT DISTINCT TRIM(p.ville) FROM LocalPartner p
            WHERE p.deleteAt IS NULL AND p.ville IS NOT NULL AND TRIM(p.ville) <> ''
            ORDER BY TRIM(p.ville) ASC
            """)
    List<String> findDistinctVilles();

    /**
     * Public listing limited to ACTIVE partners. Unlike searchByStatut, country is not trimmed,
     * and city is a substring match, so "lyo" matches "Lyon". q searches only the code and the two
     * names.
     */
    @Query("""
            SELECT p FROM LocalPartner p
            WHERE p.deleteAt IS NULL AND p.statut = com.pelralio.suite.store.models.enums.LocalPartnerStatus.ACTIVE
              AND (:country IS NULL OR :country = '' OR UPPER(p.pays) = UPPER(:country))
              AND (
                :city IS NULL OR :city = '' OR LOWER(p.ville) LIKE LOWER(CONCAT('%', :city, '%'))
              )
              AND (
                :q IS NULL OR :q = ''
                OR LOWER(p.code) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.raisonSociale) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(p.nomCommercial) LIKE LOWER(CONCAT('%', :q, '%'))
              )
            ORDER BY p.nomCommercial ASC, p.raisonSociale ASC
            """)
    List<LocalPartner> findActivePartners(
            @Param("country") String country,
            @Param("city") String city,
            @Param("q") String q);

    /**
     * Returns partners with at least one non-deleted Abonnement. EXISTS returns each partner once,
     * however many subscriptions it has. Sorting uses the trimmed commercial name and falls back
     * to raisonSociale when that name is null or blank.
     */
    @Query("""
            SELECT p FROM LocalPartner p
            WHERE p.deleteAt IS NULL
              AND EXISTS (
                SELECT 1 FROM Abonnement a
                WHERE a.localPartnerId = p.id
                  AND a.deleteAt IS NULL
              )
            ORDER BY COALESCE(NULLIF(TRIM(p.nomCommercial), ''), p.raisonSociale) ASC
            """)
    List<LocalPartner> findDistinctWithAbonnementsForFilter();

    long countByStatutAndDeleteAtIsNull(LocalPartnerStatus statut);

    /**
     * Counts non-deleted subscriptions only; no subscription status is checked.
     */
    @Query("""
            SELECT COUNT(a) FROM Abonnement a
            WHERE a.deleteAt IS NULL AND a.localPartnerId = :partnerId
            """)
    long countActiveAbonnementsByPartnerId(@Param("partnerId") String partnerId);

    @Query(value = """
            SELECT id, code, displayname, ville, pays, rawlogo
            FROM (
                SELECT p.id AS id,
                       p.code AS code,
                       COALESCE(NULLIF(btrim(p.nom_commercial), ''), p.raison_sociale) AS displayname,
                       p.ville AS ville,
                       p.pays AS pays,
                       p.create_at AS create_at,
                       btrim(coalesce(p.logo_url, '')) AS rawlogo
                FROM local_partner p
                WHERE p.delete_at IS NULL
                  AND p.statut = 'ACTIVE'
            ) candidate
            WHERE (
                rawlogo ~ '^https://[^[:space:]]+$'
                OR (
                    rawlogo ~ '^db://local_partner_logo/[^/[:space:]]+/[^/[:space:]]+$'
                    AND strpos(rawlogo, '..') = 0
                    AND strpos(rawlogo, chr(92)) = 0
                    AND split_part(rawlogo, '/', 4) = id
                )
            )
            ORDER BY create_at DESC, id DESC
            LIMIT 20
            """, nativeQuery = true)
    List<PublicPartnerLogoProjection> findRecentPublicPartnerLogos();
}
