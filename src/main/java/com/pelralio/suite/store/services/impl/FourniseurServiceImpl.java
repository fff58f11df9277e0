/*
 * Manages Fourniseur records and their SupplierCollaborator rows, which live in a separate
 * repository and are linked by fournisseurId. On each create or update, the caller's collaborator
 * list is read before the supplier is saved. syncCollaborators then reconciles that list with the
 * stored active collaborators and puts the saved result on the returned supplier. On reads,
 * attachCollaborators fills the list with active collaborators, using one query per supplier or a
 * single query for a whole page. Deletion is soft: deleteAt is set on the supplier and on its
 * collaborators.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.SupplierCollaborator;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.SupplierCollaboratorRepository;
import com.pelralio.suite.store.services.FourniseurService;
import com.pelralio.suite.store.specifications.FourniseurSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FourniseurServiceImpl implements FourniseurService {

    @Autowired
    private FourniseurRepository fourniseurRepository;
    @Autowired
    private SupplierCollaboratorRepository supplierCollaboratorRepository;

    @Override
    public Fourniseur createFourniseur(Fourniseur fourniseur) {
        if (fourniseur.getStructureId() == null || fourniseur.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // The list is captured before the supplier is saved because save may hand back another
        // instance. The list on the returned supplier is then replaced by the synced one.
        List<SupplierCollaborator> collaborators = fourniseur.getSupplierCollaboratorList();
        fourniseur.setCreateAt(OffsetDateTime.now());
        fourniseur.setUpdateAt(OffsetDateTime.now());
        Fourniseur saved = fourniseurRepository.save(fourniseur);
        saved.setSupplierCollaboratorList(syncCollaborators(saved, collaborators));
        return saved;
    }

    /**
     * Performs exactly the same steps as createFourniseur; the target structure is whatever
     * structureId the supplier carries.
     */
    @Override
    public Fourniseur createFourniseurInOtherStructure(Fourniseur fourniseur) {
        if (fourniseur.getStructureId() == null || fourniseur.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        List<SupplierCollaborator> collaborators = fourniseur.getSupplierCollaboratorList();
        fourniseur.setCreateAt(OffsetDateTime.now());
        fourniseur.setUpdateAt(OffsetDateTime.now());
        Fourniseur saved = fourniseurRepository.save(fourniseur);
        saved.setSupplierCollaboratorList(syncCollaborators(saved, collaborators));
        return saved;
    }

    @Override
    public Fourniseur updateFourniseur(Fourniseur fourniseur) {
        if (fourniseur.getId() == null || fourniseur.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du fournisseur est requis pour la mise à jour");
        }
        // findById also matches a soft-deleted supplier, so such a supplier can be updated.
        // createAt is the only field taken from the stored row; every other supplier field is
        // saved as sent.
        Fourniseur existingFourniseur = fourniseurRepository.findById(fourniseur.getId())
                .orElseThrow(() -> new EntityNotFoundException("Fournisseur non trouvé avec l'ID: " + fourniseur.getId()));
        // A null list leaves the stored collaborators as they are, while an empty list
        // soft-deletes all of them.
        List<SupplierCollaborator> collaborators = fourniseur.getSupplierCollaboratorList();
        fourniseur.setCreateAt(existingFourniseur.getCreateAt());
        fourniseur.setUpdateAt(OffsetDateTime.now());
        Fourniseur saved = fourniseurRepository.save(fourniseur);
        saved.setSupplierCollaboratorList(syncCollaborators(saved, collaborators));
        return saved;
    }

    @Override
    public void deleteFourniseur(String id) {
        Fourniseur fourniseur = fourniseurRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Fournisseur non trouvé avec l'ID: " + id));

        // The supplier is marked first. Each of its active collaborators then gets one shared
        // timestamp, taken from a later now() call than the supplier's.
        fourniseur.setDeleteAt(OffsetDateTime.now());
        fourniseurRepository.save(fourniseur);

        List<SupplierCollaborator> collaborators =
                supplierCollaboratorRepository.findAllByFournisseurIdAndDeleteAtIsNull(id);
        if (!collaborators.isEmpty()) {
            OffsetDateTime now = OffsetDateTime.now();
            collaborators.forEach(c -> c.setDeleteAt(now));
            supplierCollaboratorRepository.saveAll(collaborators);
        }
    }

    @Override
    public Optional<Fourniseur> getFourniseurById(String id) {
        return fourniseurRepository.findByIdAndDeleteAtIsNull(id)
                .map(this::attachCollaborators);
    }

    @Override
    public Optional<Fourniseur> findFourniseurByName(String name, String structureId, String apiObjetId) {
        return fourniseurRepository.findByNameAndStructureIdAndApiObjetId(name, structureId, apiObjetId)
                .map(this::attachCollaborators);
    }

    @Override
    public Page<Fourniseur> findAllFourniseurs(String structureId, String filter, Pageable pageable) {
        // A blank or whitespace-only filter becomes null, and other filters are trimmed; for
        // example, '  bois ' is passed as 'bois'.
        String filterValue = (filter == null || filter.trim().isEmpty()) ? null : filter.trim();
        Page<Fourniseur> page = fourniseurRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, filterValue, pageable);
        // One batched query fills the collaborators of every supplier on the page, instead of one
        // query per supplier.
        attachCollaborators(page.getContent());
        return page;
    }

    @Override
    public Page<Fourniseur> findAllFourniseurs(String structureId, String filter, Pageable pageable, List<ColumnFilterDTO> columnFilters) {
        // This overload returns suppliers without loading their collaborators.
        return fourniseurRepository.findAll(FourniseurSpecification.findByStructureIdWithFilters(structureId, filter, columnFilters), pageable);
    }

    @Override
    public Page<Fourniseur> findAllFourniseursByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter, Pageable pageable) {
        String filterValue = (filter == null || filter.trim().isEmpty()) ? null : filter.trim();
        Page<Fourniseur> page = fourniseurRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, filterValue, pageable);
        attachCollaborators(page.getContent());
        return page;
    }

    /**
     * Reconciles the incoming collaborators with the supplier's active ones and returns the
     * collaborators that are active afterwards. For example, active A and B with incoming [A
     * edited, X with blank id] updates A in place, creates X with a random UUID, soft-deletes B
     * and returns [A, X]. A null incoming list returns the active ones unchanged, and null entries
     * are skipped. The supplier must already have its id, which is why this runs after the
     * supplier is saved.
     */
    private List<SupplierCollaborator> syncCollaborators(Fourniseur fourniseur, List<SupplierCollaborator> incoming) {
        List<SupplierCollaborator> existing =
                supplierCollaboratorRepository.findAllByFournisseurIdAndDeleteAtIsNull(fourniseur.getId());
        if (incoming == null) {
            return existing;
        }

        OffsetDateTime now = OffsetDateTime.now();
        // If two active rows share an id the first is kept, which avoids the IllegalStateException
        // that toMap throws on duplicate keys.
        Map<String, SupplierCollaborator> existingById =
                existing.stream().collect(Collectors.toMap(SupplierCollaborator::getId, c -> c, (a, b) -> a));
        Set<String> keptIds = new HashSet<>();
        List<SupplierCollaborator> toSave = new ArrayList<>();

        for (SupplierCollaborator collaborator : incoming) {
            if (collaborator == null) {
                continue;
            }
            SupplierCollaborator target = null;
            // A non-blank id that matches no active collaborator is kept as the id of a new record
            // unless a collaborator of another supplier already uses it; then a new id is generated.
            if (collaborator.getId() != null && !collaborator.getId().trim().isEmpty()) {
                target = existingById.get(collaborator.getId());
            }
            // A new record gets createAt set to now, while a matched one keeps its own.
            if (target == null) {
                target = SupplierCollaborator.builder()
                        .id(collaborator.getId() != null && !collaborator.getId().trim().isEmpty()
                                && supplierCollaboratorRepository.findById(collaborator.getId())
                                        .map(c -> fourniseur.getId().equals(c.getFournisseurId())).orElse(true)
                                ? collaborator.getId()
                                : UUID.randomUUID().toString())
                        .createAt(now)
                        .build();
            }
            // Link and ownership fields always come from the supplier, so any fournisseurId,
            // structureId or apiObjetId sent on the incoming collaborator is ignored.
            target.setFournisseurId(fourniseur.getId());
            target.setStructureId(fourniseur.getStructureId());
            target.setApiObjetId(fourniseur.getApiObjetId());
            target.setNom(collaborator.getNom());
            target.setPrenom(collaborator.getPrenom());
            target.setTelephone(collaborator.getTelephone());
            target.setPosteOccupee(collaborator.getPosteOccupee());
            target.setUpdateAt(now);
            // Only a matched collaborator stored without createAt reaches this, since new ones are
            // built with it.
            if (target.getCreateAt() == null) {
                target.setCreateAt(now);
            }
            // The id is recorded after any UUID replacement, so it matches the id that will be
            // saved.
            keptIds.add(target.getId());
            toSave.add(target);
        }

        // Active collaborators whose id was not kept are soft-deleted, and each is saved on its
        // own.
        for (SupplierCollaborator collaborator : existing) {
            if (!keptIds.contains(collaborator.getId())) {
                collaborator.setDeleteAt(now);
                collaborator.setUpdateAt(now);
                supplierCollaboratorRepository.save(collaborator);
            }
        }

        // An empty result is a new mutable list instead of the repository's response.
        return toSave.isEmpty() ? new ArrayList<>() : supplierCollaboratorRepository.saveAll(toSave);
    }

    @Override
    public Page<Fourniseur> findAllFourniseursByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter, Pageable pageable, List<ColumnFilterDTO> columnFilters) {
        return fourniseurRepository.findAll(FourniseurSpecification.findByStructureIdAndCreateDateBetweenWithFilters(structureId, startDate, endDate, filter, columnFilters), pageable);
    }

    private Fourniseur attachCollaborators(Fourniseur fourniseur) {
        // Overwrites whatever list the entity held with its active collaborators.
        fourniseur.setSupplierCollaboratorList(
                supplierCollaboratorRepository.findAllByFournisseurIdAndDeleteAtIsNull(fourniseur.getId())
        );
        return fourniseur;
    }

    private void attachCollaborators(List<Fourniseur> fourniseurs) {
        if (fourniseurs == null || fourniseurs.isEmpty()) {
            return;
        }
        // Suppliers with null or blank ids are left out of the query and then get the empty list
        // below.
        List<String> ids = fourniseurs.stream()
                .map(Fourniseur::getId)
                .filter(id -> id != null && !id.trim().isEmpty())
                .collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        // groupingBy leaves suppliers with no collaborators out of the map, so getOrDefault gives
        // them an immutable empty list.
        Map<String, List<SupplierCollaborator>> byFournisseur = supplierCollaboratorRepository
                .findAllByFournisseurIdInAndDeleteAtIsNull(ids)
                .stream()
                .collect(Collectors.groupingBy(SupplierCollaborator::getFournisseurId));
        for (Fourniseur fourniseur : fourniseurs) {
            fourniseur.setSupplierCollaboratorList(byFournisseur.getOrDefault(fourniseur.getId(), Collections.emptyList()));
        }
    }
}
