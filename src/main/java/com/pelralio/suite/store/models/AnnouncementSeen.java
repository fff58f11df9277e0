/*
 * Records that a user has seen an announcement, and the unique constraint allows only one row per
 * announcement and user pair. There are no lifecycle callbacks or id generator, so the caller must
 * set the id and seenAt before saving.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Traçabilité des annonces vues par un utilisateur.
 */
@Getter
@NoArgsConstructor
@Entity
@Table(name = "announcement_seen",
        uniqueConstraints = @UniqueConstraint(columnNames = {"announcement_id", "user_id"}))
public class AnnouncementSeen {

    @Id
    @Column(length = 64)
    @Setter
    private String id;

    @Column(name = "announcement_id", nullable = false, length = 64)
    @Setter
    private String announcementId;

    @Column(name = "user_id", nullable = false, length = 64)
    @Setter
    private String userId;

    @Column(name = "seen_at", nullable = false)
    @Setter
    private OffsetDateTime seenAt;
}
