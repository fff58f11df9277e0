package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmCampaignRun;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Scheduled executions of campaigns, with their delivery counters.
 */
@Repository
public interface CrmCampaignRunRepository extends JpaRepository<CrmCampaignRun, String> {

    /**
     * Runs of one campaign, latest scheduled first.
     */
    List<CrmCampaignRun> findByCampaignIdOrderByScheduledForDesc(String campaignId);

    /**
     * Agregats par campagne et par statut pour une ou plusieurs campagnes en
     * une requête. Retourne des tuples [campaignId, status, count,
     * readCount, delivered, accepted, failed, clicks].
     */
    @Query("SELECT r.campaignId, r.status, COUNT(r),\n" +
            "       COALESCE(SUM(r.readCount), 0),\n" +
            "       COALESCE(SUM(r.delivered), 0),\n" +
            "       COALESCE(SUM(r.accepted), 0),\n" +
            "       COALESCE(SUM(r.failed), 0),\n" +
            "       COALESCE(SUM(r.clicks), 0)\n" +
            "FROM CrmCampaignRun r\n" +
            "WHERE r.campaignId IN :campaignIds\n" +
            "GROUP BY r.campaignId, r.status\n")
    List<Object[]> aggregateByCampaignAndStatus(@Param("campaignIds") Collection<String> campaignIds);

    /** Lookup d'un run par cle d'occurrence. */
    Optional<CrmCampaignRun> findByOccurrenceKey(String occurrenceKey);

    /**
     * Runs d'un statut donne dont l'echeance est atteinte, du plus ancien
     * au plus recent.
     */
    List<CrmCampaignRun> findByStatusAndScheduledForLessThanEqualOrderByScheduledForAsc(
            String status, OffsetDateTime thresholdTime);

    /**
     * Counts every run of the campaign, whatever its status.
     */
    long countByCampaignId(String campaignId);

    /**
     * Compte des runs programmes pour une structure dans une plage de temps.
     */
    long countByStructureIdAndScheduledForBetween(String structureId,
                                                  OffsetDateTime start,
                                                  OffsetDateTime end);
}
