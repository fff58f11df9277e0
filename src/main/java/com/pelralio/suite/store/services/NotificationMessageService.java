/*
 * Declares the operations on notification messages: create, update, delete and lookup by id, bulk
 * status changes and counts per structure, and filtered queries. Every query returns a Spring Data
 * page driven by the caller's Pageable and is restricted to one structure.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.NotificationMessage;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface NotificationMessageService {
    /**
     * Both bulk updates take only a structure id, so they act on all of that structure's
     * notifications at once rather than on chosen messages.
     */
    void makeNotificationsAsSee(String structureId);
    void makeNotificationsAsOpenned(String structureId);
    NotificationMessage createNotificationMessage(NotificationMessage notificationMessage);
    NotificationMessage updateNotificationMessage(NotificationMessage notificationMessage);
    void deleteNotificationMessage(String id);
    Optional<NotificationMessage> getNotificationMessageById(String id);
    Page<NotificationMessage> findAllNotificationMessages(String structureId, Pageable pageable);
    Page<NotificationMessage> findAllNotificationMessageBySee(Boolean see, String structureId, Pageable pageable);
    Page<NotificationMessage> findAllNotificationMessageBySenderId(String senderId, String structureId, Pageable pageable);
    Page<NotificationMessage> findAllNotificationMessageByType(String type,String structureId, Pageable pageable);
    Page<NotificationMessage> findAllNotificationMessageByUserId(String userId, String structureId, Pageable pageable);
    Page<NotificationMessage> findAllNotificationMessagesByCreateDateBetween(
            OffsetDateTime createDateStart,
            OffsetDateTime createDateEnd,
            String structureId,
            Pageable pageable
    );
    long countAllAvailableNotificationWithStructureId(String structureId);
    /**
     * Returns rows as generic maps rather than a typed result, so callers read the values by key.
     */
    List<Map<String, Object>> countAvailableNotificationsByUserId(String structureId);
}
