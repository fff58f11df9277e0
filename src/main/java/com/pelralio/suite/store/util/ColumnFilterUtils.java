/*
 * Turns free-form column filter input (an operator word and a text, number or date value) into JPA
 * Criteria predicates or native SQL fragments. Every method first passes the operator through
 * normalizeOperator, so only the codes gt, lt, gte, lte, eq and contains reach the switches. Dates
 * go through parseDayBounds, which yields a half-open day [dayStart, nextDayStart) that
 * datePredicate uses directly. appendNativeDateFilter instead writes SQL that rebuilds the next
 * day with INTERVAL '1 day', and the value bound to its parameter should come from
 * bindDateParamValue with the same operator. Input that parses as neither a number nor a date
 * falls back to a case-insensitive LIKE on to_char text.
 */
package com.pelralio.suite.store.util;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

public final class ColumnFilterUtils {

    /**
     * Tried in list order and the first format that parses wins, so "05/03/2024" fails
     * ISO_LOCAL_DATE and is read by dd/MM/yyyy as 5 March.
     */
    private static final List<DateTimeFormatter> DATE_FORMATTERS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("dd/MM/yyyy"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy")
    );

    private ColumnFilterUtils() {
    }

    /**
     * Trims and lowercases before matching, so "Après le" becomes "après le" and maps to gt. Null,
     * blank and unrecognised words all become contains, which is the default behaviour of every
     * predicate builder below.
     */
    public static String normalizeOperator(String operator) {
        if (operator == null || operator.trim().isEmpty()) {
            return "contains";
        }
        return switch (operator.trim().toLowerCase()) {
            case ">", "sup", "superieur", "supérieur", "gt", "greater",
                    "apres", "apres_le", "apres le",
                    "apr\u00E8s", "apr\u00E8s_le", "apr\u00E8s le" -> "gt";
            case "=", "egal", "égale", "equals", "equal", "eq",
                    "exactement", "exactement_le", "exactement le" -> "eq";
            case "<", "inf", "inferieur", "inférieur", "lt", "less",
                    "avant", "avant_le", "avant le" -> "lt";
            case ">=", "gte", "apres_inclus", "apres le inclus",
                    "apr\u00E8s_inclus", "apr\u00E8s le inclus" -> "gte";
            case "<=", "lte", "avant_inclus", "avant le inclus" -> "lte";
            default -> "contains";
        };
    }

    public static Double parseNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Removes non-breaking and ordinary spaces and reads a comma as the decimal point: "1
            // 234,5" gives 1234.5. "1.234,5" becomes "1.234.5", fails to parse and returns null,
            // which callers treat as "match as text".
            String normalized = value.trim()
                    .replace('\u00A0', ' ')
                    .replace(" ", "")
                    .replace(",", ".");
            return Double.parseDouble(normalized);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static LocalDate parseDate(String value) {
        DayBounds bounds = parseDayBounds(value);
        // For an input with an offset, the date is taken in that input's own offset, not in UTC.
        return bounds == null ? null : bounds.dayStart().toLocalDate();
    }

