/*
 * Stores and resolves the ordered list of app keys preset for each business type.
 * resolveDefaultAppKeys reads the repository, falls back to the "autre" type's rows and then to
 * the fixed commerce pack. replacePresets deletes a type's rows and saves validated, deduplicated
 * keys in input order. Except when replacePresets gets an empty list, both paths keep
 * TABLEAU_DE_BORD and PARAMETRES in their result. The static pack methods are fixed key lists that
 * each already contain both.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.BusinessTypeAppPreset;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.repositories.BusinessTypeAppPresetRepository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessTypeAppPresetService {

    private final BusinessTypeAppPresetRepository repository;

    public BusinessTypeAppPresetService(BusinessTypeAppPresetRepository repository) {
        this.repository = repository;
    }

    @Transactional(readOnly = true)
    public List<String> resolveDefaultAppKeys(String businessTypeId) {
        // A null or blank id is treated as "autre", the same id used below as the second-chance
        // lookup.
        String id = (businessTypeId == null || businessTypeId.isBlank())
                ? "autre"
                : businessTypeId;

        List<String> keys = repository.findAppKeysByBusinessTypeId(id);
        if (keys == null || keys.isEmpty()) {
            keys = repository.findAppKeysByBusinessTypeId("autre");
        }
        // Reached only when even "autre" has no rows; the pack is copied because List.of returns
        // an immutable list, and callers get a list they can change.
        if (keys == null || keys.isEmpty()) {
            return new ArrayList<>(defaultCommercePack());
        }
        // LinkedHashSet keeps repository order and drops duplicates, and the two adds append only
        // missing keys: [STOCK, PARAMETRES] becomes [STOCK, PARAMETRES, TABLEAU_DE_BORD].
        Set<String> ordered = new LinkedHashSet<>(keys);
        ordered.add(AppKey.TABLEAU_DE_BORD.name());
        ordered.add(AppKey.PARAMETRES.name());
        return new ArrayList<>(ordered);
    }

    @Transactional(readOnly = true)
    public List<BusinessTypeAppPreset> listPresets(String businessTypeId) {
        return repository.findByBusinessTypeIdOrderBySortOrderAsc(businessTypeId);
    }

    @Transactional
    public void replacePresets(String businessTypeId, List<String> appKeys) {
        // The delete runs first inside the same transaction, so a null or empty list clears the
        // type's presets and saves nothing, not even the two required keys.
        repository.deleteByBusinessTypeId(businessTypeId);
        if (appKeys == null || appKeys.isEmpty()) {
            return;
        }
        int order = 0;
        List<BusinessTypeAppPreset> rows = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Names for which fromName gives null are skipped, and seen drops repeats, so order only
        // advances for kept keys: [STOCK, bad, STOCK, FINANCE] yields STOCK 0 and FINANCE 1.
        for (String raw : appKeys) {
            AppKey key = AppKey.fromName(raw);
            if (key != null && seen.add(key.name())) {
                rows.add(BusinessTypeAppPreset.builder()
                        .businessTypeId(businessTypeId)
                        .appKey(key.name())
                        .sortOrder(order++)
                        .build());
            }
        }
        if (!seen.contains(AppKey.TABLEAU_DE_BORD.name())) {
            rows.add(0, BusinessTypeAppPreset.builder()
                    .businessTypeId(businessTypeId)
                    .appKey(AppKey.TABLEAU_DE_BORD.name())
                    .sortOrder(0)
                    .build());
        }
        // sortOrder is read after any TABLEAU_DE_BORD insertion, so for input [STOCK] PARAMETRES
        // gets sortOrder 2 and sits after every other row.
        if (!seen.contains(AppKey.PARAMETRES.name())) {
            rows.add(BusinessTypeAppPreset.builder()
                    .businessTypeId(businessTypeId)
                    .appKey(AppKey.PARAMETRES.name())
                    .sortOrder(rows.size())
                    .build());
        }
        repository.saveAll(rows);
    }

    /**
     * The packs are immutable List.of lists of AppKey names, and each starts with TABLEAU_DE_BORD
     * and includes PARAMETRES, so neither method above has to add keys to them.
     */
    public static List<String> defaultCommercePack() {
        return List.of(
                AppKey.TABLEAU_DE_BORD.name(),
                AppKey.POINT_DE_VENTE.name(),
                AppKey.FINANCE.name(),
                AppKey.STOCK.name(),
                AppKey.INVENTAIRE.name(),
                AppKey.JOURNAL.name(),
                AppKey.RELATION_CLIENT.name(),
                AppKey.FOURNISSEUR.name(),
                AppKey.PARAMETRES.name(),
                AppKey.STRUCTURE.name()
        );
    }

    public static List<String> defaultServicesPack() {
        return List.of(
                AppKey.TABLEAU_DE_BORD.name(),
                AppKey.FINANCE.name(),
                AppKey.PRESTATION.name(),
                AppKey.RELATION_CLIENT.name(),
                AppKey.PARAMETRES.name(),
                AppKey.STRUCTURE.name(),
                AppKey.JOURNAL.name()
        );
    }

    public static List<String> defaultRdvPack() {
        return List.of(
                AppKey.TABLEAU_DE_BORD.name(),
                AppKey.FINANCE.name(),
                AppKey.PRESTATION.name(),
                AppKey.RENDEZ_VOUS.name(),
                AppKey.RELATION_CLIENT.name(),
                AppKey.PARAMETRES.name(),
                AppKey.STRUCTURE.name()
        );
    }

    public static List<String> defaultRestaurationPack() {
        return List.of(
                AppKey.TABLEAU_DE_BORD.name(),
                AppKey.POINT_DE_VENTE.name(),
                AppKey.FINANCE.name(),
                AppKey.STOCK.name(),
                AppKey.INVENTAIRE.name(),
                AppKey.RESTAURATION.name(),
                AppKey.RELATION_CLIENT.name(),
                AppKey.FOURNISSEUR.name(),
                AppKey.PARAMETRES.name(),
                AppKey.STRUCTURE.name()
        );
    }
}
