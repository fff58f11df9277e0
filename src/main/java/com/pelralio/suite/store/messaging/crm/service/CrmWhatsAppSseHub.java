/*
 * Keeps open server-sent-event connections grouped by structure id and pushes small notification
 * payloads named wa-message to them. subscribe registers an emitter and sends a connected event,
 * and publish fans a payload out on a background task. A failed send or a completion, timeout or
 * error callback detaches the emitter, and an empty list removes its structure entry.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.exception.ClientConnectionExceptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Push temps réel pour le panneau WhatsApp CRM (in/out). */
@Component
@Slf4j
public class CrmWhatsAppSseHub {

    public static final String EVENT_NAME = "wa-message";

    private static final long TIMEOUT_MS = 0L;

    /**
     * Copy-on-write lists let publish iterate while subscribers attach or detach concurrently.
     */
    private final Map<String, List<SseEmitter>> emittersByStructure = new ConcurrentHashMap<>();

    public SseEmitter subscribe(String structureId) {
        SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        // The emitter is registered before the first send, so a failing connected event can still
        // find and detach it.
        emittersByStructure.computeIfAbsent(structureId, k -> new CopyOnWriteArrayList<>()).add(emitter);
        emitter.onCompletion(() -> detach(structureId, emitter));
        emitter.onTimeout(() -> detach(structureId, emitter));
        emitter.onError(e -> detach(structureId, emitter));
        safeSend(emitter, structureId, java.util.Map.of(
                "structureId", structureId,
                "type", "connected",
                "ts", System.currentTimeMillis()));
        return emitter;
    }

    public void publish(String structureId, String type, String clientId) {
        if (structureId == null || structureId.isBlank()) {
            return;
        }
        // runAsync keeps slow or dead clients from blocking the caller, such as a dispatch send
        // task. Disconnect errors are dropped and others are only debug-logged.
        CompletableFuture.runAsync(() -> {
            try {
                publishNow(structureId, type, clientId);
            } catch (Throwable t) {
                if (ClientConnectionExceptions.isBrokenPipe(t)
                        || ClientConnectionExceptions.isAsyncResponseGone(t)) {
                    return;
                }
                log.debug("SSE WA publish async: {}", t.getMessage());
            }
        });
    }

    void publishNow(String structureId, String type, String clientId) {
        List<SseEmitter> emitters = emittersByStructure.get(structureId);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }
        // type defaults to "update", and clientId is added only when non-blank. One map instance
        // is sent to every emitter.
        Map<String, Object> payload = new java.util.concurrent.ConcurrentHashMap<>();
        payload.put("structureId", structureId);
        payload.put("type", type != null ? type : "update");
        payload.put("ts", System.currentTimeMillis());
        if (clientId != null && !clientId.isBlank()) {
            payload.put("clientId", clientId);
        }
        // Iterates over a snapshot, so detaching a failed emitter during the loop does not affect
        // the remaining sends.
        for (SseEmitter emitter : List.copyOf(emitters)) {
            safeSend(emitter, structureId, payload);
        }
    }

    private void safeSend(SseEmitter emitter, String structureId, Map<String, Object> payload) {
        try {
            emitter.send(SseEmitter.event().name(EVENT_NAME).data(payload));
        } catch (Throwable t) {
            // Broken pipes and vanished async responses are ordinary disconnects and are not
            // logged. Every failure, logged or not, detaches the emitter.
            if (!ClientConnectionExceptions.isBrokenPipe(t)
                    && !ClientConnectionExceptions.isAsyncResponseGone(t)) {
                log.debug("SSE WA emitters[{}] send failed: {}", structureId, t.getMessage());
            }
            detach(structureId, emitter);
        }
    }

    private void detach(String structureId, SseEmitter emitter) {
        List<SseEmitter> list = emittersByStructure.get(structureId);
        if (list == null) {
            return;
        }
        list.remove(emitter);
        if (list.isEmpty()) {
            // The two-argument remove drops the entry only while the structure still maps to this
            // same list.
            emittersByStructure.remove(structureId, list);
        }
    }
}
