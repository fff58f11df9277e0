/*
 * Writes, reads and deletes files in two disk areas fixed at construction. The upload root hands
 * back paths relative to itself, and the release root hands back absolute paths. Every upload path
 * goes through resolveUpload, which normalizes it against the upload root and refuses anything
 * that lands outside it or on the root itself; client file names pass through safeFileName first.
 * The crm-whatsapp media paths follow the same rules, so a path returned by storeCrmWhatsAppBytes
 * is accepted by isOwnedCrmWhatsAppPath for the same structure id. Release file names are built by
 * newReleaseTarget from slugged parts plus a random suffix.
 */
package com.pelralio.suite.store.services.storage;

import com.pelralio.suite.store.exception.FileStorageException;
import com.pelralio.suite.store.exception.MyFileNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Files kept on disk. Uploads (form files, CRM WhatsApp header media) live under
 * {@code file.upload-dir} and are referred to by their path relative to it; application release
 * artifacts live under {@code app.update.storage-root}, the root the chunked upload also uses.
 */
@Service
public class FileStorageService {

    private static final String CRM_WHATSAPP_DIR = "crm-whatsapp";
    /**
     * Letters, digits, '_' and '-', 1 to 64 characters. It has no '.' or '/', so a matching id
     * cannot climb out of or split a path.
     */
    private static final Pattern SAFE_STRUCTURE = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private final Path uploadRoot;
    private final Path releaseRoot;

    public FileStorageService(FileStorageProperties properties,
                              @Value("${app.update.storage-root:/feats/upload/suite/style}") String updateStorageRoot) {
        // Both roots are made absolute and normalized once, so the startsWith checks below compare
        // normalized paths with normalized paths. A relative setting is taken against the working
        // directory.
        this.uploadRoot = Paths.get(properties.getUploadDir()).toAbsolutePath().normalize();
        this.releaseRoot = Paths.get(updateStorageRoot).toAbsolutePath().normalize();
    }

    // ─── Uploads ────────────────────────────────────────────────────────────

    /**
     * Stores an uploaded file in the relative directory {@code path} (e.g. "crm-forms/s/f/") and
     * returns its path relative to the upload root.
     */
    public String storeFileImage(MultipartFile file, String path) {
        if (file == null || file.isEmpty()) {
            throw new FileStorageException("Fichier vide.");
        }
        // Backslashes become '/' and leading and trailing slashes are stripped. So
        // "/crm-forms/s/f/" becomes "crm-forms/s/f", and null or "/" means the upload root itself.
        String dir = path == null ? "" : path.replace('\\', '/').replaceAll("^/+|/+$", "");
        // The random UUID prefix keeps two uploads of the same name apart. For a client name
        // "C:\pics\photo 1.png" in "crm-forms/s/f" this yields "crm-forms/s/f/<uuid>_photo_1.png".
        String relative = (dir.isEmpty() ? "" : dir + "/") + UUID.randomUUID() + "_" + safeFileName(file.getOriginalFilename());
        // A dir with ".." that escapes the root is rejected here, before any directory is created.
        Path target = resolveUpload(relative);
        try (InputStream in = file.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileStorageException("Impossible d'enregistrer le fichier " + file.getOriginalFilename(), e);
        }
        // The value returned is relative, not the absolute target, so it only means something when
        // resolved against this same upload root.
        return relative;
    }

    /** A structure id usable as one path segment. */
    public static boolean isSafeStructureSegment(String structureId) {
        // Null is refused before the matcher, which would throw on a null input.
        return structureId != null && SAFE_STRUCTURE.matcher(structureId).matches();
    }

    /** True for a path of the form {@code crm-whatsapp/<structureId>/<file>} and nothing else. */
    public static boolean isOwnedCrmWhatsAppPath(String structureId, String path) {
        // The ".." and backslash checks run before the prefix test, so "crm-whatsapp/s1/../s2/x"
        // is refused even though it starts with the right prefix.
        if (!isSafeStructureSegment(structureId) || path == null || path.isBlank()
                || path.contains("..") || path.indexOf('\\') >= 0) {
            return false;
        }
        String prefix = CRM_WHATSAPP_DIR + "/" + structureId + "/";
        if (!path.startsWith(prefix)) {
            return false;
        }
        // What follows the prefix must be one non-blank segment. "crm-whatsapp/s1/a_b.png" passes;
        // "crm-whatsapp/s1/sub/x" and "crm-whatsapp/s1/" do not.
        String name = path.substring(prefix.length());
        return !name.isBlank() && name.indexOf('/') < 0;
    }

    /** Stores a CRM header media and returns its owned relative path. */
    public String storeCrmWhatsAppBytes(String structureId, String storedId, String originalName, byte[] bytes) {
        // storedId must match the same pattern as the structure id, so it can hold no '.' or '/'.
        if (!isSafeStructureSegment(structureId) || storedId == null || !SAFE_STRUCTURE.matcher(storedId).matches()) {
            throw new FileStorageException("Identifiant de stockage invalide.");
        }
        if (bytes == null || bytes.length == 0) {
            throw new FileStorageException("Fichier vide.");
        }
        // Neither part can contain '/', a backslash or "..", because safeFileName collapses dot
        // runs. So the result passes isOwnedCrmWhatsAppPath for this structureId and can be read
        // back by loadCrmWhatsAppBytesForStructure.
        String relative = CRM_WHATSAPP_DIR + "/" + structureId + "/" + storedId + "_" + safeFileName(originalName);
        Path target = resolveUpload(relative);
        try {
            Files.createDirectories(target.getParent());
            // Files.write with no options creates or truncates, so storing the same storedId and
            // name twice overwrites the earlier file.
            Files.write(target, bytes);
        } catch (IOException e) {
            throw new FileStorageException("Impossible de stocker le fichier.", e);
        }
        return relative;
    }

