/*
 * Reads campaign segments of a structure, hiding soft-deleted ones.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmCampaignSegment;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CrmCampaignSegmentRepository extends JpaRepository<CrmCampaignSegment, String> {

    /**
     * Live segments of the structure sorted by name ascending, unpaged.
     */
    List<CrmCampaignSegment> findByStructureIdAndDeleteAtIsNullOrderByNameAsc(String structureId);

    /** Segment non supprime appartenant a la structure donnee. */
    Optional<CrmCampaignSegment> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
}
