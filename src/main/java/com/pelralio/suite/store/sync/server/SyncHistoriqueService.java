/*
 * Records the outcome of a successful push or pull. Each call loads or creates the structure's
 * SyncHistorique row, overwrites its time, change count and version, and saves it. A push also
 * inserts one SyncConflictLog per conflict item. Each method runs in its own transaction, so a
 * runtime exception while inserting conflicts also undoes that call's history update.
 */
package com.pelralio.suite.store.sync.server;

import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 记录推送/拉取成功后的同步历史与冲突日志。
 */
@Service
@Profile({"dev", "prod", "migration"})
public class SyncHistoriqueService {

    private final SyncHistoriqueRepository historiqueRepository;
    private final SyncConflictLogRepository conflictLogRepository;

    public SyncHistoriqueService(SyncHistoriqueRepository historiqueRepository,
                                 SyncConflictLogRepository conflictLogRepository) {
        this.historiqueRepository = historiqueRepository;
        this.conflictLogRepository = conflictLogRepository;
    }

    /**
     * 推送成功（含部分冲突）后更新 {@link SyncHistorique} 并写入冲突行。
     */
    @Transactional
    public void recordPushSuccess(
            UUID structureId,
            UUID deviceId,
            int appliedCount,
            long latestVersion,
            List<SyncPushResponse.ConflictItem> conflicts) {
        // A null structure id records nothing, neither history nor conflicts.
        if (structureId == null) {
            return;
        }
        // One UTC instant is shared by the history row and every conflict row from this call.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // Reuses the existing row or starts an empty one. Setting the id below makes a new row
        // insert under this structure.
        SyncHistorique row = historiqueRepository.findById(structureId).orElseGet(SyncHistorique::new);
        row.setStructureId(structureId);
        row.setLastSuccessPushAt(now);
        // Overwrites rather than adds: after pushes of 5 then 3 changes, totalChanges is 3, and a
        // later pull replaces it again with the pull's count.
        row.setTotalChanges((long) appliedCount);
        row.setLastVersion(latestVersion);
        row.setUpdatedAt(now);
        historiqueRepository.save(row);

        // A null or empty list writes no log rows. Otherwise each item becomes its own row,
        // carrying the item's table, row id and reason.
        if (conflicts != null && !conflicts.isEmpty()) {
            for (SyncPushResponse.ConflictItem c : conflicts) {
                SyncConflictLog log = new SyncConflictLog();
                log.setStructureId(structureId);
                log.setDeviceId(deviceId);
                log.setTableName(c.getTableName());
                log.setRowId(c.getId());
                log.setErrorCode(c.getReason());
                log.setCreatedAt(now);
                conflictLogRepository.save(log);
            }
        }
    }

    /**
     * 拉取成功后更新 {@link SyncHistorique}。
     */
    @Transactional
    public void recordPullSuccess(UUID structureId, int totalChanges, long latestVersion) {
        if (structureId == null) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // Same upsert as for a push.
        SyncHistorique row = historiqueRepository.findById(structureId).orElseGet(SyncHistorique::new);
        row.setStructureId(structureId);
        // Only the pull time is set here, so lastSuccessPushAt keeps its previous value.
        row.setLastSuccessPullAt(now);
        row.setTotalChanges((long) totalChanges);
        row.setLastVersion(latestVersion);
        row.setUpdatedAt(now);
        historiqueRepository.save(row);
    }
}
