/*
 * Spring Data JPA repository for AdminClientMessageDelivery, keyed by String, listing a campaign's
 * deliveries either paged newest first or as a full list oldest first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AdminClientMessageDelivery;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdminClientMessageDeliveryRepository extends JpaRepository<AdminClientMessageDelivery, String> {
    Page<AdminClientMessageDelivery> findByCampaignIdOrderByCreateAtDesc(String campaignId, Pageable pageable);
    List<AdminClientMessageDelivery> findByCampaignIdOrderByCreateAtAsc(String campaignId);
}
