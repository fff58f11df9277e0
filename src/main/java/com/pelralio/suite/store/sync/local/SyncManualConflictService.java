/*
 * Writes and updates manual conflict records. Conflicts come either from a server push response or
 * from a problem found locally. Both paths build a fresh unresolved row with a random id and save
 * each row through the repository. Reads pass straight to the two repository queries, and
 * markResolved closes a single row.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"local", "localdev"})
public class SyncManualConflictService {

    private final SyncManualConflictRepository repository;
    // A plain mapper built here and used only to turn the server's row version into a JSON tree
    // for the jsonb column.
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SyncManualConflictService(SyncManualConflictRepository repository) {
        this.repository = repository;
    }

    /**
     * Enregistre les conflits retournés par le serveur après un push.
     */
    public void saveConflicts(UUID structureId, UUID deviceId, List<SyncPushResponse.ConflictItem> conflicts) {
        // A null or empty list writes nothing.
        if (conflicts == null || conflicts.isEmpty()) {
            return;
        }
        // Taken once, so every conflict from one push shares the same createdAt.
        OffsetDateTime now = OffsetDateTime.now();
        for (SyncPushResponse.ConflictItem item : conflicts) {
            SyncManualConflict conflict = new SyncManualConflict();
            conflict.setId(UUID.randomUUID());
            conflict.setStructureId(structureId);
            conflict.setDeviceId(deviceId);
            conflict.setTableName(item.getTableName());
            conflict.setRowId(item.getId());
            // The reason serves as both code and message; when it is null the code becomes
            // UNKNOWN, because the column is not nullable, while the message stays null.
            conflict.setErrorCode(item.getReason() != null ? item.getReason() : "UNKNOWN");
            conflict.setErrorMessage(item.getReason());
            if (item.getServerVersion() != null) {
                conflict.setServerRowData(objectMapper.valueToTree(item.getServerVersion()));
            }
            conflict.setResolved(false);
            conflict.setCreatedAt(now);
            repository.save(conflict);
        }
    }

    /**
     * Enregistre un problème détecté localement.
     */
    public void saveLocalIssue(UUID structureId, UUID deviceId, String tableName, String rowId,
                               String errorCode, String errorMessage) {
        OffsetDateTime now = OffsetDateTime.now();
        SyncManualConflict conflict = new SyncManualConflict();
        conflict.setId(UUID.randomUUID());
        conflict.setStructureId(structureId);
        conflict.setDeviceId(deviceId);
        conflict.setTableName(tableName);
        conflict.setRowId(rowId);
        // Local issues default to the code LOCAL_ISSUE and never carry server row data.
        conflict.setErrorCode(errorCode != null ? errorCode : "LOCAL_ISSUE");
        conflict.setErrorMessage(errorMessage);
        conflict.setResolved(false);
        conflict.setCreatedAt(now);
        repository.save(conflict);
    }

    public List<SyncManualConflict> listUnresolved(UUID structureId, UUID deviceId) {
        return repository.findByStructureIdAndDeviceIdAndResolvedFalseOrderByCreatedAtAsc(structureId, deviceId);
    }

    public List<SyncManualConflict> listAll(UUID structureId, UUID deviceId) {
        return repository.findByStructureIdAndDeviceIdOrderByCreatedAtDesc(structureId, deviceId);
    }

    public void markResolved(UUID conflictId) {
        // An unknown id is ignored; calling this again on a resolved row moves resolvedAt to the
        // new time.
        repository.findById(conflictId).ifPresent(c -> {
            c.setResolved(true);
            c.setResolvedAt(OffsetDateTime.now());
            repository.save(c);
        });
    }
}
