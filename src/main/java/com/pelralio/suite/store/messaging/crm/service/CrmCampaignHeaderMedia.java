package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.models.CrmWhatsAppMetaTemplate;

import java.util.Locale;
import java.util.Set;

/**
 * Règles de validation et de classification du média d'en-tête d'une campagne
 * (logique métier pure, sans dépendance framework).
 */
public final class CrmCampaignHeaderMedia {

    /**
     * Default reason used by Decision.failed when no reason, or only a blank one, is given.
     */
    public static final String MISSING_OR_UNREADABLE = "Fichier d'en-tête manquant ou illisible.";

    /** Taille max des documents (100 Mo). */
    public static final int MAX_DOCUMENT_BYTES = 100 * 1024 * 1024;

    private static final Set<String> IMAGE_EXT = Set.of("jpg", "jpeg", "png", "webp", "gif");
    private static final Set<String> VIDEO_EXT = Set.of("mp4", "3gp", "3gpp");

    private CrmCampaignHeaderMedia() {}

    /** Décision de résolution du média d'en-tête. */
    public record Decision(String mediaId, String reason) {

        /** Vrai en l'absence de motif d'échec. */
        public boolean ok() {
            // A blank reason counts as success, so Decision.failed never stores a blank reason; it
            // swaps in MISSING_OR_UNREADABLE instead.
            return reason == null || reason.isBlank();
        }

        /** Média d'en-tête disponible sous l'identifiant donné. */
        public static Decision ready(String mediaId) {
            return new Decision(mediaId, null);
        }

        /** Échec avec motif explicite, ou le motif par défaut s'il est vide. */
        public static Decision failed(String reason) {
            String motif = reason != null && !reason.isBlank() ? reason : MISSING_OR_UNREADABLE;
            return new Decision(null, motif);
        }
    }

    /**
     * Type de média d'en-tête porté par un gabarit, ou {@code null}
     * lorsque le gabarit n'a pas d'en-tête IMAGE, VIDEO ou DOCUMENT.
     */
    public static String kind(final CrmWhatsAppMetaTemplate template) {
        if (template == null || template.getHeaderFormat() == null) {
            return null;
        }
        // The header format is trimmed and upper-cased with Locale.ROOT, so " image " yields
        // "IMAGE" whatever the default locale is.
        final String format = template.getHeaderFormat().trim().toUpperCase(Locale.ROOT);
        if ("IMAGE".equals(format) || "VIDEO".equals(format) || "DOCUMENT".equals(format)) {
            return format;
        }
        return null;
    }

    /**
     * Classe le fichier (MIME d'abord, sinon extension) ; à défaut {@code DOCUMENT}.
     */
    public static String classify(final String mime, final String fileName) {
        // Parameters are dropped before the prefix test, so "Image/PNG; charset=x" becomes
        // "image/png" and classifies as IMAGE.
        String safeMime = mime == null ? "" : mime.toLowerCase(Locale.ROOT).trim();
        final int semi = safeMime.indexOf(';');
        if (semi >= 0) {
            safeMime = safeMime.substring(0, semi).trim();
        }
        if (safeMime.startsWith("image/")) {
            return "IMAGE";
        }
        if (safeMime.startsWith("video/")) {
            return "VIDEO";
        }
        // A MIME that is neither image nor video, for example application/octet-stream, still
        // falls back to the extension, so "clip.MP4" classifies as VIDEO.
        final String ext = extension(fileName);
        if (IMAGE_EXT.contains(ext)) {
            return "IMAGE";
        }
        if (VIDEO_EXT.contains(ext)) {
            return "VIDEO";
        }
        return "DOCUMENT";
    }

    /**
     * Valide la taille du fichier selon son type : image 8 Mo max,
     * vidéo 16 Mo max, document 100 Mo max. Lève si invalide.
     */
    public static void assertSize(final String kind, final int byteLength) {
        // An empty file (zero bytes) is rejected before any size limit applies.
        if (byteLength <= 0) {
            throw new IllegalArgumentException("Fichier requis.");
        }
        int max;
        // An unknown or null kind gets the document limit, which is the largest one.
        switch (kind == null ? "" : kind) {
            // 8 * 1024 * 1024 = 8,388,608 bytes; the video limit is 16,777,216 bytes.
            case "IMAGE" -> max = 8 * 1024 * 1024;
            case "VIDEO" -> max = 16 * 1024 * 1024;
            default -> max = MAX_DOCUMENT_BYTES;
        }
        if (byteLength > max) {
            throw new IllegalArgumentException("Fichier trop volumineux.");
        }
    }

    private static String extension(final String fileName) {
        if (fileName == null) {
            return "";
        }
        // Both separators are handled, so "a\\b.c/d.png" gives "png" and a dot in a folder name is
        // never read as the extension.
        final int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        final String name = slash >= 0 ? fileName.substring(slash + 1) : fileName;
        final int dot = name.lastIndexOf('.');
        // A name ending in a dot, such as "report.", counts as having no extension.
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
