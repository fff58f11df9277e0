/*
 * Handles a structure's CRM WhatsApp: stored free-text templates, outbound sends (text, media,
 * contact cards, task events) through the structure's WhatsApp account, conversation threads kept
 * as CrmWhatsAppMessage rows, the merged discussion list, and Meta webhook events. The four send
 * methods go through deliver. It records a campaign, one delivery row per recipient and one
 * message row per WhatsApp message, then publishes a change through the SSE hub and the optional
 * sync signal. A thread is matched by a set of clientId keys and a set of phone spellings built by
 * threadForPhone. Discussion lists are held in memory as snapshots for ten minutes so paging stays
 * stable, and provider statuses only move forward through STATUS_RANK.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.messaging.config.WhatsAppConfig;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.core.WhatsAppTextSplitter;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CrmWhatsAppCampaign;
import com.pelralio.suite.store.models.CrmWhatsAppDelivery;
import com.pelralio.suite.store.models.CrmWhatsAppMessage;
import com.pelralio.suite.store.models.CrmWhatsAppScheduled;
import com.pelralio.suite.store.models.CrmWhatsAppTemplate;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CodePromoClientRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppCampaignRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppDeliveryRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMessageRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppScheduledRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppTemplateRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.storage.FileStorageService;

import jakarta.persistence.EntityNotFoundException;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * WhatsApp du CRM : modèles libres, envois (texte, média, contact, événement de tâche) par le compte
 * WhatsApp de la structure, fils de conversation ({@code crm_whatsapp_message}, clé de fil
 * {@code contact:<waId>}), liste unifiée des discussions, et traitement des webhooks Meta
 * (messages entrants, échos, statuts de remise).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CrmWhatsAppService {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    /**
     * DAY and HOUR are used only to format task events sent as text.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * 10 × 60 × 1000 = 600000 ms. discussionPage removes older snapshots on each call.
     */
    private static final long SNAPSHOT_TTL_MS = 10 * 60 * 1000L;
    /**
     * The ranks set the forward-only order used by advances. A null or unlisted status ranks 0.
     */
    private static final Map<String, Integer> STATUS_RANK = Map.of("SENT", 1, "DELIVERED", 2, "READ", 3);
    /**
     * Channel name given to MessagingResponse.error when a send throws.
     */
    private static final String CHANNEL = "whatsapp";

    private final CrmWhatsAppMessageRepository messageRepository;
    private final CrmWhatsAppTemplateRepository templateRepository;
    private final CrmWhatsAppCampaignRepository campaignRepository;
    private final CrmWhatsAppDeliveryRepository deliveryRepository;
    private final CrmWhatsAppScheduledRepository scheduledRepository;
    private final ClientRepository clientRepository;
    private final FourniseurRepository fourniseurRepository;
    private final UserAccountRepository userAccountRepository;
    private final CodePromoClientRepository codePromoClientRepository;
    private final StructureRepository structureRepository;
    private final TacheRepository tacheRepository;
    private final StructureWhatsAppAccountService accountService;
    private final WhatsAppService whatsAppService;
    private final WhatsAppConfig whatsAppConfig;
    private final CrmWhatsAppVariableRenderer variableRenderer;
    private final CrmCampaignStatsService statsService;
    private final CrmWhatsAppSseHub sseHub;
    private final ObjectProvider<WaSyncSignalService> syncSignal;
    private final FileStorageService fileStorageService;
    private final PlatformTransactionManager transactionManager;

    /** Listes de discussions figées, servies page par page sous leur {@code snapshotId}. */
    private final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Used only to fetch ad visuals in downloadReferralMedia, with RestTemplate's default
     * settings.
     */
    private final RestTemplate assetClient = new RestTemplate();

    /**
     * structureId is checked on reuse, so a snapshot id never serves another structure's rows.
     * createdAt drives expiry.
     */
    private record Snapshot(String structureId, List<CrmWhatsAppDtos.CrmWhatsAppContact> rows, long createdAt) {
    }

    /** Clés de fil ({@code clientId} des messages) et variantes du numéro d'un contact. */
    private record ThreadRef(List<String> keys, List<String> phones) {
    }

    /** Un message WhatsApp parti (ou refusé) pour un destinataire. */
    private record Part(String body, MessagingResponse response) {
    }

    /**
     * Sends one recipient's content and returns the WhatsApp messages attempted, in order. deliver
     * turns each returned Part into one thread row.
     */
    @FunctionalInterface
    private interface PeerSender {
        List<Part> send(String to, String rendered);
    }

    /* ── Modèles libres ─────────────────────────────────────────────── */

    public List<CrmWhatsAppDtos.VariableInfo> variables() {
        return variableRenderer.catalog();
    }

    public List<CrmWhatsAppDtos.TemplateResponse> listTemplates(String structureId) {
        // Throws when the structure id is blank or the structure is missing or soft-deleted.
        requireStructure(structureId);
        return templateRepository.findActiveByStructureId(structureId).stream().map(this::toTemplate).toList();
    }

    public CrmWhatsAppDtos.TemplateResponse createTemplate(String structureId, String createdBy,
                                                          CrmWhatsAppDtos.TemplateRequest request) {
        requireStructure(structureId);
        CrmWhatsAppTemplate template = new CrmWhatsAppTemplate();
        template.setStructureId(structureId);
        template.setCreatedBy(createdBy);
        // New templates start active. Only archiveTemplate clears the flag.
        template.setActive(true);
        applyTemplate(template, request);
        return toTemplate(templateRepository.save(template));
    }

    public CrmWhatsAppDtos.TemplateResponse updateTemplate(String structureId, String id,
                                                          CrmWhatsAppDtos.TemplateRequest request) {
        // The lookup is scoped to the structure. An unknown id throws EntityNotFoundException
        // before the request is checked.
        CrmWhatsAppTemplate template = requireTemplate(structureId, id);
        applyTemplate(template, request);
        return toTemplate(templateRepository.save(template));
    }

    /** Désactive le modèle : il quitte la liste mais reste lisible par les envois planifiés qui le citent. */
    public void archiveTemplate(String structureId, String id) {
        CrmWhatsAppTemplate template = requireTemplate(structureId, id);
        // Soft archive: the row is kept and only the flag changes.
        template.setActive(false);
        templateRepository.save(template);
    }

    private void applyTemplate(CrmWhatsAppTemplate template, CrmWhatsAppDtos.TemplateRequest request) {
        // Name and body must both be non-blank. The name is trimmed and capped at 180 characters
        // (181 after trimming is rejected), and the body is stored exactly as given.
        if (request == null || blank(request.name()) || blank(request.body())) {
            throw new IllegalArgumentException("Nom et contenu du modèle requis.");
        }
        if (request.name().trim().length() > 180) {
            throw new IllegalArgumentException("Nom du modèle trop long.");
        }
        template.setName(request.name().trim());
        template.setBody(request.body());
    }

    private CrmWhatsAppTemplate requireTemplate(String structureId, String id) {
        requireStructure(structureId);
        return templateRepository.findActiveByIdAndStructureId(id, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Modèle introuvable."));
    }

    private CrmWhatsAppDtos.TemplateResponse toTemplate(CrmWhatsAppTemplate t) {
        return new CrmWhatsAppDtos.TemplateResponse(t.getId(), t.getStructureId(), t.getName(), t.getBody(), t.isActive());
    }

    /* ── Aperçu et envois ───────────────────────────────────────────── */

    public CrmWhatsAppDtos.PreviewResponse preview(CrmWhatsAppDtos.PreviewRequest request) {
        // Nothing is sent and no WhatsApp account is needed. Recipients are always resolved as
        // CLIENT, and each item carries the per-recipient rendering and whether skipReason would
        // let it through.
        if (request == null) {
            throw new IllegalArgumentException("Requête requise.");
        }
        Structure structure = requireStructure(request.structureId());
        String body = requireBody(request.structureId(), request.body(), request.templateId());
        List<CrmWhatsAppDtos.PreviewItem> items = new ArrayList<>();
        int valid = 0;
        for (Client peer : resolveSendPeers(request.structureId(), "CLIENT", request.clientId(), request.clientIds())) {
            String phone = CrmWhatsAppPhoneNormalizer.waIdForSend(peer.getTelephone());
            boolean ok = skipReason(peer, phone) == null;
            valid += ok ? 1 : 0;
            items.add(new CrmWhatsAppDtos.PreviewItem(peer.getId(), name(peer), phone,
                    variableRenderer.render(body, peer, structure), ok));
        }
        // The invalid count is the item count minus valid: with 5 items and 3 valid, it is 2.
        return new CrmWhatsAppDtos.PreviewResponse(body, valid, items.size() - valid, items);
    }

    /** Texte libre (variables CRM résolues par destinataire), découpé en messages de 4096 caractères. */
    public CrmWhatsAppDtos.SendResponse send(CrmWhatsAppDtos.SendRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Requête requise.");
        }
        Structure structure = requireStructure(request.structureId());
        // An explicit body wins over templateId, and the same raw body becomes the campaign
        // snapshot.
        String body = requireBody(request.structureId(), request.body(), request.templateId());
        String peerType = peerType(request.peerType());
        List<Client> peers = requirePeers(request.structureId(), peerType, request.clientId(), request.clientIds());
        // The account check runs after body and recipients are validated but before any campaign
        // row exists, so a disabled account leaves nothing recorded.
        StructureWhatsAppAccount account = accountService.requireEnabled(request.structureId());
        // Only the first chunk of each recipient's text quotes replyToProviderMessageId (see
        // textParts).
        return deliver(request.structureId(), peerType, peers, request.createdBy(), body, account,
                peer -> variableRenderer.render(body, peer, structure),
                (to, rendered) -> textParts(to, rendered, request.replyToProviderMessageId()), null);
    }

    public CrmWhatsAppDtos.SendResponse sendMedia(String structureId, String clientId, List<String> clientIds,
                                                 byte[] bytes, String contentType, String fileName, String caption,
                                                 String mediaKind, String createdBy, String replyToProviderMessageId,
                                                 String peerType) {
        requireStructure(structureId);
        // An empty or missing file is rejected before any lookup of recipients or account.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Fichier requis.");
        }
        // MIME parameters are dropped, so "image/png; charset=x" becomes "image/png".
        String mime = blank(contentType) ? "application/octet-stream" : contentType.split(";")[0].trim();
        String name = blank(fileName) ? "fichier" : fileName.trim();
        String kind = mediaKind(mediaKind, mime);
        String type = peerType(peerType);
        List<Client> peers = requirePeers(structureId, type, clientId, clientIds);
        StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
        // The file is uploaded once, and the returned media id (carried in messageId) is reused
        // for every recipient.
        MessagingResponse upload = WhatsAppAccountContext.callWith(account,
                () -> whatsAppService.uploadMedia(bytes, mime, name));
        // A failed upload throws before any campaign, delivery or message row is written.
        if (upload == null || !upload.isSuccess() || blank(upload.getMessageId())) {
            throw new IllegalArgumentException(upload == null || blank(upload.getErrorDetails())
                    ? "Upload média WhatsApp échoué." : upload.getErrorDetails());
        }
        String mediaId = upload.getMessageId();
        // The local copy is stored under a random id. If storage fails the path is null and the
        // thread keeps only the media id.
        String storedPath = store(structureId, UUID.randomUUID().toString(), name, bytes);
        // Thread text is the trimmed caption, or a placeholder such as "[image] photo.jpg". The
        // raw caption, possibly null, goes to sendMediaMessage.
        String body = !blank(caption) ? caption.trim() : "[" + kind + "] " + name;
        // L'API n'accepte pas de citation sur un média : replyToProviderMessageId n'est pas transmis.
        return deliver(structureId, type, peers, createdBy, body, account, peer -> body,
                (to, rendered) -> List.of(new Part(rendered,
                        whatsAppService.sendMediaMessage(to, kind, mediaId, caption, name))),
                m -> {
                    // Runs on every message row of the send, before its status is set, so each row
                    // points to the same media.
                    m.setMessageType(kind.toUpperCase(Locale.ROOT));
                    m.setMediaId(mediaId);
                    m.setMediaMime(mime);
                    m.setFileName(name);
                    m.setMediaStoragePath(storedPath);
                });
    }

    public CrmWhatsAppDtos.SendResponse sendContact(CrmWhatsAppDtos.SendContactRequest request) {
        // The contact phone must be valid before anything else is checked.
        if (request == null || blank(request.contactName()) || !CrmWhatsAppPhoneNormalizer.isValid(request.contactPhone())) {
            throw new IllegalArgumentException("Nom et téléphone du contact à partager requis.");
        }
        requireStructure(request.structureId());
        String type = peerType(request.peerType());
        List<Client> peers = requirePeers(request.structureId(), type, request.clientId(), request.clientIds());
        StructureWhatsAppAccount account = accountService.requireEnabled(request.structureId());
        String contactName = request.contactName().trim();
        String contactPhone = request.contactPhone().trim();
        // This text is only what the thread and campaign show. The card itself is built by
        // sendContactMessage from the name and phone.
        String body = "Contact: " + contactName + "\n" + contactPhone;
        return deliver(request.structureId(), type, peers, request.createdBy(), body, account, peer -> body,
                (to, rendered) -> List.of(new Part(rendered, whatsAppService.sendContactMessage(to, contactName, contactPhone))),
                m -> m.setMessageType("CONTACT"));
    }

    /** Partage l'événement (rendez-vous) d'une tâche ; sans destinataire, le client de la tâche. */
    public CrmWhatsAppDtos.SendResponse sendTacheEvent(CrmWhatsAppDtos.SendTacheEventRequest request) {
        if (request == null || blank(request.tacheId())) {
            throw new IllegalArgumentException("tacheId requis.");
        }
        Structure structure = requireStructure(request.structureId());
        // The task must be live and belong to the request's structure, or it is reported as not
        // found.
        Tache tache = tacheRepository.findByIdAndDeleteAtIsNull(request.tacheId())
                .filter(t -> request.structureId().equals(t.getStructureId()))
                .orElseThrow(() -> new EntityNotFoundException("Tâche introuvable."));
        // With no recipient given, the task's own client is used. If the task has none either,
        // requirePeers throws "Aucun contact sélectionné."
        boolean noRecipient = blank(request.clientId()) && (request.clientIds() == null || request.clientIds().isEmpty());
        List<Client> peers = requirePeers(request.structureId(), "CLIENT",
                noRecipient ? tache.getClientId() : request.clientId(), request.clientIds());
        StructureWhatsAppAccount account = accountService.requireEnabled(request.structureId());
        String body = eventText(tache, structure);
        return deliver(request.structureId(), "CLIENT", peers, request.createdBy(), body, account, peer -> body,
                (to, rendered) -> textParts(to, rendered, null), m -> m.setMessageType("EVENT"));
    }

    /**
     * Builds the label (or "Rendez-vous"), then the start day, then either "(toute la journée)" or
     * the start hour. A same-day end adds " jusqu'à HH:mm" and another day adds " jusqu'au
     * dd/MM/yyyy HH:mm". For example 09:00 to 10:30 on one day gives "à 09:00 jusqu'à 10:30".
     * Description and structure name with address follow on their own lines.
     */
    private static String eventText(Tache tache, Structure structure) {
        StringBuilder out = new StringBuilder(blank(tache.getLabel()) ? "Rendez-vous" : tache.getLabel().trim());
        OffsetDateTime start = tache.getStartAt();
        OffsetDateTime end = tache.getEndAt();
        if (start != null) {
            out.append("\nLe ").append(start.format(DAY));
            if (Boolean.TRUE.equals(tache.getIsAllDay())) {
                out.append(" (toute la journée)");
            } else {
                out.append(" à ").append(start.format(HOUR));
                if (end != null) {
                    out.append(end.toLocalDate().equals(start.toLocalDate())
                            ? " jusqu'à " + end.format(HOUR) : " jusqu'au " + end.format(DAY) + " " + end.format(HOUR));
                }
            }
        }
        if (!blank(tache.getDescription())) {
            out.append("\n").append(tache.getDescription().trim());
        }
        if (structure != null && !blank(structure.getName())) {
            out.append("\n").append(structure.getName().trim());
            if (!blank(structure.getAdresse())) {
                out.append(" - ").append(structure.getAdresse().trim());
            }
        }
        return out.toString();
    }

    /**
     * WhatsAppTextSplitter cuts the text into chunks that are sent in order. Only the first chunk
     * quotes replyTo. The loop stops at the first failed or null response, so that chunk is the
     * last Part and the later chunks are never sent.
     */
    private List<Part> textParts(String to, String rendered, String replyTo) {
        List<Part> parts = new ArrayList<>();
        for (String chunk : WhatsAppTextSplitter.split(rendered)) {
            MessagingResponse response = whatsAppService.sendFreeTextMessage(to, chunk, parts.isEmpty() ? replyTo : null);
            parts.add(new Part(chunk, response));
            if (response == null || !response.isSuccess()) {
                break;
            }
        }
        return parts;
    }

    /**
     * Envoi groupé : une campagne, une ligne de remise par destinataire, un message de fil par message
     * WhatsApp. Téléphone invalide ou désinscription : ligne SKIPPED, sans appel à Meta.
     */
    private CrmWhatsAppDtos.SendResponse deliver(String structureId, String peerType, List<Client> peers,
                                                 String createdBy, String snapshot, StructureWhatsAppAccount account,
                                                 Function<Client, String> render, PeerSender sender,
                                                 Consumer<CrmWhatsAppMessage> decorate) {
        // The campaign is saved as RUNNING first, so its id exists for every delivery and message
        // row written in the loop.
        CrmWhatsAppCampaign campaign = new CrmWhatsAppCampaign();
        campaign.setStructureId(structureId);
        campaign.setBodySnapshot(snapshot);
        campaign.setCreatedBy(createdBy);
        campaign.setStatus("RUNNING");
        campaign.setRecipientCount(peers.size());
        campaign = campaignRepository.save(campaign);
        int ok = 0;
        int fail = 0;
        int skipped = 0;
        List<CrmWhatsAppDtos.DeliveryResult> results = new ArrayList<>();
        for (Client peer : peers) {
            String phone = CrmWhatsAppPhoneNormalizer.waIdForSend(peer.getTelephone());
            // Rendering happens before the skip check, so skipped rows still store the text they
            // would have received.
            String rendered = render.apply(peer);
            CrmWhatsAppDelivery delivery = new CrmWhatsAppDelivery();
            delivery.setCampaignId(campaign.getId());
            delivery.setStructureId(structureId);
            delivery.setClientId(peer.getId());
            delivery.setPhone(phone);
            delivery.setBodyRendered(rendered);
            // A skipped recipient gets a SKIPPED delivery row and no thread message, and no send
            // is attempted.
            String skip = skipReason(peer, phone);
            if (skip != null) {
                delivery.setStatus("SKIPPED");
                delivery.setErrorMessage(skip);
                deliveryRepository.save(delivery);
                skipped++;
                results.add(new CrmWhatsAppDtos.DeliveryResult(peer.getId(), name(peer), phone, "SKIPPED", rendered, null, skip));
                continue;
            }
            List<Part> parts;
            try {
                // callWith runs the send with this structure's account bound.
                parts = WhatsAppAccountContext.callWith(account, () -> sender.send(phone, rendered));
            } catch (RuntimeException e) {
                // An exception becomes one failed Part, so the error is recorded and the remaining
                // recipients are still processed.
                parts = List.of(new Part(rendered, MessagingResponse.error(CHANNEL, phone, e.getMessage())));
            }
            List<String> ids = new ArrayList<>();
            String error = null;
            // Each Part becomes its own thread row. decorate runs before status and provider id
            // are set, so it cannot override them.
            for (Part part : parts) {
                boolean success = part.response() != null && part.response().isSuccess();
                CrmWhatsAppMessage message = outbound(structureId, part.body(), phone, peerType, peer.getId());
                message.setCampaignId(campaign.getId());
                if (decorate != null) {
                    decorate.accept(message);
                }
                message.setStatus(success ? "SENT" : "FAILED");
                if (success) {
                    message.setProviderMessageId(part.response().getMessageId());
                    ids.add(part.response().getMessageId());
                } else {
                    // The error kept is that of the last failed part, with a generic message when
                    // the response or its details are missing.
                    error = part.response() == null || blank(part.response().getErrorDetails())
                            ? "Échec d'envoi WhatsApp." : part.response().getErrorDetails();
                    message.setErrorMessage(error);
                }
                messageRepository.save(message);
            }
            // A recipient counts as SENT only if no part failed and at least one succeeded. A
            // failure on the second chunk makes the delivery FAILED, even though the first chunk
            // went out.
            boolean sent = error == null && !ids.isEmpty();
            delivery.setStatus(sent ? "SENT" : "FAILED");
            // Only the first chunk's provider id is kept on the delivery. Status webhooks for
            // later chunks match only their message rows.
            delivery.setProviderMessageId(ids.isEmpty() ? null : ids.get(0));
            delivery.setErrorMessage(sent ? null : (error == null ? "Échec d'envoi WhatsApp." : error));
            deliveryRepository.save(delivery);
            if (sent) {
                ok++;
            } else {
                fail++;
            }
            results.add(new CrmWhatsAppDtos.DeliveryResult(peer.getId(), name(peer), phone, delivery.getStatus(),
                    rendered, delivery.getProviderMessageId(), delivery.getErrorMessage(), ids));
        }
        campaign.setSentOk(ok);
        campaign.setSentFail(fail);
        campaign.setSentSkipped(skipped);
        campaign.setCompletedAt(OffsetDateTime.now());
        // COMPLETED needs zero failures and zero skips. Otherwise the campaign is PARTIAL when any
        // recipient succeeded, else FAILED. For example 4 sent and 1 skipped gives PARTIAL, and 0
        // sent with 2 skipped gives FAILED.
        campaign.setStatus(fail == 0 && skipped == 0 ? "COMPLETED" : ok > 0 ? "PARTIAL" : "FAILED");
        campaign = campaignRepository.save(campaign);
        // One notification covers the whole send, with no thread id.
        notifyChange(structureId, "out", null);
        return new CrmWhatsAppDtos.SendResponse(campaign.getId(), campaign.getStatus(), peers.size(), ok, fail, skipped, results);
    }

    /**
     * An invalid phone is checked before opt-out. null means the recipient can be sent to, and
     * transient peers always have opt-out false.
     */
    private static String skipReason(Client peer, String phone) {
        if (!CrmWhatsAppPhoneNormalizer.isValid(phone)) {
            return "Téléphone manquant ou invalide";
        }
        return Boolean.TRUE.equals(peer.getWhatsappOptOut()) ? "Ce contact s'est désinscrit des messages WhatsApp." : null;
    }

    /**
     * A requested kind among the five listed wins. Otherwise the MIME prefix decides, and anything
     * else is a document: "photo" with "image/png" gives image, and "application/pdf" gives
     * document. sticker is only ever chosen on request.
     */
    private static String mediaKind(String requested, String mime) {
        String kind = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
        if (Set.of("image", "video", "audio", "document", "sticker").contains(kind)) {
            return kind;
        }
        String m = mime.toLowerCase(Locale.ROOT);
        return m.startsWith("image/") ? "image" : m.startsWith("video/") ? "video" : m.startsWith("audio/") ? "audio" : "document";
    }

    /* ── Destinataires ──────────────────────────────────────────────── */

    /**
     * Destinataires d'un envoi, dans l'ordre et sans doublon. Une clé {@code contact:}/{@code orphan:}
     * donne la fiche client de ce numéro, sinon une fiche transitoire (non enregistrée) d'id
     * {@code contact:<waId>} ; un fournisseur, collaborateur ou code promo donne aussi une fiche
     * transitoire portant son nom et son téléphone. Les ids introuvables sont ignorés.
     */
    public List<Client> resolveSendPeers(String structureId, String peerType, String clientId, List<String> clientIds) {
        // clientId comes first, then clientIds in their order, trimmed, with exact repeats and
        // blanks dropped.
        List<String> ids = new ArrayList<>();
        if (!blank(clientId)) {
            ids.add(clientId.trim());
        }
        if (clientIds != null) {
            clientIds.stream().filter(id -> !blank(id)).map(String::trim).filter(id -> !ids.contains(id)).forEach(ids::add);
        }
        String type = peerType(peerType);
        List<Client> out = new ArrayList<>();
        for (String id : ids) {
            Client peer;
            // A contact key is resolved by phone whatever the peer type, and only then does the
            // peer type pick a repository.
            if (CrmWhatsAppDtos.isContactKey(id)) {
                String phone = CrmWhatsAppDtos.phoneFromContactKey(id);
                // The transient fallback uses the thread key as id and the WhatsApp profile name
                // of the number's latest message, if one is known.
                peer = findClientByPhone(structureId, phone)
                        .orElseGet(() -> transientPeer(CrmWhatsAppPhoneNormalizer.threadKey(phone), structureId,
                                profileNameFor(structureId, phone), phone));
            } else {
                peer = switch (type) {
                    // Supplier, collaborator and promo-code records must belong to the structure,
                    // or they are ignored like unknown ids.
                    case "FOURNISSEUR" -> fourniseurRepository.findByIdAndDeleteAtIsNull(id)
                            .filter(f -> structureId.equals(f.getStructureId()))
                            .map(f -> transientPeer(f.getId(), structureId, f.getNom(), f.getPhone())).orElse(null);
                    case "COLLABORATEUR" -> userAccountRepository.findByIdAndDeleteAtIsNull(id)
                            .filter(u -> structureId.equals(u.getStructureId()))
                            .map(u -> transientPeer(u.getId(), structureId,
                                    (Objects.toString(u.getFirstName(), "") + " " + Objects.toString(u.getLastName(), "")).trim(),
                                    u.getPhone())).orElse(null);
                    case "CODE_PROMO" -> codePromoClientRepository.findByIdAndDeleteAtIsNull(id)
                            .filter(p -> structureId.equals(p.getStructureId()))
                            .map(p -> transientPeer(p.getId(), structureId,
                                    blank(p.getNomDuPromoteur()) ? p.getCodePromo() : p.getNomDuPromoteur(),
                                    p.getNumeroDuPromoteur())).orElse(null);
                    default -> clientRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId).orElse(null);
                };
            }
            // A second dedup on the resolved id, so two keys pointing to the same client give one
            // recipient.
            if (peer != null && out.stream().noneMatch(c -> Objects.equals(c.getId(), peer.getId()))) {
                out.add(peer);
            }
        }
        return out;
    }

    /**
     * Same as resolveSendPeers, but an empty result throws. Each send method relies on this before
     * touching the account.
     */
    private List<Client> requirePeers(String structureId, String peerType, String clientId, List<String> clientIds) {
        List<Client> peers = resolveSendPeers(structureId, peerType, clientId, clientIds);
        if (peers.isEmpty()) {
            throw new IllegalArgumentException("Aucun contact sélectionné.");
        }
        return peers;
    }

    /**
     * The name falls back to the phone, so a display name is never blank when a phone exists.
     * Opt-out is forced false, which makes skipReason look only at the phone.
     */
    private static Client transientPeer(String id, String structureId, String name, String phone) {
        Client client = new Client();
        client.setId(id);
        client.setStructureId(structureId);
        client.setNomComplet(blank(name) ? phone : name);
        client.setTelephone(phone);
        client.setWhatsappOptOut(false);
        return client;
    }

    /** Fiche client de la structure dont le téléphone correspond au numéro (formats +237, 237, local). */
    private Optional<Client> findClientByPhone(String structureId, String phone) {
        // Tries the digits-only form, then the waId, then for a 237 number its local part: waId
        // 237690000000 also tries 690000000. Blank variants are skipped, and the first variant
        // with any match returns its first row.
        String waId = CrmWhatsAppPhoneNormalizer.toWaId(phone);
        Set<String> variants = new LinkedHashSet<>();
        variants.add(CrmWhatsAppPhoneNormalizer.digitsOnly(phone));
        variants.add(waId);
        if (waId.startsWith("237") && waId.length() > 9) {
            variants.add(waId.substring(3));
        }
        for (String variant : variants) {
            if (variant.isBlank()) {
                continue;
            }
            List<Client> found = clientRepository.findByStructureIdAndTelephoneLoose(structureId, variant);
            if (!found.isEmpty()) {
                return Optional.of(found.get(0));
            }
        }
        return Optional.empty();
    }

    private String profileNameFor(String structureId, String phone) {
        // The latest message may be outbound, in which case no profile name is returned.
        CrmWhatsAppMessage last = latestMessageByPhone(structureId, phone);
        return last == null ? null : last.getWaProfileName();
    }

    /* ── Discussions ────────────────────────────────────────────────── */

    public List<CrmWhatsAppDtos.CrmWhatsAppContact> unifiedDiscussions(String structureId, boolean unreadOnly, String q) {
        // Shortcut with no activity filter and no period.
        return unifiedDiscussions(structureId, unreadOnly, q, null, null, null);
    }

    /**
     * Contacts de la structure (clients, fournisseurs, collaborateurs, codes promo) et numéros ayant
     * échangé des messages, fusionnés par numéro, du plus récemment actif au moins récent.
     * {@code activityFilter} : IN (a écrit), OUT (a reçu), NONE (aucun échange) sur la période ;
     * vide avec une période : un échange quelconque sur la période.
     */
    public List<CrmWhatsAppDtos.CrmWhatsAppContact> unifiedDiscussions(String structureId, boolean unreadOnly, String q,
                                                                      String activityFilter, OffsetDateTime periodStart,
                                                                      OffsetDateTime periodEnd) {
        requireStructure(structureId);
        List<CrmWhatsAppDtos.CrmWhatsAppContact> rows = contacts(structureId);
        // The query is matched as a lowercase substring of the display name or profile name. Its
        // digits alone are matched against the phone's digits, so "69 00" searches "6900".
        String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        String digits = query.replaceAll("\\D", "");
        // null means no activity filtering. isNoActivity turns the filter into exclusion: rows
        // whose number appears in the set are dropped instead of kept.
        Set<String> active = activityFilter(structureId, activityFilter, periodStart, periodEnd);
        boolean none = isNoActivity(activityFilter);
        return rows.stream()
                .filter(c -> !unreadOnly || c.unreadCount() > 0)
                .filter(c -> query.isEmpty()
                        || Objects.toString(c.displayName(), "").toLowerCase(Locale.ROOT).contains(query)
                        || Objects.toString(c.whatsappProfileName(), "").toLowerCase(Locale.ROOT).contains(query)
                        || (!digits.isEmpty() && CrmWhatsAppPhoneNormalizer.digitsOnly(c.phone()).contains(digits)))
                .filter(c -> active == null || active.contains(Objects.toString(c.phone(), "")) != none)
                .toList();
    }

    public CrmWhatsAppDtos.DiscussionPage discussionPage(String structureId, boolean unreadOnly, String q,
                                                        String activityFilter, OffsetDateTime periodStart,
                                                        OffsetDateTime periodEnd, int offset, int limit, String snapshotId) {
        long now = System.currentTimeMillis();
        // Expired snapshots are purged on every call, from every structure.
        snapshots.values().removeIf(s -> now - s.createdAt() > SNAPSHOT_TTL_MS);
        Snapshot snapshot = blank(snapshotId) ? null : snapshots.get(snapshotId);
        String id = snapshotId;
        // A blank, unknown, expired or foreign snapshot id builds a fresh list under a new id. A
        // reused snapshot ignores the filters passed in, so callers must drop snapshotId when
        // filters change.
        if (snapshot == null || !snapshot.structureId().equals(structureId)) {
            id = UUID.randomUUID().toString();
            snapshot = new Snapshot(structureId,
                    unifiedDiscussions(structureId, unreadOnly, q, activityFilter, periodStart, periodEnd), now);
            snapshots.put(id, snapshot);
        }
        List<CrmWhatsAppDtos.CrmWhatsAppContact> rows = snapshot.rows();
        // The offset is clamped to [0, size] and the limit is at least 1. For example 45 rows,
        // offset 40 and limit 20 give rows 40 to 44 with hasMore false.
        int from = Math.min(Math.max(0, offset), rows.size());
        int to = Math.min(rows.size(), from + Math.max(1, limit));
        return new CrmWhatsAppDtos.DiscussionPage(List.copyOf(rows.subList(from, to)), to < rows.size(), id);
    }

    /** Numéros (waId) actifs sur la période dans le sens demandé ; null sans filtre d'activité. */
    private Set<String> activityFilter(String structureId, String filter, OffsetDateTime start, OffsetDateTime end) {
        // Returns null only when there is no filter and no period. A lone period counts messages
        // in either direction.
        if (blank(filter) && start == null && end == null) {
            return null;
        }
        // Open bounds default to the epoch and to one day after now, so future-dated rows still
        // count.
        OffsetDateTime from = start != null ? start : OffsetDateTime.parse("1970-01-01T00:00:00Z");
        OffsetDateTime to = end != null ? end : OffsetDateTime.now().plusDays(1);
        String f = blank(filter) ? "" : filter.trim().toUpperCase(Locale.ROOT);
        // Prefixes IN or RECEIV select inbound, OUT or SENT select outbound, and anything else
        // both.
        List<String> directions = f.startsWith("IN") || f.startsWith("RECEIV") ? List.of("IN")
                : f.startsWith("OUT") || f.startsWith("SENT") ? List.of("OUT") : List.of("IN", "OUT");
        Set<String> phones = new LinkedHashSet<>();
        for (String direction : directions) {
            for (Object[] row : messageRepository.findPhonesWithDirectionInPeriod(structureId, direction, from, to)) {
                // Each row is [phone, thread key]. The thread key supplies the number when the
                // phone is missing.
                String waId = waIdOf((String) row[0], (String) row[1]);
                if (!waId.isBlank()) {
                    phones.add(waId);
                }
            }
        }
        return phones;
    }

    private static boolean isNoActivity(String filter) {
        String f = filter == null ? "" : filter.trim().toUpperCase(Locale.ROOT);
        return f.startsWith("NONE") || f.startsWith("NO_") || f.startsWith("INACTIVE");
    }

    /** Ligne de discussion en construction, indexée par waId (ou par id pour un contact sans numéro). */
    private static final class Entry {
        String waId = "";
        String phone;
        String name;
        String clientId;
        String fournisseurId;
        String collaborateurId;
        String codePromoId;
        String profileImage;
        String waProfileName;
        final Set<String> roles = new LinkedHashSet<>();
        final Set<String> threadIds = new LinkedHashSet<>();
        OffsetDateTime lastAt;
        CrmWhatsAppMessage last;
        long unread;
    }

    private List<CrmWhatsAppDtos.CrmWhatsAppContact> contacts(String structureId) {
        Map<String, Entry> entries = new LinkedHashMap<>();
        Map<String, String> keyByDomainId = new HashMap<>();
        // Families are merged in order: clients, suppliers, collaborators, then promo codes. The
        // first record with a name names the row.
        for (Client c : clientRepository.findAllByStructureIdAndDeleteAtIsNull(structureId)) {
            Entry e = domainEntry(entries, keyByDomainId, c.getId(), c.getTelephone(), c.getNomComplet(),
                    c.getClientStatus() == ClientStatus.PROSPECT ? "PROSPECT" : "CLIENT");
            // Image and profile name come only from the first client with this number.
            if (e.clientId == null) {
                e.clientId = c.getId();
                e.profileImage = blankToNull(c.getProfileImage());
                e.waProfileName = blankToNull(c.getWhatsappProfileName());
            }
        }
        fourniseurRepository.findAllActiveByStructureId(structureId).forEach(f -> {
            Entry e = domainEntry(entries, keyByDomainId, f.getId(), f.getPhone(), f.getNom(), "FOURNISSEUR");
            if (e.fournisseurId == null) e.fournisseurId = f.getId();
        });
        userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structureId).forEach(u -> {
            Entry e = domainEntry(entries, keyByDomainId, u.getId(), u.getPhone(),
                    (Objects.toString(u.getFirstName(), "") + " " + Objects.toString(u.getLastName(), "")).trim(),
                    "COLLABORATEUR");
            if (e.collaborateurId == null) e.collaborateurId = u.getId();
        });
        codePromoClientRepository.findAllByStructureIdAndDeleteAtIsNullOrderByCodePromoAsc(structureId).forEach(p -> {
            Entry e = domainEntry(entries, keyByDomainId, p.getId(), p.getNumeroDuPromoteur(),
                    blank(p.getNomDuPromoteur()) ? p.getCodePromo() : p.getNomDuPromoteur(), "CODE_PROMO");
            if (e.codePromoId == null) e.codePromoId = p.getId();
        });

        // Fils de messages : (téléphone, clé de fil, dernier échange).
        Map<String, String> keyByThreadId = new HashMap<>();
        Map<String, String> keyByPhone = new HashMap<>();
        Set<String> orphanPhones = new LinkedHashSet<>();
        // Each grouped row is [phone, thread key, latest time].
        for (Object[] row : messageRepository.findActivityGroups(structureId)) {
            String phone = (String) row[0];
            String threadId = (String) row[1];
            String waId = waIdOf(phone, threadId);
            // The key is the waId when it can be derived. Otherwise a thread key naming a known
            // record joins that record's row, and any other thread key gets "id:<key>". Rows with
            // neither phone nor thread key are skipped.
            String key = !waId.isBlank() ? waId : threadId == null ? null : keyByDomainId.getOrDefault(threadId, "id:" + threadId);
            if (key == null) {
                continue;
            }
            Entry e = entries.computeIfAbsent(key, k -> new Entry());
            if (!waId.isBlank()) {
                e.waId = waId;
            }
            if (threadId != null) {
                e.threadIds.add(threadId);
                keyByThreadId.put(threadId, key);
            } else if (phone != null) {
                orphanPhones.add(phone);
            }
            if (phone != null) {
                keyByPhone.put(phone, key);
            }
            OffsetDateTime at = (OffsetDateTime) row[2];
            // The most recent group time is kept as the activity time until a latest message is
            // found.
            if (at != null && (e.lastAt == null || at.isAfter(e.lastAt))) {
                e.lastAt = at;
            }
        }
        List<CrmWhatsAppMessage> latest = new ArrayList<>();
        // Latest messages and unread counts for thread keys are fetched in batch. Orphan unread
        // counts cost one query per phone.
        if (!keyByThreadId.isEmpty()) {
            latest.addAll(messageRepository.findLatestByClientIds(structureId, new ArrayList<>(keyByThreadId.keySet())));
            for (Object[] row : messageRepository.countUnreadGroupedByClientId(structureId, new ArrayList<>(keyByThreadId.keySet()))) {
                Entry e = entries.get(keyByThreadId.get((String) row[0]));
                if (e != null) e.unread += ((Number) row[1]).longValue();
            }
        }
        if (!orphanPhones.isEmpty()) {
            latest.addAll(messageRepository.findLatestByPhones(structureId, new ArrayList<>(orphanPhones)));
            for (String phone : orphanPhones) {
                Entry e = entries.get(keyByPhone.get(phone));
                if (e != null) e.unread += messageRepository.countUnreadOrphans(structureId, phone);
            }
        }
        for (CrmWhatsAppMessage m : latest) {
            String key = m.getClientId() != null ? keyByThreadId.get(m.getClientId()) : keyByPhone.get(m.getPhone());
            Entry e = key == null ? null : entries.get(key);
            // When several threads feed one row, the message with the latest createAt wins.
            if (e != null && (e.last == null || compareAt(m, e.last) > 0)) {
                e.last = m;
            }
        }

        List<Map.Entry<String, Entry>> sorted = new ArrayList<>(entries.entrySet());
        // Most recent activity first, rows with no activity last, then by name ignoring case.
        sorted.sort(Comparator.comparing((Map.Entry<String, Entry> x) -> lastAt(x.getValue()),
                        Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(x -> Objects.toString(x.getValue().name, "").toLowerCase(Locale.ROOT)));
        List<CrmWhatsAppDtos.CrmWhatsAppContact> rows = new ArrayList<>();
        for (Map.Entry<String, Entry> item : sorted) {
            Entry e = item.getValue();
            boolean hasPhone = !e.waId.isBlank();
            String phone = hasPhone ? e.waId : e.phone;
            String waName = e.waProfileName;
            // When no client profile name exists, the name falls back to the one carried by the
            // last message, if that message was inbound.
            if (waName == null && e.last != null && "IN".equalsIgnoreCase(e.last.getDirection())) {
                waName = blankToNull(e.last.getWaProfileName());
            }
            // Display name priority: record name, then WhatsApp profile name, then phone.
            String display = !blank(e.name) ? e.name.trim() : waName != null ? waName : phone;
            // A row with a number is keyed contact:<waId>. Otherwise it takes the first family id
            // present, or the key without its "id:" prefix.
            String contactKey = hasPhone ? CrmWhatsAppDtos.contactKey(e.waId)
                    : java.util.stream.Stream.of(e.clientId, e.fournisseurId, e.collaborateurId, e.codePromoId)
                    .filter(Objects::nonNull).findFirst().orElse(item.getKey().replaceFirst("^id:", ""));
            OffsetDateTime lastAt = lastAt(e);
            rows.add(new CrmWhatsAppDtos.CrmWhatsAppContact(contactKey, phone, display, e.clientId, e.fournisseurId,
                    e.collaborateurId, e.codePromoId, List.copyOf(e.roles), e.last == null ? null : preview(e.last),
                    lastAt == null ? null : lastAt.format(ISO), e.last == null ? null : e.last.getDirection(), e.unread,
                    hasPhone, e.profileImage, waName));
        }
        return rows;
    }

    /**
     * A record without a usable number gets its own "id:<id>" row and never merges with others.
     * keyByDomainId lets message threads keyed by that id find the row.
     */
    private static Entry domainEntry(Map<String, Entry> entries, Map<String, String> keyByDomainId, String id,
                                     String phone, String name, String role) {
        String waId = CrmWhatsAppPhoneNormalizer.toWaId(phone);
        String key = waId.isBlank() ? "id:" + id : waId;
        Entry e = entries.computeIfAbsent(key, k -> new Entry());
        e.waId = waId;
        if (e.phone == null) e.phone = blankToNull(phone);
        if (blank(e.name) && !blank(name)) e.name = name;
        e.roles.add(role);
        keyByDomainId.put(id, key);
        return e;
    }

    private static OffsetDateTime lastAt(Entry e) {
        // The latest message's time wins over the grouped time when it has one.
        return e.last != null && e.last.getCreateAt() != null ? e.last.getCreateAt() : e.lastAt;
    }

    /** waId d'une ligne de message : son téléphone, à défaut le numéro de sa clé de fil. */
    private static String waIdOf(String phone, String threadId) {
        String waId = CrmWhatsAppPhoneNormalizer.toWaId(phone);
        if (waId.isBlank() && CrmWhatsAppDtos.isContactKey(threadId)) {
            waId = CrmWhatsAppPhoneNormalizer.toWaId(CrmWhatsAppDtos.phoneFromContactKey(threadId));
        }
        return waId;
    }

    /**
     * A message without a time sorts before any message with one.
     */
    private static int compareAt(CrmWhatsAppMessage a, CrmWhatsAppMessage b) {
        OffsetDateTime x = a.getCreateAt();
        OffsetDateTime y = b.getCreateAt();
        return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
    }

    /**
     * A body over 200 characters becomes its first 197 plus "…". An empty body shows the
     * lowercased type, such as "[image]", or "[text]" by default.
     */
    private static String preview(CrmWhatsAppMessage m) {
        String body = m.getBody() == null ? "" : m.getBody().trim();
        if (!body.isEmpty()) {
            return body.length() > 200 ? body.substring(0, 197) + "…" : body;
        }
        return "[" + Objects.toString(m.getMessageType(), "TEXT").toLowerCase(Locale.ROOT) + "]";
    }

    /* ── Conversation ───────────────────────────────────────────────── */

    public List<CrmWhatsAppDtos.ConversationItem> conversation(String structureId, String clientId) {
        // Returns the whole thread, in the order the repository query gives.
        ThreadRef thread = thread(structureId, clientId);
        return messageRepository.findThreadByPhone(structureId, thread.keys(), thread.phones()).stream()
                .map(this::toItem).toList();
    }

    /** Une page de l'historique, les plus récents d'abord en base, rendue dans l'ordre chronologique. */
    public CrmWhatsAppDtos.ConversationPage conversationPage(String structureId, String clientId, int limit,
                                                            OffsetDateTime before, String beforeId) {
        ThreadRef thread = thread(structureId, clientId);
        // The size is clamped to 1..500. One extra row is fetched only to tell whether older
        // messages remain.
        int size = Math.min(Math.max(1, limit), 500);
        PageRequest page = PageRequest.of(0, size + 1);
        List<CrmWhatsAppMessage> rows = before == null
                ? messageRepository.findThreadPage(structureId, thread.keys(), thread.phones(), page)
                : messageRepository.findThreadPageBefore(structureId, thread.keys(), thread.phones(), before,
                        beforeId == null ? "" : beforeId, page);
        boolean hasMore = rows.size() > size;
        List<CrmWhatsAppDtos.ConversationItem> items = new ArrayList<>(
                rows.subList(0, Math.min(size, rows.size())).stream().map(this::toItem).toList());
        // Rows come newest first from the query and are reversed so the page reads oldest to
        // newest.
        java.util.Collections.reverse(items);
        return new CrmWhatsAppDtos.ConversationPage(items, hasMore);
    }

    public CrmWhatsAppMessage latestMessageByPhone(String structureId, String phone) {
        // Returns null instead of throwing when the structure is blank or the phone invalid. The
        // thread here has no raw id key.
        if (blank(structureId) || !CrmWhatsAppPhoneNormalizer.isValid(phone)) {
            return null;
        }
        ThreadRef thread = threadForPhone(phone, null);
        List<CrmWhatsAppMessage> rows = messageRepository.findLatestInPhoneThread(structureId, thread.keys(),
                thread.phones(), PageRequest.of(0, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Marque le fil lu et envoie l'accusé de lecture WhatsApp du dernier message entrant non lu. */
    public void markRead(String structureId, String clientId) {
        ThreadRef thread = thread(structureId, clientId);
        // The unread inbound provider id is read before the update, since afterwards nothing would
        // still be unread.
        List<String> unread = messageRepository.findUnreadInboundProviderIds(structureId, thread.keys(), thread.phones(),
                PageRequest.of(0, 1));
        // The update runs in its own transaction, so rows are marked read even if the read receipt
        // fails later.
        Integer updated = new TransactionTemplate(transactionManager)
                .execute(status -> messageRepository.markPhoneThreadRead(structureId, thread.keys(), thread.phones()));
        if (!unread.isEmpty()) {
            try {
                // A read receipt goes out for the single id fetched only. A failure is logged at
                // debug level and does not undo the local update.
                withAccount(structureId, () -> whatsAppService.markIncomingRead(unread.get(0)));
            } catch (RuntimeException e) {
                log.debug("[WA-CRM] accusé de lecture {} : {}", unread.get(0), e.getMessage());
            }
        }
        // Listeners are notified only when at least one row changed.
        if (updated != null && updated > 0) {
            notifyChange(structureId, "read", clientId);
        }
    }

    private ThreadRef thread(String structureId, String clientId) {
        if (blank(structureId) || blank(clientId)) {
            throw new IllegalArgumentException("structureId et clientId requis.");
        }
        // A contact key carries its own phone. Any other id is looked up across the four record
        // families.
        String phone = CrmWhatsAppDtos.isContactKey(clientId)
                ? CrmWhatsAppDtos.phoneFromContactKey(clientId) : domainPhone(structureId, clientId);
        return threadForPhone(phone, clientId);
    }

    /**
     * keys holds the raw id, the thread key and the orphan-prefixed canonical number. phones holds
     * the canonical number, "+" plus it, the digits only, and the normalized form. Both lists are
     * filled with a fallback so IN queries never get an empty list: an invalid phone with raw id
     * "abc" gives keys [abc] and phones [abc].
     */
    private static ThreadRef threadForPhone(String phone, String rawId) {
        Set<String> keys = new LinkedHashSet<>();
        Set<String> phones = new LinkedHashSet<>();
        if (rawId != null) {
            keys.add(rawId);
        }
        if (CrmWhatsAppPhoneNormalizer.isValid(phone)) {
            String waId = CrmWhatsAppPhoneNormalizer.canonicalPhone(phone);
            keys.add(CrmWhatsAppPhoneNormalizer.threadKey(phone));
            keys.add(CrmWhatsAppDtos.ORPHAN_CLIENT_PREFIX + waId);
            phones.add(waId);
            phones.add("+" + waId);
            phones.add(CrmWhatsAppPhoneNormalizer.digitsOnly(phone));
            phones.add(CrmWhatsAppPhoneNormalizer.normalize(phone));
        }
        if (phones.isEmpty()) {
            // Sans numéro, seules les clés de fil comptent ; la liste IN ne peut pas être vide.
            phones.add(keys.isEmpty() ? "" : keys.iterator().next());
        }
        if (keys.isEmpty()) {
            keys.add(phones.iterator().next());
        }
        return new ThreadRef(new ArrayList<>(keys), new ArrayList<>(phones));
    }

    private String domainPhone(String structureId, String id) {
        // The first family that knows the id wins: client, supplier, collaborator, then promo
        // code. Non-client records must belong to the structure.
        return clientRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId).map(Client::getTelephone)
                .or(() -> fourniseurRepository.findByIdAndDeleteAtIsNull(id)
                        .filter(f -> structureId.equals(f.getStructureId())).map(f -> f.getPhone()))
                .or(() -> userAccountRepository.findByIdAndDeleteAtIsNull(id)
                        .filter(u -> structureId.equals(u.getStructureId())).map(u -> u.getPhone()))
                .or(() -> codePromoClientRepository.findByIdAndDeleteAtIsNull(id)
                        .filter(p -> structureId.equals(p.getStructureId())).map(p -> p.getNumeroDuPromoteur()))
                .orElse(null);
    }

    private CrmWhatsAppDtos.ConversationItem toItem(CrmWhatsAppMessage m) {
        // A message counts as read when readAt is set or its status is READ.
        return new CrmWhatsAppDtos.ConversationItem(m.getId(), m.getClientId(), m.getDirection(), m.getBody(),
                m.getPhone(), m.getStatus(), m.getProviderMessageId(),
                m.getCreateAt() == null ? null : m.getCreateAt().format(ISO),
                m.getReadAt() != null || "READ".equalsIgnoreCase(m.getStatus()),
                m.getMessageType(), m.getMediaId(), m.getMediaMime(), m.getFileName(), m.getReplyToProviderMessageId(),
                m.getReferralSourceId(), m.getReferralSourceType(), m.getReferralSourceUrl(), m.getReferralHeadline(),
                m.getReferralBody(), m.getReferralMediaType());
    }

    /* ── Médias, suppression, réactions ─────────────────────────────── */

    /** Octets du média d'un message : copie locale, sinon téléchargement Meta mis en cache. */
    public WhatsAppService.MediaBytes downloadMessageMedia(String structureId, String messageId) {
        CrmWhatsAppMessage m = requireMessage(structureId, messageId);
        // The stored copy wins when it exists and belongs to the structure. Otherwise the media is
        // fetched with the structure's account, if one is usable.
        byte[] local = loadStored(structureId, m.getMediaStoragePath());
        if (local != null) {
            return new WhatsAppService.MediaBytes(local, m.getMediaMime());
        }
        if (blank(m.getMediaId())) {
            throw new EntityNotFoundException("Aucun média pour ce message.");
        }
        WhatsAppService.MediaBytes media = withAccount(structureId, () -> whatsAppService.downloadMedia(m.getMediaId()));
        // The MIME type returned with the download wins over the recorded one.
        String mime = blank(media.mimeType()) ? m.getMediaMime() : media.mimeType();
        String path = store(structureId, m.getId(), blank(m.getFileName()) ? "media" : m.getFileName(), media.bytes());
        // The local path and MIME are saved only when storing succeeded. Otherwise the bytes are
        // still returned and the next call downloads again.
        if (path != null) {
            m.setMediaStoragePath(path);
            m.setMediaMime(mime);
            messageRepository.save(m);
        }
        return new WhatsAppService.MediaBytes(media.bytes(), mime);
    }

    /** Visuel de la publicité Click-to-WhatsApp d'un message (CDN Meta), mis en cache localement. */
    public WhatsAppService.MediaBytes downloadReferralMedia(String structureId, String messageId) {
        CrmWhatsAppMessage m = requireMessage(structureId, messageId);
        byte[] local = loadStored(structureId, m.getReferralMediaPath());
        if (local != null) {
            return new WhatsAppService.MediaBytes(local, m.getReferralMediaMime());
        }
        // The image URL is tried before the thumbnail, and each must pass allowedAssetUrl. A video
        // URL is never used.
        String url = WhatsAppAdCreativeParser.allowedAssetUrl(m.getReferralImageUrl()) ? m.getReferralImageUrl()
                : WhatsAppAdCreativeParser.allowedAssetUrl(m.getReferralThumbnailUrl()) ? m.getReferralThumbnailUrl() : null;
        if (url == null) {
            throw new EntityNotFoundException("Aucun visuel publicitaire pour ce message.");
        }
        ResponseEntity<byte[]> response = assetClient.getForEntity(URI.create(url.trim()), byte[].class);
        // An empty response body is stored and returned as zero bytes. A missing content type is
        // recorded as image/jpeg.
        byte[] bytes = response.getBody() == null ? new byte[0] : response.getBody();
        String mime = response.getHeaders().getContentType() == null ? "image/jpeg"
                : response.getHeaders().getContentType().toString();
        // The stored id carries a "referral-" prefix so it stays apart from the message's own
        // media copy.
        String path = store(structureId, "referral-" + m.getId(), "referral", bytes);
        if (path != null) {
            m.setReferralMediaPath(path);
            m.setReferralMediaMime(mime);
            messageRepository.save(m);
        }
        return new WhatsAppService.MediaBytes(bytes, mime);
    }

    public void deleteMessage(String structureId, String messageId) {
        CrmWhatsAppMessage m = requireMessage(structureId, messageId);
        // Removes only the local row and makes no WhatsApp API call.
        messageRepository.delete(m);
        notifyChange(structureId, "delete", m.getClientId());
    }

    /**
     * Supprime un message envoyé pour tous les postes de la structure : l'API Cloud ne retire pas un
     * message déjà remis, la ligne devient une trace {@code REVOKED} sans contenu.
     */
    public void revokeMessage(String structureId, String messageId) {
        CrmWhatsAppMessage m = requireMessage(structureId, messageId);
        // Only outbound rows can be revoked. The row is kept with its provider id, while body and
        // media references are replaced.
        if (!"OUT".equalsIgnoreCase(m.getDirection())) {
            throw new IllegalArgumentException("Seuls les messages envoyés peuvent être supprimés pour tous.");
        }
        m.setStatus("REVOKED");
        m.setBody("Message supprimé");
        m.setMediaId(null);
        m.setMediaStoragePath(null);
        m.setFileName(null);
        messageRepository.save(m);
        notifyChange(structureId, "delete", m.getClientId());
    }

    public void react(CrmWhatsAppDtos.ReactRequest request) {
        if (request == null || blank(request.structureId()) || blank(request.messageId())) {
            throw new IllegalArgumentException("structureId et messageId requis.");
        }
        CrmWhatsAppMessage target = requireMessage(request.structureId(), request.messageId());
        // Reactions need the target's provider id and phone, so unsent or failed rows are refused.
        if (blank(target.getProviderMessageId()) || blank(target.getPhone())) {
            throw new IllegalArgumentException("Ce message n'a pas été remis par WhatsApp.");
        }
        StructureWhatsAppAccount account = accountService.requireEnabled(request.structureId());
        // A null emoji is sent as an empty string.
        String emoji = request.emoji() == null ? "" : request.emoji();
        MessagingResponse response = WhatsAppAccountContext.callWith(account,
                () -> whatsAppService.sendReaction(target.getPhone(), target.getProviderMessageId(), emoji));
        // A refused reaction throws before anything is stored.
        if (response == null || !response.isSuccess()) {
            throw new IllegalArgumentException(response == null || blank(response.getErrorDetails())
                    ? "Réaction WhatsApp refusée." : response.getErrorDetails());
        }
        // The reaction is stored as its own outbound row, linked to the target through
        // replyToProviderMessageId and placed in the same thread.
        CrmWhatsAppMessage reaction = new CrmWhatsAppMessage();
        reaction.setStructureId(request.structureId());
        reaction.setDirection("OUT");
        reaction.setMessageType("REACTION");
        reaction.setBody(emoji);
        reaction.setReplyToProviderMessageId(target.getProviderMessageId());
        reaction.setProviderMessageId(response.getMessageId());
        reaction.setStatus("SENT");
        reaction.setPhone(target.getPhone());
        reaction.setClientId(target.getClientId());
        reaction.setPeerType(target.getPeerType());
        reaction.setPeerId(target.getPeerId());
        messageRepository.save(reaction);
        notifyChange(request.structureId(), "out", target.getClientId());
    }

    /** Support : supprime tous les messages WhatsApp de toutes les structures. */
    public Map<String, Object> purgeAllConversations() {
        // Structures and the count are read before the batch delete, which afterwards clears every
        // structure's messages in one statement.
        List<String> structures = messageRepository.findDistinctStructureIds();
        long count = messageRepository.count();
        messageRepository.deleteAllInBatch();
        // Cached discussion lists are dropped so no page shows deleted threads. Each affected
        // structure then gets a "sync" event.
        snapshots.clear();
        structures.forEach(id -> notifyChange(id, "sync", null));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("deleted", count);
        out.put("structures", structures.size());
        return out;
    }

    private CrmWhatsAppMessage requireMessage(String structureId, String messageId) {
        if (blank(structureId) || blank(messageId)) {
            throw new IllegalArgumentException("structureId et messageId requis.");
        }
        // The id is tried as a row id within the structure, then as a provider message id within
        // the structure.
        return messageRepository.findById(messageId).filter(m -> structureId.equals(m.getStructureId()))
                .or(() -> messageRepository.findByStructureIdAndProviderMessageId(structureId, messageId))
                .orElseThrow(() -> new EntityNotFoundException("Message introuvable."));
    }

    private byte[] loadStored(String structureId, String path) {
        // A path not owned by this structure is treated as absent. Empty or unreadable files also
        // give null, so callers fall back to downloading.
        if (blank(path) || !FileStorageService.isOwnedCrmWhatsAppPath(structureId, path)) {
            return null;
        }
        try {
            byte[] bytes = fileStorageService.loadCrmWhatsAppBytesForStructure(structureId, path);
            return bytes == null || bytes.length == 0 ? null : bytes;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Copie locale d'un média ; null si le stockage échoue (le média reste lisible chez Meta). */
    private String store(String structureId, String storedId, String fileName, byte[] bytes) {
        try {
            // Failures are logged and yield null. Callers keep working with the media id alone.
            return fileStorageService.storeCrmWhatsAppBytes(structureId, storedId, fileName, bytes);
        } catch (RuntimeException e) {
            log.warn("[WA-CRM] stockage média {} : {}", storedId, e.getMessage());
            return null;
        }
    }

    /* ── Webhooks Meta ──────────────────────────────────────────────── */

    /**
     * Message reçu, écho d'un message envoyé depuis l'application WhatsApp Business, ou historique :
     * rattaché à la structure du numéro Meta, au fil du correspondant et à sa fiche client.
     * Un identifiant Meta déjà connu dans la structure n'est pas enregistré deux fois.
     */
    public void ingestInbound(CrmWhatsAppDtos.InboundPayload payload) {
        // Payloads without a sender phone are dropped silently.
        if (payload == null || blank(payload.fromPhone())) {
            return;
        }
        String structureId = structureFor(payload.phoneNumberId());
        // Unknown numbers are logged and dropped, so nothing is stored without a structure.
        if (blank(structureId)) {
            log.warn("[WA-CRM] numéro Meta {} sans structure : message {} ignoré",
                    payload.phoneNumberId(), payload.providerMessageId());
            return;
        }
        // Dedup is per structure on the provider id. Payloads without one are always stored.
        if (!blank(payload.providerMessageId())
                && messageRepository.findByStructureIdAndProviderMessageId(structureId, payload.providerMessageId()).isPresent()) {
            return;
        }
        boolean out = "OUT".equalsIgnoreCase(payload.direction());
        String type = blank(payload.messageType()) ? "TEXT" : payload.messageType().trim().toUpperCase(Locale.ROOT);
        // A button or interactive reply that quotes a sent message is passed to the campaign click
        // stats, before the message itself is stored.
        if (!out && ("BUTTON".equals(type) || "INTERACTIVE".equals(type)) && !blank(payload.replyToProviderMessageId())) {
            statsService.onClick(payload.replyToProviderMessageId(), payload.body());
        }
        Optional<Client> client = findClientByPhone(structureId, payload.fromPhone());
        CrmWhatsAppMessage m = new CrmWhatsAppMessage();
        m.setStructureId(structureId);
        m.setDirection(out ? "OUT" : "IN");
        m.setBody(payload.body());
        m.setMessageType(type);
        m.setMediaId(payload.mediaId());
        m.setMediaMime(payload.mimeType());
        m.setFileName(payload.fileName());
        m.setReplyToProviderMessageId(payload.replyToProviderMessageId());
        m.setProviderMessageId(blankToNull(payload.providerMessageId()));
        // Without a status, echoes default to SENT and inbound messages to RECEIVED.
        String status = blank(payload.status()) ? (out ? "SENT" : "RECEIVED") : payload.status().trim().toUpperCase(Locale.ROOT);
        m.setStatus(status);
        // The provider timestamp, possibly null, becomes the creation time.
        m.setCreateAt(payload.timestamp());
        if (!out) {
            m.setWaProfileName(blankToNull(payload.profileName()));
            // An inbound message that arrives already READ or PLAYED gets readAt, from its
            // timestamp or now, so it never counts as unread.
            if ("READ".equals(status) || "PLAYED".equals(status)) {
                m.setReadAt(payload.timestamp() != null ? payload.timestamp() : OffsetDateTime.now());
            }
        }
        CrmWhatsAppDtos.AdReferral referral = payload.referral();
        if (referral != null && referral.present()) {
            m.setReferralSourceId(referral.sourceId());
            m.setReferralSourceType(referral.sourceType());
            m.setReferralSourceUrl(referral.sourceUrl());
            m.setReferralHeadline(referral.headline());
            m.setReferralBody(referral.body());
            m.setReferralMediaType(referral.mediaType());
            m.setReferralImageUrl(referral.imageUrl());
            m.setReferralVideoUrl(referral.videoUrl());
            m.setReferralThumbnailUrl(referral.thumbnailUrl());
        }
        // Sets the canonical phone and thread key. A phone that does not canonicalize leaves both
        // unset.
        attachOutboundToThread(m, payload.fromPhone());
        // Only client records are tagged as peers. Other families stay untagged on incoming
        // messages.
        client.ifPresent(c -> tagOutboundPeer(m, c.getClientStatus() == ClientStatus.PROSPECT ? "PROSPECT" : "CLIENT", c.getId()));
        messageRepository.save(m);
        // The client's stored profile name is refreshed only from inbound messages whose trimmed
        // name differs, after the message is saved.
        client.filter(c -> !out && !blank(payload.profileName())
                        && !payload.profileName().trim().equals(c.getWhatsappProfileName()))
                .ifPresent(c -> {
                    c.setWhatsappProfileName(payload.profileName().trim());
                    clientRepository.save(c);
                });
        notifyChange(structureId, out ? "out" : "in", m.getClientId());
    }

    /** Structure du numéro Meta ; le numéro de {@code messaging.whatsapp.*} relève de la structure par défaut. */
    private String structureFor(String phoneNumberId) {
        // A registered account wins. A blank id or the configured default phone id maps to the
        // default structure, and anything else returns null.
        Optional<StructureWhatsAppAccount> account = accountService.findByPhoneAccountId(phoneNumberId);
        if (account.isPresent()) {
            return account.get().getStructureId();
        }
        if (blank(phoneNumberId) || phoneNumberId.trim().equals(Objects.toString(whatsAppConfig.getPhoneAccountId(), "").trim())) {
            return whatsAppConfig.getDefaultStructureId();
        }
        return null;
    }

    /**
     * Statut de remise Meta (sent, delivered, read, failed) appliqué aux messages, lignes de campagne
     * et messages planifiés portant ce wamid, sans jamais revenir en arrière (lu reste lu).
     */
    public void applyProviderStatus(String providerMessageId, String status, String errors) {
        // Statuses are matched without regard to case, and only sent, delivered, read and failed
        // are applied.
        if (blank(providerMessageId) || blank(status)) {
            return;
        }
        String mapped = status.trim().toUpperCase(Locale.ROOT);
        if (!STATUS_RANK.containsKey(mapped) && !"FAILED".equals(mapped)) {
            return;
        }
        // The error is set only for failures, with a generic message when none is provided.
        String error = "FAILED".equals(mapped) ? (blank(errors) ? "Échec de remise WhatsApp." : errors) : null;
        Set<String> structures = new LinkedHashSet<>();
        for (CrmWhatsAppMessage m : messageRepository.findAllByProviderMessageId(providerMessageId)) {
            // Only outbound rows change. A status that does not move forward leaves the row as it
            // is.
            if ("OUT".equalsIgnoreCase(m.getDirection()) && advances(m.getStatus(), mapped)) {
                m.setStatus(mapped);
                if (error != null) m.setErrorMessage(error);
                messageRepository.save(m);
                structures.add(m.getStructureId());
            }
        }
        for (CrmWhatsAppDelivery d : deliveryRepository.findAllByProviderMessageId(providerMessageId)) {
            if (!advances(d.getStatus(), mapped)) {
                continue;
            }
            d.setStatus(mapped);
            // A failed delivery is saved here and its run is recounted. Other statuses are set on
            // the row and handed to statsService.onDeliveryStatus, which is not followed by a save
            // in this method.
            if (error != null) {
                d.setErrorMessage(error);
                deliveryRepository.save(d);
                if (!blank(d.getRunId())) statsService.recount(d.getRunId());
            } else {
                statsService.onDeliveryStatus(d, mapped);
            }
        }
        for (CrmWhatsAppScheduled s : scheduledRepository.findAllByWhatsappMessageId(providerMessageId)) {
            if (advances(s.getWhatsappStatus(), mapped)) {
                s.setWhatsappStatus(mapped);
                if (error != null) s.setErrorMessage(error);
                scheduledRepository.save(s);
            }
        }
        // Only structures whose message rows changed are notified. Delivery and scheduled changes
        // alone trigger no event.
        structures.forEach(id -> notifyChange(id, "status", null));
    }

    /**
     * A regular status must raise the rank: SENT to READ passes, READ to DELIVERED does not.
     * FAILED is accepted only below DELIVERED and when the row is not already FAILED, so a
     * delivered or read message never turns into a failure.
     */
    private static boolean advances(String current, String next) {
        int rank = STATUS_RANK.getOrDefault(current == null ? "" : current.toUpperCase(Locale.ROOT), 0);
        return "FAILED".equals(next) ? rank < 2 && !"FAILED".equalsIgnoreCase(current) : STATUS_RANK.get(next) > rank;
    }

    /* ── Messages sortants enregistrés par les autres services ──────── */

    /** Rattache un message au fil de son correspondant : téléphone canonique et clé {@code contact:<waId>}. */
    public void attachOutboundToThread(CrmWhatsAppMessage message, String phone) {
        String canonical = CrmWhatsAppPhoneNormalizer.canonicalPhone(phone);
        // An unusable phone leaves the message's phone and thread key unset.
        if (canonical.isBlank()) {
            return;
        }
        message.setPhone(canonical);
        message.setClientId(CrmWhatsAppPhoneNormalizer.threadKey(phone));
    }

    /** Interlocuteur du message : famille (CLIENT par défaut) et id de la fiche. */
    public void tagOutboundPeer(CrmWhatsAppMessage message, String peerType, String clientId) {
        // A blank peer type is stored as CLIENT, and a blank id as null.
        message.setPeerType(peerType(peerType));
        message.setPeerId(blankToNull(clientId));
    }

    /** Trace dans le fil un rappel planifié (modèle Meta) envoyé ou en échec. */
    public void recordScheduledOutbound(String structureId, String clientId, String phone, String body,
                                        boolean success, String providerMessageId, String error) {
        // Scheduled reminders are stored as TEMPLATE rows for a CLIENT peer. The error is kept
        // only when the send failed.
        CrmWhatsAppMessage m = outbound(structureId, body, phone, "CLIENT", clientId);
        m.setMessageType("TEMPLATE");
        m.setStatus(success ? "SENT" : "FAILED");
        m.setProviderMessageId(blankToNull(providerMessageId));
        m.setErrorMessage(success ? null : error);
        messageRepository.save(m);
        notifyChange(structureId, "out", m.getClientId());
    }

    /**
     * Base outbound row: OUT, TEXT, attached to the phone's thread and tagged with its peer.
     * Callers set status and provider id.
     */
    private CrmWhatsAppMessage outbound(String structureId, String body, String phone, String peerType, String peerId) {
        CrmWhatsAppMessage m = new CrmWhatsAppMessage();
        m.setStructureId(structureId);
        m.setDirection("OUT");
        m.setBody(body);
        m.setMessageType("TEXT");
        attachOutboundToThread(m, phone);
        tagOutboundPeer(m, peerType, peerId);
        return m;
    }

    /* ── Outils ─────────────────────────────────────────────────────── */

    private <T> T withAccount(String structureId, Supplier<T> action) {
        // The structure's account is used only when complete. Otherwise the action runs without a
        // bound account.
        StructureWhatsAppAccount account = accountService.findByStructureId(structureId)
                .filter(StructureWhatsAppAccount::isComplete).orElse(null);
        return account == null ? action.get() : WhatsAppAccountContext.callWith(account, action);
    }

    private void notifyChange(String structureId, String type, String clientId) {
        // The SSE event is always published. The sync signal bean is optional, and its failures
        // are logged at debug without reaching the caller.
        sseHub.publish(structureId, type, clientId);
        syncSignal.ifAvailable(signal -> {
            try {
                signal.bump(structureId);
            } catch (RuntimeException e) {
                log.debug("[WA-CRM] signal de synchro {} : {}", structureId, e.getMessage());
            }
        });
    }

    private String requireBody(String structureId, String body, String templateId) {
        // A non-blank body wins. A template is used only when no body is given, and its body must
        // not be blank.
        if (!blank(body)) {
            return body;
        }
        if (!blank(templateId)) {
            return templateRepository.findActiveByIdAndStructureId(templateId, structureId)
                    .map(CrmWhatsAppTemplate::getBody).filter(b -> !blank(b))
                    .orElseThrow(() -> new EntityNotFoundException("Modèle introuvable."));
        }
        throw new IllegalArgumentException("Corps du message requis.");
    }

    private Structure requireStructure(String structureId) {
        if (blank(structureId)) {
            throw new IllegalArgumentException("structureId requis.");
        }
        // A soft-deleted structure is treated as not found.
        return structureRepository.findById(structureId).filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable."));
    }

    private static String peerType(String raw) {
        // Blank gives CLIENT, and anything else is trimmed and uppercased, so "fournisseur"
        // matches the FOURNISSEUR case.
        return blank(raw) ? "CLIENT" : raw.trim().toUpperCase(Locale.ROOT);
    }

    private static String name(Client client) {
        return client.getNomComplet() == null ? "" : client.getNomComplet();
    }

    private static String blankToNull(String value) {
        return blank(value) ? null : value;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
