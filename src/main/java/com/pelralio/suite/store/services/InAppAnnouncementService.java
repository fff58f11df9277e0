/*
 * Manages in-app announcements for an admin back-office and for signed-in app clients, with at
 * most one media file per announcement kept under the announcements subfolder of the upload
 * directory. Admin create and update both go through apply, which validates the fields and then,
 * by media type, keeps a YouTube id, drops any stored file, or stores a new upload through
 * storeFile. deleteStoredFile and clearFile keep the file on disk and its four metadata fields in
 * step. Deletion is soft: once deleteAt is set, require, search and media treat the row as absent.
 * App clients call pending to get announcements as plain maps and markSeen to record a seen row,
 * while media streams the file whole or as one byte range.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AnnouncementMediaType;
import com.pelralio.suite.store.models.AnnouncementScope;
import com.pelralio.suite.store.models.AnnouncementSeen;
import com.pelralio.suite.store.models.InAppAnnouncement;
import com.pelralio.suite.store.repositories.AnnouncementSeenRepository;
import com.pelralio.suite.store.repositories.InAppAnnouncementRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import jakarta.persistence.criteria.Predicate;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourceRegion;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Annonces in-app : CRUD, média (image/GIF/PDF/vidéo/YouTube), fichiers
 * stockés dans le sous-dossier "announcements" du dossier d'upload, et accusés de lecture.
 */
@Service
public class InAppAnnouncementService {

    /**
     * Limits in bytes, checked against the upload size in storeFile; 8L * 1024 * 1024 is 8,388,608
     * bytes, the "8 Mo" named in the error messages.
     */
    public static final long MAX_IMAGE = 8L * 1024 * 1024;
    public static final long MAX_GIF = 8L * 1024 * 1024;
    public static final long MAX_PDF = 20L * 1024 * 1024;
    public static final long MAX_VIDEO = 80L * 1024 * 1024;