    public byte[] loadCrmWhatsAppBytesForStructure(String structureId, String path) {
        // Each failure has its own type: an invalid or foreign path gives
        // IllegalArgumentException, a missing file gives MyFileNotFoundException, and a read error
        // gives FileStorageException.
        if (!isOwnedCrmWhatsAppPath(structureId, path)) {
            throw new IllegalArgumentException("Chemin média invalide.");
        }
        Path file = resolveUpload(path);
        if (!Files.isRegularFile(file)) {
            throw new MyFileNotFoundException("Fichier introuvable : " + path);
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new FileStorageException("Fichier illisible : " + path, e);
        }
    }

    // ─── Release artifacts ─────────────────────────────────────────────────

    public StoredUpdateArtifact storeUpdateReleaseArtifact(MultipartFile file, String platform, String extension,
                                                           String versionNumber) {
        // newReleaseTarget has already created the release root and picked a fresh name, so only
        // the copy is left to do here.
        Path target = newReleaseTarget(platform, extension, versionNumber);
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileStorageException("Impossible d'enregistrer la version " + versionNumber, e);
        }
        return new StoredUpdateArtifact(target, target.getFileName().toString());
    }

    /** Moves an already assembled file (chunked upload) into the release storage. */
    public StoredUpdateArtifact storeUpdateReleaseArtifactFromPath(Path source, String platform, String extension,
                                                                   String versionNumber) {
        Path target = newReleaseTarget(platform, extension, versionNumber);
        try {
            try {
                // ATOMIC_MOVE makes the file appear whole or not at all. When the file system
                // cannot do this, for example across file stores, the IOException falls through to
                // copy then delete.
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicNotPossible) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                // The source is removed only after the copy succeeded. If the copy fails, the
                // outer catch wraps the error and the source stays where it was.
                Files.deleteIfExists(source);
            }
        } catch (IOException e) {
            throw new FileStorageException("Impossible d'enregistrer la version " + versionNumber, e);
        }
        return new StoredUpdateArtifact(target, target.getFileName().toString());
    }

    /** The release file of that bare name directly under the storage root, if present. */
    public Optional<Path> findReleaseArtifactUnderStorageRoot(String fileName) {
        // Any separator or ".." refuses the name outright, so only files directly under the
        // release root can be found. Null or blank gives empty rather than an error.
        if (fileName == null || fileName.isBlank() || fileName.contains("..")
                || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
            return Optional.empty();
        }
        Path candidate = releaseRoot.resolve(fileName).normalize();
        // startsWith rechecks containment after normalization. A directory of that name also gives
        // empty, since only regular files count.
        return candidate.startsWith(releaseRoot) && Files.isRegularFile(candidate) ? Optional.of(candidate) : Optional.empty();
    }

    /** Deletes a release file; only paths inside the release storage root are accepted. */
    public void deleteReleaseFile(String absolutePath) {
        // A relative argument is taken against the working directory. Normalizing first means
        // "root/a/../../x" is judged by where it really points.
        Path file = Paths.get(absolutePath).toAbsolutePath().normalize();
        // The root itself is refused, so it can never be the target. deleteIfExists makes a
        // missing file a no-op rather than an error.
        if (!file.startsWith(releaseRoot) || file.equals(releaseRoot)) {
            throw new FileStorageException("Chemin hors du stockage des versions : " + file);
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new FileStorageException("Suppression impossible : " + file, e);
        }
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    private Path newReleaseTarget(String platform, String extension, String versionNumber) {
        // The name is a fixed prefix, then the slugged platform and version, the first 8 hex
        // characters of a random UUID and the slugged extension. For example, platform " Android
        // ", version "1.2.0 beta" and extension "APK" give "…-android-1.2.0_beta-<8 hex>.apk".
        String name = "duka-" + slug(platform) + "-" + slug(versionNumber) + "-"
                + UUID.randomUUID().toString().substring(0, 8) + "." + slug(extension);
        try {
            // The release root is created on every call, so it need not exist at start-up.
            Files.createDirectories(releaseRoot);
        } catch (IOException e) {
            throw new FileStorageException("Répertoire des versions inaccessible : " + releaseRoot, e);
        }
        return releaseRoot.resolve(name);
    }

    private Path resolveUpload(String relative) {
        // resolve returns an absolute argument unchanged, so such input is also judged by
        // startsWith. "../x" normalizes above the root and "" gives the root itself; both are
        // refused.
        Path p = uploadRoot.resolve(relative).normalize();
        if (!p.startsWith(uploadRoot) || p.equals(uploadRoot)) {
            throw new FileStorageException("Chemin de stockage invalide");
        }
        return p;
    }

    /** Last segment of the client's name with anything but letters, digits, '.', '_' and '-' replaced. */
    private static String safeFileName(String original) {
        // Backslashes count as separators too, so Windows-style client paths also lose their
        // folders.
        String name = original == null ? "" : original.replace('\\', '/');
        // For example, "a..b c.txt" becomes "a.b_c.txt". Every run of dots collapses to one, so
        // the name never holds "..".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("\\.{2,}", ".");
        // Null, empty and names reduced to ".", such as "..", fall back to "file.bin".
        if (name.isBlank() || ".".equals(name)) {
            name = "file.bin";
        }
        // Above 120 characters the end is kept, so the extension survives the cut.
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    private static String slug(String value) {
        // Lower-casing uses the root locale, so the result does not depend on the default locale.
        // Null or blank input gives "x".
        String s = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_").replaceAll("\\.{2,}", ".");
        return s.isBlank() ? "x" : s;
    }
}
