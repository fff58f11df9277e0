/*
 * Folds a list of nested string-keyed maps into one new LinkedHashMap, part by part, through
 * mergeInto. mergeInto adds numbers with sum, recurses into nested maps and hands lists to
 * mergeSeries, which matches list items by their "date" or else "jour" value. Every map and list
 * placed in the result comes from copy or mergeSeries, so merging into the result never alters the
 * caller's parts.
 */
package com.pelralio.suite.store.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fusionne des tableaux de bord par structure en un seul : les nombres d'une même clé sont
 * additionnés, les sous-objets fusionnés de même, et les séries (listes d'objets) fusionnées point
 * par point sur leur date ("date" ou "jour"). Les autres valeurs gardent la première non nulle.
 * Taux et moyennes ne sont pas recalculés ici : c'est à l'appelant de le faire.
 */
public final class NumericMapMerger {

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private NumericMapMerger() {
    }

    /**
     * A null list gives an empty map and null parts are skipped; keys keep the order in which they
     * first appear across the parts.
     */
    public static Map<String, Object> merge(List<Map<String, Object>> parts) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (parts == null) {
            return out;
        }
        for (Map<String, Object> part : parts) {
            if (part != null) {
                mergeInto(out, part);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object cur = target.get(e.getKey());
            Object add = e.getValue();
            // A missing key or a null value takes a copy of the incoming value, so a null in an
            // earlier part gives way to the first later non-null. Mismatched kinds, such as a
            // number followed by a string, keep the value already there.
            if (cur == null) {
                target.put(e.getKey(), copy(add));
            } else if (cur instanceof Number a && add instanceof Number b) {
                target.put(e.getKey(), sum(a, b));
            } else if (cur instanceof Map<?, ?> a && add instanceof Map<?, ?> b) {
                // The target map is already a copy owned by the result, so it is merged in place.
                mergeInto((Map<String, Object>) a, (Map<String, Object>) b);
            } else if (cur instanceof List<?> a && add instanceof List<?> b) {
                target.put(e.getKey(), mergeSeries((List<Object>) a, (List<Object>) b));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> c = new LinkedHashMap<>();
            mergeInto(c, (Map<String, Object>) m);
            return c;
        }
        if (value instanceof List<?> l) {
            return mergeSeries(new ArrayList<>(), (List<Object>) l);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> mergeSeries(List<Object> target, List<Object> source) {
        // The target list is copied, but map points found in it are merged in place.
        List<Object> out = new ArrayList<>(target);
        for (Object item : source) {
            // Non-map items, and maps with neither key, are always appended, so [1, 2] merged with
            // [2] gives [1, 2, 2].
            Object key = item instanceof Map<?, ?> m ? seriesKey((Map<String, Object>) m) : null;
            Map<String, Object> same = null;
            if (key != null) {
                // Linear scan in which the first match wins; a second item with the same date in
                // the same source list merges into the point just appended.
                for (Object existing : out) {
                    if (existing instanceof Map<?, ?> em && key.equals(seriesKey((Map<String, Object>) em))) {
                        same = (Map<String, Object>) em;
                        break;
                    }
                }
            }
            if (same != null) {
                mergeInto(same, (Map<String, Object>) item);
            } else {
                out.add(copy(item));
            }
        }
        return out;
    }

    private static Object seriesKey(Map<String, Object> point) {
        // A point that has both keys is matched on "date".
        Object key = point.get("date");
        return key != null ? key : point.get("jour");
    }

    private static Number sum(Number a, Number b) {
        // Integral values are summed as long, so Integer 2 plus Integer 3 gives Long 5; sums past
        // the long range wrap around as long arithmetic does.
        if (isIntegral(a) && isIntegral(b)) {
            return a.longValue() + b.longValue();
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            // Going through toString keeps exact decimals: Integer 1 plus BigDecimal 2.50 gives
            // 3.50.
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        // Any other mix is summed as double, e.g. Integer 1 plus Double 0.5 gives 1.5.
        return a.doubleValue() + b.doubleValue();
    }

    private static boolean isIntegral(Number n) {
        // BigInteger and AtomicLong are not counted as integral, so they take the BigDecimal or
        // double path.
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
