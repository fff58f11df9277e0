/*
 * Builds and stores one financial snapshot per structure per calendar day, and reads those
 * snapshots back as sparkline series with comparisons against the previous period. A daily
 * scheduled job finds the current structure through the sync context and replays day requests
 * through saveFinancialStatsWithMigration. That method asks StatsDatasService for the day's
 * figures, replaces stock and impayé with as-of values, and upserts a row keyed by day and
 * structure. getFinancialStatsSingle loads the saved rows for a range and groups them into day,
 * ISO week, month or year buckets. It then overwrites the stock and impayé series with as-of
 * values at each bucket end and adds recouvrement totals, queried by SQL, to the recette series.
 * Several helpers must agree on bucket count and order index by index: buildWeekBuckets,
 * buildMonthBuckets, buildYearBuckets, recetteBucketIndex, bucketEnds and
 * closedSituationBucketIndex.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.FinancialStatsDataToSave;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.repositories.FinancialStatDataToSaveRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.FinancialStatsDataToSaveService;
import com.pelralio.suite.store.services.ImpayeHistoriqueService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.MultiStructureStatsMerger;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.StatsDatasService;
import com.pelralio.suite.store.support.MigrationImportContext;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators are all field-injected; apart from those references it
 * keeps no state between calls, so each call works only on its own locals.
 */
@Slf4j
@Service
public class FinancialStatsDataToSaveServiceImpl implements FinancialStatsDataToSaveService {

    /**
     * Number of days, today included, that a routine run rebuilds once a structure already has
     * snapshots; with 30 the window runs from today minus 29 days to today, and older days keep
     * their stored rows.
     */
    private static final long BACKFILL_WINDOW_DAYS = 30L;

    @Autowired
    StatsDatasService statsDatasService;

    @Autowired
    FinancialStatDataToSaveRepository financialStatDatatoSaveRepository;

    @Autowired
    StructureRepository structureRepository;

    /**
     * Optional bean: when no RemoteApiProxyService exists the field stays null, isRemoteEnabled
     * reports false, and both the scheduled job and snapshot saving do nothing.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Autowired
    private SyncLocalContextRepository syncLocalContextRepository;

    @Autowired
    private MouvementStockService mouvementStockService;

    @Autowired
    private ImpayeHistoriqueService impayeHistoriqueService;

    @Autowired
    private MultiStructureStatsMerger multiStructureStatsMerger;

    /**
     * Used only for the recouvrement aggregate query; the named parameters of
     * RECOUVREMENT_BY_DAY_SQL are filled from a MapSqlParameterSource.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    /**
     * Sums recouvrement payments per local day: create_at is read as UTC, shifted by
     * :offsetSeconds and cast to a date, so with an offset of 3600 a payment at 23:30 UTC counts
     * on the following day. Only non-deleted VENTE transactions flagged as recouvrement are
     * counted, and only when their invoice is also non-deleted and has the same structure and
     * apiObjetId. BETWEEN includes both bounds.
     */
    private static final String RECOUVREMENT_BY_DAY_SQL = """
            SELECT ((t.create_at AT TIME ZONE 'UTC') + (:offsetSeconds * INTERVAL '1 second'))::date AS jour,
                   COALESCE(SUM(t.montant), 0) AS montant
            FROM transaction t
            JOIN facture f ON f.id = t.facture_id AND f.delete_at IS NULL
            WHERE t.delete_at IS NULL
              AND t.transaction_type = 'VENTE'
              AND t.is_recouvrement IS TRUE
              AND t.structure_id = :structureId
              AND t.api_objet_id = :apiObjetId
              AND f.structure_id = :structureId
              AND f.api_objet_id = :apiObjetId
              AND t.create_at BETWEEN :startDate AND :endDate
            GROUP BY 1
            """;

    /**
     * True only when the optional proxy bean exists and reports itself enabled; both the job and
     * the save method check it first.
     */
    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    /**
     * Runs 24 hours (86,400,000 ms) after the previous run ends, the first time 30 seconds after
     * startup. The ShedLock lock keeps other instances from running the job while it is held, for
     * at least 5 and at most 30 minutes. The job returns early when remote access is off, when the
     * "CURRENT" sync context has no structure id, or when that structure is not found; the last
     * two cases are logged.
     */
    @Scheduled(fixedDelay = 86_400_000, initialDelay = 30_000)
    @SchedulerLock(name = "DailyFinancialSummary_24h", lockAtLeastFor = "PT5M", lockAtMostFor = "PT30M")
    public void saveFinancialStats() {
        if (!isRemoteEnabled()) {
            return;
        }

        Optional<SyncLocalContext> currentContextOpt =
                syncLocalContextRepository.findById("CURRENT");
        if (currentContextOpt.isEmpty() || currentContextOpt.get().getStructureId() == null) {
            log.info("FinancialStatsDataToSave: aucun structureId dans SyncLocalContext, skip");
            return;
        }

        // The context's structure id is turned into its string form, which is the key type used by
        // the structure repository and by the snapshot rows.
        String structureId = currentContextOpt.get().getStructureId().toString();
        Optional<Structure> structureOpt = structureRepository.findById(structureId);
        if (structureOpt.isEmpty()) {
            log.info("FinancialStatsDataToSave: structure introuvable pour structureId={}, skip", structureId);
            return;
        }

        Structure structure = structureOpt.get();
        String apiObjetId = resolveApiObjetId(structure);
        // Every day boundary for this structure uses the fixed offset of its creation timestamp,
        // so "today" and each snapshot day are counted in that offset and not in the server's.
        ZoneOffset dayOffset = resolveDayOffset(structure);
        OffsetDateTime now = OffsetDateTime.now(dayOffset);
        LocalDate endDate = now.toLocalDate();

        // With no active snapshot yet, the job does a first full run from the creation day (seen
        // in the same offset) to today; a null creation date limits that run to today alone.
        long existing = financialStatDatatoSaveRepository.countActiveByStructureId(structureId);
        if (existing <= 0) {
            LocalDate startDate = structure.getCreateAt() == null
                    ? endDate
                    : structure.getCreateAt().withOffsetSameInstant(dayOffset).toLocalDate();
            log.info(
                    "FinancialStatsDataToSave: backfill complet structureId={} de {} a {}",
                    structureId,
                    startDate,
                    endDate
            );
            // After a full backfill the window pass is skipped, because the full range already
            // covers the window.
            backfillDailySnapshots(structureId, apiObjetId, startDate, endDate, dayOffset);
            return;
        }

        // Math.max keeps the window at least one day long even if the constant were zero or
        // negative. With 30 the start is endDate minus 29 days, so today and the 29 days before it
        // are rebuilt, and the rows already stored for those days are updated.
        LocalDate startWindow = endDate.minusDays(Math.max(1L, BACKFILL_WINDOW_DAYS) - 1);
        log.info(
                "FinancialStatsDataToSave: backfill fenetre {} j structureId={} de {} a {}",
                BACKFILL_WINDOW_DAYS,
                structureId,
                startWindow,
                endDate
        );
        backfillDailySnapshots(structureId, apiObjetId, startWindow, endDate, dayOffset);
    }

