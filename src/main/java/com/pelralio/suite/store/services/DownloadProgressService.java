/*
 * Streams download progress through an SseEmitter created per download id, pushing percentages
 * (optionally with byte counts), completion and errors for that id. Also starts a download job for
 * an application name and target version, marks it downloading with a total size, and looks up an
 * active download id or a status record.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.records.UpdateDownloadStatusDto;

import java.util.Optional;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface DownloadProgressService {

    public SseEmitter createEmitter(final String downloadId);

    public void sendProgress(final String downloadId, final int percent);

    public void sendProgress(final String downloadId, final int percent, final Long bytesDownloaded,
            final Long totalBytes);

    public void sendCompleted(final String downloadId, final String message);

    public void sendError(final String downloadId, final String error);

    public Optional<String> findActiveDownloadId(final String applicationName);

    public String startDownloadJob(final String applicationName, final String targetVersion);

    public void markDownloading(final String downloadId, final String applicationName, final Long totalBytes);

    public Optional<UpdateDownloadStatusDto> getDownloadStatus(final String downloadId);
}
