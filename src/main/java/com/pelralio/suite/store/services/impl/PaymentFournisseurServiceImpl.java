/*
 * Manages supplier payments for a structure: creating them, reading them, paying them down,
 * editing unpaid purchases, soft-deleting them, reminding before the due date, and computing
 * dashboard statistics. Money paid on a payment also produces a validated expense through
 * DepenseService. It also writes a settlement row, "CREATE" or "COMPLEMENT", holding the amount
 * and the balance left. The statistics replay those rows to draw per-bucket balances. Purchase
 * lines live as separate equipment rows keyed by the payment id and are attached back when read. A
 * scheduled job writes one reminder per payment due the next UTC day.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.PaymentFournisseurDetail;
import com.pelralio.suite.store.models.PaymentFournisseurEquipements;
import com.pelralio.suite.store.models.PaymentFournisseurReglement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.dto.FournisseurPaymentStat;
import com.pelralio.suite.store.models.dto.PaymentFournisseurStatsDatas;
import com.pelralio.suite.store.models.dto.PaymentFournisseurTotauxPeriode;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.BondReceptionRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.PaymentFournisseurReglementRepository;
import com.pelralio.suite.store.repositories.PaymentFournisseurRepository;
import com.pelralio.suite.store.repositories.PaymwentFournisseurEquipementRepository;
import com.pelralio.suite.store.repositories.RapportApprovisionnementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.DepenseService;
import com.pelralio.suite.store.services.PaymentFournisseurService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.specifications.PaymentFournisseurSpecification;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service with field-injected repositories and services. Every write method is
 * transactional and rolls back on any exception that propagates out of it.
 */
@Slf4j
@Service
public class PaymentFournisseurServiceImpl implements PaymentFournisseurService {

    @Autowired
    private PaymentFournisseurRepository paymentFournisseurRepository;

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    @Autowired
    private RapportApprovisionnementRepository rapportApprovisionnementRepository;

    @Autowired
    private HistoriqueApprovRepository historiqueApprovRepository;

    @Autowired
    private PaymwentFournisseurEquipementRepository paymwentFournisseurEquipementRepository;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PaymentFournisseurReglementRepository paymentFournisseurReglementRepository;

    @Autowired
    private DepenseService depenseService;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private PaymwentFournisseurEquipementRepository paymentFournisseurEquipementRepository;

    @Autowired
    private FourniseurRepository fourniseurRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private BondReceptionRepository bondReceptionRepository;

