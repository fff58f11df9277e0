package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import com.pelralio.suite.store.support.StockLotFefoAllocator;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;
import com.pelralio.suite.store.util.StockTrackedEquipements;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.data.domain.PageRequest;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @Autowired
    private MouvementStockRepository mouvementStockRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private HistoriqueApprovRepository historiqueApprovRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private com.pelralio.suite.store.services.PricingFormulaService pricingFormulaService;

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    /**
     * Cœur de la régression :
     *  - forceFull = true  → applyRegressementAll directement
     *  - forceFull = false → applique le seuil sur dernierRegressementStockAt :
     *      * dernier == null : 1re régularisation → ALL
     *      * sinon            : régression PARTIELLE sur les équipements modifiés depuis
     *                           (dernier - 1h - 1min).
     *  - dernierRegressementStockAt est mis à jour UNIQUEMENT si un ALL a réellement tourné.
     *  - entityManager.clear() systématique à la fin.
     */
    private void executeRegressement(String structureId, boolean forceFull) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Set only when a full regression actually ran; it decides whether the full-run timestamp
        // is updated.
        boolean ranFull = false;
        if (forceFull) {
            applyRegressementAll(structureId);
            ranFull = true;
        } else {
            Structure structure = structureService.getStructureById(structureId)
                    .orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + structureId));
            if (structure.getDernierRegressementStockAt() == null) {
                // Première régularisation : régression complète.
                applyRegressementAll(structureId);
                ranFull = true;
            } else {
                // Régression partielle : seulement les équipements modifiés depuis (seuil − 1h − 1min).
                OffsetDateTime threshold = structure.getDernierRegressementStockAt()
                        .minusHours(1)
                        .minusMinutes(1);
                // The window reaches back one hour and one minute before the last full run, so
                // equipment updated shortly before that run is picked up again; equipment
                // untouched since then is skipped.
                List<String> dirtyIds = equipementRepository.findIdsByStructureIdAndUpdateAtAfter(structureId, threshold);
                if (!dirtyIds.isEmpty()) {
                    applyRegressementPartial(structureId, dirtyIds);
                }
                // Pas de mise à jour de dernierRegressementStockAt en régression partielle.
            }
        }

        // SEULEMENT si un regressement ALL a eu lieu, on fige le seuil en base.
        if (ranFull) {
            // The full-run timestamp is written only after a full pass. A partial pass never moves
            // it, so the next partial pass is measured from the same full run. Example: last full
            // run at 10:00 gives a threshold of 08:59 on every later partial call until another
            // full run.
            structureService.updateDernierRegressementStockAt(structureId, OffsetDateTime.now());
        }
        // Clearing the persistence context detaches every entity loaded during the pass, so later
        // reads in the same context go back to the database instead of reusing cached quantities.
        entityManager.clear();
    }

/**
 * Régression : isAllEquipement=true OU equipementIds vide/null → full.
 */
