/*
 * JPA entity recording one date change per row, with the old and new date, the record's reference,
 * structure, user and source. Its lifecycle callbacks fill in the id and timestamps before insert
 * and refresh updateAt on each update.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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

@Entity
@Table(name = "facture_backdate_audit")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class FactureBackdateAudit {

    @Id
    private String id;

    @Column(name = "facture_id", nullable = false)
    private String factureId;

    @Column(name = "facture_reference")
    private String factureReference;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "old_date")
    private OffsetDateTime oldDate;

    @Column(name = "new_date", nullable = false)
    private OffsetDateTime newDate;

    @Column(name = "source")
    private String source;

    @Column(name = "modified_at", nullable = false)
    private OffsetDateTime modifiedAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // A null or empty id gets a random UUID string before insert; an id set by the caller is
        // kept.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // The column is non-null, so an unset modifiedAt becomes the insert time.
        if (this.modifiedAt == null) {
            this.modifiedAt = OffsetDateTime.now();
        }
        // updateAt starts equal to modifiedAt, even when the caller supplied an older modifiedAt.
        if (this.updateAt == null) {
            this.updateAt = this.modifiedAt;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Overwritten on every update, whatever value was set.
        this.updateAt = OffsetDateTime.now();
    }
}
