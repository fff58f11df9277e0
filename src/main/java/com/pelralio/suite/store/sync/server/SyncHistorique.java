/*
 * Holds one summary row per structure, keyed by the structure id itself, which
 * SyncHistoriqueService overwrites after each successful push or pull. Pull and push times are
 * kept apart, but total changes and last version hold whatever the latest operation wrote.
 */
package com.pelralio.suite.store.sync.server;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 同步历史 PO (Sync History)
 * 记录每个 Structure 的最后同步时间和统计信息
 */
@Entity
@Table(name = "sync_historique")
@Getter
@Setter
@NoArgsConstructor
public class SyncHistorique {

    // 主键，使用 structureId
    @Id
    @Column(name = "structure_id", nullable = false)
    private UUID structureId;

    // 最后成功拉取时间
    @Column(name = "last_success_pull_at")
    private OffsetDateTime lastSuccessPullAt;
    // 最后成功推送时间
    @Column(name = "last_success_push_at")
    private OffsetDateTime lastSuccessPushAt;

    // 总变更记录数
    @Column(name = "total_changes")
    private Long totalChanges;

    // 最后版本号
    @Column(name = "last_version")
    private Long lastVersion;

    /**
     * Required. The service sets it to the same UTC instant as the push or pull time on every
     * save.
     */
    @Column(name = "updated_at", nullable = false)
    private OffsetDateTime updatedAt;

}
