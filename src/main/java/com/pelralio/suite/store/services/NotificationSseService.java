/*
 * Declares a publish/subscribe contract: subscribe returns an SseEmitter, and
 * publishNotificationCounts accepts a payload of any type.
 */
package com.pelralio.suite.store.services;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Pub/Sub des compteurs de notifications.
 */
public interface NotificationSseService {

    SseEmitter subscribe();

    void publishNotificationCounts(Object payload);
}
