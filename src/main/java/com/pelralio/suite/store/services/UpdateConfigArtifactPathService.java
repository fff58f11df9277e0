/*
 * Maps a bare file name requested for download to a real file on disk. It finds the first
 * non-deleted, downloadable UpdateConfig whose stored path ends with that name. The path is then
 * accepted only if it is a local, readable regular file under one of the configured roots. The
 * roots come from a comma-separated property parsed once after injection, and every rejection is
 * an IllegalArgumentException.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class UpdateConfigArtifactPathService {

    @Autowired
    private UpdateConfigRepository updateConfigRepository;

    @Value("${app.update.serve.allowed-roots:}")
    private String allowedRootsRaw;

    /**
     * While this list is empty, no path passes the root check, so every lookup is rejected.
     */
    private List<Path> allowedRoots = Collections.emptyList();

    @PostConstruct
    void initAllowedRoots() {
        if (allowedRootsRaw == null || allowedRootsRaw.isBlank()) {
            log.warn("Aucun prefixe configure pour app.update.serve.allowed-roots : le service de fichier de mise a jour repondra 404 par defaut.");
            this.allowedRoots = Collections.emptyList();
            return;
        }
        // For example ' /srv/updates , ,/opt/app/../dl' yields /srv/updates and /opt/dl, and
        // relative entries become absolute against the working directory.
        this.allowedRoots = Arrays.stream(allowedRootsRaw.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .map(s -> Paths.get(s).toAbsolutePath().normalize())
                .toList();
        log.info("Mise a jour - racines autorisees pour /api/update-config/file/* : {}", allowedRoots);
    }

    public Path resolveUpdateFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("Nom de fichier requis");
        }
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("Nom de fichier invalide: " + fileName);
        }

        // Every UpdateConfig is loaded and compared in memory; if two configs end in the same file
        // name, the first one returned by the repository wins.
        Optional<UpdateConfig> match = updateConfigRepository.findAll().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(UpdateConfigDistributionArtifacts::isDownloadableArtifact)
                .filter(uc -> fileName.equals(extractFileName(resolveStoredPath(uc))))
                .findFirst();

        if (match.isEmpty()) {
            throw new IllegalArgumentException("Aucune configuration de mise a jour ne correspond a " + fileName);
        }

        String storedPath = resolveStoredPath(match.get());
        // A config whose stored value is a web link can match by name but is refused here, since
        // only local files are served.
        if (storedPath == null || storedPath.isBlank() || storedPath.startsWith("http://") || storedPath.startsWith("https://")) {
            throw new IllegalArgumentException("Chemin fichier introuvable pour " + fileName);
        }

        Path resolved = Paths.get(storedPath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /srv/updates2/app.zip does not match
        // the root /srv/updates. Normalizing first folds any '..' before this check.
        boolean inAllowedRoot = allowedRoots.stream().anyMatch(resolved::startsWith);
        if (!inAllowedRoot) {
            log.warn("Tentative de service d'un fichier hors whitelist: {}", resolved);
            throw new IllegalArgumentException("Chemin non autorise: " + resolved);
        }
        if (!Files.isRegularFile(resolved) || !Files.isReadable(resolved)) {
            throw new IllegalArgumentException("Fichier introuvable ou illisible: " + resolved);
        }
        return resolved;
    }

    /**
     * The artifact path takes priority, and the download link is used when it is null or blank.
     */
    private String resolveStoredPath(UpdateConfig updateConfig) {
        if (updateConfig == null) {
            return null;
        }
        if (updateConfig.getArtifactPath() != null && !updateConfig.getArtifactPath().isBlank()) {
            return updateConfig.getArtifactPath();
        }
        return updateConfig.getDownloadLink();
    }

    public String extractFileName(String pathOrUrl) {
        if (pathOrUrl == null) return null;
        try {
            return Paths.get(pathOrUrl).getFileName().toString();
        } catch (Exception ex) {
            // Used when the string is not a valid path or has no file-name element. '/' yields an
            // empty string here, and a string without separators is returned whole.
            int idx = Math.max(pathOrUrl.lastIndexOf('/'), pathOrUrl.lastIndexOf('\\'));
            return idx >= 0 ? pathOrUrl.substring(idx + 1) : pathOrUrl;
        }
    }
}
