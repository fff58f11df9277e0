/*
 * Decides by extension, trimmed and upper-cased, whether an update artifact is downloadable (ZIP,
 * EXE, APK) or eligible for auto-update (ZIP only).
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.UpdateConfig;

import java.util.Set;

/**
 * Règles d'extension pour les artefacts de mise à jour distribués.
 */
public final class UpdateConfigDistributionArtifacts {

    private static final Set<String> AUTO_UPDATE_EXTENSIONS = Set.of("ZIP");
    private static final Set<String> DOWNLOADABLE_EXTENSIONS = Set.of("ZIP", "EXE", "APK");

    private UpdateConfigDistributionArtifacts() {}

    /** Extensions éligibles à la mise à jour automatique. */
    public static boolean isAutoUpdateArtifact(UpdateConfig uc) {
        return matchesExtension(uc, AUTO_UPDATE_EXTENSIONS);
    }

    /** Extensions éligibles au téléchargement. */
    public static boolean isDownloadableArtifact(UpdateConfig uc) {
        return matchesExtension(uc, DOWNLOADABLE_EXTENSIONS);
    }

    public static boolean isDownloadableFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        // The extension is whatever follows the last dot, so 'setup.exe' passes. 'archive.' and a
        // name with no dot fail before the set lookup, and 'app.zip ' passes because the suffix is
        // trimmed.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String ext = fileName.substring(dot + 1).trim().toUpperCase();
        return DOWNLOADABLE_EXTENSIONS.contains(ext);
    }

    private static boolean matchesExtension(UpdateConfig uc, Set<String> allowed) {
        if (uc == null) {
            return false;
        }
        String ext = uc.getExtension();
        // A null config or null extension is never eligible.
        return ext != null && allowed.contains(ext.trim().toUpperCase());
    }
}
