/*
 * Declares the store of update download jobs. A job is created for a link, moved through
 * downloading and progress updates, and ends as completed with a file path or failed with an
 * error. Jobs are looked up by id or by an active job for the same link, and a completed job
 * resolves to its file.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.UpdateDownloadJob;
import com.pelralio.suite.store.records.UpdateDownloadStatusDto;

import java.nio.file.Path;
import java.util.Optional;

public interface UpdateDownloadJobService {

    UpdateDownloadJob createJob(String downloadLink, String fileName, String configId);

    Optional<UpdateDownloadJob> findActiveByDownloadLink(String downloadLink);

    Optional<UpdateDownloadStatusDto> getStatus(String jobId);

    void markDownloading(String jobId, String latestTag, Long totalSize);

    void updateProgress(String jobId, int progress, Long currentSize, Long totalSize);

    void markCompleted(String jobId, String filePath);

    void markFailed(String jobId, String errorMessage);

    Optional<String> findOrCreateCompletedJob(String downloadLink, String desiredFileName);

    /**
     * Résout un chemin fichier sur le disque à partir d'un jobId de téléchargement.
     */
    Optional<Path> resolveCompletedArtifactPath(String jobId);
}