    /**
     * Builds or refreshes the snapshot for the local day of request.getStartDate() and returns the
     * saved row. It returns null when remote access is off, when the request or either date is
     * missing, or when no id can be built because the structure id is blank.
     */
    public FinancialStatsDataToSave saveFinancialStatsWithMigration(FinancialStatsRequest request) {
        if (!isRemoteEnabled()) {
            return null;
        }

        if (request == null || request.getStartDate() == null || request.getEndDate() == null) {
            return null;
        }
        // Mutates the caller's request, so any include or compute flags the caller passed are
        // replaced before the stats are built.
        applyDefaultComputationFlags(request);

        FinancialStatsDatas stats = statsDatasService.buildFinancialStatsForSparlines(request);
        // Empty figures are only logged; the snapshot is still written, so the day gets a row even
        // when every value is zero.
        if (isFinancialSnapshotEmpty(stats)) {
            log.warn(
                    "FinancialStatsDataToSave: stats vides pour structureId={} jour={} apiObjetId={}",
                    request.getStructureId(),
                    request.getStartDate().toLocalDate(),
                    request.getApiObjetId()
            );
        }

        // Stock is replaced by the stock value as of the request end (23:59:59 of the day in
        // backfill runs). If the service throws, the failure is logged and the stock figure from
        // the stats service is kept.
        try {
            double stockAsOf = mouvementStockService.sumStockValueAsOf(request.getStructureId(), request.getEndDate());
            stats.setStockAmount(stockAsOf);
        } catch (Exception e) {
            log.warn("Snapshot stock as-of échoué structureId={}: {}", request.getStructureId(), e.getMessage());
        }

        // Same rule for impayé, using the outstanding amount as of the request end; a null result
        // also leaves the stats value in place.
        try {
            Double impayeAsOf = impayeHistoriqueService.sumEncoursAsOf(request.getStructureId(), request.getEndDate());
            if (impayeAsOf != null) {
                stats.setImpayeTotal(impayeAsOf);
            }
        } catch (Exception e) {
            log.warn("Snapshot impayé as-of échoué structureId={}: {}", request.getStructureId(), e.getMessage());
        }
        
        // There is one row per structure per day: the ISO day text, a hyphen and the structure id.
        // Rerunning a day therefore loads the existing row and updates it instead of inserting a
        // second one.
        String id = buildSnapshotId(request.getStartDate().toLocalDate(), request.getStructureId());
        if (id == null || id.isBlank()) {
            return null;
        }
        FinancialStatsDataToSave snapshot = financialStatDatatoSaveRepository.findById(id)
                .orElseGet(FinancialStatsDataToSave::new);

        // Only a freshly created entity has no id, so identity fields and createAt are set once; a
        // reloaded row keeps its original createAt, structure id and apiObjetId.
        if (snapshot.getId() == null || snapshot.getId().isBlank()) {
            snapshot.setId(id);
            snapshot.setStructureId(request.getStructureId());
            snapshot.setApiObjetId(request.getApiObjetId());
            snapshot.setCreateAt(request.getStartDate());
        }
        // Every metric field is copied from stats, so the values written by an earlier run for the
        // same day are fully replaced.
        applyStatsToSnapshot(snapshot, stats);
        return financialStatDatatoSaveRepository.save(snapshot);
    }

    /**
     * Saves one snapshot per day from startDate to endDate inclusive. A null or blank structure
     * id, a missing date, or a start after the end does nothing. An exception for one day stops
     * the loop and propagates, so later days are not processed.
     */
    private void backfillDailySnapshots(
            String structureId,
            String apiObjetId,
            LocalDate startDate,
            LocalDate endDate,
            ZoneOffset dayOffset
    ) {
        if (structureId == null || structureId.isBlank()) {
            return;
        }
        if (startDate == null || endDate == null || startDate.isAfter(endDate)) {
            return;
        }
        // The migration import context is opened once for the whole loop and closed in the finally
        // block, so it is ended even when a day fails.
        MigrationImportContext.begin();
        int processedDays = 0;
        LocalDate cursor = startDate;
        try {
            while (!cursor.isAfter(endDate)) {
                FinancialStatsRequest request = new FinancialStatsRequest();
                request.setStructureId(structureId);
                request.setApiObjetId(apiObjetId);
                // Each day's request runs from 00:00:01 to 23:59:59 in the structure's offset; the
                // start's local date becomes the day part of the snapshot id.
                request.setStartDate(startOfDay(cursor, dayOffset));
                request.setEndDate(endOfDay(cursor, dayOffset));
                saveFinancialStatsWithMigration(request);
                processedDays++;
                cursor = cursor.plusDays(1);
            }
            log.info(
                    "backfillDailySnapshots: {} jour(s) traites pour structureId={} entre {} et {}",
                    processedDays,
                    structureId,
                    startDate,
                    endDate
            );
        } finally {
            MigrationImportContext.end();
        }
    }

    /**
     * Prefers the structure's apiObjetId and falls back to its abonnementId when that is null or
     * blank. It returns an empty string when both are missing or when the structure is null.
     */
    private String resolveApiObjetId(Structure structure) {
        if (structure == null) {
            return "";
        }
        String apiObjetId = structure.getApiObjetId();
        if (apiObjetId != null && !apiObjetId.isBlank()) {
            return apiObjetId;
        }
        String abonnementId = structure.getAbonnementId();
        return abonnementId == null ? "" : abonnementId;
    }

    /**
     * Uses the offset stored on the creation timestamp, a fixed offset with no daylight-saving
     * rules; UTC is used when the structure or its creation time is null.
     */
    private ZoneOffset resolveDayOffset(Structure structure) {
        if (structure == null || structure.getCreateAt() == null) {
            return ZoneOffset.UTC;
        }
        return structure.getCreateAt().getOffset();
    }

    /**
     * Switches every include flag off and turns computeStockStats, computePeremptionStats,
     * computeDepenseStats and computeProductStats on, whatever the caller set.
     */
    private void applyDefaultComputationFlags(FinancialStatsRequest request) {
        request.setIncludeFactureEquipements(false);
        request.setIncludeFactures(false);
        request.setIncludeDepenses(false);
        request.setIncludeFondsCaisse(false);
        request.setIncludeProduitsModifPrix(false);

        request.setComputeStockStats(true);
        request.setComputePeremptionStats(true);
        request.setComputeDepenseStats(true);
        request.setComputeProductStats(true);

    }

