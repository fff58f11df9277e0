/*
 * Computes per-ad WhatsApp statistics from referral hits and invoices, with no storage access.
 * compute drops unusable hits and sorts the rest by time, so each conversation identity is
 * credited to the earliest ad it reached. Invoices are grouped by trimmed client id. One pass over
 * the sorted hits builds a per-source accumulator with clicks for the current period and for the
 * equal-length period just before it. Each client-keyed identity then credits its invoices to its
 * first ad, and the accumulators become AdStat rows, sorted by revenue and then by clicks.
 */
package com.pelralio.suite.store.messaging.crm.service;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calcul pur des statistiques par publicité WhatsApp à partir des accroches, des factures du CRM,
 * d'une période courante et de son équivalent précédent de même durée.
 */
public final class WhatsAppAdStatsCalculator {

    private WhatsAppAdStatsCalculator() {
    }

    /** Une accroche publicitaire : message, contenu de la publicité, contact et date. */
    public record ReferralHit(String messageId, String sourceId, String headline, String body,
                              boolean hasMedia, String phoneKey, String clientId, OffsetDateTime at) {
    }

    /** Une facture comptabilisée : client + montant + date. */
    public record InvoiceHit(String clientId, double amount, OffsetDateTime at) {
    }

    /**
     * clicks counts hits, while clients counts distinct identities that clicked in the current
     * period. buyers counts clients with at least one current invoice, and purchases counts those
     * invoices. The growth fields are percentages and are null when the matching New flag is true.
     */
    public record AdStat(
            String sourceId, String headline, String body, String previewMessageId,
            int clicks, int clients, int buyers, int purchases, double revenue, double conversionRate,
            int previousClicks, double previousRevenue, Double clicksGrowth, Double revenueGrowth,
            boolean clicksNew, boolean revenueNew) {
    }

    /**
     * @param referrals
     *            accroches publicitaires
     * @param invoices
     *            factures comptabilisées uniquement (hors remplacée/OFFERT/DEGUSTATION)
     * @param from
     *            début de la période courante (inclus)
     * @param to
     *            fin de la période courante (inclus)
     */
    public static List<AdStat> compute(List<ReferralHit> referrals, List<InvoiceHit> invoices,
                                       OffsetDateTime from, OffsetDateTime to) {
        // An equal or reversed pair of bounds yields an empty list rather than an error.
        if (from == null || to == null || !to.isAfter(from)) {
            return List.of();
        }

        // 1. Attribution chronologique : 1re accroche gagnante par identité de conversation.
        List<ReferralHit> ordered = new ArrayList<>();
        for (ReferralHit r : referrals) {
            // Hits without a date must be dropped here, because the comparator used by the sort
            // below would fail on a null timestamp.
            if (r == null || blank(r.sourceId()) || r.at() == null) {
                continue;
            }
            ordered.add(r);
        }
        // List.sort is stable, so hits that share a timestamp keep their input order, and the
        // earlier one wins the attribution below.
        ordered.sort(Comparator.comparing(ReferralHit::at));

        Map<String, String> firstSourceByIdentity = new HashMap<>();
        Map<String, String> clientByIdentity = new HashMap<>();
        // Attribution uses every hit given, not only the two periods. Because identityOf prefers
        // the client id, only c: identities ever get a client here, so identities keyed by phone
        // or by message never convert in step 3.
        for (ReferralHit r : ordered) {
            String identity = identityOf(r);
            firstSourceByIdentity.putIfAbsent(identity, r.sourceId().trim());
            if (!blank(r.clientId())) {
                clientByIdentity.putIfAbsent(identity, r.clientId().trim());
            }
        }

        // 2. Factures indexées par client.
        Map<String, List<InvoiceHit>> invoicesByClient = new HashMap<>();
        for (InvoiceHit inv : invoices) {
            if (inv == null || blank(inv.clientId()) || inv.at() == null) {
                continue;
            }
            invoicesByClient.computeIfAbsent(inv.clientId().trim(), k -> new ArrayList<>()).add(inv);
        }

        // Période précédente [previousFrom, previousTo[ de même durée, juste avant [from, to].
        OffsetDateTime previousFrom = from.minus(Duration.between(from, to));
        // The previous window ends where the current one starts. For a 30-day period it is the 30
        // days before from, and a timestamp equal to from counts only as current.
        OffsetDateTime previousTo = from;

        // Insertion order follows each source's earliest hit, and the stable final sort keeps that
        // order for rows tied on revenue and clicks.
        Map<String, Mutable> bySource = new LinkedHashMap<>();
        for (ReferralHit r : ordered) {
            Mutable m = bySource.computeIfAbsent(r.sourceId().trim(), Mutable::new);
            m.considerCopy(r);
            if (inCurrent(r.at(), from, to)) {
                // Clicks count every hit, so one contact clicking twice adds 2 clicks but only one
                // identity to periodPhones.
                m.clicks++;
                m.periodPhones.add(identityOf(r));
            } else if (inPrevious(r.at(), previousFrom, previousTo)) {
                m.previousClicks++;
            }
        }

        // 3. Conversions : chaque client attribué à la 1re publicité de ses accroches.
        for (Map.Entry<String, String> entry : firstSourceByIdentity.entrySet()) {
            String clientId = clientByIdentity.get(entry.getKey());
            if (blank(clientId)) {
                continue;
            }
            Mutable m = bySource.get(entry.getValue());
            if (m == null) {
                continue;
            }
            boolean boughtCurrent = false;
            boolean boughtPrevious = false;
            // All of the client's invoices in either window go to the identity's first ad,
            // whatever the date of the click itself.
            for (InvoiceHit inv : invoicesByClient.getOrDefault(clientId, List.of())) {
                if (inCurrent(inv.at(), from, to)) {
                    m.purchases++;
                    m.revenue += inv.amount();
                    boughtCurrent = true;
                } else if (inPrevious(inv.at(), previousFrom, previousTo)) {
                    m.previousRevenue += inv.amount();
                    boughtPrevious = true;
                }
            }
            // A client with three current invoices adds 1 to buyers and 3 to purchases.
            if (boughtCurrent) {
                m.buyers++;
            }
            if (boughtPrevious) {
                m.previousBuyers++;
            }
        }

        List<AdStat> out = new ArrayList<>();
        for (Mutable m : bySource.values()) {
            if (m.clicks == 0 && m.purchases == 0 && m.revenue == 0d) {
                continue; // publicité uniquement sur la période précédente : hors tableau
            }
            int clients = m.periodPhones.size();
            // Buyers are not limited to identities in periodPhones, so this figure is not capped
            // at 100. With 12 clients and 3 buyers it is 25.0.
            double conversion = clients == 0 ? 0d : (m.buyers * 100d) / clients;
            Growth clicksG = growth(m.clicks, m.previousClicks);
            Growth revenueG = growth(m.revenue, m.previousRevenue);
            out.add(new AdStat(
                    m.sourceId,
                    blank(m.headline) ? m.sourceId : m.headline,
                    m.body == null ? "" : m.body,
                    m.previewMessageId,
                    m.clicks, clients, m.buyers, m.purchases, m.revenue, conversion,
                    m.previousClicks, m.previousRevenue,
                    clicksG.rate(), revenueG.rate(), clicksG.isNew(), revenueG.isNew()));
        }
        out.sort(Comparator.comparingDouble(AdStat::revenue).reversed()
                .thenComparing(Comparator.comparingInt(AdStat::clicks).reversed()));
        return out;
    }

