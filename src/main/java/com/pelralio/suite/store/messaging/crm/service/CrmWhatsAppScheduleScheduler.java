/*
 * Runs the schedule service's processing of due items every minute, only under the dev and prod
 * profiles.
 */
package com.pelralio.suite.store.messaging.crm.service;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Profile({"dev", "prod"})
public class CrmWhatsAppScheduleScheduler {

    private final CrmWhatsAppScheduleService scheduleService;

    // fixedDelay counts 60 s from the end of the previous run, so runs on one instance never
    // overlap. The first run starts 20 s after startup.
    @Scheduled(fixedDelay = 60_000, initialDelay = 20_000)
    public void processDue() {
        scheduleService.processDue();
    }
}