    private static final Pattern YOUTUBE = Pattern.compile(
        "(?:youtube\\.com/(?:watch\\?v=|embed/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    private final InAppAnnouncementRepository announcementRepository;
    private final AnnouncementSeenRepository seenRepository;
    private final UserAccountRepository userAccountRepository;
    /**
     * Normalized once here so that the startsWith checks on normalized resolved paths in media,
     * storeFile and deleteStoredFile compare like with like.
     */
    private final Path mediaDir;

    public InAppAnnouncementService(InAppAnnouncementRepository announcementRepository,
                                    AnnouncementSeenRepository seenRepository,
                                    UserAccountRepository userAccountRepository,
                                    @Value("${file.upload-dir}") String uploadDir) {
        this.announcementRepository = announcementRepository;
        this.seenRepository = seenRepository;
        this.userAccountRepository = userAccountRepository;
        this.mediaDir = Path.of(uploadDir, "announcements").normalize();
    }

    // ---------- Lecture admin ----------

    @Transactional(readOnly = true)
    public Page<InAppAnnouncement> search(String q, String scope, String appKey, String status, Pageable pageable) {
        // Builds the admin filter: soft-deleted rows are always excluded, and each blank or null
        // argument adds no condition; the intersection cast makes the lambda Serializable.
        Specification<InAppAnnouncement> spec = (Specification<InAppAnnouncement> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.isNull(root.get("deleteAt")));
            if (q != null && !q.isBlank()) {
                // Case-insensitive substring match on the title, so q " Promo " becomes the
                // pattern "%promo%".
                String like = "%" + q.trim().toLowerCase(Locale.ROOT) + "%";
                predicates.add(cb.like(cb.lower(root.get("title")), like));
            }
            if (scope != null && !scope.isBlank()) {
                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // AnnouncementScope constant, so an unknown scope fails the whole search.
                predicates.add(cb.equal(root.get("scope"), AnnouncementScope.valueOf(scope)));
            }
            if (appKey != null && !appKey.isBlank()) {
                predicates.add(cb.equal(root.get("appKey"), appKey));
            }
            // Only the exact strings "active" and "inactive" filter; any other status, null
            // included, returns both.
            if ("active".equals(status)) {
                predicates.add(cb.isTrue(root.get("active")));
            } else if ("inactive".equals(status)) {
                predicates.add(cb.isFalse(root.get("active")));
            }
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        return announcementRepository.findAll(spec, pageable);
    }

    /**
     * Looks up by id and treats a soft-deleted row like a missing one, so every admin write and
     * markSeen fail on deleted announcements.
     */
    @Transactional(readOnly = true)
    public InAppAnnouncement require(String id) {
        return announcementRepository.findById(id)
            .filter(a -> a.getDeleteAt() == null)
            .orElseThrow(() -> new IllegalArgumentException("Annonce introuvable."));
    }

    @Transactional(readOnly = true)
    public long seenCount(String id) {
        return seenRepository.countByAnnouncementId(id);
    }

    // ---------- Écriture admin ----------

    @Transactional
    public InAppAnnouncement create(String title, String description, AnnouncementMediaType mediaType,
                                    String youtubeUrl, String actionLabel, AnnouncementScope scope, String appKey,
                                    boolean active, OffsetDateTime startsAt, OffsetDateTime endsAt,
                                    MultipartFile file) throws IOException {
        // The id is set before apply because storeFile names the stored file after it.
        InAppAnnouncement announcement = new InAppAnnouncement();
        announcement.setId(UUID.randomUUID().toString());
        announcement.setCreateAt(OffsetDateTime.now(ZoneOffset.UTC));
        apply(announcement, title, description, mediaType, youtubeUrl, actionLabel, scope, appKey,
            active, startsAt, endsAt, file, true);
        return announcementRepository.save(announcement);
    }

    @Transactional
    public InAppAnnouncement update(String id, String title, String description, AnnouncementMediaType mediaType,
                                    String youtubeUrl, String actionLabel, AnnouncementScope scope, String appKey,
                                    boolean active, OffsetDateTime startsAt, OffsetDateTime endsAt,
                                    MultipartFile file) throws IOException {
        // require runs first, so updating a deleted or unknown id throws before any field changes.
        InAppAnnouncement announcement = require(id);
        apply(announcement, title, description, mediaType, youtubeUrl, actionLabel, scope, appKey,
            active, startsAt, endsAt, file, false);
        return announcementRepository.save(announcement);
    }

    /**
     * publishedAt is set only on the first activation; deactivating and reactivating keeps the
     * original publication time.
     */
    @Transactional
    public void setActive(String id, boolean active) {
        InAppAnnouncement announcement = require(id);
        announcement.setActive(active);
        if (active && announcement.getPublishedAt() == null) {
            announcement.setPublishedAt(OffsetDateTime.now(ZoneOffset.UTC));
        }
        announcement.setUpdateAt(OffsetDateTime.now(ZoneOffset.UTC));
        announcementRepository.save(announcement);
    }

    /**
     * The row stays in the table with active false and deleteAt set, but its stored file is
     * removed and the file fields cleared before saving; a second call throws because require no
     * longer finds the row.
     */
    @Transactional
    public void softDelete(String id) {
        InAppAnnouncement announcement = require(id);
        announcement.setActive(false);
        announcement.setDeleteAt(OffsetDateTime.now(ZoneOffset.UTC));
        announcement.setUpdateAt(announcement.getDeleteAt());
        deleteStoredFile(announcement);
        announcementRepository.save(announcement);
    }

    // ---------- API app (connectée) ----------

    @Transactional(readOnly = true)
    public List<Map<String, Object>> pending(String userId, String appKey) {
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("Utilisateur requis.");
        }
        // The user's account creation time and the current time go to the repository query; an
        // unknown user falls back to a fixed early instant.
        OffsetDateTime since = userAccountRepository.findById(userId)
            .map(u -> u.getCreateAt())
            .orElse(OffsetDateTime.parse("2000-01-01T00:00:00Z"));
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // A blank or null appKey selects the global query; otherwise the trimmed key selects the
        // per-app query.
        String key = appKey == null || appKey.isBlank() ? null : appKey.trim();
        List<InAppAnnouncement> rows = key == null
            ? announcementRepository.findPendingGlobal(userId, since, now)
            : announcementRepository.findPendingForApp(userId, since, now, key);

        List<Map<String, Object>> out = new ArrayList<>();
        for (InAppAnnouncement row : rows) {
            out.add(toApi(row));
        }
        return out;
    }

