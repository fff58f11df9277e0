/*
 * Supplies the choice lists of the admin support-ticket form. Software versions are read newest
 * first from the update-configuration repository. Deleted ones are dropped, one entry is kept per
 * application and version number, and each becomes a value/label option. Subcategories are grouped
 * by category for the form's JSON, and a fixed table gives the statuses a ticket may move to from
 * its current one.
 */
package com.pelralio.suite.store.admin.support;

import com.pelralio.suite.store.admin.dto.TicketSelectOption;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.models.enums.TicketSubcategory;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Listes et préremplissage du formulaire portail admin pour les tickets support.
 */
@Component("adminTicketFormSupport")
public class AdminTicketFormSupport {

    private final UpdateConfigRepository updateConfigRepository;

    public AdminTicketFormSupport(UpdateConfigRepository updateConfigRepository) {
        this.updateConfigRepository = updateConfigRepository;
    }

    /** Versions dédupliquées (App + n° version), la mise à jour la plus récente pour chaque couple. */
    public List<TicketSelectOption> listSoftwareVersionOptions() {
        // The repository returns rows newest first, so putIfAbsent keeps the most recent
        // configuration for each key. Later duplicates are ignored.
        Map<String, UpdateConfig> latestByAppAndNumber = new LinkedHashMap<>();
        updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .forEach(uc -> {
                    String key = versionDedupKey(uc);
                    latestByAppAndNumber.putIfAbsent(key, uc);
                });
        List<UpdateConfig> sorted = new ArrayList<>(latestByAppAndNumber.values());
        // Sorts by app, then short version, case-insensitively with null treated as empty, then
        // reverses the whole order. The comparison is textual: "10.0" precedes "9.0" ascending, so
        // "9.0" is listed first after reversal. Only the short version is used here, even when the
        // key fell back to the full version.
        sorted.sort(Comparator.comparing((UpdateConfig uc) -> uc.getApp() != null ? uc.getApp() : "",
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(uc -> uc.getShortVersion() != null ? uc.getShortVersion() : "",
                        String.CASE_INSENSITIVE_ORDER)
                .reversed());
        return sorted.stream()
                .map(uc -> new TicketSelectOption(formatSoftwareVersionValue(uc), formatSoftwareVersionLabel(uc)))
                .toList();
    }

    private static String versionDedupKey(UpdateConfig uc) {
        // The app is trimmed and upper-cased with Locale.ROOT. The number is the short version, or
        // the full version when the short one is blank. " shop " with "2.1" and "SHOP" with "2.1 "
        // both give "SHOP|2.1", so only the newer of the two survives.
        String app = uc.getApp() != null ? uc.getApp().trim().toUpperCase(Locale.ROOT) : "";
        String num = uc.getShortVersion() != null && !uc.getShortVersion().isBlank()
                ? uc.getShortVersion().trim()
                : (uc.getVersion() != null ? uc.getVersion().trim() : "");
        return app + "|" + num;
    }

    /** Libellé lisible : application, version et extension. */
    static String formatSoftwareVersionLabel(UpdateConfig uc) {
        // A missing app or number shows as "—". The extension is appended after " · " only when
        // non-blank. For example, app "Shop" with a blank short version, version "2.1.0" and
        // extension "apk" gives "Shop 2.1.0 · apk".
        String app = uc.getApp() != null ? uc.getApp() : "—";
        String num = uc.getShortVersion() != null && !uc.getShortVersion().isBlank()
                ? uc.getShortVersion()
                : (uc.getVersion() != null ? uc.getVersion() : "—");
        String ext = uc.getExtension() != null && !uc.getExtension().isBlank() ? " · " + uc.getExtension() : "";
        return app + " " + num + ext;
    }

    /** Valeur stockée sur le ticket. */
    static String formatSoftwareVersionValue(UpdateConfig uc) {
        // The stored value is the label itself, so changing the label format changes what new
        // tickets save.
        return formatSoftwareVersionLabel(uc);
    }

    /** Sous-catégories SAV disponibles par catégorie majeure (JSON pour le formulaire portail). */
    public Map<String, List<Map<String, String>>> subcategoriesForJson() {
        // Has one entry per TicketCategory, in enum declaration order. Each entry holds name/label
        // maps of its subcategories, sorted by display name.
        Map<String, List<Map<String, String>>> map = new LinkedHashMap<>();
        for (TicketCategory cat : TicketCategory.values()) {
            map.put(cat.name(),
                    Arrays.stream(TicketSubcategory.forCategory(cat))
                            .sorted(Comparator.comparing(TicketSubcategory::getDisplayName))
                            .map(sc -> Map.of("name", sc.name(), "label", sc.getDisplayName()))
                            .collect(Collectors.toList()));
        }
        return map;
    }

    public List<TicketStatus> allowedTransitionsFor(TicketStatus current) {
        // REJETE allows no transition. FERME can only reopen to EN_COURS, and RESOLU can close or
        // reopen. A null status throws NullPointerException at the switch.
        return switch (current) {
            case NOUVEAU -> List.of(TicketStatus.ASSIGNE, TicketStatus.EN_COURS, TicketStatus.REJETE);
            case ASSIGNE -> List.of(TicketStatus.EN_COURS, TicketStatus.EN_ATTENTE_CLIENT, TicketStatus.RESOLU,
                    TicketStatus.REJETE);
            case EN_COURS -> List.of(TicketStatus.EN_ATTENTE_CLIENT, TicketStatus.RESOLU, TicketStatus.ASSIGNE);
            case EN_ATTENTE_CLIENT -> List.of(TicketStatus.EN_COURS, TicketStatus.RESOLU);
            case RESOLU -> List.of(TicketStatus.FERME, TicketStatus.EN_COURS);
            case FERME -> List.of(TicketStatus.EN_COURS);
            case REJETE -> List.of();
        };
    }
}
