/*
 * Every 45 seconds, starting 30 seconds after startup, checks whether the Internet is reachable
 * and, if so, asks the outbox service to process pending messages. Both the connectivity check and
 * the drain are guarded, so neither failure stops later ticks.
 */
package com.pelralio.suite.store.sync;

import com.pelralio.suite.store.services.InternetConnectivityService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Draine la file outbox lorsqu'une sortie Internet est disponible
 * (connectivité contrôlée par {@link InternetConnectivityService}).
 */
@Slf4j
@Component
@Profile({"local", "localdev"})
public class SyncMessageOutboxConnectivityScheduler {

    private final InternetConnectivityService connectivityService;
    private final SyncMessageOutboxService syncMessageOutboxService;

    public SyncMessageOutboxConnectivityScheduler(
            InternetConnectivityService connectivityService,
            SyncMessageOutboxService syncMessageOutboxService) {
        this.connectivityService = connectivityService;
        this.syncMessageOutboxService = syncMessageOutboxService;
    }


    // No previous state is kept, so a drain is attempted on every tick while the Internet is
    // reachable, not only when connectivity comes back.
    @Scheduled(fixedDelay = 45_000L, initialDelay = 30_000L)
    public void onConnectivityTransitions() {
        boolean isInternetReachable = false;
        try {
            isInternetReachable = connectivityService.isInternetReachable();
            log.debug("Outbox: Internet is reachable ? {}", isInternetReachable);
        } catch (Exception ignored) {
            isInternetReachable = false;
        }
        if (isInternetReachable) {
            try {
                syncMessageOutboxService.processPendingMessages();
                log.debug("Outbox: traitement après retour connectivité Internet");
            } catch (Exception ex) {
                log.warn("Outbox: drain après retour réseau ignoré: {}", ex.getMessage());
            }
        }
    }
}
