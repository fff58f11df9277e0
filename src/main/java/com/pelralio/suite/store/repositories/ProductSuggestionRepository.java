package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ProductSuggestion;
import com.pelralio.suite.store.models.enums.ProductSuggestionStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

// ──────────────────── Suggestions produit ──────────────────────────

/**
 * Accès aux suggestions produit. Aucun paramètre tenant :
 *   - une suggestion se retrouve par son {@code public_code} ;
 *   - les suggestions sont listées et transitent via les opérations
 *     de transition conditionnées par le statut attendu.
 */
@RepositoryRestResource(exported = false)
public interface ProductSuggestionRepository extends JpaRepository<ProductSuggestion, String> {

    /** Recherche d'une suggestion par son code public. */
    Optional<ProductSuggestion> findByPublicCode(String publicCode);

    /** Indique si un code public est déjà utilisé. */
    boolean existsByPublicCode(String publicCode);

    /** 50 dernières suggestions tous statuts confondus (récent d'abord). */
    List<ProductSuggestion> findTop50ByOrderByCreatedAtDesc();

    /** Suggestions à un statut donné, les plus anciennes d'abord. */
    List<ProductSuggestion> findByStatusOrderByCreatedAtAsc(ProductSuggestionStatus status);

    /** Vue paginée tous statuts, les plus récentes d'abord. */
    Page<ProductSuggestion> findAllByOrderByCreatedAtDesc(Pageable pageable);

    /** Vue paginée filtrée par statut d'instruction. */
    Page<ProductSuggestion> findByStatusOrderByCreatedAtDesc(ProductSuggestionStatus status, Pageable pageable);

    /**
     * Conditional transition: the update only applies while the row still has the status given in
     * expected, so two admins acting at once cannot both validate it. A return of 0 means the id
     * is unknown or the status has already moved on; callers must check it. The flush-and-clear
     * settings make pending changes reach the database before the update and stop later reads from
     * returning stale entities.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE ProductSuggestion s
            SET s.status = :next,
                s.validatedByAdminId = :adminId,
                s.validatedAt = :at,
                s.updatedAt = :at
            WHERE s.id = :id
              AND s.status = :expected
            """)
    int markValidated(@Param("id") String id,
                      @Param("adminId") String adminId,
                      @Param("at") OffsetDateTime at,
                      @Param("next") ProductSuggestionStatus next,
                      @Param("expected") ProductSuggestionStatus expected);

    /**
     * Refus conditionnel : recevable OU validée, tant qu'elle n'a pas été prise en charge
     * ({@code takenAt} nul).
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE ProductSuggestion s
            SET s.status = :next,
                s.refusalReason = :reason,
                s.closedByAdminId = :adminId,
                s.closedAt = :at,
                s.updatedAt = :at
            WHERE s.id = :id
              AND s.takenAt IS NULL
              AND (s.status = :recu OR s.status = :validee)
            """)
    int markRefused(@Param("id") String id,
                    @Param("adminId") String adminId,
                    @Param("reason") String reason,
                    @Param("at") OffsetDateTime at,
                    @Param("next") ProductSuggestionStatus next,
                    @Param("recu") ProductSuggestionStatus recu,
                    @Param("validee") ProductSuggestionStatus validee);

    /**
     * Takes the suggestion in hand only from the expected status. Setting takenAt here is what
     * later blocks markRefused, which requires takenAt to be null. A return of 0 means another
     * transition happened first.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE ProductSuggestion s
            SET s.status = :next,
                s.takenByAdminId = :adminId,
                s.takenAt = :at,
                s.updatedAt = :at
            WHERE s.id = :id
              AND s.status = :expected
            """)
    int markTaken(@Param("id") String id,
                  @Param("adminId") String adminId,
                  @Param("at") OffsetDateTime at,
                  @Param("next") ProductSuggestionStatus next,
                  @Param("expected") ProductSuggestionStatus expected);

    /**
     * Closes the suggestion with a report, under the same expected-status guard. It fills
     * closedByAdminId and closedAt just as a refusal does, so those two fields alone do not tell a
     * treated suggestion from a refused one; read status for that.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE ProductSuggestion s
            SET s.status = :next,
                s.report = :report,
                s.closedByAdminId = :adminId,
                s.closedAt = :at,
                s.updatedAt = :at
            WHERE s.id = :id
              AND s.status = :expected
            """)
    int markTreated(@Param("id") String id,
                    @Param("adminId") String adminId,
                    @Param("report") String report,
                    @Param("at") OffsetDateTime at,
                    @Param("next") ProductSuggestionStatus next,
                    @Param("expected") ProductSuggestionStatus expected);
}
