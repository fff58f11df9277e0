package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.SubscriptionLimitCheckResult;
import com.pelralio.suite.store.models.Abonnement;

import java.util.Optional;

public interface SubscriptionLimitService {

    /** Indique si l'abonnement est gratuit (soumis aux limites). */
    boolean isFreeSubscription(Abonnement abonnement);

    /** Vérifie si l'ajout d'un utilisateur de plus reste conforme à la limite. */
    SubscriptionLimitCheckResult canAddUser(Abonnement abonnement);

    /** Vérifie si l'ajout de {@code nombreFactures} factures reste conforme à la limite. */
    SubscriptionLimitCheckResult canAddFacture(Abonnement abonnement, double nombreFactures);

    /** Vérifie si la création d'un rapport de vente reste conforme à la limite. */
    SubscriptionLimitCheckResult canCreateRapportVente(Abonnement abonnement);

    /** Vérifie si l'inventaire est autorisé. */
    SubscriptionLimitCheckResult canRunInventaire(Abonnement abonnement);

    /** Résout l'abonnement associé à une structure (facilité). */
    Optional<Abonnement> getAbonnementForStructure(String structureId);
}
