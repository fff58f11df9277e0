/*
 * REST endpoints for reading and closing manual sync conflicts, active only under the local and
 * localdev profiles. Listing fills in a missing device from the structure's sync metadata before
 * it calls the conflict service, and resolving passes straight to it.
 */
package com.pelralio.suite.store.sync.local;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sync/local/conflicts")
@Profile({"local", "localdev"})
public class SyncManualConflictController {

    private final SyncManualConflictService conflictService;
    private final SyncMetadataLocalService syncMetadataLocalService;

    public SyncManualConflictController(SyncManualConflictService conflictService,
                                       SyncMetadataLocalService syncMetadataLocalService) {
        this.conflictService = conflictService;
        this.syncMetadataLocalService = syncMetadataLocalService;
    }

    /**
     * Liste les conflits manuels pour une structure / device.
     * deviceId optionnel : si absent, on utilise le device_id de sync_metadata.
     */
    @GetMapping
    public ResponseEntity<List<SyncManualConflict>> list(
            @RequestParam("structureId") UUID structureId,
            @RequestParam(name = "deviceId", required = false) UUID deviceId,
            @RequestParam(name = "onlyUnresolved", defaultValue = "true") boolean onlyUnresolved) {

        // Falling back to getOrCreateDeviceId means a GET can insert a sync_metadata row with a
        // fresh device id when the structure has none yet.
        UUID effectiveDeviceId = deviceId != null ? deviceId : syncMetadataLocalService.getOrCreateDeviceId(structureId);
        // The default true returns unresolved conflicts, oldest first; false returns every
        // conflict, resolved or not, newest first.
        List<SyncManualConflict> result = onlyUnresolved
                ? conflictService.listUnresolved(structureId, effectiveDeviceId)
                : conflictService.listAll(structureId, effectiveDeviceId);
        return ResponseEntity.ok(result);
    }

    @PostMapping("/{id}/resolve")
    public ResponseEntity<Void> resolve(@PathVariable("id") UUID conflictId) {
        conflictService.markResolved(conflictId);
        // Answers 204 whether or not the id matched a conflict, since markResolved does nothing
        // for an unknown id.
        return ResponseEntity.noContent().build();
    }
}
