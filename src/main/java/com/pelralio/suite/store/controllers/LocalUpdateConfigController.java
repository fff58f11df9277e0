/*
 * Local-only REST API, registered under the "local" and "localdev" profiles, that drives the
 * update flow. The flow is to read pending update configs, start a download and get a downloadId,
 * then follow it by polling status, by SSE progress or by looking it up from its link. Once the
 * download is finished, its prepared file is served. After that, the client can launch the install
 * and mark the config as updated. The download state is held by DownloadProgressService and the
 * orchestration service; this controller only maps their results and exceptions to HTTP responses.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.records.UpdateDownloadStatusDto;
import com.pelralio.suite.store.services.DownloadProgressService;
import com.pelralio.suite.store.services.UpdateConfigService;
import com.pelralio.suite.store.services.UpdateDownloadOrchestrationService;
import com.pelralio.suite.store.services.UpdateLocalPreparedArtifactService;
import com.pelralio.suite.store.services.impl.InstalledUpdateState;
import com.pelralio.suite.store.services.impl.UpdaterManager;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@RestController
@RequestMapping("/api/update-config")
@CrossOrigin(origins = "*")
@Profile({"local", "localdev"})
public class LocalUpdateConfigController {

    // The services are field-injected; none of them is touched until a request arrives.
    @Autowired
    private UpdateConfigService updateConfigService;

    @Autowired
    private DownloadProgressService downloadProgressService;

    @Autowired
    private UpdateDownloadOrchestrationService updateDownloadOrchestrationService;

    @Autowired
    private UpdateLocalPreparedArtifactService updateLocalPreparedArtifactService;

    @GetMapping("/get-update")
    public ResponseEntity<?> getUpdate() {
        try {
            log.info("================ CONNEXION ETABLIE GET-UPDATE (local) ================");
            // The service result is returned as-is with 200.
            return ResponseEntity.ok(updateConfigService.findTop2ByIsNewUpdateOrderByCreateAtDesc());
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException maps to 400 and EntityNotFoundException to 404; anything
            // else is a 500 whose message is prefixed.
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recuperation de la configuration de mise a jour " + e.getMessage()));
        }
    }

    @PostMapping("/download-update")
    public ResponseEntity<?> downloadJavaUpdate(@RequestParam String fileUrl,
                                                @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime installTime,
                                                @RequestParam Boolean updateConfirmed) {
        log.info("================ CONNEXION ETABLIE DOWNLOAD (local) ================");
        // The call returns an id without waiting for the transfer, hence 202 Accepted. Exceptions
        // are not caught here and reach Spring's default handling.
        String downloadId = updateDownloadOrchestrationService.beginOrAttachDownload(fileUrl, installTime, updateConfirmed);
        return ResponseEntity.accepted().body(Map.of("downloadId", downloadId));
    }

    /** Sert le fichier preparé localement pour un telechargement termine (GET ou HEAD, avec Range). */
    @RequestMapping(value = "/downloads/{downloadId}/file", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ResponseEntity<?> servePreparedDownloadFile(@PathVariable String downloadId,
                                                       @RequestHeader(value = HttpHeaders.RANGE, required = false) String rangeHeader) {
        log.info("================ SERVE PREPARED DOWNLOAD {} ================", downloadId);
        try {
            // The service builds the whole response, including any Range handling and HEAD
            // behaviour, so its entity is returned untouched.
            return updateLocalPreparedArtifactService.serveCompletedDownload(downloadId, rangeHeader);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the service is reported as 404 rather than 400.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la lecture du fichier : " + e.getMessage()));
        }
    }

    @GetMapping("/downloads/active")
    public ResponseEntity<?> findActiveDownload(@RequestParam String downloadLink) {
        // Gives 200 with {"downloadId": id} when the service finds one for this link, otherwise
        // 204 with no body.
        return downloadProgressService.findActiveDownloadId(downloadLink)
                .map(id -> ResponseEntity.ok(Map.of("downloadId", id)))
                .orElse(ResponseEntity.noContent().build());
    }

    @GetMapping("/downloads/{downloadId}/status")
    public ResponseEntity<?> getDownloadStatus(@PathVariable String downloadId) {
        Optional<UpdateDownloadStatusDto> status = downloadProgressService.getDownloadStatus(downloadId);
        // An unknown downloadId yields a 404 with an empty body.
        return status.map(ResponseEntity::ok).orElse(ResponseEntity.notFound().build());
    }

    @GetMapping("/install-status")
    public ResponseEntity<?> installStatus() {
        // Reads the installed state from the application directory on each call; nothing is cached
        // here.
        return ResponseEntity.ok(
                InstalledUpdateState.read(UpdaterManager.getAppDirectory()));
    }

    @PostMapping("/make-update")
    public ResponseEntity<?> makeUpdate() {
        try {
            UpdateConfig result = updateConfigService.makeUpdate();
            // A null short version is replaced by "" because Map.of throws NullPointerException on
            // null values.
            String version = result.getShortVersion() == null ? "" : result.getShortVersion();
            // 202 with status LAUNCHING, for example {"status":"LAUNCHING","version":"2.4"}.
            return ResponseEntity.accepted().body(Map.of("status", "LAUNCHING", "version", version));
        } catch (IllegalStateException e) {
            log.warn("Lancement de mise à jour refusé : {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        }
    }

    /** Marque la mise a jour comme installee (local). */
    @PostMapping("/make-as-updated")
    public ResponseEntity<?> makeAsUpdated(@RequestBody UpdateConfig updateConfig) {
        log.info("================ CONNEXION ETABLIE MARK AS UPDATED (local) ================");
        // The request body is handed to the service and its return value is sent back with 200.
        return ResponseEntity.ok(updateConfigService.markAsUpdated(updateConfig));
    }

    @GetMapping(value = "/progress/{downloadId}", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamProgress(@PathVariable String downloadId) {
        log.info("================ CONNEXION ETABLIE PROGRESS (local) ================");
        // Returns the SseEmitter, so Spring keeps the response open and streams the events that
        // the service pushes for this downloadId.
        return downloadProgressService.createEmitter(downloadId);
    }
}
