/*
 * Records stock movements (AJOUT, RETRAIT and REBON rows) for equipment in a structure. Each
 * equipment's qte_restante is kept in step by native SQL that recomputes it from the signed sum of
 * its non-deleted movements. The batch operations (sale, invoice deletion, restocking, destocking,
 * damage, expiry, return, transfer, product creation) each build a MouvementStockRequest and hand
 * it to ajoutStock, which validates it, saves the row and runs the recompute for that equipment
 * unless the declination service asks to keep an existing gap. Most batch operations also build
 * HistoriqueApprovDetails lists aligned by index with the created movements, which become a supply
 * report; restocking can add a supplier payment and a reception note. The read side builds
 * paginated native queries over mouvement_stock and a CTE-based inventory report mapped by column
 * position into InventaireStats.
 */
package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.BondReceptionEquipement;
import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.PaymentFournisseurDetail;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.models.enums.TypePayment;
import com.pelralio.suite.store.repositories.BondReceptionEquipementRepository;
import com.pelralio.suite.store.repositories.BondReceptionRepository;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.repositories.PaymentFournisseurRepository;
import com.pelralio.suite.store.services.CustomPriseService;
import com.pelralio.suite.store.services.DepenseService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PaymentFournisseurService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.RapportApprovisionnementService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.support.StockLotFefoAllocator;
import com.pelralio.suite.store.util.ColumnFilterUtils;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;
import com.pelralio.suite.store.util.StockTrackedEquipements;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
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
 * Holds no mutable state of its own: every field is an injected collaborator, so concurrent calls
 * share only the database and the injected persistence context, which Spring binds to the current
 * transaction.
 */
@Slf4j
@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    /** Signed quantity sum of movements, for native aggregation queries. */
    private static final String SUM_QTE_MOUVEMENT_CASE =
            "SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END)";

    /**
     * Appended to the regression UPDATE statements so that such rows keep their qte_restante. A
     * row is excluded when its plat_qte_mode is SANS_SUIVI, or when it is a PLAT whose mode is
     * anything but DEFINI. A null mode counts as DEFINI for PLAT, so a PLAT with no mode is still
     * recalculated, while a PLAT with any other mode is skipped.
     */
    private static final String EXCLUDE_COMPOSITION_PLAT =
            " AND NOT (COALESCE(e.plat_qte_mode, '') = 'SANS_SUIVI' OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') <> 'DEFINI'))";

    /**
     * Regression does not recalculate service lines.
     */
    private static final String SUFFIXE_REGRESSEMENT_QUANTITE =
            EXCLUDE_COMPOSITION_PLAT + " AND e.equipement_type NOT IN ('SERVICE', 'SERVICE_DIRECT')";

    /**
     * Source of all movement rows; its soft-delete aware finders (DeleteAtIsNull) are what keep
     * deleted movements out of reads and updates here.
     */
    @Autowired
    private MouvementStockRepository mouvementStockRepository;

    /**
     * Publishes the accounting events for sale withdrawals and supplier receptions; listeners run
     * outside this class.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private CustomPriseService customPriseService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PaymentFournisseurService paymentFournisseurService;

    @Autowired
    private ClientRepository clientRepository;

    @Autowired
    private HistoriqueApprovRepository historiqueApprovRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private RapportApprovisionnementService rapportApprovisionnementService;

    @Autowired
    private PaymentFournisseurRepository paymentFournisseurRepository;

    @Autowired
    private BondReceptionRepository bondReceptionRepository;

    @Autowired
    private BondReceptionEquipementRepository bondReceptionEquipementRepository;

    @Autowired
    private FourniseurRepository fourniseurRepository;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private PricingFormulaService pricingFormulaService;

    /**
     * Used for every native UPDATE and report query, and cleared after each regression so entities
     * loaded afterwards see the quantities written by SQL rather than stale cached values.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Enforces the variant (declinaison) rules: whether a movement is allowed, whether a gap may
     * be left, variant stock lookups, and refreshes after each regression.
     */
    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    DepenseService depenseService;

    /**
     * Package-visible accessor for the combined exclusion suffix; both regression methods append
     * it verbatim after their WHERE clauses, so it must keep starting with " AND".
     */
    static String suffixeRegressementQuantite() {
        return SUFFIXE_REGRESSEMENT_QUANTITE;
    }

    /**
     * Persists an already built MouvementStock after field validation and the declination
     * permission check, then regresses with the movement's own signed quantity as the delta.
     * Unlike ajoutStock it applies no stock-availability check, no price defaults and no lot
     * lookup, so the caller must supply a complete entity.
     */
    @Override
    public MouvementStock createMouvementStock(MouvementStock mouvementStock) {
        // Checked before validateMouvementStock because that method reads the entity's getters
        // without guarding against null.
        if (mouvementStock == null) {
            throw new IllegalArgumentException("Les informations du mouvement de stock est requises");
        }

        validateMouvementStock(mouvementStock);

        // Runs before the save so that a refused movement leaves nothing persisted.
        equipementDeclinaisonService.assertMovementAllowed(
                mouvementStock.getEquipementId(),
                mouvementStock.getDeclinaisonId(),
                mouvementStock.getMouvementRaisonType());

        MouvementStock saved = mouvementStockRepository.save(mouvementStock);

        // The delta is the new movement's full signed quantity, since before this save the
        // movement contributed nothing to the stock.
        regressementApresMouvement(saved, signeMouvement(saved.getMouvementType(), saved.getQuantite()));
        return saved;
    }

    /**
     * Writes a supply report for the initial lot of a newly created product. It returns silently
     * when either argument is null, when the equipment is not a PRODUIT, or when its remaining
     * quantity is zero or below (a null quantity counts as 0), so no report is written for an
     * empty first lot.
     */
    @Override
    public void createHistoriqueApprovisionnementCreationProduit(
            MouvementStock mouvementStockCree,
            Equipement equipementCree) {
        if (mouvementStockCree == null || equipementCree == null) {
            return;
        }
        if (equipementCree.getEquipementType() != EquipementType.PRODUIT) {
            return;
        }
        double qte = equipementCree.getQteRestante() != null
                ? equipementCree.getQteRestante().doubleValue()
                : 0.0d;
        if (qte <= 0) {
            return;
        }

        // The single detail describes the initial lot; prices come from the equipment, and the
        // sale price is computed by the pricing service from the purchase price, margin and
        // structure VAT.
        HistoriqueApprovDetails detail = new HistoriqueApprovDetails();
        detail.setEquipementId(equipementCree.getId());

        double pa = equipementCree.getPrix() != null ? equipementCree.getPrix().doubleValue() : 0d;
        detail.setPrixAchat(pa);

        double marge = equipementCree.getMargeProduit() != null
                ? equipementCree.getMargeProduit().doubleValue()
                : 0d;
        // Returns 0 when the structure id is blank or unknown, so the sale price then carries no
        // VAT.
        double tva = resolveStructureTva(equipementCree.getStructureId());
        detail.setPrixVente(pricingFormulaService.computeSalePriceTtc(pa, marge, tva));

        detail.setPerimeAt(equipementCree.getPerimeAt());
        // Empty strings replace null lot and supplier so the history rows built later never carry
        // nulls in those columns.
        detail.setNumeroDeLot(
                equipementCree.getNumeroDeLot() != null ? equipementCree.getNumeroDeLot() : "");
        detail.setQuantityAjouter(qte);
        // A new product had no stock before this lot, so the previous quantity is fixed at 0.
        detail.setQuantityPrecedente(0d);
        detail.setFournisseurId(
                equipementCree.getFourniseurId() != null ? equipementCree.getFourniseurId() : "");
        detail.setEquipementType(EquipementType.PRODUIT);

        // The title embeds the server's current local time down to the second, for example "...
        // (yyyy-MM-dd HH:mm:ss)".
        String titre = "Création produit — lot initial ("
                + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + ")";

        // One-element lists keep the index pairing that the report builder relies on; this
        // overload updates equipment prices from the detail (updateEquipementPrices true).
        createRapportApprovisionnementFromMouvements(
                List.of(mouvementStockCree),
                List.of(detail),
                equipementCree.getApiObjetId(),
                equipementCree.getStructureId(),
                mouvementStockCree.getEmployerId(),
                titre);
    }

    /**
     * Overwrites quantity, lot, reference, motif, reason, type and equipment type on the stored
     * row; structure, equipment, declinaison, employer and prices stay as they were. The
     * regression delta is the difference between the new and old signed quantities: with an old
     * signed value of +10 and a new one of +6, the delta is -4.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock updateMouvementStock(MouvementStock mouvementStock) {
        // An empty id is refused as well as null, since the lookup below would otherwise search
        // for a blank key.
        if (mouvementStock == null || mouvementStock.getId() == null || mouvementStock.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis pour la mise à jour");
        }

        // Soft-deleted movements cannot be updated; they are reported as not found.
        MouvementStock existingMouvementStock = mouvementStockRepository
                .findByIdAndDeleteAtIsNull(mouvementStock.getId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Mouvement de stock introuvable avec l'identifiant: " +
                                mouvementStock.getId()));

        // Both signed values are computed before any setter runs, because the old one must come
        // from the unmodified entity.
        double ancienSigne = signeMouvement(existingMouvementStock.getMouvementType(),
                existingMouvementStock.getQuantite());
        double nouveauSigne = signeMouvement(mouvementStock.getMouvementType(), mouvementStock.getQuantite());

        // A movement with a null or blank declinaison id applies to the product as a whole rather
        // than to one variant.
        boolean nonEtiquete =
                existingMouvementStock.getDeclinaisonId() == null || existingMouvementStock.getDeclinaisonId().isBlank();
        // The variant-alignment rule is checked before any field is copied, so a refusal leaves
        // the managed entity unchanged. hasActive is consulted only when the rule flags the delta,
        // which spares a query for harmless edits.
        if (EquipementDeclinaisonStockRules.mouvementNonEtiqueteDesaligne(nonEtiquete, nouveauSigne - ancienSigne)
                && equipementDeclinaisonService.hasActive(existingMouvementStock.getEquipementId())) {
            throw new IllegalArgumentException(
                    "Cette opération désalignerait le stock des déclinaisons. "
                            + "Aucune quantité n'a été modifiée.");
        }

        existingMouvementStock.setQuantite(mouvementStock.getQuantite());
        existingMouvementStock.setNumeroDeLot(mouvementStock.getNumeroDeLot());
        existingMouvementStock.setReference(mouvementStock.getReference());
        existingMouvementStock.setMotif(mouvementStock.getMotif());
        existingMouvementStock.setMouvementRaisonType(mouvementStock.getMouvementRaisonType());
        existingMouvementStock.setMouvementType(mouvementStock.getMouvementType());
        existingMouvementStock.setEquipementType(mouvementStock.getEquipementType());
        // Only updateAt is refreshed; createAt keeps the original date, so period-based reports
        // still place the movement where it was first recorded.
        existingMouvementStock.setUpdateAt(OffsetDateTime.now());

        MouvementStock saved = mouvementStockRepository.save(existingMouvementStock);
        // Passing the difference instead of the full quantity lets the declination service judge
        // only what this edit changes.
        regressementApresMouvement(saved, nouveauSigne - ancienSigne);
        return saved;
    }

    /**
     * For equipment with active variants, requires the restock detail to split its quantity across
     * variants. Null lines and lines whose quantity is null or within 1e-9 of zero are ignored.
     * Any remaining line without a declinaison id throws, and at least one remaining line must
     * exist. Example: [{no id, 0}, {d1, 5}] passes; [{no id, 3}] throws; an empty or null list
     * throws. Equipment without active variants always passes.
     */
    private void exigerRepartitionAppro(Equipement equipement, HistoriqueApprovDetails detail) {
        if (equipement == null || detail == null) {
            return;
        }
        if (!equipementDeclinaisonService.hasActive(equipement.getId())) {
            return;
        }
        boolean uneLigne = false;
        List<HistoriqueApprovDetails.DeclinaisonQuantite> lignes = detail.getDeclinaisonQuantites();
        if (lignes != null) {
            for (HistoriqueApprovDetails.DeclinaisonQuantite ligne : lignes) {
                if (ligne == null || ligne.getQuantite() == null) {
                    continue;
                }
                // Near-zero quantities are treated as absent, so a line holding only rounding
                // noise neither satisfies nor breaks the rule.
                if (Math.abs(ligne.getQuantite()) <= 1e-9) {
                    continue;
                }
                if (ligne.getDeclinaisonId() == null || ligne.getDeclinaisonId().isBlank()) {
                    throw new IllegalArgumentException(
                            "L'approvisionnement doit répartir la quantité sur les déclinaisons. "
                                    + "Aucune quantité n'a été modifiée.");
                }
                uneLigne = true;
            }
        }
        // Reached when every line was skipped, which means that nothing was actually allocated to
        // a variant.
        if (!uneLigne) {
            throw new IllegalArgumentException(
                    "L'approvisionnement doit répartir la quantité sur les déclinaisons. "
                            + "Aucune quantité n'a été modifiée.");
        }
    }

    /**
     * Recalcule le stock du produit concerné uniquement si ce mouvement ne doit pas préserver
     * un écart avec le stock existant.
     */
    private void regressementApresMouvement(MouvementStock mouvement, double deltaSigne) {
        // When the declination service does not ask to keep the gap, a partial regression runs for
        // this single equipment through the list overload, which also stamps
        // dernierRegressementStockAt on the structure.
        if (mouvement == null) {
            return;
        }
        if (equipementDeclinaisonService.laisserEcartExistant(mouvement, deltaSigne)) {
            return;
        }
        regressement(mouvement.getStructureId(), List.of(mouvement.getEquipementId()), false);
    }

    /**
     * A null quantity counts as 0 before EquipementDeclinaisonStockRules.signed applies the
     * movement type's sign.
     */
    private static double signeMouvement(MouvementStockType type, Double quantite) {
        double delta = quantite == null ? 0d : quantite.doubleValue();
        return EquipementDeclinaisonStockRules.signed(type, delta);
    }

    /**
     * Falls back to 0 for a blank id or an unknown structure, and Optional.map also yields 0 when
     * the structure's TVA is null.
     */
    private double resolveStructureTva(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0d;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getTva)
                .orElse(0d);
    }

    /**
     * Soft-deletes a movement by stamping deleteAt. The regression delta is the negation of the
     * movement's signed quantity, so removing an addition lowers stock and removing a withdrawal
     * raises it. The declination check runs before the stamp, so a refused deletion changes
     * nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMouvementStock(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
        }

        MouvementStock mouvementStock = mouvementStockRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Mouvement de stock introuvable avec l'identifiant: " + id));

        String equipementId = mouvementStock.getEquipementId();
        equipementDeclinaisonService.assertSuppressionMouvementAutorisee(equipementId, mouvementStock.getDeclinaisonId());
        // The negation is computed from the stored row before it is marked deleted; its type and
        // quantity are unchanged by the deletion.
        double delta = -signeMouvement(mouvementStock.getMouvementType(), mouvementStock.getQuantite());

        mouvementStock.setDeleteAt(OffsetDateTime.now());
        mouvementStockRepository.save(mouvementStock);

        regressementApresMouvement(mouvementStock, delta);
    }

    /**
     * Same soft delete as the single-argument overload, with one extra rule: the movement must
     * belong to the given structure, otherwise it throws before anything is written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMouvementStock(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        MouvementStock mouvementStock = mouvementStockRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Mouvement de stock introuvable avec l'identifiant: " + id));

        // Compared on the stored movement's structure id, so a caller cannot delete another
        // structure's movement by knowing its id.
        if (!mouvementStock.getStructureId().equals(structureId)) {
            throw new IllegalArgumentException(
                    "Le mouvement de stock n'appartient pas à la structure spécifiée");
        }

        String equipementId = mouvementStock.getEquipementId();
        equipementDeclinaisonService.assertSuppressionMouvementAutorisee(equipementId, mouvementStock.getDeclinaisonId());
        double delta = -signeMouvement(mouvementStock.getMouvementType(), mouvementStock.getQuantite());

        mouvementStock.setDeleteAt(OffsetDateTime.now());
        mouvementStockRepository.save(mouvementStock);

        regressementApresMouvement(mouvementStock, delta);
    }

    /**
     * Unlike the other finders, a null or empty id yields an empty Optional instead of an
     * exception.
     */
    @Override
    public Optional<MouvementStock> getMouvementStockById(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        return mouvementStockRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public List<MouvementStock> getAllMouvementStocksByEquipementId(String equipementId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }
        return mouvementStockRepository.findAllActiveByEquipementId(equipementId);
    }

    @Override
    public List<MouvementStock> getAllMouvementStocksByStructureId(String structureId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return mouvementStockRepository.findAllActiveByStructureId(structureId);
    }

    /**
     * Recomputes qte_restante for every equipment of the structure in two native UPDATEs. The
     * signed sum counts AJOUT and REBON as positive, RETRAIT as negative and other types as 0, so
     * AJOUT 10, RETRAIT 3 and REBON 5 give 12. Equipment whose movements are all soft-deleted is
     * reset to 0 by the second statement. Rows matched by the exclusion suffix keep their value in
     * both statements.
     */
    private void applyRegressementAll(String structureId) {
        String aggSub = "SELECT ms.equipement_id, " + SUM_QTE_MOUVEMENT_CASE
                + " AS total FROM mouvement_stock ms "
                + "WHERE ms.structure_id = :structureId AND ms.delete_at IS NULL "
                + "GROUP BY ms.equipement_id";

        // UPDATE ... FROM with a derived table is PostgreSQL syntax; the subquery yields one total
        // per equipment that has live movements in this structure.
        String updateWithMovements = "UPDATE equipement e "
                + "SET qte_restante = sub.total, update_at = CURRENT_TIMESTAMP "
                + "FROM (" + aggSub + ") sub "
                + "WHERE e.id = sub.equipement_id AND e.structure_id = :structureId AND e.delete_at IS NULL "
                + "AND e.qte_restante IS DISTINCT FROM sub.total"
                + suffixeRegressementQuantite();

        entityManager.createNativeQuery(updateWithMovements)
                .setParameter("structureId", structureId)
                .executeUpdate();

        // Covers equipment with no live movement at all, which the aggregate join above cannot
        // reach; without it, stock would stay stale after the last movement of an item is deleted.
        String updateNoMovements = "UPDATE equipement e "
                + "SET qte_restante = 0, update_at = CURRENT_TIMESTAMP "
                + "WHERE e.structure_id = :structureId AND e.delete_at IS NULL "
                + "AND NOT EXISTS ("
                + "    SELECT 1 FROM mouvement_stock ms "
                + "    WHERE ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL"
                + ") "
                + "AND e.qte_restante IS DISTINCT FROM 0"
                + suffixeRegressementQuantite();

        entityManager.createNativeQuery(updateNoMovements)
                .setParameter("structureId", structureId)
                .executeUpdate();

        // Runs after both UPDATEs so that the variant refresh sees the final product quantities.
        equipementDeclinaisonService.refreshAfterRegressementAll(structureId);
    }

    /**
     * Same two statements as the full version, restricted to the given ids. The list is bound into
     * IN clauses, so it must not be empty; every caller checks for that, or routes an empty list
     * to the full regression, before reaching this method.
     */
    private void applyRegressementPartial(String structureId, List<String> equipementIds) {
        String aggSub = "SELECT ms.equipement_id, " + SUM_QTE_MOUVEMENT_CASE
                + " AS total FROM mouvement_stock ms "
                + "WHERE ms.structure_id = :structureId AND ms.delete_at IS NULL "
                + "AND ms.equipement_id IN :equipementIds "
                + "GROUP BY ms.equipement_id";

        String updateWithMovements = "UPDATE equipement e "
                + "SET qte_restante = sub.total, update_at = CURRENT_TIMESTAMP "
                + "FROM (" + aggSub + ") sub "
                + "WHERE e.id = sub.equipement_id AND e.structure_id = :structureId AND e.delete_at IS NULL "
                + "AND e.qte_restante IS DISTINCT FROM sub.total"
                + suffixeRegressementQuantite();

        entityManager.createNativeQuery(updateWithMovements)
                .setParameter("structureId", structureId)
                .setParameter("equipementIds", equipementIds)
                .executeUpdate();

        String updateNoMovements = "UPDATE equipement e "
                + "SET qte_restante = 0, update_at = CURRENT_TIMESTAMP "
                + "WHERE e.structure_id = :structureId AND e.delete_at IS NULL "
                + "AND e.id IN :equipementIds "
                + "AND NOT EXISTS ("
                + "    SELECT 1 FROM mouvement_stock ms "
                + "    WHERE ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL"
                + ") "
                + "AND e.qte_restante IS DISTINCT FROM 0"
                + suffixeRegressementQuantite();

        entityManager.createNativeQuery(updateNoMovements)
                .setParameter("structureId", structureId)
                .setParameter("equipementIds", equipementIds)
                .executeUpdate();

        // Only the listed equipment has its variants refreshed, which keeps the incremental path
        // proportional to what changed.
        equipementDeclinaisonService.refreshAfterRegressement(structureId, equipementIds);
    }

    /**
     * Incremental regression by default: each call is attempted up to three times, 200 ms apart,
     * when the database reports a lock or deadlock error, and any exception rolls it back.
     */
    @Override
    @Retryable(value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class,
            LockAcquisitionException.class }, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public void regressement(String structureId) {
        executeRegressement(structureId, false);
    }

    /**
     * Lets the caller force the full recompute regardless of the structure's last regression date;
     * the same retry and rollback rules apply.
     */
    @Override
    @Retryable(value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class,
            LockAcquisitionException.class }, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public void regressement(String structureId, boolean forceFull) {
        executeRegressement(structureId, forceFull);
    }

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
        // Validated first, so a blank id fails before any structure lookup or SQL.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        boolean ranFull = false;
        if (forceFull) {
            applyRegressementAll(structureId);
            ranFull = true;
        } else {
            // The structure is loaded only on the incremental path; a forced full run does not
            // check that the structure exists before updating.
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
                // update_at is the dirty marker: any equipment row written since the threshold, by
                // any path, is picked up.
                List<String> dirtyIds = equipementRepository.findIdsByStructureIdAndUpdateAtAfter(structureId, threshold);
                // Skipped when empty because the partial statements bind the list into IN clauses.
                if (!dirtyIds.isEmpty()) {
                    applyRegressementPartial(structureId, dirtyIds);
                }
                // Pas de mise à jour de dernierRegressementStockAt en régression partielle.
            }
        }

        // SEULEMENT si un regressement ALL a eu lieu, on fige le seuil en base.
        if (ranFull) {
            // Stamped only after a full run; partial runs leave the date alone so the window keeps
            // growing until the next full recompute.
            structureService.updateDernierRegressementStockAt(structureId, OffsetDateTime.now());
        }
        // Detaches every managed entity. Equipment read after this reflects the qte_restante
        // written by native SQL, while entities the caller still holds become detached and keep
        // their pre-regression values.
        entityManager.clear();
    }

