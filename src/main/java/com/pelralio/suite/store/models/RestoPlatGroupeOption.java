/*
 * Maps one row of resto_plat_groupe_option, linking a plat to a groupe d'option by their string
 * ids, with an order and a soft-delete timestamp. JPA calls onCreate before insert and onUpdate
 * before each update. Both skip setting timestamps while MigrationImportContext is active, so
 * imported rows keep the times they arrive with.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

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
 * Rattachement N,N d'un plat à un groupe d'options.
 */
@Entity
@Table(name = "resto_plat_groupe_option")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestoPlatGroupeOption implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "plat_id")
    private String platId;

    @Column(name = "groupe_option_id")
    private String groupeOptionId;

    /** Ordre du groupe dans le plat */
    @Column(name = "ordre")
    private int ordre;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Runs before insert. A null or empty id gets a random UUID string, while an id set by the
     * caller is kept. Null id columns are replaced by empty strings, so none of them is stored as
     * null.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (platId == null) platId = "";
        if (groupeOptionId == null) groupeOptionId = "";
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt is refreshed here, so createAt keeps the value written at insert.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