    /**
     * Used only by getTotauxPeriode to build Criteria queries that sum columns in the database
     * instead of loading entities.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Returns the api object id to stamp on automatically created expenses. A null or blank
     * structure id, an unknown structure, or a structure with no such id all give an empty string,
     * so expense creation is not stopped here.
     */
    private String apiObjetIdStructure(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return "";
        }
        return structureRepository.findById(structureId)
                .map(Structure::getApiObjetId)
                .filter(id -> id != null)
                .orElse("");
    }

    /**
     * Saves the payment first so that its generated id can link the expense, the settlement row
     * and the equipment lines created after it. Requires a non-null payment with a non-blank
     * structure id. An exception that propagates from any later step rolls the whole creation
     * back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PaymentFournisseur createPaymentFournisseur(PaymentFournisseur payment) {
        if (payment == null) {
            throw new IllegalArgumentException("Les informations du paiement sont requises");
        }
        if (payment.getStructureId() == null || payment.getStructureId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        PaymentFournisseur created = paymentFournisseurRepository.save(payment);

        // Si un montant a été payé, créer automatiquement une dépense
        if (payment.getMontantPayer() != null && payment.getMontantPayer() > 0) {
            // The expense is created already validated, with the payment's employee as both
            // requester and validator, for the amount paid up front. A null or zero amount creates
            // none. Example: montantPayer 250 gives one expense of 250 linked to the new payment.
            Depense depense = new Depense();
            depense.setApiObjetId(apiObjetIdStructure(payment.getStructureId()));
            depense.setStructureId(payment.getStructureId());
            depense.setNeededByAccountId(payment.getEmployeAccountId());
            depense.setValidateByAccountId(payment.getEmployeAccountId());
            depense.setLabel("Payment Fournisseur");
            depense.setDepenseState(DemandeDepenseState.VALIDE);
            depense.setPayementType(payment.getPayementType());
            depense.setSommeDepense(payment.getMontantPayer());
            // Lier la dépense au paiement fournisseur
            depense.setPaymentFournisseurId(created.getId());

            depenseService.createDepense(depense);
            log.info("========= DEPENSE CREER POUR LE PAIEMENT FOURNISSEUR ==========");
        }
        // A CREATE settlement row is recorded even when nothing was paid (amount 0). This gives
        // every new payment a starting balance in the history the sparklines replay. A null paid
        // amount is passed as 0, and the balance is taken from the saved payment.
        recordFournisseurReglement(created, created.getMontantPayer() == null ? 0d : created.getMontantPayer(), created.getResteApaye(), "CREATE", created.getCreateAt());

        // Each detail becomes one equipment row with the detail's own equipment, supplier, prices,
        // due date and added quantity. The amount due, remaining balance and payment type come
        // from the header instead, so every line of one payment repeats the same totals.
        if (payment.getPaymentFournisseurDetails() != null && !payment.getPaymentFournisseurDetails().isEmpty()) {
            for (PaymentFournisseurDetail detail : payment.getPaymentFournisseurDetails()) {
                PaymentFournisseurEquipements paymentFournisseurEquipements = new PaymentFournisseurEquipements();
                paymentFournisseurEquipements.setPaymentFournisseurId(created.getId());
                paymentFournisseurEquipements.setApiObjetId(created.getApiObjetId());
                paymentFournisseurEquipements.setStructureId(created.getStructureId());
                paymentFournisseurEquipements.setEquipementId(detail.getEquipementId());
                paymentFournisseurEquipements.setEmployerId(created.getEmployeAccountId());
                paymentFournisseurEquipements.setFourniseurId(detail.getFournisseurId());
                paymentFournisseurEquipements.setPrixAchat(detail.getPrixAchat());
                paymentFournisseurEquipements.setPrixVente(detail.getPrixVente());
                paymentFournisseurEquipements.setMontantAPaye(created.getMontantAPaye());
                paymentFournisseurEquipements.setResteApaye(created.getResteApaye());
                paymentFournisseurEquipements.setTypePayment(created.getTypePaiement());
                paymentFournisseurEquipements.setDateEcheance(detail.getDateEcheance());
                paymentFournisseurEquipements.setQuantityModifier(detail.getQuantityAjouter());
                paymentFournisseurEquipementRepository.save(paymentFournisseurEquipements);
            }
        }

        return created;
    }

    /**
     * Returns one non-deleted payment of the structure with its active equipment lines, its
     * supplier and its employee attached when they are found.
     */
    @Override
    public PaymentFournisseur justGetPaymentFournisseur(String id, String structureId) {
        // A missing payment is reported as not found.
        PaymentFournisseur retrieved = null;
        // The query is scoped by structure, so a payment belonging to another structure is
        // reported exactly like a missing one.
        Optional<PaymentFournisseur> paymentOpt = paymentFournisseurRepository
                .findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);

        if (paymentOpt.isEmpty()) {
            throw new EntityNotFoundException("Paiement introuvable avec l'identifiant: " + id);
        }
        retrieved = paymentOpt.get();
        // Only non-deleted lines are attached. When there are none, the setter is not called and
        // the payment keeps the list it already carried.
        List<PaymentFournisseurEquipements> paymentFournisseurEquipements =
                paymentFournisseurEquipementRepository.findAllByPaymentFournisseurIdAndDeleteAtIsNull(id);
        if (!paymentFournisseurEquipements.isEmpty()) {
            assert retrieved != null;
            retrieved.setPaymentFournisseurEquipements(paymentFournisseurEquipements);
        }

        assert retrieved != null;
        // The supplier lookup is skipped when the payment has no supplier id. A supplier or
        // employee that is not found leaves its field unset without raising an error.
        Optional<Fourniseur> fourniseurOpt = retrieved.getFourniseurId() != null
                ? fourniseurRepository.findById(retrieved.getFourniseurId()) : Optional.empty();
        if (fourniseurOpt.isPresent()) {
            retrieved.setFournisseurHydrated(fourniseurOpt.orElse(null));
        }

        Optional<UserAccount> userAccountOptional = userAccountService
                .getUserAccountById(retrieved.getEmployeAccountId());
        if (userAccountOptional.isPresent()) {
            retrieved.setUserAccount(userAccountOptional.orElse(null));
        }

        return retrieved;
    }

    /**
     * Returns one page of the structure's payments, each enriched with related records for
     * display.
     */
    @Override
    public Page<PaymentFournisseur> findAllByStructureId(
            Boolean isPaymentFail,
            Boolean isPaymentCompleted,
            Boolean isPaymentNotCompleted,
            List<PayementType> payementTypes,
            String structureId,
            String filter,
            List<String> fournisseurIds,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable) {

        // All filtering (search text, suppliers, failed/completed/not-completed flags, payment
        // types, date range) is delegated to the specification. Paging and sorting come from the
        // caller's pageable.
        Specification<PaymentFournisseur> spec =
                PaymentFournisseurSpecification.findAllByStructureIdWithFilters(
                        structureId, filter, fournisseurIds, isPaymentFail, isPaymentCompleted, isPaymentNotCompleted, payementTypes, startDate, endDate);

        Page<PaymentFournisseur> result = paymentFournisseurRepository.findAll(spec, pageable);

        // Each payment on the page triggers its own lookups: the supply-session report and history
        // when it belongs to a session, then its equipment lines, supplier and employee. Lists are
        // attached only when non-empty, and single records only when found.
        result.getContent().forEach(payment -> {
            if (payment.getApprovisionnementSessionId() != null) {
                rapportApprovisionnementRepository.findByIdAndDeleteAtIsNull(payment.getApprovisionnementSessionId())
                        .ifPresent(payment::setRapportApprovisionnement);

                List<HistoriqueApprov> historiques = historiqueApprovRepository.findAllByApprovisionnementSessionIdAndDeleteAtIsNull(payment.getApprovisionnementSessionId());
                if(!historiques.isEmpty()){
                    payment.setHistoriqueApprov(historiques);
                }
            }
            List<PaymentFournisseurEquipements> paymentFournisseurEquipements = List.of();
            if (payment.getId() != null) {
                paymentFournisseurEquipements =
                        paymentFournisseurEquipementRepository.findAllByPaymentFournisseurIdAndDeleteAtIsNull(payment.getId());
            }
            if (!paymentFournisseurEquipements.isEmpty()) {
                payment.setPaymentFournisseurEquipements(paymentFournisseurEquipements);
            }

            Optional<Fourniseur> fourniseurOpt =  Optional.empty();
            if (payment.getFourniseurId() != null) {
                fourniseurOpt = fourniseurRepository.findById(payment.getFourniseurId());
            }
            if (fourniseurOpt.isPresent()) {
                payment.setFournisseurHydrated(fourniseurOpt.orElse(null));
            }

            Optional<UserAccount> userAccountOptional = Optional.empty();
            if (payment.getEmployeAccountId() != null) {
                userAccountOptional = userAccountService
                        .getUserAccountById(payment.getEmployeAccountId());

            }
            if (userAccountOptional.isPresent()) {
                payment.setUserAccount(userAccountOptional.orElse(null));
            }
        });

        return result;
    }

    /**
     * The page index is zero-based, as PageRequest requires, and results are sorted by createAt
     * descending, newest first.
     */
    @Override
    public Page<PaymentFournisseur> findAllByFournisseurId(String fournisseurId, String structureId, int page, int size) {
        return paymentFournisseurRepository.findAllActiveByFournisseurIdAndStructureId(
                fournisseurId,
                structureId,
                PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "createAt"))
        );
    }

    /**
     * Records a further instalment, appends a receipt URL and moves the due date, in any
     * combination. Each part runs only when its argument is set. The payment is loaded by id alone
     * and the structure is checked afterwards. A payment from another structure therefore fails
     * with IllegalArgumentException, not with not-found.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PaymentFournisseur updatePaymentFournisseur(
            String id,
            Double montantSupplementaire,
            String nouveauBorderauxUrl,
            String structureId,
            String employeAccountId,
            List<PayementType> paymentTypes,
            OffsetDateTime dateEcheance) {
        PaymentFournisseur payment = paymentFournisseurRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Paiement introuvable avec l'identifiant: " + id));

        userAccountService.getUserAccountById(employeAccountId);

        if (!payment.getStructureId().equals(structureId)) {
            throw new IllegalArgumentException("Ce paiement n'appartient pas à cette structure");
        }

        // Mettre à jour le montant payé
        if (montantSupplementaire != null && montantSupplementaire > 0) {
             // Null amounts count as 0. Example: paid 200, remaining 800 and a supplement of 300
             // give paid 500 and remaining 500. The submitted payment-type list replaces the
             // stored one only when a supplement is applied.
             double currentMontant = payment.getMontantPayer() != null ? payment.getMontantPayer() : 0;
             double currentReste = payment.getResteApaye() != null ? payment.getResteApaye() : 0;

            payment.setMontantPayer(currentMontant + montantSupplementaire);
            payment.setResteApaye(currentReste - montantSupplementaire);
            payment.setPayementTypes(paymentTypes);

            // Créer automatiquement une dépense pour cette mise à jour
            Depense depense = new Depense();
            // The expense carries only the supplement, not the new total. The expenses linked to
            // one payment therefore add up to every amount paid on it.
            depense.setApiObjetId(apiObjetIdStructure(payment.getStructureId()));
            depense.setStructureId(payment.getStructureId());
            depense.setNeededByAccountId(payment.getEmployeAccountId());
            depense.setValidateByAccountId(payment.getEmployeAccountId());
            depense.setLabel("Payment Fournisseur");
            depense.setDepenseState(DemandeDepenseState.VALIDE);
            depense.setPayementType(payment.getPayementType());
            depense.setSommeDepense(montantSupplementaire);
            // Lier aussi cette tranche au paiement fournisseur
            depense.setPaymentFournisseurId(payment.getId());

            depenseService.createDepense(depense);
            log.info("========= **** DEPENSE CREER POUR LE PAIEMENT FOURNISSEUR  **** ==========");

            // The COMPLEMENT row stores the supplement and the balance after it, stamped with the
            // current time. Zero or negative supplements never reach this point, so they leave no
            // history and create no expense.
            recordFournisseurReglement(
                    payment,
                    montantSupplementaire,
                    payment.getResteApaye(),
                    "COMPLEMENT",
                    OffsetDateTime.now());
        }

        // Ajouter une nouvelle URL de bordereaux
        if (nouveauBorderauxUrl != null && !nouveauBorderauxUrl.isBlank()) {
            // Receipt URLs build up as a comma-separated list: an existing "a" plus a new "b"
            // becomes "a,b". A null or blank existing value is simply replaced.
            String existing = payment.getBorderauxUrl();
            if (existing != null && !existing.isBlank()) {
                payment.setBorderauxUrl(existing + "," + nouveauBorderauxUrl);
            } else {
                payment.setBorderauxUrl(nouveauBorderauxUrl);
            }
        }
        // Changing the due date clears the reminder flag that the scheduled job sets after
        // notifying, so the new date can be reminded again. Passing the same date leaves the flag
        // as it is.
        if (dateEcheance != null && !dateEcheance.equals(payment.getDateEcheance())) {
            payment.setDateEcheance(dateEcheance);
            payment.setUserReminderSend(false);
        }

        // One save persists the amounts, URLs and date together. The expense and the settlement
        // row were already written earlier in the same transaction.
        return paymentFournisseurRepository.save(payment);
    }

    /**
     * Appends one row to the settlement history that fillBucketsFromReglementHistory replays.
     * Payments without an id or structure are skipped. Non-positive amounts are skipped, except
     * for CREATE, which is kept with its amount clamped to 0 to fix the opening balance. A null
     * time leaves createAt unset here. An exception while saving is logged as a warning and not
     * rethrown, so the caller carries on.
     */
    private void recordFournisseurReglement(
            PaymentFournisseur payment,
            double montant,
            Double resteApres,
            String eventType,
            OffsetDateTime at) {
        if (payment == null || payment.getId() == null || payment.getStructureId() == null) {
            return;
        }
        if (montant <= 0 && !EVENT_CREATE.equals(eventType)) {
            return;
        }
        try {
            PaymentFournisseurReglement row = new PaymentFournisseurReglement();
            row.setStructureId(payment.getStructureId());
            row.setPaymentFournisseurId(payment.getId());
            row.setMontant(Math.max(0d, montant));
            row.setResteApres(resteApres);
            row.setEventType(eventType);
            if (at != null) row.setCreateAt(at);
            paymentFournisseurReglementRepository.save(row);
        } catch (Exception e) {
            log.warn("Impossible d'enregistrer payment_fournisseur_reglement id={}: {}", payment.getId(), e.getMessage());
        }
    }

    /**
     * Rewrites an unpaid purchase. Four rules apply, each checked in this order and failing with
     * IllegalArgumentException before anything changes: the same structure, no active receipt
     * vouchers attached, nothing paid yet, and at least one line in the patch.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PaymentFournisseur updateAchatFournisseur(String id, PaymentFournisseur patch) {
        if (patch == null) {
            throw new IllegalArgumentException("Les informations de l'achat sont requises");
        }
        PaymentFournisseur payment = paymentFournisseurRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Paiement introuvable avec l'identifiant: " + id));
        if (patch.getStructureId() == null || !patch.getStructureId().equals(payment.getStructureId())) {
            throw new IllegalArgumentException("Ce paiement n'appartient pas à cette structure");
        }
        if (!bondReceptionRepository.findAllByPaymentFournisseurIdAndDeleteAtIsNull(id).isEmpty()) {
            throw new IllegalArgumentException(
                    "Cet achat a des bons de réception rattachés : supprimez-les avant de le modifier");
        }
        double dejaRegle = payment.getMontantPayer() != null ? payment.getMontantPayer() : 0d;
        if (dejaRegle > 0) {
            throw new IllegalArgumentException(
                    "Cet achat est déjà réglé en partie et ne peut plus être modifié");
        }
        List<PaymentFournisseurDetail> details = patch.getPaymentFournisseurDetails();
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("L'achat doit contenir au moins une ligne");
        }

        // Nothing has been paid by this point, so the remaining balance equals the new amount due,
        // clamped at 0. A null amount due becomes 0. Example: montantAPaye 1200 gives resteApaye
        // 1200, and -50 gives 0.
        double montantAPaye = patch.getMontantAPaye() != null ? patch.getMontantAPaye() : 0d;
        payment.setMontantAPaye(montantAPaye);
        payment.setResteApaye(Math.max(montantAPaye - dejaRegle, 0d));
        // A null or blank supplier in the patch keeps the current supplier.
        if (patch.getFourniseurId() != null && !patch.getFourniseurId().isBlank()) {
            payment.setFourniseurId(patch.getFourniseurId());
        }
        if (patch.getDateEcheance() != null && !patch.getDateEcheance().equals(payment.getDateEcheance())) {
            payment.setDateEcheance(patch.getDateEcheance());
            payment.setUserReminderSend(false);
        }

        // Remplacement des lignes : les anciennes sont soft-supprimées, les nouvelles recréées.
        OffsetDateTime now = OffsetDateTime.now();
        // All old lines are stamped with the same deletion time and soft-deleted before any new
        // line is inserted. The final reload therefore returns only the new lines.
        for (PaymentFournisseurEquipements ancienne :
                paymentFournisseurEquipementRepository.findAllByPaymentFournisseurIdAndDeleteAtIsNull(id)) {
            ancienne.setDeleteAt(now);
            paymentFournisseurEquipementRepository.save(ancienne);
        }

        // The header is saved before the lines so that each new line copies its updated amount
        // due, balance and payment type.
        PaymentFournisseur saved = paymentFournisseurRepository.save(payment);

        for (PaymentFournisseurDetail detail : details) {
            PaymentFournisseurEquipements ligne = new PaymentFournisseurEquipements();
            ligne.setPaymentFournisseurId(saved.getId());
            ligne.setApiObjetId(saved.getApiObjetId());
            ligne.setStructureId(saved.getStructureId());
            ligne.setEquipementId(detail.getEquipementId());
            ligne.setEmployerId(saved.getEmployeAccountId());
            ligne.setFourniseurId(detail.getFournisseurId());
            ligne.setPrixAchat(detail.getPrixAchat());
            ligne.setPrixVente(detail.getPrixVente());
            ligne.setMontantAPaye(saved.getMontantAPaye());
            ligne.setResteApaye(saved.getResteApaye());
            ligne.setTypePayment(saved.getTypePaiement());
            ligne.setDateEcheance(detail.getDateEcheance());
            ligne.setQuantityModifier(detail.getQuantityAjouter());
            paymentFournisseurEquipementRepository.save(ligne);
        }

        // Reloads the non-deleted lines from the repository rather than reusing the objects just
        // built, so the returned list is the stored one.
        saved.setPaymentFournisseurEquipements(
                paymentFournisseurEquipementRepository.findAllByPaymentFournisseurIdAndDeleteAtIsNull(id));
        return saved;
    }

    /**
     * Soft delete: only the payment itself is stamped with deleteAt. Its expenses, equipment lines
     * and settlement rows are left in place. Already-deleted payments are not found, so deleting
     * twice gives EntityNotFoundException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deletePaymentFournisseur(String id, String structureId) {
        PaymentFournisseur payment = paymentFournisseurRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Paiement introuvable avec l'identifiant: " + id));

        if (!payment.getStructureId().equals(structureId)) {
            throw new IllegalArgumentException("Ce paiement n'appartient pas à cette structure");
        }

        payment.setDeleteAt(OffsetDateTime.now());
        paymentFournisseurRepository.save(payment);
    }

    /**
     * Runs one second after startup, then five minutes after each run finishes (fixedDelay of
     * 300000 ms). Each run executes in a single transaction.
     */
    @Scheduled(
            fixedDelay = 300000L,
            initialDelay = 1000L
    )
    @Transactional
    public void collectAndSaveNotificationsForSuppliersPayments() {
        // Midnight UTC at the start of tomorrow, so the window is the next UTC calendar day
        // whatever the server's time zone. Both bounds are passed to the repository query.
        OffsetDateTime tomorrowStart = OffsetDateTime.now(ZoneOffset.UTC)
                .plusDays(1)
                .truncatedTo(ChronoUnit.DAYS);
        // Fenêtre de rappel : paiements dont l'échéance tombe demain (UTC).
        OffsetDateTime dayAfterTomorrowStart = tomorrowStart.plusDays(1);
        List<PaymentFournisseur> payments = paymentFournisseurRepository
                .findSuppliersPaymentToNotifyForUserReminder(tomorrowStart, dayAfterTomorrowStart);

        if (payments.isEmpty()) {
            return;
        }
        for (PaymentFournisseur paymentFournisseur : payments) {
            // A payment without an employee is skipped and its reminder flag is left unchanged.
            if (!StringUtils.hasText(paymentFournisseur.getEmployeAccountId())) {
                log.warn("Notification ignorée pour le payment {}: employeAccountId absent",
                        paymentFournisseur.getId());
                continue;
            }

            // When an active reminder of this type already exists for this payment and employee,
            // only the flag is set and no second notification is created.
            if (notificationMessageRepository.existsActiveReminderForSupplierPayment(
                    paymentFournisseur.getId(),
                    paymentFournisseur.getEmployeAccountId(),
                    "SUPPLIER_PAYMENT_REMINDER")) {
                paymentFournisseur.setUserReminderSend(true);
                paymentFournisseurRepository.save(paymentFournisseur);
                continue;
            }

            // The notification is addressed to the payment's employee, who is also recorded as its
            // sender. A fresh random UUID serves as its api object id, and section_id points back
            // at the payment.
            NotificationMessage notificationMessage = new NotificationMessage();
            notificationMessage.setSection_id(paymentFournisseur.getId());
            notificationMessage.setApiObjetId(UUID.randomUUID().toString());
            notificationMessage.setLabel("RAPPEL DE PAIEMENT FOURNISSEUR");
            notificationMessage.setStructureId(paymentFournisseur.getStructureId());
            notificationMessage.setType("SUPPLIER_PAYMENT_REMINDER");
            notificationMessage.setUserId(paymentFournisseur.getEmployeAccountId());
            notificationMessage.setSenderId(paymentFournisseur.getEmployeAccountId());
            notificationMessage.setSubtitle("La Date d'echeance De Paiement Du Fournisseur Est Proche");
            notificationMessage.setTitle("RAPPEL DE PAIEMENT FOURNISSEUR");
            notificationMessage.setContent(buildReminderMessage(paymentFournisseur));

            notificationMessageRepository.save(notificationMessage);
            paymentFournisseur.setUserReminderSend(true);
            paymentFournisseurRepository.save(paymentFournisseur);
            log.info("Notification J-1 enregistrée pour le paiement fournisseur {}", paymentFournisseur.getId());
        }
    }

    /**
     * Builds the reminder text from three parts: the employee's first and last names (each skipped
     * when null or empty), the supplier name when a supplier id is set, and the formatted due
     * date. It reads the related employee and supplier objects through the payment, so those must
     * be loadable.
     */
    private String buildReminderMessage(PaymentFournisseur paymentFournisseur) {
        StringBuilder message = new StringBuilder();
        message.append("Mme/Mr ");

        if (paymentFournisseur.getEmployeAccount().getFirstName() != null
                && !paymentFournisseur.getEmployeAccount().getFirstName().isEmpty()) {
            message.append(paymentFournisseur.getEmployeAccount().getFirstName()).append(" ");
        }

        if (paymentFournisseur.getEmployeAccount().getLastName() != null
                && !paymentFournisseur.getEmployeAccount().getLastName().isEmpty()) {
            message.append(paymentFournisseur.getEmployeAccount().getLastName());
        }

        message.append(",\n");
        message.append("vous devez regler le paiement du fournisseur ").append(
                paymentFournisseur.getFourniseurId() != null ?
                        paymentFournisseur.getFourniseur().getNom() : ""
        ).append("\n");

        if (paymentFournisseur.getDateEcheance() != null) {
            message.append("car la date d'echeance c'est le  ").append(formatDate(paymentFournisseur.getDateEcheance())).append("\n");
        }

        return message.toString();
    }

    /**
     * Formats a date as day, month and year joined by " - ", with day and month padded to two
     * digits. Example: day 5 of month 3 gives "05 - 03 - " followed by the year. %02d only sets a
     * minimum width, so the year keeps all its digits.
     */
    private String formatDate(OffsetDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        return String.format(
                "%02d - %02d - %02d",
                dateTime.getDayOfMonth(),
                dateTime.getMonthValue(),
                dateTime.getYear()
        );
    }

    /**
     * Builds the dashboard for one structure and period. It returns the totals and their change
     * against the previous period of equal length, counts, splits by payment type and category,
     * the top suppliers, and the sparkline buckets. The supplier filter is applied in memory after
     * loading. Both startDate and endDate must be set, because bucketing and the previous-period
     * range read their dates.
     */
    @Override
    public PaymentFournisseurStatsDatas getStats(String structureId, OffsetDateTime startDate,
                                                 OffsetDateTime endDate, List<String> fournisseurIds) {

        List<PaymentFournisseur> payments =
                paymentFournisseurRepository.findAllForStatsByStructureId(structureId, startDate, endDate);

        if (fournisseurIds != null && !fournisseurIds.isEmpty()) {
            payments = payments.stream()
                    .filter(payment -> fournisseurIds.contains(payment.getFourniseurId()))
                    .collect(Collectors.toList());
        }

        OffsetDateTime now = OffsetDateTime.now();
        // Overdue status is judged at the earlier of endDate and now. A past period is thus judged
        // at its own end, and a period still running is judged at this moment.
        OffsetDateTime asOfCurrent = (endDate != null && endDate.isBefore(now)) ? endDate : now;
        StatsAggregation currentAgg = aggregateForChangeComparison(payments, asOfCurrent);
        int nbrEcheancesDepassees = 0;
        Set<String> fournisseursConcernes = new HashSet<>();
        Map<String, Double> montantPayerParFournisseur = new LinkedHashMap<>();
        Map<String, Double> payementTypeStats = new LinkedHashMap<>();

        for (PaymentFournisseur p : payments) {
            double montantPayer = safeValue(p.getMontantPayer());
            double resteApaye = safeValue(p.getResteApaye());
            // Overdue means a due date strictly before that moment and a positive remainder. A
            // fully paid payment, or one without a due date, does not count.
            boolean estEchu = p.getDateEcheance() != null
                    && p.getDateEcheance().isBefore(asOfCurrent)
                    && resteApaye > 0;

            if (estEchu) {
                nbrEcheancesDepassees++;
            }
            // Payments with a null or blank supplier id still count in the totals and in
            // nbrPaiements. They are left out of the supplier ranking and out of the count of
            // suppliers concerned.
            if (p.getFourniseurId() != null && !p.getFourniseurId().isBlank()) {
                if (estEchu) {
                    fournisseursConcernes.add(p.getFourniseurId());
                }
                montantPayerParFournisseur.merge(p.getFourniseurId(), montantPayer, Double::sum);
            }
            List<PayementType> types = p.getPayementTypes();
            // The paid amount is split evenly over the payment's types. Example: 300 paid with two
            // types adds 150 to each. Payments with no types, or with nothing paid, are left out
            // of this split.
            if (types != null && !types.isEmpty() && montantPayer > 0) {
                double part = montantPayer / types.size();
                for (PayementType type : types) {
                    payementTypeStats.merge(type.name(), part, Double::sum);
                }
            }
        }

        List<FournisseurPaymentStat> topFournisseurs = buildTopFournisseurs(montantPayerParFournisseur);

        Map<String, Double> categorieStats = new LinkedHashMap<>();
        // Each row is read by position as category, total and supplier id. The supplier filter
        // uses the third column. A null or blank category is grouped under "Sans catégorie".
        List<Object[]> categorieRows = paymentFournisseurRepository
                .sumAchatsByCategorieAndStructureId(structureId, startDate, endDate);
        for (Object[] row : categorieRows) {
            if (fournisseurIds != null && !fournisseurIds.isEmpty() && !fournisseurIds.contains(row[2])) continue;
            String categorie = row[0] != null && !row[0].toString().isBlank()
                    ? row[0].toString() : "Sans catégorie";
            double total = row[1] != null ? ((Number) row[1]).doubleValue() : 0.0;
            categorieStats.merge(categorie, total, Double::sum);
        }

        BucketingResult bucketing = buildBucketing(structureId, payments, startDate, endDate, now, fournisseurIds);

        // The previous period has the same number of calendar days and ends the day before
        // startDate. Its overdue amount is judged at its own end.
        PreviousStatsPeriodRange previousRange = resolvePreviousStatsPeriod(startDate, endDate);
        List<PaymentFournisseur> previousPayments =
                paymentFournisseurRepository.findAllForStatsByStructureId(
                        structureId, previousRange.start(), previousRange.end());
        if (fournisseurIds != null && !fournisseurIds.isEmpty()) {
            previousPayments = previousPayments.stream()
                    .filter(payment -> fournisseurIds.contains(payment.getFourniseurId()))
                    .collect(Collectors.toList());
        }
        StatsAggregation previousAgg = aggregateForChangeComparison(previousPayments, previousRange.end());

        // Every money total is rounded to two decimals. Change percentages are returned without
        // rounding.
        return PaymentFournisseurStatsDatas.builder()
                .totalMontantPayer(round2(currentAgg.montantPayer()))
                .totalResteApaye(round2(currentAgg.resteApaye()))
                .totalPaiementEchoue(round2(currentAgg.paiementEchoue()))
                .totalMarchandiseCommandee(round2(currentAgg.marchandiseCommandee()))
                .nbrPaiements(payments.size())
                .nbrFournisseursConcernes(fournisseursConcernes.size())
                .nbrEcheancesDepassees(nbrEcheancesDepassees)

                .changeMontantPayer(calculateChangePercentage(currentAgg.montantPayer(), previousAgg.montantPayer()))
                .changeResteApayer(calculateChangePercentage(currentAgg.resteApaye(), previousAgg.resteApaye()))
                .changePaiementEchoue(calculateChangePercentage(currentAgg.paiementEchoue(), previousAgg.paiementEchoue()))
                .changeMarchandiseCommandee(calculateChangePercentage(currentAgg.marchandiseCommandee(), previousAgg.marchandiseCommandee()))
                .previousMontantPayer(round2(previousAgg.montantPayer()))
                .previousResteApaye(round2(previousAgg.resteApaye()))
                .previousPaiementEchoue(round2(previousAgg.paiementEchoue()))
                .previousMarchandiseCommandee(round2(previousAgg.marchandiseCommandee()))

                .periodType(bucketing.periodType())
                .expectedPoints(bucketing.bucketLabels().size())
                .bucketLabels(bucketing.bucketLabels())
                .sparklineMontantPayerData(bucketing.sparklineMontantPayerData())
                .sparklineResteApayerData(bucketing.sparklineResteApayerData())
                .sparklinePaiementEchoueData(bucketing.sparklinePaiementEchoueData())
                .sparklineMarchandiseCommandeeData(bucketing.sparklineMarchandiseCommandeeData())

                .payementTypeStats(payementTypeStats)
                .categorieStats(categorieStats)
                .topFournisseurs(topFournisseurs)
                .build();
    }

    /**
     * Keeps the eight suppliers with the most paid, largest first, and fetches their names in one
     * findAllById call. A supplier whose record is not returned shows its id as its name.
     */
    private List<FournisseurPaymentStat> buildTopFournisseurs(Map<String, Double> montantPayerParFournisseur) {
        List<Map.Entry<String, Double>> sorted = montantPayerParFournisseur.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(8)
                .collect(Collectors.toList());
        if (sorted.isEmpty()) {
            return List.of();
        }
        List<String> ids = sorted.stream().map(Map.Entry::getKey).collect(Collectors.toList());
        Map<String, String> nomById = new HashMap<>();
        for (Fourniseur f : fourniseurRepository.findAllById(ids)) {
            nomById.put(f.getId(), f.getNom());
        }
        List<FournisseurPaymentStat> result = new ArrayList<>();
        for (Map.Entry<String, Double> e : sorted) {
            result.add(FournisseurPaymentStat.builder()
                    .fournisseurId(e.getKey())
                    .nom(nomById.getOrDefault(e.getKey(), e.getKey()))
                    .montantPayer(round2(e.getValue()))
                    .build());
        }
        return result;
    }

    /**
     * Sums the paid, remaining and ordered (montantAPaye) amounts. It also adds the remaining
     * amount of any payment due before the given moment to the overdue total. Example: a remaining
     * 400 due yesterday and a remaining 100 due next week give resteApaye 500 and paiementEchoue
     * 400.
     */
    private StatsAggregation aggregateForChangeComparison(List<PaymentFournisseur> payments,
                                                          OffsetDateTime now) {
        double montantPayer = 0.0;
        double resteApaye = 0.0;
        double paiementEchoue = 0.0;
        double marchandiseCommandee = 0.0;
        for (PaymentFournisseur p : payments) {
            double payer = safeValue(p.getMontantPayer());
            double reste = safeValue(p.getResteApaye());
            montantPayer += payer;
            resteApaye += reste;
            marchandiseCommandee += safeValue(p.getMontantAPaye());
            if (p.getDateEcheance() != null
                    && p.getDateEcheance().isBefore(now)
                    && reste > 0) {
                paiementEchoue += reste;
            }
        }
        return new StatsAggregation(montantPayer, resteApaye, paiementEchoue, marchandiseCommandee);
    }

    /**
     * Shifts the selected range backwards by its own length. Example: a 10-day range starting on
     * day 11 gives days 1 to 10. The bounds run from 00:00:01 to 23:59:59 in the start's offset,
     * so the first second of the first day falls outside them.
     */
    private PreviousStatsPeriodRange resolvePreviousStatsPeriod(OffsetDateTime start,
                                                                OffsetDateTime end) {
        LocalDate rangeStart = start.toLocalDate();
        LocalDate rangeEnd = end.toLocalDate();
        long calendarDays = ChronoUnit.DAYS.between(rangeStart, rangeEnd) + 1;
        LocalDate prevEndDate = rangeStart.minusDays(1);
        LocalDate prevStartDate = prevEndDate.minusDays(calendarDays - 1);
        ZoneOffset offset = start.getOffset();
        OffsetDateTime prevStart = OffsetDateTime.of(prevStartDate, LocalTime.of(0, 0, 1), offset);
        OffsetDateTime prevEnd = OffsetDateTime.of(prevEndDate, LocalTime.of(23, 59, 59), offset);
        return new PreviousStatsPeriodRange(prevStart, prevEnd);
    }

    /**
     * Splits the range into buckets keyed by day, ISO week, month or year according to its length,
     * then fills four series per bucket. A range of one calendar day or less gives "unavailable"
     * with empty lists.
     */
    private BucketingResult buildBucketing(String structureId, List<PaymentFournisseur> payments, OffsetDateTime start, OffsetDateTime end,
                                           OffsetDateTime now, List<String> fournisseurIds) {
        LocalDate rangeStart = start.toLocalDate();
        LocalDate rangeEnd = end.toLocalDate();
        long calendarDays = ChronoUnit.DAYS.between(rangeStart, rangeEnd) + 1;
        if (calendarDays <= 1) {
            return new BucketingResult(
                    "unavailable",
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of());
        }

        // Granularity follows the inclusive day count: up to 35 days by day, up to 100 by week, up
        // to 366 by month, and by year beyond that. Example: a 31-day range gives 31 day buckets,
        // and a 90-day range gives 13 or 14 week buckets.
        String periodType;
        if (calendarDays <= 35) {
            periodType = "day";
        } else if (calendarDays <= 100) {
            periodType = "week";
        } else if (calendarDays <= 366) {
            periodType = "month";
        } else {
            periodType = "year";
        }

        LinkedHashMap<String, PaymentBucketAggregation> buckets = switch (periodType) {
            case "day" -> buildDayBuckets(rangeStart, rangeEnd);
            case "week" -> buildWeekBuckets(rangeStart, rangeEnd);
            case "month" -> buildMonthBuckets(rangeStart, rangeEnd);
            default -> buildYearBuckets(rangeStart, rangeEnd);
        };

        // Marchandises commandées = somme des montants à payer, rattachée au bucket de création.
        for (PaymentFournisseur p : payments) {
            if (p.getCreateAt() == null) {
                continue;
            }
            LocalDate d = p.getCreateAt().toLocalDate();
            String key = bucketKey(periodType, d);
            // Payments whose creation bucket is not in the map are skipped, as are payments
            // without createAt. The map only holds keys inside the range, so payments created
            // outside it are dropped.
            PaymentBucketAggregation agg = buckets.get(key);
            if (agg != null) {
                agg.marchandiseCommandee += p.getMontantAPaye() != null ? p.getMontantAPaye() : 0.0;
            }
        }

        // Montant payé / reste à payer / paiements en retard : à partir de l'historique
        // payment_fournisseur_reglement. Sans historique, repli sur l'état courant
        // rattaché aux dates de création.
        boolean hasReglementHistory = structureId != null
                && paymentFournisseurReglementRepository.countByStructureId(structureId) > 0L;
        // The history path is taken as soon as the structure has any settlement row at all, for
        // any date or payment. createPaymentFournisseur records a CREATE row, so this holds once
        // one payment has been created through it.
        if (hasReglementHistory) {
            fillBucketsFromReglementHistory(structureId, payments, buckets, periodType, start, end, now, fournisseurIds);
        } else {
            for (PaymentFournisseur p : payments) {
                if (p.getCreateAt() == null) {
                    continue;
                }
                String key = bucketKey(periodType, p.getCreateAt().toLocalDate());
                PaymentBucketAggregation agg = buckets.get(key);
                // In the fallback, overdue is judged at now for every bucket, not at the bucket's
                // end as in the history path.
                if (agg != null) {
                    agg.accumulate(p, now);
                    // La marchandise est déjà portée par la boucle dédiée ci-dessus.
                    agg.marchandiseCommandee -= p.getMontantAPaye() != null ? p.getMontantAPaye() : 0.0;
                }
            }
        }

        List<Integer> montantPayerRaw = new ArrayList<>();
        List<Integer> resteApayerRaw = new ArrayList<>();
        List<Integer> paiementEchoueRaw = new ArrayList<>();
        List<Integer> marchandiseRaw = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // The LinkedHashMap keeps buckets in chronological insertion order, so the label list and
        // the four series line up index by index. Amounts are rounded to whole numbers for the
        // sparklines.
        for (Map.Entry<String, PaymentBucketAggregation> e : buckets.entrySet()) {
            PaymentBucketAggregation a = e.getValue();
            montantPayerRaw.add(safeInt(a.montantPayer));
            resteApayerRaw.add(safeInt(a.resteApaye));
            paiementEchoueRaw.add(safeInt(a.paiementEchoue));
            marchandiseRaw.add(safeInt(a.marchandiseCommandee));

            String s = switch (periodType) {
                case "day" -> formatDayLabel(LocalDate.parse(e.getKey()));
                case "week" -> formatWeekLabel(e.getKey());
                case "month" -> formatMonthLabel(e.getKey());
                default -> e.getKey();
            };
            labels.add(s);
        }

        return new BucketingResult(
                periodType,
                labels,
                montantPayerRaw,
                resteApayerRaw,
                paiementEchoueRaw,
                marchandiseRaw);
    }

    /**
     * Event type that recordFournisseurReglement stores even when the amount is zero.
     */
    private static final String EVENT_CREATE = "CREATE";

    /**
     * Produces the same key format as the bucket builders so that lookups match: ISO date for
     * days, year-week for weeks, year-month for months, and the bare year otherwise.
     */
    private String bucketKey(String periodType, LocalDate d) {
        return switch (periodType) {
            case "day" -> d.toString();
            case "week" -> weekKey(d);
            case "month" -> monthKey(d);
            default -> String.valueOf(d.getYear());
        };
    }

    /**
     * Returns the last second of the bucket named by key, in the given offset. Weeks end on Sunday
     * and months on their last day. The key must have the format that bucketKey builds.
     */
    private OffsetDateTime endOfBucket(String periodType, String key, ZoneOffset offset) {
        return switch (periodType) {
            case "day" -> OffsetDateTime.of(LocalDate.parse(key), LocalTime.of(23, 59, 59), offset);
            case "week" -> {
                String[] parts = key.split("-");
                int year = Integer.parseInt(parts[0]);
                int week = Integer.parseInt(parts[1]);
                // January 4 always lies in ISO week 1. Setting the week number on it and stepping
                // back to Monday therefore gives that week's Monday in the right week-based year.
                LocalDate monday = LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week)
                        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                yield OffsetDateTime.of(monday.plusDays(6), LocalTime.of(23, 59, 59), offset);
            }
            case "month" -> {
                String[] parts = key.split("-");
                YearMonth ym = YearMonth.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                yield OffsetDateTime.of(ym.atEndOfMonth(), LocalTime.of(23, 59, 59), offset);
            }
            default -> OffsetDateTime.of(LocalDate.of(Integer.parseInt(key), 12, 31), LocalTime.of(23, 59, 59), offset);
        };
    }

    /**
     * Remplit les buckets à partir de l'historique des règlements : le reste à payer de chaque
     * paiement est celui laissé par son dernier événement de règlement jusqu'à la fin du bucket
     * (borné à maintenant), et un paiement est « en retard » si son échéance est passée à la fin
     * du bucket avec un reliquat non réglé.
     */
    private void fillBucketsFromReglementHistory(String structureId, List<PaymentFournisseur> periodPayments,
                                                 LinkedHashMap<String, PaymentBucketAggregation> buckets,
                                                 String periodType, OffsetDateTime start, OffsetDateTime end,
                                                 OffsetDateTime now, List<String> fournisseurIds) {
        // All settlement rows up to end are loaded, including those before start, so balances
        // carried into the period are known.
        ZoneOffset offset = end.getOffset() != null ? end.getOffset() : ZoneOffset.UTC;
        List<PaymentFournisseurReglement> reglements =
                paymentFournisseurReglementRepository.findByStructureUntil(structureId, end);

        // Period payments go in first, so the putIfAbsent below does not replace them with the
        // copies loaded for earlier dates.
        Map<String, PaymentFournisseur> paymentById = new HashMap<>();
        for (PaymentFournisseur p : periodPayments) {
            if (p.getId() != null) paymentById.put(p.getId(), p);
        }
        // Payments created before the displayed period still carry a balance into it, so every
        // payment of the selected suppliers since 1970 up to the end is loaded; putIfAbsent keeps
        // the period's own instances. Only these payments' events count, so neither a deleted
        // payment nor another supplier's adds to the sparklines.
        boolean filtreFournisseurs = fournisseurIds != null && !fournisseurIds.isEmpty();
        List<PaymentFournisseur> prior = paymentFournisseurRepository.findAllForStatsByStructureId(
                structureId, OffsetDateTime.of(LocalDate.of(1970, 1, 1), LocalTime.MIN, offset), end);
        for (PaymentFournisseur p : prior) {
            if (p.getId() != null && (!filtreFournisseurs || fournisseurIds.contains(p.getFourniseurId()))) paymentById.putIfAbsent(p.getId(), p);
        }
        reglements.removeIf(r -> !paymentById.containsKey(r.getPaymentFournisseurId()));

        // Montant payé = cumul des versements survenus dans la période affichée.
        for (PaymentFournisseurReglement r : reglements) {
            // Only events between start and end, both included, count as paid, and each goes into
            // its own bucket. CREATE rows add the amount that was paid at creation.
            if (r.getCreateAt() == null || r.getCreateAt().isBefore(start) || r.getCreateAt().isAfter(end)) continue;
            String key = bucketKey(periodType, r.getCreateAt().toLocalDate());
            PaymentBucketAggregation agg = buckets.get(key);
            if (agg != null) agg.montantPayer += r.getMontant() == null ? 0d : r.getMontant();
        }

        // Reste à payer / en retard = état à la fin de chaque bucket (borné à maintenant).
        for (Map.Entry<String, PaymentBucketAggregation> entry : buckets.entrySet()) {
            // A bucket that ends in the future is evaluated at now, so the current bucket shows
            // today's balance.
            OffsetDateTime bucketEnd = endOfBucket(periodType, entry.getKey(), offset);
            if (bucketEnd.isAfter(now)) bucketEnd = now;

            Map<String, Double> lastReste = new HashMap<>();
            Map<String, OffsetDateTime> lastAt = new HashMap<>();
            // For each payment, the latest event at or before the bucket end sets its balance. At
            // equal timestamps, the event later in the list replaces the earlier one. Null or
            // negative balances count as 0. This loop runs over every event again for each bucket.
            for (PaymentFournisseurReglement r : reglements) {
                if (r.getCreateAt() == null || r.getCreateAt().isAfter(bucketEnd)) continue;
                String pid = r.getPaymentFournisseurId();
                OffsetDateTime prev = lastAt.get(pid);
                if (prev == null || !r.getCreateAt().isBefore(prev)) {
                    lastAt.put(pid, r.getCreateAt());
                    lastReste.put(pid, r.getResteApres() == null ? 0d : Math.max(0d, r.getResteApres()));
                }
            }

            double reste = 0d;
            double retard = 0d;
            // A payment created by the bucket end that has no event yet counts its full amount
            // due. Example: amount due 1000, a CREATE leaving 1000, then a COMPLEMENT of 400
            // leaving 600. Buckets before the complement show 1000 and buckets from its bucket
            // onward show 600. That 600 also counts as overdue in any bucket whose end is after
            // the due date.
            for (PaymentFournisseur p : paymentById.values()) {
                if (p.getCreateAt() == null || p.getCreateAt().isAfter(bucketEnd)) continue;
                Double r = lastReste.get(p.getId());
                if (r == null) r = p.getMontantAPaye() != null ? Math.max(0d, p.getMontantAPaye()) : 0d;
                reste += r;
                if (r > 0 && p.getDateEcheance() != null && p.getDateEcheance().isBefore(bucketEnd)) {
                    retard += r;
                }
            }
            entry.getValue().resteApaye = reste;
            entry.getValue().paiementEchoue = retard;
        }
    }

    /**
     * One bucket per calendar day, both ends included, keyed by ISO date as bucketKey produces.
     */
    private LinkedHashMap<String, PaymentBucketAggregation> buildDayBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<String, PaymentBucketAggregation> map = new LinkedHashMap<>();
        for (LocalDate cursor = rangeStart; !cursor.isAfter(rangeEnd); cursor = cursor.plusDays(1)) {
            map.put(cursor.toString(), new PaymentBucketAggregation());
        }
        return map;
    }

    /**
     * Runs from the Monday of the first week to the Monday of the last, so partial weeks at either
     * end still get a bucket.
     */
    private LinkedHashMap<String, PaymentBucketAggregation> buildWeekBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<String, PaymentBucketAggregation> map = new LinkedHashMap<>();
        LocalDate cursor = rangeStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate lastMonday = rangeEnd.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (; !cursor.isAfter(lastMonday); cursor = cursor.plusWeeks(1)) {
            map.put(weekKey(cursor), new PaymentBucketAggregation());
        }
        return map;
    }

    /**
     * One bucket per month the range touches, keyed as year-month with the month padded to two
     * digits, matching monthKey.
     */
    private LinkedHashMap<String, PaymentBucketAggregation> buildMonthBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<String, PaymentBucketAggregation> map = new LinkedHashMap<>();
        YearMonth ym = YearMonth.from(rangeStart);
        YearMonth endYm = YearMonth.from(rangeEnd);
        for (; !ym.isAfter(endYm); ym = ym.plusMonths(1)) {
            map.put(ym.getYear() + "-" + String.format("%02d", ym.getMonthValue()), new PaymentBucketAggregation());
        }
        return map;
    }

    private LinkedHashMap<String, PaymentBucketAggregation> buildYearBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<String, PaymentBucketAggregation> map = new LinkedHashMap<>();
        for (int y = rangeStart.getYear(); y <= rangeEnd.getYear(); y++) {
            map.put(String.valueOf(y), new PaymentBucketAggregation());
        }
        return map;
    }

    /**
     * Uses the ISO week-based year, not the calendar year. Early-January days that ISO places in
     * the previous year's last week get that previous year. The week number is padded to two
     * digits.
     */
    private String weekKey(LocalDate date) {
        int year = date.get(IsoFields.WEEK_BASED_YEAR);
        int week = date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        return year + "-" + String.format("%02d", week);
    }

    private String monthKey(LocalDate date) {
        return date.getYear() + "-" + String.format("%02d", date.getMonthValue());
    }

    /**
     * Takes the French short weekday name, cuts it to three characters, capitalises the first
     * letter and appends the day of the month. Labels come out as a three-letter day followed by
     * the number, such as "Lun 3".
     */
    private String formatDayLabel(LocalDate date) {
        String dow = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.FRENCH);
        if (dow.length() > 3) {
            dow = dow.substring(0, 3);
        }
        dow = dow.substring(0, 1).toUpperCase(Locale.FRENCH) + dow.substring(1).toLowerCase(Locale.FRENCH);
        return dow + " " + date.getDayOfMonth();
    }

    /**
     * Turns the key "year-week" into "S" plus the unpadded week number: week "07" gives "S7".
     */
    private String formatWeekLabel(String weekKey) {
        String[] parts = weekKey.split("-");
        return "S" + Integer.parseInt(parts[1]);
    }

    /**
     * Maps the month part of "year-month" to a French three-letter name: "03" becomes index 2,
     * which is "Mar".
     */
    private String formatMonthLabel(String monthKey) {
        String[] monthNames = {"Jan", "Fév", "Mar", "Avr", "Mai", "Jun", "Jul", "Aoû", "Sep", "Oct", "Nov", "Déc"};
        String[] parts = monthKey.split("-");
        int monthNum = Integer.parseInt(parts[1]) - 1;
        return monthNames[monthNum];
    }

    /**
     * Percentage change from the previous value to the current one. Example: 150 against 100 gives
     * 50.0, and 50 against 100 gives -50.0. When the previous value is 0, it returns 0 if the
     * current value is also 0 and 100 otherwise, which avoids dividing by zero.
     */
    private Double calculateChangePercentage(double currentValue, double previousValue) {
        if (previousValue == 0.0) {
            return currentValue == 0.0 ? 0.0 : 100.0;
        }
        return (currentValue - previousValue) / previousValue * 100.0;
    }

    private double safeValue(Double value) {
        return value == null ? 0.0 : value;
    }

    /**
     * Rounds to the nearest integer with halves going up: 2.5 gives 3 and -2.5 gives -2.
     */
    private Integer safeInt(double value) {
        return (int) Math.round(value);
    }

    /**
     * Rounds to two decimals through cents: 10.126 becomes 1012.6 cents, which rounds to 1013,
     * giving 10.13.
     */
    private Double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Period totals built the same way for the current and the previous period, so their change
     * can be computed field by field.
     */
    private record StatsAggregation(
            double montantPayer,
            double resteApaye,
            double paiementEchoue,
            double marchandiseCommandee) {
    }

    private record PreviousStatsPeriodRange(OffsetDateTime start, OffsetDateTime end) {
    }

    /**
     * Sparkline payload: periodType plus parallel lists, where index i of every series belongs to
     * label i.
     */
    private record BucketingResult(
            String periodType,
            List<String> bucketLabels,
            List<Integer> sparklineMontantPayerData,
            List<Integer> sparklineResteApayerData,
            List<Integer> sparklinePaiementEchoueData,
            List<Integer> sparklineMarchandiseCommandeeData) {
    }

    /**
     * Mutable per-bucket sums. buildBucketing and fillBucketsFromReglementHistory write its fields
     * directly.
     */
    private static class PaymentBucketAggregation {
        double montantPayer = 0.0;
        double resteApaye = 0.0;
        double paiementEchoue = 0.0;
        double marchandiseCommandee = 0.0;

        /**
         * Adds a payment's current paid, remaining and ordered amounts, and adds its remainder as
         * overdue when it is due before now. Only the fallback path calls this, and it then takes
         * the ordered amount back out.
         */
        void accumulate(PaymentFournisseur p, OffsetDateTime now) {
            double payer = p.getMontantPayer() != null ? p.getMontantPayer() : 0.0;
            double reste = p.getResteApaye() != null ? p.getResteApaye() : 0.0;
            montantPayer += payer;
            resteApaye += reste;
            marchandiseCommandee += p.getMontantAPaye() != null ? p.getMontantAPaye() : 0.0;
            if (p.getDateEcheance() != null && p.getDateEcheance().isBefore(now) && reste > 0) {
                paiementEchoue += reste;
            }
        }
    }

    /**
     * Agrégats des paiements de la période en une seule requête (SUM) au lieu de charger
     * tous les paiements.
     */
    @Override
    @Transactional(readOnly = true)
    public PaymentFournisseurTotauxPeriode getTotauxPeriode(String structureId,
                                                            OffsetDateTime startDate,
                                                            OffsetDateTime endDate,
                                                            List<String> fournisseurIds) {
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Uses the same specification as the paged list, with only structure, suppliers and dates
        // set, so the sums cover the payments that list would match with no other filter.
        Specification<PaymentFournisseur> specification =
                PaymentFournisseurSpecification.findAllByStructureIdWithFilters(
                        structureId, null, fournisseurIds, null, null, null, null, startDate, endDate);

        OffsetDateTime now = OffsetDateTime.now();
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();

        CriteriaQuery<Tuple> totauxQuery = cb.createTupleQuery();
        Root<PaymentFournisseur> paiement = totauxQuery.from(PaymentFournisseur.class);

        // A null remainder counts as 0 in both the total and the overdue CASE. A payment adds to
        // the overdue sum only when it has a due date before now and a positive remainder.
        Expression<Double> resteApaye = cb.coalesce(paiement.get("resteApaye"), 0.0);
        Expression<Double> resteApayeEchu = cb.<Double>selectCase()
                .when(cb.and(
                        cb.isNotNull(paiement.<OffsetDateTime>get("dateEcheance")),
                        cb.lessThan(paiement.<OffsetDateTime>get("dateEcheance"), now),
                        cb.greaterThan(resteApaye, 0.0)), resteApaye)
                .otherwise(cb.literal(0.0));

        // The select order fixes the tuple indexes read below: 0 paid, 1 remaining, 2 overdue, 3
        // ordered, 4 count.
        totauxQuery.multiselect(
                cb.sum(cb.coalesce(paiement.<Double>get("montantPayer"), 0.0)),
                cb.sum(resteApaye),
                cb.sum(resteApayeEchu),
                cb.sum(cb.coalesce(paiement.<Double>get("montantAPaye"), 0.0)),
                cb.count(paiement));
        totauxQuery.where(specification.toPredicate(paiement, totauxQuery, cb));

        // When no rows match, each SUM yields null while COUNT yields 0. That is why every sum
        // goes through valeurOuZero.
        Tuple totaux = entityManager.createQuery(totauxQuery).getSingleResult();

        // Montant payé via les bons de réception non supprimés rattachés aux paiements retenus.
        CriteriaQuery<Double> bonsQuery = cb.createQuery(Double.class);
        // Sums the paid amounts of non-deleted receipt vouchers whose payment id is among the
        // payments matched by the same specification, which runs here as a subquery.
        Root<BondReception> bon = bonsQuery.from(BondReception.class);
        Subquery<String> paiementsRetenus = bonsQuery.subquery(String.class);
        Root<PaymentFournisseur> paiementSousRequete = paiementsRetenus.from(PaymentFournisseur.class);
        paiementsRetenus.select(paiementSousRequete.<String>get("id"))
                .where(specification.toPredicate(paiementSousRequete, bonsQuery, cb));
        bonsQuery.select(cb.sum(cb.coalesce(bon.<Double>get("montantPayer"), 0.0)))
                .where(cb.and(
                        cb.isNull(bon.get("deleteAt")),
                        bon.<String>get("paymentFournisseurId").in(paiementsRetenus)));
        Double totalMontantPayerBonsReception = entityManager.createQuery(bonsQuery).getSingleResult();

        return PaymentFournisseurTotauxPeriode.builder()
                .totalMontantPayer(round2(valeurOuZero(totaux.get(0, Double.class))))
                .totalMontantPayerBonsReception(round2(valeurOuZero(totalMontantPayerBonsReception)))
                .totalResteApaye(round2(valeurOuZero(totaux.get(1, Double.class))))
                .totalPaiementEchoue(round2(valeurOuZero(totaux.get(2, Double.class))))
                .totalMarchandiseCommandee(round2(valeurOuZero(totaux.get(3, Double.class))))
                .nbrPaiements(totaux.get(4, Long.class) != null ? totaux.get(4, Long.class) : 0L)
                .build();
    }

    private static double valeurOuZero(Double valeur) {
        return valeur != null ? valeur : 0.0;
    }

}
