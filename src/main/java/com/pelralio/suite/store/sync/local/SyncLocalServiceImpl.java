/*
 * Runs one synchronisation of a structure's local data with the central server. It collects rows
 * flagged local_change and pushes them in pages of 100, then pulls central changes page by page
 * from the last stored version and applies them. sync drives the whole run, guarded by an atomic
 * flag so only one run proceeds at a time, and reports each phase as a percentage through the
 * progress service. A 413 reply makes a push batch split in halves down to single items, whose
 * large base64 image fields are nulled or which are recorded as local issues and skipped. A
 * separate method merges the structure's initial data with the central copy.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppSseHub;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Synchronisation locale <-> API distante :
 * 1. Pousser les changements locaux vers le distant.
 * 2. Récupérer les changements depuis le central.
 *
 * On appelle UNIQUEMENT l'API de synchronisation sur le serveur central :
 * - POST {@value PUSH_PATH} : envoi des changements locaux.
 * - POST {@value PULL_PATH} : récupération des changements depuis le central.
 */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class SyncLocalServiceImpl implements SyncLocalService {

    /** Endpoint de merge des données d'abonnement. */
    private static final String MERGE_INITIAL_DATAS_PATH = "/api/abonnement/merge/all";
    /** Endpoints de synchronisation sur le central (push et pull). */
    private static final String PUSH_PATH = "/api/sync/manual/push";
    // PAGE_SIZE serves three roles: the push batch size, the pull limit sent to the central, and
    // the end-of-pull test (a page shorter than 100 ends the loop).
    private static final String PULL_PATH = "/api/sync/manual/pull";
    private static final int PAGE_SIZE = 100;
    /** Nombre max de pages par tour de pull (évite boucle infinie si central mal paginé). */
    private static final int PULL_MAX_PAGES = 5000;
    /** Taille max en caractères pour un champ image/base64 avant neutralisation auto. */
    private static final int BASE64_FIELD_MAX_LENGTH = 350_000;

    // Every call to the central server goes through this proxy, and its isEnabled result gates
    // both sync and the initial-data merge.
    private final RemoteApiProxyService remoteApiProxyService;
    private final SyncMetadataLocalService syncMetadataLocalService;
    private final SyncOrderProvider syncOrderProvider;
    private final LocalChangesCollector localChangesCollector;
    private final PullApplier pullApplier;
    private final SyncManualConflictService conflictService;
    // Built in the constructor with default settings, so its callbacks join an existing
    // transaction or start one. markAllLocalChangeTrue derives a REQUIRES_NEW template from the
    // same manager.
    private final TransactionTemplate transactionTemplate;
    private final SyncProgressService syncProgressService;
    private final CompletedInitialDatasService completedInitialDatasService;
    private final AbonnementService abonnementService;
    private final StructureService structureService;
    private final CrmWhatsAppSseHub crmWhatsAppSseHub;

    // Used only for native SQL: clearing local_change after a push, and setting it to true on
    // every flagged table before a reset run.
    @PersistenceContext
    private EntityManager entityManager;

    /** Lock anti-concurrence : un seul run de sync à la fois. */
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);

    /** Plages de progression (en %) des phases push et pull. */
    private static final int PUSH_PROGRESS_START = 3;
    // Push progress spans 3 to 35 percent, with 35 reached only after the last push page. The
    // value 38 is published between the two phases.
    private static final int PUSH_PROGRESS_END = 35;
    // Pull progress starts here and adds up to 60 points spread over the estimated page count,
    // capped at 99 so that 100 only comes from the final done or error event.
    private static final int PULL_PROGRESS_START = 40;

    public SyncLocalServiceImpl(RemoteApiProxyService remoteApiProxyService,
                                SyncMetadataLocalService syncMetadataLocalService,
                                SyncOrderProvider syncOrderProvider,
                                LocalChangesCollector localChangesCollector,
                                PullApplier pullApplier,
                                SyncManualConflictService conflictService,
                                PlatformTransactionManager transactionManager,
                                CompletedInitialDatasService completedInitialDatasService,
                                AbonnementService abonnementService,
                                StructureService structureService,
                                SyncProgressService syncProgressService,
                                CrmWhatsAppSseHub crmWhatsAppSseHub) {
        this.remoteApiProxyService = remoteApiProxyService;
        this.syncMetadataLocalService = syncMetadataLocalService;
        this.syncOrderProvider = syncOrderProvider;
        this.localChangesCollector = localChangesCollector;
        this.pullApplier = pullApplier;
        this.conflictService = conflictService;
        // The template is created here from the injected manager rather than injected itself, so
        // the constructor takes a PlatformTransactionManager.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.syncProgressService = syncProgressService;
        this.completedInitialDatasService = completedInitialDatasService;
        this.abonnementService = abonnementService;
        this.structureService = structureService;
        this.crmWhatsAppSseHub = crmWhatsAppSseHub;
    }

    // Orchestrates start, optional reset, collect, push, pull and watermark update. Each failure
    // path publishes an error progress event at 100 and returns success=false with whatever counts
    // were reached.
    @Override
    public SyncLocalResult sync(UUID structureId, boolean resetBefore) {
        log.info("Lancement de la Synchronisation structure id ->: {}", structureId);
        // This check comes before the lock is taken, so a disabled proxy returns immediately and
        // never touches syncInProgress.
        if (!remoteApiProxyService.isEnabled()) {
            return new SyncLocalResult(0, 0, 0, 0L, false, "API distante non configurée (remote.api.base-url)");
        }
        // Évite les lancements multiples simultanés
        if (!syncInProgress.compareAndSet(false, true)) {
            // A second caller gets an unsuccessful result with zero counts instead of waiting for
            // the running sync.
            log.debug("Synchronisation déjà en cours, demande ignorée");
            return new SyncLocalResult(0, 0, 0, 0L, false, "Synchronisation déjà en cours");
        }
        // Every return below sits inside this try, so the finally block releases the lock on
        // success, on early return and on exception.
        try {
            // --- Synchro phase "start" ---
            syncProgressService.publish(structureId,
                new SyncProgress(true, true, 0, "start", false, ""));

            // On récupère/crée le deviceId local pour identifier cette instance à partir de structureId
            UUID deviceId = syncMetadataLocalService.getOrCreateDeviceId(structureId);

            // Ordre des tables
            List<String> syncOrder = syncOrderProvider.getSyncOrder();
            // An empty table order counts as success: the front end gets a done event at 100 and
            // no push or pull is attempted.
            if (syncOrder.isEmpty()) {
                log.warn("Aucune table dans l'ordre de sync");
                // Pas de tables -> on considère que la phase start est terminée coté front
                syncProgressService.publish(structureId,
                    new SyncProgress(false, false, 100, "done", false, ""));
                return new SyncLocalResult(0, 0, 0, 0L, true, null);
            }

            // Mode total/replacement : reset watermark local et réactive les changements locaux avant upload.
            if (resetBefore) {
                // The watermark is reset before lastPulled is read below, so a reset run pulls
                // from the reset version. Every local_change flag is then set so the whole local
                // dataset is pushed again.
                syncMetadataLocalService.resetLastPulledVersion(structureId);
                markAllLocalChangeTrue(structureId);
            }

            // Phase de collecte des changements locaux (avant push)
            syncProgressService.publish(structureId,
                new SyncProgress(true, true, 2, "collect-local", false, ""));

            // Version de départ du pull, lue avant le push
            long lastPulled = syncMetadataLocalService.getLastPulledVersion(deviceId, structureId);
            // lastPulled is read before the push, so the pull covers changes since the previous
            // run's watermark, not a value changed by this push.
            PhasePush push = runPush(deviceId, structureId, syncOrder);
            // On a push error the pull is skipped entirely, and the watermark stays unchanged for
            // the next run.
            if (push.errorMessage() != null) {
                String err = "error: " + push.errorMessage();
                syncProgressService.publish(structureId,
                    new SyncProgress(false, false, 100, "error", true, err));
                return new SyncLocalResult(push.applied(), push.conflicts(), 0, 0L, false, push.errorMessage());
            }

            // Phase pull (récupération changements central)
            syncProgressService.publish(structureId,
                new SyncProgress(true, false, 38, "after-push", false, ""));
            // The pull uses the same device id and table order as the push.
            PhasePull pull = runPull(deviceId, structureId, syncOrder, lastPulled);
            if (pull.errorMessage() != null) {
                String err = "error: " + pull.errorMessage();
                syncProgressService.publish(structureId,
                    new SyncProgress(false, false, 100, "error", true, err));
                // The push counts are kept in the error result, because rows from accepted push
                // pages were already cleared locally.
                return new SyncLocalResult(push.applied(), push.conflicts(), pull.applied(), pull.latestVersion(), false, pull.errorMessage());
            }

            // Mettre à jour last_pulled_version avec la dernière version reçue
            syncMetadataLocalService.updateLastPulledVersion(deviceId, structureId, pull.latestVersion());

            // Log de synchro en cours
            if (push.applied() > 0 || push.conflicts() > 0 || pull.applied() > 0) {
                log.info("Sync: {} poussés ({} conflits), {} récupérés, v{}", push.applied(), push.conflicts(),
                        pull.applied(), pull.latestVersion());
            }
            // One SSE "sync" event per run, with a null payload, whenever any pulled page
            // contained a CRM WhatsApp or campaign table.
            if (pull.whatsAppTouched()) {
                crmWhatsAppSseHub.publish(structureId.toString(), "sync", null);
            }

            // --- Fin de synchro ---
            syncProgressService.publish(structureId,
                new SyncProgress(false, false, 100, "done", false, ""));

            return new SyncLocalResult(push.applied(), push.conflicts(), pull.applied(), pull.latestVersion(), true, null);
        } catch (Exception e) {
            // Exceptions include IllegalStateException thrown from the recursive 413 handling.
            // This path reports zero counts even if some pages were already pushed.
            log.error("Erreur sync locale", e);
            String errorMsg = "error: " + e.getMessage();
            syncProgressService.publish(structureId,
                new SyncProgress(false, false, 100, "error", true, errorMsg));
            return new SyncLocalResult(0, 0, 0, 0L, false, e.getMessage());
        } finally {
            // Released last, after all progress events have been published.
            syncInProgress.set(false);
        }
    }

    // Pushes every collected local change in pages of PAGE_SIZE and sums the applied and conflict
    // counts from the central replies. It stops at the first page refused with a status other than
    // 2xx or 413 and returns that error.
    public PhasePush runPush(UUID deviceId, UUID structureId, List<String> syncOrder) {
        List<SyncPushRequest.ChangeItem> localChanges = localChangesCollector.collectLocalChanges(structureId, syncOrder);
        log.debug("runPush: {} changements à pousser", localChanges.size());
        int applied = 0, conflicts = 0, skipped = 0;
        // With nothing to push, no request is sent and no push progress is published.
        if (localChanges.isEmpty()) {
            return new PhasePush(0, 0, null);
        }
        // --- Calcul du nombre de pages nécessaires pour le push (pagination) ---
        int totalPushPages = (localChanges.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // Worked example: 250 changes give totalPushPages = (250 + 99) / 100 = 3, with offsets 0,
        // 100 and 200. The last page holds 50 items.
        for (int offset = 0; offset < localChanges.size(); offset += PAGE_SIZE) {
            int currentPage = offset / PAGE_SIZE;
            // subList is a view on localChanges, which stays unmodified during the loop.
            List<SyncPushRequest.ChangeItem> pageItems = localChanges.subList(offset, Math.min(offset + PAGE_SIZE, localChanges.size()));

            log.trace("runPush: page {}/{}", currentPage + 1, totalPushPages);
            SyncPushRequest req = new SyncPushRequest();
            req.setDeviceId(deviceId);
            req.setStructureId(structureId);
            req.setSyncOrder(syncOrder);
            req.setChanges(pageItems);

            // A 2xx reply counts as success only if its body is a SyncPushResponse. Any other body
            // falls through to the error branch.
            ResponseEntity<?> resp = remoteApiProxyService.forwardPostForSync(PUSH_PATH, req, SyncPushResponse.class);
            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() instanceof SyncPushResponse pr) {
                applied += pr.getAppliedCount();
                conflicts += pr.getConflictCount();
                // A failure while storing conflicts is only logged, so the page's local_change
                // flags are still cleared below.
                try {
                    conflictService.saveConflicts(structureId, deviceId, pr.getConflicts());
                } catch (Exception e) {
                    log.warn("Enregistrement des conflits de sync échoué: {}", e.getMessage());
                }
                // Réinitialiser le flag local_change sur les lignes envoyées avec succès
                List<SyncPushRequest.ChangeItem> toClear = List.copyOf(pageItems);
                // Each accepted page is cleared in its own transaction right away, so pages
                // already accepted stay cleared even if a later page fails.
                transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(toClear));
                // Avancement push sur la plage 3-35 pour la barre de progression
                int pushProgress = PUSH_PROGRESS_START + (PUSH_PROGRESS_END - PUSH_PROGRESS_START) * (currentPage + 1) / totalPushPages;
                // Progress for 3 pages: page 1 gives 3 + 32*1/3 = 13, page 2 gives 3 + 64/3 = 24,
                // page 3 gives 3 + 96/3 = 35 (integer division).
                String pushMsg = "push " + (currentPage + 1) + "/" + totalPushPages;
                syncProgressService.publish(structureId,
                    new SyncProgress(true, true, pushProgress, pushMsg, false, pushMsg));
            } else if (resp.getStatusCode() == HttpStatus.PAYLOAD_TOO_LARGE) {
                // A 413 page is re-sent in halves, and the counts from every sub-batch, including
                // skipped oversized items, are added to the totals.
                PushBatchResult oversizedResult = splitOversizedBatch(deviceId, structureId, syncOrder, pageItems);
                applied += oversizedResult.applied();
                conflicts += oversizedResult.conflicts();
                skipped += oversizedResult.skipped();
                // Avancement push sur la plage 3-35 pour la barre de progression
                int pushProgress = PUSH_PROGRESS_START + (PUSH_PROGRESS_END - PUSH_PROGRESS_START) * (currentPage + 1) / totalPushPages;
                String pushMsg = "push " + (currentPage + 1) + "/" + totalPushPages;
                syncProgressService.publish(structureId,
                    new SyncProgress(true, true, pushProgress, pushMsg, false, pushMsg));
            } else {
                // Returning here leaves later pages unsent, and their local_change flags stay true
                // for the next run.
                String err = "Push échoué: " + resp.getStatusCode() + " - " + resp.getBody();
                log.warn("{}", err);
                return new PhasePush(applied, conflicts, err);
            }
        }
        // skipped only counts items dropped in pushSingleOversizedItem. Each of those is also
        // counted once in conflicts.
        if (skipped > 0) {
            log.warn("runPush: {} ligne(s) ignorée(s) car payload image/base64 trop volumineux", skipped);
        }
        return new PhasePush(applied, conflicts, null);
    }

    /**
     * Gère une réponse 413 en découpant récursivement le lot jusqu'à l'item unitaire.
     * Comme ça on ne bloque pas un gros batch entier quand un seul item dépasse la limite.
     * Au niveau unitaire, on neutralise les champs images/base64 volumineux côté PC local.
     */
    private PushBatchResult pushWithPayloadTooLargeHandling(UUID deviceId, UUID structureId, List<String> syncOrder,
                                                            List<SyncPushRequest.ChangeItem> items) {
        // Empty halves cannot arise from splitOversizedBatch on lists of two or more items, but
        // this guard returns zero counts for them anyway.
        if (items == null || items.isEmpty()) {
            return new PushBatchResult(0, 0, 0);
        }
        SyncPushRequest req = new SyncPushRequest();
        req.setDeviceId(deviceId);
        req.setStructureId(structureId);
        req.setSyncOrder(syncOrder);
        req.setChanges(items);
        ResponseEntity<?> resp = remoteApiProxyService.forwardPostForSync(PUSH_PATH, req, SyncPushResponse.class);
        // On success this sub-batch is handled like a normal page: conflicts are stored, flags
        // cleared, and counts returned with zero skipped.
        if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() instanceof SyncPushResponse pr) {
            try {
                conflictService.saveConflicts(structureId, deviceId, pr.getConflicts());
            } catch (Exception e) {
                log.warn("Enregistrement des conflits de sync échoué: {}", e.getMessage());
            }
            // The copy freezes the item list handed to the transactional callback.
            List<SyncPushRequest.ChangeItem> toClear = List.copyOf(items);
            transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(toClear));
            return new PushBatchResult(pr.getAppliedCount(), pr.getConflictCount(), 0);
        }
        // Any status other than 2xx or 413 throws. The exception propagates up through
        // splitOversizedBatch and runPush to the catch in sync.
        if (resp.getStatusCode() != HttpStatus.PAYLOAD_TOO_LARGE) {
            throw new IllegalStateException("Push échoué: " + resp.getStatusCode() + " - " + resp.getBody());
        }
        // A 413 here recurses: the batch is halved again until it succeeds or reaches a single
        // item.
        return splitOversizedBatch(deviceId, structureId, syncOrder, items);
    }

    /** Pushes a batch refused with 413 again in two halves, or as a single oversized item. */
    private PushBatchResult splitOversizedBatch(UUID deviceId, UUID structureId, List<String> syncOrder,
                                                List<SyncPushRequest.ChangeItem> items) {
        // The base case: a single item has nothing left to split, so only field neutralisation or
        // skipping remains.
        if (items.size() == 1) {
            return pushSingleOversizedItem(deviceId, structureId, syncOrder, items.get(0));
        }

        // Halving repeats until single items remain. For example, 5 items split into 2 and 3, then
        // into 1+1 and 1+2. Each part is sent as a batch; only single items still refused with 413
        // go to pushSingleOversizedItem.
        int mid = items.size() / 2;
        // On répartit le lot en deux moitiés.
        PushBatchResult left = pushWithPayloadTooLargeHandling(deviceId, structureId, syncOrder, new ArrayList<>(items.subList(0, mid)));
        // The right half is sent only after the left half finishes. A non-413 failure on the left
        // throws before the right half is sent.
        PushBatchResult right = pushWithPayloadTooLargeHandling(deviceId, structureId, syncOrder, new ArrayList<>(items.subList(mid, items.size())));
        return new PushBatchResult(
            left.applied() + right.applied(),
            left.conflicts() + right.conflicts(),
            left.skipped() + right.skipped()
        );
    }

    // Last resort for one item still refused with 413. It retries once with large image fields
    // nulled; otherwise it records a local issue, clears the flag and reports the item as one
    // conflict and one skip.
    private PushBatchResult pushSingleOversizedItem(UUID deviceId, UUID structureId, List<String> syncOrder,
                                                    SyncPushRequest.ChangeItem originalItem) {
        // 1) Tentative de contournement automatique: vider les champs image trop volumineux.
        SyncPushRequest.ChangeItem sanitizedItem = sanitizeLargeBase64Fields(originalItem);
        // sanitizeLargeBase64Fields returns the same instance when nothing was nulled, so
        // reference inequality means at least one field was removed.
        boolean sanitized = sanitizedItem != originalItem;
        if (sanitized) {
            SyncPushRequest req = new SyncPushRequest();
            req.setDeviceId(deviceId);
            req.setStructureId(structureId);
            req.setSyncOrder(syncOrder);
            req.setChanges(List.of(sanitizedItem));

            // Only one retry is made. Any non-success reply, including another 413, falls through
            // to the skip path without throwing.
            ResponseEntity<?> retryResp = remoteApiProxyService.forwardPostForSync(PUSH_PATH, req, SyncPushResponse.class);
            if (retryResp.getStatusCode().is2xxSuccessful() && retryResp.getBody() instanceof SyncPushResponse pr) {
                try {
                    conflictService.saveConflicts(structureId, deviceId, pr.getConflicts());
                } catch (Exception e) {
                    log.warn("Enregistrement des conflits de sync échoué: {}", e.getMessage());
                }
                // The flag is cleared on the original item's table and id. The local row keeps its
                // image while the central copy receives null for that field.
                transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(List.of(originalItem)));
                log.warn("Item poussé après neutralisation des champs image/base64 trop volumineux: {}#{}", originalItem.getTableName(), originalItem.getId());
                return new PushBatchResult(pr.getAppliedCount(), pr.getConflictCount(), 0);
            }
        }

        // 2) Sinon: on ignore l'item et on continue le sync pour éviter de bloquer tout le flux.
        String tableName = originalItem.getTableName() != null ? originalItem.getTableName() : "unknown_table";
        String rowId = originalItem.getId() != null ? originalItem.getId() : "unknown_id";
        String errorCode = "PAYLOAD_TOO_LARGE_BASE64";
        String errorMessage = sanitized
            ? "Payload trop volumineux (413) même après neutralisation de champs base64"
            : "Payload trop volumineux (413), aucun champ base64 image identifiable à neutraliser";

        // This is not wrapped in a try, so a failure here propagates like a push error.
        conflictService.saveLocalIssue(structureId, deviceId, tableName, rowId, errorCode, errorMessage);
        // The flag is cleared even though the row was not sent, so later runs will not retry it
        // unless the row is flagged again.
        transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(List.of(originalItem)));
        log.warn("Item ignoré pour éviter blocage de sync ({}#{}): {}", tableName, rowId, errorMessage);
        // Returns one conflict and one skip, so the dropped item also shows in the conflict total.
        return new PushBatchResult(0, 1, 1);
    }

    // Returns a new ChangeItem whose oversized image-like base64 string fields are set to null, or
    // the same source instance if no field qualifies. Null or empty row data is returned
    // untouched.
    private SyncPushRequest.ChangeItem sanitizeLargeBase64Fields(SyncPushRequest.ChangeItem source) {
        if (source == null || source.getRowData() == null || source.getRowData().isEmpty()) {
            return source;
        }

        // Changes go into a copy, so the source's row data map is not modified.
        Map<String, Object> sanitizedRowData = new HashMap<>(source.getRowData());
        boolean changed = false;
        // Iteration runs over the source map, so replacing values in the copy does not disturb the
        // loop.
        for (Map.Entry<String, Object> entry : source.getRowData().entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String str)) {
                continue;
            }
            // All three tests must pass. For example, key "logo" with 400,000 base64 characters is
            // nulled, while the same text under key "description", or a 300,000-character logo, is
            // kept.
            if (!looksLikeImageField(entry.getKey()) || !looksLikeBase64Content(str) || str.length() <= BASE64_FIELD_MAX_LENGTH) {
                continue;
            }
            // The key is kept with a null value rather than removed.
            sanitizedRowData.put(entry.getKey(), null);
            changed = true;
        }

        if (!changed) {
            return source;
        }

        // The new item keeps the table name, id and update timestamp of the source.
        return new SyncPushRequest.ChangeItem(source.getTableName(), source.getId(), sanitizedRowData, source.getUpdateAt());
    }

    private boolean looksLikeImageField(String key) {
        if (key == null) {
            return false;
        }
        // Case-insensitive substring test. A key such as "companyLogoUrl" matches through "logo".
        String k = key.toLowerCase();
        return k.contains("image") || k.contains("photo") || k.contains("logo") || k.contains("avatar") || k.contains("signature") || k.contains("base64");
    }

    // Accepts either a data URI for an image, or text made only of base64 alphabet characters and
    // line breaks after trimming outer whitespace.
    private boolean looksLikeBase64Content(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String trimmed = value.trim();
        // A raw string containing a space or a hyphen fails the regex, unless it starts with the
        // data:image/ prefix.
        return trimmed.startsWith("data:image/") || trimmed.matches("^[A-Za-z0-9+/=\\r\\n]+$");
    }

    /**
     * Remet local_change à true sur toutes les tables qui portent cette colonne (hors tables sync_*) :
     * uniquement pour la structure donnée quand la table a une colonne structure_id, sinon pour toutes les lignes.
     */
    public void markAllLocalChangeTrue(UUID structureId) {
        // The table lists are read in one transaction, and each UPDATE runs in its own new
        // transaction. A failed UPDATE on one table is logged and the loop moves on to the next table.
        TransactionTemplate perTable = new TransactionTemplate(transactionTemplate.getTransactionManager());
        // REQUIRES_NEW gives each table UPDATE its own transaction, so a failed update on one
        // table leaves the updates on other tables in place.
        perTable.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        // Tables come from information_schema for the public schema, limited to those with a
        // local_change column and excluding names matched by the pattern sync_%.
        transactionTemplate.executeWithoutResult(status -> {
            // 1) Tables qui ont à la fois local_change et structure_id : mise à true uniquement pour la structure
            List<String> tablesWithStructure = entityManager.createNativeQuery(
                """
                SELECT DISTINCT c.table_name
                FROM information_schema.columns c
                WHERE c.table_schema = 'public'
                  AND c.column_name = 'local_change'
                  AND c.table_name NOT LIKE 'sync_%'
                  AND EXISTS (
                    SELECT 1 FROM information_schema.columns c2
                    WHERE c2.table_schema = 'public'
                      AND c2.table_name = c.table_name
                      AND c2.column_name = 'structure_id'
                  )
                """
            ).getResultList();
            for (String tableName : tablesWithStructure) {
                // The name is wrapped in double quotes with any embedded quote doubled, so it is
                // used as one quoted identifier in the native UPDATE.
                String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
                try {
                    // The structure id is bound as its string form against structure_id, and only
                    // that structure's rows are flagged.
                    perTable.executeWithoutResult(s -> entityManager.createNativeQuery("UPDATE " + table + " SET local_change = true WHERE structure_id = ?1")
                        .setParameter(1, structureId.toString())
                        .executeUpdate());
                } catch (Exception e) {
                    log.warn("Reset local_change=true échoué pour {} (avec structure_id): {}", tableName, e.getMessage());
                }
            }

            // 2) Tables qui ont local_change mais pas structure_id : mise à true pour toutes les lignes (table globale)
            List<String> tablesWithoutStructure = entityManager.createNativeQuery(
                """
                SELECT DISTINCT c.table_name
                FROM information_schema.columns c
                WHERE c.table_schema = 'public'
                  AND c.column_name = 'local_change'
                  AND c.table_name NOT LIKE 'sync_%'
                  AND NOT EXISTS (
                    SELECT 1 FROM information_schema.columns c2
                    WHERE c2.table_schema = 'public'
                      AND c2.table_name = c.table_name
                      AND c2.column_name = 'structure_id'
                  )
                """
            ).getResultList();
            for (String tableName : tablesWithoutStructure) {
                String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
                try {
                    // Tables without a structure_id column are flagged in full, including rows of
                    // any other structure they hold.
                    perTable.executeWithoutResult(s -> entityManager.createNativeQuery("UPDATE " + table + " SET local_change = true").executeUpdate());
                } catch (Exception e) {
                    log.warn("Reset local_change=true échoué pour {} (sans structure_id): {}", tableName, e.getMessage());
                }
            }
        });
    }

    // Requests central changes page by page from the given version, applies each page, and tracks
    // the latest version reported. It stops at a short page, at an error, or after PULL_MAX_PAGES
    // pages.
    public PhasePull runPull(UUID deviceId, UUID structureId, List<String> syncOrder, long since) {
        int applied = 0;
        // latestVersion stays equal to since if no page reports a version, so the watermark is
        // then rewritten unchanged.
        long latestVersion = since;
        boolean whatsAppTouched = false;
        // --- Barre de progression Pull : plage 40 -> 99, avec nombre de page réel déduit dynamiquement ---
        int totalPullPages = 1;
        // Reaching PULL_MAX_PAGES ends the loop without an error, and the version reached so far
        // is returned.
        for (int page = 0; page < PULL_MAX_PAGES; page++) {
            log.trace("runPull: page {}", page);
            SyncPullRequest req = new SyncPullRequest();
            // Every page sends the same since value and moves forward only by page index. The
            // updated latestVersion is never sent back.
            req.setSince(since);
            req.setDeviceId(deviceId);
            req.setStructureId(structureId.toString());
            req.setLimit(PAGE_SIZE);
            req.setPage(page);
            req.setSyncOrder(syncOrder);

            ResponseEntity<?> resp = remoteApiProxyService.forwardPostForSync(PULL_PATH, req, SyncChangesResponse.class);
            // A non-2xx status or a body of the wrong type ends the pull. Changes already applied
            // from earlier pages stay applied.
            if (!resp.getStatusCode().is2xxSuccessful() || !(resp.getBody() instanceof SyncChangesResponse body)) {
                String err = "Pull échoué: " + resp.getStatusCode() + " - " + resp.getBody();
                log.warn("{}", err);
                syncProgressService.publish(structureId,
                    new SyncProgress(false, false, 100, "error", true, "error: " + err));
                // This error event is published here, and sync publishes another one with the same
                // text when it sees errorMessage.
                return new PhasePull(applied, latestVersion, err, whatsAppTouched);
            }

            // Each page may overwrite the version, so the last non-null value wins and is passed
            // to the applier for this page.
            if (body.getLatestSuiteDataVersion() != null) {
                latestVersion = body.getLatestSuiteDataVersion();
            }

            // A null changes list is treated as an empty page, which also ends the loop below.
            List<SyncChangesResponse.ChangeItem> pageChanges = body.getChanges() != null
                ? body.getChanges()
                : Collections.emptyList();

            // Once a WhatsApp change is seen, later pages are not scanned for it.
            if (!whatsAppTouched) {
                whatsAppTouched = pageChanges.stream().anyMatch(SyncLocalServiceImpl::isWhatsAppChange);
            }

            applied += pullApplier.applyPullChanges(pageChanges, latestVersion);

            int pullSize = body.getPullSize();
            // Si le central précise le nombre total d'entités, on calcule le nombre de pages nécessaires pour la barre de progression.
            if (pullSize > 0) {
                // Example: pullSize 250 gives (250 + 99) / 100 = 3 pages. A page reporting no size
                // keeps the previous estimate, which starts at 1.
                totalPullPages = Math.max(1, (pullSize + PAGE_SIZE - 1) / PAGE_SIZE);
            }

            // Progression pour barre de progression front (page courante sur total pages)
            int pullProgress = PULL_PROGRESS_START + (60 * (page + 1)) / totalPullPages;
            // With 3 pages the values are 40 + 60/3 = 60, then 80, then 100 capped to 99. With the
            // default estimate of 1, the first page already reaches 99.
            if (pullProgress > 99) {
                pullProgress = 99; // on garde 100 réservé à la toute fin
            }
            String pullMsg = "pull " + (page + 1) + "/" + totalPullPages;
            syncProgressService.publish(structureId,
                new SyncProgress(true, false, pullProgress, pullMsg, false, pullMsg));

            // A page holding exactly 100 changes triggers one more request, which may return empty
            // and then ends the loop.
            if (pageChanges.size() < PAGE_SIZE) {
                break;
            }
        }

        return new PhasePull(applied, latestVersion, null, whatsAppTouched);
    }

    /** Changements CRM WhatsApp / campagne. */
    private static boolean isWhatsAppChange(SyncChangesResponse.ChangeItem item) {
        // Changes without a table name never count as WhatsApp changes.
        if (item == null || item.getTableName() == null) {
            return false;
        }
        // Lower-cased prefix test: "CRM_WhatsApp_Message" matches through "crm_whatsapp_", and
        // "crm_campaigns" through "crm_campaign".
        String t = item.getTableName().toLowerCase();
        return t.startsWith("crm_whatsapp_") || t.startsWith("crm_campaign");
    }

    // Sets local_change to false for each pushed row by table and id. Callers run it inside a
    // transaction template, and it flushes the persistence context once at the end.
    private void clearLocalChangeForPushed(List<SyncPushRequest.ChangeItem> items) {
        for (SyncPushRequest.ChangeItem item : items) {
            // Items without an id are skipped, because the UPDATE matches rows by id alone.
            if (item.getId() == null) {
                continue;
            }
            try {
                // The table name gets the same quoting as in markAllLocalChangeTrue. A null table
                // name throws here and is caught below.
                String table = "\"" + item.getTableName().replace("\"", "\"\"") + "\"";
                entityManager.createNativeQuery("UPDATE " + table + " SET local_change = false WHERE id = ?1")
                    .setParameter(1, item.getId())
                    .executeUpdate();
            } catch (Exception e) {
                // A failed update is logged at debug level only, and the remaining items are still
                // processed.
                log.debug("Clear local_change failed {} {}: {}", item.getTableName(), item.getId(), e.getMessage());
            }
        }
        // The flush pushes pending changes from the persistence context to the database before the
        // surrounding transaction commits.
        entityManager.flush();
    }

    /**
     * Récupère le CompletedInitialDatas central de la structure donnée via l'objet api id et
     * l'enregistre en local
     *
     * @param structure Structure locale courante
     */
    @Override
    public void syncCompletedInitialDatasWithCentral(Structure structure) {
        // With the proxy disabled, nothing is read or sent.
        if (!remoteApiProxyService.isEnabled()) {
            log.debug("Proxy distant inactif, skip sync CompletedInitialDatas");
            return;
        }

        // The api object id identifies the central record and also forms the last segment of the
        // merge path.
        String apiObjetId = structure.getApiObjetId();
        if (apiObjetId == null || apiObjetId.isBlank()) {
            log.warn("Structure sans apiObjetId, skip sync CompletedInitialDatas");
            return;
        }
        try {
            // The local copy is looked up by the same api object id and is sent as the request
            // body.
            CompletedInitialDatas localData = completedInitialDatasService.getCompletedInitialDatasByApiObjetId(apiObjetId);

            String path = MERGE_INITIAL_DATAS_PATH + "/" + apiObjetId;
            // The central's reply body is expected to be the merged result.
            ResponseEntity<?> resp = remoteApiProxyService.forwardPostForSync(path, localData, CompletedInitialDatas.class);

            // The central reply replaces the local copy. Any other status or body type is logged
            // and the local data is left as it was.
            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() instanceof CompletedInitialDatas serverData) {
                completedInitialDatasService.saveCompletedInitialDatasToLocal(serverData);
                log.debug("CompletedInitialDatas central enregistré en local pour abonnement {}", apiObjetId);
            } else {
                log.warn("Merge CompletedInitialDatas échoué: {} - {}", resp.getStatusCode(), resp.getBody());
            }
        } catch (Exception e) {
            // Failures are logged with the structure id and swallowed, so callers never get an
            // exception from this method.
            log.warn("Merge CompletedInitialDatas ignoré pour {}: {}", structure.getId(), e.getMessage());
        }
    }

    // Push outcome. A non-null errorMessage tells sync to stop before the pull.
    private record PhasePush(int applied, int conflicts, String errorMessage) {}
    // Pull outcome. latestVersion becomes the new watermark only when errorMessage is null.
    private record PhasePull(int applied, long latestVersion, String errorMessage, boolean whatsAppTouched) {}

    // Counts from one push attempt or split subtree. skipped counts items dropped after repeated
    // 413 replies.
    private record PushBatchResult(int applied, int conflicts, int skipped) {}
}
