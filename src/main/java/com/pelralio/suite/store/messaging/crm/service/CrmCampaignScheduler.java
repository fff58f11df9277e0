package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.models.CrmCampaign;
import com.pelralio.suite.store.models.CrmCampaignRun;
import com.pelralio.suite.store.repositories.CrmCampaignRepository;
import com.pelralio.suite.store.repositories.CrmCampaignRunRepository;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Planificateur des campagnes : toutes les 20 secondes, il prend en charge les
 * campagnes {@code QUEUED}, s'assure que les campagnes {@code ACCEPTED}/{@code RUNNING}
 * disposent d'un lancement planifié, puis dispatche les lancements dus
 * ({@code PENDING} ou {@code RUNNING} dont l'heure est atteinte) tant que la
 * campagne est active et non supprimée, via {@link CrmCampaignExecutor}.
 */
@Slf4j
@Component
@Profile({"dev", "prod"})
@RequiredArgsConstructor
public class CrmCampaignScheduler {

    private final CrmCampaignRunRepository runRepository;
    private final CrmCampaignRepository campaignRepository;
    private final CrmCampaignExecutor executor;
    private final CrmCampaignService campaignService;

    @Scheduled(fixedDelay = 20_000L, initialDelay = 15_000L)
    public void dispatchDue() {
        // Campaigns are claimed before runs are ensured, so a campaign accepted on this pass can
        // get its run in the same pass.
        claimQueued();
        ensureRuns();
        // "now" is read after claiming and ensuring, so runs scheduled during those two steps can
        // already be due.
        final OffsetDateTime now = OffsetDateTime.now();
        final List<CrmCampaignRun> due = new ArrayList<>();
        due.addAll(runRepository.findByStatusAndScheduledForLessThanEqualOrderByScheduledForAsc("PENDING", now));
        // RUNNING runs whose time has passed are dispatched again on every pass, each tick at
        // least 20 seconds after the previous pass ends.
        due.addAll(runRepository.findByStatusAndScheduledForLessThanEqualOrderByScheduledForAsc("RUNNING", now));
        for (CrmCampaignRun run : due) {
            final CrmCampaign campaign = campaignRepository.findById(run.getCampaignId()).orElse(null);
            if (campaign == null) {
                continue;
            }
            final String status = campaign.getStatus();
            // A soft-deleted campaign is stopped whatever its status; any status not listed here
            // lets its due runs be dispatched.
            final boolean stopped = campaign.getDeleteAt() != null
                    || "PAUSED".equals(status)
                    || "CANCELLED".equals(status)
                    || "REJECTED".equals(status)
                    || "DRAFT".equals(status)
                    || "QUEUED".equals(status);
            if (stopped) {
                // Seul un lancement encore en attente d'une campagne supprimée ou annulée est clos.
                if ((campaign.getDeleteAt() != null
                        || "CANCELLED".equals(status))
                        && "PENDING".equals(run.getStatus())) {
                    run.setStatus("CANCELLED");
                    run.setFinishedAt(now);
                    runRepository.save(run);
                }
                continue;
            }
            log.info("[CRM_CAMPAIGN] run dû {} campagne {}", run.getId(), campaign.getId());
            executor.kick(run.getId());
        }
    }

    /**
     * Prend en charge automatiquement les campagnes en file d'attente
     * ({@code QUEUED}). Une campagne en échec est journalisée et retentée au
     * prochain passage.
     */
    private void claimQueued() {
        for (CrmCampaign campaign : campaignRepository.findByStatusAndDeleteAtIsNull("QUEUED")) {
            try {
                // Each campaign has its own try block, so one failure does not stop the rest of
                // the loop.
                campaignService.accept(campaign.getStructureId(), campaign.getId());
            } catch (Exception ex) {
                log.warn("[CRM_CAMPAIGN] prise en charge {} : {}", campaign.getId(), ex.getMessage());
            }
        }
    }

    /**
     * Garantit que toute campagne prise en charge ({@code ACCEPTED}/{@code RUNNING})
     * dispose d'un lancement planifié. Une campagne en échec est journalisée et
     * retentée au prochain passage.
     */
    private void ensureRuns() {
        for (String status : List.of("ACCEPTED", "RUNNING")) {
            for (CrmCampaign campaign : campaignRepository.findByStatusAndDeleteAtIsNull(status)) {
                try {
                    campaignService.ensureScheduledRun(campaign.getId());
                } catch (Exception ex) {
                    log.warn("[CRM_CAMPAIGN] envoi à planifier {} : {}", campaign.getId(), ex.getMessage());
                }
            }
        }
    }
}
