/*
 * JPA entity for the stored value of one field in one form response. The value is kept in two
 * nullable TEXT columns, valueText and valueJson, and the class sets neither itself. onCreate
 * fills a missing id, keeps a caller-set createAt and stamps updateAt before insert; onUpdate
 * refreshes updateAt. Unlike the response and form entities, it has no suiteDataVersion column.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Valeur d'un champ dans une réponse : au plus une par couple (réponse, champ).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "crm_client_form_answer",
        uniqueConstraints = @UniqueConstraint(name = "uk_response_field", columnNames = {"response_id", "field_id"})
)
public class CrmClientFormAnswer {

    @Id
    @Column(length = 36)
    private String id;

    // Together with fieldId this forms the uk_response_field key, so inserting a second answer for
    // the same response and field fails at the database.
    @Column(name = "response_id", nullable = false, length = 36)
    private String responseId;

    @Column(name = "field_id", nullable = false, length = 36)
    private String fieldId;

    @Column(name = "value_text", columnDefinition = "TEXT")
    private String valueText;

    // Raw TEXT; this class neither parses nor validates the JSON.
    @Column(name = "value_json", columnDefinition = "TEXT")
    private String valueJson;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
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
