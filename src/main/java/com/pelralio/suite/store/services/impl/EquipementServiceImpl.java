/*
 * Service behind the store's equipement catalogue: products, services, forfaits, plats, boissons
 * and cocktails, their stock movements, their price history and their paged searches. Write paths
 * share one sequence: normalise the entity (name upper-cased, sourceId fallback, cost and margin
 * derived from prices or composition lines), validate it, save it through EquipementRepository,
 * then write a HistoriquePrix row and, for stock-carrying items, a MouvementStock through
 * MouvementStockService. Composite items (forfaits, plats, composition cocktails) store their
 * lines as ProduitForfaits rows keyed by forfaitId, and updates delete those rows and write them
 * again. Search paths build native SQL in pairs, a data query and a COUNT query, that must carry
 * the same clauses and bind the same named parameters. Rows for sales screens go through
 * regressementPourLecture, are reloaded by id and are then hydrated with compositions, custom
 * prices and declinaisons.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.EquipementPeremptionRowDto;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.CreateCocktailRequest;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;
import com.pelralio.suite.store.models.enums.PlatQteMode;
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
import com.pelralio.suite.store.sql.PeremptionSqlFragments;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.util.ColumnFilterUtils;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond injected collaborators. Spring applies the retry and
 * transaction annotations through the bean proxy, so they act only on calls that reach a method
 * from outside the bean; calls between this class's own methods run inside the caller's
 * transaction.
 */
@Slf4j
@Service
public class EquipementServiceImpl implements EquipementService {

    @Autowired
    private EquipementRepository equipementRepository;

    /**
     * Lazy injection gives this field a proxy, so the real service is only resolved on first use.
     * Lazy injection lets this bean be built even though MouvementStockService may depend on
     * equipment in turn.
     */
    @Autowired
    @Lazy
    private MouvementStockService mouvementStockService;

    /**
     * Used for barcode uniqueness checks before saves, for splitting stock over declinaisons
     * (ventiler), for per-declinaison destocking lines and for declinaison hydration.
     * updateEquipement, deleteEquipement and the stock resets call hasActive to decide whether
     * qteRestante is handled at product level or per declinaison.
     */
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

