/*
 * Exposes local sync over HTTP under /api/sync/local. POST /run checks and parses structureId,
 * hands SyncLocalService.sync to the syncLocalExecutor, and returns 202 without waiting, so the
 * response carries no sync result. GET /progress returns the SyncProgressService state for a
 * structure and user. Exceptions thrown inside the background sync run on another thread and never
 * reach this controller's catch blocks.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.models.response.ReponseError;

import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Déclenchement manuel de la synchronisation bidirectionnelle (push + pull) pour une structure.
 */
@RestController
@RequestMapping("/api/sync/local")
@CrossOrigin(origins = "*")
@Profile({"local", "localdev"})
public class SyncLocalController {

    private final SyncLocalService syncLocalService;
    private final SyncProgressService syncProgressService;
    private final Executor executor;

    public SyncLocalController(
            SyncLocalService syncLocalService,
            SyncProgressService syncProgressService,
            @Qualifier("syncLocalExecutor") Executor executor) {
        this.syncLocalService = syncLocalService;
        this.syncProgressService = syncProgressService;
        this.executor = executor;
    }

    /**
     * Lance en arrière-plan une synchronisation pour la structure indiquée (202 si acceptée).
     */
    @PostMapping("/run")
    public ResponseEntity<?> runSync(@RequestBody SyncLocalRunRequest request) {
        // A missing body, a missing structureId or a blank structureId is rejected with 400 before
        // any parsing.
        if (request == null || request.getStructureId() == null || request.getStructureId().isBlank()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "structureId requis"));
        }
        try {
            // The value is trimmed before parsing. A malformed UUID throws
            // IllegalArgumentException, which is answered below with 400 "structureId invalide".
            UUID structureId = UUID.fromString(request.getStructureId().trim());
            // A null resetBefore counts as false.
            boolean resetBefore = request.getResetBefore() != null && request.getResetBefore();
            // Only a failure to submit the task reaches the generic catch and yields 500.
            executor.execute(() -> syncLocalService.sync(structureId, resetBefore));
            return ResponseEntity.status(HttpStatus.ACCEPTED).build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "structureId invalide"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Sync: " + e.getMessage()));
        }
    }

    /**
     * Retourne la progression de synchronisation pour une structure et un utilisateur.
     */
    @GetMapping("/progress")
    public ResponseEntity<SyncProgress> getProgress(@RequestParam("structureId") UUID structureId,
                                                    @RequestParam("userId") String userId) {
        // Spring binds both parameters and requires them, and structureId must parse as a UUID.
        return ResponseEntity.ok(syncProgressService.getProgress(structureId, userId));
    }

    // structureId is a String, so a badly formed value reaches runSync and gets its own 400
    // message rather than failing during binding.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SyncLocalRunRequest {
        private String structureId;
        private Boolean resetBefore;
    }
}
