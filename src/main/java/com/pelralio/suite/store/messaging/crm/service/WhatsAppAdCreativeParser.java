/*
 * Turns Marketing API ad and creative maps, already parsed from JSON, into a flat Visual record of
 * image URL, headline, body, media type, image hash, video id, account id and creative id. fromAd
 * reads account_id and hands the nested creative map to fromCreative. fromCreative fills each
 * field from top-level creative keys first, then fills any field still null from object_story_spec
 * and then from asset_feed_spec. Every image URL passes through firstUrl, which keeps only values
 * accepted by allowedAssetUrl. safeId and actId check numeric identifiers on their own, and the
 * class keeps no state.
 */
package com.pelralio.suite.store.messaging.crm.service;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Normalize Marketing API ad/creative JSON into a compact visual shape.
 *
 * <p>Meta shapes vary: thumbnail_url, image_hash, asset_feed_spec, ad-level creative{}, etc.
 * All image URLs must pass {@link #allowedAssetUrl(String)} to be returned.
 */
public final class WhatsAppAdCreativeParser {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private WhatsAppAdCreativeParser() {
    }

    /**
     * A field is null when no source in the creative supplied it; accountId is filled only by
     * fromAd.
     */
    public record Visual(
            String imageUrl,
            String headline,
            String body,
            String mediaType,
            String imageHash,
            String videoId,
            String accountId,
            String creativeId
    ) {
        public static Visual empty() {
            return new Visual(null, null, null, null, null, null, null, null);
        }

        /**
         * Returns a copy that differs only in accountId, because fromCreative always leaves that
         * field null.
         */
        public Visual withAccount(String accountId) {
            return new Visual(imageUrl, headline, body, mediaType, imageHash, videoId, accountId, creativeId);
        }
    }

    /**
     * A null or empty ad gives an all-null Visual; an ad whose creative is missing or not a map
     * still keeps its account id, which is null when blank.
     */
    public static Visual fromAd(Map<?, ?> ad) {
        if (ad == null || ad.isEmpty()) {
            return Visual.empty();
        }
        String accountId = blankToNull(stringVal(ad.get("account_id")));
        Object creativeObj = ad.get("creative");
        if (creativeObj instanceof Map<?, ?> creative) {
            return fromCreative(creative).withAccount(accountId);
        }
        return Visual.empty().withAccount(accountId);
    }

    public static Visual fromCreative(Map<?, ?> creative) {
        if (creative == null || creative.isEmpty()) {
            return Visual.empty();
        }
        String id = blankToNull(stringVal(creative.get("id")));
        String videoId = blankToNull(stringVal(creative.get("video_id")));
        // image_url is tried before thumbnail_url; a value rejected by allowedAssetUrl is skipped,
        // so an http image_url falls through to an https thumbnail_url.
        String imageUrl = firstUrl(
                creative.get("image_url"),
                creative.get("thumbnail_url"));
        String headline = blankToNull(stringVal(creative.get("title")));
        String body = blankToNull(stringVal(creative.get("body")));
        // No top-level key feeds these two fields; only the nested specs below or the final
        // fallback set them.
        String imageHash = null;
        String mediaType = null;

        Object objectStory = creative.get("object_story_spec");
        if (objectStory instanceof Map<?, ?> story) {
            Object linkData = story.get("link_data");
            if (linkData instanceof Map<?, ?> link) {
                // Each nested assignment runs only while its field is still null, so the earliest
                // source wins: top-level keys, then link_data, video_data, photo_data and finally
                // asset_feed_spec.
                if (imageUrl == null) {
                    imageUrl = firstUrl(link.get("picture"), link.get("image_url"));
                }
                if (headline == null) {
                    headline = blankToNull(stringVal(link.get("name")));
                }
                if (body == null) {
                    body = firstText(link.get("message"), link.get("description"));
                }
                if (imageHash == null) {
                    imageHash = blankToNull(stringVal(link.get("image_hash")));
                }
                if (imageUrl == null) {
                    // Carousel cards are consulted only after the link's own picture and image_url
                    // fail, and the first card with an accepted URL wins.
                    imageUrl = firstChildPicture(link.get("child_attachments"));
                }
            }
            Object videoData = story.get("video_data");
            if (videoData instanceof Map<?, ?> vd) {
                // The mere presence of a video_data map marks the creative as video, even when no
                // video id is found in it.
                mediaType = "video";
                if (imageUrl == null) {
                    imageUrl = firstUrl(vd.get("image_url"));
                }
                if (headline == null) {
                    headline = blankToNull(stringVal(vd.get("title")));
                }
                if (body == null) {
                    body = blankToNull(stringVal(vd.get("message")));
                }
                if (videoId == null) {
                    // This id is kept as trimmed text, without the 4 to 32 digit check that
                    // firstVideoId applies to asset feed videos.
                    videoId = blankToNull(stringVal(vd.get("video_id")));
                }
            }
            Object photoData = story.get("photo_data");
            if (photoData instanceof Map<?, ?> pd && imageUrl == null) {
                imageUrl = firstUrl(pd.get("url"), pd.get("image_url"));
            }
        }

        Object assetFeed = creative.get("asset_feed_spec");
        if (assetFeed instanceof Map<?, ?> feed) {
            if (imageUrl == null) {
                imageUrl = firstImageUrl(feed.get("images"));
            }
            if (imageHash == null) {
                imageHash = firstImageHash(feed.get("images"));
            }
            if (imageUrl == null) {
                imageUrl = firstVideoThumb(feed.get("videos"));
            }
            if (videoId == null) {
                videoId = firstVideoId(feed.get("videos"));
            }
            // Marks video when a video id is known, but keeps "video" already set from video_data.
            if (videoId != null || firstVideoId(feed.get("videos")) != null) {
                mediaType = mediaType == null ? "video" : mediaType;
            }
            if (headline == null) {
                headline = firstTextItem(feed.get("titles"));
            }
            if (body == null) {
                body = firstTextItem(feed.get("bodies"));
            }
        }

        // Fallback when no spec set the type: a creative with only an image_hash and no video id
        // gets "image", and one with no video id, URL or hash stays null.
        if (mediaType == null) {
            mediaType = videoId != null ? "video"
                    : (imageUrl != null || imageHash != null ? "image" : null);
        }
        // creativeId comes from the creative's id unchecked; accountId is left null for fromAd to
        // add.
        return new Visual(imageUrl, headline, body, mediaType, imageHash, videoId, null, id);
    }

    public static boolean allowedAssetUrl(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        // A URL containing "access_token=" is rejected regardless of its scheme and host.
        if (raw.toLowerCase(Locale.ROOT).contains("access_token=")) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed text, which the catch below
            // turns into false.
            URI uri = URI.create(raw.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            // getHost is null when the URI has no parseable server authority, for example
            // "https:foo".
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            String h = host.toLowerCase(Locale.ROOT);
            return h.equals("facebook.com") || h.endsWith(".facebook.com")
                    || h.equals("fbcdn.net") || h.endsWith(".fbcdn.net")
                    || h.equals("fb.com") || h.endsWith(".fb.com")
                    || h.equals("fbsbx.com") || h.endsWith(".fbsbx.com")
                    || h.equals("fb.me") || h.endsWith(".fb.me")
                    || h.equals("whatsapp.net") || h.endsWith(".whatsapp.net");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Accepts only 4 to 32 ASCII digits after trimming: " 12345 " gives "12345", "123" and "12a45"
     * give null.
     */
    public static String safeId(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (!trimmed.matches("[0-9]{4,32}")) {
            return null;
        }
        return trimmed;
    }

    /**
     * Normalizes an ad account id to the act_ form: "98765" gives "act_98765", "act_98765" is
     * returned as is, "act_12" gives null. The prefix check is case-sensitive.
     */
    public static String actId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("act_")) {
            String rest = trimmed.substring(4);
            return rest.matches("[0-9]{4,32}") ? trimmed : null;
        }
        return trimmed.matches("[0-9]{4,32}") ? "act_" + trimmed : null;
    }

    /**
     * Returns null for anything that is not a list; non-map entries are skipped.
     */
    private static String firstChildPicture(Object childAttachments) {
        if (!(childAttachments instanceof List<?> list)) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> child) {
                String url = firstUrl(child.get("picture"), child.get("image_url"));
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * For asset feed images, url is preferred over permalink_url within each entry.
     */
    private static String firstImageUrl(Object images) {
        if (!(images instanceof List<?> list)) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> img) {
                String url = firstUrl(img.get("url"), img.get("permalink_url"));
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    private static String firstImageHash(Object images) {
        if (!(images instanceof List<?> list)) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> img) {
                String hash = blankToNull(stringVal(img.get("hash")));
                if (hash != null) {
                    return hash;
                }
            }
        }
        return null;
    }

    private static String firstVideoThumb(Object videos) {
        if (!(videos instanceof List<?> list)) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> vid) {
                String url = firstUrl(vid.get("thumbnail_url"), vid.get("picture"));
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * safeId filters ids, so a non-numeric video_id is skipped and the next entry is tried.
     */
    private static String firstVideoId(Object videos) {
        if (!(videos instanceof List<?> list)) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> vid) {
                String vidId = safeId(stringVal(vid.get("video_id")));
                if (vidId != null) {
                    return vidId;
                }
            }
        }
        return null;
    }

    /**
     * Reads lists of {"text": ...} rows, as used by asset feed titles and bodies.
     */
    private static String firstTextItem(Object items) {
        if (!(items instanceof List<?> list)) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> row) {
                String text = blankToNull(stringVal(row.get("text")));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static String firstText(Object... values) {
        for (Object value : values) {
            String text = blankToNull(stringVal(value));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Returns the first value that is non-blank and allowed, trimmed; null if none qualifies.
     */
    private static String firstUrl(Object... values) {
        for (Object value : values) {
            String url = blankToNull(urlVal(value));
            if (url != null && allowedAssetUrl(url)) {
                return url;
            }
        }
        return null;
    }

    /**
     * A map value is read through its url key, falling back to link when url is blank; other
     * values are stringified. stringVal never returns null, so isBlank is safe here.
     */
    private static String urlVal(Object value) {
        if (value instanceof Map<?, ?> map) {
            String u = stringVal(map.get("url"));
            if (u.isBlank()) {
                u = stringVal(map.get("link"));
            }
            return u;
        }
        return stringVal(value);
    }

    private static String blankToNull(String value) {
        // Null or whitespace-only input becomes null; anything else is returned trimmed.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String stringVal(Object value) {
        // Null becomes the empty string and other values go through String.valueOf, so a numeric
        // id such as a Long becomes its decimal text.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
