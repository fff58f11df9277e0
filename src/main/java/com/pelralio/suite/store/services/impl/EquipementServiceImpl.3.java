package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.CocktailShotService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.HistoriquePrixService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.StructureService;
import jakarta.persistence.EntityNotFoundException;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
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
    @Lazy
    private MouvementStockService mouvementStockService;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    private ProduitForfaitsService produitForfaitsService;

    @Autowired
    private CocktailShotService cocktailShotService;

    @Autowired
    private HistoriquePrixService historiquePrixService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private PricingFormulaService pricingFormulaService;

    private Equipement updateCocktailFromComposition(Equipement cocktail,
                                                     List<Equipement> equipements,
                                                     String employerId) {
        validateEmployerIdForPriceHistory(employerId);

        // Soft-deleted cocktails are treated as missing.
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

        List<Equipement> lines = validateCocktailComposition(existing, equipements);

        // The cocktail is prepared and validated only after its purchase price has been recomputed
        // from the lines.
        prepareCocktail(existing);
        resolveCategoryAndUnitIds(existing);
        validateEquipement(existing);

        // The sale price is compared too, because a custom price can change it while purchase
        // price and margin stay the same.
        boolean priceChanged = !Objects.equals(ancienPrixAchat, existing.getPrix())
                || !Objects.equals(ancienMarge, existing.getMargeProduit())
                || Double.compare(ancienPrixVente, getProduitPrise(existing)) != 0;

        // The cocktail is saved before its composition is rebuilt, so the new lines refer to a
        // stored id.
        Equipement updated = equipementRepository.save(existing);

        // Recréation complète de la composition
        cocktailShotService.softDeleteByCocktailId(updated.getId());
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updated.getId());

        savePlatIngredients(updated, lines);

        if (priceChanged) {
            createPrixHistory(updated, employerId, ancienPrixAchat, ancienPrixVente);
        }

        // The returned cocktail is reloaded with its stored composition rather than the lines that
        // were sent.
        hydrateCocktailComposition(updated);
        return updated;
    }

    private List<Equipement> validateCocktailComposition(Equipement cocktail, List<Equipement> lines) {
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Le cocktail doit contenir au moins un équipement");
        }

        final double saleTolerance = 0.05;
        Set<String> seen = new HashSet<>();
        double totalCost = 0.0;
        double totalSale = 0.0;
        boolean explicitSale = false;

        for (Equipement line : lines) {
            if (line == null || line.getId() == null || line.getId().isBlank()) {
                throw new IllegalArgumentException("Chaque ligne du cocktail doit référencer un équipement (id requis)");
            }
            // Duplicate ids are rejected rather than merged, so each component appears once in the
            // saved composition.
            if (!seen.add(line.getId())) {
                throw new IllegalArgumentException("Un équipement ne peut apparaître qu'une fois dans le cocktail");
            }

            Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(line.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Équipement inconnu: " + line.getId()));

            EquipementType type = component.getEquipementType();
            if (type != EquipementType.BOISSON && type != EquipementType.PRODUIT) {
                throw new IllegalArgumentException(
                        "Un cocktail ne peut contenir que des boissons ou des produits (ligne: " + line.getId() + ")");
            }

            double quantity = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
            // The small slack lets a value like 0.000999999 from float arithmetic still count as
            // 0.001, and 999.000000001 as 999; a missing quantity becomes 0 and is rejected.
            if (quantity + 1e-9 < 0.001 || quantity > 999.000000001) {
                throw new IllegalArgumentException("La quantité d'une ligne de cocktail doit être comprise entre 0,001 et 999");
            }

            double unitCost = component.getPrix() != null ? component.getPrix() : 0.0;
            totalCost += unitCost * quantity;

            line.setQteSelectionne(quantity);
            line.setEquipementType(type);

            Double sentSale = line.getCostumPrix();
            if (sentSale == null) {
                line.setCostumPrix(getPrixVenteTtc(component));
            } else {
                if (sentSale < 0) {
                    throw new IllegalArgumentException("Le prix de vente d'une ligne de cocktail ne peut pas être négatif");
                }
                explicitSale = true;
                line.setCostumPrix(sentSale);
            }
            totalSale += line.getCostumPrix() * quantity;
        }

        // The header sale price is checked against the sum of lines only when at least one line
        // carries its own price; otherwise line prices come from each component and the header is
        // not compared. Example: lines 2 × 3.50 and 1 × 4.00 give 11.00, so a header of 11.04
        // passes and 11.06 fails.
        if (explicitSale) {
            double headerSale = cocktail.getCostumPrix() != null ? cocktail.getCostumPrix() : 0.0;
            if (Math.abs(totalSale - headerSale) > saleTolerance) {
                throw new IllegalArgumentException(
                        "Le prix de vente du cocktail ne correspond pas à la somme des lignes");
            }
        }

        // The cocktail's purchase price is always recomputed as the sum of component cost times
        // quantity, overriding whatever the caller sent; components without a price count as 0.
        cocktail.setPrix(totalCost);
        return lines;
    }

    private void hydrateCocktailComposition(Equipement cocktail) {
        if (cocktail == null || cocktail.getId() == null || cocktail.getId().isBlank()) {
            return;
        }
        cocktail.setEquipements(produitForfaitsService.getProduitForfaitsByForfaitId(cocktail.getId()));
        cocktail.setCocktailShots(cocktailShotService.findByCocktailId(cocktail.getId()));
    }

    private void syncTrackedStock(Equipement equipement, String employerId) {
        if (!tracksOwnStock(equipement) || employerId == null || employerId.isBlank()) {
            return;
        }

        double target = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0;
        List<MouvementStock> existing = mouvementStockService.getAllMouvementStocksByEquipementId(equipement.getId());
        boolean hasMovements = existing != null && !existing.isEmpty();

        // Premier mouvement = stock initial ; suivants = delta ajustement
        double delta = hasMovements ? target - sumMouvements(existing) : target;
        // A first movement is always written, even for a target of 0, so the product has a
        // creation entry; later calls with no real change write nothing.
        if (hasMovements && Math.abs(delta) <= 1e-9) {
            return; // Aucun changement de quantité
        }

        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(equipement.getApiObjetId());
        mouvementStock.setStructureId(equipement.getStructureId());
        mouvementStock.setEquipementId(equipement.getId());
        mouvementStock.setEmployerId(employerId);
        // A zero delta can only reach this line on the first movement, and it is then recorded as
        // an AJOUT.
        mouvementStock.setMouvementType(delta >= 0 ? MouvementStockType.AJOUT : MouvementStockType.RETRAIT);
        mouvementStock.setMouvementRaisonType(!hasMovements
                ? MouvementStockRaisonType.creationProduit
                : (delta > 0 ? MouvementStockRaisonType.restockage : MouvementStockRaisonType.destockage));
        mouvementStock.setQuantite(Math.abs(delta));
        mouvementStock.setEquipementType(equipement.getEquipementType());
        mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
        mouvementStock.setReference(equipement.getName() != null ? equipement.getName() : "");
        double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
        double marge = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(marge);
        mouvementStock.setPrixVente(getProduitPrise(equipement));
        mouvementStock.setMotif(!hasMovements ? "Création" : "Ajustement de quantité");
        mouvementStock.setCreateAt(OffsetDateTime.now());
        mouvementStock.setUpdateAt(OffsetDateTime.now());
        mouvementStockService.createMouvementStock(mouvementStock);

        // The stored quantity is forced to the target so it matches the sum of movements after
        // this one.
        equipement.setQteRestante(target);
    }

    private static boolean tracksOwnStock(Equipement equipement) {
        if (equipement == null || equipement.getEquipementType() == null) {
            return false;
        }
        // SANS_SUIVI turns off tracking for every type, including BOISSON; a PLAT with no mode set
        // is tracked as if DEFINI.
        if (equipement.getPlatQteMode() == PlatQteMode.SANS_SUIVI) {
            return false;
        }
        if (equipement.getEquipementType() == EquipementType.BOISSON) {
            return true;
        }
        return equipement.getEquipementType() == EquipementType.PLAT
                && (equipement.getPlatQteMode() == null || equipement.getPlatQteMode() == PlatQteMode.DEFINI);
    }

    private static double sumMouvements(List<MouvementStock> mouvements) {
        double sum = 0.0;
        if (mouvements == null) {
            return sum;
        }
        for (MouvementStock mouvement : mouvements) {
            // Soft-deleted movements do not count towards the current stock.
            if (mouvement.getDeleteAt() != null) {
                continue;
            }
            double quantite = mouvement.getQuantite() != null ? mouvement.getQuantite() : 0.0;
            // Only RETRAIT subtracts; every other movement type, including a null type, adds.
            if (mouvement.getMouvementType() == MouvementStockType.RETRAIT) {
                sum -= quantite;
            } else {
                sum += quantite;
            }
        }
        return sum;
    }

    private double getProduitPrise(Equipement equipement) {
        return getPrixVenteTtc(equipement);
    }

    @Override
    public double getPrixVenteTtc(Equipement equipement) {
        if (equipement == null) {
            return 0.0;
        }
        // A positive custom price always wins over the computed one; zero or negative falls back
        // to purchase price plus margin plus the structure's TVA.
        if (equipement.getCostumPrix() != null && equipement.getCostumPrix() > 0) {
            return equipement.getCostumPrix();
        }
        double prix = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
        double marge = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
        double tva = getStructureTvaPercent(equipement.getStructureId());
        return pricingFormulaService.computeSalePriceTtc(prix, marge, tva);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateEquipementPrix(String equipementId, Double prixAchat, Double prixVenteTtc, String employerId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis pour la mise a jour des prix");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employe est requis");
        }

        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(equipementId)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + equipementId));

        Double ancienPrixAchat = equipement.getPrix();
        Double ancienPrixVente = getProduitPrise(equipement);
        Double ancienMarge = equipement.getMargeProduit();

        // Null, zero or negative values leave the current price unchanged, so this method can
        // never clear a price.
        if (prixAchat != null && prixAchat > 0.0) {
            equipement.setPrix(prixAchat);
        }
        // Setting a sale price derives the margin from it, so the purchase price must be set first
        // for the margin to use the new value.
        if (prixVenteTtc != null && prixVenteTtc > 0.0) {
            equipement.setCostumPrix(prixVenteTtc);
            applyMarginFromSalePriceTtc(equipement);
        }

        Equipement updatedEquipement = equipementRepository.save(equipement);

        // Only purchase price and margin are compared; a sale price change that leaves both equal
        // writes no history entry.
        if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
            createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
        }

        return updatedEquipement;
    }

    /**
     * A missing structure id or unknown structure gives a TVA of 0, so the sale price then carries
     * no tax.
     */
    private double getStructureTvaPercent(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getTva)
                .orElse(0.0);
    }

    @Override
    public void applyMarginFromSalePriceTtc(Equipement equipement) {
        if (equipement == null) {
            return;
        }
        if (equipement.getCostumPrix() == null) {
            return;
        }
        double purchasePrice = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
        double salePriceTtc = equipement.getCostumPrix();
        double tva = getStructureTvaPercent(equipement.getStructureId());
        double margin = pricingFormulaService.computeMarginPercent(purchasePrice, salePriceTtc, tva);
        equipement.setMargeProduit(margin);
    }

    private boolean hasPriceChanged(Double ancienPrixAchat,
                                    Double ancienMarge,
                                    Double nouveauPrixAchat,
                                    Double nouvelleMarge) {
        return !Objects.equals(ancienPrixAchat, nouveauPrixAchat) || !Objects.equals(ancienMarge, nouvelleMarge);
    }

    /**
     * Previous prices are recorded as 0, marking the entry as a first snapshot.
     */
    private void createPrixHistorySnapshot(Equipement equipement, String employerId) {
        createPrixHistory(equipement, employerId, 0.0, 0.0);
    }

    private void createPrixHistory(Equipement equipement,
                                   String employerId,
                                   Double prixAchatPrecedent,
                                   Double prixVentePrecedent) {
        historiquePrixService.createHistoriquePrix(HistoriquePrix.builder()
                .structureId(equipement.getStructureId())
                .equipementId(equipement.getId())
                .employerId(employerId)
                .apiObjetId(equipement.getApiObjetId())
                .equipementName(equipement.getName())
                .prixAchat(equipement.getPrix())
                .prixVente(getProduitPrise(equipement))
                .prixAchatPrecedent(prixAchatPrecedent != null ? prixAchatPrecedent : 0.0)
                .prixVentePrecedent(prixVentePrecedent != null ? prixVentePrecedent : 0.0)
                .build());
    }

    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
               maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateEquipement(Equipement equipement, String employerId) {
        if (equipement == null || equipement.getId() == null || equipement.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis pour la mise à jour");
        }

        Equipement existingEquipement = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + equipement.getId()));

        // The old values are read before any field is copied, so the history records the state
        // from before this update.
        Double ancienPrixAchat = existingEquipement.getPrix();
        Double ancienPrixVente = getProduitPrise(existingEquipement);
        Double ancienMarge = existingEquipement.getMargeProduit();

        validateEquipementForUpdate(equipement);
        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }
        double tva = getStructureTvaPercent(equipement.getStructureId());
        // The margin is recomputed only when purchase or custom price differs from the stored
        // value; otherwise the stored margin is kept.
        if (!Objects.equals(existingEquipement.getPrix(), equipement.getPrix())
                || !Objects.equals(existingEquipement.getCostumPrix(), equipement.getCostumPrix())) {
            double nouvelleMarge = pricingFormulaService.computeMarginPercent(
                    equipement.getPrix(),
                    equipement.getCostumPrix(),
                    tva);
            existingEquipement.setMargeProduit(nouvelleMarge);
        }

        existingEquipement.setName(equipement.getName());
        existingEquipement.setTrockName(equipement.getTrockName());
        existingEquipement.setSubCategory(equipement.getSubCategory());
        existingEquipement.setCodeBar(equipement.getCodeBar());
        existingEquipement.setCodeNPIU(equipement.getCodeNPIU());
        existingEquipement.setNumeroDeLot(equipement.getNumeroDeLot());

        // Produit ventilé par déclinaisons : la quantité reçue est ignorée,
        // elle est gérée par les déclinaisons.
        boolean ventile = equipement.getDeclinaisons() != null
                && (!equipement.getDeclinaisons().isEmpty()
                || equipementDeclinaisonService.hasActive(existingEquipement.getId()));
        if (!ventile) {
            existingEquipement.setQteRestante(equipement.getQteRestante());
        }
        existingEquipement.setQteAlertStock(equipement.getQteAlertStock());
        existingEquipement.setDescription(equipement.getDescription());
        existingEquipement.setCodeProduit(equipement.getCodeProduit());
        existingEquipement.setCategory(equipement.getCategory());
        existingEquipement.setGaranty(equipement.getGaranty());
        existingEquipement.setUnite(equipement.getUnite());
        existingEquipement.setPrix(equipement.getPrix());
        existingEquipement.setPrixPromotion(equipement.getPrixPromotion());
        existingEquipement.setCostumPrix(equipement.getCostumPrix());
        existingEquipement.setRemisePrix(equipement.getRemisePrix());
        existingEquipement.setDebutPromotion(equipement.getDebutPromotion());
        existingEquipement.setFinPromotion(equipement.getFinPromotion());
        existingEquipement.setAvailableOnWeb(equipement.getAvailableOnWeb());
        existingEquipement.setNombreLivree(equipement.getNombreLivree());
        existingEquipement.setPriority(equipement.getPriority());
        existingEquipement.setUrlMedia(equipement.getUrlMedia());
        existingEquipement.setEquipementType(equipement.getEquipementType());
        existingEquipement.setServiceRangeType(equipement.getServiceRangeType());
        existingEquipement.setDepartementList(equipement.getDepartementList());
        existingEquipement.setAlertPeremption(equipement.getAlertPeremption());
        existingEquipement.setFourniseurId(equipement.getFourniseurId());
        existingEquipement.setCategoryId(equipement.getCategoryId());
        existingEquipement.setGarantyId(equipement.getGarantyId());
        existingEquipement.setUniteId(equipement.getUniteId());
        // Custom prices are always cleared on update.
        existingEquipement.setCustomPrises(null);

        // Uniquement si le payload fournit des caractéristiques (null = laisser en base).
        if (equipement.getCaracteristiqueList() != null) {
            resolveCaracteristiqueListNames(equipement);
            existingEquipement.setCaracteristiqueList(equipement.getCaracteristiqueList());
        }

        boolean priceChanged = hasPriceChanged(ancienPrixAchat, ancienMarge,
                existingEquipement.getPrix(), existingEquipement.getMargeProduit());

        // The barcode must be unique within the structure, with this product's own id excluded;
        // this check runs before saving so a clash leaves nothing written.
        equipementDeclinaisonService.assertCodeBarUnique(
                existingEquipement.getStructureId(), existingEquipement.getCodeBar(),
                existingEquipement.getId(), null);

        Equipement updatedEquipement = equipementRepository.save(existingEquipement);
        if (priceChanged) {
            createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
        }

        // Produit ventilé : mise à jour des déclinaisons actives, sinon génération.
        if (ventile) {
            // Existing active declinaisons are updated without touching their quantities; a
            // product with none gets them generated from the list sent.
            if (equipementDeclinaisonService.hasActive(updatedEquipement.getId())) {
                equipementDeclinaisonService.mettreAJourSansQuantite(
                        updatedEquipement, equipement.getDeclinaisons());
            } else {
                equipementDeclinaisonService.ventiler(
                        updatedEquipement, equipement.getDeclinaisons());
            }
            equipementDeclinaisonService.hydrate(updatedEquipement);
        }
        return updatedEquipement;
    }

}
