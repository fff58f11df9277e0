package com.pelralio.suite.store.services;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compare des numéros de version par leurs groupes de chiffres : "v1.2.10-beta" donne [1, 2, 10],
 * et 1.2 vaut 1.2.0.
 */
public final class UpdateVersionComparator {

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private UpdateVersionComparator() {
    }

    /** Groupes numériques de la version ; liste vide si la version n'en contient aucun. */
    public static List<Integer> parse(String version) {
        List<Integer> parts = new ArrayList<>();
        if (version == null) {
            return parts;
        }
        Matcher m = NUMBER.matcher(version);
        // Text is ignored, so "1.2.0-beta" equals "1.2.0", but "1.2.0-beta2" parses as [1, 2, 0,
        // 2] and ranks higher.
        while (m.find()) {
            String digits = m.group();
            // Very long digit runs are capped rather than overflowing int.
            parts.add(digits.length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(digits));
        }
        return parts;
    }

    /** true si {@code candidate} est strictement plus récente que {@code current}. */
    public static boolean isNewer(String current, String candidate) {
        List<Integer> c = parse(candidate);
        if (c.isEmpty()) {
            return false;
        }
        List<Integer> cur = parse(current);
        // A candidate without digits is never newer. A current version without digits loses to any
        // numbered candidate.
        return cur.isEmpty() || compare(c, cur) > 0;
    }

    /** true si la version installée est égale ou postérieure à celle de la release. */
    public static boolean installedCovers(String installed, String release) {
        List<Integer> i = parse(installed);
        List<Integer> r = parse(release);
        // Either side without digits gives false, so an unparseable installed version never covers
        // a release.
        return !i.isEmpty() && !r.isEmpty() && compare(i, r) >= 0;
    }

    private static int compare(List<Integer> a, List<Integer> b) {
        // Missing trailing parts count as 0: [1, 2] equals [1, 2, 0] and is lower than [1, 2, 1].
        for (int k = 0; k < Math.max(a.size(), b.size()); k++) {
            int x = k < a.size() ? a.get(k) : 0;
            int y = k < b.size() ? b.get(k) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
