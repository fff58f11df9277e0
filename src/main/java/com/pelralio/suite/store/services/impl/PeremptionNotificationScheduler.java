/*
 * Triggers the daily expiry alerts at 07:00 UTC under the local and localdev profiles. ShedLock
 * lets only one instance run each trigger, holding the lock for at least 5 and at most 30 minutes.
 */
package com.pelralio.suite.store.services.impl;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Déclenchement quotidien des alertes de péremption.
 */
@Slf4j
@Component
@Profile({"local", "localdev"})
@RequiredArgsConstructor
public class PeremptionNotificationScheduler {

    private final PeremptionAlertService peremptionAlertService;

    /**
     * Exécute l'alerte de péremption chaque jour à 07:00 UTC.
     */
    @Scheduled(cron = "0 0 7 * * ?", zone = "UTC")
    @SchedulerLock(name = "PeremptionNotification_7h", lockAtLeastFor = "PT5M", lockAtMostFor = "PT30M")
    public void runDailyPeremptionNotifications() {
        // Per-structure errors are caught inside the service, so one bad structure does not abort
        // the run.
        peremptionAlertService.sendDailyPeremptionAlerts();
    }
}
