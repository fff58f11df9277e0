/*
 * JPA entity for one row of sync_manual_conflict: a sync problem on one row of a given table that
 * needs a person to handle it, scoped by structure and device. SyncManualConflictService creates
 * these rows and marks them resolved, and the controller lists them.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "sync_manual_conflict")
public class SyncManualConflict {

    @Id
    UUID id;

    @Column(name = "structure_id", nullable = false)
    UUID structureId;

    @Column(name = "device_id", nullable = false)
    UUID deviceId;

    @Column(name = "table_name", nullable = false, columnDefinition = "TEXT")
    String tableName;

    @Column(name = "row_id", nullable = false, columnDefinition = "TEXT")
    String rowId;

    @Column(name = "error_code", nullable = false, columnDefinition = "TEXT")
    String errorCode;

    @Column(name = "error_message", columnDefinition = "TEXT")
    String errorMessage;

    /**
     * Stored as PostgreSQL jsonb through Hibernate's JSON type mapping; left null when no server
     * version of the row is known.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "server_row_data", columnDefinition = "jsonb")
    JsonNode serverRowData;

    /**
     * New rows start unresolved; resolvedAt is set together with this flag.
     */
    @Column(name = "resolved", nullable = false)
    boolean resolved = false;

    @Column(name = "resolved_at")
    OffsetDateTime resolvedAt;

    @Column(name = "created_at", nullable = false)
    OffsetDateTime createdAt;
}
