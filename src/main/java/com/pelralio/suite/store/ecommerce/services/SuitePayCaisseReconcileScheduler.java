/*
 * Periodically fetches recent SuitePay transactions for the structure this instance is bound to,
 * read from the sync context row with id "CURRENT". A run is skipped when that row or its
 * structure id is missing, or when the structure lacks either SuitePay key. Any exception from the
 * fetch is logged and swallowed, so it never escapes the scheduled method.
 */
package com.pelralio.suite.store.ecommerce.services;

import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class SuitePayCaisseReconcileScheduler {

	private final SyncLocalContextRepository syncLocalContextRepository;
	private final StructureRepository structureRepository;
	private final SuitePayAccountService suitePayAccountService;

	/** Premier passage 3 min après le démarrage, puis toutes les 30 min. */
	@Scheduled(fixedDelay = 1_800_000L, initialDelay = 180_000L)
	public void syncTransactionsForCurrentStructure() {
		String structureId = resolveCurrentStructureId();
		if (structureId == null || structureId.isBlank()) {
			return;
		}
		Structure structure = structureRepository.findById(structureId).orElse(null);
		// Both the API key and the secret key must be non-blank before the account service is
		// called.
		if (structure == null
				|| structure.getSuitePayApiKey() == null
				|| structure.getSuitePayApiKey().isBlank()
				|| structure.getSuitePaySecretKey() == null
				|| structure.getSuitePaySecretKey().isBlank()) {
			return;
		}
		try {
			// Asks for page 0 with 40 entries sorted by createdAt, all filters null; the returned
			// value is not used here.
			suitePayAccountService.transactions(structureId, 0, 40, "createdAt", false, null, null, null, null, null);
		} catch (Exception e) {
			log.warn("Scheduler Suite Pay transactions ignoré (structure={}): {}", structureId, e.getMessage());
		}
	}

	/**
	 * Returns null when the row is absent or has no structure id, which the caller treats as
	 * nothing to do.
	 */
	private String resolveCurrentStructureId() {
		return Optional.ofNullable(syncLocalContextRepository.findById("CURRENT").orElse(null))
				.map(SyncLocalContext::getStructureId)
				.map(UUID::toString)
				.orElse(null);
	}
}
