/*
 * Maps a ticket_status_history row recording one status transition, with both statuses stored by
 * enum name, and stamps its id and creation date before insert; there is no update hook.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Changement de statut d'un ticket SAV ; fromStatus est null pour la ligne de création.
 */
@Entity
@Table(name = "ticket_status_history")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TicketStatusHistory {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "ticket_id", nullable = false, length = 36)
    private String ticketId;

    /**
     * Stored as the enum name, so renaming a TicketStatus constant makes older rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "from_status", length = 32)
    private TicketStatus fromStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "to_status", nullable = false, length = 32)
    private TicketStatus toStatus;

    @Column(name = "changed_by_admin_id", length = 36)
    private String changedByAdminId;

    @Column(name = "comment", columnDefinition = "TEXT")
    private String comment;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @PrePersist
    protected void onCreate() {
        // A normal save always overwrites createAt with now; an import keeps a supplied date, and
        // an import without one still gets now.
        if (!MigrationImportContext.isActive() || createAt == null) createAt = OffsetDateTime.now();
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
    }
}
