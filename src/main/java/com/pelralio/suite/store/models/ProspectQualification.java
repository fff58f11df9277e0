/*
 * JPA entity mapped to the prospect_qualification table, with Lombok generating accessors and
 * constructors. Persist and update callbacks fill in the id and the timestamps, so callers do not
 * set them.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "prospect_qualification")
public class ProspectQualification {
    @Id
    private String id;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "titre")
    private String titre;

    @Column(name = "color")
    private String color;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * A primitive int, so an unset priority is stored as 0 rather than null.
     */
    @Column(name = "priority")
    private int priority;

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
        // A caller-supplied id is kept; only a null or empty id is replaced by a random UUID
        // string.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Both timestamps are overwritten on every insert, even if the caller set them. The two
        // separate now() calls can differ slightly.
        createAt = OffsetDateTime.now();
        updateAt = OffsetDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
