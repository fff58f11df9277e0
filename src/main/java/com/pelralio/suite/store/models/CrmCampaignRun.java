/*
 * JPA entity for one scheduled run of a campaign in crm_campaign_run, with its timing, status and
 * per-run delivery counters. The counters are primitive ints in not-null columns, so each one
 * starts at 0 on a new object. onCreate runs before insert: it fills a missing id, keeps a
 * createAt the caller already set, stamps updateAt, and defaults suiteDataVersion and status.
 * onUpdate only refreshes updateAt. Nothing in this class changes the counters, the status or the
 * run times itself.
 */
package com.pelralio.suite.store.models;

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
 * Exécution planifiée d'une campagne (une occurrence), avec ses compteurs d'envoi.
 * occurrence_key est unique (index uk_campaign_run_occurrence, voir CrmWhatsAppSyncReadyMigration).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_campaign_run")
public class CrmCampaignRun {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "campaign_id", nullable = false, length = 36)
    private String campaignId;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    /**
     * Not-null and capped at 80 characters; a duplicate key is rejected by the database's unique
     * index, not by this class.
     */
    @Column(name = "occurrence_key", nullable = false, length = 80)
    private String occurrenceKey;

    /**
     * Required at insert, while startedAt and finishedAt stay null until a caller sets them.
     */
    @Column(name = "scheduled_for", nullable = false)
    private OffsetDateTime scheduledFor;

    @Column(name = "started_at")
    private OffsetDateTime startedAt;

    @Column(name = "finished_at")
    private OffsetDateTime finishedAt;

    /** PENDING, RUNNING, COMPLETED, PARTIAL, FAILED or CANCELLED. */
    @Column(nullable = false, length = 20)
    private String status = "PENDING";

    @Column(name = "late_run", nullable = false)
    private boolean lateRun;

    @Column(nullable = false)
    private int targeted;

    @Column(nullable = false)
    private int accepted;

    @Column(nullable = false)
    private int sent;

    @Column(nullable = false)
    private int delivered;

    @Column(name = "read_count", nullable = false)
    private int readCount;

    @Column(nullable = false)
    private int failed;

    @Column(nullable = false)
    private int skipped;

    @Column(nullable = false)
    private int clicks;

    @Column(nullable = false)
    private int pending;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * Nullable Integer, so onCreate can tell "not set" apart and store 0; updates leave it as is.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        // A createAt the caller set is kept, while updateAt is reset to now on every insert.
        if (createAt == null) createAt = now;
        updateAt = now;
        if (suiteDataVersion == null) suiteDataVersion = 0;
        // Restores PENDING when status was cleared by setStatus or passed as null through the
        // all-args constructor; the field initializer only covers the no-args path.
        if (status == null || status.isBlank()) status = "PENDING";
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
