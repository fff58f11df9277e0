package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.repositories.AbonnementPromoCodeRepository;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RegistrationPromoCodeServiceImpl implements RegistrationPromoCodeService {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationPromoCodeServiceImpl.class);

    private final RegistrationPromoCodeRepository promoCodeRepository;
    private final AbonnementPromoCodeRepository promoCodeAbonnementRepository;

    @Override
    public List<RegistrationPromocodeAbonnement> findByAbonnement(String abonnementId) {
        return promoCodeAbonnementRepository.findByIdAbonnement(abonnementId);
    }

    @Override
    public Optional<RegistrationPromoCode> findById(String idPromoCode) {
        return promoCodeRepository.findById(idPromoCode);
    }

    @Override
    public List<String> findAllPromoCodesWithAbonnements(String abonnementId) {
        return promoCodeAbonnementRepository.findAllPromoCodesWithAbonnements(abonnementId);
    }

    /**
     * Valide un code promo complet (existence, expiration, etc.)
     * et retourne le code promo si valide
     */
    @Override
    @Transactional(readOnly = true)
    public PromoCodeValidationResult validatePromoCode(String codePromo) {
        // A null duration skips the month condition only when the code does not enable it. See the
        // month check below.
        return validatePromoCode(codePromo, null);
    }

    /**
     * Valide un code promo complet (existence, expiration, durée minimale d'abonnement, etc.)
     * et retourne le code promo si valide
     * @param codePromo     Code promo à valider
     * @param durationMonths Durée d'abonnement en mois (null pour ignorer la validation de durée)
     */
    @Override
    @Transactional(readOnly = true)
    public PromoCodeValidationResult validatePromoCode(String codePromo, Integer durationMonths) {
        // 1️⃣ Vérifier si le code promo est vide
        if (codePromo == null || codePromo.trim().isEmpty()) {
            return PromoCodeValidationResult.invalid("Aucun code promo fourni");
        }

        // 2️⃣ Rechercher le code promo actif
        var promoCodeOpt = promoCodeRepository.findByCodePromoIgnoreCaseAndDeleteAtIsNull(codePromo.trim());

        // Soft-deleted codes (deleteAt set) count as not found. The lookup uses the trimmed value
        // and ignores case.
        if (promoCodeOpt.isEmpty()) {
            logger.warn("Code promo '{}' non trouvé ou désactivé", codePromo);
            return PromoCodeValidationResult.invalid("Code promo invalide ou inexistant");
        }

        var promoCode = promoCodeOpt.get();

        // 3️⃣ Vérifier si le code est expiré
        if (promoCode.getExpireAt() != null) {
            var now = OffsetDateTime.now();
            // A code is still valid at the exact instant of expireAt, because isAfter is strict. A
            // null expireAt means the code never expires.
            if (now.isAfter(promoCode.getExpireAt())) {
                logger.warn("Code promo '{}' expiré le {}", codePromo, promoCode.getExpireAt());
                return PromoCodeValidationResult.invalid("Code promo expiré");
            }
        }

        // 4️⃣ Vérifier si la remise existe et est valide
        if (promoCode.getRemise() == null || promoCode.getRemise() <= 0) {
            return PromoCodeValidationResult.invalid("Code promo sans remise configurée");
        }

        // 5️⃣ Vérifier si la remise en pourcentage est cohérente (ex: 0 < remise <= 100)
        if (Boolean.TRUE.equals(promoCode.getRemisePercentMode()) && promoCode.getRemise() > 100) {
            return PromoCodeValidationResult.invalid("Remise pourcentage invalide (> 100%)");
        }

        // 6️⃣ Vérifier la condition de durée minimale d'abonnement si activée
        if (Boolean.TRUE.equals(promoCode.getMonthConditionEnable())) {
            // When the month condition is enabled but no duration is set, at least 1 month is
            // required. A null durationMonths is rejected outright in that case, even though the
            // no-duration overload passes null. Example: if requiredMonths is 6 and durationMonths
            // is 3, the code is refused.
            int requiredMonths = promoCode.getMonthConditionDuration() != null 
                ? promoCode.getMonthConditionDuration() 
                : 1; // Valeur par défaut

            if (durationMonths == null || durationMonths < requiredMonths) {
                return PromoCodeValidationResult.invalid(
                    "Ce code exige un abonnement d'au moins " + requiredMonths + " mois"
                );
            }
        }

        // ✅ Code promo valide
        logger.info("Le code promo '{}' est valide ", codePromo);
        return PromoCodeValidationResult.valid(promoCode);
    }

    /**
     * Applique une remise sur un montant donné selon le code promo.
     * Supporte la remise fixe ou en pourcentage.
     */
    @Override
    public double applyDiscount(double originalAmount, RegistrationPromoCode promoCode) {
        if (promoCode == null || promoCode.getRemise() == null) {
            return originalAmount;
        }

        double discountedAmount;

        // A null percent flag is treated as a fixed discount. Here a null remise returns the
        // amount unchanged, while a zero or negative remise is still applied.
        if (promoCode.getRemisePercentMode() != null && promoCode.getRemisePercentMode()) {
            // Remise en pourcentage
            discountedAmount = originalAmount * (1 - promoCode.getRemise() / 100.0);
            logger.info("Réduction {}% : {} -> {}", promoCode.getRemise(), originalAmount, discountedAmount);
        } else {
            // Remise fixe
            discountedAmount = Math.max(0, originalAmount - promoCode.getRemise());
            logger.info("Réduction fixe {} : {} -> {}", promoCode.getRemise(), originalAmount, discountedAmount);
        }

        return discountedAmount;
    }

    /**
     * Calcule le montant de la remise effective selon le code promo.
     */
    @Override
    public double calculateDiscountAmount(double originalAmount, RegistrationPromoCode promoCode) {
        if (promoCode == null || promoCode.getRemise() == null) {
            return 0.0;
        }

        if (promoCode.getRemisePercentMode() != null && promoCode.getRemisePercentMode()) {
            return originalAmount * (promoCode.getRemise() / 100.0);
        } else {
            // A fixed discount is capped at the original amount, so a 50 discount on 30 gives 30.
            // This matches applyDiscount, which floors the price at 0.
            return Math.min(originalAmount, promoCode.getRemise()); // fixe
        }
    }

    /**
     * Calcule le montant de la restourne selon le code promo (amount_paid).
     */
    @Override
    public double calculateRestourne(double amountPaid, RegistrationPromoCode promoCode) {
        // A zero or negative restourne yields no commission, whichever mode is set.
        if (promoCode == null || promoCode.getRestourne() == null || promoCode.getRestourne() <= 0) {
            return 0.0;
        }

        if (Boolean.TRUE.equals(promoCode.getRestournePercentMode())) {
            // Commission en pourcentage
            double restourneAmount = amountPaid * (promoCode.getRestourne() / 100.0);
            logger.info("Restourne {}% : {} -> {}", promoCode.getRestourne(), amountPaid, restourneAmount);
            return restourneAmount;
        } else {
            // Commission fixe
            logger.info("Restourne fixe : {}", promoCode.getRestourne());
            // A fixed rebate does not depend on amountPaid, so it is returned even when the amount
            // paid is 0 or smaller than the rebate.
            return promoCode.getRestourne();
        }
    }

    /**
     * Enregistre l'association code promo <-> abonnement
     * et met à jour montantTotal et montantAcquit atomiquement
     */
    @Override
    @Transactional
    public void savePromoCodeUsageAndUpdateStats(
            RegistrationPromoCode promoCode,
            String abonnementId,
            Double amountPaid,
            double restourneAmount) {

        // With a null code nothing is written, not even the association row.
        if (promoCode == null) {
            logger.warn("Impossible d'enregistrer l'usage : code promo null");
            return;
        }

        // 1. Enregistrer l'association code promo <-> abonnement
        RegistrationPromocodeAbonnement registration = new RegistrationPromocodeAbonnement();
        // The link row is saved before the stats are read and written again. Both writes share the
        // one @Transactional boundary, so an exception in either undoes both.
        registration.setIdPromoCode(promoCode.getId());
        registration.setIdAbonnement(abonnementId);
        promoCodeAbonnementRepository.save(registration);

        // ✅ 2. Récupérer la version FRAÎCHE du code promo depuis la BDD
        RegistrationPromoCode promoCodeToUpdate = promoCodeRepository.findById(promoCode.getId())
                .orElse(promoCode); // Fallback au promoCode original si pas trouvé

        // Null totals count as 0.0, so the first recorded usage starts the running sums from zero
        // instead of failing.
        double currentMontantTotal = promoCodeToUpdate.getMontantTotal() != null
                ? promoCodeToUpdate.getMontantTotal() : 0.0;

        double currentMontantAcquit = promoCodeToUpdate.getMontantAcquit() != null
                ? promoCodeToUpdate.getMontantAcquit() : 0.0;

        // 3️⃣ + 4️⃣ Mettre à jour les stats en base par incrément (montant = montant + delta), pour
        // qu'un usage enregistré en même temps dans une autre transaction ne soit pas écrasé.
        // The stored amountPaid is the value passed in by the caller; it is never recomputed here
        // from the discount or the rebate rules. If the caller passes a null amountPaid,
        // auto-unboxing throws a NullPointerException at this point. The association saved above
        // is then rolled back with the rest of the transaction.
        promoCodeRepository.addUsageStats(promoCodeToUpdate.getId(), amountPaid, restourneAmount, OffsetDateTime.now());

        logger.info("Stats du code promo '{}' mises à jour :\n- montantTotal  : {} -> {}\n- montantAcquit : {} -> {}\n- Promoteur     : {} ({})\n",
                promoCodeToUpdate.getCodePromo(),
                currentMontantTotal,
                currentMontantTotal + amountPaid,
                currentMontantAcquit,
                currentMontantAcquit + restourneAmount,
                promoCodeToUpdate.getNomDuPromoteur(),
                promoCodeToUpdate.getNumeroDuPromoteur()
        );
    }

    /**
     * Classe de résultat pour la validation du code promo
     */
    public static class PromoCodeValidationResult {
        private final boolean valid;
        private final String message;
        private final RegistrationPromoCode promoCode;

        /**
         * An invalid result always carries a null promoCode; a valid one carries the entity that
         * was found.
         */
        public PromoCodeValidationResult(boolean valid, String message, RegistrationPromoCode promoCode) {
            this.valid = valid;
            this.message = message;
            this.promoCode = promoCode;
        }

        public static PromoCodeValidationResult valid(RegistrationPromoCode promoCode) {
            return new PromoCodeValidationResult(true, "Code promo valide", promoCode);
        }

        public static PromoCodeValidationResult invalid(String message) {
            return new PromoCodeValidationResult(false, message, null);
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }

        public RegistrationPromoCode getPromoCode() {
            return promoCode;
        }
    }
}
