/*
 * Links equipment records to tasks and reads them back. Each link is a TacheEquipement row holding
 * the task id, the equipment id, a structure id and the selected quantity. The create paths
 * validate their arguments and then share the private createTacheEquipement. Update edits the
 * existing link and equipment in place, and bulk replacement clears a task's links before
 * recreating them from a list. A structure id is resolved once per call and copied onto the link
 * and the equipment when they lack one. Reads turn links back into Equipement objects that carry
 * the link's quantity.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.models.TacheEquipement;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.TacheEquipementRepository;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.services.TacheEquipementService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TacheEquipementServiceImpl implements TacheEquipementService {

    @Autowired
    private TacheEquipementRepository tacheEquipementRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    /**
     * Used only by resolveStructureId, as the last source of a structure id.
     */
    @Autowired
    private TacheRepository tacheRepository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Equipement createTacheEquipement(Equipement equipement, String tacheId) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        // Passing null as the parent structure id makes resolution go from the equipment's own
        // value straight to the task's.
        return createTacheEquipement(equipement, tacheId, null);
    }

    /**
     * Shared by the single and bulk create paths, whose callers have already checked tacheId. It
     * builds a fresh link on every call without looking for an existing one for the same task and
     * equipment.
     */
    private Equipement createTacheEquipement(Equipement equipement, String tacheId, String parentStructureId) {
        // structureId is never null, because resolveStructureId returns an empty string when no
        // source is non-blank; the isEmpty checks below rely on this.
        String structureId = resolveStructureId(tacheId, equipement, parentStructureId);
        // Propager structureId sur l'entité Equipement (dénormalisation)
        if (!structureId.isEmpty() && (equipement.getStructureId() == null || equipement.getStructureId().isBlank())) {
            equipement.setStructureId(structureId);
        }
        Equipement savedEquipement;

        // 1. Créer ou mettre à jour l'équipement
        if (equipement.getId() == null || equipement.getId().trim().isEmpty()) {
            // Nouvel équipement : créer
            equipement.setCreateAt(OffsetDateTime.now());
            equipement.setUpdateAt(OffsetDateTime.now());
            // A null or blank id marks new equipment; the instance returned by save is the one
            // whose id goes on the link.
            savedEquipement = equipementRepository.save(equipement);
        } else {
            // ID fourni : vérifier si l'équipement existe déjà
            Optional<Equipement> existingOpt = equipementRepository.findById(equipement.getId());
            if (existingOpt.isPresent()) {
                // Mettre à jour l'équipement existant
                Equipement existing = existingOpt.get();
                // Only non-null name and description are copied onto the stored record; its other
                // fields keep their stored values.
                if (equipement.getName() != null) existing.setName(equipement.getName());
                if (equipement.getDescription() != null) existing.setDescription(equipement.getDescription());
                savedEquipement = equipementRepository.save(existing);
            } else {
                // ID fourni mais n'existe pas : créer avec cet ID
                equipement.setCreateAt(OffsetDateTime.now());
                equipement.setUpdateAt(OffsetDateTime.now());
                savedEquipement = equipementRepository.save(equipement);
            }
        }

        // 2. Créer la relation TacheEquipement
        TacheEquipement tacheEquipement = new TacheEquipement();
        tacheEquipement.setTacheId(tacheId);
        tacheEquipement.setEquipementId(savedEquipement.getId());
        tacheEquipement.setStructureId(structureId);
        // The quantity is read from the input object and stored only on the link;
        // findAllEquipementsByTache copies it back onto the equipment when reading.
        tacheEquipement.setQteSelectionne(equipement.getQteSelectionne());

        tacheEquipementRepository.save(tacheEquipement);

        return savedEquipement;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateTacheEquipement(Equipement equipement, String tacheId) {
        // Requires an existing link for this pair and never creates anything; it throws
        // EntityNotFoundException when either the link or the equipment is missing.
        if (equipement == null || equipement.getId() == null || equipement.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour la mise à jour");
        }
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        // Vérifier que la relation existe
        Optional<TacheEquipement> tacheEquipementOpt = tacheEquipementRepository
                .findByTacheIdAndEquipementId(tacheId, equipement.getId());

        if (tacheEquipementOpt.isEmpty()) {
            throw new EntityNotFoundException("Relation Tache-Equipement introuvable");
        }

        TacheEquipement link = tacheEquipementOpt.get();
        // The link's stored value is only the fallback: a non-blank structure id on the input
        // wins. Example: equipment " S2 " and link "S1" give "S2"; a blank equipment value and
        // link "S1" give "S1".
        String structureId = resolveStructureId(tacheId, equipement, link.getStructureId());
        // The link is written only when it had no structure id, so an existing value is never
        // overwritten here.
        if (!structureId.isEmpty() && (link.getStructureId() == null || link.getStructureId().isBlank())) {
            link.setStructureId(structureId);
            tacheEquipementRepository.save(link);
        }
        if (!structureId.isEmpty() && (equipement.getStructureId() == null || equipement.getStructureId().isBlank())) {
            equipement.setStructureId(structureId);
        }

        // Vérifier que l'équipement existe
        Optional<Equipement> existingOpt = equipementRepository.findById(equipement.getId());
        // Throwing here also rolls back the link's structure id written above, since the method
        // rolls back on any exception.
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + equipement.getId());
        }

        Equipement existing = existingOpt.get();

        // Mise à jour de l'équipement
        if (equipement.getName() != null) existing.setName(equipement.getName());
        if (equipement.getDescription() != null) existing.setDescription(equipement.getDescription());

        // Sauvegarder les modifications
        return equipementRepository.save(existing);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Equipement createOrUpdateTacheEquipement(Equipement equipement, String tacheId) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        // Si l'équipement a un ID, vérifier s'il existe déjà
        if (equipement.getId() != null && !equipement.getId().trim().isEmpty()) {
            // The branch depends on whether a link for this task and equipment exists, not on
            // whether the equipment exists. Example: equipment id "E1" with no link to this task
            // takes the create path, which updates E1's name and description and adds a new link.
            Optional<TacheEquipement> existingOpt = tacheEquipementRepository
                    .findByTacheIdAndEquipementId(tacheId, equipement.getId());

            if (existingOpt.isPresent()) {
                // Existe déjà : mettre à jour
                return updateTacheEquipement(equipement, tacheId);
            }
        }

        // N'existe pas ou pas d'ID : créer
        return createTacheEquipement(equipement, tacheId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTacheEquipement(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du TacheEquipement est requis pour la suppression");
        }

        Optional<TacheEquipement> existingOpt = tacheEquipementRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("TacheEquipement introuvable avec l'identifiant: " + id);
        }

        // Removes the link row itself, looked up by its own id; the equipment record is not
        // touched.
        tacheEquipementRepository.delete(existingOpt.get());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void softDeleteTacheEquipement(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du TacheEquipement est requis pour la suppression");
        }

        Optional<TacheEquipement> existingOpt = tacheEquipementRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("TacheEquipement introuvable avec l'identifiant: " + id);
        }

        TacheEquipement existing = existingOpt.get();
        // The row is kept and only timestamped, after which lookups through
        // findByIdAndDeleteAtIsNull no longer return it.
        existing.setDeleteAt(OffsetDateTime.now());
        tacheEquipementRepository.save(existing);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteAllTacheEquipementsByTache(String tacheId) {
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        // The whole task is handled by one repository call, with no existence check on the task
        // first.
        tacheEquipementRepository.softDeleteAllByTacheId(tacheId);
    }

    @Override
    public Optional<Equipement> findTacheEquipementById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du TacheEquipement est requis");
        }

        // The id is a link id, not an equipment id. Links with a deleteAt value are skipped, but
        // the equipment lookup below has no such filter.
        Optional<TacheEquipement> tacheEquipementOpt = tacheEquipementRepository.findByIdAndDeleteAtIsNull(id);
        if (tacheEquipementOpt.isEmpty()) {
            return Optional.empty();
        }

        TacheEquipement tacheEquipement = tacheEquipementOpt.get();
        return equipementRepository.findById(tacheEquipement.getEquipementId());
    }

    @Override
    public Page<Equipement> findAllEquipementsByTache(String tacheId, Pageable pageable) {
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        // Récupérer les relations TacheEquipement
        Page<TacheEquipement> tacheEquipements = tacheEquipementRepository.findAllByTacheId(tacheId, pageable);

        // Récupérer les équipements correspondants
        List<Equipement> equipements = tacheEquipements.getContent().stream()
                .map(te -> {
                    Optional<Equipement> optionalEquipement = equipementRepository.findById(te.getEquipementId());
                    if (optionalEquipement.isPresent()) {
                        Equipement equipement = optionalEquipement.get();
                        // Transférer qteSelectionne depuis TacheEquipement vers Equipement
                        equipement.setQteSelectionne(te.getQteSelectionne());
                        return equipement;
                    }
                    // Paging is done over links, with one equipment lookup per link. Links whose
                    // equipment is gone are dropped, so the content can be shorter than the page
                    // size while the total still counts them.
                    return null;
                })
                .filter(Objects::nonNull) // Filtrer les valeurs null
                .toList();

        return new PageImpl<>(equipements, pageable, tacheEquipements.getTotalElements());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> createTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId) {
        // An empty list is rejected here; the bulk update handles that case itself before calling
        // this method.
        if (equipements == null || equipements.isEmpty()) {
            throw new IllegalArgumentException("La liste des équipements est requise");
        }
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        List<Equipement> createdEquipements = new ArrayList<>();
        for (Equipement equipement : equipements) {
            // The caller's structureId is used for an item only when that equipment has no
            // non-blank structure id of its own. An exception on any item leaves the method, so
            // the whole batch is rolled back.
            Equipement created = createTacheEquipement(equipement, tacheId, structureId);
            createdEquipements.add(created);
        }

        return createdEquipements;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> updateTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId) {
        // null is rejected, but an empty list is accepted and means that every link of the task is
        // removed.
        if (equipements == null) {
            throw new IllegalArgumentException("La liste des équipements est requise");
        }
        if (tacheId == null || tacheId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        // Supprimer TOUTES les relations existantes pour cette tâche
        deleteAllTacheEquipementsByTache(tacheId);

        // Liste vide : toutes les relations sont retirées, rien à recréer
        if (equipements.isEmpty()) {
            // The early return is required because createTacheEquipementsFromEquipements throws on
            // an empty list.
            return new ArrayList<>();
        }

        // Recréer les relations avec les nouveaux équipements
        return createTacheEquipementsFromEquipements(equipements, tacheId, structureId);
    }

    /**
     * Returns the first non-blank, trimmed value among the equipment's structure id,
     * parentStructureId and the task's structure id. The task is fetched only when the first two
     * give nothing, and an empty string comes back when all are blank or the task is absent.
     * Example: blank equipment value, parent "  " and task " S9 " give "S9".
     */
    private String resolveStructureId(String tacheId, Equipement equipement, String parentStructureId) {
        String fromEquipement = equipement != null ? equipement.getStructureId() : null;
        String resolved = firstNonBlank(fromEquipement, parentStructureId);
        if (!resolved.isEmpty()) {
            return resolved;
        }
        return tacheRepository.findById(tacheId)
                .map(Tache::getStructureId)
                .map(id -> firstNonBlank(id, null))
                .orElse("");
    }

    /**
     * Treats null, empty and whitespace-only values alike as absent, and trims whichever value it
     * returns.
     */
    private String firstNonBlank(String value, String fallback) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback.trim();
        }
        return "";
    }
}
