package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BonLivraisonEquipement;
import com.pelralio.suite.store.models.BondLivraison;
import com.pelralio.suite.store.repositories.BondLivraisonEquipementRepository;
import com.pelralio.suite.store.repositories.BondLivraisonRepository;
import com.pelralio.suite.store.services.BondLivraisonService;

import jakarta.persistence.EntityNotFoundException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BondLivraisonServiceImpl implements BondLivraisonService {

  @Autowired
  private BondLivraisonRepository  bondLivraisonRepository;

  @Autowired
  private BondLivraisonEquipementRepository bondLivraisonEquipementRepository;

  @Override
  @Transactional
  public void create(BondLivraison bondLivraison) {
    // Reference is "BL-" + today's date + a five-digit random number, e.g. "BL-20240115-48213";
    // nothing checks it against existing references, so two notes created on the same day can
    // share one.
    String prefix = "BL";
    String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    // The upper bound is exclusive, so the value runs from 10000 to 99999 and always has exactly
    // five digits.
    int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000); // 5 chiffres
    String format = prefix + "-" + date + "-" + randomNumber;
    bondLivraison.setReference(format);
    bondLivraison.setApiObjetId(UUID.randomUUID().toString());

    // The note is saved first because each line needs the generated id as its parent key.
    BondLivraison savedBond = bondLivraisonRepository.save(bondLivraison);
    // Lines are read from the argument, not from the saved entity; a null list throws here and the
    // saved note is rolled back with the transaction.
    List<BonLivraisonEquipement> bonLivraisonEquipements = bondLivraison.getLignes();

    for (BonLivraisonEquipement be : bonLivraisonEquipements) {
          be.setBonLivraisonId(savedBond.getId());
          // Lines with no structure, or a blank one, inherit the note's structure; a structure set
          // explicitly is kept.
          if (be.getStructureId() == null || be.getStructureId().isBlank()) {
              be.setStructureId(savedBond.getStructureId());
          }
          bondLivraisonEquipementRepository.save(be);
    }
  }

    @Override
    public List<BondLivraison> getAllBondLivraisonsWithFactureIdAndStructureId(String factureId, String structureId) {
      return bondLivraisonRepository.findAllByFactureIdAndStructureId(factureId, structureId);
    }

    /**
     * Met à jour le statut d'un bon de livraison
     * @param id : identifiant du bon de livraison à mettre à jour
     * @param status : nouveau statut du bon de livraison
     * @return le bon de livraison mis à jour
     * @throws IllegalArgumentException si l'identifiant est absent
     * @throws EntityNotFoundException si le bon de livraison n'est pas trouvé
     */
    @Override
    public BondLivraison updateBondLivraison(String id, Map<String, String> status) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du bond de livraison est requis pour la mise \u00e0 jour"); 
        }

        // The not-found message says "Devis" although the lookup is on delivery notes.
        BondLivraison existingBond = bondLivraisonRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Devis non trouv\u00e9 avec l'ID: " + id));
                
        // A map without a "status" key sets the status to null rather than leaving it unchanged.
        existingBond.setBondLivraisonStatus(status.get("status"));
        return bondLivraisonRepository.save(existingBond);
    }
  
}
