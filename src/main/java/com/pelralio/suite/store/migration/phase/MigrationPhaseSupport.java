/*
 * Reads a source table in pages using keyset pagination and writes each mapped row into a JPA
 * repository through MigrationUpsert. Problems are recorded in the caller's MigrationPhaseResult
 * instead of being thrown. Each query is the caller's filtered SELECT plus an optional cursor
 * condition, an ascending ORDER BY and a LIMIT. The id of the last row read becomes the cursor for
 * the next page. concatArgs keeps the bound values in the order of their placeholders.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationRunEffective;
import com.pelralio.suite.store.migration.MigrationUpsert;
import com.pelralio.suite.store.migration.jdbc.MigrationJdbcQuery;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.jdbc.core.JdbcTemplate;

final class MigrationPhaseSupport {

    private static final Logger log = LoggerFactory.getLogger(MigrationPhaseSupport.class);

    private MigrationPhaseSupport() {
    }

    /**
     * This overload pages on the id column and delegates to the full version below.
     */
    static <T, ID> void migrateRows(
            JdbcTemplate migrationJdbc,
            String sqlWithoutOrder,
            Object[] args,
            MigrationJdbcQuery.RowMapperWithLabels<T> mapper,
            JpaRepository<T, ID> repository,
            Function<T, ID> idGetter,
            MigrationProperties props,
            MigrationPhaseResult result) {
        migrateRows(migrationJdbc, sqlWithoutOrder, args, "id", mapper, repository, idGetter, props, result);
    }

    /**
     * Traitement par lot via keyset sur {@code orderByColumnForPaging} ({@code id} par defaut).
     */
    static <T, ID> void migrateRows(
            JdbcTemplate migrationJdbc,
            String sqlWithoutOrder,
            Object[] args,
            String orderByColumnForPaging,
            MigrationJdbcQuery.RowMapperWithLabels<T> mapper,
            JpaRepository<T, ID> repository,
            Function<T, ID> idGetter,
            MigrationProperties props,
            MigrationPhaseResult result) {
        // A null args array counts as no filter values, so concatArgs always receives an array.
        Object[] bindArgs = args != null ? args : new Object[0];
        String orderCol = orderByColumnForPaging == null || orderByColumnForPaging.isBlank()
                ? "id"
                : orderByColumnForPaging;

        // A configured batch size of zero or less falls back to 100 rows per page.
        int batchSizeSrc = MigrationRunEffective.batchSize(props);
        if (batchSizeSrc <= 0) {
            batchSizeSrc = 100;
        }
        String phase = result.getPhaseName();
        int pageNum = 0;
        int totalSourceRows = 0;
        // A null cursor marks the first page, whose query has no "> ?" condition.
        Object lastId = null;
        while (true) {
            String sql;
            Object[] batchParams;
            if (lastId == null) {
                sql = sqlWithoutOrder + " ORDER BY " + orderCol + " ASC LIMIT ?";
                batchParams = concatArgs(bindArgs, new Object[]{batchSizeSrc});
            } else {
                // The cursor is joined with AND, so sqlWithoutOrder must already hold a WHERE
                // clause. The bound values are the caller's, then lastId, then the batch size.
                sql = sqlWithoutOrder + " AND " + orderCol + " > ? ORDER BY " + orderCol + " ASC LIMIT ?";
                batchParams = concatArgs(bindArgs, new Object[]{lastId, batchSizeSrc});
            }
            List<T> rows;
            try {
                rows = MigrationJdbcQuery.fetchAll(migrationJdbc, sql, batchParams, mapper);
            } catch (DataAccessException e) {
                String detail = e.getMostSpecificCause() != null
                        ? e.getMostSpecificCause().getMessage()
                        : e.getMessage();
                // On a read failure the phase stops at once: rows from earlier pages stay
                // upserted, and the closing summary log is skipped.
                result.addError("Phase ignoree — lecture source impossible (table absente, schema, droits) : " + detail);
                return;
            }

            // An empty page ends the loop; when it is the first page, the source filter matched
            // nothing.
            if (rows.isEmpty()) {
                if (pageNum == 0) {
                    log.info("[migration] Phase [{}] pagination : aucune ligne à traiter (filtre source)", phase);
                }
                break;
            }
            pageNum++;
            totalSourceRows += rows.size();
            log.info(
                    "[migration] Phase [{}] lot {} : {} ligne(s) lue(s), cumul source={}, taille lot={}, tri={}{}",
                    phase,
                    pageNum,
                    rows.size(),
                    totalSourceRows,
                    batchSizeSrc,
                    orderCol,
                    lastId == null ? "" : ", curseur > " + lastId);

            for (T row : rows) {
                ID id = idGetter.apply(row);
                // A row whose id is null or an empty string is recorded as an error and not
                // upserted.
                if (id == null || (id instanceof String s && s.isEmpty())) {
                    result.addError("ligne sans id");
                    continue;
                }
                try {
                    MigrationUpsert.upsert(repository, row, id, props, result);
                } catch (Exception e) {
                    // A failing upsert is recorded with its id and message, and the remaining rows
                    // of the page are still processed.
                    result.addError(id + ": " + e.getMessage());
                }
            }
            // A short page proves the end and saves one query. For example, a batch of 100 over
            // 250 rows reads 100, 100 and 50 rows, then stops. Exactly 200 rows need a third query
            // that comes back empty.
            if (rows.size() < batchSizeSrc) {
                break;
            }
            T lastRow = rows.get(rows.size() - 1);
            // The cursor comes from idGetter, so the paging column must hold the same value as the
            // id for the next page to start after this row. A null id on the last row stops paging
            // with a warning.
            lastId = idGetter.apply(lastRow);
            if (lastId == null) {
                log.warn("[migration] Phase [{}] lot {} : dernier id null, arrêt pagination", phase, pageNum);
                break;
            }
        }
        if (pageNum > 0) {
            log.info(
                    "[migration] Phase [{}] pagination terminée : {} lot(s), {} ligne(s) lue(s) au total depuis la source",
                    phase,
                    pageNum,
                    totalSourceRows);
        }
    }

    /**
     * For example, prefix [a, b] and tail [42, 100] give [a, b, 42, 100]: filter values, then the
     * cursor, then the LIMIT.
     */
    private static Object[] concatArgs(Object[] prefix, Object[] tail) {
        Object[] out = new Object[prefix.length + tail.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(tail, 0, out, prefix.length, tail.length);
        return out;
    }
}
