/*
 * Gives standard Spring Data JPA storage for reminder notifications keyed by a String id, with no
 * extra queries.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ReminderNotification;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReminderNotificationRepository extends JpaRepository<ReminderNotification, String> {
}
