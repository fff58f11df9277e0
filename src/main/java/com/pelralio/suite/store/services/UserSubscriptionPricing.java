package com.pelralio.suite.store.services;

/**
 * Grille tarifaire degressive des abonnements utilisateurs.
 *
 * Principe : le premier utilisateur est facture au prix plein
 * ({@code userCostBase}). Chaque utilisateur suivant coute moins
 * cher, sans descendre sous un plancher ({@code userCostMin}).
 *
 * Exemple (base = 10 000, min = 4 000, decrement = 10%) :
 *   utilisateur #1 = 10 000, #2 = 9 000, #3 = 8 100, #4 = 7 290, #5 = 6 561, ... plancher a 4 000,
 * soit un total de 40 951/mois pour 5 utilisateurs et 163 804 pour 4 mois.
 *
 * Un decrement non positif est remplace par {@link #DEFAULT_DECREMENT_PERCENT}.
 */
public final class UserSubscriptionPricing {

    /** Decrement par defaut (en %) applique si le decrement fourni n'est pas positif. */
    public static final double DEFAULT_DECREMENT_PERCENT = 10.0;

    /** Effectif par defaut lorsque l'effectif saisi est invalide. */
    public static final int DEFAULT_USERS = 3;

    /** Borne basse de l'effectif par abonnement (un utilisateur minimum). */
    public static final int MIN_USERS = 1;

    private UserSubscriptionPricing() {
    }

    /** Facteur multiplicatif applique a chaque utilisateur supplementaire (ex: 0.90 pour 10%). */
    public static double decrementFactor(double decrementPercent) {
        // Zero or negative percentages fall back to 10%. Above 100% the factor turns negative and
        // the floor takes over from user 2 on.
        double pct = decrementPercent > 0 ? decrementPercent : DEFAULT_DECREMENT_PERCENT;
        return 1.0 - (pct / 100.0);
    }

    /** Cout de l'utilisateur d'indice {@code zeroBasedIndex} pour un mois donne. */
    public static double costForUserIndex(int zeroBasedIndex, double userCostBase, double userCostMin,
                                          double decrementPercent) {
        // A negative index costs nothing.
        if (zeroBasedIndex < 0) {
            return 0.0;
        }
        double factor = decrementFactor(decrementPercent);
        // Le cout ne descend jamais sous userCostMin.
        return Math.max(userCostMin, userCostBase * Math.pow(factor, zeroBasedIndex));
    }

    /** Total mensuel pour {@code numberOfUsers} utilisateurs payants. */
    public static double monthlyCost(int numberOfUsers, double userCostBase, double userCostMin,
                                     double decrementPercent) {
        if (numberOfUsers <= 0) {
            return 0.0;
        }
        double total = 0.0;
        // Index i is user i+1, so the first user pays the full base price.
        for (int i = 0; i < numberOfUsers; i++) {
            total += costForUserIndex(i, userCostBase, userCostMin, decrementPercent);
        }
        return total;
    }

    /** Montant total de l'abonnement. */
    public static double totalCost(int numberOfUsers, int months, double userCostBase, double userCostMin,
                                   double decrementPercent) {
        if (months <= 0 || numberOfUsers <= 0) {
            return 0.0;
        }
        // Every month costs the same, so the monthly total is multiplied by the number of months:
        // 40 951 × 4 = 163 804.
        return monthlyCost(numberOfUsers, userCostBase, userCostMin, decrementPercent) * months;
    }

    /** Normalise un effectif saisi : un minimum d'{@link #MIN_USERS} utilisateur est exige. */
    public static int sanitize(Integer numberOfUsers, int defaultUsers) {
        // An invalid default below 1 is itself replaced by 3; null or values below 1 give the
        // fallback.
        int fallback = defaultUsers >= MIN_USERS ? defaultUsers : DEFAULT_USERS;
        return numberOfUsers != null && numberOfUsers >= MIN_USERS ? numberOfUsers : fallback;
    }

    /** Normalise avec l'effectif par defaut {@link #DEFAULT_USERS}. */
    public static int sanitize(Integer numberOfUsers) {
        return sanitize(numberOfUsers, DEFAULT_USERS);
    }
}
