/*
 * Periodically reconciles local subscriptions with a remote API, and only under the "local" and
 * "localdev" profiles. Each run does nothing unless the remote proxy is enabled. It first pulls
 * update configurations from the remote and hands them to the update-config service. It then loads
 * every local subscription and, for each one with a usable id, pushes its stats and fetches the
 * remote copy to merge locally. After each fetch attempt, the clock-skew service receives either
 * the remote's server time or the local UTC time.
 */
package com.pelralio.suite.store.sync;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.SyncDeviceClockSkewService;
import com.pelralio.suite.store.services.UpdateConfigService;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Profile({"local", "localdev"})
public class AbonnementSyncScheduler {

    private final AbonnementService abonnementService;
    private final RemoteApiProxyService remoteApiProxyService;
    private final UpdateConfigService updateConfigService;
    private final SyncDeviceClockSkewService syncDeviceClockSkewService;

    @Autowired
    public AbonnementSyncScheduler(AbonnementService abonnementService,
                                   RemoteApiProxyService remoteApiProxyService,
                                   UpdateConfigService updateConfigService,
                                   SyncDeviceClockSkewService syncDeviceClockSkewService) {
        this.abonnementService = abonnementService;
        this.remoteApiProxyService = remoteApiProxyService;
        this.updateConfigService = updateConfigService;
        this.syncDeviceClockSkewService = syncDeviceClockSkewService;
    }

    // With fixedDelay, the next run starts 10 minutes after the previous one finishes, so runs
    // never overlap. The first run comes one minute after startup.
    @Scheduled(fixedDelay = 600_000L, initialDelay = 60_000L)
    public void mergeAbonnementsFromRemote() {
        if (!remoteApiProxyService.isEnabled()) {
            return;
        }
        // This pull runs before subscriptions are loaded, even when there are none to merge. Its
        // own catch keeps a failure here from aborting the merge.
        pullUpdateConfigsFromRemote();
        List<Abonnement> localAbonnements;
        try {
            localAbonnements = abonnementService.getAllAbonnements();
        } catch (Exception e) {
            log.warn("Impossible de charger les abonnements locaux pour le merge: {}", e.getMessage());
            return;
        }
        // A null or empty list leaves nothing to push or merge, so the summary log is skipped too.
        if (localAbonnements == null || localAbonnements.isEmpty()) return;

        int statsPushed = 0;
        int merged = 0;
        for (Abonnement local : localAbonnements) {
            // The id builds the GET path and appears in logs, so entries without a non-blank id
            // are skipped entirely.
            if (local == null || local.getId() == null || local.getId().trim().isEmpty()) continue;
            try {
                // The push and the fetch sit in separate try blocks, so a failed push still lets
                // the merge run. The push response is discarded.
                remoteApiProxyService.forwardPut("/api/abonnement/stats", local, Abonnement.class);
                statsPushed++;
            } catch (Exception e) {
                log.debug("Push stats abonnement {} ignoré: {}", local.getId(), e.getMessage());
            }
            try {
                String path = "/api/abonnement/" + local.getId();
                ResponseEntity<?> res = remoteApiProxyService.forwardGet(path, Abonnement.class, Collections.emptyMap());
                // Only a 2xx response with a body is merged. Any other status falls through to a
                // skew check against local time.
                if (res.getStatusCode().is2xxSuccessful() && res.getBody() != null) {
                    Abonnement remote = (Abonnement) res.getBody();
                    abonnementService.mergeAbonnement(remote);
                    // The skew check uses the id and server time carried by the remote body, not
                    // by the local entry.
                    if (syncDeviceClockSkewService != null) {
                        syncDeviceClockSkewService.evaluateLocalVsRemote(remote.getId(), remote.getServerNow());
                    }
                    merged++;
                } else if (syncDeviceClockSkewService != null) {
                    syncDeviceClockSkewService.evaluateLocalVsRemote(
                            local.getId(), OffsetDateTime.now(ZoneOffset.UTC));
                }
            } catch (Exception e) {
                // On an exception the skew is still evaluated against local UTC time, before the
                // failure is logged at debug level.
                if (syncDeviceClockSkewService != null) {
                    syncDeviceClockSkewService.evaluateLocalVsRemote(
                            local.getId(), OffsetDateTime.now(ZoneOffset.UTC));
                }
                log.debug("Merge abonnement {} ignoré: {}", local.getId(), e.getMessage());
            }
        }
        // The summary is logged only when at least one push or merge succeeded, so idle runs stay
        // silent.
        if (statsPushed > 0 || merged > 0) {
            log.info("Sync abonnements: {} stats envoyées au remote, {} abonnement(s) mergés depuis le remote", statsPushed, merged);
        }
    }

    private void pullUpdateConfigsFromRemote() {
        try {
            ResponseEntity<?> response = remoteApiProxyService.forwardGet(
                    "/api/update-config/sync-pull",
                    new ParameterizedTypeReference<List<UpdateConfig>>() {
                    }
            );
            // A non-2xx response skips applying configs altogether. A 2xx response whose body is
            // not a List, including null, applies an empty list.
            if (response.getStatusCode().is2xxSuccessful()) {
                @SuppressWarnings("unchecked")
                List<UpdateConfig> updateConfigList = response.getBody() instanceof List<?>
                        ? (List<UpdateConfig>) response.getBody()
                        : List.of();
                updateConfigService.applyReplicaPull(updateConfigList);
            }
        } catch (Exception e) {
            // Passing the exception as the last argument logs its stack trace as well as its
            // message.
            log.warn("Pull update-config depuis le remote: {}", e.getMessage(), e);
        }
    }
}
