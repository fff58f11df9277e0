/*
 * Receives a release file in fixed-size chunks over several requests and hands the assembled file
 * to the publication service. Each upload is a session directory named by its UUID under a
 * temporary root. The directory holds meta.json with the release fields and data.part, which grows
 * as each chunk is written at its index times the chunk size. initUpload creates or resumes a
 * session and reports the chunk size and the bytes already held; clients then send chunks in
 * order, may poll getStatus, and finish with completeUpload. Chunk writes and completion run under
 * an exclusive per-session lock, status reads under a shared one, and abortUpload simply deletes
 * the directory.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.ChunkedUploadInitResponse;
import com.pelralio.suite.store.dto.ChunkedUploadStatusResponse;
import com.pelralio.suite.store.dto.PublishedUpdateReleaseDto;
import com.pelralio.suite.store.exception.FileStorageException;
import com.pelralio.suite.store.services.ChunkedReleaseUploadService;
import com.pelralio.suite.store.services.UpdateReleasePlatformRules;
import com.pelralio.suite.store.services.UpdateReleasePublicationService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class ChunkedReleaseUploadServiceImpl implements ChunkedReleaseUploadService {

    /**
     * Client-supplied IDs must match the textual UUID form before they are used as a directory
     * name, so an ID can never contain path separators or "..".
     */
    private static final Pattern UPLOAD_ID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * 5 MiB, used when the configured size is zero or negative; it equals the property default of
     * 5242880.
     */
    private static final int DEFAULT_CHUNK_SIZE = 5 * 1024 * 1024;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * One monitor object per session directory, created on first use, so threads of this process
     * touching the same session queue up before taking the file lock.
     */
    private final ConcurrentMap<Path, Object> sessionMonitors = new ConcurrentHashMap<>();

    @Value("${app.update.storage-root:/feats/upload/suite/style}")
    private String updateStorageRoot;

    @Value("${app.update.upload.chunk-size-bytes:5242880}")
    private int chunkSizeBytes;

    @Autowired
    private UpdateReleasePublicationService updateReleasePublicationService;

    @Override
    public ChunkedUploadInitResponse initUpload(String uploadId, String fileName, long fileSize,
                                                String platform, String extension, String versionName,
                                                String versionNumber, String releaseNote) {
        // Validation runs first, so a bad request never creates or deletes a session directory.
        validateInit(fileName, fileSize, platform, extension, versionName, versionNumber);

        Path tempRoot = tempUploadRoot();
        String effectiveUploadId;
        Path sessionDir;
        boolean resumed = false;

        // A session is reused only when the client sends a well-formed ID; a missing, blank or
        // malformed ID always starts a fresh session under a new random UUID.
        if (uploadId != null && !uploadId.isBlank() && isValidUploadId(uploadId)) {
            sessionDir = tempRoot.resolve(uploadId);
            if (Files.isDirectory(sessionDir)) {
                UploadSessionMeta meta = readMeta(sessionDir);
                // A stored session whose file name, size, platform, extension or version differs
                // from the request is discarded, so bytes from another file are never continued.
                if (!meta.matches(fileName, fileSize, platform, extension, versionName, versionNumber)) {
                    log.warn("Session {} incompatible (attendu {} / {} octets, reçu {} / {}), redémarrage propre",
                            uploadId, meta.fileName, meta.fileSize, fileName, fileSize);
                    deleteSessionQuietly(sessionDir);
                    sessionDir = createSession(tempRoot, uploadId, fileName, fileSize,
                            platform, extension, versionName, versionNumber, releaseNote);
                } else {
                    resumed = true;
                }
                effectiveUploadId = uploadId;
            } else {
                // A valid ID with no directory yet (for example after completion or abort) gets a
                // new session under that same ID.
                sessionDir = createSession(tempRoot, uploadId, fileName, fileSize,
                        platform, extension, versionName, versionNumber, releaseNote);
                effectiveUploadId = uploadId;
            }
        } else {
            effectiveUploadId = UUID.randomUUID().toString();
            sessionDir = createSession(tempRoot, effectiveUploadId, fileName, fileSize,
                    platform, extension, versionName, versionNumber, releaseNote);
        }

        Path partFile = partFile(sessionDir);
        // For a resumed session this is how far the client may skip ahead; a new session reports 0
        // because createSession creates an empty data.part.
        long bytesReceived = existingPartSize(partFile);
        int chunkSize = effectiveChunkSize();
        int totalChunks = totalChunks(fileSize, chunkSize);

        log.info("Upload morceaux {} — fichier {} ({} octets), reçu {} / {}, {} morceau(x)",
                effectiveUploadId, fileName, fileSize, bytesReceived, fileSize, totalChunks);

        return ChunkedUploadInitResponse.builder()
                .uploadId(effectiveUploadId)
                .chunkSize(chunkSize)
                .bytesReceived(bytesReceived)
                .fileSize(fileSize)
                .totalChunks(totalChunks)
                .resumed(resumed && bytesReceived > 0)
                .build();
    }

    @Override
    public ChunkedUploadStatusResponse getStatus(String uploadId) {
        Path sessionDir = requireSession(uploadId);
        // The shared lock lets several status reads run together while keeping them from seeing
        // data.part in the middle of a chunk write.
        return withSessionReadLock(sessionDir, () -> {
            UploadSessionMeta meta = readMeta(sessionDir);
            long bytesReceived = existingPartSize(partFile(sessionDir));
            int chunkSize = effectiveChunkSize();
            return ChunkedUploadStatusResponse.builder()
                    .uploadId(uploadId)
                    .bytesReceived(bytesReceived)
                    .fileSize(meta.fileSize)
                    .totalChunks(totalChunks(meta.fileSize, chunkSize))
                    .nextChunkIndex(computeNextChunkIndex(bytesReceived, meta.fileSize, chunkSize))
                    .build();
        });
    }

    @Override
    public ChunkedUploadStatusResponse uploadChunk(String uploadId, int chunkIndex, MultipartFile chunk) {
        if (chunk == null || chunk.isEmpty()) {
            throw new IllegalArgumentException("Morceau vide ou absent.");
        }
        if (chunkIndex < 0) {
            throw new IllegalArgumentException("Index de morceau invalide.");
        }

        Path sessionDir = requireSession(uploadId);
        return withSessionWriteLock(sessionDir, () -> {
            UploadSessionMeta meta = readMeta(sessionDir);
            int chunkSize = effectiveChunkSize();
            int totalChunks = totalChunks(meta.fileSize, chunkSize);

            // With a 12 MiB file and 5 MiB chunks there are 3 chunks, so only indexes 0, 1 and 2
            // are accepted.
            if (chunkIndex >= totalChunks) {
                throw new IllegalArgumentException("Index de morceau hors limites.");
            }

            // The cast to long keeps large offsets correct: index 500 at 5 MiB is 2,621,440,000
            // bytes, beyond the int range.
            long offset = (long) chunkIndex * chunkSize;
            // Every chunk is full size except the last: for a 12 MiB file, chunk 2 starts at 10
            // MiB and may hold at most min(5 MiB, 2 MiB) = 2 MiB.
            long expectedChunkBytes = Math.min(chunkSize, meta.fileSize - offset);
            if (chunk.getSize() > expectedChunkBytes) {
                throw new IllegalArgumentException("Morceau trop volumineux pour cette position.");
            }

            Path partFile = partFile(sessionDir);
            long currentSize = existingPartSize(partFile);

            // A resent chunk whose bytes are already fully on disk is acknowledged without
            // writing, which makes retries idempotent.
            if (currentSize >= offset + expectedChunkBytes) {
                log.debug("Morceau {} déjà reçu pour {} ({} octets)", chunkIndex, uploadId, currentSize);
                return buildStatus(uploadId, meta, partFile);
            }

            if (currentSize > offset) {
                // Morceau partiellement écrit : reprise depuis le début de ce morceau
                log.debug("Réécriture partielle du morceau {} pour {} (taille {} → offset {})",
                        chunkIndex, uploadId, currentSize, offset);
                // Cutting the file back to the chunk start discards a torn or short earlier write
                // before the chunk is written again.
                truncatePartFile(partFile, offset);
                currentSize = offset;
            }

            // Chunks must arrive in order: an index past the next missing one would leave a gap,
            // so it is refused. A chunk that arrived shorter than expected leaves the same gap for
            // the following index until that chunk is resent in full.
            if (currentSize < offset) {
                throw new IllegalStateException(
                        "Trou dans le fichier temporaire : attendu offset " + offset + " mais taille actuelle " + currentSize);
            }

            try (InputStream in = chunk.getInputStream();
                 FileChannel channel = FileChannel.open(partFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
                channel.position(offset);
                byte[] buffer = new byte[64 * 1024];
                int read;
                // InputStream.read returns -1 at end of stream, and with a non-empty buffer it
                // only returns 0 at that point too, so the loop copies the whole chunk.
                while ((read = in.read(buffer)) > 0) {
                    channel.write(ByteBuffer.wrap(buffer, 0, read));
                }
                // Data and file metadata are flushed to the device before the new size is
                // reported, so bytesReceived reflects what is durably stored.
                channel.force(true);
            } catch (IOException e) {
                throw new FileStorageException("Impossible d'écrire le morceau " + chunkIndex, e);
            }

            return buildStatus(uploadId, meta, partFile);
        });
    }

    @Override
    public PublishedUpdateReleaseDto completeUpload(String uploadId) {
        Path sessionDir = requireSession(uploadId);
        return withSessionWriteLock(sessionDir, () -> {
            UploadSessionMeta meta = readMeta(sessionDir);
            Path partFile = partFile(sessionDir);
            long size = existingPartSize(partFile);
            // Only an exact match counts. A short file is refused and the session is kept, so the
            // client can still send the missing chunks.
            if (size != meta.fileSize) {
                throw new IllegalArgumentException(
                        "Fichier incomplet : " + size + " / " + meta.fileSize + " octets reçus.");
            }
            try {
                return updateReleasePublicationService.publishAssembledFile(
                        partFile,
                        meta.fileName,
                        meta.platform,
                        meta.extension,
                        meta.versionName,
                        meta.versionNumber,
                        meta.releaseNote);
            } finally {
                // Once publication has been attempted the session is removed whether it succeeded
                // or threw, so a failed publish needs a new upload.
                deleteSessionQuietly(sessionDir);
            }
        });
    }

    @Override
    public void abortUpload(String uploadId) {
        // Malformed or empty IDs are ignored rather than reported, and an ID with no directory is
        // a no-op too, so abort can be called repeatedly.
        if (uploadId == null || uploadId.isBlank() || !isValidUploadId(uploadId)) {
            return;
        }
        Path sessionDir = tempUploadRoot().resolve(uploadId);
        deleteSessionQuietly(sessionDir);
    }

    private ChunkedUploadStatusResponse buildStatus(String uploadId, UploadSessionMeta meta, Path partFile) {
        long bytesReceived = existingPartSize(partFile);
        int chunkSize = effectiveChunkSize();
        return ChunkedUploadStatusResponse.builder()
                .uploadId(uploadId)
                .bytesReceived(bytesReceived)
                .fileSize(meta.fileSize)
                .totalChunks(totalChunks(meta.fileSize, chunkSize))
                .nextChunkIndex(computeNextChunkIndex(bytesReceived, meta.fileSize, chunkSize))
                .build();
    }

    /**
     * Returns the index of the chunk holding the first missing byte, or the chunk count once the
     * file is complete. Example with 5 MiB chunks: 7 MiB received gives 7/5 = 1, telling the
     * client to resend chunk 1 from its start, and uploadChunk then truncates back to 5 MiB.
     */
    private static int computeNextChunkIndex(long bytesReceived, long fileSize, int chunkSize) {
        if (bytesReceived >= fileSize) {
            return totalChunks(fileSize, chunkSize);
        }
        long remainder = bytesReceived % chunkSize;
        if (remainder == 0) {
            return (int) (bytesReceived / chunkSize);
        }
        return (int) (bytesReceived / chunkSize);
    }

    private <T> T withSessionWriteLock(Path sessionDir, Callable<T> action) {
        return withSessionLock(sessionDir, false, action);
    }

    private <T> T withSessionReadLock(Path sessionDir, Callable<T> action) {
        return withSessionLock(sessionDir, true, action);
    }

    /**
     * Locking goes through a lock file in the session directory, so it also serialises requests
     * from other processes sharing the storage root. Reads take a shared lock, and chunk writes
     * and completion take an exclusive one. Within this process, requests for the same session
     * are serialised on a per-session monitor first, since file locks are held per process.
     */
    private <T> T withSessionLock(Path sessionDir, boolean shared, Callable<T> action) {
        // The lock lives in a separate file inside the session, so locking never blocks reads or
        // truncation of data.part itself.
        Path lockFile = sessionDir.resolve(".writing.lock");
        try {
            // Creating the directory and lock file beforehand lets the RandomAccessFile below open
            // in "rw" mode.
            Files.createDirectories(sessionDir);
            if (!Files.exists(lockFile)) {
                Files.createFile(lockFile);
            }
            Object monitor = sessionMonitors.computeIfAbsent(sessionDir, k -> new Object());
            synchronized (monitor) {
                // A shared lock over the whole range lets readers overlap; the exclusive lock()
                // form blocks until every other holder releases. Both are released when the try
                // block closes the channel.
                try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(lockFile.toFile(), "rw");
                     java.nio.channels.FileLock lock = shared
                             ? raf.getChannel().lock(0, Long.MAX_VALUE, true)
                             : raf.getChannel().lock()) {
                    return action.call();
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | FileStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new FileStorageException("Erreur pendant l'upload morceaux", e);
        }
    }

    private Path createSession(Path tempRoot, String uploadId, String fileName, long fileSize,
                               String platform, String extension, String versionName,
                               String versionNumber, String releaseNote) {
        Path sessionDir = tempRoot.resolve(uploadId);
        try {
            Files.createDirectories(sessionDir);
            // Platform and extension are normalised before being stored, so meta.json always holds
            // the canonical forms that matches compares against.
            String normalizedPlatform = UpdateReleasePlatformRules.normalizePlatform(platform);
            String normalizedExtension = UpdateReleasePlatformRules.normalizeExtension(extension);
            UpdateReleasePlatformRules.validatePlatformExtensionPair(normalizedPlatform, normalizedExtension);

            UploadSessionMeta meta = new UploadSessionMeta(
                    fileName,
                    fileSize,
                    normalizedPlatform,
                    normalizedExtension,
                    versionName.trim(),
                    versionNumber.trim(),
                    releaseNote == null ? "" : releaseNote,
                    Instant.now().toString()
            );
            objectMapper.writeValue(metaFile(sessionDir).toFile(), meta);

            Path part = partFile(sessionDir);
            if (!Files.exists(part)) {
                Files.createFile(part);
            }
            return sessionDir;
        } catch (IOException e) {
            // A partly written session is removed on I/O failure so a later init does not find a
            // directory without readable metadata.
            deleteSessionQuietly(sessionDir);
            throw new FileStorageException("Impossible de créer la session d'upload", e);
        }
    }

    private void validateInit(String fileName, long fileSize, String platform, String extension,
                                String versionName, String versionNumber) {
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("Nom de fichier requis.");
        }
        // Rejecting "..", "/" and "\" keeps the file name to a single path element.
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("Nom de fichier invalide.");
        }
        if (fileSize <= 0) {
            throw new IllegalArgumentException("Taille de fichier invalide.");
        }
        String normalizedPlatform = UpdateReleasePlatformRules.normalizePlatform(platform);
        String ext = UpdateReleasePlatformRules.normalizeExtension(extension);
        UpdateReleasePlatformRules.validatePlatformExtensionPair(normalizedPlatform, ext);
        // The comparison is case-insensitive, so a name whose suffix differs from the normalised
        // extension only in case is accepted.
        if (!fileName.toLowerCase().endsWith("." + ext.toLowerCase())) {
            throw new IllegalArgumentException("Le fichier doit avoir l'extension ." + ext.toLowerCase());
        }
        if (versionName == null || versionName.isBlank()) {
            throw new IllegalArgumentException("Le nom de version est requis.");
        }
        if (versionNumber == null || versionNumber.isBlank()) {
            throw new IllegalArgumentException("Le numéro de version est requis.");
        }
        // The version number is held to the same single-element rule as the file name.
        if (versionNumber.contains("..") || versionNumber.contains("/") || versionNumber.contains("\\")) {
            throw new IllegalArgumentException("Numéro de version invalide.");
        }
    }

    private Path requireSession(String uploadId) {
        if (!isValidUploadId(uploadId)) {
            throw new IllegalArgumentException("Identifiant d'upload invalide.");
        }
        Path sessionDir = tempUploadRoot().resolve(uploadId);
        // A directory that was completed, aborted or never created gives the same "not found or
        // expired" error.
        if (!Files.isDirectory(sessionDir)) {
            throw new IllegalArgumentException("Session d'upload introuvable ou expirée.");
        }
        return sessionDir;
    }

    private UploadSessionMeta readMeta(Path sessionDir) {
        try {
            return objectMapper.readValue(metaFile(sessionDir).toFile(), UploadSessionMeta.class);
        } catch (IOException e) {
            throw new FileStorageException("Métadonnées d'upload illisibles", e);
        }
    }

    private Path tempUploadRoot() {
        // The temporary area sits under the absolute, normalised storage root and is created on
        // demand, so each call returns an existing directory.
        Path root = Paths.get(updateStorageRoot).toAbsolutePath().normalize().resolve(".upload-temp");
        try {
            Files.createDirectories(root);
            return root;
        } catch (IOException e) {
            throw new FileStorageException("Impossible de créer le répertoire temporaire d'upload", e);
        }
    }

    private static Path metaFile(Path sessionDir) {
        return sessionDir.resolve("meta.json");
    }

    private static Path partFile(Path sessionDir) {
        return sessionDir.resolve("data.part");
    }

    private static long existingPartSize(Path partFile) {
        try {
            // A missing file or a failure to read its size counts as 0 bytes received rather than
            // an error.
            return Files.exists(partFile) ? Files.size(partFile) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    private static void truncatePartFile(Path partFile, long offset) {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(partFile.toFile(), "rw")) {
            // setLength shortens the file to exactly offset bytes, dropping everything from the
            // chunk start onward.
            raf.setLength(offset);
        } catch (IOException e) {
            throw new FileStorageException("Impossible de tronquer le fichier temporaire", e);
        }
    }

    private void deleteSessionQuietly(Path sessionDir) {
        if (sessionDir == null || !Files.exists(sessionDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(sessionDir)) {
            // Reverse order puts every child path before its parent directory, so files are
            // deleted before the directories holding them.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // Failures are only logged: cleanup never turns a successful or already-failed
                    // operation into a new error.
                    log.warn("Suppression {} : {}", path, e.getMessage());
                }
            });
        } catch (IOException e) {
            log.warn("Nettoyage session {} : {}", sessionDir, e.getMessage());
        }
    }

    private int effectiveChunkSize() {
        return chunkSizeBytes > 0 ? chunkSizeBytes : DEFAULT_CHUNK_SIZE;
    }

    private static int totalChunks(long fileSize, int chunkSize) {
        // Integer ceiling division: 12 MiB at 5 MiB per chunk gives (12 + 5 − 1) / 5 = 3 chunks.
        return (int) ((fileSize + chunkSize - 1L) / chunkSize);
    }

    private static boolean isValidUploadId(String uploadId) {
        return UPLOAD_ID_PATTERN.matcher(uploadId).matches();
    }

    /**
     * Serialised to meta.json by Jackson; createdAt holds the ISO-8601 text of the creation
     * instant.
     */
    private record UploadSessionMeta(
            String fileName,
            long fileSize,
            String platform,
            String extension,
            String versionName,
            String versionNumber,
            String releaseNote,
            String createdAt) {

        boolean matches(String fileName, long fileSize, String platform, String extension,
                        String versionName, String versionNumber) {
            // The file name and versions are compared exactly (after trimming the versions), while
            // platform and extension ignore case, because the stored values are normalised but the
            // incoming ones are not.
            return this.fileName.equals(fileName)
                    && this.fileSize == fileSize
                    && this.platform.equalsIgnoreCase(platform.trim())
                    && this.extension.equalsIgnoreCase(extension.trim())
                    && this.versionName.equals(versionName.trim())
                    && this.versionNumber.equals(versionNumber.trim());
        }
    }
}
