/*
 * Exposes an HTTP API under /suggestions-agent through which one automated agent, always acting as
 * the fixed identifier "cursor-agent", works with product suggestions. The agent can list
 * validated suggestions and the ones it has in progress, read one suggestion, take it, file a
 * report, and download attached media. Every handler calls authorize first, so a missing
 * configured token gives 503 and a non-matching Authorization header gives 401 before any lookup
 * runs. suggestionJson renders each suggestion as an ordered map that embeds its media metadata
 * and an absolute download URL pointing back at the media endpoint. Service exceptions become
 * status codes: IllegalArgumentException gives 400, IllegalStateException gives 409,
 * EntityNotFoundException gives 404.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.exception.MyFileNotFoundException;
import com.pelralio.suite.store.models.ProductSuggestion;
import com.pelralio.suite.store.models.ProductSuggestionMedia;
import com.pelralio.suite.store.services.ProductSuggestionMediaService;
import com.pelralio.suite.store.services.ProductSuggestionService;
import com.pelralio.suite.store.services.SuggestionAgentAuth;
import com.pelralio.suite.store.services.SuggestionTreatmentNotifier;

import jakarta.persistence.EntityNotFoundException;
import jakarta.servlet.http.HttpServletRequest;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@RestController
@RequestMapping({"/suggestions-agent"})
public class SuggestionAgentController {

    private final ProductSuggestionService suggestionService;
    private final ProductSuggestionMediaService mediaService;
    private final SuggestionTreatmentNotifier treatmentNotifier;
    // Shared secret read from the property suggestions.agent.token; authorize compares it with the
    // Authorization header on every request.
    private final String token;

    public SuggestionAgentController(
            ProductSuggestionService suggestionService,
            ProductSuggestionMediaService mediaService,
            SuggestionTreatmentNotifier treatmentNotifier,
            @Value("${suggestions.agent.token:}") String token) {
        this.suggestionService = suggestionService;
        this.mediaService = mediaService;
        this.treatmentNotifier = treatmentNotifier;
        this.token = token;
    }

    @GetMapping({"/validees"})
    public Map<String, Object> validees(HttpServletRequest request) {
        authorize(request);
        return queue(suggestionService.listValidated(), request);
    }

    @GetMapping({"/en-cours"})
    public Map<String, Object> enCours(HttpServletRequest request) {
        authorize(request);
        // Lists only suggestions taken by "cursor-agent", the same identifier that prendre and
        // rapport use, so this queue shows what this agent itself has claimed.
        return queue(suggestionService.listInProgressFor("cursor-agent"), request);
    }

    @GetMapping({"/{id}"})
    public Map<String, Object> one(@PathVariable String id, HttpServletRequest request) {
        authorize(request);
        return suggestionJson(require(id), request);
    }

    @PostMapping({"/{id}/prendre"})
    public Map<String, Object> prendre(@PathVariable String id, HttpServletRequest request) {
        authorize(request);
        try {
            // The taker identifier is fixed and not read from the request, so every caller holding
            // the token acts as the same agent.
            ProductSuggestion saved = suggestionService.take(id, "cursor-agent");
            return suggestionJson(saved, request);
        } catch (IllegalArgumentException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
        } catch (IllegalStateException ex) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, ex.getMessage());
        } catch (EntityNotFoundException ex) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, ex.getMessage());
        }
    }

    @PostMapping({"/{id}/rapport"})
    public Map<String, Object> rapport(
            @PathVariable String id,
            @RequestBody(required = false) Map<String, String> payload,
            HttpServletRequest request) {
        authorize(request);
        // The body is optional. The text is read from key "report" and, only when that key is
        // absent, from "rapport". With no body or neither key, null goes to the service, and any
        // IllegalArgumentException it raises becomes 400.
        String report = null;
        if (payload != null) {
            report = payload.get("report");
            if (report == null) {
                report = payload.get("rapport");
            }
        }
        // The suggestion is loaded first, so an unknown id gives 404 before the ownership check. A
        // suggestion taken by anyone other than "cursor-agent", or not taken at all (null taker),
        // is refused with 409.
        ProductSuggestion current = require(id);
        if (!"cursor-agent".equals(current.getTakenByAdminId())) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Seul l'agent qui a pris la suggestion peut déposer le rapport.");
        }
        try {
            ProductSuggestion saved =
                    suggestionService.report(id, "cursor-agent", report);
            // Notification runs after the service has saved the report. The boolean it returns is
            // added to the response as whatsappSent.
            boolean sent = treatmentNotifier.notifyTreated(saved);
            Map<String, Object> body = suggestionJson(saved, request);
            body.put("whatsappSent", sent);
            return body;
        } catch (IllegalArgumentException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
        } catch (IllegalStateException ex) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, ex.getMessage());
        } catch (EntityNotFoundException ex) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, ex.getMessage());
        }
    }

    @GetMapping({"/medias/{mediaId}"})
    public ResponseEntity<Resource> media(@PathVariable String mediaId, HttpServletRequest request) {
        authorize(request);
        ProductSuggestionMedia meta;
        try {
            // Only the metadata lookup is guarded: its MyFileNotFoundException becomes 404, while
            // failures from loadAsResource below are not caught here.
            meta = mediaService.requireById(mediaId);
        } catch (MyFileNotFoundException ex) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Média introuvable");
        }
        Resource resource = mediaService.loadAsResource(meta);
        // Falls back to "fichier" when there is no original name. Quotes, CR and LF are then
        // removed so the name cannot close the quoted filename value or push the header onto new
        // lines.
        String fileName = meta.getOriginalFileName() != null ? meta.getOriginalFileName() : "fichier";
        fileName = fileName.replace("\"", "").replace("\r", "").replace("\n", "");
        String contentType = mediaService.contentTypeFor(meta);
        // serveInline decides whether the browser shows the file or downloads it. The nosniff
        // header below makes browsers keep the declared content type instead of guessing one.
        String disposition = mediaService.serveInline(meta) ? "inline" : "attachment";
        return ResponseEntity.ok()
                .contentType(mediaType(contentType))
                .header("Content-Disposition", disposition + "; filename=\"" + fileName + "\"")
                .header("X-Content-Type-Options", "nosniff")
                .body(resource);
    }

    private void authorize(HttpServletRequest request) {
        // The order matters: an unconfigured token answers 503 to every caller, even one sending a
        // header. Only after that is the header compared, giving 401 on mismatch.
        if (!SuggestionAgentAuth.tokenConfigured(token)) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Agent désactivé");
        }
        if (!SuggestionAgentAuth.matches(token, request.getHeader("Authorization"))) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Clé refusée");
        }
    }

    private ProductSuggestion require(String id) {
        return suggestionService
                .findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Suggestion introuvable"));
    }

    // Wraps the rows as {"count": n, "suggestions": [...]}, and LinkedHashMap keeps that key order
    // in the JSON. Each suggestion triggers its own media listing inside suggestionJson.
    private Map<String, Object> queue(List<ProductSuggestion> suggestions, HttpServletRequest request) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ProductSuggestion suggestion : suggestions) {
            rows.add(suggestionJson(suggestion, request));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("count", rows.size());
        body.put("suggestions", rows);
        return body;
    }

    private Map<String, Object> suggestionJson(ProductSuggestion suggestion, HttpServletRequest request) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", suggestion.getId());
        row.put("publicCode", suggestion.getPublicCode());
        row.put("body", suggestion.getBody());
        // The status may be null; both status and statusLabel are then null instead of the call
        // failing.
        row.put("status", suggestion.getStatus() == null ? null : suggestion.getStatus().name());
        row.put("statusLabel", suggestion.getStatus() == null ? null : suggestion.getStatus().getDisplayName());
        row.put("report", suggestion.getReport());
        row.put("createdAt", iso(suggestion.getCreatedAt()));
        row.put("takenAt", iso(suggestion.getTakenAt()));
        List<Map<String, Object>> medias = new ArrayList<>();
        // Example: for a request to /suggestions-agent/validees?x=1, the path and query are
        // dropped, leaving scheme, host and port. A media with id m1 then gets that origin plus
        // /suggestions-agent/medias/m1, so the URL matches how the agent reached the server.
        String base = ServletUriComponentsBuilder.fromRequest(request)
                .replacePath(null)
                .replaceQuery(null)
                .build()
                .toUriString();
        for (ProductSuggestionMedia media : mediaService.listForSuggestion(suggestion.getId())) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", media.getId());
            item.put("originalFileName", media.getOriginalFileName());
            item.put("contentType", mediaService.contentTypeFor(media));
            item.put("fileSizeBytes", media.getFileSizeBytes());
            item.put("url", base + "/suggestions-agent/medias/" + media.getId());
            medias.add(item);
        }
        row.put("medias", medias);
        return row;
    }

    // Null-safe ISO-8601 text from OffsetDateTime.toString, offset included.
    private static String iso(OffsetDateTime value) {
        return value == null ? null : value.toString();
    }

    // An unparseable content type falls back to application/octet-stream, so the download is still
    // served.
    private static MediaType mediaType(String contentType) {
        try {
            return MediaType.parseMediaType(contentType);
        } catch (InvalidMediaTypeException ex) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }
}
