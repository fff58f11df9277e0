/*
 * Exposes three HTTP endpoints under /api/sync/manual. Each one validates its input, checks that
 * the caller may reach the structure, then delegates to SyncManualService. Field checks return 400
 * before any authorization or service call. Each handler wraps its work in one try block: a
 * MultiStructureException becomes a ReponseError with the exception's own status, and any other
 * exception becomes a 500 whose message includes the exception text. Cross-origin requests are
 * accepted from any origin.
 */
package com.pelralio.suite.store.sync.server;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.util.Collections;
import java.util.UUID;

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
 * 手动同步控制器 (Manual Sync Controller)
 *
 * 提供手工触发的推送和拉取同步端点。
 */
@RestController
@RequestMapping("/api/sync/manual")
@CrossOrigin(origins = "*")
@Profile({"dev", "prod", "migration"})
public class SyncManualController {

    private final SyncManualService syncManualService;
    private final ApiAuthorizationService apiAuthorizationService;

    public SyncManualController(SyncManualService syncManualService, ApiAuthorizationService apiAuthorizationService) {
        this.syncManualService = syncManualService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * 推送手工变更到服务器
     *
     * @param request 推送请求，包含结构ID、设备ID和变更列表
     * @return 推送结果
     */
    @PostMapping("/push")
    public ResponseEntity<?> pushChanges(@RequestBody SyncPushRequest request) {
        try {
            // Push needs deviceId and changes, but structureId is optional here.
            if (request == null || request.getDeviceId() == null || request.getChanges() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les champs deviceId et changes sont requis"));
            }

            // 已认证时校验用户可访问该结构
            if (request.getStructureId() != null && ApiSecurityContext.isAuthenticated()) {
                // Unlike pull, push checks the link only when a structure id is given and the
                // caller is authenticated; otherwise it goes straight to the service. Anything
                // thrown by the check lands in the catch blocks below and never reaches the
                // service.
                apiAuthorizationService.requireLinked(
                        ApiSecurityContext.currentUserId().orElse(null),
                        request.getStructureId().toString());
            }

            SyncPushResponse response = syncManualService.pushChanges(request);
            return ResponseEntity.ok(response);
        } catch (MultiStructureException e) {
            // Keeps the status carried by the exception instead of forcing 500.
            return ResponseEntity.status(e.getStatus()).body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (Exception e) {
            // Any other failure, including one from the service, returns 500 with the exception's
            // message appended to the French prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du push: " + e.getMessage()));
        }
    }

    /**
     * 从服务器拉取增量变更
     *
     * @param request 拉取请求，包含结构ID、syncOrder 和 deviceId
     * @return 拉取结果，包含变更数据
     */
    @PostMapping("/pull")
    public ResponseEntity<?> pullChanges(@RequestBody SyncPullRequest request) {
        try {
            // Unlike push, pull requires a non-empty structure id. The checks run in order, so
            // only the first missing field is reported.
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le paramètre structureId est requis"));
            }

            if (request.getSyncOrder() == null || request.getSyncOrder().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le paramètre syncOrder est requis"));
            }

            if (request.getDeviceId() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le paramètre deviceId est requis"));
            }

            // Runs only after all three field checks pass, with the current user id or null.
            // Whether a caller with no user id passes is decided inside that service.
            apiAuthorizationService.requireLinkedIfAuthenticated(
                    ApiSecurityContext.currentUserId().orElse(null),
                    request.getStructureId());

            // The structure id stays a string here and is handed to the service inside the
            // request.
            SyncChangesResponse response = syncManualService.pullChanges(request);
            return ResponseEntity.ok(response);
        } catch (MultiStructureException e) {
            return ResponseEntity.status(e.getStatus()).body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du pull: " + e.getMessage()));
        }
    }

    /**
     * 获取特定结构的最新版本号
     *
     * @param structureId 结构ID
     * @return 最新版本号
     */
    @GetMapping("/latest-version")
    public ResponseEntity<?> getLatestVersion(@RequestParam(name = "structureId") String structureId) {
        try {
            // Authorization runs before the id is parsed. An id that is not a valid UUID then
            // makes UUID.fromString throw, and the generic 500 branch reports it.
            apiAuthorizationService.requireLinkedIfAuthenticated(
                    ApiSecurityContext.currentUserId().orElse(null),
                    structureId);
            Long version = syncManualService.getLatestSuiteDataVersion(UUID.fromString(structureId));
            // Wraps the version as a one-key object, for example {"latestSuiteDataVersion": 42}. A
            // null version is kept as a null value.
            return ResponseEntity.ok(Collections.singletonMap("latestSuiteDataVersion", version));
        } catch (MultiStructureException e) {
            return ResponseEntity.status(e.getStatus()).body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de la version: " + e.getMessage()));
        }
    }
}
