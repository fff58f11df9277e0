/*
 * Loads a structure's WhatsApp referral messages and accounted invoices with native SQL, passes
 * them to WhatsAppAdStatsCalculator and returns its rows as ordered maps. adStats fixes the
 * current period and derives the equal-length previous window the same way the calculator does. It
 * loads invoices only over both windows, but loads referrals over all time, because attribution
 * needs each contact's earliest hit. Referrals are linked to clients by peer id, or else through a
 * phone index built from the client table that falls back to the last 9 digits. All queries run in
 * one read-only transaction.
 */
package com.pelralio.suite.store.messaging.crm.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Statistiques de performance par publicité WhatsApp (accroche « click-to-WhatsApp ») à partir
 * de l'historique CRM. Attribution chronologique + mesure des conversions rejouée à chaque appel :
 * rien de dénormalisé, le calcul pur vit dans {@link WhatsAppAdStatsCalculator}.
 */
@Service
public class WhatsAppAdStatsService {

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional(readOnly = true)
    public List<Map<String, Object>> adStats(String structureId, OffsetDateTime from, OffsetDateTime to) {
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("structureId requis.");
        }
        // Missing bounds default to the 30 days ending now. A bound given alone keeps the other
        // default, so giving only from means the period runs up to now.
        OffsetDateTime periodTo = to == null ? OffsetDateTime.now() : to;
        OffsetDateTime periodFrom = from == null ? periodTo.minusDays(30) : from;
        // The calculator returns an empty list for such a period, but here an empty or reversed
        // period is rejected.
        if (!periodTo.isAfter(periodFrom)) {
            throw new IllegalArgumentException("La période est invalide.");
        }
        // This must equal the calculator's previousFrom so that the loaded invoices cover the
        // whole previous window.
        OffsetDateTime previousFrom = periodFrom.minus(Duration.between(periodFrom, periodTo));

        List<WhatsAppAdStatsCalculator.AdStat> stats = WhatsAppAdStatsCalculator.compute(
                loadReferrals(structureId),
                loadInvoices(structureId, previousFrom, periodTo),
                periodFrom,
                periodTo);

