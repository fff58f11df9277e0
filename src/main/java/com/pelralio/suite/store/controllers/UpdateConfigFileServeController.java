package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.UpdateConfigArtifactPathService;
import com.pelralio.suite.store.services.UpdateConfigDistributionArtifacts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourceRegion;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@RequestMapping("/api/update-config")
@CrossOrigin(origins = "*")
public class UpdateConfigFileServeController {

    /**
     * Turns a requested file name into a filesystem path, or throws IllegalArgumentException when
     * it cannot.
     */
    @Autowired
    private UpdateConfigArtifactPathService updateConfigArtifactPathService;

    /**
     * The .+ pattern keeps the extension inside fileName; without it Spring could cut the part
     * after the last dot, for example turning app.zip into app.
     */
    @RequestMapping(value = "/file/{fileName:.+}", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ResponseEntity<?> serveUpdateFile(
            @PathVariable("fileName") String fileName,
            @RequestHeader(value = "Range", required = false) String rangeHeader
    ) {
        log.info("================ SERVE UPDATE FILE {} ================", fileName);
        // Invalid names are rejected with 400 before any filesystem lookup is attempted.
        if (!UpdateConfigDistributionArtifacts.isDownloadableFileName(fileName)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Seuls les fichiers .zip, .exe et .apk sont servis pour la mise a jour."));
        }

        Path resolved;
        try {
            // A resolution failure is reported as 404, using the service's message.
            resolved = updateConfigArtifactPathService.resolveUpdateFile(fileName);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        }

        long fileLength;
        try {
            // The size is read up front because both the full response and every range calculation
            // depend on it.
            fileLength = Files.size(resolved);
        } catch (IOException e) {
            log.warn("Impossible de lire la taille du fichier {}: {}", resolved, e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Lecture du fichier impossible: " + e.getMessage()));
        }

        FileSystemResource resource = new FileSystemResource(resolved);
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(resolveContentType(fileName));
        responseHeaders.setContentDispositionFormData("attachment", fileName);
        // Tells clients that byte ranges are accepted, so a download can resume with a Range
        // header.
        responseHeaders.set(HttpHeaders.ACCEPT_RANGES, "bytes");

        // Without a Range header the whole file is returned as 200 with its exact length.
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return ResponseEntity.ok()
                    .headers(responseHeaders)
                    .contentLength(fileLength)
                    .body(resource);
        }

        List<HttpRange> ranges;
        try {
            // A malformed header such as "bytes=abc" makes parseRanges throw, which is answered
            // with 416 and the total length.
            ranges = HttpRange.parseRanges(rangeHeader);
        } catch (IllegalArgumentException e) {
            responseHeaders.set(HttpHeaders.CONTENT_RANGE, "bytes */" + fileLength);
            return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                    .headers(responseHeaders)
                    .build();
        }

        // An empty parse result is treated like having no Range header, so the full file is sent.
        if (ranges.isEmpty()) {
            return ResponseEntity.ok()
                    .headers(responseHeaders)
                    .contentLength(fileLength)
                    .body(resource);
        }

        // Seule la première plage demandée est servie
        HttpRange first = ranges.get(0);
        // For a 1000-byte file, "bytes=200-299" gives 200 and 299, "bytes=100-" gives 100 and 999,
        // and the suffix "bytes=-300" gives 700 and 999, because the end is capped at the last
        // byte.
        long start = first.getRangeStart(fileLength);
        long end = first.getRangeEnd(fileLength);
        // Rejects a range that starts past the end, for example "bytes=1500-" on a 1000-byte file.
        // An empty file fails here for every range, because its last index is -1.
        if (start > end || start >= fileLength) {
            responseHeaders.set(HttpHeaders.CONTENT_RANGE, "bytes */" + fileLength);
            return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                    .headers(responseHeaders)
                    .build();
        }

        // The range is inclusive at both ends: 200 to 299 is 100 bytes, giving a Content-Range of
        // "bytes 200-299/1000".
        long contentLength = end - start + 1;
        responseHeaders.set(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + fileLength);
        return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT)
                .headers(responseHeaders)
                .contentLength(contentLength)
                .body(new ResourceRegion(resource, start, contentLength));
    }

    private static MediaType resolveContentType(String fileName) {
        // The match ignores case, so APP.APK also gets the Android package type; every other
        // allowed name is sent as a generic byte stream.
        if (fileName != null && fileName.toLowerCase().endsWith(".apk")) {
            return MediaType.parseMediaType("application/vnd.android.package-archive");
        }
        return MediaType.APPLICATION_OCTET_STREAM;
    }
}