@Override
@Retryable(value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class, LockAcquisitionException.class }, maxAttempts = 3, backoff = @Backoff(delay = 200))
@Transactional(rollbackFor = {Exception.class})
public void regressement(String structureId, List<String> equipementIds, boolean isAllEquipement) {
    if (structureId == null || structureId.isEmpty()) {
        throw new IllegalArgumentException("L'identifiant de la structure est requis");
    }
    // An empty or null list means a full regression, not a no-op. Passing an empty list here
    // recomputes every equipment of the structure.
    boolean isFull = isAllEquipement || equipementIds == null || equipementIds.isEmpty();
    if (isFull) {
        applyRegressementAll(structureId);
    } else {
        applyRegressementPartial(structureId, equipementIds);
    }
    // Unlike the private variant, the timestamp is always advanced here, even when only the listed
    // equipments were regressed.
    structureService.updateDernierRegressementStockAt(structureId, OffsetDateTime.now());
    entityManager.clear();
}



    /**
     * Crée un mouvement de stock (ajout ou retrait) puis applique la régression associée.
     */
    @Override
    public MouvementStock ajoutStock(MouvementStockRequest request) {
        if (request == null) throw new IllegalArgumentException("La requête est requise");
        if (request.getQuantite() == null) throw new IllegalArgumentException("La quantité est requise");
        if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) throw new IllegalArgumentException("L'employé est requis");
        if (request.getStructureId() == null || request.getStructureId().isEmpty()) throw new IllegalArgumentException("La structure est requise");
        if (request.getEquipementId() == null || request.getEquipementId().isEmpty()) throw new IllegalArgumentException("L'équipement est requis");
        if (request.getEquipementType() == null) throw new IllegalArgumentException("Le type d'équipement est requis");
        if (request.getMouvementRaisonType() == null) throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        if (request.getMouvementType() == null) throw new IllegalArgumentException("Le type de mouvement est requis");

        Equipement equipement = equipementService.findByIdAndStructureId(request.getEquipementId(), request.getStructureId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Équipement introuvable avec l'identifiant: " + request.getEquipementId() + " et la structure: " + request.getStructureId()));

        // Quantité négative interdite uniquement pour les produits suivis en stock.
        if (StockTrackedEquipements.isTracked(equipement)) {
            // Untracked equipment may carry a negative quantity; only tracked equipment is held to
            // zero or more.
            if (request.getQuantite() < 0) throw new IllegalArgumentException("La quantité ne peut pas être négative");
        }

        // Vérifie que le mouvement est autorisé sur la déclinaison.
        equipementDeclinaisonService.assertMovementAllowed(
                request.getEquipementId(), request.getDeclinaisonId(), request.getMouvementRaisonType());

        // Vérification quantité restante à chaque RETRAIT.
        if (request.getMouvementType() == MouvementStockType.RETRAIT) {
            if (StockTrackedEquipements.isTracked(equipement)) {
                // Si une déclinaison est ciblée, on compare au stock de la déclinaison.
                boolean surDeclinaison = request.getDeclinaisonId() != null && !request.getDeclinaisonId().isBlank();
                // When a variant is targeted, availability is that variant's remaining quantity.
                // Otherwise it is the equipment's remaining quantity, with null read as 0.
                double disponible = surDeclinaison
                        ? equipementDeclinaisonService.quantiteRestante(request.getDeclinaisonId())
                        : (equipement.getQteRestante() != null ? equipement.getQteRestante().doubleValue() : 0d);
                // A withdrawal larger than what is available is refused unless the request
                // explicitly allows a negative withdrawal; a null flag counts as not allowed.
                if (disponible < request.getQuantite()
                        && (request.getIsRetraitNegative() == null || !request.getIsRetraitNegative())) {
                    throw new IllegalArgumentException("La quantité de " + equipement.getName() + " à retirer (" + request.getQuantite() + ") est supérieure à la quantité restante (" + disponible + ")");
                }
            }
        }

        MouvementStock mouvementStock = new MouvementStock();
        // apiObjetId par défaut : structureId.
        mouvementStock.setApiObjetId(request.getApiObjetId() != null ? request.getApiObjetId() : request.getStructureId());
        mouvementStock.setStructureId(request.getStructureId());
        mouvementStock.setEquipementId(request.getEquipementId());
        mouvementStock.setDeclinaisonId(request.getDeclinaisonId());
        mouvementStock.setEmployerId(request.getEmployerId());
        mouvementStock.setQuantite(request.getQuantite());
        // Numéro de lot : depuis la request en priorité, sinon celui de l'équipement.
        // On garantit une chaîne non-null.
        String resolvedLot = request.getNumeroDeLot();
        // An empty lot number from the request falls back to the equipment's lot. The stored value
        // is never null: it is an empty string when both are missing.
        if (resolvedLot == null || resolvedLot.isEmpty()) {
            resolvedLot = equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "";
        }
        mouvementStock.setNumeroDeLot(resolvedLot);
        if (request.getHistoriqueApprovId() != null && !request.getHistoriqueApprovId().isBlank()) {
            mouvementStock.setHistoriqueApprovId(request.getHistoriqueApprovId());
        }
        mouvementStock.setReference(equipement.getName() != null ? equipement.getName() : "");
        mouvementStock.setMotif(request.getMotif());
        mouvementStock.setMouvementRaisonType(request.getMouvementRaisonType());
        mouvementStock.setMouvementType(request.getMouvementType());
        mouvementStock.setEquipementType(request.getEquipementType());
        mouvementStock.setCategoryId(request.getCategoryId());
        Double prixAchat = request.getPrixAchat() != null ? request.getPrixAchat().doubleValue()
                : (equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0d);
        Double margeProduit = request.getMargeProduit() != null ? request.getMargeProduit().doubleValue()
                : (equipement.getMargeProduit() != null ? equipement.getMargeProduit().doubleValue() : 0d);
        // An explicit sale price wins. Otherwise it is computed from the purchase price and margin
        // resolved just above (each defaulting to 0) and the structure's VAT rate.
        Double prixVente = request.getPrixVente() != null ? request.getPrixVente().doubleValue()
                : pricingFormulaService.computeSalePriceTtc(prixAchat, margeProduit, resolveStructureTva(request.getStructureId()));
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setClientId(request.getClientId());
        mouvementStock.setCreateAt(java.time.OffsetDateTime.now());
        mouvementStock.setUpdateAt(java.time.OffsetDateTime.now());
        MouvementStock savedMouvementStock = mouvementStockRepository.save(mouvementStock);
        // The regression runs on the saved row, so the movement already has its id and stored
        // values. The sign is derived from the movement type and quantity.
        regressementApresMouvement(savedMouvementStock, signeMouvement(savedMouvementStock.getMouvementType(), savedMouvementStock.getQuantite()));
        return savedMouvementStock;
    }

    /**
     * Trace d'un mouvement pour un produit absent de la structure — pas de MAJ quantité en base,
     * uniquement une ligne {@link MouvementStock}.
     */
    private MouvementStock saveTraceabilityMouvementForDeletedProduct(MouvementStockRequest request, Equipement deletedEquipement) {
        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(request.getApiObjetId() != null ? request.getApiObjetId() : request.getStructureId());
        mouvementStock.setStructureId(request.getStructureId());
        mouvementStock.setEquipementId(request.getEquipementId());
        mouvementStock.setDeclinaisonId(request.getDeclinaisonId());
        mouvementStock.setEmployerId(request.getEmployerId());
        mouvementStock.setQuantite(request.getQuantite());
        String resolvedLot = request.getNumeroDeLot();
        if ((resolvedLot == null || resolvedLot.isEmpty()) && deletedEquipement != null) {
            resolvedLot = deletedEquipement.getNumeroDeLot() != null ? deletedEquipement.getNumeroDeLot() : "";
        }
        // The lot number is forced to a non-null value even when no equipment record is found.
        mouvementStock.setNumeroDeLot(resolvedLot != null ? resolvedLot : "");
        if (request.getHistoriqueApprovId() != null && !request.getHistoriqueApprovId().isBlank()) {
            mouvementStock.setHistoriqueApprovId(request.getHistoriqueApprovId());
        }
        mouvementStock.setReference(deletedEquipement != null && deletedEquipement.getName() != null ? deletedEquipement.getName() : "");
        mouvementStock.setMotif(request.getMotif());
        mouvementStock.setMouvementRaisonType(request.getMouvementRaisonType());
        mouvementStock.setMouvementType(request.getMouvementType());
        mouvementStock.setEquipementType(request.getEquipementType());
        mouvementStock.setCategoryId(request.getCategoryId());
        Double prixAchat = request.getPrixAchat() != null ? request.getPrixAchat().doubleValue()
                : (deletedEquipement != null && deletedEquipement.getPrix() != null ? deletedEquipement.getPrix().doubleValue() : 0d);
        Double margeProduit = request.getMargeProduit() != null ? request.getMargeProduit().doubleValue()
                : (deletedEquipement != null && deletedEquipement.getMargeProduit() != null ? deletedEquipement.getMargeProduit().doubleValue() : 0d);
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        // There is no price formula for an absent product: a missing sale price is stored as 0.
        mouvementStock.setPrixVente(request.getPrixVente() != null ? request.getPrixVente().doubleValue() : 0d);
        mouvementStock.setClientId(request.getClientId());
        mouvementStock.setCreateAt(java.time.OffsetDateTime.now());
        mouvementStock.setUpdateAt(java.time.OffsetDateTime.now());
        return mouvementStockRepository.save(mouvementStock);
    }

    /**
     * FEFO : remplace chaque ligne produit par les lignes allouées par lot.
     */
    private List<MouvementDetails> expandVenteDetailsFefo(String structureId, List<MouvementDetails> details) {
        List<MouvementDetails> expanded = new ArrayList<>();
        for (MouvementDetails d : details) {
            if (d.getEquipementId() == null || d.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
            }
            if (d.getQuantite() == null) {
                throw new IllegalArgumentException("La quantité est requise pour chaque détail");
            }
            if (d.getEquipementType() == null) {
                throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
            }
            if (d.getEquipementType() != EquipementType.PRODUIT) {
                expanded.add(d);
                continue;
            }
            List<HistoriqueApprov> lots = historiqueApprovRepository.findForStockAllocationOrderByFefo(d.getEquipementId(), structureId);
            List<MouvementDetails> allocated = StockLotFefoAllocator.allocateVenteLine(d, lots, haId -> {
                // Quantity already taken from a lot is the sum of its withdrawals. A null sum is
                // read as 0, so a lot with no withdrawals counts as fully available.
                Double v = mouvementStockRepository.sumRetraitQuantiteByHistoriqueApprovId(haId);
                return v != null ? v.doubleValue() : 0d;
            });
            applyHybridFallbackLastDatedLot(structureId, d.getEquipementId(), allocated);
            expanded.addAll(allocated);
        }
        return expanded;
    }

    private void applyHybridFallbackLastDatedLot(String structureId, String equipementId, List<MouvementDetails> allocated) {
        if (allocated == null || allocated.isEmpty()) {
            return;
        }
        // Fallback applies only when at least one allocated line has neither a supply-history id
        // nor a lot number; lines that have either are left as allocated.
        boolean needsFallback = allocated.stream().anyMatch(d ->
                (d.getHistoriqueApprovId() == null || d.getHistoriqueApprovId().isBlank())
                        && (d.getNumeroDeLot() == null || d.getNumeroDeLot().isBlank()));
        if (!needsFallback) {
            return;
        }
        // Si aucun lot résolu, on force l'affectation sur le dernier approvisionnement daté.
        List<HistoriqueApprov> latest = historiqueApprovRepository.findLatestDatedLotForEquipement(
                equipementId,
                structureId,
                PageRequest.of(0, 1)
        );
        // With no dated supply for this equipment, the unresolved lines are kept without a lot
        // rather than failing the sale.
        if (latest == null || latest.isEmpty() || latest.get(0) == null) {
            return;
        }
        HistoriqueApprov fallback = latest.get(0);
        for (MouvementDetails d : allocated) {
            if ((d.getHistoriqueApprovId() == null || d.getHistoriqueApprovId().isBlank())
                    && (d.getNumeroDeLot() == null || d.getNumeroDeLot().isBlank())) {
                d.setHistoriqueApprovId(fallback.getId());
                d.setNumeroDeLot(fallback.getNumeroDeLot());
            }
        }
    }

  
