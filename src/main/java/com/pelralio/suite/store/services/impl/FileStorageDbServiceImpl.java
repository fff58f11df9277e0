/*
 * Stores files as base64 payloads and compresses each payload toward a target size before it is
 * written. save, update and the batch entry recompressStoredFile all go through
 * compressFileStoragePayload, which rewrites base64 and replaces size with an estimate of the
 * compressed bytes. Any size limit is therefore checked against the compressed result. The
 * createAt and updateAt timestamps are set here, not by the caller, and update falls back to save
 * when the id has no row at all.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.admin.dto.FileRecompressionResultRow;
import com.pelralio.suite.store.models.FileStorage;
import com.pelralio.suite.store.repositories.FileStorageRepository;
import com.pelralio.suite.store.services.FileStorageDbService;
import com.pelralio.suite.store.services.media.MediaPayloadSizeUtil;
import com.pelralio.suite.store.services.media.TargetSizeMediaCompressionService;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileStorageDbServiceImpl implements FileStorageDbService {

    /**
     * Logs go to one named logger channel instead of one named after the class, so every
     * compression message shares a single category.
     */
    private static final Logger log = LoggerFactory.getLogger("MEDIA_COMPRESSION");

    /**
     * The upper bound is 5 * 1024 * 1024 = 5,242,880 bytes, inclusive, and is checked against the
     * size after compression. MIN_SIZE of 1 rejects zero-byte files and is also the floor the
     * compressed size estimate is raised to.
     */
    public static final int MAX_SIZE = 5 * 1024 * 1024;
    public static final int MIN_SIZE = 1;

    @Autowired
    private FileStorageRepository fileStorageRepository;

    @Autowired
    private TargetSizeMediaCompressionService mediaCompressionService;

    @Override
    @Transactional
    public FileStorage save(FileStorage fileStorage) {
        // Compression runs before validation, so an input whose stated size exceeds MAX_SIZE still
        // passes when its compressed estimate fits. With a blank base64, compression is skipped
        // and the caller's size is checked as given.
        compressFileStoragePayload(fileStorage);

        if (fileStorage.getSize() == null || fileStorage.getSize() < MIN_SIZE || fileStorage.getSize() > MAX_SIZE) {
            throw new IllegalArgumentException("La taille du fichier doit être entre " + MIN_SIZE + " et " + MAX_SIZE + " octets.");
        }
        // A single instant is used for both timestamps, so a new record gets equal createAt and
        // updateAt, while an existing createAt is kept.
        OffsetDateTime now = OffsetDateTime.now();
        if (fileStorage.getCreateAt() == null) {
            fileStorage.setCreateAt(now);
        }
        fileStorage.setUpdateAt(now);
        return fileStorageRepository.save(fileStorage);
    }

    @Override
    public Optional<FileStorage> findByStructureIdAndId(String structureId, String id) {
        // The derived query is scoped by structureId and excludes rows whose deleteAt is set.
        return fileStorageRepository.findByStructureIdAndIdAndDeleteAtIsNull(structureId, id);
    }

    /**
     * REQUIRES_NEW gives each call its own transaction and suspends any caller transaction, so one
     * file's rewrite commits apart from the others in a batch. findById also returns soft-deleted
     * records, so those are recompressed too. An unknown id yields an empty Optional. A blank
     * payload or any exception yields an error row, and success yields an ok row with the
     * estimated bytes before and after.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<FileRecompressionResultRow> recompressStoredFile(String id) {
        Optional<FileStorage> opt = fileStorageRepository.findById(id);
        if (opt.isEmpty()) {
            log.warn("file_storage batch: id introuvable {}", id);
            return Optional.empty();
        }
        FileStorage file = opt.get();
        // These fallbacks keep the result row filled: the id is reported when the file name is
        // null, and an empty string when the structure is null.
        String fileName = file.getFileName() != null ? file.getFileName() : id;
        String structureId = file.getStructureId() != null ? file.getStructureId() : "";
        if (file.getBase64() == null || file.getBase64().isBlank()) {
            log.warn("file_storage batch: base64 vide id={}", id);
            return Optional.of(
                    FileRecompressionResultRow.error(id, fileName, structureId, structureId, "Contenu base64 vide"));
        }
        try {
            String before = file.getBase64();
            long oldBytes = MediaPayloadSizeUtil.estimatePayloadBytes(before);
            log.info("file_storage batch: début id={} supprimé={} ~{} o", id, file.getDeleteAt() != null, oldBytes);
            compressFileStoragePayload(file);
            long newBytes = MediaPayloadSizeUtil.estimatePayloadBytes(file.getBase64());
            // Unlike save, no MIN_SIZE/MAX_SIZE check runs here, and updateAt is taken in UTC
            // instead of the default zone used by the other methods.
            file.setUpdateAt(OffsetDateTime.now(ZoneOffset.UTC));
            fileStorageRepository.save(file);
            log.info("file_storage batch: fin id={} — {} o -> {} o", id, oldBytes, newBytes);
            return Optional.of(FileRecompressionResultRow.ok(
                    id, fileName, structureId, structureId, oldBytes, newBytes));
        } catch (Exception e) {
            log.error("file_storage batch: échec id={}: {}", id, e.getMessage());
            return Optional.of(FileRecompressionResultRow.error(
                    id, fileName, structureId, structureId, e.getMessage()));
        }
    }

    /**
     * Merges a partial FileStorage into the stored one, where null fields leave stored values
     * unchanged. An id with no row re-creates the record from a complete payload. A soft-deleted
     * row counts as existing and keeps its deleteAt.
     */
    @Override
    @Transactional
    public Optional<FileStorage> update(String id, FileStorage fileStorage) {
        Optional<FileStorage> existing = fileStorageRepository.findById(id);
        if (existing.isEmpty()) {
            // Re-creation needs every required field; save then compresses the payload and checks
            // the size. deleteAt is cleared so the new row is active.
            validateFileStoragePayload(fileStorage);
            fileStorage.setId(id);
            fileStorage.setDeleteAt(null);
            log.info("file_storage: recréation id={} structureId={} (enregistrement absent)", id, fileStorage.getStructureId());
            return Optional.of(save(fileStorage));
        }
        // Only a supplied payload is compressed. Compression replaces the incoming size with its
        // estimate, so a caller-sent size is overridden whenever base64 is non-blank.
        if (fileStorage.getBase64() != null) {
            compressFileStoragePayload(fileStorage);
        }
        // A null size skips the range check, since size is optional in a partial update.
        if (fileStorage.getSize() != null
                && (fileStorage.getSize() < MIN_SIZE || fileStorage.getSize() > MAX_SIZE)) {
            throw new IllegalArgumentException("La taille du fichier doit être entre " + MIN_SIZE + " et " + MAX_SIZE + " octets.");
        }
        FileStorage toUpdate = existing.get();
        if (fileStorage.getFileName() != null) {
            toUpdate.setFileName(fileStorage.getFileName());
        }
        if (fileStorage.getExtension() != null) {
            toUpdate.setExtension(fileStorage.getExtension());
        }
        if (fileStorage.getMimeType() != null) {
            toUpdate.setMimeType(fileStorage.getMimeType());
        }
        // Payload and size are written together so the stored size follows the new payload.
        // Without a payload, a lone size can still be changed.
        if (fileStorage.getBase64() != null) {
            toUpdate.setBase64(fileStorage.getBase64());
            toUpdate.setSize(fileStorage.getSize());
        } else if (fileStorage.getSize() != null) {
            toUpdate.setSize(fileStorage.getSize());
        }
        toUpdate.setUpdateAt(OffsetDateTime.now());
        return Optional.of(fileStorageRepository.save(toUpdate));
    }

    /**
     * Checks only for null, so blank strings pass; size is range-checked later by save.
     */
    private static void validateFileStoragePayload(FileStorage fileStorage) {
        if (fileStorage.getApiObjetId() == null || fileStorage.getStructureId() == null
                || fileStorage.getFileName() == null || fileStorage.getExtension() == null
                || fileStorage.getMimeType() == null || fileStorage.getBase64() == null
                || fileStorage.getSize() == null) {
            throw new IllegalArgumentException("apiObjetId, structureId, fileName, extension, mimeType, base64 et size sont requis");
        }
    }

    /**
     * Mutates its argument in place. For example, a payload whose compressed estimate is 0 bytes
     * gets size 1 because of the Math.max floor. A null or blank payload leaves both base64 and
     * size untouched.
     */
    private void compressFileStoragePayload(FileStorage fileStorage) {
        if (fileStorage.getBase64() == null || fileStorage.getBase64().isBlank()) {
            log.warn("file_storage: base64 vide, compression ignorée id={} structureId={}",
                    fileStorage.getId(), fileStorage.getStructureId());
            return;
        }
        int beforeChars = fileStorage.getBase64().length();
        // A null size is logged as 0.
        int beforeSize = fileStorage.getSize() != null ? fileStorage.getSize().intValue() : 0;
        log.info("file_storage: compression avant save id={} structureId={} payload={} car. size={}",
                fileStorage.getId(), fileStorage.getStructureId(), beforeChars, beforeSize);

        String compressed = mediaCompressionService.compressMediaValue(fileStorage.getBase64());
        fileStorage.setBase64(compressed);
        fileStorage.setSize(
                Math.max(MIN_SIZE, MediaPayloadSizeUtil.estimatePayloadBytes(compressed)));

        log.info("file_storage: compression après save id={} payload={} car. size estimée={}",
                fileStorage.getId(),
                compressed != null ? compressed.length() : 0,
                fileStorage.getSize());
    }
}
