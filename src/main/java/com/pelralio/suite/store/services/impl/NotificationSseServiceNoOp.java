package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.NotificationSseService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Used for the server profiles and the shop's local server: there are no live subscribers, and published
 * counts are dropped.
 */
@Service
@Profile({"dev", "prod", "migration", "local", "localdev"})
public class NotificationSseServiceNoOp implements NotificationSseService {

    @Override
    public SseEmitter subscribe() {
        // A timeout of 0 means the emitter never times out on its own.
        return new SseEmitter(0L);
    }

    @Override
    public void publishNotificationCounts(Object payload) {
    }
}
