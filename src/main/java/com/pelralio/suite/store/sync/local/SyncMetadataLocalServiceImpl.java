/*
 * Keeps the per-structure sync_metadata row of the local install through native SQL: the device
 * id, created on first request, and the last suite_data_version pulled. Lookups compare structure
 * and device ids as text and bind them as strings. Writes run in a transaction and are flushed at
 * once. The bean is created only after the bean named localSyncMigration.
 */
package com.pelralio.suite.store.sync.local;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"local", "localdev"})
@Slf4j
@DependsOn("localSyncMigration")
public class SyncMetadataLocalServiceImpl implements SyncMetadataLocalService {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional
    public UUID getOrCreateDeviceId(UUID structureId) {
        // Vérifier si sync_metadata existe déjà pour cette structure
        String checkSql = "SELECT device_id FROM sync_metadata WHERE structure_id::text = ?1 LIMIT 1";
        // Only the first matching row is used; if a structure had several, whichever row the
        // database returns first supplies the device id.
        List<?> results = entityManager.createNativeQuery(checkSql)
                .setParameter(1, structureId.toString())
                .getResultList();

        if (!results.isEmpty()) {
            Object deviceIdObj = results.get(0);
            return UUID.fromString(deviceIdObj.toString());
        }

        // Créer un nouveau device_id local et un seul sync_metadata
        UUID newDeviceId = UUID.randomUUID();
        UUID rowId = UUID.randomUUID();

        String createSql = "INSERT INTO sync_metadata (id, device_id, structure_id, last_suite_data_version_pulled, create_at, update_at) "
                + "VALUES (?1, ?2, ?3, 0, now(), now())";
        try {
            // The new row starts with last_suite_data_version_pulled at 0, so the first pull for
            // this device starts from version 0.
            entityManager.createNativeQuery(createSql)
                    .setParameter(1, rowId.toString())
                    .setParameter(2, newDeviceId.toString())
                    .setParameter(3, structureId)
                    .executeUpdate();
        } catch (Exception e) {
            // Insertion concurrente : relire la ligne existante
            List<?> again = entityManager.createNativeQuery(checkSql)
                    .setParameter(1, structureId.toString())
                    .getResultList();
            // When the reread still finds nothing, the insert failed for another reason, so the
            // original exception is rethrown.
            if (!again.isEmpty()) {
                return UUID.fromString(again.get(0).toString());
            }
            throw e;
        }

        entityManager.flush(); // Flush pour s'assurer que l'insertion est effectuée
        return newDeviceId;
    }

    @Override
    public long getLastPulledVersion(UUID deviceId, UUID structureId) {
        String sql = "SELECT last_suite_data_version_pulled FROM sync_metadata WHERE device_id::text = ?1 AND structure_id::text = ?2 LIMIT 1";
        List<?> results = entityManager.createNativeQuery(sql)
                .setParameter(1, deviceId.toString())
                .setParameter(2, structureId.toString())
                .getResultList();

        // No row, or a null column, yields 0. A numeric result is widened to long and any other
        // type is parsed from its text; for example, 42 read as a Number gives 42L.
        if (!results.isEmpty() && results.get(0) != null) {
            Object v = results.get(0);
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
        }
        return 0;
    }

    @Override
    @Transactional
    public void updateLastPulledVersion(UUID deviceId, UUID structureId, long suiteDataVersion) {
        String sql = "UPDATE sync_metadata SET last_suite_data_version_pulled = ?1, update_at = now() "
                + "WHERE device_id::text = ?2 AND structure_id::text = ?3";
        // Updates only the row for this device and structure; if none exists, nothing is written
        // and no error is raised.
        entityManager.createNativeQuery(sql)
                .setParameter(1, suiteDataVersion)
                .setParameter(2, deviceId.toString())
                .setParameter(3, structureId.toString())
                .executeUpdate();
        entityManager.flush();
    }

    @Override
    @Transactional
    public void resetLastPulledVersion(UUID structureId) {
        String sql = "UPDATE sync_metadata SET last_suite_data_version_pulled = 0, update_at = now() WHERE structure_id::text = ?1";
        // Resets every row of the structure whatever its device, so the next pull of each device
        // starts again from version 0.
        entityManager.createNativeQuery(sql)
                .setParameter(1, structureId.toString())
                .executeUpdate();
        entityManager.flush();
    }
}
