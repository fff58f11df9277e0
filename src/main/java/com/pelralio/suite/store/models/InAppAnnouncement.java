/*
 * JPA entity for an announcement shown inside the app, with a title, a text body, an optional
 * media attachment and a closing action label. A scope and an optional app key, an active flag and
 * optional start, end and publish times sit alongside create, update and delete timestamps. The
 * class has no id generator or lifecycle hook, so the caller must set id, createAt and updateAt
 * before persisting, because these columns are declared non-null.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "in_app_announcement")
public class InAppAnnouncement {

    @Id
    @Column(length = 64)
    private String id;

    @Column(nullable = false, length = 180)
    private String title;

    @Column(nullable = false, columnDefinition = "TEXT")
    private String description;

    /**
     * Defaults to NONE, so a new announcement without media still satisfies the non-null column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "media_type", nullable = false, length = 16)
    private AnnouncementMediaType mediaType = AnnouncementMediaType.NONE;

    /**
     * These four file columns, like youtubeId, are nullable, and nothing in this class checks them
     * against mediaType.
     */
    @Column(name = "file_name", length = 255)
    private String fileName;

    @Column(name = "mime_type", length = 120)
    private String mimeType;

    @Column(name = "size_bytes")
    private Long sizeBytes;

    @Column(name = "storage_name", length = 255)
    private String storageName;

    @Column(name = "youtube_id", length = 16)
    private String youtubeId;

    /**
     * A new instance gets the label "Fermer" unless the caller replaces it.
     */
    @Column(name = "action_label", nullable = false, length = 80)
    private String actionLabel = "Fermer";

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private AnnouncementScope scope = AnnouncementScope.GLOBAL;

    /**
     * appKey is optional in the schema, and nothing here ties it to the scope value.
     */
    @Column(name = "app_key", length = 64)
    private String appKey;

    /**
     * As a primitive boolean, this field starts false, so a new announcement is inactive until it
     * is set.
     */
    @Column(nullable = false)
    private boolean active;

    @Column(name = "published_at")
    private OffsetDateTime publishedAt;

    @Column(name = "starts_at")
    private OffsetDateTime startsAt;

    @Column(name = "ends_at")
    private OffsetDateTime endsAt;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;
}
