/*
 * Stores images, videos and PDFs attached to support tickets on disk under the configured upload
 * directory and records each one as a SupportTicketAttachment row. The constructor resolves an
 * absolute, normalized upload root and creates its support-tickets subdirectory, throwing
 * FileStorageException if it cannot. addToTicket checks that the ticket exists and is not deleted,
 * drops empty parts, enforces per-upload and per-ticket counts, then for each file validates size
 * and extension, writes it to support-tickets/<ticketId>/<uuid>_<name> and saves a row with an
 * increasing sort index. loadAsResource goes the other way: it finds the row by id, resolves its
 * stored relative path under the same root and returns the file as a readable resource. Both
 * writing and reading go through resolveStoredPath, which rejects any path that normalizes outside
 * the root.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.exception.FileStorageException;
import com.pelralio.suite.store.exception.MyFileNotFoundException;
import com.pelralio.suite.store.models.SupportTicketAttachment;
import com.pelralio.suite.store.repositories.SupportTicketAttachmentRepository;
import com.pelralio.suite.store.repositories.SupportTicketRepository;
import com.pelralio.suite.store.services.SupportTicketAttachmentService;
import com.pelralio.suite.store.services.storage.FileStorageProperties;

import jakarta.persistence.EntityNotFoundException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class SupportTicketAttachmentServiceImpl implements SupportTicketAttachmentService {

    /**
     * The per-upload limit counts only non-empty parts, the per-ticket limit includes attachments
     * already saved, and the byte cap is 15 * 1024 * 1024 = 15,728,640.
     */
    private static final int MAX_FILES_PER_UPLOAD = 20;
    private static final int MAX_FILES_PER_TICKET = 50;
    private static final long MAX_FILE_BYTES = 15 * 1024 * 1024;

    /**
     * Entries are lowercase and extensionOf lowercases too, so "PHOTO.JPG" passes; "svg" is
     * accepted here but has no case in contentTypeForExtension, so it maps to
     * application/octet-stream.
     */
    private static final Set<String> ALLOWED_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg",
            "mp4", "webm", "mov", "avi", "mkv",
            "pdf"
    );

    /**
     * Kept absolute and normalized so the prefix test in resolveStoredPath compares paths of the
     * same form.
     */
    private final Path uploadRoot;
    private final SupportTicketAttachmentRepository attachmentRepository;
    private final SupportTicketRepository supportTicketRepository;

    public SupportTicketAttachmentServiceImpl(
            FileStorageProperties fileStorageProperties,
            SupportTicketAttachmentRepository attachmentRepository,
            SupportTicketRepository supportTicketRepository) {
        this.uploadRoot = Paths.get(fileStorageProperties.getUploadDir()).toAbsolutePath().normalize();
        this.attachmentRepository = attachmentRepository;
        this.supportTicketRepository = supportTicketRepository;
        try {
            // createDirectories does nothing when the folder already exists, so restarts do not
            // fail.
            Files.createDirectories(this.uploadRoot.resolve("support-tickets"));
        } catch (IOException e) {
            throw new FileStorageException("Impossible de créer le répertoire des pièces jointes tickets.", e);
        }
    }

    @Override
    public List<SupportTicketAttachment> listForTicket(String ticketId) {
        // A missing or deleted ticket throws EntityNotFoundException before any lookup; results
        // are ordered by sortIndex, then createdAt.
        requireTicket(ticketId);
        return attachmentRepository.findByTicketIdOrderBySortIndexAscCreatedAtAsc(ticketId);
    }

    @Override
    @Transactional
    public void addToTicket(String ticketId, MultipartFile[] files) {
        requireTicket(ticketId);
        if (files == null || files.length == 0) {
            return;
        }

        // The existing count is read once; it feeds the per-ticket limit and the first sort index.
        int existing = attachmentRepository.countByTicketId(ticketId);
        List<MultipartFile> incoming = new ArrayList<>();
        for (MultipartFile f : files) {
            if (f != null && !f.isEmpty()) {
                incoming.add(f);
            }
        }
        if (incoming.isEmpty()) {
            return;
        }
        // Both limits are checked before any file is written: 45 existing plus 6 incoming gives 51
        // > 50 and rejects the whole batch, while 45 plus 5 passes.
        if (incoming.size() > MAX_FILES_PER_UPLOAD) {
            throw new IllegalArgumentException("Maximum " + MAX_FILES_PER_UPLOAD + " fichiers par envoi.");
        }
        if (existing + incoming.size() > MAX_FILES_PER_TICKET) {
            throw new IllegalArgumentException("Maximum " + MAX_FILES_PER_TICKET + " médias par ticket.");
        }

        // New files get consecutive indexes after the existing ones: with 3 existing, two uploads
        // get 3 and 4.
        int sort = existing;
        for (MultipartFile file : incoming) {
            // Validation happens per file inside storeOne, so a bad file later in the batch throws
            // only after earlier files are already on disk.
            SupportTicketAttachment att = storeOne(ticketId, file, sort++);
            attachmentRepository.save(att);
        }
    }

    @Override
    public SupportTicketAttachment requireById(String attachmentId) {
        return attachmentRepository.findById(attachmentId)
                .orElseThrow(() -> new MyFileNotFoundException("Pièce jointe introuvable"));
    }

    @Override
    public String contentTypeFor(SupportTicketAttachment attachment) {
        // The type is derived from the original name's extension, not read from the stored
        // contentType field.
        return contentTypeForExtension(extensionOf(attachment.getOriginalFileName()));
    }

    @Override
    public Resource loadAsResource(String attachmentId) {
        SupportTicketAttachment att = requireById(attachmentId);
        // The persisted relative path is checked again, so a row pointing outside the root is
        // refused.
        Path file = resolveStoredPath(att.getStoredRelativePath());
        try {
            Resource resource = new UrlResource(file.toUri());
            // A row whose file is missing or unreadable yields MyFileNotFoundException naming the
            // original file.
            if (!resource.exists() || !resource.isReadable()) {
                throw new MyFileNotFoundException("Fichier introuvable : " + att.getOriginalFileName());
            }
            return resource;
        } catch (MalformedURLException e) {
            throw new MyFileNotFoundException("Fichier introuvable", e);
        }
    }

    private SupportTicketAttachment storeOne(String ticketId, MultipartFile file, int sortIndex) {
        validateFile(file);
        String original = sanitizeOriginalName(file.getOriginalFilename());
        // The random UUID prefix keeps stored names distinct when two uploads share a name, so
        // REPLACE_EXISTING does not overwrite another attachment.
        String storedName = UUID.randomUUID() + "_" + original;
        String relative = "support-tickets/" + ticketId + "/" + storedName;
        Path target = resolveStoredPath(relative);

        try {
            // The per-ticket folder is created on that ticket's first upload.
            Files.createDirectories(target.getParent());
            Files.copy(file.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileStorageException("Impossible d'enregistrer le fichier " + original, e);
        }

        SupportTicketAttachment att = new SupportTicketAttachment();
        att.setTicketId(ticketId);
        att.setOriginalFileName(original);
        att.setStoredRelativePath(relative);
        att.setContentType(resolveContentType(file, original));
        att.setFileSizeBytes(file.getSize());
        att.setSortIndex(sortIndex);
        return att;
    }

    private void validateFile(MultipartFile file) {
        // The size check is strict, so a file of exactly 15,728,640 bytes passes.
        if (file.getSize() > MAX_FILE_BYTES) {
            throw new IllegalArgumentException("Fichier trop volumineux (max 15 Mo) : " + file.getOriginalFilename());
        }
        String ext = extensionOf(file.getOriginalFilename());
        // A name without a dot, or ending in one, gives an empty extension and is refused;
        // "backup.tar.gz" yields "gz", which is not allowed.
        if (ext.isEmpty() || !ALLOWED_EXTENSIONS.contains(ext)) {
            throw new IllegalArgumentException("Type de fichier non autorisé : " + file.getOriginalFilename());
        }
    }

    private static String extensionOf(String name) {
        // Only the text after the last dot counts, lowercased with the root locale so the result
        // does not depend on the server language: "Clip.MP4" gives "mp4".
        if (name == null || !name.contains(".")) {
            return "";
        }
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String sanitizeOriginalName(String name) {
        // A blank name becomes "fichier"; other names are trimmed.
        String base = name == null || name.isBlank() ? "fichier" : name.trim();
        // Slashes of both kinds become underscores so the name cannot add directory levels; any
        // "..", even inside "my..file.pdf", is then refused.
        base = base.replace("\\", "_").replace("/", "_");
        if (base.contains("..")) {
            throw new FileStorageException("Nom de fichier invalide");
        }
        // Keeping the last 200 characters preserves the extension: a 250-character name loses its
        // first 50.
        if (base.length() > 200) {
            base = base.substring(base.length() - 200);
        }
        return base;
    }

    private static String resolveContentType(MultipartFile file, String original) {
        return contentTypeForExtension(extensionOf(original));
    }

    /**
     * Any extension not listed, including "svg" and "", maps to application/octet-stream.
     */
    private static String contentTypeForExtension(String ext) {
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "bmp" -> "image/bmp";
            case "pdf" -> "application/pdf";
            case "mp4" -> "video/mp4";
            case "webm" -> "video/webm";
            case "mov" -> "video/quicktime";
            case "avi" -> "video/x-msvideo";
            case "mkv" -> "video/x-matroska";
            default -> "application/octet-stream";
        };
    }

    private Path resolveStoredPath(String relative) {
        // normalize collapses "." and ".." before the check, and Path.startsWith compares whole
        // name elements, so a sibling such as "/data/uploads2" does not match a root of
        // "/data/uploads".
        Path p = uploadRoot.resolve(relative).normalize();
        if (!p.startsWith(uploadRoot)) {
            throw new FileStorageException("Chemin de stockage invalide");
        }
        return p;
    }

    private void requireTicket(String ticketId) {
        // Only tickets whose deleteAt is null count; the found ticket is discarded, since this
        // serves only as an existence check.
        supportTicketRepository.findByIdAndDeleteAtIsNull(ticketId)
                .orElseThrow(() -> new EntityNotFoundException("Ticket introuvable"));
    }
}
