/*
 * Exposes REST endpoints for publishing update release artifacts and for querying the releases
 * already published. An artifact arrives either in one multipart request or through a chunked
 * sequence: init, chunks posted by index, optional status polls, then complete (or abort), all
 * tied together by the upload_id string. Publishing and queries go to the publication service, and
 * chunked steps go to the chunked upload service. Most endpoints turn IllegalArgumentException
 * into 400 and other caught exceptions into 409, each with a ReponseError carrying the exception
 * message.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.ChunkedUploadInitResponse;
import com.pelralio.suite.store.dto.ChunkedUploadStatusResponse;
import com.pelralio.suite.store.dto.PublishedUpdateReleaseDto;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ChunkedReleaseUploadService;
import com.pelralio.suite.store.services.UpdateReleasePublicationService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Upload des artefacts de mise à jour.
 */
@RestController
@RequestMapping("/api/update-config/releases")
@CrossOrigin(origins = "*")
public class UpdateConfigReleaseAdminController {

    /**
     * Handles single-request publishing, listing with optional filters and the latest-release
     * lookup.
     */
    @Autowired
    private UpdateReleasePublicationService updateReleasePublicationService;

    /**
     * Handles every chunked upload step; this controller keeps no upload state itself and only
     * forwards the upload_id.
     */
    @Autowired
    private ChunkedReleaseUploadService chunkedReleaseUploadService;



    @PostMapping("/upload/init")
    public ResponseEntity<?> initChunkedUpload(
            @RequestParam("file_name") String fileName,
            @RequestParam("file_size") long fileSize,
            @RequestParam("platform") String platform,
            @RequestParam("extension") String extension,
            @RequestParam("version_name") String versionName,
            @RequestParam("version_number") String versionNumber,
            @RequestParam(value = "release_note", required = false) String releaseNote,
            @RequestParam(value = "upload_id", required = false) String uploadId
    ) {
        // A null release_note becomes "" before the call, so the service never receives null for
        // it. upload_id is optional and is passed through as is, possibly null.
        try {
            final ChunkedUploadInitResponse response = chunkedReleaseUploadService.initUpload(
                    uploadId,
                    fileName,
                    fileSize,
                    platform,
                    extension,
                    versionName,
                    versionNumber,
                    releaseNote == null ? "" : releaseNote
            );
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException e) {
            // Argument errors from the service become 400, with the exception message sent back to
            // the client in the body.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other exception becomes 409 Conflict rather than a 500, with its message in the
            // body.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        }
    }

    @GetMapping("/upload/status")
    public ResponseEntity<?> chunkedUploadStatus(@RequestParam("upload_id") String uploadId) {
        // Only IllegalArgumentException is caught here, so any other exception from getStatus is
        // left to Spring's default error handling.
        try {
            return ResponseEntity.ok(chunkedReleaseUploadService.getStatus(uploadId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        }
    }

    /**
     * Each chunk is posted with its chunk_index, and the response is the upload status after that
     * chunk is handled.
     */
    @PostMapping("/upload/chunk")
    public ResponseEntity<?> uploadChunk(
            @RequestParam("upload_id") String uploadId,
            @RequestParam("chunk_index") int chunkIndex,
            @RequestParam("chunk") MultipartFile chunk
    ) {
        try {
            final ChunkedUploadStatusResponse status = chunkedReleaseUploadService.uploadChunk(
                    uploadId,
                    chunkIndex,
                    chunk
            );
            return ResponseEntity.ok(status);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Unlike the other endpoints, IllegalStateException also maps to 400 here instead of
            // falling through to 409.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        }
    }

    @PostMapping("/upload/complete")
    public ResponseEntity<?> completeChunkedUpload(@RequestParam("upload_id") String uploadId) {
        try {
            // Completion turns the chunks of an upload into a published release and returns the
            // same DTO type as the single-request upload.
            final PublishedUpdateReleaseDto dto = chunkedReleaseUploadService.completeUpload(uploadId);
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        }
    }

    /**
     * No try block here, so any exception from abortUpload is left to Spring's default error
     * handling. On a normal return the response is always 204 with no body.
     */
    @DeleteMapping("/upload/abort")
    public ResponseEntity<Void> abortChunkedUpload(@RequestParam("upload_id") String uploadId) {
        chunkedReleaseUploadService.abortUpload(uploadId);
        return ResponseEntity.noContent().build();
    }

    /**
     * Single-request alternative to the chunked flow: the whole artifact comes as one multipart
     * "file" part.
     */
    @PostMapping("/upload")
    public ResponseEntity<?> uploadRelease(
            @RequestParam("file") MultipartFile file,
            @RequestParam("platform") String platform,
            @RequestParam("extension") String extension,
            @RequestParam("version_name") String versionName,
            @RequestParam("version_number") String versionNumber,
            @RequestParam(value = "release_note", required = false) String releaseNote
    ) {
        try {
            // As in init, a missing release_note is sent to the service as "" so both paths pass
            // the same note value.
            final PublishedUpdateReleaseDto dto =
                    updateReleasePublicationService.publishMultipart(
                            file,
                            platform,
                            extension,
                            versionName,
                            versionNumber,
                            releaseNote == null ? "" : releaseNote
                    );
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any failure other than an argument error is reported as 409, matching the chunked
            // endpoints.
            return ResponseEntity
                    .status(HttpStatus.CONFLICT)
                    .body(new ReponseError(HttpStatus.CONFLICT, e.getMessage()));
        }
    }

    /**
     * Filters are all optional. Absent ones become Optional.empty, so the service gets no null
     * arguments. No exception is caught in this endpoint.
     */
    @GetMapping
    public ResponseEntity<List<UpdateConfig>> list(
            @RequestParam(value = "suite_product", required = false) String suiteProduct,
            @RequestParam(value = "app", required = false) String app,
            @RequestParam(value = "app_platform", required = false) String appPlatform,
            @RequestParam(value = "extension", required = false) String extension
    ) {
        final List<UpdateConfig> list =
                updateReleasePublicationService.listReleases(
                        Optional.ofNullable(suiteProduct),
                        Optional.ofNullable(app),
                        Optional.ofNullable(appPlatform),
                        Optional.ofNullable(extension)
                );
        return ResponseEntity.ok(list);
    }

    /**
     * suite_product falls back to "DUKA" when omitted, while app and extension are required.
     */
    @GetMapping("/latest")
    public ResponseEntity<?> latest(
            @RequestParam(value = "suite_product", required = false, defaultValue = "DUKA")
            String suiteProduct,
            @RequestParam("app") String app,
            @RequestParam("extension") String extension
    ) {
        try {
            // If a release is found it is returned with 200; if none is found the response is 204
            // No Content with an empty body rather than 404.
            return updateReleasePublicationService.findLatestRelease(suiteProduct, app, extension)
                    .map(ResponseEntity::ok)
                    .orElse(ResponseEntity.noContent().build());
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is mapped, to 400; other exceptions from the lookup
            // are not caught here.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        }
    }
}
