/*
 * Turns a webhook payload, already decoded into nested maps and lists, into a flat list of
 * ParsedMessage rows. extractMessages walks entry, then changes, then value, and skips any value
 * that carries a non-empty errors list. From each value it reads the business phone number id and
 * the first contact's profile name, then routes on the change's field to collectInbound,
 * collectEchoes or collectHistory. Each collector picks the peer phone, direction and status, then
 * hands every message map to parseMessage, which maps the type-specific sub-object to body, media
 * fields, reply target, timestamp and referral. The class holds no state, and its helpers meet
 * missing or wrongly typed nodes with empty strings, nulls or placeholder bodies.
 */
package com.pelralio.suite.store.messaging.api;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extracts {@link ParsedMessage} rows from Meta WhatsApp Cloud webhook payloads.
 * Handles incoming messages, SMB message echoes, and history backfill sync.
 */
public final class WhatsAppWebhookPayloadParser {

    /**
     * Static utility only; the private constructor blocks instances.
     */
    private WhatsAppWebhookPayloadParser() {
    }

    /**
     * One normalised message row. direction is "IN" or "OUT" as set by the collectors, and
     * mediaId, mimeType, fileName and replyToProviderMessageId are null rather than blank.
     * timestamp is null when it is absent or non-numeric, status is null for inbound webhook
     * messages, and referral is null when every referral field is blank.
     */
    public record ParsedMessage(
            String peerPhone,
            String direction,
            String body,
            String providerMessageId,
            String messageType,
            String mediaId,
            String mimeType,
            String fileName,
            String phoneNumberId,
            String replyToProviderMessageId,
            OffsetDateTime timestamp,
            String profileName,
            String status,
            Referral referral
    ) {
    }

    /**
     * Ad or post click-through data attached to a message; each field is null when blank, and the
     * image and thumbnail URLs may come from either a plain string or a nested url/link map.
     */
    public record Referral(
            String sourceUrl,
            String sourceId,
            String sourceType,
            String headline,
            String body,
            String mediaType,
            String imageUrl,
            String videoUrl,
            String thumbnailUrl
    ) {
    }

    /**
     * Never returns null: a null payload, a non-list entry or malformed nested nodes simply add no
     * rows. Rows keep the order of entries, changes and messages in the payload.
     */
    public static List<ParsedMessage> extractMessages(Map<String, Object> payload) {
        List<ParsedMessage> out = new ArrayList<>();
        if (payload == null) {
            return out;
        }
        Object entryObj = payload.get("entry");
        if (!(entryObj instanceof List<?> entries)) {
            return out;
        }
        for (Object entryItem : entries) {
            if (!(entryItem instanceof Map<?, ?> entry)) continue;
            Object changesObj = entry.get("changes");
            if (!(changesObj instanceof List<?> changes)) continue;
            for (Object changeItem : changes) {
                if (!(changeItem instanceof Map<?, ?> change)) continue;
                Object valueObj = change.get("value");
                if (!(valueObj instanceof Map<?, ?> value)) continue;
                // A change whose value carries a non-empty errors list is dropped entirely,
                // whatever its field.
                if (hasHistoryErrors(value)) continue;
                // field is lowercased so "Messages" routes like "messages". A missing field
                // becomes blank and is treated as an inbound messages change, while unrecognised
                // fields yield nothing.
                String field = stringVal(change.get("field")).toLowerCase();
                String phoneNumberId = metadataPhoneNumberId(value);
                // The name comes from the first contact only, so every inbound message in one
                // value gets that same name; echoes and history pass an empty name instead.
                String profileName = contactsProfileName(value);

                if (field.isBlank() || "messages".equals(field)) {
                    collectInbound(value, phoneNumberId, profileName, out);
                } else if ("smb_message_echoes".equals(field)) {
                    collectEchoes(value, phoneNumberId, out);
                } else if ("history".equals(field)) {
                    collectHistory(value, phoneNumberId, out);
                }
            }
        }
        return out;
    }

