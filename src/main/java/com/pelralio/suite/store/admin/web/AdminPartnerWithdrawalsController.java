/*
 * Gives administrators a view of withdrawal requests from all partners, plus actions to approve or
 * reject one. The list handler searches requests by partner, status and date. It then loads only
 * the partners referenced on the current page to map their ids to names and phone numbers. Approve
 * and reject pass the acting admin's account id to PartnerWithdrawalService and redirect back to
 * the list with a flash message.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminLocalPartnerSummary;
import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.admin.service.PartnerWithdrawalService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.PartnerCommissionWithdrawalRequest;
import com.pelralio.suite.store.models.enums.PartnerCommissionWithdrawalStatus;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.PartnerCommissionWithdrawalRequestRepository;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/partner-withdrawals")
@RequiredArgsConstructor
public class AdminPartnerWithdrawalsController {

    private final PartnerCommissionWithdrawalRequestRepository withdrawalRequestRepository;
    private final LocalPartnerRepository localPartnerRepository;
    private final PartnerWithdrawalService partnerWithdrawalService;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String list(@RequestParam(required = false) String filterPartner,
                       @RequestParam(required = false) String filterStatus,
                       @RequestParam(required = false) String fromDate,
                       @RequestParam(required = false) String toDate,
                       @RequestParam(defaultValue = "0") int page,
                       @RequestParam(defaultValue = "20") int size,
                       @RequestParam(required = false) String sort,
                       @RequestParam(required = false) String dir,
                       Model model) {
        // With no usable dir, requestedAt sorts DESC (newest first) and any other column sorts
        // ASC.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.PARTNER_WITHDRAWAL, "requestedAt");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(dir,
                sortCol.equals("requestedAt") ? Sort.Direction.DESC : Sort.Direction.ASC);
        Pageable pageable = AdminListSortHelper.pageable(page, size, AdminListSortHelper.singleSort(sortCol, sortDir));
        // A blank or unknown status yields null rather than an error.
        PartnerCommissionWithdrawalStatus statut = parseWithdrawalStatus(filterStatus);
        // Dates are read as UTC days. The start is the given day at 00:00 UTC, while the end is
        // midnight UTC at the start of the following day. So toDate D covers all of D, ending at
        // D+1 00:00Z.
        OffsetDateTime from = parseDateStart(fromDate);
        OffsetDateTime to = parseDateEnd(toDate);
        Page<PartnerCommissionWithdrawalRequest> data = withdrawalRequestRepository.searchAdmin(
                blankToNull(filterPartner), statut, from, to, pageable);
        // The partner lookup is one batch query over the distinct partner ids on this page, not
        // one query per row.
        List<LocalPartner> partners = localPartnerRepository.findAllById(
                data.getContent().stream().map(PartnerCommissionWithdrawalRequest::getLocalPartnerId).distinct().toList());
        // If two partners share an id, the merge function keeps the first.
        Map<String, String> partnerNames = partners.stream()
                .collect(Collectors.toMap(LocalPartner::getId, LocalPartner::getRaisonSociale, (a, b) -> a));
        // Null phone numbers are replaced by "", because Collectors.toMap does not accept null
        // values.
        Map<String, String> partnerPhones = partners.stream()
                .collect(Collectors.toMap(LocalPartner::getId,
                        p -> p.getTelephone() == null ? "" : p.getTelephone(), (a, b) -> a));
        model.addAttribute("page", data);
        model.addAttribute("partnerNames", partnerNames);
        model.addAttribute("partnerPhones", partnerPhones);
        model.addAttribute("filterPartner", filterPartner != null ? filterPartner : "");
        model.addAttribute("filterStatus", filterStatus != null ? filterStatus : "");
        model.addAttribute("fromDate", fromDate != null ? fromDate : "");
        model.addAttribute("toDate", toDate != null ? toDate : "");
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        // The partner filter choices list every active partner, independent of the rows on the
        // current page.
        model.addAttribute("partnerOptions", localPartnerRepository.findActivePartners(null, null, null).stream()
                .map(AdminLocalPartnerSummary::from).toList());
        return "admin/partner-withdrawals/list";
    }

    /**
     * The note is saved only after approveWithdrawal returns. It is written by a separate findById
     * and save, trimmed, and skipped when blank. If approval throws, the note is not stored and
     * the exception message becomes the flash error. Reading the principal's id also sits inside
     * the try, so a failure there is reported the same way.
     */
    @PostMapping("/{id}/approve")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String approve(@PathVariable String id,
                          @RequestParam(required = false) String adminNote,
                          @AuthenticationPrincipal AdminPrincipal principal,
                          RedirectAttributes ra) {
        try {
            String adminId = principal.getAccount().getId();
            partnerWithdrawalService.approveWithdrawal(adminId, id);
            if (adminNote != null && !adminNote.isBlank()) {
                withdrawalRequestRepository.findById(id).ifPresent(r -> {
                    r.setAdminNote(adminNote.trim());
                    withdrawalRequestRepository.save(r);
                });
            }
            ra.addFlashAttribute("msg", "Retrait approuvé. Le cashout PawaPay a été envoyé sur le numéro du partenaire.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/partner-withdrawals";
    }

    /**
     * motif is a required parameter, so Spring rejects a POST without it before this method runs.
     */
    @PostMapping("/{id}/reject")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_LOCAL_PARTNERS')")
    public String reject(@PathVariable String id,
                         @RequestParam String motif,
                         @AuthenticationPrincipal AdminPrincipal principal,
                         RedirectAttributes ra) {
        try {
            partnerWithdrawalService.rejectWithdrawal(principal.getAccount().getId(), id, motif);
            ra.addFlashAttribute("msg", "Retrait refusé.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/admin/partner-withdrawals";
    }

    /**
     * Matching ignores case and surrounding spaces, so " pending " would match a constant named
     * PENDING if one exists.
     */
    private static PartnerCommissionWithdrawalStatus parseWithdrawalStatus(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return PartnerCommissionWithdrawalStatus.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static OffsetDateTime parseDateStart(String raw) {
        LocalDate d = parseLocalDate(raw);
        return d != null ? d.atStartOfDay().atOffset(ZoneOffset.UTC) : null;
    }

    private static OffsetDateTime parseDateEnd(String raw) {
        LocalDate d = parseLocalDate(raw);
        return d != null ? d.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC) : null;
    }

    /**
     * Returns null for blank or unparseable ISO dates, which dropped the bound in the two callers
     * above.
     */
    private static LocalDate parseLocalDate(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return LocalDate.parse(raw.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Also trims, so the repository receives either null or a partner value without surrounding
     * spaces.
     */
    private static String blankToNull(String v) {
        return v == null || v.isBlank() ? null : v.trim();
    }
}
