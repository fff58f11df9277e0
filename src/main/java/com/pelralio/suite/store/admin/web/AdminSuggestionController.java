/*
 * Serves the staff console's product-suggestion screens: a paged list filtered by status, a detail
 * page, the moderation actions (validate, refuse, take, report), downloads of attached media, and
 * a JSON API over the same data. Every handler first calls requireStaffConsoleAccess, then passes
 * the state change to ProductSuggestionService along with the current admin's id. HTML actions go
 * through runHtml, which turns service exceptions into flash messages and redirects. API actions
 * go through runApi or the same mapping inline, which turn them into HTTP 400, 409 or 404. Both
 * report endpoints call SuggestionTreatmentNotifier after saving and show whether the WhatsApp
 * message went out.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.models.ProductSuggestion;
import com.pelralio.suite.store.models.ProductSuggestionMedia;
import com.pelralio.suite.store.models.enums.ProductSuggestionStatus;
import com.pelralio.suite.store.services.ProductSuggestionMediaService;
import com.pelralio.suite.store.services.ProductSuggestionService;
import com.pelralio.suite.store.services.SuggestionTreatmentNotifier;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/suggestions")
public class AdminSuggestionController {

  private final ProductSuggestionService suggestionService;
  private final ProductSuggestionMediaService mediaService;
  private final SuggestionTreatmentNotifier treatmentNotifier;

  public AdminSuggestionController(
      ProductSuggestionService suggestionService,
      ProductSuggestionMediaService mediaService,
      SuggestionTreatmentNotifier treatmentNotifier) {
    this.suggestionService = suggestionService;
    this.mediaService = mediaService;
    this.treatmentNotifier = treatmentNotifier;
  }

  /**
   * Negative page numbers are clamped, so page=-3 queries page 0, and the page size is fixed at
   * 30. An unknown or blank statut becomes a null status instead of an error, and the model then
   * receives an empty string for statut.
   */
  @GetMapping
  public String list(
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(required = false) String statut,
      Model model) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    ProductSuggestionStatus status = parseStatus(statut);
    int safePage = Math.max(page, 0);
    model.addAttribute("page", suggestionService.listForAdmin(status, PageRequest.of(safePage, 30)));
    model.addAttribute("statut", status == null ? "" : status.name());
    model.addAttribute("statuts", ProductSuggestionStatus.values());
    return "admin/suggestions/list";
  }

  /**
   * When the id is unknown, require throws a 404 ResponseStatusException here. The action handlers
   * do otherwise and redirect with a flash error.
   */
  @GetMapping("/{id}")
  public String detail(@PathVariable String id, Model model) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    ProductSuggestion suggestion = require(id);
    model.addAttribute("suggestion", suggestion);
    model.addAttribute("medias", mediaService.listForSuggestion(suggestion.getId()));
    return "admin/suggestions/detail";
  }

  /**
   * The admin id is read inside the lambda, so it is resolved only when runHtml runs the action,
   * inside its exception handling.
   */
  @PostMapping("/{id}/valider")
  public String valider(@PathVariable String id, RedirectAttributes ra) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    return runHtml(
        id, ra, "Suggestion validée.", () -> suggestionService.validate(id, AdminSecurityUtils.currentAdminIdOrThrow()));
  }

  /**
   * The refusal reason is optional, and a missing value is forwarded to refuse as null.
   */
  @PostMapping("/{id}/refuser")
  public String refuser(@PathVariable String id, @RequestParam(required = false) String motif, RedirectAttributes ra) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    return runHtml(
        id,
        ra,
        "Suggestion refusée.",
        () -> suggestionService.refuse(id, AdminSecurityUtils.currentAdminIdOrThrow(), motif));
  }

  @PostMapping("/{id}/prendre")
  public String prendre(@PathVariable String id, RedirectAttributes ra) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    return runHtml(id, ra, "Suggestion prise en charge.", () -> suggestionService.take(id, AdminSecurityUtils.currentAdminIdOrThrow()));
  }

  /**
   * Repeats runHtml's exception handling inline, because the success text depends on the boolean
   * that notifyTreated returns. In both cases the user is redirected to the detail page.
   */
  @PostMapping("/{id}/rapport")
  public String rapport(@PathVariable String id, @RequestParam(required = false) String rapport, RedirectAttributes ra) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    try {
      ProductSuggestion saved = suggestionService.report(id, AdminSecurityUtils.currentAdminIdOrThrow(), rapport);
      boolean sent = treatmentNotifier.notifyTreated(saved);
      ra.addFlashAttribute(
          "msg",
          sent
              ? "Rapport enregistré. Résumé envoyé sur WhatsApp."
              : "Rapport enregistré. Le WhatsApp n'a pas pu être envoyé.");
      return "redirect:/admin/suggestions/" + id;
    } catch (EntityNotFoundException ex) {
      ra.addFlashAttribute("error", "Suggestion introuvable.");
      return "redirect:/admin/suggestions";
    } catch (IllegalArgumentException | IllegalStateException ex) {
      ra.addFlashAttribute("error", ex.getMessage());
      return "redirect:/admin/suggestions/" + id;
    }
  }

  @GetMapping("/medias/{mediaId}")
  public ResponseEntity<Resource> media(@PathVariable String mediaId) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    ProductSuggestionMedia meta = mediaService.requireById(mediaId);
    Resource resource = mediaService.loadAsResource(meta);
    // A missing original name falls back to "fichier". Double quotes, CR and LF are then stripped
    // so the name cannot end the quoted filename parameter or split the header. For example,
    // a"b\r\n.pdf becomes ab.pdf.
    String fileName = meta.getOriginalFileName() != null ? meta.getOriginalFileName() : "fichier";
    fileName = fileName.replace("\"", "").replace("\r", "").replace("\n", "");
    String contentType = mediaService.contentTypeFor(meta);
    // serveInline chooses between showing the file in the browser and forcing a download. The
    // nosniff header makes the browser keep to the declared content type.
    String disposition = mediaService.serveInline(meta) ? "inline" : "attachment";
    return ResponseEntity.ok()
        .contentType(mediaType(contentType))
        .header("Content-Disposition", disposition + "; filename=\"" + fileName + "\"")
        .header("X-Content-Type-Options", "nosniff")
        .body(resource);
  }

  /**
   * Builds one row per validated suggestion with suggestionJson, which runs a separate media
   * lookup for each row. The LinkedHashMap keeps the CSRF token ahead of the list in the output.
   */
  @GetMapping("/api/validees")
  @ResponseBody
  public Map<String, Object> apiValidees(CsrfToken csrf) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    List<ProductSuggestion> suggestions = suggestionService.listValidated();
    List<Map<String, Object>> rows = new ArrayList<>();
    for (ProductSuggestion suggestion : suggestions) {
      rows.add(suggestionJson(suggestion));
    }
    Map<String, Object> body = new LinkedHashMap<>();
    putCsrf(body, csrf);
    body.put("suggestions", rows);
    return body;
  }

  @GetMapping("/api/{id}")
  @ResponseBody
  public Map<String, Object> apiDetail(@PathVariable String id, CsrfToken csrf) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    Map<String, Object> body = new LinkedHashMap<>();
    putCsrf(body, csrf);
    body.put("suggestion", suggestionJson(require(id)));
    return body;
  }

  @PostMapping("/api/{id}/prendre")
  @ResponseBody
  public Map<String, Object> apiPrendre(@PathVariable String id, CsrfToken csrf) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    return runApi(csrf, () -> suggestionService.take(id, AdminSecurityUtils.currentAdminIdOrThrow()));
  }

  @PostMapping(value = "/api/{id}/rapport", consumes = MediaType.APPLICATION_JSON_VALUE)
  @ResponseBody
  public Map<String, Object> apiRapport(@PathVariable String id, @RequestBody(required = false) Map<String, String> payload, CsrfToken csrf) {
    AdminSecurityUtils.requireStaffConsoleAccess();
    // Accepts the text under "report" or "rapport", and "report" wins when both are present. A
    // missing body, or one with neither key, sends null to report(). For example,
    // {"rapport":"done"} sends "done".
    String report = null;
    if (payload != null) {
      report = payload.get("report");
      if (report == null) {
        report = payload.get("rapport");
      }
    }
    // On success the body carries the saved suggestion and whatsappSent. Failures map as
    // IllegalArgumentException to 400, IllegalStateException to 409 and EntityNotFoundException to
    // 404, the same mapping as runApi.
    try {
      ProductSuggestion saved = suggestionService.report(id, AdminSecurityUtils.currentAdminIdOrThrow(), report);
      boolean sent = treatmentNotifier.notifyTreated(saved);
      Map<String, Object> body = new LinkedHashMap<>();
      putCsrf(body, csrf);
      body.put("suggestion", suggestionJson(saved));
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

  /**
   * On success, flashes the given text and redirects to the detail page. EntityNotFoundException
   * goes back to the list, since there is no detail page to show. IllegalArgumentException and
   * IllegalStateException stay on the detail page and flash the exception message as the error.
   * Other exceptions propagate.
   */
  private String runHtml(String id, RedirectAttributes ra, String success, Transition action) {
    try {
      action.run();
      ra.addFlashAttribute("msg", success);
      return "redirect:/admin/suggestions/" + id;
    } catch (EntityNotFoundException ex) {
      ra.addFlashAttribute("error", "Suggestion introuvable.");
      return "redirect:/admin/suggestions";
    } catch (IllegalArgumentException | IllegalStateException ex) {
      ra.addFlashAttribute("error", ex.getMessage());
      return "redirect:/admin/suggestions/" + id;
    }
  }

  /**
   * Wraps the suggestion returned by the action with the CSRF token. Service exceptions are
   * rethrown as ResponseStatusException, so error replies carry no JSON body built here.
   */
  private Map<String, Object> runApi(CsrfToken csrf, ApiTransition action) {
    try {
      ProductSuggestion suggestion = action.run();
      Map<String, Object> body = new LinkedHashMap<>();
      putCsrf(body, csrf);
      body.put("suggestion", suggestionJson(suggestion));
      return body;
    } catch (IllegalArgumentException ex) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
    } catch (IllegalStateException ex) {
      throw new ResponseStatusException(HttpStatus.CONFLICT, ex.getMessage());
    } catch (EntityNotFoundException ex) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, ex.getMessage());
    }
  }

  private ProductSuggestion require(String id) {
    return suggestionService
        .findById(id)
        .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Suggestion introuvable"));
  }

  /**
   * A null status gives null for both status and statusLabel rather than throwing. Timestamps
   * become ISO-8601 strings through OffsetDateTime.toString, or null when absent. Each media url
   * points to the media endpoint, so a download passes the same staff-console check. contentType
   * comes from contentTypeFor, the same source the download response uses.
   */
  private Map<String, Object> suggestionJson(ProductSuggestion s) {
    Map<String, Object> row = new LinkedHashMap<>();
    row.put("id", s.getId());
    row.put("publicCode", s.getPublicCode());
    row.put("body", s.getBody());
    row.put("status", s.getStatus() == null ? null : s.getStatus().name());
    row.put("statusLabel", s.getStatus() == null ? null : s.getStatus().getDisplayName());
    row.put("refusalReason", s.getRefusalReason());
    row.put("report", s.getReport());
    row.put("createdAt", iso(s.getCreatedAt()));
    row.put("validatedAt", iso(s.getValidatedAt()));
    row.put("takenAt", iso(s.getTakenAt()));
    row.put("closedAt", iso(s.getClosedAt()));
    List<Map<String, Object>> medias = new ArrayList<>();
    for (ProductSuggestionMedia m : mediaService.listForSuggestion(s.getId())) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", m.getId());
      item.put("originalFileName", m.getOriginalFileName());
      item.put("contentType", mediaService.contentTypeFor(m));
      item.put("fileSizeBytes", m.getFileSizeBytes());
      item.put("url", "/admin/suggestions/medias/" + m.getId());
      medias.add(item);
    }
    row.put("medias", medias);
    return row;
  }

  /**
   * Adds the current token under "X-CSRF-TOKEN" and leaves the key out when no token is bound or
   * its value is null.
   */
  private static void putCsrf(Map<String, Object> body, CsrfToken csrf) {
    if (csrf != null && csrf.getToken() != null) {
      body.put("X-CSRF-TOKEN", csrf.getToken());
    }
  }

  private static String iso(OffsetDateTime value) {
    return value == null ? null : value.toString();
  }

  /**
   * The trimmed text must match an enum constant name exactly, with case significant. Any value
   * that does not match returns null, the same result as no filter.
   */
  private static ProductSuggestionStatus parseStatus(String statut) {
    if (statut == null || statut.isBlank()) {
      return null;
    }
    try {
      return ProductSuggestionStatus.valueOf(statut.trim());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * A content type that cannot be parsed falls back to application/octet-stream, so the download
   * does not fail over a bad stored type.
   */
  private static MediaType mediaType(String contentType) {
    try {
      return MediaType.parseMediaType(contentType);
    } catch (InvalidMediaTypeException ex) {
      return MediaType.APPLICATION_OCTET_STREAM;
    }
  }

  /**
   * An action that returns nothing, run by runHtml, which only needs to know whether it threw.
   */
  @FunctionalInterface
  private interface Transition {
    void run();
  }

  /**
   * An action that returns the updated suggestion, so runApi can serialize it into the response.
   */
  @FunctionalInterface
  private interface ApiTransition {
    ProductSuggestion run();
  }
}
