/*
 * Polls the remote sync-signal endpoint for the current structure and runs a local sync whenever
 * the reported version rises above the last one seen. The structure comes from the context row
 * stored under "CURRENT". If there is no structure or the remote proxy is disabled, a round does
 * nothing. The last seen version per structure is kept only in memory and is advanced only after a
 * successful sync. A failed sync is therefore tried again on the next round, and after a restart
 * or a reset the next round starts from the baseline case again.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Déclenche une synchronisation locale lorsque le serveur distant signale un changement
 * de version de synchronisation.
 */
@Slf4j
@Component
@Profile({"local", "localdev"})
@DependsOn("localSyncMigration")
public class WaSyncSignalPoller {

  private static final long POLL_MS = 15_000L;
  private static final String SIGNAL_PATH = "/api/crm-whatsapp/sync-signal";

  private final RemoteApiProxyService remoteApiProxyService;
  private final SyncLocalService syncLocalService;
  private final SyncLocalContextRepository syncLocalContextRepository;
  // Last version synced per structure id string; an absent entry means no baseline has been set
  // yet.
  private final Map<String, Long> lastSeenByStructure = new ConcurrentHashMap<>();

  public WaSyncSignalPoller(
      RemoteApiProxyService remoteApiProxyService,
      SyncLocalService syncLocalService,
      SyncLocalContextRepository syncLocalContextRepository) {
    this.remoteApiProxyService = remoteApiProxyService;
    this.syncLocalService = syncLocalService;
    this.syncLocalContextRepository = syncLocalContextRepository;
  }

  // Each round starts 15 seconds after the previous one ends, and the first starts 12 seconds
  // after startup, so a slow sync never overlaps the next round.
  @Scheduled(fixedDelay = POLL_MS, initialDelay = 12_000L)
  public void pollSignal() {
    UUID structureId = resolveStructureId();
    if (structureId == null || !remoteApiProxyService.isEnabled()) {
      return;
    }

    Long remoteVersion = fetchRemoteSignal(structureId);
    if (remoteVersion == null) {
      return;
    }

    String key = structureId.toString();
    Long lastSeen = lastSeenByStructure.get(key);
    // No baseline yet: a positive version gets an initial sync, and a version of 0 is stored at
    // once with no sync. For example, remote 5 with no entry syncs and stores 5 only if the sync
    // succeeds.
    if (lastSeen == null) {
      if (remoteVersion > 0) {
        log.debug("Signal WA baseline structure={} version={} → sync initiale", key, remoteVersion);
        try {
          SyncLocalResult result = syncLocalService.sync(structureId, false);
          if (result.isSuccess()) {
            lastSeenByStructure.put(key, remoteVersion);
          }
        } catch (Exception e) {
          log.debug("Sync initiale signal WA échouée: {}", e.getMessage());
        }
      } else {
        lastSeenByStructure.put(key, remoteVersion);
      }
      return;
    }

    // A version equal to or older than the stored one means nothing is new: with 7 stored and
    // remote 7, the sync is skipped.
    if (remoteVersion <= lastSeen) {
      return;
    }

    log.debug("Signal WA structure={} {} > {} → sync", key, remoteVersion, lastSeen);
    try {
      SyncLocalResult result = syncLocalService.sync(structureId, false);
      if (result.isSuccess()) {
        lastSeenByStructure.put(key, remoteVersion);
      }
    } catch (Exception e) {
      log.debug("Sync déclenchée par signal WA échouée: {}", e.getMessage());
    }
  }

  public void reset() {
    lastSeenByStructure.clear();
  }

  public void reset(UUID structureId) {
    if (structureId != null) {
      lastSeenByStructure.remove(structureId.toString());
    }
  }

  private UUID resolveStructureId() {
    return Optional.ofNullable(syncLocalContextRepository.findById("CURRENT").orElse(null))
        .map(SyncLocalContext::getStructureId)
        .orElse(null);
  }

  private Long fetchRemoteSignal(UUID structureId) {
    try {
      ResponseEntity<?> resp = remoteApiProxyService.forwardGet(
          SIGNAL_PATH,
          Map.class,
          Map.of("structureId", structureId.toString()));
      // A non-2xx status or a body that is not a map skips the round, while a map without a
      // numeric signalVersion counts as 0.
      if (!resp.getStatusCode().is2xxSuccessful() || !(resp.getBody() instanceof Map<?, ?> body)) {
        return null;
      }
      Object raw = body.get("signalVersion");
      if (raw instanceof Number number) {
        return number.longValue();
      }
      return 0L;
    } catch (Exception e) {
      log.trace("Signal WA distant indisponible: {}", e.getMessage());
      return null;
    }
  }
}
