/*
 * Supplies partner lists for the admin screens and attaches a local partner to a subscription or
 * detaches it. assignLocalPartner runs in one transaction. It throws EntityNotFoundException when
 * the subscription is missing or deleted. It throws IllegalArgumentException when the partner is
 * missing, deleted or not ACTIVE; in that case the subscription is not saved.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminAbonnementPartnerService {

	private final AbonnementRepository abonnementRepository;

	private final LocalPartnerRepository localPartnerRepository;

	public AdminAbonnementPartnerService(AbonnementRepository abonnementRepository,
										  LocalPartnerRepository localPartnerRepository) {
		this.abonnementRepository = abonnementRepository;
		this.localPartnerRepository = localPartnerRepository;
	}

	public List<LocalPartner> listAssignablePartners() {
		return localPartnerRepository.findActivePartners(null, null, null);
	}

	public List<LocalPartner> listPartnerFilterOptions() {
		return localPartnerRepository.findDistinctWithAbonnementsForFilter();
	}

	@Transactional
	public void assignLocalPartner(String abonnementId, String localPartnerId) {
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.filter(a -> a.getDeleteAt() == null)
				.orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
		// A null or blank partner id clears the link instead of failing.
		if (localPartnerId == null || localPartnerId.isBlank()) {
			abonnement.setLocalPartnerId(null);
			abonnementRepository.save(abonnement);
			return;
		}
		// The id is trimmed before lookup, and the stored value is the found partner's own id.
		LocalPartner partner = localPartnerRepository.findByIdAndDeleteAtIsNull(localPartnerId.trim())
				.filter(p -> p.getStatut() == LocalPartnerStatus.ACTIVE)
				.orElseThrow(() -> new IllegalArgumentException("Partenaire introuvable ou non actif."));
		abonnement.setLocalPartnerId(partner.getId());
		abonnementRepository.save(abonnement);
	}
}
