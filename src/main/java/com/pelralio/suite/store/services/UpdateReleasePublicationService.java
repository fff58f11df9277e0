/*
 * Contract for publishing update releases, either from a multipart upload or from a file already
 * assembled on disk, for listing them with optional platform, extension, version and text filters
 * as a full list or a page, for finding the latest release of a platform and extension, and for
 * deleting one by id.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.PublishedUpdateReleaseDto;
import com.pelralio.suite.store.models.UpdateConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface UpdateReleasePublicationService {

    PublishedUpdateReleaseDto publishMultipart(MultipartFile file, String platform, String extension,
            String version, String releaseNotes, String checksum);

    /**
     * The on-disk path and the file name to record are passed as separate arguments.
     */
    PublishedUpdateReleaseDto publishAssembledFile(Path assembledFile, String platform, String extension,
            String version, String releaseNotes, String checksum, String originalFileName);

    List<UpdateConfig> listReleases(Optional<String> platform, Optional<String> extension,
            Optional<String> version, Optional<String> search);

    Page<UpdateConfig> listReleasesPage(Optional<String> platform, Optional<String> extension,
            Optional<String> version, Optional<String> search, Pageable pageable);

    Optional<UpdateConfig> findLatestRelease(String platform, String extension, String excludeVersion);

    void deleteRelease(String releaseId);
}
