package com.pelralio.suite.store.services.storage;

import com.pelralio.suite.store.exception.FileStorageException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Partner logos under {@code <file.upload-dir>/local-partner-logos/<partnerId>/<fileId>}. The
 * reference kept on the partner is {@code db://local_partner_logo/<partnerId>/<fileId>}, the form
 * that PublicLogoUrlResolver turns into the public URL.
 */
@Component
public class LocalPartnerLogoStorage {

    private static final String REFERENCE_PREFIX = "db://local_partner_logo/";
    private static final Pattern SAFE_SEGMENT = Pattern.compile("[A-Za-z0-9._-]{1,128}");

    private final Path root;

    public LocalPartnerLogoStorage(FileStorageProperties properties) {
        this.root = Paths.get(properties.getUploadDir()).toAbsolutePath().normalize().resolve("local-partner-logos");
    }

    /** One path segment made of letters, digits, '.', '_' or '-', without "..". */
    public static boolean isSafeSegment(String value) {
        // The explicit ".." test is needed because the pattern allows dots: "a.b" passes, "a..b"
        // does not.
        return value != null && SAFE_SEGMENT.matcher(value).matches() && !value.contains("..");
    }

    public StoredPartnerLogo store(String partnerId, byte[] bytes, String extension) {
        // The extension is trimmed and lower-cased, so " PNG " becomes "png" and the file id
        // "<uuid>.png". A null or blank extension fails isSafeSegment, which needs at least one
        // character.
        String ext = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
        if (!isSafeSegment(partnerId) || !isSafeSegment(ext) || bytes == null || bytes.length == 0) {
            throw new FileStorageException("Logo ou partenaire invalide.");
        }
        String fileId = UUID.randomUUID() + "." + ext;
        Path target = root.resolve(partnerId).resolve(fileId);
        try {
            Files.createDirectories(target.getParent());
            // Files.write with no options creates the file or truncates an existing one. The
            // random file id keeps a new logo from landing on an old one.
            Files.write(target, bytes);
        } catch (IOException e) {
            throw new FileStorageException("Impossible d'enregistrer le logo.", e);
        }
        return new StoredPartnerLogo(REFERENCE_PREFIX + partnerId + "/" + fileId, fileId);
    }

    public Optional<PartnerLogoFile> read(String partnerId, String fileId) {
        if (!isSafeSegment(partnerId) || !isSafeSegment(fileId)) {
            return Optional.empty();
        }
        Path file = root.resolve(partnerId).resolve(fileId);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // The last-modified time in epoch milliseconds is returned with the bytes and the
            // content type derived from the file id.
            return Optional.of(new PartnerLogoFile(Files.readAllBytes(file), contentType(fileId),
                    Files.getLastModifiedTime(file).toMillis()));
        } catch (IOException e) {
            throw new FileStorageException("Logo illisible.", e);
        }
    }

    /**
     * The suffix decides, ignoring case: ".JPEG" gives image/jpeg, and any other extension, such
     * as "svg", gives application/octet-stream.
     */
    private static String contentType(String fileId) {
        String name = fileId.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }
}
