/*
 * Maps an admin-portal support ticket onto support_ticket. It holds references to the structure,
 * subscription, admins and reporting user as plain string ids, along with a subject and
 * description, six enum classifications stored by name, contact and environment details, milestone
 * times and a satisfaction rating. onCreate fills a missing id and sets createAt and updateAt
 * unless MigrationImportContext is active, and onUpdate refreshes updateAt under the same
 * condition. No other field gets a default, so ticketNumber, status and the milestone times come
 * from the caller.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketInterventionType;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketSource;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.models.enums.TicketSubcategory;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * Ticket SAV du portail admin, rattaché à une structure (et à son abonnement). Pas de
 * suite_data_version : la table n'est pas synchronisée.
 */
@Entity
@Table(name = "support_ticket")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SupportTicket {

    @Id
    @Column(length = 36)
    private String id;

    /** Numéro lisible, ex. TKT-2025-00042. */
    @Column(name = "ticket_number", unique = true, length = 32)
    private String ticketNumber;

    @Column(name = "structure_id", length = 36)
    private String structureId;

    @Column(name = "abonnement_id", length = 36)
    private String abonnementId;

    @Column(name = "subject", nullable = false)
    private String subject;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Every enum column here uses EnumType.STRING, so the stored value is the constant's name and
     * must fit the column length, for example 48 characters for category.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "category", length = 48)
    private TicketCategory category;

    @Enumerated(EnumType.STRING)
    @Column(name = "subcategory", length = 48)
    private TicketSubcategory subcategory;

    @Enumerated(EnumType.STRING)
    @Column(name = "priority", length = 24)
    private TicketPriority priority;

    @Enumerated(EnumType.STRING)
    @Column(name = "intervention_type", length = 48)
    private TicketInterventionType interventionType;

    /**
     * The only required enum. onCreate sets no default, so a ticket saved without a status fails
     * the non-null column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 32)
    private TicketStatus status;

    @Enumerated(EnumType.STRING)
    @Column(name = "source", length = 32)
    private TicketSource source;

    @Column(name = "assigned_admin_id", length = 36)
    private String assignedAdminId;

    @Column(name = "created_by_admin_id", length = 36)
    private String createdByAdminId;

    /** Employé (UserAccount) de la structure qui a signalé le problème. */
    @Column(name = "reported_by_user_id", length = 36)
    private String reportedByUserId;

    @Column(name = "contact_name")
    private String contactName;

    @Column(name = "contact_phone")
    private String contactPhone;

    @Column(name = "contact_email")
    private String contactEmail;

    @Column(name = "city")
    private String city;

    @Column(name = "software_version")
    private String softwareVersion;

    @Column(name = "workstation")
    private String workstation;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "screenshot_url", columnDefinition = "TEXT")
    private String screenshotUrl;

    @Column(name = "problem_occurred_at")
    private OffsetDateTime problemOccurredAt;

    /**
     * firstResponseAt, resolvedAt and closedAt are nullable and never set by the hooks; each stays
     * null until the caller records that step.
     */
    @Column(name = "first_response_at")
    private OffsetDateTime firstResponseAt;

    @Column(name = "resolved_at")
    private OffsetDateTime resolvedAt;

    @Column(name = "closed_at")
    private OffsetDateTime closedAt;

    /**
     * An Integer with no range check in this entity; it is null when no rating is given.
     */
    @Column(name = "satisfaction_rating")
    private Integer satisfactionRating;

    @Column(name = "satisfaction_comment", columnDefinition = "TEXT")
    private String satisfactionComment;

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
        // The id is filled outside the import check, so it is generated even while
        // MigrationImportContext is active.
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
