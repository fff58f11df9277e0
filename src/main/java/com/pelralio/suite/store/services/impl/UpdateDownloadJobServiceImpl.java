/*
 * Keeps persistent records of update-download jobs and is active only under the local and localdev
 * profiles. A job starts as QUEUED via createJob and moves to DOWNLOADING via markDownloading or
 * its first updateProgress. It ends as COMPLETED or FAILED. findOrCreateCompletedJob records a zip
 * that is already on disk as a finished job, reusing a matching completed record when one exists.
 * The mutators load by id and do nothing for an unknown id. getStatus and
 * resolveCompletedArtifactPath expose the stored state.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.UpdateDownloadJob;
import com.pelralio.suite.store.models.UpdateDownloadJobStatus;
import com.pelralio.suite.store.records.UpdateDownloadStatusDto;
import com.pelralio.suite.store.repositories.UpdateDownloadJobRepository;
import com.pelralio.suite.store.services.UpdateDownloadJobService;
import com.pelralio.suite.store.services.UpdateDownloadUrlSupport;
import com.pelralio.suite.store.support.DownloadTransferMetrics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile({"local", "localdev"})
public class UpdateDownloadJobServiceImpl implements UpdateDownloadJobService {

    // These two statuses count as in flight. findActiveByDownloadLink uses them to find a download
    // of the same link that is still running.
    private static final List<UpdateDownloadJobStatus> ACTIVE_STATUSES =
            List.of(UpdateDownloadJobStatus.QUEUED, UpdateDownloadJobStatus.DOWNLOADING);

    private final UpdateDownloadJobRepository repository;

    public UpdateDownloadJobServiceImpl(UpdateDownloadJobRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional
    public UpdateDownloadJob createJob(String downloadId, String downloadLink, String updateConfigId) {
        // The id is supplied by the caller, so the downloadId the caller hands out and the stored
        // key are the same value.
        UpdateDownloadJob job = UpdateDownloadJob.builder()
                .id(downloadId)
                .downloadLink(downloadLink)
                .updateConfigId(updateConfigId)
                .status(UpdateDownloadJobStatus.QUEUED)
                .progressPercent(0)
                .bytesReceived(0L)
                .build();
        return repository.save(job);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<UpdateDownloadJob> findActiveByDownloadLink(String downloadLink) {
        // When several active jobs share a link, the one with the latest updatedAt is returned.
        return repository.findFirstByDownloadLinkAndStatusInOrderByUpdatedAtDesc(downloadLink, ACTIVE_STATUSES);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<UpdateDownloadStatusDto> getStatus(String downloadId) {
        return repository.findById(downloadId).map(this::toDto);
    }

    @Override
    @Transactional
    public void markDownloading(String downloadId, String localPartPath, Long bytesTotal) {
        repository.findById(downloadId).ifPresent(job -> {
            job.setStatus(UpdateDownloadJobStatus.DOWNLOADING);
            job.setLocalPartPath(localPartPath);
            job.setBytesTotal(bytesTotal);
            repository.save(job);
        });
    }

    @Override
    @Transactional
    public void updateProgress(String downloadId, int percent, Long bytesReceived, Long bytesTotal) {
        repository.findById(downloadId).ifPresent(job -> {
            // A progress report on a queued job also moves it to DOWNLOADING, so progress can
            // arrive before markDownloading without leaving the status stale.
            if (job.getStatus() == UpdateDownloadJobStatus.QUEUED) {
                job.setStatus(UpdateDownloadJobStatus.DOWNLOADING);
            }
            job.setProgressPercent(percent);
            // A null bytesReceived keeps the previous count rather than clearing it.
            if (bytesReceived != null) {
                job.setBytesReceived(bytesReceived);
            }
            // Only a positive total overwrites the stored one, so a 0 or -1 "unknown size" report
            // never erases a total that is already known.
            if (bytesTotal != null && bytesTotal > 0) {
                job.setBytesTotal(bytesTotal);
            }
            repository.save(job);
        });
    }

    @Override
    @Transactional
    public void markCompleted(String downloadId, String localZipPath) {
        repository.findById(downloadId).ifPresent(job -> {
            job.setStatus(UpdateDownloadJobStatus.COMPLETED);
            job.setProgressPercent(100);
            job.setLocalZipPath(localZipPath);
            // Clears any message left by an earlier markFailed on the same job.
            job.setErrorMessage(null);
            repository.save(job);
        });
    }

    @Override
    @Transactional
    public void markFailed(String downloadId, String message) {
        repository.findById(downloadId).ifPresent(job -> {
            // Progress, byte counts and paths are left as they were, so the status DTO still shows
            // how far the download got.
            job.setStatus(UpdateDownloadJobStatus.FAILED);
            job.setErrorMessage(message);
            repository.save(job);
        });
    }

    @Override
    @Transactional
    public Optional<String> findOrCreateCompletedJob(String downloadLink, String localZipPath) {
        // Blank or null inputs yield an empty result without touching the repository.
        if (downloadLink == null || downloadLink.isBlank() || localZipPath == null || localZipPath.isBlank()) {
            return Optional.empty();
        }
        Optional<UpdateDownloadJob> existing = repository.findFirstByDownloadLinkAndStatusOrderByUpdatedAtDesc(
                downloadLink, UpdateDownloadJobStatus.COMPLETED);
        if (existing.isPresent()) {
            UpdateDownloadJob job = existing.get();
            String jobPath = job.getLocalZipPath();
            // The newest completed job is reused only when both its path and the zip name check
            // agree. Otherwise a new completed record is added, so one link can accumulate
            // several.
            if (jobPath != null && jobPath.equals(localZipPath)
                    && UpdateDownloadUrlSupport.zipFileNameMatchesUrl(downloadLink, jobPath)) {
                return Optional.of(job.getId());
            }
        }

        String downloadId = UUID.randomUUID().toString();
        // -1 marks a size that could not be read, for example a missing file. It is stored as null
        // rather than as a negative count.
        long bytesTotal = -1L;
        try {
            bytesTotal = Files.size(Paths.get(localZipPath));
        } catch (Exception ignored) {
        }

        UpdateDownloadJob job = UpdateDownloadJob.builder()
                .id(downloadId)
                .downloadLink(downloadLink)
                .status(UpdateDownloadJobStatus.COMPLETED)
                .progressPercent(100)
                .localZipPath(localZipPath)
                .bytesReceived(bytesTotal >= 0 ? bytesTotal : null)
                .bytesTotal(bytesTotal >= 0 ? bytesTotal : null)
                .build();
        repository.save(job);
        return Optional.of(downloadId);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Path> resolveCompletedArtifactPath(String downloadId) {
        // Yields a path only for COMPLETED jobs with a non-blank zip path. It does not check that
        // the file still exists.
        return repository.findById(downloadId)
                .filter(job -> job.getStatus() == UpdateDownloadJobStatus.COMPLETED)
                .map(UpdateDownloadJob::getLocalZipPath)
                .filter(path -> path != null && !path.isBlank())
                .map(Paths::get);
    }

    private UpdateDownloadStatusDto toDto(UpdateDownloadJob job) {
        // A null percentage is reported as 0. progress is the same value as a fraction, so 45
        // becomes 0.45.
        int percent = job.getProgressPercent() != null ? job.getProgressPercent() : 0;
        double progress = percent / 100.0;
        // QUEUED and DOWNLOADING both map to IN_PROGRESS. The switch expression covers all four
        // statuses, so a new enum constant would have to be handled here.
        String apiStatus = switch (job.getStatus()) {
            case QUEUED, DOWNLOADING -> "IN_PROGRESS";
            case COMPLETED -> "COMPLETED";
            case FAILED -> "FAILED";
        };
        // A missing count becomes -1 before being passed to bytesRemaining and is reported back to
        // the caller as null.
        long received = job.getBytesReceived() != null ? job.getBytesReceived() : -1L;
        long total = job.getBytesTotal() != null ? job.getBytesTotal() : -1L;
        long remaining = DownloadTransferMetrics.bytesRemaining(received, total);

        // Unknown values are emitted as null: received when negative, total when 0 or less, and
        // remaining when negative. The last two fields are always null.
        return new UpdateDownloadStatusDto(
                job.getId(),
                apiStatus,
                percent,
                progress,
                job.getLocalZipPath(),
                job.getErrorMessage(),
                received >= 0 ? received : null,
                total > 0 ? total : null,
                remaining >= 0 ? remaining : null,
                null,
                null);
    }
}
