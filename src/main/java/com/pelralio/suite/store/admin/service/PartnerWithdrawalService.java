package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.PartnerCommissionEntry;
import com.pelralio.suite.store.models.PartnerCommissionWithdrawalRequest;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;
import com.pelralio.suite.store.models.enums.PartnerCommissionWithdrawalStatus;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.PartnerCommissionEntryRepository;
import com.pelralio.suite.store.repositories.PartnerCommissionWithdrawalRequestRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Process des demandes de retrait de commissions partenaire.
 *
 * <ul>
 *   <li>Le partenaire ({@code local-partner}) demande le retrait de TOUT son montant
 *       dû (entrées {@link PartnerCommissionStatus#DUE}).</li>
 *   <li>Un admin approuve ou refuse la demande.
 *       L'approbation déclenche aussi le paiement réel PawaPay
 *       (Mobile Money vers le MSISDN du partenaire), et le statut passe à
 *       {@code APPROVED} uniquement si PawaPay accepte le cashout.</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class PartnerWithdrawalService {

    /** Devise des cashouts PawaPay. */
    private static final String CASHOUT_CURRENCY = "XAF";

    /**
     * Free-text label passed to PawaPay with every cashout; requestId travels alongside it as the
     * reference.
     */
    private static final String CASHOUT_MESSAGE = "Ristourne";

    private final LocalPartnerRepository localPartnerRepository;
    private final PartnerCommissionEntryRepository commissionEntryRepository;
    private final PartnerCommissionWithdrawalRequestRepository withdrawalRequestRepository;
    private final PaymentService paymentService;
    private final PlatformTransactionManager transactionManager;

    // ── Partenaire : demande de retrait de tout ce qui est dû ─────────────────
    @Transactional
    public PartnerCommissionWithdrawalRequest requestWithdrawal(String partnerId, String partnerNote) {
        // Soft-deleted partners (deleteAt set) are treated as absent.
        LocalPartner partner = localPartnerRepository.findById(partnerId)
                .filter(p -> p.getDeleteAt() == null)
                .orElseThrow(() -> new IllegalStateException("Partenaire introuvable."));
        if (partner.getStatut() != LocalPartnerStatus.ACTIVE) {
            throw new IllegalStateException("Votre compte partenaire n'est pas actif.");
        }
        // At most one PENDING request per partner; this is what lets requestWithdrawal sweep every
        // DUE entry without double-claiming it.
        if (withdrawalRequestRepository.existsByLocalPartnerIdAndStatut(partnerId, PartnerCommissionWithdrawalStatus.PENDING)) {
            throw new IllegalStateException("Une demande de retrait est déjà en cours.");
        }

        List<PartnerCommissionEntry> dueEntries =
                commissionEntryRepository.findByLocalPartnerIdAndStatut(partnerId, PartnerCommissionStatus.DUE);
        // Summed as double; an empty DUE list gives a request with total 0, which prepareCashout
        // later refuses to pay.
        double total = dueEntries.stream().mapToDouble(PartnerCommissionEntry::getMontant).sum();

        PartnerCommissionWithdrawalRequest request = PartnerCommissionWithdrawalRequest.builder()
                .localPartnerId(partnerId)
                .montantTotal(total)
                .statut(PartnerCommissionWithdrawalStatus.PENDING)
                .partnerNote(partnerNote != null && !partnerNote.isBlank() ? partnerNote.trim() : null)
                .build();
        // Saved first so the generated id exists before the entries are linked to it.
        request = withdrawalRequestRepository.save(request);

        // Entries move DUE to WITHDRAWAL_PENDING so a later request or the DUE total can no longer
        // include them.
        for (PartnerCommissionEntry entry : dueEntries) {
            entry.setStatut(PartnerCommissionStatus.WITHDRAWAL_PENDING);
            entry.setWithdrawalRequestId(request.getId());
            commissionEntryRepository.save(entry);
        }
        return request;
    }

    // ── Partenaire : annuler sa demande en attente ─────────────────────────────
    @Transactional
    public void cancelWithdrawal(String partnerId, String requestId) {
        PartnerCommissionWithdrawalRequest request = withdrawalRequestRepository
                .findByIdAndLocalPartnerId(requestId, partnerId)
                .orElseThrow(() -> new IllegalStateException("Demande introuvable."));
        if (request.getStatut() != PartnerCommissionWithdrawalStatus.PENDING
                || blankToNull(request.getPayoutId()) != null) {
            throw new IllegalStateException("Cette demande ne peut plus être annulée.");
        }
        // Entries go back to DUE before the status change, so nothing stays tied to a cancelled
        // request.
        releaseCommissions(request.getId());
        request.setStatut(PartnerCommissionWithdrawalStatus.CANCELLED);
        request.setProcessedAt(OffsetDateTime.now());
        withdrawalRequestRepository.save(request);
    }

    // ── Admin : approuver (+ cashout PawaPay vers le MSISDN du partenaire) ─────
    /**
     * Le cashout PawaPay doit être confirmé AVANT de marquer la demande {@code APPROVED} :
     * une approbation suivie d'un échec de l'appel externe reste impossible
     * (pas de demande APPROVED sans paiement réel), et un nouvel essai ne crée pas
     * de doublon de paiement grâce au {@code payoutId} réservé en base.
     * <p>
     * La séquence est découpée en transactions courtes :
     * (A) lecture de la demande et réservation d'un {@code payoutId} persisté,
     * (B) appel HTTP externe effectué HORS transaction (aucune connexion JDBC
     *     retenue pendant l'attente réseau), (C) écriture unique de l'approbation.
     */
    public void approveWithdrawal(String adminId, String requestId) {
        // Étape A : lecture de la demande, validation, téléphone et montant
        PayoutPrep prep = inNewTx(() -> prepareCashout(requestId));

        // Étape B : appel PawaPay hors transaction, avec statut existant canonique
        // pour un payoutId déjà présenté à PawaPay lors d'une tentative précédente.
        if (prep.payoutId() != null) {
            // A payoutId already stored means PawaPay may have received it; its recorded status
            // decides, not a fresh cashout.
            PaymentService.CashoutOutcome existing = paymentService.checkCashoutStatus(prep.payoutId());
            if (existing.isAccepted()) {
                // Accepted earlier but not finalized, e.g. a crash after step B: approve now
                // without paying again.
                inNewTx(() -> finalizeApproval(adminId, requestId, prep.phone(), existing.provider()));
                return;
            }
            // Failed: drop the id so a new UUID is reserved below. Not found: the stored id is
            // reused as is.
            if (existing.isFailed()) {
                inNewTx(() -> clearPayoutId(requestId));
            } else if (!existing.isNotFound()) {
                // Statut incertain : ne JAMAIS lancer un second cashout.
                throw new IllegalStateException(
                        "Le cashout précédent n'a pas pu être vérifié. Réessayez dans un instant : "
                                + "aucun second paiement ne sera créé. " + safe(existing.message()));
            }
        }
        // Re-read in its own transaction because clearPayoutId may just have changed it.
        String payoutId = inNewTx(() -> currentPayoutId(requestId));
        if (payoutId == null) {
            payoutId = inNewTx(() -> reservePayoutId(requestId));
        }
        // Runs outside any transaction; the payoutId is already committed so a retry can find and
        // check it.
        PaymentService.CashoutOutcome outcome = paymentService.initiateCashout(
                payoutId,
                prep.phone(),
                prep.amount(),
                CASHOUT_CURRENCY,
                requestId,
                CASHOUT_MESSAGE
        );

        // Only acceptance leads to APPROVED; the payoutId is kept as the proof of payment.
        if (outcome.isAccepted()) {
            // Étape C : cashout accepté → approbation confirmée (payoutId conservé)
            inNewTx(() -> finalizeApproval(adminId, requestId, prep.phone(), outcome.provider()));
            return;
        }
        // Unknown keeps the payoutId so the next attempt takes the checkCashoutStatus path instead
        // of paying twice.
        if (outcome.isUnknown()) {
            throw new IllegalStateException(
                    "Le cashout a été transmis mais la réponse de PawaPay est incertaine. "
                            + "Réessayez l'approbation pour vérifier le statut, sans créer un second paiement.");
        }

        // Échec définitif : la demande reste PENDING,
        // le payoutId est libéré pour permettre un nouvel essai avec un nouveau UUID.
        inNewTx(() -> clearPayoutId(requestId));
        // Failure keeps the request PENDING; the provider message is shown when present.
        throw new IllegalStateException(outcome.message() != null && !outcome.message().isBlank()
                ? outcome.message()
                : "Le cashout PawaPay a été refusé.");
    }

    // ── Admin : refuser (motif obligatoire) ────────────────────────────────────
    @Transactional
    public void rejectWithdrawal(String adminId, String requestId, String motif) {
        // Checked before loading so a blank reason fails without touching the database.
        if (motif == null || motif.isBlank()) {
            throw new IllegalStateException("Le motif de refus est obligatoire.");
        }
        PartnerCommissionWithdrawalRequest request = loadPendingRequest(requestId);
        releaseCommissions(request.getId());
        request.setStatut(PartnerCommissionWithdrawalStatus.REJECTED);
        request.setMotifRejet(motif.trim());
        request.setProcessedAt(OffsetDateTime.now());
        request.setProcessedByAdminId(adminId);
        withdrawalRequestRepository.save(request);
    }

    /**
     * Shared guard: every admin action and payout step requires a PENDING request.
     */
    private PartnerCommissionWithdrawalRequest loadPendingRequest(String requestId) {
        PartnerCommissionWithdrawalRequest request = withdrawalRequestRepository.findById(requestId)
                .orElseThrow(() -> new IllegalStateException("Demande introuvable."));
        if (request.getStatut() != PartnerCommissionWithdrawalStatus.PENDING) {
            throw new IllegalStateException("Cette demande a déjà été traitée.");
        }
        return request;
    }

    // ── Outils de transactions courtes pour le cashout externe ─────────────────

    private PayoutPrep prepareCashout(String requestId) {
        PartnerCommissionWithdrawalRequest request = loadPendingRequest(requestId);
        // Null or non-positive totals, including the 0 from an empty withdrawal, cannot be paid
        // out.
        if (request.getMontantTotal() == null || request.getMontantTotal() <= 0) {
            throw new IllegalStateException("Le montant du retrait est nul.");
        }
        // Rounded to whole units, e.g. 1250.5 becomes 1251 and 0.4 becomes 0, which the next check
        // rejects.
        BigDecimal amount = BigDecimal.valueOf(request.getMontantTotal()).setScale(0, RoundingMode.HALF_UP);
        if (amount.signum() <= 0) {
            throw new IllegalStateException("Le montant du retrait est trop faible pour un cashout.");
        }
        LocalPartner partner = localPartnerRepository.findByIdAndDeleteAtIsNull(request.getLocalPartnerId())
                .orElseThrow(() -> new IllegalStateException("Partenaire introuvable."));
        // Fewer than 10 digits is refused, which also catches a bare prefix with a short local
        // part.
        String phone = toInternationalMsisdn(partner.getTelephone(), partner.getPays());
        if (phone == null || phone.length() < 10) {
            throw new IllegalStateException("Le numéro de téléphone du partenaire est invalide pour le cashout PawaPay.");
        }
        // A blank stored payoutId is normalized to null so approveWithdrawal skips the status
        // check.
        return new PayoutPrep(phone, amount.toPlainString(), blankToNull(request.getPayoutId()));
    }

    private String currentPayoutId(String requestId) {
        return blankToNull(loadPendingRequest(requestId).getPayoutId());
    }

    /**
     * Only sets a UUID if none exists, so two calls return the same id rather than overwriting it.
     */
    private String reservePayoutId(String requestId) {
        PartnerCommissionWithdrawalRequest request = loadPendingRequest(requestId);
        if (request.getPayoutId() == null || request.getPayoutId().isBlank()) {
            request.setPayoutId(UUID.randomUUID().toString());
            request = withdrawalRequestRepository.save(request);
        }
        return request.getPayoutId();
    }

    /**
     * Only a PENDING request loses its id; an approved request keeps it. The boolean return only
     * lets it fit inNewTx's Supplier.
     */
    private boolean clearPayoutId(String requestId) {
        withdrawalRequestRepository.findById(requestId)
                .filter(r -> r.getStatut() == PartnerCommissionWithdrawalStatus.PENDING)
                .ifPresent(request -> {
                    request.setPayoutId(null);
                    withdrawalRequestRepository.save(request);
                });
        return true;
    }

    /**
     * Returns Void so it can run through inNewTx; may run on retry after a prior acceptance.
     */
    private Void finalizeApproval(String adminId, String requestId, String phone, String provider) {
        PartnerCommissionWithdrawalRequest request = withdrawalRequestRepository.findById(requestId)
                .orElseThrow(() -> new IllegalStateException("Demande introuvable."));
        // Idempotent : une demande déjà approuvée ne traite pas les entrées deux fois.
        if (request.getStatut() == PartnerCommissionWithdrawalStatus.APPROVED) {
            return null;
        }
        if (request.getStatut() != PartnerCommissionWithdrawalStatus.PENDING) {
            throw new IllegalStateException("Cette demande a déjà été traitée.");
        }
        List<PartnerCommissionEntry> entries =
                commissionEntryRepository.findByWithdrawalRequestId(request.getId());
        // Every entry linked to the request becomes PAID in the same transaction as the approval.
        for (PartnerCommissionEntry entry : entries) {
            entry.setStatut(PartnerCommissionStatus.PAID);
            commissionEntryRepository.save(entry);
        }
        request.setStatut(PartnerCommissionWithdrawalStatus.APPROVED);
        request.setProcessedAt(OffsetDateTime.now());
        request.setProcessedByAdminId(adminId);
        request.setPayoutPhone(phone);
        // An empty provider never overwrites a value already stored.
        if (provider != null && !provider.isBlank()) {
            request.setPayoutProvider(provider);
        }
        withdrawalRequestRepository.save(request);
        return null;
    }

    /**
     * REQUIRES_NEW commits each step on its own even if a caller has a transaction open.
     */
    private <T> T inNewTx(java.util.function.Supplier<T> work) {
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return tx.execute(status -> work.get());
    }

    private record PayoutPrep(String phone, String amount, String payoutId) {}

    /**
     * Normalise un numéro mobile vers le MSISDN international exigé par
     * PawaPay (chiffres seuls, préfixe pays inclus). Un numéro déjà préfixé
     * par le bon indicatif est conservé tel quel.
     */
    private static String toInternationalMsisdn(String rawPhone, String countryCode) {
        // Keeps digits only, e.g. "+237 6 99-12" becomes "2376 9912".
        String digits = rawPhone == null ? "" : rawPhone.replaceAll("[^0-9]", "");
        // Strips international "00" dialing prefixes, repeated, but never empties a string that is
        // exactly "00".
        while (digits.startsWith("00") && digits.length() > 2) {
            digits = digits.substring(2);
        }
        if (digits.isBlank()) return null;
        String prefix = callingPrefix(countryCode);
        if (prefix == null) {
            // Pays inconnu : le numéro est gardé tel quel.
            return digits;
        }
        // Already prefixed with at least 8 more digits: kept as is.
        if (digits.startsWith(prefix) && digits.length() >= prefix.length() + 8) {
            return digits;
        }
        // A doubled prefix such as "237237…" loses one copy.
        if (digits.startsWith(prefix + prefix)) {
            digits = digits.substring(prefix.length());
        }
        if (digits.startsWith(prefix)) {
            return digits;
        }
        // A national leading 0 is dropped only when the number has 9 or more digits, e.g. "0699…"
        // becomes "237699…".
        if (digits.startsWith("0") && digits.length() >= 9) {
            digits = digits.substring(1);
        }
        return prefix + digits;
    }

    private static String callingPrefix(String countryCode) {
        // Missing country falls back to Cameroon's 237.
        if (countryCode == null || countryCode.isBlank()) return "237";
        return switch (countryCode.trim().toUpperCase(Locale.ROOT)) {
            case "CM" -> "237";
            case "CI" -> "225";
            case "SN" -> "221";
            case "GA" -> "241";
            case "CG" -> "242";
            case "CD" -> "243";
            case "BJ" -> "229";
            case "TG" -> "228";
            case "ML" -> "223";
            case "BF" -> "226";
            case "NE" -> "227";
            case "GN" -> "224";
            case "TD" -> "235";
            case "CF" -> "236";
            case "RW" -> "250";
            case "BI" -> "257";
            case "KE" -> "254";
            case "UG" -> "256";
            case "TZ" -> "255";
            case "NG" -> "234";
            case "GH" -> "233";
            case "FR" -> "33";
            case "BE" -> "32";
            default -> null;
        };
    }

    private static String blankToNull(String value) {
        return value != null && !value.isBlank() ? value.trim() : null;
    }

    /**
     * Keeps the word "null" out of error messages.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    // ── Interne : remet des commissions en DUE (rejet, annulation) ─────────────
    private void releaseCommissions(String requestId) {
        List<PartnerCommissionEntry> entries =
                commissionEntryRepository.findByWithdrawalRequestId(requestId);
        for (PartnerCommissionEntry entry : entries) {
            entry.setStatut(PartnerCommissionStatus.DUE);
            entry.setWithdrawalRequestId(null);
            commissionEntryRepository.save(entry);
        }
    }
}
