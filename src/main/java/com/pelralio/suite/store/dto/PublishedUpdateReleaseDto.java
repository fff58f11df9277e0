/*
 * Builds the outgoing view of a published update release from a saved UpdateConfig. The from
 * method copies the identifiers, link, path and app fields as they are. It then derives a file
 * name from the artifact path, or from the download link when that path is null or blank, by
 * calling extractFileName.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.UpdateConfig;

import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Représentation d'une release publiée.
 * Contient plusieurs champs d'identification de version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PublishedUpdateReleaseDto {

    private String id;

    /** URL vers le binaire. */
    private String downloadLink;

    /** Chemin brut stocké. */
    private String artifactPath;

    /** Nom de fichier si exploitable. */
    private String fileName;

    /** Libellé de version. */
    private String versionName;
    /**
     * Filled from the config's short version, as shortVersion is; versionName and version both
     * carry the config's full version.
     */
    private String versionNumber;
    private String shortVersion;
    private String version;

    private String app;
    private String extension;
    private String appPlatform;
    private String suiteProduct;

    public static PublishedUpdateReleaseDto from(UpdateConfig saved) {
        String link = saved.getDownloadLink();
        String artifactPath = saved.getArtifactPath();

        // Si on a un artifactPath, on déduit un fichier, sinon on dérive de l'URL/path
        String source = (artifactPath != null && !artifactPath.isBlank()) ? artifactPath : link;
        // Null when both the artifact path and the link are null or blank, so extractFileName
        // never receives an empty source.
        String fileName = (source == null || source.isBlank()) ? null : extractFileName(source);

        return PublishedUpdateReleaseDto.builder()
                .id(saved.getId())
                .downloadLink(link)
                .artifactPath(artifactPath)
                .fileName(fileName)
                .versionName(saved.getVersion())
                .versionNumber(saved.getShortVersion())
                .shortVersion(saved.getShortVersion())
                .version(saved.getVersion())
                .app(saved.getApp())
                .extension(saved.getExtension())
                .appPlatform(saved.getAppPlatform())
                .suiteProduct(saved.getSuiteProduct())
                .build();
    }

    /**
     * Returns the last path segment, for example "builds/app-2.1.zip" gives "app-2.1.zip".
     */
    private static String extractFileName(String pathOrUrl) {
        try {
            return Paths.get(pathOrUrl).getFileName().toString();
        } catch (Exception e) {
            // Reached when Paths.get rejects the string or getFileName yields null, as for "/".
            // Splitting after the later of '/' or '\\' turns "/" into an empty string and returns
            // a name without separators whole.
            int idx = Math.max(pathOrUrl.lastIndexOf('/'), pathOrUrl.lastIndexOf('\\'));
            return (idx >= 0) ? pathOrUrl.substring(idx + 1) : pathOrUrl;
        }
    }
}
