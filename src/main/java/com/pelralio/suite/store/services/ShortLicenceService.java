package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.stereotype.Service;

/**
 * Encodage compact de la clé de licence.
 *
 * Structure de la clé :
 *  [8 bytes ASCII]  abonnement id tronqué (8 chars, padding '_')
 *  [2 bytes]        epoch days création (days depuis 1970-01-01, big-endian)
 *  [2 bytes]        epoch days expire (days depuis 1970-01-01, big-endian)
 *  [1 byte]         code du mode d'abonnement (0 = non renseigné)
 *  [4 bytes]        HMAC-SHA256 tronqué (intégrité)
 *
 * Total brut : 17 bytes → ~28 chars Base32 (compact, sans padding =)
 * Format affiché : SUITE-XXXX-XXXX-...
 */
@Service
public class ShortLicenceService {

    private static final String LICENCE_SECRET_KEY = "CHANGE_ME_LICENCE_SECRET";
    private static final String BASE32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Encode une clé de licence compacte.
     *
     * @param apiObjectId identifiant de l'abonnement
     * @param createdAt   date de création de l'abonnement
     * @param expireAt    date de fin de l'abonnement
     * @param mode        mode d'abonnement
     * @return clé formatée SUITE-XXXX-XXXX-...
     */
    public String generateLicenceKey(String apiObjectId, OffsetDateTime createdAt, OffsetDateTime expireAt, SubscriptionMode mode) {
        try {
            // 1) Abonnement ID : 8 chars padding
            String idPart = apiObjectId == null ? "" : apiObjectId.toUpperCase();
            // Ids are upper-cased, then cut to 8 chars or right-padded with '_', so the payload
            // always gets exactly 8 bytes. Decoding turns every '_' back into a space and trims.
            idPart = idPart.length() >= 8 ? idPart.substring(0, 8) : String.format("%-8s", idPart).replace(' ', '_');
            byte[] idBytes = idPart.getBytes(StandardCharsets.US_ASCII);

            // 2) creationDate en days (2 bytes)
            int creationDays = (int) (createdAt.toEpochSecond() / 86400);
            byte[] creationBytes = new byte[2];
            // Only the low 16 bits are kept, big-endian; e.g. day 19723 gives 0x4D, 0x0B. Days
            // past 65535 wrap around.
            creationBytes[0] = (byte)((creationDays >> 8) & 0xFF);
            creationBytes[1] = (byte)(creationDays & 0xFF);

            // 3) expireAt en days (2 bytes)
            int expireDays = (int) (expireAt.toEpochSecond() / 86400);
            byte[] expireBytes = new byte[2];
            expireBytes[0] = (byte)((expireDays >> 8) & 0xFF);
            expireBytes[1] = (byte)(expireDays & 0xFF);

            // 4) mode modèle économique (1 byte)
            byte modeByte = (byte)(mode == null ? 0 : mode.getCode());
            

            // 5) Payload = idPart + creationDays + expireDays + modeByte
            byte[] payload = new byte[8 + 2 + 2 + 1];
            System.arraycopy(idBytes, 0, payload, 0, 8);
            System.arraycopy(creationBytes, 0, payload, 8, 2);
            System.arraycopy(expireBytes, 0, payload, 10, 2);
            payload[12] = modeByte;

            // 6) HMAC SHA256 tronqué à 4 bytes
            byte[] hmac = hmacSha256(payload, LICENCE_SECRET_KEY);
            // Only the first 4 of the 32 HMAC bytes are kept. The decoder recomputes them over the
            // same 13 payload bytes.
            byte[] sig4 = Arrays.copyOf(hmac, 4);

            // 7) Concat payload + sig
            byte[] full = new byte[payload.length + sig4.length];
            System.arraycopy(payload, 0, full, 0, payload.length);
            System.arraycopy(sig4, 0, full, payload.length, sig4.length);

            // 8) Base32 encode (sans padding)
            String base32 = base32Encode(full);

            // 9) Formater par groupes de 4
            String formatted = base32.replaceAll("(.{4})(?=.)", "$1-");

            return "SUITE-" + formatted;

        } catch (Exception e) {
            return "SUITE-ERR-" + Math.abs((int)(Math.random() * 1000000));
        }
    }

