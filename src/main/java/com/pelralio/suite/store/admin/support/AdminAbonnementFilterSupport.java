/*
 * Adds an optional partner condition to a hand-built SQL WHERE clause and keeps the argument list
 * in step with each "?" it adds. Every fragment starts with " AND ", so the builder must already
 * hold a WHERE clause. A trimmed value equal to PARTNER_NONE selects rows without a partner, and
 * any other non-blank value is bound as a parameter.
 */
package com.pelralio.suite.store.admin.support;

import java.util.List;

/** Filtre partenaire sur les requêtes SQL des abonnements. */
public final class AdminAbonnementFilterSupport {

    /**
     * Sentinel compared after trimming. It is never bound as an argument.
     */
    public static final String PARTNER_NONE = "__NONE__";

    private AdminAbonnementFilterSupport() {}

    public static void appendAbonnementPartnerFilter(StringBuilder where, List<Object> args, String filterPartner) {
        if (filterPartner == null || filterPartner.isBlank()) {
            return;
        }
        String p = filterPartner.trim();
        if (PARTNER_NONE.equals(p)) {
            where.append(" AND (a.local_partner_id IS NULL OR TRIM(a.local_partner_id) = '')");
            return;
        }
        where.append(" AND a.local_partner_id = ?");
        args.add(p);
    }

    public static void appendJoinedAbonnementPartnerFilter(StringBuilder where, List<Object> args,
                                                           String filterPartner, String abonnementAlias) {
        if (filterPartner == null || filterPartner.isBlank()) {
            return;
        }
        String p = filterPartner.trim();
        String a = abonnementAlias;
        // A null abonnement id also counts as no partner, so rows with no matching abonnement row
        // pass this filter. The alias is concatenated into the SQL text as given.
        if (PARTNER_NONE.equals(p)) {
            where.append(" AND (").append(a).append(".id IS NULL OR ").append(a)
                    .append(".local_partner_id IS NULL OR TRIM(").append(a).append(".local_partner_id) = '')");
            return;
        }
        where.append(" AND ").append(a).append(".local_partner_id = ?");
        args.add(p);
    }
}
