/*
 * Reads UpdateConfig entries in four ways: all of them newest first, the two newest for an
 * isNewUpdate flag, the latest per app, or by downloadLink.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.UpdateConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UpdateConfigRepository extends JpaRepository<UpdateConfig, String> {

    List<UpdateConfig> findAllByOrderByCreateAtDesc();

    /**
     * Returns at most two rows. Unlike findLatestByDistinctApp, it does not check the deleted
     * flag.
     */
    List<UpdateConfig> findTop2ByIsNewUpdateOrderByCreateAtDesc(Boolean isNewUpdate);

    /**
     * The correlated subquery keeps, for each app, the rows at that app's newest createAt among
     * non-deleted rows with the flag; a null deleted counts as false. Two rows sharing that top
     * createAt are both returned.
     */
    @Query("""
            SELECT u
            FROM UpdateConfig u
            WHERE u.createAt = (
                SELECT MAX(u2.createAt)
                FROM UpdateConfig u2
                WHERE u2.app = u.app
                  AND u2.isNewUpdate = :isNewUpdate
                  AND COALESCE(u2.deleted, false) = false
            )
            AND u.isNewUpdate = :isNewUpdate
            AND COALESCE(u.deleted, false) = false""")
    List<UpdateConfig> findLatestByDistinctApp(@Param("isNewUpdate") Boolean isNewUpdate);

    /**
     * If more than one row has the same link, the Optional return makes Spring Data raise an
     * exception.
     */
    Optional<UpdateConfig> findByDownloadLink(String downloadLink);
}
