/*
 * Runs a query through Spring's JdbcTemplate and maps each row with a callback that also receives
 * the row's lowercase column labels, so a mapper can skip columns a source table lacks. The labels
 * are read from metadata once, on the first row, and the same set is passed for every later row.
 */
package com.pelralio.suite.store.migration.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/** Requêtes JDBC avec noms de colonnes réels. */
public final class MigrationJdbcQuery {

    private MigrationJdbcQuery() {}

    @FunctionalInterface
    public interface RowMapperWithLabels<T> {
        T map(ResultSet rs, Set<String> columnLabels) throws SQLException;
    }

    public static <T> List<T> fetchAll(
            JdbcTemplate jdbc,
            String sql,
            Object[] args,
            RowMapperWithLabels<T> mapper) throws DataAccessException {
        return jdbc.query(sql, (ResultSetExtractor<List<T>>) rs -> {
            // Stays null when the query returns no rows, so metadata is never read and an empty
            // list comes back.
            Set<String> labels = null;
            List<T> list = new ArrayList<>();
            while (rs.next()) {
                if (labels == null) {
                    labels = MigrationJdbcUtils.columnLabels(rs);
                }
                list.add(mapper.map(rs, labels));
            }
            return list;
        }, args);
    }
}
