/*
 * Maps one row of client_follow_up_recommendation, which holds the follow-up advice computed for a
 * client within a structure, along with the message timestamps and analysis time it rests on.
 * Lifecycle hooks fill the id and timestamps before insert and refresh updateAt on each update, so
 * callers need only set clientId, structureId and the analysis fields.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.FollowUpPriority;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * IA : derniere recommandation de relance pour une conversation (client + structure).
 */
@Entity
@Table(name = "client_follow_up_recommendation")
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class ClientFollowUpRecommendation {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "client_id", nullable = false, length = 36)
    private String clientId;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    /**
     * Defaults to false only for objects built with the no-args constructor; the all-args
     * constructor takes whatever is passed, null included.
     */
    @Column(name = "should_follow_up", nullable = false)
    private Boolean shouldFollowUp = false;

    @Enumerated(EnumType.STRING)
    @Column(name = "priority", length = 10)
    private FollowUpPriority priority;

    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    @Column(name = "suggested_message", columnDefinition = "TEXT")
    private String suggestedMessage;

    @Column(name = "last_inbound_at")
    private OffsetDateTime lastInboundAt;

    @Column(name = "last_outbound_at")
    private OffsetDateTime lastOutboundAt;

    @Column(name = "requires_template", nullable = false)
    private Boolean requiresTemplate = false;

    @Column(name = "analyzed_at")
    private OffsetDateTime analyzedAt;

    @Column(name = "source_message_count")
    private Integer sourceMessageCount;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    /**
     * Read-only view of the client: the join column is neither inserted nor updated through this
     * field, so the link is written only through clientId. Eager fetch loads the Client whenever
     * this row is loaded.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "client_id", insertable = false, updatable = false)
    private Client client;

    @PrePersist
    protected void onCreate() {
        // A blank id counts as missing, so an empty or whitespace-only id also gets a fresh random
        // UUID string, whose 36 characters fit the column length.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (analyzedAt == null) {
            analyzedAt = OffsetDateTime.now();
        }
        // Copies analyzedAt instead of calling now() again, so a new row starts with identical
        // analysis and update times.
        if (updateAt == null) {
            updateAt = analyzedAt;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Overwrites any updateAt the caller set, so each update stamps the current time.
        updateAt = OffsetDateTime.now();
    }
}