    /**
     * updateAt is stamped in UTC on every save. Every other field is copied as is, nulls included,
     * so a null from stats clears the stored value.
     */
    private void applyStatsToSnapshot(FinancialStatsDataToSave snapshot, FinancialStatsDatas stats) {
        snapshot.setUpdateAt(OffsetDateTime.now(ZoneOffset.UTC));
        snapshot.setEnCaisse(stats.getEnCaisse());
        snapshot.setRemiseTotal(stats.getRemiseTotal());
        snapshot.setImpayeTotal(stats.getImpayeTotal());
        snapshot.setMargeObserve(stats.getMargeObserve());
        snapshot.setMargeTheorique(stats.getMargeTheorique());
        snapshot.setDepenses(stats.getDepenses());
        snapshot.setReglement(stats.getReglement());
        snapshot.setBonCommande(stats.getBonCommande());
        snapshot.setFondDeCaisse(stats.getFondDeCaisse());
        snapshot.setRecetteTotal(stats.getRecetteTotal());
        snapshot.setTaxeADeduireRecette(stats.getTaxeADeduireRecette());
        snapshot.setChiffreDaffaire(stats.getChiffreDaffaire());
        snapshot.setTotalVente(stats.getTotalVente());
        snapshot.setTotalTransactions(stats.getTotalTransactions());
        snapshot.setTotalVersement(stats.getTotalVersement());
        snapshot.setOffert(stats.getOffert());
        snapshot.setDegustation(stats.getDegustation());
        snapshot.setModifPrix(stats.getModifPrix());
        snapshot.setTotalVenteProduitSortie(stats.getTotalVenteProduitSortie());
        snapshot.setTotalAchatProduitSortie(stats.getTotalAchatProduitSortie());
        snapshot.setStockAmount(stats.getStockAmount());
        snapshot.setStockMerchandiseAmount(stats.getStockMerchandiseAmount());
        snapshot.setTotalMargin(stats.getTotalMargin());
        snapshot.setQteArticles(stats.getQteArticles());
        snapshot.setNbrDesignation(stats.getNbrDesignation());
        snapshot.setStockNormal(stats.getStockNormal());
        snapshot.setAlertStock(stats.getAlertStock());
        snapshot.setRuptureStock(stats.getRuptureStock());
        snapshot.setDejaPerime(stats.getDejaPerime());
        snapshot.setEncourDePermemtion(stats.getEncourDePermemtion());
        snapshot.setEncorBien(stats.getEncorBien());
        snapshot.setTotalPeremption(stats.getTotalPeremption());
        snapshot.setPeriodType(stats.getPeriodType());
        snapshot.setExpectedPoints(stats.getExpectedPoints());
        snapshot.setChangeStock(stats.getChangeStock());
        snapshot.setChangeRecette(stats.getChangeRecette());
        snapshot.setChangeDepense(stats.getChangeDepense());
        snapshot.setChangeMarge(stats.getChangeMarge());
        snapshot.setChangeImpaye(stats.getChangeImpaye());
        snapshot.setRapportFullMode(stats.getRapportFullMode());
        snapshot.setAsFourniseur(stats.getAsFourniseur());
    }

    /**
     * Treats stats as empty when the object is null, or when recetteTotal, chiffreDaffaire,
     * depenses and totalTransactions are all zero or null; other fields are not checked.
     */
    private boolean isFinancialSnapshotEmpty(FinancialStatsDatas stats) {
        if (stats == null) {
            return true;
        }
        return safeValue(stats.getRecetteTotal()) == 0.0
                && safeValue(stats.getChiffreDaffaire()) == 0.0
                && safeValue(stats.getDepenses()) == 0.0
                && safeValue(stats.getTotalTransactions()) == 0.0;
    }

    /**
     * Returns null when the day or the structure id is missing, which makes the caller skip
     * saving.
     */
    private String buildSnapshotId(LocalDate day, String structureId) {
        if (day == null || structureId == null || structureId.isBlank()) {
            return null;
        }
        return day + "-" + structureId;
    }

    /**
     * Starts one second after midnight. resolvePreviousPeriod uses the same 00:00:01 and 23:59:59
     * bounds, so current and previous windows are built the same way.
     */
    private OffsetDateTime startOfDay(LocalDate day, ZoneOffset offset) {
        return OffsetDateTime.of(day, java.time.LocalTime.of(0, 0, 1), offset);
    }

    private OffsetDateTime endOfDay(LocalDate day, ZoneOffset offset) {
        return OffsetDateTime.of(day, java.time.LocalTime.of(23, 59, 59), offset);
    }

    /**
     * Requests naming more than one structure id go to the merger, with getFinancialStatsSingle as
     * the per-structure function. A list with zero or one id is handled directly, using
     * req.getStructureId().
     */
    @Override
    public FinancialStatsDatas getFinancialStats(FinancialStatsRequest req) {
        if (req.getStructureIds() != null && req.getStructureIds().size() > 1) {
            return multiStructureStatsMerger.merge(req, this::getFinancialStatsSingle);
        }
        return getFinancialStatsSingle(req);
    }

