/*
 * Builds and saves, per structure, the links between automation keys and chart-of-accounts
 * entries. getHydrated loads every non-deleted mapping of a structure, indexes it by its type key,
 * then emits one row for each standard automation type, each payment mode and each expense,
 * product and service category, filling in the four account ids and their readable labels where a
 * mapping exists. save upserts one mapping by structure and type after trimming its inputs, then
 * rebuilds a row from the saved entity. Both paths share buildDto, which calls
 * resolveComptePlanLabel once per account id, each call being one plan lookup.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.ComptaAutomatisationHydratedDto;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.compta.ComptaAutomatisationMapping;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.ComptaAutomatisationType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.compta.ComptaAutomatisationRepository;
import com.pelralio.suite.store.repositories.compta.ComptaPlanComptableOhadaRepository;
import com.pelralio.suite.store.services.compta.ComptaAutomatisationService;
import com.pelralio.suite.store.services.compta.ComptaTresorerieKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Liaisons comptes d'automatisation : {@link ComptaAutomatisationMapping} en base.
 * Exige {@code structureId}.
 */
@Service
@Transactional
public class ComptaAutomatisationServiceImpl implements ComptaAutomatisationService {

    /** Type de catégorie attribué aux lignes des modes de paiement. */
    private static final String CATEGORY_TYPE_TRESORERIE = "TRESORERIE";

    private final ComptaAutomatisationRepository repository;
    /**
     * Used only to turn stored account ids into readable labels in resolveComptePlanLabel.
     */
    private final ComptaPlanComptableOhadaRepository planRepository;
    private final CategoryRepository categoryRepository;

    @Autowired
    public ComptaAutomatisationServiceImpl(ComptaAutomatisationRepository repository,
                                           ComptaPlanComptableOhadaRepository planRepository,
                                           CategoryRepository categoryRepository) {
        this.repository = repository;
        this.planRepository = planRepository;
        this.categoryRepository = categoryRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaAutomatisationHydratedDto> getHydrated(String structureId) {
        // Only the mapping query below uses the trimmed id; the category queries and the returned
        // rows receive structureId as passed in.
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("structureId est obligatoire pour l'automatisation.");
        }
        // The merge function keeps the first mapping when two non-deleted rows share a type, so
        // duplicates do not make toMap throw IllegalStateException.
        Map<String, ComptaAutomatisationMapping> mappingsByType = repository
                .findAllByStructureIdAndDeleteAtIsNull(structureId.trim())
                .stream()
                .collect(Collectors.toMap(ComptaAutomatisationMapping::getType, m -> m, (a, b) -> a));

        // Rows are appended in a fixed order: standard types, payment modes, then expense, product
        // and service categories.
        List<ComptaAutomatisationHydratedDto> result = new ArrayList<>();

        // Types standards (enum)
        for (ComptaAutomatisationType standardType : ComptaAutomatisationType.values()) {
            // The enum name is the key, so a standard row finds the mapping whose stored type
            // equals that name.
            String key = standardType.name();
            result.add(buildDto(structureId, key, standardType.getDisplayName(), mappingsByType));
        }

        // Modes de paiement (TRESORERIE_*)
        for (PayementType mode : PayementType.values()) {
            // Each mode becomes a key such as TRESORERIE_ followed by the mode name, and its row
            // is tagged with the TRESORERIE category type.
            result.add(buildDto(structureId, ComptaTresorerieKeys.cle(mode), ComptaTresorerieKeys.libelle(mode), mappingsByType, CATEGORY_TYPE_TRESORERIE));
        }

        // Catégories dépense — type "DEPENSE".
        List<Category> depenseCategories = categoryRepository.findAllByStructureIdAndCategoryTypeAndDeleteAtIsNull(structureId, CategoryType.DEPENSE);
        // A category's id is its mapping key, so categories without an id are skipped; save would
        // reject such a row anyway because it refuses a blank type.
        for (Category cat : depenseCategories) {
            if (cat.getId() != null && !cat.getId().isEmpty()) {
                result.add(buildDto(structureId, cat.getId(), cat.getTitre(), mappingsByType, CategoryType.DEPENSE.name()));
            }
        }

        // Catégories produits — type "PRODUIT".

        List<Category> productCategories = categoryRepository.findAllByStructureIdAndCategoryTypeAndDeleteAtIsNull(structureId, CategoryType.PRODUIT);
        System.err.println(productCategories);
        // Same pattern as the expense loop, with the PRODUIT category type on each row.
        for (Category cat : productCategories) {
            if (cat.getId() != null && !cat.getId().isEmpty()) {
                result.add(buildDto(structureId, cat.getId(), cat.getTitre(), mappingsByType, CategoryType.PRODUIT.name()));
            }
        }

        // Catégories services — type "SERVICE".

        List<Category> serviceCategories = categoryRepository.findAllByStructureIdAndCategoryTypeAndDeleteAtIsNull(structureId, CategoryType.SERVICE);
        System.err.println(serviceCategories);
        // Same pattern again for service categories, tagged SERVICE.
        for (Category cat : serviceCategories) {
            if (cat.getId() != null && !cat.getId().isEmpty()) {
                result.add(buildDto(structureId, cat.getId(), cat.getTitre(), mappingsByType, CategoryType.SERVICE.name()));
            }
        }

        return result;
    }

