/*
 * Immutable download status record; byte counts, speed and remaining seconds are boxed Long and
 * may be null.
 */
package com.pelralio.suite.store.records;

public record UpdateDownloadStatusDto (
        String downloadId, String status, int percent, double progress, String filePath, String message, Long bytesReceived, Long bytesTotal,
        Long bytesRemaining, Long speedBytesPerSecond, Long etaSeconds
) {
}
