/*
 * Builds the public download URL of an update file under "/api/update-config/file/", using the
 * configured base URL when set and otherwise the context path of the current servlet request. Both
 * routes pass through normalizePublicUrl, which rewrites http to https unless the force-https
 * property is false. The fallback route needs a request bound to the current thread.
 */
package com.pelralio.suite.store.services;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Component
public class UpdatePublicUrlBuilder {

    private static final String UPDATE_FILE_PATH_PREFIX = "/api/update-config/file/";

    @Value("${app.update.public-base-url:}")
    private String publicBaseUrl;

    @Value("${app.update.public-url-force-https:true}")
    private boolean publicUrlForceHttps;

    public String buildUpdateFileDownloadUrl(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("Nom de fichier requis pour l'URL publique");
        }
        // URLEncoder encodes for forms, turning spaces into "+"; replacing it gives path encoding,
        // so "app 1.zip" becomes "app%201.zip", while a literal '+' was already encoded as "%2B".
        String encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                .replace("+", "%20");

        if (publicBaseUrl != null && !publicBaseUrl.isBlank()) {
            return normalizePublicUrl(joinBaseAndPath(publicBaseUrl.trim(), encodedName));
        }

        String url = ServletUriComponentsBuilder.fromCurrentContextPath()
                .path(UPDATE_FILE_PATH_PREFIX)
                .path(encodedName)
                .build()
                .toUriString();
        return normalizePublicUrl(url);
    }

    public String normalizePublicUrl(String url) {
        if (url == null || url.isBlank()) {
            return url;
        }
        String trimmed = url.trim();
        if (!publicUrlForceHttps) {
            return trimmed;
        }
        if (trimmed.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + trimmed.substring(7);
        }
        return trimmed;
    }

    private static String joinBaseAndPath(String baseUrl, String encodedFileName) {
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String path = UPDATE_FILE_PATH_PREFIX + encodedFileName;
        try {
            // URI.create only validates; on bad syntax the plain concatenation is returned anyway.
            return URI.create(base + path).toString();
        } catch (IllegalArgumentException e) {
            return base + path;
        }
    }
}