    /**
     * Borne d'un jour à partir de la saisie.
     * On compare en mode plage exclusive: [dayStart, nextDayStart).
     */
    public static DayBounds parseDayBounds(String value) {
        // Parsers are tried in order: offset date-time, instant, the DATE_FORMATTERS list, then
        // the first ten characters as an ISO date. Null, blank or unparsable input returns null.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String trimmed = value.trim();

        try {
            // The bound here starts at midnight of the parsed date in its own offset, so the
            // range covers that whole day.
            OffsetDateTime odt = OffsetDateTime.parse(trimmed);
            OffsetDateTime dayStart = odt.toLocalDate().atStartOfDay().atOffset(odt.getOffset());
            OffsetDateTime nextDayStart = dayStart.plusDays(1);
            return new DayBounds(dayStart, nextDayStart);
        } catch (DateTimeParseException ignored) {
        }

        try {
            // Unlike the offset branch, dayStart here is the parsed instant itself in UTC, so the
            // range is the 24 hours following that moment.
            Instant instant = Instant.parse(trimmed);
            OffsetDateTime dayStart = instant.atOffset(ZoneOffset.UTC);
            return new DayBounds(dayStart, dayStart.plusDays(1));
        } catch (DateTimeParseException ignored) {
        }

        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                LocalDate date = LocalDate.parse(trimmed, formatter);
                OffsetDateTime dayStart = date.atStartOfDay().atOffset(ZoneOffset.UTC);
                return new DayBounds(dayStart, dayStart.plusDays(1));
            } catch (DateTimeParseException ignored) {
            }
        }

        // Catches inputs with an ISO date prefix that the stricter parsers reject, for example
        // "2024-03-05 10:00" with a space instead of T, which yields 2024-03-05 at midnight UTC.
        if (trimmed.length() >= 10) {
            try {
                LocalDate date = LocalDate.parse(trimmed.substring(0, 10), DateTimeFormatter.ISO_LOCAL_DATE);
                OffsetDateTime dayStart = date.atStartOfDay().atOffset(ZoneOffset.UTC);
                return new DayBounds(dayStart, dayStart.plusDays(1));
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Only eq gives an exact, case-insensitive match. Every other operator, including gt and lt,
     * becomes a substring LIKE, and a null value gives "%%".
     */
    public static Predicate textPredicate(CriteriaBuilder cb, Expression<String> path, String value, String operator) {
        String normalized = value == null ? "" : value.trim().toLowerCase();
        return switch (normalizeOperator(operator)) {
            case "eq" -> cb.equal(cb.lower(path), normalized);
            default -> cb.like(cb.lower(path), "%" + normalized + "%");
        };
    }

    public static Predicate numberPredicate(
            CriteriaBuilder cb,
            Expression<? extends Number> path,
            String value,
            String operator
    ) {
        Double number = parseNumber(value);
        // An unparsable number is matched as text against to_char with the FM pattern, which
        // prints two decimals and no padding, so "12a" is searched as "%12a%".
        if (number == null) {
            String pattern = "%" + (value == null ? "" : value.trim().toLowerCase()) + "%";
            return cb.like(
                    cb.lower(cb.function("to_char", String.class, path, cb.literal("FM999999999999990.00"))),
                    pattern
            );
        }

        // Casting to Double lets the comparisons take the parsed Double whatever Number subtype
        // the column has.
        Expression<Double> asDouble = path.as(Double.class);
        return switch (normalizeOperator(operator)) {
            case "gt" -> cb.gt(asDouble, number);
            case "lt" -> cb.lt(asDouble, number);
            case "gte" -> cb.ge(asDouble, number);
            case "lte" -> cb.le(asDouble, number);
            // value is non-null here because parseNumber succeeded. It is cleaned the same way as
            // in parseNumber, so "12,5" searches "%12.5%", which matches 12.50 and also 112.50.
            case "contains" -> cb.like(
                    cb.lower(cb.function("to_char", String.class, path, cb.literal("FM999999999999990.00"))),
                    "%" + value.trim().toLowerCase().replace('\u00A0', ' ').replace(" ", "").replace(",", ".") + "%"
            );
            // Reached by eq.
            default -> cb.equal(asDouble, number);
        };
    }

    public static Predicate datePredicate(
            CriteriaBuilder cb,
            Expression<?> temporalPath,
            String value,
            String operator
    ) {
        DayBounds bounds = parseDayBounds(value);
        if (bounds == null) {
            Expression<String> dateAsText = cb.function("to_char", String.class, temporalPath, cb.literal("YYYY-MM-DD"));
            String pattern = "%" + (value == null ? "" : value.trim().toLowerCase()) + "%";
            return cb.like(cb.lower(dateAsText), pattern);
        }

        // The raw type lets the comparison methods accept OffsetDateTime bounds against a path of
        // unknown type.
        Expression path = temporalPath;
        OffsetDateTime start = bounds.dayStart();
        OffsetDateTime next = bounds.nextDayStart();

        // The half-open day sets each bound: lt keeps rows before the day, lte keeps rows before
        // the next day so the whole day counts, and gt starts at the next day. For "05/03/2024"
        // with gt the predicate is path >= 2024-03-06T00:00Z.
        return switch (normalizeOperator(operator)) {
            case "lt" -> cb.lessThan(path, start);
            case "lte" -> cb.lessThan(path, next);
            case "gt" -> cb.greaterThanOrEqualTo(path, next);
            case "gte" -> cb.greaterThanOrEqualTo(path, start);
            case "contains" -> {
                Expression<String> dateAsText = cb.function("to_char", String.class, temporalPath, cb.literal("YYYY-MM-DD"));
                // Searches the normalised yyyy-MM-dd form of the parsed date rather than the raw
                // input, so "05/03/2024" still matches the text "2024-03-05".
                yield cb.like(cb.lower(dateAsText), "%" + start.toLocalDate() + "%");
            }
            default -> cb.and(
                    cb.greaterThanOrEqualTo(path, start),
                    cb.lessThan(path, next)
            );
        };
    }

    /**
     * eq and contains both map to "=".
     */
    public static String sqlNumberOperator(String operator) {
        return switch (normalizeOperator(operator)) {
            case "gt" -> ">";
            case "lt" -> "<";
            case "gte" -> ">=";
            case "lte" -> "<=";
            default -> "=";
        };
    }

    public static String sqlDateOperator(String operator) {
        return sqlNumberOperator(operator);
    }

    /**
     * Applique un filtre date sur une colonne timestamp/timestamptz.
     * Égalité => plage exclusive d'un jour; gte/lte incluent le jour complet.
     */
    public static void appendNativeDateFilter(StringBuilder sql, String columnExpr, String paramName, String operator) {
        // Each fragment starts with "AND " and ends with a space, so it can be appended after an
        // existing WHERE condition. Adding INTERVAL '1 day' to the bound gives the same bounds as
        // datePredicate.
        String normalized = normalizeOperator(operator);
        if ("contains".equals(normalized)) {
            sql.append("AND LOWER(TO_CHAR(").append(columnExpr).append(", 'YYYY-MM-DD')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%')) ");
            return;
        }
        switch (normalized) {
            case "lt" -> {
                sql.append("AND ").append(columnExpr).append(" < CAST(:").append(paramName).append(" AS timestamptz) ");
            }
            case "lte" -> {
                sql.append("AND ").append(columnExpr).append(" < (CAST(:").append(paramName)
                        .append(" AS timestamptz) + INTERVAL '1 day') ");
            }
            case "gt" -> {
                sql.append("AND ").append(columnExpr).append(" >= (CAST(:").append(paramName)
                        .append(" AS timestamptz) + INTERVAL '1 day') ");
            }
            case "gte" -> {
                sql.append("AND ").append(columnExpr).append(" >= CAST(:").append(paramName)
                        .append(" AS timestamptz) ");
            }
            default -> {
                // égalité = tout le jour
                sql.append("AND ").append(columnExpr).append(" >= CAST(:").append(paramName)
                        .append(" AS timestamptz) ")
                        .append("AND ").append(columnExpr).append(" < (CAST(:").append(paramName)
                        .append(" AS timestamptz) + INTERVAL '1 day') ");
            }
        }
    }

    /**
     * For contains the bound value is a yyyy-MM-dd string for the LIKE. Otherwise it is dayStart
     * in ISO offset form, such as "2024-03-05T00:00Z", which the SQL casts to timestamptz.
     * Unparsable input is passed on trimmed, and null is passed as "".
     */
    public static Object bindDateParamValue(String value, String operator) {
        String normalized = normalizeOperator(operator);
        if ("contains".equals(normalized)) {
            DayBounds bounds = parseDayBounds(value);
            return bounds != null ? bounds.dayStart().toLocalDate().toString() : (value == null ? "" : value.trim());
        }
        DayBounds bounds = parseDayBounds(value);
        return bounds != null ? bounds.dayStart().toString() : (value == null ? "" : value.trim());
    }

    /**
     * Also true for blank or unknown operators, because they normalise to contains.
     */
    public static boolean isEqualityOrContains(String operator) {
        String op = normalizeOperator(operator);
        return "eq".equals(op) || "contains".equals(op);
    }

    public static boolean isExactText(String operator) {
        return "eq".equals(normalizeOperator(operator));
    }

    /**
     * When built by parseDayBounds, nextDayStart is always exactly one day after dayStart.
     */
    public record DayBounds(OffsetDateTime dayStart, OffsetDateTime nextDayStart) {
    }
}
