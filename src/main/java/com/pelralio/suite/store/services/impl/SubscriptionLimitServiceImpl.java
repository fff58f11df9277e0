/*
 * Decides whether an account on the FREE subscription mode may add a user, add an invoice of a
 * given amount, create a sales report or run an inventory, by comparing counters read from the
 * Abonnement against free-mode maxima carried on the same Abonnement. Every check returns ok for a
 * null Abonnement or for any mode other than FREE, so only free accounts are limited. A denial
 * carries one of the code constants and a French message, and most also carry the current and
 * maximum values. Counters are only read here, never updated. getAbonnementForStructure lets a
 * caller fetch the Abonnement for a structure id through AbonnementService before running a check.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.SubscriptionLimitCheckResult;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.SubscriptionLimitService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionLimitServiceImpl implements SubscriptionLimitService {

    /**
     * Each limit has its own code in the denial, kept separate from the user-facing message.
     */
    private static final String CODE_MAX_USERS = "FREE_LIMIT_MAX_USERS";
    private static final String CODE_MAX_FACTURE = "FREE_LIMIT_MAX_FACTURE";
    private static final String CODE_MAX_FACTURE_AMOUNT = "FREE_LIMIT_MAX_FACTURE_AMOUNT_PER_MONTH";
    private static final String CODE_MAX_RAPPORT = "FREE_LIMIT_MAX_RAPPORT_PER_MONTH";
    private static final String CODE_MAX_INVENTAIRE = "FREE_LIMIT_MAX_INVENTAIRE_PER_MONTH";

    @Autowired
    private AbonnementService abonnementService;

    @Override
    public boolean isFreeSubscription(Abonnement abonnement) {
        // A null Abonnement counts as not free; the enum constant is compared by identity.
        return abonnement != null && abonnement.getSubscriptionMode() == SubscriptionMode.FREE;
    }

    @Override
    public SubscriptionLimitCheckResult canAddUser(Abonnement abonnement) {
        // Without an Abonnement no limit is applied and the action is allowed.
        if (abonnement == null) {
            return SubscriptionLimitCheckResult.ok();
        }
        if (!isFreeSubscription(abonnement)) {
            return SubscriptionLimitCheckResult.ok();
        }
        int current = abonnement.getNbrUser();
        int max = abonnement.getFreeModeMaxUser();
        // The check runs before the user is added, so reaching the maximum denies: with nbrUser 3
        // and max 3 a fourth user is refused, while 2 of 3 passes; a max of 0 refuses every add.
        if (current >= max) {
            return SubscriptionLimitCheckResult.denied(
                    CODE_MAX_USERS,
                    String.format(
                            "Limite d'utilisateurs atteinte (%d/%d). Passez à un abonnement payant pour ajouter des collaborateurs.",
                            current, max),
                    current,
                    max
            );
        }
        return SubscriptionLimitCheckResult.ok();
    }

    @Override
    public SubscriptionLimitCheckResult canAddFacture(Abonnement abonnement, double amountMontant) {
        if (abonnement == null) {
            return SubscriptionLimitCheckResult.ok();
        }
        if (!isFreeSubscription(abonnement)) {
            return SubscriptionLimitCheckResult.ok();
        }

        // The invoice count is checked first; once it is reached, the amount limit is not
        // evaluated.
        int currentFacture = abonnement.getNbrFacture();
        int maxFacture = abonnement.getFreeModeMaxFacture();
        if (currentFacture >= maxFacture) {
            return SubscriptionLimitCheckResult.denied(
                    CODE_MAX_FACTURE,
                    String.format(
                            "Limite de factures atteinte (%d/%d). Passez à un abonnement payant pour continuer.",
                            currentFacture, maxFacture),
                    currentFacture,
                    maxFacture
            );
        }

        double currentAmount = abonnement.getFactureAmountThisMonth();
        // The currency only labels the message and falls back to "EUR" when null or blank; no
        // conversion is applied to the amounts.
        String currency = abonnement.getCurrency() != null && !abonnement.getCurrency().isBlank()
                ? abonnement.getCurrency() : "EUR";
        double maxAmountLocal = abonnement.getFreeModeMaxFactureAmountPeerMonth();
        // The amount test uses the total after the new invoice and a strict >, so landing exactly
        // on the cap passes: 80 + 20 against a max of 100 gives 100 and is allowed, while 80 +
        // 20.01 is denied.
        double afterAmount = currentAmount + amountMontant;
        if (afterAmount > maxAmountLocal) {
            // Unlike the other denials made through denied(...), this builder sets only allowed,
            // code and message, so no current or max value is attached here.
            return SubscriptionLimitCheckResult.builder()
                    .allowed(false)
                    .code(CODE_MAX_FACTURE_AMOUNT)
                    .message(String.format(
                            "Limite du montant des factures ce mois atteinte (%.2f + %.2f > %.2f %s). Passez à un abonnement payant.",
                            currentAmount, amountMontant, maxAmountLocal, currency))
                    .build();
        }

        return SubscriptionLimitCheckResult.ok();
    }

    @Override
    public SubscriptionLimitCheckResult canCreateRapportVente(Abonnement abonnement) {
        if (abonnement == null) {
            return SubscriptionLimitCheckResult.ok();
        }
        if (!isFreeSubscription(abonnement)) {
            return SubscriptionLimitCheckResult.ok();
        }
        int current = abonnement.getNbrRapportThisMonth();
        int max = abonnement.getFreeModeMaxRapportPeerMonth();
        // Same rule as the user limit: with 5 reports this month and a max of 5, the sixth is
        // refused.
        if (current >= max) {
            return SubscriptionLimitCheckResult.denied(
                    CODE_MAX_RAPPORT,
                    String.format(
                            "Limite de rapports de vente ce mois atteinte (%d/%d). Passez à un abonnement payant.",
                            current, max),
                    current,
                    max
            );
        }
        return SubscriptionLimitCheckResult.ok();
    }

    @Override
    public SubscriptionLimitCheckResult canRunInventaire(Abonnement abonnement) {
        if (abonnement == null) {
            return SubscriptionLimitCheckResult.ok();
        }
        if (!isFreeSubscription(abonnement)) {
            return SubscriptionLimitCheckResult.ok();
        }
        int current = abonnement.getNbrInventaireThisMonth();
        int max = abonnement.getFreeModeMaxInventairePeerMonth();
        // Reaching the monthly maximum denies the next inventory, as for reports.
        if (current >= max) {
            return SubscriptionLimitCheckResult.denied(
                    CODE_MAX_INVENTAIRE,
                    String.format(
                            "Limite d'inventaires ce mois atteinte (%d/%d). Passez à un abonnement payant.",
                            current, max),
                    current,
                    max
            );
        }
        return SubscriptionLimitCheckResult.ok();
    }

    @Override
    public Optional<Abonnement> getAbonnementForStructure(String structureId) {
        // The Optional is passed through unchanged from AbonnementService; an empty result means
        // no Abonnement for that structure.
        return abonnementService.getAbonnementByStructureId(structureId);
    }
}
