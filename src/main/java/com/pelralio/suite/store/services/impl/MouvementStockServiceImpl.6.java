package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import jakarta.persistence.EntityNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private StructureService structureService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockTransfertMultipleStructure(
            String structureSourceId,
            List<String> structureTargetIds,
            String employerId,
            String apiObjetId,
            List<MouvementDetailsTransfer> details) {
        
        // 1. Validations et récupération initiale
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des détails est requise");
        }
        if (structureSourceId == null || structureSourceId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure source est requis");
        }
        if (structureTargetIds == null || structureTargetIds.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure target est requis");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            throw new IllegalArgumentException("L'apiObjetId est requise");
        }

        // 2. Récupérer la structure source
        Structure structureSource = structureService.getStructureById(structureSourceId)
            .orElseThrow(() -> new RuntimeException("Structure non trouvée"));

        // 3. Créer la map des structures target
        Map<String, Structure> targetStructuresMap = new HashMap<>();
        // Every listed target must exist or the whole call fails. This map also supplies the names
        // used in the report titles.
        for (String targetId : structureTargetIds) {
            Structure target = structureService.getStructureById(targetId)
                .orElseThrow(() -> new RuntimeException("Structure target non trouvée: " + targetId));
            targetStructuresMap.put(targetId, target);
        }

        List<Equipement> updatedEquipements = new ArrayList<>();
        // Map pour regrouper les mouvements par structure target
        Map<String, List<MouvementStock>> mouvementsByTargetStructure = new HashMap<>();
        Map<String, List<HistoriqueApprovDetails>> historiqueByTargetStructure = new HashMap<>();
        // Liste pour regrouper les mouvements du côté source
        List<MouvementStock> mouvementStockListSource = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueSource = new ArrayList<>();

        // 4. Pour chaque détail
        for (MouvementDetailsTransfer detail : details) {
            String targetStructureId = detail.getTargetStructureId();
            
            // Validation de la quantité
            if (detail.getQuantite() == null || detail.getQuantite() <= 0) {
                throw new IllegalArgumentException("La quantité doit être positive");
            }

            // Récupérer l'équipement SOURCE depuis la structureSource
            Equipement equipementSource = equipementService
                .findByIdAndStructureId(detail.getEquipementIdSource(), structureSourceId)
                .orElseThrow(() -> new EntityNotFoundException(
                    "Équipement source introuvable avec l'identifiant: " + detail.getEquipementIdSource() +
                    " et la structure: " + structureSourceId
                ));

            // Variable pour stocker l'équipement target
            Equipement equipementTarget;

            // CAS 1: equipementIdTarget est renseigné
            if (detail.getEquipementIdTarget() != null && !detail.getEquipementIdTarget().isEmpty()) {
                // Récupérer l'équipement target depuis la structure target
                equipementTarget = equipementService
                    .findByIdAndStructureId(detail.getEquipementIdTarget(), targetStructureId)
                    .orElseThrow(() -> new EntityNotFoundException(
                        "Équipement target introuvable: " + detail.getEquipementIdTarget()
                    ));
                
                // Mettre à jour les champs si renseignés dans MouvementDetailsTransfer
                boolean needUpdate = false;
                
                if (detail.getNumeroDeLot() != null && !detail.getNumeroDeLot().isEmpty() && 
                    !detail.getNumeroDeLot().equals(equipementTarget.getNumeroDeLot())) {
                    equipementTarget.setNumeroDeLot(detail.getNumeroDeLot());
                    needUpdate = true;
                }
                
                if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0 &&
                    !detail.getPrixAchat().equals(equipementTarget.getPrix())) {
                    equipementTarget.setPrix(detail.getPrixAchat());
                    needUpdate = true;
                }
                
                if (detail.getPrixVente() != null && detail.getPrixVente() > 0) {
                    // Le prix de vente est traduit en marge par rapport au prix d'achat
                    if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
                        // Percentage markup over the purchase price: selling 150 on a purchase of
                        // 100 gives (150 - 100) / 100 * 100 = 50. The margin is only recomputed
                        // when a positive purchase price comes with the detail. A selling price
                        // alone still sets needUpdate, even though no field has changed.
                        Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat()) * 100;
                        equipementTarget.setMargeProduit(marge);
                    }
                    needUpdate = true;
                }
                
                if (needUpdate) {
                    // The target's field changes are persisted before the stock movements, so the
                    // movements and history run against the updated equipment.
                    equipementService.updateEquipement(equipementTarget, employerId);
                }
                
                // Faire le mouvement si structures différentes
                if (!detail.getTargetStructureId().equals(structureSourceId)) {
                    // RETRAIT de la structure source
                    MouvementStockRequest requestSource = new MouvementStockRequest();
                    requestSource.setQuantite(detail.getQuantite());
                    requestSource.setEquipementId(detail.getEquipementIdSource());
                    requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
                    requestSource.setMouvementRaisonType(MouvementStockRaisonType.transfert);
                    requestSource.setMouvementType(MouvementStockType.RETRAIT);
                    requestSource.setIsRetraitNegative(false);
                    requestSource.setStructureId(structureSourceId);
                    requestSource.setApiObjetId(apiObjetId);
                    requestSource.setEmployerId(employerId);
                    // Déclinaisons du transfert : [0] pour la source, [1] pour la cible
                    String[] declinaisonsTransfert = resoudreDeclinaisonsTransfert(detail, equipementSource, equipementTarget);
                    requestSource.setDeclinaisonId(declinaisonsTransfert[0]);
                    if (equipementSource.getCategoryId() != null) {
                        requestSource.setCategoryId(equipementSource.getCategoryId());
                    }
                    
                    MouvementStock mouvementStockSource = ajoutStock(requestSource);
                    mouvementStockListSource.add(mouvementStockSource);
                    
                    // AJOUT dans la structure target
                    MouvementStockRequest requestTarget = new MouvementStockRequest();
                    requestTarget.setQuantite(detail.getQuantite());
                    requestTarget.setEquipementId(equipementTarget.getId());
                    requestTarget.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementTarget.getEquipementType());
                    requestTarget.setMouvementRaisonType(MouvementStockRaisonType.transfert);
                    requestTarget.setMouvementType(MouvementStockType.AJOUT);
                    requestTarget.setIsRetraitNegative(false);
                    requestTarget.setStructureId(targetStructureId);
                    requestTarget.setApiObjetId(apiObjetId);
                    requestTarget.setEmployerId(employerId);
                    requestTarget.setDeclinaisonId(declinaisonsTransfert[1]);
                    if (equipementTarget.getCategoryId() != null) {
                        requestTarget.setCategoryId(equipementTarget.getCategoryId());
                    }
                    
                    MouvementStock mouvementStockTarget = ajoutStock(requestTarget);
                    // Regrouper les mouvements par structure target (peut y avoir plusieurs équipements par structure target)
                    mouvementsByTargetStructure.computeIfAbsent(targetStructureId, k -> new ArrayList<>())
                        .add(mouvementStockTarget);
                    // Le mouvement source est déjà ajouté dans mouvementStockListSource (un seul rapport groupé)
                    
                    // Créer l'historique SOURCE : sortie (quantité négative car c'est un RETRAIT)
                    HistoriqueApprovDetails histSource = new HistoriqueApprovDetails();
                    histSource.setEquipementId(detail.getEquipementIdSource());
                    histSource.setPrixAchat(equipementSource.getPrix());
                    // The selling price is derived from the source's price and margin: a price of
                    // 100 with a margin of 50 gives 100 * (1 + 50 / 100) = 150. Both values must
                    // be non-null here, because unboxing a null Double throws.
                    histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    // A withdrawal is logged with a negative quantity: transferring 5 records -5.
                    // The previous quantity comes from the instance loaded before the movement was
                    // issued.
                    histSource.setQuantityAjouter(-detail.getQuantite()); // Négatif car c'est une sortie
                    histSource.setQuantityPrecedente(equipementSource.getQteRestante());
                    histSource.setFournisseurId(equipementSource.getFourniseurId());
                    histSource.setEquipementType(equipementSource.getEquipementType());
                    historiqueSource.add(histSource);
                    
                    // Créer l'historique TARGET : entrée (quantité positive car c'est un AJOUT)
                    HistoriqueApprovDetails histTarget = new HistoriqueApprovDetails();
                    histTarget.setEquipementId(equipementTarget.getId());
                    histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
                    // Without a selling price in the detail, this falls back to the target's
                    // purchase price, not a price derived from its margin.
                    histTarget.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : equipementTarget.getPrix());
                    histTarget.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : equipementTarget.getNumeroDeLot());
                    histTarget.setQuantityAjouter(detail.getQuantite()); // Positif car c'est une entrée
                    histTarget.setQuantityPrecedente(equipementTarget.getQteRestante());
                    histTarget.setFournisseurId(equipementTarget.getFourniseurId());
                    histTarget.setEquipementType(equipementTarget.getEquipementType());
                    // Régrouper les historiques par structure target (peut y avoir plusieurs équipements par structure target)
                    historiqueByTargetStructure.computeIfAbsent(targetStructureId, k -> new ArrayList<>())
                        .add(histTarget);
                    
                    updatedEquipements.add(equipementTarget);
                } else {
                    // Si même structure, juste retour stock
                    MouvementStockRequest requestSource = new MouvementStockRequest();
                    requestSource.setQuantite(detail.getQuantite());
                    requestSource.setEquipementId(detail.getEquipementIdSource());
                    requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
                    // When the target structure is the source itself, only one AJOUT is recorded,
                    // tagged restockage. No declinaison is set, and the target equipment is
                    // neither reported nor returned.
                    requestSource.setMouvementRaisonType(MouvementStockRaisonType.restockage);
                    requestSource.setMouvementType(MouvementStockType.AJOUT);
                    requestSource.setIsRetraitNegative(false);
                    requestSource.setStructureId(structureSourceId);
                    requestSource.setApiObjetId(apiObjetId);
                    requestSource.setEmployerId(employerId);
                    if (equipementSource.getCategoryId() != null) {
                        requestSource.setCategoryId(equipementSource.getCategoryId());
                    }

                    MouvementStock mouvementStockSource = ajoutStock(requestSource);
                    mouvementStockListSource.add(mouvementStockSource);

                    HistoriqueApprovDetails histSource = new HistoriqueApprovDetails();
                    histSource.setEquipementId(detail.getEquipementIdSource());
                    histSource.setPrixAchat(equipementSource.getPrix());
                    // Same derivation as on the transfer side: a price of 80 with a margin of 50
                    // gives 120.
                    histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    // Here the quantity stays positive, because the same-structure case is an
                    // AJOUT (restockage) and not a withdrawal.
                    histSource.setQuantityAjouter(detail.getQuantite());
                    histSource.setQuantityPrecedente(equipementSource.getQteRestante());
                    histSource.setFournisseurId(equipementSource.getFourniseurId());
                    histSource.setEquipementType(equipementSource.getEquipementType());
                    historiqueSource.add(histSource);
                }
            }
            // CAS 2: equipementIdTarget n'est pas renseigné
            else {
                // Récupérer l'équipement target depuis la structureTarget et le sourceId
                equipementTarget = equipementService
                    .findEquipementByStructureIdAndSourceId(detail.getSourceId(), targetStructureId)
                    .orElseGet(() -> {
                        // Si pas trouvé, créer un nouvel équipement dans la structure target
                        Equipement newEquipement = createEquipementFromSource(equipementSource, targetStructureId, detail);
                        return equipementService.insertEquipementInOtherStructure(newEquipement);
                    });
                
                // Mettre à jour les champs si renseignés dans MouvementDetailsTransfer
                boolean needUpdate = false;
                
                if (detail.getNumeroDeLot() != null && !detail.getNumeroDeLot().isEmpty() && 
                    !detail.getNumeroDeLot().equals(equipementTarget.getNumeroDeLot())) {
                    equipementTarget.setNumeroDeLot(detail.getNumeroDeLot());
                    needUpdate = true;
                }
                
                if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0 &&
                    !detail.getPrixAchat().equals(equipementTarget.getPrix())) {
                    equipementTarget.setPrix(detail.getPrixAchat());
                    needUpdate = true;
                }
                
                if (detail.getPrixVente() != null && detail.getPrixVente() > 0) {
                    // Le prix de vente est traduit en marge par rapport au prix d'achat
                    if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
                        // Same markup rule as the CAS 1 branch: selling 150 on a purchase of 100
                        // gives a margin of 50. Without a positive purchase price in the detail,
                        // the stored margin is left as it was.
                        Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat()) * 100;
                        equipementTarget.setMargeProduit(marge);
                    }
                    needUpdate = true;
                }
                
                if (needUpdate) {
                    // The target's field changes are persisted before the movements are issued.
                    equipementService.updateEquipement(equipementTarget, employerId);
                }
                
                // Faire le mouvement
                if (!detail.getTargetStructureId().equals(structureSourceId)) {
                    // RETRAIT de la structure source
                    MouvementStockRequest requestSource = new MouvementStockRequest();
                    requestSource.setQuantite(detail.getQuantite());
                    requestSource.setEquipementId(detail.getEquipementIdSource());
                    requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
                    requestSource.setMouvementRaisonType(MouvementStockRaisonType.transfert);
                    requestSource.setMouvementType(MouvementStockType.RETRAIT);
                    requestSource.setIsRetraitNegative(false);
                    requestSource.setStructureId(structureSourceId);
                    requestSource.setApiObjetId(apiObjetId);
                    requestSource.setEmployerId(employerId);
                    // Déclinaisons du transfert : [0] pour la source, [1] pour la cible
                    String[] declinaisonsTransfert = resoudreDeclinaisonsTransfert(detail, equipementSource, equipementTarget);
                    requestSource.setDeclinaisonId(declinaisonsTransfert[0]);
                    if (equipementSource.getCategoryId() != null) {
                        requestSource.setCategoryId(equipementSource.getCategoryId());
                    }
                    
                    MouvementStock mouvementStockSource = ajoutStock(requestSource);
                    mouvementStockListSource.add(mouvementStockSource);
                    
                    // AJOUT dans la structure target
                    MouvementStockRequest requestTarget = new MouvementStockRequest();
                    requestTarget.setQuantite(detail.getQuantite());
                    requestTarget.setEquipementId(equipementTarget.getId());
                    requestTarget.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementTarget.getEquipementType());
                    requestTarget.setMouvementRaisonType(MouvementStockRaisonType.transfert);
                    requestTarget.setMouvementType(MouvementStockType.AJOUT);
                    requestTarget.setIsRetraitNegative(false);
                    requestTarget.setStructureId(targetStructureId);
                    requestTarget.setApiObjetId(apiObjetId);
                    requestTarget.setEmployerId(employerId);
                    requestTarget.setDeclinaisonId(declinaisonsTransfert[1]);
                    if (equipementTarget.getCategoryId() != null) {
                        requestTarget.setCategoryId(equipementTarget.getCategoryId());
                    }
                    
                    MouvementStock mouvementStockTarget = ajoutStock(requestTarget);
                    // Regrouper les mouvements par structure target (peut y avoir plusieurs équipements par structure target)
                    mouvementsByTargetStructure.computeIfAbsent(targetStructureId, k -> new ArrayList<>())
                        .add(mouvementStockTarget);
                    // Le mouvement source est déjà ajouté dans mouvementStockListSource (un seul rapport groupé)
                    
                    // Créer l'historique SOURCE : sortie (quantité négative car c'est un RETRAIT)
                    HistoriqueApprovDetails histSource = new HistoriqueApprovDetails();
                    histSource.setEquipementId(detail.getEquipementIdSource());
                    histSource.setPrixAchat(equipementSource.getPrix());
                    // Selling price derived from the source's price and margin: a price of 100
                    // with a margin of 25 gives 125. A null price or margin fails on unboxing.
                    histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    // A withdrawal is logged with a negative quantity: transferring 5 records -5.
                    histSource.setQuantityAjouter(-detail.getQuantite()); // Négatif car c'est une sortie
                    histSource.setQuantityPrecedente(equipementSource.getQteRestante());
                    histSource.setFournisseurId(equipementSource.getFourniseurId());
                    histSource.setEquipementType(equipementSource.getEquipementType());
                    historiqueSource.add(histSource);
                    
                    // Créer l'historique TARGET : entrée (quantité positive car c'est un AJOUT)
                    HistoriqueApprovDetails histTarget = new HistoriqueApprovDetails();
                    histTarget.setEquipementId(equipementTarget.getId());
                    histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
                    // Without a selling price in the detail, this falls back to the target's
                    // purchase price, not a price derived from its margin.
                    histTarget.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : equipementTarget.getPrix());
                    histTarget.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : equipementTarget.getNumeroDeLot());
                    histTarget.setQuantityAjouter(detail.getQuantite()); // Positif car c'est une entrée
                    histTarget.setQuantityPrecedente(equipementTarget.getQteRestante());
                    histTarget.setFournisseurId(equipementTarget.getFourniseurId());
                    histTarget.setEquipementType(equipementTarget.getEquipementType());
                    // Régrouper les historiques par structure target (peut y avoir plusieurs équipements par structure target)
                    historiqueByTargetStructure.computeIfAbsent(targetStructureId, k -> new ArrayList<>())
                        .add(histTarget);
                    
                    updatedEquipements.add(equipementTarget);
                } else {
                    // Si même structure, juste retour stock
                    MouvementStockRequest requestSource = new MouvementStockRequest();
                    requestSource.setQuantite(detail.getQuantite());
                    requestSource.setEquipementId(detail.getEquipementIdSource());
                    requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
                    // A same-structure detail records only a restockage AJOUT on the source
                    // equipment, with no declinaison and no target-side report or returned
                    // equipment.
                    requestSource.setMouvementRaisonType(MouvementStockRaisonType.restockage);
                    requestSource.setMouvementType(MouvementStockType.AJOUT);
                    requestSource.setIsRetraitNegative(false);
                    requestSource.setStructureId(structureSourceId);
                    requestSource.setApiObjetId(apiObjetId);
                    requestSource.setEmployerId(employerId);
                    if (equipementSource.getCategoryId() != null) {
                        requestSource.setCategoryId(equipementSource.getCategoryId());
                    }

                    MouvementStock mouvementStockSource = ajoutStock(requestSource);
                    mouvementStockListSource.add(mouvementStockSource);

                    HistoriqueApprovDetails histSource = new HistoriqueApprovDetails();
                    histSource.setEquipementId(detail.getEquipementIdSource());
                    histSource.setPrixAchat(equipementSource.getPrix());
                    // Same derivation: a price of 80 with a margin of 50 gives 120.
                    histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    // Positive quantity, because the same-structure case adds stock back rather
                    // than removing it.
                    histSource.setQuantityAjouter(detail.getQuantite());
                    histSource.setQuantityPrecedente(equipementSource.getQteRestante());
                    histSource.setFournisseurId(equipementSource.getFourniseurId());
                    histSource.setEquipementType(equipementSource.getEquipementType());
                    historiqueSource.add(histSource);
                }
            }
        }

        // 5. Créer UN SEUL rapport groupé pour tous les mouvements de la structure source
        StringBuilder stuctureNames = new StringBuilder("");
        for (Map.Entry<String, List<MouvementStock>> entry : mouvementsByTargetStructure.entrySet())  {
            String targetId = entry.getKey();
            Structure targetStructure = targetStructuresMap.get(targetId);
            // insert(0, ...) prepends each name, so the list comes out in reverse of the HashMap's
            // iteration order, with a trailing dash. For targets A then B it gives "B-A-". Only
            // targets that received a cross-structure movement are named.
            stuctureNames.insert(0, targetStructure.getName() + "-");
        }
        String titreSource = "Transfert " + structureSource.getName() + " -> " + stuctureNames;

        // The source report runs after the loop so that one report groups every withdrawal and
        // every same-structure restock from all details. Moving it inside the loop would produce
        // one report per detail.
        createRapportApprovisionnementFromMouvements(mouvementStockListSource, historiqueSource, 
            apiObjetId, structureSourceId, employerId, titreSource, false);
        // 6. Créer les rapports pour chaque structure target
        for (Map.Entry<String, List<MouvementStock>> entry : mouvementsByTargetStructure.entrySet()) {
            String targetId = entry.getKey();
            List<MouvementStock> movements = entry.getValue();
            List<HistoriqueApprovDetails> historiques = historiqueByTargetStructure.get(targetId);
            
            // Every target report gets the same title, naming only the source structure.
            String titreTarget = "Reception depuis " + structureSource.getName();
            createRapportApprovisionnementFromMouvements(movements, historiques, 
                apiObjetId, targetId, employerId, titreTarget, false);
        }
        
        // 7. Recharger les équipements pour avoir les valeurs à jour
        List<Equipement> result = new ArrayList<>();
        // Each equipment is reread after all movements so that quantities changed by the movements
        // are returned. If the reread finds nothing, the in-memory instance is kept. An equipment
        // targeted by several details appears several times.
        for (Equipement equipement : updatedEquipements) {
            // Recharger l'équipement depuis la base de données pour avoir les dernières valeurs
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }
        
        return result;
    }

    /**
     * Crée un nouvel équipement à partir d'un équipement source pour la structure target
     */
    private Equipement createEquipementFromSource(Equipement source, String targetStructureId, MouvementDetailsTransfer detail) {
        Equipement newEquipement = new Equipement();
        newEquipement.setApiObjetId(source.getApiObjetId());
        newEquipement.setStructureId(targetStructureId);
        newEquipement.setSourceId(detail.getSourceId());
        newEquipement.setName(source.getName());
        newEquipement.setTrockName(source.getTrockName());
        newEquipement.setCodeBar(source.getCodeBar());
        newEquipement.setDescription(source.getDescription());
        newEquipement.setCategory(source.getCategory());
        newEquipement.setCategoryId(source.getCategoryId());
        newEquipement.setUnite(source.getUnite());
        newEquipement.setUniteId(source.getUniteId());
        newEquipement.setEquipementType(source.getEquipementType());
        newEquipement.setServiceRangeType(source.getServiceRangeType());
        // Zero quantities let the transfer's AJOUT alone determine the stock of the new equipment.
        newEquipement.setQteInitial(0.0);
        newEquipement.setQteRestante(0.0);
        newEquipement.setQteAlertStock(source.getQteAlertStock());
        newEquipement.setPrix(detail.getPrixAchat() != null ? detail.getPrixAchat() : source.getPrix());
        newEquipement.setMargeProduit(source.getMargeProduit());
        newEquipement.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : source.getNumeroDeLot());
        newEquipement.setFourniseurId(source.getFourniseurId());
        newEquipement.setUrlMedia(source.getUrlMedia());
        newEquipement.setAvailableOnWeb(false);
        return newEquipement;
    }

    /**
     * On a lock or deadlock failure the whole method is retried, up to 3 attempts with 200 ms
     * between them, each in a fresh transaction. Validation errors are not among the retried
     * exceptions and fail at once.
     */
    @Override
    @Retryable(value = { 
        CannotAcquireLockException.class, 
        DeadlockLoserDataAccessException.class 
    }, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockRetourProduit(String employerId, String structureId, String apiObjetId,
            List<MouvementDetails> details) {
        // Validation des paramètres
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

        // Traitement de chaque mouvement de stock
        List<Equipement> updatedEquipements = new ArrayList<>();
        for (MouvementDetails detail : details) {
            // S'assurer que le détail a un équipement, une quantité et un type
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
            }
            // Only presence is checked here; the sign and size of the quantity are not validated
            // at this level.
            if (detail.getQuantite() == null) {
                throw new IllegalArgumentException("La quantité est requise pour chaque détail");
            }
            if (detail.getEquipementType() == null) {
                throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
            }

            MouvementStockRequest request = new MouvementStockRequest();
            request.setQuantite(detail.getQuantite());
            request.setEquipementId(detail.getEquipementId());
            request.setEquipementType(detail.getEquipementType());
            request.setMouvementRaisonType(MouvementStockRaisonType.retourProduit);
            request.setMouvementType(MouvementStockType.AJOUT);
            request.setIsRetraitNegative(false);
            request.setStructureId(structureId);
            request.setApiObjetId(apiObjetId);
            request.setEmployerId(employerId);
            // The declinaison of the returned item is normalised by the shared stock rules before
            // it is recorded.
            request.setDeclinaisonId(EquipementDeclinaisonStockRules.declinaisonDuMouvement(detail.getDeclinaisonId()));

            // Définir la catégorie si elle existe
            Equipement equipementRetour = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId).orElse(null);
            if (equipementRetour != null && equipementRetour.getCategoryId() != null) {
                request.setCategoryId(equipementRetour.getCategoryId());
            }

            ajoutStock(request);
            
            // Récupérer l'équipement mis à jour
            equipementService.getEquipementById(detail.getEquipementId())
                .ifPresent(updatedEquipements::add);
        }

        // Recharger les équipements pour avoir les valeurs à jour
        List<Equipement> result = new ArrayList<>();
        // A second reread, with a fallback to the instance from the loop when nothing is found.
        for (Equipement equipement : updatedEquipements) {
            // Recharger l'équipement depuis la base de données pour avoir les dernières valeurs
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }
        
        return result;
    }

    /**
     * On a lock or deadlock failure the whole method is retried, up to 3 attempts 200 ms apart.
     * Argument errors are thrown without retry.
     */
    @Override
    @Retryable(value = { 
        CannotAcquireLockException.class, 
        DeadlockLoserDataAccessException.class 
    }, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockPeremption(String employerId, String structureId, String apiObjetId,
            List<MouvementDetails> details) {
        // Validation des paramètres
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

        // Traitement de chaque mouvement de stock
        List<Equipement> updatedEquipements = new ArrayList<>();
        for (MouvementDetails detail : details) {
            // S'assurer que le détail a un équipement, une quantité et un type
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
            }
            // Only presence is checked; zero or negative quantities reach the movement unchanged.
            if (detail.getQuantite() == null) {
                throw new IllegalArgumentException("La quantité est requise pour chaque détail");
            }
            if (detail.getEquipementType() == null) {
                throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
            }

            MouvementStockRequest request = new MouvementStockRequest();
            request.setQuantite(detail.getQuantite());
            request.setEquipementId(detail.getEquipementId());
            request.setEquipementType(detail.getEquipementType());
            request.setMouvementRaisonType(MouvementStockRaisonType.peremption);
            // Expired stock is removed as a RETRAIT tagged peremption, with isRetraitNegative
            // false.
            request.setMouvementType(MouvementStockType.RETRAIT);
            request.setIsRetraitNegative(false);
            request.setStructureId(structureId);
            request.setApiObjetId(apiObjetId);
            request.setEmployerId(employerId);
            request.setDeclinaisonId(EquipementDeclinaisonStockRules.declinaisonDuMouvement(detail.getDeclinaisonId()));

            // Définir la catégorie si elle existe
            Equipement equipementPerem = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId).orElse(null);
            if (equipementPerem != null && equipementPerem.getCategoryId() != null) {
                request.setCategoryId(equipementPerem.getCategoryId());
            }

            ajoutStock(request);
            
            // Récupérer l'équipement mis à jour
            equipementService.getEquipementById(detail.getEquipementId())
                .ifPresent(updatedEquipements::add);
        }

        // Recharger les équipements pour avoir les valeurs à jour
        List<Equipement> result = new ArrayList<>();
        // Equipments are reread so the caller gets values after every withdrawal of the batch,
        // keeping the earlier instance if the reread finds nothing.
        for (Equipement equipement : updatedEquipements) {
            // Recharger l'équipement depuis la base de données pour avoir les dernières valeurs
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }
        
        return result;
    }
}
