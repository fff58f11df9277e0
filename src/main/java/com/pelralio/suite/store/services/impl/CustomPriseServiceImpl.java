/*
 * Manages custom prices tied to an equipment item. It offers single-record create, partial update,
 * hard or soft delete, and lookups that skip soft-deleted rows. A bulk sync writes every priced
 * entry carried by an Equipement. saveOrUpdateCustomPrise builds a fresh record per entry and
 * routes it to updateCustomPrise when its id already exists, or to createCustomPrise otherwise, so
 * the checks and timestamping of both paths apply. The class declares no @Transactional of its
 * own.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.repositories.CustomPriseRepository;
import com.pelralio.suite.store.services.CustomPriseService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class CustomPriseServiceImpl implements CustomPriseService {

    @Autowired
    private CustomPriseRepository customPriseRepository;

    @Override
    public CustomPrise createCustomPrise(CustomPrise customPrise) {
        // Creation needs an equipment id, a price and a name, and blank strings count as missing.
        // The quantity, zone and time windows are optional.
        if (customPrise.getEquipementId() == null || customPrise.getEquipementId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (customPrise.getPrix() == null) {
            throw new IllegalArgumentException("Le prix est requis");
        }
        if (customPrise.getName() == null || customPrise.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de la prise personnalisée est requis");
        }

        customPrise.setCreateAt(OffsetDateTime.now());
        customPrise.setUpdateAt(OffsetDateTime.now());

        return customPriseRepository.save(customPrise);
    }

    @Override
    public CustomPrise updateCustomPrise(CustomPrise customPrise) {
        if (customPrise.getId() == null || customPrise.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la prise personnalisée est requis pour la mise à jour");
        }

        CustomPrise existingCustomPrise = customPriseRepository.findById(customPrise.getId())
                .orElseThrow(() -> new EntityNotFoundException("Prise personnalisée non trouvée avec l'ID: " + customPrise.getId()));

        // Partial update: name, prix, qteMin, equipementId, structureId and apiObjetId change only
        // when a non-blank value is given, so a null keeps the stored value.
        if (customPrise.getName() != null && !customPrise.getName().trim().isEmpty()) {
            existingCustomPrise.setName(customPrise.getName());
        }
        if (customPrise.getPrix() != null) {
            existingCustomPrise.setPrix(customPrise.getPrix());
        }
        if (customPrise.getQteMin() != null) {
            existingCustomPrise.setQteMin(customPrise.getQteMin());
        }
        // A non-null zoneId is trimmed and an all-blank one clears the zone; a null zoneId keeps
        // the current zone.
        if (customPrise.getZoneId() != null) {
            String zoneId = customPrise.getZoneId().trim();
            existingCustomPrise.setZoneId(zoneId.isEmpty() ? null : zoneId);
        }
        // Unlike the fields above, the hour and date bounds are always replaced. A null or blank
        // input clears them, so a caller must resend the existing window to keep it.
        existingCustomPrise.setHeureDebut(blankToNull(customPrise.getHeureDebut()));
        existingCustomPrise.setHeureFin(blankToNull(customPrise.getHeureFin()));
        existingCustomPrise.setDateDebut(customPrise.getDateDebut());
        existingCustomPrise.setDateFin(customPrise.getDateFin());

        if (customPrise.getEquipementId() != null && !customPrise.getEquipementId().trim().isEmpty()) {
            existingCustomPrise.setEquipementId(customPrise.getEquipementId());
        }

        if (customPrise.getStructureId() != null && !customPrise.getStructureId().trim().isEmpty()) {
            existingCustomPrise.setStructureId(customPrise.getStructureId());
        }

        if (customPrise.getApiObjetId() != null && !customPrise.getApiObjetId().trim().isEmpty()) {
            existingCustomPrise.setApiObjetId(customPrise.getApiObjetId());
        }

        existingCustomPrise.setUpdateAt(OffsetDateTime.now());
        return customPriseRepository.save(existingCustomPrise);
    }

    @Override
    public void deleteCustomPrise(String id) {
        CustomPrise customPrise = customPriseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Prise personnalisée non trouvée avec l'ID: " + id));
        // Hard delete removes the row, whereas softDeleteCustomPrise below keeps it and sets
        // deleteAt.
        customPriseRepository.delete(customPrise);
    }

    @Override
    public void softDeleteCustomPrise(String id) {
        CustomPrise customPrise = customPriseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Prise personnalisée non trouvée avec l'ID: " + id));
        customPrise.setDeleteAt(OffsetDateTime.now());
        customPriseRepository.save(customPrise);
    }

    @Override
    public Optional<CustomPrise> getCustomPriseById(String id) {
        return customPriseRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<CustomPrise> findAllCustomPrisesByEquipement(String equipementId, Pageable pageable) {
        return customPriseRepository.findAllByEquipementIdAndDeleteAtIsNull(equipementId, pageable);
    }

    @Override
    public List<CustomPrise> getAllCustomPrisesByEquipementId(String equipementId) {
        return customPriseRepository.getAllCustomPrisesByEquipementIdAndDeleteAtIsNull(equipementId);
    }

    @Override
    public List<CustomPrise> getAllCustomPrisesByEquipementIds(List<String> equipementIds) {
        // Null or empty input returns an empty immutable list without calling the repository.
        if (equipementIds == null || equipementIds.isEmpty()) {
            return List.of();
        }
        return customPriseRepository.findByEquipementIdInAndDeleteAtIsNull(equipementIds);
    }

    @Override
    public Double returCustomPrisesByQte(Double qte, String equipementId) {
        // Returns the price of the first record the repository query gives for this equipment and
        // quantity, or null when none match. Which record comes first depends on that query's
        // ordering.
        return customPriseRepository.returCustomPrisesByQte(equipementId, qte).stream()
                .findFirst().map(CustomPrise::getPrix).orElse(null);
    }
    @Override
    public boolean existsById(String id) {
        // The bulk sync uses this to choose between update and create.
        return customPriseRepository.existsById(id);
    }

    /**
     * Trims the value and turns blank into null, e.g. " 08:00 " becomes "08:00" and "  " becomes
     * null.
     */
    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Override
    public void saveOrUpdateCustomPrise(Equipement equipement) {
        // The equipment id is required because every synced record is attached to it. A null or
        // empty price list simply means there is nothing to do.
        if (equipement == null || equipement.getId() == null || equipement.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        if (equipement.getCustomPrises() == null || equipement.getCustomPrises().isEmpty()) {
            return;
        }

        for (CustomPrise customPriseDto : equipement.getCustomPrises()) {
            // Entries without a name or price are skipped quietly instead of failing the whole
            // sync.
            if (customPriseDto == null || customPriseDto.getName() == null || customPriseDto.getName().trim().isEmpty()
                    || customPriseDto.getPrix() == null) {
                continue;
            }

            String zoneId = customPriseDto.getZoneId() == null ? null : customPriseDto.getZoneId().trim();
            // apiObjetId, structureId and equipementId come from the Equipement, not from the
            // entry, and a missing qteMin defaults to 1.
            CustomPrise customPrise = CustomPrise.builder()
                    .id(customPriseDto.getId())
                    .apiObjetId(equipement.getApiObjetId())
                    .structureId(equipement.getStructureId())
                    .equipementId(equipement.getId())
                    .prix(customPriseDto.getPrix())
                    .name(customPriseDto.getName())
                    .qteMin(customPriseDto.getQteMin() != null ? customPriseDto.getQteMin().doubleValue() : 1D)
                    .zoneId(zoneId == null || zoneId.isEmpty() ? null : zoneId)
                    .heureDebut(blankToNull(customPriseDto.getHeureDebut()))
                    .heureFin(blankToNull(customPriseDto.getHeureFin()))
                    .dateDebut(customPriseDto.getDateDebut())
                    .dateFin(customPriseDto.getDateFin())
                    .build();

            // An id that is not found is cleared before creation, so the record is saved without
            // the caller's unknown id.
            if (customPrise.getId() != null && existsById(customPrise.getId())) {
                updateCustomPrise(customPrise);
            } else {
                customPrise.setId(null);
                createCustomPrise(customPrise);
            }
        }
    }
}
