/*
 * Stores purchase orders whose equipment arrives as a JSON array on the order but is kept as
 * separate rows keyed by the order id. Create and update read the JSON first, save and flush the
 * order, replace its rows, then hydrate. Every read path hydrates too, detaching the order and
 * rebuilding its JSON from the rows. The class-level @Transactional runs each public method in one
 * transaction, so deleting and inserting rows commit or roll back together with the order.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BonCommande;
import com.pelralio.suite.store.models.BonCommandeEquipement;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.CommandeStatus;
import com.pelralio.suite.store.repositories.BonCommandeEquipementRepository;
import com.pelralio.suite.store.repositories.BonCommandeRepository;
import com.pelralio.suite.store.services.BonCommandeService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@Transactional
public class BonCommandeServiceImpl implements BonCommandeService {

  @Autowired private BonCommandeRepository bonCommandeRepository;

  @Autowired private BonCommandeEquipementRepository bonCommandeEquipementRepository;

  @Autowired private BonCommandeEquipementMapper equipementMapper;

  /**
   * Contexte de persistance JPA. Utilisé pour détacher la commande avant d'y injecter les
   * équipements lus depuis les lignes du bon de commande.
   */
  @PersistenceContext private EntityManager entityManager;

  @Override
  public BonCommande createCommande(BonCommande commande) {
    // A null or whitespace-only structureId is rejected before anything is saved.
    if (commande.getStructureId() == null || commande.getStructureId().trim().isEmpty()) {
      throw new IllegalArgumentException("L'identifiant de la structure est requis");
    }
    // An EN_ATTENTE order is handed back unchanged: no timestamps, no save and no equipment rows.
    if (commande.getCommandeStatus() == CommandeStatus.EN_ATTENTE) {
      log.warn("BonCommande create ignoré : statut EN_ATTENTE (non persistant)");
      return commande;
    }
    commande.setCreateAt(OffsetDateTime.now());
    commande.setUpdateAt(OffsetDateTime.now());
    // The incoming JSON is captured before saving, because hydrateEquipements later overwrites the
    // equipment field with what the rows hold.
    List<Equipement> payloadEquipements = equipementMapper.readEquipements(commande.getEquipements());
    // saveAndFlush writes the order at once so its id is set and usable as bonCommandeId for the
    // rows.
    BonCommande saved = bonCommandeRepository.saveAndFlush(commande);
    persistBonCommandeEquipements(saved, payloadEquipements);
    return hydrateEquipements(saved);
  }

  @Override
  public BonCommande updateCommande(BonCommande commande) {
    // Update requires an existing order id but sets no timestamps, so createAt and updateAt are
    // saved as the caller sent them.
    if (commande.getId() == null || commande.getId().trim().isEmpty()) {
      throw new IllegalArgumentException("L'identifiant de la commande est requis pour la mise à jour");
    }
    Optional<BonCommande> existingOpt = bonCommandeRepository.findById(commande.getId());
    if (existingOpt.isEmpty()) {
      throw new EntityNotFoundException("Commande introuvable avec l'identifiant: " + commande.getId());
    }
    List<Equipement> payloadEquipements = equipementMapper.readEquipements(commande.getEquipements());
    BonCommande saved = bonCommandeRepository.saveAndFlush(commande);
    persistBonCommandeEquipements(saved, payloadEquipements);
    return hydrateEquipements(saved);
  }

  @Override
  public void deleteCommande(String id) {
    Optional<BonCommande> commandeOpt = bonCommandeRepository.findById(id);
    if (commandeOpt.isEmpty()) {
      throw new EntityNotFoundException("Commande introuvable avec l'identifiant: " + id);
    }
    // Rows are deleted first so no row is left pointing at a removed order.
    bonCommandeEquipementRepository.deleteByBonCommandeId(id);
    bonCommandeRepository.deleteById(id);
  }

  @Override
  public Optional<BonCommande> getCommandeById(String id) {
    return bonCommandeRepository.findById(id).map(this::hydrateEquipements);
  }

  @Override
  public Page<BonCommande> findAllCommandes(String structureId, Pageable pageable, String filter) {
    return bonCommandeRepository
        .findAllByStructureIdWithFilter(structureId, filter, pageable)
        .map(this::hydrateEquipements);
  }

  @Override
  public Page<BonCommande> findAllCommandesByStatus(
      CommandeStatus status, String structureId, Pageable pageable) {
    return bonCommandeRepository
        .findAllByStatusAndStructureId(status, structureId, pageable)
        .map(this::hydrateEquipements);
  }

  @Override
  public Page<BonCommande> findAllCommandesByCreateDateBetween(
      OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable) {
    return bonCommandeRepository
        .findAllByCreateDateBetween(structureId, startDate, endDate, pageable)
        .map(this::hydrateEquipements);
  }

  @Override
  public Page<BonCommande> findAllCommandesByPanierId(
      String panierId, String structureId, Pageable pageable) {
    return bonCommandeRepository
        .findAllByPanierId(structureId, panierId, pageable)
        .map(this::hydrateEquipements);
  }

  /**
   * Rows are replaced wholesale: all rows of the order are deleted, then the payload is inserted,
   * so an empty payload clears them. An order without an id returns before any deletion. Each row
   * takes the order's structureId when its own is blank.
   */
  private void persistBonCommandeEquipements(
      BonCommande commande, List<Equipement> equipements) {
    if (commande == null || commande.getId() == null || commande.getId().trim().isEmpty()) {
      return;
    }
    bonCommandeEquipementRepository.deleteByBonCommandeId(commande.getId());
    if (equipements == null || equipements.isEmpty()) {
      return;
    }
    bonCommandeEquipementRepository.saveAll(
        equipementMapper.toLignes(
            commande.getId(), commande.getStructureId(), equipements));
  }

  private BonCommande hydrateEquipements(BonCommande commande) {
    if (commande == null) {
      return null;
    }
    // Detaching first means the JSON set below is not written back to the order table when the
    // persistence context flushes; the caller receives a detached entity.
    entityManager.detach(commande);
    List<BonCommandeEquipement> lignes =
        bonCommandeEquipementRepository.findAllByBonCommandeId(commande.getId());
    // Rows come back as Equipement objects and are serialized; no rows gives an empty JSON array.
    commande.setEquipements(equipementMapper.toJsonNode(equipementMapper.toEquipements(lignes)));
    return commande;
  }
}