/**
 * Régression : isAllEquipement=true OU equipementIds vide/null → full.
 */
@Override
@Retryable(value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class, LockAcquisitionException.class }, maxAttempts = 3, backoff = @Backoff(delay = 200))
@Transactional(rollbackFor = {Exception.class})
public void regressement(String structureId, List<String> equipementIds, boolean isAllEquipement) {
    // Explicit-scope regression. Unlike executeRegressement, it stamps dernierRegressementStockAt
    // after every run, partial or full. Because ajoutStock and the other single-movement paths
    // reach this method through regressementApresMouvement, each regressed movement also moves the
    // structure's date forward.
    if (structureId == null || structureId.isEmpty()) {
        throw new IllegalArgumentException("L'identifiant de la structure est requis");
    }
    // A null or empty id list means "everything", so callers never reach the partial path with
    // nothing to bind.
    boolean isFull = isAllEquipement || equipementIds == null || equipementIds.isEmpty();
    if (isFull) {
        applyRegressementAll(structureId);
    } else {
        applyRegressementPartial(structureId, equipementIds);
    }
    structureService.updateDernierRegressementStockAt(structureId, OffsetDateTime.now());
    entityManager.clear();
}



    /**
     * Crée un mouvement de stock (ajout ou retrait) puis applique la régression associée.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock ajoutStock(MouvementStockRequest request) {
        // Steps run in this order: field checks, equipment lookup in the structure, the
        // negative-quantity rule for tracked items, the declination permission, the availability
        // check on withdrawals, then building, saving and regressing the movement. Any failure
        // throws before the save, so nothing is persisted.
        if (request == null) throw new IllegalArgumentException("La requête est requise");
        if (request.getQuantite() == null) throw new IllegalArgumentException("La quantité est requise");
        if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) throw new IllegalArgumentException("L'employé est requis");
        if (request.getStructureId() == null || request.getStructureId().isEmpty()) throw new IllegalArgumentException("La structure est requise");
        if (request.getEquipementId() == null || request.getEquipementId().isEmpty()) throw new IllegalArgumentException("L'équipement est requis");
        if (request.getEquipementType() == null) throw new IllegalArgumentException("Le type d'équipement est requis");
        if (request.getMouvementRaisonType() == null) throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        if (request.getMouvementType() == null) throw new IllegalArgumentException("Le type de mouvement est requis");

        // The equipment must belong to the request's structure; callers that handle products
        // missing from the structure use saveTraceabilityMouvementForDeletedProduct instead.
        Equipement equipement = equipementService.findByIdAndStructureId(request.getEquipementId(), request.getStructureId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Équipement introuvable avec l'identifiant: " + request.getEquipementId() + " et la structure: " + request.getStructureId()));

        // Quantité négative interdite uniquement pour les produits suivis en stock.
        if (StockTrackedEquipements.isTracked(equipement)) {
            // Untracked equipment, as StockTrackedEquipements.isTracked decides, may carry
            // negative quantities.
            if (request.getQuantite() < 0) throw new IllegalArgumentException("La quantité ne peut pas être négative");
        }

        // Vérifie que le mouvement est autorisé sur la déclinaison.
        equipementDeclinaisonService.assertMovementAllowed(
                request.getEquipementId(), request.getDeclinaisonId(), request.getMouvementRaisonType());

        // Vérification quantité restante à chaque RETRAIT.
        if (request.getMouvementType() == MouvementStockType.RETRAIT) {
            // Availability is checked only for tracked equipment; other withdrawals are never
            // limited by stock.
            if (StockTrackedEquipements.isTracked(equipement)) {
                // Si une déclinaison est ciblée, on compare au stock de la déclinaison.
                boolean surDeclinaison = request.getDeclinaisonId() != null && !request.getDeclinaisonId().isBlank();
                // Example: qteRestante 5 and a withdrawal of 7 throws unless isRetraitNegative is
                // TRUE; a null qteRestante counts as 0, so any positive withdrawal then needs the
                // flag.
                double disponible = surDeclinaison
                        ? equipementDeclinaisonService.quantiteRestante(request.getDeclinaisonId())
                        : (equipement.getQteRestante() != null ? equipement.getQteRestante().doubleValue() : 0d);
                // Only an explicit TRUE lets stock go below what is available; a null flag is
                // treated as false.
                if (disponible < request.getQuantite()
                        && (request.getIsRetraitNegative() == null || !request.getIsRetraitNegative())) {
                    throw new IllegalArgumentException("La quantité de " + equipement.getName() + " à retirer (" + request.getQuantite() + ") est supérieure à la quantité restante (" + disponible + ")");
                }
            }
        }

        // The entity is built from scratch, so nothing from the request reaches it except the
        // fields copied below.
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
        // An empty request lot counts as missing, and the equipment's lot is used instead, or ""
        // when that is null too.
        if (resolvedLot == null || resolvedLot.isEmpty()) {
            resolvedLot = equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "";
        }
        mouvementStock.setNumeroDeLot(resolvedLot);
        // Linking the withdrawal to a supply record lets expandVenteDetailsFefo later sum what was
        // already taken from that lot.
        if (request.getHistoriqueApprovId() != null && !request.getHistoriqueApprovId().isBlank()) {
            mouvementStock.setHistoriqueApprovId(request.getHistoriqueApprovId());
        }
        // The reference is always the equipment's current name, not a value from the request.
        mouvementStock.setReference(equipement.getName() != null ? equipement.getName() : "");
        mouvementStock.setMotif(request.getMotif());
        mouvementStock.setMouvementRaisonType(request.getMouvementRaisonType());
        mouvementStock.setMouvementType(request.getMouvementType());
        mouvementStock.setEquipementType(request.getEquipementType());
        mouvementStock.setCategoryId(request.getCategoryId());
        // Request values take precedence; otherwise the equipment's price and margin apply and
        // null becomes 0. Example: no request prices, equipment prix 80 and margeProduit null give
        // prixAchat 80 and marge 0.
        Double prixAchat = request.getPrixAchat() != null ? request.getPrixAchat().doubleValue()
                : (equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0d);
        Double margeProduit = request.getMargeProduit() != null ? request.getMargeProduit().doubleValue()
                : (equipement.getMargeProduit() != null ? equipement.getMargeProduit().doubleValue() : 0d);
        // The sale price is computed only when the request lacks one, from the resolved purchase
        // price, margin and structure VAT through the pricing service.
        Double prixVente = request.getPrixVente() != null ? request.getPrixVente().doubleValue()
                : pricingFormulaService.computeSalePriceTtc(prixAchat, margeProduit, resolveStructureTva(request.getStructureId()));
        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setClientId(request.getClientId());
        // Both timestamps are set to the current time at creation.
        mouvementStock.setCreateAt(java.time.OffsetDateTime.now());
        mouvementStock.setUpdateAt(java.time.OffsetDateTime.now());
        // Saved before regression so the aggregate SQL includes this row in its sum.
        MouvementStock savedMouvementStock = mouvementStockRepository.save(mouvementStock);
        // The delta is this movement's full signed quantity, since it is new.
        regressementApresMouvement(savedMouvementStock, signeMouvement(savedMouvementStock.getMouvementType(), savedMouvementStock.getQuantite()));
        return savedMouvementStock;
    }

    /**
     * Trace d'un mouvement pour un produit absent de la structure — pas de MAJ quantité en base,
     * uniquement une ligne {@link MouvementStock}.
     */
    private MouvementStock saveTraceabilityMouvementForDeletedProduct(MouvementStockRequest request, Equipement deletedEquipement) {
        // No validation and no regression run here, so the product's stored quantity is not
        // touched. The equipment may be null, in which case lot and reference become "", and
        // purchase price and margin become 0 unless the request supplies them.
        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(request.getApiObjetId() != null ? request.getApiObjetId() : request.getStructureId());
        mouvementStock.setStructureId(request.getStructureId());
        mouvementStock.setEquipementId(request.getEquipementId());
        mouvementStock.setDeclinaisonId(request.getDeclinaisonId());
        mouvementStock.setEmployerId(request.getEmployerId());
        mouvementStock.setQuantite(request.getQuantite());
        String resolvedLot = request.getNumeroDeLot();
        // The lot fallback applies only when a stored equipment was found; with neither source,
        // the line below stores "".
        if ((resolvedLot == null || resolvedLot.isEmpty()) && deletedEquipement != null) {
            resolvedLot = deletedEquipement.getNumeroDeLot() != null ? deletedEquipement.getNumeroDeLot() : "";
        }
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
        // Unlike ajoutStock, no sale price is computed: a missing request price is stored as 0.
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
        // Validates each line first, because the allocator needs an id, quantity and type. Lines
        // that are not PRODUIT pass through unchanged. A PRODUIT line is replaced by the lines
        // StockLotFefoAllocator returns for the lots from findForStockAllocationOrderByFefo, then
        // given the latest-lot fallback. Output keeps the input order of details, so one sale line
        // may become several movements.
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
            // Only PRODUIT lines are spread over lots; services and other types keep a single
            // line.
            if (d.getEquipementType() != EquipementType.PRODUIT) {
                expanded.add(d);
                continue;
            }
            List<HistoriqueApprov> lots = historiqueApprovRepository.findForStockAllocationOrderByFefo(d.getEquipementId(), structureId);
            // For a given lot id, the callback reports the quantity already withdrawn against it,
            // with null read as 0, so the allocator can work out what each lot still holds.
            List<MouvementDetails> allocated = StockLotFefoAllocator.allocateVenteLine(d, lots, haId -> {
                Double v = mouvementStockRepository.sumRetraitQuantiteByHistoriqueApprovId(haId);
                return v != null ? v.doubleValue() : 0d;
            });
            applyHybridFallbackLastDatedLot(structureId, d.getEquipementId(), allocated);
            expanded.addAll(allocated);
        }
        return expanded;
    }

    /**
     * When at least one allocated line has neither a lot id nor a lot number, the single most
     * recently dated lot is fetched and stamped onto every such line; lines that have either value
     * keep it. Nothing changes when the list is empty, no line needs a lot, or no dated lot
     * exists.
     */
    private void applyHybridFallbackLastDatedLot(String structureId, String equipementId, List<MouvementDetails> allocated) {
        if (allocated == null || allocated.isEmpty()) {
            return;
        }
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
        // No dated lot exists for this equipment, so the unresolved lines stay without a lot.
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

  
/**
 * Records a sale as RETRAIT movements with reason vente. Lines are expanded by lot first. Lines
 * that ignorerMouvement skips produce nothing. Lines whose equipment is absent from the structure
 * get a trace row that does not change stock. All other lines go through ajoutStock. One
 * accounting event is then published for every created row. Returns true on success; failures
 * throw and roll back. Retries cover two lock exceptions, not LockAcquisitionException.
 */
@Override
@Retryable(value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},maxAttempts = 3,backoff = @Backoff(delay = 200))
@Transactional(rollbackFor = {Exception.class})
public boolean insertMouvementStockVente(boolean isRetraitNegative, String employerId, String structureId, String apiObjetId, List<MouvementDetails> details) {
   
    // Validate parameters
    if (details == null || details.isEmpty()) {
        // The four arguments are checked in turn; an empty list fails the same way as null.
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

    // Collects both regular and trace movements, because both are handed to accounting at the end.
    List<MouvementStock> mouvementsCrees = new ArrayList<>();
    // Expansion happens before the loop, so each lot share of a PRODUIT line becomes its own
    // withdrawal.
    List<MouvementDetails> expanded = expandVenteDetailsFefo(structureId, details);

    // Process each MouvementDetails in the expanded list
    for (MouvementDetails detail : expanded) {
        // Validate MouvementDetails fields
        if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
            // Repeated after expansion because the loop iterates the allocator's output, not the
            // caller's lines.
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
        // The caller's flag passes through, which lets a sale take a tracked product below zero
        // when it is true.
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

        // Looked up in the session's structure first; only when that fails is the equipment
        // fetched by id alone, to learn its type and category for a trace row.
        Optional<Equipement> equipementOptional = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId);
        Equipement deletedEquipement = null;
        if (equipementOptional.isEmpty()) {
            deletedEquipement = equipementRepository.findById(detail.getEquipementId()).orElse(null);
        }
        // The stored type is preferred for the skip decision; it is null only when the equipment
        // exists nowhere.
        EquipementType typePersiste = equipementOptional.isPresent()
                ? equipementOptional.get().getEquipementType()
                : (deletedEquipement != null ? deletedEquipement.getEquipementType() : null);
        if (ServiceSansMouvementStock.ignorerMouvement(typePersiste, detail.getEquipementType())) {
            // Mouvement ignoré : pas de ligne stock ni d'écriture comptable.
            continue;
        }
        // Equipment missing from the structure produces a trace row only, so a sale of a removed
        // product is still recorded without changing any stock.
        if (equipementOptional.isEmpty()) {
            // Produit absent de la structure : trace seule, sans mise à jour du stock.
            if (deletedEquipement != null && deletedEquipement.getCategoryId() != null) {
                mouvementStockRequest.setCategoryId(deletedEquipement.getCategoryId());
            }
            mouvementsCrees.add(saveTraceabilityMouvementForDeletedProduct(mouvementStockRequest, deletedEquipement));
            continue;
        }
        // The category comes from the stored equipment rather than the sale line, so reports group
        // the movement with the product.
        if (equipementOptional.get().getCategoryId() != null) {
            mouvementStockRequest.setCategoryId(equipementOptional.get().getCategoryId());
        }
        // Goes through the full ajoutStock path, including the availability check and a per-line
        // regression.
        MouvementStock mouvement = this.ajoutStock(mouvementStockRequest);
        mouvementsCrees.add(mouvement);

    }
    // Runs once after the loop; a failure inside the loop aborts before any event is published.
    comptabiliserSortieStock(structureId, mouvementsCrees);
    return true;
}

   /**
    * Writes a correction trace for a removed product: it overwrites the caller's request with
    * reason rectificative and type AJOUT, then saves a trace row that does not change stock. The
    * equipment is looked up by id without a structure filter and may be absent. In the inventory
    * report, rectificative rows lower the sold quantities and are left out of the added
    * quantities.
    */
   @Override
   public MouvementStock tracerRectificativeProduitRetire(MouvementStockRequest request) {
       if (request == null || request.getEquipementId() == null || request.getEquipementId().isBlank()) {
           throw new IllegalArgumentException("L'équipement est requis pour la trace rectificative");
       }
       Equipement deletedEquipement = equipementRepository.findById(request.getEquipementId()).orElse(null);
       request.setMouvementRaisonType(MouvementStockRaisonType.rectificative);
       request.setMouvementType(MouvementStockType.AJOUT);
       return saveTraceabilityMouvementForDeletedProduct(request, deletedEquipement);
   }


    /**
     * Publie l'événement de sortie stock pour les mouvements créés ayant un identifiant.
     */
    private void comptabiliserSortieStock(String structureId, List<MouvementStock> mouvementsCrees) {
        // A null or empty list publishes nothing.
        if (mouvementsCrees == null || mouvementsCrees.isEmpty()) return;
        List<String> ids = mouvementsCrees.stream()
                .map(MouvementStock::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Movements without an id are dropped; if none remains, no event is sent.
        if (ids.isEmpty()) return;
        eventPublisher.publishEvent(new ComptaAutoEvents.SortieStockVente(structureId, ids));
    }

    /** Lignes « service » sans stock : ignorées pour la suppression de facture (pas de retrait/ajout fantôme). */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteMouvementFacture(String employerId, String structureId, String apiObjetId, List<MouvementDetails> details) {
        // Reverses a deleted invoice by adding each line back as AJOUT with reason deleteFacture.
        // Unlike the sale path, there is no lot expansion, no lot link and no accounting event.
        // Lines with no stock effect are skipped, and a product absent from the structure gets
        // only a trace row. Always returns true when it does not throw.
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
            // The invoice line's quantity is restored as is; ajoutStock refuses it if negative and
            // the equipment is tracked.
            mouvementStockRequest.setQuantite(detail.getQuantite());
            mouvementStockRequest.setEquipementId(detail.getEquipementId());
            mouvementStockRequest.setEquipementType(detail.getEquipementType());
            mouvementStockRequest.setMouvementRaisonType(MouvementStockRaisonType.deleteFacture);
            mouvementStockRequest.setMouvementType(MouvementStockType.AJOUT);
            // Only withdrawals consult this flag, so for an AJOUT it has no effect.
            mouvementStockRequest.setIsRetraitNegative(false);
            mouvementStockRequest.setStructureId(structureId);
            mouvementStockRequest.setApiObjetId(apiObjetId);
            mouvementStockRequest.setEmployerId(employerId);
            // EquipementDeclinaisonStockRules.declinaisonDuMouvement decides which declinaison id,
            // if any, the restored quantity is booked to.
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
            // Looked up without a structure filter only when absent from the session's structure,
            // to give the trace row a type, category, lot and name.
            if (equipementDelete == null) {
                deletedEquipement = equipementRepository.findById(detail.getEquipementId()).orElse(null);
            }

            EquipementType typePersiste =
                equipementDelete != null ? equipementDelete.getEquipementType() : (deletedEquipement != null ? deletedEquipement.getEquipementType() : null);
            // Uses the same skip rule as the sale path, so a line skipped when sold is also
            // skipped when its invoice is deleted.
            if (ServiceSansMouvementStock.ignorerMouvement(typePersiste, detail.getEquipementType())) {
                continue;
            }

            // Définir les caractéristiques de l'équipement si trouvé (structure courante)
            if (equipementDelete == null) {
                // Produit absent : reprendre les valeurs de la ligne de facture
                mouvementStockRequest.setPrixAchat(detail.getPrixAchat());
                // For a trace row the invoice line's prices, lot and client are kept, since no
                // current equipment in this structure can supply them.
                mouvementStockRequest.setPrixVente(detail.getPrixVente());
                mouvementStockRequest.setMargeProduit(detail.getMargeProduit());
                mouvementStockRequest.setNumeroDeLot(detail.getNumeroDeLot());
                mouvementStockRequest.setClientId(detail.getClientId());
                if (deletedEquipement != null && deletedEquipement.getCategoryId() != null) {
                    mouvementStockRequest.setCategoryId(deletedEquipement.getCategoryId());
                }
                // The trace row is saved directly and its stock stays unchanged.
                saveTraceabilityMouvementForDeletedProduct(mouvementStockRequest, deletedEquipement);
                continue;
            } else {
                if (equipementDelete.getCategoryId() != null) {
                    mouvementStockRequest.setCategoryId(equipementDelete.getCategoryId());
                }
            }
            // No prices are set on this request, so ajoutStock fills them from the equipment and
            // computes the sale price with the structure's VAT.
            ajoutStock(mouvementStockRequest);
        }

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
        // Defaults to updating equipment prices from the details; product creation uses this
        // overload.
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
        // Also updates equipment prices, and returns the saved report so restocking can attach a
        // supplier payment to it.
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
        // Lets destockage, damage and transfers record a report without touching equipment prices.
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
        // Returns null when either list is null or empty. Movement i is paired with
        // details.get(i), so details must be at least as long as the movement list (extras are
        // ignored) or the mapping throws IndexOutOfBoundsException. Identity, quantity and lot
        // come from the movement; supplier, prices, previous quantity, expiry and payment terms
        // come from the detail. The report is saved before any price update.
        if (mouvementStockList == null || mouvementStockList.isEmpty() 
            || details == null || details.isEmpty()) {
            return null;
        }

        // Créer le rapport d'approvisionnement
        RapportApprovisionnement historiqueApprovisionnement = new RapportApprovisionnement();

        // Créer la liste des approvisionnements
        List<HistoriqueApprov> listApprovisionnement = IntStream.range(0, mouvementStockList.size())
            .mapToObj(i -> {
                // The pairing is purely positional, so callers append a movement and its detail
                // together in the same iteration.
                MouvementStock mouvementStock = mouvementStockList.get(i);
                HistoriqueApprovDetails detail = details.get(i);

                HistoriqueApprov historiqueApprov = new HistoriqueApprov();
                historiqueApprov.setApiObjetId(mouvementStock.getApiObjetId());
                historiqueApprov.setStructureId(mouvementStock.getStructureId());
                historiqueApprov.setEmployerId(mouvementStock.getEmployerId());
                historiqueApprov.setEquipementId(mouvementStock.getEquipementId());
                historiqueApprov.setMotif(mouvementStock.getMotif() != null ? mouvementStock.getMotif() : "");
                // The movement's own quantity is stored, which is positive for withdrawals, so the
                // negative quantityAjouter set on destockage and damage details does not reach
                // this field.
                historiqueApprov.setQuantityModifier(mouvementStock.getQuantite() != null ? 
                    mouvementStock.getQuantite().doubleValue() : 0.0);
                historiqueApprov.setNumeroDeLot(mouvementStock.getNumeroDeLot() != null ? 
                    mouvementStock.getNumeroDeLot() : "");
                
                // Utiliser les informations du DTO
                historiqueApprov.setFourniseurId(detail.getFournisseurId() != null ? detail.getFournisseurId() : "");
                // Null prices and previous quantity become 0.0 so the history row never holds null
                // amounts.
                historiqueApprov.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat().doubleValue() : 0.0);
                historiqueApprov.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente().doubleValue() : 0.0);
                historiqueApprov.setQuantitePrecedente(detail.getQuantityPrecedente() != null ? 
                    detail.getQuantityPrecedente().doubleValue() : 0.0);

                historiqueApprov.setPerimeAt(detail.getPerimeAt());

                // Récupérer les informations de facturation depuis le DTO
                historiqueApprov.setTypePayment(detail.getTypePayment());
                // Payment terms are copied only from the detail; only restocking fills them, so
                // other reports carry nulls here.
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
        // The author name is built as "first last" from the employer's account; an unknown
        // employer throws a RuntimeException before the report is saved, which rolls back the
        // caller's transaction.
        historiqueApprovisionnement.setFaitPar(userAccount.getFirstName() + " " + userAccount.getLastName());
        historiqueApprovisionnement.setFileUrl("");
        historiqueApprovisionnement.setTitre(titre);
        historiqueApprovisionnement.setListApprovisionnement(listApprovisionnement);

        // Créer le rapport
        RapportApprovisionnement saved =
            rapportApprovisionnementService.createRapportApprovisionnement(historiqueApprovisionnement);

        // Mettre à jour les prix des équipements avec les prix d'achat et de vente seulement si demandé
        if (updateEquipementPrices) {
            // Runs after the report is saved and receives the full details list, including any
            // entries beyond the movement count.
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
        // Details are filled in place from the equipment before use, so the caller's objects come
        // back with prices, lot, previous quantity, supplier and type set, and a negative
        // quantityAjouter. Each line must name equipment in the structure. A withdrawal beyond
        // stock throws because isRetraitNegative is false, which rolls back the whole batch.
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

        // The three lists grow together per line, keeping the movement and detail pairing the
        // report needs.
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
                // Both missing prices default to the equipment's prix, so the sale price is not
                // derived from a margin here.
                detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
            }
            if (detail.getPrixVente() == null) {
                detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
            }

            // Remplir les informations supplémentaires depuis l'équipement si manquantes
            if (detail.getNumeroDeLot() == null || detail.getNumeroDeLot().isEmpty()) {
                detail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
            }
            // Read from the entity loaded before this line's withdrawal, so it records the stock
            // as it stood before.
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
                // Example: quantityAjouter 3 becomes -3 in the detail while the movement below
                // withdraws 3; -3 stays -3; null leaves the detail null and makes the movement
                // quantity 0.
                detail.setQuantityAjouter(-detail.getQuantityAjouter()); // changer la quantity à négatif
            }

            MouvementStockRequest mouvementStockRequest = new MouvementStockRequest();
            // The absolute value makes the withdrawal positive whatever sign the caller used.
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
            // Both prices are set, so ajoutStock keeps them and only the margin falls back to the
            // equipment's.
            mouvementStockRequest.setPrixVente(detail.getPrixVente());
            if (equipement.getCategoryId() != null) {
                mouvementStockRequest.setCategoryId(equipement.getCategoryId());
            }

            // Appel direct à ajoutStock
            MouvementStock mouvementStock = ajoutStock(mouvementStockRequest);
            // The detail is added right after its movement to keep the index pairing.
            mouvementStockList.add(mouvementStock);
            historiqueDetails.add(detail);
            updatedEquipements.add(equipement);
        }

        // Créer le rapport d'approvisionnement si la liste n'est pas vide,
        // sans mettre à jour les prix des équipements
        if (!mouvementStockList.isEmpty() && !historiqueDetails.isEmpty()) {
            // The report is written with price updates disabled, so destocking never changes
            // catalogue prices.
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
        // The held entities were loaded before the native regression and were detached by it, so
        // they are read again by id to return current quantities; if a read finds nothing, the
        // stale object is kept.
        for (Equipement equipement : updatedEquipements) {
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
        // Unlike destockage, the line's quantity is used as given, not made positive. A negative
        // value on tracked equipment throws in ajoutStock, and a withdrawal beyond stock throws
        // because isRetraitNegative is false. The report detail is built after the movement, from
        // the equipment as it was loaded before the withdrawal.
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

        // The movement and history lists grow in step per line, as the report requires.
        List<Equipement> updatedEquipements = new ArrayList<>();
        List<MouvementStock> mouvementStockList = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();

        // Créer un mouvement de stock pour chaque détail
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

            // Récupérer l'équipement
            Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
                .orElseThrow(() -> new EntityNotFoundException(
                    "Équipement introuvable avec l'identifiant: " + detail.getEquipementId() + " et la structure: " + structureId));


            // Créer la requête de mouvement de stock
            MouvementStockRequest mouvementStockRequest = new MouvementStockRequest();
            mouvementStockRequest.setQuantite(detail.getQuantite()); // quantite - positif (sera traité comme RETRAIT via mouvementType)
            mouvementStockRequest.setEquipementId(detail.getEquipementId());
            mouvementStockRequest.setEquipementType(detail.getEquipementType());
            mouvementStockRequest.setMouvementRaisonType(MouvementStockRaisonType.avarie);
            mouvementStockRequest.setMouvementType(MouvementStockType.RETRAIT);
            // False means a damage report cannot take tracked stock below zero.
            mouvementStockRequest.setIsRetraitNegative(false);
            mouvementStockRequest.setStructureId(structureId);
            mouvementStockRequest.setApiObjetId(apiObjetId);
            mouvementStockRequest.setEmployerId(employerId);
            if (equipement.getCategoryId() != null) {
                mouvementStockRequest.setCategoryId(equipement.getCategoryId());
            }

            // Appel direct à ajoutStock
            MouvementStock mouvementStock = ajoutStock(mouvementStockRequest);
            // Added before its history line so both lists share the same index.
            mouvementStockList.add(mouvementStock);
                // Créer un détail d'historique pour le rapport d'approvisionnement
                HistoriqueApprovDetails historiqueDetail = new HistoriqueApprovDetails();
                historiqueDetail.setEquipementId(detail.getEquipementId());
                // Example: a loss of 4 is recorded as -4 in the report detail.
                historiqueDetail.setQuantityAjouter(-detail.getQuantite()); // Négatif pour indiquer une perte
                // The entity's field was not changed by the native regression, so this is the
                // quantity before the loss.
                historiqueDetail.setQuantityPrecedente(equipement.getQteRestante() != null ? 
                    equipement.getQteRestante().doubleValue() : 0.0);
                // Purchase and sale prices are both the equipment's prix; neither margin nor VAT
                // is applied.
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
            // Like destockage, the report leaves equipment prices untouched.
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
            Equipement updated = equipementService.getEquipementById(equipement.getId()).orElse(equipement);
            result.add(updated);
        }

        return result;
    }

    /** Résultat de la boucle de réapprovisionnement. */
    private static class RestockOutcome {
        /**
         * Immutable result of restockEquipements: the equipment touched, the history lines (one
         * per created movement), the session total and the report, which is null when none was
         * written.
         */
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

    /**
     * Copies a restock detail into a history line with the given quantity and the session's
     * payment terms. resteApaye is the session total minus the amount paid; with a total of 500
     * and 200 paid it is 300. Every line of one session carries the same totals, not a per-line
     * share.
     */
    private HistoriqueApprovDetails historiqueRestock(HistoriqueApprovDetails detail,
            Double quantite,
            TypePayment typePayment,
            OffsetDateTime dateEcheance,
            double montantTotalSession,
            double montantPaye) {
        HistoriqueApprovDetails hist = new HistoriqueApprovDetails();
        hist.setEquipementId(detail.getEquipementId());
        hist.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat().doubleValue() : 0.0);
        hist.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente().doubleValue() : 0.0);
        hist.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : "");
        hist.setQuantityAjouter(quantite != null ? quantite.doubleValue() : 0.0);
        hist.setQuantityPrecedente(detail.getQuantityPrecedente() != null ? detail.getQuantityPrecedente().doubleValue() : 0.0);
        hist.setFournisseurId(detail.getFournisseurId() != null ? detail.getFournisseurId() : "");
        hist.setEquipementType(detail.getEquipementType());
        hist.setPerimeAt(detail.getPerimeAt());
        hist.setTypePayment(typePayment);
        hist.setDateEcheance(dateEcheance);
        hist.setMontantAPaye(montantTotalSession);
        hist.setResteApaye(montantTotalSession - montantPaye);
        return hist;
    }

    /**
     * Shared restock loop. Details naming existing equipment are filled in place from it, checked
     * against the variant rule, and turned into one AJOUT restockage movement per variant line, or
     * one for the whole quantity. Details without an equipment id create new equipment through
     * equipementService. A report is written only when movement and history lists are non-empty
     * and the same length.
     */
    private RestockOutcome restockEquipements(String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details,
            Double montantPaye,
            OffsetDateTime dateEcheance,
            String titre) {
        List<Equipement> updatedEquipements = new ArrayList<>();
        List<MouvementStock> mouvementStockList = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();
        // The history lines of every restock carry ACHAT_A_CREDIT; this method receives no payment
        // type.
        TypePayment resolvedTypePayment = TypePayment.ACHAT_A_CREDIT;

        // Summed from the details as received, before the loop fills missing purchase prices, so
        // only lines with both a caller-supplied price and quantity count. Example: (10 × 5) and
        // (no price × 3) total 50.
        double montantTotalSession = details.stream()
                .filter(d -> d != null
                        && d.getPrixAchat() != null
                        && d.getQuantityAjouter() != null)
                .mapToDouble(d -> d.getPrixAchat() * d.getQuantityAjouter())
                .sum();

        // A null amount paid counts as 0, so resteApaye then equals the session total.
        double montantPayeResolved = montantPaye != null ? montantPaye : 0.0;

        for (HistoriqueApprovDetails detail : details) {
            // Null entries are skipped here and in the total above.
            if (detail == null) {
                continue;
            }

            // A non-empty equipment id means a restock of existing equipment; every other detail
            // falls through to the creation branch below the continue.
            if (detail.getEquipementId() != null && !detail.getEquipementId().isEmpty()) {
                Equipement equipement = equipementService
                        .findByIdAndStructureId(detail.getEquipementId(), structureId)
                        .orElseThrow(() -> new EntityNotFoundException(
                                "Équipement introuvable avec l'identifiant: " + detail.getEquipementId()
                                        + " et la structure: " + structureId));

                // The detail is mutated so the payment lines built later by the caller see the
                // filled prices.
                if (detail.getPrixAchat() == null) {
                    detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
                }
                if (detail.getPrixVente() == null) {
                    // Example: purchase 80 with a margin of 25 gives 80 × 1.25 = 100. VAT is not
                    // added here, unlike the sale price ajoutStock computes. Without a positive
                    // margin, the equipment's prix is used.
                    if (detail.getPrixAchat() != null
                            && equipement.getMargeProduit() != null
                            && equipement.getMargeProduit() > 0) {
                        detail.setPrixVente(detail.getPrixAchat() * (1.0 + equipement.getMargeProduit() / 100.0));
                    } else {
                        detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
                    }
                }
                // Defaulted to the equipment's lot or "" before the expiry rule runs, so a
                // generated lot name applies only when both are blank.
                if (detail.getNumeroDeLot() == null || detail.getNumeroDeLot().isEmpty()) {
                    detail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                }
                if (detail.getQuantityPrecedente() == null) {
                    detail.setQuantityPrecedente(equipement.getQteRestante() != null ? equipement.getQteRestante().doubleValue() : 0.0);
                }
                if (detail.getFournisseurId() == null || detail.getFournisseurId().isEmpty()) {
                    detail.setFournisseurId(equipement.getFourniseurId() != null ? equipement.getFourniseurId() : "");
                }
                if (detail.getEquipementType() == null) {
                    detail.setEquipementType(equipement.getEquipementType());
                }
                if (detail.getPerimeAt() != null) {
                    // resolveLotNumber keeps a non-blank lot and otherwise builds "LOT-" plus the
                    // two-digit year, month and day of the expiry.
                    detail.setNumeroDeLot(resolveLotNumber(detail.getNumeroDeLot(), detail.getPerimeAt()));
                }

                // Checked before any movement is created, so a detail that does not split across
                // variants rolls back the whole restock.
                exigerRepartitionAppro(equipement, detail);

                if (detail.getPrixVente() != null) {
                    // Only the in-memory entity is changed here; no save of the equipment is
                    // called in this method.
                    equipement.setCostumPrix(detail.getPrixVente());
                }

                // With variant lines, quantityAjouter is not used: each line carries its own
                // quantity. Example: lines d1 = 6 and d2 = 4 create two movements of 6 and 4.
                List<HistoriqueApprovDetails.DeclinaisonQuantite> quantitesDeclinaison = detail.getDeclinaisonQuantites();
                if (quantitesDeclinaison != null && !quantitesDeclinaison.isEmpty()) {
                    for (HistoriqueApprovDetails.DeclinaisonQuantite ligne : quantitesDeclinaison) {
                        // Quantities that are practically zero are skipped
                        if (ligne == null
                                || ligne.getQuantite() == null
                                || Math.abs(ligne.getQuantite()) <= 1e-09) {
                            // Near-zero lines create no movement, consistent with
                            // exigerRepartitionAppro ignoring them.
                            continue;
                        }
                        MouvementStockRequest request = new MouvementStockRequest();
                        request.setQuantite(ligne.getQuantite());
                        request.setDeclinaisonId(ligne.getDeclinaisonId());
                        request.setEquipementId(detail.getEquipementId());
                        request.setEquipementType(detail.getEquipementType());
                        request.setMouvementRaisonType(MouvementStockRaisonType.restockage);
                        request.setMouvementType(MouvementStockType.AJOUT);
                        request.setIsRetraitNegative(false);
                        request.setStructureId(structureId);
                        request.setApiObjetId(apiObjetId);
                        request.setEmployerId(employerId);
                        request.setPrixAchat(detail.getPrixAchat());
                        request.setPrixVente(detail.getPrixVente());
                        request.setNumeroDeLot(detail.getNumeroDeLot());

                        if (equipement.getCategoryId() != null) {
                            request.setCategoryId(equipement.getCategoryId());
                        }

                        // Each call saves and regresses on its own, so the equipment's stock is
                        // recomputed once per variant line.
                        mouvementStockList.add(ajoutStock(request));

                        // One history line per movement keeps the two lists aligned for the
                        // report.
                        historiqueDetails.add(historiqueRestock(detail,
                                ligne.getQuantite(),
                                resolvedTypePayment,
                                dateEcheance,
                                montantTotalSession,
                                montantPayeResolved));
                    }
                } else {
                    MouvementStockRequest request = new MouvementStockRequest();
                    // A null quantity becomes a 0 movement rather than an error.
                    request.setQuantite(detail.getQuantityAjouter() != null
                            ? detail.getQuantityAjouter().doubleValue() : 0.0);
                    request.setEquipementId(detail.getEquipementId());
                    request.setEquipementType(detail.getEquipementType());
                    request.setMouvementRaisonType(MouvementStockRaisonType.restockage);
                    request.setMouvementType(MouvementStockType.AJOUT);
                    request.setIsRetraitNegative(false);
                    request.setStructureId(structureId);
                    request.setApiObjetId(apiObjetId);
                    request.setEmployerId(employerId);
                    request.setPrixAchat(detail.getPrixAchat());
                    request.setPrixVente(detail.getPrixVente());
                    request.setNumeroDeLot(detail.getNumeroDeLot());

                    if (equipement.getCategoryId() != null) {
                        request.setCategoryId(equipement.getCategoryId());
                    }

                    mouvementStockList.add(ajoutStock(request));

                    historiqueDetails.add(historiqueRestock(detail,
                            detail.getQuantityAjouter(),
                            resolvedTypePayment,
                            dateEcheance,
                            montantTotalSession,
                            montantPayeResolved));
                }

                // The equipment is listed once per detail, however many variant movements were
                // created.
                updatedEquipements.add(equipement);
                continue;
            }

            // Creation branch: the new equipment starts with the restocked quantity as both
            // initial and remaining stock, and its prices, lot and expiry come from the detail.
            Equipement equipement = new Equipement();
            equipement.setApiObjetId(apiObjetId);
            equipement.setStructureId(structureId);
            equipement.setEquipementType(detail.getEquipementType());
            equipement.setFourniseurId(detail.getFournisseurId());
            equipement.setNumeroDeLot(detail.getNumeroDeLot());
            equipement.setPerimeAt(detail.getPerimeAt());
            equipement.setPrix(detail.getPrixAchat());
            equipement.setCostumPrix(detail.getPrixVente());
            equipement.setQteInitial(detail.getQuantityAjouter());
            equipement.setQteRestante(detail.getQuantityAjouter());
            equipement.setCategory(detail.getCategorie());
            equipement.setUnite(detail.getUnite());
            equipement.setName(detail.getNomProduit());

            // Category and unit names from the detail are resolved to ids before creation, and the
            // margin is derived from the given sale price.
            equipementService.resolveCategoryAndUnitIds(equipement);

            equipementService.applyMarginFromSalePriceTtc(equipement);

            // Whatever initial movement this creates is found below by querying the equipment's
            // movements.
            Equipement created = equipementService.createEquipementWithMouvementStock(equipement, employerId);

            updatedEquipements.add(created);

            List<MouvementStock> msCreatedList = mouvementStockRepository.findAllActiveByEquipementId(created.getId());
            // The first active movement of the new equipment is taken as the initial one; if none
            // exists, no history line is added and both lists stay the same length.
            MouvementStock createdMovement = (msCreatedList != null && !msCreatedList.isEmpty()) ? msCreatedList.get(0) : null;
            if (createdMovement != null) {
                mouvementStockList.add(createdMovement);

                HistoriqueApprovDetails hist = new HistoriqueApprovDetails();
                hist.setEquipementId(created.getId());
                hist.setPrixAchat(created.getPrix() != null ? created.getPrix().doubleValue() : 0.0);
                // Sale price precedence: the detail, then the created movement, then the
                // equipment's prix, then 0.
                hist.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente().doubleValue()
                        : (createdMovement.getPrixVente() != null ? createdMovement.getPrixVente().doubleValue()
                                : (created.getPrix() != null ? created.getPrix().doubleValue() : 0.0)));
                hist.setNumeroDeLot(created.getNumeroDeLot() != null ? created.getNumeroDeLot() : "");
                hist.setQuantityAjouter(created.getQteRestante() != null ? created.getQteRestante().doubleValue() : 0.0);
                // New equipment had no earlier stock, so the previous quantity is 0.
                hist.setQuantityPrecedente(0.0);
                hist.setFournisseurId(created.getFourniseurId() != null ? created.getFourniseurId() : "");
                hist.setEquipementType(created.getEquipementType());
                hist.setPerimeAt(created.getPerimeAt());
                hist.setTypePayment(resolvedTypePayment);
                hist.setDateEcheance(dateEcheance);
                hist.setMontantAPaye(montantTotalSession);
                hist.setResteApaye(montantTotalSession - montantPayeResolved);
                historiqueDetails.add(hist);
            }
        }

        RapportApprovisionnement rapport = null;
        // The size check keeps the positional pairing in the report builder valid; on a mismatch,
        // the report is skipped instead of pairing wrong rows.
        if (!mouvementStockList.isEmpty()
                && !historiqueDetails.isEmpty()
                && mouvementStockList.size() == historiqueDetails.size()) {
            rapport = createRapportApprovisionnementFromMouvementsWithReturn(
                    mouvementStockList, historiqueDetails, apiObjetId, structureId, employerId, titre);
        }

        return new RestockOutcome(updatedEquipements, historiqueDetails, montantTotalSession, rapport);
    }

    /**
     * Reads each equipment again by id so callers see quantities written by the native regression;
     * a missing row keeps the object as passed.
     */
    private List<Equipement> refreshEquipements(List<Equipement> updatedEquipements) {
        List<Equipement> result = new ArrayList<>();
        for (Equipement equipement : updatedEquipements) {
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                    .orElse(equipement);
            result.add(updated);
        }
        return result;
    }

    /**
     * Same required arguments for both restock entry points; an empty detail list is refused like
     * null.
     */
    private static void validateRestockageArgs(String employerId,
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
    }

    /**
     * Restocks from a supplier delivery and, when a report was written and some history line names
     * a supplier, records a supplier payment and a reception note linked to that report. Like the
     * other batch writes, it rolls back on any exception and makes up to three attempts on lock
     * errors.
     */
    @Override
    @Retryable(
            value = {
                CannotAcquireLockException.class,
                DeadlockLoserDataAccessException.class
            },
            maxAttempts = 3,
            backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockRestockage(
            String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details,
            TypePayment typePayment,
            Double montantPaye,
            OffsetDateTime dateEcheance,
            String borderauxUrl,
            PayementType payementType) {

        validateRestockageArgs(employerId, structureId, apiObjetId, details);

        String titre = "Restockage - "
                + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // Receives the amount paid and the due date; the payment type on the history lines is set
        // inside restockEquipements.
        RestockOutcome outcome = restockEquipements(
                employerId, structureId, apiObjetId, details, montantPaye, dateEcheance, titre);

        if (outcome.rapport != null) {
            // The first non-blank supplier id among the history lines becomes the payment's
            // supplier, so a mixed delivery is billed to one supplier.
            String fournisseurId = outcome.historiqueDetails.stream()
                    .map(HistoriqueApprovDetails::getFournisseurId)
                    .filter(id -> id != null && !id.isBlank())
                    .findFirst()
                    .orElse(null);

            // Fixed to ACHAT_A_CREDIT, so the final else runs and the amount paid on the payment
            // record is 0.
            TypePayment resolvedTypePayment = TypePayment.ACHAT_A_CREDIT;
            double montantPayment;
            if (resolvedTypePayment == TypePayment.PAYMENT_IMMEDIAT) {
                montantPayment = outcome.montantTotalSession;
            } else if (resolvedTypePayment == TypePayment.PAYMENT_AVEC_ACCOMPTE) {
                montantPayment = montantPaye != null ? montantPaye : 0.0;
            } else {
                montantPayment = 0.0;
            }
            // Without any supplier id, neither payment nor reception note is created, even though
            // the stock movements stay.
            if (fournisseurId != null) {
                PaymentFournisseur basePayment = new PaymentFournisseur();
                basePayment.setApprovisionnementSessionId(outcome.rapport.getId());
                basePayment.setStructureId(structureId);
                basePayment.setApiObjetId(apiObjetId);
                basePayment.setFourniseurId(fournisseurId);
                basePayment.setMontantPayer(montantPayment);
                basePayment.setMontantAPaye(outcome.montantTotalSession);
                basePayment.setTypePaiement(TypePayment.ACHAT_A_CREDIT);
                basePayment.setBorderauxUrl(borderauxUrl);
                // With the amount paid at 0, the remaining balance equals the whole session total.
                basePayment.setResteApaye(outcome.montantTotalSession - montantPayment);
                basePayment.setDateEcheance(dateEcheance);
                basePayment.setEmployeAccountId(employerId);

                // Built from the caller's details, already filled in place, not from the history
                // lines, so a detail split over variants gives one payment line but several
                // history lines.
                List<PaymentFournisseurDetail> paymentFournisseurDetails = details.stream()
                        .map(det -> new PaymentFournisseurDetail(
                                det.getEquipementId(),
                                det.getPrixAchat(),
                                det.getPrixVente(),
                                det.getPerimeAt(),
                                det.getNumeroDeLot(),
                                det.getQuantityAjouter(),
                                det.getQuantityPrecedente(),
                                det.getFournisseurId(),
                                det.getMotif(),
                                det.getEquipementType(),
                                det.getCategorie(),
                                det.getUnite(),
                                det.getNomProduit(),
                                det.getDateEcheance()))
                        .toList();

                basePayment.setPaymentFournisseurDetails(paymentFournisseurDetails);

                PaymentFournisseur createdPayment = paymentFournisseurService.createPaymentFournisseur(basePayment);

                // The reception note is created only after the payment is saved, because it stores
                // the payment's id.
                createBondReceptionForRestockage(
                        createdPayment, outcome, employerId, structureId, apiObjetId, borderauxUrl);
            }
        }

        return refreshEquipements(outcome.updatedEquipements);
    }

    /**
     * Creates a reception note for a restock payment, then one line per history entry that names
     * equipment. The note's amount is the session total and its paid amount is taken from the
     * payment. An accounting event is published only when the saved note has an id and a non-blank
     * supplier.
     */
    private void createBondReceptionForRestockage(PaymentFournisseur payment,
            RestockOutcome outcome,
            String employerId,
            String structureId,
            String apiObjetId,
            String borderauxUrl) {
        BondReception bondReception = new BondReception();
        bondReception.setApiObjetId(apiObjetId);
        bondReception.setStructureId(structureId);
        bondReception.setPaymentFournisseurId(payment.getId());
        bondReception.setEmployeAccountId(employerId);
        bondReception.setFourniseurId(payment.getFourniseurId());

        // The supplier name is filled only when the supplier exists and is not soft-deleted;
        // otherwise it stays unset.
        fourniseurRepository.findByIdAndDeleteAtIsNull(payment.getFourniseurId())
                .ifPresent(fournisseur -> bondReception.setNomFournisseur(fournisseur.getNom()));

        bondReception.setMontant(outcome.montantTotalSession);
        bondReception.setMontantPayer(payment.getMontantPayer());
        bondReception.setBorderauxUrl(borderauxUrl);

        BondReception savedBondReception = bondReceptionRepository.save(bondReception);

        if (outcome.historiqueDetails != null) {
            for (HistoriqueApprovDetails hist : outcome.historiqueDetails) {
                // History entries without equipment produce no reception line.
                if (hist == null || hist.getEquipementId() == null || hist.getEquipementId().isBlank()) {
                    continue;
                }
                BondReceptionEquipement ligne = new BondReceptionEquipement();
                ligne.setBondReceptionId(savedBondReception.getId());
                ligne.setApiObjetId(apiObjetId);
                ligne.setStructureId(structureId);
                ligne.setEquipementId(hist.getEquipementId());
                // The quantity is stored as text from a double, so 12 becomes "12.0", and ordered
                // and received quantities are always equal here.
                String quantiteRecue = String.valueOf(
                        hist.getQuantityAjouter() != null ? hist.getQuantityAjouter().doubleValue() : 0.0);
                ligne.setQteCommande(quantiteRecue);
                ligne.setQteRecue(quantiteRecue);
                ligne.setPrixAchat(hist.getPrixAchat());
                ligne.setEmployerId(employerId);
                ligne.setFourniseurId(hist.getFournisseurId());
                bondReceptionEquipementRepository.save(ligne);
            }
        }

        // Publishing is skipped when the note has no supplier.
        if (savedBondReception.getId() != null
                && savedBondReception.getFourniseurId() != null
                && !savedBondReception.getFourniseurId().isBlank()) {
            eventPublisher.publishEvent(new ComptaAutoEvents.ReceptionFournisseur(savedBondReception.getId()));
        }
    }

    /**
     * Restocks from an existing reception note without creating a payment or another note. No
     * amount paid or due date is passed, so the history lines show the whole session total as
     * remaining. A blank title gets a timestamped default.
     */
    @Override
    @Retryable(
            value = {
                CannotAcquireLockException.class,
                DeadlockLoserDataAccessException.class
            },
            maxAttempts = 3,
            backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> restockFromBondReception(
            String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details,
            String titreRapport) {

        validateRestockageArgs(employerId, structureId, apiObjetId, details);

        String titre = titreRapport != null && !titreRapport.isBlank()
                ? titreRapport
                : "Bon de réception - "
                        + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        RestockOutcome outcome = restockEquipements(
                employerId, structureId, apiObjetId, details, null, null, titre);

        return refreshEquipements(outcome.updatedEquipements);
    }

    /**
     * Sale price from the stored purchase price and margin, without VAT. A null price counts as 0,
     * so a margin of 30 then still gives 0.
     */
    private static double prixVenteDepuisSource(Equipement source) {
        double prix = source.getPrix() != null ? source.getPrix() : 0.0;
        double marge = source.getMargeProduit() != null ? source.getMargeProduit() : 0.0;
        return prix * (1.0 + marge / 100.0);
    }

    /**
     * A non-blank lot is returned trimmed: "  A12 " gives "A12". When it is blank and there is no
     * expiry, the result is "" for both null and whitespace. Otherwise the lot name is built from
     * the expiry date in yyMMdd form.
     */
    private static String resolveLotNumber(String existingLot, OffsetDateTime perimeAt) {
        if (existingLot != null && !existingLot.trim().isEmpty()) {
            return existingLot.trim();
        }
        if (perimeAt == null) {
            return existingLot == null ? "" : existingLot.trim();
        }
        return "LOT-" + perimeAt.format(DateTimeFormatter.ofPattern("yyMMdd"));
    }

    /**
     * Moves stock between two structures, line by line: it finds or creates the target equipment,
     * optionally updates its lot, price and margin, withdraws from the source, then adds to the
     * target with the matching variants. One report is written per side, without price updates.
     * Quantities must be strictly positive, and a source short of stock throws, which rolls back
     * everything including any target equipment created.
     */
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
            // A missing apiObjetId takes the source structure's id instead of failing.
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
            // Zero and negative quantities are refused here, before any lookup.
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
                    // The copy is a new entity in the target structure, so the source equipment is
                    // left untouched. Both quantities start at zero so the AJOUT movement alone
                    // sets the target stock.
                    Equipement copie = createEquipementFromSource(equipementSource, structureTargetId, detail);
                    // When the detail carries no sourceId, the copy inherits the source
                    // equipment's, so later transfers can find it by that id.
                    if (copie.getSourceId() == null || copie.getSourceId().isEmpty()) {
                        copie.setSourceId(equipementSource.getSourceId());
                    }
                    return equipementService.insertEquipementInOtherStructure(copie);
                });

            
            // Mettre à jour les informations de l'équipement target

            boolean needUpdate = false;
            // The lot is rewritten only when a non-empty different value is given.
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
                    // Example: sale 150 and purchase 100 give a margin of (150 − 100) / 100 × 100
                    // = 50. A sale price without a purchase price still marks the row for update
                    // but leaves the margin unchanged.
                    Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat())* 100;
                    
                    equipementTarget.setMargeProduit(marge);
                }
                needUpdate = true;
            }
            
            if (needUpdate) {
                // Saved before the movements so that the target's catalogue data is current when
                // the AJOUT is recorded.
                equipementService.updateEquipement(equipementTarget, employerId);
            }

            // Créer le mouvement de retrait pour la structure source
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

            // Résoudre les déclinaisons source [0] et target [1]
            String[] declinaisonsTransfert = resoudreDeclinaisonsTransfert(detail, equipementSource, equipementTarget);
            // Null when the line names no source variant, in which case both movements apply to
            // the products as a whole.
            requestSource.setDeclinaisonId(declinaisonsTransfert[0]);

            if (equipementSource.getCategoryId() != null) {
                requestSource.setCategoryId(equipementSource.getCategoryId());
            }
            
            // Source withdrawal first, so a shortage fails before anything is added at the target.
            MouvementStock mouvementStockSource = ajoutStock(requestSource);
            mouvementStockListSource.add(mouvementStockSource);

            // Créer le mouvement d'ajout pour la structure target
            MouvementStockRequest requestTarget = new MouvementStockRequest();
            requestTarget.setQuantite(detail.getQuantite());
            requestTarget.setEquipementId(equipementTarget.getId());
            requestTarget.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementTarget.getEquipementType());
            requestTarget.setMouvementRaisonType(MouvementStockRaisonType.transfert);
            requestTarget.setMouvementType(MouvementStockType.AJOUT);
            requestTarget.setIsRetraitNegative(false);
            requestTarget.setStructureId(structureTargetId);
            requestTarget.setApiObjetId(apiObjetId);
            requestTarget.setEmployerId(employerId);
            // The target movement books to the variant resolved or created to match the source
            // variant.
            requestTarget.setDeclinaisonId(declinaisonsTransfert[1]);

            if (equipementTarget.getCategoryId() != null) {
                requestTarget.setCategoryId(equipementTarget.getCategoryId());
            }
            
            MouvementStock mouvementStockTarget = ajoutStock(requestTarget);
            mouvementStockListTarget.add(mouvementStockTarget);

            // Créer les historiques d'approvisionnement
            HistoriqueApprovDetails histSource = new HistoriqueApprovDetails();
            histSource.setEquipementId(detail.getEquipementIdSource());
            // Source history uses the stored equipment's values, not the caller's prices.
            histSource.setPrixAchat(equipementSource.getPrix());
            // The sale price is derived from the stored purchase price and margin. For example, a
            // price of 80 with a margin of 25 gives 80 * 1.25 = 100.0. A null price or margin
            // counts as 0.
            histSource.setPrixVente(prixVenteDepuisSource(equipementSource));
            histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
            histSource.setQuantityAjouter(-detail.getQuantite()); // Négatif pour le retrait
            // Read from the entity loaded before the withdrawal, so it is the source stock before
            // the transfer.
            histSource.setQuantityPrecedente(equipementSource.getQteRestante());
            histSource.setFournisseurId(equipementSource.getFourniseurId());
            histSource.setEquipementType(equipementSource.getEquipementType());
           
            historiqueSource.add(histSource);

            HistoriqueApprovDetails histTarget = new HistoriqueApprovDetails();
            histTarget.setEquipementId(equipementTarget.getId());
            // When no prices are given, both the purchase and sale prices of the target line fall
            // back to the target's prix.
            histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
            histTarget.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : equipementTarget.getPrix());
            histTarget.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : equipementTarget.getNumeroDeLot());
            histTarget.setQuantityAjouter(detail.getQuantite()); // Positif pour l'ajout
            // For a freshly created target this is 0, because the copy starts with no stock.
            histTarget.setQuantityPrecedente(equipementTarget.getQteRestante());
            histTarget.setFournisseurId(equipementTarget.getFourniseurId());
            histTarget.setEquipementType(equipementTarget.getEquipementType());
           
            historiqueTarget.add(histTarget);

            updatedEquipements.add(equipementTarget);
        }

        // Créer les rapports d'approvisionnement pour chaque structure
        String titreSource = "Transfert " + structureSource.getName() + " -> " + structureTarget.getName();
        // Both reports pass false, so transfers never rewrite catalogue prices through the report
        // path.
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
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }

        return result;
    }

    /**
     * Transfers lines from one source to several targets, each line naming its own target
     * structure. Unlike the single-target transfer, it has no retry annotation. A line whose
     * target is the source structure is booked as a restockage addition in the source only. The
     * source side gets one grouped report and each target its own.
     */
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
        // Every target is loaded up front, so an unknown id fails before any movement. The title
        // step later reads names from this map, so each target a line moves stock to is expected
        // among these ids.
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
            // Each line carries its own target; the structureTargetIds argument only feeds the map
            // above.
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
                
                // Case 1, target id given: the target must already exist in that structure,
                // otherwise it throws; the same lot, price and margin update rules as the single
                // transfer then apply.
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
                        // Example: sale 90 and purchase 60 give a margin of (90 − 60) / 60 × 100 =
                        // 50.
                        Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat()) * 100;
                        equipementTarget.setMargeProduit(marge);
                    }
                    needUpdate = true;
                }
                
                if (needUpdate) {
                    equipementService.updateEquipement(equipementTarget, employerId);
                }
                
                // Faire le mouvement si structures différentes
                if (!detail.getTargetStructureId().equals(structureSourceId)) {
                    // RETRAIT de la structure source
                    MouvementStockRequest requestSource = new MouvementStockRequest();
                    // Different structures: the usual withdrawal at the source then addition at
                    // the target, both with reason transfert.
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
                    // 100 with a margin of 50 gives 100 * (1 + 50 / 100) = 150. A null price or
                    // margin counts as 0.
                    histSource.setPrixVente(prixVenteDepuisSource(equipementSource));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    histSource.setQuantityAjouter(-detail.getQuantite()); // Négatif car c'est une sortie
                    histSource.setQuantityPrecedente(equipementSource.getQteRestante());
                    histSource.setFournisseurId(equipementSource.getFourniseurId());
                    histSource.setEquipementType(equipementSource.getEquipementType());
                    historiqueSource.add(histSource);
                    
                    // Créer l'historique TARGET : entrée (quantité positive car c'est un AJOUT)
                    HistoriqueApprovDetails histTarget = new HistoriqueApprovDetails();
                    histTarget.setEquipementId(equipementTarget.getId());
                    histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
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
                    // Same structure: no withdrawal happens, so the source stock simply grows by
                    // the quantity, recorded as restockage rather than transfert.
                    requestSource.setQuantite(detail.getQuantite());
                    requestSource.setEquipementId(detail.getEquipementIdSource());
                    requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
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
                    histSource.setPrixVente(prixVenteDepuisSource(equipementSource));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    // Recorded positive here, since this line adds to the source instead of
                    // removing from it.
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
                    .findEquipementByStructureIdAndSourceId(targetStructureId, detail.getSourceId())
                    .orElseGet(() -> {
                        // Si pas trouvé, créer un nouvel équipement dans la structure target
                        Equipement newEquipement = createEquipementFromSource(equipementSource, targetStructureId, detail);
                        // Case 2, no target id: the target is looked up by the line's sourceId in
                        // the target structure, and created if absent. Unlike the single transfer,
                        // the copy is not given the source's sourceId when the line has none.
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
                        Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat()) * 100;
                        equipementTarget.setMargeProduit(marge);
                    }
                    needUpdate = true;
                }
                
                if (needUpdate) {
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
                    // with a margin of 25 gives 125. A null price or margin counts as 0.
                    histSource.setPrixVente(prixVenteDepuisSource(equipementSource));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
                    histSource.setQuantityAjouter(-detail.getQuantite()); // Négatif car c'est une sortie
                    histSource.setQuantityPrecedente(equipementSource.getQteRestante());
                    histSource.setFournisseurId(equipementSource.getFourniseurId());
                    histSource.setEquipementType(equipementSource.getEquipementType());
                    historiqueSource.add(histSource);
                    
                    // Créer l'historique TARGET : entrée (quantité positive car c'est un AJOUT)
                    HistoriqueApprovDetails histTarget = new HistoriqueApprovDetails();
                    histTarget.setEquipementId(equipementTarget.getId());
                    histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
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
                    histSource.setPrixVente(prixVenteDepuisSource(equipementSource));
                    histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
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
        // Names are prepended, so visiting targets A then B gives "B-A-"; HashMap iteration order
        // is unspecified, so the order of names in the title can vary.
        for (Map.Entry<String, List<MouvementStock>> entry : mouvementsByTargetStructure.entrySet())  {
            String targetId = entry.getKey();
            Structure targetStructure = targetStructuresMap.get(targetId);
            stuctureNames.insert(0, targetStructure.getName() + "-");
        }
        String titreSource = "Transfert " + structureSource.getName() + " -> " + stuctureNames;

        // Returns without a report when the source list is empty, since the builder skips empty
        // lists.
        createRapportApprovisionnementFromMouvements(mouvementStockListSource, historiqueSource, 
            apiObjetId, structureSourceId, employerId, titreSource, false);
        // 6. Créer les rapports pour chaque structure target
        for (Map.Entry<String, List<MouvementStock>> entry : mouvementsByTargetStructure.entrySet()) {
            String targetId = entry.getKey();
            List<MouvementStock> movements = entry.getValue();
            List<HistoriqueApprovDetails> historiques = historiqueByTargetStructure.get(targetId);
            
            String titreTarget = "Reception depuis " + structureSource.getName();
            createRapportApprovisionnementFromMouvements(movements, historiques, 
                apiObjetId, targetId, employerId, titreTarget, false);
        }
        
        // 7. Recharger les équipements pour avoir les valeurs à jour
        List<Equipement> result = new ArrayList<>();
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
        // The copy carries catalogue data but starts with zero initial and remaining stock, so
        // only the transfer's AJOUT sets its stock. It is not published on the web. The lot and
        // purchase price come from the line when given, otherwise from the source. sourceId is the
        // line's and may be null.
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
            // Variant selection goes through the same declinaisonDuMouvement rule as invoice
            // deletion.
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
        for (Equipement equipement : updatedEquipements) {
            // Recharger l'équipement depuis la base de données pour avoir les dernières valeurs
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }
        
        return result;
    }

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
        for (Equipement equipement : updatedEquipements) {
            // Recharger l'équipement depuis la base de données pour avoir les dernières valeurs
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                .orElse(equipement);
            result.add(updated);
        }
        
        return result;
    }

    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock insertMouvementStockCreationProduit(String employerId, String structureId, String apiObjetId,MouvementDetails detail) {
        


        // The detail is checked for null first because every later check reads its fields.
        if(detail == null){
            throw new IllegalArgumentException("Le détail est requis");
        }

        if(employerId == null || employerId.isEmpty()){
            throw new IllegalArgumentException("L'employé est requis");
        }

        if(structureId == null || structureId.isEmpty()){
            throw new IllegalArgumentException("La structure est requise");
        }

        if(apiObjetId == null || apiObjetId.isEmpty()){
            throw new IllegalArgumentException("L'apiObjetId est requise");
        }
         // Validation des paramètres
        if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (detail.getQuantite() == null) {
            throw new IllegalArgumentException("La quantité est requise");
        }
        if (detail.getEquipementType() == null) {
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }
       
      

        // Récupération de l'équipement
        Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + detail.getEquipementId() + " et la structure: " + structureId));

   

        // A missing purchase price falls back to the equipment's prix, or 0.0 when that is null
        // too.
        if (detail.getPrixAchat() == null) {
            detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
        }

        if (detail.getPrixVente() == null) {
            if (detail.getPrixAchat() != null && equipement.getMargeProduit() != null && equipement.getMargeProduit() > 0) {
                // Utiliser la marge pour calculer le prix de vente
                detail.setPrixVente(detail.getPrixAchat() * (1 + equipement.getMargeProduit() / 100.0));
            } else {
                // Utiliser le prix de l'équipement si pas de marge
                detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
            }
        }
        

        MouvementStockRequest request = new MouvementStockRequest();
        request.setQuantite(detail.getQuantite());
        request.setEquipementId(detail.getEquipementId());
        request.setEquipementType(detail.getEquipementType());
        request.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        request.setMouvementType(MouvementStockType.AJOUT);
        request.setIsRetraitNegative(false);
        request.setStructureId(structureId);
        request.setApiObjetId(apiObjetId);
        request.setEmployerId(employerId);
        request.setPrixAchat(detail.getPrixAchat());
        request.setPrixVente(detail.getPrixVente());


        
        // Copier la catégorie de l'équipement si présente
        if (equipement.getCategoryId() != null) {
            request.setCategoryId(equipement.getCategoryId());
        }
        
        // No lot or declinaison is set, so ajoutStock uses the equipment's lot and books to the
        // product as a whole.
        return ajoutStock(request);
    
      
    }


    /**
     * Summarises an equipment's movements into one REBON row. A REBON from the same employer less
     * than 90 days old is returned unchanged without writing anything. Otherwise the movements
     * since the last one are summed, the product's variants are checked, the movements created
     * after that date are soft-deleted, and the REBON is saved and regressed. Because REBON counts
     * as positive in the regression sum, the stock total stays the same whenever the repository's
     * sum equals what was archived.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock rebon(String equipementId, String structureId, String employerId, String apiObjetId) {
        // VALIDATION : Les paramètres requis ne peuvent pas être null
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }
        
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            throw new IllegalArgumentException("L'apiObjetId est requise");
        }

        // Date par défaut si aucun RESUME n'existe : dès cette date (aucune exclusion effective)
        Optional<MouvementStock> lastRebonOpt = mouvementStockRepository
                .findLastRebonByEquipementAndEmployerAndStructure(equipementId, structureId, employerId);
        
        OffsetDateTime sinceDate = OffsetDateTime.of(2000, 1, 1, 0, 0, 0, 0, java.time.ZoneOffset.UTC);
        
        // Both paths below that continue past the check set this to true, so it does not change
        // the outcome.
        boolean shouldCreateRebon = false;
        
        // The last REBON is searched per employer, so different employers can each hold their own
        // recent summary for the same equipment.
        if (lastRebonOpt.isPresent()) {
            MouvementStock lastRebon = lastRebonOpt.get();
            sinceDate = lastRebon.getCreateAt();
            
            // Vérifier si le dernier RESUME date de moins de 90 jours
            OffsetDateTime ninetyDaysAgo = OffsetDateTime.now().minusDays(90);
            // A summary 90 days old or more is replaced: the new one covers every movement since
            // it.
            if (lastRebon.getCreateAt().isBefore(ninetyDaysAgo)) {
                shouldCreateRebon = true;
            } else {
                // Moins de 90 jours : retourner le dernier RESUME existant
                return lastRebon;
            }
        } else {
            // Aucun RESUME trouvé : créer un nouveau RESUME
            shouldCreateRebon = true;
        }

        // Calculer la somme des mouvements depuis la date du dernier RESUME
        Double sommeMouvements = mouvementStockRepository.sumMouvementsSinceDate(
                equipementId, structureId, sinceDate);

        // A null sum, meaning no movements, gives a REBON of quantity 0.
        if (sommeMouvements == null) {
            sommeMouvements = 0.0;
        }

        // Récupérer l'équipement pour les informations supplémentaires
        Equipement equipement = equipementService.findByIdAndStructureId(equipementId, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + equipementId));

        // Créer un nouveau MouvementStock de type RESUME
        MouvementStock rebon = new MouvementStock();
        rebon.setApiObjetId(apiObjetId);
        rebon.setStructureId(structureId);
        rebon.setEquipementId(equipementId);
        rebon.setEmployerId(employerId);
        rebon.setQuantite(sommeMouvements);
        rebon.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
        rebon.setReference(equipement.getName() != null ? equipement.getName() : "");
        rebon.setMotif("Résumé des mouvements");
        rebon.setMouvementRaisonType(MouvementStockRaisonType.resume);
        rebon.setMouvementType(MouvementStockType.REBON);
        rebon.setEquipementType(equipement.getEquipementType());
        rebon.setCategoryId(equipement.getCategoryId());
        rebon.setCreateAt(OffsetDateTime.now());
        rebon.setUpdateAt(OffsetDateTime.now());

        // Ne jamais persister le rebon comme un solde produit : s'il y a des déclinaisons,
        // le stock doit forcément être géré au niveau déclinaison.
        if (equipementDeclinaisonService.hasActive(equipementId)) {
            throw new IllegalStateException(
                    "Le résumé de stock est refusé tant que le produit a des déclinaisons. Aucun mouvement n'a été créé."
            );
        }

        // The summarised movements are archived, so the summary stands in for them and is not
        // counted on top of them.
        entityManager.createNativeQuery("UPDATE mouvement_stock SET delete_at = CURRENT_TIMESTAMP, update_at = CURRENT_TIMESTAMP "
                + "WHERE equipement_id = :equipementId AND structure_id = :structureId AND delete_at IS NULL AND create_at > :sinceDate")
                .setParameter("equipementId", equipementId).setParameter("structureId", structureId)
                .setParameter("sinceDate", sinceDate).executeUpdate();
        // Saved after the archive update so that the new REBON, created after sinceDate, is not
        // soft-deleted by it; the previous REBON, created exactly at sinceDate, also stays live.
        MouvementStock saved = mouvementStockRepository.save(rebon);
        // Runs the partial regression for this equipment and stamps the structure's regression
        // date.
        regressement(structureId, List.of(equipementId), false);
        return saved;
    }

    

  
    /**
     * Scoped lookup: a movement of another structure or a soft-deleted one comes back empty, and
     * blank arguments throw.
     */
    @Override
    public Optional<MouvementStock> findMouvementStockById(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return mouvementStockRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    /**
     * Returns only the first of the equipment's active movements, in whatever order the repository
     * query returns them; an empty list gives an empty Optional.
     */
    @Override
    public Optional<MouvementStock> findMouvementStockByEquipementId(String equipementId, String structureId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        List<MouvementStock> mouvements = mouvementStockRepository.findAllActiveByEquipementIdAndStructureId(equipementId, structureId);
        return mouvements.isEmpty() ? Optional.empty() : Optional.of(mouvements.getFirst());
    }


 

    /**
     * JPQL paging by reason: the sort key is converted with Utils.snakeToCamel to an entity
     * property, and with no sort key the newest createAt comes first. Null dates are passed to the
     * repository as given.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByMouvementRaisonType(MouvementStockRaisonType mouvementRaisonType, String structureId, int page, int size, String sortBy,Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate ) {
        if (mouvementRaisonType == null) {
            throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }

        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        org.springframework.data.domain.Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = org.springframework.data.domain.Sort.by(direction, Utils.snakeToCamel(sortBy));
        } else {
            sort = org.springframework.data.domain.Sort.by(Sort.Direction.DESC, "createAt");
        }
        
        Pageable pageable = PageRequest.of(page, size, sort);
        return mouvementStockRepository.findByMouvementRaisonType(structureId, mouvementRaisonType, startDate, endDate, pageable);
    }


     /**
      * Paged native search over movements by reason types, with free text, column filters, id
      * lists and a date range. The same WHERE fragments are appended in the same order to a row
      * query and a count query, and bound the same way, so both share parameter names. Results are
      * mapped to MouvementStock and then given Client objects.
      */
     @Override
     public Page<MouvementStock> findMouvementStockByMouvementRaisonTypeList(List<MouvementStockRaisonType> mouvementRaisonTypes, String structureId, int page, int size, String sortBy,Boolean isAscending, String filter, OffsetDateTime startDate, OffsetDateTime endDate, List<String> userIds, List<String> clientIds, List<String> categoryId, List<String> equipementIds, List<ColumnFilterDTO> columnFilters ) {
         if (mouvementRaisonTypes == null || mouvementRaisonTypes.isEmpty()) {
             throw new IllegalArgumentException("La liste des types de raison du mouvement est requise");
         }
 
         if (structureId == null || structureId.isEmpty()) {
             throw new IllegalArgumentException("L'identifiant de la structure est requis");
         }
 
         if (page < 0) {
             throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
         }
 
         if (size <= 0) {
             throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
         }
 
         // Whitespace-only text counts as no filter, so no LIKE clause is added.
         String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
 
         org.springframework.data.domain.Sort sort;
         if (sortBy != null && !sortBy.trim().isEmpty()) {
             Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
             // The native query needs column names, so the sort key is converted to snake_case
             // here, unlike the JPQL finders.
             sort = org.springframework.data.domain.Sort.by(direction, Utils.camelToSnakeCase(sortBy));
         } else {
             sort = org.springframework.data.domain.Sort.by(Sort.Direction.DESC, "create_at");
         }
         
         Pageable pageable = PageRequest.of(page, size, sort);
         
         // The user and client joins are added only when a column filter for them has a value,
         // which keeps the common query to a single join.
         boolean needsEmployerJoin = hasColumnFilter(columnFilters, "employerId");
         boolean needsClientJoin = hasColumnFilter(columnFilters, "clientId");
         // The equipment join is always present because both the free-text filter and several
         // column filters read e.code_bar, e.name and e.category.
         String joinClause = "LEFT JOIN equipement e ON e.id = m.equipement_id ";
         if (needsEmployerJoin) {
             joinClause += "LEFT JOIN user_account ua ON ua.id = m.employer_id ";
         }
         if (needsClientJoin) {
             joinClause += "LEFT JOIN client c ON c.id = m.client_id ";
         }

         // Construction de la requête SQL native avec filtre
         StringBuilder sql = new StringBuilder(
             "SELECT m.* FROM mouvement_stock m " + joinClause
                 + "WHERE m.structure_id = :structureId " +
             "AND m.mouvement_raison_type IN :mouvementRaisonTypes " +
             "AND m.delete_at IS NULL ");
         
         // Case-insensitive substring match on lot, barcode, equipment name, reference or motif;
         // barcode and name are wrapped in COALESCE because the equipment row may be missing.
         if (normalizedFilter != null) {
             sql.append("AND (LOWER(m.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
         }
         
         // Must get the same join flags as the binding step, or the cfN placeholders and their
         // values would fall out of step.
         appendMouvementColumnFilters(sql, columnFilters, needsEmployerJoin, needsClientJoin);

         // Appended whenever the list is non-null, whereas user and client ids also require a
         // non-empty list.
         if (categoryId != null) {
             sql.append("AND m.category_id IN (:categoryId) ");
         }

         if (equipementIds != null) {
             sql.append("AND m.equipement_id IN (:equipementIds) ");
         }

         // Both date bounds are inclusive and each applies only when given.
         if (startDate != null) {
             sql.append("AND m.create_at >= :startDate ");
         }
         if (endDate != null) {
             sql.append("AND m.create_at <= :endDate ");
         }
         if (userIds != null && !userIds.isEmpty()) {
             sql.append("AND m.employer_id IN (:userIds) ");
         }
         if (clientIds != null && !clientIds.isEmpty()) {
             sql.append("AND m.client_id IN (:clientIds) ");
         }

          // Ajouter le tri si demandé, sinon trier par date de création décroissante
         if (pageable.getSort().isSorted()) {
             org.springframework.data.domain.Sort.Order order = pageable.getSort().iterator().next();
             // Pageable always carries a sort here, since one is built above in every case.
             String sortColumn = order.getProperty().equals("createAt") ? "create_at" : order.getProperty();
             // La colonne est insérée telle quelle dans le SQL : n'accepter qu'un identifiant simple
             if (!sortColumn.matches("[A-Za-z0-9_]+")) {
                 sortColumn = "create_at";
             }
             sql.append("ORDER BY m.").append(sortColumn)
                .append(" ").append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC")
                .append(" ");
         } else {
             sql.append("ORDER BY m.create_at DESC ");
         }
 
         Query query = entityManager.createNativeQuery(sql.toString(), MouvementStock.class);
         query.setParameter("structureId", structureId);
         // Enum constants are bound by name, matching how the column is compared in SQL.
         query.setParameter("mouvementRaisonTypes", mouvementRaisonTypes.stream().map(Enum::name).toList());

         if (normalizedFilter != null) {
             query.setParameter("filter", normalizedFilter);
         }

         if (categoryId != null) {
             query.setParameter("categoryId", categoryId);
         }

         if (equipementIds != null) {
             query.setParameter("equipementIds", equipementIds);
         }

         if (startDate != null) {
             query.setParameter("startDate", startDate);
         }
         if (endDate != null) {
             query.setParameter("endDate", endDate);
         }
         if (userIds != null && !userIds.isEmpty()) {
             query.setParameter("userIds", userIds);
         }
         if (clientIds != null && !clientIds.isEmpty()) {
             query.setParameter("clientIds", clientIds);
         }
         bindMouvementColumnFilterParams(query, columnFilters, needsEmployerJoin, needsClientJoin);

         // Construction de la requête de comptage
         StringBuilder countSql = new StringBuilder(
             "SELECT COUNT(*) FROM mouvement_stock m " + joinClause
                 + "WHERE m.structure_id = :structureId " +
             "AND m.mouvement_raison_type IN :mouvementRaisonTypes " +
             "AND m.delete_at IS NULL ");
         
         // The count query repeats every row filter so the total matches the filtered rows, not
         // the whole table.
         if (normalizedFilter != null) {
             countSql.append("AND (LOWER(m.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
         }
         
         appendMouvementColumnFilters(countSql, columnFilters, needsEmployerJoin, needsClientJoin);

         if (categoryId != null) {
             countSql.append("AND m.category_id IN (:categoryId) ");
         }

         if (equipementIds != null) {
             countSql.append("AND m.equipement_id IN (:equipementIds) ");
         }

         if (startDate != null) {
             countSql.append("AND m.create_at >= :startDate ");
         }
         if (endDate != null) {
             countSql.append("AND m.create_at <= :endDate ");
         }
         if (userIds != null && !userIds.isEmpty()) {
             countSql.append("AND m.employer_id IN (:userIds) ");
         }
         if (clientIds != null && !clientIds.isEmpty()) {
             countSql.append("AND m.client_id IN (:clientIds) ");
         }
         Query countQuery = entityManager.createNativeQuery(countSql.toString());
         countQuery.setParameter("structureId", structureId);
         countQuery.setParameter("mouvementRaisonTypes", mouvementRaisonTypes.stream().map(Enum::name).toList());
         
         if (normalizedFilter != null) {
             countQuery.setParameter("filter", normalizedFilter);
         }

         if (categoryId != null) {
             countQuery.setParameter("categoryId", categoryId);
         }

         if (equipementIds != null) {
             countQuery.setParameter("equipementIds", equipementIds);
         }

         if (startDate != null) {
             countQuery.setParameter("startDate", startDate);
         }
         if (endDate != null) {
             countQuery.setParameter("endDate", endDate);
         }
         
         // Ajouter les paramètres pour les clients et utilisateurs dans la requête de comptage
         if (clientIds != null && !clientIds.isEmpty()) {
             countQuery.setParameter("clientIds", clientIds);
         }
         if (userIds != null && !userIds.isEmpty()) {
             countQuery.setParameter("userIds", userIds);
         }
         bindMouvementColumnFilterParams(countQuery, columnFilters, needsEmployerJoin, needsClientJoin);
         
         // Pagination
         query.setFirstResult((int) pageable.getOffset());
         query.setMaxResults(pageable.getPageSize());
         
         List<MouvementStock> results = query.getResultList();
         long total = ((Number) countQuery.getSingleResult()).longValue();
         
         // Hydratation des clients des mouvements
         hydrateClients(results);
         
         return new PageImpl<>(results, pageable, total);
     }

     /**
      * True only when some filter names the column, after trimming, and has a non-blank value;
      * this is the same test the append and bind steps use to skip empty filters.
      */
     private static boolean hasColumnFilter(List<ColumnFilterDTO> columnFilters, String columnName) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return false;
        }
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null || columnFilter.getColumn() == null) {
                continue;
            }
            if (columnName.equals(columnFilter.getColumn().trim())
                    && columnFilter.getValue() != null
                    && !columnFilter.getValue().trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends one SQL fragment per usable column filter, naming its parameter cf0, cf1, and so on.
     * The index advances only when a fragment is appended, which bindMouvementColumnFilterParams
     * mirrors exactly. Example: filters [reference, unknownX, quantite] give cf0 and cf1. Unknown
     * columns are ignored, and the user and client filters apply only when their join was added.
     */
    private void appendMouvementColumnFilters(
            StringBuilder sql,
            List<com.pelralio.suite.store.dto.ColumnFilterDTO> columnFilters,
            boolean needsEmployerJoin,
            boolean needsClientJoin
    ) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        int idx = 0;
        for (com.pelralio.suite.store.dto.ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String operator = columnFilter.getOperator();
            String param = "cf" + idx;
            boolean applied = false;

            switch (column) {
                // One value matches either the equipment barcode or the movement's reference,
                // exactly or as a substring depending on the operator.
                case "reference":
                    // Filtrer par référence d'équipement ou référence de mouvement
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND (LOWER(COALESCE(e.code_bar, '')) = LOWER(:")
                                .append(param).append(") OR LOWER(COALESCE(m.reference, '')) = LOWER(:")
                                .append(param).append(")) ");
                    } else {
                        sql.append("AND (LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) OR LOWER(COALESCE(m.reference, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%'))) ");
                    }
                    applied = true;
                    break;
                case "createAt":
                    // Date comparison SQL comes from ColumnFilterUtils, which also decides how the
                    // bound value is shaped.
                    ColumnFilterUtils.appendNativeDateFilter(sql, "m.create_at", param, operator);
                    applied = true;
                    break;
                case "employerId":
                    if (needsEmployerJoin) {
                        if (ColumnFilterUtils.isExactText(operator)) {
                            // Matches first name, last name or "first last" of the employee.
                            sql.append("AND (LOWER(COALESCE(ua.first_name, '')) = LOWER(:")
                                    .append(param).append(") ")
                                    .append("OR LOWER(COALESCE(ua.last_name, '')) = LOWER(:")
                                    .append(param).append(") ")
                                    .append("OR LOWER(TRIM(CONCAT(COALESCE(ua.first_name, ''), ' ', COALESCE(ua.last_name, '')))) = LOWER(:")
                                    .append(param).append(")) ");
                        } else {
                            sql.append("AND (LOWER(COALESCE(ua.first_name, '')) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%')) ")
                                    .append("OR LOWER(COALESCE(ua.last_name, '')) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%')) ")
                                    .append("OR LOWER(TRIM(CONCAT(COALESCE(ua.first_name, ''), ' ', COALESCE(ua.last_name, '')))) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%'))) ");
                        }
                        applied = true;
                    }
                    break;
                case "clientId":
                    if (needsClientJoin) {
                        if (ColumnFilterUtils.isExactText(operator)) {
                            sql.append("AND LOWER(COALESCE(c.nom_complet, '')) = LOWER(:")
                                    .append(param).append(") ");
                        } else {
                            sql.append("AND LOWER(COALESCE(c.nom_complet, '')) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%')) ");
                        }
                        applied = true;
                    }
                    break;
                // Despite the column key, the value is compared with the equipment's name, not its
                // id.
                case "equipementId":
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND LOWER(COALESCE(e.name, '')) = LOWER(:")
                                .append(param).append(") ");
                    } else {
                        sql.append("AND LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) ");
                    }
                    applied = true;
                    break;
                case "quantite":
                    // "contains" compares the quantity as text, so "2" matches 12 and 2.5; other
                    // operators compare numbers.
                    String normalizedOperator = ColumnFilterUtils.normalizeOperator(operator);
                    if ("contains".equals(normalizedOperator)) {
                        sql.append("AND CAST(m.quantite AS text) LIKE CONCAT('%', :")
                                .append(param).append(", '%') ");
                    } else {
                        sql.append("AND COALESCE(m.quantite, 0) ")
                                .append(ColumnFilterUtils.sqlNumberOperator(operator))
                                .append(" :").append(param).append(" ");
                    }
                    applied = true;
                    break;
                case "categorie":
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND LOWER(COALESCE(e.category, '')) = LOWER(:")
                                .append(param).append(") ");
                    } else {
                        sql.append("AND LOWER(COALESCE(e.category, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) ");
                    }
                    applied = true;
                    break;
                case "mouvementRaisonType":
                    // Filtrer par motif (raison) du mouvement
                    if (ColumnFilterUtils.isExactText(operator)) {
                        // ::text is a PostgreSQL cast; the value matches the motif or the reason
                        // name.
                        sql.append("AND (LOWER(COALESCE(m.motif, '')) = LOWER(:")
                                .append(param).append(") OR LOWER(COALESCE(m.mouvement_raison_type::text, '')) = LOWER(:")
                                .append(param).append(")) ");
                    } else {
                        sql.append("AND (LOWER(COALESCE(m.motif, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) OR LOWER(COALESCE(m.mouvement_raison_type::text, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%'))) ");
                    }
                    applied = true;
                    break;
                default:
                    break;
            }

            if (applied) {
                idx++;
            }
        }
    }

    /**
     * Binds the values for the fragments added by appendMouvementColumnFilters, using the same
     * skip rules and order so each cfN gets its value. Quantities are parsed as numbers, except
     * for "contains", and an unparsable number becomes 0. Dates go through ColumnFilterUtils;
     * every other value is trimmed text.
     */
    private void bindMouvementColumnFilterParams(
            Query query,
            List<com.pelralio.suite.store.dto.ColumnFilterDTO> columnFilters,
            boolean needsEmployerJoin,
            boolean needsClientJoin
    ) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        int idx = 0;
        for (com.pelralio.suite.store.dto.ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            boolean applied = false;
            switch (column) {
                case "reference":
                case "createAt":
                case "equipementId":
                case "categorie":
                case "mouvementRaisonType":
                    applied = true;
                    break;
                case "employerId":
                    applied = needsEmployerJoin;
                    break;
                case "clientId":
                    applied = needsClientJoin;
                    break;
                case "quantite":
                    applied = true;
                    break;
                default:
                    break;
            }

            if (applied) {
                if ("quantite".equals(column) && !"contains".equals(ColumnFilterUtils.normalizeOperator(columnFilter.getOperator()))) {
                    Double value = ColumnFilterUtils.parseNumber(columnFilter.getValue());
                    query.setParameter("cf" + idx, value != null ? value : 0D);
                } else if ("createAt".equals(column)) {
                    query.setParameter("cf" + idx, ColumnFilterUtils.bindDateParamValue(columnFilter.getValue(), columnFilter.getOperator()));
                } else {
                    query.setParameter("cf" + idx, columnFilter.getValue().trim());
                }
                idx++;
            }
        }
    }

    /**
     * Gives every movement a non-null Client: known ids are loaded in one findAllById call, and a
     * missing or unknown client gets an empty Client object. Example: ids [c1, null, c9] with only
     * c1 stored give c1, an empty Client and an empty Client.
     */
    private void hydrateClients(List<MouvementStock> mouvements) {
        if (mouvements == null || mouvements.isEmpty()) {
            return;
        }

        // Récupérer tous les clientIds uniques
        Set<String> clientIds = mouvements.stream()
                .map(MouvementStock::getClientId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Si aucun clientId, créer des Client vides pour tous
        if (clientIds.isEmpty()) {
            // No client ids at all: no query is run, and each movement still receives an empty
            // Client.
            mouvements.forEach(m -> m.setClient(new Client()));
            return;
        }

        // Charger tous les clients en une seule requête
        Map<String, Client> clientMap = clientRepository.findAllById(clientIds).stream()
                .collect(Collectors.toMap(Client::getId, Function.identity()));

        // Assigner les Client à chaque MouvementStock
        mouvements.forEach(mouvement -> {
            // getOrDefault covers ids whose client no longer exists.
            Client client = mouvement.getClientId() != null
                    ? clientMap.getOrDefault(mouvement.getClientId(), new Client())
                    : new Client();
            mouvement.setClient(client);
        });
    }

    /**
     * JPQL paging by movement type; the default order is the newest createAt first.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByMouvementType(MouvementStockType mouvementType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
        // Validation des paramètres
        if (mouvementType == null) {
            throw new IllegalArgumentException("Le type de mouvement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        // Construction du tri
        Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC;
            // JPQL query: the sort names an entity property, so "create_at" or "createAt" both
            // become "createAt".
            sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
        } else {
            // Tri par défaut si aucun n'est spécifié
            sort = Sort.by(Sort.Direction.DESC, "createAt");
        }

        // Création de l'objet Pageable avec les paramètres de pagination et de tri
        Pageable pageable = PageRequest.of(page, size, sort);

        // Appel à la méthode du repository avec les paramètres définis
        return mouvementStockRepository.findByMouvementType(structureId, mouvementType, startDate, endDate, pageable);
    }

    /**
     * JPQL paging by type and reason together; the validation and sorting rules match the
     * single-criterion finders.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByMouvementTypeAndMouvementRaisonType(MouvementStockType mouvementType, MouvementStockRaisonType mouvementRaisonType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
        // Validation des paramètres
        if (mouvementType == null) {
            throw new IllegalArgumentException("Le type de mouvement est requis");
        }
        if (mouvementRaisonType == null) {
            throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        // Construction du tri
        Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
        } else {
            // Tri par défaut si aucun n'est spécifié
            sort = Sort.by(Sort.Direction.DESC, "createAt");
        }

        // Création de l'objet Pageable avec les paramètres de pagination et de tri
        Pageable pageable = PageRequest.of(page, size, sort);

        // Appel à la méthode du repository avec les paramètres définis
        return mouvementStockRepository.findByMouvementTypeAndMouvementRaisonType(structureId, mouvementType, mouvementRaisonType, startDate, endDate, pageable);
    }

    /**
     * Unlike the other finders, the default order is the most recently updated first.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByStructureId(String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
        // Validation des paramètres
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        // Construction du tri : propriété de l'entité (requête JPQL), sortBy ramené en camelCase
        Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
        } else {
            // Tri par défaut si aucun n'est spécifié
            sort = Sort.by(Sort.Direction.DESC, "updateAt");
        }

        // Création de l'objet Pageable avec les paramètres de pagination et de tri
        Pageable pageable = PageRequest.of(page, size, sort);

        // Appel à la méthode du repository avec les paramètres définis
        return mouvementStockRepository.findByStructureId(structureId, startDate, endDate, pageable);
    }

    /**
     * Shorthand for the full report without column filters.
     */
    @Override
    public Page<InventaireStats> findAllInventaireStats(OffsetDateTime start, OffsetDateTime end, String structureId, int page, int size, String sortBy, Boolean isAscending, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds) {
        return findAllInventaireStats(start, end, structureId, page, size, sortBy, isAscending, filter, categoryIds, departementIds, fourniseurIds, null);
    }

    /**
     * Builds a per-item inventory report for a period as one CTE chain. structure_tva holds the
     * VAT. mouvement_stats_base aggregates movements per item without variants, plus rows per
     * variant. commercial_sales gathers invoice and restaurant sales. mouvement_stats merges the
     * two and computes the margin. Rows are sorted, paged and mapped by column position. The total
     * is counted either from the whole chain or from three simpler counts.
     */
    @Override
    public Page<InventaireStats> findAllInventaireStats(
            java.time.OffsetDateTime start,
            java.time.OffsetDateTime end,
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            java.util.List<String> categoryIds,
            java.util.List<String> departementIds,
            java.util.List<String> fourniseurIds,
            java.util.List<ColumnFilterDTO> columnFilters) {

        if (start == null || end == null) {
            throw new IllegalArgumentException("Les dates de d\u00e9but et de fin sont requises");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le num\u00e9ro de page doit \u00eatre sup\u00e9rieur ou \u00e9gal \u00e0 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit \u00eatre sup\u00e9rieure \u00e0 0");
        }

        String normalizedFilter = (filter == null || filter.trim().isEmpty()) ? null : filter.trim();
        // Column filters act on computed columns, so when present the count has to run over the
        // whole chain.
        boolean hasColumnFilters = columnFilters != null && !columnFilters.isEmpty();

        final String inventaireActiviteTypes = "('SERVICE','SERVICE_DIRECT','PLAT','ACCOMPAGNEMENT','SUPPLEMENT')";
        // Items whose sold quantity comes from invoices / restaurant orders rather than stock movements
        final String inventaireCommercialMerge = ""
                + "(b.equipement_type IN ('SERVICE','SERVICE_DIRECT','ACCOMPAGNEMENT','SUPPLEMENT') OR "
                + "COALESCE(b.plat_qte_mode, '') = 'SANS_SUIVI' OR "
                + "(b.equipement_type = 'PLAT' AND COALESCE(b.plat_qte_mode, 'DEFINI') <> 'DEFINI'))";

        StringBuilder sql = new StringBuilder();

        // A single row with the structure's VAT, 0 when null. mouvement_stats cross-joins it, so a
        // structure id with no row yields an empty report.
        sql.append("WITH structure_tva AS (");
        sql.append("  SELECT COALESCE(tva, 0) AS tva FROM structure WHERE id = :structureId LIMIT 1");
        sql.append("), ");

        // One row per live equipment of the structure; the LEFT JOIN to movements keeps items
        // without movements, and their sums become 0.
        sql.append("mouvement_stats_base AS (");
        sql.append("  SELECT ");
        sql.append("    e.id AS equipement_id, ");
        sql.append("    e.equipement_type, ");
        sql.append("    e.name AS nom_produits, ");
        sql.append("    COALESCE(e.code_bar, '') AS reference, ");
        sql.append("    e.category AS categorie, ");
        // The supplier is shown by name when found, otherwise by its raw id, otherwise as "".
        sql.append("    COALESCE(f.nom, e.fourniseur_id, '') AS fournisseur, ");
        sql.append("    e.create_at, ");
        sql.append("    e.update_at, ");
        sql.append("    e.delete_at, ");
        sql.append("    e.plat_qte_mode, ");

        // Unit prices used in the sums below. Purchase uses the movement's price unless it is null
        // or 0, then the equipment's prix: a movement price of 0 with prix 50 gives 50. The
        // catalogue sale price adds margin and VAT as percentages and does not compound them: 100
        // with a margin of 20 and VAT of 18 gives 138. The recorded sale price uses the movement's
        // price, else the catalogue one.
        String invUnitPrixAchat = "COALESCE(NULLIF(ms.prix_achat, 0), e.prix, 0)";
        // Purchase price plus product margin and structure VAT
        String invUnitPrixVenteCatalog =
                "CASE WHEN (" + invUnitPrixAchat + ") > 0 THEN ("
                        + invUnitPrixAchat
                        + ") * (1 + (COALESCE(e.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) "
                        + "ELSE 0 END";
        // Recorded sale price, falling back to the catalog price
        String invUnitPrixVenteReel =
                "COALESCE(NULLIF(ms.prix_vente, 0), " + invUnitPrixVenteCatalog + ")";

        // Opening stock: the signed AJOUT minus RETRAIT total before start, without deleteFacture
        // rows. REBON rows add nothing in these CASEs, unlike the regression sum.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN ms.quantite ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN -ms.quantite ");
        sql.append("      ELSE 0 END), 0) AS qte_precedente, ");

        // Additions in the period, excluding invoice reversals and corrections, which would
        // otherwise inflate supply.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("        AND ms.mouvement_raison_type != 'rectificative' ");
        sql.append("      THEN ms.quantite ");
        sql.append("      ELSE 0 END), 0) AS qte_ajoute, ");

        // Withdrawals in the period, less invoice reversals. The deleteFacture test comes first,
        // so those AJOUT rows subtract: RETRAIT 5 and a deleteFacture of 2 give 3.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) ");
        sql.append("      ELSE 0 END), 0) AS qte_enleve, ");

        // Stock at the end date: every signed AJOUT and RETRAIT up to end, reversals included,
        // with no start bound.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite ");
        sql.append("      ELSE 0 END), 0) AS qte_actuelle, ");

        // Quantity sold in the period: sales count positive, while reversals and corrections
        // subtract their absolute quantity.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) ");
        sql.append("      WHEN ms.mouvement_raison_type = 'rectificative' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) ");
        sql.append("      ELSE 0 END), 0) AS nbre_article_vendu, ");

        // Counts movement rows, not invoices: each vente row adds 1 and each reversal subtracts 1,
        // so a sale line split over two lots counts twice.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN 1 ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -1 ");
        sql.append("      ELSE 0 END), 0) AS nbr_vente, ");

        // The same opening quantities valued at purchase price, then at catalogue sale price in
        // the next column.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_precedent_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at < :start ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_precedent_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("        AND ms.mouvement_raison_type != 'rectificative' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_ajoute_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
        sql.append("        AND ms.mouvement_raison_type != 'rectificative' ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_ajoute_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_retire_achat, ");

        // Withdrawals are valued at the recorded sale price, whereas stock and additions use the
        // catalogue price.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_retire_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_stock_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_stock_vente, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'rectificative' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_vendu_achat, ");

        // Sold value at the recorded sale price, less reversals and corrections.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      WHEN ms.mouvement_raison_type = 'rectificative' ");
        sql.append("        AND ms.create_at >= :start ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
        sql.append("      ELSE 0 END), 0) AS solde_vendu_vente, ");

        // Same expression as solde_stock_achat, so both columns always hold the same value;
        // likewise for the two sale-price columns.
        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
        sql.append("      ELSE 0 END), 0) AS prix_total_achat, ");

        sql.append("    COALESCE(SUM(CASE ");
        sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
        sql.append("        AND ms.create_at <= :end ");
        sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
        sql.append("      ELSE 0 END), 0) AS prix_total_vente ");

        sql.append("  FROM equipement e ");
        // Only live movements of this structure join, so an item's movements in other structures
        // are ignored.
        sql.append("  LEFT JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
        sql.append("  LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
        sql.append("  WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("    AND e.category_id IN :categoryIds ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            // && is PostgreSQL array overlap: the item matches when its departement_list shares
            // any id; each id gets its own named parameter inside the array literal.
            sql.append("    AND e.departement_list && CAST(ARRAY[");
            for (int i = 0; i < departementIds.size(); i++) {
                if (i > 0) sql.append(",");
                sql.append(":dept").append(i);
            }
            sql.append("] AS TEXT[]) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("    AND e.fourniseur_id IN :fourniseurIds ");
        }
        // :filter is bound below already wrapped in % and lower-cased.
        if (normalizedFilter != null) {
            sql.append("    AND (");
            sql.append("      LOWER(e.name) LIKE :filter ");
            sql.append("      OR LOWER(e.trock_name) LIKE :filter ");
            sql.append("      OR LOWER(e.sub_category) LIKE :filter ");
            sql.append("      OR LOWER(e.code_bar) LIKE :filter ");
            sql.append("      OR LOWER(e.code_n_p_i_u) LIKE :filter ");
            sql.append("      OR LOWER(e.numero_de_lot) LIKE :filter ");
            sql.append("      OR LOWER(e.description) LIKE :filter ");
            sql.append("      OR LOWER(e.category) LIKE :filter ");
            sql.append("    ) ");
        }

        // Items with variants are reported per variant instead
        sql.append(" AND NOT EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");

        // Grouped by every non-aggregated column, as GROUP BY requires.
        sql.append("  GROUP BY e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at, e.plat_qte_mode ");

        // The UNION ALL parts are appended inside the same CTE, so each must supply the same 28
        // columns in the same order as the SELECT above.
        appendInventaireDeclinaisons(sql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);

        sql.append("), ");

        // Sales from invoices, restaurant order lines and their chosen options
        sql.append("commercial_sales AS (");
        // Sums the three sources per item; since the restaurant parts group by item too, one item
        // can appear in several of them and is merged here.
        sql.append("  SELECT equipement_id, SUM(qte_vendue) AS qte_vendue, SUM(nbr_vente) AS nbr_vente ");
        sql.append("  FROM (");
        sql.append("    SELECT fe.equipement_id AS equipement_id, ");
        sql.append("      SUM(ABS(COALESCE(fe.qte_selectionne, 0))) AS qte_vendue, ");
        sql.append("      COUNT(DISTINCT fe.facture_id) AS nbr_vente ");
        sql.append("    FROM facture_equipement fe ");
        // Replaced invoices and deleted invoices are left out, so a corrected invoice is not
        // counted twice.
        sql.append("    INNER JOIN facture fa ON fa.id = fe.facture_id AND fa.delete_at IS NULL AND fa.remplacee_par_facture_id IS NULL ");
        sql.append("    WHERE fe.structure_id = :structureId ");
        sql.append("      AND fe.delete_at IS NULL ");
        sql.append("      AND fe.equipement_id IS NOT NULL AND btrim(fe.equipement_id) <> '' ");
        sql.append("      AND fe.equipement_type IN ").append(inventaireActiviteTypes).append(" ");
        sql.append("      AND fa.create_at >= :start AND fa.create_at <= :end ");
        sql.append("    GROUP BY fe.equipement_id ");
        sql.append("    UNION ALL ");
        // Restaurant lines count only for cashed orders and lines that are not cancelled, and the
        // dish must be of an activity type.
        sql.append("    SELECT rl.plat_id AS equipement_id, ");
        sql.append("      SUM(ABS(rl.quantite)) AS qte_vendue, ");
        sql.append("      COUNT(DISTINCT rl.commande_id) AS nbr_vente ");
        sql.append("    FROM resto_ligne_commande rl ");
        sql.append("    INNER JOIN resto_commande rc ON rc.id = rl.commande_id AND rc.delete_at IS NULL ");
        sql.append("    INNER JOIN equipement er ON er.id = rl.plat_id AND er.delete_at IS NULL ");
        sql.append("    WHERE rl.structure_id = :structureId ");
        sql.append("      AND rl.delete_at IS NULL ");
        sql.append("      AND rl.plat_id IS NOT NULL AND btrim(rl.plat_id) <> '' ");
        sql.append("      AND (rl.statut_ligne IS NULL OR rl.statut_ligne <> 'ANNULEE') ");
        sql.append("      AND rc.statut = 'ENCAISSEE' ");
        sql.append("      AND er.equipement_type IN ").append(inventaireActiviteTypes).append(" ");
        sql.append("      AND rl.create_at >= :start AND rl.create_at <= :end ");
        sql.append("    GROUP BY rl.plat_id ");
        sql.append("    UNION ALL ");
        // Chosen options of type ACCOMPAGNEMENT or SUPPLEMENT count as sales of their own
        // equipment, falling back to choixId when equipementId is blank.
        sql.append("    SELECT COALESCE(NULLIF(opt->>'equipementId', ''), NULLIF(opt->>'choixId', '')) AS equipement_id, ");
        sql.append("      SUM(ABS(rl.quantite) * CASE ");
        sql.append("        WHEN (opt->>'quantite') ~ '^[0-9]+([.][0-9]+)?$' AND (opt->>'quantite')::numeric > 0 ");
        sql.append("        THEN (opt->>'quantite')::numeric ELSE 1 END) AS qte_vendue, ");
        sql.append("      COUNT(DISTINCT rl.commande_id) AS nbr_vente ");
        sql.append("    FROM resto_ligne_commande rl ");
        sql.append("    INNER JOIN resto_commande rc ON rc.id = rl.commande_id AND rc.delete_at IS NULL ");
        sql.append("    CROSS JOIN LATERAL jsonb_array_elements( ");
        // Only text starting with '[' is cast to jsonb; anything else becomes an empty array, so a
        // malformed value adds no rows instead of making the cast fail.
        sql.append("      CASE WHEN rl.options_choisies IS NOT NULL AND btrim(rl.options_choisies) LIKE '[%' ");
        sql.append("        THEN rl.options_choisies::jsonb ELSE '[]'::jsonb END ");
        sql.append("    ) opt ");
        sql.append("    WHERE rl.structure_id = :structureId ");
        sql.append("      AND rl.delete_at IS NULL ");
        sql.append("      AND (rl.statut_ligne IS NULL OR rl.statut_ligne <> 'ANNULEE') ");
        sql.append("      AND rc.statut = 'ENCAISSEE' ");
        sql.append("      AND rl.create_at >= :start AND rl.create_at <= :end ");
        sql.append("      AND upper(COALESCE(opt->>'type', '')) IN ('ACCOMPAGNEMENT', 'SUPPLEMENT') ");
        sql.append("    GROUP BY 1 ");
        sql.append("  ) ventes ");
        sql.append("  WHERE equipement_id IS NOT NULL AND btrim(equipement_id) <> '' ");
        sql.append("  GROUP BY equipement_id ");
        sql.append("), ");

        // Final per-item columns. For service-like, untracked or non-DEFINI items, withdrawals,
        // units sold and sale counts take the larger of the movement figure and the commercial
        // figure instead of adding them: movements 3 and invoices 5 give 5.
        sql.append("mouvement_stats AS (");
        sql.append("  SELECT ");
        sql.append("    b.equipement_id, ");
        sql.append("    b.equipement_type, ");
        sql.append("    b.nom_produits, ");
        sql.append("    b.reference, ");
        sql.append("    b.categorie, ");
        sql.append("    b.fournisseur, ");
        sql.append("    b.create_at, ");
        sql.append("    b.update_at, ");
        sql.append("    b.delete_at, ");
        sql.append("    b.qte_precedente, ");
        sql.append("    b.qte_ajoute, ");
        sql.append("    CASE WHEN ").append(inventaireCommercialMerge).append(" ");
        sql.append("      THEN GREATEST(COALESCE(b.qte_enleve, 0)::numeric, COALESCE(cs.qte_vendue, 0)::numeric) ");
        sql.append("      ELSE b.qte_enleve END AS qte_enleve, ");
        sql.append("    b.qte_actuelle, ");
        sql.append("    CASE WHEN ").append(inventaireCommercialMerge).append(" ");
        sql.append("      THEN GREATEST(COALESCE(b.nbre_article_vendu, 0)::numeric, COALESCE(cs.qte_vendue, 0)::numeric) ");
        sql.append("      ELSE b.nbre_article_vendu END AS nbre_article_vendu, ");
        sql.append("    CASE WHEN ").append(inventaireCommercialMerge).append(" ");
        sql.append("      THEN GREATEST(COALESCE(b.nbr_vente, 0)::numeric, COALESCE(cs.nbr_vente, 0)::numeric) ");
        sql.append("      ELSE b.nbr_vente END AS nbr_vente, ");

        sql.append("    b.solde_precedent_achat, ");
        sql.append("    b.solde_precedent_vente, ");
        sql.append("    b.solde_ajoute_achat, ");
        sql.append("    b.solde_ajoute_vente, ");
        sql.append("    b.solde_retire_achat, ");
        sql.append("    b.solde_retire_vente, ");
        sql.append("    b.solde_stock_achat, ");
        sql.append("    b.solde_stock_vente, ");
        sql.append("    b.solde_vendu_achat, ");
        sql.append("    b.solde_vendu_vente, ");
        sql.append("    b.prix_total_achat, ");
        sql.append("    b.prix_total_vente, ");
        // Margin only for tracked PRODUIT or BOISSON and DEFINI dishes: the sale total without VAT
        // minus the purchase total. Sale 138, VAT 18 and purchase 100 give 138 / 1.18 − 100 ≈
        // 16.95. NULLIF avoids dividing by zero when the VAT is −100.
        sql.append("    CASE WHEN ((b.equipement_type IN ('PRODUIT', 'BOISSON') AND COALESCE(b.plat_qte_mode, '') <> 'SANS_SUIVI') OR (b.equipement_type = 'PLAT' AND COALESCE(b.plat_qte_mode, 'DEFINI') = 'DEFINI')) THEN ");
        sql.append("      COALESCE(b.prix_total_vente, 0) / NULLIF(1 + st.tva / 100.0, 0) - COALESCE(b.prix_total_achat, 0) ");
        sql.append("    ELSE 0 END AS marge_total, ");
        sql.append("    b.plat_qte_mode ");
        sql.append("  FROM mouvement_stats_base b ");
        sql.append("  CROSS JOIN structure_tva st ");
        sql.append("  LEFT JOIN commercial_sales cs ON cs.equipement_id = b.equipement_id ");

        sql.append(") ");
        // The exact text "SELECT * FROM mouvement_stats WHERE 1=1 " is searched for later to build
        // the filtered count, so it must not change.
        sql.append("SELECT * FROM mouvement_stats WHERE 1=1 ");
        appendInventaireColumnFilters(sql, columnFilters);

        // Defaults to ordering by end stock. A requested key is converted to snake_case and
        // accepted only as a plain identifier, because it is inserted into the SQL as is.
        String orderBy = "qte_actuelle";
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            String candidate = Utils.camelToSnakeCase(sortBy).trim();
            // Only plain column identifiers may reach the ORDER BY clause
            if (candidate.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                orderBy = candidate;
            }
        }
        String direction = (isAscending != null && isAscending) ? "ASC" : "DESC";
        sql.append("ORDER BY ").append(orderBy).append(" ").append(direction);

        Query query = entityManager.createNativeQuery(sql.toString())
                .setParameter("structureId", structureId)
                .setParameter("start", start)
                .setParameter("end", end);

        if (categoryIds != null && !categoryIds.isEmpty()) query.setParameter("categoryIds", categoryIds);
        if (departementIds != null && !departementIds.isEmpty()) {
            for (int i = 0; i < departementIds.size(); i++) query.setParameter("dept" + i, departementIds.get(i));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) query.setParameter("fourniseurIds", fourniseurIds);
        if (normalizedFilter != null) query.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
        bindInventaireColumnFilterParams(query, columnFilters);

        // The offset is page × size.
        int offset = page * size;
        query.setFirstResult(offset);
        query.setMaxResults(size);

        List<Object[]> rawResults = query.getResultList();
        List<InventaireStats> results = new ArrayList<>();

        // Indexes follow mouvement_stats' column order: 0–8 identity and dates, 9–14 quantities,
        // 15–26 values, 27 margin, 28 plat_qte_mode.
        for (Object[] row : rawResults) {
            InventaireStats stats = new InventaireStats();
            stats.setEquipementId(row[0] != null ? row[0].toString() : null);

            // An unknown type name maps to null instead of failing the whole page.
            if (row[1] != null) {
                try {
                    stats.setEquipementType(EquipementType.valueOf(row[1].toString()));
                } catch (Exception e) {
                    stats.setEquipementType(null);
                }
            }

            stats.setNomProduits(row[2] != null ? row[2].toString() : null);

            stats.setReference(row[3] != null ? row[3].toString() : null);

            stats.setCategorie(row[4] != null ? row[4].toString() : null);

            stats.setFournisseur(row[5] != null ? row[5].toString() : null);

            // Dates may arrive in several JDBC types; convertToLocalDateTime turns each into an
            // OffsetDateTime.
            stats.setCreateAt(convertToLocalDateTime(row[6]));

            stats.setUpdateAt(convertToLocalDateTime(row[7]));

            stats.setDeleteAt(convertToLocalDateTime(row[8]));

            stats.setQtePrecedente(row[9] != null ? ((Number) row[9]).doubleValue() : 0.0);

            stats.setQteAjoute(row[10] != null ? ((Number) row[10]).doubleValue() : 0.0);

            stats.setQteEnleve(row[11] != null ? ((Number) row[11]).doubleValue() : 0.0);

            stats.setQteActuelle(row[12] != null ? ((Number) row[12]).doubleValue() : 0.0);

            stats.setNbreArticleVendu(row[13] != null ? ((Number) row[13]).doubleValue() : 0.0);

            // nbr_vente is read as an int, dropping any fraction.
            stats.setNbrVente(row[14] != null ? ((Number) row[14]).intValue() : 0);

            stats.setSoldePrecedentAchat(row[15] != null ? ((Number) row[15]).doubleValue() : 0.0);

            stats.setSoldePrecedentVente(row[16] != null ? ((Number) row[16]).doubleValue() : 0.0);

            stats.setSoldeAjouteAchat(row[17] != null ? ((Number) row[17]).doubleValue() : 0.0);

            stats.setSoldeAjouteVente(row[18] != null ? ((Number) row[18]).doubleValue() : 0.0);

            stats.setSoldeRetireAchat(row[19] != null ? ((Number) row[19]).doubleValue() : 0.0);

            stats.setSoldeRetireVente(row[20] != null ? ((Number) row[20]).doubleValue() : 0.0);

            stats.setSoldeStockAchat(row[21] != null ? ((Number) row[21]).doubleValue() : 0.0);

            stats.setSoldeStockVente(row[22] != null ? ((Number) row[22]).doubleValue() : 0.0);

            stats.setSoldeVenduAchat(row[23] != null ? ((Number) row[23]).doubleValue() : 0.0);

            stats.setSoldeVenduVente(row[24] != null ? ((Number) row[24]).doubleValue() : 0.0);

            stats.setPrixTotalAchat(row[25] != null ? ((Number) row[25]).doubleValue() : 0.0);

            stats.setPrixTotalVente(row[26] != null ? ((Number) row[26]).doubleValue() : 0.0);

            stats.setMargeTotal(row[27] != null ? ((Number) row[27]).doubleValue() : 0.0);
            // The mode is read only when the row has a 29th column; unknown names map to null.
            if (row.length > 28 && row[28] != null) {
                try {
                    stats.setPlatQteMode(PlatQteMode.valueOf(row[28].toString()));
                } catch (Exception e) {
                    stats.setPlatQteMode(null);
                }
            }

            results.add(stats);
        }

        long total;
        if (hasColumnFilters) {
            // Column filters act on computed columns, so the count reuses the full CTE chain
            String ctePrefix = sql.toString();
            // Reuses every CTE verbatim and swaps only the final SELECT for a COUNT, then
            // re-applies the same column filters.
            int selectIdx = ctePrefix.indexOf("SELECT * FROM mouvement_stats WHERE 1=1 ");
            StringBuilder countSqlBuilder = new StringBuilder();
            countSqlBuilder.append(ctePrefix, 0, selectIdx);
            countSqlBuilder.append("SELECT COUNT(*) FROM mouvement_stats WHERE 1=1 ");
            appendInventaireColumnFilters(countSqlBuilder, columnFilters);
            Query countQuery = entityManager.createNativeQuery(countSqlBuilder.toString())
                    .setParameter("structureId", structureId)
                    .setParameter("start", start)
                    .setParameter("end", end);
            if (categoryIds != null && !categoryIds.isEmpty()) countQuery.setParameter("categoryIds", categoryIds);
            if (departementIds != null && !departementIds.isEmpty()) {
                for (int i = 0; i < departementIds.size(); i++) countQuery.setParameter("dept" + i, departementIds.get(i));
            }
            if (fourniseurIds != null && !fourniseurIds.isEmpty()) countQuery.setParameter("fourniseurIds", fourniseurIds);
            if (normalizedFilter != null) countQuery.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
            bindInventaireColumnFilterParams(countQuery, columnFilters);
            total = ((Number) countQuery.getSingleResult()).longValue();
        } else {
            // Without column filters, the total is the sum of three counts matching the three row
            // sources: items without variants, one per live variant, and items with variants that
            // have movements without a variant in the period.
            StringBuilder countSql = new StringBuilder();
            countSql.append("SELECT (");
            countSql.append(" SELECT COUNT(*) FROM equipement e ");
            countSql.append(" WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
            countSql.append(" AND NOT EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");
            appendInventaireCountFilters(countSql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);
            countSql.append(") + (");
            countSql.append(" SELECT COUNT(*) FROM equipement_declinaison d ");
            countSql.append(" JOIN equipement e ON e.id = d.equipement_id AND e.delete_at IS NULL ");
            countSql.append(" WHERE d.delete_at IS NULL AND d.structure_id = :structureId AND e.structure_id = :structureId ");
            appendInventaireCountFilters(countSql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);
            countSql.append(") + (");
            countSql.append(" SELECT COUNT(*) FROM equipement e ");
            countSql.append(" WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
            countSql.append(" AND EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");
            // Mirrors the inner join of the "avant déclinaisons" rows, so such items count only
            // when they have movements in the period.
            countSql.append(" AND EXISTS (SELECT 1 FROM mouvement_stock ms WHERE ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
            countSql.append(" AND (ms.declinaison_id IS NULL OR btrim(ms.declinaison_id) = '') ");
            countSql.append(" AND ms.create_at >= :start AND ms.create_at <= :end) ");
            appendInventaireCountFilters(countSql, categoryIds, departementIds, fourniseurIds, normalizedFilter != null);
            countSql.append(") ");
            Query countQuery = entityManager.createNativeQuery(countSql.toString())
                    .setParameter("structureId", structureId)
                    .setParameter("start", start)
                    .setParameter("end", end);
            if (categoryIds != null && !categoryIds.isEmpty()) countQuery.setParameter("categoryIds", categoryIds);
            if (departementIds != null && !departementIds.isEmpty()) {
                for (int i = 0; i < departementIds.size(); i++) countQuery.setParameter("dept" + i, departementIds.get(i));
            }
            if (fourniseurIds != null && !fourniseurIds.isEmpty()) countQuery.setParameter("fourniseurIds", fourniseurIds);
            if (normalizedFilter != null) countQuery.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
            total = ((Number) countQuery.getSingleResult()).longValue();
        }

        return new PageImpl<>(results, PageRequest.of(page, size), total);
    }

    /**
     * Appends the equipment-level filters using alias e and the same parameter names as the main
     * query, so one binding serves every place it is used, including the UNION parts.
     */
    private void appendInventaireCountFilters(StringBuilder sql, List<String> categoryIds,
            List<String> departementIds, List<String> fourniseurIds, boolean hasFilter) {
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append(" AND e.category_id IN :categoryIds ");
        }
        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append(" AND e.departement_list && CAST(ARRAY[");
            for (int i = 0; i < departementIds.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append(":dept").append(i);
            }
            sql.append("] AS TEXT[]) ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append(" AND e.fourniseur_id IN :fourniseurIds ");
        }
        if (hasFilter) {
            sql.append(" AND (LOWER(e.name) LIKE :filter OR LOWER(e.trock_name) LIKE :filter ");
            sql.append(" OR LOWER(e.sub_category) LIKE :filter OR LOWER(e.code_bar) LIKE :filter ");
            sql.append(" OR LOWER(e.code_n_p_i_u) LIKE :filter OR LOWER(e.numero_de_lot) LIKE :filter ");
            sql.append(" OR LOWER(e.description) LIKE :filter OR LOWER(e.category) LIKE :filter) ");
        }
    }

    /**
     * Déclinaisons : une ligne par déclinaison, puis une ligne par produit décliné pour ses
     * mouvements de la période sans déclinaison.
     */
    private void appendInventaireDeclinaisons(StringBuilder sql, List<String> categoryIds, List<String> departementIds,
            List<String> fourniseurIds, boolean hasFilter) {
        // Signed quantity for variant rows; unlike the base columns, it counts REBON as positive.
        String signe = "CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END";
        // Variant rows are valued at the equipment's catalogue prices, never at the prices
        // recorded on movements.
        String achat = "COALESCE(e.prix, 0)";
        String vente = "CASE WHEN COALESCE(e.prix, 0) > 0 THEN COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) ELSE 0 END";
        // Stock at the end date starts from the variant's opening quantity: opening 5, AJOUT 3 and
        // RETRAIT 1 give 7.
        String actuelle = "COALESCE(d.qte_ouverture, 0) + COALESCE(SUM(CASE WHEN ms.create_at <= :end THEN CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END ELSE 0 END), 0)";

        sql.append(" UNION ALL SELECT e.id, e.equipement_type, ");
        // Row label "name · variant"; a blank variant label leaves the separator followed by an
        // empty string.
        sql.append(" e.name || ' · ' || COALESCE(NULLIF(btrim(d.libelle), ''), ''), ");
        sql.append(" COALESCE(NULLIF(btrim(d.code_bar), ''), COALESCE(e.code_bar, '')), ");
        sql.append(" e.category, COALESCE(f.nom, e.fourniseur_id, ''), e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, ");
        // quantite_ouverture : solde avant le début de la période
        sql.append(" COALESCE(d.qte_ouverture, 0) + COALESCE(SUM(CASE WHEN ms.create_at < :start THEN ")
                .append(signe).append(" ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.create_at >= :start AND ms.create_at <= :end AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) WHEN ms.mouvement_type = 'RETRAIT' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(actuelle).append(", ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'rectificative' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN 1 WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -1 ELSE 0 END), 0), ");
        // The opening value columns are 0 for variant rows even though the opening quantity is
        // computed.
        sql.append(" 0, 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.create_at >= :start AND ms.create_at <= :end AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (").append(achat)
                .append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.create_at >= :start AND ms.create_at <= :end AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (")
                .append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (").append(achat)
                .append(") WHEN ms.mouvement_type = 'RETRAIT' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (")
                .append(vente).append(") WHEN ms.mouvement_type = 'RETRAIT' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        // End-stock values are the end quantity times one unit price, for purchase and then
        // catalogue sale.
        sql.append(" (").append(actuelle).append(") * (").append(achat).append("), ");
        sql.append(" (").append(actuelle).append(") * (").append(vente).append("), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (")
                .append(achat).append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' AND ms.create_at >= :start AND ms.create_at <= :end THEN ABS(ms.quantite) * (")
                .append(vente).append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') AND ms.create_at >= :start AND ms.create_at <= :end THEN -ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" (").append(actuelle).append(") * (").append(achat).append("), ");
        sql.append(" (").append(actuelle).append(") * (").append(vente).append(") ");
        sql.append(" FROM equipement_declinaison d ");
        sql.append(" JOIN equipement e ON e.id = d.equipement_id AND e.delete_at IS NULL ");
        // Only movements booked to this variant are summed.
        sql.append(" LEFT JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL AND ms.declinaison_id = d.id ");
        sql.append(" LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
        sql.append(" WHERE d.delete_at IS NULL AND d.structure_id = :structureId AND e.structure_id = :structureId ");
        appendInventaireCountFilters(sql, categoryIds, departementIds, fourniseurIds, hasFilter);
        sql.append(
                " GROUP BY d.id, d.libelle, d.qte_ouverture, d.code_bar, e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, e.prix, e.marge_produit ");

        // Mouvements de la période sans déclinaison, pour les produits qui ont des déclinaisons
        sql.append(
                " UNION ALL SELECT e.id, e.equipement_type, e.name || ' · avant déclinaisons', COALESCE(e.code_bar, ''), ");
        // Rows for movements without a variant cover only the period: opening and end quantities
        // and stock values are 0.
        sql.append(" e.category, COALESCE(f.nom, e.fourniseur_id, ''), e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, ");
        sql.append(" 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) WHEN ms.mouvement_type = 'RETRAIT' THEN ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(" 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) WHEN ms.mouvement_raison_type = 'rectificative' THEN -ABS(ms.quantite) ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN 1 WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -1 ELSE 0 END), 0), ");
        sql.append(" 0, 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (").append(achat)
                .append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' AND ms.mouvement_raison_type != 'deleteFacture' AND ms.mouvement_raison_type != 'rectificative' THEN ms.quantite * (")
                .append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) * (").append(achat).append(") WHEN ms.mouvement_type = 'RETRAIT' THEN ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite) * (")
                .append(vente).append(") WHEN ms.mouvement_type = 'RETRAIT' THEN ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" 0, 0, ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite) * (").append(achat)
                .append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') THEN -ABS(ms.quantite) * (").append(achat).append(") ELSE 0 END), 0), ");
        sql.append(" COALESCE(SUM(CASE WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite) * (").append(vente)
                .append(") WHEN ms.mouvement_raison_type IN ('deleteFacture', 'rectificative') THEN -ABS(ms.quantite) * (").append(vente).append(") ELSE 0 END), 0), ");
        sql.append(" 0, 0 ");
        sql.append(" FROM equipement e ");
        // An inner join, so a product with variants appears here only if it has such movements in
        // the period.
        sql.append(" JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
        sql.append(" AND (ms.declinaison_id IS NULL OR btrim(ms.declinaison_id) = '') ");
        sql.append(" AND ms.create_at >= :start AND ms.create_at <= :end ");
        sql.append(" LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
        sql.append(" WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
        sql.append(
                " AND EXISTS (SELECT 1 FROM equipement_declinaison dx WHERE dx.equipement_id = e.id AND dx.delete_at IS NULL) ");
        appendInventaireCountFilters(sql, categoryIds, departementIds, fourniseurIds, hasFilter);
        sql.append(
                " GROUP BY e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at, e.plat_qte_mode, e.prix, e.marge_produit ");
    }

    /**
     * Maps report field names to output columns and appends one icfN condition per known,
     * non-empty filter. The three text columns match exactly or as substrings; the numeric ones
     * use a text "contains" or a numeric operator. Unknown names are skipped without using an
     * index, as the binding step expects.
     */
    private void appendInventaireColumnFilters(StringBuilder sql, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null
                    || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            String operator = filter.getOperator();
            String param = "icf" + index;
            // The whitelist keeps unexpected column names out of the generated SQL.
            String sqlColumn = switch (column) {
                case "reference" -> "reference";
                case "nomProduits" -> "nom_produits";
                case "fournisseur" -> "fournisseur";
                case "qtePrecedente" -> "qte_precedente";
                case "qteAjoute" -> "qte_ajoute";
                case "qteEnleve" -> "qte_enleve";
                case "qteActuelle" -> "qte_actuelle";
                case "nbreArticleVendu" -> "nbre_article_vendu";
                case "nbrVente" -> "nbr_vente";
                case "soldePrecedentAchat" -> "solde_precedent_achat";
                case "soldePrecedentVente" -> "solde_precedent_vente";
                case "soldeAjouteAchat" -> "solde_ajoute_achat";
                case "soldeAjouteVente" -> "solde_ajoute_vente";
                case "soldeRetireAchat" -> "solde_retire_achat";
                case "soldeRetireVente" -> "solde_retire_vente";
                case "soldeStockAchat" -> "solde_stock_achat";
                case "soldeStockVente" -> "solde_stock_vente";
                case "soldeVenduAchat" -> "solde_vendu_achat";
                case "soldeVenduVente" -> "solde_vendu_vente";
                default -> null;
            };
            if (sqlColumn == null) {
                continue;
            }
            boolean textFilter = "reference".equals(column)
                    || "nomProduits".equals(column)
                    || "fournisseur".equals(column);
            if (textFilter) {
                if (ColumnFilterUtils.isExactText(operator)) {
                    sql.append("AND LOWER(COALESCE(").append(sqlColumn)
                            .append(", '')) = LOWER(:").append(param).append(") ");
                } else {
                    sql.append("AND LOWER(COALESCE(").append(sqlColumn)
                            .append(", '')) LIKE LOWER(CONCAT('%', :").append(param).append(", '%')) ");
                }
            } else {
                String op = ColumnFilterUtils.normalizeOperator(operator);
                if ("contains".equals(op)) {
                    sql.append("AND CAST(COALESCE(").append(sqlColumn)
                            .append(", 0) AS text) LIKE CONCAT('%', :").append(param).append(", '%') ");
                } else {
                    sql.append("AND COALESCE(").append(sqlColumn).append(", 0) ")
                            .append(ColumnFilterUtils.sqlNumberOperator(operator)).append(" :").append(param).append(" ");
                }
            }
            index++;
        }
    }

    /**
     * Binds the values for appendInventaireColumnFilters' placeholders with the same skip rules
     * and order. Text columns and "contains" get the trimmed string; other operators get the
     * parsed number, or 0.0 when it cannot be parsed.
     */
    private void bindInventaireColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO filter : columnFilters) {
            if (filter == null
                    || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            boolean known = switch (column) {
                case "reference", "nomProduits", "fournisseur",
                        "qtePrecedente", "qteAjoute", "qteEnleve", "qteActuelle", "nbreArticleVendu",
                        "nbrVente", "soldePrecedentAchat", "soldePrecedentVente", "soldeAjouteAchat",
                        "soldeAjouteVente", "soldeRetireAchat", "soldeRetireVente", "soldeStockAchat",
                        "soldeStockVente", "soldeVenduAchat", "soldeVenduVente" -> true;
                default -> false;
            };
            if (!known) {
                continue;
            }
            boolean textFilter = "reference".equals(column)
                    || "nomProduits".equals(column)
                    || "fournisseur".equals(column);
            if (textFilter
                    || "contains".equals(ColumnFilterUtils.normalizeOperator(filter.getOperator()))) {
                query.setParameter("icf" + index, filter.getValue().trim());
            } else {
                Double numeric = ColumnFilterUtils.parseNumber(filter.getValue());
                query.setParameter("icf" + index, numeric != null ? numeric : 0.0);
            }
            index++;
        }
    }

    /**
     * Returns [source variant, target variant]; both are null when no source variant is named. The
     * source variant must be active and belong to the source product, otherwise it throws. The
     * target's stock without a variant must pass assertStockNonEtiqueteExplique before the
     * matching target variant is found or created.
     */
    private String[] resoudreDeclinaisonsTransfert(MouvementDetailsTransfer detail,
            Equipement equipementSource, Equipement equipementTarget) {
        if (detail.getDeclinaisonIdSource() == null || detail.getDeclinaisonIdSource().isBlank()) {
            return new String[] { null, null };
        }
        EquipementDeclinaison source =
                equipementDeclinaisonService.requireActive(detail.getDeclinaisonIdSource());
        if (!equipementSource.getId().equals(source.getEquipementId())) {
            throw new IllegalArgumentException(
                    "La déclinaison source n'appartient pas au produit transféré.");
        }
        equipementDeclinaisonService.assertStockNonEtiqueteExplique(equipementTarget.getId());
        EquipementDeclinaison cible =
                equipementDeclinaisonService.findOrCreateCible(equipementTarget, source);
        return new String[] { source.getId(), cible.getId() };
    }

    /**
     * Checks that each required field is present; the quantity's sign and the value ranges are not
     * checked.
     */
    private void validateMouvementStock(MouvementStock mouvementStock) {
        if(mouvementStock.getApiObjetId() == null || mouvementStock.getApiObjetId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'objet API est requis");
        }
        if(mouvementStock.getStructureId() == null || mouvementStock.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("La structure est requise");
        }
        if(mouvementStock.getEquipementId() == null || mouvementStock.getEquipementId().isEmpty()) {
            throw new IllegalArgumentException("Le produit est requis");
        }
        if(mouvementStock.getEmployerId() == null || mouvementStock.getEmployerId().isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }
        if(mouvementStock.getMouvementRaisonType() == null) {
            throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        }
        if(mouvementStock.getMouvementType() == null) {
            throw new IllegalArgumentException("Le type de mouvement est requis");
        }
        if(mouvementStock.getEquipementType() == null) {
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }
        if(mouvementStock.getQuantite() == null) {
            throw new IllegalArgumentException("La quantité est requise");
        }
    }

    /**
     * Returns an OffsetDateTime. JDBC timestamps and instants are placed at UTC, and java.sql.Date
     * becomes midnight UTC. Both SQL types are tested before java.util.Date, their superclass, so
     * they take their own conversion. Anything else is parsed from its text, and a failed parse
     * throws IllegalArgumentException naming the type.
     */
    private OffsetDateTime convertToLocalDateTime(Object dateObj) {
        if (dateObj == null) {
            return null;
        } else if (dateObj instanceof OffsetDateTime) {
            return (OffsetDateTime) dateObj;
        } else if (dateObj instanceof ZonedDateTime) {
            return ((ZonedDateTime) dateObj).toOffsetDateTime();
        } else if (dateObj instanceof Instant) {
            return OffsetDateTime.ofInstant((Instant) dateObj, ZoneOffset.UTC);
        } else if (dateObj instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) dateObj).toInstant().atOffset(ZoneOffset.UTC);
        } else if (dateObj instanceof java.sql.Date) {
            return ((java.sql.Date) dateObj).toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC);
        } else if (dateObj instanceof java.util.Date) {
            return OffsetDateTime.ofInstant(((java.util.Date) dateObj).toInstant(), ZoneOffset.UTC);
        } else {
            try {
                return OffsetDateTime.parse(dateObj.toString());
            } catch (Exception e) {
                throw new IllegalArgumentException("Type de date non supporté: " + dateObj.getClass().getName());
            }
        }
    }

    /**
     * Stock value at {@code asOf}: current value minus the value of the movements recorded after that date.
     */
    @Override
    @Transactional(readOnly = true)
    public double sumStockValueAsOf(String structureId, OffsetDateTime asOf) {
        // Only PRODUIT items count, valued at prix × (1 + (margin + VAT) / 100) and never at
        // movement prices. A blank structure or null date gives 0. Example: a current value of
        // 1000 with later additions worth 300 and withdrawals worth 100 gives 1000 − 200 = 800.
        // The result never goes below 0. REBON rows add nothing to the subtraction.
        if (structureId == null || structureId.isBlank() || asOf == null) {
            return 0;
        }
        String unitPv =
                "COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0)\n"
                + "  + COALESCE((SELECT s.tva FROM structure s WHERE s.id = :structureId LIMIT 1), 0)) / 100.0)\n";
        String liveSql = """
                SELECT COALESCE(SUM(COALESCE(e.qte_restante, 0) * (%s)), 0)
                FROM equipement e
                WHERE e.delete_at IS NULL
                  AND e.structure_id = :structureId
                  AND e.equipement_type = 'PRODUIT'
                """.formatted(unitPv);
        Object liveResult = entityManager.createNativeQuery(liveSql)
                .setParameter("structureId", structureId)
                .getSingleResult();
        double live = liveResult == null ? 0 : ((Number) liveResult).doubleValue();
        // Now is taken in asOf's own offset; a date within the last second, or in the future,
        // returns the current value without the second query.
        OffsetDateTime now = OffsetDateTime.now(asOf.getOffset() != null ? asOf.getOffset() : ZoneOffset.UTC);
        if (!asOf.isBefore(now.minusSeconds(1))) {
            return live;
        }
        String deltaSql = """
                SELECT COALESCE(SUM(CASE
                    WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite * (%s)
                    WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite * (%s)
                    ELSE 0 END), 0)
                FROM mouvement_stock ms
                JOIN equipement e ON e.id = ms.equipement_id
                WHERE ms.structure_id = :structureId
                  AND ms.delete_at IS NULL
                  AND e.delete_at IS NULL
                  AND e.equipement_type = 'PRODUIT'
                  AND ms.create_at > :asOf
                """.formatted(unitPv, unitPv);
        Object deltaResult = entityManager.createNativeQuery(deltaSql)
                .setParameter("structureId", structureId)
                .setParameter("asOf", asOf)
                .getSingleResult();
        double deltaAfter = deltaResult == null ? 0 : ((Number) deltaResult).doubleValue();
        // The floor at 0 keeps the past value from going negative when later additions outweigh
        // current stock.
        return Math.max(0, live - deltaAfter);
    }

}
