/*
 * Manages directed links between two structures. Creation validates both ends and the absence of
 * an active duplicate, then stamps and saves the link. Removal is a soft delete through deleteAt,
 * and the list lookups return only links that are not soft-deleted. The class-level @Transactional
 * wraps each public method in a transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.StructureAssocierService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StructureAssocierServiceImpl implements StructureAssocierService {

    @Autowired
    private StructureAssocierRepository structureAssocierRepository;

    @Autowired
    private StructureRepository structureRepository;

    /**
     * Checks run in order: existence, then duplicate, then self-link, so a missing structure is
     * reported before other errors; each failure throws IllegalArgumentException before anything
     * is saved. The duplicate check looks only at the source-to-destination direction among
     * non-deleted links, so an existing B→A link does not block A→B, and a soft-deleted A→B link
     * does not block a new one.
     */
    @Override
    public StructureAssocier linkStructureTogether(StructureAssocier structureAssocier) {

        // Vérifier que les deux structures existent
        if (!structureRepository.existsById(structureAssocier.getStructureSourceId())) {
            throw new IllegalArgumentException("Structure source introuvable");
        }
        if (!structureRepository.existsById(structureAssocier.getStructureDestinationId())) {
            throw new IllegalArgumentException("Structure destination introuvable");
        }

        // Vérifier qu'un lien n'existe pas déjà
        if (existsLink(structureAssocier.getStructureSourceId(), structureAssocier.getStructureDestinationId())) {
            throw new IllegalArgumentException("Un lien existe déjà entre ces deux structures");
        }

        // Vérifier que les structures ne sont pas identiques
        if (structureAssocier.getStructureSourceId().equals(structureAssocier.getStructureDestinationId())) {
            throw new IllegalArgumentException("Une structure ne peut pas être liée à elle-même");
        }

        // Définir automatiquement le champ structureId si vide
        if (structureAssocier.getStructureId() == null || structureAssocier.getStructureId().trim().isEmpty()) {
            structureAssocier.setStructureId(structureAssocier.getStructureSourceId());
        }

        // Définir les timestamps
        structureAssocier.setCreateAt(OffsetDateTime.now());
        structureAssocier.setUpdateAt(OffsetDateTime.now());

        return structureAssocierRepository.save(structureAssocier);
    }

    /**
     * Plain findById: unlike the list methods, it still returns a soft-deleted link.
     */
    @Override
    public Optional<StructureAssocier> getStructureAssocierById(String id) {
        return structureAssocierRepository.findById(id);
    }

    @Override
    public List<StructureAssocier> getStructureAssociersBySourceId(String structureSourceId) {
        return structureAssocierRepository.findByStructureSourceIdAndDeleteAtIsNull(structureSourceId);
    }

    @Override
    public List<StructureAssocier> getStructureAssociersByDestinationId(String structureDestinationId) {
        return structureAssocierRepository.findByStructureDestinationIdAndDeleteAtIsNull(structureDestinationId);
    }

    @Override
    public List<StructureAssocier> getStructureAssociersByApiObjetId(String apiObjetId) {
        return structureAssocierRepository.findByApiObjetIdAndDeleteAtIsNull(apiObjetId);
    }

    /**
     * An unknown id does nothing; deleting again replaces deleteAt with the newer time. Once
     * deleteAt is set, existsLink and the list lookups no longer see the link.
     */
    @Override
    public void deleteStructureAssocier(String id) {
        Optional<StructureAssocier> structureAssocierOpt = structureAssocierRepository.findById(id);
        if (structureAssocierOpt.isPresent()) {
            StructureAssocier structureAssocier = structureAssocierOpt.get();
            structureAssocier.setDeleteAt(OffsetDateTime.now());
            structureAssocierRepository.save(structureAssocier);
        }
    }

    /**
     * Only links whose deleteAt is null count, and only in the given direction.
     */
    @Override
    public boolean existsLink(String structureSourceId, String structureDestinationId) {
        return structureAssocierRepository.existsByStructureSourceIdAndStructureDestinationIdAndDeleteAtIsNull(
                structureSourceId, structureDestinationId);
    }
}
