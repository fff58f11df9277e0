/*
 * Serves in-app announcements under /api/announcements: pending announcements for a user, an
 * announcement's media with optional byte ranges, and marking one as seen. When a
 * RemoteApiProxyService bean exists and reports itself enabled, each request is first forwarded to
 * the same path on the remote API. A successful remote response is returned unchanged, and any
 * other status falls through to InAppAnnouncementService. Identifiers are format-checked before
 * being inserted into a remote path.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.services.InAppAnnouncementService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints des annonces in-app. Si l'API distante est activée, les requêtes y sont relayées ;
 * en cas de réponse non réussie, le traitement local est utilisé.
 */
@RestController
@RequestMapping("/api/announcements")
public class InAppAnnouncementController {

    /**
     * Generic type token that lets the forwarded pending response be read as a list of JSON
     * objects; it is needed because generic types are erased at runtime.
     */
    private static final ParameterizedTypeReference<List<Map<String, Object>>> PENDING_TYPE =
            new ParameterizedTypeReference<>() {};

    private final InAppAnnouncementService announcementService;

    /**
     * Field-injected and optional, so it stays null when no such bean exists; isRemoteEnabled
     * checks for that before every use.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    public InAppAnnouncementController(InAppAnnouncementService announcementService) {
        this.announcementService = announcementService;
    }

    @GetMapping("/pending")
    public ResponseEntity<?> pending(
            @RequestParam String userId,
            @RequestParam(required = false) String appKey) {
        try {
            if (isRemoteEnabled()) {
                // LinkedHashMap keeps insertion order, userId then appKey. A null or blank appKey
                // is left out of the forwarded query.
                Map<String, String> query = new LinkedHashMap<>();
                query.put("userId", userId);
                if (appKey != null && !appKey.isBlank()) {
                    query.put("appKey", appKey);
                }
                ResponseEntity<?> remote = remoteApiProxyService.forwardGet("/api/announcements/pending", PENDING_TYPE, query);
                // A non-2xx remote answer is discarded, and the local service answers instead.
                if (remote.getStatusCode().is2xxSuccessful()) return remote;
            }
            return ResponseEntity.ok(announcementService.pending(userId, appKey));
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is turned into 400; any other exception propagates to
            // Spring.
            return ResponseEntity.badRequest().body(Map.of("message", e.getMessage()));
        }
    }

    @GetMapping("/{id}/media")
    public ResponseEntity<?> media(@PathVariable String id, @RequestHeader(value = "Range", required = false) String range) {
        try {
            if (isRemoteEnabled()) {
                // The id check applies only on the remote route. An id such as "abc" (3
                // characters), or one containing "/", gets 404 without contacting either backend.
                // With the remote disabled, the id goes straight to the local service.
                if (!safeId(id)) return ResponseEntity.notFound().build();
                ResponseEntity<byte[]> remote = remoteApiProxyService.forwardGetBinary("/api/announcements/" + id + "/media", range);
                // The Range header is forwarded so the remote can answer 206 with a partial body,
                // which is passed through like any other 2xx response.
                if (remote.getStatusCode().is2xxSuccessful() || remote.getStatusCode().value() == 206) return remote;
            }
            // The local service receives the same Range value and builds the complete
            // ResponseEntity itself.
            return announcementService.media(id, range, false);
        } catch (IllegalArgumentException e) {
            // Here an IllegalArgumentException means 404, not the 400 used by the other two
            // handlers.
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping("/{id}/seen")
    public ResponseEntity<?> seen(@PathVariable String id, @RequestParam String userId) {
        try {
            if (isRemoteEnabled()) {
                if (!safeId(id)) return ResponseEntity.badRequest().body(Map.of("message", "Annonce introuvable."));
                // userId is URL-encoded because it is appended to the query string by hand; the
                // POST body is an empty map.
                String encodedUser = URLEncoder.encode(userId, StandardCharsets.UTF_8);
                ResponseEntity<?> remote = remoteApiProxyService.forwardPost("/api/announcements/" + id + "/seen?userId=" + encodedUser, Map.of(), Map.class);
                if (remote.getStatusCode().is2xxSuccessful()) return remote;
            }
            // Reached when the remote is disabled or answered with a non-2xx status, so a failed
            // remote call still records the view locally.
            announcementService.markSeen(id, userId);
            return ResponseEntity.ok(Map.of("ok", true));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("message", e.getMessage()));
        }
    }

    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    private static boolean safeId(String id) {
        // Accepts 8 to 64 ASCII letters, digits or hyphens; null is rejected.
        return id != null && id.matches("[A-Za-z0-9-]{8,64}");
    }
}
