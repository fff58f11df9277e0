/*
 * JPA entity for one field of a CRM client form, linked to its form by formId and ordered by
 * sortOrder. Options and validation rules are kept as JSON text in TEXT columns. onCreate gives a
 * random UUID only when id is null or blank, keeps a caller-set createAt and stamps updateAt;
 * onUpdate refreshes updateAt. Unlike the form itself, it has no suiteDataVersion column.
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
 * Champ d'un formulaire CRM client. The id stays null until the first save: callers use that to
 * tell a new field from an existing one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "crm_client_form_field")
public class CrmClientFormField {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "form_id", nullable = false, length = 36)
    private String formId;

    /**
     * Not-null and up to 128 characters, longer than the 36-character ids.
     */
    @Column(name = "field_key", nullable = false, length = 128)
    private String fieldKey;

    @Column(nullable = false, length = 255)
    private String label;

    @Column(name = "help_text", columnDefinition = "TEXT")
    private String helpText;

    /** TEXT, NUMBER, SELECT, ... or a layout type (SECTION, PARAGRAPH, DIVIDER). */
    @Column(name = "type", nullable = false, length = 32)
    private String type;

    /**
     * required, active and includeInSummary are primitives, so they default to false on an object
     * built with the no-args constructor.
     */
    @Column(nullable = false)
    private boolean required;

    /**
     * Stored as raw TEXT, as is validationJson; this class does not parse either.
     */
    @Column(name = "options_json", columnDefinition = "TEXT")
    private String optionsJson;

    @Column(name = "validation_json", columnDefinition = "TEXT")
    private String validationJson;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(nullable = false)
    private boolean active;

    @Column(name = "include_in_summary", nullable = false)
    private boolean includeInSummary;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * Nullable, and neither lifecycle callback sets it.
     */
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A blank id is treated like null here, so a field with an id of spaces also gets a fresh
        // UUID on insert.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        updateAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updateAt = OffsetDateTime.now();
    }
}
