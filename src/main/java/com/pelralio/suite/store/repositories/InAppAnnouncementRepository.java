package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.InAppAnnouncement;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Both pending queries apply the same visibility filters and differ only by scope.
 */
@Repository
public interface InAppAnnouncementRepository extends JpaRepository<InAppAnnouncement, String>,
        JpaSpecificationExecutor<InAppAnnouncement> {

    /**
     * Annonces globales en attente pour un utilisateur précis :
     *  - non supprimées,
     *  - actives, publiées, fenêtre temporelle satisfaite (now in [startsAt, endsAt]),
     *  - publiées à partir de {@code userSince},
     *  - scope = GLOBAL (broadcast),
     *  - jamais vues par cet utilisateur (NOT EXISTS sur AnnouncementSeen).
     *
     * Tri chronologique : les plus anciennes publications d'abord.
     */
    @Query("""
            SELECT a FROM InAppAnnouncement a
            WHERE a.deleteAt IS NULL
              AND a.active = true
              AND a.publishedAt IS NOT NULL
              AND a.publishedAt >= :userSince
              AND (a.startsAt IS NULL OR a.startsAt <= :now)
              AND (a.endsAt IS NULL OR a.endsAt >= :now)
              AND a.scope = com.pelralio.suite.store.models.AnnouncementScope.GLOBAL
              AND NOT EXISTS (
                    SELECT s FROM AnnouncementSeen s
                    WHERE s.announcementId = a.id AND s.userId = :userId
                  )
            ORDER BY a.publishedAt ASC
            """)
    java.util.List<InAppAnnouncement> findPendingGlobal(
            @Param("userId") String userId,
            @Param("userSince") OffsetDateTime userSince,
            @Param("now") OffsetDateTime now);

    /**
     * Annonces de scope APP ciblant une application précise ({@code appKey}),
     * avec les mêmes filtres temporels et anti-double-rendu que findPendingGlobal.
     */
    @Query("""
            SELECT a FROM InAppAnnouncement a
            WHERE a.deleteAt IS NULL
              AND a.active = true
              AND a.publishedAt IS NOT NULL
              AND a.publishedAt >= :userSince
              AND (a.startsAt IS NULL OR a.startsAt <= :now)
              AND (a.endsAt IS NULL OR a.endsAt >= :now)
              AND a.scope = com.pelralio.suite.store.models.AnnouncementScope.APP
              AND a.appKey = :appKey
              AND NOT EXISTS (
                    SELECT s FROM AnnouncementSeen s
                    WHERE s.announcementId = a.id AND s.userId = :userId
                  )
            ORDER BY a.publishedAt ASC
            """)
    java.util.List<InAppAnnouncement> findPendingForApp(
            @Param("userId") String userId,
            @Param("userSince") OffsetDateTime userSince,
            @Param("now") OffsetDateTime now,
            @Param("appKey") String appKey);
}
