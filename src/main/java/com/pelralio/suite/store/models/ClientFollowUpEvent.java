/*
 * Records one follow-up event for a client within a structure as a JPA entity on
 * client_follow_up_event. Its two indexes pair structure_id and client_id with create_at for
 * time-ordered lookups. The only callback, onCreate, fills missing values before insert, and
 * nothing here changes updateAt on later updates.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.ClientFollowUpType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "client_follow_up_event", indexes = {
        @Index(name = "idx_client_follow_up_event_structure_at", columnList = "structure_id, create_at"),
        @Index(name = "idx_client_follow_up_event_client", columnList = "client_id, create_at")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientFollowUpEvent {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "client_id", nullable = false)
    private String clientId;

    @Enumerated(EnumType.STRING)
    @Column(name = "follow_up_type", length = 32)
    private ClientFollowUpType followUpType;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // isBlank also replaces whitespace-only ids, unlike the isEmpty check on Category.
        if (this.id == null || this.id.isBlank()) {
            this.id = UUID.randomUUID().toString();
        }
        // A caller-supplied createAt is kept, regardless of any migration import state.
        if (this.createAt == null) {
            this.createAt = OffsetDateTime.now();
        }
        // Runs after createAt is settled, so a new event without an updateAt gets the same instant
        // in both columns.
        if (this.updateAt == null) {
            this.updateAt = this.createAt;
        }
    }
}
