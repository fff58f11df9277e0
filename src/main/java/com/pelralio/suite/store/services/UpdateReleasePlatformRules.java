/*
 * Checks a release's platform and file extension against fixed upper-case lists, then checks the
 * pair against a map giving one extension per platform: JAVA and FLUTTER take ZIP, ANDROID takes
 * APK, WINDOWS takes EXE. Normalize both values first, since validatePlatformExtensionPair looks
 * up exact upper-case keys and rejects "java".
 */
package com.pelralio.suite.store.services;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpdateReleasePlatformRules {

    public static final List<String> ALLOWED_PLATFORMS = List.of("JAVA", "FLUTTER", "ANDROID", "WINDOWS");
    public static final List<String> ALLOWED_EXTENSIONS = List.of("ZIP", "EXE", "APK");

    private static final Map<String, Set<String>> PLATFORM_EXTENSIONS = Map.of(
            "JAVA", Set.of("ZIP"),
            "FLUTTER", Set.of("ZIP"),
            "ANDROID", Set.of("APK"),
            "WINDOWS", Set.of("EXE"));

    private UpdateReleasePlatformRules() {
    }

    public static String normalizePlatform(String raw) {
        return normalizeAllowed(raw, ALLOWED_PLATFORMS, "Plateforme invalide");
    }

    public static String normalizeExtension(String raw) {
        return normalizeAllowed(raw, ALLOWED_EXTENSIONS, "Extension invalide");
    }

    public static void validatePlatformExtensionPair(String platform, String extension) {
        Set<String> allowed = PLATFORM_EXTENSIONS.get(platform);
        if (allowed == null || !allowed.contains(extension)) {
            throw new IllegalArgumentException(
                    "Combinaison plateforme/extension invalide : " + platform + " + " + extension);
        }
    }

    private static String normalizeAllowed(String raw, List<String> allowed, String errorPrefix) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(errorPrefix + ": valeur requise");
        }
        // Trims and upper-cases before the lookup, so " apk " gives "APK"; the error message
        // echoes the raw input.
        String normalized = raw.trim().toUpperCase();
        if (!allowed.contains(normalized)) {
            throw new IllegalArgumentException(errorPrefix + ": " + raw);
        }
        return normalized;
    }
}
