/*
 * Manages option groups and their ordered choices, with every read and write scoped to a
 * structureId and apiObjetId pair and soft-deleted rows (non-null deleteAt) ignored. Reads load
 * the live groups and then hydrate attaches each group's live choices sorted by ordre. Create and
 * update validate the input, save the group row, and then replace its choices wholesale: every
 * existing choice is soft-deleted and the submitted list is inserted as new rows. Delete
 * soft-deletes the group and its choices with one shared timestamp. The class-level @Transactional
 * means a failure in any step rolls back the group save and the choice replacement together.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RestoGroupeOption;
import com.pelralio.suite.store.models.RestoOptionChoix;
import com.pelralio.suite.store.repositories.RestoGroupeOptionRepository;
import com.pelralio.suite.store.repositories.RestoOptionChoixRepository;
import com.pelralio.suite.store.services.RestoGroupeOptionService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoGroupeOptionServiceImpl implements RestoGroupeOptionService {

    private final RestoGroupeOptionRepository groupeRepository;
    private final RestoOptionChoixRepository choixRepository;

    public RestoGroupeOptionServiceImpl(RestoGroupeOptionRepository groupeRepository,
                                        RestoOptionChoixRepository choixRepository) {
        this.groupeRepository = groupeRepository;
        this.choixRepository = choixRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RestoGroupeOption> findAll(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        List<RestoGroupeOption> groupes = groupeRepository
                .findAllByStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByNomAsc(structureId, apiObjetId);
        // hydrate runs one choice query per group, so a list of N groups costs N + 1 queries.
        groupes.forEach(this::hydrate);
        return groupes;
    }

    @Override
    @Transactional(readOnly = true)
    public RestoGroupeOption getById(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return hydrate(findGroupe(id, structureId, apiObjetId));
    }

    @Override
    public RestoGroupeOption create(RestoGroupeOption groupe) {
        // A null currentId means any live group with the same name in this tenant counts as a
        // conflict.
        validate(groupe, null);
        // The choices are copied before the save so replaceChoix works on its own list, apart from
        // the entity's choix field, which hydrate later overwrites.
        List<RestoOptionChoix> choix = groupe.getChoix() == null ? List.of() : new ArrayList<>(groupe.getChoix());
        // Clearing the id makes the save insert a new row even if the caller supplied an id.
        groupe.setId(null);
        groupe.setNom(groupe.getNom().trim());
        groupe.setActif(true);
        groupe.setDeleteAt(null);
        RestoGroupeOption saved = groupeRepository.save(groupe);
        replaceChoix(saved, choix, true);
        return hydrate(saved);
    }

    @Override
    public RestoGroupeOption update(RestoGroupeOption groupe) {
        if (groupe.getId() == null || groupe.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du groupe d'options est requis");
        }
        // The lookup uses the tenant ids carried by the incoming object, so a group from another
        // tenant, or blank tenant ids, ends in EntityNotFoundException before validate runs.
        RestoGroupeOption existing = findGroupe(groupe.getId(), groupe.getStructureId(), groupe.getApiObjetId());
        // Passing the existing id lets the group keep its own name without tripping the
        // duplicate-name check.
        validate(groupe, existing.getId());
        List<RestoOptionChoix> choix = groupe.getChoix() == null ? List.of() : new ArrayList<>(groupe.getChoix());
        existing.setNom(groupe.getNom().trim());
        existing.setType(groupe.getType());
        existing.setMode(groupe.getMode());
        existing.setMinChoix(groupe.getMinChoix());
        existing.setMaxChoix(groupe.getMaxChoix());
        existing.setObligatoire(groupe.isObligatoire());
        existing.setActif(groupe.isActif());
        existing.setSuiteDataVersion(groupe.getSuiteDataVersion());
        RestoGroupeOption saved = groupeRepository.save(existing);
        // With activate false, each choice keeps the actif flag it was submitted with, unlike
        // create, which forces it to true.
        replaceChoix(saved, choix, false);
        return hydrate(saved);
    }

    @Override
    public void delete(String id, String structureId, String apiObjetId) {
        RestoGroupeOption groupe = findGroupe(id, structureId, apiObjetId);
        // The group and its choices share one timestamp, so both carry the same deleteAt.
        OffsetDateTime now = OffsetDateTime.now();
        groupe.setActif(false);
        groupe.setDeleteAt(now);
        groupeRepository.save(groupe);
        choixRepository.softDeleteByGroupeOptionId(id, now);
    }

    private void validate(RestoGroupeOption groupe, String currentId) {
        if (groupe == null) throw new IllegalArgumentException("Le groupe d'options est requis");
        validateTenant(groupe.getStructureId(), groupe.getApiObjetId());
        if (groupe.getNom() == null || groupe.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du groupe d'options est requis");
        }
        // A max of 0 means no upper limit
        if (groupe.getMinChoix() < 0 || groupe.getMaxChoix() < 0
                || (groupe.getMaxChoix() > 0 && groupe.getMinChoix() > groupe.getMaxChoix())) {
            // For example, min 3 with max 2 is rejected, while min 3 with max 0 passes because a
            // max of 0 skips the upper comparison.
            throw new IllegalArgumentException("Les limites de choix sont invalides");
        }
        // A null choice list is allowed and later becomes an empty list, which leaves the group
        // with no live choices.
        if (groupe.getChoix() != null) {
            for (RestoOptionChoix choix : groupe.getChoix()) {
                if (choix == null || choix.getLibelle() == null || choix.getLibelle().trim().isEmpty()) {
                    throw new IllegalArgumentException("Le libell\u00e9 de chaque choix est requis");
                }
                if (choix.getPrixSupplement() < 0 || choix.getQuantiteConsommee() < 0) {
                    throw new IllegalArgumentException("Le prix et la quantit\u00e9 consomm\u00e9e doivent \u00eatre positifs ou nuls");
                }
            }
        }
        // Names are compared case-insensitively against live groups of the same tenant; the filter
        // drops the group being updated, and with a null currentId the equals check is false, so
        // any match throws.
        groupeRepository.findByNomIgnoreCaseAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        groupe.getNom().trim(), groupe.getStructureId(), groupe.getApiObjetId())
                .filter(other -> !other.getId().equals(currentId))
                .ifPresent(other -> { throw new IllegalArgumentException("Un groupe d'options portant ce nom existe d\u00e9j\u00e0"); });
    }

    private void replaceChoix(RestoGroupeOption groupe, List<RestoOptionChoix> choix, boolean activate) {
        // Every current choice is soft-deleted first, including ones that are resubmitted, and
        // each submitted item is saved as a new row because its id is cleared.
        choixRepository.softDeleteByGroupeOptionId(groupe.getId(), OffsetDateTime.now());
        for (int i = 0; i < choix.size(); i++) {
            RestoOptionChoix item = choix.get(i);
            item.setId(null);
            item.setGroupeOptionId(groupe.getId());
            item.setStructureId(groupe.getStructureId());
            item.setApiObjetId(groupe.getApiObjetId());
            item.setLibelle(item.getLibelle().trim());
            // ordre follows list position, so the third submitted choice gets ordre 2 and hydrate
            // returns choices in that order.
            item.setOrdre(i);
            if (activate) item.setActif(true);
            // The audit fields and deleteAt are reset so nothing copied from the input is kept on
            // the new row.
            item.setCreateAt(null);
            item.setUpdateAt(null);
            item.setDeleteAt(null);
        }
        choixRepository.saveAll(choix);
    }

    private RestoGroupeOption hydrate(RestoGroupeOption groupe) {
        // Replaces whatever choix the entity held with the live choices sorted by ordre, so
        // callers always see stored state.
        groupe.setChoix(choixRepository.findByGroupeOptionIdAndDeleteAtIsNullOrderByOrdreAsc(groupe.getId()));
        return groupe;
    }

    private RestoGroupeOption findGroupe(String id, String structureId, String apiObjetId) {
        // Soft-deleted groups and groups of other tenants are treated as missing.
        return groupeRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Groupe d'options non trouv\u00e9 avec l'ID: " + id));
    }

    private void validateTenant(String structureId, String apiObjetId) {
        if (structureId == null || structureId.trim().isEmpty()) throw new IllegalArgumentException("L'identifiant de la structure est requis");
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) throw new IllegalArgumentException("L'identifiant API objet est requis");
    }
}
