package com.pelralio.suite.store.presence;

import java.time.YearMonth;

/** Règles de clôture de période de paie (pur, pas d'I/O). */
public final class PresenceClotureRegles {

    private PresenceClotureRegles() {
    }

    /**
     * Une période de paie est clôturable si elle est strictement antérieure au mois en cours.
     */
    public static boolean periodeCloturable(YearMonth periode, YearMonth maintenant) {
        // A missing period or reference month is treated as not closable rather than raising an
        // error.
        if (periode == null || maintenant == null) {
            return false;
        }
        // Strict comparison: the current month itself is never closable, e.g. March with now =
        // March gives false, February gives true.
        return periode.isBefore(maintenant);
    }
}
