/*
 * Finds a stored kitchen client request by structure, API object and client request id; no
 * soft-delete filter applies here.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PanierKitchenClientRequest;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PanierKitchenClientRequestRepository extends JpaRepository<PanierKitchenClientRequest, String> {

    /**
     * Returns empty when no request matches all three ids.
     */
    Optional<PanierKitchenClientRequest> findByStructureIdAndApiObjetIdAndClientRequestId(String structureId,
            String apiObjetId,
            String clientRequestId);
}
