/*
 * Reads typed values from a JDBC row by column name and returns null, an empty list or zero when
 * the column is missing from the label set built by columnLabels, so one mapper can read source
 * tables whose schemas differ. Each getter checks the set through hasColumn before it touches the
 * result set. The numeric and boolean getters check wasNull, so SQL NULL becomes null instead of 0
 * or false. Temporal reads go through a chain of fallbacks that ends in an OffsetDateTime based on
 * UTC.
 */
package com.pelralio.suite.store.migration.jdbc;

import com.pelralio.suite.store.config.StringListConverter;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Utilitaires JDBC pour la migration depuis une base source.
 */
public final class MigrationJdbcUtils {

    private MigrationJdbcUtils() {}

    /** Convertisseur réutilisable (List&lt;String&gt; ↔ chaîne simple). */
    private static final StringListConverter STRING_LIST = new StringListConverter();

    /** Libellés des colonnes du {@link ResultSet}, en minuscules. */
    public static Set<String> columnLabels(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Set<String> set = new HashSet<>();
        // Labels are lowercased with Locale.ROOT, and hasColumn lowercases the requested name the
        // same way, so the driver's casing doesn't matter; repeated labels, as from a join,
        // collapse into one entry.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            set.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return set;
    }

    public static boolean hasColumn(Set<String> labels, String name) {
        // A null label set counts as having no columns, so every getter returns its empty value
        // instead of failing.
        return labels != null && labels.contains(name.toLowerCase(Locale.ROOT));
    }

