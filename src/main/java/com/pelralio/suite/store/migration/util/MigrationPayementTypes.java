/*
 * Builds the ordered, duplicate-free list of payment types for one source row from the
 * payement_types column. It first tries MigrationJdbcUtils.getStringList and, if that gives
 * nothing, splits the column's raw text; the result is never empty.
 */
package com.pelralio.suite.store.migration.util;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.enums.PayementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MigrationPayementTypes {

    private MigrationPayementTypes() {
    }

    /**
     * Extrait une liste {@link PayementType} depuis les colonnes PostgreSQL.
     */
    public static List<PayementType> parse(ResultSet rs, Set<String> labels) throws SQLException {
        List<String> tokens = MigrationJdbcUtils.getStringList(rs, labels, "payement_types");
        if (tokens.isEmpty()) {
            String raw = MigrationJdbcUtils.getString(rs, labels, "payement_types");
            if (raw != null && !raw.isBlank()) {
                String t = raw.trim();
                // A bracketed text such as ["CB",'ESPECE'] loses its first and last characters and
                // every quote, which leaves CB,ESPECE to split.
                if (t.startsWith("[")) {
                    t = t.substring(1, t.length() - 1).replace("\"", "").replace("'", "");
                }
                // Commas and semicolons both act as separators, and blank pieces are dropped.
                for (String p : t.split("[,;]")) {
                    if (!p.isBlank()) {
                        tokens.add(p.trim());
                    }
                }
            }
        }
        List<PayementType> out = new ArrayList<>();
        for (String tok : tokens) {
            PayementType pt = PayementType.fromJson(tok);
            // Only the first occurrence is kept, so the order follows the column.
            if (!out.contains(pt)) {
                out.add(pt);
            }
        }
        // ESPECE is the fallback when neither form yields a token.
        if (out.isEmpty()) {
            out.add(PayementType.ESPECE);
        }
        return out;
    }
}
