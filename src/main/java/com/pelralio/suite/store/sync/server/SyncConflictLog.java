/*
 * Maps one row of sync_conflict_log for each conflict item reported by a push.
 * SyncHistoriqueService fills it and saves it, and SyncConflictLogRepository counts these rows per
 * structure since a given time.
 */
package com.pelralio.suite.store.sync.server;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 冲突日志 PO (Conflict Log)
 * 记录同步冲突的详细信息
 */
@Entity
@Table(name = "sync_conflict_log")
@Getter
@Setter
@NoArgsConstructor
public class SyncConflictLog {

    /**
     * Assigned by the database identity column on insert, so it stays null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required. The service returns before writing any log row when the structure id is null, and
     * the repository's counts are grouped by this column.
     */
    @Column(name = "structure_id", nullable = false)
    private UUID structureId;

    @Column(name = "device_id")
    private UUID deviceId;

    @Column(name = "table_name")
    private String tableName;

    @Column(name = "row_id")
    private String rowId;

    // 冲突原因代码
    @Column(name = "error_code", columnDefinition = "TEXT")
    private String errorCode;

    /**
     * Set to the same UTC instant as the history row's push time, and compared against the
     * repository's since bound.
     */
    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;
}