    public static String getString(ResultSet rs, Set<String> labels, String column) throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        return rs.getString(column);
    }

    public static Integer getInteger(ResultSet rs, Set<String> labels, String column) throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        int v = rs.getInt(column);
        // getInt yields 0 for SQL NULL, so wasNull must be checked right after the read to tell a
        // stored 0 from NULL; the same holds for the other primitive getters below.
        return rs.wasNull() ? null : Integer.valueOf(v);
    }

    public static Double getDouble(ResultSet rs, Set<String> labels, String column) throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        double v = rs.getDouble(column);
        return rs.wasNull() ? null : Double.valueOf(v);
    }

    public static Long getLong(ResultSet rs, Set<String> labels, String column) throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        long v = rs.getLong(column);
        return rs.wasNull() ? null : Long.valueOf(v);
    }

    public static Boolean getBoolean(ResultSet rs, Set<String> labels, String column) throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        boolean v = rs.getBoolean(column);
        return rs.wasNull() ? null : Boolean.valueOf(v);
    }

    /**
     * Lit une colonne temporelle en {@link OffsetDateTime}.
     * <p>
     * Pour la colonne logique {@code delete_at}, si aucune valeur n’est trouvée sous ce nom,
     * on tente aussi l’alias {@code deleted_at}.
     */
    public static OffsetDateTime getOffsetDateTime(ResultSet rs, Set<String> labels, String column)
            throws SQLException {
        OffsetDateTime v = getOffsetDateTimeForColumnName(rs, labels, column);
        // The fallback applies only when the name is exactly "delete_at" and the first read gave
        // null; if neither column exists or both hold NULL, the result is null.
        if (v == null && "delete_at".equals(column)) {
            v = getOffsetDateTimeForColumnName(rs, labels, "deleted_at");
        }
        return v;
    }

    private static OffsetDateTime getOffsetDateTimeForColumnName(ResultSet rs, Set<String> labels, String column)
            throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        // When the metadata yields no matching label, the name-based reader is used instead.
        Integer idx = findColumnIndexByLabel(rs, column);
        if (idx != null) {
            return readOffsetDateTimeAtIndex(rs, idx);
        }
        return readOffsetDateTimeByColumnName(rs, column);
    }

    private static Integer findColumnIndexByLabel(ResultSet rs, String column) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String target = column.toLowerCase(Locale.ROOT);
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String lab = md.getColumnLabel(i);
            // The first matching column is returned, so with repeated labels the leftmost column
            // wins.
            if (lab != null && lab.toLowerCase(Locale.ROOT).equals(target)) {
                return i;
            }
        }
        return null;
    }

    private static OffsetDateTime readOffsetDateTimeAtIndex(ResultSet rs, int columnIndex) throws SQLException {
        try {
            // The typed read keeps the instant of a column with a time zone and takes a column
            // without one as UTC; drivers that cannot convert throw, and the generic read follows.
            OffsetDateTime odt = rs.getObject(columnIndex, OffsetDateTime.class);
            if (odt != null && !rs.wasNull()) {
                return odt;
            }
        } catch (SQLException ignored) {
            // Conversion directe non supportée : lecture générique ci-dessous
        }
        // Reached when the typed read threw or gave null; SQL NULL also ends here as null.
        Object o = rs.getObject(columnIndex);
        if (o == null || rs.wasNull()) {
            return null;
        }
        return convertSqlTemporalToOffsetDateTime(o);
    }

    private static OffsetDateTime readOffsetDateTimeByColumnName(ResultSet rs, String column) throws SQLException {
        try {
            OffsetDateTime odt = rs.getObject(column, OffsetDateTime.class);
            if (odt != null && !rs.wasNull()) {
                return odt;
            }
        } catch (SQLException ignored) {
            // Conversion directe non supportée : lecture générique ci-dessous
        }
        // getTimestamp is tried only when getObject gave null; a non-null object of a type the
        // converter doesn't know yields null and never reaches it.
        Object o = rs.getObject(column);
        if (o != null && !rs.wasNull()) {
            return convertSqlTemporalToOffsetDateTime(o);
        }
        Timestamp ts = rs.getTimestamp(column);
        if (ts != null && !rs.wasNull()) {
            return OffsetDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);
        }
        return null;
    }

    /**
     * Values that carry an instant or offset keep it, and values without one take their wall-clock
     * fields as UTC. A ZonedDateTime at 10:00+02:00 stays 10:00+02:00, and a LocalDateTime of
     * 10:00 becomes 10:00Z.
     */
    private static OffsetDateTime convertSqlTemporalToOffsetDateTime(Object o) {
        if (o instanceof OffsetDateTime odt) {
            return odt;
        }
        if (o instanceof ZonedDateTime zdt) {
            return zdt.toOffsetDateTime();
        }
        if (o instanceof LocalDateTime ldt) {
            return ldt.atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Instant ins) {
            return OffsetDateTime.ofInstant(ins, ZoneOffset.UTC);
        }
        // Timestamp and java.sql.Date both subclass java.util.Date, so they must be tested before
        // the generic Date branch. toLocalDateTime keeps the wall-clock fields, so 10:00 in the
        // JVM's zone becomes 10:00Z.
        if (o instanceof Timestamp ts) {
            return ts.toLocalDateTime().atOffset(ZoneOffset.UTC);
        }
        // The day becomes 00:00 at offset Z.
        if (o instanceof java.sql.Date sd) {
            return sd.toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Date d) {
            return OffsetDateTime.ofInstant(d.toInstant(), ZoneOffset.UTC);
        }
        if (o instanceof LocalDate ld) {
            return ld.atStartOfDay().atOffset(ZoneOffset.UTC);
        }
        // Any other type, such as a String, yields null.
        return null;
    }

    /**
     * Tableaux SQL ou chaînes converties via {@link StringListConverter}.
     */
    public static List<String> getStringList(ResultSet rs, Set<String> labels, String column)
            throws SQLException {
        if (!hasColumn(labels, column)) {
            return new ArrayList<>();
        }
        Object o = rs.getObject(column);
        if (o == null || rs.wasNull()) {
            return new ArrayList<>();
        }
        // An Object[] from a SQL array is copied with toString on each element, and null elements
        // are dropped. Any other array form falls through to the string conversion of the Array
        // object itself.
        if (o instanceof Array sqlArray) {
            Object arr = sqlArray.getArray();
            if (arr instanceof Object[] objects) {
                List<String> out = new ArrayList<>();
                for (Object x : objects) {
                    if (x != null) {
                        out.add(x.toString());
                    }
                }
                return out;
            }
        }
        // A text column, or the toString of any other object, is handed to the shared
        // StringListConverter.
        if (o instanceof String s) {
            return STRING_LIST.convertToEntityAttribute(s);
        }
        return STRING_LIST.convertToEntityAttribute(o.toString());
    }

    /**
     * A missing column and SQL NULL both give 0.
     */
    public static int getIntOrZero(ResultSet rs, Set<String> labels, String column) throws SQLException {
        Integer i = getInteger(rs, labels, column);
        return i != null ? i.intValue() : 0;
    }

    public static double getDoubleOrZero(ResultSet rs, Set<String> labels, String column) throws SQLException {
        Double d = getDouble(rs, labels, column);
        return d != null ? d.doubleValue() : 0.0d;
    }

    public static LocalDate getLocalDate(ResultSet rs, Set<String> labels, String column) throws SQLException {
        if (!hasColumn(labels, column)) {
            return null;
        }
        java.sql.Date d = rs.getDate(column);
        // A missing column and SQL NULL both give null.
        return d != null && !rs.wasNull() ? d.toLocalDate() : null;
    }
}
