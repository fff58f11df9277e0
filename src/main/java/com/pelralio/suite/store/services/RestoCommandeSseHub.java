package com.pelralio.suite.store.services;

import com.pelralio.suite.store.exception.ClientConnectionExceptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Hub SSE par {@code structureId} pour pousser en temps réel la création ou la mise à jour
 * d'une commande resto.
 *
 * <p>Publication : non bloquante via {@link CompletableFuture}. Les événements sont envoyés
 * sous le nom {@link #EVENT_NAME}.</p>
 */
@Slf4j
@Component
public class RestoCommandeSseHub {

    /**
     * Clients must listen for this event name; unnamed message handlers will not receive it.
     */
    public static final String EVENT_NAME = "resto-commande";

    /** Timeout 0 = sans limite côté Spring MVC. */
    private static final long TIMEOUT_MS = 0L;

    /**
     * Copy-on-write lists let publishing iterate while clients subscribe or leave on other
     * threads.
     */
    private final Map<String, List<SseEmitter>> emittersByStructure = new ConcurrentHashMap<>();

    /** Souscrit un nouveau client pour la structure donnée. */
    public SseEmitter subscribe(String structureId) {
        SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        // The emitter is registered before callbacks and the first send, so a failed "connected"
        // send detaches it again.
        emittersByStructure.computeIfAbsent(structureId, k -> new CopyOnWriteArrayList<>()).add(emitter);
        emitter.onCompletion(() -> detach(structureId, emitter));
        emitter.onTimeout(() -> detach(structureId, emitter));
        emitter.onError(e -> detach(structureId, emitter));
        // This first event confirms the stream to the client right away.
        safeSend(emitter, structureId, Map.of(
                "structureId", structureId,
                "type", "connected",
                "ts", System.currentTimeMillis()));
        return emitter;
    }

    /**
     * Diffuse un événement à 0..n clients de la structure (non bloquant).
     *
     * @param type type d'événement ({@code update} si null)
     * @param commandeId id optionnel de la commande (peut être null).
     */
    public void publish(String structureId, String type, String commandeId) {
        if (structureId == null || structureId.isBlank()) return;
        // The send runs on the common pool, so the caller never waits on slow or dead clients.
        CompletableFuture.runAsync(() -> {
            try {
                publishNow(structureId, type, commandeId);
            } catch (Throwable t) {
                // Client-side disconnects are expected and are not logged.
                if (!ClientConnectionExceptions.isBrokenPipe(t)
                        && !ClientConnectionExceptions.isAsyncResponseGone(t)) {
                    log.debug("SSE resto publish async: {}", t.getMessage());
                }
            }
        });
    }

    void publishNow(String structureId, String type, String commandeId) {
        List<SseEmitter> emitters = emittersByStructure.get(structureId);
        if (emitters == null || emitters.isEmpty()) return;

        // The payload is built once and sent unchanged to every client of the structure.
        final Map<String, Object> payload = new ConcurrentHashMap<>();
        payload.put("structureId", structureId);
        payload.put("type", type != null ? type : "update");
        payload.put("ts", System.currentTimeMillis());
        if (commandeId != null && !commandeId.isBlank()) payload.put("commandeId", commandeId);

        // Iterates over a snapshot because safeSend may remove failing emitters during the loop.
        for (SseEmitter emitter : List.copyOf(emitters)) {
            safeSend(emitter, structureId, payload);
        }
    }

    private void safeSend(SseEmitter emitter, String structureId, Map<String, Object> payload) {
        try {
            emitter.send(SseEmitter.event().name(EVENT_NAME).data(payload));
        } catch (Throwable t) {
            if (!ClientConnectionExceptions.isBrokenPipe(t)
                    && !ClientConnectionExceptions.isAsyncResponseGone(t)) {
                log.debug("SSE resto emitters[{}] send failed: {}", structureId, t.getMessage());
            }
            // Any send failure drops the emitter; the client must subscribe again.
            detach(structureId, emitter);
        }
    }

    private void detach(String structureId, SseEmitter emitter) {
        var list = emittersByStructure.get(structureId);
        if (list == null) return;
        list.remove(emitter);
        if (list.isEmpty()) {
            // The two-argument remove deletes the entry only if it still maps to this list, so a
            // list just created by a concurrent subscribe is kept.
            emittersByStructure.remove(structureId, list);
        }
    }
}
