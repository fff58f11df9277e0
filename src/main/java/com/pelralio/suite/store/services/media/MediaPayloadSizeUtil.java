/*
 * Estimates the decoded byte size of a base64 image payload, skipping a data: URL header and
 * ignoring whitespace.
 */
package com.pelralio.suite.store.services.media;

/** Estimation octets payload image ({@code data:…;base64,…} ou base64 brut). */
public final class MediaPayloadSizeUtil {

    private MediaPayloadSizeUtil() {
    }

    public static int estimatePayloadBytes(String dataUrlOrBase64) {
        if (dataUrlOrBase64 == null || dataUrlOrBase64.isBlank()) {
            return 0;
        }
        String payload = dataUrlOrBase64;
        int comma = dataUrlOrBase64.indexOf(',');
        if (dataUrlOrBase64.startsWith("data:") && comma > 0) {
            payload = dataUrlOrBase64.substring(comma + 1);
        }
        int len = payload.replaceAll("\\s+", "").length();
        // Base64 carries 3 bytes per 4 characters: data:image/png;base64,AAAA gives 4 characters
        // and 3 bytes. Padding characters are counted too.
        return Math.max(0, (int) (len * 0.75));
    }
}
