/*
 * Stores expense report records for a structure: create, partial update, soft delete, lookup by id
 * and paged search. Create and update copy the structure's apiObjetId onto the report. Delete only
 * sets deleteAt, and the single lookup returns nothing for rows where deleteAt is set. Paged
 * searches require a structure id and pass filtering to RapportDepenseSpecification or a
 * repository query.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.RapportDepense;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.RapportDepenseRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.RapportDepenseService;
import com.pelralio.suite.store.specifications.RapportDepenseSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RapportDepenseServiceImpl implements RapportDepenseService {

   @Autowired
   private RapportDepenseRepository rapportDepenseRepository;

   @Autowired
   private StructureRepository structureRepository;

   /**
    * Saves the given object itself after stamping apiObjetId, createAt and updateAt. A blank
    * structure id or an unknown structure throws, and rollbackFor = Exception.class rolls the
    * transaction back.
    */
   @Override
   @Transactional(rollbackFor = Exception.class)
   public RapportDepense createRapportDepense(RapportDepense rapportDepense) {
      if (rapportDepense == null) {
         throw new IllegalArgumentException("Les informations du rapport de dépense sont requises");
      }

      if (rapportDepense.getStructureId() == null || rapportDepense.getStructureId().trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }

      Optional<Structure> structureOpt = structureRepository.findById(rapportDepense.getStructureId());
      if (structureOpt.isEmpty()) {
         throw new EntityNotFoundException(
               "Structure introuvable avec l'identifiant: " + rapportDepense.getStructureId());
      }
      Structure structure = structureOpt.get();

      rapportDepense.setApiObjetId(structure.getApiObjetId());
      // The two now() calls are separate, so createAt and updateAt can differ slightly.
      rapportDepense.setCreateAt(OffsetDateTime.now());
      rapportDepense.setUpdateAt(OffsetDateTime.now());

      return rapportDepenseRepository.save(rapportDepense);
   }

   /**
    * Partial update: every non-null field of the argument overwrites the stored value, and null
    * leaves it unchanged. A soft-deleted report is reported as not found.
    */
   @Override
   @Transactional(rollbackFor = Exception.class)
   public RapportDepense updateRapportDepense(RapportDepense rapportDepense) {
      if (rapportDepense == null || rapportDepense.getId() == null || rapportDepense.getId().trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant du rapport de dépense est requis pour la mise à jour");
      }

      Optional<RapportDepense> existingOpt = rapportDepenseRepository.findById(rapportDepense.getId());
      if (existingOpt.isEmpty()) {
         throw new EntityNotFoundException(
               "Rapport de dépense introuvable avec l'identifiant: " + rapportDepense.getId());
      }

      RapportDepense existing = existingOpt.get();

      if (existing.getDeleteAt() != null) {
         throw new EntityNotFoundException("Le rapport de dépense a été supprimé");
      }

      if (rapportDepense.getStructureId() != null) {
         existing.setStructureId(rapportDepense.getStructureId());
      }
      if (rapportDepense.getUserId() != null) {
         existing.setUserId(rapportDepense.getUserId());
      }
      if (rapportDepense.getFaitPar() != null) {
         existing.setFaitPar(rapportDepense.getFaitPar());
      }
      if (rapportDepense.getFileUrl() != null) {
         existing.setFileUrl(rapportDepense.getFileUrl());
      }
      if (rapportDepense.getDateDebut() != null) {
         existing.setDateDebut(rapportDepense.getDateDebut());
      }
      if (rapportDepense.getDateFin() != null) {
         existing.setDateFin(rapportDepense.getDateFin());
      }
      // Selection lists are stored exactly as given, with no filtering or de-duplication. An empty
      // list replaces the stored one, while null keeps it.
      if (rapportDepense.getSelectedCategoryIds() != null) {
         existing.setSelectedCategoryIds(rapportDepense.getSelectedCategoryIds());
      }
      if (rapportDepense.getSelectedUserIds() != null) {
         existing.setSelectedUserIds(rapportDepense.getSelectedUserIds());
      }
      if (rapportDepense.getSelectedClientIds() != null) {
         existing.setSelectedClientIds(rapportDepense.getSelectedClientIds());
      }
      if (rapportDepense.getSelectedDepenseStates() != null) {
         existing.setSelectedDepenseStates(rapportDepense.getSelectedDepenseStates());
      }

      // Uses the possibly new structureId. If no structure matches, the old apiObjetId stays and
      // the save still goes ahead.
      Optional<Structure> structureOpt = structureRepository.findById(existing.getStructureId());
      structureOpt.ifPresent(structure -> existing.setApiObjetId(structure.getApiObjetId()));

      return rapportDepenseRepository.save(existing);
   }

   /**
    * Soft delete: the row is kept and stamped with deleteAt. A repeat delete just stamps it again.
    * The localNetwork argument is not read.
    */
   @Override
   @Transactional(rollbackFor = Exception.class)
   public void deleteRapportDepense(String id, Boolean localNetwork) {
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant du rapport de dépense est requis pour la suppression");
      }

      Optional<RapportDepense> existingOpt = rapportDepenseRepository.findById(id);
      if (existingOpt.isEmpty()) {
         throw new EntityNotFoundException("Rapport de dépense introuvable avec l'identifiant: " + id);
      }

      RapportDepense existing = existingOpt.get();
      existing.setDeleteAt(OffsetDateTime.now());
      rapportDepenseRepository.save(existing);
   }

   /**
    * Null or blank ids throw, and soft-deleted reports come back as an empty Optional.
    */
   @Override
   public Optional<RapportDepense> findRapportDepenseById(String id) {
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant du rapport de dépense est requis");
      }

      return rapportDepenseRepository.findByIdAndDeleteAtIsNull(id);
   }

   /**
    * Same search with no column filters.
    */
   @Override
   public Page<RapportDepense> findAllRapportDepenses(String structureId, String filter,
         OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
      return findAllRapportDepenses(structureId, filter, startDate, endDate, pageable, null);
   }

   /**
    * Only the structure id is checked here. Text, date and column filtering are all built by
    * RapportDepenseSpecification.
    */
   @Override
   public Page<RapportDepense> findAllRapportDepenses(String structureId, String filter,
         OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable,
         List<ColumnFilterDTO> columnFilters) {
      if (structureId == null || structureId.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }

      Specification<RapportDepense> spec = RapportDepenseSpecification.findByStructureWithFilters(structureId,
            filter, startDate, endDate, columnFilters);
      return rapportDepenseRepository.findAll(spec, pageable);
   }

   /**
    * Requires both dates but does not check that the start comes before the end.
    */
   @Override
   public Page<RapportDepense> findAllRapportDepensesByCreateDateBetween(OffsetDateTime startDate,
         OffsetDateTime endDate, String structureId, Pageable pageable) {
      if (structureId == null || structureId.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }

      if (startDate == null || endDate == null) {
         throw new IllegalArgumentException("Les dates de début et de fin sont requises");
      }

      return rapportDepenseRepository.findAllRapportDepensesByCreateDateBetween(startDate, endDate, structureId,
            pageable);
   }
}
