/*
 * Triggers the daily stock-alert pass through StockAlertService, only under the local and localdev
 * profiles, and logs once that pass returns.
 */
package com.pelralio.suite.store.services.impl;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Profile({"local", "localdev"})
@RequiredArgsConstructor
@Slf4j
public class StockAlertNotificationScheduler {

    private final StockAlertService stockAlertService;

     // Fires every day at 07:15 UTC; the named ShedLock lock is held between 5 and 30 minutes, so
     // only one node runs a given slot, even with clock skew or a holder that crashed.
     @Scheduled(cron = "0 15 7 * * ?", zone = "UTC")
     @SchedulerLock(name = "StockAlertNotification_7h15", lockAtLeastFor = "PT5M", lockAtMostFor = "PT30M")
    public void runDailyStockAlertNotifications() {
        stockAlertService.sendDailyStockAlerts();
        log.info("alerte envoyer");
    }
}
