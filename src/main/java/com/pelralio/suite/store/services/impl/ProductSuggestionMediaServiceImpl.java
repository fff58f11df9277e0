/*
 * Takes uploaded files for a product suggestion, checks them, stores them on disk and serves them
 * back. prepare drops empty parts and checks count, size and extension. storeAll then writes each
 * file through FileStorageService and saves one ProductSuggestionMedia row per file; it does not
 * repeat the checks, so callers run prepare first. On the read side, listForSuggestion,
 * groupedBySuggestion and requireById find the rows, and loadAsResource reads the file from disk,
 * falling back to the content table. contentTypeFor and serveInline decide how each file is sent.
 * Every disk path is resolved against the absolute, normalized upload root, and any path that
 * lands outside the allowed folder is refused.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.exception.FileStorageException;
import com.pelralio.suite.store.exception.MyFileNotFoundException;
import com.pelralio.suite.store.models.ProductSuggestionMedia;
import com.pelralio.suite.store.repositories.ProductSuggestionMediaContentRepository;
import com.pelralio.suite.store.repositories.ProductSuggestionMediaRepository;
import com.pelralio.suite.store.services.ProductSuggestionMediaService;
import com.pelralio.suite.store.services.storage.FileStorageProperties;
import com.pelralio.suite.store.services.storage.FileStorageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Suggestion media live under the upload root in product-suggestions/<suggestionId>/, one row per
 * file; bytes kept in product_suggestion_media_content (same id) are served when no file exists.
 */
@Slf4j
@Service
public class ProductSuggestionMediaServiceImpl implements ProductSuggestionMediaService {

