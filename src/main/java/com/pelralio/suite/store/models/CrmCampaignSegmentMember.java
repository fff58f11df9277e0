/*
 * JPA entity for one explicit member of a segment, identified by a peerType and peerId pair within
 * a structure. It has no update callback and no updateAt. onCreate runs before insert: it sets a
 * random UUID when the id is null or blank, a createAt when none is given, and 0 for a null
 * suiteDataVersion.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Membre explicite d'un segment STATIC (un contact par type et identifiant).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_campaign_segment_member")
public class CrmCampaignSegmentMember {

    @Id
    @Column(length = 36)
    private String id;

    /**
     * segmentId is a plain string column, not a JPA relation, so no cascade from the segment
     * reaches members through this mapping.
     */
    @Column(name = "segment_id", nullable = false, length = 36)
    private String segmentId;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    @Column(name = "peer_type", nullable = false, length = 32)
    private String peerType;

    /**
     * peerId allows 64 characters, more than the 36 used for the UUID ids.
     */
    @Column(name = "peer_id", nullable = false, length = 64)
    private String peerId;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // A createAt set by the caller is kept.
        if (createAt == null) createAt = OffsetDateTime.now();
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }
}
