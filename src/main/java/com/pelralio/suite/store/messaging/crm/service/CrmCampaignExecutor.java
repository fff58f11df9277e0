package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.CrmCampaign;
import com.pelralio.suite.store.models.CrmCampaignRun;
import com.pelralio.suite.store.models.CrmCampaignSegment;
import com.pelralio.suite.store.models.CrmWhatsAppDelivery;
import com.pelralio.suite.store.models.CrmWhatsAppMessage;
import com.pelralio.suite.store.models.CrmWhatsAppMetaTemplate;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.repositories.CrmCampaignRepository;
import com.pelralio.suite.store.repositories.CrmCampaignRunRepository;
import com.pelralio.suite.store.repositories.CrmCampaignSegmentRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppDeliveryRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMessageRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMetaTemplateRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.storage.FileStorageService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Execute les runs des campagnes WhatsApp en tache de fond.
 *
 * <p>Chaque destinataire est une ligne {@code crm_whatsapp_delivery}, creee a l'ouverture du run puis
 * passee {@code SENDING} avant l'appel a Meta. Les envois partent sur des fils virtuels, leur nombre
 * simultane est borne par un {@link Semaphore} (voir {@link #MAX_IN_FLIGHT}).
 *
 * <p>Les limites de debit Meta donnent lieu a de nouveaux essais (voir {@link #sendWithRetry}).
 */
@Slf4j
@Service
public class CrmCampaignExecutor {

    /** Un fil virtuel par tache. */
    @SuppressWarnings({ "resource", "PMD.CloseResource" })
    private static ExecutorService freshExecutor() {
        return Executors.newVirtualThreadPerTaskExecutor();
    }

    /** Nombre maximum d'envois simultanes. */
    private static final int MAX_IN_FLIGHT = 20;

    /** Runs en cours d'execution : evite de lancer deux fois le meme. */
    private final Set<String> active = ConcurrentHashMap.newKeySet();

    /**
     * Verrou par run et numero : serialise les envois vers un meme numero dans un meme run (l'audience
     * peut contenir plusieurs fiches portant le meme numero).
     */
    private final ConcurrentHashMap<String, Object> sendLocks = new ConcurrentHashMap<>();

    private final ExecutorService workers;
    private final CrmCampaignRepository campaignRepository;
    private final CrmCampaignRunRepository runRepository;
    private final CrmCampaignSegmentRepository segmentRepository;
    private final CrmWhatsAppDeliveryRepository deliveryRepository;
    private final CrmWhatsAppMessageRepository messageRepository;
    private final StructureRepository structureRepository;
    private final CrmCampaignAudienceService audienceService;
    private final CrmCampaignStatsService statsService;
    private final StructureWhatsAppAccountService accountService;
    private final WhatsAppMessageTemplateGraphService graphService;
    private final CrmWhatsAppService crmWhatsAppService;
    private final CrmWhatsAppMetaTemplateRepository metaTemplateRepository;
    private final CrmCampaignTemplateBinder templateBinder;
    /** Lecture des fichiers d'en-tete stockes sur la campagne. */
    private final FileStorageService fileStorageService;
    /** Upload des medias d'en-tete vers l'API WhatsApp. */
    private final WhatsAppService whatsAppService;
    private final ObjectProvider<CrmCampaignService> campaignService;
    private final TransactionTemplate tx;

    /** Limite le nombre d'envois simultanes. */
    private final Semaphore inFlight = new Semaphore(MAX_IN_FLIGHT);

    public CrmCampaignExecutor(
            CrmCampaignRepository campaignRepository,
            CrmCampaignRunRepository runRepository,
            CrmCampaignSegmentRepository segmentRepository,
            CrmWhatsAppDeliveryRepository deliveryRepository,
            CrmWhatsAppMessageRepository messageRepository,
            StructureRepository structureRepository,
            CrmCampaignAudienceService audienceService,
            CrmCampaignStatsService statsService,
            StructureWhatsAppAccountService accountService,
            WhatsAppMessageTemplateGraphService graphService,
            CrmWhatsAppService crmWhatsAppService,
            CrmWhatsAppMetaTemplateRepository metaTemplateRepository,
            CrmCampaignTemplateBinder templateBinder,
            FileStorageService fileStorageService,
            WhatsAppService whatsAppService,
            ObjectProvider<CrmCampaignService> campaignService,
            PlatformTransactionManager transactionManager) {
        this.campaignRepository = campaignRepository;
        this.runRepository = runRepository;
        this.segmentRepository = segmentRepository;
        this.deliveryRepository = deliveryRepository;
        this.messageRepository = messageRepository;
        this.structureRepository = structureRepository;
        this.audienceService = audienceService;
        this.statsService = statsService;
        this.accountService = accountService;
        this.graphService = graphService;
        this.crmWhatsAppService = crmWhatsAppService;
        this.metaTemplateRepository = metaTemplateRepository;
        this.templateBinder = templateBinder;
        this.fileStorageService = fileStorageService;
        this.whatsAppService = whatsAppService;
        this.campaignService = campaignService;
        this.tx = new TransactionTemplate(transactionManager);
        this.workers = freshExecutor();
    }

    /**
     * Lance l'execution du run en tache de fond, sauf s'il est deja en cours.
     */
    public void kick(String runId) {
        // The set adds the id atomically, so a second kick for a run that is in progress in this
        // instance returns at once. The id is removed in finally even if execute throws, so the
        // run can be kicked again later.
        if (runId == null || !active.add(runId)) {
            return;
        }
        workers.submit(() -> {
            try {
                execute(runId);
            } catch (RuntimeException ex) {
                log.error("[CRM_CAMPAIGN] run {} : echec d'execution", runId, ex);
            } finally {
                active.remove(runId);
            }
        });
    }

    /**
     * Execute un run : reprise d'un run deja {@code RUNNING} ou reservation d'un run {@code PENDING},
     * creation des lignes d'envoi, envoi des lignes {@code QUEUED} puis cloture.
     */
    public void execute(String runId) {
        // Recovery runs before claiming. A run that is already RUNNING means an earlier execution
        // stopped partway through, so it resumes without going through claim's campaign status
        // checks.
        boolean recovered = recover(runId);
        if (!recovered && !claim(runId)) {
            return;
        }
        CrmCampaignRun run = runRepository.findById(runId).orElse(null);
        CrmCampaign campaign = run == null ? null : campaignRepository.findById(run.getCampaignId()).orElse(null);
        if (run == null || campaign == null) {
            return;
        }
        if (recovered) {
            // Only a recovered run can hold SENDING rows from an earlier execution. They go back
            // to QUEUED here so the queued filter below picks them up again.
            releaseStuckSending(run.getId());
        }

        // 1) Compte WhatsApp actif et envoi possible.
        try {
            accountService.requireEnabled(campaign.getStructureId());
            graphService.verifySendable(accountService.requireEnabled(campaign.getStructureId()));
        } catch (RuntimeException ex) {
            finish(run, campaign, "FAILED", ex.getMessage());
            return;
        }

        // 2) Destinataires : audience resolue maintenant.
        CrmCampaignSegment segment = campaign.getSegmentId() == null
                ? null
                : segmentRepository.findById(campaign.getSegmentId()).orElse(null);
        List<CrmCampaignAudienceService.CampaignContact> audience =
                audienceService.resolve(campaign, segment);

        Structure structure = structureRepository.findById(campaign.getStructureId()).orElse(null);
        CrmWhatsAppMetaTemplate template = campaign.getMetaTemplateId() == null
                ? null
                : metaTemplateRepository.findById(campaign.getMetaTemplateId()).orElse(null);
        if (template == null) {
            finish(run, campaign, "FAILED", "Modèle WhatsApp introuvable.");
            return;
        }
        StructureWhatsAppAccount account = accountService.requireEnabled(campaign.getStructureId());
        boolean reprise = isReprise(run);
        // Reprise : numeros deja partis dans la campagne, a ne pas recontacter.
        java.util.Set<String> departedWaIds = reprise ? departedWaIds(campaign.getId()) : java.util.Set.of();

        // 3) Une ligne par destinataire.
        Map<String, CrmCampaignAudienceService.CampaignContact> contacts = new java.util.HashMap<>();
        for (CrmCampaignAudienceService.CampaignContact contact : audience) {
            // Rows are created one transaction per contact, and only when missing, so running this
            // loop again on a resumed run adds no duplicate rows.
            ensureDelivery(campaign, run, contact, reprise, departedWaIds);
            contacts.put(contact.peerId(), contact);
        }

        // 3bis) Media d'en-tete : upload unique, media_id reutilise pour chaque envoi. En cas d'echec,
        //       tout le run echoue.
        String[] headerMedia = new String[1];
        // The header is uploaded once, after the rows exist. That way failUnsent can mark each row
        // FAILED when the upload fails.
        String headerFailure = blockReasonIfHeaderFails(campaign, template, account, run, headerMedia);
        if (headerFailure != null) {
            finish(run, campaign, "FAILED", headerFailure);
            return;
        }
        String headerMediaId = headerMedia[0];

        // Lignes en file a envoyer.
        List<CrmWhatsAppDelivery> queued = deliveryRepository.findByRunIdOrderByCreateAtAsc(run.getId())
                .stream().filter(d -> "QUEUED".equals(d.getStatus())).toList();

        // 4) Envois en parallele, chacun sur son fil, bornes par inFlight.
        List<java.util.concurrent.Future<?>> flights = new ArrayList<>();
        try {
            for (CrmWhatsAppDelivery delivery : queued) {
                // Acquiring the permit before submitting makes this loop wait once MAX_IN_FLIGHT
                // (20) sends are running. The permit is released in the task's finally block, even
                // when sendOne throws.
                inFlight.acquire();
                CrmWhatsAppDelivery current = delivery;
                CrmCampaignAudienceService.CampaignContact contact = contacts.get(current.getClientId());
                flights.add(workers.submit(() -> {
                    try {
                        sendOne(campaign, account, structure, template, current, contact, headerMediaId);
                    } finally {
                        inFlight.release();
                    }
                }));
            }
            // All sends are awaited before the counts are read, so the final status sees every
            // result. The first exception from a task stops the wait, and the method goes on to
            // the final counts anyway.
            for (java.util.concurrent.Future<?> flight : flights) {
                flight.get();
            }
        } catch (InterruptedException ex) {
            // Once interrupted, the run still goes on to recount and close, using whatever results
            // are already stored.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.warn("[CRM_CAMPAIGN] run {} : {}", runId, ex.getMessage());
        }

        // The run is read again because the counts and status may have changed during the sends.
        // If the run is gone, the copy in memory is used.
        CrmCampaignRun fresh = runRepository.findById(run.getId()).orElse(run);
        List<CrmWhatsAppDelivery> rows = deliveryRepository.findByRunIdOrderByCreateAtAsc(fresh.getId());
        statsService.applyCounts(fresh, rows);

        boolean repriseRun = isReprise(fresh);
        // The run fails only when nothing was accepted and every target was counted as failed or
        // skipped. For example, targeted 10, accepted 0, failed 6 and skipped 4 gives FAILED,
        // while failed 5 and skipped 4 does not.
        boolean noneSent = fresh.getAccepted() == 0 && fresh.getTargeted() > 0
                && (fresh.getFailed() + fresh.getSkipped()) >= fresh.getTargeted();
        String status;
        // On a resumed run, numbers already served are never created as rows, so it can have zero
        // targets. That case is COMPLETED, not FAILED.
        if (repriseRun && fresh.getTargeted() == 0) {
            // Reprise sans destinataire : rien a envoyer.
            status = "COMPLETED";
            noneSent = false;
        } else if (noneSent) {
            status = "FAILED";
        } else if (fresh.getFailed() > 0 || fresh.getPending() > 0) {
            status = "PARTIAL";
        } else {
            status = "COMPLETED";
        }
        finish(fresh, campaign, status, fresh.getFailed() > 0 || noneSent ? "Une partie des envois a échoué." : null);
    }

    /**
     * Le run est-il deja {@code RUNNING} (execution interrompue a reprendre) ?
     */
    private boolean recover(String runId) {
        Boolean recovered = tx.execute(status -> {
            CrmCampaignRun run = runRepository.findById(runId).orElse(null);
            return run != null && "RUNNING".equals(run.getStatus());
        });
        return Boolean.TRUE.equals(recovered);
    }

    /**
     * Remet en file ({@code QUEUED}) les lignes restees {@code SENDING} lors d'une execution interrompue.
     */
    private void releaseStuckSending(String runId) {
        tx.executeWithoutResult(status -> deliveryRepository
                .findByRunIdOrderByCreateAtAsc(runId)
                .forEach(delivery -> {
                    if ("SENDING".equals(delivery.getStatus())) {
                        delivery.setStatus("QUEUED");
                        deliveryRepository.save(delivery);
                    }
                }));
    }

    /**
     * Reservation du run : {@code PENDING} passe a {@code RUNNING} et la campagne suit, sauf si elle est
     * en pause, annulee ou refusee.
     */
    private boolean claim(String runId) {
        Boolean claimed = tx.execute(status -> {
            CrmCampaignRun run = runRepository.findById(runId).orElse(null);
            // Only a PENDING run can be claimed. The read and the switch to RUNNING happen in one
            // transaction.
            if (run == null || !"PENDING".equals(run.getStatus())) {
                return false;
            }
            CrmCampaign campaign = campaignRepository.findById(run.getCampaignId()).orElse(null);
            if (campaign == null) {
                return false;
            }
            String campaignStatus = campaign.getStatus();
            if ("PAUSED".equals(campaignStatus) || "CANCELLED".equals(campaignStatus)
                    || "REJECTED".equals(campaignStatus)) {
                return false;
            }
            run.setStatus("RUNNING");
            run.setStartedAt(OffsetDateTime.now());
            runRepository.save(run);
            // The campaign moves to RUNNING only from ACCEPTED. Other statuses that are not
            // blocked are left as they are, while the run still starts.
            if ("ACCEPTED".equals(campaignStatus)) {
                campaign.setStatus("RUNNING");
                campaignRepository.save(campaign);
            }
            return true;
        });
        return Boolean.TRUE.equals(claimed);
    }

    /**
     * Cree (si absente) la ligne delivery d'un destinataire. Une reprise saute les numeros deja partis
     * dans la campagne.
     */
    private void ensureDelivery(CrmCampaign campaign, CrmCampaignRun run,
            CrmCampaignAudienceService.CampaignContact contact, boolean reprise, java.util.Set<String> departedWaIds) {
        tx.executeWithoutResult(status -> {
            // Rows are unique per run and client. An existing row is kept with its current status,
            // so a resumed run never resets a row that was already sent.
            if (deliveryRepository.findByRunIdAndClientId(run.getId(), contact.peerId()).isPresent()) {
                return;
            }
            // Numero normalise pour l'envoi.
            String phone = CrmWhatsAppPhoneNormalizer.waIdForSend(contact.phone());
            // Reprise : numero deja servi dans la campagne.
            if (reprise && !phone.isBlank() && departedWaIds.contains(phone)) {
                return;
            }
            CrmWhatsAppDelivery delivery = new CrmWhatsAppDelivery();
            delivery.setCampaignId(campaign.getId());
            delivery.setRunId(run.getId());
            delivery.setStructureId(campaign.getStructureId());
            delivery.setClientId(contact.peerId());
            delivery.setPhone(phone);
            delivery.setBodyRendered(campaign.getTemplateName());
            // Invalid numbers still get a row, marked SKIPPED, so they count in the run stats.
            // They are never sent because only QUEUED rows go out.
            if (!CrmWhatsAppPhoneNormalizer.isValid(phone)) {
                delivery.setStatus("SKIPPED");
                delivery.setErrorMessage("Téléphone manquant ou invalide");
            } else {
                delivery.setStatus("QUEUED");
            }
            deliveryRepository.save(delivery);
        });
    }

    /**
     * Numeros WhatsApp deja partis dans cette campagne ({@link #departed}).
     */
    private java.util.Set<String> departedWaIds(String campaignId) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        List<CrmWhatsAppDelivery> rows = deliveryRepository.findByCampaignIdOrderByCreateAtAsc(campaignId);
        // A null result from the repository is treated as no rows, and the empty set is returned.
        if (rows == null) {
            return ids;
        }
        for (CrmWhatsAppDelivery row : rows) {
            if (!departed(row)) {
                continue;
            }
            // Numbers are normalised the same way as in ensureDelivery, so the same number written
            // in different ways still matches.
            String waId = CrmWhatsAppPhoneNormalizer.waIdForSend(row.getPhone());
            if (!waId.isBlank()) {
                ids.add(waId);
            }
        }
        return ids;
    }

    /** Le run est-il une reprise ? (cle d'occurrence contenant {@code |reprise}). */
    private static boolean isReprise(CrmCampaignRun run) {
        String key = run == null ? null : run.getOccurrenceKey();
        // A run counts as a resume only when its occurrence key contains the exact text
        // "|reprise". A null run or a null key is not a resume.
        return key != null && key.contains("|reprise");
    }

    /**
     * Une ligne est-elle partie vers le destinataire ?
     */
    static boolean departed(CrmWhatsAppDelivery row) {
        return CrmCampaignService.departed(row);
    }

    /**
     * Prepare le media d'en-tete du modele, s'il en a un.
     *
     * @param headerMedia tableau de sortie optionnel : recoit le {@code media_id} de l'en-tete pret
     *                    a reutiliser pour chaque envoi.
     * @return {@code null} si le modele n'a pas de media ou si le media est pret ; sinon le motif de
     *         l'echec, les lignes non envoyees du run etant alors passees en echec.
     */
    String blockReasonIfHeaderFails(CrmCampaign campaign, CrmWhatsAppMetaTemplate template,
            StructureWhatsAppAccount account, CrmCampaignRun run,
            String[] headerMedia) {
        if (CrmCampaignHeaderMedia.kind(template) == null) {
            return null; // modele sans media d'en-tete
        }
        CrmCampaignHeaderMedia.Decision decision =
                resolveHeaderMedia(campaign, template, account);
        if (!decision.ok()) {
            // Before returning the reason, every row that was not sent is marked FAILED, so the
            // counts in finish reflect the failed header.
            failUnsent(run.getId(), decision.reason());
            return decision.reason();
        }
        // The output array is optional. A null or empty array still gets a ready result, but no
        // media id is returned through it.
        if (headerMedia != null && headerMedia.length > 0) {
            headerMedia[0] = decision.mediaId();
        }
        return null;
    }

    /**
     * Lit le fichier d'en-tete stocke sur la campagne (chemin appartenant a la structure, voir
     * FileStorageService#isOwnedCrmWhatsAppPath) puis l'uploade sur le compte WhatsApp de la structure.
     * Fichier absent ou upload refuse : echec.
     */
    CrmCampaignHeaderMedia.Decision resolveHeaderMedia(
            CrmCampaign campaign, CrmWhatsAppMetaTemplate template,
            StructureWhatsAppAccount account) {
        String path = campaign.getHeaderMediaPath();
        // The path must belong to the structure before any read. A missing or foreign path fails
        // with the same message as an unreadable file.
        if (!FileStorageService.isOwnedCrmWhatsAppPath(campaign.getStructureId(), path)) {
            return CrmCampaignHeaderMedia.Decision.failed(
                    "Fichier d'en-tête manquant ou illisible.");
        }
        byte[] bytes;
        try {
            bytes = fileStorageService.loadCrmWhatsAppBytesForStructure(campaign.getStructureId(), path);
        } catch (RuntimeException ex) {
            return CrmCampaignHeaderMedia.Decision.failed(
                    "Fichier d'en-tête manquant ou illisible.");
        }
        if (bytes == null || bytes.length == 0) {
            return CrmCampaignHeaderMedia.Decision.failed(
                    "Fichier d'en-tête manquant ou illisible.");
        }
        // Upload dans le contexte du compte de la structure, avec le mime et le nom de fichier de la campagne.
        String mime = campaign.getHeaderMediaMime() != null && !campaign.getHeaderMediaMime().isBlank()
                ? campaign.getHeaderMediaMime() : "application/octet-stream";
        String fileName = campaign.getHeaderMediaFileName() != null && !campaign.getHeaderMediaFileName().isBlank()
                ? campaign.getHeaderMediaFileName() : "file.bin";
        try {
            // The upload runs in the context of the structure's account. The id returned in
            // messageId is used as the media_id.
            MessagingResponse upload = WhatsAppAccountContext.callWith(account,
                    () -> whatsAppService.uploadMedia(bytes, mime, fileName));
            // A null response, a failure flag, or a blank id all count as failure. The provider's
            // error details are used when they are not blank.
            if (upload == null || !upload.isSuccess() || upload.getMessageId() == null || upload.getMessageId().isBlank()) {
                String err = upload != null && upload.getErrorDetails() != null && !upload.getErrorDetails().isBlank()
                        ? upload.getErrorDetails() : "Fichier d'en-tête manquant ou illisible.";
                return CrmCampaignHeaderMedia.Decision.failed(err);
            }
            return CrmCampaignHeaderMedia.Decision.ready(upload.getMessageId());
        } catch (RuntimeException ex) {
            String err = ex.getMessage() != null && !ex.getMessage().isBlank()
                    ? ex.getMessage() : "Fichier d'en-tête manquant ou illisible.";
            return CrmCampaignHeaderMedia.Decision.failed(err);
        }
    }

    /** Marque en echec toute ligne du run qui n'est pas deja envoyee. */
    void failUnsent(String runId, String reason) {
        tx.executeWithoutResult(status -> {
            for (CrmWhatsAppDelivery delivery : deliveryRepository.findByRunIdOrderByCreateAtAsc(runId)) {
                // Null rows are skipped. Rows already sent keep their status: SENT, DELIVERED and
                // READ are never changed to FAILED.
                if (delivery == null || keptOnFailure(delivery.getStatus())) {
                    continue;
                }
                delivery.setStatus("FAILED");
                delivery.setErrorMessage(reason);
                deliveryRepository.save(delivery);
            }
        });
    }

    /** Statuts d'envoi a ne jamais ecraser en echec : le message est deja parti. */
    private static boolean keptOnFailure(String status) {
        return "SENT".equals(status) || "DELIVERED".equals(status) || "READ".equals(status);
    }

    /**
     * Envoi d'une ligne : reservation ({@code QUEUED} vers {@code SENDING}), puis, sous le verrou du
     * numero, saut si ce numero est deja parti dans le run, sinon envoi.
     */
    private void sendOne(CrmCampaign campaign,
            StructureWhatsAppAccount account,
            Structure structure,
            CrmWhatsAppMetaTemplate template,
            CrmWhatsAppDelivery delivery,
            CrmCampaignAudienceService.CampaignContact contact,
            String headerMediaId) {
        // The QUEUED to SENDING switch runs in its own transaction before the send, so a row taken
        // by another thread or execution is left alone. If an execution stops, its rows stay
        // SENDING until releaseStuckSending puts them back.
        if (!claimDelivery(delivery.getId())) {
            return; // deja pris en charge par un autre fil
        }

        // Serialise les envois vers un meme numero dans un meme run.
        String waId = CrmWhatsAppPhoneNormalizer.waIdForSend(delivery.getPhone());
        // A blank number gets a lock of its own that is never stored, so rows with no number never
        // wait on each other and add nothing to sendLocks. Keys take the form "runId|waId", so two
        // runs sending to the same number do not block each other.
        Object lock = waId.isBlank() ? new Object()
                : sendLocks.computeIfAbsent(delivery.getRunId() + "|" + waId, key -> new Object());
        // The check for a number already sent and the send itself must both run under this lock.
        // Otherwise two rows with the same number in one run could both see nothing sent yet, and
        // the recipient would get two messages.
        synchronized (lock) {
            // Numero deja servi par une autre ligne du run : on ne l'envoie pas une seconde fois.
            if (!waId.isBlank() && departedOnRun(delivery)) {
                // A duplicate row is marked SKIPPED with no reason and no rendered body. It counts
                // as skipped in the run stats, not as failed.
                skip(delivery.getId(), null, null);
                return;
            }
            sendClaimed(campaign, account, structure, template, delivery, contact, headerMediaId);
        }
    }

    /**
     * Une autre ligne du meme run, portant le meme numero, est-elle deja partie ?
     */
    private boolean departedOnRun(CrmWhatsAppDelivery delivery) {
        String waId = CrmWhatsAppPhoneNormalizer.waIdForSend(delivery.getPhone());
        if (waId.isBlank() || delivery.getRunId() == null) {
            return false;
        }
        List<CrmWhatsAppDelivery> rows = deliveryRepository.findByRunIdOrderByCreateAtAsc(delivery.getRunId());
        if (rows == null) {
            return false;
        }
        for (CrmWhatsAppDelivery row : rows) {
            // The row being sent is left out by its id. Otherwise its own state would decide the
            // check, and the first row for a number could never be sent.
            if (row == null || (delivery.getId() != null && delivery.getId().equals(row.getId()))) {
                continue;
            }
            if (!waId.equals(CrmWhatsAppPhoneNormalizer.waIdForSend(row.getPhone()))) {
                continue;
            }
            if (departed(row)) {
                return true;
            }
        }
        return false;
    }

    /** Ligne deja reservee : preparation du modele, controles, envoi puis enregistrement du resultat. */
    private void sendClaimed(CrmCampaign campaign,
            StructureWhatsAppAccount account,
            Structure structure,
            CrmWhatsAppMetaTemplate template,
            CrmWhatsAppDelivery delivery,
            CrmCampaignAudienceService.CampaignContact contact,
            String headerMediaId) {
        // A missing or blank peer type defaults to CLIENT. When the contact is no longer in the
        // audience, it is rebuilt from the row's client id and phone so the template can still be
        // prepared.
        String type = contact == null || contact.peerType() == null || contact.peerType().isBlank()
                ? "CLIENT" : contact.peerType();
        CrmCampaignAudienceService.CampaignContact person = contact != null
                ? contact
                : new CrmCampaignAudienceService.CampaignContact(type, delivery.getClientId(), "", delivery.getPhone());
        CrmCampaignTemplateBinder.Prepared prepared = templateBinder.prepare(template, person, structure,
                templateBinder.readBindings(campaign.getVariableBindingsJson()), headerMediaId);

        // Any missing variable skips the row before the send, with the missing labels listed in
        // the reason.
        if (!prepared.missingLabels().isEmpty()) {
            // Jamais de message partiel.
            skip(delivery.getId(), prepared.renderedBody(),
                    "Information manquante : " + String.join(", ", prepared.missingLabels()));
            return;
        }
        // A template with a media header needs a media id. Without one, the row is marked failed
        // and no message is sent.
        if (CrmCampaignHeaderMedia.kind(template) != null
                && (headerMediaId == null || headerMediaId.isBlank())) {
            // En-tête média requis mais sans media_id : échec explicite.
            failDelivery(delivery.getId(), prepared.renderedBody(), "Fichier d'en-tête manquant ou illisible.");
            return;
        }

        WhatsAppMessageTemplateGraphService.MessagingGraphResult sent = sendWithRetry(account, delivery.getPhone(),
                campaign.getTemplateName(), campaign.getTemplateLanguage(), prepared.components());

        // A blank rendered body falls back to the template name, for both the thread message and
        // the row.
        String rendered = prepared.renderedBody().isBlank() ? campaign.getTemplateName() : prepared.renderedBody();
        // Le message du fil et la ligne d'envoi sont enregistres ensemble.
        tx.executeWithoutResult(status -> {
            CrmWhatsAppDelivery row = deliveryRepository.findById(delivery.getId()).orElse(null);
            // A row deleted during the send is left alone, and no message is recorded for it.
            if (row == null) {
                return;
            }
            CrmWhatsAppMessage message = new CrmWhatsAppMessage();
            message.setId(UUID.randomUUID().toString());
            message.setStructureId(campaign.getStructureId());
            message.setCampaignId(campaign.getId());
            message.setDirection("OUT");
            message.setBody(rendered);
            message.setMessageType("TEMPLATE");
            crmWhatsAppService.attachOutboundToThread(message, row.getPhone());
            crmWhatsAppService.tagOutboundPeer(message, type, row.getClientId());
            if (sent.success()) {
                message.setStatus("SENT");
                message.setProviderMessageId(sent.messageId());
                row.setStatus("SENT");
                row.setProviderMessageId(sent.messageId());
                row.setErrorMessage(null);
                row.setBodyRendered(rendered);
            } else {
                String err = sent.error() != null && !sent.error().isBlank()
                        ? sent.error() : "Échec d'envoi du modèle WhatsApp.";
                message.setStatus("FAILED");
                message.setErrorMessage(err);
                row.setStatus("FAILED");
                row.setErrorMessage(err);
            }
            messageRepository.save(message);
            deliveryRepository.save(row);
        });
    }

    /** Marque une ligne d'envoi en echec, sauf si elle est deja envoyee. */
    private void failDelivery(String deliveryId, String rendered, String reason) {
        tx.executeWithoutResult(status -> {
            CrmWhatsAppDelivery row = deliveryRepository.findById(deliveryId).orElse(null);
            // A row that is already SENT is never set to FAILED here.
            if (row == null || "SENT".equals(row.getStatus())) {
                return;
            }
            row.setStatus("FAILED");
            row.setErrorMessage(reason);
            if (rendered != null && !rendered.isBlank()) {
                row.setBodyRendered(rendered);
            }
            deliveryRepository.save(row);
        });
    }

    /** Marque une ligne {@code SKIPPED}. */
    private void skip(String deliveryId, String rendered, String reason) {
        tx.executeWithoutResult(status -> {
            CrmWhatsAppDelivery row = deliveryRepository.findById(deliveryId).orElse(null);
            if (row == null) {
                return;
            }
            row.setStatus("SKIPPED");
            row.setErrorMessage(reason);
            if (rendered != null && !rendered.isBlank()) {
                row.setBodyRendered(rendered);
            }
            deliveryRepository.save(row);
        });
    }

    /**
     * Envoi du modele avec jusqu'a trois nouveaux essais, a attente croissante, quand Meta signale une
     * limite de debit ({@code 130429 / 80007 / 131056}).
     */
    private WhatsAppMessageTemplateGraphService.MessagingGraphResult sendWithRetry(
            StructureWhatsAppAccount account,
            String phone,
            String templateName,
            String language,
            List<Map<String, Object>> components) {
        WhatsAppMessageTemplateGraphService.MessagingGraphResult last =
                new WhatsAppMessageTemplateGraphService.MessagingGraphResult(false, "", "Échec d'envoi du modèle WhatsApp.");
        int attempt = 0;
        // The first pass is the initial send, so only attempts 1 to 3 are retries. Any result that
        // is neither a success nor a rate limit is returned at once, without another try.
        while (attempt < 4) {
            if (attempt > 0) {
                try {
                    // Backoff doubles with each retry: attempt 1 waits 1000 << 0 = 1 s, attempt 2
                    // waits 2 s and attempt 3 waits 4 s. That makes at most 4 calls and 7 s of
                    // sleep per recipient, and the sleep holds one of the inFlight permits the
                    // whole time.
                    Thread.sleep(1000L << (attempt - 1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupted sleep returns the last failure without trying again, and the
                    // interrupt flag is restored so that the caller can still see it.
                    return last;
                }
            }
            try {
                last = graphService.sendTemplate(account, phone, templateName, language, components);
            } catch (RuntimeException ex) {
                // An exception from the Graph call becomes a failed result, so rateLimited still
                // checks its message and the error is recorded on the row.
                last = new WhatsAppMessageTemplateGraphService.MessagingGraphResult(false, "", ex.getMessage());
            }
            if (last.success() || !rateLimited(last.error())) {
                return last;
            }
            log.info("[CRM_CAMPAIGN] limite Meta, nouvel essai {} pour {}", attempt + 1, phone);
            attempt++;
        }
        return last;
    }

    /** Le motif d'echec est-il une limite de debit Meta ? */
    private static boolean rateLimited(String error) {
        if (error == null || error.isBlank()) {
            return false;
        }
        // The error is matched as lower case in Locale.ROOT so the "rate limit" test ignores case.
        // The numeric codes are plain substring checks on the error text.
        String value = error.toLowerCase(java.util.Locale.ROOT);
        return value.contains("130429")
                || value.contains("80007")
                || value.contains("131056")
                || value.contains("rate limit");
    }

    /** Prend une ligne {@code QUEUED} et la passe {@code SENDING}. */
    private boolean claimDelivery(String deliveryId) {
        Boolean claimed = tx.execute(status -> {
            CrmWhatsAppDelivery delivery = deliveryRepository.findById(deliveryId).orElse(null);
            if (delivery == null || !"QUEUED".equals(delivery.getStatus())) {
                return false;
            }
            delivery.setStatus("SENDING");
            deliveryRepository.save(delivery);
            return true;
        });
        return Boolean.TRUE.equals(claimed);
    }

    /** Cloture du run, de ses compteurs et de la campagne. */
    private void finish(CrmCampaignRun run, CrmCampaign campaign, String status, String error) {
        tx.executeWithoutResult(txStatus -> {
            CrmCampaignRun current = runRepository.findById(run.getId()).orElse(run);
            current.setStatus(status);
            current.setFinishedAt(OffsetDateTime.now());
            // The error text is stored only on a FAILED run. Other statuses keep any earlier
            // message.
            if (error != null && "FAILED".equals(status)) {
                current.setErrorMessage(error);
            }
            // Counts are applied again inside the closing transaction, from the rows as they are
            // now.
            statsService.applyCounts(current, deliveryRepository.findByRunIdOrderByCreateAtAsc(current.getId()));
            runRepository.save(current);

            CrmCampaign owner = campaignRepository.findById(campaign.getId()).orElse(campaign);
            String ownerStatus = owner.getStatus();
            // Annulee ou en brouillon : campagne laissee telle quelle, pas de prochaine occurrence.
            if ("DRAFT".equals(ownerStatus) || "CANCELLED".equals(ownerStatus)) {
                return;
            }
            // Recurrente : planification de l'occurrence suivante, quel que soit le resultat.
            if ("RECURRING".equals(owner.getScheduleKind())) {
                // A recurring campaign keeps its own status. The next occurrence is scheduled from
                // this run's scheduledFor time, and nothing is scheduled if no CrmCampaignService
                // bean is available.
                campaignService.ifAvailable(service -> service.scheduleFollowing(owner, current.getScheduledFor()));
            } else {
                // A one-off campaign takes the run's final status and loses its next run time.
                owner.setStatus(status);
                owner.setNextRunAt(null);
                campaignRepository.save(owner);
            }
        });
    }

}
