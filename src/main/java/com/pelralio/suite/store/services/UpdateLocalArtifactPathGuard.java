/*
 * Active only under the "local" and "localdev" profiles, it gathers at startup a list of absolute,
 * normalized root directories from a comma-separated property, the deployment directory and
 * UpdaterManager's pending-update directory. requireReadableArtifact then accepts a path only if
 * it lies under one of those roots and is a readable regular file. init runs through
 * @PostConstruct; before it, allowedRoots is empty and every path is rejected.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.services.impl.UpdaterManager;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Profile({"local", "localdev"})
public class UpdateLocalArtifactPathGuard {

    @Value("${app.update.serve.allowed-roots:}")
    private String allowedRootsRaw;

    @Value("${app.deployment.directory:}")
    private String deploymentDirectory;

    private List<Path> allowedRoots = List.of();

    @PostConstruct
    void init() {
        List<Path> roots = new ArrayList<>();
        if (allowedRootsRaw != null && !allowedRootsRaw.isBlank()) {
            // Entries are trimmed and empty ones skipped, so "a, ,b" yields two roots.
            for (String raw : allowedRootsRaw.split(",")) {
                String trimmed = raw.trim();
                if (!trimmed.isBlank()) {
                    roots.add(Paths.get(trimmed).toAbsolutePath().normalize());
                }
            }
        }
        if (deploymentDirectory != null && !deploymentDirectory.isBlank()) {
            roots.add(Paths.get(deploymentDirectory).toAbsolutePath().normalize());
        }
        // The pending-update directory is always added, even when both properties are empty.
        roots.add(UpdaterManager.getPendingUpdateDirectory().toAbsolutePath().normalize());
        allowedRoots = List.copyOf(roots);
    }

    public Path requireReadableArtifact(String absolutePath) {
        if (absolutePath == null || absolutePath.isBlank()) {
            throw new IllegalArgumentException("Chemin de fichier requis");
        }
        // Relative input is resolved against the working directory, and normalize removes "." and
        // "..", so "root/sub/../x" is checked as "root/x".
        Path resolved = Paths.get(absolutePath).toAbsolutePath().normalize();
        if (!isUnderAllowedRoot(resolved)) {
            throw new IllegalArgumentException("Chemin non autorise : " + resolved);
        }
        // Existence and readability are checked only after the root test; both failures report the
        // resolved path.
        if (!Files.isRegularFile(resolved) || !Files.isReadable(resolved)) {
            throw new IllegalArgumentException("Fichier introuvable ou illisible : " + resolved);
        }
        return resolved;
    }

    private boolean isUnderAllowedRoot(Path resolved) {
        for (Path root : allowedRoots) {
            // Path.startsWith compares whole name elements, so a root "/srv/upd" does not cover
            // "/srv/updates/a.zip".
            if (resolved.startsWith(root)) {
                return true;
            }
        }
        return false;
    }
}