    /**
     * The sender's from number is the peer and status is left null; messages with a blank from are
     * dropped by parseMessage.
     */
    private static void collectInbound(
            Map<?, ?> value,
            String phoneNumberId,
            String profileName,
            List<ParsedMessage> out
    ) {
        Object messagesObj = value.get("messages");
        if (!(messagesObj instanceof List<?> messages)) {
            return;
        }
        for (Object messageItem : messages) {
            if (!(messageItem instanceof Map<?, ?> message)) continue;
            String from = stringVal(message.get("from"));
            ParsedMessage parsed = parseMessage(message, from, "IN", phoneNumberId, profileName, null);
            if (parsed != null) {
                out.add(parsed);
            }
        }
    }

    /**
     * Echoes are messages the business sent, so the recipient's to number is the peer, direction
     * is OUT and status is fixed at SENT.
     */
    private static void collectEchoes(Map<?, ?> value, String phoneNumberId, List<ParsedMessage> out) {
        Object echoesObj = value.get("message_echoes");
        if (!(echoesObj instanceof List<?> echoes)) {
            return;
        }
        for (Object echoItem : echoes) {
            if (!(echoItem instanceof Map<?, ?> echo)) continue;
            String to = stringVal(echo.get("to"));
            ParsedMessage parsed = parseMessage(echo, to, "OUT", phoneNumberId, "", "SENT");
            if (parsed != null) {
                out.add(parsed);
            }
        }
    }

    /**
     * Backfill is nested as history, threads, then messages. A chunk with its own non-empty errors
     * list is skipped, while its sibling chunks are still read.
     */
    private static void collectHistory(Map<?, ?> value, String phoneNumberId, List<ParsedMessage> out) {
        Object historyObj = value.get("history");
        if (!(historyObj instanceof List<?> historyChunks)) {
            return;
        }
        for (Object chunkItem : historyChunks) {
            if (!(chunkItem instanceof Map<?, ?> chunk)) continue;
            if (hasHistoryErrors(chunk)) continue;
            Object threadsObj = chunk.get("threads");
            if (!(threadsObj instanceof List<?> threads)) continue;
            for (Object threadItem : threads) {
                if (!(threadItem instanceof Map<?, ?> thread)) continue;
                String threadId = stringVal(thread.get("id"));
                Object messagesObj = thread.get("messages");
                if (!(messagesObj instanceof List<?> messages)) continue;
                for (Object messageItem : messages) {
                    if (!(messageItem instanceof Map<?, ?> message)) continue;
                    String from = stringVal(message.get("from"));
                    // A message counts as inbound when its from digits match the thread id's
                    // digits. For example, from "+1 555-0100" and thread "15550100" both reduce to
                    // 15550100, so direction is IN.
                    boolean inbound = phonesMatch(from, threadId);
                    String status = historyStatus(message);
                    // The thread id is the peer unless it is blank, in which case from is used. An
                    // explicit history_context status wins; otherwise the status is RECEIVED for
                    // inbound and SENT for outbound.
                    ParsedMessage parsed = parseMessage(
                            message,
                            threadId.isBlank() ? from : threadId,
                            inbound ? "IN" : "OUT",
                            phoneNumberId,
                            "",
                            status.isBlank() ? (inbound ? "RECEIVED" : "SENT") : status
                    );
                    if (parsed != null) {
                        out.add(parsed);
                    }
                }
            }
        }
    }

