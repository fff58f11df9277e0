/*
 * Sets out a chunked release upload. initUpload takes the file metadata, declared total size and
 * sha256, and getStatus, uploadChunk, completeUpload and abortUpload then each act on one session
 * named by a String uploadId.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ChunkedUploadInitResponse;
import com.pelralio.suite.store.dto.ChunkedUploadStatusResponse;
import com.pelralio.suite.store.dto.PublishedUpdateReleaseDto;

import org.springframework.web.multipart.MultipartFile;

public interface ChunkedReleaseUploadService {

    ChunkedUploadInitResponse initUpload(String fileName, String version, long totalSize,
            String platform, String channel, String description, String forceUpdateMinVersion, String sha256);

    ChunkedUploadStatusResponse getStatus(String uploadId);

    ChunkedUploadStatusResponse uploadChunk(String uploadId, int chunkIndex, MultipartFile chunkFile);

    PublishedUpdateReleaseDto completeUpload(String uploadId);

    void abortUpload(String uploadId);
}