    /**
     * Only the local dates of start and end drive the bucketing and the previous period; the full
     * instants go to the snapshot and recouvrement queries. The result combines saved snapshots,
     * the previous period's snapshots, as-of stock and impayé values per bucket, and recouvrement
     * sums.
     */
    private FinancialStatsDatas getFinancialStatsSingle(FinancialStatsRequest req) {
        OffsetDateTime start = req.getStartDate();
        OffsetDateTime end = req.getEndDate();
        String structureId = req.getStructureId();

        // 1. Nombre de jours CIVIL du range (plage commerciale, pas fenêtre glissante)
        LocalDate rangeStart = start.toLocalDate();
        LocalDate rangeEnd = end.toLocalDate();
        // Inclusive count: start and end on the same local date give 1, and an end on the next day
        // gives 2.
        long calendarDays = ChronoUnit.DAYS.between(rangeStart, rangeEnd) + 1;

        // Plage d'un jour (et inférieure) : pas de sparkline, période « unavailable ».
        if (calendarDays <= 1) {
            // Reached for a single day and also when the end's date is before the start's. The
            // result carries only the period type, zero expected points and empty series, with no
            // labels, comparison or change values.
            FinancialStatsDatas unavailable = new FinancialStatsDatas();
            unavailable.setPeriodType("unavailable");
            unavailable.setExpectedPoints(0);
            unavailable.setSparklineStockData(Collections.emptyList());
            unavailable.setSparklineRecetteData(Collections.emptyList());
            unavailable.setSparklineDepenseData(Collections.emptyList());
            unavailable.setSparklineMargeData(Collections.emptyList());
            unavailable.setSparklineImpayeData(Collections.emptyList());
            return unavailable;
        }

        String periodType;
        // Thresholds apply to the inclusive day count. Ranges of 2 to 35 days give one point per
        // day, 36 to 100 one per ISO week, 101 to 366 one per month, and anything longer one per
        // year; a 90-day range, for example, yields "week".
        if (calendarDays <= 35) {
            periodType = "day";
        } else if (calendarDays <= 100) {
            periodType = "week";
        } else if (calendarDays <= 366) {
            periodType = "month";
        } else {
            periodType = "year";
        }

        // 2. Snapshots de la période - findByPeriodAsc (ordre ASC)
        List<FinancialStatsDataToSave> snapshots = financialStatDatatoSaveRepository.findByPeriodAsc(start, end, structureId);

        // 3. Construction des sparklines - distribution par type de période (vecteur ordonné ASC)
        List<Integer> sparklineStockData;
        List<Integer> sparklineRecetteData;
        List<Integer> sparklineDepenseData;
        List<Integer> sparklineMargeData;
        List<Integer> sparklineImpayeData;
        List<String> bucketLabels;

        // Map date -> snapshot pour le filtrage
        Map<LocalDate, FinancialStatsDataToSave> snapshotByDate = new HashMap<>();
        // Keyed by each snapshot's local date in its own stored offset; when two rows share a
        // date, the one met later in the list replaces the earlier one.
        for (FinancialStatsDataToSave s : snapshots) {
            snapshotByDate.put(s.getCreateAt().toLocalDate(), s);
        }

        switch (periodType) {
            case "day": {
                // 1 point par jour entre startDate et endDate, y compris les jours sans snapshot.
                int totalDays = (int) calendarDays;
                // Series length equals calendarDays, so index i is rangeStart plus i days; a day
                // without a row adds zero to all five series.
                sparklineStockData = new ArrayList<>(totalDays);
                sparklineRecetteData = new ArrayList<>(totalDays);
                sparklineDepenseData = new ArrayList<>(totalDays);
                sparklineMargeData = new ArrayList<>(totalDays);
                sparklineImpayeData = new ArrayList<>(totalDays);
                bucketLabels = new ArrayList<>(totalDays);
                for (int i = 0; i < totalDays; i++) {
                    LocalDate d = rangeStart.plusDays(i);
                    bucketLabels.add(formatDayLabel(d));
                    // Pour chaque jour calendaire dans le range, chercher le snapshot correspondant
                    // Si pas de snapshot pour ce jour, on utilise 0 (aucune activité)
                    FinancialStatsDataToSave s = snapshotByDate.get(d);
                    if (s != null) {
                        sparklineStockData.add(safeInt(s.getStockAmount()));
                        sparklineRecetteData.add(safeInt(s.getRecetteTotal()));
                        sparklineDepenseData.add(safeInt(s.getDepenses()));
                        sparklineMargeData.add(safeInt(s.getMargeObserve()));
                        sparklineImpayeData.add(safeInt(s.getImpayeTotal()));
                    } else {
                        sparklineStockData.add(0);
                        sparklineRecetteData.add(0);
                        sparklineDepenseData.add(0);
                        sparklineMargeData.add(0);
                        sparklineImpayeData.add(0);
                    }
                }
                break;
            }
            case "week": {
                // Buckets are created up front for every ISO week the range touches, so a week
                // without rows still appears as a zero point; a row whose week key has no bucket
                // is skipped.
                LinkedHashMap<String, FinancialStatsAggregation> weekMap = buildWeekBuckets(rangeStart, rangeEnd);
                for (FinancialStatsDataToSave s : snapshots) {
                    LocalDate d = s.getCreateAt().toLocalDate();
                    String key = weekKey(d);
                    if (weekMap.containsKey(key)) {
                        // Within a bucket, stock and impayé keep the last non-null value in list
                        // order, while recette, dépenses and marge are summed.
                        weekMap.get(key).accumulate(s);
                    }
                }
                sparklineStockData = new ArrayList<>();
                sparklineRecetteData = new ArrayList<>();
                sparklineDepenseData = new ArrayList<>();
                sparklineMargeData = new ArrayList<>();
                sparklineImpayeData = new ArrayList<>();
                bucketLabels = new ArrayList<>();
                // LinkedHashMap entries come back in insertion order, so point i is the i-th week
                // from the first Monday, the same position recetteBucketIndex and bucketEnds
                // compute.
                for (Map.Entry<String, FinancialStatsAggregation> e : weekMap.entrySet()) {
                    FinancialStatsAggregation a = e.getValue();
                    sparklineStockData.add(safeInt(a.stockLast));
                    sparklineRecetteData.add(safeInt(a.recetteTotal));
                    sparklineDepenseData.add(safeInt(a.depenses));
                    sparklineMargeData.add(safeInt(a.margeObserve));
                    sparklineImpayeData.add(safeInt(a.impayeLast));
                    bucketLabels.add(formatWeekLabel(e.getKey()));
                }
                break;
            }
            case "month": {
                // Same pattern with calendar-month buckets; monthKey must produce exactly the text
                // used by buildMonthBuckets, or rows would find no bucket.
                LinkedHashMap<String, FinancialStatsAggregation> monthMap = buildMonthBuckets(rangeStart, rangeEnd);
                for (FinancialStatsDataToSave s : snapshots) {
                    LocalDate d = s.getCreateAt().toLocalDate();
                    String key = monthKey(d);
                    if (monthMap.containsKey(key)) {
                        monthMap.get(key).accumulate(s);
                    }
                }
                sparklineStockData = new ArrayList<>();
                sparklineRecetteData = new ArrayList<>();
                sparklineDepenseData = new ArrayList<>();
                sparklineMargeData = new ArrayList<>();
                sparklineImpayeData = new ArrayList<>();
                bucketLabels = new ArrayList<>();
                for (Map.Entry<String, FinancialStatsAggregation> e : monthMap.entrySet()) {
                    FinancialStatsAggregation a = e.getValue();
                    sparklineStockData.add(safeInt(a.stockLast));
                    sparklineRecetteData.add(safeInt(a.recetteTotal));
                    sparklineDepenseData.add(safeInt(a.depenses));
                    sparklineMargeData.add(safeInt(a.margeObserve));
                    sparklineImpayeData.add(safeInt(a.impayeLast));
                    bucketLabels.add(formatMonthLabel(e.getKey()));
                }
                break;
            }
            default:
                // Year buckets are keyed by the integer year, and each is labelled with that year.
                LinkedHashMap<Integer, FinancialStatsAggregation> yearMap = buildYearBuckets(rangeStart, rangeEnd);
                for (FinancialStatsDataToSave s : snapshots) {
                    int y = s.getCreateAt().toLocalDate().getYear();
                    if (yearMap.containsKey(y)) {
                        yearMap.get(y).accumulate(s);
                    }
                }
                sparklineStockData = new ArrayList<>();
                sparklineRecetteData = new ArrayList<>();
                sparklineDepenseData = new ArrayList<>();
                sparklineMargeData = new ArrayList<>();
                sparklineImpayeData = new ArrayList<>();
                bucketLabels = new ArrayList<>();
                for (Map.Entry<Integer, FinancialStatsAggregation> e : yearMap.entrySet()) {
                    FinancialStatsAggregation a = e.getValue();
                    sparklineStockData.add(safeInt(a.stockLast));
                    sparklineRecetteData.add(safeInt(a.recetteTotal));
                    sparklineDepenseData.add(safeInt(a.depenses));
                    sparklineMargeData.add(safeInt(a.margeObserve));
                    sparklineImpayeData.add(safeInt(a.impayeLast));
                    bucketLabels.add(String.valueOf(e.getKey()));
                }
                break;
        }

        // 4. Période précédente (même durée calendaire)
        PreviousPeriodRange previousRange = resolvePreviousPeriod(start, end);

        // 5. Stats période précédente
        List<FinancialStatsDataToSave> previousPeriodStats = financialStatDatatoSaveRepository.findByPeriodAsc(
                previousRange.start(),
                previousRange.end(),
                structureId
        );

        // Both periods are reduced the same way, to the last known stock and impayé and the summed
        // recette, dépenses and marge. These values fill the compare and previous fields and the
        // first change percentages.
        PeriodComparisonMetrics currentMetrics = aggregateForComparison(snapshots);
        PeriodComparisonMetrics previousMetrics = aggregateForComparison(previousPeriodStats);

        // 6. Résultat
        FinancialStatsDatas result = new FinancialStatsDatas();
        result.setPeriodType(periodType);
        result.setExpectedPoints(sparklineStockData.size());
        result.setBucketLabels(bucketLabels);
        result.setSparklineStockData(sparklineStockData);
        result.setSparklineRecetteData(sparklineRecetteData);
        result.setSparklineDepenseData(sparklineDepenseData);
        result.setSparklineMargeData(sparklineMargeData);
        result.setSparklineImpayeData(sparklineImpayeData);
        result.setCompareStock(currentMetrics.stock);
        result.setCompareRecette(currentMetrics.recette);
        result.setCompareDepenses(currentMetrics.depenses);
        result.setCompareMarge(currentMetrics.marge);
        result.setCompareImpaye(currentMetrics.impaye);
        result.setPreviousStock(previousMetrics.stock);
        result.setPreviousRecette(previousMetrics.recette);
        result.setPreviousDepenses(previousMetrics.depenses);
        result.setPreviousMarge(previousMetrics.marge);
        result.setPreviousImpaye(previousMetrics.impaye);

        // changeRecette is not set here; it is computed at the end, once recouvrement has been
        // added for both periods. For the other metrics, current 150 against previous 120 gives
        // 25.0.
        result.setChangeStock(calculateChangePercentage(currentMetrics.stock, previousMetrics.stock));
        result.setChangeDepense(calculateChangePercentage(currentMetrics.depenses, previousMetrics.depenses));
        result.setChangeMarge(calculateChangePercentage(currentMetrics.marge, previousMetrics.marge));
        result.setChangeImpaye(calculateChangePercentage(currentMetrics.impaye, previousMetrics.impaye));

        // Situation (stock, impayé) recalculée à la FIN de chaque bucket via les services
        // stock / historique impayé ; la sparkline et le KPI "actuel" en découlent.
        overwriteSituationSeries(
                structureId, periodType, rangeStart, rangeEnd,
                start.getOffset(), sparklineStockData, sparklineImpayeData);
        // overwriteSituationSeries edits the lists in place, so these setters pass the same list
        // objects again.
        result.setSparklineStockData(sparklineStockData);
        result.setSparklineImpayeData(sparklineImpayeData);
        // Valeur "actuelle" = bucket retenu par closedSituationBucketIndex, borné à la série.
        int closedIdx =
                closedSituationBucketIndex(
                        periodType, rangeStart, java.time.LocalDate.now(start.getOffset()),
                        sparklineStockData.size());
        // The chosen bucket's as-of value replaces the snapshot-based current stock from
        // aggregateForComparison; the impayé check below does the same for compareImpaye.
        if (closedIdx >= 0 && closedIdx < sparklineStockData.size()) {
            result.setCompareStock(sparklineStockData.get(closedIdx).doubleValue());
        }
        if (closedIdx >= 0 && closedIdx < sparklineImpayeData.size()) {
            result.setCompareImpaye(sparklineImpayeData.get(closedIdx).doubleValue());
        }

        // Recette : les recouvrements (transactions VENTE de recouvrement) du jour sont ajoutés
        // au bucket correspondant de la série recette ; les totaux sont recalculés depuis les séries.
        Map<LocalDate, Double> recouvrementByDay =
                sumRecouvrementByDay(structureId, req.getApiObjetId(), start, end);

        // Recouvrement amounts are grouped by day in the request start's offset and then placed
        // into the same buckets as the series, using the same index rules.
        addDailyRecouvrementToSeries(
                sparklineRecetteData, periodType, rangeStart, rangeEnd, recouvrementByDay);
        // These totals now come from the rounded integer series, so they replace the
        // aggregateForComparison sums set earlier; the dépenses and marge series are only rounded
        // per point.
        result.setCompareRecette(sumIntSeries(sparklineRecetteData));
        result.setCompareDepenses(sumIntSeries(sparklineDepenseData));
        result.setCompareMarge(sumIntSeries(sparklineMargeData));

        // Previous recette adds the previous period's summed snapshot recette to its recouvrement
        // total, so both sides of changeRecette include recouvrement. This runs a second SQL query
        // with the previous bounds.
        double previousRecette =
                safeValue(previousMetrics.recette)
                        + sumAmounts(sumRecouvrementByDay(
                                structureId,
                                req.getApiObjetId(),
                                previousRange.start(),
                                previousRange.end()));
        result.setPreviousRecette(previousRecette);
        result.setChangeRecette(calculateChangePercentage(result.getCompareRecette(), previousRecette));

        return result;
    }

