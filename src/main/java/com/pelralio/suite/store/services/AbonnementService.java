/*
 * Declares the subscription (Abonnement) operations: create, update, delete, lookups by id,
 * licence key, API object id, structure or user, filtered listings, stats updates and admin-side
 * renewal or month subtraction. Lookups that may find nothing return Optional, while most mutators
 * return the resulting Abonnement. Structures are attached or detached, and plugins attached, by
 * passing the subscription id together with the other id.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionParams;
import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionResult;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AbonnementService {

    Abonnement createAbonnement(Abonnement abonnement);
    
    Abonnement updateAbonnement(Abonnement abonnement);
    
    void deleteAbonnement(String abonnementId);
    
    Optional<Abonnement> getAbonnementById(String id);
    
    Optional<Abonnement> getAbonnementByLicenceKey(String licenceKey);
    
    Optional<Abonnement> getAbonnementByApiObjetId(String apiObjetId);
    
    List<Abonnement> getAllAbonnements();

    List<Abonnement> getAbonnementsBySubscriptionMode(SubscriptionMode subscriptionMode);

    /**
     * Paged overload of the list variant above; paging and sorting come from the Pageable.
     */
    Page<Abonnement> getAbonnementsBySubscriptionMode(
            SubscriptionMode subscriptionMode,
            Pageable pageable);

    List<Abonnement> getActiveAbonnements();

    /**
     * Returns trials expiring between the two given instants.
     */
    List<Abonnement> getExpiringTrials(OffsetDateTime from, OffsetDateTime to);
    
    Abonnement addStructureToAbonnement(String abonnementId, String structureId);
    
    Abonnement removeStructureFromAbonnement(String abonnementId, String structureId);
    
    Abonnement addPluginToAbonnement(String abonnementId, String pluginId);
    
    boolean existsByLicenceKey(String licenceKey);
    
    boolean existsByApiObjetId(String apiObjetId);
    
    Abonnement mergeAbonnement(Abonnement abonnement);
    
    Optional<Abonnement> getCurrentAbonnement(String userId);
    
    Optional<Abonnement> getAbonnementByStructureId(String structureId);

    Abonnement updateAbonnementStats(Abonnement abonnement);

    Abonnement activerLaDecouverte(String abonnementId);

    /**
     * Takes a plain month count and returns the Abonnement, whereas the two admin methods below
     * return an AdminRenewSubscriptionResult instead.
     */
    Abonnement renewSubscriptionLicenceForAdmin(String abonnementId, int months);

    AdminRenewSubscriptionResult renewSubscriptionForAdmin(
            String abonnementId,
            AdminRenewSubscriptionParams params);

    AdminRenewSubscriptionResult subtractSubscriptionMonthsForAdmin(
            String abonnementId,
            int months);
}
