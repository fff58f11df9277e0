/*
 * Manages each structure's WhatsApp Cloud API account, stored as a soft-deletable row looked up by
 * structure id or phone account id with a null deleteAt. upsert() validates the request, merges it
 * into the existing or a new account, attempts Meta webhook registration, and then saves whatever
 * the webhook outcome. registerWebhook() repeats the registration without saving.
 * markPhoneRegistered() stamps the registration time. requireEnabled() and findByPhoneAccountId()
 * return only accounts that pass isComplete() or isInboundReady() respectively. Responses report
 * only whether a token is set, never the token itself.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.messaging.crm.dto.StructureWhatsAppAccountDtos;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.StructureWhatsAppAccountRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gestion du compte WhatsApp Cloud API (Meta) par structure.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StructureWhatsAppAccountService {

    /**
     * Formats verifiedAt and registeredAt as ISO-8601 strings with an offset in the responses.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final StructureWhatsAppAccountRepository accountRepository;
    private final StructureRepository structureRepository;
    /**
     * Called only through registerWebhookBeforeSave(), which turns its exceptions into a failed
     * result.
     */
    private final WhatsAppWebhookRegistrationService webhookRegistrationService;

    /**
     * Throws EntityNotFoundException when the structure is missing or soft-deleted. When the
     * structure has no live account, the response reports incomplete, disabled and null phone
     * fields instead of failing.
     */
    public StructureWhatsAppAccountDtos.AccountStatusResponse status(String structureId) {
        requireStructure(structureId);
        Optional<StructureWhatsAppAccount> opt = accountRepository.findByStructureIdAndDeleteAtIsNull(structureId);
        if (opt.isEmpty()) {
            return new StructureWhatsAppAccountDtos.AccountStatusResponse(structureId, false, false, null, null);
        }
        StructureWhatsAppAccount account = opt.get();
        return new StructureWhatsAppAccountDtos.AccountStatusResponse(
                structureId,
                account.isComplete(),
                account.isEnabled(),
                account.getPhoneAccountId(),
                account.getDisplayPhone());
    }

    /**
     * Without an account, this returns the same response shape as toResponse(), with null ids and
     * every flag false, so callers always get a response body.
     */
    public StructureWhatsAppAccountDtos.AccountResponse get(String structureId) {
        requireStructure(structureId);
        return accountRepository.findByStructureIdAndDeleteAtIsNull(structureId)
                .map(this::toResponse)
                .orElseGet(() -> new StructureWhatsAppAccountDtos.AccountResponse(
                        structureId, null, null, null, false, false, false, null, null, false, null, false, null));
    }

    /**
     * Runs without a surrounding transaction. The steps are: validate the structure, then the
     * phone id, then uniqueness, then merge the fields, then the PIN. It then stamps verifiedAt,
     * clears deleteAt, registers the webhook and saves. Any IllegalArgumentException is thrown
     * before the webhook call or the save.
     */
    public StructureWhatsAppAccountDtos.AccountResponse upsert(StructureWhatsAppAccountDtos.AccountUpsertRequest request) {
        if (request == null || blank(request.structureId())) {
            throw new IllegalArgumentException("structureId requis.");
        }
        requireStructure(request.structureId());
        if (blank(request.phoneAccountId())) {
            throw new IllegalArgumentException("phoneAccountId requis.");
        }

        // A new entity has a null id until it is saved. The branches below use that null id to
        // tell a creation from an update.
        StructureWhatsAppAccount account = accountRepository.findByStructureIdAndDeleteAtIsNull(request.structureId())
                .orElseGet(StructureWhatsAppAccount::new);

        // The id is copied to a local variable because account is reassigned after the save, so
        // the lambda below cannot capture it.
        String existingAccountId = account.getId();
        // Another live account holding the same phone id blocks the request. When creating a new
        // account, any existing holder blocks it, and on an update only the account itself may
        // hold it.
        accountRepository.findByPhoneAccountIdAndDeleteAtIsNull(request.phoneAccountId().trim())
                .ifPresent(other -> {
                    if (existingAccountId == null || !existingAccountId.equals(other.getId())) {
                        throw new IllegalArgumentException("Ce phone_account_id est déjà lié à une autre structure.");
                    }
                });

        account.setStructureId(request.structureId());
        account.setPhoneAccountId(request.phoneAccountId().trim());
        // A blank optional field clears the stored value to null, so leaving accountId or
        // displayPhone empty on an update erases it.
        account.setAccountId(blank(request.accountId()) ? null : request.accountId().trim());
        account.setDisplayPhone(blank(request.displayPhone()) ? null : request.displayPhone().trim());
        // On an update, a null enabled flag keeps the current value.
        if (request.enabled() != null) {
            account.setEnabled(request.enabled());
        } else if (account.getId() == null) {
            // Nouveau compte : activé par défaut.
            account.setEnabled(true);
        }

        // A blank token keeps the existing one on an update. The branches only turn a null or
        // missing token into "", so authToken is never null after this step.
        boolean tokenProvided = !blank(request.token());
        if (tokenProvided) {
            account.setAuthToken(request.token().trim());
        } else if (account.getId() == null) {
            // Nouveau compte sans token : token vide.
            account.setAuthToken("");
        } else if (blank(account.getAuthToken())) {
            // Compte existant sans token : token vide.
            account.setAuthToken("");
        }

        // A blank PIN keeps the stored PIN. A given PIN must be exactly six digits, so "123456"
        // passes and "12345" throws.
        if (!blank(request.registrationPin())) {
            String pin = request.registrationPin().trim();
            if (!pin.matches("\\d{6}")) {
                throw new IllegalArgumentException("Le PIN d'enregistrement doit contenir 6 chiffres.");
            }
            account.setRegistrationPin(pin);
        }

        // verifiedAt is refreshed on every upsert that leaves the account complete, not only the
        // first time.
        if (account.isComplete()) {
            account.setVerifiedAt(OffsetDateTime.now());
        }

        // Keeps the saved row visible to the deleteAt-is-null lookups used everywhere in this
        // service.
        account.setDeleteAt(null);

        log.info("[WA-WEBHOOK] upsert structureId={} enabled={} complete={} waba={} phone={} tokenSet={}",
                account.getStructureId(), account.isEnabled(), account.isComplete(),
                account.getAccountId(), account.getPhoneAccountId(), !blank(account.getAuthToken()));

        // Le webhook Meta est enregistré avant la sauvegarde du compte.
        WhatsAppWebhookRegistrationService.Result webhookResult =
                registerWebhookBeforeSave(account);
        // The save happens even when the webhook was skipped or failed, because
        // registerWebhookBeforeSave() never throws.
        account = accountRepository.save(account);

        log.info("[WA-WEBHOOK] upsert terminé structureId={} webhookRegistered={} webhookError={}",
                account.getStructureId(),
                webhookResult != null && webhookResult.registered(),
                webhookResult != null ? webhookResult.error() : null);

        // toResponse() leaves the webhook fields false and null. withWebhook() fills them with
        // this call's outcome.
        return toResponse(account)
                .withWebhook(
                        webhookResult != null && webhookResult.registered(),
                        webhookResult != null ? webhookResult.error() : null);
    }

    /**
     * The only transactional method in this service. It does not check the structure, and it
     * stores any non-blank PIN trimmed, without the six-digit check that upsert() applies.
     */
    @Transactional
    public StructureWhatsAppAccountDtos.AccountResponse markPhoneRegistered(String structureId, String registrationPin) {
        StructureWhatsAppAccount account = accountRepository.findByStructureIdAndDeleteAtIsNull(structureId)
                .orElseThrow(() -> new IllegalArgumentException("Compte WhatsApp non configuré pour cette structure."));
        if (!blank(registrationPin)) {
            account.setRegistrationPin(registrationPin.trim());
        }
        // Overwritten on every call, so the response shows the latest registration time.
        account.setRegisteredAt(OffsetDateTime.now());
        return toResponse(accountRepository.save(account));
    }

    /** Réenregistre le webhook Meta pour le numéro de la structure. */
    public StructureWhatsAppAccountDtos.AccountResponse registerWebhook(String structureId) {
        // Nothing is saved here, so only the webhook outcome in the response reflects this call.
        StructureWhatsAppAccount account = accountRepository.findByStructureIdAndDeleteAtIsNull(structureId)
                .orElseThrow(() -> new IllegalArgumentException("Compte WhatsApp non configuré pour cette structure."));

        WhatsAppWebhookRegistrationService.Result result = registerWebhookBeforeSave(account);
        return toResponse(account).withWebhook(
                result != null && result.registered(),
                result != null ? result.error() : null);
    }

    public Optional<StructureWhatsAppAccount> findByStructureId(String structureId) {
        // Unlike the other lookups, this one trims the id and answers a blank id without querying.
        if (blank(structureId)) {
            return Optional.empty();
        }
        return accountRepository.findByStructureIdAndDeleteAtIsNull(structureId.trim());
    }

    public StructureWhatsAppAccount requireEnabled(String structureId) {
        // Throws IllegalArgumentException when the account is missing or when isComplete() is
        // false, so callers can use the returned account without further checks.
        StructureWhatsAppAccount account = accountRepository.findByStructureIdAndDeleteAtIsNull(structureId)
                .orElseThrow(() -> new IllegalArgumentException("Compte WhatsApp non configuré pour cette structure."));
        if (!account.isComplete()) {
            throw new IllegalArgumentException("Compte WhatsApp incomplet (phone_account_id et token requis).");
        }
        return account;
    }

    public Optional<StructureWhatsAppAccount> findByPhoneAccountId(String phoneNumberId) {
        if (blank(phoneNumberId)) {
            return Optional.empty();
        }
        // An account that exists but is not inbound-ready gives the same empty result as no
        // account at all.
        return accountRepository.findByPhoneAccountIdAndDeleteAtIsNull(phoneNumberId.trim())
                .filter(StructureWhatsAppAccount::isInboundReady);
    }

    private WhatsAppWebhookRegistrationService.Result registerWebhookBeforeSave(
            StructureWhatsAppAccount account) {
        // When a precondition fails, the account is not sent to Meta and the method returns a
        // skipped result carrying the reason.
        String skipReason = webhookSkipReason(account);
        if (skipReason != null) {
            log.warn("[WA-WEBHOOK] SKIP avant save structureId={} — {}", account.getStructureId(), skipReason);
            return WhatsAppWebhookRegistrationService.Result.skipped(skipReason);
        }
        log.info("[WA-WEBHOOK] appel Graph Meta démarré structureId={} waba={}",
                account.getStructureId(), account.getAccountId());
        try {
            WhatsAppWebhookRegistrationService.Result result =
                    webhookRegistrationService.registerForAccount(account);
            if (result.registered()) {
                log.info("[WA-WEBHOOK] OK avant save structureId={}", account.getStructureId());
            } else if (result.error() != null) {
                log.warn("[WA-WEBHOOK] avant save structureId={} : {}",
                        account.getStructureId(), result.error());
            } else {
                log.warn("[WA-WEBHOOK] avant save structureId={} — résultat non enregistré (sans détail)",
                        account.getStructureId());
            }
            // A Meta error whose lowercased text contains "non publique" is downgraded to skipped.
            // For example, "URL non publique" ends up skipped rather than failed.
            if (result.error() != null
                    && result.error().toLowerCase().contains("non publique")) {
                return WhatsAppWebhookRegistrationService.Result.skipped(result.error());
            }
            return result;
        } catch (Exception ex) {
            // Any exception is logged and converted into a failed result, so upsert() still saves
            // and registerWebhook() still responds.
            log.error("[WA-WEBHOOK] avant save structureId={}", account.getStructureId(), ex);
            // The generic message covers exceptions that have no message text.
            return WhatsAppWebhookRegistrationService.Result.fail(
                    ex.getMessage() != null ? ex.getMessage() : "Erreur webhook Meta.");
        }
    }

    /** Retourne la raison si l'enregistrement callback Meta doit être ignoré, null sinon. */
    private static String webhookSkipReason(StructureWhatsAppAccount account) {
        // The checks run in order and only the first failing reason is returned. A disabled
        // account without a token therefore reports only that it is disabled.
        if (!account.isEnabled()) {
            return "compte désactivé (activez « Compte activé » puis Enregistrer)";
        }
        if (blank(account.getPhoneAccountId())) {
            return "phone_account_id manquant";
        }
        if (blank(account.getAuthToken())) {
            return "token Meta manquant (renseignez le token ou reconnectez Facebook)";
        }
        if (blank(account.getAccountId())) {
            return "WABA (Business Account ID) manquant";
        }
        // Catches whatever else isComplete() requires beyond the fields checked above.
        if (!account.isComplete()) {
            return "compte incomplet (enabled + phone + token requis)";
        }
        return null;
    }

    /**
     * The token is exposed only as a "set or not" flag. The last two values are the default
     * webhook fields that withWebhook() overrides.
     */
    private StructureWhatsAppAccountDtos.AccountResponse toResponse(StructureWhatsAppAccount account) {
        return new StructureWhatsAppAccountDtos.AccountResponse(
                account.getStructureId(),
                account.getPhoneAccountId(),
                account.getAccountId(),
                account.getDisplayPhone(),
                account.isEnabled(),
                account.isComplete(),
                !blank(account.getAuthToken()),
                account.getVerifiedAt() != null ? account.getVerifiedAt().format(ISO) : null,
                account.getRegistrationPin(),
                account.getRegisteredAt() != null,
                account.getRegisteredAt() != null ? account.getRegisteredAt().format(ISO) : null,
                false,
                null);
    }

    private void requireStructure(String structureId) {
        // A soft-deleted structure is reported with the same not-found exception as a missing one.
        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable."));
        if (structure.getDeleteAt() != null) {
            throw new EntityNotFoundException("Structure introuvable.");
        }
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
