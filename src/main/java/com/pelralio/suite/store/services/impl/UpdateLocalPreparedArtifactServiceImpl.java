/*
 * Serves the file of a finished download. The job service maps the download id to its artifact
 * path, and the path guard checks that the file is readable. The shared stream helper then builds
 * the response, with the range header forwarded unchanged.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.UpdateArtifactStreamSupport;
import com.pelralio.suite.store.services.UpdateDownloadJobService;
import com.pelralio.suite.store.services.UpdateLocalArtifactPathGuard;
import com.pelralio.suite.store.services.UpdateLocalPreparedArtifactService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/** Sert le fichier d’un téléchargement terminé. */
@Service
@Profile({"local", "localdev"})
public class UpdateLocalPreparedArtifactServiceImpl implements UpdateLocalPreparedArtifactService {

    @Autowired
    private UpdateDownloadJobService updateDownloadJobService;

    @Autowired
    private UpdateLocalArtifactPathGuard pathGuard;

    @Override
    public ResponseEntity<?> serveCompletedDownload(String downloadId, String rangeHeader) {
        // Unknown or unfinished ids fail here with IllegalArgumentException, before any file
        // access.
        Path artifact = updateDownloadJobService.resolveCompletedArtifactPath(downloadId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Telechargement introuvable ou non termine : " + downloadId));
        Path safe = pathGuard.requireReadableArtifact(artifact.toString());
        String fileName = safe.getFileName().toString();
        try {
            // Any failure while building the response is rethrown as IllegalArgumentException with
            // the original exception as cause.
            return UpdateArtifactStreamSupport.buildFileResponse(safe, fileName, rangeHeader);
        } catch (Exception e) {
            throw new IllegalArgumentException("Lecture du fichier impossible : " + e.getMessage(), e);
        }
    }
}