    /**
     * Décode une clé de licence compacte.
     *
     * @return LicenceData contenant : abonnementIdPart, createdAt, expireAt, subscriptionMode, isValid
     */
    public LicenceData decodeLicenceKey(String licenceKey) {
        try {
            // 1) Vérification du préfixe
            if (licenceKey == null || !licenceKey.startsWith("SUITE-")) {
                return new LicenceData(null, null, null, null, false);
            }

            // 2) Suppression préfixe et tirets
            String compact = licenceKey.substring(6).replace("-", "");

            // 3) Décodage Base32
            byte[] full = base32Decode(compact);

            // Bytes beyond the first 17 are ignored.
            if (full == null || full.length < 8 + 2 + 2 + 1 + 4) {
                return new LicenceData(null, null, null, null, false);
            }

            // 4) Extraction payload et signature
            byte[] payload = Arrays.copyOfRange(full, 0, 8 + 2 + 2 + 1);
            byte[] sigReceived = Arrays.copyOfRange(full, 8 + 2 + 2 + 1, 8 + 2 + 2 + 1 + 4);

            // 5) Vérification signature HMAC
            byte[] hmac = hmacSha256(payload, LICENCE_SECRET_KEY);
            byte[] expected4 = Arrays.copyOf(hmac, 4);

            // Any change to id, days or mode changes the expected bytes, so such a key is rejected
            // here before any field is read.
            if (!Arrays.equals(sigReceived, expected4)) {
                return new LicenceData(null, null, null, null, false);
            }

            // 6) Extraction des données
            // Abonnement id 8 chars
            String idPart = new String(Arrays.copyOfRange(payload, 0, 8), StandardCharsets.US_ASCII)
                    .replace('_', ' ').trim();

            // creationDate (days) 2 bytes
            int creationDays = ((payload[8] & 0xFF) << 8) | (payload[9] & 0xFF);
            OffsetDateTime createdAt = OffsetDateTime.ofInstant(
                    java.time.Instant.ofEpochSecond((long)creationDays * 86400),
                    ZoneOffset.UTC
            );

            // expireAt (days) 2 bytes
            int expireDays = ((payload[10] & 0xFF) << 8) | (payload[11] & 0xFF);
            OffsetDateTime expireAt = OffsetDateTime.ofInstant(
                    java.time.Instant.ofEpochSecond((long)expireDays * 86400),
                    ZoneOffset.UTC
            );

            // mode modèle économique 1 byte
            int modeCode = payload[12] & 0xFF;
            // Convertir le code en SubscriptionMode
            SubscriptionMode mode = SubscriptionMode.fromCode(modeCode);

            return new LicenceData(idPart, createdAt, expireAt, mode, true);

        } catch (Exception e) {
            // Any exception while decoding yields an invalid result with every field null.
            return new LicenceData(null, null, null, null, false);
        }
    }

    /**
     * HMAC-SHA256
     */
    private static byte[] hmacSha256(byte[] data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Encode un tableau de bytes en Base32 (alphabet standard, sans padding)
     */
    private static String base32Encode(byte[] data) {
        StringBuilder encoded = new StringBuilder();
        int i = 0;
        int index = 0;
        int digit = 0;

        while (i < data.length) {
            int currByte = data[i] & 0xFF;

            // index is the bit offset inside the current byte. Past 3, the 5-bit group spans into
            // the next byte, which counts as zero past the end of data.
            if (index > 3) {
                int nextByte;
                if ((i + 1) < data.length) {
                    nextByte = data[i + 1] & 0xFF;
                } else {
                    nextByte = 0;
                }

                digit = currByte & (0xFF >> index);
                index = (index + 5) % 8;
                digit <<= index;
                digit |= nextByte >> (8 - index);
                i++;
            } else {
                digit = (currByte >> (8 - (index + 5))) & 0x1F;
                index = (index + 5) % 8;
                if (index == 0) {
                    i++;
                }
            }

            encoded.append(BASE32_CHARS.charAt(digit));
        }

        return encoded.toString();
    }

    /**
     * Décode une chaîne Base32 en tableau de bytes
     */
    private static byte[] base32Decode(String base32) {
        base32 = base32.toUpperCase();
        int buffer = 0;
        int bitsLeft = 0;

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        for (char c : base32.toCharArray()) {
            int val = BASE32_CHARS.indexOf(c);
            if (val < 0) continue;

            buffer = (buffer << 5) | val;
            bitsLeft += 5;

            // Fewer than 8 leftover bits at the end are dropped; 28 chars give 140 bits, so 17
            // bytes and 4 spare bits.
            if (bitsLeft >= 8) {
                bitsLeft -= 8;
                out.write((buffer >> bitsLeft) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * POJO représentant les données décodées d'une licence
     */
    @AllArgsConstructor
    @Data
    public static class LicenceData {
        /**
         * Every field is null unless the signature matched, and isValid is true only in that case.
         */
        public final String abonnementIdPart;
        public final OffsetDateTime createdAt;
        public final OffsetDateTime expireAt;
        public final SubscriptionMode subscriptionMode;
        public final boolean isValid;
    }
}
