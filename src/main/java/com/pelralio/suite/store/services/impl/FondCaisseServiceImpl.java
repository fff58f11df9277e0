/*
 * Manages FondCaisse records per structure using soft deletion: the delete methods set deleteAt
 * instead of removing rows, and getFondCaisseById and findAllFondCaisses skip rows where it is
 * set. The class-level @Transactional wraps every public method in a transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.repositories.FondCaisseRepository;
import com.pelralio.suite.store.services.FondCaisseService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FondCaisseServiceImpl implements FondCaisseService {

    @Autowired
    private FondCaisseRepository fondCaisseRepository;

    @Override
    public FondCaisse createFondCaisse(FondCaisse fondCaisse) {
        if (fondCaisse.getStructureId() == null || fondCaisse.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // createAt and updateAt come from two separate now() calls, so they may differ slightly.
        // Any timestamps sent by the caller are overwritten.
        fondCaisse.setCreateAt(OffsetDateTime.now());
        fondCaisse.setUpdateAt(OffsetDateTime.now());
        return fondCaisseRepository.save(fondCaisse);
    }

    @Override
    public FondCaisse updateFondCaisse(FondCaisse fondCaisse) {
        if (fondCaisse.getId() == null || fondCaisse.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du fond de caisse est requis pour la mise à jour");
        }

        // findById also finds soft-deleted rows, so an update can reach a deleted record. A
        // missing id raises EntityNotFoundException.
        FondCaisse existingFondCaisse = fondCaisseRepository.findById(fondCaisse.getId())
                .orElseThrow(() -> new EntityNotFoundException("Fond de caisse non trouvé avec l'ID: " + fondCaisse.getId()));

        // The incoming object replaces the stored one wholesale. Only createAt is carried over, so
        // every other field, deleteAt included, is saved exactly as the caller sent it.
        fondCaisse.setCreateAt(existingFondCaisse.getCreateAt());
        fondCaisse.setUpdateAt(OffsetDateTime.now());
        return fondCaisseRepository.save(fondCaisse);
    }

    @Override
    public void deleteFondCaisse(String id) {
        // This is a soft delete: the row remains, marked with the current time. An unknown id
        // raises EntityNotFoundException.
        FondCaisse fondCaisse = fondCaisseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Fond de caisse non trouvé avec l'ID: " + id));

        fondCaisse.setDeleteAt(OffsetDateTime.now());
        fondCaisseRepository.save(fondCaisse);
    }

    @Override
    public void deleteFondCaisses(List<String> ids) {
        // Ids with no row are skipped silently, and all found rows share one deleteAt instant.
        List<FondCaisse> fondCaisses = fondCaisseRepository.findAllById(ids);
        OffsetDateTime now = OffsetDateTime.now();
        for (FondCaisse fondCaisse : fondCaisses) {
            fondCaisse.setDeleteAt(now);
        }
        fondCaisseRepository.saveAll(fondCaisses);
    }

    @Override
    public Optional<FondCaisse> getFondCaisseById(String id) {
        return fondCaisseRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<FondCaisse> findAllFondCaisses(String structureId, Pageable pageable) {
        return fondCaisseRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }

    @Override
    public Page<FondCaisse> findAllFondCaissesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String userAccountId, Pageable pageable) {
        // Arguments are reordered for the repository, which takes userAccountId before the date
        // range.
        return fondCaisseRepository.findAllByStructureIdAndUserAccountIdAndCreateDateBetween(structureId, userAccountId, startDate, endDate, pageable);
    }

    @Override
    public Page<FondCaisse> findAllFondCaissesByCreateDateBetweenNoUser(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return fondCaisseRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pageable);
    }
}
