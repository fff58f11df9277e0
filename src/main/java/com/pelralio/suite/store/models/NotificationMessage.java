/*
 * Maps an in-app notification for one user of a structure onto notification_message, with its
 * texts, a route, the id of the object it concerns, and seen, opened and reminder flags. onCreate
 * fills the id, the three flags and the version, and onUpdate refreshes updateAt; both leave the
 * timestamps to the caller while MigrationImportContext is active. JsonIgnoreProperties drops the
 * hibernateLazyInitializer and handler properties carried by Hibernate proxies, so Jackson can
 * serialize a proxied instance.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Notification in-app destinée à un utilisateur d'une structure (rappels de tâche, alertes de
 * stock, messages admin…).
 */
@Entity
@Table(name = "notification_message")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class NotificationMessage implements Syncable<String> {

    // No length or generation annotation: the id is either preset by the caller or a UUID created
    // in onCreate.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    /** Destinataire (UserAccount). */
    @Column(name = "user_id")
    private String userId;

    @Column(name = "sender_id")
    private String senderId;

    @Column(name = "type")
    private String type;

    @Column(name = "label")
    private String label;

    @Column(name = "title", columnDefinition = "TEXT")
    private String title;

    @Column(name = "subtitle", columnDefinition = "TEXT")
    private String subtitle;

    @Column(name = "content", columnDefinition = "TEXT")
    private String content;

    /** Route de l'application ouverte au clic. */
    @Column(name = "route")
    private String route;

    /** Identifiant de l'objet concerné (tâche, paiement fournisseur…). */
    @Column(name = "section_id")
    private String section_id;

    // Boolean objects, so the value can be null between construction and insert; onCreate turns a
    // null into false.
    @Column(name = "see")
    private Boolean see;

    @Column(name = "opened")
    private Boolean opened;

    @Column(name = "user_reminder_send")
    private Boolean userReminderSend;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Unlike the entities that test isBlank, this check replaces only a null or empty id; an
        // id made of spaces is kept as is.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Les compteurs « non lues » filtrent sur see = false et opened = false.
        if (see == null) see = false;
        if (opened == null) opened = false;
        // userReminderSend starts false, so a new notification is marked as not yet reminded.
        if (userReminderSend == null) userReminderSend = false;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