    /**
     * Idempotent: the announcement must exist and not be deleted, and a seen row is written only
     * when none exists yet for this user and announcement.
     */
    @Transactional
    public void markSeen(String id, String userId) {
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("Utilisateur requis.");
        }
        require(id);
        if (seenRepository.findByAnnouncementIdAndUserId(id, userId).isPresent()) {
            return;
        }
        AnnouncementSeen seen = new AnnouncementSeen();
        seen.setId(UUID.randomUUID().toString());
        seen.setAnnouncementId(id);
        seen.setUserId(userId);
        seen.setSeenAt(OffsetDateTime.now(ZoneOffset.UTC));
        seenRepository.save(seen);
    }

    // ---------- Média ----------

    /**
     * Sert le média d'une annonce. {@code adminPreview} permet la lecture depuis le
     * back-office même si l'annonce est inactive.
     */
    @Transactional(readOnly = true)
    public ResponseEntity<?> media(String id, String rangeHeader, boolean adminPreview) {
        // Same lookup as require, repeated here; after it, inactive announcements are served only
        // when adminPreview is true.
        InAppAnnouncement announcement = announcementRepository.findById(id)
            .filter(a -> a.getDeleteAt() == null)
            .orElseThrow(() -> new IllegalArgumentException("Annonce introuvable."));
        if (!adminPreview && !announcement.isActive()) {
            throw new IllegalArgumentException("Média indisponible.");
        }
        // YouTube and NONE announcements have nothing on disk, and a file type without a
        // storageName is refused the same way.
        if (announcement.getMediaType() == AnnouncementMediaType.YOUTUBE
            || announcement.getMediaType() == AnnouncementMediaType.NONE
            || announcement.getStorageName() == null) {
            throw new IllegalArgumentException("Cette annonce n’a pas de fichier.");
        }
        // A storage name that resolves outside mediaDir is rejected like a missing file.
        Path path = mediaDir.resolve(announcement.getStorageName()).normalize();
        if (!path.startsWith(mediaDir) || !Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Fichier introuvable.");
        }
        Resource resource = new FileSystemResource(path);
        long length;
        try {
            length = resource.contentLength();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Fichier illisible.");
        }
        // A stored MIME type, when present, is parsed and sent as the Content-Type; otherwise the
        // response falls back to a generic binary type.
        MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM;
        if (announcement.getMimeType() != null && !announcement.getMimeType().isBlank()) {
            mediaType = MediaType.parseMediaType(announcement.getMimeType());
        }
        // Only the first range of the header is served. For a 1000-byte file, "bytes=100-" gives
        // start 100, end 999 and 900 bytes with Content-Range "bytes 100-999/1000", and
        // "bytes=-200" gives start 800, end 999.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            HttpRange range = HttpRange.parseRanges(rangeHeader).get(0);
            long start = range.getRangeStart(length);
            long end = range.getRangeEnd(length);
            long rangeLength = Math.max(0, end - start + 1);
            return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT)
                .contentType(mediaType)
                .header(HttpHeaders.ACCEPT_RANGES, "bytes")
                .header(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + length)
                .contentLength(rangeLength)
                .body(new ResourceRegion(resource, start, rangeLength));
        }
        // Without a range the whole file is sent inline and may be cached privately for 86,400
        // seconds, one day.
        return ResponseEntity.ok()
            .contentType(mediaType)
            .contentLength(length)
            .header(HttpHeaders.ACCEPT_RANGES, "bytes")
            .header(HttpHeaders.CONTENT_DISPOSITION, "inline")
            .header(HttpHeaders.CACHE_CONTROL, "private, max-age=86400")
            .body(resource);
    }

    /** Extrait l'identifiant YouTube d'une URL (watch, shorts, court, embed) ou d'un identifiant nu. */
    public static String youtubeIdOf(String url) {
        // A null or blank input returns null, so callers treat null as "no id found".
        if (url == null || url.isBlank()) {
            return null;
        }
        Matcher matcher = YOUTUBE.matcher(url.trim());
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Without a recognizable URL, an input that is exactly 11 id characters is taken as the
        // bare id itself.
        if (url.trim().matches("[A-Za-z0-9_-]{11}")) {
            return url.trim();
        }
        return null;
    }

    // ---------- Internes ----------

    private void apply(InAppAnnouncement announcement, String title, String description, AnnouncementMediaType mediaType,
                       String youtubeUrl, String actionLabel, AnnouncementScope scope, String appKey,
                       boolean active, OffsetDateTime startsAt, OffsetDateTime endsAt,
                       MultipartFile file, boolean creating) throws IOException {
        // Shared by create and update: checks run before any field is written, so a missing title,
        // description or app key for an APP scope leaves the entity untouched.
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("Le titre est requis.");
        }
        if (description == null || description.isBlank()) {
            throw new IllegalArgumentException("La description est requise.");
        }
        // A null media type means no media, which leads below to the removal of any stored file.
        AnnouncementMediaType media = mediaType == null ? AnnouncementMediaType.NONE : mediaType;
        if (scope == AnnouncementScope.APP && (appKey == null || appKey.isBlank())) {
            throw new IllegalArgumentException("Choisissez l’application concernée.");
        }
        if (startsAt != null && endsAt != null && endsAt.isBefore(startsAt)) {
            throw new IllegalArgumentException("La fin doit être après le début.");
        }
        // Read before the fields are overwritten, so the checks below can compare the new media
        // type with the previous one.
        boolean wasActive = announcement.isActive();
        AnnouncementMediaType previousMedia = announcement.getMediaType();

        announcement.setTitle(title.trim());
        announcement.setDescription(description.trim());
        // A blank action label defaults to "Fermer"; a null scope defaults to GLOBAL, and appKey
        // is kept only for the APP scope, where the check above guarantees it is non-blank.
        announcement.setActionLabel(actionLabel == null || actionLabel.isBlank() ? "Fermer" : actionLabel.trim());
        announcement.setScope(scope == null ? AnnouncementScope.GLOBAL : scope);
        announcement.setAppKey(announcement.getScope() == AnnouncementScope.APP ? appKey.trim() : null);
        announcement.setStartsAt(startsAt);
        announcement.setEndsAt(endsAt);
        announcement.setActive(active);
        announcement.setMediaType(media);
        announcement.setUpdateAt(OffsetDateTime.now(ZoneOffset.UTC));

        if (media == AnnouncementMediaType.YOUTUBE) {
            String youtubeId = youtubeIdOf(youtubeUrl);
            // A blank link on update keeps the current YouTube id; a non-blank link that does not
            // parse throws even when an id is already stored.
            if (youtubeId == null && announcement.getYoutubeId() != null
                && (youtubeUrl == null || youtubeUrl.isBlank())) {
                youtubeId = announcement.getYoutubeId();
            }
            if (youtubeId == null) {
                throw new IllegalArgumentException("Lien YouTube invalide.");
            }
            // Switching to YouTube removes any previously stored file so that no orphan file stays
            // in mediaDir.
            deleteStoredFile(announcement);
            announcement.setYoutubeId(youtubeId);
            clearFile(announcement);
        } else if (media == AnnouncementMediaType.NONE) {
            deleteStoredFile(announcement);
            announcement.setYoutubeId(null);
            clearFile(announcement);
        } else {
            announcement.setYoutubeId(null);
            // For file media a new upload replaces the old file; without one, the existing file is
            // kept only on update when a file exists and the media type is unchanged, so switching
            // IMAGE to PDF without an upload throws.
            boolean hasNewFile = file != null && !file.isEmpty();
            if (hasNewFile) {
                storeFile(announcement, media, file);
            } else if (creating || announcement.getStorageName() == null || previousMedia != media) {
                throw new IllegalArgumentException("Déposez un fichier "
                    + media.name().toLowerCase(Locale.ROOT) + ".");
            }
        }
        // Sets publishedAt the first time the announcement is saved as active; later saves keep
        // it.
        if (active && announcement.getPublishedAt() == null) {
            announcement.setPublishedAt(OffsetDateTime.now(ZoneOffset.UTC));
        } else if (!wasActive && active && announcement.getPublishedAt() == null) {
            announcement.setPublishedAt(OffsetDateTime.now(ZoneOffset.UTC));
        }
    }

    private void storeFile(InAppAnnouncement announcement, AnnouncementMediaType media, MultipartFile file) throws IOException {
        // The type is accepted when either the client MIME type or the file name extension
        // matches, so neither has to be present.
        String mime = file.getContentType() == null ? "" : file.getContentType().toLowerCase(Locale.ROOT);
        String original = file.getOriginalFilename() == null ? "" : file.getOriginalFilename().toLowerCase(Locale.ROOT);
        String ext;
        String storedMime;
        long size = file.getSize();
        switch (media) {
            case IMAGE -> {
                // More than one flag can be true; the extension and stored MIME type then prefer
                // WebP, then PNG, then JPEG, so MIME "image/png" with name "photo.jpg" is stored
                // as ".png" and "image/png".
                boolean jpeg = mime.contains("jpeg") || mime.contains("jpg") || original.endsWith(".jpg") || original.endsWith(".jpeg");
                boolean png = mime.contains("png") || original.endsWith(".png");
                boolean webp = mime.contains("webp") || original.endsWith(".webp");
                if (!jpeg && !png && !webp) {
                    throw new IllegalArgumentException("L’image doit être un JPEG, un PNG ou un WebP.");
                }
                if (size > MAX_IMAGE) {
                    throw new IllegalArgumentException("L’image dépasse 8 Mo.");
                }
                ext = webp ? ".webp" : (png ? ".png" : ".jpg");
                storedMime = webp ? "image/webp" : (png ? "image/png" : "image/jpeg");
            }
            case GIF -> {
                if (!mime.contains("gif") && !original.endsWith(".gif")) {
                    throw new IllegalArgumentException("Le fichier doit être un GIF.");
                }
                if (size > MAX_GIF) {
                    throw new IllegalArgumentException("Le GIF dépasse 8 Mo.");
                }
                ext = ".gif";
                storedMime = "image/gif";
            }
            case PDF -> {
                if (!mime.contains("pdf") && !original.endsWith(".pdf")) {
                    throw new IllegalArgumentException("Le fichier doit être un PDF.");
                }
                if (size > MAX_PDF) {
                    throw new IllegalArgumentException("Le PDF dépasse 20 Mo.");
                }
                ext = ".pdf";
                storedMime = "application/pdf";
            }
            case VIDEO -> {
                boolean mp4 = mime.contains("mp4") || original.endsWith(".mp4");
                boolean webm = mime.contains("webm") || original.endsWith(".webm");
                if (!mp4 && !webm) {
                    throw new IllegalArgumentException("La vidéo doit être un MP4 ou un WebM.");
                }
                if (size > MAX_VIDEO) {
                    throw new IllegalArgumentException("La vidéo dépasse 80 Mo.");
                }
                ext = webm ? ".webm" : ".mp4";
                storedMime = webm ? "video/webm" : "video/mp4";
            }
            // YOUTUBE and NONE never reach here from apply, which handles them first.
            default -> throw new IllegalArgumentException("Type de média sans fichier.");
        }
        Files.createDirectories(mediaDir);
        // The old file is deleted only after validation has passed, so a rejected upload leaves
        // the current file in place.
        deleteStoredFile(announcement);
        // Named after the announcement id, so each announcement has at most one file, and a new
        // upload with another extension replaces the old one instead of sitting beside it.
        String storageName = announcement.getId() + ext;
        Path target = mediaDir.resolve(storageName).normalize();
        if (!target.startsWith(mediaDir)) {
            throw new IllegalArgumentException("Chemin de fichier refusé.");
        }
        file.transferTo(target);
        announcement.setStorageName(storageName);
        announcement.setMimeType(storedMime);
        announcement.setSizeBytes(size);
        // The client's original file name is stored as given, not lowercased, while the stored
        // MIME type comes from the detection above.
        announcement.setFileName(file.getOriginalFilename());
    }

    /**
     * Deletes the file when its resolved path stays inside mediaDir; a failed delete is ignored,
     * and the file fields are cleared in every case where a storage name was set.
     */
    private void deleteStoredFile(InAppAnnouncement announcement) {
        if (announcement.getStorageName() == null) {
            return;
        }
        Path path = mediaDir.resolve(announcement.getStorageName()).normalize();
        if (path.startsWith(mediaDir)) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
        }
        clearFile(announcement);
    }

    /**
     * Clears only the four file fields; the YouTube id and the media type are left as they are.
     */
    private static void clearFile(InAppAnnouncement announcement) {
        announcement.setStorageName(null);
        announcement.setMimeType(null);
        announcement.setSizeBytes(null);
        announcement.setFileName(null);
    }

    /**
     * LinkedHashMap keeps the keys in insertion order in the API output; name() needs mediaType
     * and scope to be non-null, which apply always sets.
     */
    private static Map<String, Object> toApi(InAppAnnouncement row) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", row.getId());
        item.put("title", row.getTitle());
        item.put("description", row.getDescription());
        item.put("mediaType", row.getMediaType().name());
        item.put("actionLabel", row.getActionLabel());
        item.put("youtubeId", row.getYoutubeId());
        item.put("mimeType", row.getMimeType());
        item.put("fileName", row.getFileName());
        item.put("scope", row.getScope().name());
        item.put("appKey", row.getAppKey());
        return item;
    }
}
