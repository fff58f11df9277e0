/*
 * Looks up pending entries, each query scoped to a structure id plus a token, a factureId or a set
 * of transaction ids; Spring Data derives each query from its method name.
 */
package com.pelralio.suite.store.ecommerce.repositories;

import com.pelralio.suite.store.ecommerce.models.SuitePayCaissePending;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SuitePayCaissePendingRepository extends JpaRepository<SuitePayCaissePending, String> {

	Optional<SuitePayCaissePending> findByTokenAndStructureId(String token, String structureId);

	/**
	 * Sorted newest first by createAt, so the first element is the latest entry for that
	 * factureId.
	 */
	List<SuitePayCaissePending> findByFactureIdAndStructureIdOrderByCreateAtDesc(String factureId, String structureId);

	List<SuitePayCaissePending> findByStructureIdAndTransactionIdIn(String structureId, Collection<String> transactionIds);
}
