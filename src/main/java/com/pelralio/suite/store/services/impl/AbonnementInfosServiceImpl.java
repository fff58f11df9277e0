/*
 * Manages a single settings row of subscription pricing and free-mode limits, always addressed by
 * the fixed id 0. Reads and the existence check are read-only transactions. The update copies
 * incoming values onto the entity loaded in the same transaction, so JPA dirty checking writes the
 * changes at commit. The row must already exist, because the update never creates it.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.repositories.AbonnementInfosRepository;
import com.pelralio.suite.store.services.AbonnementInfosService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AbonnementInfosServiceImpl implements AbonnementInfosService {

	/**
	 * Every read, update and existence check targets this one primary key; no other row is ever
	 * touched.
	 */
	private static final int ABONNEMENT_INFOS_ID = 0;

	private final AbonnementInfosRepository abonnementInfosRepository;

	@Autowired
	public AbonnementInfosServiceImpl(AbonnementInfosRepository abonnementInfosRepository) {
		this.abonnementInfosRepository = abonnementInfosRepository;
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<AbonnementInfos> getAbonnementInfos() {
		return abonnementInfosRepository.findById(ABONNEMENT_INFOS_ID);
	}

	@Override
	@Transactional
	public AbonnementInfos updateAbonnementInfos(AbonnementInfos incoming) {
		// A missing row is reported as IllegalStateException rather than created, so the update
		// needs the row seeded beforehand.
		AbonnementInfos existing = abonnementInfosRepository.findById(ABONNEMENT_INFOS_ID)
			.orElseThrow(() -> new IllegalStateException("Les informations d'abonnement n'existent pas. Veuillez exécuter la migration de base de données."));

		// Update the editable fields from the incoming values
		existing.setBaseCost(incoming.getBaseCost());
		// These fields are copied unconditionally, so a null or zero in the incoming object
		// overwrites the stored value.
		existing.setTreeMonthReduction(incoming.getTreeMonthReduction());
		existing.setSixMonthReduction(incoming.getSixMonthReduction());
		existing.setNineMonthReduction(incoming.getNineMonthReduction());
		existing.setOneYearReduction(incoming.getOneYearReduction());
		existing.setTryDaysDuration(incoming.getTryDaysDuration());

		existing.setFormationCostPeerDays(incoming.getFormationCostPeerDays());
		existing.setFormationMinDays(incoming.getFormationMinDays());
		existing.setSuiteCarePlusPeerMonthCost(incoming.getSuiteCarePlusPeerMonthCost());
		existing.setUserCostBase(incoming.getUserCostBase());
		existing.setUserCostMin(incoming.getUserCostMin());
		existing.setUserCostDecrementPercent(incoming.getUserCostDecrementPercent());
		existing.setDefaultNumberOfUsers(incoming.getDefaultNumberOfUsers());
		existing.setAvailableCountryCodeForFormation(incoming.getAvailableCountryCodeForFormation());

		existing.setFreeModeMaxUser(incoming.getFreeModeMaxUser());
		existing.setFreeModeMaxFacture(incoming.getFreeModeMaxFacture());
		existing.setFreeModeMaxFactureAmountPeerMonth(incoming.getFreeModeMaxFactureAmountPeerMonth());
		existing.setFreeModeMaxInventairePeerMonth(incoming.getFreeModeMaxInventairePeerMonth());
		existing.setFreeModeMaxRapportPeerMonth(incoming.getFreeModeMaxRapportPeerMonth());

		// Only update currency/version if provided
		if (incoming.getCurrencyCode() != null) {
			// A null here keeps the stored currency and data version, unlike every field above.
			existing.setCurrencyCode(incoming.getCurrencyCode());
		}
		if (incoming.getSuiteDataVersion() != null) {
			existing.setSuiteDataVersion(incoming.getSuiteDataVersion());
		}

		// No explicit save: the entity is managed within the transaction
		return existing;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean exists() {
		// Checks the same fixed id 0 used by the read and update methods.
		return abonnementInfosRepository.existsById(ABONNEMENT_INFOS_ID);
	}
}