    /**
     * Returns null when peerPhone is null or blank, which is how every collector drops unusable
     * messages. Otherwise the type switch fills body and messageType, sets media fields only for
     * media-like types, and turns blank media and reply values into null in the result.
     */
    static ParsedMessage parseMessage(
            Map<?, ?> message,
            String peerPhone,
            String direction,
            String phoneNumberId,
            String profileName,
            String status
    ) {
        if (peerPhone == null || peerPhone.isBlank()) {
            return null;
        }
        // A missing id or type becomes an empty string, and an empty type falls to the default
        // branch.
        String id = stringVal(message.get("id"));
        String type = stringVal(message.get("type"));
        String body;
        String mediaId = null;
        String mime = null;
        String fileName = null;
        String messageType = "TEXT";
        String replyTo = null;

        // The quoted message id is read from context.message_id, falling back to context.id. A
        // reaction may supply it later only if both are blank.
        Object contextObj = message.get("context");
        if (contextObj instanceof Map<?, ?> context) {
            replyTo = stringVal(context.get("message_id"));
            if (replyTo.isBlank()) {
                replyTo = stringVal(context.get("id"));
            }
        }

        switch (type) {
            case "text" -> {
                Object textObj = message.get("text");
                body = textObj instanceof Map<?, ?> text ? stringVal(text.get("body")) : "";
                messageType = "TEXT";
            }
            // For media types the body is the caption, or a "[kind]" placeholder followed by the
            // file name. messageType is the type uppercased, so "document" becomes DOCUMENT.
            case "image", "audio", "video", "document", "sticker" -> {
                Object mediaObj = firstPresent(message, type);
                MediaBits media = readMedia(mediaObj, type);
                mediaId = media.id();
                mime = media.mime();
                fileName = media.fileName();
                body = media.body();
                messageType = type.toUpperCase();
            }
            case "ptt", "voice" -> {
                // Voice notes may arrive under audio/ptt/voice; normalise to AUDIO
                MediaBits media = readMedia(firstPresent(message, "audio", "ptt", "voice"), "audio");
                mediaId = media.id();
                mime = media.mime();
                fileName = media.fileName();
                body = media.body();
                messageType = "AUDIO";
            }
            case "contacts" -> {
                body = "[contact]";
                messageType = "CONTACT";
            }
            // A reaction's body is the emoji itself. Its message_id names the message reacted to
            // and becomes the reply target when context gave none.
            case "reaction" -> {
                Object reactionObj = message.get("reaction");
                if (reactionObj instanceof Map<?, ?> reaction) {
                    body = stringVal(reaction.get("emoji"));
                    if (replyTo == null || replyTo.isBlank()) {
                        replyTo = stringVal(reaction.get("message_id"));
                    }
                } else {
                    body = "";
                }
                messageType = "REACTION";
            }
            // Quick-reply buttons show the button's text, or its payload when the text is blank.
            case "button" -> {
                Object buttonObj = message.get("button");
                if (buttonObj instanceof Map<?, ?> button) {
                    body = stringVal(button.get("text"));
                    if (body.isBlank()) {
                        body = stringVal(button.get("payload"));
                    }
                } else {
                    body = "";
                }
                messageType = "BUTTON";
            }
            case "interactive" -> {
                body = interactiveBody(message.get("interactive"));
                messageType = "INTERACTIVE";
            }
            case "location" -> {
                body = locationBody(message.get("location"));
                messageType = "LOCATION";
            }
            // Messages typed as unsupported or unknown always take whatever recoverUnsupported
            // produces, including its "[unsupported]" fallback.
            case "unsupported", "unknown" -> {
                Recovered recovered = recoverUnsupported(message);
                body = recovered.body();
                messageType = recovered.messageType();
                mediaId = recovered.mediaId();
                mime = recovered.mime();
                fileName = recovered.fileName();
            }
            // Other types try recovery first, and only when nothing is recovered does the raw type
            // become a bracketed body. For example, type "order" gives body "[order]" and
            // messageType ORDER, while an empty type gives "[]" and TEXT.
            default -> {
                Recovered recovered = recoverUnsupported(message);
                if (recovered.recovered()) {
                    body = recovered.body();
                    messageType = recovered.messageType();
                    mediaId = recovered.mediaId();
                    mime = recovered.mime();
                    fileName = recovered.fileName();
                } else {
                    body = "[" + type + "]";
                    messageType = type.isBlank() ? "TEXT" : type.toUpperCase();
                }
            }
        }

        // The timestamp and referral are read from the same message map here, so every branch
        // above shares them.
        return new ParsedMessage(
                peerPhone,
                direction,
                body,
                id,
                messageType,
                blankToNull(mediaId),
                blankToNull(mime),
                blankToNull(fileName),
                phoneNumberId,
                blankToNull(replyTo),
                parseTimestamp(stringVal(message.get("timestamp"))),
                profileName,
                status,
                readReferral(message)
        );
    }

