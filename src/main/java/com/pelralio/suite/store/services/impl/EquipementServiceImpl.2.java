package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.models.CreateCocktailRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.CocktailShotService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.ShotService;
import jakarta.persistence.EntityNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EquipementServiceImpl implements EquipementService {

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private ProduitForfaitsService produitForfaitsService;

    @Autowired
    private ShotService shotService;

    @Autowired
    private CocktailShotService cocktailShotService;

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateForfait(Equipement forfait, List<Equipement> equipements, String employerId) {
        if (forfait == null || forfait.getId() == null || forfait.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du forfait est requis pour la mise à jour");
        }

        Equipement existingForfait = equipementRepository.findByIdAndDeleteAtIsNull(forfait.getId())
                .orElseThrow(() -> new EntityNotFoundException("Forfait introuvable avec l'identifiant: " + forfait.getId()));

        // These three values must be read before the incoming fields overwrite the entity, because
        // they are the "before" side of the price history record written at the end.
        Double ancienPrixAchat = existingForfait.getPrix();
        Double ancienOrixVente = getProduitPrise(existingForfait);
        Double ancienMarge = existingForfait.getMargeProduit();

        if (existingForfait.getEquipementType() != EquipementType.FORFAITS) {
            throw new IllegalArgumentException("L'équipement avec l'identifiant " + forfait.getId() + " n'est pas un forfait");
        }

        if (forfait.getName() != null) {
            forfait.setName(forfait.getName().trim().toUpperCase());
        }

        forfait.setEquipementType(EquipementType.FORFAITS);
        existingForfait.setName(forfait.getName());
        existingForfait.setTrockName(forfait.getTrockName());
        existingForfait.setSubCategory(forfait.getSubCategory());
        existingForfait.setCodeBar(forfait.getCodeBar());
        existingForfait.setCodeNPIU(forfait.getCodeNPIU());
        existingForfait.setNumeroDeLot(forfait.getNumeroDeLot());
        existingForfait.setDescription(forfait.getDescription());
        existingForfait.setCategory(forfait.getCategory());

        existingForfait.setGaranty(forfait.getGaranty());
        existingForfait.setUnite(forfait.getUnite());
        existingForfait.setPrix(forfait.getPrix());
        existingForfait.setPrixPromotion(forfait.getPrixPromotion());
        existingForfait.setCostumPrix(forfait.getCostumPrix());
        existingForfait.setRemisePrix(forfait.getRemisePrix());
        existingForfait.setDebutPromotion(forfait.getDebutPromotion());
        existingForfait.setFinPromotion(forfait.getFinPromotion());

        existingForfait.setMargeProduit(forfait.getMargeProduit());
        existingForfait.setAvailableOnWeb(forfait.getAvailableOnWeb());
        existingForfait.setNombreLivree(forfait.getNombreLivree());
        existingForfait.setPriority(forfait.getPriority());
        existingForfait.setUrlMedia(forfait.getUrlMedia());
        existingForfait.setServiceRangeType(forfait.getServiceRangeType());
        existingForfait.setDepartementList(forfait.getDepartementList());
        existingForfait.setAlertPeremption(forfait.getAlertPeremption());
        existingForfait.setPerimeAt(forfait.getPerimeAt());

        // Custom prices are cleared on the managed entity before saving, so they are not persisted
        // with the forfait row; the caller's values are put back on the returned object only after
        // saving.
        existingForfait.setCustomPrises(null);
        existingForfait = enrichForfaitFromCompositionLines(existingForfait, equipements);
        // Price history compares the stored purchase price and margin captured before any field
        // was copied against the values left after enrichment from the composition lines, so a
        // price recomputed from the lines alone still counts as a change. The sale price is not
        // part of this test, unlike in the plat, boisson and cocktail updates.
        boolean priceChanged = !Objects.equals(ancienPrixAchat, existingForfait.getPrix())
                || !Objects.equals(ancienMarge, existingForfait.getMargeProduit());

        Equipement updatedForfait = equipementRepository.save(existingForfait);

        // Composition lines are replaced, not merged: every existing line for this forfait is
        // deleted and the list is rebuilt from the request. An empty list therefore leaves the
        // forfait with no composition.
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updatedForfait.getId());

        // A null list throws here, after the forfait has been saved and its lines deleted; the
        // transaction rolls back on any exception, so nothing of this call persists.
        if (!equipements.isEmpty()) {
            List<ProduitForfaits> produitForfaitsList = new ArrayList<>();

            for (Equipement equipement : equipements) {
                // Each component is reloaded so the stored line copies the catalogue's own name,
                // codes, price and type instead of client data. Only the quantity and custom price
                // come from the request. A missing or soft-deleted component aborts the whole
                // update.
                Equipement dbComp = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                        .orElseThrow(() -> new IllegalStateException("Équipement composition introuvable: " + equipement.getId()));
                ProduitForfaits produitForfaits = new ProduitForfaits();
                // The empty-string fallback is never reached in practice, since a null id would
                // already have failed the lookup above.
                produitForfaits.setEquipementId(equipement.getId() != null ? equipement.getId() : "");
                produitForfaits.setForfaitId(updatedForfait.getId());
                produitForfaits.setApiObjetId(updatedForfait.getApiObjetId());
                produitForfaits.setName(dbComp.getName() != null ? dbComp.getName() : "");
                produitForfaits.setCodeBar(dbComp.getCodeBar() != null ? dbComp.getCodeBar() : "");
                produitForfaits.setCodeNPIU(dbComp.getCodeNPIU() != null ? dbComp.getCodeNPIU() : "");
                produitForfaits.setDescription(dbComp.getDescription() != null ? dbComp.getDescription() : "");
                produitForfaits.setCategory(dbComp.getCategory() != null ? dbComp.getCategory() : "");
                produitForfaits.setUnite(dbComp.getUnite() != null ? dbComp.getUnite() : "");
                // Nulls are stored as empty strings, 0.0 or PRODUIT, so every composition line has
                // non-null values.
                produitForfaits.setPrix(dbComp.getPrix() != null ? dbComp.getPrix().doubleValue() : 0.0);
                produitForfaits.setCostumPrix(equipement.getCostumPrix() != null ? equipement.getCostumPrix().doubleValue() : 0.0);
                produitForfaits.setUrlMedia(dbComp.getUrlMedia() != null ? dbComp.getUrlMedia() : "");
                produitForfaits.setQteSelectionne(equipement.getQteSelectionne() != null ? equipement.getQteSelectionne().doubleValue() : 0.0);
                produitForfaits.setQteAlertStock(dbComp.getQteAlertStock() != null ? dbComp.getQteAlertStock().doubleValue() : 0.0);
                produitForfaits.setNombreLivree(dbComp.getNombreLivree() != null ? dbComp.getNombreLivree().doubleValue() : 0.0);
                produitForfaits.setEquipementType(dbComp.getEquipementType() != null ? dbComp.getEquipementType() : EquipementType.PRODUIT);
                produitForfaitsList.add(produitForfaits);
            }

            produitForfaitsService.createProduitForfaitsList(produitForfaitsList);
        }

        if (priceChanged) {
            createPrixHistory(updatedForfait, employerId, ancienPrixAchat, ancienOrixVente);
        }

        // This only changes the returned object. It runs after save, so the custom prices are not
        // written by this call unless the entity is flushed again inside the same transaction.
        updatedForfait.setCustomPrises(forfait.getCustomPrises());
        return updatedForfait;
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createPlat(Equipement plat, List<Equipement> ingredients, String employerId) {
        if (plat == null) {
            throw new IllegalArgumentException("Les informations du plat sont requises");
        }
        // The employer id is checked before anything is written, because a price history snapshot
        // is always recorded on creation.
        validateEmployerIdForPriceHistory(employerId);

        // A plat with no quantity mode defaults to DEFINI; the update methods instead keep the
        // stored mode when the request gives none.
        if (plat.getPlatQteMode() == null) {
            plat.setPlatQteMode(PlatQteMode.DEFINI);
        }

        preparePlat(plat, ingredients);
        resolveCategoryAndUnitIds(plat);
        validateEquipement(plat);

        // The entity is saved first so it has an id. The snapshot, the ingredient lines and the
        // stock sync all key on that id.
        Equipement createdPlat = equipementRepository.save(plat);
        createPrixHistorySnapshot(createdPlat, employerId);
        savePlatIngredients(createdPlat, ingredients);
        syncTrackedStock(createdPlat, employerId);

        return createdPlat;
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement updatePlat(Equipement plat, List<Equipement> ingredients, String employerId) {
        if (plat == null || plat.getId() == null || plat.getId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant du plat est requis pour la mise à jour");
        }
        validateEmployerIdForPriceHistory(employerId);

        Equipement existingPlat = equipementRepository.findByIdAndDeleteAtIsNull(plat.getId())
                .orElseThrow(() -> new EntityNotFoundException("Plat introuvable avec l'identifiant: " + plat.getId()));

        if (existingPlat.getEquipementType() != EquipementType.PLAT) {
            throw new IllegalArgumentException("L'équipement avec l'identifiant " + plat.getId() + " n'est pas un plat");
        }

        Double ancienPrixAchat = existingPlat.getPrix();
        // This is a primitive double, unlike the forfait path, so the comparison below uses
        // Double.compare and also catches changes in the sale price alone.
        double ancienPrixVente = getProduitPrise(existingPlat);
        Double ancienMarge = existingPlat.getMargeProduit();

        existingPlat.setName(plat.getName());
        if (plat.getPlatQteMode() != null) {
            existingPlat.setPlatQteMode(plat.getPlatQteMode());
        }
        existingPlat.setAllergieIds(plat.getAllergieIds());
        existingPlat.setPlatAccompagnementsJson(plat.getPlatAccompagnementsJson());
        existingPlat.setPlatAccompagnementsActif(plat.getPlatAccompagnementsActif());
        existingPlat.setPlatAccompagnementMin(plat.getPlatAccompagnementMin());
        existingPlat.setPlatAccompagnementMax(plat.getPlatAccompagnementMax());
        existingPlat.setPlatSupplementIds(plat.getPlatSupplementIds());
        existingPlat.setPlatSupplementsActif(plat.getPlatSupplementsActif());
        existingPlat.setPlatPreferencesActif(plat.getPlatPreferencesActif());
        existingPlat.setCategoryId(plat.getCategoryId());
        existingPlat.setCategory(plat.getCategory());
        existingPlat.setDepartementList(plat.getDepartementList());
        existingPlat.setDescription(plat.getDescription());
        existingPlat.setUrlMedia(plat.getUrlMedia());
        existingPlat.setCostumPrix(plat.getCostumPrix());
        existingPlat.setPrix(plat.getPrix());
        existingPlat.setMargeProduit(plat.getMargeProduit());
        existingPlat.setQteAlertStock(plat.getQteAlertStock());

        // Preparation and validation run on the merged entity, so derived fields are recomputed
        // from the stored state together with the new ingredients.
        preparePlat(existingPlat, ingredients);
        resolveCategoryAndUnitIds(existingPlat);
        validateEquipement(existingPlat);

        boolean priceChanged = !Objects.equals(ancienPrixAchat, existingPlat.getPrix())
                || !Objects.equals(ancienMarge, existingPlat.getMargeProduit())
                || Double.compare(ancienPrixVente, getProduitPrise(existingPlat)) != 0;

        Equipement updatedPlat = equipementRepository.save(existingPlat);
        // Plat ingredients are kept in the same composition table as forfait lines and are also
        // fully replaced on each update.
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updatedPlat.getId());
        savePlatIngredients(updatedPlat, ingredients);

        if (priceChanged) {
            createPrixHistory(updatedPlat, employerId, ancienPrixAchat, ancienPrixVente);
        }

        return updatedPlat;
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createBoisson(Equipement boisson, String employerId) {
        if (boisson == null) {
            throw new IllegalArgumentException("Les informations de la boisson sont requises");
        }
        validateEmployerIdForPriceHistory(employerId);

        prepareBoisson(boisson);
        // Stock quantity is required, and must not be negative, unless the drink is marked
        // SANS_SUIVI (untracked).
        if (boisson.getPlatQteMode() != PlatQteMode.SANS_SUIVI
                && (boisson.getQteRestante() == null || boisson.getQteRestante() < 0)) {
            throw new IllegalArgumentException("La quantité en stock est requise");
        }
        resolveCategoryAndUnitIds(boisson);
        validateEquipement(boisson);

        Equipement created = equipementRepository.save(boisson);
        // Shots are derived from the boisson's JSON after the first save, because they need the
        // generated id. The second save persists whatever the sync changed on the entity.
        shotService.syncShotsFromBoissonJson(created);
        created = equipementRepository.save(created);
        createPrixHistorySnapshot(created, employerId);
        syncTrackedStock(created, employerId);
        return created;
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateBoisson(Equipement boisson, String employerId) {
        if (boisson == null || boisson.getId() == null || boisson.getId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la boisson est requis pour la mise à jour");
        }
        validateEmployerIdForPriceHistory(employerId);

        Equipement existing = equipementRepository.findByIdAndDeleteAtIsNull(boisson.getId())
                .orElseThrow(() -> new EntityNotFoundException("Boisson introuvable avec l'identifiant: " + boisson.getId()));

        if (existing.getEquipementType() != EquipementType.BOISSON) {
            throw new IllegalArgumentException("L'équipement avec l'identifiant " + boisson.getId() + " n'est pas une boisson");
        }

        Double ancienPrixAchat = existing.getPrix();
        double ancienPrixVente = getProduitPrise(existing);
        Double ancienMarge = existing.getMargeProduit();

        existing.setName(boisson.getName());
        existing.setCodeBar(boisson.getCodeBar());
        if (boisson.getPlatQteMode() != null) {
            existing.setPlatQteMode(boisson.getPlatQteMode());
        }
        existing.setBoissonVolumeLitres(boisson.getBoissonVolumeLitres());
        existing.setBoissonShotsJson(boisson.getBoissonShotsJson());
        existing.setCategoryId(boisson.getCategoryId());
        existing.setCategory(boisson.getCategory());
        existing.setDepartementList(boisson.getDepartementList());
        existing.setDescription(boisson.getDescription());
        existing.setUrlMedia(boisson.getUrlMedia());
        existing.setCostumPrix(boisson.getCostumPrix());
        existing.setPrix(boisson.getPrix());
        existing.setMargeProduit(boisson.getMargeProduit());
        existing.setQteAlertStock(boisson.getQteAlertStock());
        prepareBoisson(existing);
        resolveCategoryAndUnitIds(existing);
        validateEquipement(existing);

        boolean priceChanged = !Objects.equals(ancienPrixAchat, existing.getPrix())
                || !Objects.equals(ancienMarge, existing.getMargeProduit())
                || Double.compare(ancienPrixVente, getProduitPrise(existing)) != 0;

        Equipement updated = equipementRepository.save(existing);
        shotService.syncShotsFromBoissonJson(updated);
        updated = equipementRepository.save(updated);

        if (priceChanged) {
            createPrixHistory(updated, employerId, ancienPrixAchat, ancienPrixVente);
        }
        return updated;
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createCocktail(Equipement cocktail, List<CreateCocktailRequest.CocktailShotLine> shots, List<Equipement> equipements, String employerId) {
        if (cocktail == null) {
            throw new IllegalArgumentException("Les informations du cocktail sont requises");
        }
        // A non-null equipement list, even an empty one, selects the composition-based path, and
        // the shot list is then ignored. Only a null list uses shots.
        if (equipements != null) {
            return createCocktailFromComposition(cocktail, equipements, employerId);
        }
        // On the shot path at least one shot is required on creation. On update an empty or null
        // shot list keeps the existing composition.
        validateEmployerIdForPriceHistory(employerId);
        if (shots == null || shots.isEmpty()) {
            throw new IllegalArgumentException("Le cocktail doit contenir au moins un shot");
        }

        prepareCocktail(cocktail);
        resolveCategoryAndUnitIds(cocktail);
        validateEquipement(cocktail);

        Equipement created = equipementRepository.save(cocktail);
        cocktailShotService.replaceCocktailComposition(created.getId(), created.getStructureId(), created.getApiObjetId(), shots);
        createPrixHistorySnapshot(created, employerId);
        // Shots are reloaded from the service so the returned cocktail reflects the rows actually
        // stored, not the request lines.
        created.setCocktailShots(cocktailShotService.findByCocktailId(created.getId()));
        return created;
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateCocktail(Equipement cocktail, List<CreateCocktailRequest.CocktailShotLine> shots, List<Equipement> equipements, String employerId) {
        if (cocktail == null || cocktail.getId() == null || cocktail.getId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant du cocktail est requis pour la mise à jour");
        }
        if (equipements != null) {
            return updateCocktailFromComposition(cocktail, equipements, employerId);
        }
        validateEmployerIdForPriceHistory(employerId);

        Equipement existing = equipementRepository.findByIdAndDeleteAtIsNull(cocktail.getId())
                .orElseThrow(() -> new EntityNotFoundException("Cocktail introuvable avec l'identifiant: " + cocktail.getId()));

        if (existing.getEquipementType() != EquipementType.COCKTAIL) {
            throw new IllegalArgumentException("L'équipement avec l'identifiant " + cocktail.getId() + " n'est pas un cocktail");
        }

        Double ancienPrixAchat = existing.getPrix();
        double ancienPrixVente = getProduitPrise(existing);
        Double ancienMarge = existing.getMargeProduit();

        existing.setName(cocktail.getName());
        existing.setCategoryId(cocktail.getCategoryId());
        existing.setCategory(cocktail.getCategory());
        existing.setDepartementList(cocktail.getDepartementList());
        existing.setDescription(cocktail.getDescription());
        existing.setUrlMedia(cocktail.getUrlMedia());
        existing.setCostumPrix(cocktail.getCostumPrix());
        existing.setPrix(cocktail.getPrix());
        existing.setMargeProduit(cocktail.getMargeProduit());
        prepareCocktail(existing);
        resolveCategoryAndUnitIds(existing);
        validateEquipement(existing);

        boolean priceChanged = !Objects.equals(ancienPrixAchat, existing.getPrix())
                || !Objects.equals(ancienMarge, existing.getMargeProduit())
                || Double.compare(ancienPrixVente, getProduitPrise(existing)) != 0;

        Equipement updated = equipementRepository.save(existing);
        // The composition is replaced only when shots are given. Price fields can still change
        // without touching the shots.
        if (shots != null && !shots.isEmpty()) {
            cocktailShotService.replaceCocktailComposition(updated.getId(), updated.getStructureId(), updated.getApiObjetId(), shots);
        }

        if (priceChanged) {
            createPrixHistory(updated, employerId, ancienPrixAchat, ancienPrixVente);
        }
        updated.setCocktailShots(cocktailShotService.findByCocktailId(updated.getId()));
        return updated;
    }

    private Equipement createCocktailFromComposition(Equipement cocktail, List<Equipement> equipements, String employerId) {
        validateEmployerIdForPriceHistory(employerId);
        // The composition is validated before anything is saved, so a bad line stops the call
        // without writing the cocktail.
        List<Equipement> lines = validateCocktailComposition(cocktail, equipements);

        prepareCocktail(cocktail);
        resolveCategoryAndUnitIds(cocktail);
        validateEquipement(cocktail);

        Equipement created = equipementRepository.save(cocktail);
        // Cocktail composition lines reuse the plat ingredient storage, and hydration then fills
        // the returned entity from what was saved.
        savePlatIngredients(created, lines);
        createPrixHistorySnapshot(created, employerId);
        hydrateCocktailComposition(created);
        return created;
    }

}