    /**
     * Ajoute le recouvrement par jour calendaire au bucket correspondant de la série recette
     * (distribution alignée sur les snapshots : jour, semaine ISO, mois, année).
     */
    void addDailyRecouvrementToSeries(
            List<Integer> series,
            String periodType,
            LocalDate rangeStart,
            LocalDate rangeEnd,
            Map<LocalDate, Double> amountsByDay
    ) {
        // Nothing changes when any input is missing or empty. Amounts are summed per bucket as
        // doubles and rounded once, so two days of 10.4 in one week add 21 (from 20.8), not 20.
        if (series == null || series.isEmpty() || amountsByDay == null || amountsByDay.isEmpty()
                || rangeStart == null || rangeEnd == null) {
            return;
        }
        double[] extra = new double[series.size()];
        boolean[] touched = new boolean[series.size()];
        for (Map.Entry<LocalDate, Double> entry : amountsByDay.entrySet()) {
            LocalDate day = entry.getKey();
            // Days outside the range, and days whose index falls outside the series, are skipped,
            // so a series shorter than the bucket layout does not cause an index error.
            if (day == null || day.isBefore(rangeStart) || day.isAfter(rangeEnd)) {
                continue;
            }
            int index = recetteBucketIndex(periodType, rangeStart, rangeEnd, day);
            if (index < 0 || index >= series.size()) {
                continue;
            }
            extra[index] += entry.getValue() == null ? 0.0 : entry.getValue();
            touched[index] = true;
        }
        for (int i = 0; i < series.size(); i++) {
            // Only buckets that received at least one day are rewritten, and a null element there
            // is read as zero before the amount is added.
            if (touched[i]) {
                int current = series.get(i) == null ? 0 : series.get(i);
                series.set(i, current + safeInt(extra[i]));
            }
        }
    }

