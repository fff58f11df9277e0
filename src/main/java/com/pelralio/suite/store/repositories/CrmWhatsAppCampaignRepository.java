/*
 * Spring Data JPA repository giving plain CRUD and paging access to CrmWhatsAppCampaign rows keyed
 * by String id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmWhatsAppCampaign;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CrmWhatsAppCampaignRepository extends JpaRepository<CrmWhatsAppCampaign, String> {
}
