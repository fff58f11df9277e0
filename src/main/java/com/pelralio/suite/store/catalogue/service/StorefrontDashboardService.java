/*
 * Builds the dashboard figures for a storefront, either for one structure over a time window or
 * for several structures combined. build loads the window's orders through orderService.between
 * and tallies them into a PeriodCounts with the status predicates. It derives average basket,
 * conversion rate and failure rate, then compares them with an earlier window of the same calendar
 * length fetched by a second query. It also buckets the orders into one point per calendar day.
 * Many figures are written under two or three keys holding the same value. buildAggregated merges
 * several build results with NumericMapMerger and then recomputes the ratios and changes from the
 * merged counts.
 */
package com.pelralio.suite.store.catalogue.service;

import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;
import com.pelralio.suite.store.services.NumericMapMerger;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StorefrontDashboardService {

    private final StorefrontOrderService orderService;

    /**
     * Returns a flat map of counts, rates, previous-window figures, percentage changes and the
     * daily series, all computed from the two order lists fetched here.
     */
    public Map<String, Object> build(String structureId, OffsetDateTime debut, OffsetDateTime fin) {
        // A null bound defaults independently: debut becomes seven days before now in UTC, and fin
        // becomes now in UTC.
        if (debut == null) {
            debut = OffsetDateTime.now(ZoneOffset.UTC).minusDays(7);
        }
        if (fin == null) {
            fin = OffsetDateTime.now(ZoneOffset.UTC);
        }
        List<StorefrontOrder> orders = orderService.between(structureId, debut, fin);

        // The same countOrders pass is used for the previous window, so both sides of every
        // comparison are classified by identical predicates.
        PeriodCounts current = countOrders(orders);
        long total = current.total;
        long payees = current.payees;
        long enAttente = current.enAttente;
        long echouees = current.echouees;
        long complete = current.terminees;
        double totalEncaisse = current.encaisse;

        // Each ratio falls back to 0 when its divisor is zero. For example, 8 orders with 2 paid
        // totalling 150.0 give panierMoyen 75.0 and tauxConversion 25.0.
        double panierMoyen = payees > 0 ? totalEncaisse / payees : 0;
        double tauxConversion = total > 0 ? payees * 100.0 / total : 0;
        double tauxEchec = total > 0 ? echouees * 100.0 / total : 0;

        // The previous window ends the day before debut's calendar day and spans the same number
        // of calendar days.
        OffsetDateTime[] previousWindow = previousWindow(debut, fin);
        PeriodCounts previous = countOrders(orderService.between(
                structureId, previousWindow[0], previousWindow[1]));

        double prevPanier = previous.payees > 0 ? previous.encaisse / previous.payees : 0;
        double prevConversion = previous.total > 0 ? previous.payees * 100.0 / previous.total : 0;
        double prevEchec = previous.total > 0 ? previous.echouees * 100.0 / previous.total : 0;

        // Every calendar day from debut to fin inclusive is seeded with zeros, so days without
        // orders still appear in flux, and LinkedHashMap keeps them in date order. Slot layout: 0
        // received, 1 paid, 2 pending, 3 failed, 4 statut TERMINE.
        Map<LocalDate, long[]> byDay = new LinkedHashMap<>();
        LocalDate cursor = debut.toLocalDate();
        LocalDate endDay = fin.toLocalDate();
        while (!cursor.isAfter(endDay)) {
            byDay.put(cursor, new long[]{0, 0, 0, 0, 0});
            cursor = cursor.plusDays(1);
        }
        // Orders without createAt still count in the totals above but stay out of the daily
        // series. A createAt whose local date falls outside the seeded days gets a new bucket
        // appended after the seeded ones.
        for (StorefrontOrder o : orders) {
            if (o.getCreateAt() == null) {
                continue;
            }
            LocalDate d = o.getCreateAt().toLocalDate();
            long[] bucket = byDay.computeIfAbsent(d, k -> new long[]{0, 0, 0, 0, 0});
            bucket[0]++;
            // The predicates are independent, so one order can land in several slots. For example,
            // paymentStatut PAYE with statut ANNULEE counts as both paid and failed.
            if (isPaid(o)) {
                bucket[1]++;
            }
            if (isPendingTraitement(o)) {
                bucket[2]++;
            }
            if (isFailedPayment(o)) {
                bucket[3]++;
            }
            if ("TERMINE".equalsIgnoreCase(nullToEmpty(o.getStatut()))) {
                bucket[4]++;
            }
        }

        // Each day becomes a point whose counts are repeated under alias keys (recues, nombre and
        // total all hold slot 0), so readers using any of these names see the same number.
        List<Map<String, Object>> flux = new ArrayList<>();
        byDay.forEach((day, vals) -> {
            Map<String, Object> point = new HashMap<>();
            point.put("date", day.toString());
            point.put("jour", day.toString());
            point.put("recues", vals[0]);
            point.put("nombre", vals[0]);
            point.put("payees", vals[1]);
            point.put("nombreComplete", vals[1]);
            point.put("terminees", vals[4]);
            point.put("enAttente", vals[2]);
            point.put("nombreEnAttente", vals[2]);
            point.put("echouees", vals[3]);
            point.put("nombreEchouees", vals[3]);
            point.put("total", vals[0]);
            flux.add(point);
        });

        // Rates are rounded to one decimal, while panierMoyen and totalEncaisse are left
        // unrounded.
        Map<String, Object> out = new HashMap<>();
        out.put("totalEncaisse", totalEncaisse);
        out.put("commandes", total);
        out.put("totalCommandes", total);
        out.put("payees", payees);
        out.put("commandesComplete", payees);
        out.put("terminees", complete);
        out.put("enAttente", enAttente);
        out.put("commandesEnAttente", enAttente);
        out.put("echouees", echouees);
        out.put("commandesEchouees", echouees);
        out.put("tauxConversion", round1(tauxConversion));
        out.put("panierMoyen", panierMoyen);
        out.put("tauxEchec", round1(tauxEchec));

        // The raw previous-window figures are exposed so that recomputeDerivedMetrics can rebuild
        // the changes after several structures are merged.
        out.put("previousTotalEncaisse", previous.encaisse);
        out.put("previousCommandes", previous.total);
        out.put("previousPayees", previous.payees);
        out.put("previousEnAttente", previous.enAttente);
        out.put("previousEchouees", previous.echouees);

        // Changes are computed from the unrounded current and previous values, not from the
        // rounded rates stored above.
        out.put("changeTotalEncaisse", changePct(totalEncaisse, previous.encaisse));
        out.put("changeTotalCommandes", changePct(total, previous.total));
        out.put("changeCommandesComplete", changePct(payees, previous.payees));
        out.put("changeCommandesEnAttente", changePct(enAttente, previous.enAttente));
        out.put("changeCommandesEchouees", changePct(echouees, previous.echouees));
        out.put("changeTauxConversion", changePct(tauxConversion, prevConversion));
        out.put("changePanierMoyen", changePct(panierMoyen, prevPanier));
        out.put("changeTauxEchec", changePct(tauxEchec, prevEchec));

        // The same list instance is stored under both keys.
        out.put("flux", flux);
        out.put("fluxParJour", flux);
        out.put("dateDebut", debut.toString());
        out.put("dateFin", fin.toString());
        return out;
    }

    /**
     * Blank or null structure ids are skipped and the others are trimmed. Each remaining id costs
     * two order queries through build.
     */
    public Map<String, Object> buildAggregated(
            List<String> structureIds,
            OffsetDateTime debut,
            OffsetDateTime fin
    ) {
        List<Map<String, Object>> parts = new ArrayList<>();
        for (String structureId : structureIds) {
            if (structureId == null || structureId.isBlank()) {
                continue;
            }
            parts.add(build(structureId.trim(), debut, fin));
        }
        // Ratios carried over from the merge are overwritten next, because they have to be derived
        // from the merged counts rather than combined per structure.
        Map<String, Object> merged = NumericMapMerger.merge(parts);
        recomputeDerivedMetrics(merged);
        return merged;
    }

    /** Recalcule taux / changements à partir des sommes agrégées des structures. */
    private void recomputeDerivedMetrics(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // Each count is read under its preferred key, and the alias written by build is used as a
        // fallback.
        double total = firstNum(data, "totalCommandes", "commandes");
        double payees = firstNum(data, "payees", "commandesComplete");
        double encaisse = num(data, "totalEncaisse");
        double enAttente = firstNum(data, "commandesEnAttente", "enAttente");
        double echouees = firstNum(data, "commandesEchouees", "echouees");

        double prevTotal = num(data, "previousCommandes");
        double prevPayees = num(data, "previousPayees");
        double prevEnc = num(data, "previousTotalEncaisse");
        double prevAtt = num(data, "previousEnAttente");
        double prevEch = num(data, "previousEchouees");

        double conv = total == 0 ? 0 : payees / total * 100;
        double panier = payees == 0 ? 0 : encaisse / payees;
        double fail = total == 0 ? 0 : echouees / total * 100;

        double prevConv = prevTotal == 0 ? 0 : prevPayees / prevTotal * 100;
        double prevPanier = prevPayees == 0 ? 0 : prevEnc / prevPayees;
        double prevFail = prevTotal == 0 ? 0 : prevEch / prevTotal * 100;

        data.put("tauxConversion", round1(conv));
        data.put("panierMoyen", panier);
        data.put("tauxEchec", round1(fail));
        data.put("changeTotalEncaisse", changePct(encaisse, prevEnc));
        data.put("changeTotalCommandes", changePct(total, prevTotal));
        data.put("changeCommandesComplete", changePct(payees, prevPayees));
        data.put("changeCommandesEnAttente", changePct(enAttente, prevAtt));
        data.put("changeCommandesEchouees", changePct(echouees, prevEch));
        data.put("changeTauxConversion", changePct(conv, prevConv));
        data.put("changePanierMoyen", changePct(panier, prevPanier));
        data.put("changeTauxEchec", changePct(fail, prevFail));
    }

    /**
     * A zero under the primary key falls through to the fallback key, so a real zero and a missing
     * key behave the same.
     */
    private static double firstNum(Map<String, Object> data, String primary, String fallback) {
        double v = num(data, primary);
        return v != 0 ? v : num(data, fallback);
    }

    /**
     * An absent key or a non-numeric value reads as 0.
     */
    private static double num(Map<String, Object> data, String key) {
        Object v = data.get(key);
        return v instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * total is the list size, so it includes orders that match no predicate. encaisse sums montant
     * over paid orders only, and a null montant adds 0. For example, paid orders of 100 and null
     * plus one unpaid order give total 3, payees 2 and encaisse 100.0.
     */
    private PeriodCounts countOrders(List<StorefrontOrder> orders) {
        PeriodCounts counts = new PeriodCounts();
        counts.total = orders.size();
        for (StorefrontOrder o : orders) {
            if (isPaid(o)) {
                counts.payees++;
                counts.encaisse += o.getMontant() != null ? o.getMontant().doubleValue() : 0;
            }
            if (isPendingTraitement(o)) {
                counts.enAttente++;
            }
            if (isFailedPayment(o)) {
                counts.echouees++;
            }
            if ("TERMINE".equalsIgnoreCase(nullToEmpty(o.getStatut()))) {
                counts.terminees++;
            }
        }
        return counts;
    }

    /**
     * calendarDays counts both end days. If start falls on day 10 and end on day 16 of a month, it
     * is 7, and the previous window runs from day 3 at 00:00:01 to day 9 at 23:59:59. Math.max
     * keeps at least one day when end precedes start. Each bound reuses the offset of the matching
     * input.
     */
    private OffsetDateTime[] previousWindow(OffsetDateTime start, OffsetDateTime end) {
        LocalDate rangeStart = start.toLocalDate();
        LocalDate rangeEnd = end.toLocalDate();
        long calendarDays = Math.max(1, ChronoUnit.DAYS.between(rangeStart, rangeEnd) + 1);
        LocalDate prevEndDate = rangeStart.minusDays(1);
        LocalDate prevStartDate = prevEndDate.minusDays(calendarDays - 1);
        return new OffsetDateTime[]{
                prevStartDate.atTime(LocalTime.of(0, 0, 1)).atOffset(start.getOffset()),
                prevEndDate.atTime(LocalTime.of(23, 59, 59)).atOffset(end.getOffset())
        };
    }

    /**
     * A zero baseline yields 0 when current is also zero and a flat 100 otherwise. Otherwise the
     * result is unrounded and can be negative: 12 against 8 gives 50.0, and 4 against 8 gives
     * -50.0.
     */
    private static double changePct(double current, double previous) {
        if (previous == 0) {
            return current == 0 ? 0 : 100;
        }
        return (current - previous) * 100.0 / previous;
    }

    /**
     * The payment status wins when it contains PAY without NON, so NON_PAYE does not count here.
     * In every other case the order statut decides: it counts if it contains PAY or equals SUCCESS
     * or VALIDEE. Comparisons are case-insensitive through ROOT upper-casing.
     */
    private boolean isPaid(StorefrontOrder o) {
        String pay = nullToEmpty(o.getPaymentStatut()).toUpperCase(Locale.ROOT);
        if (pay.contains("PAY") && !pay.contains("NON")) {
            return true;
        }
        String u = nullToEmpty(o.getStatut()).toUpperCase(Locale.ROOT);
        return u.contains("PAY") || u.equals("SUCCESS") || u.equals("VALIDEE");
    }

    /**
     * Only the order statut is consulted here: it must contain ATTENTE or PREPARATION, or equal
     * PENDING.
     */
    private boolean isPendingTraitement(StorefrontOrder o) {
        String u = nullToEmpty(o.getStatut()).toUpperCase(Locale.ROOT);
        return u.contains("ATTENTE") || u.contains("PREPARATION") || u.equals("PENDING");
    }

    /**
     * ECHOU or FAIL in either field marks a failure, and an order statut containing ANNUL also
     * counts, so cancellations are reported as failures.
     */
    private boolean isFailedPayment(StorefrontOrder o) {
        String pay = nullToEmpty(o.getPaymentStatut()).toUpperCase(Locale.ROOT);
        if (pay.contains("ECHOU") || pay.contains("FAIL")) {
            return true;
        }
        String u = nullToEmpty(o.getStatut()).toUpperCase(Locale.ROOT);
        return u.contains("ECHOU") || u.contains("FAIL") || u.contains("ANNUL");
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Rounds to one decimal through Math.round, with halves going up: 33.333 becomes 33.3 and
     * 66.666 becomes 66.7.
     */
    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }

    /**
     * A mutable accumulator that countOrders fills for one window, holding the money total in
     * encaisse and the order counts per category.
     */
    private static final class PeriodCounts {
        double encaisse;
        long total;
        long payees;
        long enAttente;
        long echouees;
        long terminees;
    }
}
