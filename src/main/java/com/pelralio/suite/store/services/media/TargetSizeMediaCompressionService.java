/*
 * Shrinks images stored as base64 or data URLs so that their decoded binary size fits a configured
 * byte target, re-encoding them as JPEG. `compressUrlMediaField` first passes through external
 * references and then delegates to `compressMediaValue`. That method decodes the value with
 * `parse`, returns it unchanged or wrapped if it is already small enough, and otherwise calls
 * `compressToTarget` and wraps the result with `toDataUrlJpeg`. `needsCompression` applies the
 * same size test without re-encoding, and any decoding failure leaves the input as it was.
 */
package com.pelralio.suite.store.services.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TargetSizeMediaCompressionService {

    private static final Logger log = LoggerFactory.getLogger("MEDIA_COMPRESSION");

    /** Taille cible de l'image binaire en octets (défaut 300 Ko, plancher 100 Ko). */
    private final int targetBytes;

    /**
     * The configured value is raised to a floor of 102400 bytes, so a setting of 50000 becomes
     * 102400; the default 307200 is 300 KiB.
     */
    public TargetSizeMediaCompressionService(
            @Value("${app.media.compression.target-bytes:307200}") int targetBytes) {
        this.targetBytes = Math.max(100 * 1024, targetBytes);
    }

    /**
     * Compression de l'image {@code url_media}.
     * Les références externes ({@code db://}, {@code http://}, {@code https://}) ne sont pas modifiées.
     *
     * @param urlMedia image base64 ou data URL ; null si absent, chaîne vide si blanc
     */
    public String compressUrlMediaField(String urlMedia, String context) {
        // A null input stays null and a blank input becomes an empty string; `context` is used
        // only in log lines.
        if (urlMedia == null || urlMedia.isBlank()) {
            return urlMedia == null ? null : "";
        }
        String trimmed = urlMedia.trim();
        // External references are returned as the original untrimmed string, not the trimmed copy.
        if (trimmed.startsWith("db://")
                || trimmed.startsWith("http://")
                || trimmed.startsWith("https://")) {
            log.info("[{}] url_media: pas de compression (référence externe), {} car.", context, trimmed.length());
            return urlMedia;
        }
        log.info("[{}] url_media: compression demandée, {} car. avant traitement", context, trimmed.length());
        return compressMediaValue(trimmed);
    }

    public int getTargetBytes() {
        return targetBytes;
    }

    /**
     * Sizes are compared on the decoded binary, not on the base64 text, which is about a third
     * longer.
     */
    public String compressMediaValue(String value) {
        if (value == null || value.isBlank()) {
            return value == null ? null : "";
        }
        String trimmed = value.trim();
        // A value that is not recognised as image content is returned as given, untrimmed.
        if (!looksLikeImageContent(trimmed)) {
            log.debug("Compression média: ignorée (contenu non image, {} car.)", trimmed.length());
            return value;
        }
        try {
            ParsedImage parsed = parse(trimmed);
            int beforeBytes = parsed.bytes().length;
            // An image already under the target keeps its data URL as is; only bare base64 is
            // wrapped as a JPEG data URL.
            if (beforeBytes <= targetBytes) {
                String out = trimmed.startsWith("data:") ? trimmed : toDataUrlJpeg(parsed.bytes());
                log.info(
                        "Compression média: déjà sous la cible — {} o -> {} o encodés (cible {} o, format {})",
                        beforeBytes,
                        out.length(),
                        targetBytes,
                        parsed.format());
                return out;
            }

            // Only reached when the decoded image is over the target; the output is always a JPEG
            // data URL even if the input was PNG.
            byte[] compressed = compressToTarget(parsed.bytes());
            String out = toDataUrlJpeg(compressed);
            // For example, 800000 bytes compressed to 290000 gives a ratio of 36.3 %.
            double ratio = beforeBytes > 0 ? (100.0 * compressed.length / beforeBytes) : 0.0;
            log.info(
                    "Compression média: {} o -> {} o binaire, payload {} car. (cible {} o, ratio {} %)",
                    beforeBytes,
                    compressed.length,
                    out.length(),
                    targetBytes,
                    String.format(Locale.ROOT, "%.1f", ratio));
            return out;
        } catch (Exception e) {
            log.warn("Compression média ignorée ({} car.): {}", trimmed.length(), e.getMessage());
            return value;
        }
    }

    /**
     * Decodes the whole payload to measure it and answers false for blank, non-image or
     * undecodable input.
     */
    public boolean needsCompression(String value) {
        if (value == null || value.isBlank() || !looksLikeImageContent(value.trim())) {
            return false;
        }
        try {
            return parse(value.trim()).bytes().length > targetBytes;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each pass encodes to JPEG within a `maxDim` square. Quality drops by 0.06 from 0.88 to about
     * 0.52 over six passes, and after that each failed pass shrinks `maxDim` by a fifth: 2048,
     * 1638, 1310, 1048, 838, 670. The loop stops once it would go below 640, so at most twelve
     * encodings are tried. The last encoding is returned even if it still exceeds the target.
     */
    private byte[] compressToTarget(byte[] input) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(input));
        // `ImageIO.read` yields null when no reader understands the bytes; the raw input is then
        // kept.
        if (image == null) {
            return input;
        }

        int maxDim = 2048;
        float quality = 0.88f;

        byte[] best = input;
        for (int attempt = 0; attempt < 12; attempt++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thumbnails.of(image)
                    .size(maxDim, maxDim)
                    .outputFormat("jpg")
                    .outputQuality(quality)
                    .toOutputStream(out);
            best = out.toByteArray();
            if (best.length <= targetBytes) {
                return best;
            }
            if (quality > 0.55f) {
                quality -= 0.06f;
            } else {
                maxDim = (int) (maxDim * 0.8);
                if (maxDim < 640) {
                    return best;
                }
            }
        }
        return best;
    }

    /**
     * Accepts an `image/` data URL or any string made only of base64 characters and whitespace;
     * decoding in `parse` is what finally rejects non-base64 content.
     */
    private static boolean looksLikeImageContent(String value) {
        return value.startsWith("data:image/") || value.matches("^[A-Za-z0-9+/=\\r\\n\\s]+$");
    }

    /**
     * The payload after the first comma, or the whole bare value, has all whitespace removed
     * before decoding, so line-wrapped base64 is accepted.
     */
    private static ParsedImage parse(String value) {
        if (value.startsWith("data:")) {
            int comma = value.indexOf(',');
            if (comma < 0) {
                throw new IllegalArgumentException("data URL invalide");
            }
            String meta = value.substring(0, comma).toLowerCase(Locale.ROOT);
            String payload = value.substring(comma + 1).replaceAll("\\s+", "");
            byte[] bytes = Base64.getDecoder().decode(payload);
            // The format label only feeds the log, and anything not mentioning png, including bare
            // base64, is labelled jpeg.
            return new ParsedImage(bytes, meta.contains("png") ? "png" : "jpeg");
        }
        String payload = value.replaceAll("\\s+", "");
        return new ParsedImage(Base64.getDecoder().decode(payload), "jpeg");
    }

    private static String toDataUrlJpeg(byte[] bytes) {
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes);
    }

    private record ParsedImage(byte[] bytes, String format) {}
}
