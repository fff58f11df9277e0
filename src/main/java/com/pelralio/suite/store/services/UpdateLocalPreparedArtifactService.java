/*
 * Contract for serving a completed artifact, given its path and name, as an HTTP response.
 */
package com.pelralio.suite.store.services;

import org.springframework.http.ResponseEntity;

public interface UpdateLocalPreparedArtifactService {

    ResponseEntity<?> serveCompletedDownload(String artifactPath, String fileName);
}
