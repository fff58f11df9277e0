package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.services.CocktailShotService;
import com.pelralio.suite.store.services.CustomPriseService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.HistoriquePrixService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.ShotService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

    @Autowired
    @Lazy
    private MouvementStockService mouvementStockService;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    private ProduitForfaitsService produitForfaitsService;

    @Autowired
    private ShotService shotService;

    @Autowired
    private CocktailShotService cocktailShotService;

    @Autowired
    private HistoriquePrixService historiquePrixService;

    @Autowired
    CustomPriseService customPriseService;

    @Autowired
    DepartementStructureidRepository departementStructureidRepository;

    @Autowired
    private CategoryRepository categoryRepository;

    @Autowired
    private FourniseurRepository fourniseurRepository;

    @Autowired
    private StructureService structureService;

    @Autowired
    private PricingFormulaService pricingFormulaService;

    @Autowired
    private ObjectMapper objectMapper;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Validation runs before the name is trimmed and uppercased, so it sees the raw input. Callers
     * that need a margin or resolved ids must set them before calling this.
     */
    @Override
    public Equipement createEquipement(Equipement equipement) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }

        validateEquipement(equipement);

        // Normaliser le nom du produit en majuscules
        if (equipement.getName() != null) {
            // Names are stored trimmed and uppercase. findByName still matches case-insensitively,
            // so lookups with any casing find them.
            equipement.setName(equipement.getName().trim().toUpperCase());
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            // When no sourceId is given, it defaults to the entity's own id. For a new entity with
            // no id yet, it becomes an empty string rather than null.
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }

        equipement.setCreateAt(OffsetDateTime.now());
        equipement.setUpdateAt(OffsetDateTime.now());

        resolveCaracteristiqueListNames(equipement);
        // Barcode uniqueness is checked within the structure before saving. The entity's own id is
        // passed, and no declinaison id, so the check applies at product level.
        equipementDeclinaisonService.assertCodeBarUnique(equipement.getStructureId(), equipement.getCodeBar(), equipement.getId(), null);

        Equipement createdEquipement = equipementRepository.save(equipement);

        return createdEquipement;
    }

    @Override
    public Optional<Equipement> findByName(String name, String structureId) {
        // The structure id comes first to match the repository signature, which is the reverse of
        // this method's parameter order.
        return equipementRepository.findByStructureIdAndNameIgnoreCase(structureId, name);
    }

    /**
     * On a lock failure or deadlock, the whole call is retried, up to 3 attempts in total, 200 ms
     * apart. Each attempt works on the same argument object, so normalisations already applied to
     * it are applied again; they give the same result when repeated.
     */
    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createEquipementWithMouvementStock(Equipement equipement, String employerId) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }

        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer le mouvement de stock");
        }

        // Lot rules apply only to items with an expiry date. A given lot is trimmed. A blank lot
        // with positive quantity gets a date-based lot. A blank lot with zero or missing quantity
        // is forced to "".
        if (equipement.getPerimeAt() != null) {
            String lotRecu = equipement.getNumeroDeLot();
            boolean lotVide = lotRecu == null || lotRecu.trim().isEmpty();
            double quantite = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0;
            if (!lotVide) {
                equipement.setNumeroDeLot(lotRecu.trim());
            } else if (quantite > 0) {
                equipement.setNumeroDeLot(resolveLotNumber(lotRecu, equipement.getPerimeAt()));
            } else {
                // Quantité nulle : pas de lot auto-généré
                equipement.setNumeroDeLot("");
            }
        }


        // Category and unit ids are resolved before the margin and the save, so the stored product
        // and the movement built from it carry them.
        resolveCategoryAndUnitIds(equipement);

        applyMarginFromSalePriceTtc(equipement);
        // This must run before the save so that a product given only per-declinaison quantities is
        // stored with its total. The movement quantity read below is taken from that total.
        completerQuantiteGlobaleDeclinaisons(equipement);
        Equipement createdEquipement = createEquipement(equipement);
        createPrixHistorySnapshot(createdEquipement, employerId);

        // Throwing here rolls back the save and the price snapshot, because the method is
        // transactional.
        if (createdEquipement.getId() == null || createdEquipement.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du produit. Veuillez réessayer.");
        }

        // Créer le mouvement de stock uniquement pour les produits (pas les services)
        if (ServiceSansMouvementStock.estService(createdEquipement.getEquipementType())) {
            return createdEquipement;
        }

        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(createdEquipement.getApiObjetId());
        mouvementStock.setStructureId(createdEquipement.getStructureId());
        mouvementStock.setEquipementId(createdEquipement.getId());
        mouvementStock.setEmployerId(employerId);
        mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        mouvementStock.setMouvementType(MouvementStockType.AJOUT);
        // Missing quantity, type, lot, barcode or prices are written as 0, PRODUIT or "", so the
        // movement never holds nulls for these fields.
        mouvementStock.setQuantite(createdEquipement.getQteRestante() != null ? createdEquipement.getQteRestante() : 0);
        mouvementStock.setEquipementType(createdEquipement.getEquipementType() != null ? createdEquipement.getEquipementType() : EquipementType.PRODUIT);
        mouvementStock.setNumeroDeLot(createdEquipement.getNumeroDeLot() != null ? createdEquipement.getNumeroDeLot() : "");
        mouvementStock.setReference(createdEquipement.getCodeBar() != null ? createdEquipement.getCodeBar() : "");
        Double prixAchat = createdEquipement.getPrix() != null ? createdEquipement.getPrix().doubleValue() : 0.0;
        Double margeProduit = createdEquipement.getMargeProduit() != null ? createdEquipement.getMargeProduit().doubleValue() : 0.0;
        Double prixVente = getProduitPrise(createdEquipement);
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setMotif("");
        mouvementStock.setCreateAt(OffsetDateTime.now());
        mouvementStock.setUpdateAt(OffsetDateTime.now());

        MouvementStock savedMovement = mouvementStockService.createMouvementStock(mouvementStock);
        mouvementStockService.createHistoriqueApprovisionnementCreationProduit(savedMovement, createdEquipement);
        // The split across declinaisons happens after the AJOUT movement exists, and only when
        // declinaisons were supplied.
        if (createdEquipement.getDeclinaisons() != null && !createdEquipement.getDeclinaisons().isEmpty()) {
            equipementDeclinaisonService.ventiler(createdEquipement, createdEquipement.getDeclinaisons());
        }

        return createdEquipement;
    }

    /**
     * Same retry and rollback behaviour as createEquipementWithMouvementStock. This variant
     * bypasses createEquipement, so validateEquipement and resolveCategoryAndUnitIds are not
     * called, and createAt and updateAt are not set here.
     */
    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement insertProduit(Equipement equipement, String employerId) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }

        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer le mouvement de stock");
        }

        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }

        // A missing type defaults to PRODUIT, so a product with no type still gets a stock
        // movement below.
        if (equipement.getEquipementType() == null) {
            equipement.setEquipementType(EquipementType.PRODUIT);
        }

        // Unlike createEquipementWithMouvementStock, a non-blank lot is kept untrimmed. A blank
        // lot with zero quantity is left as received instead of being set to "".
        if (equipement.getPerimeAt() != null) {
            String lotRecu = equipement.getNumeroDeLot();
            boolean lotVide = lotRecu == null || lotRecu.trim().isEmpty();
            double quantite = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0;
            if (lotVide && quantite > 0) {
                equipement.setNumeroDeLot(resolveLotNumber(lotRecu, equipement.getPerimeAt()));
            }
        }
        applyMarginFromSalePriceTtc(equipement);
        resolveCaracteristiqueListNames(equipement);
        completerQuantiteGlobaleDeclinaisons(equipement);
        equipementDeclinaisonService.assertCodeBarUnique(equipement.getStructureId(), equipement.getCodeBar(), equipement.getId(), null);

        Equipement createdEquipement = equipementRepository.save(equipement);

        createPrixHistorySnapshot(createdEquipement, employerId);

        if (createdEquipement.getId() == null || createdEquipement.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du produit. Veuillez réessayer.");
        }

        // Créer le mouvement de stock uniquement pour les produits (pas les services)
        if (ServiceSansMouvementStock.estService(createdEquipement.getEquipementType())) {
            return createdEquipement;
        }

        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(createdEquipement.getApiObjetId());
        mouvementStock.setStructureId(createdEquipement.getStructureId());
        mouvementStock.setEquipementId(createdEquipement.getId());
        mouvementStock.setEmployerId(employerId);
        mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        mouvementStock.setMouvementType(MouvementStockType.AJOUT);
        mouvementStock.setQuantite(createdEquipement.getQteRestante() != null ? createdEquipement.getQteRestante() : 0);
        mouvementStock.setEquipementType(createdEquipement.getEquipementType() != null ? createdEquipement.getEquipementType() : EquipementType.PRODUIT);
        mouvementStock.setNumeroDeLot(createdEquipement.getNumeroDeLot() != null ? createdEquipement.getNumeroDeLot() : "");
        mouvementStock.setReference(createdEquipement.getCodeBar() != null ? createdEquipement.getCodeBar() : "");
        Double prixAchat = createdEquipement.getPrix() != null ? createdEquipement.getPrix().doubleValue() : 0.0;
        Double margeProduit = createdEquipement.getMargeProduit() != null ? createdEquipement.getMargeProduit().doubleValue() : 0.0;
        Double prixVente = getProduitPrise(createdEquipement);
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setMotif("");
        mouvementStock.setCreateAt(OffsetDateTime.now());
        mouvementStock.setUpdateAt(OffsetDateTime.now());

        MouvementStock savedMovement = mouvementStockService.createMouvementStock(mouvementStock);
        mouvementStockService.createHistoriqueApprovisionnementCreationProduit(savedMovement, createdEquipement);
        if (createdEquipement.getDeclinaisons() != null && !createdEquipement.getDeclinaisons().isEmpty()) {
            equipementDeclinaisonService.ventiler(createdEquipement, createdEquipement.getDeclinaisons());
        }

        return createdEquipement;
    }

    /**
     * Quantité globale = somme des déclinaisons, lorsque la quantité n'est pas renseignée.
     */
    private void completerQuantiteGlobaleDeclinaisons(Equipement equipement) {
        if (equipement == null || equipement.getDeclinaisons() == null || equipement.getDeclinaisons().isEmpty()) {
            return;
        }
        if (equipement.getQteRestante() != null) {
            return;
        }
        double somme = 0;
        for (EquipementDeclinaison declinaison : equipement.getDeclinaisons()) {
            if (declinaison != null && declinaison.getQteRestante() != null) {
                somme += declinaison.getQteRestante();
            }
        }
        equipement.setQteRestante(somme);
        // The initial quantity is set to the same total, so both start equal.
        equipement.setQteInitial(somme);
    }

    /**
     * Crée un mouvement de retrait (destockage) pour chaque ligne de déclinaison active.
     *
     * @param seulementPositives transmis au calcul des lignes de destockage.
     * @return true si l'équipement a des déclinaisons actives.
     */
    private boolean destockerDeclinaisons(Equipement equipement, String employerId, String motif, boolean seulementPositives) {
        // Returns false without creating anything when the equipement is null or has no active
        // declinaison. Callers can use this to fall back to product-level handling.
        if (equipement == null || !equipementDeclinaisonService.hasActive(equipement.getId())) {
            return false;
        }
        // One RETRAIT movement is created per line, each tagged with its declinaison id. Lot,
        // barcode and prices come from the parent equipement, not from the declinaison.
        for (EquipementDeclinaisonStockRules.DestockageLigne ligne
                : equipementDeclinaisonService.lignesDestockage(equipement.getId(), seulementPositives)) {
            MouvementStock mouvementStock = new MouvementStock();
            mouvementStock.setApiObjetId(equipement.getApiObjetId());
            mouvementStock.setStructureId(equipement.getStructureId());
            mouvementStock.setEquipementId(equipement.getId());
            mouvementStock.setDeclinaisonId(ligne.declinaisonId());
            mouvementStock.setEmployerId(employerId);
            mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);
            mouvementStock.setMouvementType(MouvementStockType.RETRAIT);
            mouvementStock.setQuantite(ligne.quantite());
            mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
            mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
            mouvementStock.setReference(equipement.getCodeBar() != null ? equipement.getCodeBar() : "");
            mouvementStock.setMotif(motif);
            double prixAchat = equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0;
            double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit().doubleValue() : 0.0;
            mouvementStock.setPrixAchat(prixAchat);
            mouvementStock.setMargeProduit(margeProduit);
            mouvementStock.setPrixVente(getProduitPrise(equipement));
            mouvementStock.setCreateAt(OffsetDateTime.now());
            mouvementStock.setUpdateAt(OffsetDateTime.now());
            mouvementStockService.createMouvementStock(mouvementStock);
        }
        return true;
    }

    /**
     * Returns null when the barcode matches no unique declinaison, when the parent is deleted or
     * belongs to another structure, or when the parent is a PLAT or a BOISSON. structureId must be
     * non-null, because equals is called on it.
     */
    private Equipement equipementDepuisCodeDeclinaison(String structureId, String codeBar) {
        var declinaison = equipementDeclinaisonService.findUniqueByCodeBar(structureId, codeBar);
        if (declinaison == null) {
            return null;
        }
        Equipement parent = equipementRepository.findByIdAndDeleteAtIsNull(declinaison.getEquipementId()).orElse(null);
        if (parent == null || !structureId.equals(parent.getStructureId())) {
            return null;
        }
        if (parent.getEquipementType() == EquipementType.PLAT || parent.getEquipementType() == EquipementType.BOISSON) {
            return null;
        }
        // The declinaison id and label are set on the returned parent, so callers receive the
        // product already pointed at the scanned declinaison.
        parent.setDeclinaisonId(declinaison.getId());
        parent.setDeclinaisonLibelle(declinaison.getLibelle());
        equipementDeclinaisonService.hydrate(parent);
        return parent;
    }

    /**
     * A non-blank existing lot always wins, trimmed. With no expiry date, a null lot becomes "".
     * Otherwise the lot is built from the expiry date in its own offset.
     */
    private static String resolveLotNumber(String existingLot, OffsetDateTime perimeAt) {
        if (existingLot != null && !existingLot.trim().isEmpty()) {
            return existingLot.trim();
        }
        if (perimeAt == null) {
            return existingLot != null ? existingLot.trim() : "";
        }
        return "LOT-" + perimeAt.format(DateTimeFormatter.ofPattern("yyMMdd")); // Exemple : LOT-260416
    }

    @Override
    @Transactional
    public Equipement createService(Equipement equipement, String employerId) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du service sont requises");
        }
        // The type is forced to SERVICE whatever the caller sent.
        equipement.setEquipementType(EquipementType.SERVICE);

        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }
        // The margin is derived before validation, so validateEquipement sees the computed margin.
        applyMarginFromSalePriceTtc(equipement);
        validateEquipement(equipement);
        resolveCategoryAndUnitIds(equipement);

        Equipement createdService = equipementRepository.save(equipement);
        createPrixHistorySnapshot(createdService, employerId);

        return createdService;
    }

    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createForfait(Equipement forfait, List<Equipement> equipements, String employerId) {
        if (forfait == null) {
            throw new IllegalArgumentException("Les informations du forfait sont requises");
        }

        if (employerId == null || employerId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis pour l'historique des prix");
        }
        // Forfait : pas de mouvement de stock direct ; les lignes de composition sont enregistrées dans ProduitForfaits.
        forfait.setEquipementType(EquipementType.FORFAITS);

        if (forfait.getName() != null) {
            forfait.setName(forfait.getName().trim().toUpperCase());
        }
        if (forfait.getSourceId() == null || forfait.getSourceId().isEmpty()) {
            forfait.setSourceId(forfait.getId() != null ? forfait.getId() : "");
        }

        // The forfait is enriched from its composition before validation, so validation sees the
        // derived values.
        forfait = enrichForfaitFromCompositionLines(forfait, equipements);
        validateEquipement(forfait);
        Equipement createdForfait = equipementRepository.save(forfait);
        createPrixHistorySnapshot(createdForfait, employerId);
        if (createdForfait.getId() == null || createdForfait.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du forfait. Veuillez réessayer.");
        }

        // An empty or null composition still saves the forfait, with no ProduitForfaits lines.
        if (equipements == null || equipements.isEmpty()) {
            return createdForfait;
        }
        List<ProduitForfaits> produitForfaitsList = new ArrayList<>();

        for (Equipement equipement : equipements) {
            // Each component must exist and not be deleted. A missing one throws and rolls back
            // the saved forfait and its price snapshot.
            Equipement dbComp = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                    .orElseThrow(() -> new IllegalStateException("Équipement composition introuvable: " + equipement.getId()));

            ProduitForfaits produitForfaits = new ProduitForfaits();
            produitForfaits.setEquipementId(equipement.getId() != null ? equipement.getId() : "");
            produitForfaits.setForfaitId(createdForfait.getId());
            produitForfaits.setApiObjetId(createdForfait.getApiObjetId());
            // Descriptive fields, base price and stock thresholds are copied from the stored
            // component. Custom price and selected quantity come from the request item. The
            // equipementId is also taken from the request item.
            produitForfaits.setName(dbComp.getName() != null ? dbComp.getName() : "");
            produitForfaits.setCodeBar(dbComp.getCodeBar() != null ? dbComp.getCodeBar() : "");
            produitForfaits.setCodeNPIU(dbComp.getCodeNPIU() != null ? dbComp.getCodeNPIU() : "");
            produitForfaits.setDescription(dbComp.getDescription() != null ? dbComp.getDescription() : "");
            produitForfaits.setCategory(dbComp.getCategory() != null ? dbComp.getCategory() : "");
            produitForfaits.setUnite(dbComp.getUnite() != null ? dbComp.getUnite() : "");
            produitForfaits.setPrix(dbComp.getPrix() != null ? dbComp.getPrix().doubleValue() : 0.0);
            produitForfaits.setCostumPrix(equipement.getCostumPrix() != null ? equipement.getCostumPrix().doubleValue() : 0.0);
            produitForfaits.setUrlMedia(dbComp.getUrlMedia() != null ? dbComp.getUrlMedia() : "");
            produitForfaits.setQteSelectionne(equipement.getQteSelectionne() != null ? equipement.getQteSelectionne().doubleValue() : 0.0);
            produitForfaits.setQteAlertStock(dbComp.getQteAlertStock() != null ? dbComp.getQteAlertStock().doubleValue() : 0.0);
            produitForfaits.setNombreLivree(dbComp.getNombreLivree() != null ? dbComp.getNombreLivree().doubleValue() : 0.0);
            produitForfaits.setEquipementType(dbComp.getEquipementType() != null ? dbComp.getEquipementType() : EquipementType.PRODUIT);
            produitForfaits.setStructureId(dbComp.getStructureId());

            produitForfaitsList.add(produitForfaits);
        }
        // All lines are written in one call, after every component has been checked.
        produitForfaitsService.createProduitForfaitsList(produitForfaitsList);
        return createdForfait;
    }

}
