/*
 * Every five minutes, under the local profiles, reads the current structure from the local sync
 * context and asks the notification message service for per-user available counts in that
 * structure. It then pushes that list to the SSE service. A run is skipped silently when no
 * context row or structure id is stored. Errors in counting or publishing are logged rather than
 * rethrown, so the scheduler keeps firing.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.NotificationMessageService;
import com.pelralio.suite.store.services.NotificationSseService;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Profile({"local", "localdev"})
public class NotificationCountSseScheduler {

    // 5 × 60 × 1000 gives 300000 ms. With fixedDelay the wait is measured from the end of the
    // previous run, and the first run starts 15000 ms after startup.
    private static final long DELAY_MS = 5L * 60L * 1000L;

    private final SyncLocalContextRepository syncLocalContextRepository;
    private final NotificationMessageService notificationMessageService;
    private final NotificationSseService notificationSseService;

    public NotificationCountSseScheduler(SyncLocalContextRepository syncLocalContextRepository,
                                         NotificationMessageService notificationMessageService,
                                         NotificationSseService notificationSseService) {
        this.syncLocalContextRepository = syncLocalContextRepository;
        this.notificationMessageService = notificationMessageService;
        this.notificationSseService = notificationSseService;
    }

    @Scheduled(fixedDelay = DELAY_MS, initialDelay = 15_000)
    public void publishNotificationCounts() {
        UUID structureId = resolveStructureId();
        if (structureId == null) {
            return;
        }
        try {
            List<Map<String, Object>> payload = notificationMessageService
                    .countAvailableNotificationsByUserId(structureId.toString());
            if (notificationSseService != null) {
                notificationSseService.publishNotificationCounts(payload);
            }
        } catch (Exception e) {
            log.error("Erreur lors de la publication SSE des notifications", e);
        }
    }

    private UUID resolveStructureId() {
        // Reads the single context row keyed "CURRENT". It yields null when that row is absent or
        // holds no structure id, which makes the caller skip the run.
        return Optional.ofNullable(syncLocalContextRepository.findById("CURRENT").orElse(null))
                .map(SyncLocalContext::getStructureId)
                .orElse(null);
    }
}
