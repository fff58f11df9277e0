/*
 * Backs the admin screens for in-app announcements: a paged, filtered list with seen counts,
 * create and edit forms, active toggles, deletion and a media endpoint. Storage and media handling
 * are left to InAppAnnouncementService. The controller turns form strings into enum values, and
 * into OffsetDateTime through parseDate, while formatDate turns stored times back into the same
 * UTC minute-precision text. A create failure re-renders the form within the same request, while
 * an update failure redirects to the edit page.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.models.AnnouncementMediaType;
import com.pelralio.suite.store.models.AnnouncementScope;
import com.pelralio.suite.store.models.InAppAnnouncement;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.services.InAppAnnouncementService;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/** Gestion des messages in-app (annonces) dans l espace admin. */
@Controller
@RequestMapping("/admin/announcements")
public class AdminAnnouncementsController {

    /**
     * Shared by parseDate and formatDate, so a time shown on the edit form parses back to the same
     * instant when resubmitted, without its seconds.
     */
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    private final InAppAnnouncementService announcementService;

    public AdminAnnouncementsController(InAppAnnouncementService announcementService) {
        this.announcementService = announcementService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String list(@RequestParam(required = false) String q,
                       @RequestParam(required = false) String scope,
                       @RequestParam(required = false) String appKey,
                       @RequestParam(required = false) String status,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        // Each page holds 20 rows, newest createAt first. The filter strings go to the service
        // unparsed, and the same raw values are sent back to the view to refill the filter fields.
        Page<InAppAnnouncement> rows = announcementService.search(q, scope, appKey, status,
                PageRequest.of(page, 20, Sort.by(Sort.Direction.DESC, "createAt")));
        // seenCount is called once per row, so a full page makes 20 extra service calls. The map
        // is keyed by announcement id.
        Map<String, Long> seen = new HashMap<>();
        for (InAppAnnouncement row : rows) {
            seen.put(row.getId(), announcementService.seenCount(row.getId()));
        }
        model.addAttribute("page", rows);
        model.addAttribute("seenCounts", seen);
        model.addAttribute("q", q);
        model.addAttribute("scope", scope);
        model.addAttribute("appKey", appKey);
        model.addAttribute("status", status);
        model.addAttribute("allAppKeys", AppKey.values());
        return "admin/announcements/list";
    }

    @GetMapping("/new")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String createForm(Model model) {
        // An announcement already in the model is kept, such as the draft put there by create's
        // error path. Defaults are built only when there is none: the "Fermer" label, global
        // scope, no media, and active.
        if (!model.containsAttribute("announcement")) {
            InAppAnnouncement draft = new InAppAnnouncement();
            draft.setActionLabel("Fermer");
            draft.setScope(AnnouncementScope.GLOBAL);
            draft.setMediaType(AnnouncementMediaType.NONE);
            draft.setActive(true);
            model.addAttribute("announcement", draft);
        }
        model.addAttribute("allAppKeys", AppKey.values());
        model.addAttribute("mediaTypes", AnnouncementMediaType.values());
        return "admin/announcements/form";
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String create(@RequestParam String title,
                         @RequestParam String description,
                         @RequestParam String mediaType,
                         @RequestParam(required = false) String youtubeUrl,
                         @RequestParam(required = false) String actionLabel,
                         @RequestParam String scope,
                         @RequestParam(required = false) String appKey,
                         @RequestParam(required = false) String active,
                         @RequestParam(required = false) String startsAt,
                         @RequestParam(required = false) String endsAt,
                         @RequestParam(required = false) MultipartFile file,
                         Model model,
                         RedirectAttributes ra) {
        try {
            // Enum names must match exactly, and an unknown one throws inside the try block. The
            // active flag is true whenever the checkbox parameter is present, whatever its value.
            // Blank dates become null.
            announcementService.create(title, description, AnnouncementMediaType.valueOf(mediaType), youtubeUrl,
                    actionLabel, AnnouncementScope.valueOf(scope), appKey, active != null,
                    parseDate(startsAt), parseDate(endsAt), file);
            ra.addFlashAttribute("adminMsgOk", "Annonce créée.");
            return "redirect:/admin/announcements";
        } catch (Exception e) {
            // On failure the form is rendered directly instead of redirected. It uses a draft
            // built from the submitted fields plus the raw URL and date strings, and the uploaded
            // file is not carried over. createForm then adds the select lists without replacing
            // this draft.
            model.addAttribute("adminMsgErr", e.getMessage());
            InAppAnnouncement draft = new InAppAnnouncement();
            draft.setTitle(title);
            draft.setDescription(description);
            draft.setMediaType(AnnouncementMediaType.valueOf(mediaType));
            draft.setActionLabel(actionLabel);
            draft.setScope(AnnouncementScope.valueOf(scope));
            draft.setAppKey(appKey);
            draft.setActive(active != null);
            draft.setYoutubeId(InAppAnnouncementService.youtubeIdOf(youtubeUrl));
            model.addAttribute("announcement", draft);
            model.addAttribute("youtubeUrl", youtubeUrl);
            model.addAttribute("startsAtValue", startsAt);
            model.addAttribute("endsAtValue", endsAt);
            return createForm(model);
        }
    }

    @GetMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String editForm(@PathVariable String id, Model model) {
        InAppAnnouncement announcement = announcementService.require(id);
        model.addAttribute("announcement", announcement);
        model.addAttribute("allAppKeys", AppKey.values());
        model.addAttribute("mediaTypes", AnnouncementMediaType.values());
        // Stored times are shown as UTC minute-precision text, or left empty when unset. The video
        // field is rebuilt as a watch URL from the stored id.
        model.addAttribute("startsAtValue", formatDate(announcement.getStartsAt()));
        model.addAttribute("endsAtValue", formatDate(announcement.getEndsAt()));
        if (announcement.getYoutubeId() != null) {
            model.addAttribute("youtubeUrl", "https://www.youtube.com/watch?v=" + announcement.getYoutubeId());
        }
        return "admin/announcements/form";
    }

    @PostMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String update(@PathVariable String id,
                         @RequestParam String title,
                         @RequestParam String description,
                         @RequestParam String mediaType,
                         @RequestParam(required = false) String youtubeUrl,
                         @RequestParam(required = false) String actionLabel,
                         @RequestParam String scope,
                         @RequestParam(required = false) String appKey,
                         @RequestParam(required = false) String active,
                         @RequestParam(required = false) String startsAt,
                         @RequestParam(required = false) String endsAt,
                         @RequestParam(required = false) MultipartFile file,
                         RedirectAttributes ra) {
        // On failure the error is flashed and editForm reloads the stored announcement, so the
        // submitted changes are not shown again.
        try {
            announcementService.update(id, title, description, AnnouncementMediaType.valueOf(mediaType), youtubeUrl,
                    actionLabel, AnnouncementScope.valueOf(scope), appKey, active != null,
                    parseDate(startsAt), parseDate(endsAt), file);
            ra.addFlashAttribute("adminMsgOk", "Annonce enregistrée.");
            return "redirect:/admin/announcements";
        } catch (Exception e) {
            ra.addFlashAttribute("adminMsgErr", e.getMessage());
            return "redirect:/admin/announcements/" + id + "/edit";
        }
    }

    @PostMapping("/{id}/activate")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String activate(@PathVariable String id, RedirectAttributes ra) {
        // There is no try block here or in deactivate and delete, so an exception from the service
        // escapes the handler instead of becoming a flash message.
        announcementService.setActive(id, true);
        ra.addFlashAttribute("adminMsgOk", "Annonce activée.");
        return "redirect:/admin/announcements";
    }

    @PostMapping("/{id}/deactivate")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String deactivate(@PathVariable String id, RedirectAttributes ra) {
        announcementService.setActive(id, false);
        ra.addFlashAttribute("adminMsgOk", "Annonce désactivée.");
        return "redirect:/admin/announcements";
    }

    @PostMapping("/{id}/delete")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public String delete(@PathVariable String id, RedirectAttributes ra) {
        announcementService.softDelete(id);
        ra.addFlashAttribute("adminMsgOk", "Annonce supprimée.");
        return "redirect:/admin/announcements";
    }

    @GetMapping("/{id}/media")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_CLIENT_MESSAGES','ADMIN_MANAGE_CLIENT_MESSAGES')")
    public ResponseEntity<?> media(@PathVariable String id,
                                   @RequestHeader(value = "Range", required = false) String range) {
        // The raw Range header, or null when absent, is passed to the service unchanged, and the
        // service's response is returned as is.
        return announcementService.media(id, range, true);
    }

    /**
     * Null or blank input gives null. Exactly 16 characters is read with LOCAL as UTC. Anything
     * else must be a full ISO offset date-time such as one ending in "+01:00". Otherwise parsing
     * throws, and create or update show the exception message as the error.
     */
    private static OffsetDateTime parseDate(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        if (raw.length() == 16) {
            return LocalDateTime.parse(raw, LOCAL).atOffset(ZoneOffset.UTC);
        }
        return OffsetDateTime.parse(raw);
    }

    /**
     * Converts to UTC before formatting, so a time stored at 14:30 with offset +02:00 shows as
     * 12:30. Null gives an empty string, which leaves the input blank.
     */
    private static String formatDate(OffsetDateTime value) {
        if (value == null) {
            return "";
        }
        return LOCAL.format(value.atZoneSameInstant(ZoneOffset.UTC));
    }
}
