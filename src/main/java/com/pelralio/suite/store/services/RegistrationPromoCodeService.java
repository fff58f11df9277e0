package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.services.impl.RegistrationPromoCodeServiceImpl;

import java.util.List;
import java.util.Optional;

/**
 * Validation results use the nested type of the implementation class, so callers depend on that
 * class as well as on this interface.
 */
public interface RegistrationPromoCodeService {
    /**
     * Récupère les promo codes associés à un abonnement via la table de liaison
     */
    List<RegistrationPromocodeAbonnement> findByAbonnement(String abonnementCode);

    /**
     * Récupère un promo code par son ID
     */
    Optional<RegistrationPromoCode> findById(String promoCodeId);

    /**
     * Récupère tous les promo codes associés à un abonnement avec leurs codes via la
     * table de liaison
     */
    List<String> findAllPromoCodesWithAbonnements(String abonnementCode);

    /**
     * Valide un code promo et vérifie s'il est encore valide
     * 
     * @return PromoCodeValidationResult contenant le statut et le code promo si
     *         valide
     */
    RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validatePromoCode(String code);

    /**
     * Valide un code promo et vérifie s'il est encore valide en tenant compte du
     * nombre de mois
     * 
     * @param code        Le code promo à valider
     * @param nombreMois  Le nombre de mois du ratio (null si non fourni)
     * @return PromoCodeValidationResult contenant le résultat de la validation
     */
    RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validatePromoCode(String code, Integer nombreMois);

    /**
     * Applique la restourne sur le montant du ratio
     * 
     * @param montant           Le montant du ratio avant remise
     * @param registrationPromoCode Le code promo à appliquer
     * @return Le montant après application de la remise
     */
    double applyDiscount(double montant, RegistrationPromoCode registrationPromoCode);

    /**
     * Calcule le montant de la remise/restourne sur le montant du ratio
     * 
     * @param montant           Le montant du ratio avant remise
     * @param registrationPromoCode Le code promo à appliquer
     * @return Le montant de la remise
     */
    double calculateDiscountAmount(double montant, RegistrationPromoCode registrationPromoCode);

    /**
     * Calcule la restourne brute sur le montant du ratio.
     */
    double calculateRestourne(double montant, RegistrationPromoCode registrationPromoCode);

    /**
     * Enregistre l'utilisation d'un code promo et met à jour les statistiques.
     * 
     * @param registrationPromoCode Le code promo utilisé
     * @param email                 L'email du client
     * @param discount              Le montant de la remise appliquée (nullable)
     * @param montant               Le montant depense
     */
    void savePromoCodeUsageAndUpdateStats(RegistrationPromoCode registrationPromoCode, String email, Double discount,
            double montant);
}
