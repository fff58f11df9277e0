/*
 * Adds optional per-channel sections to a sales report's FinancialStatsDatas: a restaurant section
 * built from native SQL over order and order-line tables, a storefront section that combines
 * dashboard counters with a pass over storefront orders, and a Duka Pay section. enrich looks up
 * the structure, uses hasApp to check which apps it has, and runs each section in its own try
 * block, so a failing section is logged and skipped while the others still fill in. The period's
 * storefront orders are fetched once and shared by the storefront and Duka Pay sections.
 * bindPeriod binds every SQL query to the same structure id and to a start/end window that
 * includes both ends.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;
import com.pelralio.suite.store.catalogue.service.StorefrontDashboardService;
import com.pelralio.suite.store.catalogue.service.StorefrontOrderService;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.dto.DukaPayReportStats;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.models.dto.ReportNamedStat;
import com.pelralio.suite.store.models.dto.RestoReportStats;
import com.pelralio.suite.store.models.dto.StorefrontReportStats;
import com.pelralio.suite.store.repositories.StructureRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Sections analytiques rapport ventes : vitrine Mon site et boutique.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SalesReportChannelStatsService {

    /**
     * Business ids that count as a restaurant for "RESTAURATION" even without the plug-in key.
     * They are compared with the lowercased business id, so "Hotel" matches.
     */
    private static final Set<String> RESTO_BUSINESS_IDS = Set.of("restaurant", "bar", "boulangerie", "hotel");

    @PersistenceContext
    private EntityManager entityManager;
    private final StructureRepository structureRepository;
    private final StorefrontDashboardService storefrontDashboardService;
    private final StorefrontOrderService storefrontOrderService;

    /** Enrichit les stats financières (resto, vitrine, Duka Pay). */
    public void enrich(FinancialStatsDatas stats, FinancialStatsRequest request) {
        // A missing stats object, a missing request or a blank structure id leaves stats
        // unchanged, and no query runs.
        if (stats == null || request == null || isBlank(request.getStructureId())) {
            return;
        }
        Optional<Structure> structureOpt = structureRepository.findById(request.getStructureId());
        if (structureOpt.isEmpty()) {
            return;
        }
        Structure structure = structureOpt.get();

        try {
            if (hasApp(structure, "RESTAURATION")) {
                stats.setRestoReport(buildRestoReport(request));
            }
        } catch (Exception e) {
            log.warn("Rapport resto ignoré: {}", e.getMessage());
        }

        StorefrontReportStats storefront = null;
        // The list stays empty when neither app is present or when the fetch throws. In that case
        // the Duka Pay section still runs on an empty list and reports only POS totals.
        List<StorefrontOrder> orders = List.of();
        try {
            // Fetched once for both sections, because each reads the same period's orders.
            if (hasApp(structure, "MON_SITE") || hasApp(structure, "SUITE_PAY")) {
                orders = storefrontOrderService.between(
                        request.getStructureId(), request.getStartDate(), request.getEndDate());
            }
            if (hasApp(structure, "MON_SITE")) {
                storefront = buildStorefrontReport(request, orders);
                stats.setStorefrontReport(storefront);
            }
        } catch (Exception e) {
            log.warn("Rapport vitrine ignoré: {}", e.getMessage());
        }

        try {
            if (hasApp(structure, "SUITE_PAY")) {
                // Runs after the storefront block because it reuses orders. It also reads the
                // payment-type totals that stats already holds when enrich is called.
                stats.setDukaPayReport(buildDukaPayReport(stats, orders));
            }
        } catch (Exception e) {
            log.warn("Rapport Duka Pay ignoré: {}", e.getMessage());
        }
    }

    // ── Restoration ────────────────────────────────────────────────────────

    private RestoReportStats buildRestoReport(FinancialStatsRequest request) {
        RestoReportStats report = new RestoReportStats();
        // Returns one row with five aggregates over non-deleted orders in the window. These are
        // settled orders (ENCAISSEE or CLOTUREE), cancelled orders, and all other statuses counted
        // as open, followed by settled revenue and amount paid. COALESCE turns empty sums into 0.
        Object[] totals = firstRow("""
                SELECT
                  COUNT(*) FILTER (WHERE statut IN ('ENCAISSEE','CLOTUREE')),
                  COUNT(*) FILTER (WHERE statut = 'ANNULEE'),
                  COUNT(*) FILTER (WHERE statut NOT IN ('ENCAISSEE','CLOTUREE','ANNULEE')),
                  COALESCE(SUM(total) FILTER (WHERE statut IN ('ENCAISSEE','CLOTUREE')), 0),
                  COALESCE(SUM(COALESCE(montant_paye, 0)) FILTER (WHERE statut IN ('ENCAISSEE','CLOTUREE')), 0)
                FROM resto_commande
                WHERE structure_id = :structureId
                  AND delete_at IS NULL
                  AND create_at >= :startDate
                  AND create_at <= :endDate
                """, request);
        if (totals != null) {
            report.setCommandesEncaissees(toLong(totals[0]));
            report.setCommandesAnnulees(toLong(totals[1]));
            report.setCommandesOuvertes(toLong(totals[2]));
            report.setChiffreAffaires(toDouble(totals[3]));
            report.setMontantPaye(toDouble(totals[4]));
            // The remaining balance is floored at zero. Revenue of 120 with 150 paid gives 0
            // rather than -30.
            report.setReste(Math.max(0, report.getChiffreAffaires() - report.getMontantPaye()));
        }

        // A null mode_service is labelled SUR_PLACE and grouped together with a real SUR_PLACE
        // value, so each label appears once.
        report.setParModeService(namedRows("""
                SELECT COALESCE(mode_service, 'SUR_PLACE'), COUNT(*), COALESCE(SUM(total), 0)
                FROM resto_commande
                WHERE structure_id = :structureId
                  AND delete_at IS NULL
                  AND create_at >= :startDate AND create_at <= :endDate
                  AND statut IN ('ENCAISSEE','CLOTUREE')
                GROUP BY 1
                ORDER BY SUM(total) DESC
                """, request, false));

        // The server label is the trimmed full name, else the raw serveur_id, else 'Sans serveur'.
        // NULLIF turns an all-blank name into NULL so the next fallback applies. Because rows are
        // grouped by this label, servers with the same name are merged.
        report.setParServeur(namedRows("""
                SELECT COALESCE(NULLIF(TRIM(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))), ''),
                                NULLIF(c.serveur_id, ''), 'Sans serveur'),
                       COUNT(*), COALESCE(SUM(c.total), 0)
                FROM resto_commande c
                LEFT JOIN user_account u ON u.id = c.serveur_id
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL
                  AND c.create_at >= :startDate AND c.create_at <= :endDate
                  AND c.statut IN ('ENCAISSEE','CLOTUREE')
                GROUP BY 1
                ORDER BY SUM(c.total) DESC
                """, request, false));

        // Only orders with a non-empty table_id are included. The label is "zone / table", with
        // spaces and slashes trimmed from both ends. No zone and table T4 gives "T4", and a
        // table_id with no matching table row gives "Sans table".
        report.setParTable(namedRows("""
                SELECT TRIM(BOTH ' /' FROM CONCAT(COALESCE(z.nom, ''), ' / ', COALESCE(t.nom, 'Sans table'))),
                       COUNT(*), COALESCE(SUM(c.total), 0)
                FROM resto_commande c
                LEFT JOIN resto_table t ON t.id = c.table_id
                LEFT JOIN resto_zone z ON z.id = t.zone_id
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL
                  AND c.create_at >= :startDate AND c.create_at <= :endDate
                  AND c.statut IN ('ENCAISSEE','CLOTUREE')
                  AND COALESCE(c.table_id, '') <> ''
                GROUP BY 1
                ORDER BY SUM(c.total) DESC
                """, request, false));

        // Dish lines are those whose item is not typed BOISSON and whose poste, defaulting to
        // 'cuisine', does not contain "bar". This filter is the complement of the drink filter
        // below, so each settled line falls in one list or the other before the 15-row limit.
        // Columns are label, line count, quantity times unit price, and total quantity, ranked by
        // quantity.
        report.setTopPlats(namedRows("""
                SELECT COALESCE(NULLIF(l.libelle_plat, ''), 'Plat'), COUNT(*),
                       COALESCE(SUM(l.quantite * l.prix_unitaire), 0), COALESCE(SUM(l.quantite), 0)
                FROM resto_ligne_commande l
                JOIN resto_commande c ON c.id = l.commande_id
                LEFT JOIN equipement e ON e.id = l.plat_id
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL AND l.delete_at IS NULL
                  AND c.create_at >= :startDate AND c.create_at <= :endDate
                  AND c.statut IN ('ENCAISSEE','CLOTUREE')
                  AND (e.equipement_type IS NULL OR e.equipement_type <> 'BOISSON')
                  AND LOWER(COALESCE(l.poste, 'cuisine')) NOT LIKE '%bar%'
                GROUP BY 1
                ORDER BY SUM(l.quantite) DESC
                LIMIT 15
                """, request, true));

        // Drink lines are those whose item is typed BOISSON or whose poste contains "bar". An
        // empty poste matches nothing here, so untyped lines without a bar poste stay with the
        // dishes.
        report.setTopBoissons(namedRows("""
                SELECT COALESCE(NULLIF(l.libelle_plat, ''), 'Boisson'), COUNT(*),
                       COALESCE(SUM(l.quantite * l.prix_unitaire), 0), COALESCE(SUM(l.quantite), 0)
                FROM resto_ligne_commande l
                JOIN resto_commande c ON c.id = l.commande_id
                LEFT JOIN equipement e ON e.id = l.plat_id
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL AND l.delete_at IS NULL
                  AND c.create_at >= :startDate AND c.create_at <= :endDate
                  AND c.statut IN ('ENCAISSEE','CLOTUREE')
                  AND (e.equipement_type = 'BOISSON' OR LOWER(COALESCE(l.poste, '')) LIKE '%bar%')
                GROUP BY 1
                ORDER BY SUM(l.quantite) DESC
                LIMIT 15
                """, request, true));

        return report;
    }

    // ── Storefront / Duka Pay ──────────────────────────────────────────────

    private StorefrontReportStats buildStorefrontReport(FinancialStatsRequest request, List<StorefrontOrder> orders) {
        Map<String, Object> dash = storefrontDashboardService.build(
                request.getStructureId(), request.getStartDate(), request.getEndDate());

        StorefrontReportStats report = new StorefrontReportStats();
        report.setRecues(toLong(dash.get("commandes")));
        report.setPayees(toLong(dash.get("payees")));
        report.setEnAttente(toLong(dash.get("enAttente")));
        report.setEchouees(toLong(dash.get("echouees")));
        report.setTerminees(toLong(dash.get("terminees")));
        report.setPanierMoyen(toDouble(dash.get("panierMoyen")));

        double caFacture = 0;
        double pipeline = 0;
        Map<String, ReportNamedStat> modes = new HashMap<>();
        // Each order adds its amount (null counts as 0) to at most one total. Invoiced orders go
        // to caFacture whether paid or not, paid uninvoiced orders go to the pipeline, and unpaid
        // uninvoiced orders go to neither. Example: an invoiced 50, a paid uninvoiced 30 and an
        // unpaid 20 give caFacture 50 and pipeline 30.
        for (StorefrontOrder order : orders) {
            double montant = order.getMontant() == null ? 0 : order.getMontant().doubleValue();
            boolean paid = isPaid(order);
            boolean invoiced = !isBlank(order.getFactureId());
            if (invoiced) {
                caFacture += montant;
            } else if (paid) {
                pipeline += montant;
            }
            // Every order, paid or not, is also counted per payment mode, and a blank mode is
            // grouped under "—".
            String mode = isBlank(order.getPaymentMode()) ? "—" : order.getPaymentMode();
            ReportNamedStat row = modes.computeIfAbsent(mode, k -> ReportNamedStat.builder()
                    .name(k).count(0L).amount(0.0).quantity(0.0).build());
            row.setCount(row.getCount() + 1L);
            row.setAmount(row.getAmount() + montant);
        }
        report.setCaFacture(caFacture);
        report.setCaPipelineNonFacture(pipeline);
        // The list is built from HashMap values, so the per-mode rows have no defined order.
        report.setParModePaiement(new ArrayList<>(modes.values()));
        return report;
    }

    private DukaPayReportStats buildDukaPayReport(FinancialStatsDatas stats, List<StorefrontOrder> orders) {
        double pos = 0;
        // POS takings add up every payment-type total whose key contains "SUITE" in any case, with
        // null values counted as 0.
        if (stats.getPayementTypeStats() != null) {
            for (Map.Entry<String, Double> e : stats.getPayementTypeStats().entrySet()) {
                if (e.getKey() != null && e.getKey().toUpperCase(Locale.ROOT).contains("SUITE")) {
                    pos += e.getValue() == null ? 0 : e.getValue();
                }
            }
        }
        double vitrinePayee = 0;
        double vitrineNonFacturee = 0;
        for (StorefrontOrder order : orders) {
            // Only paid storefront orders whose payment mode contains "suite", in any case, are
            // counted. Those among them without a facture id also go into the non-invoiced total.
            if (!isSuitePayMode(order.getPaymentMode()) || !isPaid(order)) continue;
            double montant = order.getMontant() == null ? 0 : order.getMontant().doubleValue();
            vitrinePayee += montant;
            if (isBlank(order.getFactureId())) {
                vitrineNonFacturee += montant;
            }
        }
        return DukaPayReportStats.builder()
                .encaissementsPos(pos)
                .vitrinePayee(vitrinePayee)
                .vitrinePayeeNonFacturee(vitrineNonFacturee)
                .build();
    }

    /**
     * An order is paid when its payment status contains "PAY" without "NON", so "PAYEE" passes and
     * "NON_PAYE" falls through. Otherwise it is paid when the uppercased order status contains
     * "PAY" or equals SUCCESS, VALIDEE or TERMINE. Null statuses are treated as empty strings.
     */
    private boolean isPaid(StorefrontOrder o) {
        String pay = o.getPaymentStatut() == null ? "" : o.getPaymentStatut().toUpperCase(Locale.ROOT);
        if (pay.contains("PAY") && !pay.contains("NON")) return true;
        String u = o.getStatut() == null ? "" : o.getStatut().toUpperCase(Locale.ROOT);
        return u.contains("PAY") || u.equals("SUCCESS") || u.equals("VALIDEE") || "TERMINE".equalsIgnoreCase(u);
    }

    private boolean isSuitePayMode(String mode) {
        return mode != null && mode.toLowerCase(Locale.ROOT).contains("suite");
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private boolean hasApp(Structure structure, String app) {
        // Plug-in keys match case-insensitively after trimming, so " mon_site " satisfies
        // "MON_SITE".
        List<String> keys = structure.getPlugInsKeys();
        if (keys != null) {
            for (String k : keys) {
                if (k != null && app.equalsIgnoreCase(k.trim())) return true;
            }
        }
        // Only RESTAURATION has the business-id fallback; any other app needs an explicit plug-in
        // key.
        if ("RESTAURATION".equals(app)) {
            String bid = structure.getBusinessId() == null ? "" : structure.getBusinessId().toLowerCase(Locale.ROOT);
            return RESTO_BUSINESS_IDS.contains(bid);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Object[] firstRow(String sql, FinancialStatsRequest request) {
        Query query = entityManager.createNativeQuery(sql);
        bindPeriod(query, request);
        List<Object[]> rows = query.getResultList();
        // No rows gives null, and buildRestoReport then leaves every total at its default.
        if (rows.isEmpty()) return null;
        Object first = rows.getFirst();
        // A single-column result comes back as a bare value rather than an array, so it is wrapped
        // to keep index access uniform.
        return first instanceof Object[] arr ? arr : new Object[]{first};
    }

    /**
     * Maps each result row by position: column 0 is the name (null becomes ""), 1 the count, 2 the
     * amount, and 3 the quantity only when withQuantity is set. Absent columns default to 0.
     */
    @SuppressWarnings("unchecked")
    private List<ReportNamedStat> namedRows(String sql, FinancialStatsRequest request, boolean withQuantity) {
        Query query = entityManager.createNativeQuery(sql);
        bindPeriod(query, request);
        List<Object[]> rows = query.getResultList();
        List<ReportNamedStat> out = new ArrayList<>();
        for (Object row : rows) {
            Object[] arr = row instanceof Object[] a ? a : new Object[]{row};
            ReportNamedStat stat = ReportNamedStat.builder()
                    .name(arr.length > 0 && arr[0] != null ? arr[0].toString() : "")
                    .count(arr.length > 1 ? toLong(arr[1]) : 0L)
                    .amount(arr.length > 2 ? toDouble(arr[2]) : 0.0)
                    .quantity(withQuantity && arr.length > 3 ? toDouble(arr[3]) : 0.0)
                    .build();
            out.add(stat);
        }
        return out;
    }

    /**
     * All three parameters are always bound, so every query passed here must declare :structureId,
     * :startDate and :endDate.
     */
    private void bindPeriod(Query query, FinancialStatsRequest request) {
        query.setParameter("structureId", request.getStructureId());
        query.setParameter("startDate", request.getStartDate());
        query.setParameter("endDate", request.getEndDate());
    }

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }

    /**
     * Accepts whatever Number type the driver returns for COUNT or SUM; null or non-numeric values
     * become 0.
     */
    private static long toLong(Object v) {
        if (v instanceof Number n) return n.longValue();
        return 0;
    }

    private static double toDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        return 0;
    }

}