    /**
     * Returns null when referral is absent or every field is blank, so a non-null Referral always
     * carries at least one value. image_url and thumbnail_url fall back to image and thumbnail.
     */
    static Referral readReferral(Map<?, ?> message) {
        Object referralObj = message.get("referral");
        if (!(referralObj instanceof Map<?, ?> referral)) {
            return null;
        }
        String sourceUrl = blankToNull(stringVal(referral.get("source_url")));
        String sourceId = blankToNull(stringVal(referral.get("source_id")));
        String sourceType = blankToNull(stringVal(referral.get("source_type")));
        String headline = blankToNull(stringVal(referral.get("headline")));
        String body = blankToNull(stringVal(referral.get("body")));
        String mediaType = blankToNull(stringVal(referral.get("media_type")));
        String imageUrl = blankToNull(urlVal(referral.get("image_url")));
        if (imageUrl == null) imageUrl = blankToNull(urlVal(referral.get("image")));
        String videoUrl = blankToNull(urlVal(referral.get("video_url")));
        String thumbnailUrl = blankToNull(urlVal(referral.get("thumbnail_url")));
        if (thumbnailUrl == null) thumbnailUrl = blankToNull(urlVal(referral.get("thumbnail")));
        if (sourceUrl == null && sourceId == null && sourceType == null && headline == null && body == null
                && mediaType == null && imageUrl == null && videoUrl == null && thumbnailUrl == null) {
            return null;
        }
        return new Referral(sourceUrl, sourceId, sourceType, headline, body, mediaType, imageUrl, videoUrl, thumbnailUrl);
    }

    /**
     * Accepts either a plain string or a map. For a map, url is preferred and link is the
     * fallback, so {link: "x"} gives "x".
     */
    private static String urlVal(Object value) {
        if (value instanceof Map<?, ?> m) {
            String url = stringVal(m.get("url"));
            if (url.isBlank()) url = stringVal(m.get("link"));
            return url;
        }
        return stringVal(value);
    }

    /**
     * id, mime and fileName are null when blank; body is never null.
     */
    private record MediaBits(String id, String mime, String fileName, String body) {
    }

    /**
     * recovered is false only for the final "[unsupported]" fallback, which lets the default
     * branch in parseMessage use the raw type instead.
     */
    private record Recovered(
            String body,
            String messageType,
            String mediaId,
            String mime,
            String fileName,
            boolean recovered
    ) {
        static Recovered of(String body, String messageType) {
            return new Recovered(body, messageType, null, null, null, true);
        }

        /**
         * kind is uppercased into the messageType, so "audio" gives AUDIO.
         */
        static Recovered media(String kind, MediaBits bits) {
            return new Recovered(
                    bits.body(),
                    kind.toUpperCase(),
                    bits.id(),
                    bits.mime(),
                    bits.fileName(),
                    true
            );
        }
    }

