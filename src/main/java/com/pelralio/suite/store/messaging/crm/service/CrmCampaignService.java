/*
 * Drafts, claims, schedules and reports on WhatsApp campaigns for one structure, plus their
 * segments, audience previews, header media uploads and template statistics. Request maps are
 * copied onto campaign entities by applyDraft, and status changes go through lock() before the
 * status is re-read and written. Claiming (accept) checks the WhatsApp account, the approved
 * template, the header file and the resolved audience, then takes the first slot from
 * firstSlot/nextAfter and opens a pending run through openRun, ensureRun or ensureReprise. Run
 * identity rests on occurrence keys built from the campaign id and the slot's epoch milliseconds,
 * with a numbered reprise suffix. After a run, scheduleFollowing moves a recurring campaign to its
 * next slot or completes it. Views are LinkedHashMaps built by summary, detail, runView and
 * segmentView.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.exception.FileStorageException;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CrmCampaign;
import com.pelralio.suite.store.models.CrmCampaignRun;
import com.pelralio.suite.store.models.CrmCampaignSegment;
import com.pelralio.suite.store.models.CrmCampaignSegmentMember;
import com.pelralio.suite.store.models.CrmWhatsAppDelivery;
import com.pelralio.suite.store.models.CrmWhatsAppMetaTemplate;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CrmCampaignRepository;
import com.pelralio.suite.store.repositories.CrmCampaignRunRepository;
import com.pelralio.suite.store.repositories.CrmCampaignSegmentMemberRepository;
import com.pelralio.suite.store.repositories.CrmCampaignSegmentRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppDeliveryRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMetaTemplateRepository;
import com.pelralio.suite.store.services.storage.FileStorageService;

import jakarta.persistence.EntityNotFoundException;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;

/**
 * Drafting, claiming, scheduling and reporting for CRM WhatsApp campaigns.
 *
 * Campaign lifecycle: {@code DRAFT -> ACCEPTED -> RUNNING -> COMPLETED}, or
 * {@code REJECTED}/{@code FAILED} to be fixed and resubmitted. Invariants
 * enforced across the whole method family:
 * <ul>
 *   <li>every mutation of a campaign takes a row lock on it and re-checks its
 *       current status before changing it;
 *   </li>
 *   <li>every run (scheduled slot or immediate send) is identified by a
 *       stable {@code occurrence_key}, so the same slot is not materialized
 *       twice.
 *   </li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class CrmCampaignService {

    /**
     * Shared by iso(), so every timestamp in the returned maps is rendered as an ISO offset
     * date-time string.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final CrmCampaignRepository campaignRepository;
    private final CrmCampaignSegmentRepository segmentRepository;
    private final CrmCampaignSegmentMemberRepository memberRepository;
    private final CrmCampaignRunRepository runRepository;
    private final CrmWhatsAppDeliveryRepository deliveryRepository;
    private final CrmWhatsAppMetaTemplateRepository metaTemplateRepository;
    private final CrmCampaignAudienceService audienceService;
    private final StructureWhatsAppAccountService accountService;
    private final WhatsAppMessageTemplateGraphService graphService;
    /**
     * Resolved lazily through ObjectProvider so that accept still works when no executor bean
     * exists; in that case the pending run is left for the scheduler.
     */
    private final ObjectProvider<CrmCampaignExecutor> executorProvider;
    /**
     * The same binder backs both the claim check in accept and the wizard preview in
     * previewCriteria, so the two report the same template fit.
     */
    private final CrmCampaignTemplateBinder templateBinder;
    /**
     * Serializes the JSON columns written by applyDraft and fillSegment, and parses them back in
     * jsonObject and jsonArray for the detail view.
     */
    private final ObjectMapper objectMapper;
    private final FileStorageService fileStorageService;
    /**
     * Used only by deliveryClientNames to attach client names to delivery rows.
     */
    private final ClientRepository clientRepository;

    // ─── Campaigns ──────────────────────────────────────────────────────────

    /**
     * Creates a draft without sending anything.
     *
     * WhatsApp readiness and template approval are checked when the campaign
     * is claimed ({@link #accept}). `headerMediaPath` is the one exception: the
     * file reference is verified up front (see {@link #requireStoredHeader}).
     */
    @Transactional
    public Map<String, Object> create(Map<String, Object> body) {
        // A missing or blank structureId fails before any entity is built, and the @Transactional
        // method rolls back on the thrown exception.
        String structureId = required(body, "structureId");
        CrmCampaign campaign = new CrmCampaign();
        campaign.setStructureId(structureId);
        // applyDraft must run before requireStoredHeader, because the template id and header path
        // that check reads are copied from the body here.
        applyDraft(campaign, body);
        // A template with a media header but no owned header path fails the create; the exception
        // leaves the method, so nothing is saved.
        requireStoredHeader(campaign);
        campaign.setStatus("DRAFT");
        // The save assigns the id that detail then uses to look up runs, so the saved instance is
        // the one passed on.
        campaign = campaignRepository.save(campaign);
        return detail(campaign);
    }

    /**
     * Stores a new campaign directly in the {@code QUEUED} status.
     */
    @Transactional
    public Map<String, Object> queue(Map<String, Object> body) {
        String structureId = required(body, "structureId");
        CrmCampaign campaign = new CrmCampaign();
        campaign.setStructureId(structureId);
        applyDraft(campaign, body);
        requireStoredHeader(campaign);
        // Enters QUEUED without the WhatsApp, template or audience checks; those still run when
        // accept claims it, since canClaim admits QUEUED.
        campaign.setStatus("QUEUED");
        campaign.setRejectReason(null);
        return detail(campaignRepository.save(campaign));
    }

    /**
     * Moves a draft, or a rejected campaign to resubmit, to the queue. Any
     * other status is left unchanged.
     */
    @Transactional
    public Map<String, Object> markQueued(String structureId, String id) {
        CrmCampaign campaign = lock(structureId, id);
        // Any other status is returned as it stands without an error, unlike pause and resume,
        // which throw on a wrong status.
        if ("DRAFT".equals(campaign.getStatus()) || "REJECTED".equals(campaign.getStatus())) {
            campaign.setStatus("QUEUED");
            campaign.setRejectReason(null);
            campaignRepository.save(campaign);
        }
        return detail(campaign);
    }

    /**
     * Edits a campaign in a revisable status (draft, rejected, failed,
     * partial, suspended, or cancelled). The campaign is locked and its status
     * re-read; the edit is refused while a run is in progress. The campaign
     * goes back to draft and its pending runs are cancelled.
     */
    @Transactional
    public Map<String, Object> update(String structureId, String id, Map<String, Object> body) {
        CrmCampaign campaign = lock(structureId, id);
        // canRevise admits DRAFT, REJECTED, FAILED, PARTIAL, PAUSED and CANCELLED; QUEUED,
        // ACCEPTED, RUNNING, COMPLETED and any other text are refused here.
        if (!canRevise(campaign.getStatus())) {
            throw new IllegalArgumentException("Cette campagne ne peut pas être modifiée dans son état actuel.");
        }

        // Refuse while a run is in progress. Read inside the lock so a start
        // cannot slip in between the check and the write below.
        List<CrmCampaignRun> runs = runRepository.findByCampaignIdOrderByScheduledForDesc(campaign.getId());
        for (CrmCampaignRun run : runs) {
            // Null entries in the run list are skipped here and in the cancel loop below.
            if (run != null && "RUNNING".equals(run.getStatus())) {
                throw new IllegalArgumentException(
                        "Un envoi est encore en cours. Cette campagne ne peut pas être modifiée maintenant.");
            }
        }

        // Validation failures inside applyDraft (blank name, unreadable JSON, bad date text) throw
        // and roll back the whole edit, including the status change.
        applyDraft(campaign, body);
        // Going back to DRAFT means the campaign must pass accept again before any run is opened
        // for the new configuration.
        campaign.setStatus("DRAFT");
        campaign.setRejectReason(null);

        // Pending runs belong to the previous configuration: cancel them all,
        // not only the one at `nextRunAt`.
        OffsetDateTime now = OffsetDateTime.now();
        // Reuses the list read under the lock above rather than querying again, so the runs
        // checked for RUNNING are the same ones cancelled.
        for (CrmCampaignRun run : runs) {
            if (run != null && "PENDING".equals(run.getStatus())) {
                run.setStatus("CANCELLED");
                run.setFinishedAt(now);
                runRepository.save(run);
            }
        }
        return detail(campaignRepository.save(campaign));
    }

    public List<Map<String, Object>> list(String structureId) {
        // Rejected up front so the repository is never asked for a null or blank structure.
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("structureId requis.");
        }
        List<CrmCampaign> campaigns =
                campaignRepository.findByStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(structureId);
        // Rollups come from one aggregate query for the whole page, keyed by
        // campaign.
        List<String> ids = new ArrayList<>();
        for (CrmCampaign campaign : campaigns) {
            // Only real ids reach the aggregate query; a campaign without an id simply gets empty
            // totals below.
            if (campaign.getId() != null && !campaign.getId().isBlank()) ids.add(campaign.getId());
        }
        // One aggregate query covers the whole page instead of one query per campaign.
        Map<String, RunTotals> totals = runTotals(ids);
        List<Map<String, Object>> out = new ArrayList<>();
        for (CrmCampaign campaign : campaigns) {
            // A campaign with no runs has no aggregate rows, so a zeroed RunTotals is used and its
            // rates come out as 0.0.
            out.add(summary(campaign, totals.getOrDefault(campaign.getId(), new RunTotals())));
        }
        return out;
    }

    public Map<String, Object> get(String structureId, String id) {
        // require reads without the row lock, which suffices for a read-only view.
        return detail(require(structureId, id));
    }

    /**
     * Claims a campaign for automation after WhatsApp readiness and template
     * approval have passed. A failed check rejects the campaign with its
     * reason; a rejected campaign can be claimed again after its
     * configuration is fixed.
     */
    @Transactional
    public Map<String, Object> accept(String structureId, String id) {
        // Takes the lock first, so two concurrent claims on the same campaign cannot both pass
        // canClaim.
        CrmCampaign campaign = lock(structureId, id);
        // A campaign that is already ACCEPTED, RUNNING, PAUSED and so on is returned unchanged;
        // claiming it again is a no-op rather than an error.
        if (!canClaim(campaign.getStatus())) return detail(campaign);
        // A queued campaign whose segment is missing stays queued.
        if (waitingForSegment(campaign)) {
            return detail(campaign);
        }
        // Every RuntimeException from the checks below, including firstSlot and the template
        // binder, lands in the catch and becomes the reject reason.
        try {
            validateWhatsApp(structureId);
            CrmWhatsAppMetaTemplate template = requireApprovedTemplate(campaign);
            // A media header must still be readable when the campaign is claimed.
            requireReadableHeader(campaign, template);
            // Name and language are copied from the approved template, so summaries show the
            // template actually approved, not a client-supplied name.
            campaign.setTemplateName(template.getName());
            campaign.setTemplateLanguage(template.getLanguage());

            // A segment id that points to a deleted or foreign segment throws here and rejects the
            // campaign; no segment id passes null to the audience service.
            CrmCampaignSegment segment = segmentOf(campaign);
            List<CrmCampaignAudienceService.CampaignContact> audience =
                    audienceService.resolve(campaign, segment);
            if (audience.isEmpty()) {
                throw new IllegalArgumentException("Aucun contact dans l'audience.");
            }
            // At least one contact must carry every value the template needs.
            Map<String, Object> fit = templateBinder.summarize(template, structureId, audience,
                    templateBinder.readBindings(
                            campaign.getVariableBindingsJson()));
            // Any non-blank blocked text from the binder is used as the reject reason word for
            // word.
            String blocked = fit.get("blocked") == null ? "" : fit.get("blocked").toString();
            if (!blocked.isBlank()) {
                throw new IllegalArgumentException(blocked);
            }
            // A missing or non-numeric ready value counts as zero, which rejects the campaign; the
            // binder's missingFields, when present, are appended to the message.
            int ready = fit.get("ready") instanceof Number n ? n.intValue() : 0;
            if (ready <= 0) {
                Object fields = fit.get("missingFields");
                throw new IllegalArgumentException("Aucun contact n'a les informations demandées par le modèle"
                        + (fields == null ? "." : " : " + fields) + ".");
            }

            // Computed before the status changes, so a ONCE date in the past or an exhausted
            // recurrence rejects the campaign instead of accepting it.
            OffsetDateTime when = firstSlot(campaign);
            campaign.setStatus("ACCEPTED");
            campaign.setRejectReason(null);
            // Records the time of the claim; it is shown as remoteAcceptedAt in every summary.
            campaign.setRemoteAcceptedAt(OffsetDateTime.now());
            campaign.setNextRunAt(when);
            campaignRepository.save(campaign);
            // openRun opens a reprise when deliveries already left in an earlier attempt,
            // otherwise the plain slot run; a null run means only finished reprises exist for the
            // slot.
            CrmCampaignRun run = openRun(campaign, when);
            // Immediate campaigns are handed to the executor right away.
            if (run != null && "IMMEDIATE".equals(campaign.getScheduleKind())) {
                // The executor is optional. When no executor bean exists, the pending run waits
                // for the scheduler instead. The kick waits for the commit, so the worker can read the run.
                executorProvider.ifAvailable(executor -> TransactionSynchronizationManager.registerSynchronization(
                        new TransactionSynchronization() {
                            @Override
                            public void afterCommit() {
                                // The run id was assigned by the save in savePending, so the
                                // executor receives the id of the committed row.
                                executor.kick(run.getId());
                            }
                        }));
            }
        } catch (RuntimeException e) {
            // A soft-deleted, cancelled or paused campaign is returned as it stands rather than
            // being turned into REJECTED.
            if (campaign.getDeleteAt() != null || "CANCELLED".equals(campaign.getStatus())
                    || "PAUSED".equals(campaign.getStatus())) return detail(campaign);
            // The exception is handled here and not rethrown, so the caller receives a detail view
            // with status REJECTED instead of an error.
            campaign.setStatus("REJECTED");
            // A null exception message falls back to the WhatsApp configuration text as the
            // reason.
            campaign.setRejectReason(e.getMessage() == null
                    ? "La configuration WhatsApp API est nécessaire."
                    : e.getMessage());
            campaignRepository.save(campaign);
        }
        return detail(campaign);
    }

    /**
     * Resumes a paused campaign. Unlike {@link #resume}, it neither re-checks
     * WhatsApp readiness nor moves the next run.
     */
    @Transactional
    public Map<String, Object> resumeCommand(String structureId, String id) {
        CrmCampaign campaign = lock(structureId, id);
        if (!"PAUSED".equals(campaign.getStatus())) {
            throw new IllegalArgumentException("Cette campagne n'est pas suspendue.");
        }
        // Only the status changes: nextRunAt and any pending run keep their values, even when the
        // slot has already passed.
        campaign.setStatus("ACCEPTED");
        return detail(campaignRepository.save(campaign));
    }

    /** Makes sure an accepted or running campaign has a run for its next slot. */
    @Transactional
    public void ensureScheduledRun(String campaignId) {
        // Loads by id alone, without the structure check or the row lock that the request-facing
        // methods use.
        CrmCampaign campaign = campaignRepository.findById(campaignId).orElse(null);
        // Deleted campaigns and campaigns without a next slot (cancelled or completed ones) get no
        // run.
        if (campaign == null || campaign.getDeleteAt() != null
                || campaign.getNextRunAt() == null) return;
        if (!"ACCEPTED".equals(campaign.getStatus()) && !"RUNNING".equals(campaign.getStatus())) return;
        // While the slot's run is pending or running, that run is returned; once it has finished,
        // ensureRun opens a reprise rather than a second run with the same key.
        ensureRun(campaign, campaign.getNextRunAt());
    }

    @Transactional
    public Map<String, Object> pause(String structureId, String id) {
        CrmCampaign campaign = lock(structureId, id);
        // Only ACCEPTED or RUNNING can be paused; pending runs are not cancelled, so nextRunAt
        // keeps its slot.
        if (!"ACCEPTED".equals(campaign.getStatus()) && !"RUNNING".equals(campaign.getStatus())) {
            throw new IllegalArgumentException("Cette campagne ne peut pas être suspendue.");
        }
        campaign.setStatus("PAUSED");
        return detail(campaignRepository.save(campaign));
    }

    @Transactional
    public Map<String, Object> resume(String structureId, String id) {
        CrmCampaign campaign = lock(structureId, id);
        if (!"PAUSED".equals(campaign.getStatus())) {
            throw new IllegalArgumentException("Cette campagne n'est pas suspendue.");
        }
        // Checked before the status changes; a failing account throws, the transaction rolls back
        // and the campaign stays PAUSED.
        validateWhatsApp(structureId);
        campaign.setStatus("ACCEPTED");
        // A missing or past next run moves to now, or to the next recurrence.
        if (campaign.getNextRunAt() == null || campaign.getNextRunAt().isBefore(OffsetDateTime.now())) {
            // Example: a DAILY campaign with interval 1 resumed after its slot has passed gets now
            // minus one second plus one day; ONCE and IMMEDIATE campaigns get now.
            OffsetDateTime when = "RECURRING".equals(campaign.getScheduleKind())
                    ? nextAfter(campaign, OffsetDateTime.now().minusSeconds(1))
                    : OffsetDateTime.now();
            // nextAfter returns null past recurrenceEnd; nextRunAt then keeps its old value and no
            // run is opened.
            if (when != null) {
                campaign.setNextRunAt(when);
                // The new slot yields a new occurrence key, so a fresh pending run is created
                // unless one already exists for that instant.
                ensureRun(campaign, when);
            }
        }
        return detail(campaignRepository.save(campaign));
    }

    @Transactional
    public Map<String, Object> cancel(String structureId, String id) {
        // Allowed from any status; no status check precedes the change.
        CrmCampaign campaign = lock(structureId, id);
        campaign.setStatus("CANCELLED");
        // Clearing nextRunAt makes ensureScheduledRun return early for this campaign from now on.
        campaign.setNextRunAt(null);
        // Pending runs are cancelled with the campaign; finished ones stay as history.
        for (CrmCampaignRun run : runRepository.findByCampaignIdOrderByScheduledForDesc(campaign.getId())) {
            // RUNNING runs are not touched and are left to finish; only PENDING ones are closed
            // here.
            if ("PENDING".equals(run.getStatus())) {
                run.setStatus("CANCELLED");
                run.setFinishedAt(OffsetDateTime.now());
                runRepository.save(run);
            }
        }
        return detail(campaignRepository.save(campaign));
    }

    /**
     * Cancels the campaign, then soft-deletes it; its runs and deliveries are
     * kept.
     */
    @Transactional
    public Map<String, Object> remove(String structureId, String id) {
        // cancel takes the row lock, which is still held when the campaign is re-read below within
        // the same transaction.
        cancel(structureId, id);
        CrmCampaign campaign = require(structureId, id);
        // Soft delete: list, require and lock all filter on a null deleteAt, so the campaign
        // disappears from them while its runs and deliveries remain.
        campaign.setDeleteAt(OffsetDateTime.now());
        campaignRepository.save(campaign);
        // Only the id and a deleted flag are returned, since the detail view of a deleted campaign
        // can no longer be loaded through require.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("deleted", true);
        return out;
    }

    public List<Map<String, Object>> deliveries(String structureId, String campaignId, String runId) {
        // Checks that the campaign belongs to the structure; the rows themselves are looked up by
        // runId alone and filtered below.
        require(structureId, campaignId);
        List<CrmWhatsAppDelivery> rows = deliveryRepository.findByRunIdOrderByCreateAtAsc(runId);
        // All client names are fetched with one findAllById before the loop instead of one lookup
        // per row.
        Map<String, String> clientNames = deliveryClientNames(structureId, rows);
        List<Map<String, Object>> out = new ArrayList<>();
        for (CrmWhatsAppDelivery row : rows) {
            // Rows belonging to another structure are dropped, so a runId from elsewhere yields no
            // foreign data.
            if (!structureId.equals(row.getStructureId())) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("clientId", row.getClientId());
            item.put("phone", row.getPhone());
            // An empty string stands for a missing client id or an unknown client, never null.
            item.put("name", deliveryClientName(row, clientNames));
            item.put("status", row.getStatus());
            item.put("providerMessageId", row.getProviderMessageId());
            item.put("errorMessage", row.getErrorMessage());
            item.put("deliveredAt", iso(row.getDeliveredAt()));
            item.put("readAt", iso(row.getReadAt()));
            item.put("clickedButton", row.getClickedButton());
            item.put("clickedAt", iso(row.getClickedAt()));
            item.put("createAt", iso(row.getCreateAt()));
            out.add(item);
        }
        return out;
    }

    private Map<String, String> deliveryClientNames(String structureId, List<CrmWhatsAppDelivery> rows) {
        // The LinkedHashSet drops duplicate client ids, so a client with many deliveries is
        // fetched once.
        Set<String> ids = new LinkedHashSet<>();
        for (CrmWhatsAppDelivery row : rows) {
            if (row == null || !structureId.equals(row.getStructureId())) continue;
            String clientId = row.getClientId();
            if (clientId != null && !clientId.isBlank()) ids.add(clientId);
        }
        Map<String, String> names = new LinkedHashMap<>();
        // No ids means no query at all.
        if (ids.isEmpty()) return names;
        for (Client client : clientRepository.findAllById(ids)) {
            // A client of another structure is skipped, so its name never appears next to this
            // structure's deliveries.
            if (client == null || client.getId() == null || !structureId.equals(client.getStructureId())) {
                continue;
            }
            String fullName = client.getNomComplet();
            // A null full name is stored as an empty string so deliveryClientName can tell
            // found-without-name from not found.
            names.put(client.getId(), fullName == null ? "" : fullName.trim());
        }
        return names;
    }

    private static String deliveryClientName(CrmWhatsAppDelivery row, Map<String, String> names) {
        String clientId = row.getClientId();
        // Deliveries without a client id (for example imported phones) get an empty name without
        // touching the map.
        if (clientId == null || clientId.isBlank()) return "";
        String name = names.get(clientId);
        return name == null ? "" : name;
    }

    public Map<String, Object> dashboard(String structureId, OffsetDateTime from, OffsetDateTime to) {
        // Plain int counters summed over every matching run of every active campaign of the
        // structure.
        int targeted = 0, accepted = 0, sent = 0, delivered = 0, read = 0, failed = 0, clicks = 0, runs = 0;
        // Runs are read with one query per campaign rather than one aggregate query.
        for (CrmCampaign campaign : campaignRepository
                .findByStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(structureId)) {
            for (CrmCampaignRun run : runRepository.findByCampaignIdOrderByScheduledForDesc(campaign.getId())) {
                // Runs without a scheduled time are skipped; both bounds are inclusive, and a null
                // bound leaves that side open.
                if (run.getScheduledFor() == null
                        || (from != null && run.getScheduledFor().isBefore(from))
                        || (to != null && run.getScheduledFor().isAfter(to))) continue;
                runs++;
                targeted += run.getTargeted();
                accepted += run.getAccepted();
                sent += run.getSent();
                delivered += run.getDelivered();
                read += run.getReadCount();
                failed += run.getFailed();
                clicks += run.getClicks();
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("runs", runs);
        out.put("targeted", targeted);
        out.put("accepted", accepted);
        out.put("sent", sent);
        out.put("delivered", delivered);
        out.put("read", read);
        out.put("failed", failed);
        out.put("clicks", clicks);
        // Delivery, read and click rates are relative to accepted messages, the failure rate to
        // targeted ones; example rate(45, 60) gives 75.0.
        out.put("deliveryRate", rate(delivered, accepted));
        out.put("readRate", rate(read, accepted));
        out.put("failureRate", rate(failed, targeted));
        out.put("clickRate", rate(clicks, accepted));
        return out;
    }

    // ─── Segments ───────────────────────────────────────────────────────────

    @Transactional
    public Map<String, Object> createSegment(Map<String, Object> body) {
        String structureId = required(body, "structureId");
        CrmCampaignSegment segment = new CrmCampaignSegment();
        segment.setStructureId(structureId);
        // fillSegment throws when the name is missing, before anything is saved.
        fillSegment(segment, body);
        // Saved first so the segment id exists before members reference it in replaceMembers.
        segment = segmentRepository.save(segment);
        replaceMembers(segment, body);
        // The count is 0 here because no audience is resolved; previewSegment gives the real size.
        return segmentView(segment, 0);
    }

    @Transactional
    public Map<String, Object> updateSegment(String structureId, String id, Map<String, Object> body) {
        // Looked up within the structure and among non-deleted segments only, so another
        // structure's segment id is reported as not found.
        CrmCampaignSegment segment = segmentRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Segment introuvable."));
        fillSegment(segment, body);
        segmentRepository.save(segment);
        // Members change only for a STATIC segment whose body carries a members list; otherwise
        // the stored members stay.
        replaceMembers(segment, body);
        return segmentView(segment, 0);
    }

    public List<Map<String, Object>> listSegments(String structureId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (CrmCampaignSegment segment
                : segmentRepository.findByStructureIdAndDeleteAtIsNullOrderByNameAsc(structureId)) {
            // Count 0 for every segment: listing never resolves audiences, which keeps it to a
            // single query.
            out.add(segmentView(segment, 0));
        }
        return out;
    }

    public Map<String, Object> previewSegment(String structureId, String id) {
        CrmCampaignSegment segment = segmentRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Segment introuvable."));
        // An unsaved probe campaign carries just the structure and segment so the audience service
        // can resolve the segment as a campaign would.
        CrmCampaign probe = new CrmCampaign();
        probe.setStructureId(structureId);
        probe.setSegmentId(segment.getId());
        List<CrmCampaignAudienceService.CampaignContact> all = audienceService.resolve(probe, segment);
        // count is the full audience size while the sample holds at most the first 20 contacts in
        // resolved order.
        return segmentView(segment, all.size(), all.stream().limit(20).toList());
    }

    // ─── Audience picker (pick / import) ────────────────────────────────────

    /**
     * Audience preview for the campaign wizard: the criteria audience merged
     * with the imported contacts (see
     * {@link CrmCampaignAudienceService#unionImported}), filtered by query and
     * peer types, returned as a bounded page (20 by default, at most 50) with
     * the template values of each contact on the page.
     *
     * `count` is the size of the filtered audience, `audienceSize` the size of
     * the whole audience. When a template is given, `templateFit` summarizes
     * it over the whole audience, as the claim does.
     */
    public Map<String, Object> previewCriteria(String structureId, String criteriaJson,
            int offset, int limit, String metaTemplateId, String query,
            List<String> types, Map<String, String> bindings, Object importedContacts) {
        List<CrmCampaignAudienceService.CampaignContact> current = audienceService
                .resolveCriteria(structureId, criteriaJson);
        // Encoded by the same audience-service method applyDraft uses, so the preview sees
        // imported contacts the way a saved campaign would.
        String importedJson = importedContacts == null ? null
                : audienceService.encodeImportedContacts(importedContacts);
        CrmCampaignAudienceService.ImportedAudience union = audienceService
                .unionImported(structureId, current, importedJson);
        // The merged audience; union.discarded() counts imported entries the merge dropped and is
        // reported as discardedCount.
        List<CrmCampaignAudienceService.CampaignContact> all = union.contacts();
        List<CrmCampaignAudienceService.CampaignContact> visible =
                browse(all, query, types);
        // Page size: zero or negative gives 20, anything above 50 is capped; example limit 80
        // gives 50.
        int size = limit <= 0 ? 20 : Math.min(limit, 50);
        // A negative offset is clamped to 0.
        int from = Math.max(0, offset);
        // Example: 45 visible contacts, offset 40, size 20 give to = 45, a page of 5 and hasMore
        // false.
        int to = Math.min(visible.size(), from + size);
        List<CrmCampaignAudienceService.CampaignContact> page =
                from >= visible.size() ? List.of() : visible.subList(from, to);
        CrmWhatsAppMetaTemplate template = null;
        if (metaTemplateId != null && !metaTemplateId.isBlank()) {
            // A template of another structure or a deleted one is treated as absent, so no
            // templateFit is returned for it.
            template = metaTemplateRepository.findById(metaTemplateId)
                    .filter(item -> structureId.equals(item.getStructureId()))
                    .filter(item -> item.getDeleteAt() == null)
                    .orElse(null);
        }
        // Columns and values come from the same template binder the claim uses.
        List<Map<String, String>> columns = templateBinder.columns(template, bindings);
        // rowValues returns one map per contact of the page, in page order, which the loop below
        // pairs by index.
        List<Map<String, String>> values = templateBinder.rowValues(
                template, structureId, page, bindings);
        List<Map<String, Object>> sample = new ArrayList<>();
        for (int i = 0; i < page.size(); i++) {
            Map<String, Object> view = contactView(page.get(i));
            // When the binder returns fewer rows than the page, the remaining contacts get an
            // empty values map.
            view.put("values", i < values.size() ? values.get(i) : Map.of());
            sample.add(view);
        }
        List<Map<String, String>> publicColumns = new ArrayList<>();
        for (Map<String, String> column : columns) {
            // Only key and label are returned for each column.
            Map<String, String> shown = new LinkedHashMap<>();
            shown.put("key", column.get("key"));
            shown.put("label", column.get("label"));
            publicColumns.add(shown);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Example: an audience of 120 with a query matching 8 reports count 8 and audienceSize
        // 120.
        out.put("count", visible.size());
        out.put("audienceSize", all.size());
        out.put("discardedCount", union.discarded());
        out.put("offset", from);
        out.put("hasMore", to < visible.size());
        out.put("columns", publicColumns);
        out.put("sample", sample);
        if (template != null) {
            // Fit is summarized over the whole merged audience, not only the page or the filtered
            // rows, matching what accept checks.
            out.put("templateFit",
                    templateBinder.summarize(template, structureId, all, bindings));
        }
        return out;
    }

    private List<CrmCampaignAudienceService.CampaignContact> browse(
            List<CrmCampaignAudienceService.CampaignContact> all,
            String query, List<String> types) {
        // Lowercasing both the query and the contact fields makes the match case-insensitive.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // The digits-only form lets a query typed with spaces, dashes or a plus sign still match a
        // phone stored with different formatting.
        String digits = q.replaceAll("\\D", "");
        Set<String> wanted = new LinkedHashSet<>();
        // Types are trimmed and uppercased, so "client" and " CLIENT " select the same peers.
        if (types != null) for (String type : types) {
            if (type != null && !type.isBlank())
                wanted.add(type.trim().toUpperCase(Locale.ROOT));
        }
        // With neither query nor types, the same list instance is returned unfiltered.
        if (q.isEmpty() && wanted.isEmpty()) return all;
        List<CrmCampaignAudienceService.CampaignContact> out = new ArrayList<>();
        for (CrmCampaignAudienceService.CampaignContact contact : all) {
            // A null peer type becomes empty and never matches a requested type.
            String type = contact.peerType() == null ? ""
                    : contact.peerType().toUpperCase(Locale.ROOT);
            // Imported contacts stay visible whatever type filter is applied.
            if (!wanted.isEmpty() && !wanted.contains(type)
                    && !"IMPORT".equals(type)) continue;
            if (!q.isEmpty()) {
                String name = contact.name() == null ? "" : contact.name().toLowerCase(Locale.ROOT);
                String phone = contact.phone() == null ? "" : contact.phone().toLowerCase(Locale.ROOT);
                String phoneDigits = phone.replaceAll("\\D", "");
                // A hit is a name or phone substring, or the query's digits inside the phone's
                // digits; a query without digits skips the digit test.
                boolean hit = name.contains(q) || phone.contains(q)
                        || (!digits.isEmpty() && phoneDigits.contains(digits));
                if (!hit) continue;
            }
            out.add(contact);
        }
        return out;
    }

    // ─── Scheduler support ──────────────────────────────────────────────────

    /**
     * Schedules the following occurrence of a recurring campaign after a run,
     * or completes it once its occurrences or its recurrence are used up.
     */
    @Transactional
    public void scheduleFollowing(CrmCampaign campaign, OffsetDateTime after) {
        // ONCE and IMMEDIATE campaigns are left untouched after a run.
        if (!"RECURRING".equals(campaign.getScheduleKind())) return;
        // A paused, cancelled or completed campaign is not advanced, so pausing stops the chain of
        // recurring runs.
        if (!"ACCEPTED".equals(campaign.getStatus()) && !"RUNNING".equals(campaign.getStatus())) return;
        // Example: maxOccurrences 3 with three non-cancelled, non-reprise runs completes the
        // campaign instead of scheduling a fourth.
        if (campaign.getMaxOccurrences() != null
                && consumedOccurrences(campaign.getId())
                >= campaign.getMaxOccurrences()) {
            campaign.setStatus("COMPLETED");
            campaign.setNextRunAt(null);
            campaignRepository.save(campaign);
            return;
        }
        // Stepped from the given instant; null means the next step passes recurrenceEnd.
        OffsetDateTime when = nextAfter(campaign, after);
        if (when == null) {
            campaign.setStatus("COMPLETED");
            campaign.setNextRunAt(null);
            campaignRepository.save(campaign);
            return;
        }
        // A RUNNING campaign returns to ACCEPTED while it waits for the next slot.
        campaign.setStatus("ACCEPTED");
        campaign.setNextRunAt(when);
        campaignRepository.save(campaign);
        // Opens, or reuses, the run for the new slot so the scheduler finds it pending.
        ensureRun(campaign, when);
    }

    /**
     * Checks that the structure has an enabled WhatsApp account with a
     * Business account id, and that the account can send.
     */
    public void validateWhatsApp(String structureId) {
        StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
        // The Business account id is required in addition to an enabled account; a blank id fails
        // here, before the Graph call below.
        if (account.getAccountId() == null || account.getAccountId().isBlank()) {
            throw new IllegalArgumentException(
                    "La configuration WhatsApp API est nécessaire (identifiant du compte Business manquant).");
        }
        // The account's ability to send is checked through the Graph service, after the local
        // checks above.
        graphService.verifySendable(account);
    }

    /**
     * Loads the campaign's template, which must belong to the structure, not
     * be deleted, and be approved.
     */
    private CrmWhatsAppMetaTemplate requireApprovedTemplate(CrmCampaign campaign) {
        if (campaign.getMetaTemplateId() != null && !campaign.getMetaTemplateId().isBlank()) {
            // The structure and deletion filters make a foreign or deleted template look exactly
            // like a missing one.
            CrmWhatsAppMetaTemplate template = metaTemplateRepository.findById(campaign.getMetaTemplateId())
                    .filter(t -> campaign.getStructureId().equals(t.getStructureId()))
                    .filter(t -> t.getDeleteAt() == null)
                    .orElseThrow(() -> new IllegalArgumentException("Modèle WhatsApp introuvable."));
            // Case-insensitive, so "approved" is accepted too; the current status is put into the
            // message.
            if (!"APPROVED".equalsIgnoreCase(template.getStatus())) {
                throw new IllegalArgumentException("Le modèle doit être approuvé par WhatsApp (statut "
                        + template.getStatus() + ").");
            }
            return template;
        }
        // Reached when the campaign has no template id at all.
        throw new IllegalArgumentException("Un modèle WhatsApp approuvé est requis.");
    }

    /**
     * Stores a header media file and returns its path, file name and MIME
     * type; the client then puts the returned path into the campaign draft.
     */
    public Map<String, Object> storeHeaderMedia(String structureId, MultipartFile file) {
        // The structure id is validated before it is used to build a storage path.
        if (!FileStorageService.isSafeStructureSegment(structureId)) {
            throw new IllegalArgumentException("structureId invalide.");
        }
        // An absent or empty upload fails before any bytes are read.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Fichier requis.");
        }
        byte[] bytes;
        try {
            // An IOException from the upload is turned into IllegalArgumentException, the same
            // type as the other input errors here.
            bytes = file.getBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("Impossible de lire le fichier.");
        }
        // Checked again on the bytes read, in addition to file.isEmpty() above.
        if (bytes.length == 0) {
            throw new IllegalArgumentException("Fichier requis.");
        }
        String original = displayFileName(file.getOriginalFilename());
        // 255 is the same limit applyDraft requires of headerMediaFileName, so the returned name
        // is accepted when it is put into a draft.
        if (original.length() > 255) {
            throw new IllegalArgumentException("Nom de fichier trop long.");
        }
        String mime = file.getContentType() == null ? "" : file.getContentType().trim();
        // Parameters are stripped: "image/jpeg; charset=x" becomes "image/jpeg".
        int semi = mime.indexOf(';');
        if (semi >= 0) mime = mime.substring(0, semi).trim();
        if (mime.isBlank()) mime = "application/octet-stream";
        // 127 matches the MIME limit applyDraft enforces, so the returned type will pass there.
        if (mime.length() > 127) {
            throw new IllegalArgumentException("Type de fichier trop long.");
        }

        // The media kind decides the size limit checked on the next line.
        String kind = CrmCampaignHeaderMedia.classify(mime, original);
        CrmCampaignHeaderMedia.assertSize(kind, bytes.length);

        // A random UUID as stored id keeps two uploads with the same file name apart.
        String storedId = UUID.randomUUID().toString();
        String path;
        try {
            path = fileStorageService.storeCrmWhatsAppBytes(structureId, storedId, original, bytes);
        } catch (FileStorageException e) {
            // Storage failures come back as IllegalArgumentException, keeping the storage message
            // when there is one.
            throw new IllegalArgumentException(e.getMessage() == null
                    ? "Impossible de stocker le fichier." : e.getMessage());
        }
        // The returned path is checked with the same ownership test applyDraft and the header
        // checks use, so a stored file can later be attached to a draft.
        if (!FileStorageService.isOwnedCrmWhatsAppPath(structureId, path)) {
            throw new IllegalArgumentException("Chemin média invalide.");
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("path", path);
        out.put("fileName", original);
        out.put("mime", mime);
        return out;
    }

    /**
     * A campaign whose template has a media header must reference a header
     * file owned by its structure.
     */
    private void requireStoredHeader(CrmCampaign campaign) {
        // A missing, foreign or deleted template makes lookupTemplate return null, and no header
        // check applies then.
        CrmWhatsAppMetaTemplate template = lookupTemplate(campaign);
        // Only templates whose header kind is media need a stored file.
        if (template == null || CrmCampaignHeaderMedia.kind(template) == null) return;

        // Only path ownership is checked here; whether the file can be read is left to
        // requireReadableHeader at claim time.
        if (!FileStorageService.isOwnedCrmWhatsAppPath(
                campaign.getStructureId(), campaign.getHeaderMediaPath())) {
            throw new IllegalArgumentException("Fichier d'en-tête manquant ou illisible.");
        }
    }

    /**
     * At claim time the header file must also load as non-empty bytes; any
     * failure to read it is reported as a missing header.
     */
    private void requireReadableHeader(CrmCampaign campaign, CrmWhatsAppMetaTemplate template) {
        // Templates without a media header need no file.
        if (CrmCampaignHeaderMedia.kind(template) == null) return;
        if (!FileStorageService.isOwnedCrmWhatsAppPath(
                campaign.getStructureId(), campaign.getHeaderMediaPath())) {
            throw new IllegalArgumentException("Fichier d'en-tête manquant ou illisible.");
        }

        try {
            // The bytes are loaded only to prove the file is present and non-empty; they are not
            // kept.
            byte[] bytes = fileStorageService.loadCrmWhatsAppBytesForStructure(
                    campaign.getStructureId(), campaign.getHeaderMediaPath());
            if (bytes == null || bytes.length == 0) {
                throw new IllegalArgumentException("Fichier d'en-tête manquant ou illisible.");
            }
        } catch (IllegalArgumentException rejected) {
            // Rethrown as is, which includes the empty-file error thrown just above inside the
            // same try.
            throw rejected;
        } catch (RuntimeException unreadable) {
            // Any other failure is reworded into the same message, so accept records one uniform
            // reject reason for header problems.
            throw new IllegalArgumentException("Fichier d'en-tête manquant ou illisible.");
        }
    }

    private CrmWhatsAppMetaTemplate lookupTemplate(CrmCampaign campaign) {
        // A null repository, or a null or blank template id, gives null without a query.
        if (metaTemplateRepository == null || campaign.getMetaTemplateId() == null
                || campaign.getMetaTemplateId().isBlank()) return null;
        return metaTemplateRepository.findById(campaign.getMetaTemplateId())
                .filter(template -> campaign.getStructureId() != null
                        && campaign.getStructureId().equals(template.getStructureId()))
                .filter(template -> template.getDeleteAt() == null)
                .orElse(null);
    }

    /**
     * The file's own name, without any path the client sent; falls back to
     * {@code file.bin}.
     */
    private static String displayFileName(String original) {
        if (original == null || original.isBlank()) return "file.bin";
        // Both separators are handled: "C:\\docs\\a.png" and "docs/a.png" both give "a.png".
        int slash = Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\'));
        String name = slash >= 0 ? original.substring(slash + 1).trim() : original.trim();
        // Names that are blank after trimming, or are "." or "..", fall back to file.bin.
        if (name.isBlank() || ".".equals(name) || "..".equals(name)) return "file.bin";
        return name;
    }

    // ─── Internals ──────────────────────────────────────────────────────────

    private void applyDraft(CrmCampaign campaign, Map<String, Object> body) {
        // The name is overwritten only when the body carries one, so an update without a name
        // keeps the stored one; the check below still requires a non-blank result.
        if (body.get("name") != null) campaign.setName(String.valueOf(body.get("name")).trim());
        if (campaign.getName() == null || campaign.getName().isBlank()) {
            throw new IllegalArgumentException("Nom de campagne requis.");
        }
        // containsKey rather than a null test lets a body send an explicit null to clear the
        // template id.
        if (body.containsKey("metaTemplateId")) {
            // str() trims the value and turns empty text or the literal "null" into null.
            campaign.setMetaTemplateId(str(body.get("metaTemplateId")));
        }
        if (body.containsKey("segmentId")) {
            campaign.setSegmentId(str(body.get("segmentId")));
        }
        // Explicit peers are stored as JSON text; a serialization failure becomes
        // IllegalArgumentException.
        if (body.containsKey("explicitPeers")) {
            try {
                campaign.setExplicitPeersJson(objectMapper.writeValueAsString(body.get("explicitPeers")));
            } catch (Exception e) {
                throw new IllegalArgumentException("Liste de contacts illisible.");
            }
        }
        if (body.containsKey("variableBindings")) {
            try {
                // A null value clears the stored bindings.
                Object raw = body.get("variableBindings");
                campaign.setVariableBindingsJson(
                        raw == null ? null : objectMapper.writeValueAsString(raw));
            } catch (Exception e) {
                throw new IllegalArgumentException("Correspondance des variables illisible.");
            }
        }
        // Imported contacts go through the audience service's encoder, the same one
        // previewCriteria uses.
        if (body.containsKey("importedContacts")) {
            campaign.setImportedContactsJson(
                    audienceService.encodeImportedContacts(body.get("importedContacts")));
        }
        if (body.containsKey("scheduleKind")) {
            campaign.setScheduleKind(str(body.get("scheduleKind")).toUpperCase(Locale.ROOT));
        }
        // A null or blank time zone leaves the stored zone as it is.
        if (body.containsKey("timeZone") && str(body.get("timeZone")) != null) {
            campaign.setTimeZone(str(body.get("timeZone")));
        }
        // runAt must be an ISO offset date-time; malformed text throws from OffsetDateTime.parse,
        // and an empty value clears it.
        if (body.containsKey("runAt")) campaign.setRunAt(parseTime(str(body.get("runAt"))));
        if (body.containsKey("frequency")) campaign.setFrequency(str(body.get("frequency")));
        // Only numeric values count, and values below 1 become 1; a string such as "2" is ignored.
        if (body.get("intervalCount") instanceof Number n) campaign.setIntervalCount(Math.max(1, n.intValue()));
        if (body.containsKey("daysOfWeek")) campaign.setDaysOfWeek(str(body.get("daysOfWeek")));
        // Stored as sent; nextMonthly treats a value below 1 as "the cursor's day".
        if (body.get("dayOfMonth") instanceof Number n) campaign.setDayOfMonth(n.intValue());
        if (body.containsKey("recurrenceStart")) {
            campaign.setRecurrenceStart(parseTime(str(body.get("recurrenceStart"))));
        }
        if (body.containsKey("recurrenceEnd")) {
            campaign.setRecurrenceEnd(parseTime(str(body.get("recurrenceEnd"))));
        }
        if (body.get("maxOccurrences") instanceof Number n) {
            campaign.setMaxOccurrences(n.intValue());
        }
        if (body.containsKey("createdBy")) campaign.setCreatedBy(str(body.get("createdBy")));
        // Any of the three header keys triggers the update, and the three values are then set
        // together or not at all.
        if (body.containsKey("headerMediaPath")
                || body.containsKey("headerMediaFileName")
                || body.containsKey("headerMediaMime")) {
            String path = str(body.get("headerMediaPath"));
            String fileName = str(body.get("headerMediaFileName"));
            String mime = str(body.get("headerMediaMime"));
            // Header media is kept only for a path owned by this structure and
            // a file name and MIME that fit their columns; otherwise the
            // previous values stay.
            if (FileStorageService.isOwnedCrmWhatsAppPath(campaign.getStructureId(), path)
                    && fileName != null && fileName.length() <= 255
                    && mime != null && mime.length() <= 127) {
                campaign.setHeaderMediaPath(path);
                campaign.setHeaderMediaFileName(fileName);
                campaign.setHeaderMediaMime(mime);
            }
        }

        // Header media is dropped when the resolved template has no media header.
        CrmWhatsAppMetaTemplate resolved = lookupTemplate(campaign);
        // A null result (no template or an unusable one) keeps the header fields.
        if (resolved != null && CrmCampaignHeaderMedia.kind(resolved) == null) {
            campaign.setHeaderMediaPath(null);
            campaign.setHeaderMediaFileName(null);
            campaign.setHeaderMediaMime(null);
        }

        // zone() falls back to Africa/Douala for a missing or unknown id; storing zone.getId()
        // back keeps a valid zone id on the campaign.
        ZoneId zone = zone(campaign.getTimeZone());
        campaign.setTimeZone(zone.getId());
    }

    /**
     * First run time: now for immediate campaigns, the run date for one-off
     * campaigns (which must not be in the past), and for recurring ones the
     * start date, or the next occurrence when the start has passed.
     */
    private OffsetDateTime firstSlot(CrmCampaign campaign) {
        // A null schedule kind counts as IMMEDIATE, and any unrecognised kind takes the default
        // branch, which also means now.
        return switch (campaign.getScheduleKind() == null ? "IMMEDIATE" : campaign.getScheduleKind()) {
            case "ONCE" -> {
                // A one-minute margin admits a runAt up to a minute in the past, so a time picked
                // just now is not refused.
                if (campaign.getRunAt() == null
                        || campaign.getRunAt().isBefore(OffsetDateTime.now().minusMinutes(1))) {
                    throw new IllegalArgumentException("La date d'envoi doit être dans le futur.");
                }
                yield campaign.getRunAt();
            }
            case "RECURRING" -> {
                // recurrenceStart takes precedence; runAt is only the fallback start.
                OffsetDateTime start = campaign.getRecurrenceStart() != null
                        ? campaign.getRecurrenceStart()
                        : campaign.getRunAt();
                if (start == null) {
                    throw new IllegalArgumentException("Une date de début est requise.");
                }
                // A start more than a minute in the past is replaced by the next occurrence
                // counted from now.
                if (start.isBefore(OffsetDateTime.now().minusMinutes(1))) {
                    OffsetDateTime next = nextAfter(campaign, OffsetDateTime.now().minusSeconds(1));
                    if (next == null) {
                        // Raised when nextAfter finds the next step already past recurrenceEnd.
                        throw new IllegalArgumentException("Aucune occurrence future pour cette récurrence.");
                    }
                    yield next;
                }
                yield start;
            }
            // IMMEDIATE and unrecognised kinds run now.
            default -> OffsetDateTime.now();
        };
    }

    /**
     * Next occurrence after {@code after}, computed in the campaign's time
     * zone; null once past the recurrence end.
     */
    OffsetDateTime nextAfter(CrmCampaign campaign, OffsetDateTime after) {
        ZoneId zone = zone(campaign.getTimeZone());
        // The cursor is moved into the campaign's zone, so day, week and month steps follow that
        // zone's local calendar and offset changes.
        ZonedDateTime cursor = after.atZoneSameInstant(zone);
        // A null or non-positive interval is treated as 1.
        int interval = Math.max(1,
                campaign.getIntervalCount() == null ? 1 : campaign.getIntervalCount());
        // Frequency is matched case-insensitively; a null value or any unknown text falls to the
        // default branch, which steps by days.
        String frequency = campaign.getFrequency() == null
                ? "DAILY" : campaign.getFrequency().toUpperCase(Locale.ROOT);

        ZonedDateTime next = switch (frequency) {
            // Adds interval minutes to the cursor directly.
            case "MINUTES" -> cursor.plusMinutes(interval);
            case "WEEKLY" -> nextWeekly(cursor, interval, campaign.getDaysOfWeek());
            case "MONTHLY" -> nextMonthly(cursor, interval, campaign.getDayOfMonth());
            default -> cursor.plusDays(interval);
        };

        // The end bound is inclusive: a next slot equal to recurrenceEnd is still returned.
        if (campaign.getRecurrenceEnd() != null
                && next.toOffsetDateTime().isAfter(campaign.getRecurrenceEnd())) {
            return null;
        }
        return next.toOffsetDateTime();
    }

    private ZonedDateTime nextWeekly(ZonedDateTime cursor, int interval, String days) {
        List<DayOfWeek> wanted = new ArrayList<>();
        if (days != null) {
            // Days use ISO numbering, 1 Monday to 7 Sunday; "1,3,5" means Monday, Wednesday and
            // Friday.
            for (String part : days.split(",")) {
                try {
                    int n = Integer.parseInt(part.trim());
                    // Numbers outside 1 to 7 are dropped like unparsable tokens.
                    if (n >= 1 && n <= 7) wanted.add(DayOfWeek.of(n));
                } catch (NumberFormatException ignored) {
                    // Invalid day tokens are ignored.
                }
            }
        }
        // With no valid day listed, the cursor's own weekday is used, so the next occurrence is
        // exactly interval weeks later.
        if (wanted.isEmpty()) wanted.add(cursor.getDayOfWeek());
        // Probing starts the day after the cursor, so a listed day equal to today moves to the
        // next active week, keeping the time of day.
        ZonedDateTime probe = cursor.plusDays(1);
        // The bound 7 * interval + 7 probes covers one full skipped span plus a whole active week.
        for (int i = 0; i < 7 * Math.max(interval, 1) + 7; i++) {
            // Crossing into a new week skips the weeks between active ones.
            if (probe.getDayOfWeek() == DayOfWeek.MONDAY) probe = probe.plusWeeks(Math.max(interval, 1) - 1);
            // Listed days later in the cursor's own week are still used: interval 2, days "1,4",
            // cursor Monday returns Thursday of that week.
            if (wanted.contains(probe.getDayOfWeek())) return probe;
            probe = probe.plusDays(1);
        }
        // Fallback when the loop finds no day, interval weeks after the cursor.
        return cursor.plusWeeks(interval);
    }

    private ZonedDateTime nextMonthly(ZonedDateTime cursor, int interval, Integer dayOfMonth) {
        // The month is shifted first, then the day is set, so the time of day is kept.
        ZonedDateTime shifted = cursor.plusMonths(interval);
        // A null or non-positive dayOfMonth keeps the cursor's own day.
        int day = dayOfMonth != null && dayOfMonth >= 1 ? dayOfMonth : cursor.getDayOfMonth();
        int last = shifted.toLocalDate().lengthOfMonth();
        // Clamped to the month's length: day 31 in a 30-day month gives day 30.
        return shifted.withDayOfMonth(Math.min(day, last));
    }

    /** Opens a reprise run once deliveries have already left, otherwise the plain run. */
    private CrmCampaignRun openRun(CrmCampaign campaign, OffsetDateTime when) {
        // Any departed delivery of the campaign forces a reprise key, so a new attempt never
        // reuses a slot whose messages already went out.
        return hasDepartedDelivery(campaign.getId())
                ? ensureReprise(campaign, when) : ensureRun(campaign, when);
    }

    /**
     * Returns the pending or running run for the slot, creating it when
     * needed; null when only finished reprises exist for the slot.
     */
    private CrmCampaignRun ensureRun(CrmCampaign campaign, OffsetDateTime when) {
        // The key depends only on the campaign id and the slot instant.
        String base = occurrenceBase(campaign.getId(), when);
        List<CrmCampaignRun> runs = runsOf(campaign.getId());
        // An active reprise takes precedence over the base run, so at most one pending or running
        // attempt is returned for the slot.
        CrmCampaignRun active = activeReprise(runs, base);
        if (active != null) return active;
        // A base run that is still pending or running is reused instead of inserting a second row
        // with the same key.
        CrmCampaignRun existing = runRepository.findByOccurrenceKey(base).orElse(null);
        if (existing != null) {
            if (playable(existing)) return existing;
            // A finished run for the slot gets a reprise instead of a duplicate key.
            return ensureReprise(campaign, when);
        }
        // Only finished reprises exist for this slot: nothing to open.
        if (hasRepriseKey(runs, base)) return null;
        // Otherwise the base run is created pending for the slot.
        return savePending(campaign, base, when);
    }

    /**
     * Returns the active reprise of the slot, or opens the next numbered one
     * ({@code <base>|reprise|<n>}).
     */
    private CrmCampaignRun ensureReprise(CrmCampaign campaign, OffsetDateTime when) {
        String base = occurrenceBase(campaign.getId(), when);
        List<CrmCampaignRun> runs = runsOf(campaign.getId());
        CrmCampaignRun active = activeReprise(runs, base);
        if (active != null) return active;
        // Numbering starts at 1 when the slot has no reprise yet.
        int next = 1;
        String prefix = base + "|reprise|";
        for (CrmCampaignRun run : runs) {
            String key = run == null ? null : run.getOccurrenceKey();
            if (key != null && key.startsWith(prefix)) {
                // Example: existing suffixes 1 and 3 give next = 4, so a gap is never refilled.
                try { next = Math.max(next, Integer.parseInt(key.substring(prefix.length())) + 1); }
                catch (NumberFormatException ignored) { next++; }
            }
        }
        String key = prefix + next;
        // A key longer than 80 characters throws IllegalArgumentException, which accept turns into
        // a reject reason.
        if (key.length() > 80) throw new IllegalArgumentException("Clé d'occurrence trop longue.");
        return savePending(campaign, key, when);
    }

    private CrmCampaignRun savePending(CrmCampaign campaign, String key, OffsetDateTime when) {
        CrmCampaignRun run = new CrmCampaignRun();
        run.setCampaignId(campaign.getId());
        run.setStructureId(campaign.getStructureId());
        run.setOccurrenceKey(key);
        // scheduledFor is the slot instant itself, also for a reprise, so all attempts of a slot
        // share it.
        run.setScheduledFor(when);
        run.setStatus("PENDING");
        // A run scheduled more than two minutes in the past is marked late.
        run.setLateRun(when.isBefore(OffsetDateTime.now().minusMinutes(2)));
        // Returned as saved, so callers get the generated id.
        return runRepository.save(run);
    }

    private static String occurrenceBase(String campaignId, OffsetDateTime when) {
        // Epoch milliseconds make the key offset-independent: the same instant written with
        // different offsets maps to the same key, e.g. campaign c1 at 1000 ms gives "c1|1000".
        return campaignId + "|" + when.toInstant().toEpochMilli();
    }

    /** All runs of the campaign, latest slot first; empty for a missing id. */
    private List<CrmCampaignRun> runsOf(String campaignId) {
        // A null or blank id returns an empty list without a query.
        if (campaignId == null || campaignId.isBlank()) return List.of();
        List<CrmCampaignRun> runs = runRepository.findByCampaignIdOrderByScheduledForDesc(campaignId);
        // A null result from the repository is turned into an empty list.
        return runs == null ? List.of() : runs;
    }

    /** Whether any reprise run exists for the slot. */
    private static boolean hasRepriseKey(List<CrmCampaignRun> runs, String base) {
        // The prefix has no trailing bar, so it matches every numbered reprise of the slot.
        String prefix = base + "|reprise";
        for (CrmCampaignRun run : runs) {
            String key = run == null ? null : run.getOccurrenceKey();
            if (key != null && key.startsWith(prefix)) return true;
        }
        return false;
    }

    /** A reprise of the slot that is still pending or running. */
    private static CrmCampaignRun activeReprise(List<CrmCampaignRun> runs, String base) {
        String prefix = base + "|reprise";
        for (CrmCampaignRun run : runs) {
            String key = run == null ? null : run.getOccurrenceKey();
            // Runs are ordered latest slot first, and the first pending or running reprise of this
            // slot is returned.
            if (key != null && key.startsWith(prefix) && playable(run)) return run;
        }
        return null;
    }

    private static boolean playable(CrmCampaignRun run) {
        // A null run counts as not playable.
        String status = run == null ? "" : run.getStatus();
        return "PENDING".equals(status) || "RUNNING".equals(status);
    }

    private long consumedOccurrences(String campaignId) {
        long count = 0;
        for (CrmCampaignRun run : runsOf(campaignId)) {
            // Completed, failed, pending and running runs all count; only cancelled ones are left
            // out.
            if (run == null || "CANCELLED".equals(run.getStatus())) continue;
            String key = run.getOccurrenceKey();
            // Reprise runs do not count as occurrences of the recurrence.
            if (key != null && key.contains("|reprise")) continue;
            // Example: a completed run, a pending run, a cancelled run and a completed reprise
            // count as 2.
            count++;
        }
        return count;
    }

    /** Whether any delivery of the campaign has already left for the provider. */
    private boolean hasDepartedDelivery(String campaignId) {
        // A null repository or a missing campaign id reports no departed delivery.
        if (deliveryRepository == null || campaignId == null || campaignId.isBlank()) return false;
        List<CrmWhatsAppDelivery> rows =
                deliveryRepository.findByCampaignIdOrderByCreateAtAsc(campaignId);
        if (rows == null) return false;
        for (CrmWhatsAppDelivery row : rows) {
            // Stops at the first departed row.
            if (departed(row)) return true;
        }
        return false;
    }

    /**
     * A delivery has departed once it is sent, delivered or read, or once the
     * provider gave it a message id.
     */
    static boolean departed(CrmWhatsAppDelivery row) {
        if (row == null) return false;
        String status = row.getStatus() == null ? "" : row.getStatus();
        // These three statuses count as departed whatever the provider message id.
        if ("SENT".equals(status) || "DELIVERED".equals(status) || "READ".equals(status)) return true;
        String providerId = row.getProviderMessageId();
        // A provider message id also counts, whatever the status, since the message was handed to
        // the provider.
        return providerId != null && !providerId.isBlank();
    }

    private void fillSegment(CrmCampaignSegment segment, Map<String, Object> body) {
        // Same rule as campaign names: overwritten only when present, then required to be
        // non-blank.
        if (body.get("name") != null) segment.setName(String.valueOf(body.get("name")).trim());
        if (segment.getName() == null || segment.getName().isBlank()) {
            throw new IllegalArgumentException("Nom de segment requis.");
        }
        if (body.containsKey("mode")) {
            String mode = str(body.get("mode"));
            // An explicit null mode becomes DYNAMIC; other values are uppercased.
            segment.setMode(mode == null ? "DYNAMIC" : mode.toUpperCase(Locale.ROOT));
        }
        if (body.containsKey("criteria")) {
            try {
                // Criteria are stored as JSON text; a serialization failure becomes
                // IllegalArgumentException.
                segment.setCriteriaJson(objectMapper.writeValueAsString(body.get("criteria")));
            } catch (Exception e) {
                throw new IllegalArgumentException("Critères illisibles.");
            }
        }
    }

    private void replaceMembers(CrmCampaignSegment segment, Map<String, Object> body) {
        // Non-STATIC segments, and bodies without a members list, leave existing member rows
        // untouched.
        if (!"STATIC".equalsIgnoreCase(segment.getMode())
                || !(body.get("members") instanceof List<?> members)) return;
        // All rows are deleted before the new list is inserted, so the list replaces the members
        // instead of adding to them.
        memberRepository.deleteBySegmentId(segment.getId());
        for (Object raw : members) {
            // Entries that are not maps are skipped silently.
            if (!(raw instanceof Map<?, ?> map)) continue;
            String peerId = map.get("id") == null ? "" : map.get("id").toString();
            // id is read first and peerId is the fallback; entries with neither are skipped.
            if (peerId.isBlank() && map.get("peerId") != null) peerId = map.get("peerId").toString();
            if (peerId.isBlank()) continue;
            CrmCampaignSegmentMember member = new CrmCampaignSegmentMember();
            member.setSegmentId(segment.getId());
            member.setStructureId(segment.getStructureId());
            // Peer type defaults to CLIENT before normalization by the audience service.
            member.setPeerType(CrmCampaignAudienceService.normalizeType(
                    map.get("peerType") == null ? "CLIENT" : map.get("peerType").toString()));
            member.setPeerId(peerId);
            memberRepository.save(member);
        }
    }

    private Map<String, Object> summary(CrmCampaign campaign) {
        String id = campaign.getId();
        // A single campaign goes through the same aggregate query, with a one-element id list.
        RunTotals totals = id == null || id.isBlank()
                ? new RunTotals() : runTotals(List.of(id)).getOrDefault(id, new RunTotals());
        return summary(campaign, totals);
    }

    /**
     * Campaign row with its run rollups ({@link #runTotals}).
     */
    private Map<String, Object> summary(CrmCampaign campaign, RunTotals totals) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", campaign.getId());
        out.put("structureId", campaign.getStructureId());
        out.put("name", campaign.getName());
        out.put("status", campaign.getStatus());
        out.put("scheduleKind", campaign.getScheduleKind());
        out.put("templateName", campaign.getTemplateName());
        out.put("metaTemplateId", campaign.getMetaTemplateId());
        out.put("segmentId", campaign.getSegmentId());
        out.put("timeZone", campaign.getTimeZone());
        out.put("nextRunAt", iso(campaign.getNextRunAt()));
        out.put("remoteAcceptedAt", iso(campaign.getRemoteAcceptedAt()));
        out.put("rejectReason", campaign.getRejectReason());
        out.put("frequency", campaign.getFrequency());
        out.put("createAt", iso(campaign.getCreateAt()));
        // runCount counts runs of every status, including cancelled and running ones.
        out.put("runCount", totals.runCount);
        out.put("accepted", totals.accepted);
        out.put("delivered", totals.delivered);
        out.put("read", totals.read);
        out.put("failed", totals.failed);
        out.put("clicks", totals.clicks);
        out.put("pendingRuns", totals.pendingRuns);
        out.put("failedRuns", totals.failedRuns);
        out.put("doneRuns", totals.doneRuns);
        // Rates are relative to accepted messages; zero accepted gives 0.0.
        out.put("deliveryRate", rate(totals.delivered, totals.accepted));
        out.put("readRate", rate(totals.read, totals.accepted));
        return out;
    }

    /** Rollups of one or more campaigns, one aggregate query for all of them. */
    private Map<String, RunTotals> runTotals(List<String> campaignIds) {
        Map<String, RunTotals> out = new LinkedHashMap<>();
        if (campaignIds == null || campaignIds.isEmpty()) return out;
        // Each row is one campaign and run status: id, status, run count, then read, delivered,
        // accepted, failed and clicks totals.
        for (Object[] row : runRepository.aggregateByCampaignAndStatus(campaignIds)) {
            // Rows without a campaign id are skipped.
            String id = row[0] == null ? "" : row[0].toString();
            if (id.isEmpty()) continue;
            RunTotals totals = out.computeIfAbsent(id, key -> new RunTotals());
            String status = row[1] == null ? "" : row[1].toString();
            // The run count feeds runCount and, depending on the status, one of the per-status
            // counters below.
            int count = number(row[2]);
            totals.runCount += count;
            totals.read += number(row[3]);
            totals.delivered += number(row[4]);
            totals.accepted += number(row[5]);
            totals.failed += number(row[6]);
            totals.clicks += number(row[7]);
            // RUNNING and CANCELLED rows add only to runCount; PARTIAL is counted with COMPLETED
            // as done.
            if ("PENDING".equals(status)) totals.pendingRuns += count;
            else if ("FAILED".equals(status)) totals.failedRuns += count;
            else if ("COMPLETED".equals(status) || "PARTIAL".equals(status)) totals.doneRuns += count;
        }
        return out;
    }

    /**
     * Detail view: the summary plus schedule, header file name, variable
     * bindings, imported contacts, explicit peers and every run.
     */
    private Map<String, Object> detail(CrmCampaign campaign) {
        // Starts from the summary, which already runs the aggregate query for this one campaign.
        Map<String, Object> out = summary(campaign);
        out.put("templateLanguage", campaign.getTemplateLanguage());
        out.put("runAt", iso(campaign.getRunAt()));
        out.put("intervalCount", campaign.getIntervalCount());
        out.put("daysOfWeek", campaign.getDaysOfWeek());
        out.put("dayOfMonth", campaign.getDayOfMonth());
        out.put("recurrenceStart", iso(campaign.getRecurrenceStart()));
        out.put("recurrenceEnd", iso(campaign.getRecurrenceEnd()));
        out.put("maxOccurrences", campaign.getMaxOccurrences());
        out.put("headerMediaFileName", campaign.getHeaderMediaFileName());
        // Stored bindings are parsed back into a map; unreadable or non-object JSON gives an empty
        // map.
        out.put("variableBindings", jsonObject(campaign.getVariableBindingsJson()));
        // Both JSON lists come back as lists, or as empty lists when missing or unreadable.
        out.put("importedContacts", jsonArray(campaign.getImportedContactsJson()));
        out.put("explicitPeers", jsonArray(campaign.getExplicitPeersJson()));
        List<Map<String, Object>> runs = new ArrayList<>();
        for (CrmCampaignRun run
                : runRepository.findByCampaignIdOrderByScheduledForDesc(campaign.getId())) {
            runs.add(runView(run));
        }
        out.put("runs", runs);
        return out;
    }

    private Map<String, Object> runView(CrmCampaignRun run) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", run.getId());
        out.put("status", run.getStatus());
        out.put("scheduledFor", iso(run.getScheduledFor()));
        out.put("startedAt", iso(run.getStartedAt()));
        out.put("finishedAt", iso(run.getFinishedAt()));
        out.put("late", run.isLateRun());
        out.put("targeted", run.getTargeted());
        out.put("accepted", run.getAccepted());
        out.put("sent", run.getSent());
        out.put("delivered", run.getDelivered());
        out.put("read", run.getReadCount());
        out.put("failed", run.getFailed());
        out.put("skipped", run.getSkipped());
        out.put("clicks", run.getClicks());
        out.put("pending", run.getPending());
        out.put("errorMessage", run.getErrorMessage());
        // Per-run rates use the same denominators as the dashboard: accepted for delivery and
        // read, targeted for failure.
        out.put("deliveryRate", rate(run.getDelivered(), run.getAccepted()));
        out.put("readRate", rate(run.getReadCount(), run.getAccepted()));
        out.put("failureRate", rate(run.getFailed(), run.getTargeted()));
        return out;
    }

    private Map<String, Object> segmentView(CrmCampaignSegment segment, int count) {
        return segmentView(segment, count, List.of());
    }

    private Map<String, Object> segmentView(CrmCampaignSegment segment, int count,
            List<CrmCampaignAudienceService.CampaignContact> sample) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", segment.getId());
        out.put("name", segment.getName());
        out.put("mode", segment.getMode());
        out.put("criteriaJson", segment.getCriteriaJson());
        out.put("count", count);
        // Each sample contact is reduced to type, id, name and phone.
        out.put("sample", sample.stream().map(this::contactView).toList());
        return out;
    }

    private Map<String, Object> contactView(CrmCampaignAudienceService.CampaignContact contact) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("peerType", contact.peerType());
        out.put("peerId", contact.peerId());
        out.put("name", contact.name());
        out.put("phone", contact.phone());
        return out;
    }

    private CrmCampaignSegment segmentOf(CrmCampaign campaign) {
        // No segment id means the audience comes from the campaign's other sources, so null is
        // returned.
        if (campaign.getSegmentId() == null || campaign.getSegmentId().isBlank()) return null;
        return segmentRepository.findByIdAndStructureIdAndDeleteAtIsNull(
                        campaign.getSegmentId(), campaign.getStructureId())
                .orElseThrow(() -> new IllegalArgumentException("Segment introuvable."));
    }

    /**
     * Statistics of each approved template over the period (the last 30 days
     * by default): from Meta analytics when the account and the Meta template
     * id are available and answer without error, otherwise from the local runs.
     */
    public List<Map<String, Object>> templateStats(String structureId, OffsetDateTime from, OffsetDateTime to) {
        // Without bounds, the period is the last 30 days up to now.
        OffsetDateTime start = from == null ? OffsetDateTime.now().minusDays(30) : from;
        OffsetDateTime end = to == null ? OffsetDateTime.now() : to;
        List<Map<String, Object>> out = new ArrayList<>();
        StructureWhatsAppAccount account;
        try {
            // A structure without an enabled account still gets statistics, from the local runs.
            account = accountService.requireEnabled(structureId);
        } catch (RuntimeException noAccount) {
            account = null;
        }
        for (CrmWhatsAppMetaTemplate template : metaTemplateRepository.findActiveByStructureId(structureId)) {
            // Deleted templates and any status other than APPROVED, compared case-insensitively,
            // are skipped.
            if (template.getDeleteAt() != null || !"APPROVED".equalsIgnoreCase(template.getStatus())) continue;
            int sent = 0, delivered = 0, read = 0, clicks = 0, failed = 0;
            // Stays "duka" unless Meta analytics succeed below.
            String source = "duka";
            boolean fromMeta = false;
            List<Map<String, Object>> rowSeries = List.of();
            if (account != null && template.getMetaTemplateId() != null
                    && !template.getMetaTemplateId().isBlank()) {
                Map<String, Object> analytics = graphService.templateAnalytics(
                        account, template.getMetaTemplateId(), start.toEpochSecond(), end.toEpochSecond());
                // An analytics map carrying an error key falls through to the local totals.
                if (analytics.get("error") == null) {
                    // Daily points give both the series and the totals; the
                    // flat metric sums are the fallback when there are none.
                    List<Map<String, Object>> series = dailyPoints(analytics);
                    if (!series.isEmpty()) {
                        for (Map<String, Object> point : series) {
                            // The casts rely on collectDaily storing these values as Integer
                            // through number() and clickCount().
                            sent += (int) point.get("sent");
                            delivered += (int) point.get("delivered");
                            read += (int) point.get("read");
                            clicks += (int) point.get("clicks");
                        }
                        rowSeries = series;
                    } else {
                        // The flat sums read the whole payload; clicks come from the clicked
                        // branches, which sumMetric skips.
                        sent = sumMetric(analytics, "sent");
                        delivered = sumMetric(analytics, "delivered");
                        read = sumMetric(analytics, "read");
                        clicks = sumClicked(analytics);
                    }
                    fromMeta = true;
                    source = "meta";
                }
            }
            // Also taken when the template has no Meta id or no account was found.
            if (!fromMeta) {
                // Without Meta analytics, totals come from the local runs of
                // campaigns using this template.
                List<Map<String, Object>> series = localTemplateSeries(
                        structureId, template.getId(), start, end);
                rowSeries = series;
                for (Map<String, Object> point : series) {
                    sent += (int) point.get("sent");
                    delivered += (int) point.get("delivered");
                    read += (int) point.get("read");
                    clicks += (int) point.get("clicks");
                    // Only local runs count failures; rows built from Meta analytics report failed
                    // as 0.
                    failed += (int) point.get("failed");
                }
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", template.getId());
            row.put("name", template.getName());
            row.put("language", template.getLanguage());
            row.put("bodyPreview", template.getBodyPreview());
            row.put("sent", sent);
            row.put("delivered", delivered);
            row.put("read", read);
            row.put("clicks", clicks);
            row.put("failed", failed);
            row.put("source", source);
            // Unlike the dashboard, this delivery rate is relative to sent messages.
            row.put("deliveryRate", rate(delivered, sent));
            // Read and click rates use delivered as the denominator, or sent when nothing was
            // delivered; example read 4, delivered 0, sent 10 gives 40.0.
            row.put("readRate", rate(read, delivered > 0 ? delivered : sent));
            row.put("clickRate", rate(clicks, delivered > 0 ? delivered : sent));
            // The daily series comes with the totals.
            row.put("points", rowSeries);
            out.add(row);
        }
        return out;
    }

    /**
     * Daily totals of the runs, scheduled within the period, of campaigns
     * using the template.
     */
    private List<Map<String, Object>> localTemplateSeries(
            String structureId, String templateId, OffsetDateTime from, OffsetDateTime to) {
        // The TreeMap keeps days in ascending order, so the series comes out sorted by day.
        NavigableMap<LocalDate, int[]> buckets = new TreeMap<>();
        for (CrmCampaign campaign : campaignRepository
                .findByStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(structureId)) {
            // The comparison is against the campaign's local template id, the same id the template
            // rows carry.
            if (templateId == null || !templateId.equals(campaign.getMetaTemplateId())) continue;
            for (CrmCampaignRun run
                    : runRepository.findByCampaignIdOrderByScheduledForDesc(campaign.getId())) {
                // Same inclusive period filter as the dashboard; runs without a scheduled time are
                // skipped.
                if (run.getScheduledFor() == null
                        || (from != null && run.getScheduledFor().isBefore(from))
                        || (to != null && run.getScheduledFor().isAfter(to))) continue;
                int[] bucket = buckets.computeIfAbsent(
                        run.getScheduledFor().toLocalDate(), day -> new int[5]);
                // Bucket layout: sent, delivered, read, clicks, failed, matching the point keys
                // below.
                bucket[0] += run.getSent();
                bucket[1] += run.getDelivered();
                bucket[2] += run.getReadCount();
                bucket[3] += run.getClicks();
                bucket[4] += run.getFailed();
            }
        }
        List<Map<String, Object>> series = new ArrayList<>();
        for (var entry : buckets.entrySet()) {
            int[] values = entry.getValue();
            Map<String, Object> point = new LinkedHashMap<>();
            // LocalDate.toString gives the ISO day text.
            point.put("day", entry.getKey().toString());
            point.put("sent", values[0]);
            point.put("delivered", values[1]);
            point.put("read", values[2]);
            point.put("clicks", values[3]);
            point.put("failed", values[4]);
            series.add(point);
        }
        return series;
    }

    /** Walks the analytics payload into `sent`/`delivered`/`read` points sorted by start. */
    private static List<Map<String, Object>> dailyPoints(Object node) {
        List<Map<String, Object>> points = new ArrayList<>();
        collectDaily(node, points);
        // Points without a numeric start get 0 and sort first.
        points.sort((a, b) -> Long.compare(epoch(a.get("start")), epoch(b.get("start"))));
        return points;
    }

    private static void collectDaily(Object node, List<Map<String, Object>> points) {
        if (node instanceof Map<?, ?> map) {
            // A map with a numeric sent or delivered value is taken as one point, and its children
            // are not searched further.
            if (map.get("sent") instanceof Number || map.get("delivered") instanceof Number) {
                Map<String, Object> point = new LinkedHashMap<>();
                point.put("start", epoch(map.get("start")));
                point.put("sent", number(map.get("sent")));
                point.put("delivered", number(map.get("delivered")));
                point.put("read", number(map.get("read")));
                // Clicks come from the point's clicked value, whatever its shape.
                point.put("clicks", clickCount(map.get("clicked")));
                // Meta points carry no failure count, so failed is 0 for each.
                point.put("failed", 0);
                points.add(point);
                return;
            }
            // Other maps and lists are searched recursively for points at any depth.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Entries under `clicked` are buttons, not daily points.
                if ("clicked".equals(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT))) continue;
                collectDaily(entry.getValue(), points);
            }
        } else if (node instanceof List<?> list) {
            for (Object item : list) collectDaily(item, points);
        }
    }

    private static int number(Object value) {
        // Non-numeric and null values count as 0.
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static long epoch(Object value) {
        // Non-numeric and null values count as 0.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    private static int sumMetric(Object node, String key) {
        int total = 0;
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are lowercased before the compare, so the key argument must be given in
                // lowercase.
                String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                Object value = entry.getValue();
                if (name.equals(key) && value instanceof Number number) {
                    total += number.intValue();
                    // A matching numeric entry is added and not searched further.
                    continue;
                }
                // Button figures under `clicked` are not summed here.
                if ("clicked".equals(name)) continue;
                // Any other value is searched recursively, whatever its depth.
                total += sumMetric(value, key);
            }
        } else if (node instanceof List<?> list) {
            for (Object item : list) total += sumMetric(item, key);
        }
        return total;
    }

    private static int sumClicked(Object node) {
        int total = 0;
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                Object value = entry.getValue();
                // Every clicked value at any depth is counted through clickCount and not searched
                // further by this method.
                if ("clicked".equals(name)) { total += clickCount(value); continue; }
                total += sumClicked(value);
            }
        } else if (node instanceof List<?> list) {
            for (Object item : list) total += sumClicked(item);
        }
        return total;
    }

    /** `clicked` may be a number, a map (with a {@code count}) or a list. */
    private static int clickCount(Object node) {
        // A plain number is the count itself.
        if (node instanceof Number number) return number.intValue();
        int total = 0;
        if (node instanceof Map<?, ?> map) {
            // The map's own `count` is added, then its nested maps and lists.
            Object count = map.get("count");
            // Example: a map with count 3 and a buttons list holding one map with count 2 gives 3
            // plus 2, that is 5.
            if (count instanceof Number n) { total += n.intValue(); }
            for (Object value : map.values())
                if (value instanceof Map || value instanceof List) total += clickCount(value);
        } else if (node instanceof List<?> list) {
            // A list sums the counts of its items.
            for (Object item : list) total += clickCount(item);
        }
        return total;
    }

    /**
     * Meta analytics of a template, covering all its sends rather than a
     * single campaign.
     */
    public Map<String, Object> metaTemplateAnalytics(String structureId, String metaTemplateLocalId,
            long start, long end) {
        // Scoped to the structure; the deletion and approval status of the template are not
        // checked here.
        CrmWhatsAppMetaTemplate template = metaTemplateRepository.findById(metaTemplateLocalId)
                .filter(t -> structureId.equals(t.getStructureId()))
                .orElseThrow(() -> new EntityNotFoundException("Modèle introuvable."));
        // Unlike templateStats, a structure without an enabled account gets the service's
        // exception rather than a local fallback.
        StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
        Map<String, Object> analytics = graphService.templateAnalytics(
                account, template.getMetaTemplateId(), start, end);
        // Copied into a new map so the extra keys do not change the map the Graph service
        // returned.
        Map<String, Object> out = new LinkedHashMap<>(analytics);
        out.put("scope", "template");
        out.put("templateName", template.getName());
        out.put("note", "Chiffres Meta du modèle, tous envois confondus, pas d'une seule campagne.");
        return out;
    }

    /** Statuses from which a campaign can be claimed: draft, rejected or queued. */
    private static boolean canClaim(String status) {
        // QUEUED is claimable too, so queue and markQueued lead into accept.
        return "DRAFT".equals(status) || "REJECTED".equals(status) || "QUEUED".equals(status);
    }

    /** Statuses in which a campaign is not accepted or running and can be edited. */
    private static boolean canRevise(String status) {
        // PAUSED and CANCELLED are revisable, and update moves them back to DRAFT.
        return "DRAFT".equals(status) || "REJECTED".equals(status) || "FAILED".equals(status)
                || "PARTIAL".equals(status) || "PAUSED".equals(status) || "CANCELLED".equals(status);
    }

    private Map<String, Object> jsonObject(String json) {
        // Missing JSON or a missing mapper gives an empty map, never null.
        if (json == null || json.isBlank() || objectMapper == null) return new LinkedHashMap<>();
        try {
            Object value = objectMapper.readValue(json, Object.class);
            if (value instanceof Map<?, ?> map) {
                Map<String, Object> out = new LinkedHashMap<>();
                // Entries with null keys are dropped and the other keys are turned into strings.
                map.forEach((k, v) -> { if (k != null) out.put(k.toString(), v); });
                return out;
            }
        } catch (Exception ignored) {}
        return new LinkedHashMap<>();
    }

    private List<Object> jsonArray(String json) {
        if (json == null || json.isBlank() || objectMapper == null) return List.of();
        try {
            Object value = objectMapper.readValue(json, Object.class);
            // The parsed list is copied; anything else, including unreadable JSON, gives an empty
            // list.
            if (value instanceof List<?> list) return new ArrayList<>(list);
        } catch (Exception ignored) {}
        return List.of();
    }

    /**
     * A queued campaign waits while its segment is missing or deleted.
     */
    private boolean waitingForSegment(CrmCampaign campaign) {
        // Only QUEUED campaigns wait; for a draft or rejected one, a missing segment fails in
        // segmentOf and rejects it.
        if (!"QUEUED".equals(campaign.getStatus())) return false;
        // A campaign without a segment id does not wait.
        if (campaign.getSegmentId() == null || campaign.getSegmentId().isBlank()) return false;
        return segmentRepository.findByIdAndStructureIdAndDeleteAtIsNull(
                campaign.getSegmentId(), campaign.getStructureId()).isEmpty();
    }

    /** Loads the active campaign of the structure with a row lock. */
    private CrmCampaign lock(String structureId, String id) {
        // Both ids are required before the repository is called.
        if (structureId == null || structureId.isBlank() || id == null || id.isBlank()) {
            throw new IllegalArgumentException("structureId et id requis.");
        }
        // lockActive is the lookup behind every status change; a missing, foreign or deleted
        // campaign is reported as not found.
        return campaignRepository.lockActive(id, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Campagne introuvable."));
    }

    private CrmCampaign require(String structureId, String id) {
        // Same preconditions as lock(), but the read takes no row lock.
        if (structureId == null || structureId.isBlank() || id == null || id.isBlank()) {
            throw new IllegalArgumentException("structureId et id requis.");
        }
        return campaignRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Campagne introuvable."));
    }

    private static String required(Map<String, Object> body, String key) {
        // Reads through str(), so whitespace-only text and the literal "null" also count as
        // missing.
        String value = str(body.get(key));
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(key + " requis.");
        }
        return value;
    }

    private static String str(Object value) {
        if (value == null) return null;
        String text = value.toString().trim();
        // The literal text "null" counts as missing, as sent by clients that serialize null to a
        // string.
        return text.isEmpty() || "null".equals(text) ? null : text;
    }

    private static OffsetDateTime parseTime(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Blank text clears the value; text without an offset throws from OffsetDateTime.parse.
        return OffsetDateTime.parse(raw);
    }

    private static ZoneId zone(String id) {
        try {
            // A null or blank id defaults to Africa/Douala.
            return ZoneId.of(id == null || id.isBlank() ? "Africa/Douala" : id);
        } catch (Exception e) {
            // An unknown or malformed zone id falls back to the same default instead of failing.
            return ZoneId.of("Africa/Douala");
        }
    }

    private static String iso(OffsetDateTime value) {
        // Null timestamps stay null in the views.
        return value == null ? null : value.format(ISO);
    }

    /**
     * Run rollups of one campaign, summed over its aggregate rows by status.
     */
    private static final class RunTotals {
        /**
         * Number of runs of the campaign, all statuses.
         */
        int runCount;
        int accepted;
        int delivered;
        int read;
        int failed;
        int clicks;
        /**
         * Counters of runs by status: PENDING, FAILED, and COMPLETED or PARTIAL as done.
         */
        int pendingRuns;
        int failedRuns;
        int doneRuns;
    }

    static double rate(int part, int whole) {
        // A zero or negative denominator gives 0.0 instead of dividing.
        if (whole <= 0) return 0.0;
        // Percentage rounded to one decimal: rate(1, 3) gives round(333.33) = 333, then 33.3.
        return Math.round((part * 1000.0) / whole) / 10.0;
    }
}