    /**
     * Used only by prepareBoisson, to parse boissonShotsJson and write it back in compact form.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Runs the native SQL built in this class: the paged searches with their COUNT twins, and the
     * historique_approv lookups that refresh perimeAt.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Plain insert with no stock movement and no price history; the stock-creating paths call it
     * after they have prepared lot, category ids and margin. Steps run in this order: validation,
     * name normalisation, sourceId fallback, timestamps, resolution of characteristic names, a
     * barcode uniqueness check, then save.
     */
    @Override
    public Equipement createEquipement(Equipement equipement) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }

        // Runs on the payload as received, so margeProduit must already be present and
        // non-negative, because this method does not derive it from costumPrix. The name test
        // trims only to check emptiness; upper-casing happens after.
        validateEquipement(equipement);

        // Normaliser le nom du produit en majuscules
        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            // A new entity usually has no id yet, so sourceId becomes an empty string here; the id
            // assigned by save is not copied into sourceId afterwards.
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }

        equipement.setCreateAt(OffsetDateTime.now());
        equipement.setUpdateAt(OffsetDateTime.now());

        resolveCaracteristiqueListNames(equipement);
        // Runs before save, so a duplicate barcode in the structure aborts the insert. Passing the
        // entity's own id means an existing row with that same id does not count as a clash.
        equipementDeclinaisonService.assertCodeBarUnique(equipement.getStructureId(), equipement.getCodeBar(), equipement.getId(), null);

        Equipement createdEquipement = equipementRepository.save(equipement);

        return createdEquipement;
    }

    @Override
    public Optional<Equipement> findByName(String name, String structureId) {
        return equipementRepository.findByStructureIdAndNameIgnoreCase(structureId, name);
    }

    /**
     * Creates a stocked product and its opening movement as one unit. Spring Retry runs the whole
     * method again, up to 3 attempts 200 ms apart, on lock-acquisition or deadlock failures.
     * rollbackFor = Exception also rolls back on checked exceptions, so a failing movement,
     * history entry or ventilation removes the new equipement row too. The order is fixed: lot,
     * category ids, margin, declinaison total, insert, price snapshot, movement, approvisionnement
     * history, ventilation.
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

        // Lot rules apply only when an expiry date is set. A supplied lot is trimmed. A blank lot
        // with positive stock becomes LOT- plus the expiry as yyMMdd. A blank lot with no stock is
        // stored as an empty string. Without perimeAt, the lot is left exactly as sent.
        if (equipement.getPerimeAt() != null) {
            String lotRecu = equipement.getNumeroDeLot();
            boolean lotVide = lotRecu == null || lotRecu.trim().isEmpty();
            // A null quantity counts as 0 here, so a product with an expiry date but no quantity
            // never gets a generated lot.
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


        // Must run before createEquipement so that the ids found from the category and unit titles
        // are part of the insert.
        resolveCategoryAndUnitIds(equipement);

        // Gives the entity a margin derived from costumPrix before createEquipement validates it.
        // When costumPrix is null, the payload's own margeProduit is kept and must be present and
        // non-negative.
        applyMarginFromSalePriceTtc(equipement);
        // Runs before the insert and before the movement below reads qteRestante. A product sent
        // with declinaisons of 4 and 6 and no quantity therefore opens with an AJOUT of 10.
        completerQuantiteGlobaleDeclinaisons(equipement);
        Equipement createdEquipement = createEquipement(equipement);
        // Previous prices are recorded as 0.0, which marks this history row as the creation
        // snapshot.
        createPrixHistorySnapshot(createdEquipement, employerId);

        // Reached after the snapshot has been written, so throwing here rolls back both the
        // equipement and its history row through the transaction.
        if (createdEquipement.getId() == null || createdEquipement.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du produit. Veuillez réessayer.");
        }

        // Créer le mouvement de stock uniquement pour les produits (pas les services)
        if (ServiceSansMouvementStock.estService(createdEquipement.getEquipementType())) {
            // Services return here with no movement, no approvisionnement history and no
            // ventilation.
            return createdEquipement;
        }

        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(createdEquipement.getApiObjetId());
        mouvementStock.setStructureId(createdEquipement.getStructureId());
        mouvementStock.setEquipementId(createdEquipement.getId());
        mouvementStock.setEmployerId(employerId);
        mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        mouvementStock.setMouvementType(MouvementStockType.AJOUT);
        // The opening movement records the whole quantity as one AJOUT with reason
        // creationProduit. A null quantity gives a movement of 0; the movement is still written.
        mouvementStock.setQuantite(createdEquipement.getQteRestante() != null ? createdEquipement.getQteRestante() : 0);
        mouvementStock.setEquipementType(createdEquipement.getEquipementType() != null ? createdEquipement.getEquipementType() : EquipementType.PRODUIT);
        mouvementStock.setNumeroDeLot(createdEquipement.getNumeroDeLot() != null ? createdEquipement.getNumeroDeLot() : "");
        mouvementStock.setReference(createdEquipement.getCodeBar() != null ? createdEquipement.getCodeBar() : "");
        Double prixAchat = createdEquipement.getPrix() != null ? createdEquipement.getPrix().doubleValue() : 0.0;
        Double margeProduit = createdEquipement.getMargeProduit() != null ? createdEquipement.getMargeProduit().doubleValue() : 0.0;
        // The sale price is the TTC price from getPrixVenteTtc: costumPrix when it is positive,
        // otherwise the formula price using the structure's TVA.
        Double prixVente = getProduitPrise(createdEquipement);
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setMotif("");
        mouvementStock.setCreateAt(OffsetDateTime.now());
        mouvementStock.setUpdateAt(OffsetDateTime.now());

        // The saved movement is passed on so that the approvisionnement history entry refers to
        // it.
        MouvementStock savedMovement = mouvementStockService.createMouvementStock(mouvementStock);
        mouvementStockService.createHistoriqueApprovisionnementCreationProduit(savedMovement, createdEquipement);
        // Ventilation runs only after the product-level movement exists, and it reads the
        // declinaisons from the saved entity.
        if (createdEquipement.getDeclinaisons() != null && !createdEquipement.getDeclinaisons().isEmpty()) {
            equipementDeclinaisonService.ventiler(createdEquipement, createdEquipement.getDeclinaisons());
        }

        return createdEquipement;
    }

    /**
     * Import-style variant of createEquipementWithMouvementStock with the same retry, rollback and
     * movement steps but lighter preparation. It skips validateEquipement and
     * resolveCategoryAndUnitIds, defaults a null type to PRODUIT, keeps a supplied lot as sent and
     * saves directly instead of going through createEquipement, so this method sets neither
     * createAt nor updateAt.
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

        if (equipement.getEquipementType() == null) {
            equipement.setEquipementType(EquipementType.PRODUIT);
        }

        if (equipement.getPerimeAt() != null) {
            String lotRecu = equipement.getNumeroDeLot();
            boolean lotVide = lotRecu == null || lotRecu.trim().isEmpty();
            double quantite = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0;
            // Only a blank lot with positive stock gets a generated LOT-yyMMdd value. A supplied
            // lot is kept untrimmed, and a blank lot with no stock stays as received, null
            // included.
            if (lotVide && quantite > 0) {
                equipement.setNumeroDeLot(resolveLotNumber(lotRecu, equipement.getPerimeAt()));
            }
        }
        // The margin is derived from costumPrix before save. On this path, prices, margin and
        // quantities are stored without the checks that validateEquipement applies elsewhere.
        applyMarginFromSalePriceTtc(equipement);
        resolveCaracteristiqueListNames(equipement);
        completerQuantiteGlobaleDeclinaisons(equipement);
        // The barcode check runs after all normalisation and before the insert, excluding the
        // entity's own id.
        equipementDeclinaisonService.assertCodeBarUnique(equipement.getStructureId(), equipement.getCodeBar(), equipement.getId(), null);

        Equipement createdEquipement = equipementRepository.save(equipement);

        // The snapshot is written before the id check below, so a failed check also rolls the
        // snapshot back.
        createPrixHistorySnapshot(createdEquipement, employerId);

        if (createdEquipement.getId() == null || createdEquipement.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du produit. Veuillez réessayer.");
        }

        // Créer le mouvement de stock uniquement pour les produits (pas les services)
        if (ServiceSansMouvementStock.estService(createdEquipement.getEquipementType())) {
            // Services end here without a movement, as in createEquipementWithMouvementStock.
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
        // An explicit quantity, even 0, takes precedence over the declinaison total.
        if (equipement.getQteRestante() != null) {
            return;
        }
        // Null declinaisons and null quantities count as 0. For example, 3, null and 2 give 5,
        // which is written to both qteRestante and qteInitial.
        double somme = 0;
        for (EquipementDeclinaison declinaison : equipement.getDeclinaisons()) {
            if (declinaison != null && declinaison.getQteRestante() != null) {
                somme += declinaison.getQteRestante();
            }
        }
        equipement.setQteRestante(somme);
        equipement.setQteInitial(somme);
    }

    /**
     * Crée un mouvement de retrait (destockage) pour chaque ligne de déclinaison active.
     *
     * @param seulementPositives transmis au calcul des lignes de destockage.
     * @return true si l'équipement a des déclinaisons actives.
     */
    private boolean destockerDeclinaisons(Equipement equipement, String employerId, String motif, boolean seulementPositives) {
        // Returns false for a null equipement or one without active declinaisons. Callers then
        // fall back to a single product-level RETRAIT of qteRestante.
        if (equipement == null || !equipementDeclinaisonService.hasActive(equipement.getId())) {
            return false;
        }
        // Each line becomes its own RETRAIT with reason destockage, tagged with the declinaisonId.
        // Lot, barcode reference and prices come from the parent product, and the sale price comes
        // from getPrixVenteTtc.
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
        // Returns true even when lignesDestockage produced no line, so the caller still skips the
        // product-level retrait for this equipement.
        return true;
    }

    /**
     * Maps a scanned barcode to the parent product of a declinaison, for the sales lookups. It
     * returns null when no unique declinaison carries the code, when the parent is deleted or
     * belongs to another structure, or when the parent is a PLAT or BOISSON; the caller then falls
     * back to the ordinary barcode search. structureId must be non-null because equals is called
     * on it.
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
        // Marks on the returned parent which declinaison was scanned, before hydrate fills in its
        // declinaison data.
        parent.setDeclinaisonId(declinaison.getId());
        parent.setDeclinaisonLibelle(declinaison.getLibelle());
        equipementDeclinaisonService.hydrate(parent);
        return parent;
    }

    /**
     * A non-blank lot is kept, trimmed, whatever the date: " A12 " gives "A12". Otherwise the
     * result is LOT- followed by the expiry as two-digit year, month and day in perimeAt's own
     * offset, as in the example on the return line. A blank lot with no expiry gives the trimmed
     * input, or "" when the lot is null.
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
        equipement.setEquipementType(EquipementType.SERVICE);

        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }
        applyMarginFromSalePriceTtc(equipement);
        validateEquipement(equipement);
        resolveCategoryAndUnitIds(equipement);

        Equipement createdService = equipementRepository.save(equipement);
        createPrixHistorySnapshot(createdService, employerId);

        return createdService;
    }

    /**
     * Creates a FORFAITS bundle whose purchase price, sale price and margin are recomputed from
     * its composition lines, then stores one ProduitForfaits row per line, keyed by the new
     * forfait id. A forfait has no stock movement of its own. Composition errors are raised by
     * enrichForfaitFromCompositionLines before anything is saved.
     */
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

        // Overwrites prix, costumPrix and margeProduit from the lines and clears fourniseurId,
        // discarding whatever the request sent for those fields. It also rejects a null or empty
        // list of lines.
        forfait = enrichForfaitFromCompositionLines(forfait, equipements);
        validateEquipement(forfait);
        Equipement createdForfait = equipementRepository.save(forfait);
        // The snapshot uses the derived prices, so it records the totals computed from the lines.
        createPrixHistorySnapshot(createdForfait, employerId);
        if (createdForfait.getId() == null || createdForfait.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du forfait. Veuillez réessayer.");
        }

        if (equipements == null || equipements.isEmpty()) {
            return createdForfait;
        }
        List<ProduitForfaits> produitForfaitsList = new ArrayList<>();

        // Each line is read again from the database. Descriptive and cost fields in the
        // ProduitForfaits row come from the stored component, while costumPrix and qteSelectionne
        // come from the request line.
        for (Equipement equipement : equipements) {
            Equipement dbComp = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                    .orElseThrow(() -> new IllegalStateException("Équipement composition introuvable: " + equipement.getId()));

            ProduitForfaits produitForfaits = new ProduitForfaits();
            produitForfaits.setEquipementId(equipement.getId() != null ? equipement.getId() : "");
            produitForfaits.setForfaitId(createdForfait.getId());
            produitForfaits.setApiObjetId(createdForfait.getApiObjetId());
            produitForfaits.setName(dbComp.getName() != null ? dbComp.getName() : "");
            produitForfaits.setCodeBar(dbComp.getCodeBar() != null ? dbComp.getCodeBar() : "");
            produitForfaits.setCodeNPIU(dbComp.getCodeNPIU() != null ? dbComp.getCodeNPIU() : "");
            produitForfaits.setDescription(dbComp.getDescription() != null ? dbComp.getDescription() : "");
            produitForfaits.setCategory(dbComp.getCategory() != null ? dbComp.getCategory() : "");
            produitForfaits.setUnite(dbComp.getUnite() != null ? dbComp.getUnite() : "");
            // prix copies the component's unit cost as stored at this moment.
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
        // All rows are saved in one call after every line has resolved, so a component that cannot
        // be found aborts the transaction before any composition row is written.
        produitForfaitsService.createProduitForfaitsList(produitForfaitsList);
        return createdForfait;
    }

    /**
     * Rewrites an existing forfait and its composition. Old purchase price, sale price and margin
     * are read before any change so the history row can record them. Request fields are copied
     * onto the managed entity, then enrichForfaitFromCompositionLines recomputes prix, costumPrix
     * and margin from the lines, replacing the copied values. Composition rows are deleted and
     * recreated, not compared line by line.
     */
    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateForfait(Equipement forfait, List<Equipement> equipements, String employerId) {
        if (forfait == null || forfait.getId() == null || forfait.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du forfait est requis pour la mise à jour");
        }

        Equipement existingForfait = equipementRepository.findByIdAndDeleteAtIsNull(forfait.getId())
                .orElseThrow(() -> new EntityNotFoundException("Forfait introuvable avec l'identifiant: " + forfait.getId()));

        Double ancienPrixAchat = existingForfait.getPrix();
        Double ancienOrixVente = getProduitPrise(existingForfait);
        Double ancienMarge = existingForfait.getMargeProduit();

        // The type is checked after the old prices are read but before anything is modified.
        if (existingForfait.getEquipementType() != EquipementType.FORFAITS) {
            throw new IllegalArgumentException("L'équipement avec l'identifiant " + forfait.getId() + " n'est pas un forfait");
        }

        if (forfait.getName() != null) {
            forfait.setName(forfait.getName().trim().toUpperCase());
        }

        // Sets the type on the request object; the stored entity is already FORFAITS, as checked
        // above.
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

        // customPrises is cleared on the entity before save, and the request's list is put back on
        // the returned object at the end. The response therefore carries the request's custom
        // prices, while the save carries none.
        existingForfait.setCustomPrises(null);
        existingForfait = enrichForfaitFromCompositionLines(existingForfait, equipements);
        // Only purchase price and margin decide whether a history row is written. Both are
        // recomputed from the lines, so raising one line's sale price changes costumPrix and hence
        // the margin, which triggers history.
        boolean priceChanged = !Objects.equals(ancienPrixAchat, existingForfait.getPrix())
                || !Objects.equals(ancienMarge, existingForfait.getMargeProduit());

        Equipement updatedForfait = equipementRepository.save(existingForfait);

        // All previous composition rows are removed before the new ones are inserted. Both steps
        // share the transaction, so a failure while inserting restores the old rows.
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updatedForfait.getId());

        // equipements is non-empty here, because enrichForfaitFromCompositionLines already
        // rejected a null or empty list.
        if (!equipements.isEmpty()) {
            List<ProduitForfaits> produitForfaitsList = new ArrayList<>();

            for (Equipement equipement : equipements) {
                Equipement dbComp = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                        .orElseThrow(() -> new IllegalStateException("Équipement composition introuvable: " + equipement.getId()));
                ProduitForfaits produitForfaits = new ProduitForfaits();
                produitForfaits.setEquipementId(equipement.getId() != null ? equipement.getId() : "");
                produitForfaits.setForfaitId(updatedForfait.getId());
                produitForfaits.setApiObjetId(updatedForfait.getApiObjetId());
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

            produitForfaitsService.createProduitForfaitsList(produitForfaitsList);
        }

        if (priceChanged) {
            // ancienOrixVente is the sale price computed before the update, stored as the previous
            // sale price.
            createPrixHistory(updatedForfait, employerId, ancienPrixAchat, ancienOrixVente);
        }

        updatedForfait.setCustomPrises(forfait.getCustomPrises());
        return updatedForfait;
    }

    /**
     * Creates a PLAT whose cost, and in COMPOSITION mode its stock, are derived from the
     * ingredient lines by preparePlat. preparePlat must compute prix and margin before
     * validateEquipement checks them, the ingredient rows need the saved id, and syncTrackedStock
     * runs last so its opening movement uses the final quantity. A null platQteMode defaults to
     * DEFINI, the mode in which the plat's own qteRestante is tracked through movements.
     */
    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createPlat(Equipement plat, List<Equipement> ingredients, String employerId) {
        if (plat == null) {
            throw new IllegalArgumentException("Les informations du plat sont requises");
        }
        validateEmployerIdForPriceHistory(employerId);

        if (plat.getPlatQteMode() == null) {
            plat.setPlatQteMode(PlatQteMode.DEFINI);
        }

        preparePlat(plat, ingredients);
        resolveCategoryAndUnitIds(plat);
        validateEquipement(plat);

        Equipement createdPlat = equipementRepository.save(plat);
        createPrixHistorySnapshot(createdPlat, employerId);
        savePlatIngredients(createdPlat, ingredients);
        // Writes an opening AJOUT of qteRestante only for a plat in DEFINI mode. COMPOSITION plats
        // take their stock from the ingredients and get no movement.
        syncTrackedStock(createdPlat, employerId);

        return createdPlat;
    }

    /**
     * Updates a PLAT from the request and writes its ingredient rows again. qteRestante is not
     * copied from the request and no stock movement is written. In COMPOSITION mode, preparePlat
     * recomputes the quantity from the current ingredient stock. A null platQteMode in the request
     * keeps the stored mode.
     */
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

        // Runs after the copy, so cost, margin, accompaniment settings and COMPOSITION stock are
        // recomputed from the new ingredient list instead of being taken from the request.
        preparePlat(existingPlat, ingredients);
        resolveCategoryAndUnitIds(existingPlat);
        validateEquipement(existingPlat);

        // Unlike updateForfait, a change in the TTC sale price also counts here. For example,
        // costumPrix going from 12 to 13 at a cost of 4 changes both the computed sale price and
        // the margin.
        boolean priceChanged = !Objects.equals(ancienPrixAchat, existingPlat.getPrix())
                || !Objects.equals(ancienMarge, existingPlat.getMargeProduit())
                || Double.compare(ancienPrixVente, getProduitPrise(existingPlat)) != 0;

        Equipement updatedPlat = equipementRepository.save(existingPlat);
        // Existing ingredient rows are deleted even when the new list is empty. In that case
        // savePlatIngredients inserts nothing and the plat is left with no composition.
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updatedPlat.getId());
        savePlatIngredients(updatedPlat, ingredients);

        if (priceChanged) {
            createPrixHistory(updatedPlat, employerId, ancienPrixAchat, ancienPrixVente);
        }

        return updatedPlat;
    }

    /**
     * Creates a BOISSON whose sellable shots are described by boissonShotsJson. Unless the mode is
     * SANS_SUIVI, a quantity is required, and 0 is accepted. A null mode counts as tracked, so
     * syncTrackedStock writes the opening movement.
     */
    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createBoisson(Equipement boisson, String employerId) {
        if (boisson == null) {
            throw new IllegalArgumentException("Les informations de la boisson sont requises");
        }
        validateEmployerIdForPriceHistory(employerId);

        prepareBoisson(boisson);
        if (boisson.getPlatQteMode() != PlatQteMode.SANS_SUIVI
                && (boisson.getQteRestante() == null || boisson.getQteRestante() < 0)) {
            throw new IllegalArgumentException("La quantité en stock est requise");
        }
        resolveCategoryAndUnitIds(boisson);
        validateEquipement(boisson);

        // Saved once to obtain an id for the shot sync, then saved again so that any change the
        // sync makes to the entity is persisted.
        Equipement created = equipementRepository.save(boisson);
        shotService.syncShotsFromBoissonJson(created);
        created = equipementRepository.save(created);
        // The snapshot follows the second save, so it reflects the entity after the shot sync.
        createPrixHistorySnapshot(created, employerId);
        syncTrackedStock(created, employerId);
        return created;
    }

    /**
     * Updates a BOISSON and synchronises its shots again. As with plats, qteRestante is not taken
     * from the request and no stock movement is written. prepareBoisson checks prices, volume and
     * shots again on the merged entity, so a request without prix or costumPrix fails even if it
     * only changes the name.
     */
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

        // Same save, sync, save pattern as createBoisson, so the shot sync sees the saved id and
        // its changes reach the database.
        Equipement updated = equipementRepository.save(existing);
        shotService.syncShotsFromBoissonJson(updated);
        updated = equipementRepository.save(updated);

        if (priceChanged) {
            createPrixHistory(updated, employerId, ancienPrixAchat, ancienPrixVente);
        }
        return updated;
    }

    /**
     * A cocktail is built one of two ways. A non-null equipements list routes to
     * createCocktailFromComposition, which stores components as ProduitForfaits rows and derives
     * the cost from them. Otherwise the cocktail is built from shot lines stored through
     * cocktailShotService. An empty but non-null equipements list takes the composition route and
     * is rejected there. On the shot route, prix is kept from the request, or 0.0 when null, and
     * is not computed.
     */
    @Override
    @Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class}, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public Equipement createCocktail(Equipement cocktail, List<CreateCocktailRequest.CocktailShotLine> shots, List<Equipement> equipements, String employerId) {
        if (cocktail == null) {
            throw new IllegalArgumentException("Les informations du cocktail sont requises");
        }
        if (equipements != null) {
            return createCocktailFromComposition(cocktail, equipements, employerId);
        }
        validateEmployerIdForPriceHistory(employerId);
        // The shot route needs at least one shot; employerId has already been checked on this
        // route, and the composition route checks it itself.
        if (shots == null || shots.isEmpty()) {
            throw new IllegalArgumentException("Le cocktail doit contenir au moins un shot");
        }

        prepareCocktail(cocktail);
        resolveCategoryAndUnitIds(cocktail);
        validateEquipement(cocktail);

        Equipement created = equipementRepository.save(cocktail);
        // The composition is written after save because replaceCocktailComposition needs the
        // cocktail id.
        cocktailShotService.replaceCocktailComposition(created.getId(), created.getStructureId(), created.getApiObjetId(), shots);
        createPrixHistorySnapshot(created, employerId);
        // cocktailShots on the returned object is loaded again from storage, not echoed from the
        // request.
        created.setCocktailShots(cocktailShotService.findByCocktailId(created.getId()));
        return created;
    }

    /**
     * Shot-based update of a cocktail; a non-null equipements list switches to
     * updateCocktailFromComposition. A null or empty shots list keeps the stored shot composition.
     * prix is taken from the request, since prepareCocktail only defaults it when null.
     */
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
        if (shots != null && !shots.isEmpty()) {
            cocktailShotService.replaceCocktailComposition(updated.getId(), updated.getStructureId(), updated.getApiObjetId(), shots);
        }

        if (priceChanged) {
            createPrixHistory(updated, employerId, ancienPrixAchat, ancienPrixVente);
        }
        updated.setCocktailShots(cocktailShotService.findByCocktailId(updated.getId()));
        return updated;
    }

    /**
     * Builds a cocktail from equipement lines. validateCocktailComposition must run before
     * prepareCocktail: it sets prix to the summed component cost, which prepareCocktail turns into
     * a margin. It also fills each line's costumPrix and quantity, which savePlatIngredients then
     * stores.
     */
    private Equipement createCocktailFromComposition(Equipement cocktail, List<Equipement> equipements, String employerId) {
        validateEmployerIdForPriceHistory(employerId);
        List<Equipement> lines = validateCocktailComposition(cocktail, equipements);

        prepareCocktail(cocktail);
        resolveCategoryAndUnitIds(cocktail);
        validateEquipement(cocktail);

        Equipement created = equipementRepository.save(cocktail);
        savePlatIngredients(created, lines);
        createPrixHistorySnapshot(created, employerId);
        hydrateCocktailComposition(created);
        return created;
    }

    /**
     * Composition-based update of a cocktail. Request fields, prix included, are copied first;
     * validateCocktailComposition then replaces prix with the summed component cost, so a purchase
     * price sent by the caller has no effect here.
     */
    private Equipement updateCocktailFromComposition(Equipement cocktail,
                                                     List<Equipement> equipements,
                                                     String employerId) {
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

        List<Equipement> lines = validateCocktailComposition(existing, equipements);

        prepareCocktail(existing);
        resolveCategoryAndUnitIds(existing);
        validateEquipement(existing);

        boolean priceChanged = !Objects.equals(ancienPrixAchat, existing.getPrix())
                || !Objects.equals(ancienMarge, existing.getMargeProduit())
                || Double.compare(ancienPrixVente, getProduitPrise(existing)) != 0;

        Equipement updated = equipementRepository.save(existing);

        // Recréation complète de la composition
        cocktailShotService.softDeleteByCocktailId(updated.getId());
        // Both the shot rows and the equipement rows are cleared before the lines are written
        // again, so a cocktail switched from shots to components keeps none of its old shots.
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updated.getId());

        savePlatIngredients(updated, lines);

        if (priceChanged) {
            createPrixHistory(updated, employerId, ancienPrixAchat, ancienPrixVente);
        }

        hydrateCocktailComposition(updated);
        return updated;
    }

    /**
     * Checks composition lines and derives the cocktail's cost. Rules: at least one line; each
     * line has an id that appears only once; each component exists and is BOISSON or PRODUIT; each
     * quantity lies between 0.001 and 999. The request line objects are modified in place:
     * quantity normalised, type set, and costumPrix filled when absent.
     */
    private List<Equipement> validateCocktailComposition(Equipement cocktail, List<Equipement> lines) {
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Le cocktail doit contenir au moins un équipement");
        }

        // Allowed gap, in currency units, between the header sale price and the sum of the lines.
        // Against lines totalling 10.00, a header of 10.03 passes and 10.10 fails.
        final double saleTolerance = 0.05;
        Set<String> seen = new HashSet<>();
        double totalCost = 0.0;
        double totalSale = 0.0;
        boolean explicitSale = false;

        for (Equipement line : lines) {
            if (line == null || line.getId() == null || line.getId().isBlank()) {
                throw new IllegalArgumentException("Chaque ligne du cocktail doit référencer un équipement (id requis)");
            }
            // Set.add returns false for a repeat, so a component listed twice is rejected, not
            // merged.
            if (!seen.add(line.getId())) {
                throw new IllegalArgumentException("Un équipement ne peut apparaître qu'une fois dans le cocktail");
            }

            Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(line.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Équipement inconnu: " + line.getId()));

            EquipementType type = component.getEquipementType();
            // Only BOISSON and PRODUIT components are accepted; plats, services, forfaits and
            // other cocktails are refused.
            if (type != EquipementType.BOISSON && type != EquipementType.PRODUIT) {
                throw new IllegalArgumentException(
                        "Un cocktail ne peut contenir que des boissons ou des produits (ligne: " + line.getId() + ")");
            }

            double quantity = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
            // The 1e-9 slack absorbs floating-point noise at both bounds: 0.001 passes, 0.0009
            // fails, and a null quantity becomes 0 and fails.
            if (quantity + 1e-9 < 0.001 || quantity > 999.000000001) {
                throw new IllegalArgumentException("La quantité d'une ligne de cocktail doit être comprise entre 0,001 et 999");
            }

            // Cost uses the component's stored prix, or 0 when null. For example, 2 × 1.20 plus 1
            // × 2.00 gives 4.40, written as the cocktail's prix at the end.
            double unitCost = component.getPrix() != null ? component.getPrix() : 0.0;
            totalCost += unitCost * quantity;

            line.setQteSelectionne(quantity);
            line.setEquipementType(type);

            // A line without its own sale price takes the component's TTC sale price from
            // getPrixVenteTtc; a sent price of 0 is kept and still counts as explicit.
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

        // The header comparison applies only when at least one line carried an explicit sale
        // price. When every line was defaulted, the header costumPrix is not compared with their
        // sum.
        if (explicitSale) {
            double headerSale = cocktail.getCostumPrix() != null ? cocktail.getCostumPrix() : 0.0;
            if (Math.abs(totalSale - headerSale) > saleTolerance) {
                throw new IllegalArgumentException(
                        "Le prix de vente du cocktail ne correspond pas à la somme des lignes");
            }
        }

        cocktail.setPrix(totalCost);
        return lines;
    }

    /**
     * Fills both the equipement lines and the shot rows, so the returned cocktail shows its
     * composition whichever form it was stored in.
     */
    private void hydrateCocktailComposition(Equipement cocktail) {
        if (cocktail == null || cocktail.getId() == null || cocktail.getId().isBlank()) {
            return;
        }
        cocktail.setEquipements(produitForfaitsService.getProduitForfaitsByForfaitId(cocktail.getId()));
        cocktail.setCocktailShots(cocktailShotService.findByCocktailId(cocktail.getId()));
    }

    /**
     * Brings the movement history of a self-tracked BOISSON or PLAT in line with its qteRestante
     * by writing one movement for the difference. The first movement is the opening stock with
     * reason creationProduit; later ones are restockage or destockage adjustments. Untracked items
     * and calls without an employerId write nothing.
     */
    private void syncTrackedStock(Equipement equipement, String employerId) {
        if (!tracksOwnStock(equipement) || employerId == null || employerId.isBlank()) {
            return;
        }

        double target = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0;
        List<MouvementStock> existing = mouvementStockService.getAllMouvementStocksByEquipementId(equipement.getId());
        boolean hasMovements = existing != null && !existing.isEmpty();

        // Premier mouvement = stock initial ; suivants = delta ajustement
        double delta = hasMovements ? target - sumMouvements(existing) : target;
        // The 1e-9 tolerance only applies when history exists: a first call with a target of 0
        // still writes an AJOUT of 0.
        if (hasMovements && Math.abs(delta) <= 1e-9) {
            return; // Aucun changement de quantité
        }

        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(equipement.getApiObjetId());
        mouvementStock.setStructureId(equipement.getStructureId());
        mouvementStock.setEquipementId(equipement.getId());
        mouvementStock.setEmployerId(employerId);
        // A delta of exactly 0 can only reach this line on the first movement, and it is typed
        // AJOUT.
        mouvementStock.setMouvementType(delta >= 0 ? MouvementStockType.AJOUT : MouvementStockType.RETRAIT);
        mouvementStock.setMouvementRaisonType(!hasMovements
                ? MouvementStockRaisonType.creationProduit
                : (delta > 0 ? MouvementStockRaisonType.restockage : MouvementStockRaisonType.destockage));
        mouvementStock.setQuantite(Math.abs(delta));
        mouvementStock.setEquipementType(equipement.getEquipementType());
        mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
        // The reference here is the name, whereas the product movements elsewhere in this class
        // use the barcode.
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

        // Turns a null quantity into 0.0 on the entity; any other value stays the same, since
        // target was read from it.
        equipement.setQteRestante(target);
    }

    /**
     * Decides which items keep their own stock through movements: any BOISSON not in SANS_SUIVI
     * mode, and a PLAT whose mode is null or DEFINI. Products, services, forfaits, COMPOSITION
     * plats and cocktails, which prepareCocktail forces to SANS_SUIVI, return false.
     */
    private static boolean tracksOwnStock(Equipement equipement) {
        if (equipement == null || equipement.getEquipementType() == null) {
            return false;
        }
        if (equipement.getPlatQteMode() == PlatQteMode.SANS_SUIVI) {
            return false;
        }
        if (equipement.getEquipementType() == EquipementType.BOISSON) {
            return true;
        }
        return equipement.getEquipementType() == EquipementType.PLAT
                && (equipement.getPlatQteMode() == null || equipement.getPlatQteMode() == PlatQteMode.DEFINI);
    }

    /**
     * Net quantity from a movement history. Soft-deleted movements are skipped, RETRAIT subtracts,
     * every other type adds, and a null quantity counts as 0. For example, AJOUT 10, RETRAIT 3 and
     * a deleted AJOUT 5 give 7.
     */
    private static double sumMouvements(List<MouvementStock> mouvements) {
        double sum = 0.0;
        if (mouvements == null) {
            return sum;
        }
        for (MouvementStock mouvement : mouvements) {
            if (mouvement.getDeleteAt() != null) {
                continue;
            }
            double quantite = mouvement.getQuantite() != null ? mouvement.getQuantite() : 0.0;
            if (mouvement.getMouvementType() == MouvementStockType.RETRAIT) {
                sum -= quantite;
            } else {
                sum += quantite;
            }
        }
        return sum;
    }

    /**
     * Same value as getPrixVenteTtc; used throughout for the sale price stored in movements and
     * price history.
     */
    private double getProduitPrise(Equipement equipement) {
        return getPrixVenteTtc(equipement);
    }

    /**
     * A positive costumPrix is taken as the final TTC price. Otherwise pricingFormulaService
     * computes the price from prix, margeProduit and the structure's TVA, each absent value
     * counting as 0. A costumPrix of 0 is therefore treated as unset.
     */
    @Override
    public double getPrixVenteTtc(Equipement equipement) {
        if (equipement == null) {
            return 0.0;
        }
        if (equipement.getCostumPrix() != null && equipement.getCostumPrix() > 0) {
            return equipement.getCostumPrix();
        }
        double prix = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
        double marge = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
        double tva = getStructureTvaPercent(equipement.getStructureId());
        return pricingFormulaService.computeSalePriceTtc(prix, marge, tva);
    }

    /**
     * Changes prices only, applying each value only when it is positive; null or 0 leaves the
     * field as stored. The purchase price is set before the sale price, so a margin recomputed
     * from costumPrix uses the new cost. A change of purchase price alone keeps the stored margin:
     * cost 10 to 12 with margin 25 leaves the margin at 25. History is written when prix or margin
     * changed.
     */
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

        if (prixAchat != null && prixAchat > 0.0) {
            equipement.setPrix(prixAchat);
        }
        if (prixVenteTtc != null && prixVenteTtc > 0.0) {
            equipement.setCostumPrix(prixVenteTtc);
            applyMarginFromSalePriceTtc(equipement);
        }

        Equipement updatedEquipement = equipementRepository.save(equipement);

        if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
            createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
        }

        return updatedEquipement;
    }

    /**
     * A blank id or an unknown structure gives 0.0. A null TVA on the structure also gives 0.0,
     * because Optional.map turns a null result into an empty Optional. Each call runs its own
     * structure lookup.
     */
    private double getStructureTvaPercent(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getTva)
                .orElse(0.0);
    }

    /**
     * Computes margeProduit back from costumPrix, the TTC sale price, together with prix and the
     * structure's TVA. Without costumPrix the stored margin is left as is; a null prix counts as
     * 0.
     */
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

    /**
     * Boxed comparison: equal values compare equal, but null against 0.0 counts as a change.
     */
    private boolean hasPriceChanged(Double ancienPrixAchat,
                                    Double ancienMarge,
                                    Double nouveauPrixAchat,
                                    Double nouvelleMarge) {
        return !Objects.equals(ancienPrixAchat, nouveauPrixAchat) || !Objects.equals(ancienMarge, nouvelleMarge);
    }

    /**
     * Creation rows record 0.0 as both previous purchase and previous sale price.
     */
    private void createPrixHistorySnapshot(Equipement equipement, String employerId) {
        createPrixHistory(equipement, employerId, 0.0, 0.0);
    }

    /**
     * The new sale price is recomputed from the entity's current state, so the entity must already
     * hold its final prix, margin and costumPrix. Null previous prices are stored as 0.0.
     */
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

    /**
     * Full update of a product from a payload, following the declinaison stock rules. Old prices
     * are read first for the history row. The margin is recomputed only when prix or costumPrix
     * differ from the stored values, using the payload's values, so the payload's own margeProduit
     * is never applied. Fields are then copied onto the managed entity, the barcode is checked for
     * uniqueness in the structure, and after save the declinaisons are updated or generated.
     */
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

        Double ancienPrixAchat = existingEquipement.getPrix();
        Double ancienPrixVente = getProduitPrise(existingEquipement);
        Double ancienMarge = existingEquipement.getMargeProduit();

        // Checks only the fields present in the payload; margin and qteRestante are not checked
        // here.
        validateEquipementForUpdate(equipement);
        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }
        // TVA comes from the payload's structureId, so a payload without one computes the margin
        // with 0%.
        double tva = getStructureTvaPercent(equipement.getStructureId());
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
        // Cases: payload declinaisons null gives no ventilation, but the quantity is still ignored
        // if the product already has active declinaisons; an empty list with none active lets the
        // quantity through; a non-empty list means ventilation, and the quantity is ignored. A
        // product whose stock is held in declinaisons never takes qteRestante from this payload.
        if (!ventile && !equipementDeclinaisonService.hasActive(existingEquipement.getId())) {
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
        // The type is copied from the payload as well, so this update can change an equipement's
        // type.
        existingEquipement.setEquipementType(equipement.getEquipementType());
        existingEquipement.setServiceRangeType(equipement.getServiceRangeType());
        existingEquipement.setDepartementList(equipement.getDepartementList());
        existingEquipement.setAlertPeremption(equipement.getAlertPeremption());
        existingEquipement.setFourniseurId(equipement.getFourniseurId());
        existingEquipement.setCategoryId(equipement.getCategoryId());
        existingEquipement.setGarantyId(equipement.getGarantyId());
        existingEquipement.setUniteId(equipement.getUniteId());
        // Custom prices are not written through this entity, and the returned object carries none.
        existingEquipement.setCustomPrises(null);

        // Uniquement si le payload fournit des caractéristiques (null = laisser en base).
        if (equipement.getCaracteristiqueList() != null) {
            resolveCaracteristiqueListNames(equipement);
            existingEquipement.setCaracteristiqueList(equipement.getCaracteristiqueList());
        }

        // Compared with the values now on the entity, so the margin recomputed above counts as a
        // change.
        boolean priceChanged = hasPriceChanged(ancienPrixAchat, ancienMarge,
                existingEquipement.getPrix(), existingEquipement.getMargeProduit());

        // Runs after the payload's barcode has been copied and before save, excluding the
        // product's own id, so a clash leaves nothing written.
        equipementDeclinaisonService.assertCodeBarUnique(
                existingEquipement.getStructureId(), existingEquipement.getCodeBar(),
                existingEquipement.getId(), null);

        Equipement updatedEquipement = equipementRepository.save(existingEquipement);
        if (priceChanged) {
            createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
        }

        // Produit ventilé : mise à jour des déclinaisons actives, sinon génération.
        if (ventile) {
            // Active declinaisons are updated without touching their quantities; when none are
            // active, the payload's declinaisons are created through ventiler from the saved
            // product.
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

    /**
     * Applies prices and lots from approvisionnement details to their products, then refreshes
     * each product's shown expiry and lot from historique_approv. The method declares no
     * transaction of its own, so details handled before a failing one keep their changes unless
     * the caller's transaction rolls back.
     */
    @Override
    public void updateEquipementByIdApprov(List<HistoriqueApprovDetails> details, String employerId) {
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des détails d'approvisionnement est requise");
        }

        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer les mouvements de stock");
        }

        String structureId = null;

        // 1) Mettre à jour les équipements/prix uniquement.
        // Ne pas modifier perime_at dans cette boucle : il est resynchronisé ensuite depuis historique_approv.
        for (HistoriqueApprovDetails detail : details) {
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis  "+detail.getNomProduit() + " "+detail.getEquipementId() );
            }

            Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(detail.getEquipementId())
                    .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + detail.getEquipementId()));

            // Sauvegarder les valeurs avant modification
            Double ancienPrixAchat = equipement.getPrix();
            Double ancienPrixVente = getProduitPrise(equipement);
            Double ancienMarge = equipement.getMargeProduit();

            // Conserver le premier structureId trouvé
            if (structureId == null) {
                structureId = equipement.getStructureId();
            }

            // Recalculer la marge du produit à partir des nouveaux prix
            double prixAchat = detail.getPrixAchat() != null ? detail.getPrixAchat() : 0.0;
            double prixVenteTtc = detail.getPrixVente() != null ? detail.getPrixVente() : 0.0;
            double tva = getStructureTvaPercent(equipement.getStructureId());
            // The margin is always recomputed and written from the detail's purchase and TTC sale
            // prices, each null counting as 0, even when the purchase price itself stays
            // unchanged.
            Double margeProduit = pricingFormulaService.computeMarginPercent(prixAchat, prixVenteTtc, tva);

            // Mettre à jour uniquement les données catalogue / tarification
            if (detail.getPrixAchat() != null) {
                // prix and lot change only when the detail supplies them; perimeAt is left to the
                // second pass below.
                equipement.setPrix(detail.getPrixAchat());
            }
            if (detail.getNumeroDeLot() != null) {
                equipement.setNumeroDeLot(detail.getNumeroDeLot());
            }
            equipement.setMargeProduit(margeProduit);

            // Sauvegarder l'équipement mis à jour (sans perime_at)
            Equipement updatedEquipement = equipementRepository.save(equipement);

            // Vérifier si le prix a changé et créer l'historique si nécessaire
            if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
                createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
            }
        }

        // 2) Resynchroniser perime_at et numéro de lot depuis historique_approv
        details.stream()
                .map(HistoriqueApprovDetails::getEquipementId)
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .forEach(this::refreshEquipementPerimeAtDisplayFromHistorique);

    }

    /**
     * Chooses the expiry shown on a product from its live approvisionnement rows: the soonest
     * expiry that is today or later, ties going to the oldest create_at; if there is none, the
     * expiry of the most recently created dated row, even if already past; with no dated row at
     * all, perimeAt becomes null. For rows expiring last week, next month and next year, next
     * month is chosen.
     */
    private void refreshEquipementPerimeAtDisplayFromHistorique(String equipementId) {
        equipementRepository.findByIdAndDeleteAtIsNull(equipementId).ifPresent(eq -> {
            Object perimeResolved = null;
            String lotResolved = null;

            Query qf = entityManager.createNativeQuery(
                    "SELECT ha.perime_at, ha.numero_de_lot FROM historique_approv ha "
                            + "WHERE ha.equipement_id = ?1 AND ha.delete_at IS NULL "
                            + "AND ha.perime_at IS NOT NULL "
                            + "AND (ha.perime_at)::date >= CURRENT_DATE "
                            + "ORDER BY ha.perime_at ASC, ha.create_at ASC LIMIT 1");
            qf.setParameter(1, equipementId);
            List<?> futureRows = qf.getResultList();
            // The pattern match both checks and binds the row; row[0] is the raw JDBC temporal
            // value converted below, and row[1] is the lot.
            if (!futureRows.isEmpty() && futureRows.get(0) instanceof Object[] row) {
                perimeResolved = row[0];
                lotResolved = row[1] != null ? row[1].toString() : null;
            } else {
                Query qLastDated = entityManager.createNativeQuery(
                        "SELECT ha.perime_at, ha.numero_de_lot FROM historique_approv ha "
                                + "WHERE ha.equipement_id = ?1 AND ha.delete_at IS NULL "
                                + "AND ha.perime_at IS NOT NULL "
                                + "ORDER BY ha.create_at DESC LIMIT 1");
                qLastDated.setParameter(1, equipementId);
                List<?> lastRows = qLastDated.getResultList();
                if (!lastRows.isEmpty() && lastRows.get(0) instanceof Object[] row) {
                    perimeResolved = row[0];
                    lotResolved = row[1] != null ? row[1].toString() : null;
                }
            }

            // Written even when nothing was found, which clears a previous expiry; the lot is
            // replaced only by a non-blank value.
            eq.setPerimeAt(nativeSqlTimestampToOffsetDateTime(perimeResolved));
            if (lotResolved != null && !lotResolved.isBlank()) {
                eq.setNumeroDeLot(lotResolved);
            }
            equipementRepository.save(eq);
        });
    }

    /** Conversion d'une valeur temporelle SQL native en OffsetDateTime (UTC). */
    private static OffsetDateTime nativeSqlTimestampToOffsetDateTime(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof OffsetDateTime odt) {
            return odt;
        }
        if (o instanceof Instant instant) {
            return instant.atOffset(ZoneOffset.UTC);
        }
        // Timestamp extends java.util.Date, so its branch must come before the Date branch to be
        // taken. Any other type, such as LocalDateTime, throws.
        if (o instanceof Timestamp ts) {
            return ts.toInstant().atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Date oldApi) {
            return OffsetDateTime.ofInstant(oldApi.toInstant(), ZoneOffset.UTC);
        }
        throw new IllegalArgumentException("Type inattendu pour perime_at: " + o.getClass().getName());
    }

    /**
     * Pushes stock and price data onto the equipement that is linked by sourceId within a given
     * structure. Only barcode, codeNPIU, lot, quantity and purchase price are copied, plus the
     * margin when supplied; no barcode uniqueness check runs. The price history row gets an empty
     * employerId, since none is passed in.
     */
    @Override
    public Equipement updateEquipementByStructureIdAndSourceId(Equipement equipement) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }

        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant source est requis");
        }

        // Rechercher l'équipement existant par structureId et sourceId
        Equipement existingEquipement = equipementRepository.findByStructureIdAndSourceId(
                equipement.getStructureId(), 
                equipement.getSourceId()
            )
            .orElseThrow(() -> new EntityNotFoundException(
                "Équipement introuvable avec structureId: " + equipement.getStructureId() + 
                " et sourceId: " + equipement.getSourceId()
            ));

        // Valider les données de l'équipement pour la mise à jour
        validateEquipementForUpdate(equipement);

        // Sauvegarder les valeurs avant modification
        Double ancienPrixAchat = existingEquipement.getPrix();
        Double ancienPrixVente = getProduitPrise(existingEquipement);
        Double ancienMarge = existingEquipement.getMargeProduit();

        // Mettre à jour les champs autorisés
        existingEquipement.setCodeBar(equipement.getCodeBar());
        existingEquipement.setCodeNPIU(equipement.getCodeNPIU());
        existingEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        // qteRestante is overwritten directly, with no stock movement.
        existingEquipement.setQteRestante(equipement.getQteRestante());

        existingEquipement.setPrix(equipement.getPrix());
        if (equipement.getMargeProduit() != null) {
            existingEquipement.setMargeProduit(equipement.getMargeProduit());
        }

        // Sauvegarder l'équipement mis à jour
        Equipement updatedEquipement = equipementRepository.save(existingEquipement);

        // Vérifier si le prix a changé et créer l'historique si nécessaire
        if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
            createPrixHistory(updatedEquipement, "", ancienPrixAchat, ancienPrixVente);
        }

        return updatedEquipement;
    }

    /**
     * Soft-deletes an equipement after returning its stock and removing its composition links. The
     * stock return is best-effort: its errors are logged and deletion continues, and failures
     * while removing ProduitForfaits or cocktail shot rows are caught in the same way. Retry and
     * rollbackFor = Exception cover the lookup and the final save.
     */
    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public void deleteEquipement(String id, String employerId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }

        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + id));

        // Restockage automatique uniquement pour les produits simples avec quantité restante > 0
        if (employerId != null && !employerId.isEmpty() 
                && equipement.getEquipementType() == EquipementType.PRODUIT 
                && equipement.getQteRestante() != null && equipement.getQteRestante() > 0) {
            // A return is attempted only for a PRODUIT with positive stock and a known employer.
            // Other types are deleted without a return movement.
            try {
                String structureId = equipement.getStructureId();
                String apiObjetId = equipement.getApiObjetId();

                if (structureId == null || structureId.isEmpty()) {
                    log.warn("StructureId manquant pour l'équipement {}, impossible de créer le restockage retourProduit", id);
                }else if (apiObjetId == null || apiObjetId.isEmpty()) {
                    log.warn("ApiObjetId manquant pour l'équipement {}, impossible de créer le restockage retourProduit", id);
                }else {
                    List<MouvementDetails> details = new ArrayList<>();
                    // Products with active declinaisons return each declinaison's quantity
                    // separately, asking lignesDestockage for positive lines only.
                    if (equipementDeclinaisonService.hasActive(id)) {
                        for (EquipementDeclinaisonStockRules.DestockageLigne ligne
                                : equipementDeclinaisonService.lignesDestockage(id, true)) {
                            MouvementDetails mouvementDetails = new MouvementDetails();
                            mouvementDetails.setEquipementId(id);
                            mouvementDetails.setDeclinaisonId(ligne.declinaisonId());
                            mouvementDetails.setQuantite(ligne.quantite());
                            mouvementDetails.setEquipementType(EquipementType.PRODUIT);
                            details.add(mouvementDetails);
                        }
                    } else {
                        MouvementDetails mouvementDetails = new MouvementDetails();
                        mouvementDetails.setEquipementId(id);
                        mouvementDetails.setQuantite(equipement.getQteRestante());
                        mouvementDetails.setEquipementType(EquipementType.PRODUIT);
                        details.add(mouvementDetails);
                    }
                    // Possible only on the declinaison branch, when no declinaison yields a
                    // positive line.
                    if (details.isEmpty()) {
                        log.info("Aucune quantité de déclinaison à retourner pour l'équipement {}", id);
                    } else {
                        mouvementStockService.insertMouvementStockRetourProduit(
                                employerId,
                                structureId,
                                apiObjetId,
                                details
                        );
                        log.info("Restockage retourProduit créé pour l'équipement {} avec quantité {}",
                                id, equipement.getQteRestante());
                    }
                }
            } catch (Exception e) {
                log.error("Erreur lors du restockage de retour produit pour l'équipement {}: {}", id, e.getMessage(), e);
            }
        }

        try {
            // Removes rows whose equipementId is this id, that is, its use as a component inside
            // compositions.
            produitForfaitsService.deleteProduitForfaitsByEquipementId(id);
        } catch (Exception e) {
            log.warn("Erreur lors de la suppression des ProduitForfaits pour l'équipement {}: {}", id, e.getMessage());
        }
        // A cocktail also owns shot rows and rows keyed by its id as forfaitId, and both are
        // cleared. Forfaits and plats keep their own composition rows after deletion.
        if (equipement.getEquipementType() == EquipementType.COCKTAIL) {
            try {
                cocktailShotService.softDeleteByCocktailId(id);
            } catch (Exception e) {
                log.warn("Erreur lors de la suppression des cocktail_shots pour l'équipement {}: {}", id, e.getMessage());
            }
            try {
                produitForfaitsService.deleteProduitForfaitsByForfaitId(id);
            } catch (Exception e) {
                log.warn("Erreur lors de la suppression des produit_forfaits du cocktail {}: {}", id, e.getMessage());
            }
        }

        // Faire une suppression logique: mettre à jour deleteAt et deletedBy
        equipement.setDeleteAt(OffsetDateTime.now());
        
        // Utiliser employerId de la requête si présent, sinon récupérer depuis le contexte
        if (employerId != null && !employerId.isEmpty()) {
            equipement.setDeletedBy(employerId);
        } else {
            equipement.setDeletedBy(ApiSecurityContext.currentUserId().orElse(null));
        }

        equipementRepository.save(equipement);
    }

    /**
     * Bare logical delete: no stock return, no composition cleanup, and the deleter is taken only
     * from the security context, or null there.
     */
    @Override
    public void softDeleteEquipement(String equipementId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }

        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(equipementId)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + equipementId));

        // Faire une suppression logique: mettre à jour deleteAt et deletedBy
        equipement.setDeleteAt(OffsetDateTime.now());
        equipement.setDeletedBy(ApiSecurityContext.currentUserId().orElse(null));

        equipementRepository.save(equipement);

    }

    /**
     * Hydrate un équipement avec ses ProduitForfaits si c'est un forfait, un plat ou un cocktail.
     * Charge les ProduitForfaits et les stocke dans le champ equipements.
     * Hydrate ensuite les shots des boissons et les cocktail_shots des cocktails.
     * 
     * @param equipement l'équipement à hydrater
     */
    private void hydrateProduitForfaits(Equipement equipement) {
        if (equipement != null && 
            (equipement.getEquipementType() == EquipementType.FORFAITS || 
             equipement.getEquipementType() == EquipementType.PLAT ||
             equipement.getEquipementType() == EquipementType.COCKTAIL) && 
            equipement.getId() != null && !equipement.getId().isEmpty()) {
            // A failing load leaves an empty list instead of propagating, so the read still
            // succeeds without its composition.
            try {
                List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(equipement.getId());
                equipement.setEquipements(produitForfaits);
            } catch (Exception e) {
                // En cas d'erreur, initialiser avec une liste vide
                equipement.setEquipements(new ArrayList<>());
                log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}", 
                    equipement.getId(), e.getMessage());
            }
        }
        // Runs for every type, not only composites, to fill boisson shots or cocktail shot rows.
        hydrateBoissonAndCocktail(equipement);
    }

    /**
     * Boissons get their shots through shotService and cocktails get their cocktail_shots rows;
     * errors are logged and swallowed.
     */
    private void hydrateBoissonAndCocktail(Equipement equipement) {
        if (equipement == null || equipement.getId() == null || equipement.getId().isEmpty()) {
            return;
        }
        try {
            if (equipement.getEquipementType() == EquipementType.BOISSON) {
                shotService.hydrateBoissonShotsJson(equipement);
            } else if (equipement.getEquipementType() == EquipementType.COCKTAIL) {
                equipement.setCocktailShots(cocktailShotService.findByCocktailId(equipement.getId()));
            }
        } catch (Exception e) {
            log.warn("Erreur hydratation shots/cocktail pour {}: {}", equipement.getId(), e.getMessage());
        }
    }

    /**
     * Single-item variant; a failure leaves an empty list in place of the custom prices.
     */
    private void hydrateCustomPrise(Equipement equipement) {
        if (equipement == null || equipement.getId() == null || equipement.getId().isEmpty()) {
            return;
        }
        try {
            List<CustomPrise> customPriseList = customPriseService.getAllCustomPrisesByEquipementId(equipement.getId());
            equipement.setCustomPrises(customPriseList);
        } catch (Exception e) {
            // En cas d'erreur, initialiser avec une liste vide
            equipement.setCustomPrises(new ArrayList<>());
            log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}",
                    equipement.getId(), e.getMessage());
        }
    }


    /**
     * Hydrate une liste d'équipements avec leurs ProduitForfaits si ce sont des forfaits, plats ou cocktails.
     * Charge les ProduitForfaits et les stocke dans le champ equipements de chaque équipement.
     * Hydrate aussi les shots des boissons et les cocktail_shots des cocktails.
     * 
     * @param equipements la liste d'équipements à hydrater
     */
    private void hydrateProduitForfaits(List<Equipement> equipements) {
        if (equipements == null || equipements.isEmpty()) {
            return;
        }
        // Boisson shots for the whole list are filled by one batched call; compositions and
        // cocktail shots below are loaded per item, with one query each.
        shotService.hydrateBoissonShotsJson(equipements);
        for (Equipement equipement : equipements) {
            if (equipement != null && 
                (equipement.getEquipementType() == EquipementType.FORFAITS || 
                 equipement.getEquipementType() == EquipementType.PLAT ||
                 equipement.getEquipementType() == EquipementType.COCKTAIL) && 
                equipement.getId() != null && !equipement.getId().isEmpty()) {
                try {
                    List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(equipement.getId());
                    equipement.setEquipements(produitForfaits);
                } catch (Exception e) {
                    // En cas d'erreur, initialiser avec une liste vide
                    equipement.setEquipements(new ArrayList<>());
                    log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}", 
                        equipement.getId(), e.getMessage());
                }
            }
            if (equipement != null && equipement.getEquipementType() == EquipementType.COCKTAIL) {
                try {
                    equipement.setCocktailShots(cocktailShotService.findByCocktailId(equipement.getId()));
                } catch (Exception e) {
                    log.warn("Erreur hydratation cocktail pour {}: {}", equipement.getId(), e.getMessage());
                }
            }
        }
    }

    /**
     * Loads custom prices for the whole list in one query and groups them by equipementId. Each
     * item gets its own mutable list, empty when it has none, so changing one item's list does not
     * affect another.
     */
    private void hydrateCustomPrise(List<Equipement> equipements) {
        if (equipements == null || equipements.isEmpty()) {
            return;
        }
        List<String> ids = equipements.stream()
                .map(Equipement::getId)
                .filter(id -> id != null && !id.isBlank())
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return;
        }
        Map<String, List<CustomPrise>> byEquipement = customPriseService.getAllCustomPrisesByEquipementIds(ids)
                .stream()
                .filter(cp -> cp.getEquipementId() != null)
                .collect(Collectors.groupingBy(CustomPrise::getEquipementId));
        for (Equipement equipement : equipements) {
            equipement.setCustomPrises(new ArrayList<>(
                    byEquipement.getOrDefault(equipement.getId(), List.of())));
        }
    }

    /**
     * Returns a live equipement with composition, shots, custom prices and declinaisons filled in.
     * The custom-price query runs whether or not the equipement exists. A null or empty id returns
     * empty without any query.
     */
    @Override
    public Optional<Equipement> getEquipementById(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndDeleteAtIsNull(id);
        // Hydrater avec les ProduitForfaits si c'est un forfait
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        List<CustomPrise> customPriseList = customPriseService.getAllCustomPrisesByEquipementId(id);
        equipementOpt.ifPresent(eq -> eq.setCustomPrises(customPriseList));
        equipementOpt.ifPresent(equipementDeclinaisonService::hydrate);
        return equipementOpt;
    }

    /**
     * No hydration: the returned entities carry only their stored columns.
     */
    @Override
    public List<Equipement> getAllEquipementsByStructureId(String structureId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return equipementRepository.findAllActiveByStructureId(structureId);
    }

    @Override
    public boolean existsById(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return equipementRepository.existsByIdAndDeleteAtIsNull(id);
    }

    /**
     * Pages SERVICE items of a structure with native SQL. The data query and a COUNT query are
     * built with identical WHERE clauses and bound with identical parameters, and PageImpl
     * combines them. With departementIds, only services whose departement_list shares an id with
     * the list are returned, so services without departements drop out.
     */
    @Override
    public Page<Equipement> findAllServices(List<String> departementIds, String structureId, Pageable pageable) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (departementIds != null && !departementIds.isEmpty()) {
            // unnest of a NULL or empty array yields no rows, so EXISTS is false for services
            // without departement.
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        // Sorting applies to the data query only; a prix sort orders by the computed TTC sale
        // price.
        appendNativeOrderBy(sql, pageable, structureId, true);
        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        Query countQuery = entityManager.createNativeQuery(countSql.toString())
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }
        // The offset is narrowed to int, while Pageable's offset is a long.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }

    /**
     * Scope departements of a user:
     * - User has no departements -> null
     * - User filter list provided -> intersect with user departements
     * - No filter list provided -> user departements
     */
    private List<String> resolveUserDepartementFilter(String userId, List<String> requestedDepartementIds) {
        List<String> userDepartementIds = departementStructureidRepository.findByUserId(userId)
            .stream()
            .map(DepartementStructureid::getDepartementId)
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .distinct()
            .collect(Collectors.toList());

        if (userDepartementIds.isEmpty()) {
            return null;
        }

        if (requestedDepartementIds == null || requestedDepartementIds.isEmpty()) {
            return userDepartementIds;
        }

        Set<String> requestedIds = requestedDepartementIds.stream()
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .collect(Collectors.toSet());

        if (requestedIds.isEmpty()) {
            return userDepartementIds;
        }

        // Example: a user in D1 and D2 asking for " D2 " and D3 gets [D2], in the user's order.
        // Asking only for D3 gives an empty list, which callers turn into an empty page. A request
        // made only of blanks gives the user's full list.
        return userDepartementIds.stream()
            .filter(requestedIds::contains)
            .collect(Collectors.toList());
    }

    /**
     * Departement-scoped search of SERVICE items. effectiveDepartementIds has three states: null
     * when the user has no departement, giving only services without departement; empty when the
     * requested ids share nothing with the user's, giving an empty page without any query;
     * otherwise, services without departement plus those overlapping the list.
     */
    @Override
    public Page<Equipement> findAllServicesAdvanced(String structureId, String userId, Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds, List<String> serviceRangeTypes, List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );

        // The free-text filter is trimmed and bound as a parameter inside LIKE '%…%' on
        // lower-cased name, barcode and description. A % or _ typed by the user still acts as a
        // LIKE wildcard.
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (userHasNoDepartement) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            sql.append("AND e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])) ");
        }

        // Column filters add cfN placeholders to both queries in the same order, and
        // bindColumnFilterParams below binds the same names on each query.
        appendColumnFiltersForNativeQuery(sql, columnFilters, structureId, true);
        appendNativeOrderBy(sql, pageable, structureId, true);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e WHERE e.equipement_type = :equipementType AND e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (userHasNoDepartement) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            countSql.append("AND e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])) ");
        }
        appendColumnFiltersForNativeQuery(countSql, columnFilters, structureId, true);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
            .setParameter("equipementType", EquipementType.SERVICE.name())
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        // userHasNoDepartement being false means the list is non-null here, and the early return
        // above ensures it is non-empty.
        if (!userHasNoDepartement && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            query.setParameter("serviceRangeTypes", serviceRangeTypes.toArray(new String[0]));
            countQuery.setParameter("serviceRangeTypes", serviceRangeTypes.toArray(new String[0]));
        }
        bindColumnFilterParams(query, columnFilters);
        bindColumnFilterParams(countQuery, columnFilters);

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllEquipementsByStructureId(String structureId, Pageable pageable, String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // A blank filter is passed to the repository as null.
        return equipementRepository.findAllEquipementsByStructureId(structureId, (filter == null || filter.trim().isEmpty()) ? null : filter.trim(), pageable);
    }

    /**
     * Retrieves all equipements by structureId and fournisseurId.
     *
     * @param structureId   structure id
     * @param fournisseurId fournisseur id
     * @param filter        filter keyword
     * @param pageable      pageable
     * @return page of equipements
     */
    @Override
    public Page<Equipement> findAllEquipementsByFournisseurId(final String structureId, final String fournisseurId, final String filter, final Pageable pageable) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // filter is passed through untrimmed and unnormalised here, and fournisseurId is not
        // checked.
        return equipementRepository
                .findAllEquipementsByStructureIdAndFournisseurId(structureId, fournisseurId, filter, pageable);
    }

    /**
     * Retrieves all equipements by structureId, fournisseurId and the user's departements.
     *
     * @param structureId   structure id
     * @param fournisseurId fournisseur id
     * @param userId        user id
     * @param filter        filter keyword
     * @param pageable      pageable
     * @return page of equipements
     */
    @Override
    public Page<Equipement> findAllEquipementsWithFournisseurId(final String structureId, final String fournisseurId, final String userId,
                                                                final String filter,
                                                                final Pageable pageable) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Find departements for the given user
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        // A user without departement sends an empty array; what that array matches is decided by
        // the repository query.
        String[] arrayDeptIds = userHasNoDepartement ? new String[0] : effectiveDepartementIds.toArray(new String[0]);
        return equipementRepository
                .findAllEquipementsByStructureIdAndFournisseurIdAndDepartementsId(structureId,
                        fournisseurId,
                        arrayDeptIds,
                        filter,
                        pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsApprovissionnement(final String structureId, final Pageable pageable, final String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return equipementRepository
            .findAllEquipementsApprovissionnement(structureId, (filter == null || filter.trim().isEmpty()) ? null : filter.trim(), pageable);
    }

    /**
     * Structure-wide search over every equipement type, with text, category, departement and
     * supplier filters. Departement filtering requires an overlap, so items without departements
     * drop out when ids are given. No column filters or user scoping apply. The page is hydrated
     * with category titles and supplier objects before the count runs.
     */
    @Override
    public Page<Equipement> findAllEquipementsAdvanced(
            String structureId,
            Pageable pageable,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        StringBuilder sql = new StringBuilder(
                "SELECT e.* FROM equipement e WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        appendNativeOrderBy(sql, pageable, structureId, true);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e WHERE e.structure_id = :structureId AND e.delete_at IS NULL "
        );
        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        Query countQuery = entityManager.createNativeQuery(countSql.toString())
            .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();
        hydrateCategoryAndFournisseurNames(results);
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllEquipementsMagasinAdvanced(
        String structureId,
        String userId,
        Pageable pageable,
        String filter,
        java.util.List<String> categoryIds,
        java.util.List<String> departementIds,
        java.util.List<String> fourniseurIds,
        java.util.List<ColumnFilterDTO> columnFilters,
        String stockStatus) {
        // Magasin screen: the PRODUIT search with an optional stock status, as handled by
        // appendStockStatusFilter.
        return findAllEquipementsByTypeAdvanced(
            EquipementType.PRODUIT,
            structureId,
            userId,
            pageable,
            filter,
            categoryIds,
            departementIds,
            fourniseurIds,
            columnFilters,
            stockStatus);
    }

    @Override
    public Page<Equipement> findAllEquipementsByTypeAdvanced(
        EquipementType equipementType,
        String structureId,
        String userId,
        Pageable pageable,
        String filter,
        java.util.List<String> categoryIds,
        java.util.List<String> departementIds,
        java.util.List<String> fourniseurIds,
        java.util.List<ColumnFilterDTO> columnFilters) {
        // Same search without a stock status restriction
        return findAllEquipementsByTypeAdvanced(
            equipementType,
            structureId,
            userId,
            pageable,
            filter,
            categoryIds,
            departementIds,
            fourniseurIds,
            columnFilters,
            null);
    }

    /**
     * @param filter texte de recherche sur le nom, le code-barres et la description
     * @param categoryIds liste d'IDs de catégories
     * @param departementIds liste d'IDs de départements
     * @param fourniseurIds liste d'IDs de fournisseurs
     * @param stockStatus filtre de statut de stock
     * @param columnFilters filtres par colonne — optionnel
     */
    private Page<Equipement> findAllEquipementsByTypeAdvanced(
            EquipementType equipementType,
            String structureId,
            String userId,
            Pageable pageable,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            List<ColumnFilterDTO> columnFilters,
            String stockStatus) {

        // Validation : structureId et equipementType sont requis, les autres filtres sont optionnels
        if (equipementType == null) {
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Departement scoping here works differently from the callers of
        // resolveUserDepartementFilter with a request list. Requested ids are used as given,
        // without intersecting them with the user's, and match only by overlap. With no requested
        // ids and a userId, a user without departement sees items without departement, and a user
        // with departements sees those plus overlapping items. With neither, no departement clause
        // is added.
        boolean noUserId = userId == null || userId.trim().isEmpty();
        List<String> requestedDepartementIds = normalizeIds(departementIds);
        boolean hasRequestedDepartements = !requestedDepartementIds.isEmpty();

        // Récupérer les départements de l'utilisateur si userId est fourni
        List<String> userDepartementIds = noUserId ? null : resolveUserDepartementFilter(userId, null);

        // Si le user connecté n'a pas de département, et qu'aucune liste de départements n'est sélectionnée,
        // alors on attend des produits/services sans département.
        boolean userHasNoDepartement = !noUserId && !hasRequestedDepartements && (userDepartementIds == null);

        // S'il n'y a ni userId ni requestedDepartements, on ne filtre pas par département
        List<String> effectiveDepartementIds = hasRequestedDepartements ? requestedDepartementIds : userDepartementIds;

        if (hasRequestedDepartements && (effectiveDepartementIds == null || effectiveDepartementIds.isEmpty())) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        if (!hasRequestedDepartements && !userHasNoDepartement && effectiveDepartementIds != null && effectiveDepartementIds.isEmpty()) {
            // Si aucun résultat n'est attendu côté départements, retourner une page vide
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        StringBuilder sql = new StringBuilder(
                "SELECT e.* FROM equipement e " +
                        "WHERE e.equipement_type = :equipementType " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL "
        );
        // PRODUIT searches also leave out rows flagged accompagnement_est_supplement, reading a
        // null flag as false.
        if (equipementType == EquipementType.PRODUIT) {
            sql.append("AND COALESCE(e.accompagnement_est_supplement, false) = false ");
            sql.append("AND COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') ");
        }

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
               .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        // Filtre catégorie : e.category_id = ANY(...)
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        if (hasRequestedDepartements) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        } else if (userHasNoDepartement) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            // Les équipements sans département sont toujours affichés, ainsi que ceux correspondant aux départements de l'utilisateur
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR ")
               .append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

            // The stock status adds a fixed clause without parameters, so nothing needs binding;
            // an unknown status adds nothing.
            appendStockStatusFilter(sql, stockStatus);

        appendColumnFiltersForNativeQuery(sql, columnFilters, structureId, true);

        appendNativeOrderBy(sql, pageable, structureId, true);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("equipementType", equipementType.name())
                .setParameter("structureId", structureId);

        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        // Construction de la requête de count via la même logique
        StringBuilder countSql = new StringBuilder(
                "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.equipement_type = :equipementType " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL "
        );
        if (equipementType == EquipementType.PRODUIT) {
            countSql.append("AND COALESCE(e.accompagnement_est_supplement, false) = false ");
            countSql.append("AND COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') ");
        }

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ")
                    .append("     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (hasRequestedDepartements) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        } else if (userHasNoDepartement) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            // Les équipements sans département sont toujours affichés, ainsi que ceux correspondant aux départements de l'utilisateur
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0 OR ")
                    .append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        appendStockStatusFilter(countSql, stockStatus);

        appendColumnFiltersForNativeQuery(countSql, columnFilters, structureId, true);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("equipementType", equipementType.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        // Bound whenever the list is non-empty, which matches exactly the two branches above that
        // reference :departementIds.
        if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        bindColumnFilterParams(query, columnFilters);
        bindColumnFilterParams(countQuery, columnFilters);

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        @SuppressWarnings("unchecked")
        List<Equipement> results = (List<Equipement>) query.getResultList();

        // regressement (PRODUIT uniquement)
        List<String> ids = results.stream().map(Equipement::getId).toList();
        // For PRODUIT pages only, regressementPourLecture runs on the page's ids and the rows are
        // fetched again, so the returned entities come from after that call instead of from the
        // search itself.
        if (equipementType == EquipementType.PRODUIT) {
            regressementPourLecture(structureId, ids);
            // recharger proprement
            results = equipementRepository.findAllByIdsOrdered(ids.toArray(new String[0]));
        }

        hydrateCategoryAndFournisseurNames(results);
        hydrateProduitForfaits(results);
        hydrateCustomPrise(results);
        equipementDeclinaisonService.hydrate(results);

        // The count runs after hydration and follows the WHERE clauses, not the reloaded rows.
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }

    /**
     * Peuple {@link Equipement#setCategory} et {@link Equipement#setFourniseurUserAccount} depuis les IDs
     * {@code category_id} / {@code fourniseur_id}.
     */
    private void hydrateCategoryAndFournisseurNames(List<Equipement> equipements) {
        if (equipements == null || equipements.isEmpty()) {
            return;
        }
        List<String> categoryIds = equipements.stream()
                .map(Equipement::getCategoryId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();
        List<String> fourniseurIds = equipements.stream()
                .map(Equipement::getFourniseurId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();
        // Two batched lookups; duplicate ids keep the first entity. A category with a null titre
        // maps to an empty string, which then replaces the item's category text.
        Map<String, String> categoryById = categoryIds.isEmpty()
                ? Collections.emptyMap()
                : categoryRepository.findAllById(categoryIds).stream()
                        .collect(Collectors.toMap(Category::getId, c -> c.getTitre() != null ? c.getTitre() : "", (a, b) -> a));
        Map<String, Fourniseur> fournisseurById = fourniseurIds.isEmpty()
                ? Collections.emptyMap()
                : fourniseurRepository.findAllById(fourniseurIds).stream()
                        .collect(Collectors.toMap(Fourniseur::getId, Function.identity(), (a, b) -> a));
        // Ids are trimmed before lookup; items whose id is not found keep their current category
        // text and supplier.
        for (Equipement e : equipements) {
            String cid = e.getCategoryId() != null ? e.getCategoryId().trim() : "";
            if (!cid.isEmpty() && categoryById.containsKey(cid)) {
                e.setCategory(categoryById.get(cid));
            }
            String fid = e.getFourniseurId() != null ? e.getFourniseurId().trim() : "";
            if (!fid.isEmpty() && fournisseurById.containsKey(fid)) {
                e.setFourniseurUserAccount(fournisseurById.get(fid));
            }
        }
    }

    /**
     * Drops nulls and blanks, trims and removes duplicates while keeping first-seen order: [" a ",
     * null, "", "a", "b"] gives [a, b].
     */
    private List<String> normalizeIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return Collections.emptyList();
        return ids.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Lists PRODUIT items with expiry statistics. A CTE groups each product with its live
     * historique_approv rows into three amounts (expired, expiring, still good), built by
     * PeremptionSqlFragments around the FROM, filters and GROUP BY appended here. The count and
     * data queries each start from a copy of the same CTE text, so both take the same parameters.
     * Page rows are then reloaded as entities in SQL order and paired with their three amounts.
     */
    @Override
    public Page<EquipementPeremptionRowDto> findAllEquipementsMagasinPeremptionAdvanced(
            String structureId,
            String userId,
            Pageable pageable,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> fourniseurIds,
            PeremptionStatusFilter peremptionStatus,
            List<ColumnFilterDTO> columnFilters
    ) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = (effectiveDepartementIds == null);
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        // A null status defaults to TOUS, which appendPeremptionStatusWhere turns into "expired or
        // expiring".
        PeremptionStatusFilter status = (peremptionStatus != null) ? peremptionStatus : PeremptionStatusFilter.TOUS;

        /*
         * CTE stats_peremption_per_equipment filtrée par statut de péremption ; le SELECT final
         * remonte l'identifiant equipement pour rechargement JPA.
         */
        StringBuilder cteSql = new StringBuilder("WITH stats_peremption_per_equipment AS (\n");
        PeremptionSqlFragments.beginStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append("    FROM equipement e\n");
        // The LEFT JOIN keeps products that have no approvisionnement row at all.
        cteSql.append("    LEFT JOIN historique_approv ha ON ha.equipement_id = e.id AND ha.structure_id = e.structure_id AND ha.delete_at IS NULL\n");
        cteSql.append("    WHERE e.delete_at IS NULL\n");
        cteSql.append("    AND e.structure_id = :structureId\n");
        cteSql.append("    AND e.equipement_type = 'PRODUIT'\n");
        appendMagasinProduitFiltersForNativeQuery(cteSql, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        appendColumnFiltersForNativeQuery(cteSql, columnFilters, structureId, true);
        cteSql.append("    GROUP BY e.id, e.qte_restante, e.alert_peremption\n");
        PeremptionSqlFragments.endStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append(")\n");

        // Copying the CTE builder gives count and data identical text up to this point, so the
        // same binding helpers suit both.
        StringBuilder countSql = new StringBuilder(cteSql);
        countSql.append("SELECT COUNT(*) FROM stats_peremption_per_equipment s\n");
        countSql.append("WHERE 1=1\n");
        appendPeremptionStatusWhere(countSql, status);

        String orderClause = resolvePeremptionOrderClause(pageable, structureId);

        StringBuilder dataSql = new StringBuilder(cteSql);
        dataSql.append("SELECT s.equipement_id, s.deja_perime, s.encour_de_permemtion, s.encor_bien\n");
        dataSql.append("FROM stats_peremption_per_equipment s\n");
        // Joining equipement again lets the ORDER BY use e.name and the sale price expression.
        dataSql.append("JOIN equipement e ON e.id = s.equipement_id\n");
        dataSql.append("WHERE 1=1\n");
        appendPeremptionStatusWhere(dataSql, status);
        dataSql.append("ORDER BY ").append(orderClause).append("\n");

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("structureId", structureId);
        bindMagasinPeremptionParams(countQuery, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        bindColumnFilterParams(countQuery, columnFilters);

        Query dataQuery = entityManager.createNativeQuery(dataSql.toString())
                .setParameter("structureId", structureId);
        bindMagasinPeremptionParams(dataQuery, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        bindColumnFilterParams(dataQuery, columnFilters);

        dataQuery.setFirstResult((int) pageable.getOffset());
        dataQuery.setMaxResults(pageable.getPageSize());

        long total = ((Number) countQuery.getSingleResult()).longValue();
        // An empty count returns before the data query runs.
        if (total == 0) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        @SuppressWarnings("unchecked")
        List<Object[]> rows = dataQuery.getResultList();
        List<String> orderedIds = new ArrayList<>();
        List<Double> dejaList = new ArrayList<>();
        List<Double> encourList = new ArrayList<>();
        List<Double> encorList = new ArrayList<>();
        for (Object[] row : rows) {
            // Ids and amounts are kept in parallel lists indexed by SQL row position: the third
            // row's amounts sit at index 2 of each list.
            orderedIds.add(Objects.toString(row[0], null));
            dejaList.add(toDoubleMetric(row[1]));
            encourList.add(toDoubleMetric(row[2]));
            encorList.add(toDoubleMetric(row[3]));
        }

        // Runs on the page ids before the reload, so the entities paired below come from after the
        // regressement.
        regressementPourLecture(structureId, orderedIds);

        // Reloaded entities are keyed by id; the loop below restores SQL order and skips any id
        // the reload did not return.
        Map<String, Equipement> eqMap = equipementRepository.findAllByIdsOrdered(orderedIds.toArray(new String[0]))
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Equipement::getId, Function.identity(), (a, b) -> a));

        List<EquipementPeremptionRowDto> content = new ArrayList<>();
        for (int i = 0; i < orderedIds.size(); i++) {
            String id = orderedIds.get(i);
            Equipement eq = eqMap.get(id);
            if (eq != null) {
                content.add(new EquipementPeremptionRowDto(eq, dejaList.get(i), encourList.get(i), encorList.get(i)));
            }
        }
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * Native aggregates may arrive as any Number subtype, such as BigDecimal or Long. Null gives
     * 0.0 and other values are parsed from text: "2.5" gives 2.5, while text that cannot be parsed
     * throws NumberFormatException.
     */
    private static double toDoubleMetric(Object v) {
        if (v == null) {
            return 0.0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return Double.parseDouble(v.toString());
    }

    /**
     * Filtres textuels / categorie / departement / fournisseur sur la passe detail de la CTE peremption.
     */
    private void appendMagasinProduitFiltersForNativeQuery(StringBuilder sql,
                                                          String normalizedFilter,
                                                          boolean userHasNoDepartement,
                                                          List<String> effectiveDepartementIds,
                                                          List<String> categoryIds,
                                                          List<String> fourniseurIds) {
        if (normalizedFilter != null) {
            sql.append("  AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ");
            sql.append("       LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ");
            sql.append("       LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("  AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        // These conditions must stay identical to those in bindMagasinPeremptionParams. A
        // placeholder appended without its binding, or a binding without its placeholder, makes
        // the native query fail.
        if (userHasNoDepartement) {
            sql.append("  AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("  AND (");
            sql.append("e.departement_list IS NULL OR ");
            sql.append("array_length(e.departement_list, 1) IS NULL OR ");
            sql.append("array_length(e.departement_list, 1) = 0 OR ");
            sql.append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))");
            sql.append(") ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("  AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
    }

    /**
     * The structure's default margin, used in SQL when an item's marge_produit is NULL; an unknown
     * structure or a null margin gives 0.0.
     */
    private double getStructureMargePercent(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getMargeProduit)
                .map(m -> m != null ? m.doubleValue() : 0.0)
                .orElse(0.0);
    }

    /**
     * SQL version of the TTC sale price: a positive costum_prix wins, otherwise prix × (1 +
     * margin/100) × (1 + TVA/100), using the structure's margin when marge_produit is NULL.
     * Example: prix 100, no item margin, structure margin 20, TVA 18 gives 100 × 1.2 × 1.18 =
     * 141.6. Both rates are concatenated into the SQL text as Java double literals such as 18.0.
     */
    private String salePriceTtcSqlExpression(String structureId) {
        double tva = getStructureTvaPercent(structureId);
        double margeDef = getStructureMargePercent(structureId);
        return "(CASE WHEN COALESCE(e.costum_prix, 0) > 0 THEN COALESCE(e.costum_prix, 0) ELSE COALESCE(e.prix, 0) * "
                + "(1.0 + COALESCE(e.marge_produit, " + margeDef + ") / 100.0) * (1.0 + " + tva + " / 100.0) END)";
    }

    /**
     * Excluding tax and ignoring costum_prix: prix 100 with a margin of 20 gives 120.
     */
    private String salePriceHtSqlExpression(String structureId) {
        double margeDef = getStructureMargePercent(structureId);
        return "(COALESCE(e.prix, 0) * (1.0 + COALESCE(e.marge_produit, " + margeDef + ") / 100.0))";
    }

    private String salePriceSqlExpression(String structureId, boolean ttc) {
        return ttc ? salePriceTtcSqlExpression(structureId) : salePriceHtSqlExpression(structureId);
    }

    private void appendNativeOrderBy(StringBuilder sql, Pageable pageable, String structureId, boolean prixAsTtc) {
        appendNativeOrderBy(sql, pageable, structureId, prixAsTtc, "e.name ASC");
    }

    /**
     * Only the first sort order is used; without sorting, defaultOrder applies, which is the name
     * unless the caller passes another.
     */
    private void appendNativeOrderBy(
            StringBuilder sql,
            Pageable pageable,
            String structureId,
            boolean prixAsTtc,
            String defaultOrder) {
        Sort sort = pageable.getSort();
        if (sort == null || !sort.isSorted()) {
            sql.append("ORDER BY ").append(defaultOrder).append(" ");
            return;
        }

        Sort.Order order = sort.iterator().next();
        String dir = order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC";
        String prop = order.getProperty() == null ? "" : order.getProperty().trim();
        String expr = switch (prop) {
            case "name" -> "e.name";
            case "codeBar", "code_bar" -> "e.code_bar";
            case "category" -> "e.category";
            case "qteRestante", "qte_restante" -> "e.qte_restante";
            case "perimeAt", "perime_at" -> "e.perime_at";
            case "fourniseurId", "fourniseur_id" -> "e.fourniseur_id";
            // Sorting by prix orders by the computed sale price, TTC or HT depending on prixAsTtc,
            // not by the stored purchase price.
            case "prix" -> salePriceSqlExpression(structureId, prixAsTtc);
            case "createAt", "create_at" -> "e.create_at";
            case "updateAt", "update_at" -> "e.update_at";
            case "deleteAt", "delete_at" -> "e.delete_at";
            case "description" -> "e.description";
            case "equipementType", "equipement_type" -> "e.equipement_type";
            case "availableOnWeb", "available_on_web", "enLigne", "en_ligne" -> "e.available_on_web";
            case "costumPrix", "costum_prix" -> "e.costum_prix";
            // Unknown properties are used as a column only when they are lower-case snake case:
            // "qte_alert_stock" gives e.qte_alert_stock, while "qteAlertStock" falls back to
            // e.name.
            default -> prop.matches("[a-z0-9_]+") ? "e." + prop : "e.name";
        };

        sql.append("ORDER BY ").append(expr).append(" ").append(dir).append(" ");
    }

    /**
     * Appends one AND clause per usable column filter. Entries with no column or no value, and
     * unknown columns, are skipped without using up a parameter index.
     */
    private void appendColumnFiltersForNativeQuery(
            StringBuilder sql,
            List<ColumnFilterDTO> columnFilters,
            String structureId,
            boolean prixAsTtc) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int i = 0;
        for (ColumnFilterDTO cf : columnFilters) {
            if (cf == null || cf.getColumn() == null || cf.getColumn().trim().isEmpty()
                    || cf.getValue() == null || cf.getValue().trim().isEmpty()) {
                continue;
            }
            String col = cf.getColumn().trim();
            String operator = cf.getOperator();
            // The index moves forward only for recognised columns: for filters [unknownCol, name,
            // prix], name binds cf0 and prix binds cf1. bindColumnFilterParams must skip the same
            // entries in the same order.
            String p = "cf" + i;
            boolean indexed = true;
            switch (col) {
                case "name" -> appendNativeTextFilter(sql, "e.name", p, operator);
                case "codeBar" -> appendNativeTextFilter(sql, "e.code_bar", p, operator);
                case "category" -> appendNativeTextFilter(sql, "e.category", p, operator);
                case "qteRestante" -> appendNativeNumberFilter(sql, "e.qte_restante", p, operator);
                case "prix" -> appendNativeNumberFilter(sql, salePriceSqlExpression(structureId, prixAsTtc), p, operator);
                case "perimeAt" -> ColumnFilterUtils.appendNativeDateFilter(sql, "e.perime_at", p, operator);
                // The supplier filter matches the supplier's nom through a subquery, not the
                // stored fourniseur_id.
                case "fourniseurId" -> {
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND EXISTS (SELECT 1 FROM fourniseur f WHERE f.id = e.fourniseur_id ")
                                .append("AND LOWER(COALESCE(f.nom, '')) = LOWER(:").append(p).append(")) ");
                    } else {
                        sql.append("AND EXISTS (SELECT 1 FROM fourniseur f WHERE f.id = e.fourniseur_id ")
                                .append("AND LOWER(COALESCE(f.nom, '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%'))) ");
                    }
                }
                default -> indexed = false;
            }
            if (indexed) {
                i++;
            }
        }
    }

    /**
     * Case-insensitive; a NULL column compares as an empty string. Exact match uses equality,
     * anything else uses a contains-style LIKE.
     */
    private void appendNativeTextFilter(StringBuilder sql, String columnExpr, String p, String operator) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("AND LOWER(COALESCE(").append(columnExpr).append(", '')) = LOWER(:").append(p).append(") ");
        } else {
            sql.append("AND LOWER(COALESCE(").append(columnExpr).append(", '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
        }
    }

    /**
     * A "contains" filter compares the number printed with two decimals, so 12.5 prints as "12.50"
     * and matches a typed "12.5" but not "12,5". Other operators compare numerically, with NULL
     * treated as 0.
     */
    private void appendNativeNumberFilter(StringBuilder sql, String columnExpr, String p, String operator) {
        String op = ColumnFilterUtils.normalizeOperator(operator);
        if ("contains".equals(op)) {
            sql.append("AND LOWER(TO_CHAR(COALESCE(").append(columnExpr).append(", 0), 'FM999999999999990.00')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
        } else {
            String sqlOp = ColumnFilterUtils.sqlNumberOperator(operator);
            sql.append("AND COALESCE(").append(columnExpr).append(", 0) ").append(sqlOp).append(" :").append(p).append(" ");
        }
    }

    /**
     * Mirrors appendColumnFiltersForNativeQuery: same skipped entries, same recognised columns,
     * same cfN numbering.
     */
    private void bindColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int i = 0;
        for (ColumnFilterDTO cf : columnFilters) {
            if (cf == null || cf.getColumn() == null || cf.getColumn().trim().isEmpty()
                    || cf.getValue() == null || cf.getValue().trim().isEmpty()) {
                continue;
            }
            String col = cf.getColumn().trim();
            switch (col) {
                // Text columns bind the trimmed value, and the post-increment uses up the index
                // exactly as the append step did.
                case "name", "codeBar", "category", "fourniseurId" ->
                        query.setParameter("cf" + i++, cf.getValue().trim());
                case "qteRestante", "prix" -> {
                    String op = ColumnFilterUtils.normalizeOperator(cf.getOperator());
                    if ("contains".equals(op)) {
                        query.setParameter("cf" + i, cf.getValue().trim());
                    } else {
                        // A number that cannot be parsed binds 0, so "abc" with ">" filters for
                        // values above 0.
                        Double n = ColumnFilterUtils.parseNumber(cf.getValue());
                        query.setParameter("cf" + i, n != null ? n : 0d);
                    }
                    i++;
                }
                case "perimeAt" -> {
                    query.setParameter("cf" + i, ColumnFilterUtils.bindDateParamValue(cf.getValue(), cf.getOperator()));
                    i++;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Binds only what appendMagasinProduitFiltersForNativeQuery appended, under the same
     * conditions.
     */
    private void bindMagasinPeremptionParams(
            Query query,
            String normalizedFilter,
            boolean userHasNoDepartement,
            List<String> effectiveDepartementIds,
            List<String> categoryIds,
            List<String> fourniseurIds) {
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        if (!userHasNoDepartement && effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
    }

    /**
     * Case-insensitive status. With an alert level of 5: stock 8 is NORMAL, 5 is ALERTE, 0 or less
     * is RUPTURE. A NULL stock or alert level fails the comparisons and leaves the row out of
     * NORMAL and ALERTE; an unknown status adds nothing.
     */
    private static void appendStockStatusFilter(StringBuilder sql, String stockStatus) {
        if (stockStatus == null || stockStatus.isBlank()) {
            return;
        }
        switch (stockStatus.trim().toUpperCase()) {
            case "NORMAL" -> sql.append("AND e.qte_restante > e.qte_alert_stock AND e.qte_restante > 0 ");
            case "ALERTE" -> sql.append("AND e.qte_restante <= e.qte_alert_stock AND e.qte_restante > 0 ");
            case "RUPTURE" -> sql.append("AND e.qte_restante <= 0 ");
            default -> {
            }
        }
    }

    /**
     * status must be non-null; the default branch, reached for TOUS, keeps rows with any expired
     * or expiring stock.
     */
    private static void appendPeremptionStatusWhere(StringBuilder sql, PeremptionStatusFilter status) {
        switch (status) {
            case PERIME -> sql.append("AND s.deja_perime > 0\n");
            case EN_COURS -> sql.append("AND s.encour_de_permemtion > 0\n");
            case BIEN -> sql.append("AND s.encor_bien > 0\n");
            default -> sql.append("AND (s.deja_perime > 0 OR s.encour_de_permemtion > 0)\n");
        }
    }

    /**
     * Only the first sort order is used. Sorting by an amount breaks ties by name, and prix sorts
     * by the TTC expression. Unlike appendNativeOrderBy, unknown properties fall back to the name
     * and are never used as raw columns.
     */
    private String resolvePeremptionOrderClause(Pageable pageable, String structureId) {
        if (!pageable.getSort().isSorted()) {
            return "e.name ASC";
        }
        Sort.Order order = pageable.getSort().iterator().next();
        String dir = order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC";
        String prop = order.getProperty();
        if ("dejaPerime".equals(prop) || "deja_perime".equals(prop)) {
            return "s.deja_perime " + dir + ", e.name ASC";
        }
        if ("encourDePermemtion".equals(prop) || "encour_de_permemtion".equals(prop)) {
            return "s.encour_de_permemtion " + dir + ", e.name ASC";
        }
        if ("encorBien".equals(prop) || "encor_bien".equals(prop)) {
            return "s.encor_bien " + dir + ", e.name ASC";
        }
        if ("name".equals(prop)) {
            return "e.name " + dir;
        }
        if ("codeBar".equals(prop) || "code_bar".equals(prop)) {
            return "e.code_bar " + dir;
        }
        if ("qteRestante".equals(prop) || "qte_restante".equals(prop)) {
            return "e.qte_restante " + dir;
        }
        if ("prix".equals(prop)) {
            return salePriceTtcSqlExpression(structureId) + " " + dir + ", e.name ASC";
        }
        if ("category".equals(prop)) {
            return "e.category " + dir;
        }
        return "e.name ASC";
    }

    /**
     * Pages FORFAITS items with an optional text filter and strict departement overlap, with no
     * user scoping or column filters.
     */
    @Override
    public Page<Equipement> findAllForfaits(List<String> departementIds, String structureId, Pageable pageable, String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                      "WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }

        // prixAsTtc is false, so a prix sort here orders by the price before tax.
        appendNativeOrderBy(sql, pageable, structureId, false);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                           "WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    /**
     * Department-scoped forfait search following the three states of resolveUserDepartementFilter
     * described for findAllServicesAdvanced.
     */
    @Override
    public Page<Equipement> findAllForfaitsAdvanced(
            String structureId, String userId, Pageable pageable, String filter,
            List<String> categoryIds, List<String> departementIds,
            List<String> fourniseurIds, List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = effectiveDepartementIds == null;
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new PageImpl<>(
                    Collections.emptyList(), pageable, 0L);
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                      "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        if (userHasNoDepartement) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                       "OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                       "OR array_length(e.departement_list, 1) = 0 OR " +
                       "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                       "WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        // Column filters on prix use the price before tax here, matching the sort below.
        appendColumnFiltersForNativeQuery(sql, columnFilters, structureId, false);
        appendNativeOrderBy(sql, pageable, structureId, false);

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                          "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        if (userHasNoDepartement) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                            "OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL " +
                            "OR array_length(e.departement_list, 1) = 0 OR " +
                            "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                            "WHERE dept = ANY(CAST(:departementIds AS text[])))) ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        appendColumnFiltersForNativeQuery(countSql, columnFilters, structureId, false);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("equipementType", EquipementType.FORFAITS.name())
                .setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        if (!userHasNoDepartement && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        bindColumnFilterParams(query, columnFilters);
        bindColumnFilterParams(countQuery, columnFilters);

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        List<Equipement> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
            OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable, String filter) {
        // Same search without column filters.
        return findAllDeletedEquipementsByCreateDateBetween(
                startDate, endDate, structureId, pageable, filter, null);
    }

    /**
     * Lists deleted equipements whose create_at lies in the range; BETWEEN includes both ends. The
     * range applies to creation, not to the deletion date, and the default order is newest
     * deletion first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
            OffsetDateTime startDate, OffsetDateTime endDate,
            String structureId, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("La date de début est requise");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("La date de fin est requise");
        }
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("La date de début ne peut pas être après la date de fin");
        }

        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NOT NULL " +
            "AND e.create_at BETWEEN :startDate AND :endDate ");

        // The deleted-items filter also searches trock_name and code_n_p_i_u, but not description.
        if (normalizedFilter != null) {
            sql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }

        appendDeletedEquipementColumnFilters(sql, columnFilters, structureId);
        appendNativeOrderBy(sql, pageable, structureId, true, "e.delete_at DESC");

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class)
                .setParameter("structureId", structureId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate);

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NOT NULL " +
            "AND e.create_at BETWEEN :startDate AND :endDate ");

        if (normalizedFilter != null) {
            countSql.append("AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        appendDeletedEquipementColumnFilters(countSql, columnFilters, structureId);

        Query countQuery = entityManager.createNativeQuery(countSql.toString())
                .setParameter("structureId", structureId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate);

        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
            countQuery.setParameter("filter", normalizedFilter);
        }
        bindDeletedEquipementColumnFilterParams(query, columnFilters);
        bindDeletedEquipementColumnFilterParams(countQuery, columnFilters);

        query.setFirstResult((int) pageable.getOffset());
        int pageSize = pageable.getPageSize();
        query.setMaxResults(pageSize);

        List<Equipement> results = query.getResultList();

        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(results, pageable, total);
    }

    // Parameter names (cf0, cf1, ...) must follow the same order as in bindDeletedEquipementColumnFilterParams
    private void appendDeletedEquipementColumnFilters(StringBuilder sql, List<ColumnFilterDTO> columnFilters, String structureId) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int paramIndex = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            String paramName = "cf" + paramIndex;
            String operator = filter.getOperator();
            // Handles its own column set, in which equipementType is compared as text and prix
            // always uses the TTC expression.
            boolean applied = switch (column) {
                case "codeBar" -> {
                    appendNativeTextFilter(sql, "e.code_bar", paramName, operator);
                    yield true;
                }
                case "name" -> {
                    appendNativeTextFilter(sql, "e.name", paramName, operator);
                    yield true;
                }
                case "equipementType" -> {
                    appendNativeTextFilter(sql, "e.equipement_type::text", paramName, operator);
                    yield true;
                }
                case "prix" -> {
                    appendNativeNumberFilter(sql, salePriceTtcSqlExpression(structureId), paramName, operator);
                    yield true;
                }
                case "qteRestante" -> {
                    appendNativeNumberFilter(sql, "e.qte_restante", paramName, operator);
                    yield true;
                }
                case "updateAt" -> {
                    ColumnFilterUtils.appendNativeDateFilter(sql, "e.update_at", paramName, operator);
                    yield true;
                }
                case "deleteAt" -> {
                    ColumnFilterUtils.appendNativeDateFilter(sql, "e.delete_at", paramName, operator);
                    yield true;
                }
                default -> false;
            };
            if (applied) {
                paramIndex++;
            }
        }
    }

    /**
     * Binds in the same order as appendDeletedEquipementColumnFilters, numbers that cannot be
     * parsed becoming 0.0.
     */
    private void bindDeletedEquipementColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int paramIndex = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            switch (column) {
                case "codeBar", "name", "equipementType" -> {
                    query.setParameter("cf" + paramIndex, filter.getValue().trim());
                    paramIndex++;
                }
                case "updateAt", "deleteAt" -> {
                    query.setParameter("cf" + paramIndex, ColumnFilterUtils.bindDateParamValue(
                            filter.getValue(), filter.getOperator()));
                    paramIndex++;
                }
                case "prix", "qteRestante" -> {
                    String op = ColumnFilterUtils.normalizeOperator(filter.getOperator());
                    if ("contains".equals(op)) {
                        query.setParameter("cf" + paramIndex, filter.getValue().trim());
                    } else {
                        Double num = ColumnFilterUtils.parseNumber(filter.getValue());
                        query.setParameter("cf" + paramIndex, num != null ? num : 0.0d);
                    }
                    paramIndex++;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Unlike findByIdAndStructureId below, the repository lookup used here is not the
     * DeleteAtIsNull variant.
     */
    @Override
    public Optional<Equipement> findEquipementByIdMouvement(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndStructureId(id, structureId);
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        return equipementOpt;
    }

    @Override
    public Optional<Equipement> findByIdAndStructureId(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Only live rows in the given structure are returned, with composition and shots hydrated.
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        return equipementOpt;
    }

    /**
     * Copies catalogue fields of an equipement into a new row for another structure. Stock and
     * sales counters start at 0, while the category, guarantee, unit and supplier ids are blanked
     * and their text labels kept. No movement or price history is written.
     */
    @Override
    public Equipement insertEquipementInOtherStructure(Equipement equipement) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }
        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure de destination est requis");
        }
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de liaison de destination est requis");
        }

        Equipement newEquipement = new Equipement();
        newEquipement.setApiObjetId(equipement.getApiObjetId() != null ? equipement.getApiObjetId() : "");
        newEquipement.setStructureId(equipement.getStructureId());

        newEquipement.setName(equipement.getName());
        newEquipement.setTrockName(equipement.getTrockName());
        newEquipement.setSubCategory(equipement.getSubCategory());
        newEquipement.setCodeBar(equipement.getCodeBar());
        newEquipement.setCodeNPIU(equipement.getCodeNPIU());
        newEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        newEquipement.setDescription(equipement.getDescription());

        newEquipement.setPrix(equipement.getPrix());
        newEquipement.setPrixPromotion(equipement.getPrixPromotion());
        newEquipement.setCostumPrix(equipement.getCostumPrix());
        newEquipement.setRemisePrix(equipement.getRemisePrix());
        newEquipement.setDebutPromotion(equipement.getDebutPromotion());
        newEquipement.setFinPromotion(equipement.getFinPromotion());
        newEquipement.setMargeProduit(equipement.getMargeProduit());

        newEquipement.setAvailableOnWeb(equipement.getAvailableOnWeb() != null ? equipement.getAvailableOnWeb() : false);
        newEquipement.setNombreLivree(equipement.getNombreLivree());
        newEquipement.setPriority(equipement.getPriority() != null ? equipement.getPriority() : 0);
        newEquipement.setUrlMedia(equipement.getUrlMedia());

        newEquipement.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
        newEquipement.setServiceRangeType(equipement.getServiceRangeType());
        newEquipement.setAlertPeremption(equipement.getAlertPeremption() != null ? equipement.getAlertPeremption() : 0);
        newEquipement.setPerimeAt(equipement.getPerimeAt());

        newEquipement.setSourceId(equipement.getSourceId());
        newEquipement.setQteSelectionne(0.0);

        newEquipement.setQteInitial(0.0);
        newEquipement.setQteRestante(0.0);
        newEquipement.setQteAlertStock(equipement.getQteAlertStock());
        newEquipement.setNbreVente(0.0);
        newEquipement.setNbreArticleVendu(0.0);

        newEquipement.setCategory(equipement.getCategory());
        newEquipement.setGaranty(equipement.getGaranty());
        newEquipement.setUnite(equipement.getUnite());
        // The ids refer to records of the source structure, so they are emptied and only the label
        // texts travel.
        newEquipement.setCategoryId("");
        newEquipement.setGarantyId("");
        newEquipement.setUniteId("");
        newEquipement.setFourniseurId("");

        if (equipement.getDepartementList() != null) {
            // The departement list is copied into a new ArrayList, so later changes to the source
            // list do not affect the new row.
            newEquipement.setDepartementList(new ArrayList<>(equipement.getDepartementList()));
        } else {
            newEquipement.setDepartementList(new ArrayList<>());
        }

        // The name is upper-cased after the copy and before validation, which requires apiObjetId,
        // structure, name, prix and margin.
        if (newEquipement.getName() != null) {
            newEquipement.setName(newEquipement.getName().trim().toUpperCase());
        }

        validateEquipement(newEquipement);

        System.err.println("insertEquipementInOtherStructure "+newEquipement);
        return equipementRepository.save(newEquipement);
    }

    /**
     * Turns characteristic entries into display labels. Entries in UUID form are looked up in the
     * category table and become "titre:description", or just the titre; UUIDs not found are
     * dropped with a warning. Other text is kept trimmed and blanks are dropped. For example, "
     * Rouge ", a UUID of a category with titre Taille and description XL, and "" give [Rouge,
     * Taille:XL].
     */
    private void resolveCaracteristiqueListNames(Equipement equipement) {
        List<String> list = equipement.getCaracteristiqueList();
        if (list == null || list.isEmpty()) {
            return;
        }
        List<String> resolved = new ArrayList<>();
        for (String value : list) {
            if (value == null || value.isBlank()) {
                continue;
            }
            String trimmed = value.trim();
            if (trimmed.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                categoryRepository.findById(trimmed).ifPresentOrElse(cat -> {
                    String titre = cat.getTitre() != null ? cat.getTitre() : "";
                    String desc = cat.getDescription() != null ? cat.getDescription() : "";
                    String label = !desc.isBlank() ? titre + ":" + desc : titre;
                    if (!label.isBlank()) resolved.add(label);
                }, () -> log.warn("Caractéristique introuvable pour l'id: {}", trimmed));
            } else {
                resolved.add(trimmed);
            }
        }
        equipement.setCaracteristiqueList(resolved);
    }

    /**
     * Résout categoryId / uniteId depuis le titre texte lorsque l'appelant n'a
     * renseigné que le nom. Recherche scopée structure + api_objet_id.
     */
    @Override
    public void resolveCategoryAndUnitIds(Equipement equipement) {
        if (equipement == null) {
            return;
        }
        String structureId = equipement.getStructureId();
        String apiObjetId = equipement.getApiObjetId();
        // Nothing is looked up without both structure and apiObjetId, since the lookups are scoped
        // by them.
        if (structureId == null || structureId.isBlank()
                || apiObjetId == null || apiObjetId.isBlank()) {
            return;
        }
        // Existing ids are never overwritten; the category title is matched ignoring case, within
        // the category type that goes with the equipement type.
        if ((equipement.getCategoryId() == null || equipement.getCategoryId().isBlank())
                && equipement.getCategory() != null && !equipement.getCategory().isBlank()) {
            categoryRepository.findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    equipement.getCategory().trim(),
                    categoryTypeFor(equipement),
                    structureId,
                    apiObjetId
            ).ifPresent(cat -> equipement.setCategoryId(cat.getId()));
        }
        if ((equipement.getUniteId() == null || equipement.getUniteId().isBlank())
                && equipement.getUnite() != null && !equipement.getUnite().isBlank()) {
            // The unit lookup uses the repository method without IgnoreCase, so its title must
            // match in case.
            categoryRepository.findByTitreAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    equipement.getUnite().trim(),
                    CategoryType.UNITE,
                    structureId,
                    apiObjetId
            ).ifPresent(cat -> equipement.setUniteId(cat.getId()));
        }
    }

    /**
     * PLAT and BOISSON have their own category types; every other type, cocktails and services
     * included, looks in PRODUIT categories.
     */
    private static CategoryType categoryTypeFor(Equipement equipement) {
        EquipementType t = equipement.getEquipementType();
        if (t == EquipementType.PLAT) {
            return CategoryType.PLAT;
        }
        if (t == EquipementType.BOISSON) {
            return CategoryType.BOISSON;
        }
        return CategoryType.PRODUIT;
    }

    /**
     * Price history rows need an employer, so plat, boisson and cocktail writes call this before
     * touching anything.
     */
    private void validateEmployerIdForPriceHistory(String employerId) {
        if (employerId == null || employerId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis pour l'historique des prix");
        }
    }

    /**
     * Prepares a plat for save and derives its numbers. COMPOSITION mode requires ingredients and
     * a sale price. Enabled accompaniments require 0 ≤ min ≤ max, and disabled ones are cleared.
     * Ingredients must be live PRODUIT or SERVICE items with positive quantities. With
     * ingredients, prix becomes their summed cost. In COMPOSITION mode, qteRestante and qteInitial
     * become the number of portions the ingredients allow.
     */
    private void preparePlat(Equipement plat, List<Equipement> ingredients) {
        plat.setEquipementType(EquipementType.PLAT);
        if (plat.getName() != null) {
            plat.setName(plat.getName().trim().toUpperCase());
        }
        if (plat.getSourceId() == null || plat.getSourceId().isBlank()) {
            plat.setSourceId(plat.getId() != null ? plat.getId() : "");
        }
        List<Equipement> compositionLines = ingredients != null ? ingredients : Collections.emptyList();
        if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION && compositionLines.isEmpty()) {
            throw new IllegalArgumentException("Un plat en mode COMPOSITION doit contenir au moins un ingrédient");
        }
        if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION && plat.getCostumPrix() == null) {
            throw new IllegalArgumentException("Le prix de vente du plat (costumPrix) est requis en mode COMPOSITION");
        }
        if (plat.getCostumPrix() != null && plat.getCostumPrix() < 0) {
            throw new IllegalArgumentException("Le prix de vente du plat ne peut pas être négatif");
        }
        if (Boolean.TRUE.equals(plat.getPlatAccompagnementsActif())) {
            Integer min = plat.getPlatAccompagnementMin();
            Integer max = plat.getPlatAccompagnementMax();
            if (min == null || max == null) {
                throw new IllegalArgumentException("Le minimum et le maximum d'accompagnements sont requis lorsque les accompagnements sont activés");
            }
            if (min < 0) {
                throw new IllegalArgumentException("Le minimum d'accompagnements ne peut pas être négatif");
            }
            if (max < min) {
                throw new IllegalArgumentException("Le maximum d'accompagnements doit être supérieur ou égal au minimum");
            }
        } else {
            // When accompaniments are off, min and max are cleared so stale bounds are not stored.
            plat.setPlatAccompagnementsActif(false);
            plat.setPlatAccompagnementMin(null);
            plat.setPlatAccompagnementMax(null);
        }
        if (plat.getPlatSupplementsActif() == null) {
            plat.setPlatSupplementsActif(false);
        }
        if (plat.getPlatPreferencesActif() == null) {
            plat.setPlatPreferencesActif(false);
        }

        // Without ingredient lines, prix stays as received from the request.
        if (!compositionLines.isEmpty()) {
            double totalCost = 0.0d;
            // Starts at Long.MAX_VALUE so the first line's portion count replaces it through
            // Math.min.
            long availableStock = Long.MAX_VALUE;
            boolean hasStockLine = false;
            for (Equipement line : compositionLines) {
                if (line == null || line.getId() == null || line.getId().isBlank()) {
                    throw new IllegalArgumentException("Chaque ingrédient doit référencer un équipement (id requis)");
                }
                Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(line.getId())
                        .orElseThrow(() -> new IllegalArgumentException("Ingrédient inconnu: " + line.getId()));
                EquipementType type = component.getEquipementType();
                if (type != EquipementType.PRODUIT && type != EquipementType.SERVICE) {
                    throw new IllegalArgumentException("Un plat ne peut contenir que des produits ou services (ligne: " + line.getId() + ")");
                }
                double quantity = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0d;
                if (quantity <= 0) {
                    throw new IllegalArgumentException("La quantité d'un ingrédient doit être un réel strictement positif");
                }
                totalCost += (component.getPrix() != null ? component.getPrix() : 0.0d) * quantity;
                if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION && quantity > 0) {
                    double componentStock = component.getQteRestante() != null ? component.getQteRestante() : 0.0d;
                    // Portions per ingredient are its stock divided by the quantity needed,
                    // rounded down. For example, 10 at 0.3 per plat gives 33, and 50 at 2 gives
                    // 25, so the plat has 25. Negative stock gives a negative count, which is then
                    // raised to 0.
                    availableStock = Math.min(availableStock, (long) Math.floor(componentStock / quantity));
                    hasStockLine = true;
                }
            }
            plat.setPrix(totalCost);
            if (plat.getPlatQteMode() == PlatQteMode.COMPOSITION) {
                double stock = hasStockLine ? Math.max(availableStock, 0L) : 0.0d;
                plat.setQteRestante(stock);
                plat.setQteInitial(stock);
            }
        }

        // Margin is a markup on cost: cost 4 and sale 10 give 150%. With a cost of 0 the margin is
        // 0. Without a sale price, an absent margin defaults to 0.
        if (plat.getCostumPrix() != null) {
            double cost = plat.getPrix() != null ? plat.getPrix() : 0.0d;
            double margin = cost > 0 ? ((plat.getCostumPrix() - cost) / cost) * 100.0d : 0.0d;
            plat.setMargeProduit(margin);
        } else if (plat.getMargeProduit() == null) {
            plat.setMargeProduit(0.0d);
        }
    }

    /**
     * Requires a non-negative sale price, defaults the purchase price to 0, computes the markup
     * margin, and forces SANS_SUIVI with zero quantities so no stock movement is ever written for
     * a cocktail. For example, cost 4.40 and sale 10 give about 127.27%.
     */
    private void prepareCocktail(Equipement cocktail) {
        cocktail.setEquipementType(EquipementType.COCKTAIL);
        if (cocktail.getName() != null) {
            cocktail.setName(cocktail.getName().trim().toUpperCase());
        }
        if (cocktail.getSourceId() == null || cocktail.getSourceId().isBlank()) {
            cocktail.setSourceId(cocktail.getId() != null ? cocktail.getId() : "");
        }
        if (cocktail.getCostumPrix() == null) {
            throw new IllegalArgumentException("Le prix de vente du cocktail (costumPrix) est requis");
        }
        if (cocktail.getCostumPrix() < 0) {
            throw new IllegalArgumentException("Le prix de vente du cocktail ne peut pas être négatif");
        }
        if (cocktail.getPrix() == null) {
            cocktail.setPrix(0.0);
        }
        if (cocktail.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat du cocktail ne peut pas être négatif");
        }
        double cost = cocktail.getPrix();
        double margin = cost > 0 ? (cocktail.getCostumPrix() - cost) / cost * 100.0 : 0.0;
        cocktail.setMargeProduit(margin);
        cocktail.setPlatQteMode(PlatQteMode.SANS_SUIVI);
        cocktail.setQteRestante(0.0);
        cocktail.setQteInitial(0.0);
    }

    /**
     * Requires non-negative purchase and sale prices and computes the markup margin: cost 20 and
     * sale 50 give 150%. A volume of 0 or below is stored as null. The shots JSON must be an
     * array, and a null, blank or empty one is stored as "[]".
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
        // With no shots, no bottle volume is needed.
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
            if (volume == null) {
                throw new IllegalArgumentException("Le volume de la bouteille est requis lorsque des shots sont définis");
            }
            for (JsonNode shot : arr) {
                // The volume is read from volumeLitres, falling back to volume. Each shot needs a
                // label, a volume above 0 and no larger than the bottle, and a non-negative price:
                // with a 0.7 bottle, a 0.04 shot passes and a 0.8 one fails.
                double shotVol = shot.path("volumeLitres").asDouble(shot.path("volume").asDouble(0));
                double shotPrix = shot.path("prix").asDouble(0);
                String libelle = shot.path("libelle").asText("").trim();
                if (libelle.isEmpty()) {
                    throw new IllegalArgumentException("Chaque shot doit avoir un libellé");
                }
                if (shotVol <= 0) {
                    throw new IllegalArgumentException("Le volume d'un shot doit être supérieur à 0 (" + libelle + ")");
                }
                if (shotVol > volume) {
                    throw new IllegalArgumentException("Le volume du shot ne peut pas dépasser celui de la bouteille (" + libelle + ")");
                }
                if (shotPrix < 0) {
                    throw new IllegalArgumentException("Le prix d'un shot ne peut pas être négatif (" + libelle + ")");
                }
            }
            // The checked array is written back in compact form.
            boisson.setBoissonShotsJson(arr.toString());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("boissonShotsJson invalide: " + e.getMessage());
        }
    }

    /**
     * Writes one ProduitForfaits row per line, keyed by the plat's or cocktail's id as forfaitId.
     * Descriptive fields and cost come from the stored component, while sale price and quantity
     * come from the line. structureId is taken from the component.
     */
    private void savePlatIngredients(Equipement plat, List<Equipement> ingredients) {
        if (ingredients == null || ingredients.isEmpty()) {
            return;
        }

        List<ProduitForfaits> rows = new ArrayList<>();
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
     * Checks forfait lines and derives the forfait's prices. Each line must reference a live
     * PRODUIT or SERVICE, with a quantity of at least 1 and a unit sale price that is non-negative
     * and not below the component's cost. The cost and sale totals become prix and costumPrix.
     */
    private Equipement enrichForfaitFromCompositionLines(Equipement forfait, List<Equipement> compositionLines) {
        if (compositionLines == null || compositionLines.isEmpty()) {
            throw new IllegalArgumentException("Le forfait doit contenir au moins un équipement avec une quantité >= 1");
        }

        // The supplier is cleared because a forfait is built from several components.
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
            double qte = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
            // A null quantity counts as 0 and is rejected, as is any fraction below 1.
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
            // Checked per unit: a component costing 5 cannot be sold at 4.99 inside the forfait.
            if (line.getCostumPrix() < unitCost) {
                throw new IllegalArgumentException("Le prix de vente TTC d'une ligne ne peut pas être inférieur au prix d'achat");
            }
            totalCost += unitCost * qte;
            totalSale += line.getCostumPrix() * qte;
        }

        if (totalSale < totalCost) {
            throw new IllegalArgumentException("Le prix de vente total du forfait ne peut pas être inférieur au prix de revient total");
        }

        // Example: lines with cost 2 and sale 3 × 2, and cost 5 and sale 5 × 1, give cost 9, sale
        // 11 and a margin of 22.22%; a total cost of 0 gives a margin of 0.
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
     * Rules for creation: apiObjetId, structure and non-blank name required; prix required and
     * non-negative; margin required and non-negative; quantities, when present, non-negative.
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

    /**
     * Runs a regressement for the structure through MouvementStockService.
     */
    @Override
    public void regressementDeStock(String structureId, boolean forceFull) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        mouvementStockService.regressement(structureId, forceFull);
    }

    /**
     * Resets a structure's stock to zero while leaving a withdrawal trail. A forced regressement
     * runs first. Each live equipement with active declinaisons then gets one destocking movement
     * per declinaison line, and any other equipement with non-zero stock gets a RETRAIT of its
     * whole qteRestante. Finally a bulk repository update resets the stock.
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
        mouvementStockService.regressement(structureId, true);
        List<Equipement> equipements = equipementRepository.findAllActiveByStructureId(structureId);

        for (Equipement equipement : equipements) {
            // seulementPositives is false, so declinaison lines are not limited to positive
            // quantities here.
            if (destockerDeclinaisons(equipement, employerId, "Remise à zéro du stock", false)) {
                continue;
            }
            // Negative stock also produces a RETRAIT, whose quantity is that negative value.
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
        // The bulk reset runs after all movements have been written, in the same transaction.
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

        mouvementStockService.regressement(structureId, true);
        // Ids that belong to another structure or do not exist are dropped silently; only a result
        // with no match at all is an error.
        List<Equipement> equipements = equipementRepository.findAllByIdInAndStructureId(equipementIds, structureId);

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

        // The bulk reset receives the original id list, restricted to the structure.
        equipementRepository.resetStockByEquipementIds(equipementIds, structureId);
    }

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
        // Returns the count reported by the repository for its duplicate cleanup.
        return equipementRepository.cleanDuplicateEquipementsByStructureId(structureId);

    }

    /**
     * Withdraws all stock and then soft-deletes every equipement of a structure in bulk. A forced
     * regressement runs first, declinaison items are destocked per positive line, other items with
     * positive stock get a RETRAIT, quantities are reset and the bulk delete returns its row
     * count.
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

            // Only positive stock is withdrawn here, whereas resetStock also writes movements for
            // negative quantities.
            if (equipement.getQteRestante() != null && equipement.getQteRestante() > 0) {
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
        
        // The employer id is handed to the bulk delete, whose return value is the method's result.
        return equipementRepository.deleteAllEquipementsByStructureId(structureId, employerId);
    }


    /**
     * Returns the live equipements among the given ids; ids with no live row are simply absent,
     * and an empty list is rejected.
     */
    @Override
    public List<Equipement> blockForOperation(List<String> equipementIds) {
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
        // The page has no sort, and a blank filter becomes null.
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
        
        // Same as findByListId but scoped to a structure, with the caller's Pageable used as is.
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
            // estEcartInvariant decides whether the failure is the declinaison-sum mismatch; only
            // that case is logged, with a fixed message in place of the exception's text.
            if (!EquipementDeclinaisonStockRules.estEcartInvariant(e)) {
                throw e;
            }
            log.warn("Lecture des produits poursuivie : {}",
                    "La somme des déclinaisons n'est pas égale au stock du produit.");
        }
    }

    // Code-barres : uniquement des chiffres, au moins 6
    private static final Pattern BARCODE_PATTERN = Pattern.compile("^[0-9]{6,}$");

    /**
     * Digits only, at least six: "3017620422003" and "123456" match; "12345" and "ABC123456" do
     * not; null returns false.
     */
    private boolean looksLikeBarcode(String value) {
        if (value == null) {
            return false;
        }
        return BARCODE_PATTERN.matcher(value).matches();
    }

    /**
     * Product list for the sales screen, scoped to the user's departements. When no codeBar is
     * given and the filter is six or more digits, it is first tried as a barcode: a declinaison
     * code returns just its parent product, and an exact product match returns up to 30 rows.
     * Otherwise the general repository search runs. Both repository paths pass their rows through
     * regressementPourLecture, reload them by id and hydrate them.
     */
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
        boolean userHasNoDepartement = (effectiveDepartementIds == null);

        // Convertir la liste d'IDs en tableau
        String[] arrayDeptIds = userHasNoDepartement ? new String[0] : effectiveDepartementIds.toArray(new String[0]);

        Sort sort = Sort.by(Sort.Direction.ASC, "name");
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, sortBy);
        }
        PageRequest.of(page, size, sort);

        // S'assurer que les paramètres sont null si vides
        String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        String normalizedCategoryId = (categoryId != null && !categoryId.trim().isEmpty()) ? categoryId.trim() : null;
        String normalizedCodeBar = (codeBar != null && !codeBar.trim().isEmpty()) ? codeBar.trim() : null;

        // If the filter looks like a barcode, first resolve it as an exact code bar.
        if (normalizedCodeBar == null && looksLikeBarcode(normalizedFilter)) {
            // Code-barres d'une DECLINAISON : retourner le produit parent.
            Equipement parDeclinaison = equipementDepuisCodeDeclinaison(structureId, normalizedFilter);
            // The declinaison hit is returned alone, already hydrated by
            // equipementDepuisCodeDeclinaison, and without a regressement.
            if (parDeclinaison != null) {
                return List.of(parDeclinaison);
            }
            // Exact barcode lookup, limited to 30 rows; an empty result falls through to the
            // general search with the same filter.
            List<Equipement> codeBarScan = equipementRepository.findAllEquipementsVenteCodeBar(
                    structureId, userHasNoDepartement, arrayDeptIds, normalizedFilter, 30);
            if (!codeBarScan.isEmpty()) {
                List<String> idsCodeBar = codeBarScan.stream().map(Equipement::getId).toList();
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
        pageEquipement = equipementRepository.findAllByIdsOrdered(ids.toArray(new String[0]));

        // Hydration follows the reload, so it fills in the fresh entities and not the ones
        // returned by the search.
        hydrateProduitForfaits(pageEquipement);
        hydrateCustomPrise(pageEquipement);
        // Déclinaisons (taille/couleur) des produits
        equipementDeclinaisonService.hydrate(pageEquipement);
        
        return pageEquipement; 
    }

    /**
     * Barcode lookup for sales, scoped to the user's departements. A declinaison code returns its
     * parent alone. Otherwise up to 30 matches are hydrated as stored, with no
     * regressementPourLecture on this path.
     */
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

    /**
     * Barcode lookup for the restaurant screen without user scoping. A blank code returns an empty
     * list without any query; matches get category titles, suppliers and custom prices only.
     */
    @Override
    public List<Equipement> findAllEquipementsRestoCodeBar(String structureId, String codeBar) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        String normalizedCodeBar = (codeBar != null && !codeBar.trim().isEmpty()) ? codeBar.trim() : null;
        if (normalizedCodeBar == null) {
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
        
        // Lookup by link key, with composition and shots hydrated when found.
        Optional<Equipement> equipementOpt = equipementRepository.findByStructureIdAndSourceId(structureId, sourceId);
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        return equipementOpt;
    }

    /**
     * Pages the equipements returned by the repository's liaison query for a structure and an
     * equipement, sorted by sortBy, or by name ascending by default; a blank filter is passed as
     * null.
     */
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


    /**
     * Links two equipements of different structures by storing the source's id as the target's
     * sourceId. The target must belong to targetStructureId. If the source has no structure, the
     * different-structure check is skipped. Only the target row is written.
     */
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
        // Checks only fields present in the payload: a name given as blank, or a negative price or
        // quantity, is rejected, and absent fields pass. Margin and qteRestante are not checked.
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
