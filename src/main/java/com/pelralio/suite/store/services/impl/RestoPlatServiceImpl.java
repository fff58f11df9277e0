/*
 * Manages dishes with their recipe lines, which reference equipment, and their ordered links to
 * option groups, with all access scoped to a structureId and apiObjetId pair and soft-deleted rows
 * ignored. Reads fetch the live plats and then hydrate attaches the recipe, the linked option
 * groups with their choices, and an availability flag worked out from current equipment stock.
 * Create and update validate, save the plat, then replace the recipe lines and the group links
 * wholesale by soft-deleting the old rows and inserting new ones. Delete soft-deletes the plat,
 * its recipe lines and its links with one timestamp. All writes share one transaction per call.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RestoGroupeOption;
import com.pelralio.suite.store.models.RestoPlat;
import com.pelralio.suite.store.models.RestoPlatGroupeOption;
import com.pelralio.suite.store.models.RestoRecetteLigne;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoGroupeOptionRepository;
import com.pelralio.suite.store.repositories.RestoOptionChoixRepository;
import com.pelralio.suite.store.repositories.RestoPlatGroupeOptionRepository;
import com.pelralio.suite.store.repositories.RestoPlatRepository;
import com.pelralio.suite.store.repositories.RestoRecetteLigneRepository;
import com.pelralio.suite.store.services.RestoPlatService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoPlatServiceImpl implements RestoPlatService {

    private final RestoPlatRepository platRepository;
    private final RestoRecetteLigneRepository recetteRepository;
    private final RestoGroupeOptionRepository groupeRepository;
    private final RestoOptionChoixRepository choixRepository;
    private final RestoPlatGroupeOptionRepository lienRepository;
    private final EquipementRepository equipementRepository;

    public RestoPlatServiceImpl(RestoPlatRepository platRepository,
                                RestoRecetteLigneRepository recetteRepository,
                                RestoGroupeOptionRepository groupeRepository,
                                RestoOptionChoixRepository choixRepository,
                                RestoPlatGroupeOptionRepository lienRepository,
                                EquipementRepository equipementRepository) {
        this.platRepository = platRepository;
        this.recetteRepository = recetteRepository;
        this.groupeRepository = groupeRepository;
        this.choixRepository = choixRepository;
        this.lienRepository = lienRepository;
        this.equipementRepository = equipementRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<RestoPlat> findAll(String structureId, String apiObjetId, Pageable pageable, String filter) {
        validateTenant(structureId, apiObjetId);
        // Only live plats of the tenant match; an optional filter adds a case-insensitive
        // substring test on nom, so " Pizza " becomes the pattern "%pizza%".
        Specification<RestoPlat> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            if (filter != null && !filter.trim().isEmpty()) {
                predicates.add(cb.like(cb.lower(root.get("nom")), "%" + filter.trim().toLowerCase(Locale.ROOT) + "%"));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // Each plat on the page is hydrated separately, which issues several queries per plat,
        // including one per recipe line for stock.
        return platRepository.findAll(spec, pageable).map(this::hydrate);
    }

    @Override
    @Transactional(readOnly = true)
    public RestoPlat getById(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return hydrate(findPlat(id, structureId, apiObjetId));
    }

    @Override
    public RestoPlat create(RestoPlat plat) {
        validate(plat, null);
        // validate has already rejected a null or empty recipe, so this copy needs no null check.
        List<RestoRecetteLigne> recette = new ArrayList<>(plat.getRecette());
        // The group ids are read before the save because hydrate later overwrites groupeOptionIds
        // and groupesOptions on the entity.
        List<String> groupeIds = extractGroupeIds(plat);
        plat.setId(null);
        plat.setNom(plat.getNom().trim());
        // New plats always start active, whatever the input says.
        plat.setActif(true);
        plat.setDeleteAt(null);
        RestoPlat saved = platRepository.save(plat);
        replaceRecette(saved, recette);
        // If any group id is unknown for the tenant, replaceGroupes throws and the transaction
        // rolls back the plat save and the recipe replacement as well.
        replaceGroupes(saved, groupeIds);
        return hydrate(saved);
    }

    @Override
    public RestoPlat update(RestoPlat plat) {
        if (plat.getId() == null || plat.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du plat est requis");
        }
        // The tenant ids come from the incoming object, so a plat of another tenant, or blank
        // tenant ids, gives EntityNotFoundException before validate runs.
        RestoPlat existing = findPlat(plat.getId(), plat.getStructureId(), plat.getApiObjetId());
        validate(plat, existing.getId());
        List<RestoRecetteLigne> recette = new ArrayList<>(plat.getRecette());
        List<String> groupeIds = extractGroupeIds(plat);
        existing.setNom(plat.getNom().trim());
        existing.setPhoto(plat.getPhoto());
        existing.setCategorie(plat.getCategorie());
        existing.setPrixBase(plat.getPrixBase());
        existing.setTempsPreparationBase(plat.getTempsPreparationBase());
        existing.setRendement(plat.getRendement());
        existing.setDescription(plat.getDescription());
        existing.setTags(plat.getTags());
        existing.setAllergenes(plat.getAllergenes());
        // Unlike create, update takes actif from the input, which can deactivate a plat and so
        // make it unavailable.
        existing.setActif(plat.isActif());
        existing.setSuiteDataVersion(plat.getSuiteDataVersion());
        RestoPlat saved = platRepository.save(existing);
        replaceRecette(saved, recette);
        replaceGroupes(saved, groupeIds);
        return hydrate(saved);
    }

    @Override
    public void delete(String id, String structureId, String apiObjetId) {
        RestoPlat plat = findPlat(id, structureId, apiObjetId);
        OffsetDateTime now = OffsetDateTime.now();
        plat.setActif(false);
        plat.setDeleteAt(now);
        platRepository.save(plat);
        // The plat, its recipe lines and its links all get the same deleteAt.
        recetteRepository.softDeleteByPlatId(id, now);
        lienRepository.softDeleteByPlatId(id, now);
    }

    private void validate(RestoPlat plat, String currentId) {
        if (plat == null) throw new IllegalArgumentException("Le plat est requis");
        validateTenant(plat.getStructureId(), plat.getApiObjetId());
        if (plat.getNom() == null || plat.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du plat est requis");
        }
        if (plat.getPrixBase() < 0) {
            throw new IllegalArgumentException("Le prix de base doit \u00eatre positif ou nul");
        }
    // A plat needs at least one recipe line, which also means availability can be computed for
    // every saved plat.
    if (plat.getRecette() == null || plat.getRecette().isEmpty()) {
        throw new IllegalArgumentException("Le plat doit contenir au moins une ligne de recette");
    }
    for (RestoRecetteLigne ligne : plat.getRecette()) {
        if (ligne == null || ligne.getEquipementId() == null || ligne.getEquipementId().trim().isEmpty()) {
            throw new IllegalArgumentException("Chaque ligne de recette doit r\u00e9f\u00e9rencer un \u00e9quipement");
        }
        // Recipe quantities must be strictly positive, so a line of 0 is rejected.
        if (ligne.getQuantiteNecessaire() <= 0) {
            throw new IllegalArgumentException("La quantit\u00e9 n\u00e9cessaire doit \u00eatre strictement positive");
        }
    }
    // Names are unique case-insensitively among live plats of the tenant; the filter excludes the
    // plat being updated, and with a null currentId any match throws.
    platRepository.findByNomIgnoreCaseAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    plat.getNom().trim(), plat.getStructureId(), plat.getApiObjetId())
            .filter(other -> !other.getId().equals(currentId))
            .ifPresent(other -> { throw new IllegalArgumentException("Un plat portant ce nom existe d\u00e9j\u00e0"); });
}

private void replaceRecette(RestoPlat plat, List<RestoRecetteLigne> recette) {
    // All current recipe lines are soft-deleted and each submitted line is inserted as a new row
    // with ordre set to its list position.
    recetteRepository.softDeleteByPlatId(plat.getId(), OffsetDateTime.now());
    int index = 0;
    for (RestoRecetteLigne ligne : recette) {
        ligne.setId(null);
        ligne.setPlatId(plat.getId());
        ligne.setStructureId(plat.getStructureId());
        ligne.setApiObjetId(plat.getApiObjetId());
        ligne.setOrdre(index++);
        ligne.setCreateAt(null);
        ligne.setUpdateAt(null);
        ligne.setDeleteAt(null);
    }
    recetteRepository.saveAll(recette);
}

private void replaceGroupes(RestoPlat plat, List<String> groupeIds) {
    lienRepository.softDeleteByPlatId(plat.getId(), OffsetDateTime.now());
    // The soft-delete runs first, so an empty id list removes every existing link.
    if (groupeIds.isEmpty()) return;
    // The ids come from extractGroupeIds and are already distinct, so toMap never sees a duplicate
    // key.
    Map<String, RestoGroupeOption> groupes = groupeRepository
            .findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(groupeIds, plat.getStructureId(), plat.getApiObjetId())
            .stream().collect(Collectors.toMap(RestoGroupeOption::getId, g -> g));
    // For example, with ids [a, b] and only a found for this tenant, 1 differs from 2 and the call
    // fails before any link is written.
    if (groupes.size() != new HashSet<>(groupeIds).size()) {
        throw new IllegalArgumentException("Un ou plusieurs groupes d'options sont introuvables pour ce tenant");
    }
    List<RestoPlatGroupeOption> liens = new ArrayList<>();
    for (int i = 0; i < groupeIds.size(); i++) {
        RestoPlatGroupeOption lien = new RestoPlatGroupeOption();
        lien.setPlatId(plat.getId());
        lien.setGroupeOptionId(groupeIds.get(i));
        lien.setStructureId(plat.getStructureId());
        lien.setApiObjetId(plat.getApiObjetId());
        // ordre keeps the order of the submitted ids, which hydrate uses when it reads the links
        // back.
        lien.setOrdre(i);
        liens.add(lien);
    }
    lienRepository.saveAll(liens);
}

private RestoPlat hydrate(RestoPlat plat) {
    List<RestoRecetteLigne> recette = recetteRepository.findByPlatIdAndDeleteAtIsNullOrderByOrdreAsc(plat.getId());
    List<RestoPlatGroupeOption> liens = lienRepository.findByPlatIdAndDeleteAtIsNullOrderByOrdreAsc(plat.getId());
    // The ids keep link order; a linked group that is later soft-deleted is still listed in
    // groupeOptionIds but left out of groupesOptions below.
    List<String> groupeIds = liens.stream().map(RestoPlatGroupeOption::getGroupeOptionId).toList();
    Map<String, RestoGroupeOption> byId = groupeIds.isEmpty() ? Map.of() : groupeRepository
            .findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(groupeIds, plat.getStructureId(), plat.getApiObjetId())
            .stream().collect(Collectors.toMap(RestoGroupeOption::getId, g -> g));
    List<RestoGroupeOption> groupes = new ArrayList<>();
    for (String groupeId : groupeIds) {
        RestoGroupeOption groupe = byId.get(groupeId);
        if (groupe != null) {
            // Each linked group gets its live choices, one query per group.
            groupe.setChoix(choixRepository.findByGroupeOptionIdAndDeleteAtIsNullOrderByOrdreAsc(groupe.getId()));
            groupes.add(groupe);
        }
    }
    plat.setRecette(recette);
    plat.setGroupeOptionIds(groupeIds);
    plat.setGroupesOptions(groupes);
    // Availability is worked out again on each hydrate from current equipment stock.
    plat.setDisponible(computeDisponible(plat, recette));
    return plat;
}

// Available only if active and every recipe line has enough remaining stock for the yield
private boolean computeDisponible(RestoPlat plat, List<RestoRecetteLigne> recette) {
    // An inactive plat or one with no live recipe lines is always unavailable.
    if (!plat.isActif() || recette.isEmpty()) return false;
    // A yield of zero or less counts as 1; for example, a line needing 0.5 with a yield of 4
    // requires 2.0 remaining, so a stock of 1.5 makes the plat unavailable.
    double rendement = plat.getRendement() > 0 ? plat.getRendement() : 1.0;
    for (RestoRecetteLigne ligne : recette) {
        // Equipment is looked up by structureId only, so its apiObjetId is compared here, and a
        // missing stock value counts as not enough.
        Optional<Equipement> equipement = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(
                ligne.getEquipementId(), plat.getStructureId());
        if (equipement.isEmpty()
                || !Objects.equals(equipement.get().getApiObjetId(), plat.getApiObjetId())
                || equipement.get().getQteRestante() == null
                || equipement.get().getQteRestante() < ligne.getQuantiteNecessaire() * rendement) {
            return false;
        }
    }
    return true;
}

private List<String> extractGroupeIds(RestoPlat plat) {
    // A non-null groupeOptionIds list wins even when empty, and then groupesOptions is ignored;
    // nulls are dropped and duplicates are removed, keeping the first occurrence order.
    if (plat.getGroupeOptionIds() != null) {
        return plat.getGroupeOptionIds().stream().filter(Objects::nonNull).distinct().toList();
    }
    // As a fallback, the ids are taken from the embedded groups, skipping null groups and groups
    // without an id.
    if (plat.getGroupesOptions() != null) {
        return plat.getGroupesOptions().stream().filter(Objects::nonNull).map(RestoGroupeOption::getId)
                .filter(Objects::nonNull).distinct().toList();
    }
    return List.of();
}

private RestoPlat findPlat(String id, String structureId, String apiObjetId) {
    // Soft-deleted plats and plats of other tenants are reported as not found.
    return platRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
            .orElseThrow(() -> new EntityNotFoundException("Plat non trouv\u00e9 avec l'ID: " + id));
}

    private void validateTenant(String structureId, String apiObjetId) {
        if (structureId == null || structureId.trim().isEmpty()) throw new IllegalArgumentException("L'identifiant de la structure est requis");
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) throw new IllegalArgumentException("L'identifiant API objet est requis");
    }
}
