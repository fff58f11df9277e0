/*
 * Spring Data repository for conflicts; both derived queries filter on structure and device, one
 * keeping only unresolved rows oldest first, the other returning all rows newest first.
 */
package com.pelralio.suite.store.sync.local;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Profile({"local", "localdev"})
public interface SyncManualConflictRepository extends JpaRepository<SyncManualConflict, UUID> {

    List<SyncManualConflict> findByStructureIdAndDeviceIdAndResolvedFalseOrderByCreatedAtAsc(UUID structureId, UUID deviceId);

    List<SyncManualConflict> findByStructureIdAndDeviceIdOrderByCreatedAtDesc(UUID structureId, UUID deviceId);
}
