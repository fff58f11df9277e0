/*
 * Finds the most recently updated download job for a link, filtered by one status or by a set of
 * statuses.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.UpdateDownloadJob;
import com.pelralio.suite.store.models.UpdateDownloadJobStatus;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UpdateDownloadJobRepository extends JpaRepository<UpdateDownloadJob, String> {

    /**
     * findFirst with updatedAt descending returns only the newest match, so older jobs for the
     * link with those statuses are ignored.
     */
    Optional<UpdateDownloadJob> findFirstByDownloadLinkAndStatusInOrderByUpdatedAtDesc(
            String downloadLink,
            Collection<UpdateDownloadJobStatus> values
    );

    Optional<UpdateDownloadJob> findFirstByDownloadLinkAndStatusOrderByUpdatedAtDesc(
            String downloadLink,
            UpdateDownloadJobStatus status
    );
}
