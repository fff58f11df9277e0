/*
 * Every 20 seconds after the previous run finishes, and first 20 seconds after startup, this
 * fetches the first page of up to 30 orders from the last 48 hours that the repository selects. It
 * then asks orderService to sync the payment of each order whose payment mode passes isDukaPay. A
 * failure on one order is logged as a warning and the loop continues.
 */
package com.pelralio.suite.store.catalogue.service;

import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;
import com.pelralio.suite.store.catalogue.repositories.StorefrontOrderRepository;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class StorefrontDukaPaySyncScheduler {

    /**
     * Only page 0 is read on each run, so any further matching orders are left for later runs.
     */
    private static final int BATCH = 30;

    private final StorefrontOrderRepository orderRepository;
    private final StorefrontOrderService orderService;

    @Scheduled(fixedDelay = 20_000, initialDelay = 20_000)
    public void syncPendingDukaPay() {
        // The cutoff uses the system default offset.
        OffsetDateTime since = OffsetDateTime.now().minusHours(48);
        List<StorefrontOrder> orders = orderRepository.findDukaPayAwaitingCashierAlert(
                since, PageRequest.of(0, BATCH));
        if (orders == null || orders.isEmpty()) {
            return;
        }
        for (StorefrontOrder order : orders) {
            if (order == null || !StorefrontOrderService.isDukaPay(order.getPaymentMode())) {
                continue;
            }
            try {
                orderService.syncPaymentFromSuitePay(order);
            } catch (Exception e) {
                log.warn("Sync Duka Pay commande {} ignorée: {}", order.getReference(), e.getMessage());
            }
        }
    }
}