    /**
     * Tries these in order: a non-blank text body, then the first media key whose map has a
     * non-blank id, then the type named inside the unsupported object, then the first error's
     * code. The order matters because real text or a downloadable media id beats a bare type hint.
     */
    private static Recovered recoverUnsupported(Map<?, ?> message) {
        Object textObj = message.get("text");
        if (textObj instanceof Map<?, ?> text) {
            String body = stringVal(text.get("body"));
            if (!body.isBlank()) {
                return Recovered.of(body, "TEXT");
            }
        }
        for (String kind : List.of("audio", "ptt", "voice", "image", "video", "document", "sticker")) {
            Object mediaObj = message.get(kind);
            if (mediaObj instanceof Map<?, ?> media && !stringVal(media.get("id")).isBlank()) {
                String mapped = switch (kind) {
                    // ptt and voice are reported as audio so they share AUDIO with ordinary audio.
                    case "ptt", "voice" -> "audio";
                    default -> kind;
                };
                return Recovered.media(mapped, readMedia(media, mapped));
            }
        }
        // Hinted types only yield placeholder bodies, with no media id, mime type or file name.
        String hinted = unsupportedHintedType(message);
        if ("text".equals(hinted)) {
            return Recovered.of("[unavailable]", "UNSUPPORTED");
        }
        if ("audio".equals(hinted) || "ptt".equals(hinted) || "voice".equals(hinted)
                || "media_placeholder".equals(hinted)) {
            return Recovered.of("[audio]", "AUDIO");
        }
        if ("image".equals(hinted) || "video".equals(hinted) || "document".equals(hinted)
                || "sticker".equals(hinted) || "gif".equals(hinted)) {
            // gif is folded into image, so hint "gif" gives body "[image]" and messageType IMAGE.
            String kind = "gif".equals(hinted) ? "image" : hinted;
            return Recovered.of("[" + kind + "]", kind.toUpperCase());
        }
        // Code 131060 on the first error maps to an [unavailable] placeholder. Any other code
        // falls through, including 0 for a missing or non-numeric code.
        if (errorCode(message) == 131060) {
            return Recovered.of("[unavailable]", "UNSUPPORTED");
        }
        return new Recovered("[unsupported]", "UNSUPPORTED", null, null, null, false);
    }

    /**
     * Returns the lowercased unsupported.type, or an empty string when the map or the type is
     * missing.
     */
    private static String unsupportedHintedType(Map<?, ?> message) {
        Object unsupportedObj = message.get("unsupported");
        if (unsupportedObj instanceof Map<?, ?> unsupported) {
            String nested = stringVal(unsupported.get("type")).toLowerCase();
            if (!nested.isBlank()) {
                return nested;
            }
        }
        return "";
    }

