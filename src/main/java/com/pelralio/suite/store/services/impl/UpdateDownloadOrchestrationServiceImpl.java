/*
 * Resolves a download URL to a download id in three stages. A running download wins first. Next
 * comes a completed job built from a verified local artifact. Only otherwise does it start a new
 * download job followed by upload and version registration. Before the ready check it finds the
 * matching update config, by exact link or by ZIP file name, and resets its downloaded state when
 * the stored file belongs to another release.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;
import com.pelralio.suite.store.services.DownloadProgressService;
import com.pelralio.suite.store.services.UpdateConfigService;
import com.pelralio.suite.store.services.UpdateDownloadJobService;
import com.pelralio.suite.store.services.UpdateDownloadOrchestrationService;
import com.pelralio.suite.store.services.UpdateDownloadUrlSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Réutilise un téléchargement actif/prêt ou lance le pipeline download → upload → job complété. */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class UpdateDownloadOrchestrationServiceImpl implements UpdateDownloadOrchestrationService {

    @Autowired
    private DownloadProgressService downloadProgressService;

    @Autowired
    private UpdateDownloadJobService updateDownloadJobService;

    @Autowired
    private UpdateConfigRepository updateConfigRepository;

    @Autowired
    private UpdateConfigService updateConfigService;

    @Override
    public String beginOrAttachDownload(String fileUrl, OffsetDateTime installTime, Boolean updateConfirmed) {
        // Checked first so repeated calls for the same URL attach to the running download instead
        // of starting a second one.
        Optional<String> activeId = downloadProgressService.findActiveDownloadId(fileUrl);
        if (activeId.isPresent()) {
            log.info("Telechargement deja actif pour {} → {}", fileUrl, activeId.get());
            return activeId.get();
        }

        // Must run before findReadyCompletedJobId, because it saves the reset of a stale
        // downloaded flag and the ready check re-resolves the config from the repository.
        resolveUpdateConfigForDownload(fileUrl)
                .ifPresent(config -> invalidateStaleDownloadStateIfNeeded(config, fileUrl));

        Optional<String> readyId = findReadyCompletedJobId(fileUrl);
        if (readyId.isPresent()) {
            log.info("Artifact deja present pour {} → job {}", fileUrl, readyId.get());
            return readyId.get();
        }

        // A null config id is passed on when no config matches the link.
        String updateConfigId = updateConfigService.resolveUpdateConfigIdByDownloadLink(fileUrl).orElse(null);
        String downloadId = downloadProgressService.startDownloadJob(fileUrl, updateConfigId);
        updateConfigService.uploadAndRegisterVersion(fileUrl, installTime, updateConfirmed, downloadId);
        return downloadId;
    }

    // Tries an exact, non-deleted downloadLink match first. Failing that, and only if the URL
    // yields a non-blank ZIP file name, it scans every config newest first by createAt and returns
    // the first non-deleted one that UpdateDownloadUrlSupport matches to the URL.
    private Optional<UpdateConfig> resolveUpdateConfigForDownload(String fileUrl) {
        Optional<UpdateConfig> exact = updateConfigRepository.findByDownloadLink(fileUrl)
                .filter(uc -> !uc.isDeleted());
        if (exact.isPresent()) {
            return exact;
        }
        String fileName = UpdateDownloadUrlSupport.extractZipFileName(fileUrl);
        if (fileName.isBlank()) {
            return Optional.empty();
        }
        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(uc -> UpdateDownloadUrlSupport.matchesUpdateConfig(uc, fileUrl))
                .findFirst();
    }

    // Leaves the config untouched unless it is marked downloaded, has a non-blank path, and that
    // path's ZIP name does not match the URL; only then does it clear both fields and save,
    // forcing a fresh download.
    private void invalidateStaleDownloadStateIfNeeded(UpdateConfig config, String fileUrl) {
        if (!Boolean.TRUE.equals(config.getIsDownloaded())) {
            return;
        }
        String path = config.getFileDownloadedPath();
        if (path == null || path.isBlank()) {
            return;
        }
        if (UpdateDownloadUrlSupport.zipFileNameMatchesUrl(fileUrl, path)) {
            return;
        }
        log.warn("Etat isDownloaded obsolete pour {} (fichier {} ≠ release attendue) — re-telechargement",
                fileUrl, java.nio.file.Path.of(path).getFileName());
        config.setIsDownloaded(false);
        config.setFileDownloadedPath(null);
        updateConfigRepository.save(config);
    }

    // Any failed filter yields empty, which sends the caller into a new download. The config must
    // be marked downloaded and point to a non-blank path whose ZIP name matches the URL, and that
    // file must pass isReadableZipFile before a completed job is found or created.
    private Optional<String> findReadyCompletedJobId(String fileUrl) {
        return resolveUpdateConfigForDownload(fileUrl)
                .filter(uc -> Boolean.TRUE.equals(uc.getIsDownloaded()))
                .map(UpdateConfig::getFileDownloadedPath)
                .filter(path -> path != null && !path.isBlank())
                .filter(path -> UpdateDownloadUrlSupport.zipFileNameMatchesUrl(fileUrl, path))
                .filter(this::isReadableZipFile)
                .flatMap(path -> updateDownloadJobService.findOrCreateCompletedJob(fileUrl, path));
    }

    // Treats a file as a ZIP when it is a readable regular file whose first two bytes are 'P' and
    // 'K', the ZIP signature prefix. Shorter files, invalid paths and any I/O error give false.
    private boolean isReadableZipFile(String absolutePath) {
        try {
            Path path = Path.of(absolutePath);
            if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
                return false;
            }
            try (var in = Files.newInputStream(path)) {
                byte[] header = in.readNBytes(4);
                return header.length >= 2 && header[0] == 'P' && header[1] == 'K';
            }
        } catch (Exception e) {
            return false;
        }
    }
}
