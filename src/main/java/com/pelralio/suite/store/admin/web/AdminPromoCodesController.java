/*
 * Serves the admin pages for promo codes: a paged list with active and deleted tabs, a file
 * export, create and edit forms, a detail page with usages, soft delete and restore. Each handler
 * hands lookups and writes to AdminPromoCodeService. The export turns entities into header and row
 * string lists for AdminExportService.download. Form posts bind into the nested PromoCodeFormView,
 * which converts itself into the service's PromoCodeForm. Write handlers catch any exception, put
 * its message in a flash "error" attribute and redirect, while success sets a flash "msg". Read
 * pages accept view or manage roles, and write actions need ADMIN_SUPER or
 * ADMIN_MANAGE_PROMO_CODES.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.service.AdminExportService;
import com.pelralio.suite.store.admin.service.AdminPromoCodeService;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.models.enums.CodePromoType;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import lombok.Data;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/promo-codes")
public class AdminPromoCodesController {

    private final AdminPromoCodeService adminPromoCodeService;
    private final AdminExportService adminExportService;

    /**
     * This is the only constructor, so Spring injects both services through it.
     */
    public AdminPromoCodesController(AdminPromoCodeService adminPromoCodeService,
                                     AdminExportService adminExportService) {
        this.adminPromoCodeService = adminPromoCodeService;
        this.adminExportService = adminExportService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_PROMO_CODES','ADMIN_MANAGE_PROMO_CODES')")
    public String list(@RequestParam(defaultValue = "active") String tab,
                       @RequestParam(required = false) String q,
                       @RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "20") int size,
                       Model model) {
        // Clamps the paging input so a negative page becomes 0 and size is forced into 1..100
        // (size=500 gives 100, size=0 gives 1). Results come newest first by the "createAt"
        // property, a name the repository query must recognise.
        Pageable pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100), Sort.by(Sort.Direction.DESC, "createAt"));
        // Any tab other than "deleted" (case-insensitive) shows active codes, and the model gets
        // the normalised tab name so the view only ever sees "active" or "deleted".
        boolean deleted = "deleted".equalsIgnoreCase(tab);
        Page<RegistrationPromoCode> data = deleted
                ? adminPromoCodeService.findDeleted(q, pageable)
                : adminPromoCodeService.findActive(q, pageable);
        model.addAttribute("page", data);
        // The view gets "" for a missing search, but the service above received the raw q, which
        // may be null.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("tab", deleted ? "deleted" : "active");
        return "admin/promo-codes/list";
    }

    /**
     * Export de la liste des codes promo dans le format demandé.
     */
    @GetMapping("/export")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_PROMO_CODES','ADMIN_MANAGE_PROMO_CODES')")
    public ResponseEntity<byte[]> export(@RequestParam(defaultValue = "csv") String format,
                                         @RequestParam(defaultValue = "active") String tab,
                                         @RequestParam(required = false) String q) {
        // The export reads one page of at most 50000 codes, with the same newest-first order as
        // the list, so codes past that count are not in the file.
        Pageable pageable = PageRequest.of(0, 50000, Sort.by(Sort.Direction.DESC, "createAt"));
        boolean deleted = "deleted".equalsIgnoreCase(tab);
        Page<RegistrationPromoCode> data = deleted
                ? adminPromoCodeService.findDeleted(q, pageable)
                : adminPromoCodeService.findActive(q, pageable);

        // Column order here must match the order of values built for each row below.
        List<String> headers = List.of("ID", "Code", "Type", "Remise", "Remise %", "Ristourne", "Ristourne %",
                "Récursif", "Expire le", "Promoteur", "Téléphone", "Email", "Montant total", "Montant acquitté",
                "Créé le", "Supprimé le");
        // Each code becomes 16 strings in header order. Boolean flags become Oui/Non, and a null
        // flag counts as Non through Boolean.TRUE.equals. A null type becomes "", and dates go
        // through fmt.
        List<List<String>> rows = data.getContent().stream()
                .map(p -> List.of(
                        AdminExportService.str(p.getId()),
                        AdminExportService.str(p.getCodePromo()),
                        p.getCodePromoType() != null ? p.getCodePromoType().name() : "",
                        AdminExportService.str(p.getRemise()),
                        Boolean.TRUE.equals(p.getRemisePercentMode()) ? "Oui" : "Non",
                        AdminExportService.str(p.getRestourne()),
                        Boolean.TRUE.equals(p.getRestournePercentMode()) ? "Oui" : "Non",
                        Boolean.TRUE.equals(p.getRecursif()) ? "Oui" : "Non",
                        AdminExportService.fmt(p.getExpireAt()),
                        AdminExportService.str(p.getNomDuPromoteur()),
                        AdminExportService.str(p.getNumeroDuPromoteur()),
                        AdminExportService.str(p.getEmailPromoteur()),
                        AdminExportService.str(p.getMontantTotal()),
                        AdminExportService.str(p.getMontantAcquit()),
                        AdminExportService.fmt(p.getCreateAt()),
                        AdminExportService.fmt(p.getDeleteAt())
                )).toList();

        // The download name depends on the tab, and format is passed through for download to
        // choose the output.
        String name = deleted ? "codes-promo-supprimes" : "codes-promo";
        return adminExportService.download(name, format, headers, rows);
    }

    @GetMapping("/new")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PROMO_CODES')")
    public String createForm(Model model) {
        // A new form starts with type REDUCTION, remise and restourne at 0.0 and every flag false.
        model.addAttribute("form", new PromoCodeFormView());
        model.addAttribute("edit", false);
        // The enum values feed the type choice in the form.
        model.addAttribute("codePromoTypes", CodePromoType.values());
        return "admin/promo-codes/form";
    }

    @PostMapping("/new")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PROMO_CODES')")
    public String create(PromoCodeFormView form, RedirectAttributes ra) {
        try {
            // On success the browser goes to the detail page of the new code, using the id of the
            // returned entity.
            RegistrationPromoCode created = adminPromoCodeService.create(form.toServiceForm());
            ra.addFlashAttribute("msg", "Code promo créé.");
            return "redirect:/admin/promo-codes/" + created.getId();
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/admin/promo-codes/new";
        }
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_PROMO_CODES','ADMIN_MANAGE_PROMO_CODES')")
    public String detail(@PathVariable String id, Model model) {
        // An unknown id throws IllegalArgumentException, which this method does not catch.
        RegistrationPromoCode promo = adminPromoCodeService.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable."));
        // Usages are looked up separately by the same id, so a code with no usages yields whatever
        // empty list the service returns.
        List<RegistrationPromocodeAbonnement> usages = adminPromoCodeService.findUsages(id);
        model.addAttribute("promo", promo);
        model.addAttribute("usages", usages);
        return "admin/promo-codes/detail";
    }

    @GetMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PROMO_CODES')")
    public String editForm(@PathVariable String id, Model model) {
        RegistrationPromoCode promo = adminPromoCodeService.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable."));
        // A soft-deleted code (deleteAt set) cannot open the edit form and must be restored first.
        // This check sits only in this GET handler.
        if (promo.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier un code promo supprimé.");
        }
        model.addAttribute("form", PromoCodeFormView.from(promo));
        model.addAttribute("edit", true);
        model.addAttribute("codePromoTypes", CodePromoType.values());
        return "admin/promo-codes/form";
    }

    @PostMapping("/{id}/edit")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PROMO_CODES')")
    public String update(@PathVariable String id, PromoCodeFormView form, RedirectAttributes ra) {
        try {
            // The id comes from the path. The form's own id field is not passed, because
            // toServiceForm leaves it out.
            adminPromoCodeService.update(id, form.toServiceForm());
            ra.addFlashAttribute("msg", "Code promo modifié.");
            return "redirect:/admin/promo-codes/" + id;
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
            // After a failed update the edit form reloads from the stored entity, so the rejected
            // input is replaced by saved values.
            return "redirect:/admin/promo-codes/" + id + "/edit";
        }
    }

    @PostMapping("/{id}/delete")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PROMO_CODES')")
    public String softDelete(@PathVariable String id, RedirectAttributes ra) {
        try {
            // Success and failure both return to the list's default active tab, with either msg or
            // error flashed.
            adminPromoCodeService.softDelete(id);
            ra.addFlashAttribute("msg", "Code promo désactivé.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/promo-codes";
    }

    @PostMapping("/{id}/restore")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_PROMO_CODES')")
    public String restore(@PathVariable String id, RedirectAttributes ra) {
        try {
            adminPromoCodeService.restore(id);
            ra.addFlashAttribute("msg", "Code promo restauré.");
            // A restored code is shown on its detail page, while a failed restore returns to the
            // deleted tab where it still appears.
            return "redirect:/admin/promo-codes/" + id;
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/admin/promo-codes?tab=deleted";
        }
    }

    /**
     * Vue formulaire limitée aux champs utiles page UI.
     */
    @Data
    public static class PromoCodeFormView {
        private String id;
        private String codePromo;
        private String description;
        /**
         * REDUCTION is the default both for new forms and, through from, for entities whose type
         * is null.
         */
        private com.pelralio.suite.store.models.enums.CodePromoType codePromoType = com.pelralio.suite.store.models.enums.CodePromoType.REDUCTION;
        private Double remise = 0.0;
        private boolean remisePercentMode;
        private Double restourne = 0.0;
        private boolean restournePercentMode;
        private boolean recursif;
        /**
         * Valeur locale saisie dans le formulaire, convertie en OffsetDateTime (UTC si aucun décalage) au submit.
         */
        private String expireAtLocal;
        private boolean monthConditionEnable;
        private Integer monthConditionDuration;
        private String nomDuPromoteur;
        private String numeroDuPromoteur;
        private String emailPromoteur;

        /**
         * Copies an entity into the form and normalises nulls: a null Boolean becomes false, a
         * null remise or restourne becomes 0.0 and a null expiry becomes "".
         */
        public static PromoCodeFormView from(RegistrationPromoCode p) {
            PromoCodeFormView f = new PromoCodeFormView();
            f.setId(p.getId());
            f.setCodePromo(p.getCodePromo());
            f.setDescription(p.getDescription());
            f.setCodePromoType(p.getCodePromoType() != null ? p.getCodePromoType() : com.pelralio.suite.store.models.enums.CodePromoType.REDUCTION);
            // doubleValue converts the entity's numeric remise into the Double the form field
            // holds.
            f.setRemise(p.getRemise() != null ? p.getRemise().doubleValue() : 0.0);
            f.setRemisePercentMode(Boolean.TRUE.equals(p.getRemisePercentMode()));
            f.setRestourne(p.getRestourne() != null ? p.getRestourne().doubleValue() : 0.0);
            f.setRestournePercentMode(Boolean.TRUE.equals(p.getRestournePercentMode()));
            f.setRecursif(Boolean.TRUE.equals(p.getRecursif()));
            // Only the local date and time are kept. For example, an expiry of
            // 2030-05-01T10:30+02:00 shows as "2030-05-01T10:30", and saving that string unchanged
            // parses it as 2030-05-01T10:30Z.
            f.setExpireAtLocal(formatLocal(p.getExpireAt()));
            f.setMonthConditionEnable(Boolean.TRUE.equals(p.getMonthConditionEnable()));
            f.setMonthConditionDuration(p.getMonthConditionDuration());
            f.setNomDuPromoteur(p.getNomDuPromoteur());
            f.setNumeroDuPromoteur(p.getNumeroDuPromoteur());
            f.setEmailPromoteur(p.getEmailPromoteur());
            return f;
        }

        /**
         * The arguments follow PromoCodeForm's constructor order, so fields of the same type (the
         * Doubles, the booleans, the Strings) must not be swapped. parseLocal can throw
         * IllegalArgumentException, which create and update catch and flash.
         */
        AdminPromoCodeService.PromoCodeForm toServiceForm() {
            return new AdminPromoCodeService.PromoCodeForm(
                    codePromo,
                    description,
                    codePromoType,
                    remise,
                    remisePercentMode,
                    restourne,
                    restournePercentMode,
                    recursif,
                    parseLocal(expireAtLocal),
                    monthConditionEnable,
                    monthConditionDuration,
                    nomDuPromoteur,
                    numeroDuPromoteur,
                    emailPromoteur
            );
        }

        /**
         * Seconds and the offset are dropped, giving exactly the 16-character form that parseLocal
         * treats as UTC.
         */
        private static String formatLocal(OffsetDateTime value) {
            if (value == null) return "";
            return value.toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
        }

        private static OffsetDateTime parseLocal(String raw) {
            // A null or blank input means no expiry, and returns null rather than failing.
            if (raw == null || raw.isBlank()) return null;
            try {
                String normalized = raw.trim();
                // Exactly 16 characters is read as a local time at UTC, so "2030-05-01T10:30"
                // gives 2030-05-01T10:30Z. Any other length must be a full ISO date-time with an
                // offset, so "2030-05-01T10:30:00" without an offset fails.
                if (normalized.length() == 16) {
                    return LocalDateTime.parse(normalized).atOffset(ZoneOffset.UTC);
                }
                return OffsetDateTime.parse(normalized);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Date d'expiration invalide (format attendu : yyyy-MM-ddTHH:mm).");
            }
        }
    }
}
