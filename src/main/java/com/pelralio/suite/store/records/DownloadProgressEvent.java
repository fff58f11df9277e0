/*
 * Immutable record carrying a download's id, percent, status, file path and message.
 */
package com.pelralio.suite.store.records;

public record DownloadProgressEvent(
        String downloadId,
        int percent,
        String status,
        String filePath,
        String message
) { }