@Override
@Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},maxAttempts = 3,backoff = @Backoff(delay = 200))
@Transactional(rollbackFor = {Exception.class})
public boolean insertMouvementStockVente(boolean isRetraitNegative, String employerId, String structureId, String apiObjetId, List<MouvementDetails> details) {
   
    // Validate parameters
    if (details == null || details.isEmpty()) {
        throw new IllegalArgumentException("La liste des détails est requise");
    }
    if (employerId == null || employerId.isEmpty()) {
        throw new IllegalArgumentException("L'employé est requis");
    }
    if (structureId == null || structureId.isEmpty()) {
        throw new IllegalArgumentException("La structure est requise");
    }
    if (apiObjetId == null || apiObjetId.isEmpty()) {
        throw new IllegalArgumentException("L'apiObjetId est requise");
    }

    List<MouvementStock> mouvementsCrees = new ArrayList<>();
    // FEFO expansion runs before any movement is written. A PRODUIT line may become several lines,
    // one per lot, each carrying its own lot id and quantity. Other equipment types pass through
    // unchanged.
    List<MouvementDetails> expanded = expandVenteDetailsFefo(structureId, details);

    // Process each MouvementDetails in the expanded list
    for (MouvementDetails detail : expanded) {
        // Validate MouvementDetails fields
        if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
        }
        if (detail.getQuantite() == null) {
            throw new IllegalArgumentException("La quantité est requise pour chaque détail");
        }
        if (detail.getEquipementType() == null) {
            throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
        }

        MouvementStockRequest mouvementStockRequest = new MouvementStockRequest();
        mouvementStockRequest.setQuantite(detail.getQuantite());
        mouvementStockRequest.setEquipementId(detail.getEquipementId());
        mouvementStockRequest.setEquipementType(detail.getEquipementType());
        mouvementStockRequest.setMouvementRaisonType(MouvementStockRaisonType.vente);
        mouvementStockRequest.setMouvementType(MouvementStockType.RETRAIT);
        mouvementStockRequest.setIsRetraitNegative(isRetraitNegative);
        mouvementStockRequest.setStructureId(structureId);
        mouvementStockRequest.setApiObjetId(apiObjetId);
        mouvementStockRequest.setEmployerId(employerId);
        mouvementStockRequest.setPrixAchat(detail.getPrixAchat());
        mouvementStockRequest.setPrixVente(detail.getPrixVente());
        mouvementStockRequest.setMargeProduit(detail.getMargeProduit());
        mouvementStockRequest.setNumeroDeLot(detail.getNumeroDeLot());
        mouvementStockRequest.setHistoriqueApprovId(detail.getHistoriqueApprovId());
        mouvementStockRequest.setClientId(detail.getClientId());

        // Propager la déclinaison sélectionnée par la vente jusqu'au MouvementStock.
        mouvementStockRequest.setDeclinaisonId(detail.getDeclinaisonId());

        Optional<Equipement> equipementOptional = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId);
        Equipement deletedEquipement = null;
        if (equipementOptional.isEmpty()) {
            deletedEquipement = equipementRepository.findById(detail.getEquipementId()).orElse(null);
        }
        EquipementType typePersiste = equipementOptional.isPresent()
                ? equipementOptional.get().getEquipementType()
                : (deletedEquipement != null ? deletedEquipement.getEquipementType() : null);
        // The type check uses the persisted type when a record exists, or null when none is found,
        // together with the type sent by the caller. Ignored lines produce neither a stock line
        // nor an accounting entry.
        if (ServiceSansMouvementStock.ignorerMouvement(typePersiste, detail.getEquipementType())) {
            // Mouvement ignoré : pas de ligne stock ni d'écriture comptable.
            continue;
        }
        // If the equipment is not found in this structure, only a trace line is saved. No
        // availability check, no quantity update and no regression are done for it.
        if (equipementOptional.isEmpty()) {
            // Produit absent de la structure : trace seule, sans mise à jour du stock.
            if (deletedEquipement != null && deletedEquipement.getCategoryId() != null) {
                mouvementStockRequest.setCategoryId(deletedEquipement.getCategoryId());
            }
            mouvementsCrees.add(saveTraceabilityMouvementForDeletedProduct(mouvementStockRequest, deletedEquipement));
            continue;
        }
        if (equipementOptional.get().getCategoryId() != null) {
            mouvementStockRequest.setCategoryId(equipementOptional.get().getCategoryId());
        }
        // Going through ajoutStock applies the same validation, remaining-quantity check and
        // post-movement regression as a manual withdrawal, all inside this transaction.
        MouvementStock mouvement = this.ajoutStock(mouvementStockRequest);
        mouvementsCrees.add(mouvement);

    }
    // Accounting is published once for the whole sale, after every line is saved, including trace
    // lines for absent products.
    comptabiliserSortieStock(structureId, mouvementsCrees);
    return true;
}

   @Override
   public MouvementStock tracerRectificativeProduitRetire(MouvementStockRequest request) {
       if (request == null || request.getEquipementId() == null || request.getEquipementId().isBlank()) {
           throw new IllegalArgumentException("L'équipement est requis pour la trace rectificative");
       }
       // A missing equipment record is allowed. The trace is still saved, with an empty reference
       // and lot and default prices.
       Equipement deletedEquipement = equipementRepository.findById(request.getEquipementId()).orElse(null);
       // The reason and type are overwritten whatever the caller sent: this trace is always a
       // corrective addition. The caller's request object is modified in place.
       request.setMouvementRaisonType(MouvementStockRaisonType.rectificative);
       request.setMouvementType(MouvementStockType.AJOUT);
       return saveTraceabilityMouvementForDeletedProduct(request, deletedEquipement);
   }


    /**
     * Publie l'événement de sortie stock pour les mouvements créés ayant un identifiant.
     */
    private void comptabiliserSortieStock(String structureId, List<MouvementStock> mouvementsCrees) {
        if (mouvementsCrees == null || mouvementsCrees.isEmpty()) return;
        List<String> ids = mouvementsCrees.stream()
                .map(MouvementStock::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // If no saved movement has an id, no event is published.
        if (ids.isEmpty()) return;
        eventPublisher.publishEvent(new ComptaAutoEvents.SortieStockVente(structureId, ids));
    }

}