    /**
     * Only the first entry of errors is read. The method returns 0 for no list, an empty list, a
     * non-map entry or a code that does not parse as an int.
     */
    private static int errorCode(Map<?, ?> message) {
        Object errorsObj = message.get("errors");
        if (!(errorsObj instanceof List<?> errors) || errors.isEmpty()) {
            return 0;
        }
        Object first = errors.get(0);
        if (!(first instanceof Map<?, ?> err)) {
            return 0;
        }
        try {
            return Integer.parseInt(stringVal(err.get("code")).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A non-map media object still yields a placeholder body, so kind "image" gives "[image]".
     * With a map, a file name report.pdf and no caption give "[document] report.pdf".
     */
    private static MediaBits readMedia(Object mediaObj, String kind) {
        if (mediaObj instanceof Map<?, ?> media) {
            String id = stringVal(media.get("id"));
            String mime = stringVal(media.get("mime_type"));
            String fileName = stringVal(media.get("filename"));
            String body = stringVal(media.get("caption"));
            if (body.isBlank()) {
                body = "[" + kind + "]" + (fileName.isBlank() ? "" : " " + fileName);
            }
            return new MediaBits(blankToNull(id), blankToNull(mime), blankToNull(fileName), body);
        }
        return new MediaBits(null, null, null, "[" + kind + "]");
    }

    /**
     * Returns the first value under the given keys that is a map, skipping non-map values, or null
     * when there is none.
     */
    private static Object firstPresent(Map<?, ?> message, String... keys) {
        for (String key : keys) {
            Object value = message.get(key);
            if (value instanceof Map<?, ?>) {
                return value;
            }
        }
        return null;
    }

    /**
     * True only for a non-empty list under errors; used both on change values and on history
     * chunks.
     */
    private static boolean hasHistoryErrors(Map<?, ?> value) {
        Object errors = value.get("errors");
        return errors instanceof List<?> list && !list.isEmpty();
    }

    /**
     * Empty when history_context is missing, so collectHistory derives the status from the
     * direction.
     */
    private static String historyStatus(Map<?, ?> message) {
        Object ctx = message.get("history_context");
        if (ctx instanceof Map<?, ?> history) {
            return stringVal(history.get("status"));
        }
        return "";
    }

    /**
     * Compares digits only and treats a suffix match as equal, so a number with a country code
     * matches the same number without it: "15550100" and "5550100" match. A side with no digits
     * never matches.
     */
    private static boolean phonesMatch(String a, String b) {
        String da = digits(a);
        String db = digits(b);
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.equals(db)) {
            return true;
        }
        return da.endsWith(db) || db.endsWith(da);
    }

    /**
     * Keeps ASCII 0-9 only; null or a digit-free string gives an empty string.
     */
    private static String digits(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Shows the chosen title of a button_reply, or else of a list_reply, falling back to the reply
     * id when the title is blank. button_reply is checked first.
     */
    private static String interactiveBody(Object interactiveObj) {
        if (!(interactiveObj instanceof Map<?, ?> interactive)) {
            return "[interactive]";
        }
        Object buttonReply = interactive.get("button_reply");
        if (buttonReply instanceof Map<?, ?> reply) {
            String title = stringVal(reply.get("title"));
            return title.isBlank() ? stringVal(reply.get("id")) : title;
        }
        Object listReply = interactive.get("list_reply");
        if (listReply instanceof Map<?, ?> reply) {
            String title = stringVal(reply.get("title"));
            return title.isBlank() ? stringVal(reply.get("id")) : title;
        }
        return "[interactive]";
    }

    /**
     * Joins name, address and "lat, lng" with line breaks, skipping blank parts, and shows
     * coordinates only when both are present. For example, name "Shop" with 1.5 and 2.5 gives
     * "Shop", a line break, then "1.5, 2.5". Input with nothing usable gives "[location]".
     */
    private static String locationBody(Object locObj) {
        if (!(locObj instanceof Map<?, ?> loc)) {
            return "[location]";
        }
        String name = stringVal(loc.get("name"));
        String address = stringVal(loc.get("address"));
        String lat = stringVal(loc.get("latitude"));
        String lng = stringVal(loc.get("longitude"));
        StringBuilder sb = new StringBuilder();
        if (!name.isBlank()) sb.append(name.trim());
        if (!address.isBlank()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(address.trim());
        }
        if (!lat.isBlank() && !lng.isBlank()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(lat.trim()).append(", ").append(lng.trim());
        }
        return sb.length() == 0 ? "[location]" : sb.toString();
    }

    /**
     * Returns an empty string when there is no first contact or it has no profile map.
     */
    private static String contactsProfileName(Map<?, ?> value) {
        Map<?, ?> contact = firstContact(value);
        if (contact == null) {
            return "";
        }
        Object profileObj = contact.get("profile");
        if (profileObj instanceof Map<?, ?> profile) {
            return stringVal(profile.get("name"));
        }
        return "";
    }

    private static Map<?, ?> firstContact(Map<?, ?> value) {
        Object contactsObj = value.get("contacts");
        if (!(contactsObj instanceof List<?> contacts) || contacts.isEmpty()) {
            return null;
        }
        Object first = contacts.get(0);
        return first instanceof Map<?, ?> m ? m : null;
    }

    /**
     * Returns an empty string when metadata is missing. The id is copied onto every row built from
     * this change.
     */
    private static String metadataPhoneNumberId(Map<?, ?> value) {
        Object metadataObj = value.get("metadata");
        if (metadataObj instanceof Map<?, ?> metadata) {
            return stringVal(metadata.get("phone_number_id"));
        }
        return "";
    }

    /**
     * Values below 1_000_000_000_000 are taken as seconds and scaled to milliseconds, while larger
     * ones are taken as milliseconds already. For example, "1700000000" becomes 1700000000000 ms,
     * and the result is always in UTC. Blank or non-numeric input gives null.
     */
    static OffsetDateTime parseTimestamp(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            long epoch = Long.parseLong(raw.trim());
            if (epoch < 1_000_000_000_000L) {
                epoch *= 1000L;
            }
            return OffsetDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.UTC);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Maps null to an empty string and anything else through String.valueOf, so a number such as a
     * numeric timestamp becomes its text.
     */
    private static String stringVal(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
