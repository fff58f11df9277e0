/*
 * Tracks update downloads in the local profiles. The job state is stored through
 * UpdateDownloadJobService, while three per-download maps keep the SSE emitter, speed samples and
 * a write throttle. startDownloadJob creates the job and its entries. sendProgress samples bytes,
 * writes progress only when the throttle allows, and pushes a status enriched with remaining
 * bytes, speed and ETA. sendCompleted and sendError mark the job, push a final event, close the
 * emitter and drop the in-memory entries for that id.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.UpdateDownloadJob;
import com.pelralio.suite.store.records.UpdateDownloadStatusDto;
import com.pelralio.suite.store.services.DownloadProgressService;
import com.pelralio.suite.store.services.UpdateDownloadJobService;
import com.pelralio.suite.store.support.DownloadTransferMetrics;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Suivi des téléchargements : source de vérité en {@link UpdateDownloadJob},
 * notifications SSE {@code progress}, {@code completed}, {@code error}.
 */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class DownloadProgressServiceImpl implements DownloadProgressService {

    // Progress is written when 2 seconds have passed since the last write, when the percent has
    // moved by at least 2 points, or when it reaches 100.
    private static final long DB_PERSIST_INTERVAL_MS = 2_000L;
    private static final int DB_PERSIST_MIN_PERCENT_DELTA = 2;

    // Each map holds at most one entry per downloadId, so a second subscriber to the same id
    // replaces the first emitter.
    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();
    private final Map<String, DownloadTransferMetrics> transferMetrics = new ConcurrentHashMap<>();
    private final Map<String, DbPersistThrottle> dbThrottle = new ConcurrentHashMap<>();

    @Autowired
    private UpdateDownloadJobService updateDownloadJobService;

    @Override
    public SseEmitter createEmitter(String downloadId) {
        // A timeout of 0 means Spring never times the stream out; it ends only through completion,
        // error or disconnect.
        SseEmitter emitter = new SseEmitter(0L);
        // Any termination removes all three map entries for the id, so a disconnect also drops
        // speed samples and the throttle state.
        emitter.onCompletion(() -> cleanup(downloadId));
        emitter.onTimeout(() -> cleanup(downloadId));
        emitter.onError(e -> cleanup(downloadId));
        emitters.put(downloadId, emitter);

        // The current status is sent at once so a late subscriber sees progress right away; an
        // unknown job sends nothing.
        getEnrichedStatus(downloadId).ifPresent(status -> {
            try {
                emitter.send(SseEmitter.event().name("progress").data(buildJson(status)));
            } catch (IOException e) {
                log.warn("Erreur envoi SSE etat initial : {}", e.getMessage());
            }
        });

        return emitter;
    }

    @Override
    public void sendProgress(String downloadId, int percent) {
        sendProgress(downloadId, percent, null, null);
    }

    @Override
    public void sendProgress(String downloadId, int percent, Long bytesReceived, Long bytesTotal) {
        // The two-argument overload passes null, so calls through it add no speed sample.
        if (bytesReceived != null && bytesReceived >= 0) {
            transferMetrics.computeIfAbsent(downloadId, id -> new DownloadTransferMetrics())
                    .sample(bytesReceived);
        }
        // Database writes are throttled, while the SSE push below happens on every call that finds
        // a status.
        if (shouldPersistToDatabase(downloadId, percent)) {
            updateDownloadJobService.updateProgress(downloadId, percent, bytesReceived, bytesTotal);
        }

        // The pushed status is read back from updateDownloadJobService rather than built from the
        // arguments.
        UpdateDownloadStatusDto status = getEnrichedStatus(downloadId).orElse(null);
        if (status == null) {
            return;
        }
        notifyEmitter(downloadId, "progress", buildJson(status));
    }

    @Override
    public void sendCompleted(String downloadId, String filePath) {
        // The job is marked completed before the status is read, so the completed event carries
        // the final state.
        updateDownloadJobService.markCompleted(downloadId, filePath);

        UpdateDownloadStatusDto status = getEnrichedStatus(downloadId).orElse(null);
        if (status == null) {
            cleanup(downloadId);
            return;
        }

        log.info("============= FERMETURE DE LA CONNEXION SSE =================");
        notifyEmitter(downloadId, "completed", buildJson(status));
        // emitter.complete() may also fire the completion callback; running cleanup twice is
        // harmless because removing an absent key does nothing.
        completeEmitter(downloadId);
        cleanup(downloadId);
    }

    @Override
    public void sendError(String downloadId, String message) {
        // The job is marked failed before the status is read, so the error event carries the
        // failure message.
        updateDownloadJobService.markFailed(downloadId, message);

        UpdateDownloadStatusDto status = getEnrichedStatus(downloadId).orElse(null);
        if (status == null) {
            cleanup(downloadId);
            return;
        }

        notifyEmitter(downloadId, "error", buildJson(status));
        completeEmitterWithError(downloadId, message);
        cleanup(downloadId);
    }

    @Override
    public Optional<String> findActiveDownloadId(String downloadLink) {
        return updateDownloadJobService.findActiveByDownloadLink(downloadLink)
                .map(UpdateDownloadJob::getId);
    }

    @Override
    public String startDownloadJob(String downloadLink, String updateConfigId) {
        String downloadId = UUID.randomUUID().toString();
        updateDownloadJobService.createJob(downloadId, downloadLink, updateConfigId);
        // Fresh metrics and throttle entries mean the first progress call is always written to the
        // database.
        transferMetrics.put(downloadId, new DownloadTransferMetrics());
        dbThrottle.put(downloadId, new DbPersistThrottle());
        return downloadId;
    }

    @Override
    public void markDownloading(String downloadId, String localPartPath, Long bytesTotal) {
        updateDownloadJobService.markDownloading(downloadId, localPartPath, bytesTotal);
    }

    @Override
    public Optional<UpdateDownloadStatusDto> getDownloadStatus(String downloadId) {
        return getEnrichedStatus(downloadId);
    }

    private Optional<UpdateDownloadStatusDto> getEnrichedStatus(String downloadId) {
        return updateDownloadJobService.getStatus(downloadId)
                .map(base -> enrich(downloadId, base));
    }

    private UpdateDownloadStatusDto enrich(String downloadId, UpdateDownloadStatusDto base) {
        // Unknown byte counts become -1 for the DownloadTransferMetrics helpers, and negative
        // results are turned back into null below.
        long received = base.bytesReceived() != null ? base.bytesReceived() : -1L;
        long total = base.bytesTotal() != null ? base.bytesTotal() : -1L;
        DownloadTransferMetrics metrics = transferMetrics.get(downloadId);
        long speed = metrics != null ? metrics.speedBytesPerSecond() : 0L;
        long remaining = DownloadTransferMetrics.bytesRemaining(received, total);
        long eta = DownloadTransferMetrics.etaSeconds(remaining, speed);

        // A total of 0, a speed of 0 and negative remaining or ETA values are all sent as absent
        // fields rather than as numbers.
        return new UpdateDownloadStatusDto(
                base.downloadId(),
                base.status(),
                base.percent(),
                base.progress(),
                base.filePath(),
                base.message(),
                received >= 0 ? received : null,
                total > 0 ? total : null,
                remaining >= 0 ? remaining : null,
                speed > 0 ? speed : null,
                eta >= 0 ? eta : null);
    }

    // For example, a write at 10% at time 0 means 11% at 500 ms is skipped, 12% is written because
    // it moved 2 points, and any percent is written after 2000 ms. The first call always writes
    // because lastPersistMs is still 0.
    private boolean shouldPersistToDatabase(String downloadId, int percent) {
        DbPersistThrottle throttle = dbThrottle.computeIfAbsent(downloadId, id -> new DbPersistThrottle());
        long now = System.currentTimeMillis();
        if (throttle.lastPersistMs == 0L
                || now - throttle.lastPersistMs >= DB_PERSIST_INTERVAL_MS
                || Math.abs(percent - throttle.lastPercent) >= DB_PERSIST_MIN_PERCENT_DELTA
                || percent >= 100) {
            throttle.lastPersistMs = now;
            throttle.lastPercent = percent;
            return true;
        }
        return false;
    }

    private void cleanup(String downloadId) {
        emitters.remove(downloadId);
        transferMetrics.remove(downloadId);
        dbThrottle.remove(downloadId);
    }

    // A failed send removes only the emitter, so later progress is still throttled and written to
    // the database.
    private void notifyEmitter(String downloadId, String eventName, String json) {
        SseEmitter emitter = emitters.get(downloadId);
        if (emitter == null) {
            return;
        }
        try {
            emitter.send(SseEmitter.event().name(eventName).data(json));
        } catch (IOException e) {
            log.warn("Erreur envoi SSE {} : {}", eventName, e.getMessage());
            emitters.remove(downloadId);
        }
    }

    // Exceptions from complete() are ignored, and the finally block removes the emitter either
    // way.
    private void completeEmitter(String downloadId) {
        SseEmitter emitter = emitters.get(downloadId);
        if (emitter == null) {
            return;
        }
        try {
            emitter.complete();
        } catch (Exception ignored) {
        } finally {
            emitters.remove(downloadId);
        }
    }

    private void completeEmitterWithError(String downloadId, String message) {
        SseEmitter emitter = emitters.get(downloadId);
        if (emitter == null) {
            return;
        }
        try {
            emitter.completeWithError(new RuntimeException(message));
        } catch (Exception ignored) {
        } finally {
            emitters.remove(downloadId);
        }
    }

    // JSON is built by hand: string fields go through escape, and numeric fields are appended as
    // they are.
    private String buildJson(UpdateDownloadStatusDto status) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"downloadId\":\"").append(escape(status.downloadId())).append("\",");
        sb.append("\"percent\":").append(status.percent()).append(",");
        sb.append("\"progress\":").append(status.progress()).append(",");
        sb.append("\"status\":\"").append(escape(status.status())).append("\"");
        if (status.filePath() != null) {
            sb.append(",\"filePath\":\"").append(escape(status.filePath().replace("\\", "\\\\"))).append("\"");
        }
        if (status.message() != null) {
            sb.append(",\"message\":\"").append(escape(status.message())).append("\"");
        }
        if (status.bytesReceived() != null) {
            sb.append(",\"bytesReceived\":").append(status.bytesReceived());
        }
        if (status.bytesTotal() != null) {
            sb.append(",\"bytesTotal\":").append(status.bytesTotal());
        }
        if (status.bytesRemaining() != null) {
            sb.append(",\"bytesRemaining\":").append(status.bytesRemaining());
        }
        if (status.speedBytesPerSecond() != null) {
            sb.append(",\"speedBytesPerSecond\":").append(status.speedBytesPerSecond());
        }
        if (status.etaSeconds() != null) {
            sb.append(",\"etaSeconds\":").append(status.etaSeconds());
        }
        sb.append("}");
        return sb.toString();
    }

    // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
    // quotes are not doubled again.
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // lastPercent starts at -1, and lastPersistMs at 0 marks that nothing has been written yet for
    // this download.
    private static final class DbPersistThrottle {
        private long lastPersistMs;
        private int lastPercent = -1;
    }
}
