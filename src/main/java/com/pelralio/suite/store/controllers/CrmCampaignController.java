/*
 * Serves the REST endpoints for CRM campaigns, segments, statistics and campaign header media,
 * each scoped by a structureId. Every handler delegates to CrmCampaignService,
 * WhatsAppAdStatsService or RemoteApiProxyService, and ok turns what they throw into an HTTP error
 * status. When the remote proxy is enabled, creating, accepting and resuming switch to queueing
 * variants (queue, markQueued, resumeCommand), and template analytics and header media are
 * forwarded to the remote API. Reads and writes also call pushSoon, which asks
 * CrmCampaignLocalSync to push the structure's data, with reads throttled per structure through
 * lastPull. Write handlers call pushSoon after the service call has run, so a push is requested
 * even when that call failed and ok returned an error.
 */
package com.pelralio.suite.store.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.crm.service.CrmCampaignLocalSync;
import com.pelralio.suite.store.messaging.crm.service.CrmCampaignService;
import com.pelralio.suite.store.messaging.crm.service.WhatsAppAdStatsService;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import jakarta.persistence.EntityNotFoundException;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/crm-campaigns")
@RequiredArgsConstructor
@CrossOrigin(origins = "*")
public class CrmCampaignController {

    private final CrmCampaignService campaignService;
    private final WhatsAppAdStatsService adStatsService;
    private final RemoteApiProxyService remoteApiProxyService;
    /**
     * Held as an ObjectProvider so the controller works without a CrmCampaignLocalSync bean; in
     * that case pushSoon still records the time but pushes nothing.
     */
    private final ObjectProvider<CrmCampaignLocalSync> localSync;
    /**
     * Time of the last requested push in epoch milliseconds, keyed by structureId. It is shared by
     * all request threads, hence the concurrent map, and no code here removes entries.
     */
    private final Map<String, Long> lastPull = new ConcurrentHashMap<>();

    @GetMapping
    public ResponseEntity<?> list(@RequestParam String structureId) {
        // In proxy mode a list read first requests a throttled, non-forced push, then returns the
        // local data.
        if (remoteApiProxyService.isEnabled())
            pushSoon(structureId, false);
        return ok(() -> campaignService.list(structureId));
    }

    @GetMapping("/dashboard")
    public ResponseEntity<?> dashboard(
            @RequestParam String structureId,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        // from and to are optional ISO-8601 offset date-times; missing or blank ones become null.
        // They are parsed inside the supplier, so a malformed value throws DateTimeParseException,
        // which is not an IllegalArgumentException and so ends up as a 500 rather than a 400.
        return ok(() -> campaignService.dashboard(structureId, parse(from), parse(to)));
    }

    @GetMapping("/ad-stats")
    public ResponseEntity<?> adStats(
            @RequestParam String structureId,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        return ok(() -> adStatsService.adStats(structureId, parse(from), parse(to)));
    }

    @GetMapping("/template-stats")
    public ResponseEntity<?> templateStats(
            @RequestParam String structureId,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        return ok(() -> campaignService.templateStats(structureId, parse(from), parse(to)));
    }

    @GetMapping("/meta-template-analytics")
    public ResponseEntity<?> metaAnalytics(
            @RequestParam String structureId,
            @RequestParam String metaTemplateId,
            @RequestParam long start,
            @RequestParam long end) {
        // In proxy mode the query is forwarded to the same path on the remote API, with start and
        // end sent as decimal strings, and the remote response is returned as is. Otherwise the
        // analytics are computed locally.
        if (remoteApiProxyService.isEnabled())
            return remoteApiProxyService.forwardGet("/api/crm-campaigns/meta-template-analytics", Map.class, Map.of(
                    "structureId", structureId,
                    "metaTemplateId", metaTemplateId,
                    "start", Long.toString(start),
                    "end", Long.toString(end)));
        return ok(() -> campaignService.metaTemplateAnalytics(structureId, metaTemplateId, start, end));
    }

    @GetMapping("/segments")
    public ResponseEntity<?> segments(@RequestParam String structureId) {
        return ok(() -> campaignService.listSegments(structureId));
    }

    @PostMapping("/segments")
    public ResponseEntity<?> createSegment(@RequestBody Map<String, Object> body) {
        // structureId comes from the body here, not a query parameter; if it is missing, text
        // gives "" and pushSoon skips the push.
        ResponseEntity<?> response = ok(() -> campaignService.createSegment(body));
        pushSoon(text(body.get("structureId")), true);
        return response;
    }

