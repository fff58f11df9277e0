/*
 * Estimates download speed from periodic byte counts and derives the bytes and time remaining,
 * with -1 meaning unknown.
 */
package com.pelralio.suite.store.support;

/**
 * Estimation légère du débit et du temps restant d'un téléchargement, par échantillonnage.
 */
public final class DownloadTransferMetrics {

    private long lastBytes;
    private long lastSampleMs;
    private long speedBytesPerSecond;

    public void sample(long bytesReceived) {
        long now = System.currentTimeMillis();
        // The first sample, or a byte count lower than the previous one, only resets the baseline.
        if (lastSampleMs <= 0L || bytesReceived < lastBytes) {
            lastBytes = bytesReceived;
            lastSampleMs = now;
            return;
        }
        long elapsed = now - lastSampleMs;
        // Samples less than 400 ms apart are ignored. For example, 600000 bytes over 1200 ms gives
        // 500000 bytes per second.
        if (elapsed < 400L) {
            return;
        }
        long delta = bytesReceived - lastBytes;
        speedBytesPerSecond = (delta * 1000L) / elapsed;
        lastBytes = bytesReceived;
        lastSampleMs = now;
    }

    public long speedBytesPerSecond() {
        return Math.max(0L, speedBytesPerSecond);
    }

    public static long bytesRemaining(long bytesReceived, long bytesTotal) {
        if (bytesTotal <= 0L || bytesReceived < 0L) {
            return -1L;
        }
        return Math.max(0L, bytesTotal - bytesReceived);
    }

    public static long etaSeconds(long bytesRemaining, long speedBytesPerSecond) {
        if (bytesRemaining < 0L || speedBytesPerSecond <= 0L) {
            return -1L;
        }
        // Integer division rounds down, so 1500 bytes at 1000 per second gives 1 second.
        return bytesRemaining / speedBytesPerSecond;
    }
}
