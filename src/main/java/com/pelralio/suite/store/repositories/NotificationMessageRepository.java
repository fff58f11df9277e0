/*
 * Reads notification messages by structure, user, sender, type or read flag, always skipping
 * soft-deleted rows. The pending counts treat a message as available only when both see and opened
 * are false. One count covers the whole structure; the other groups by user through the nested
 * projection. Existence checks look for a live notification with the same section, user and type,
 * or with the same type and user inside a time window.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.NotificationMessage;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationMessageRepository extends JpaRepository<NotificationMessage, String> {

    Page<NotificationMessage> findByStructureIdAndDeleteAtIsNull(String structureId, Pageable pageable);
    /**
     * Under Spring Data derived-query rules, passing null for see matches rows whose see is null.
     */
    Page<NotificationMessage> findBySeeAndStructureIdAndDeleteAtIsNull(Boolean see, String structureId, Pageable pageable);
    Page<NotificationMessage> findBySenderIdAndStructureIdAndDeleteAtIsNull(String senderId, String structureId, Pageable pageable);
    Page<NotificationMessage> findByTypeAndStructureIdAndDeleteAtIsNull(String type, String structureId, Pageable pageable);
    Page<NotificationMessage> findByUserIdAndStructureIdAndDeleteAtIsNull(String userId, String structureId, Pageable pageable);
    /**
     * Spans every structure and is not paged. Only see is checked; opened is ignored, unlike the
     * counts below.
     */
    List<NotificationMessage> findByUserIdAndDeleteAtIsNullAndSeeIsFalse(String userId);

    /**
     * Vérifie si un rappel existe déjà pour une tâche donnée
     */
    @Query("SELECT CASE WHEN COUNT(n) > 0 THEN true ELSE false END " +
           "FROM NotificationMessage n " +
           "WHERE n.section_id = :sectionId " +
           "  AND n.userId = :userId " +
           "  AND n.type = :type " +
           "  AND n.deleteAt IS NULL")
    boolean existsActiveReminderForTask(@Param("sectionId") String sectionId,
                                       @Param("userId") String userId,
                                       @Param("type") String type);

    /**
     * Vérifie si un rappel existe déjà pour un paiement fournisseur
     */
    @Query("SELECT CASE WHEN COUNT(n) > 0 THEN true ELSE false END " +
           "FROM NotificationMessage n " +
           "WHERE n.section_id = :sectionId " +
           "  AND n.userId = :userId " +
           "  AND n.type = :type " +
           "  AND n.deleteAt IS NULL")
    boolean existsActiveReminderForSupplierPayment(@Param("sectionId") String sectionId,
                                                  @Param("userId") String userId,
                                                  @Param("type") String type);
    /**
     * Counts across all users of the structure, with no user filter. A message counts only when it
     * is neither seen nor opened.
     */
    @Query("SELECT COUNT(nm) FROM NotificationMessage nm WHERE nm.structureId = :structureId AND nm.see = false AND nm.opened = false AND nm.deleteAt IS NULL")
    long countAllAvailableNotificationWithUserId(@Param("structureId") String structureId);
    
    /**
     * Compte les notifications non lues et non ouvertes (see = false, opened = false) groupées par userId
     */
    @Query("SELECT nm.userId AS userId, COUNT(nm) AS notificationCount " +
           "FROM NotificationMessage nm " +
           "WHERE nm.structureId = :structureId " +
           "AND nm.see = false " +
           "AND nm.opened = false " +
           "AND nm.deleteAt IS NULL " +
           "GROUP BY nm.userId")
    List<NotificationCountByUserProjection> countAvailableNotificationsByUserId(@Param("structureId") String structureId);
    
    
    /**
     * Projection pour le groupBy des notifications par userId
     */
    interface NotificationCountByUserProjection {
        /**
         * Filled from the query alias userId, matched by name.
         */
        String getUserId();
        /**
         * Filled from the alias notificationCount. COUNT yields a Long, hence the boxed type.
         */
        Long getNotificationCount();
    }

    /**
     * Trouver les messages entre deux dates pour une structure donnée
     */
    @Query("SELECT n FROM NotificationMessage n " +
           "WHERE n.structureId = :structureId " +
           "AND n.deleteAt IS NULL " +
           "AND n.createAt BETWEEN :startDate AND :endDate")
    Page<NotificationMessage> findAllByCreateDateBetween(@Param("startDate") OffsetDateTime startDate,
                                                         @Param("endDate") OffsetDateTime endDate,
                                                         @Param("structureId") String structureId,
                                                         Pageable pageable);

    /**
     * Vérifie si une notification de ce type existe pour cet utilisateur entre deux dates.
     */
    boolean existsByTypeAndStructureIdAndUserIdAndCreateAtBetweenAndDeleteAtIsNull(
            String type,
            String structureId,
            String userId,
            OffsetDateTime startInclusive,
            OffsetDateTime endInclusive);
}
