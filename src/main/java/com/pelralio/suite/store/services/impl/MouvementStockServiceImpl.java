package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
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
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.exception.LockAcquisitionException;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    /** Signed quantity sum of movements, for native aggregation queries. */
    private static final String SUM_QTE_MOUVEMENT_CASE =
            "SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END)";

    /**
     * Keeps products with plat_qte_mode SANS_SUIVI, and PLAT items whose mode is set to anything
     * but DEFINI, out of the recalculation. For PLAT, a NULL mode counts as DEFINI, so such rows
     * are still recalculated.
     */
    private static final String EXCLUDE_COMPOSITION_PLAT =
            " AND NOT (COALESCE(e.plat_qte_mode, '') = 'SANS_SUIVI' OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') <> 'DEFINI'))";

    /**
     * Regression does not recalculate service lines.
     */
    private static final String SUFFIXE_REGRESSEMENT_QUANTITE =
            EXCLUDE_COMPOSITION_PLAT + " AND e.equipement_type NOT IN ('SERVICE', 'SERVICE_DIRECT')";

    @Autowired
    private MouvementStockRepository mouvementStockRepository;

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

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    ModelMapper modelMapper;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    DepenseService depenseService;

    static String suffixeRegressementQuantite() {
        return SUFFIXE_REGRESSEMENT_QUANTITE;
    }

    @Override
    public MouvementStock createMouvementStock(MouvementStock mouvementStock) {
        // A null movement is rejected before validation and before the declinaison check.
        if (mouvementStock == null) {
            throw new IllegalArgumentException("Les informations du mouvement de stock est requises");
        }

        validateMouvementStock(mouvementStock);

        // The declinaison check runs before the save, so a refused movement is never persisted.
        equipementDeclinaisonService.assertMovementAllowed(
                mouvementStock.getEquipementId(),
                mouvementStock.getDeclinaisonId(),
                mouvementStock.getMouvementRaisonType());

        MouvementStock saved = mouvementStockRepository.save(mouvementStock);

        // A new movement counts in full as its signed quantity, so the stock moves by exactly what
        // was just saved.
        regressementApresMouvement(saved, signeMouvement(saved.getMouvementType(), saved.getQuantite()));
        return saved;
    }

    @Override
    public void createHistoriqueApprovisionnementCreationProduit(
            MouvementStock mouvementStockCree,
            Equipement equipementCree) {
        // Only a newly created PRODUIT with a positive initial quantity produces a supply report.
        // In every other case the method does nothing and throws nothing.
        if (mouvementStockCree == null || equipementCree == null) {
            return;
        }
        if (equipementCree.getEquipementType() != EquipementType.PRODUIT) {
            return;
        }
        double qte = equipementCree.getQteRestante() != null
                ? equipementCree.getQteRestante().doubleValue()
                : 0.0d;
        // A null qteRestante counts as 0 and so produces no report.
        if (qte <= 0) {
            return;
        }

        HistoriqueApprovDetails detail = new HistoriqueApprovDetails();
        detail.setEquipementId(equipementCree.getId());

        double pa = equipementCree.getPrix() != null ? equipementCree.getPrix().doubleValue() : 0d;
        detail.setPrixAchat(pa);

        double marge = equipementCree.getMargeProduit() != null
                ? equipementCree.getMargeProduit().doubleValue()
                : 0d;
        // A missing or blank structure, or a structure that is not found, gives a VAT of 0. The
        // sale price is then computed without tax.
        double tva = resolveStructureTva(equipementCree.getStructureId());
        detail.setPrixVente(pricingFormulaService.computeSalePriceTtc(pa, marge, tva));

        detail.setPerimeAt(equipementCree.getPerimeAt());
        // A missing batch number or supplier is stored as an empty string rather than null.
        detail.setNumeroDeLot(
                equipementCree.getNumeroDeLot() != null ? equipementCree.getNumeroDeLot() : "");
        detail.setQuantityAjouter(qte);
        // This is the first batch of a new product, so the previous quantity is always 0.
        detail.setQuantityPrecedente(0d);
        detail.setFournisseurId(
                equipementCree.getFourniseurId() != null ? equipementCree.getFourniseurId() : "");
        detail.setEquipementType(EquipementType.PRODUIT);

        // The title is built from the server's local time at the moment of creation, not from the
        // movement's own date.
        String titre = "Création produit — lot initial ("
                + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + ")";

        createRapportApprovisionnementFromMouvements(
                List.of(mouvementStockCree),
                List.of(detail),
                equipementCree.getApiObjetId(),
                equipementCree.getStructureId(),
                mouvementStockCree.getEmployerId(),
                titre);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock updateMouvementStock(MouvementStock mouvementStock) {
        if (mouvementStock == null || mouvementStock.getId() == null || mouvementStock.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis pour la mise à jour");
        }

        MouvementStock existingMouvementStock = mouvementStockRepository
                .findByIdAndDeleteAtIsNull(mouvementStock.getId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Mouvement de stock introuvable avec l'identifiant: " +
                                mouvementStock.getId()));

        // Both signs are computed before the existing entity is overwritten, because the old type
        // and quantity are lost once the setters run.
        double ancienSigne = signeMouvement(existingMouvementStock.getMouvementType(),
                existingMouvementStock.getQuantite());
        double nouveauSigne = signeMouvement(mouvementStock.getMouvementType(), mouvementStock.getQuantite());

        boolean nonEtiquete =
                existingMouvementStock.getDeclinaisonId() == null || existingMouvementStock.getDeclinaisonId().isBlank();
        // The alignment check runs before any field is changed, so a rejected update leaves the
        // entity untouched.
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
        existingMouvementStock.setUpdateAt(OffsetDateTime.now());

        MouvementStock saved = mouvementStockRepository.save(existingMouvementStock);
        // Only the difference between the new and old signed quantities is passed on. For example,
        // changing an AJOUT of 5 into a RETRAIT of 2 gives a delta of -2 - 5 = -7.
        regressementApresMouvement(saved, nouveauSigne - ancienSigne);
        return saved;
    }

    /**
     * Rejects a supply line for a product with active declinaisons unless at least one non-zero
     * quantity is assigned to a declinaison. Quantities within 1e-9 of zero are treated as empty.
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
                if (Math.abs(ligne.getQuantite()) <= 1e-9) {
                    continue;
                }
                // A non-zero quantity without a declinaison fails the whole supply at once, even
                // if other lines are valid.
                if (ligne.getDeclinaisonId() == null || ligne.getDeclinaisonId().isBlank()) {
                    throw new IllegalArgumentException(
                            "L'approvisionnement doit répartir la quantité sur les déclinaisons. "
                                    + "Aucune quantité n'a été modifiée.");
                }
                uneLigne = true;
            }
        }
        // Also fails when the list is null, empty, or holds only zero or null quantities.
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
        if (mouvement == null) {
            return;
        }
        // Runs after the save, so the decision sees the movement as it is now stored.
        if (equipementDeclinaisonService.laisserEcartExistant(mouvement, deltaSigne)) {
            return;
        }
        regressement(mouvement.getStructureId(), List.of(mouvement.getEquipementId()), false);
    }

    private static double signeMouvement(MouvementStockType type, Double quantite) {
        double delta = quantite == null ? 0d : quantite.doubleValue();
        return EquipementDeclinaisonStockRules.signed(type, delta);
    }

    private double resolveStructureTva(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0d;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getTva)
                .orElse(0d);
    }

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
        // Deleting a movement cancels its signed effect, so the delta is its negation. For
        // example, a RETRAIT of 4 gives +4.
        double delta = -signeMouvement(mouvementStock.getMouvementType(), mouvementStock.getQuantite());

        // The movement is soft-deleted through delete_at. Every lookup and aggregate here filters
        // on delete_at IS NULL, so the row stops counting from this point.
        mouvementStock.setDeleteAt(OffsetDateTime.now());
        mouvementStockRepository.save(mouvementStock);

        regressementApresMouvement(mouvementStock, delta);
    }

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

        // Assumes getStructureId() is non-null. A movement with no structure ends here with a
        // NullPointerException rather than this message.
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

    private void applyRegressementAll(String structureId) {
        String aggSub = "SELECT ms.equipement_id, " + SUM_QTE_MOUVEMENT_CASE
                + " AS total FROM mouvement_stock ms "
                + "WHERE ms.structure_id = :structureId AND ms.delete_at IS NULL "
                + "GROUP BY ms.equipement_id";

        // Sets qte_restante to the signed sum of live movements. Only rows whose stored value
        // differs are touched, and IS DISTINCT FROM also catches a NULL stored quantity, so
        // unchanged products keep their update_at.
        String updateWithMovements = "UPDATE equipement e "
                + "SET qte_restante = sub.total, update_at = CURRENT_TIMESTAMP "
                + "FROM (" + aggSub + ") sub "
                + "WHERE e.id = sub.equipement_id AND e.structure_id = :structureId AND e.delete_at IS NULL "
                + "AND e.qte_restante IS DISTINCT FROM sub.total"
                + suffixeRegressementQuantite();

        entityManager.createNativeQuery(updateWithMovements)
                .setParameter("structureId", structureId)
                .executeUpdate();

        // The first update only reaches products that have at least one live movement. Without
        // this second pass, a product whose movements were all soft-deleted would keep its old
        // quantity instead of falling to 0.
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

        // Declinaison stock is refreshed only after both quantity updates, so it reads the
        // recalculated totals.
        equipementDeclinaisonService.refreshAfterRegressementAll(structureId);
    }

    /**
     * Same two passes as the full recalculation, limited to equipementIds. An empty list gives an
     * empty IN clause, which some databases reject.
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

        equipementDeclinaisonService.refreshAfterRegressement(structureId, equipementIds);
    }

    @Override
    @Retryable(value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class,
            LockAcquisitionException.class }, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public void regressement(String structureId) {
        executeRegressement(structureId, false);
    }

    @Override
    @Retryable(value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class,
            LockAcquisitionException.class }, maxAttempts = 3, backoff = @Backoff(delay = 200))
    @Transactional(rollbackFor = Exception.class)
    public void regressement(String structureId, boolean forceFull) {
        executeRegressement(structureId, forceFull);
    }

}
