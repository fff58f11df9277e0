/*
 * Holds the latest sync progress per structure in memory: publish replaces the value and
 * getProgress reads it. Each getProgress call also records the structure, its abonnement id and
 * the calling user in the single local context row with id CURRENT.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.StructureService;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"local", "localdev"})
public class SyncProgressService {

    public final SyncLocalContextRepository syncLocalContextRepository;

    public final StructureService structureService;

    // Kept in memory only, so progress is lost after a restart; the ConcurrentHashMap allows
    // publishing and reading from different threads.
    private final Map<UUID, SyncProgress> lastProgress = new ConcurrentHashMap<>();

    public SyncProgressService(SyncLocalContextRepository syncLocalContextRepository, StructureService structureService) {
        this.syncLocalContextRepository = syncLocalContextRepository;
        this.structureService = structureService;
    }

    public void publish(UUID structureId, SyncProgress progress) {
        lastProgress.put(structureId, progress);
    }

    public SyncProgress getProgress(UUID structureId, String userId) {
        try{
            // A structure that does not exist throws a RuntimeException, which is not the caught
            // type and so propagates out of getProgress.
            Structure structure = structureService.getStructureById(structureId.toString()).orElseThrow(() -> new RuntimeException("Cette Structure n'existe pas"));
            SyncLocalContext ctx = syncLocalContextRepository.findById("CURRENT")
                    .orElseGet(() -> {
                        SyncLocalContext c = new SyncLocalContext();
                        c.setId("CURRENT");
                        return c;
                    });
            ctx.setUserId(userId);
            ctx.setAbonnementId(structure.getAbonnementId());
            ctx.setStructureId(structureId);
            ctx.setUpdatedAt(OffsetDateTime.now());
            syncLocalContextRepository.save(ctx);
        }catch (IllegalArgumentException illegalArgumentException){

        }
        // With nothing published yet, a fresh idle snapshot is returned: not running, progress 0
        // and empty texts.
        return lastProgress.getOrDefault(structureId, new SyncProgress(false, false, 0, "", false,""));
    }
}
