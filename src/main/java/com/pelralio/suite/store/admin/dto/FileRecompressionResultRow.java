/*
 * Builds one recompression result row per file through two factories. ok derives the compression
 * rate from the byte sizes and marks the row "OK", while error stores the message with zero sizes,
 * a zero rate and "ERREUR".
 */
package com.pelralio.suite.store.admin.dto;

/**
 * Résultat d’un fichier traité lors de la recompression (une ligne par fichier).
 */
public record FileRecompressionResultRow(
        String fileId,
        String fileName,
        String structureId,
        String structureName,
        long oldBytes,
        long newBytes,
        double compressionRatePercent,
        String status,
        String errorMessage) {

    public static FileRecompressionResultRow ok(
            String fileId,
            String fileName,
            String structureId,
            String structureName,
            long oldBytes,
            long newBytes) {
        // Gives the percentage of bytes saved, rounded to one decimal place: 1000 to 250 bytes
        // gives 75.0. An original size of zero or less gives 0.0, which avoids dividing by zero,
        // and a larger new file gives a negative rate.
        double rate = oldBytes > 0 ? round1(100.0 * (oldBytes - newBytes) / oldBytes) : 0.0;
        return new FileRecompressionResultRow(
                fileId, fileName, structureId, structureName, oldBytes, newBytes, rate, "OK", null);
    }

    public static FileRecompressionResultRow error(
            String fileId, String fileName, String structureId, String structureName, String message) {
        return new FileRecompressionResultRow(
                fileId, fileName, structureId, structureName, 0, 0, 0, "ERREUR", message);
    }

    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}