    /**
     * Passes a null category type, so standard-type rows and the row returned by save carry none.
     */
    private ComptaAutomatisationHydratedDto buildDto(String structureId, String key, String label, Map<String, ComptaAutomatisationMapping> mappingsByType) {
        return buildDto(structureId, key, label, mappingsByType, null);
    }

    /**
     * When no mapping exists for the key, the row has a null id and all four account ids and
     * labels null, which lets every key appear even before any mapping is saved.
     */
    private ComptaAutomatisationHydratedDto buildDto(String structureId, String key, String label, Map<String, ComptaAutomatisationMapping> mappingsByType, String categoryType) {
        ComptaAutomatisationMapping existing = mappingsByType.get(key);
        String compteChargePlanId = existing != null ? existing.getCompteChargePlanId() : null;
        String compteRevenuPlanId = existing != null ? existing.getCompteRevenuPlanId() : null;
        String compteStockPlanId = existing != null ? existing.getCompteStockPlanId() : null;
        String compteAchatPlanId = existing != null ? existing.getCompteAchatPlanId() : null;

        // A null id in the returned row is how a key without a stored mapping shows up.
        return new ComptaAutomatisationHydratedDto(
                existing != null ? existing.getId() : null,
                structureId,
                key,
                label,
                compteChargePlanId,
                resolveComptePlanLabel(compteChargePlanId),
                compteRevenuPlanId,
                resolveComptePlanLabel(compteRevenuPlanId),
                compteStockPlanId,
                resolveComptePlanLabel(compteStockPlanId),
                compteAchatPlanId,
                resolveComptePlanLabel(compteAchatPlanId),
                categoryType
        );
    }

    @Override
    public ComptaAutomatisationHydratedDto save(ComptaAutomatisationHydratedDto dto) {
        if (dto == null) {
            throw new IllegalArgumentException("Payload d'automatisation requis.");
        }
        // Every field is read from the DTO before validation, and the row's own id is ignored: the
        // stored mapping is found by structure and type alone.
        String structureId = dto.getStructureId();
        String typeKey = dto.getType();
        String compteChargePlanId = dto.getCompteChargePlanId();
        String compteRevenuPlanId = dto.getCompteRevenuPlanId();
        String compteStockPlanId = dto.getCompteStockPlanId();
        String compteAchatPlanId = dto.getCompteAchatPlanId();

        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("structureId est obligatoire pour l'automatisation.");
        }
        if (typeKey == null || typeKey.isBlank()) {
            throw new IllegalArgumentException("Le type d'automatisation est obligatoire.");
        }

