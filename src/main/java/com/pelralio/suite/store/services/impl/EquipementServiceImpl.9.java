package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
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
     * Lazy injection gives this field a proxy, so the real service is only resolved on first use.
     */
    @Autowired
    @Lazy
    private MouvementStockService mouvementStockService;

    @Autowired
    private ProduitForfaitsService produitForfaitsService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Marks the item as a cocktail and checks its prices. The name is normalized to trimmed upper
     * case.
     */
    private void prepareCocktail(Equipement cocktail) {
        cocktail.setEquipementType(EquipementType.COCKTAIL);
        if (cocktail.getName() != null) {
            cocktail.setName(cocktail.getName().trim().toUpperCase());
        }
        if (cocktail.getSourceId() == null || cocktail.getSourceId().isBlank()) {
            // With neither a sourceId nor an id, sourceId becomes an empty string, never null.
            cocktail.setSourceId(cocktail.getId() != null ? cocktail.getId() : "");
        }
        if (cocktail.getCostumPrix() == null) {
            throw new IllegalArgumentException("Le prix de vente du cocktail (costumPrix) est requis");
        }
        if (cocktail.getCostumPrix() < 0) {
            throw new IllegalArgumentException("Le prix de vente du cocktail ne peut pas être négatif");
        }
        // A missing purchase price defaults to 0 for a cocktail, but prepareBoisson rejects it.
        if (cocktail.getPrix() == null) {
            cocktail.setPrix(0.0);
        }
        if (cocktail.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat du cocktail ne peut pas être négatif");
        }
        double cost = cocktail.getPrix();
        // Margin is a percentage of cost. For cost 2.0 and sale 3.0 it is (3 - 2) / 2 * 100 = 50.
        // When cost is 0 the margin is set to 0, which avoids dividing by zero.
        double margin = cost > 0 ? (cocktail.getCostumPrix() - cost) / cost * 100.0 : 0.0;
        cocktail.setMargeProduit(margin);
        // Cocktails are untracked, so both stock quantities are forced to 0 whatever the caller
        // sent.
        cocktail.setPlatQteMode(PlatQteMode.SANS_SUIVI);
        cocktail.setQteRestante(0.0);
        cocktail.setQteInitial(0.0);
    }

    /**
     * Marks the item as a bottled drink. It requires both prices and validates the optional shots
     * JSON against the bottle volume.
     */
    private void prepareBoisson(Equipement boisson) {
        boisson.setEquipementType(EquipementType.BOISSON);
        if (boisson.getName() != null) {
            boisson.setName(boisson.getName().trim().toUpperCase());
        }
        if (boisson.getSourceId() == null || boisson.getSourceId().isBlank()) {
            boisson.setSourceId(boisson.getId() != null ? boisson.getId() : "");
        }
        Double volume = boisson.getBoissonVolumeLitres();
        // A volume of zero or less is treated as missing rather than rejected.
        if (volume != null && volume <= 0) {
            volume = null;
            boisson.setBoissonVolumeLitres(null);
        }
        if (boisson.getCostumPrix() == null) {
            throw new IllegalArgumentException("Le prix de vente de la bouteille (costumPrix) est requis");
        }
        if (boisson.getCostumPrix() < 0) {
            throw new IllegalArgumentException("Le prix de vente de la bouteille ne peut pas être négatif");
        }
        if (boisson.getPrix() == null) {
            throw new IllegalArgumentException("Le prix d'achat de la bouteille est requis");
        }
        if (boisson.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat de la bouteille ne peut pas être négatif");
        }
        double cost = boisson.getPrix();
        double margin = cost > 0 ? (boisson.getCostumPrix() - cost) / cost * 100.0 : 0.0;
        boisson.setMargeProduit(margin);
        String shotsJson = boisson.getBoissonShotsJson();
        // A missing or blank shots value is stored as an empty array so the field is never null.
        if (shotsJson == null || shotsJson.isBlank()) {
            boisson.setBoissonShotsJson("[]");
            return;
        }
        try {
            JsonNode arr = objectMapper.readTree(shotsJson);
            if (!arr.isArray()) {
                throw new IllegalArgumentException("boissonShotsJson doit être un tableau JSON");
            }
            if (arr.isEmpty()) {
                boisson.setBoissonShotsJson("[]");
                return;
            }
            // Volume is only required once at least one shot exists. A volume of zero or less was
            // already cleared to null above, so it fails here too.
            if (volume == null) {
                throw new IllegalArgumentException("Le volume de la bouteille est requis lorsque des shots sont définis");
            }
            for (JsonNode shot : arr) {
                // "volumeLitres" is preferred and "volume" is the fallback. A shot with neither
                // field reads as 0 and is rejected just below.
                double shotVol = shot.path("volumeLitres").asDouble(shot.path("volume").asDouble(0));
                double shotPrix = shot.path("prix").asDouble(0);
                String libelle = shot.path("libelle").asText("").trim();
                if (libelle.isEmpty()) {
                    throw new IllegalArgumentException("Chaque shot doit avoir un libellé");
                }
                if (shotVol <= 0) {
                    throw new IllegalArgumentException("Le volume d'un shot doit être supérieur à 0 (" + libelle + ")");
                }
                // Each shot may use at most the whole bottle. A 0.7 L bottle accepts a 0.7 L shot
                // but rejects a 0.75 L one.
                if (shotVol > volume) {
                    throw new IllegalArgumentException("Le volume du shot ne peut pas dépasser celui de la bouteille (" + libelle + ")");
                }
                if (shotPrix < 0) {
                    throw new IllegalArgumentException("Le prix d'un shot ne peut pas être négatif (" + libelle + ")");
                }
            }
            // The parsed array is saved back, so the stored JSON is the form Jackson writes out,
            // not the raw input text.
            boisson.setBoissonShotsJson(arr.toString());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("boissonShotsJson invalide: " + e.getMessage());
        }
    }

    /**
     * Writes one composition row per ingredient. Name, codes, cost and stock fields come from the
     * stored item; only the sale price and selected quantity come from the request line. The rows
     * are passed in a single call after all lookups succeed, so one unknown ingredient means none
     * are passed.
     */
    private void savePlatIngredients(Equipement plat, List<Equipement> ingredients) {
        // Null or empty ingredient lists are a no-op and not an error, unlike the package check.
        if (ingredients == null || ingredients.isEmpty()) {
            return;
        }

        List<ProduitForfaits> rows = new ArrayList<>();
        // Duplicate ingredient ids are not merged; each produces its own row.
        for (Equipement line : ingredients) {
            Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(line.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Ingrédient inconnu: " + line.getId()));
            ProduitForfaits row = new ProduitForfaits();
            row.setEquipementId(component.getId());
            row.setForfaitId(plat.getId());
            row.setApiObjetId(plat.getApiObjetId());
            row.setStructureId(component.getStructureId());
            row.setName(component.getName() != null ? component.getName() : "");
            row.setCodeBar(component.getCodeBar() != null ? component.getCodeBar() : "");
            row.setCodeNPIU(component.getCodeNPIU() != null ? component.getCodeNPIU() : "");
            row.setDescription(component.getDescription() != null ? component.getDescription() : "");
            row.setCategory(component.getCategory() != null ? component.getCategory() : "");
            row.setUnite(component.getUnite() != null ? component.getUnite() : "");
            // Missing numbers default to 0.0 and missing strings to "", so the rows never carry
            // nulls for these fields.
            row.setPrix(component.getPrix() != null ? component.getPrix().doubleValue() : 0.0);
            row.setCostumPrix(line.getCostumPrix() != null ? line.getCostumPrix().doubleValue() : 0.0);
            row.setUrlMedia(component.getUrlMedia() != null ? component.getUrlMedia() : "");
            row.setQteSelectionne(line.getQteSelectionne() != null ? line.getQteSelectionne().doubleValue() : 0.0);
            row.setQteAlertStock(component.getQteAlertStock() != null ? component.getQteAlertStock().doubleValue() : 0.0);
            row.setNombreLivree(component.getNombreLivree() != null ? component.getNombreLivree().doubleValue() : 0.0);
            row.setEquipementType(component.getEquipementType());
            rows.add(row);
        }
        produitForfaitsService.createProduitForfaitsList(rows);
    }

    /**
     * Rebuilds a package's cost and sale price from its lines, ignoring any totals the caller
     * sent. Lines must reference live PRODUIT or SERVICE items, and each needs a quantity of at
     * least 1 and a unit sale price no lower than that item's stored purchase price.
     */
    private Equipement enrichForfaitFromCompositionLines(Equipement forfait, List<Equipement> compositionLines) {
        if (compositionLines == null || compositionLines.isEmpty()) {
            throw new IllegalArgumentException("Le forfait doit contenir au moins un équipement avec une quantité >= 1");
        }

        // The supplier is cleared because a package is built from several items.
        forfait.setFourniseurId(null);
        double totalCost = 0.0;
        double totalSale = 0.0;

        for (Equipement line : compositionLines) {
            String compId = line.getId();
            if (compId == null || compId.isEmpty()) {
                throw new IllegalArgumentException("Chaque ligne du forfait doit référencer un équipement (id requis)");
            }
            Equipement db = equipementRepository.findByIdAndDeleteAtIsNull(compId)
                    .orElseThrow(() -> new IllegalArgumentException("Équipement inconnu: " + compId));
            EquipementType t = db.getEquipementType();
            if (t != EquipementType.PRODUIT && t != EquipementType.SERVICE) {
                throw new IllegalArgumentException(
                        "Le forfait ne peut contenir que des produits ou services (ligne: " + compId + ")");
            }
            // A missing quantity counts as 0 and so fails the >= 1 check.
            double qte = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
            if (qte < 1) {
                throw new IllegalArgumentException("Chaque équipement du forfait doit avoir une quantité >= 1");
            }
            if (line.getCostumPrix() == null) {
                throw new IllegalArgumentException("Chaque ligne du forfait doit avoir un prix de vente unitaire (costumPrix)");
            }
            if (line.getCostumPrix() < 0) {
                throw new IllegalArgumentException("Le prix de vente unitaire d'une ligne forfait ne peut pas être négatif");
            }
            double unitCost = db.getPrix() != null ? db.getPrix().doubleValue() : 0.0;
            if (line.getCostumPrix() < unitCost) {
                throw new IllegalArgumentException("Le prix de vente TTC d'une ligne ne peut pas être inférieur au prix d'achat");
            }
            // Totals are weighted by quantity. Lines of 2 × (cost 5, sale 8) and 1 × (cost 10,
            // sale 12) give cost 20, sale 28 and margin (28 - 20) / 20 * 100 = 40.
            totalCost += unitCost * qte;
            totalSale += line.getCostumPrix() * qte;
        }

        // Each line already has sale >= cost, so this check only matters through floating-point
        // rounding.
        if (totalSale < totalCost) {
            throw new IllegalArgumentException("Le prix de vente total du forfait ne peut pas être inférieur au prix de revient total");
        }

        forfait.setPrix(totalCost);
        forfait.setCostumPrix(totalSale);
        if (totalCost > 0) {
            forfait.setMargeProduit(((totalSale - totalCost) / totalCost) * 100.0);
        } else {
            forfait.setMargeProduit(0.0);
        }

        return forfait;
    }

    /**
     * Checks the fields every item needs. Stock quantities may be null, but they must not be
     * negative when given.
     */
    private void validateEquipement(Equipement equipement) {
        if (equipement.getApiObjetId() == null || equipement.getApiObjetId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'objet API est requis");
        }
        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("La structure est requise");
        }
        if (equipement.getName() == null || equipement.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du produit est requis");
        }
        if (equipement.getPrix() == null) {
            throw new IllegalArgumentException("Le prix d'achat est requis");
        }
        if (equipement.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat ne peut pas être négatif");
        }
        // The margin must be set before this runs. It is not computed here.
        if (equipement.getMargeProduit() == null) {
            throw new IllegalArgumentException("La marge du produit est requise");
        }
        if (equipement.getMargeProduit() < 0) {
            log.info("validateEquipement {} ", equipement);
            throw new IllegalArgumentException("La marge du produit ne peut pas être négative");
        }

        if (equipement.getQteRestante() != null && equipement.getQteRestante() < 0) {
            throw new IllegalArgumentException("La quantité restante ne peut pas être négative");
        }
        if (equipement.getQteInitial() != null && equipement.getQteInitial() < 0) {
            throw new IllegalArgumentException("La quantité initiale ne peut pas être négative");
        }
        if (equipement.getQteAlertStock() != null && equipement.getQteAlertStock() < 0) {
            throw new IllegalArgumentException("La quantité d'alerte de stock ne peut pas être négative");
        }
    }

    @Override
    public void regressementDeStock(String structureId, boolean forceFull) {
        // Unlike resetStock, no employer is needed and forceFull is passed as given.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        mouvementStockService.regressement(structureId, forceFull);
    }

    /**
     * Only lock-timeout and deadlock failures are retried: up to 3 attempts in total, 200 ms
     * apart. Each attempt reruns the whole method in a new transaction, so the steps must give the
     * same result when repeated after a rollback.
     */
    @Override
    @Retryable(
            value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
            maxAttempts = 3,
            backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public void resetStock(String structureId, String employerId) {

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }
        // regressement runs with forceFull set to true before any stock is read, so the loop below
        // works on the quantities left after it. Swapping these two steps changes which quantities
        // get written off.
        mouvementStockService.regressement(structureId, true);
        List<Equipement> equipements = equipementRepository.findAllActiveByStructureId(structureId);

        for (Equipement equipement : equipements) {
            // When destockerDeclinaisons returns true for an item, no movement is written for it
            // here, so the same stock is not withdrawn twice.
            if (destockerDeclinaisons(equipement, employerId, "Remise à zéro du stock", false)) {
                continue;
            }
            // Zero and null stock are skipped, so only items with a nonzero remaining quantity get
            // a movement; a negative balance is recorded with its negative quantity as-is.
            if ((equipement.getQteRestante() != null && equipement.getQteRestante() > 0) ||
                    (equipement.getQteRestante() != null && equipement.getQteRestante() < 0)) {
                MouvementStock mouvementStock = new MouvementStock();
                mouvementStock.setApiObjetId(equipement.getApiObjetId());
                mouvementStock.setStructureId(structureId);
                mouvementStock.setEquipementId(equipement.getId());
                mouvementStock.setEmployerId(employerId);
                mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);
                mouvementStock.setMouvementType(MouvementStockType.RETRAIT);
                mouvementStock.setQuantite(equipement.getQteRestante());
                mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
                mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                mouvementStock.setReference(equipement.getCodeBar() != null ? equipement.getCodeBar() : "");
                mouvementStock.setMotif("Remise à zéro du stock");
                double prixAchat = equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0;
                double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit().doubleValue() : 0.0;
                Double prixVente = getProduitPrise(equipement);
                mouvementStock.setPrixAchat(prixAchat);
                mouvementStock.setMargeProduit(margeProduit);
                mouvementStock.setPrixVente(prixVente);
                mouvementStock.setCreateAt(OffsetDateTime.now());
                mouvementStock.setUpdateAt(OffsetDateTime.now());
                mouvementStockService.createMouvementStock(mouvementStock);
            }
        }
        // The bulk reset comes last because each movement above copies the item's quantity before
        // this clears it. Any exception before this point rolls back every movement and the
        // regressement, since rollbackFor covers checked exceptions too.
        equipementRepository.resetStockByStructureId(structureId);
    }

    @Transactional
    @Override
    public void resetStockByEquipementIds(String structureId, String employerId, List<String> equipementIds) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }

        if (equipementIds == null || equipementIds.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants d'équipements est requise");
        }

        // regressement runs before the lookup, so a list that matches no items still fails only
        // after it, and the default transaction rollback applies only to unchecked exceptions.
        mouvementStockService.regressement(structureId, true);
        List<Equipement> equipements = equipementRepository.findAllByIdInAndStructureId(equipementIds, structureId);

        // Ids that are missing or belong to another structure are dropped silently. Only an empty
        // result is rejected.
        if (equipements.isEmpty()) {
            throw new IllegalArgumentException("Aucun équipement trouvé pour les identifiants fournis dans la structure spécifiée");
        }

        for (Equipement equipement : equipements) {
            if (destockerDeclinaisons(equipement, employerId, "Remise à zéro du stock", false)) {
                continue;
            }

            if ((equipement.getQteRestante() != null && equipement.getQteRestante() > 0) ||
                    (equipement.getQteRestante() != null && equipement.getQteRestante() < 0)) {
                MouvementStock mouvementStock = new MouvementStock();
                mouvementStock.setApiObjetId(equipement.getApiObjetId());
                mouvementStock.setStructureId(structureId);
                mouvementStock.setEquipementId(equipement.getId());
                mouvementStock.setEmployerId(employerId);
                mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);
                mouvementStock.setMouvementType(MouvementStockType.RETRAIT);
                mouvementStock.setQuantite(equipement.getQteRestante());
                mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
                mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                mouvementStock.setReference(equipement.getCodeBar() != null ? equipement.getCodeBar() : "");
                mouvementStock.setMotif("Remise à zéro du stock");

                double prixAchat = equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0;
                double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit().doubleValue() : 0.0;
                Double prixVente = getProduitPrise(equipement);

                mouvementStock.setPrixAchat(prixAchat);
                mouvementStock.setMargeProduit(margeProduit);
                mouvementStock.setPrixVente(prixVente);
                mouvementStock.setCreateAt(OffsetDateTime.now());
                mouvementStock.setUpdateAt(OffsetDateTime.now());
                mouvementStockService.createMouvementStock(mouvementStock);
            }
        }

        // The reset receives the ids as given, not only the ones found, and is scoped by
        // structureId, so ids from another structure are not cleared.
        equipementRepository.resetStockByEquipementIds(equipementIds, structureId);
    }

    /**
     * Same retry rule as resetStock: 3 attempts, 200 ms apart, and only on lock or deadlock
     * errors.
     */
    @Retryable(
            value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
            maxAttempts = 3,
            backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    @Override
    public int cleanDuplicateEquipements(String structureId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return equipementRepository.cleanDuplicateEquipementsByStructureId(structureId);

    }
}