    /** Client si connu, sinon téléphone normalisé, sinon identifiant du message. */
    static String identityOf(ReferralHit r) {
        // The c:, p: and m: prefixes keep a client id, a phone key and a message id with the same
        // text apart. Hits with no client, no phone and a null message id all share the identity
        // m:.
        if (!blank(r.clientId())) {
            return "c:" + r.clientId().trim();
        }
        if (!blank(r.phoneKey())) {
            return "p:" + r.phoneKey().trim();
        }
        return "m:" + (r.messageId() == null ? "" : r.messageId());
    }

    private static boolean inCurrent(OffsetDateTime at, OffsetDateTime from, OffsetDateTime to) {
        // Both ends are inclusive here, while inPrevious excludes its end, so the two windows
        // never overlap.
        return at != null && !at.isBefore(from) && !at.isAfter(to);
    }

    private static boolean inPrevious(OffsetDateTime at, OffsetDateTime from, OffsetDateTime to) {
        return at != null && !at.isBefore(from) && at.isBefore(to);
    }

    /**
     * Évolution en % ; sans base antérieure : 0 si courante nulle, sinon « nouveau » (rate null).
     */
    private static Growth growth(double current, double previous) {
        // Previous 100 and current 150 give 50.0. With previous 0, a positive current gives a null
        // rate flagged as new, and a current of 0 gives 0.0.
        if (previous == 0d) {
            return current > 0d ? new Growth(null, true) : new Growth(0d, false);
        }
        return new Growth(((current - previous) * 100d) / previous, false);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private record Growth(Double rate, boolean isNew) {
    }

    /**
     * Per-source accumulator filled in chronological order. periodPhones holds identity keys from
     * identityOf, not raw phone numbers.
     */
    private static final class Mutable {
        private final String sourceId;
        private String headline = "";
        private String body = "";
        private String previewMessageId;
        private boolean previewHasMedia;
        private int clicks;
        private int previousClicks;
        private int buyers;
        private int previousBuyers;
        private int purchases;
        private double revenue;
        private double previousRevenue;
        private final Set<String> periodPhones = new LinkedHashSet<>();

        private Mutable(String sourceId) {
            this.sourceId = sourceId;
        }

        /**
         * The first hit seen becomes the preview, and it is replaced once by the first later hit
         * that carries media. Headline and body keep the first non-blank trimmed values, which
         * come from the earliest hits that have them.
         */
        private void considerCopy(ReferralHit r) {
            if (previewMessageId == null) {
                previewMessageId = r.messageId();
                previewHasMedia = r.hasMedia();
            } else if (r.hasMedia() && !previewHasMedia) {
                previewMessageId = r.messageId(); // préférer un message encore porteur du média
                previewHasMedia = true;
            }
            if (blank(headline) && !blank(r.headline())) {
                headline = r.headline().trim();
            }
            if (blank(body) && !blank(r.body())) {
                body = r.body().trim();
            }
        }
    }
}
