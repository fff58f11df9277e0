/*
 * Spring Data JPA repository for CrmWhatsAppDelivery rows with String ids, adding derived queries
 * by campaign, run, provider message id or run-and-client pair.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmWhatsAppDelivery;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CrmWhatsAppDeliveryRepository extends JpaRepository<CrmWhatsAppDelivery, String> {

    List<CrmWhatsAppDelivery> findByCampaignIdOrderByCreateAtAsc(String campaignId);

    List<CrmWhatsAppDelivery> findAllByProviderMessageId(String providerMessageId);

    /**
     * Deliveries of a run, oldest-first.
     */
    List<CrmWhatsAppDelivery> findByRunIdOrderByCreateAtAsc(String runId);

    /**
     * Optional result expects at most one row per run and client; a second match makes Spring Data
     * throw instead of picking one.
     */
    Optional<CrmWhatsAppDelivery> findByRunIdAndClientId(String runId, String clientId);
}
