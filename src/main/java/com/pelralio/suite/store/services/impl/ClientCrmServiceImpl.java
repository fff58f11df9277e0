/*
 * Keeps the CRM state of each client (follow-ups, status transitions, lost flags) and builds the
 * dashboard statistics for one structure. Writes load a non-deleted client through the
 * repositories, update it, and append rows to the status-history, follow-up-event and lost-event
 * tables. Event rows are saved inside try/catch blocks that swallow any error. getStats runs
 * PostgreSQL native queries through the EntityManager, each scoped by structure_id and skipping
 * rows with delete_at set. It compares the requested window with a previous window of the same
 * number of calendar days, then adds a time series and a qualification pipeline. bulkUpdate
 * applies one named action to many clients and counts each success or failure separately.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.CrmClientBulkRequest;
import com.pelralio.suite.store.dto.CrmClientBulkResponse;
import com.pelralio.suite.store.dto.CrmClientStatsDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.ClientFollowUpEvent;
import com.pelralio.suite.store.models.ClientLostEvent;
import com.pelralio.suite.store.models.ClientStatusHistory;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientStatusChangeTrigger;
import com.pelralio.suite.store.repositories.ClientFollowUpEventRepository;
import com.pelralio.suite.store.repositories.ClientFollowUpRecommendationRepository;
import com.pelralio.suite.store.repositories.ClientLostEventRepository;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.ClientStatusHistoryRepository;
import com.pelralio.suite.store.services.ClientCrmService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ClientCrmServiceImpl implements ClientCrmService {

    /**
     * Age limit in days for follow-ups: a non-lost client whose last follow-up is missing or older
     * than this counts as "to follow up" (prospects in that set also count as cold prospects). The
     * same value goes out as the KPI filter value and in the stats DTO.
     */
    private static final int DEFAULT_FOLLOW_UP_ALERT_DAYS = 30;

    private final ClientRepository clientRepository;
    private final ClientStatusHistoryRepository statusHistoryRepository;
    private final ClientFollowUpRecommendationRepository followUpRecommendationRepository;
    private final ClientFollowUpEventRepository followUpEventRepository;
    private final ClientLostEventRepository lostEventRepository;

    /**
     * Field injection by the persistence container; the field is not final, so the
     * Lombok-generated constructor leaves it out and it holds only the repositories. It runs every
     * native query in this class.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional
    public void recordFollowUp(String clientId, ClientFollowUpType type) {
        // Invalid input is ignored with no error. An unknown or soft-deleted client id is likewise
        // a no-op through the Optional below.
        if (clientId == null || clientId.isBlank() || type == null) {
            return;
        }
        clientRepository.findByIdAndDeleteAtIsNull(clientId).ifPresent(client -> {
            // The single timestamp is shared by the client's lastFollowUpAt, updateAt and the
            // event's createAt, so the event history and the client row agree to the instant.
            OffsetDateTime now = OffsetDateTime.now();
            client.setLastFollowUpAt(now);
            client.setLastFollowUpType(type);
            client.setUpdateAt(now);
            clientRepository.save(client);
            // Building or saving the event can throw, and the error is swallowed so the caller
            // never sees it. The series in loadSeries read these events only when the structure
            // has at least one.
            try {
                ClientFollowUpEvent event = new ClientFollowUpEvent();
                event.setStructureId(client.getStructureId());
                event.setClientId(clientId);
                event.setFollowUpType(type);
                event.setCreateAt(now);
                followUpEventRepository.save(event);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Only appends a history row. The client's own clientStatus is not changed here; callers such
     * as bulkUpdate set it themselves and pass the status they read before the change.
     */
    @Override
    @Transactional
    public void recordStatusChange(String clientId, ClientStatus from, ClientStatus to,
                                   ClientStatusChangeTrigger trigger, String factureId) {
        if (clientId == null || clientId.isBlank() || to == null) {
            return;
        }
        Client client = clientRepository.findByIdAndDeleteAtIsNull(clientId).orElse(null);
        if (client == null) {
            return;
        }
        // With no explicit origin, the client's stored status is used. Example: from=null, stored
        // PROSPECT, to=CLIENT records PROSPECT→CLIENT, while stored CLIENT, to=CLIENT records
        // nothing.
        ClientStatus previous = from != null ? from : client.getClientStatus();
        if (previous == to) {
            return;
        }
        ClientStatusHistory history = new ClientStatusHistory();
        history.setStructureId(client.getStructureId());
        history.setClientId(clientId);
        history.setFromStatus(previous);
        history.setToStatus(to);
        // A null trigger is stored as MANUAL.
        history.setChangeTrigger(trigger == null ? ClientStatusChangeTrigger.MANUAL : trigger);
        history.setFactureId(factureId);
        statusHistoryRepository.save(history);
    }

    /**
     * Records a MANUAL follow-up and then clears the client's follow-up recommendation. The client
     * is loaded a second time to get its structure id for the recommendation lookup.
     */
    @Override
    @Transactional
    public void markManualFollowUp(String clientId) {
        recordFollowUp(clientId, ClientFollowUpType.MANUAL);
        clientRepository.findByIdAndDeleteAtIsNull(clientId).ifPresent(client ->
                followUpRecommendationRepository.findByClientIdAndStructureId(clientId, client.getStructureId())
                        .ifPresent(rec -> {
                            // Boolean.TRUE.equals treats a null flag as false. The recommendation
                            // is saved only when the flag actually flips from true to false.
                            if (Boolean.TRUE.equals(rec.getShouldFollowUp())) {
                                rec.setShouldFollowUp(false);
                                followUpRecommendationRepository.save(rec);
                            }
                        }));
    }

    @Override
    @Transactional(readOnly = true)
    public CrmClientStatsDTO getStats(String structureId, OffsetDateTime start, OffsetDateTime end) {
        // Each default calls now() separately. With both bounds null, the window runs from one
        // month ago to the current instant.
        OffsetDateTime periodStart = start != null ? start : OffsetDateTime.now().minusMonths(1);
        OffsetDateTime periodEnd = end != null ? end : OffsetDateTime.now();

        // is_lost NULL counts as not lost, so legacy rows without the flag are treated as active.
        long activeProspects = countClients(structureId,
                "client_status = 'PROSPECT' AND COALESCE(is_lost, false) = false", null);
        long activeClients = countClients(structureId,
                "client_status = 'CLIENT' AND COALESCE(is_lost, false) = false", null);
        long lostInPeriod = countClients(structureId,
                "COALESCE(is_lost, false) = true AND lost_at BETWEEN :start AND :end",
                Map.of("start", periodStart, "end", periodEnd));

        // The loss-rate base is active prospects plus active clients plus those lost in the
        // window. Example: 30 + 60 + 10 gives a base of 100, so the rate is 10 * 100.0 / 100 =
        // 10.0%.
        long totalBase = activeProspects + activeClients + lostInPeriod;
        long conversions = statusHistoryRepository.countConversions(
                structureId, ClientStatus.PROSPECT, ClientStatus.CLIENT, periodStart, periodEnd);

        // Counts clients whose status is still PROSPECT and that were created on or before
        // periodEnd. This is the denominator of conversionRate. Example: 8 conversions over 40
        // such prospects gives 20.0%; with 0 prospects the rate is 0.0.
        long prospectsAtStart = countClients(structureId,
                "client_status = 'PROSPECT' AND create_at <= :end",
                Map.of("end", periodEnd));

        double conversionRate = prospectsAtStart > 0 ? (conversions * 100.0 / prospectsAtStart) : 0.0;
        double lossRate = totalBase > 0 ? (lostInPeriod * 100.0 / totalBase) : 0.0;

        // One threshold drives both toFollowUp (prospects and clients) and coldProspects
        // (prospects only). Both count clients whose last_follow_up_at is NULL or before now minus
        // 30 days.
        OffsetDateTime staleBefore = OffsetDateTime.now().minusDays(DEFAULT_FOLLOW_UP_ALERT_DAYS);
        long toFollowUp = countClients(structureId,
                """
                        COALESCE(is_lost, false) = false
                        AND (last_follow_up_at IS NULL OR last_follow_up_at < :staleBefore)
                        """,
                Map.of("staleBefore", staleBefore));

        // These averages are null when no row qualifies (SQL AVG over an empty set); the KPIs
        // below show null as 0.
        Double avgSatisfaction = avgSatisfaction(structureId);
        Double avgFollowUpDays = avgFollowUpFrequencyDays(structureId);
        Double avgConversionDays = avgConversionDays(structureId, periodStart, periodEnd);

        // The previous window covers the same number of calendar days and ends the day before
        // periodStart; see previousCalendarWindow.
        OffsetDateTime[] previousWindow = previousCalendarWindow(periodStart, periodEnd);
        OffsetDateTime prevStart = previousWindow[0];
        OffsetDateTime prevEnd = previousWindow[1];

        long newProspects = countClients(structureId,
                "client_status = 'PROSPECT' AND create_at BETWEEN :start AND :end",
                Map.of("start", periodStart, "end", periodEnd));
        long newProspectsPrev = countClients(structureId,
                "client_status = 'PROSPECT' AND create_at BETWEEN :start AND :end",
                Map.of("start", prevStart, "end", prevEnd));

        long followedUp = countClients(structureId,
                "last_follow_up_at BETWEEN :start AND :end",
                Map.of("start", periodStart, "end", periodEnd));
        long followedUpPrev = countClients(structureId,
                "last_follow_up_at BETWEEN :start AND :end",
                Map.of("start", prevStart, "end", prevEnd));

        // The "previous" active counts reuse today's status and lost flag and only cut on
        // create_at up to prevEnd. They approximate the base at the end of the previous window
        // rather than replaying history.
        long activeProspectsPrev = countClients(structureId,
                "client_status = 'PROSPECT' AND COALESCE(is_lost, false) = false AND create_at <= :end",
                Map.of("end", prevEnd));
        long activeClientsPrev = countClients(structureId,
                "client_status = 'CLIENT' AND COALESCE(is_lost, false) = false AND create_at <= :end",
                Map.of("end", prevEnd));
        long convPrev = statusHistoryRepository.countConversions(
                structureId, ClientStatus.PROSPECT, ClientStatus.CLIENT, prevStart, prevEnd);
        long lostPrev = countClients(structureId,
                "COALESCE(is_lost, false) = true AND lost_at BETWEEN :start AND :end",
                Map.of("start", prevStart, "end", prevEnd));
        long totalBasePrev = activeProspectsPrev + activeClientsPrev + lostPrev;
        double lossRatePrev = totalBasePrev > 0 ? (lostPrev * 100.0 / totalBasePrev) : 0.0;

        long prospectsAtPrev = countClients(structureId,
                "client_status = 'PROSPECT' AND create_at <= :end",
                Map.of("end", prevEnd));
        double prevConversionRate = prospectsAtPrev > 0 ? (convPrev * 100.0 / prospectsAtPrev) : 0.0;

        Double avgConversionDaysPrev = avgConversionDays(structureId, prevStart, prevEnd);
        // daysChange is null only when both averages are missing. Otherwise a missing side counts
        // as 0, so now=12 and prev=null gives percentChange(12, 0) = 100.0.
        Double daysChange = (avgConversionDays == null && avgConversionDaysPrev == null)
                ? null
                : percentChange(
                avgConversionDays == null ? 0 : avgConversionDays,
                avgConversionDaysPrev == null ? 0 : avgConversionDaysPrev);

        List<CrmClientStatsDTO.KpiItem> kpis = new ArrayList<>();
        // Arguments are id, label, value, unit, an optional filter key/value pair, the percent
        // change against the previous window and the previous value. KPIs with no comparison use
        // the seven-argument overload, which leaves previousValue null.
        kpis.add(kpi("new_prospects", "Nouveaux prospects", newProspects, "",
                "clientStatus", ClientStatus.PROSPECT.name(), percentChange(newProspects, newProspectsPrev),
                (double) newProspectsPrev));
        kpis.add(kpi("active_prospects", "Prospects actifs", activeProspects, "",
                "clientStatus", ClientStatus.PROSPECT.name(), null));
        kpis.add(kpi("active_clients", "Clients actifs", activeClients, "",
                "clientStatus", ClientStatus.CLIENT.name(), null));
        kpis.add(kpi("closing_count", "Conversions", conversions, "",
                "clientStatus", ClientStatus.CLIENT.name(), percentChange(conversions, convPrev), (double) convPrev));
        kpis.add(kpi("conversion_rate", "Taux conversion", conversionRate, "%", null, null,
                percentChange(conversionRate, prevConversionRate), prevConversionRate));
        kpis.add(kpi("followed_up", "Relancés", followedUp, "", null, null,
                percentChange(followedUp, followedUpPrev), (double) followedUpPrev));
        kpis.add(kpi("to_follow_up", "À relancer", toFollowUp, "", "noFollowUpSinceDays",
                String.valueOf(DEFAULT_FOLLOW_UP_ALERT_DAYS), null));
        kpis.add(kpi("loss_rate", "Taux perte", lossRate, "%", "isLost", "true",
                percentChange(lossRate, lossRatePrev), lossRatePrev));
        // The conditional mixes int 0 and Double, so it promotes to double and boxes back to
        // Double. A missing average therefore formats as "0,0", not "0".
        kpis.add(kpi("avg_follow_up_days", "Fréq. relance (j)", avgFollowUpDays == null ? 0 : avgFollowUpDays, "j",
                null, null, null));
        kpis.add(kpi("avg_conversion_days", "Délai conversion (j)", avgConversionDays == null ? 0 : avgConversionDays,
                "j", null, null, daysChange, avgConversionDaysPrev));
        kpis.add(kpi("avg_satisfaction", "Satisfaction moy.", avgSatisfaction == null ? 0 : avgSatisfaction,
                "/5", null, null, null));

        double avgBasket = avgConversionBasket(structureId, periodStart, periodEnd);
        double waReplyRate = whatsappReplyRate(structureId, periodStart, periodEnd);
        long coldProspects = countClients(structureId,
                """
                client_status = 'PROSPECT'
                AND COALESCE(is_lost, false) = false
                AND (last_follow_up_at IS NULL OR last_follow_up_at < :staleBefore)
                """,
                Map.of("staleBefore", staleBefore));
        // A prospect counts as qualified only when its qualification id is non-null and not blank
        // after trimming. Example: 12 qualified out of 40 active prospects gives a rate of 30.0%.
        long qualifiedProspects = countClients(structureId,
                """
                client_status = 'PROSPECT'
                AND COALESCE(is_lost, false) = false
                AND prospect_qualification_id IS NOT NULL
                AND TRIM(prospect_qualification_id) <> ''
                """, null);
        double qualificationRate = activeProspects > 0
                ? (qualifiedProspects * 100.0 / activeProspects) : 0.0;
        // Returns {successes, failures} for clients whose last follow-up falls in the window;
        // index 0 and 1 feed the two KPIs below.
        long[] followUpOutcome = followUpSuccessFail(structureId, periodStart, periodEnd);

        double avgBasketPrev = avgConversionBasket(structureId, prevStart, prevEnd);
        double waReplyRatePrev = whatsappReplyRate(structureId, prevStart, prevEnd);
        long[] followUpOutcomePrev = followUpSuccessFail(structureId, prevStart, prevEnd);

        kpis.add(kpi("conversion_avg_basket", "Panier moyen", avgBasket, "",
                "clientStatus", ClientStatus.CLIENT.name(), percentChange(avgBasket, avgBasketPrev), avgBasketPrev));
        kpis.add(kpi("whatsapp_reply_rate", "Réponse WhatsApp", waReplyRate, "%",
                null, null, percentChange(waReplyRate, waReplyRatePrev), waReplyRatePrev));
        kpis.add(kpi("cold_prospects", "Prospects froids", coldProspects, "",
                "clientStatus", ClientStatus.PROSPECT.name(), null));
        kpis.add(kpi("qualification_rate", "Taux qualification", qualificationRate, "%",
                "clientStatus", ClientStatus.PROSPECT.name(), null));
        kpis.add(kpi("follow_up_success", "Relances OK", followUpOutcome[0], "", null, null,
                percentChange(followUpOutcome[0], followUpOutcomePrev[0]), (double) followUpOutcomePrev[0]));
        kpis.add(kpi("follow_up_fail", "Relances KO", followUpOutcome[1], "", null, null,
                percentChange(followUpOutcome[1], followUpOutcomePrev[1]), (double) followUpOutcomePrev[1]));

        // loadSeries gets the current conversions and rate from here, but it recomputes the
        // previous window and previous counts on its own.
        CrmClientStatsDTO.Series series = loadSeries(structureId, periodStart, periodEnd, conversions, conversionRate);

        return new CrmClientStatsDTO(
                kpis,
                loadPipeline(structureId),
                DEFAULT_FOLLOW_UP_ALERT_DAYS,
                series
        );
    }

    @Override
    @Transactional
    public CrmClientBulkResponse bulkUpdate(String structureId, CrmClientBulkRequest request) {
        // A null or empty id list returns straight away with zero counts and one message. No
        // client is touched.
        if (request.clientIds() == null || request.clientIds().isEmpty()) {
            return new CrmClientBulkResponse(0, 0, List.of("Aucun client sélectionné"));
        }
        // The action is trimmed and upper-cased with Locale.ROOT, so " mark_lost " matches
        // MARK_LOST. A null action becomes "", which falls to default, and every client fails with
        // "Action inconnue: ".
        String action = request.action() == null ? "" : request.action().trim().toUpperCase(Locale.ROOT);
        Map<String, Object> payload = request.payload() == null ? Map.of() : request.payload();
        int ok = 0;
        int fail = 0;
        List<String> errors = new ArrayList<>();

        // Each client has its own try block, so one failure adds to fail and errors and the loop
        // goes on. Duplicate ids are processed once per occurrence.
        for (String clientId : request.clientIds()) {
            try {
                // A client of another structure is treated like a missing one, so ids from foreign
                // structures are rejected and counted as failures. A null structureId throws
                // inside the try and fails every client.
                Client client = clientRepository.findByIdAndDeleteAtIsNull(clientId)
                        .filter(c -> structureId.equals(c.getStructureId()))
                        .orElseThrow(() -> new EntityNotFoundException("Client introuvable: " + clientId));

                switch (action) {
                    case "SET_STATUS" -> {
                        ClientStatus previous = client.getClientStatus();
                        // The payload "status" defaults to CLIENT and is upper-cased before
                        // valueOf. An unknown name throws IllegalArgumentException, which counts
                        // as a failure for that client.
                        ClientStatus next = ClientStatus.valueOf(
                                String.valueOf(payload.getOrDefault("status", ClientStatus.CLIENT.name()))
                                        .toUpperCase(Locale.ROOT));
                        client.setClientStatus(next);
                        // previous was read before setClientStatus, so the history row gets the
                        // real origin. If both are equal, recordStatusChange writes nothing.
                        recordStatusChange(clientId, previous, next, ClientStatusChangeTrigger.BULK, null);
                    }
                    // A missing key clears the qualification. Any other value is stored through
                    // String.valueOf.
                    case "SET_QUALIFICATION" -> client.setProspectQualificationId(
                            payload.get("prospectQualificationId") != null
                                    ? String.valueOf(payload.get("prospectQualificationId")) : null);
                    case "MARK_LOST" -> {
                        OffsetDateTime lostAt = OffsetDateTime.now();
                        client.setIsLost(true);
                        client.setLostAt(lostAt);
                        client.setLostReason(payload.get("lostReason") != null
                                ? String.valueOf(payload.get("lostReason")) : null);
                        // The lost event uses the same instant as lostAt. Its save is best-effort,
                        // so a failure there does not fail this client.
                        recordLostEvent(structureId, clientId, true, lostAt);
                    }
                    case "MARK_ACTIVE" -> {
                        OffsetDateTime activeAt = OffsetDateTime.now();
                        client.setIsLost(false);
                        client.setLostAt(null);
                        client.setLostReason(null);
                        // An event with lost=false is stored, but the lost series in loadSeries
                        // counts only events with lost = true.
                        recordLostEvent(structureId, clientId, false, activeAt);
                    }
                    // Matches markManualFollowUp but uses the request's structureId. It does not
                    // call recordFollowUp, and updateAt is set after the switch like for every
                    // action.
                    case "MARK_FOLLOW_UP" -> {
                        OffsetDateTime followAt = OffsetDateTime.now();
                        client.setLastFollowUpAt(followAt);
                        client.setLastFollowUpType(ClientFollowUpType.MANUAL);
                        try {
                            ClientFollowUpEvent event = new ClientFollowUpEvent();
                            event.setStructureId(structureId);
                            event.setClientId(clientId);
                            event.setFollowUpType(ClientFollowUpType.MANUAL);
                            event.setCreateAt(followAt);
                            followUpEventRepository.save(event);
                        } catch (Exception ignored) {
                        }
                        followUpRecommendationRepository.findByClientIdAndStructureId(clientId, structureId)
                                .ifPresent(rec -> {
                                    if (Boolean.TRUE.equals(rec.getShouldFollowUp())) {
                                        rec.setShouldFollowUp(false);
                                        followUpRecommendationRepository.save(rec);
                                    }
                                });
                    }
                    case "SET_SATISFACTION" -> {
                        Object raw = payload.get("satisfactionLevel");
                        // Integer.parseInt throws NumberFormatException for non-numeric text such
                        // as "4.5", and that counts as a failure. No range check is applied here.
                        client.setSatisfactionLevel(raw == null
                                ? null
                                : Integer.parseInt(String.valueOf(raw)));
                    }
                    case "SET_PAIN_POINT" -> client.setClientPainPoint(
                            payload.get("clientPainPoint") != null
                                    ? String.valueOf(payload.get("clientPainPoint")) : null);
                    // Throwing here skips the updateAt and save below, so nothing is persisted for
                    // this client in this iteration.
                    default -> throw new IllegalArgumentException("Action inconnue: " + action);
                }
                // Reached only when the action finished without throwing. updateAt and the save
                // apply to every known action.
                client.setUpdateAt(OffsetDateTime.now());
                clientRepository.save(client);
                ok++;
            } catch (Exception e) {
                fail++;
                // Each error entry is "<clientId>: <exception message>". The message may be null
                // for some exceptions.
                errors.add(clientId + ": " + e.getMessage());
            }
        }
        return new CrmClientBulkResponse(ok, fail, errors);
    }

    private CrmClientStatsDTO.KpiItem kpi(String id, String label, Number value, String unit,
                                          String filterKey, String filterValue, Double changePercent) {
        return kpi(id, label, value, unit, filterKey, filterValue, changePercent, null);
    }

    private CrmClientStatsDTO.KpiItem kpi(String id, String label, Number value, String unit,
                                          String filterKey, String filterValue, Double changePercent,
                                          Double previousValue) {
        // Double values get one decimal in French format, e.g. 12.345 becomes "12,3"; boxed Long
        // or Integer values print as whole numbers via longValue. A null value would throw here,
        // which is why callers replace null averages with 0.
        String formatted = value instanceof Double d
                ? String.format(Locale.FRANCE, "%.1f", d)
                : String.valueOf(value.longValue());
        // The trailing 1.0 is passed for every KPI; no caller can change it.
        return new CrmClientStatsDTO.KpiItem(
                id, label, formatted, unit, filterKey, filterValue, changePercent, previousValue, 1.0);
    }

    /**
     * extraWhere is appended raw after "AND", so it must be a complete condition on columns of
     * client (unqualified names resolve to c). Every named parameter it uses needs an entry in
     * params.
     */
    private long countClients(String structureId, String extraWhere, Map<String, Object> params) {
        String sql = "SELECT COUNT(*) FROM client c WHERE c.structure_id = :structureId "
                + "AND c.delete_at IS NULL AND " + extraWhere;
        Query q = entityManager.createNativeQuery(sql);
        q.setParameter("structureId", structureId);
        if (params != null) {
            params.forEach(q::setParameter);
        }
        // COUNT(*) comes back as a driver-specific numeric type, so it is read through Number.
        return ((Number) q.getSingleResult()).longValue();
    }

    private Double avgSatisfaction(String structureId) {
        Query q = entityManager.createNativeQuery("""
                SELECT AVG(c.satisfaction_level)
                FROM client c
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL
                  AND COALESCE(c.is_lost, false) = false
                  AND c.satisfaction_level IS NOT NULL
                """);
        q.setParameter("structureId", structureId);
        Object result = q.getSingleResult();
        // AVG over no rows gives SQL NULL, returned here as null instead of 0.
        return result == null ? null : ((Number) result).doubleValue();
    }

    /**
     * Averages the days elapsed since each client's last follow-up, measured from the database's
     * NOW(): epoch seconds / 86400. Example: follow-ups 10 and 20 days ago give 15.0. Lost clients
     * are included; clients never followed up are not.
     */
    private Double avgFollowUpFrequencyDays(String structureId) {
        Query q = entityManager.createNativeQuery("""
                SELECT AVG(EXTRACT(EPOCH FROM (NOW() - c.last_follow_up_at)) / 86400.0)
                FROM client c
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL
                  AND c.last_follow_up_at IS NOT NULL
                """);
        q.setParameter("structureId", structureId);
        Object result = q.getSingleResult();
        return result == null ? null : ((Number) result).doubleValue();
    }

    private Double avgConversionDays(String structureId, OffsetDateTime start, OffsetDateTime end) {
        // For each PROSPECT→CLIENT history row in the window, takes the days from the client's
        // creation to that row. Example: a client converted 84 hours after creation adds 3.5 days
        // to the average.
        Query q = entityManager.createNativeQuery("""
                SELECT AVG(EXTRACT(EPOCH FROM (h.create_at - c.create_at)) / 86400.0)
                FROM client_status_history h
                JOIN client c ON c.id = h.client_id
                WHERE h.structure_id = :structureId
                  AND h.from_status = 'PROSPECT'
                  AND h.to_status = 'CLIENT'
                  AND h.create_at BETWEEN :start AND :end
                  AND c.delete_at IS NULL
                """);
        q.setParameter("structureId", structureId);
        q.setParameter("start", start);
        q.setParameter("end", end);
        Object result = q.getSingleResult();
        return result == null ? null : ((Number) result).doubleValue();
    }

    private double avgConversionBasket(String structureId, OffsetDateTime start, OffsetDateTime end) {
        // Per converted client, sums the totals of its invoices created at or after the conversion
        // row; deleted and replaced invoices are left out. Then it averages those per-client sums.
        // The inner JOIN drops converted clients with no such invoice. Example: sums of 100 and
        // 300 average to 200.0.
        Query q = entityManager.createNativeQuery("""
                SELECT AVG(client_total) FROM (
                    SELECT COALESCE(SUM(f.montant_total), 0) AS client_total
                    FROM client_status_history h
                    JOIN facture f
                      ON f.client_id = h.client_id
                     AND f.structure_id = h.structure_id
                     AND f.delete_at IS NULL
                     AND f.remplacee_par_facture_id IS NULL
                     AND f.create_at >= h.create_at
                    WHERE h.structure_id = :structureId
                      AND h.from_status = 'PROSPECT'
                      AND h.to_status = 'CLIENT'
                      AND h.create_at BETWEEN :start AND :end
                    GROUP BY h.client_id
                ) t
                """);
        q.setParameter("structureId", structureId);
        q.setParameter("start", start);
        q.setParameter("end", end);
        Object result = q.getSingleResult();
        // No conversions with invoices gives NULL, which is reported as 0.0 rather than null.
        return result == null ? 0.0 : ((Number) result).doubleValue();
    }

    private double whatsappReplyRate(String structureId, OffsetDateTime start, OffsetDateTime end) {
        // A peer is identified by its trimmed client_id, or by its trimmed phone when client_id is
        // blank. out_peers holds peers messaged outbound in the window, each with its first
        // outbound time. replied keeps those with an inbound message from that time up to :end.
        // Example: 8 replied out of 20 peers gives 40.0%.
        Query q = entityManager.createNativeQuery("""
                WITH out_peers AS (
                    SELECT COALESCE(NULLIF(TRIM(client_id), ''), TRIM(phone)) AS peer_key,
                           MIN(create_at) AS first_out_at
                    FROM crm_whatsapp_message
                    WHERE structure_id = :structureId
                      AND UPPER(direction) = 'OUT'
                      AND create_at BETWEEN :start AND :end
                      AND (peer_type IS NULL OR UPPER(peer_type) = 'CLIENT')
                      AND COALESCE(NULLIF(TRIM(client_id), ''), TRIM(phone)) IS NOT NULL
                      AND COALESCE(NULLIF(TRIM(client_id), ''), TRIM(phone)) <> ''
                    GROUP BY 1
                ),
                replied AS (
                    SELECT DISTINCT o.peer_key
                    FROM out_peers o
                    JOIN crm_whatsapp_message i
                      ON i.structure_id = :structureId
                     AND UPPER(i.direction) = 'IN'
                     AND i.create_at >= o.first_out_at
                     AND i.create_at <= :end
                     AND COALESCE(NULLIF(TRIM(i.client_id), ''), TRIM(i.phone)) = o.peer_key
                )
                SELECT
                    (SELECT COUNT(*) FROM out_peers) AS out_count,
                    (SELECT COUNT(*) FROM replied) AS replied_count
                """);
        q.setParameter("structureId", structureId);
        q.setParameter("start", start);
        q.setParameter("end", end);
        // The query returns one row with two columns, which the driver gives as Object[].
        Object[] row = (Object[]) q.getSingleResult();
        long outCount = row[0] == null ? 0L : ((Number) row[0]).longValue();
        long repliedCount = row[1] == null ? 0L : ((Number) row[1]).longValue();
        if (outCount == 0) {
            return 0.0;
        }
        return repliedCount * 100.0 / outCount;
    }

    private long[] followUpSuccessFail(String structureId, OffsetDateTime start, OffsetDateTime end) {
        // A client whose last follow-up falls in the window counts as a success when an inbound
        // WhatsApp message arrived between that follow-up and :end. The message must carry the
        // client's id, or have no client id and match the last 9 digits of the phone. Example:
        // "+00 6 11 22 33 44" and "06 11 22 33 44" both reduce to "611223344". The client's digit
        // tail must have at least 8 digits.
        Query q = entityManager.createNativeQuery("""
                SELECT
                    COUNT(*) FILTER (
                        WHERE EXISTS (
                            SELECT 1 FROM crm_whatsapp_message i
                            WHERE i.structure_id = c.structure_id
                              AND UPPER(i.direction) = 'IN'
                              AND i.create_at >= c.last_follow_up_at
                              AND i.create_at <= :end
                              AND (
                                  i.client_id = c.id
                                  OR (
                                      (i.client_id IS NULL OR TRIM(i.client_id) = '')
                                      AND i.phone IS NOT NULL
                                      AND c.telephone IS NOT NULL
                                      AND RIGHT(REGEXP_REPLACE(COALESCE(i.phone, ''), '[^0-9]', '', 'g'), 9)
                                          = RIGHT(REGEXP_REPLACE(COALESCE(c.telephone, ''), '[^0-9]', '', 'g'), 9)
                                      AND LENGTH(RIGHT(REGEXP_REPLACE(COALESCE(c.telephone, ''), '[^0-9]', '', 'g'), 9)) >= 8
                                  )
                              )
                        )
                    ) AS ok_count,
                    COUNT(*) AS total_count
                FROM client c
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL
                  AND c.last_follow_up_at BETWEEN :start AND :end
                """);
        q.setParameter("structureId", structureId);
        q.setParameter("start", start);
        q.setParameter("end", end);
        Object[] row = (Object[]) q.getSingleResult();
        long ok = row[0] == null ? 0L : ((Number) row[0]).longValue();
        long total = row[1] == null ? 0L : ((Number) row[1]).longValue();
        // Failures are total minus successes, clamped at zero.
        return new long[]{ok, Math.max(0, total - ok)};
    }

    private CrmClientStatsDTO.Series loadSeries(String structureId, OffsetDateTime start, OffsetDateTime end,
                                                long conversions, double conversionRate) {
        // The day count is inclusive of both dates and at least 1; it chooses the bucket grain.
        // Example: a window from the 1st to the 30th of a month gives 30 days and DAY grain.
        long calendarDays = Math.max(1, ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate()) + 1);
        SeriesGrain grain = grainFor(calendarDays);
        // The trunc word comes only from this enum switch and is formatted into the SQL below.
        // PostgreSQL's date_trunc('week') lands on Monday, matching the Monday-aligned buckets
        // from buildBuckets.
        String trunc = switch (grain) {
            case DAY -> "day";
            case WEEK -> "week";
            case MONTH -> "month";
            case YEAR -> "year";
        };
        List<LocalDate> buckets = buildBuckets(start.toLocalDate(), end.toLocalDate(), grain);

        // Only clients whose current status is still PROSPECT are counted as created. Converted
        // ones drop out of this series.
        Map<LocalDate, Long> created = countsByDate("""
                        SELECT CAST(date_trunc('%s', c.create_at) AS date), COUNT(*)
                        FROM client c
                        WHERE c.structure_id = :structureId AND c.delete_at IS NULL
                          AND c.client_status = 'PROSPECT'
                          AND c.create_at BETWEEN :start AND :end
                        GROUP BY 1
                        """.formatted(trunc),
                structureId, start, end);

        Map<LocalDate, Long> converted = countsByDate("""
                        SELECT CAST(date_trunc('%s', h.create_at) AS date), COUNT(*)
                        FROM client_status_history h
                        WHERE h.structure_id = :structureId
                          AND h.from_status = 'PROSPECT' AND h.to_status = 'CLIENT'
                          AND h.create_at BETWEEN :start AND :end
                        GROUP BY 1
                        """.formatted(trunc),
                structureId, start, end);

        // Perdus : historique dédié si dispo, sinon fallback sur lost_at
        Map<LocalDate, Long> lost;
        // A single lost event anywhere in the structure's history switches the whole series to the
        // event table, for every period.
        if (lostEventRepository.countByStructureId(structureId) > 0) {
            lost = countsByDate("""
                            SELECT CAST(date_trunc('%s', e.create_at) AS date), COUNT(*)
                            FROM client_lost_event e
                            WHERE e.structure_id = :structureId
                              AND e.lost = true
                              AND e.create_at BETWEEN :start AND :end
                            GROUP BY 1
                            """.formatted(trunc),
                    structureId, start, end);
        } else {
            lost = countsByDate("""
                            SELECT CAST(date_trunc('%s', c.lost_at) AS date), COUNT(*)
                            FROM client c
                            WHERE c.structure_id = :structureId AND c.delete_at IS NULL
                              AND COALESCE(c.is_lost, false) = true
                              AND c.lost_at BETWEEN :start AND :end
                            GROUP BY 1
                            """.formatted(trunc),
                    structureId, start, end);
        }

        // Relances : historique dédié si dispo, sinon fallback sur last_follow_up_at
        Map<LocalDate, Long> followUps;
        // As with lost, any follow-up event for the structure makes the event table the only
        // source. The event table counts every follow-up, whereas the fallback counts at most one
        // per client, its latest.
        if (followUpEventRepository.countByStructureId(structureId) > 0) {
            followUps = countsByDate("""
                            SELECT CAST(date_trunc('%s', e.create_at) AS date), COUNT(*)
                            FROM client_follow_up_event e
                            WHERE e.structure_id = :structureId
                              AND e.create_at BETWEEN :start AND :end
                            GROUP BY 1
                            """.formatted(trunc),
                    structureId, start, end);
        } else {
            followUps = countsByDate("""
                            SELECT CAST(date_trunc('%s', c.last_follow_up_at) AS date), COUNT(*)
                            FROM client c
                            WHERE c.structure_id = :structureId AND c.delete_at IS NULL
                              AND c.last_follow_up_at BETWEEN :start AND :end
                            GROUP BY 1
                            """.formatted(trunc),
                    structureId, start, end);
        }

        List<String> labels = new ArrayList<>();
        List<Long> prospectsSeries = new ArrayList<>();
        List<Long> conversionsSeries = new ArrayList<>();
        List<Long> lostSeries = new ArrayList<>();
        List<Long> followUpSeries = new ArrayList<>();

        // Buckets without a SQL row get 0. SQL dates that are not bucket keys are ignored,
        // including those dropped when buildBuckets keeps only the last 31.
        for (LocalDate bucket : buckets) {
            labels.add(seriesLabel(bucket, grain));
            prospectsSeries.add(created.getOrDefault(bucket, 0L));
            conversionsSeries.add(converted.getOrDefault(bucket, 0L));
            lostSeries.add(lost.getOrDefault(bucket, 0L));
            followUpSeries.add(followUps.getOrDefault(bucket, 0L));
        }

        OffsetDateTime[] previousWindow = previousCalendarWindow(start, end);
        OffsetDateTime prevStart = previousWindow[0];
        OffsetDateTime prevEnd = previousWindow[1];

        // Current totals are sums over the bucketed series, while the previous totals below are
        // counted directly on client columns or history rows.
        long createdNow = sum(prospectsSeries);
        // Like createdNow, this previous count keeps only clients whose status is PROSPECT.
        long createdPrev = countClients(structureId,
                "client_status = 'PROSPECT' AND create_at BETWEEN :start AND :end",
                Map.of("start", prevStart, "end", prevEnd));
        long convPrev = statusHistoryRepository.countConversions(
                structureId, ClientStatus.PROSPECT, ClientStatus.CLIENT, prevStart, prevEnd);
        long lostNow = sum(lostSeries);
        long lostPrev = countClients(structureId,
                "COALESCE(is_lost, false) = true AND lost_at BETWEEN :start AND :end",
                Map.of("start", prevStart, "end", prevEnd));
        long followNow = sum(followUpSeries);
        long followPrev = countClients(structureId,
                "last_follow_up_at BETWEEN :start AND :end",
                Map.of("start", prevStart, "end", prevEnd));

        // Conversion rate previous (cohorte cumul)
        long prospectsPrevAtStart = countClients(structureId,
                "client_status = 'PROSPECT' AND create_at <= :end", Map.of("end", prevEnd));
        // Same formula as getStats: conversions over current-status prospects created up to the
        // window's end, 0 when there are none.
        double prevConversionRate = prospectsPrevAtStart > 0 ? (convPrev * 100.0 / prospectsPrevAtStart) : 0;

        return new CrmClientStatsDTO.Series(
                trunc,
                labels,
                prospectsSeries,
                conversionsSeries,
                lostSeries,
                followUpSeries,
                percentChange(createdNow, createdPrev),
                percentChange(conversions, convPrev),
                percentChange(conversionRate, prevConversionRate),
                percentChange(lostNow, lostPrev),
                percentChange(followNow, followPrev)
        );
    }

    private enum SeriesGrain {DAY, WEEK, MONTH, YEAR}

    /**
     * Thresholds in inclusive calendar days: 31 gives DAY, 90 gives WEEK, 365 gives MONTH, 400
     * gives YEAR.
     */
    private SeriesGrain grainFor(long calendarDays) {
        if (calendarDays <= 35) return SeriesGrain.DAY;
        if (calendarDays <= 100) return SeriesGrain.WEEK;
        if (calendarDays <= 366) return SeriesGrain.MONTH;
        return SeriesGrain.YEAR;
    }

    /**
     * Labels use French formats: DAY is the capitalized abbreviated weekday plus the day of month,
     * and WEEK is "S" plus the ISO week number, e.g. "S14". MONTH is the capitalized short month
     * plus a two-digit year, and YEAR is the four-digit year.
     */
    private String seriesLabel(LocalDate bucket, SeriesGrain grain) {
        return switch (grain) {
            case DAY -> capitalize(bucket.format(DateTimeFormatter.ofPattern("EEE d", Locale.FRENCH)));
            case WEEK -> "S" + bucket.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            case MONTH -> capitalize(bucket.format(DateTimeFormatter.ofPattern("MMM yy", Locale.FRENCH)));
            case YEAR -> String.valueOf(bucket.getYear());
        };
    }

    /**
     * Both ends are aligned to the start of their grain period (the start of the day, the Monday
     * on or before, the 1st of the month or 1 January). Keys are walked inclusively, and the
     * result matches what date_trunc returns in the SQL.
     */
    private List<LocalDate> buildBuckets(LocalDate start, LocalDate end, SeriesGrain grain) {
        List<LocalDate> buckets = new ArrayList<>();
        LocalDate cursor = switch (grain) {
            case DAY -> start;
            case WEEK -> start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTH -> start.withDayOfMonth(1);
            case YEAR -> LocalDate.of(start.getYear(), 1, 1);
        };
        LocalDate last = switch (grain) {
            case DAY -> end;
            case WEEK -> end.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTH -> end.withDayOfMonth(1);
            case YEAR -> LocalDate.of(end.getYear(), 1, 1);
        };
        while (!cursor.isAfter(last)) {
            buckets.add(cursor);
            cursor = switch (grain) {
                case DAY -> cursor.plusDays(1);
                case WEEK -> cursor.plusWeeks(1);
                case MONTH -> cursor.plusMonths(1);
                case YEAR -> cursor.plusYears(1);
            };
        }
        // Only the most recent 31 buckets are kept. Example: a 40-year window at YEAR grain keeps
        // the last 31 years.
        if (buckets.size() > 31) {
            buckets = new ArrayList<>(buckets.subList(buckets.size() - 31, buckets.size()));
        }
        // The list can be empty only when start is after end; the end date then becomes the single
        // bucket.
        if (buckets.isEmpty()) {
            buckets.add(end);
        }
        return buckets;
    }

    /**
     * The SQL must return (date, count) rows and use exactly the named parameters structureId,
     * start and end. Rows whose date cannot be read are skipped.
     */
    private Map<LocalDate, Long> countsByDate(String sql, String structureId, OffsetDateTime start, OffsetDateTime end) {
        Query q = entityManager.createNativeQuery(sql);
        q.setParameter("structureId", structureId);
        q.setParameter("start", start);
        q.setParameter("end", end);
        List<Object[]> rows = q.getResultList();
        Map<LocalDate, Long> out = new HashMap<>();
        for (Object[] row : rows) {
            LocalDate date = toLocalDate(row[0]);
            if (date != null) {
                out.put(date, ((Number) row[1]).longValue());
            }
        }
        return out;
    }

    private LocalDate toLocalDate(Object value) {
        if (value == null) {
            return null;
        }
        // java.sql.Date and Timestamp are subclasses of java.util.Date, so they must be tested
        // before the generic java.util.Date branch, which converts at UTC. Timestamp keeps its
        // local date-time in the JVM's default zone.
        if (value instanceof Date d) {
            return d.toLocalDate();
        }
        if (value instanceof Timestamp ts) {
            return ts.toLocalDateTime().toLocalDate();
        }
        if (value instanceof LocalDate d) {
            return d;
        }
        if (value instanceof java.util.Date d) {
            return d.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
        }
        // The last resort reads a yyyy-MM-dd prefix from the value's text; shorter text gives
        // null. A prefix that is not an ISO date makes LocalDate.parse throw.
        String text = value.toString();
        if (text.length() >= 10) {
            return LocalDate.parse(text.substring(0, 10));
        }
        return null;
    }

    private long sum(List<Long> values) {
        long total = 0;
        for (Long v : values) {
            total += v == null ? 0 : v;
        }
        return total;
    }

    private Double percentChange(long current, long previous) {
        return percentChange((double) current, (double) previous);
    }

    /**
     * A zero baseline reports 0.0 if nothing changed and 100.0 otherwise. Example: current 15 over
     * previous 10 gives 50.0, and 5 over 10 gives -50.0.
     */
    private Double percentChange(double current, double previous) {
        if (previous == 0) {
            return current == 0 ? 0.0 : 100.0;
        }
        return ((current - previous) * 100.0) / previous;
    }

    /**
     * The previous window ends the day before start's date and spans the same inclusive number of
     * days. Example: a 7-day window gives a previous window starting 7 days before start at
     * 00:00:01 and ending the day before at 23:59:59. Both use start's offset.
     */
    private OffsetDateTime[] previousCalendarWindow(OffsetDateTime start, OffsetDateTime end) {
        LocalDate rangeStart = start.toLocalDate();
        LocalDate rangeEnd = end.toLocalDate();
        long calendarDays = Math.max(1, ChronoUnit.DAYS.between(rangeStart, rangeEnd) + 1);
        LocalDate prevEndDate = rangeStart.minusDays(1);
        LocalDate prevStartDate = prevEndDate.minusDays(calendarDays - 1);
        ZoneOffset offset = start.getOffset();
        return new OffsetDateTime[]{
                OffsetDateTime.of(prevStartDate, LocalTime.of(0, 0, 1), offset),
                OffsetDateTime.of(prevEndDate, LocalTime.of(23, 59, 59), offset)
        };
    }

    /**
     * Null or blank text is returned unchanged. Otherwise only the first character is upper-cased
     * with French rules.
     */
    private String capitalize(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.FRENCH) + value.substring(1);
    }

    /**
     * Save failures are swallowed so MARK_LOST and MARK_ACTIVE still succeed without the event
     * row.
     */
    private void recordLostEvent(String structureId, String clientId, boolean lost, OffsetDateTime at) {
        try {
            ClientLostEvent event = new ClientLostEvent();
            event.setStructureId(structureId);
            event.setClientId(clientId);
            event.setLost(lost);
            event.setCreateAt(at);
            lostEventRepository.save(event);
        } catch (Exception ignored) {
        }
    }

    private List<CrmClientStatsDTO.PipelineItem> loadPipeline(String structureId) {
        // Groups active, non-lost prospects by qualification, largest group first. Prospects with
        // no qualification fall under the 'none' key with default title and color. A prospect
        // pointing at a deleted qualification keeps its own id but gets the same default title and
        // color.
        Query q = entityManager.createNativeQuery("""
                SELECT
                    COALESCE(c.prospect_qualification_id, 'none') AS qid,
                    COALESCE(pq.titre, 'Non qualifié') AS titre,
                    COALESCE(pq.color, '#9E9E9E') AS color,
                    COUNT(*) AS cnt
                FROM client c
                LEFT JOIN prospect_qualification pq
                    ON pq.id = c.prospect_qualification_id AND pq.delete_at IS NULL
                WHERE c.structure_id = :structureId
                  AND c.delete_at IS NULL
                  AND c.client_status = 'PROSPECT'
                  AND COALESCE(c.is_lost, false) = false
                GROUP BY c.prospect_qualification_id, pq.titre, pq.color
                ORDER BY cnt DESC
                """);
        q.setParameter("structureId", structureId);
        List<Object[]> rows = q.getResultList();
        List<CrmClientStatsDTO.PipelineItem> out = new ArrayList<>();
        for (Object[] row : rows) {
            String qid = row[0] == null ? "none" : row[0].toString();
            // The 'none' key is turned back into null, so callers see unqualified prospects with a
            // null qualification id.
            if ("none".equals(qid)) {
                qid = null;
            }
            out.add(new CrmClientStatsDTO.PipelineItem(
                    qid,
                    row[1] == null ? "Non qualifié" : row[1].toString(),
                    row[2] == null ? "#9E9E9E" : row[2].toString(),
                    ((Number) row[3]).longValue()));
        }
        return out;
    }
}
