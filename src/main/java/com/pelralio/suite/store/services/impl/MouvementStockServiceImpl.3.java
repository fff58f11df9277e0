package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.RapportApprovisionnementService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;
import jakarta.persistence.EntityNotFoundException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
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
    private EquipementRepository equipementRepository;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private RapportApprovisionnementService rapportApprovisionnementService;

    @Autowired
    private UserAccountService userAccountService;

    /** Lignes « service » sans stock : ignorées pour la suppression de facture (pas de retrait/ajout fantôme). */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteMouvementFacture(String employerId, String structureId, String apiObjetId, List<MouvementDetails> details) {
        // Every argument is checked before any stock movement is written, so a missing employee,
        // structure or apiObjetId fails fast with nothing to undo.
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

        // Detail fields are checked inside the loop. A bad detail further down the list throws
        // after earlier details have already produced movements. The rollbackFor = Exception.class
        // on this method is what cancels those earlier movements in that case.
        for (MouvementDetails detail : details) {
            // Validation des champs requis
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
            }
            if (detail.getQuantite() == null) {
                throw new IllegalArgumentException("La quantité est requise pour chaque détail");
            }
            if (detail.getEquipementType() == null) {
                throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
            }

            // Créer une requête AJOUT pour annuler la vente/facture (remise en stock dans la structure de la session)
            MouvementStockRequest mouvementStockRequest = new MouvementStockRequest();
            mouvementStockRequest.setQuantite(detail.getQuantite());
            mouvementStockRequest.setEquipementId(detail.getEquipementId());
            mouvementStockRequest.setEquipementType(detail.getEquipementType());
            // Cancelling an invoice puts the goods back. It is recorded as an AJOUT with reason
            // deleteFacture in the session structure, not as a negated RETRAIT.
            mouvementStockRequest.setMouvementRaisonType(MouvementStockRaisonType.deleteFacture);
            mouvementStockRequest.setMouvementType(MouvementStockType.AJOUT);
            mouvementStockRequest.setIsRetraitNegative(false);
            mouvementStockRequest.setStructureId(structureId);
            mouvementStockRequest.setApiObjetId(apiObjetId);
            mouvementStockRequest.setEmployerId(employerId);
            mouvementStockRequest.setDeclinaisonId(
                EquipementDeclinaisonStockRules.declinaisonDuMouvement(detail.getDeclinaisonId()));

            // Récupérer les caractéristiques de l'équipement (structure courante)
            Equipement equipementDelete = equipementService
                    .findByIdAndStructureId(detail.getEquipementId(), structureId)
                    .orElse(null);

            /*
             * Équipement absent de la structure de session : on le recherche sans filtre de structure
             * et on enregistre uniquement un mouvement de traçabilité (AJOUT).
             */
            Equipement deletedEquipement = null;
            // The repository lookup ignores the structure. It only runs when the product is not
            // found in the session structure, so a product that belongs elsewhere can still supply
            // its type and category to the trace movement.
            if (equipementDelete == null) {
                deletedEquipement = equipementRepository.findById(detail.getEquipementId()).orElse(null);
            }

            // The persisted type is preferred over the type sent with the invoice line. It is null
            // only when the product exists nowhere. The skip rule then receives null and has to
            // decide from the detail type alone.
            EquipementType typePersiste =
                equipementDelete != null ? equipementDelete.getEquipementType() : (deletedEquipement != null ? deletedEquipement.getEquipementType() : null);
            // This check must stay after both lookups, because it depends on the persisted type.
            // Lines that are skipped here produce neither a trace movement nor a stock addition.
            if (ServiceSansMouvementStock.ignorerMouvement(typePersiste, detail.getEquipementType())) {
                continue;
            }

            // Définir les caractéristiques de l'équipement si trouvé (structure courante)
            if (equipementDelete == null) {
                // Produit absent : reprendre les valeurs de la ligne de facture
                mouvementStockRequest.setPrixAchat(detail.getPrixAchat());
                mouvementStockRequest.setPrixVente(detail.getPrixVente());
                mouvementStockRequest.setMargeProduit(detail.getMargeProduit());
                mouvementStockRequest.setNumeroDeLot(detail.getNumeroDeLot());
                mouvementStockRequest.setClientId(detail.getClientId());
                // The category is taken from the product found outside the structure when there is
                // one. Otherwise the request keeps no category. The prices, lot and client above
                // always come from the invoice line itself.
                if (deletedEquipement != null && deletedEquipement.getCategoryId() != null) {
                    mouvementStockRequest.setCategoryId(deletedEquipement.getCategoryId());
                }
                // A product missing from the session structure gets only a traceability movement.
                // The continue skips ajoutStock, so no stock is added in a structure that does not
                // hold the product.
                saveTraceabilityMouvementForDeletedProduct(mouvementStockRequest, deletedEquipement);
                continue;
            } else {
                if (equipementDelete.getCategoryId() != null) {
                    mouvementStockRequest.setCategoryId(equipementDelete.getCategoryId());
                }
            }
            // Only products found in the session structure reach the stock addition.
            ajoutStock(mouvementStockRequest);
        }

        // The method returns true whenever it finishes, even if every line was skipped. Every
        // failure is reported by an exception instead.
        return true;
    }

    /**
     * Crée un rapport d'approvisionnement à partir d'une liste de mouvements de stock et de leurs détails
     * Associe chaque mouvement au détail de même index
     *
     * @param mouvementStockList Liste des mouvements de stock créés
     * @param details Liste des détails contenant les informations de fournisseur, prix, quantité, lot, etc.
     * @param apiObjetId L'ID de l'objet API
     * @param structureId L'ID de la structure
     * @param employerId L'ID de l'employé
     * @param titre Le titre du rapport
     */
    private void createRapportApprovisionnementFromMouvements(
        List<MouvementStock> mouvementStockList,
        List<HistoriqueApprovDetails> details,
        String apiObjetId,
        String structureId,
        String employerId,
        String titre) {
        // This overload always asks for equipment prices to be updated from the details.
        createRapportApprovisionnementFromMouvements(mouvementStockList, details, apiObjetId, structureId, employerId, titre, true);
    }

    /** Retourne le {@link RapportApprovisionnement} créé. */
    private RapportApprovisionnement createRapportApprovisionnementFromMouvementsWithReturn(
        List<MouvementStock> mouvementStockList,
        List<HistoriqueApprovDetails> details,
        String apiObjetId,
        String structureId,
        String employerId,
        String titre) {
        // This is the same as the overload above, but the saved report is handed back to the
        // caller. Price updates stay on.
        return createRapportApprovisionnementFromMouvementsInternal(
            mouvementStockList, details, apiObjetId, structureId, employerId, titre, true);
    }

    /**
     * Crée un rapport d'approvisionnement à partir d'une liste de mouvements de stock et de leurs détails
     * Associe chaque mouvement au détail de même index
     *
     * @param mouvementStockList Liste des mouvements de stock créés
     * @param details Liste des détails contenant les informations de fournisseur, prix, quantité, lot, etc.
     * @param apiObjetId L'ID de l'objet API
     * @param structureId L'ID de la structure
     * @param employerId L'ID de l'employé
     * @param titre Le titre du rapport
     * @param updateEquipementPrices Si true, met à jour les prix des équipements ; si false, ne les met pas à jour
     */
    private void createRapportApprovisionnementFromMouvements(
        List<MouvementStock> mouvementStockList,
        List<HistoriqueApprovDetails> details,
        String apiObjetId,
        String structureId,
        String employerId,
        String titre,
        boolean updateEquipementPrices) {
        createRapportApprovisionnementFromMouvementsInternal(
            mouvementStockList, details, apiObjetId, structureId, employerId, titre, updateEquipementPrices);
    }

    /** Implémentation unique ; retourne le rapport créé ou {@code null} si rien à enregistrer. */
    private RapportApprovisionnement createRapportApprovisionnementFromMouvementsInternal(
        List<MouvementStock> mouvementStockList,
        List<HistoriqueApprovDetails> details,
        String apiObjetId,
        String structureId,
        String employerId,
        String titre,
        boolean updateEquipementPrices) {
        // Either list being null or empty means there is no report to save. In that case the
        // method returns null, saves nothing and does not touch prices.
        if (mouvementStockList == null || mouvementStockList.isEmpty() 
            || details == null || details.isEmpty()) {
            return null;
        }

        // Créer le rapport d'approvisionnement
        RapportApprovisionnement historiqueApprovisionnement = new RapportApprovisionnement();

        // Créer la liste des approvisionnements
        List<HistoriqueApprov> listApprovisionnement = IntStream.range(0, mouvementStockList.size())
            .mapToObj(i -> {
                MouvementStock mouvementStock = mouvementStockList.get(i);
                HistoriqueApprovDetails detail = details.get(i);

                HistoriqueApprov historiqueApprov = new HistoriqueApprov();
                historiqueApprov.setApiObjetId(mouvementStock.getApiObjetId());
                historiqueApprov.setStructureId(mouvementStock.getStructureId());
                historiqueApprov.setEmployerId(mouvementStock.getEmployerId());
                historiqueApprov.setEquipementId(mouvementStock.getEquipementId());
                // Null text fields become "" and null numbers become 0.0, so a history line never
                // carries a null motif, lot, supplier or price.
                historiqueApprov.setMotif(mouvementStock.getMotif() != null ? mouvementStock.getMotif() : "");
                // The quantity comes from the movement, not the detail. After a destockage or
                // avarie it is the positive quantity withdrawn, while the detail holds the
                // negative value.
                historiqueApprov.setQuantityModifier(mouvementStock.getQuantite() != null ? 
                    mouvementStock.getQuantite().doubleValue() : 0.0);
                historiqueApprov.setNumeroDeLot(mouvementStock.getNumeroDeLot() != null ? 
                    mouvementStock.getNumeroDeLot() : "");
                
                // Utiliser les informations du DTO
                historiqueApprov.setFourniseurId(detail.getFournisseurId() != null ? detail.getFournisseurId() : "");
                historiqueApprov.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat().doubleValue() : 0.0);
                historiqueApprov.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente().doubleValue() : 0.0);
                historiqueApprov.setQuantitePrecedente(detail.getQuantityPrecedente() != null ? 
                    detail.getQuantityPrecedente().doubleValue() : 0.0);

                historiqueApprov.setPerimeAt(detail.getPerimeAt());

                // Récupérer les informations de facturation depuis le DTO
                historiqueApprov.setTypePayment(detail.getTypePayment());
                historiqueApprov.setMontantAPaye(detail.getMontantAPaye());
                historiqueApprov.setResteApaye(detail.getResteApaye());
                historiqueApprov.setDateEcheance(detail.getDateEcheance());

                return historiqueApprov;
            }).collect(Collectors.toList());

        // Récupérer le nom de l'utilisateur
        UserAccount userAccount = userAccountService.getUserAccountById(employerId)
            .orElseThrow(() -> new RuntimeException("Cette utilisateur n'existe pas"));

        // Définir les propriétés du rapport
        historiqueApprovisionnement.setApiObjetId(apiObjetId);
        historiqueApprovisionnement.setStructureId(structureId);
        historiqueApprovisionnement.setUserId(employerId);
        // If either name is null, the result contains the text "null", because string
        // concatenation is used.
        historiqueApprovisionnement.setFaitPar(userAccount.getFirstName() + " " + userAccount.getLastName());
        historiqueApprovisionnement.setFileUrl("");
        historiqueApprovisionnement.setTitre(titre);
        historiqueApprovisionnement.setListApprovisionnement(listApprovisionnement);

        // Créer le rapport
        RapportApprovisionnement saved =
            rapportApprovisionnementService.createRapportApprovisionnement(historiqueApprovisionnement);

        // Mettre à jour les prix des équipements avec les prix d'achat et de vente seulement si demandé
        if (updateEquipementPrices) {
            // Prices are updated only after the report is saved. Destockage and avarie pass false
            // here, so withdrawals never rewrite the purchase or sale prices.
            equipementService.updateEquipementByIdApprov(details, employerId);
        }
        return saved;
    }

    /**
     * Insère un mouvement de stock de destockage (RETRAIT) pour chaque équipement fourni
     * et crée un rapport d'approvisionnement automatiquement
     * Le type de mouvement est destockage
     *
     * @param employerId L'ID de l'employé
     * @param structureId L'ID de la structure
     * @param apiObjetId L'ID de l'objet API
     * @param details La liste des détails contenant l'équipementId et quantityAjouter
     * @return La liste des équipements avec leur quantité mise à jour
     * @throws IllegalArgumentException si la liste des détails est null ou vide
     */
    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockDestockage(
        String employerId,
        String structureId,
        String apiObjetId,
        List<HistoriqueApprovDetails> details) {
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

        List<Equipement> updatedEquipements = new ArrayList<>();
        List<MouvementStock> mouvementStockList = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();

        // Créer un mouvement de stock pour chaque détail
        for (HistoriqueApprovDetails detail : details) {
            // Validation des champs requis
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
            }

            // Récupérer l'équipement
            Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
                .orElseThrow(() -> new EntityNotFoundException(
                    "Équipement introuvable avec l'identifiant: " + detail.getEquipementId() + " et la structure: " + structureId));


            // Utiliser les prix d'achat et de vente depuis le DTO, sinon utiliser ceux de l'équipement
            if (detail.getPrixAchat() == null) {
                detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
            }
            if (detail.getPrixVente() == null) {
                detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
            }

            // Remplir les informations supplémentaires depuis l'équipement si manquantes
            if (detail.getNumeroDeLot() == null || detail.getNumeroDeLot().isEmpty()) {
                detail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
            }
            // The previous quantity comes from the equipment as loaded before this line's
            // movement, unless the caller already supplied one.
            if (detail.getQuantityPrecedente() == null) {
                detail.setQuantityPrecedente(equipement.getQteRestante() != null ? 
                    equipement.getQteRestante().doubleValue() : 0.0);
            }
            if (detail.getFournisseurId() == null || detail.getFournisseurId().isEmpty()) {
                detail.setFournisseurId(equipement.getFourniseurId() != null ? 
                    equipement.getFourniseurId() : "");
            }
            // Type d'équipement - utiliser celui du DTO ou de l'équipement
            if (detail.getEquipementType() == null) {
                detail.setEquipementType(equipement.getEquipementType());
            }
            

            // Quantité à retirer — normaliser à positif ; si quantityAjouter est déjà négatif, le remettre positif
            Double quantiteDestockage = detail.getQuantityAjouter() != null ? Math.abs(detail.getQuantityAjouter()) : 0.0;
            // Dans le détail, passer la quantité en négatif si elle est positive (pour le rapport)
            if (detail.getQuantityAjouter() != null && detail.getQuantityAjouter() > 0.0) {
                detail.setQuantityAjouter(-detail.getQuantityAjouter()); // changer la quantity à négatif
            }

            MouvementStockRequest mouvementStockRequest = new MouvementStockRequest();
            mouvementStockRequest.setQuantite(quantiteDestockage); // Toujours positif pour le retrait
            mouvementStockRequest.setEquipementId(detail.getEquipementId());
            mouvementStockRequest.setEquipementType(detail.getEquipementType());
            mouvementStockRequest.setMouvementRaisonType(MouvementStockRaisonType.destockage);
            mouvementStockRequest.setMouvementType(MouvementStockType.RETRAIT);
            mouvementStockRequest.setIsRetraitNegative(false);
            mouvementStockRequest.setStructureId(structureId);
            mouvementStockRequest.setApiObjetId(apiObjetId);
            mouvementStockRequest.setEmployerId(employerId);
            
            // Utiliser les prix du DTO ou de l'équipement
            mouvementStockRequest.setPrixAchat(detail.getPrixAchat());
            mouvementStockRequest.setPrixVente(detail.getPrixVente());
            if (equipement.getCategoryId() != null) {
                mouvementStockRequest.setCategoryId(equipement.getCategoryId());
            }

            // Appel direct à ajoutStock
            MouvementStock mouvementStock = ajoutStock(mouvementStockRequest);
            mouvementStockList.add(mouvementStock);
            // The three lists are appended together, so each index refers to the same line. The
            // report relies on this pairing.
            historiqueDetails.add(detail);
            updatedEquipements.add(equipement);
        }

        // Créer le rapport d'approvisionnement si la liste n'est pas vide,
        // sans mettre à jour les prix des équipements
        if (!mouvementStockList.isEmpty() && !historiqueDetails.isEmpty()) {
            // The title uses the current server time, for example "Destockage - 2024-01-31
            // 14:05:09".
            String titre = "Destockage - " + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            createRapportApprovisionnementFromMouvements(
                mouvementStockList,
                historiqueDetails,
                apiObjetId,
                structureId,
                employerId,
                titre,
                false);
        }

        // Récupérer les équipements mis à jour depuis la base de données
        List<Equipement> result = new ArrayList<>();
        for (Equipement equipement : updatedEquipements) {
            // Each equipment is read again after the movements so the returned quantities reflect
            // them. If the read finds nothing, the object loaded before the movement is returned
            // instead.
            Equipement updated = equipementService.getEquipementById(equipement.getId()).orElse(equipement);
            result.add(updated);
        }

        return result;
    }

    /**
     * Insère un mouvement de stock d'avarie (RETRAIT) pour chaque équipement fourni
     * et crée un rapport d'approvisionnement automatiquement
     * Le type de mouvement est avarie
     * Diminue le stock de la quantité spécifiée dans MouvementDetails
     *
     * @param employerId L'ID de l'employé
     * @param structureId L'ID de la structure
     * @param apiObjetId L'ID de l'objet API
     * @param details La liste des détails d'avarie contenant equipementId, quantite et equipementType
     * @return La liste des équipements avec leur quantité mise à jour
     * @throws IllegalArgumentException si la liste des détails est null ou vide
     */
    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockAvarie(
        String employerId,
        String structureId,
        String apiObjetId,
        List<MouvementDetails> details) {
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

        List<Equipement> updatedEquipements = new ArrayList<>();
        List<MouvementStock> mouvementStockList = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();

        // Créer un mouvement de stock pour chaque détail
        for (MouvementDetails detail : details) {
            // Validation des champs requis
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
            }
            // In an avarie, quantity and type are mandatory. Unlike destockage, nothing is taken
            // from the equipment to fill them in.
            if (detail.getQuantite() == null) {
                throw new IllegalArgumentException("La quantité est requise pour chaque détail");
            }
            if (detail.getEquipementType() == null) {
                throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
            }

            // Récupérer l'équipement
            Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
                .orElseThrow(() -> new EntityNotFoundException(
                    "Équipement introuvable avec l'identifiant: " + detail.getEquipementId() + " et la structure: " + structureId));


            // Créer la requête de mouvement de stock
            MouvementStockRequest mouvementStockRequest = new MouvementStockRequest();
            // The quantity is passed as received. Unlike destockage, it is not normalised with
            // Math.abs.
            mouvementStockRequest.setQuantite(detail.getQuantite()); // quantite - positif (sera traité comme RETRAIT via mouvementType)
            mouvementStockRequest.setEquipementId(detail.getEquipementId());
            mouvementStockRequest.setEquipementType(detail.getEquipementType());
            mouvementStockRequest.setMouvementRaisonType(MouvementStockRaisonType.avarie);
            mouvementStockRequest.setMouvementType(MouvementStockType.RETRAIT);
            mouvementStockRequest.setIsRetraitNegative(false);
            mouvementStockRequest.setStructureId(structureId);
            mouvementStockRequest.setApiObjetId(apiObjetId);
            mouvementStockRequest.setEmployerId(employerId);
            if (equipement.getCategoryId() != null) {
                mouvementStockRequest.setCategoryId(equipement.getCategoryId());
            }

            // Appel direct à ajoutStock
            MouvementStock mouvementStock = ajoutStock(mouvementStockRequest);
            mouvementStockList.add(mouvementStock);
                // Créer un détail d'historique pour le rapport d'approvisionnement
                HistoriqueApprovDetails historiqueDetail = new HistoriqueApprovDetails();
                historiqueDetail.setEquipementId(detail.getEquipementId());
                // The report shows the loss as negative. For example, a damaged quantity of 4 is
                // recorded as -4.
                historiqueDetail.setQuantityAjouter(-detail.getQuantite()); // Négatif pour indiquer une perte
                historiqueDetail.setQuantityPrecedente(equipement.getQteRestante() != null ? 
                    equipement.getQteRestante().doubleValue() : 0.0);
                // Both prices come from the single equipment price, so the purchase and sale
                // prices in an avarie report are always equal.
                historiqueDetail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
                historiqueDetail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
                historiqueDetail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                historiqueDetail.setFournisseurId(equipement.getFourniseurId() != null ? equipement.getFourniseurId() : "");
                historiqueDetail.setEquipementType(detail.getEquipementType());
                // Récupérer la date de péremption depuis l'équipement
                historiqueDetail.setPerimeAt(equipement.getPerimeAt());
                historiqueDetails.add(historiqueDetail);
            
            
            updatedEquipements.add(equipement);
        }

        // Créer le rapport d'approvisionnement si la liste n'est pas vide,
        // sans mettre à jour les prix des équipements
        if (!mouvementStockList.isEmpty()) {
            String titre = "Avarie - " + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            createRapportApprovisionnementFromMouvements(
                mouvementStockList,
                historiqueDetails,
                apiObjetId,
                structureId,
                employerId,
                titre,
                false);
        }

        // Récupérer les équipements mis à jour depuis la base de données
        List<Equipement> result = new ArrayList<>();
        for (Equipement equipement : updatedEquipements) {
            // The equipment is read again after the movements, with the same fallback to the
            // pre-movement object as in destockage.
            Equipement updated = equipementService.getEquipementById(equipement.getId()).orElse(equipement);
            result.add(updated);
        }

        return result;
    }

    /** Résultat de la boucle de réapprovisionnement. */
    private static class RestockOutcome {
        final List<Equipement> updatedEquipements;
        final List<HistoriqueApprovDetails> historiqueDetails;
        final double montantTotalSession;
        final RapportApprovisionnement rapport;

        RestockOutcome(
            List<Equipement> updatedEquipements,
            List<HistoriqueApprovDetails> historiqueDetails,
            double montantTotalSession,
            RapportApprovisionnement rapport) {
            this.updatedEquipements = updatedEquipements;
            this.historiqueDetails = historiqueDetails;
            this.montantTotalSession = montantTotalSession;
            this.rapport = rapport;
        }
    }

}
