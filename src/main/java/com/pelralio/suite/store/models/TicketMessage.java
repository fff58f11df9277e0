/*
 * Maps a ticket_message row holding a ticket message body, its optional admin author and an
 * internal-note flag, with lifecycle callbacks stamping the id and dates.
 */
package com.pelralio.suite.store.models;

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
 * Message d'un ticket SAV ; une note interne n'est visible que des agents.
 */
@Entity
@Table(name = "ticket_message")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TicketMessage {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "ticket_id", nullable = false, length = 36)
    private String ticketId;

    @Column(name = "author_admin_id", length = 36)
    private String authorAdminId;

    @Column(name = "body", nullable = false, columnDefinition = "TEXT")
    private String body;

    /**
     * Primitive boolean, so a new message is not internal unless set, and the value is never null.
     */
    @Column(name = "internal_note", nullable = false)
    private boolean internalNote;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // Outside an import both dates are replaced by now; during an import the caller's values
        // stay and must be non-null for these columns.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // A null or blank id, e.g. "  ", gets a random UUID string.
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
