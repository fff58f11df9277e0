package com.pelralio.suite.store.services.impl;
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
import jakarta.persistence.EntityNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MouvementStockServiceImpl  implements MouvementStockService {
    @Autowired
    private EquipementService equipementService;

    @Autowired
    private StructureService structureService;

   
    @Autowired
    ModelMapper modelMapper;

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockTransfert(String structureSourceId, String structureTargetId, String employerId, String apiObjetId, List<MouvementDetailsTransfer> details) {
        // Validation des paramètres d'entrée
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des détails est requise");
        }
        if (structureSourceId == null || structureSourceId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure source est requis");
        }
        if (structureTargetId == null || structureTargetId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure target est requis");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }

        // Si apiObjetId est vide, utiliser structureSourceId
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            // Without an explicit object id, movements and reports are attached to the source
            // structure.
            apiObjetId = structureSourceId;
        }

        // Récupérer les structures
        Structure structureSource = structureService.getStructureById(structureSourceId)
            .orElseThrow(() -> new RuntimeException("Structure non trouvée"));
        Structure structureTarget = structureService.getStructureById(structureTargetId)
            .orElseThrow(() -> new RuntimeException("Structure non trouvée"));

        List<Equipement> updatedEquipements = new ArrayList<>();
        List<MouvementStock> mouvementStockListSource = new ArrayList<>();
        List<MouvementStock> mouvementStockListTarget = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueSource = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueTarget = new ArrayList<>();

        // Traiter chaque détail de transfert
        for (MouvementDetailsTransfer detail : details) {
            // Validation de chaque détail
            if (detail.getEquipementIdSource() == null || detail.getEquipementIdSource().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement source est requis");
            }
            if (detail.getEquipementIdTarget() == null || detail.getEquipementIdTarget().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement target est requis");
            }
            // Zero and negative quantities are refused, so direction comes only from the RETRAIT
            // and AJOUT types.
            if (detail.getQuantite() == null || detail.getQuantite() <= 0) {
                throw new IllegalArgumentException("La quantité doit être positive");
            }

            // Récupérer l'équipement source
            Equipement equipementSource = equipementService.findByIdAndStructureId(detail.getEquipementIdSource(),
             structureSourceId)
                .orElseThrow(() -> new EntityNotFoundException(
                    "Équipement source introuvable avec l'identifiant: " + detail.getEquipementIdSource() + 
                    " et la structure: " + structureSourceId));

            // Récupérer ou créer l'équipement target
            Equipement equipementTarget = equipementService.findByIdAndStructureId(detail.getEquipementIdTarget(), structureTargetId)
                .orElseGet(() -> {
                    Equipement mappedEquipement = modelMapper.map(equipementSource, Equipement.class);
                    // Clearing the id makes the mapped copy insert as a new row instead of
                    // overwriting the source equipment. Both quantities restart at zero so the
                    // AJOUT movement alone sets the target stock.
                    mappedEquipement.setId(null); // S'assurer que l'ID est null pour créer un nouvel équipement
                    mappedEquipement.setStructure(structureTarget);
                    mappedEquipement.setQteInitial(0.0);
                    mappedEquipement.setQteRestante(0.0);
                    return equipementService.insertEquipementInOtherStructure(mappedEquipement );
                    
                });

            
            // Mettre à jour les informations de l'équipement target

            boolean needUpdate = false;
            // The target is only marked for update when the incoming value is non-empty and
            // differs from the stored one. This avoids a needless updateEquipement call.
            if (detail.getNumeroDeLot() != null && !detail.getNumeroDeLot().isEmpty() &&  !detail.getNumeroDeLot().equals(equipementTarget.getNumeroDeLot())){
                equipementTarget.setNumeroDeLot(detail.getNumeroDeLot());
                needUpdate = true;
            }
            if (detail.getPrixAchat() != null && detail.getPrixAchat()  > 0 && !detail.getPrixAchat().equals(equipementTarget.getPrix())) {
                equipementTarget.setPrix(detail.getPrixAchat());
                needUpdate = true;
            }
            if (detail.getPrixVente() != null && detail.getPrixVente()  > 0) {
                // Calculer la marge de produit si prix d'achat est aussi fourni
                if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
                    // Margin is a percentage of the purchase price. For example, buying at 80 and
                    // selling at 100 gives (100-80)/80*100 = 25.0.
                    Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat())* 100;
                    
                    equipementTarget.setMargeProduit(marge);
                }
                // A positive sale price forces an update even when no margin is computed, because
                // no purchase price was given.
                needUpdate = true;
            }
            
            if (needUpdate) {
                equipementService.updateEquipement(equipementTarget, employerId);
            }

            // Créer le mouvement de retrait pour la structure source
            MouvementStockRequest requestSource = new MouvementStockRequest();
            requestSource.setQuantite(detail.getQuantite());
            requestSource.setEquipementId(detail.getEquipementIdSource());
            requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
            requestSource.setMouvementRaisonType(MouvementStockRaisonType.transfert);
            requestSource.setMouvementType(MouvementStockType.RETRAIT);
            // A withdrawal is not allowed to drive the source stock below zero.
            requestSource.setIsRetraitNegative(false);
            requestSource.setStructureId(structureSourceId);
            requestSource.setApiObjetId(apiObjetId);
            requestSource.setEmployerId(employerId);

            // Résoudre les déclinaisons source [0] et target [1]
            String[] declinaisonsTransfert = resoudreDeclinaisonsTransfert(detail, equipementSource, equipementTarget);
            // Index 0 of the array from resoudreDeclinaisonsTransfert is the source declinaison
            // and index 1 is the target one. The withdrawal on the source structure uses index 0.
            requestSource.setDeclinaisonId(declinaisonsTransfert[0]);

            if (equipementSource.getCategoryId() != null) {
                requestSource.setCategoryId(equipementSource.getCategoryId());
            }
            
            // The source withdrawal is recorded before the target addition for each line. A
            // failure on the withdrawal stops the loop before any stock is added.
            MouvementStock mouvementStockSource = ajoutStock(requestSource);
            mouvementStockListSource.add(mouvementStockSource);

            // Créer le mouvement d'ajout pour la structure target
            MouvementStockRequest requestTarget = new MouvementStockRequest();
            requestTarget.setQuantite(detail.getQuantite());
            requestTarget.setEquipementId(detail.getEquipementIdTarget());
            requestTarget.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementTarget.getEquipementType());
            requestTarget.setMouvementRaisonType(MouvementStockRaisonType.transfert);
            requestTarget.setMouvementType(MouvementStockType.AJOUT);
            requestTarget.setIsRetraitNegative(false);
            requestTarget.setStructureId(structureTargetId);
            requestTarget.setApiObjetId(apiObjetId);
            requestTarget.setEmployerId(employerId);
            requestTarget.setDeclinaisonId(declinaisonsTransfert[1]);
            
            // Avec une déclinaison cible, le mouvement target porte l'identifiant de l'équipement cible
            if (declinaisonsTransfert[1] != null) {
                // When a target declinaison exists, the movement points at the id of the resolved
                // or newly created target equipment instead of detail.getEquipementIdTarget(). A
                // freshly inserted copy has an id that the caller could not have known.
                requestTarget.setEquipementId(equipementTarget.getId());
            }

            if (equipementTarget.getCategoryId() != null) {
                requestTarget.setCategoryId(equipementTarget.getCategoryId());
            }
            
            MouvementStock mouvementStockTarget = ajoutStock(requestTarget);
            mouvementStockListTarget.add(mouvementStockTarget);

            // Créer les historiques d'approvisionnement
            HistoriqueApprovDetails histSource = new HistoriqueApprovDetails();
            histSource.setEquipementId(detail.getEquipementIdSource());
            histSource.setPrixAchat(equipementSource.getPrix());
            // The sale price is derived from the stored purchase price and margin. For example, a
            // price of 80 with a margin of 25 gives 80 * 1.25 = 100.0. Both getters must be
            // non-null, otherwise unboxing throws.
            histSource.setPrixVente(equipementSource.getPrix() * (1.0 + equipementSource.getMargeProduit() / 100.0));
            histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
            // The quantity is stored as negative so the source history line shows a withdrawal of
            // the transferred amount.
            histSource.setQuantityAjouter(-detail.getQuantite()); // Négatif pour le retrait
            // The previous quantity is read from the entity loaded before ajoutStock ran. It
            // records the stock level before this transfer.
            histSource.setQuantityPrecedente(equipementSource.getQteRestante());
            histSource.setFournisseurId(equipementSource.getFourniseurId());
            histSource.setEquipementType(equipementSource.getEquipementType());
           
            historiqueSource.add(histSource);

            HistoriqueApprovDetails histTarget = new HistoriqueApprovDetails();
            histTarget.setEquipementId(detail.getEquipementIdTarget());
            histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
            // When no sale price is supplied, the target's purchase price is used as the sale
            // price.
            histTarget.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : equipementTarget.getPrix());
            histTarget.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : equipementTarget.getNumeroDeLot());
            histTarget.setQuantityAjouter(detail.getQuantite()); // Positif pour l'ajout
            histTarget.setQuantityPrecedente(equipementTarget.getQteRestante());
            histTarget.setFournisseurId(equipementTarget.getFourniseurId());
            histTarget.setEquipementType(equipementTarget.getEquipementType());
           
            historiqueTarget.add(histTarget);

            // If several details resolve to the same target equipment, that equipment appears once
            // per detail in the result.
            updatedEquipements.add(equipementTarget);
        }

        // Créer les rapports d'approvisionnement pour chaque structure
        String titreSource = "Transfert " + structureSource.getName() + " -> " + structureTarget.getName();
        // Passing false as the last argument leaves equipment prices unchanged when the reports
        // are built.
        createRapportApprovisionnementFromMouvements(
            mouvementStockListSource,
            historiqueSource,
            apiObjetId,
            structureSourceId,
            employerId,
            titreSource,
            false // Ne pas mettre à jour les prix pour la source
        );

        String titreTarget = "Reception depuis " + structureSource.getName();
        createRapportApprovisionnementFromMouvements(
            mouvementStockListTarget,
            historiqueTarget,
            apiObjetId,
            structureTargetId,
            employerId,
            titreTarget,
            false 
        );

        // Récupérer les équipements mis à jour avec leurs quantités restantes actualisées
        List<Equipement> result = new ArrayList<>();
        for (Equipement equipement : updatedEquipements) {
            // Equipment is reloaded so the returned quantities reflect the stock movements. If a
            // reload finds nothing, the in-memory instance is returned instead.
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }

        return result;
    }

}
