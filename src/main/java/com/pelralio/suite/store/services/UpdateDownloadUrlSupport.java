/*
 * Static helpers that reduce a release URL or local path to its last path segment, percent-decode
 * it, and compare it case-insensitively with a file on disk or with an UpdateConfig's download
 * link and artifact path. The two matching methods both run extractZipFileName then decodeFileName
 * before comparing, and return false when that yields a blank name. No state is kept between
 * calls.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.UpdateConfig;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Extrait le nom de fichier ZIP d'une URL de release et le compare aux fichiers et configurations connus.
 */
public final class UpdateDownloadUrlSupport {

    private UpdateDownloadUrlSupport() {
    }

    public static String extractZipFileName(String fileUrl) {
        if (fileUrl == null || fileUrl.isBlank()) {
            return "";
        }
        try {
            if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
                String path = URI.create(fileUrl).getPath();
                return Paths.get(path == null ? "" : path).getFileName().toString();
            }
            return Paths.get(fileUrl).getFileName().toString();
        } catch (Exception e) {
            int slash = Math.max(fileUrl.lastIndexOf('/'), fileUrl.lastIndexOf('\\'));
            return slash >= 0 ? fileUrl.substring(slash + 1) : fileUrl;
        }
    }

    public static String decodeFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        try {
            // URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws, and
            // the name is then returned unchanged.
            return URLDecoder.decode(fileName, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return fileName;
        }
    }

    public static boolean zipFileNameMatchesUrl(String fileUrl, String absolutePath) {
        String expected = decodeFileName(extractZipFileName(fileUrl));
        if (expected.isBlank() || absolutePath == null || absolutePath.isBlank()) {
            return false;
        }
        String onDisk = Path.of(absolutePath).getFileName().toString();
        return expected.equalsIgnoreCase(onDisk);
    }

    /**
     * Tries, in order, exact link equality, a case-sensitive suffix match of the decoded name on
     * the raw link, the decoded file name of the link compared ignoring case, then the artifact
     * path's file name; the first hit returns true.
     */
    public static boolean matchesUpdateConfig(UpdateConfig config, String fileUrl) {
        if (config == null || fileUrl == null || fileUrl.isBlank()) {
            return false;
        }
        String expectedFile = decodeFileName(extractZipFileName(fileUrl));
        if (expectedFile.isBlank()) {
            return false;
        }
        String link = config.getDownloadLink();
        if (link != null && !link.isBlank()) {
            if (link.equals(fileUrl)) {
                return true;
            }
            if (link.endsWith("/" + expectedFile) || link.endsWith(expectedFile)) {
                return true;
            }
            String linkFile = decodeFileName(extractZipFileName(link));
            if (expectedFile.equalsIgnoreCase(linkFile)) {
                return true;
            }
        }
        String artifactPath = config.getArtifactPath();
        if (artifactPath != null && !artifactPath.isBlank()) {
            String artifactName = Path.of(artifactPath).getFileName().toString();
            if (expectedFile.equalsIgnoreCase(artifactName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean looksLikeZipName(String fileName) {
        // Locale.ROOT makes ".ZIP" match whatever the default locale is.
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".zip");
    }
}