        // Trimming makes the lookup and the stored type match regardless of surrounding spaces, so
        // " VENTE " and "VENTE" reach the same mapping.
        structureId = structureId.trim();
        typeKey = typeKey.trim();
        // Blank account ids become null, for example "  " trims to "" and is then stored as null,
        // which clears that account on the mapping.
        if (compteChargePlanId != null) {
            compteChargePlanId = compteChargePlanId.trim();
            if (compteChargePlanId.isEmpty()) {
                compteChargePlanId = null;
            }
        }
        if (compteRevenuPlanId != null) {
            compteRevenuPlanId = compteRevenuPlanId.trim();
            if (compteRevenuPlanId.isEmpty()) {
                compteRevenuPlanId = null;
            }
        }
        if (compteStockPlanId != null) {
            compteStockPlanId = compteStockPlanId.trim();
            if (compteStockPlanId.isEmpty()) {
                compteStockPlanId = null;
            }
        }
        if (compteAchatPlanId != null) {
            compteAchatPlanId = compteAchatPlanId.trim();
            if (compteAchatPlanId.isEmpty()) {
                compteAchatPlanId = null;
            }
        }

        // Upsert: the existing non-deleted mapping for this structure and type is reused,
        // otherwise a new entity is created; all four accounts are then overwritten, so an account
        // left out of the payload is cleared.
        ComptaAutomatisationMapping mapping = repository.findFirstByStructureIdAndTypeAndDeleteAtIsNull(structureId, typeKey)
                .orElseGet(ComptaAutomatisationMapping::new);

        mapping.setStructureId(structureId);
        mapping.setType(typeKey);
        mapping.setCompteChargePlanId(compteChargePlanId);
        mapping.setCompteRevenuPlanId(compteRevenuPlanId);
        mapping.setCompteStockPlanId(compteStockPlanId);
        mapping.setCompteAchatPlanId(compteAchatPlanId);

        ComptaAutomatisationMapping saved = repository.save(mapping);

        // A one-entry map lets the same buildDto used by getHydrated produce the response from the
        // saved entity.
        Map<String, ComptaAutomatisationMapping> map = new HashMap<>();
        map.put(typeKey, saved);

        // A missing label falls back to the standard type's display name; valueOf throws
        // IllegalArgumentException for payment-mode or category keys, so their label stays as
        // received.
        String label = dto.getLabel();
        if (label == null || label.isBlank()) {
            try {
                ComptaAutomatisationType standard = ComptaAutomatisationType.valueOf(typeKey);
                label = standard.getDisplayName();
            } catch (IllegalArgumentException e) {
                // type non standard : libellé laissé tel quel
            }
        }

        // The response carries no category type, even when the key belongs to a category row.
        return buildDto(structureId, typeKey, label, map);
    }

    /**
     * Returns null for a null id, an unknown id, or an account with neither number nor title;
     * otherwise joins what exists, for example 411 and "Clients" give "411 – Clients", a title
     * alone gives just the title.
     */
    private String resolveComptePlanLabel(String planId) {
        if (planId == null) {
            return null;
        }
        Optional<ComptaComptePlan> comptePlanLabel = planRepository.findById(planId);
        if (comptePlanLabel.isEmpty()) {
            return null;
        }
        String numero = comptePlanLabel.get().getNumeroCompte() != null ? comptePlanLabel.get().getNumeroCompte().toString() : "";
        String libelle = comptePlanLabel.get().getIntituleCompte() != null ? comptePlanLabel.get().getIntituleCompte() : "";
        if (numero.isEmpty() && libelle.isEmpty()) {
            return null;
        }
        if (numero.isEmpty()) {
            return libelle;
        }
        if (libelle.isEmpty()) {
            return numero;
        }
        return numero + " – " + libelle;
    }
}
