/*
 * JPA entity for the crm_campaign table, holding one outbound campaign: its audience (a segment,
 * explicit peers and imported contacts stored as JSON text), the template and header media,
 * schedule settings, status and audit times. Before insert, onCreate fills in the id, timestamps,
 * version and defaults, and before each update onUpdate refreshes updateAt. The no-arg constructor
 * keeps the field defaults, but the all-args constructor can set them to null, and only onCreate
 * restores them.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Campagne sortante / message programmé.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_campaign")
public class CrmCampaign {

    /**
     * Holds a 36-character UUID string, which onCreate generates when the caller leaves it unset.
     */
    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "structure_id", length = 36, nullable = false)
    private String structureId;

    @Column(nullable = false, length = 180)
    private String name;

    @Column(name = "meta_template_id", length = 36)
    private String metaTemplateId;

    @Column(name = "template_name", length = 512)
    private String templateName;

    @Column(name = "template_language", length = 16)
    private String templateLanguage;

    @Column(name = "segment_id", length = 36)
    private String segmentId;

    @Column(name = "explicit_peers_json", columnDefinition = "TEXT")
    private String explicitPeersJson;

    @Column(name = "variable_bindings_json", columnDefinition = "TEXT")
    private String variableBindingsJson;

    /**
     * Instantané des lignes importées (JSON).
     */
    @Column(name = "imported_contacts_json", columnDefinition = "TEXT")
    private String importedContactsJson;

    /**
     * Chemin du média d’en-tête.
     */
    @Column(name = "header_media_path", length = 500)
    private String headerMediaPath;

    @Column(name = "header_media_file_name", length = 255)
    private String headerMediaFileName;

    @Column(name = "header_media_mime", length = 127)
    private String headerMediaMime;

    /**
     * Starts as "IMMEDIATE", and onCreate sets it back to that if it is null or blank at insert
     * time.
     */
    @Column(name = "schedule_kind", nullable = false, length = 20)
    private String scheduleKind = "IMMEDIATE";

    @Column(name = "time_zone", nullable = false, length = 64)
    private String timeZone = "Africa/Douala";

    @Column(name = "run_at")
    private OffsetDateTime runAt;

    @Column(length = 20)
    private String frequency;

    /**
     * Checked only on insert, where values below 1 are raised to 1, so an update can still store
     * null or 0.
     */
    @Column(name = "interval_count")
    private Integer intervalCount = 1;

    @Column(name = "days_of_week", length = 32)
    private String daysOfWeek;

    @Column(name = "day_of_month")
    private Integer dayOfMonth;

    @Column(name = "recurrence_start")
    private OffsetDateTime recurrenceStart;

    @Column(name = "recurrence_end")
    private OffsetDateTime recurrenceEnd;

    @Column(name = "max_occurrences")
    private Integer maxOccurrences;

    @Column(nullable = false, length = 20)
    private String status = "DRAFT";

    @Column(name = "reject_reason", columnDefinition = "TEXT")
    private String rejectReason;

    @Column(name = "next_run_at")
    private OffsetDateTime nextRunAt;

    @Column(name = "remote_accepted_at")
    private OffsetDateTime remoteAcceptedAt;

    @Column(name = "created_by", length = 36)
    private String createdBy;

    /**
     * Keeps a value set before insert; otherwise it takes the insert time.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Starts as 0 on insert when unset; no code here increments it.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        // A blank id is replaced as well as a null one, so "" never reaches the primary key.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // One timestamp is used for both fields, so a new row starts with createAt equal to
        // updateAt unless createAt was preset.
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) {
            createAt = now;
        }
        // Always overwritten, even if the caller set it.
        updateAt = now;
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
        if (status == null || status.isBlank()) {
            status = "DRAFT";
        }
        if (scheduleKind == null || scheduleKind.isBlank()) {
            scheduleKind = "IMMEDIATE";
        }
        if (timeZone == null || timeZone.isBlank()) {
            timeZone = "Africa/Douala";
        }
        // For example, 0 or -3 becomes 1, while 2 is kept.
        if (intervalCount == null || intervalCount < 1) {
            intervalCount = 1;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only this field changes on update; defaults are not applied again.
        updateAt = OffsetDateTime.now();
    }
}
