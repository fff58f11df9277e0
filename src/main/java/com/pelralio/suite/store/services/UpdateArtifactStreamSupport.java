package com.pelralio.suite.store.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourceRegion;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Helpers partagés pour servir un artefact de mise à jour depuis le disque, avec prise en charge de HTTP Range.
 */
public final class UpdateArtifactStreamSupport {

    private UpdateArtifactStreamSupport() {}

    public static ResponseEntity<?> buildFileResponse(Path resolved, String downloadFileName, String rangeHeader) throws IOException {
        long fileLength = Files.size(resolved);
        FileSystemResource resource = new FileSystemResource(resolved);
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        responseHeaders.setContentDispositionFormData("attachment", downloadFileName);
        responseHeaders.set(HttpHeaders.ACCEPT_RANGES, "bytes");
        // A missing or blank Range header falls through to the full-file response at the end.
        if (rangeHeader != null && !rangeHeader.isBlank()) {
            List<HttpRange> ranges;
            try {
                ranges = HttpRange.parseRanges(rangeHeader);
            } catch (IllegalArgumentException ex) {
                responseHeaders.set(HttpHeaders.CONTENT_RANGE, "bytes */" + fileLength);
                return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                        .headers(responseHeaders)
                        .build();
            }
            // An empty parsed list is treated like no Range header.
            if (ranges.isEmpty()) {
                return ResponseEntity.ok().headers(responseHeaders).contentLength(fileLength).body(resource);
            }
            // Only the first range is served and any further ranges are ignored, so a multi-range
            // request gets a single-part 206.
            HttpRange first = ranges.get(0);
            // For a 1000-byte file, bytes=200- gives start 200 and end 999, and the suffix form
            // bytes=-100 gives 900 to 999.
            long start = first.getRangeStart(fileLength);
            long end = first.getRangeEnd(fileLength);
            // A start at or past the end is unsatisfiable: bytes=1000- on a 1000-byte file fails,
            // and so does any range on an empty file.
            if (start > end || start >= fileLength) {
                responseHeaders.set(HttpHeaders.CONTENT_RANGE, "bytes */" + fileLength);
                return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                        .headers(responseHeaders)
                        .build();
            }
            // Bounds are inclusive, so 200 to 999 is 800 bytes, which is also the length handed to
            // the ResourceRegion.
            long contentLength = end - start + 1;
            responseHeaders.set(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + fileLength);
            return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT)
                    .headers(responseHeaders)
                    .contentLength(contentLength)
                    .body(new ResourceRegion(resource, start, contentLength));
        }
        return ResponseEntity.ok().headers(responseHeaders).contentLength(fileLength).body(resource);
    }
}