    /**
     * Index du bucket de recette pour une date — MÊME structure de buckets que
     * les sparklines (cf. {@code buildWeekBuckets} : lundi ISO, idem mois/année).
     */
    private int recetteBucketIndex(String periodType, LocalDate rangeStart, LocalDate rangeEnd, LocalDate day) {
        // A null period type takes the year branch. For "week" the index counts whole weeks
        // between the Monday on or before rangeStart and the Monday on or before the day. With
        // rangeStart on a Wednesday and the day on the next Tuesday, the Mondays are 7 days apart,
        // giving 1. "day" has no range check here, because the caller filters first.
        return switch (periodType == null ? "" : periodType) {
            case "day" -> (int) ChronoUnit.DAYS.between(rangeStart, day);
            case "week" -> {
                LocalDate firstMonday = rangeStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate lastMonday = rangeEnd.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate monday = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                if (monday.isBefore(firstMonday) || monday.isAfter(lastMonday)) {
                    yield -1;
                }
                yield (int) ChronoUnit.WEEKS.between(firstMonday, monday);
            }
            case "month" -> {
                java.time.YearMonth startYm = java.time.YearMonth.from(rangeStart);
                java.time.YearMonth endYm = java.time.YearMonth.from(rangeEnd);
                java.time.YearMonth dayYm = java.time.YearMonth.from(day);
                if (dayYm.isBefore(startYm) || dayYm.isAfter(endYm)) {
                    yield -1;
                }
                // Counts whole months between the two year-months; a range starting in November
                // with a day in February gives 3.
                yield (int) ChronoUnit.MONTHS.between(startYm, dayYm);
            }
            default -> {
                int year = day.getYear();
                if (year < rangeStart.getYear() || year > rangeEnd.getYear()) {
                    yield -1;
                }
                // The index is the plain difference in calendar years.
                yield year - rangeStart.getYear();
            }
        };
    }