    /**
     * Subfolder of the upload root; it both builds the storage folder and bounds what
     * deleteStoredPaths may remove.
     */
    private static final String DIR = "product-suggestions";
    /**
     * Counts the files in one call to prepare, not the media already attached to the suggestion.
     */
    private static final int MAX_FILES = 10;
    /**
     * 15 MiB is 15,728,640 bytes; a file of exactly that size passes, because the check is
     * strictly greater.
     */
    private static final long MAX_FILE_BYTES = 15 * 1024 * 1024;
    /**
     * Matched against the lowercased last extension of the client's file name, so photo.JPG passes
     * and archive.tar.gz is refused as gz.
     */
    private static final Set<String> ALLOWED_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg",
            "mp4", "webm", "mov", "avi", "mkv",
            "pdf");
    /**
     * Same order the repository query name gives, sortIndex then createdAt with nulls last;
     * groupedBySuggestion applies it in memory.
     */
    private static final Comparator<ProductSuggestionMedia> ORDER = Comparator
            .comparing(ProductSuggestionMedia::getSortIndex, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(ProductSuggestionMedia::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()));

    private final Path uploadRoot;
    private final FileStorageService fileStorageService;
    private final ProductSuggestionMediaRepository mediaRepository;
    private final ProductSuggestionMediaContentRepository contentRepository;

    public ProductSuggestionMediaServiceImpl(
            FileStorageProperties fileStorageProperties,
            FileStorageService fileStorageService,
            ProductSuggestionMediaRepository mediaRepository,
            ProductSuggestionMediaContentRepository contentRepository) {
        // Normalized once, so the startsWith checks below compare normalized paths with a
        // normalized root.
        this.uploadRoot = Paths.get(fileStorageProperties.getUploadDir()).toAbsolutePath().normalize();
        this.fileStorageService = fileStorageService;
        this.mediaRepository = mediaRepository;
        this.contentRepository = contentRepository;
    }

    /** Drops null and empty parts, then checks count, size and extension before anything is written. */
    @Override
    public List<MultipartFile> prepare(MultipartFile[] files) {
        List<MultipartFile> kept = new ArrayList<>();
        if (files == null) {
            return kept;
        }
        for (MultipartFile file : files) {
            // Empty parts are dropped before counting, so 12 parts of which 3 are empty leave 9,
            // which pass.
            if (file != null && !file.isEmpty()) {
                kept.add(file);
            }
        }
        if (kept.size() > MAX_FILES) {
            throw new IllegalArgumentException("Maximum " + MAX_FILES + " fichiers par suggestion.");
        }
        for (MultipartFile file : kept) {
            if (file.getSize() > MAX_FILE_BYTES) {
                throw new IllegalArgumentException("Fichier trop volumineux (max 15 Mo) : " + file.getOriginalFilename());
            }
            // A name without a dot gives "", which is not in the set and is refused.
            String ext = extensionOf(file.getOriginalFilename());
            if (!ALLOWED_EXTENSIONS.contains(ext)) {
                throw new IllegalArgumentException("Type de fichier non autorisé : " + file.getOriginalFilename());
            }
        }
        return kept;
    }

    /** Sort indices continue after the media already attached; files written before a failure are removed. */
    @Override
    @Transactional
    public List<ProductSuggestionMedia> storeAll(String productSuggestionId, List<MultipartFile> images) {
        // Checked before the empty-list return, so an invalid id fails even when there are no
        // files; it also guards the folder path built from the id.
        requireSegment(productSuggestionId);
        List<ProductSuggestionMedia> saved = new ArrayList<>();
        if (images == null || images.isEmpty()) {
            return saved;
        }
        // New indices continue from the number of existing rows: with 3 media attached, new files
        // get 3, 4 and 5.
        int sort = mediaRepository.findBySuggestionIdOrderBySortIndexAscCreatedAtAsc(productSuggestionId).size();
        List<String> written = new ArrayList<>();
        try {
            for (MultipartFile file : images) {
                // The content type is taken from the cleaned display name, not from the client's
                // raw name.
                String original = displayName(file.getOriginalFilename());
                String relative = fileStorageService.storeFileImage(file, DIR + "/" + productSuggestionId);
                // Recorded before the row is saved, so a failing save still has its file removed
                // in the catch block.
                written.add(relative);
                ProductSuggestionMedia media = new ProductSuggestionMedia();
                media.setSuggestionId(productSuggestionId);
                media.setOriginalFileName(original);
                media.setStoredRelativePath(relative);
                media.setContentType(contentTypeForExtension(extensionOf(original)));
                media.setFileSizeBytes(file.getSize());
                media.setSortIndex(sort++);
                saved.add(mediaRepository.save(media));
            }
        } catch (RuntimeException ex) {
            // Removes this call's files, then rethrows so the transaction also rolls back the rows
            // already saved.
            deleteStoredPaths(written);
            throw ex;
        }
        return saved;
    }

    @Override
    public void discardSuggestionDirectory(String productSuggestionId) {
        // An unsafe id returns silently here, whereas storeAll throws.
        if (!FileStorageService.isSafeStructureSegment(productSuggestionId)) {
            return;
        }
        Path dir = uploadRoot.resolve(DIR).resolve(productSuggestionId).normalize();
        if (!Files.isDirectory(dir)) {
            return;
        }
        // The walk includes the folder itself, and the reverse order removes it last.
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest entries first so each directory is empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            // The first IOException ends the loop; the remaining entries stay on disk and the
            // failure is only logged.
            log.warn("Suppression du dossier de suggestion {} incomplète : {}", productSuggestionId, e.getMessage());
        }
    }

    /** Only paths inside product-suggestions/ are deleted; missing files are ignored. */
    @Override
    public void deleteStoredPaths(Collection<String> storedRelativePaths) {
        if (storedRelativePaths == null) {
            return;
        }
        // Deletions are limited to this folder; the upload root as a whole is not enough.
        Path base = uploadRoot.resolve(DIR);
        for (String relative : storedRelativePaths) {
            if (relative == null || relative.isBlank()) {
                continue;
            }
            // Normalizing resolves "..", so "product-suggestions/../other.png" lands outside the
            // base and is refused; an absolute path replaces the root and is refused unless it
            // lies inside the base.
            Path file = uploadRoot.resolve(relative).normalize();
            if (!file.startsWith(base) || file.equals(base)) {
                log.warn("Chemin média de suggestion refusé : {}", relative);
                continue;
            }
            try {
                // A non-empty folder makes this throw an IOException, which is logged like any
                // other failure.
                Files.deleteIfExists(file);
            } catch (IOException e) {
                log.warn("Suppression du média {} impossible : {}", relative, e.getMessage());
            }
        }
    }

    /**
     * A content URL ends with the media id (".../medias/{mediaId}", as the controllers build it);
     * a bare media id is accepted too. Removes the stored bytes of those media.
     */
    @Override
    @Transactional
    public void deleteContents(Collection<String> contentUrls) {
        if (contentUrls == null) {
            return;
        }
        // The set drops duplicate ids while keeping their order.
        Set<String> ids = new LinkedHashSet<>();
        for (String url : contentUrls) {
            if (url == null || url.isBlank()) {
                continue;
            }
            // Drops the query, the fragment and any trailing slashes: "/api/medias/abc/?v=2#top"
            // becomes "/api/medias/abc", and the next line takes "abc".
            String path = url.trim().replaceAll("[?#].*$", "").replaceAll("/+$", "");
            // A value with no slash is taken whole as the id.
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (!id.isBlank()) {
                ids.add(id);
            }
        }
        if (!ids.isEmpty()) {
            contentRepository.deleteAllById(ids);
        }
    }

    @Override
    public List<ProductSuggestionMedia> listForSuggestion(String productSuggestionId) {
        if (productSuggestionId == null || productSuggestionId.isBlank()) {
            return List.of();
        }
        // Rows come back in the order the repository query name gives: sortIndex, then createdAt.
        return mediaRepository.findBySuggestionIdOrderBySortIndexAscCreatedAtAsc(productSuggestionId);
    }

    /** Every requested id is a key (empty list when it has no media), in the order given. */
    @Override
    public Map<String, List<ProductSuggestionMedia>> groupedBySuggestion(Collection<String> suggestionIds) {
        Map<String, List<ProductSuggestionMedia>> grouped = new LinkedHashMap<>();
        if (suggestionIds == null || suggestionIds.isEmpty()) {
            return grouped;
        }
        for (String id : suggestionIds) {
            if (id != null) {
                // Duplicate ids collapse to one key and null ids are skipped; if every id is null,
                // no query runs.
                grouped.putIfAbsent(id, new ArrayList<>());
            }
        }
        if (grouped.isEmpty()) {
            return grouped;
        }
        // One query fetches the media of all the requested suggestions.
        for (ProductSuggestionMedia media : mediaRepository.findBySuggestionIdIn(grouped.keySet())) {
            grouped.computeIfAbsent(media.getSuggestionId(), k -> new ArrayList<>()).add(media);
        }
        // Each list is sorted here because the IN query names no order.
        grouped.values().forEach(list -> list.sort(ORDER));
        return grouped;
    }

    @Override
    public ProductSuggestionMedia requireById(String mediaId) {
        if (mediaId == null || mediaId.isBlank()) {
            throw new MyFileNotFoundException("Média introuvable");
        }
        return mediaRepository.findById(mediaId).orElseThrow(() -> new MyFileNotFoundException("Média introuvable"));
    }

    @Override
    public Resource loadAsResource(ProductSuggestionMedia media) {
        // The file on disk is tried first; the content table is the fallback.
        String relative = media.getStoredRelativePath();
        if (relative != null && !relative.isBlank()) {
            Path file = uploadRoot.resolve(relative).normalize();
            // A stored path that resolves outside the upload root, or a file that is missing or
            // unreadable, is skipped in favour of the bytes saved under the same media id.
            if (file.startsWith(uploadRoot) && Files.isRegularFile(file) && Files.isReadable(file)) {
                return new FileSystemResource(file);
            }
        }
        // With neither a file nor stored bytes, MyFileNotFoundException names the original file.
        return contentRepository.findById(media.getId())
                .<Resource>map(content -> new ByteArrayResource(content.getContent()))
                .orElseThrow(() -> new MyFileNotFoundException("Fichier introuvable : " + media.getOriginalFileName()));
    }

    /** From the file extension; the stored type is only used when the extension is unknown. */
    @Override
    public String contentTypeFor(ProductSuggestionMedia media) {
        // The original name is tried first, then the stored path: a media named "scan" stored as
        // ".../abc.pdf" gets application/pdf.
        String type = contentTypeForExtension(extensionOf(media.getOriginalFileName()));
        if ("application/octet-stream".equals(type)) {
            type = contentTypeForExtension(extensionOf(media.getStoredRelativePath()));
        }
        // The stored type is used only when neither name has a known extension.
        if ("application/octet-stream".equals(type) && media.getContentType() != null && !media.getContentType().isBlank()) {
            return media.getContentType();
        }
        return type;
    }

    /** Raster images, videos and PDF are shown inline; SVG (may carry script) and the rest are downloaded. */
    @Override
    public boolean serveInline(ProductSuggestionMedia media) {
        // Lowercased so that a stored type such as IMAGE/PNG still matches.
        String type = contentTypeFor(media).toLowerCase(Locale.ROOT);
        if (type.startsWith("image/")) {
            return !type.startsWith("image/svg");
        }
        // Anything else, including application/octet-stream, is sent for download.
        return type.startsWith("video/") || type.equals("application/pdf");
    }

    private static void requireSegment(String suggestionId) {
        if (!FileStorageService.isSafeStructureSegment(suggestionId)) {
            throw new FileStorageException("Identifiant de suggestion invalide");
        }
    }

    /** Last path segment of the client's name, without control characters, at most 200 characters. */
    private static String displayName(String name) {
        // Backslashes count as separators, so "C:\photos\a.png" gives "a.png".
        String base = name == null ? "" : name.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1).replaceAll("\\p{Cntrl}", "").trim();
        if (base.isEmpty()) {
            // The fallback "fichier" has no extension, so contentTypeFor maps it to
            // application/octet-stream.
            return "fichier";
        }
        // The last 200 characters are kept, so the extension survives the cut.
        return base.length() > 200 ? base.substring(base.length() - 200) : base;
    }

    private static String extensionOf(String name) {
        if (name == null || !name.contains(".")) {
            return "";
        }
        // Text after the last dot, lowercased; a name ending in "." gives "".
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String contentTypeForExtension(String ext) {
        // extensionOf never returns null, so the switch cannot fail on a null value.
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "bmp" -> "image/bmp";
            case "svg" -> "image/svg+xml";
            case "pdf" -> "application/pdf";
            case "mp4" -> "video/mp4";
            case "webm" -> "video/webm";
            case "mov" -> "video/quicktime";
            case "avi" -> "video/x-msvideo";
            case "mkv" -> "video/x-matroska";
            // contentTypeFor treats this default as meaning the extension is not known.
            default -> "application/octet-stream";
        };
    }
}
