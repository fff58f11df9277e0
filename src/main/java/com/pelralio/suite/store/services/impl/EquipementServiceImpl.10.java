package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import jakarta.persistence.EntityNotFoundException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class EquipementServiceImpl implements EquipementService {

    @Autowired
    private EquipementRepository equipementRepository;

    /**
     * Lazy injection lets this bean be built even though MouvementStockService may depend on
     * equipment in turn.
     */
    @Autowired @Lazy
    private MouvementStockService mouvementStockService;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    /**
     * Lock and deadlock failures are retried up to 3 times, 200 ms apart. Each attempt reruns the
     * whole transaction, including the regression and the movement creation, after the previous
     * attempt rolled back.
     */
    @Override
    @Retryable(
            value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
            maxAttempts = 3, backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public int deleteAllEquipement(String structureId, String employerId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }

        // Régression de tous les mouvements de stock de la structure
        mouvementStockService.regressement(structureId, true);
        // Créer un mouvement de stock négatif pour chaque équipement avant de les supprimer
        List<Equipement> equipements = equipementRepository.findAllActiveByStructureId(structureId);

        for (Equipement equipement : equipements) {
            // Un produit géré par déclinaisons est déstocké côté déclinaison
            if (destockerDeclinaisons(equipement, employerId,
                    "Suppression de tous les équipements", true)) {
                continue;
            }

            // Null or zero stock produces no movement; only a positive remainder is withdrawn.
            if (equipement.getQteRestante() != null && equipement.getQteRestante() > 0) {
                MouvementStock mouvementStock = new MouvementStock();

                mouvementStock.setApiObjetId(equipement.getApiObjetId());
                mouvementStock.setStructureId(structureId);
                mouvementStock.setEquipementId(equipement.getId());
                mouvementStock.setEmployerId(employerId);
                mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);
                
                mouvementStock.setMouvementType(MouvementStockType.RETRAIT);
                mouvementStock.setQuantite(equipement.getQteRestante());
                
                // A missing equipment type defaults to PRODUIT on the movement.
                mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
                // Missing lot number and barcode are stored as empty strings rather than null.
                mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                mouvementStock.setReference(equipement.getCodeBar() != null ?  equipement.getCodeBar() : "");
                mouvementStock.setMotif("Suppression de tous les équipements");
                
                // Utiliser les méthodes auxiliaires pour les informations financières
                double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
                double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
                Double prixVente = getProduitPrise(equipement);
                
                mouvementStock.setPrixAchat(prixAchat);
                mouvementStock.setMargeProduit(margeProduit);
                mouvementStock.setPrixVente(prixVente);
                
                mouvementStock.setCreateAt(OffsetDateTime.now());
                mouvementStock.setUpdateAt(OffsetDateTime.now());
                
                mouvementStockService.createMouvementStock(mouvementStock);
            }
        }
        
        // Réinitialiser les champs qteRestante de tous les équipements à zéro
        equipementRepository.resetStockByStructureId(structureId);
        
        // The returned count comes from the repository delete, not from the number of movements
        // created.
        return equipementRepository.deleteAllEquipementsByStructureId(structureId, employerId);
    }


    @Override
    public List<Equipement> blockForOperation(List<String> equipementIds) {
        // An empty list is rejected rather than returning nothing. Despite the method name, this
        // only reads non-deleted rows, and any locking depends on the repository query.
        if (equipementIds == null || equipementIds.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants d'équipements est requise");
        }

        // Récupérer les équipements à verrouiller
        return equipementRepository.findAllByIdInAndDeleteAtIsNull(equipementIds);
    }

    @Override
    public Page<Equipement> findByListId(List<String> ids, int page, int size, String filter) {
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants est requise");
        }
        
        // Convertir la liste d'IDs en tableau
        String[] idsArray = ids.toArray(new String[0]);
        
        // Paginer sans tri
        Pageable pageable = PageRequest.of(page, size);
        
        // S'assurer que filter est null si vide
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        return equipementRepository.findByListIdWithFilter(idsArray, normalizedFilter, pageable);
    }

    @Override
    public Page<Equipement> findByListIdAndStructureId(List<String> ids, Pageable pageable, String filter, String structureId) {
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants est requise");
        }
        
        // Convertir la liste d'IDs en tableau
        String[] idsArray = ids.toArray(new String[0]);
        
        // S'assurer que filter est null si vide
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        
        return equipementRepository.findByListIdAndStructureIdWithFilter(idsArray, normalizedFilter, pageable, structureId);
    }

    /**
     * Régression avant une simple lecture (vente).
     * Un écart entre le stock et la somme des déclinaisons n'interrompt pas
     * la lecture : il est seulement journalisé. Toute autre erreur est relancée.
     */
    private void regressementPourLecture(String structureId, java.util.List<String> equipementIds) {
        try {
            mouvementStockService.regressement(structureId, equipementIds, false);
        } catch (RuntimeException e) {
            if (!EquipementDeclinaisonStockRules.estEcartInvariant(e)) {
                throw e;
            }
            log.warn("Lecture des produits poursuivie : {}",
                    "La somme des déclinaisons n'est pas égale au stock du produit.");
        }
    }

    // Code-barres : uniquement des chiffres, au moins 6
    private static final Pattern BARCODE_PATTERN = Pattern.compile("^[0-9]{6,}$");

    private boolean looksLikeBarcode(String value) {
        if (value == null) {
            return false;
        }
        return BARCODE_PATTERN.matcher(value).matches();
    }

    @Override
    public List<Equipement> findAllEquipementsVente(
            String structureId, 
            String userId,
            int page, 
            int size, 
            String sortBy, 
            String filter,
            String categoryId,
            String codeBar,
            Boolean isAscending
            ) {

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        // A null list from the resolver means the user has no department. An empty array is then
        // passed only to satisfy the query signature.
        boolean userHasNoDepartement = (effectiveDepartementIds == null);

        // Convertir la liste d'IDs en tableau
        String[] arrayDeptIds = userHasNoDepartement ? new String[0] : effectiveDepartementIds.toArray(new String[0]);

        // With no sortBy, sorting is by name ascending. With a sortBy, a null or false isAscending
        // means descending.
        Sort sort = Sort.by(Sort.Direction.ASC, "name");
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, sortBy);
        }
        // The Pageable built here is discarded; paging and sort are not applied, and the
        // repository call below passes fixed offsets and a limit of 30 instead.
        PageRequest.of(page, size, sort);

        // S'assurer que les paramètres sont null si vides
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        String normalizedCategoryId = (categoryId != null && !categoryId.trim().isEmpty()) ? categoryId.trim() : null;
        String normalizedCodeBar = (codeBar != null && !codeBar.trim().isEmpty()) ? codeBar.trim() : null;

        // If the filter looks like a barcode, first resolve it as an exact code bar.
        if (normalizedCodeBar == null && looksLikeBarcode(normalizedFilter)) {
            // Code-barres d'une DECLINAISON : retourner le produit parent.
            Equipement parDeclinaison = equipementDepuisCodeDeclinaison(structureId, normalizedFilter);
            if (parDeclinaison != null) {
                // The parent found through a declination is returned as is, without the regression
                // and hydration applied to the other paths.
                return List.of(parDeclinaison);
            }
            List<Equipement> codeBarScan = equipementRepository.findAllEquipementsVenteCodeBar(
                    structureId, userHasNoDepartement, arrayDeptIds, normalizedFilter, 30);
            if (!codeBarScan.isEmpty()) {
                List<String> idsCodeBar = codeBarScan.stream().map(Equipement::getId).toList();
                // The regression runs on the matched ids before reloading, so the returned stock
                // reflects all recorded movements; a declination-sum mismatch is only logged here.
                regressementPourLecture(structureId, idsCodeBar);
                codeBarScan = equipementRepository.findAllByIdsOrdered(idsCodeBar.toArray(new String[0]));
                hydrateProduitForfaits(codeBarScan);
                hydrateCustomPrise(codeBarScan);
                equipementDeclinaisonService.hydrate(codeBarScan);
                return codeBarScan;
            }
        }

        // Récupérer la page d'équipements avec les filtres appliqués
        List<Equipement> pageEquipement = equipementRepository.findAllEquipementsVente(
                structureId, 
                userHasNoDepartement, 
                arrayDeptIds, 
                normalizedFilter,
                normalizedCategoryId,
                normalizedCodeBar,
                0.15,
                4,
                30
                );

        List<String> ids = pageEquipement.stream().map(Equipement::getId).toList();
        // Régression du stock des équipements de la page, puis rechargement dans le même ordre.
        regressementPourLecture(structureId, ids);
        // Reloading by id keeps the order of the first query while picking up quantities rewritten
        // by the regression; without it the entities would still hold pre-regression stock.
        pageEquipement = equipementRepository.findAllByIdsOrdered(ids.toArray(new String[0]));

        hydrateProduitForfaits(pageEquipement);
        hydrateCustomPrise(pageEquipement);
        // Déclinaisons (taille/couleur) des produits
        equipementDeclinaisonService.hydrate(pageEquipement);
        
        return pageEquipement; 
    }

    @Override
    public List<Equipement> findAllEquipementsVenteCodeBar(String structureId, String userId , String codeBar) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        String[] arrayDeptIds = userHasNoDepartement ? new String[0] : effectiveDepartementIds.toArray(new String[0]);

        String normalizedCodeBar = (codeBar != null && !codeBar.trim().isEmpty()) ? codeBar.trim() : null;

        // Un code-barres peut designer une DECLINAISON :
        // si c'est le cas, on renvoie le produit parent.
        Equipement parDeclinaison = equipementDepuisCodeDeclinaison(structureId, normalizedCodeBar);
        if (parDeclinaison != null) {
            return List.of(parDeclinaison);
        }

        // Récupérer la liste d'équipements avec les filtres appliqués
        List<Equipement> pageEquipement = equipementRepository.findAllEquipementsVenteCodeBar(
                structureId, 
                userHasNoDepartement, 
                arrayDeptIds, 
                normalizedCodeBar,
                30
                );

        hydrateProduitForfaits(pageEquipement);
        hydrateCustomPrise(pageEquipement);
        equipementDeclinaisonService.hydrate(pageEquipement);
        
        return pageEquipement;
    }

    @Override
    public List<Equipement> findAllEquipementsRestoCodeBar(String structureId, String codeBar) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        String normalizedCodeBar = (codeBar != null && !codeBar.trim().isEmpty()) ? codeBar.trim() : null;
        if (normalizedCodeBar == null) {
            // A blank or null code returns an empty immutable list without querying.
            return java.util.List.of();
        }

        java.util.List<Equipement> equipements = equipementRepository.findAllEquipementsRestoCodeBar(
                structureId,
                normalizedCodeBar,
                30
                );

        hydrateCategoryAndFournisseurNames(equipements);
        hydrateCustomPrise(equipements);
        return equipements;
    }

    @Override
    public Optional<Equipement> findEquipementByStructureIdAndSourceId(String structureId, String sourceId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (sourceId == null || sourceId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant source est requis");
        }
        
        Optional<Equipement> equipementOpt = equipementRepository.findByStructureIdAndSourceId(structureId, sourceId);
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        return equipementOpt;
    }

    @Override
    public Page<Equipement> findAllEquipementsLiason(
            String structureId,
            String equipementId,
            int page, 
            int size, 
            String sortBy, 
            String filter,
            String categoryId,
            Boolean isAscending
            ) {

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        
        // Configurer le tri
        Sort sort = Sort.by(Sort.Direction.ASC, "name");
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, sortBy);
        }
        
        // Créer l'objet Pageable
        Pageable pageable = PageRequest.of(page, size, sort);
        
        // S'assurer que les paramètres sont null si vides
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        String normalizedCategoryId = (categoryId != null && !categoryId.trim().isEmpty()) ? categoryId.trim() : null;
        
        // Récupérer la page d'équipements avec les filtres appliqués
        Page<Equipement> pageEquipement = equipementRepository.findAllEquipementsLiason(
                structureId, 
                equipementId,
                normalizedFilter,
                pageable
                );
        
        return pageEquipement;
    }


    @Override
    public Equipement linkEquipements(String sourceEquipementId, String targetEquipementId, String targetStructureId) {
        if (sourceEquipementId == null || sourceEquipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement source est requis");
        }
        
        if (targetEquipementId == null || targetEquipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement cible est requis");
        }
        
        if (targetStructureId == null || targetStructureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure cible est requis");
        }

        // Récupérer les équipements source et cible
        Equipement sourceEquipement = equipementRepository.findByIdAndDeleteAtIsNull(sourceEquipementId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement source introuvable avec l'identifiant: " + sourceEquipementId));
        
        Equipement targetEquipement = equipementRepository.findByIdAndDeleteAtIsNull(targetEquipementId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement cible introuvable avec l'identifiant: " + targetEquipementId));

        // Vérifier que les équipements appartiennent à des structures différentes
        if (sourceEquipement.getStructureId() != null && sourceEquipement.getStructureId().equals(targetEquipement.getStructureId())) {
            throw new IllegalArgumentException("Les équipements doivent appartenir à des structures différentes");
        }

        // Vérifier que la structure cible est bien celle de l'équipement cible
        if (!targetEquipement.getStructureId().equals(targetStructureId)) {
            throw new IllegalArgumentException("L'équipement cible n'appartient pas à la structure cible spécifiée");
        }

        // Mettre à jour la sourceId de l'équipement cible avec l'identifiant de l'équipement source
        targetEquipement.setSourceId(sourceEquipementId);
        
        // Sauvegarder l'équipement cible modifié
        Equipement updatedEquipement = equipementRepository.save(targetEquipement);
        
        return updatedEquipement;
    }

    /**
     * Valide les données de l'équipement pour les opérations d'update
     */
    private void validateEquipementForUpdate(Equipement equipement) {
        // Null fields pass, so a partial update may leave them out; only blank names and negative
        // values are rejected.
        if (equipement.getName() != null && equipement.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du produit ne peut pas être vide");
        }
        
        if (equipement.getPrix() != null && equipement.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat ne peut pas être négatif");
        }
        
        
        if (equipement.getQteInitial() != null && equipement.getQteInitial() < 0) {
            throw new IllegalArgumentException("La quantité initiale ne peut pas être négative");
        }
        
        if (equipement.getQteAlertStock() != null && equipement.getQteAlertStock() < 0) {
            throw new IllegalArgumentException("La quantité d'alerte de stock ne peut pas être négative");
        }
        
    }

}