    /**
     * Somme des transactions VENTE de recouvrement par jour calendaire (au décalage de
     * {@code start}) sur la fenêtre. Une seule requête agrégée.
     */
    private Map<LocalDate, Double> sumRecouvrementByDay(
            String structureId, String apiObjetId, OffsetDateTime start, OffsetDateTime end) {
        // A missing or blank structure id or apiObjetId, or a missing bound, returns an empty
        // immutable map without querying; callers only read the result.
        if (structureId == null || structureId.isBlank()
                || apiObjetId == null || apiObjetId.isBlank()
                || start == null || end == null) {
            return Map.of();
        }
        // offsetSeconds comes from start alone, so the day grouping follows the offset of
        // whichever start bound is passed, including the previous window's.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("structureId", structureId)
                .addValue("apiObjetId", apiObjetId)
                .addValue("startDate", start)
                .addValue("endDate", end)
                .addValue("offsetSeconds", start.getOffset().getTotalSeconds());
        List<Map<String, Object>> rows = jdbc.queryForList(RECOUVREMENT_BY_DAY_SQL, params);
        Map<LocalDate, Double> byDay = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // Rows whose day column has an unexpected type are dropped; merge adds the amounts
            // together if two rows map to the same date.
            LocalDate day = toSqlLocalDate(row.get("jour"));
            if (day == null) continue;
            byDay.merge(day, toSqlAmount(row.get("montant")), Double::sum);
        }
        return byDay;
    }

    /**
     * Accepts the date types a JDBC driver may return for the ::date column; any other value, null
     * included, gives null.
     */
    private static LocalDate toSqlLocalDate(Object value) {
        if (value instanceof LocalDate localDate) return localDate;
        if (value instanceof java.sql.Date sqlDate) return sqlDate.toLocalDate();
        if (value instanceof java.sql.Timestamp ts) return ts.toLocalDateTime().toLocalDate();
        return null;
    }

    /**
     * Reads any numeric value, BigDecimal included, through doubleValue; null or a non-number
     * counts as 0.
     */
    private static double toSqlAmount(Object value) {
        if (value instanceof java.math.BigDecimal bd) return bd.doubleValue();
        if (value instanceof Number number) return number.doubleValue();
        return 0.0;
    }

    /**
     * Adds all non-null amounts; a null or empty map gives 0.
     */
    private static double sumAmounts(Map<LocalDate, Double> byDay) {
        if (byDay == null || byDay.isEmpty()) return 0.0;
        double total = 0.0;
        for (Double value : byDay.values()) {
            if (value != null) total += value;
        }
        return total;
    }

    /**
     * Index du bucket de situation retenu pour la valeur actuelle : bucket du mois, de
     * l'année, du jour ou de la semaine ISO courant(e) à partir de rangeStart ; toujours
     * borné à la série. -1 si la série est vide.
     */
    private int closedSituationBucketIndex(
            String periodType, java.time.LocalDate rangeStart, java.time.LocalDate today, int seriesSize) {
        // Each branch clamps the raw offset between 0 and seriesSize minus 1, so a range entirely
        // in the past points at its last bucket and a range entirely in the future at its first.
        // For "month", a range starting in January with today in April and 12 buckets gives 3. Any
        // type not named, "week" included, uses the Monday-based week count.
        if (seriesSize <= 0) return -1;
        int i;
        switch (periodType) {
            case "month":
                // buckets = mois [YearMonth(rangeStart) + i]
                i = (int) Math.min(Math.max(ChronoUnit.MONTHS.between(
                        java.time.YearMonth.from(rangeStart), java.time.YearMonth.from(today)), 0), seriesSize - 1);
                break;
            case "year":
                // buckets = ans [rangeStart.year + i]
                i = Math.min(Math.max(today.getYear() - rangeStart.getYear(), 0), seriesSize - 1);
                break;
            case "day":
                // buckets = jours [rangeStart + i]
                i = (int) Math.min(Math.max(ChronoUnit.DAYS.between(rangeStart, today), 0), seriesSize - 1);
                break;
            default: // week : buckets = lundis ISO à partir de celui de rangeStart
                i = (int) Math.min(Math.max(ChronoUnit.WEEKS.between(
                        rangeStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
                        today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))), 0), seriesSize - 1);
                break;
        }
        return i;
    }

    /**
     * Returns the boxed total of the non-null elements, or 0.0 for a null or empty list.
     */
    private Double sumIntSeries(java.util.List<Integer> series) {
        if (series == null || series.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        for (Integer value : series) {
            if (value != null) {
                total += value.doubleValue();
            }
        }
        return total;
    }

    /**
     * Remplace les séries de SITUATION (stock, impayé) par l'état à la FIN de chaque
     * bucket (borné à maintenant) :
     *  • stock  = valeur de stock à cette date (mouvementStockService) ;
     *  • impayé = encours à cette date (impayeHistoriqueService), seulement si un
     *             historique impayé existe, sinon la série déjà calculée reste.
     * Les buckets futurs sont mis à 0. Tolérant aux erreurs (log debug). Rien n'est
     * modifié si le nombre de buckets ne correspond pas à la série stock.
     */
    private void overwriteSituationSeries(
            String structureId,
            String periodType,
            java.time.LocalDate rangeStart,
            java.time.LocalDate rangeEnd,
            java.time.ZoneOffset offset,
            java.util.List<Integer> stockSeries,
            java.util.List<Integer> impayeSeries) {
        // Without a structure id or a stock series there is nothing to rewrite.
        if (structureId == null || structureId.isBlank() || stockSeries == null || stockSeries.isEmpty()) {
            return;
        }
        java.time.ZoneOffset off = offset != null ? offset : ZoneOffset.UTC;
        java.util.List<OffsetDateTime> ends = bucketEnds(periodType, rangeStart, rangeEnd, off);
        // bucketEnds rebuilds the layout from the same range and period type; if its length
        // differs from the stock series, both series are left as they are rather than being
        // written out of step.
        if (ends.size() != stockSeries.size()) {
            return;
        }
        // A failing history check is read as no history, which leaves the impayé series built from
        // snapshots untouched.
        boolean hasImpayeMemory = false;
        try {
            hasImpayeMemory = impayeHistoriqueService.hasHistory(structureId);
        } catch (Exception ignore) {
        }
        OffsetDateTime now = OffsetDateTime.now(off);
        java.time.LocalDate today = now.toLocalDate();
        for (int i = 0; i < ends.size(); i++) {
            OffsetDateTime bucketEnd = ends.get(i);
            java.time.LocalDate bucketEndDate = bucketEnd.toLocalDate();
            // Bucket futur (aucun jour encore écoulé) : l'état n'existe pas, mis à 0.
            if (isFutureSituationBucket(periodType, bucketEndDate, today)) {
                stockSeries.set(i, 0);
                if (impayeSeries != null && i < impayeSeries.size()) {
                    impayeSeries.set(i, 0);
                }
                continue;
            }
            // The bucket that contains now is measured at now rather than at its end, so the
            // current week or month shows today's state; past buckets use 23:59:59 of their last
            // day.
            OffsetDateTime asOf = bucketEnd.isAfter(now) ? now : bucketEnd;
            try {
                // A failure keeps the snapshot-derived value for that bucket and is only logged at
                // debug level.
                stockSeries.set(i, safeInt(mouvementStockService.sumStockValueAsOf(structureId, asOf)));
            } catch (Exception e) {
                log.debug("stock as-of bucket {} échoué: {}", i, e.getMessage());
            }
            // Impayé is overwritten only when history exists, and a null encours keeps the
            // bucket's existing value.
            if (hasImpayeMemory) {
                try {
                    Double encours = impayeHistoriqueService.sumEncoursAsOf(structureId, asOf);
                    if (encours != null) {
                        impayeSeries.set(i, safeInt(encours));
                    }
                } catch (Exception e) {
                    log.debug("impayé as-of bucket {} échoué: {}", i, e.getMessage());
                }
            }
        }
    }

    /** True si le bucket (identifié par sa date de fin) n'a encore rien de révolu
     * (aucun jour écoulé) — l'état de situation y est donc inexistant (0). */
    private boolean isFutureSituationBucket(
            String periodType, java.time.LocalDate bucketEnd, java.time.LocalDate today) {
        // For "week", bucketEnd is a Sunday, so minus 6 days is its Monday, and a week is future
        // only when that Monday is after today. Months and years compare year-month and year, so
        // the bucket that holds today is never treated as future.
        return switch (periodType) {
            case "day" -> bucketEnd.isAfter(today);
            case "week" -> bucketEnd.minusDays(6).isAfter(today); // début de la semaine ISO
            case "month" -> java.time.YearMonth.from(bucketEnd).isAfter(java.time.YearMonth.from(today));
            default -> bucketEnd.getYear() > today.getYear();
        };
    }

    /** Dernier instant (fin de bucket) de chaque bucket, même distribution que les sparklines. */
    private java.util.List<OffsetDateTime> bucketEnds(
            String periodType, java.time.LocalDate rangeStart, java.time.LocalDate rangeEnd, java.time.ZoneOffset offset) {
        // Produces one 23:59:59 instant per bucket in the given offset, with the same order and
        // count as the bucket builders and the day loop. "week" ends on the Sunday after each
        // Monday, "month" on the last day of the month, and any other type on 31 December.
        java.util.List<OffsetDateTime> ends = new java.util.ArrayList<>();
        switch (periodType) {
            case "day": {
                for (java.time.LocalDate d = rangeStart; !d.isAfter(rangeEnd); d = d.plusDays(1)) {
                    ends.add(OffsetDateTime.of(d, java.time.LocalTime.of(23, 59, 59), offset));
                }
                break;
            }
            case "week": {
                java.time.LocalDate cursor = rangeStart.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
                java.time.LocalDate lastMonday = rangeEnd.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
                while (!cursor.isAfter(lastMonday)) {
                    ends.add(OffsetDateTime.of(cursor.plusDays(6), java.time.LocalTime.of(23, 59, 59), offset));
                    cursor = cursor.plusWeeks(1);
                }
                break;
            }
            case "month": {
                java.time.YearMonth ym = java.time.YearMonth.from(rangeStart);
                java.time.YearMonth endYm = java.time.YearMonth.from(rangeEnd);
                while (!ym.isAfter(endYm)) {
                    ends.add(OffsetDateTime.of(ym.atEndOfMonth(), java.time.LocalTime.of(23, 59, 59), offset));
                    ym = ym.plusMonths(1);
                }
                break;
            }
            default: {
                for (int y = rangeStart.getYear(); y <= rangeEnd.getYear(); y++) {
                    ends.add(OffsetDateTime.of(java.time.LocalDate.of(y, 12, 31), java.time.LocalTime.of(23, 59, 59), offset));
                }
                break;
            }
        }
        return ends;
    }

    /* ==================== HELPER METHODS ==================== */
    private PreviousPeriodRange resolvePreviousPeriod(OffsetDateTime start, OffsetDateTime end) {
        // Période commerciale CIVILE : on calcule la période précédente en jours calendaires.
        LocalDate rangeStart = start.toLocalDate();
        LocalDate rangeEnd = end.toLocalDate();
        // The previous window has the same inclusive day count and ends the day before rangeStart,
        // so a 7-day range starting on day D gives D-7 to D-1. Both bounds use the start's offset
        // and the 00:00:01 and 23:59:59 times.
        long calendarDays = ChronoUnit.DAYS.between(rangeStart, rangeEnd) + 1;
        LocalDate prevEndDate = rangeStart.minusDays(1);
        LocalDate prevStartDate = prevEndDate.minusDays(calendarDays - 1);
        java.time.ZoneOffset offset = start.getOffset();
        OffsetDateTime prevStart = OffsetDateTime.of(prevStartDate, java.time.LocalTime.of(0, 0, 1), offset);
        OffsetDateTime prevEnd = OffsetDateTime.of(prevEndDate, java.time.LocalTime.of(23, 59, 59), offset);
        return new PreviousPeriodRange(prevStart, prevEnd);
    }

    /**
     * Relies on list order: stock and impayé end up as the last non-null value met, while the
     * flows are summed. An empty list leaves all five values at 0.0.
     */
    private PeriodComparisonMetrics aggregateForComparison(List<FinancialStatsDataToSave> statsList) {
        PeriodComparisonMetrics metrics = new PeriodComparisonMetrics();
        for (FinancialStatsDataToSave s : statsList) {
            // Stock & Impayé : valeur de situation = dernier état connu sur la période,
            // pas une addition des snapshots.
            if (s.getStockAmount() != null) {
                metrics.stock = s.getStockAmount();
            }
            // Flux additifs sur la période = somme des snapshots quotidiens
            metrics.recette += safeValue(s.getRecetteTotal());
            metrics.depenses += safeValue(s.getDepenses());
            metrics.marge += safeValue(s.getMargeObserve());
            if (s.getImpayeTotal() != null) {
                metrics.impaye = s.getImpayeTotal();
            }
        }
        return metrics;
    }

    /**
     * Holds the bounds of the previous window.
     */
    private record PreviousPeriodRange(OffsetDateTime start, OffsetDateTime end) {}

    /**
     * Mutable accumulator whose boxed fields start at 0.0, so a period with no rows, or with no
     * non-null stock, reports zero rather than null.
     */
    private static class PeriodComparisonMetrics {
        Double stock = 0.0;
        Double recette = 0.0;
        Double depenses = 0.0;
        Double marge = 0.0;
        Double impaye = 0.0;
    }

    /**
     * Takes the French short weekday name, keeps at most its first three characters and
     * capitalises the first, then appends the day of the month without padding.
     */
    private String formatDayLabel(LocalDate date) {
        // Format: "Lun 4", "Mar 5", etc. (dayOfWeek + dayOfMonth)
        String dow = date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.FRENCH);
        // Au plus 3 caractères, initiale en majuscule
        if (dow.length() > 3) dow = dow.substring(0, 3);
        dow = dow.substring(0, 1).toUpperCase(Locale.FRENCH) + dow.substring(1).toLowerCase(Locale.FRENCH);
        return dow + " " + date.getDayOfMonth();
    }

    /**
     * Uses the ISO week-based year rather than the calendar year, so all days of a week that
     * straddles the new year share one key; the week number is zero-padded to two digits.
     */
    private String weekKey(LocalDate date) {
        // ISO week-based clé type "2026-10"
        int year = date.get(IsoFields.WEEK_BASED_YEAR);
        int week = date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        return year + "-" + String.format("%02d", week);
    }

    private String monthKey(LocalDate date) {
        return date.getYear() + "-" + String.format("%02d", date.getMonthValue());
    }

    /**
     * Keeps only the week number, without its leading zero and without the year.
     */
    private String formatWeekLabel(String weekKey) {
        // "2026-10" -> "S10"
        String[] parts = weekKey.split("-");
        return "S" + Integer.parseInt(parts[1]);
    }

    /**
     * The month number from the key, 1 to 12, selects one of the 12 abbreviations at index 0 to
     * 11; labels carry no year.
     */
    private String formatMonthLabel(String monthKey) {
        // "2026-01" -> "Jan"
        String[] monthNames = {"Jan","Fév","Mar","Avr","Mai","Jun","Jul","Aoû","Sep","Oct","Nov","Déc"};
        String[] parts = monthKey.split("-");
        int monthNum = Integer.parseInt(parts[1]) - 1;
        return monthNames[monthNum];
    }

    /**
     * Walks Monday by Monday from the Monday on or before rangeStart to the one on or before
     * rangeEnd, so partial weeks at both ends get a bucket. The LinkedHashMap keeps the
     * chronological order in which the series are read.
     */
    private LinkedHashMap<String, FinancialStatsAggregation> buildWeekBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<String, FinancialStatsAggregation> weekMap = new LinkedHashMap<>();
        // Buckets alignés sur les lundis ISO (lundi..dimanche), couvrant tout le range.
        LocalDate cursor = rangeStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate lastMonday = rangeEnd.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        while (!cursor.isAfter(lastMonday)) {
            weekMap.put(weekKey(cursor), new FinancialStatsAggregation());
            cursor = cursor.plusWeeks(1);
        }
        return weekMap;
    }

    /**
     * Creates one bucket per calendar month from rangeStart's month to rangeEnd's month inclusive,
     * with key text built the same way as monthKey.
     */
    private LinkedHashMap<String, FinancialStatsAggregation> buildMonthBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<String, FinancialStatsAggregation> monthMap = new LinkedHashMap<>();
        // Buckets alignés sur les mois civils, couvrant tout le range.
        java.time.YearMonth ym = java.time.YearMonth.from(rangeStart);
        java.time.YearMonth endYm = java.time.YearMonth.from(rangeEnd);
        while (!ym.isAfter(endYm)) {
            monthMap.put(ym.getYear() + "-" + String.format("%02d", ym.getMonthValue()), new FinancialStatsAggregation());
            ym = ym.plusMonths(1);
        }
        return monthMap;
    }

    /**
     * Creates one bucket per calendar year, inclusive at both ends, in ascending order.
     */
    private LinkedHashMap<Integer, FinancialStatsAggregation> buildYearBuckets(LocalDate rangeStart, LocalDate rangeEnd) {
        LinkedHashMap<Integer, FinancialStatsAggregation> yearMap = new LinkedHashMap<>();
        // Buckets alignés sur les années civiles, couvrant tout le range.
        for (int y = rangeStart.getYear(); y <= rangeEnd.getYear(); y++) {
            yearMap.put(y, new FinancialStatsAggregation());
        }
        return yearMap;
    }

    /**
     * Percentage change from previous to current, with null read as zero. A zero previous gives 0
     * when current is also zero and 100 otherwise, whatever the sign of current; otherwise 90
     * against 120 gives -25.0.
     */
    Double calculateChangePercentage(Double currentValue, Double previousValue) {
        double current = safeValue(currentValue);
        double previous = safeValue(previousValue);
        if (previous == 0.0) {
            if (current == 0.0) {
                return 0.0;
            }
            return 100.0;
        }
        return ((current - previous) / previous) * 100.0;
    }

    /**
     * Maps null to 0.0 so that sums and comparisons can treat missing metrics as zero.
     */
    private Double safeValue(Double value) {
        return value == null ? 0.0 : value;
    }
    /**
     * Rounds to the nearest whole number with halves going up through Math.round, so 2.5 gives 3
     * and -2.5 gives -2, then narrows to int; null gives 0.
     */
    private Integer safeInt(Double value) {
        return (int) Math.round(safeValue(value));
    }

    /**
     * Per-bucket accumulator for the week, month and year sparklines, with one instance per
     * bucket.
     */
    private static class FinancialStatsAggregation {
        Double stockLast = 0.0;
        Double impayeLast = 0.0;
        Double recetteTotal = 0.0;
        Double depenses = 0.0;
        Double margeObserve = 0.0;

        /**
         * Stock and impayé are situation values, so the last non-null one seen wins; recette,
         * dépenses and marge are flows that add up, with null counting as zero.
         */
        void accumulate(FinancialStatsDataToSave s) {
            if (s.getStockAmount() != null) stockLast = s.getStockAmount();
            if (s.getImpayeTotal() != null) impayeLast = s.getImpayeTotal();
            recetteTotal += s.getRecetteTotal() != null ? s.getRecetteTotal() : 0.0;
            depenses += s.getDepenses() != null ? s.getDepenses() : 0.0;
            margeObserve += s.getMargeObserve() != null ? s.getMargeObserve() : 0.0;
        }
    }
}
