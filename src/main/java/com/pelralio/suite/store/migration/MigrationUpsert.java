/*
 * Writes one mapped entity into the target repository and records the outcome in the phase result.
 * A dry run only counts a skip and touches nothing. Otherwise the apiObjetId rewrite is applied to
 * the mapped entity. An existing row is either skipped or overwritten, depending on the run
 * settings, and a new row is saved as given. Every database step runs between begin and end of the
 * import context.
 */
package com.pelralio.suite.store.migration;

import com.pelralio.suite.store.support.MigrationImportContext;

import org.springframework.beans.BeanUtils;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Upsert sans {@code deleteAll()} : {@link JpaRepository#existsById} puis insert ou update.
 */
public final class MigrationUpsert {

    private MigrationUpsert() {}

    public static <T, ID> void upsert(
            JpaRepository<T, ID> repo,
            T mapped,
            ID id,
            MigrationProperties props,
            MigrationPhaseResult result
    ) {
        if (MigrationRunEffective.dryRun(props)) {
            result.incrementSkipped();
            return;
        }
        try {
            // The context opened here is closed in the finally block, so it also ends on the
            // skip-existing return and when a repository call throws.
            MigrationImportContext.begin();
            MigrationApiObjetIdRewrite.applyIfNeeded(mapped, props);
            if (repo.existsById(id)) {
                if (MigrationRunEffective.skipExisting(props)) {
                    result.incrementSkipped();
                    return;
                }
                T existing = repo.findById(id).orElseThrow();
                // All properties except id are copied onto the loaded entity, so the stored row
                // keeps its identity while taking the mapped values.
                BeanUtils.copyProperties(mapped, existing, "id");
                MigrationApiObjetIdRewrite.applyIfNeeded(existing, props);
                repo.save(existing);
                // An update is counted as inserted too, so the result does not separate updates
                // from new rows.
                result.incrementInserted();
            } else {
                repo.save(mapped);
                result.incrementInserted();
            }
        } finally {
            MigrationImportContext.end();
        }
    }
}
