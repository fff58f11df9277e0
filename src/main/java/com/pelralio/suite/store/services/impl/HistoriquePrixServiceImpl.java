/*
 * Maintains price history entries per structure and equipment, with soft deletion through a
 * deletion timestamp. Creation stamps both timestamps, and update keeps the creation time of the
 * stored row. Reads by id or by equipment look only at rows not soft-deleted. The latest price for
 * an equipment is fetched as a one-row page ordered by newest creation time. The structure-wide
 * listing hands dates, users, a text filter and column filters to a specification built by
 * HistoriquePrixSpecifications. Each public method runs in the transaction opened by the
 * class-level annotation.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.repositories.HistoriquePrixRepository;
import com.pelralio.suite.store.services.HistoriquePrixService;
import com.pelralio.suite.store.specifications.HistoriquePrixSpecifications;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des historiques de prix
 */
@Service
@Transactional
public class HistoriquePrixServiceImpl implements HistoriquePrixService {

    @Autowired
    private HistoriquePrixRepository historiquePrixRepository;

    @Override
    public HistoriquePrix createHistoriquePrix(HistoriquePrix historiquePrix) {
        // A missing or blank structure id throws before any timestamp is set or the entry is
        // saved.
        if (historiquePrix.getStructureId() == null || historiquePrix.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        historiquePrix.setCreateAt(OffsetDateTime.now());
        historiquePrix.setUpdateAt(OffsetDateTime.now());

        return historiquePrixRepository.save(historiquePrix);
    }

    @Override
    public HistoriquePrix updateHistoriquePrix(HistoriquePrix historiquePrix) {
        if (historiquePrix.getId() == null || historiquePrix.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'historique de prix est requis pour la mise à jour");
        }

        // findById also finds soft-deleted rows, so they stay updatable; an unknown id throws
        // EntityNotFoundException.
        HistoriquePrix existingHistorique = historiquePrixRepository.findById(historiquePrix.getId())
                .orElseThrow(() -> new EntityNotFoundException("Historique de prix non trouvé avec l'ID: " + historiquePrix.getId()));

        // Conserver la date de création
        historiquePrix.setCreateAt(existingHistorique.getCreateAt());
        // A createAt sent by the caller is replaced by the stored value, and the incoming object
        // itself is saved, so its remaining fields replace what was stored.
        historiquePrix.setUpdateAt(OffsetDateTime.now());

        return historiquePrixRepository.save(historiquePrix);
    }

    @Override
    public void deleteHistoriquePrix(String id) {
        // Deleting the same id a second time finds the row again and moves its deletion time
        // forward.
        HistoriquePrix historiquePrix = historiquePrixRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Historique de prix non trouvé avec l'ID: " + id));

        // Soft delete
        historiquePrix.setDeleteAt(OffsetDateTime.now());
        historiquePrixRepository.save(historiquePrix);
    }

    @Override
    public Optional<HistoriquePrix> getHistoriquePrixById(String id, String structureId) {
        // Returns empty when the id belongs to another structure or the row is soft-deleted.
        return historiquePrixRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    @Override
    public Optional<HistoriquePrix> findHistoriquePrixByEquipementId(String equipementId, String structureId) {
        // Récupérer l'historique de prix le plus récent pour l'équipement (par date de création)
        Pageable pageable = PageRequest.of(0, 1);

        // The one-row page, page 0 of size 1, caps the result; with descending creation order that
        // row is the newest, and an empty page yields an empty Optional.
        Page<HistoriquePrix> page = historiquePrixRepository
                .findFirstByEquipementIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(equipementId, structureId, pageable);

        return page.getContent().stream().findFirst();
    }

    @Override
    public Page<HistoriquePrix> findAllHistoriquePrixByEquipementIdAndStructureId(String equipementId, String structureId,
                                                                                   OffsetDateTime startDate, OffsetDateTime endDate,
                                                                                   Pageable pageable) {
        // Both date bounds are passed straight to the query, with no defaulting here when either
        // is null.
        return historiquePrixRepository.findAllByEquipementIdAndStructureIdAndDeleteAtIsNullAndCreateAtBetween(
                equipementId, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<HistoriquePrix> findAllHistoriquePrixByStructureId(String structureId, OffsetDateTime startDate,
                                                                    OffsetDateTime endDate, List<String> userIds,
                                                                    String filter, Pageable pageable) {
        // Delegates with null column filters, so both overloads build the specification the same
        // way.
        return findAllHistoriquePrixByStructureId(structureId, startDate, endDate, userIds, filter, null, pageable);
    }

    @Override
    public Page<HistoriquePrix> findAllHistoriquePrixByStructureId(String structureId, OffsetDateTime startDate,
                                                                    OffsetDateTime endDate, List<String> userIds,
                                                                    String filter, List<ColumnFilterDTO> columnFilters,
                                                                    Pageable pageable) {
        // An empty user list is turned into null, so [] and null reach the specification
        // identically and give the same criteria.
        List<String> effectiveUserIds = (userIds != null && !userIds.isEmpty()) ? userIds : null;
        Specification<HistoriquePrix> spec = HistoriquePrixSpecifications.byStructureFilters(
                structureId, startDate, endDate, effectiveUserIds, filter, columnFilters);
        return historiquePrixRepository.findAll(spec, pageable);
    }
}