        List<Map<String, Object>> out = new ArrayList<>();
        for (WhatsAppAdStatsCalculator.AdStat s : stats) {
            // LinkedHashMap keeps the keys in insertion order. The growth entries may hold null.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("sourceId", s.sourceId());
            row.put("headline", s.headline());
            row.put("body", s.body());
            row.put("previewMessageId", s.previewMessageId());
            row.put("clicks", s.clicks());
            row.put("clients", s.clients());
            row.put("buyers", s.buyers());
            row.put("purchases", s.purchases());
            row.put("revenue", s.revenue());
            row.put("conversionRate", s.conversionRate());
            row.put("previousClicks", s.previousClicks());
            row.put("previousRevenue", s.previousRevenue());
            row.put("clicksGrowth", s.clicksGrowth());
            row.put("revenueGrowth", s.revenueGrowth());
            row.put("clicksNew", s.clicksNew());
            row.put("revenueNew", s.revenueNew());
            out.add(row);
        }
        return out;
    }

    /** Toutes les accroches « click-to-WhatsApp » de la structure. */
    private List<WhatsAppAdStatsCalculator.ReferralHit> loadReferrals(String structureId) {
        // Only rows with a non-blank source id are fetched. Dates are not filtered, since the
        // calculator needs each contact's earliest hit.
        List<Object[]> rows = entityManager
                .createNativeQuery("""
                        SELECT id, referral_source_id, referral_headline, referral_body,
                               referral_media_path, phone, peer_id, peer_type, create_at
                        FROM crm_whatsapp_message
                        WHERE structure_id = :structureId
                          AND referral_source_id IS NOT NULL
                          AND btrim(referral_source_id) <> ''
                        """)
                .setParameter("structureId", structureId)
                .getResultList();

        // Résolution du client : par peer_id si le contact est déjà associé, sinon par téléphone.
        Map<String, String> clientByPhone = loadClientPhones(structureId);
        List<WhatsAppAdStatsCalculator.ReferralHit> out = new ArrayList<>();
        for (Object[] row : rows) {
            // Column positions follow the SELECT list: 0 id, 1 source, 2 headline, 3 body, 4 media
            // path, 5 phone, 6 peer id, 7 peer type, 8 timestamp.
            String peerType = text(row[7]);
            String peerId = text(row[6]);
            // The phone key uses the same two-step normalization as loadClientPhones, so both
            // sides of the lookup are built the same way.
            String phoneKey = CrmWhatsAppPhoneNormalizer.toWaId(text(row[5]));
            if (phoneKey.isBlank()) {
                phoneKey = CrmWhatsAppPhoneNormalizer.digitsOnly(text(row[5]));
            }
            // A peer typed CLIENT, in any case, gives the client directly; otherwise the phone
            // index is tried. A blank phone key finds nothing, because blank keys are never
            // stored.
            String clientId = "CLIENT".equalsIgnoreCase(peerType) && !peerId.isBlank()
                    ? peerId : clientByPhone.get(phoneKey);
            // Falls back to the last 9 digits, matching the suffix entries that loadClientPhones
            // adds. A 12-digit key and a 10-digit client key that end in the same 9 digits resolve
            // to the same client.
            if (clientId == null && phoneKey.length() >= 9) {
                clientId = clientByPhone.get(phoneKey.substring(phoneKey.length() - 9));
            }
            out.add(new WhatsAppAdStatsCalculator.ReferralHit(
                    text(row[0]),
                    text(row[1]),
                    text(row[2]),
                    text(row[3]),
                    !text(row[4]).isBlank(),
                    phoneKey,
                    clientId,
                    toOffset(row[8])));
        }
        return out;
    }

    private Map<String, String> loadClientPhones(String structureId) {
        @SuppressWarnings("unchecked")
        List<Object[]> rows = entityManager
                .createNativeQuery("""
                        SELECT id, telephone
                        FROM client
                        WHERE structure_id = :structureId
                          AND delete_at IS NULL
                          AND telephone IS NOT NULL
                          AND btrim(telephone) <> ''
                        """)
                .setParameter("structureId", structureId)
                .getResultList();
        // Each client is indexed under its full key and, when the key has at least 9 characters,
        // under its last 9. putIfAbsent keeps the first client seen for a shared key, and the
        // query has no ORDER BY, so the database decides which one wins.
        Map<String, String> byPhone = new HashMap<>();
        for (Object[] row : rows) {
            String id = text(row[0]);
            String key = CrmWhatsAppPhoneNormalizer.toWaId(text(row[1]));
            if (key.isBlank()) {
                key = CrmWhatsAppPhoneNormalizer.digitsOnly(text(row[1]));
            }
            // Rows whose id or phone normalizes to blank are skipped, so the map never holds a
            // blank key.
            if (id.isBlank() || key.isBlank()) {
                continue;
            }
            byPhone.putIfAbsent(key, id);
            if (key.length() >= 9) {
                byPhone.putIfAbsent(key.substring(key.length() - 9), id);
            }
        }
        return byPhone;
    }

    /** Factures comptabilisées sur [from, to] : hors supprimées, hors remplacées, hors offertes. */
    private List<WhatsAppAdStatsCalculator.InvoiceHit> loadInvoices(String structureId, OffsetDateTime from, OffsetDateTime to) {
        // Both bounds are inclusive, and adStats passes the start of the previous window and the
        // end of the current one. OFFERT and DEGUSTATION statuses are left out, but a null status
        // is kept.
        @SuppressWarnings("unchecked")
        List<Object[]> rows = entityManager
                .createNativeQuery("""
                        SELECT client_id, COALESCE(montant_total, 0), create_at
                        FROM facture
                        WHERE structure_id = :structureId
                          AND delete_at IS NULL
                          AND remplacee_par_facture_id IS NULL
                          AND client_id IS NOT NULL
                          AND btrim(client_id) <> ''
                          AND (facture_status IS NULL OR facture_status NOT IN ('OFFERT', 'DEGUSTATION'))
                          AND create_at >= :from
                          AND create_at <= :to
                        """)
                .setParameter("structureId", structureId)
                .setParameter("from", from)
                .setParameter("to", to)
                .getResultList();
        List<WhatsAppAdStatsCalculator.InvoiceHit> out = new ArrayList<>();
        for (Object[] row : rows) {
            OffsetDateTime at = toOffset(row[2]);
            // Rows whose date type toOffset cannot read are dropped.
            if (at == null) {
                continue;
            }
            // SQL already turns a NULL total into 0. Any non-numeric value also counts as 0.
            double amount = row[1] instanceof Number n ? n.doubleValue() : 0d;
            out.add(new WhatsAppAdStatsCalculator.InvoiceHit(text(row[0]), amount, at));
        }
        return out;
    }

    /**
     * Instant, Timestamp and LocalDateTime are all read as UTC. Any other type gives null, and the
     * calculator then drops that hit.
     */
    private static OffsetDateTime toOffset(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof OffsetDateTime odt) {
            return odt;
        }
        if (value instanceof Instant instant) {
            return instant.atOffset(ZoneOffset.UTC);
        }
        if (value instanceof Timestamp ts) {
            return ts.toInstant().atOffset(ZoneOffset.UTC);
        }
        if (value instanceof LocalDateTime ldt) {
            return ldt.atOffset(ZoneOffset.UTC);
        }
        return null;
    }

    private static String text(Object value) {
        // Null becomes an empty string and other values are trimmed, so callers can test isBlank
        // without a null check.
        return value == null ? "" : value.toString().trim();
    }
}
