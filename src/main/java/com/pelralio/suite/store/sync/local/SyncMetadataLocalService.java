package com.pelralio.suite.store.sync.local;

import java.util.UUID;

/**
 * Holds the per-structure sync_metadata state in local offline mode: the device id and the last
 * pulled suite_data_version.
 */
public interface SyncMetadataLocalService {

    /**
     * Récupère ou crée le sync_metadata pour cette structure en mode offline local.
     * Génère un device_id local si nécessaire.
     * 
     * @param structureId L'ID de la structure
     * @return Le device_id (UUID)
     */
    UUID getOrCreateDeviceId(UUID structureId);

    /**
     * Récupère le dernier suite_data_version pulled pour cette structure en mode local.
     * 
     * @param deviceId Le device_id (UUID)
     * @param structureId L'ID de la structure
     * @return Le dernier suite_data_version pulled (0 si jamais sync)
     */
    long getLastPulledVersion(UUID deviceId, UUID structureId);

    /**
     * Met à jour le dernier suite_data_version pulled pour cette structure en mode local.
     * 
     * @param deviceId Le device_id (UUID)
     * @param structureId L'ID de la structure
     * @param suiteDataVersion Le nouveau suite_data_version
     */
    void updateLastPulledVersion(UUID deviceId, UUID structureId, long suiteDataVersion);

    /**
     * Réinitialise le dernier suite_data_version pulled à 0 pour forcer un pull complet.
     * 
     * @param structureId L'ID de la structure
     */
    void resetLastPulledVersion(UUID structureId);
}
