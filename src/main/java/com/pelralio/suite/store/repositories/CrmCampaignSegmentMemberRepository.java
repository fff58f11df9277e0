/*
 * Stores the members of a campaign segment and reads or deletes them all by segment id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmCampaignSegmentMember;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CrmCampaignSegmentMemberRepository extends JpaRepository<CrmCampaignSegmentMember, String> {

    /**
     * Derived query returning an empty list for an unknown or empty segment.
     */
    List<CrmCampaignSegmentMember> findBySegmentId(String segmentId);

    /** Supprime tous les membres d'un segment. */
    void deleteBySegmentId(String segmentId);
}
