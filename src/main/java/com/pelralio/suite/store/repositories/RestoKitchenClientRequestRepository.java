/*
 * Retrieves a kitchen request already recorded under a client-supplied clientRequestId for one
 * tenant.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoKitchenClientRequest;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Demandes cuisine déjà enregistrées, retrouvées par {@code clientRequestId}.
 */
@Repository
public interface RestoKitchenClientRequestRepository
        extends JpaRepository<RestoKitchenClientRequest, String> {

    /**
     * The match ignores deleteAt, so a soft-deleted record is still returned. More than one match
     * makes the Optional query fail.
     */
    Optional<RestoKitchenClientRequest>
    findByStructureIdAndApiObjetIdAndClientRequestId(
            String structureId, String apiObjetId, String clientRequestId);
}