    @PutMapping("/segments/{id}")
    public ResponseEntity<?> updateSegment(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestBody Map<String, Object> body) {
        ResponseEntity<?> response = ok(() -> campaignService.updateSegment(structureId, id, body));
        pushSoon(structureId, true);
        return response;
    }

    @PostMapping("/segments/{id}/preview")
    public ResponseEntity<?> previewSegment(@PathVariable String id, @RequestParam String structureId) {
        return ok(() -> campaignService.previewSegment(structureId, id));
    }

    @PostMapping("/segments/preview")
    public ResponseEntity<?> previewCriteria(@RequestBody Map<String, Object> body) {
        String structureId = text(body.get("structureId"));
        Object criteria = body.get("criteria");
        // A JSON object in criteria arrives as a Map and is re-serialized to JSON below; other
        // non-null values fall back to toString, and null becomes "{}".
        String criteriaJson = criteria == null ? "{}" : criteria.toString();
        if (criteria instanceof Map<?, ?>)
            try {
                // If serialization fails, the preview runs with empty criteria instead of
                // returning an error.
                criteriaJson = new ObjectMapper().writeValueAsString(criteria);
            } catch (Exception ignored) {
                criteriaJson = "{}";
            }
        final String json = criteriaJson;
        // Missing or unparsable offset and limit become 0; see bodyNumber.
        int offset = bodyNumber(body.get("offset"));
        int limit = bodyNumber(body.get("limit"));
        String metaTemplateId = text(body.get("metaTemplateId"));
        String query = text(body.get("q"));
        List<String> types = new ArrayList<>();
        Object rawTypes = body.get("types");
        // A non-list types value leaves the list empty; null or blank entries are dropped and the
        // rest are turned into strings.
        if (rawTypes instanceof List<?> list)
            for (Object type : list)
                if (type != null && !type.toString().isBlank())
                    types.add(type.toString());
        Map<String, String> bindings = new LinkedHashMap<>();
        Object rawBindings = body.get("bindings");
        // Entries with a null key, a null value or a blank value are dropped; LinkedHashMap keeps
        // the request's key order.
        if (rawBindings instanceof Map<?, ?> map)
            for (Map.Entry<?, ?> entry : map.entrySet())
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().toString().isBlank())
                    bindings.put(entry.getKey().toString(), entry.getValue().toString());
        // importedContacts is passed to the service in its raw deserialized form, without any
        // checks.
        Object importedContacts = body.get("importedContacts");
        return ok(() -> campaignService.previewCriteria(
                structureId, json, offset, limit, metaTemplateId, query, types, bindings, importedContacts));
    }

    @PostMapping(value = "/header-media", consumes = "multipart/form-data")
    public ResponseEntity<?> headerMedia(
            @RequestParam("structureId") String structureId,
            @RequestParam("file") MultipartFile file) {
        // Once a proxy is configured, uploads never fall back to local storage: if the proxy is
        // configured but not enabled, the response is 503. Only when no proxy is configured is the
        // file stored through campaignService.
        if (remoteApiProxyService.isProxyConfigured()) {
            if (!remoteApiProxyService.isEnabled())
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(new ReponseError(HttpStatus.SERVICE_UNAVAILABLE, "Service API distant indisponible"));
            byte[] bytes;
            try {
                // Reading the bytes can fail with IOException, which is reported as 400 instead of
                // going through ok.
                bytes = file == null ? null : file.getBytes();
            } catch (IOException error) {
                return ResponseEntity.badRequest()
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Impossible de lire le fichier."));
            }
            String name = file == null ? "file.bin" : file.getOriginalFilename();
            String mime = file == null ? null : file.getContentType();
            try {
                return remoteApiProxyService.forwardHeaderMedia(structureId, bytes, name, mime);
            } catch (IllegalStateException error) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(new ReponseError(HttpStatus.SERVICE_UNAVAILABLE, "Service API distant indisponible"));
            }
        }
        return ok(() -> campaignService.storeHeaderMedia(structureId, file));
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestBody Map<String, Object> body) {
        // In proxy mode the campaign is only queued, followed by a forced push; without the proxy
        // it is created directly.
        if (remoteApiProxyService.isEnabled()) {
            ResponseEntity<?> response = ok(() -> campaignService.queue(body));
            pushSoon(text(body.get("structureId")), true);
            return response;
        }
        return ok(() -> campaignService.create(body));
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestBody Map<String, Object> body) {
        ResponseEntity<?> response = ok(() -> campaignService.update(structureId, id, body));
        pushSoon(structureId, true);
        return response;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable String id, @RequestParam String structureId) {
        if (remoteApiProxyService.isEnabled())
            pushSoon(structureId, false);
        return ok(() -> campaignService.get(structureId, id));
    }

    @PostMapping("/{id}/accept")
    public ResponseEntity<?> accept(@PathVariable String id, @RequestParam String structureId) {
        // With the proxy enabled, acceptance only marks the campaign as queued and forces a push;
        // otherwise the service accepts it directly.
        if (remoteApiProxyService.isEnabled()) {
            ResponseEntity<?> response = ok(() -> campaignService.markQueued(structureId, id));
            pushSoon(structureId, true);
            return response;
        }
        return ok(() -> campaignService.accept(structureId, id));
    }

    @PostMapping("/{id}/pause")
    public ResponseEntity<?> pause(@PathVariable String id, @RequestParam String structureId) {
        // Pause, cancel and delete run locally in both modes; the push only happens when the proxy
        // is enabled, because pushSoon returns early otherwise.
        ResponseEntity<?> response = ok(() -> campaignService.pause(structureId, id));
        pushSoon(structureId, true);
        return response;
    }

    @PostMapping("/{id}/resume")
    public ResponseEntity<?> resume(@PathVariable String id, @RequestParam String structureId) {
        if (remoteApiProxyService.isEnabled()) {
            // In proxy mode resume is issued as a command followed by a forced push, rather than
            // by calling resume directly.
            ResponseEntity<?> response = ok(() -> campaignService.resumeCommand(structureId, id));
            pushSoon(structureId, true);
            return response;
        }
        return ok(() -> campaignService.resume(structureId, id));
    }

    @PostMapping("/{id}/cancel")
    public ResponseEntity<?> cancel(@PathVariable String id, @RequestParam String structureId) {
        ResponseEntity<?> response = ok(() -> campaignService.cancel(structureId, id));
        pushSoon(structureId, true);
        return response;
    }

    @PostMapping("/{id}/delete")
    public ResponseEntity<?> remove(
            @PathVariable String id, @RequestParam String structureId) {
        ResponseEntity<?> response = ok(() -> campaignService.remove(structureId, id));
        pushSoon(structureId, true);
        return response;
    }

    @GetMapping("/{id}/runs/{runId}/deliveries")
    public ResponseEntity<?> deliveries(
            @PathVariable String id,
            @PathVariable String runId,
            @RequestParam String structureId) {
        return ok(() -> campaignService.deliveries(structureId, id, runId));
    }

    /**
     * Returns without doing anything when the proxy is disabled or structureId is null or blank.
     * Forced calls always push; non-forced calls are skipped if the last push for that structure
     * was less than 45 000 ms ago. For example, with a push at t=0, a read at t=30 000 is skipped
     * and one at t=50 000 pushes.
     */
    private void pushSoon(String structureId, boolean force) {
        if (!remoteApiProxyService.isEnabled() || structureId == null || structureId.isBlank())
            return;
        long now = System.currentTimeMillis();
        if (!force) {
            Long last = lastPull.get(structureId);
            if (last != null && now - last < 45_000)
                return;
        }
        // The timestamp is stored before the push is handed off, so every forced push also
        // restarts the 45-second window for reads.
        lastPull.put(structureId, now);
        localSync.ifAvailable(sync -> sync.pushSoon(structureId));
    }

    private static String text(Object raw) {
        // Maps null to "", so callers get an empty string instead of null.
        return raw == null ? "" : raw.toString();
    }

    /**
     * Wraps a service call in a 200 response. EntityNotFoundException maps to 404,
     * IllegalArgumentException and its subclasses to 400, and any other exception to 500, each
     * with the exception message in a ReponseError body.
     */
    private ResponseEntity<?> ok(SupplierCall call) {
        try {
            return ResponseEntity.ok(call.get());
        } catch (EntityNotFoundException error) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, error.getMessage()));
        } catch (IllegalArgumentException error) {
            return ResponseEntity.badRequest()
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, error.getMessage()));
        } catch (Exception error) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, error.getMessage()));
        }
    }

    /**
     * Numbers are truncated to int, and strings are trimmed and parsed; null or unparsable input
     * gives 0. For example, 12.9 gives 12, " 25 " gives 25, and "abc" or "2.5" gives 0.
     */
    private static int bodyNumber(Object raw) {
        if (raw instanceof Number number)
            return number.intValue();
        if (raw == null)
            return 0;
        try {
            return Integer.parseInt(raw.toString().trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static OffsetDateTime parse(String raw) {
        // Null or blank input gives null; anything else must be a full offset date-time such as
        // 2024-01-01T00:00+01:00, or parsing throws.
        return raw == null || raw.isBlank() ? null : OffsetDateTime.parse(raw);
    }

    @FunctionalInterface
    private interface SupplierCall {
        Object get() throws Exception;
    }
}
