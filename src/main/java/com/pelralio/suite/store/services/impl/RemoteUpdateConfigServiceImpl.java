/*
 * Repository-backed UpdateConfig service active only under the dev, prod and migration profiles.
 * It creates records, picks the latest auto-update artifact per app, maps download links to IDs,
 * exports recent rows for replica pulls and delegates file resolution to the artifact path
 * service. The makeUpdate, markAsUpdated, uploadAndRegisterVersion and applyReplicaPull operations
 * always throw UnsupportedOperationException.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;
import com.pelralio.suite.store.services.UpdateConfigArtifactPathService;
import com.pelralio.suite.store.services.UpdateConfigDistributionArtifacts;
import com.pelralio.suite.store.services.UpdateConfigService;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"dev", "prod", "migration"})
@Slf4j
public class RemoteUpdateConfigServiceImpl implements UpdateConfigService {

    @Autowired private UpdateConfigRepository updateConfigRepository;
    @Autowired private UpdateConfigArtifactPathService updateConfigArtifactPathService;

    // Caps how many rows exportAllForReplicaPull returns. Zero or a negative value falls back to
    // 10.
    @Value("${app.update.sync-pull.max-rows:10}")
    private int syncPullMaxRows;

    @Override
    public UpdateConfig createUpdateConfig(UpdateConfig updateConfig) {
        if (updateConfig == null) {
            throw new IllegalArgumentException("Le corps de la requete est requis");
        }
        // Null, empty or whitespace-only appPlatform values are rejected before anything is saved.
        if (updateConfig.getAppPlatform() == null || updateConfig.getAppPlatform().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // A caller-supplied ID is kept. Only a null or blank one is replaced by a random UUID.
        if (updateConfig.getId() == null || updateConfig.getId().isBlank()) {
            updateConfig.setId(UUID.randomUUID().toString());
        }
        // Both timestamps share one instant, and deleted is forced to false whatever the caller
        // sent.
        OffsetDateTime now = OffsetDateTime.now();
        updateConfig.setCreateAt(now);
        updateConfig.setUpdateAt(now);
        updateConfig.setDeleted(false);
        return updateConfigRepository.save(updateConfig);
    }

    @Override
    public List<UpdateConfig> findTop2ByIsNewUpdateOrderByCreateAtDesc() {
        // Deduplication keeps the first row per normalised app, so the repository's ordering
        // decides which record wins.
        List<UpdateConfig> retrieved = updateConfigRepository.findLatestByDistinctApp(true);
        // On ne garde que le premier enregistrement rencontré pour chaque app
        Map<String, UpdateConfig> latestByApp = new LinkedHashMap<>();
        // Deduplication runs before the deleted and artifact filters, so if an app's first row is
        // deleted or not an auto-update artifact, that app is dropped rather than replaced by a
        // later row. Names such as "pos " and "POS" collapse into one key.
        for (UpdateConfig updateConfig : retrieved) {
            latestByApp.putIfAbsent(normalizeApp(updateConfig.getApp()), updateConfig);
        }
        List<UpdateConfig> updateConfigList = latestByApp.values().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(UpdateConfigDistributionArtifacts::isAutoUpdateArtifact)
                .collect(Collectors.toCollection(ArrayList::new));
        return updateConfigList;
    }

    @Override
    public Optional<String> resolveUpdateConfigIdByDownloadLink(String downloadLink) {
        // Returns an empty Optional when no record has that download link.
        return updateConfigRepository.findByDownloadLink(downloadLink).map(UpdateConfig::getId);
    }

    @Override
    public List<UpdateConfig> exportAllForReplicaPull() {
        // For example, max-rows=0 or -1 gives 10, and 25 gives 25.
        int limit = syncPullMaxRows > 0 ? syncPullMaxRows : 10;
        // Deleted rows are filtered before the limit, so up to limit non-deleted rows are
        // returned, newest first, in an unmodifiable list.
        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .limit(limit)
                .toList();
    }

    /** Non disponible hors profil local. */
    @Override
    public void applyReplicaPull(List<UpdateConfig> rows) {
        // Always throws under these profiles.
        throw new UnsupportedOperationException("applyReplicaPull() n'est disponible que sur le profil local");
    }

    private static String normalizeApp(String app) {
        // Null or blank app names are grouped under "UNKNOWN". Others are trimmed and upper-cased
        // with the default locale.
        if (app == null || app.isBlank()) return "UNKNOWN";
        return app.trim().toUpperCase();
    }

    @Override
    public Path resolveUpdateFile(String fileName) {
        return updateConfigArtifactPathService.resolveUpdateFile(fileName);
    }

    @Override
    public UpdateConfig makeUpdate() {
        // Always throws under these profiles, as do markAsUpdated and uploadAndRegisterVersion
        // below.
        throw new UnsupportedOperationException("makeUpdate() n'est disponible que sur le profil local");
    }

    @Override
    public UpdateConfig markAsUpdated(UpdateConfig updateConfig) {
        throw new UnsupportedOperationException("markAsUpdated() n'est disponible que sur le profil local");
    }

    @Override
    public CompletableFuture<UpdateConfig> uploadAndRegisterVersion(
            String fileUrl, OffsetDateTime installTime, Boolean updateConfirmed, String downloadId) {
        throw new UnsupportedOperationException("uploadAndRegisterVersion() n'est disponible que sur le profil local");
    }
}
