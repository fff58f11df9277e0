/*
 * Serves the CRM WhatsApp REST API under /api/crm-whatsapp: local and Meta templates, sending
 * messages, media and contacts, discussion and conversation listings, media downloads, account
 * setup, Embedded Signup, summaries and scheduled messages. Nearly every handler hands its
 * arguments to one injected service and wraps the result in a 200 response. Handlers with a try
 * block send any exception through error(), which maps it to 404, 400 or 500 with a ReponseError
 * body. The three scheduled-message mutations also call pushSoon after the service succeeds, which
 * triggers a local sync only while the remote API proxy is enabled. The stream, variables and
 * three Embedded Signup handlers have no try block, so their exceptions reach Spring's default
 * handling instead of error().
 */
package com.pelralio.suite.store.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppMetaTemplateDtos;
import com.pelralio.suite.store.messaging.crm.dto.StructureWhatsAppAccountDtos;
import com.pelralio.suite.store.messaging.crm.dto.WhatsAppEmbeddedSignupDtos;
import com.pelralio.suite.store.messaging.crm.service.CrmCampaignLocalSync;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppMetaTemplateService;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppScheduleService;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppService;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppSseHub;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppSummaryService;
import com.pelralio.suite.store.messaging.crm.service.StructureWhatsAppAccountService;
import com.pelralio.suite.store.messaging.crm.service.WhatsAppCloudApiPhoneRegisterService;
import com.pelralio.suite.store.messaging.crm.service.WhatsAppEmbeddedSignupService;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.servlet.http.HttpServletRequest;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * CORS accepts any origin, and Lombok's RequiredArgsConstructor builds the constructor that
 * injects every final field below.
 */
@RestController
@RequestMapping("/api/crm-whatsapp")
@CrossOrigin(origins = "*")
@RequiredArgsConstructor
public class CrmWhatsAppController {

    private final CrmWhatsAppService crmWhatsAppService;
    private final CrmWhatsAppMetaTemplateService crmWhatsAppMetaTemplateService;
    private final CrmWhatsAppSummaryService summaryService;
    private final CrmWhatsAppScheduleService scheduleService;
    private final StructureWhatsAppAccountService structureWhatsAppAccountService;
    private final WhatsAppEmbeddedSignupService whatsAppEmbeddedSignupService;
    private final WhatsAppCloudApiPhoneRegisterService whatsAppCloudApiPhoneRegisterService;
    /**
     * Holds the server-sent-event subscriptions, keyed by the trimmed structure id passed from
     * stream().
     */
    private final CrmWhatsAppSseHub crmWhatsAppSseHub;
    /**
     * Used only to parse the JSON text of the multipart "payload" field into a CreateRequest.
     */
    private final ObjectMapper objectMapper;
    /**
     * Consulted only by pushSoon, which skips the local sync while this proxy reports itself
     * disabled.
     */
    private final RemoteApiProxyService remoteApiProxyService;
    /**
     * Wrapped in an ObjectProvider so the controller still starts when no CrmCampaignLocalSync
     * bean exists; pushSoon then does nothing.
     */
    private final ObjectProvider<CrmCampaignLocalSync> localSync;

    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream(@RequestParam String structureId) {
        // Spring rejects a request with no structureId, but an empty or whitespace-only value
        // still arrives and is refused here. This exception is not routed through error(), because
        // the method has no try block.
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("structureId requis.");
        }
        // Trimming means " abc " and "abc" subscribe to the same structure stream.
        return crmWhatsAppSseHub.subscribe(structureId.trim());
    }

    @GetMapping("/variables")
    public ResponseEntity<?> variables() {
        // No try block, so a failure here goes to Spring's default error handling rather than
        // error().
        return ResponseEntity.ok(crmWhatsAppService.variables());
    }

    @GetMapping("/templates")
    public ResponseEntity<?> listTemplates(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.listTemplates(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/templates")
    public ResponseEntity<?> createTemplate(@RequestParam String structureId, @RequestParam(required = false) String createdBy,
                                            @RequestBody CrmWhatsAppDtos.TemplateRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.createTemplate(structureId, createdBy, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PutMapping("/templates/{id}")
    public ResponseEntity<?> updateTemplate(@RequestParam String structureId, @PathVariable String id,
                                            @RequestBody CrmWhatsAppDtos.TemplateRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.updateTemplate(structureId, id, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @DeleteMapping("/templates/{id}")
    public ResponseEntity<?> archiveTemplate(@RequestParam String structureId, @PathVariable String id) {
        try {
            // The body is the literal true once archiveTemplate returns without throwing; any
            // exception becomes an error response instead.
            crmWhatsAppService.archiveTemplate(structureId, id);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/meta-templates")
    public ResponseEntity<?> listMetaTemplates(@RequestParam String structureId,
                                               @RequestParam(defaultValue = "true") boolean sync) {
        // sync defaults to true, so a caller that omits the parameter asks the service to
        // synchronise; only an explicit sync=false passes false.
        try {
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.list(structureId, sync));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/meta-templates/sync")
    public ResponseEntity<?> syncMetaTemplates(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.sync(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/meta-flows")
    public ResponseEntity<?> listMetaFlows(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.listFlows(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Shares its path with the multipart variant below; Spring chooses between them by the request
     * Content-Type, and this JSON form passes a null header file.
     */
    @PostMapping(value = "/meta-templates", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> createMetaTemplate(@RequestParam String structureId,
                                                @RequestParam(required = false) String createdBy,
                                                @RequestBody CrmWhatsAppMetaTemplateDtos.CreateRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.create(structureId, createdBy, request, null));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping(value = "/meta-templates", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> createMetaTemplateMultipart(@RequestParam String structureId,
                                                         @RequestParam(required = false) String createdBy,
                                                         @RequestParam("payload") String payloadJson,
                                                         @RequestPart(value = "headerFile", required = false) MultipartFile headerFile) {
        try {
            // The multipart form carries the template as a JSON string. Malformed JSON raises a
            // Jackson exception, which is neither EntityNotFoundException nor
            // IllegalArgumentException, so error() answers 500.
            CrmWhatsAppMetaTemplateDtos.CreateRequest payload = objectMapper.readValue(
                    payloadJson, CrmWhatsAppMetaTemplateDtos.CreateRequest.class);
            // headerFile is optional and may be null here, just as in the JSON variant.
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.create(structureId, createdBy, payload, headerFile));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Updates go through POST, not PUT, and are split by Content-Type exactly like creation.
     */
    @PostMapping(value = "/meta-templates/{id}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateMetaTemplate(@RequestParam String structureId, @PathVariable String id,
                                                @RequestBody CrmWhatsAppMetaTemplateDtos.CreateRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.update(structureId, id, request, null));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping(value = "/meta-templates/{id}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> updateMetaTemplateMultipart(@RequestParam String structureId, @PathVariable String id,
                                                         @RequestParam("payload") String payloadJson,
                                                         @RequestPart(value = "headerFile", required = false) MultipartFile headerFile) {
        try {
            // Parsed the same way as in createMetaTemplateMultipart, so a bad payload also yields
            // 500.
            CrmWhatsAppMetaTemplateDtos.CreateRequest payload = objectMapper.readValue(
                    payloadJson, CrmWhatsAppMetaTemplateDtos.CreateRequest.class);
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.update(structureId, id, payload, headerFile));
        } catch (Exception e) {
            return error(e);
        }
    }

    @DeleteMapping("/meta-templates/{id}")
    public ResponseEntity<?> deleteMetaTemplate(@RequestParam String structureId, @PathVariable String id) {
        try {
            crmWhatsAppMetaTemplateService.delete(structureId, id);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping(value = "/upload-media", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadMedia(@RequestParam String structureId,
                                         @RequestParam("file") MultipartFile file) {
        try {
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.uploadMedia(structureId, file));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/send-meta-template")
    public ResponseEntity<?> sendMetaTemplate(@RequestBody CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest request) {
        try {
            // The request body carries its own target structure, so this endpoint takes no
            // structureId parameter.
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.send(request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/campaigns/{id}")
    public ResponseEntity<?> campaign(@RequestParam String structureId, @PathVariable String id) {
        try {
            // Reads a campaign's status through the Meta template service, keyed by structure and
            // campaign id.
            return ResponseEntity.ok(crmWhatsAppMetaTemplateService.campaignStatus(structureId, id));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/preview")
    public ResponseEntity<?> preview(@RequestBody CrmWhatsAppDtos.PreviewRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.preview(request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/send")
    public ResponseEntity<?> send(@RequestBody CrmWhatsAppDtos.SendRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.send(request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Envoi d'un média (multipart) à un ou plusieurs clients. */
    @PostMapping(value = "/send-media", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> sendMedia(@RequestParam String structureId,
                                       @RequestParam(required = false) String clientId,
                                       @RequestParam(required = false) List<String> clientIds,
                                       @RequestParam(required = false) String caption,
                                       @RequestParam(required = false) String mediaKind,
                                       @RequestParam(required = false) String createdBy,
                                       @RequestParam(required = false) String replyToProviderMessageId,
                                       @RequestParam(required = false) String peerType,
                                       @RequestParam("file") MultipartFile file) {
        try {
            // getBytes loads the whole upload into memory. The content type and original filename
            // are passed as the client sent them, and recipient choice between clientId and
            // clientIds is left to the service. An IOException from reading the file ends up as
            // 500.
            return ResponseEntity.ok(crmWhatsAppService.sendMedia(structureId, clientId, clientIds,
                    file.getBytes(), file.getContentType(), file.getOriginalFilename(), caption, mediaKind, createdBy,
                    replyToProviderMessageId, peerType));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/send-contact")
    public ResponseEntity<?> sendContact(@RequestBody CrmWhatsAppDtos.SendContactRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.sendContact(request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Partage un événement d'une tâche CRM. */
    @PostMapping("/send-tache-event")
    public ResponseEntity<?> sendTacheEvent(@RequestBody CrmWhatsAppDtos.SendTacheEventRequest request) {
        try {
            return ResponseEntity.ok(crmWhatsAppService.sendTacheEvent(request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Discussions de la structure. Sans {@code limit} (ou {@code limit} <= 0) : toute la liste.
     * Avec {@code limit} > 0 : une "page" à partir de {@code offset}.
     */
    @GetMapping("/discussions")
    public ResponseEntity<?> discussions(@RequestParam String structureId,
                                         @RequestParam(required = false) String q,
                                         @RequestParam(defaultValue = "false") boolean unreadOnly,
                                         @RequestParam(required = false) String peerType,
                                         @RequestParam(required = false) String activityFilter,
                                         @RequestParam(required = false)
                                         @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime periodStart,
                                         @RequestParam(required = false)
                                         @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime periodEnd,
                                         @RequestParam(required = false) Integer limit,
                                         @RequestParam(defaultValue = "0") int offset,
                                         @RequestParam(required = false) String snapshotId) {
        try {
            // A missing, zero or negative limit returns the whole filtered list, and offset and
            // snapshotId are then ignored.
            if (limit == null || limit <= 0) {
                return ResponseEntity.ok(crmWhatsAppService.unifiedDiscussions(structureId, unreadOnly, q,
                        activityFilter, periodStart, periodEnd));
            }
            // Paged form: offset comes before limit in this call. For example, limit=20 and
            // offset=40 call discussionPage(..., 40, 20, snapshotId), i.e. the third page of
            // twenty.
            return ResponseEntity.ok(crmWhatsAppService.discussionPage(structureId, unreadOnly, q,
                    activityFilter, periodStart, periodEnd, offset, limit, snapshotId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/contact")
    public ResponseEntity<?> contact(@RequestParam String structureId, @RequestParam String contactKey) {
        try {
            // Loads the full unified list for the structure with unreadOnly false and no query,
            // through the three-argument overload. Lookup time therefore grows with the number of
            // discussions.
            List<CrmWhatsAppDtos.CrmWhatsAppContact> list = crmWhatsAppService.unifiedDiscussions(structureId, false, null);
            // Takes the first contact whose contactKey equals the parameter. The explicit
            // ResponseEntity<?> type witness lets the mapped Optional and the 404 fallback share
            // one type. A missing contact is answered here, not by error().
            return list.stream().filter(c -> contactKey.equals(c.contactKey())).findFirst()
                    .<ResponseEntity<?>>map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ReponseError(HttpStatus.NOT_FOUND, "Contact introuvable")));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Messages de la conversation d'un client. Sans {@code limit} : tout l'historique.
     * Avec {@code limit} : une "page" de messages, éventuellement antérieurs à {@code before}.
     */
    @GetMapping("/conversation")
    public ResponseEntity<?> conversation(@RequestParam String structureId, @RequestParam String clientId,
                                          @RequestParam(required = false) Integer limit,
                                          @RequestParam(required = false)
                                          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime before,
                                          @RequestParam(required = false) String beforeId) {
        try {
            // Same rule as discussions: no positive limit means the whole history for the client.
            if (limit == null || limit <= 0) {
                return ResponseEntity.ok(crmWhatsAppService.conversation(structureId, clientId));
            }
            // The page may be bounded by before and beforeId, which the service receives
            // unchanged; either may be null.
            return ResponseEntity.ok(crmWhatsAppService.conversationPage(structureId, clientId, limit, before, beforeId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/messages/{messageId}/media")
    public ResponseEntity<?> downloadMedia(@RequestParam String structureId, @PathVariable String messageId) {
        try {
            WhatsAppService.MediaBytes media = crmWhatsAppService.downloadMessageMedia(structureId, messageId);
            HttpHeaders headers = new HttpHeaders();
            // A null MIME type falls back to application/octet-stream. A malformed one makes
            // parseMediaType throw InvalidMediaTypeException, a subclass of
            // IllegalArgumentException, which error() turns into 400.
            headers.setContentType(MediaType.parseMediaType(media.mimeType() != null ? media.mimeType() : "application/octet-stream"));
            // Content-Length is the exact size of the byte array that forms the body.
            headers.setContentLength(media.bytes().length);
            // Private caching for 3600 seconds, one hour; the referral endpoint below uses 86400
            // seconds.
            headers.set(HttpHeaders.CACHE_CONTROL, "private, max-age=3600");
            return new ResponseEntity<>(media.bytes(), headers, HttpStatus.OK);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Image d'une publicité Click-to-WhatsApp liée au message, servie avec un cache d'un jour. */
    @GetMapping("/messages/{messageId}/referral-media")
    public ResponseEntity<?> downloadReferralMedia(@RequestParam String structureId, @PathVariable String messageId) {
        try {
            WhatsAppService.MediaBytes media = crmWhatsAppService.downloadReferralMedia(structureId, messageId);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.parseMediaType(media.mimeType() != null ? media.mimeType() : "application/octet-stream"));
            headers.setContentLength(media.bytes().length);
            // 86400 seconds is one day, matching the method's description.
            headers.set(HttpHeaders.CACHE_CONTROL, "private, max-age=86400");
            return new ResponseEntity<>(media.bytes(), headers, HttpStatus.OK);
        } catch (Exception e) {
            return error(e);
        }
    }

    @DeleteMapping("/messages/{messageId}")
    public ResponseEntity<?> deleteMessage(@RequestParam String structureId, @PathVariable String messageId) {
        try {
            // Answers true once deleteMessage returns; unlike revokeMessage, a missing message
            // goes through error() and yields 404.
            crmWhatsAppService.deleteMessage(structureId, messageId);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Supprime un message pour tous. Un message introuvable renvoie quand même 200 avec {@code ok}
     * et le détail dans {@code error}.
     */
    @PostMapping(value = "/messages/{messageId}/revoke", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> revokeMessage(@RequestParam String structureId, @PathVariable String messageId) {
        try {
            // The response is always a JSON object here, {"ok": true} on success.
            crmWhatsAppService.revokeMessage(structureId, messageId);
            return ResponseEntity.ok(Map.of("ok", true));
        } catch (EntityNotFoundException e) {
            // Map.of rejects null values, so a null exception message is replaced with the fixed
            // text before building the map.
            return ResponseEntity.ok(Map.of("ok", true, "error", e.getMessage() != null ? e.getMessage() : "Message introuvable"));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Réagit à un message. */
    @PostMapping("/react")
    public ResponseEntity<?> react(@RequestBody CrmWhatsAppDtos.ReactRequest request) {
        try {
            crmWhatsAppService.react(request);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/mark-read")
    public ResponseEntity<?> markRead(@RequestBody CrmWhatsAppDtos.MarkReadRequest request) {
        try {
            // Only structureId and clientId are read from the body; the service receives them as
            // two arguments.
            crmWhatsAppService.markRead(request.structureId(), request.clientId());
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Admin / support : supprime toutes les conversations WhatsApp.
     * Exige {@code confirm=PURGE_ALL_WHATSAPP_CONVERSATIONS}.
     */
    @PostMapping("/conversations/purge-all")
    public ResponseEntity<?> purgeAllConversations(@RequestParam String confirm) {
        try {
            // The constant is on the left, so a null confirm cannot throw. The match is exact and
            // case-sensitive, and any other value returns 400 before the service is called.
            if (!"PURGE_ALL_WHATSAPP_CONVERSATIONS".equals(confirm)) {
                return ResponseEntity.badRequest().body(new ReponseError(HttpStatus.BAD_REQUEST,
                        "confirm=PURGE_ALL_WHATSAPP_CONVERSATIONS requis"));
            }
            // The body is whatever purgeAllConversations returns; the purge is not limited to one
            // structure id.
            return ResponseEntity.ok(crmWhatsAppService.purgeAllConversations());
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/account")
    public ResponseEntity<?> getAccount(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(structureWhatsAppAccountService.get(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** État du compte WhatsApp de la structure. */
    @GetMapping("/account/status")
    public ResponseEntity<?> accountStatus(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(structureWhatsAppAccountService.status(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PutMapping("/account")
    public ResponseEntity<?> upsertAccount(@RequestBody StructureWhatsAppAccountDtos.AccountUpsertRequest request) {
        try {
            // The structure to create or update is taken from the request body, not from a query
            // parameter.
            return ResponseEntity.ok(structureWhatsAppAccountService.upsert(request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Enregistre le numéro du compte WhatsApp Cloud API de la structure. */
    @PostMapping("/account/register")
    public ResponseEntity<?> registerAccountPhone(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(whatsAppCloudApiPhoneRegisterService.register(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Démarre l'Embedded Signup pour la structure, avec la base de l'URL de la requête comme base d'API. */
    @GetMapping("/embedded-signup/start")
    public ResponseEntity<?> embeddedSignupStart(@RequestParam String structureId, HttpServletRequest request) {
        try {
            // fromRequestUri leaves out the query string and replacePath(null) removes the path,
            // so apiBase keeps only scheme, host and port. A request on port 8443 therefore yields
            // a base ending in :8443 with no path.
            String apiBase = ServletUriComponentsBuilder.fromRequestUri(request)
                    .replacePath(null).build().toUriString();
            return ResponseEntity.ok(whatsAppEmbeddedSignupService.start(structureId, apiBase));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Page HTML de l'Embedded Signup pour la session {@code state}. */
    @GetMapping(value = "/embedded-signup/page", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> embeddedSignupPage(@RequestParam String state) {
        // Returns the HTML text from the service. Like finish and status, it has no try block, so
        // failures use Spring's default handling.
        return ResponseEntity.ok(whatsAppEmbeddedSignupService.buildSignupPageHtml(state));
    }

    /** Termine l'Embedded Signup. */
    @PostMapping("/embedded-signup/finish")
    public ResponseEntity<?> embeddedSignupFinish(@RequestBody WhatsAppEmbeddedSignupDtos.FinishRequest request) {
        return ResponseEntity.ok(whatsAppEmbeddedSignupService.finish(request));
    }

    /** Interroge l'état d'une session Embedded Signup. */
    @GetMapping("/embedded-signup/status")
    public ResponseEntity<?> embeddedSignupStatus(@RequestParam String state) {
        return ResponseEntity.ok(whatsAppEmbeddedSignupService.status(state));
    }

    @GetMapping("/summary")
    public ResponseEntity<?> summary(@RequestParam String structureId, @RequestParam String clientId) {
        try {
            return ResponseEntity.ok(summaryService.summary(structureId, clientId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/scheduled")
    public ResponseEntity<?> listScheduled(@RequestParam String structureId, @RequestParam(required = false) String clientId) {
        try {
            // clientId is optional; the service receives null when it is absent.
            return ResponseEntity.ok(scheduleService.list(structureId, clientId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/schedule")
    public ResponseEntity<?> schedule(@RequestBody CrmWhatsAppDtos.ScheduleRequest request) {
        try {
            // pushSoon runs only after schedule returns; if the service throws, no sync is
            // triggered and error() answers.
            java.util.List<CrmWhatsAppDtos.ScheduledItem> created = scheduleService.schedule(request);
            // A null body gives a null structure id, which pushSoon ignores.
            pushSoon(request == null ? null : request.structureId());
            return ResponseEntity.ok(created);
        } catch (Exception e) {
            return error(e);
        }
    }

    @PutMapping("/scheduled/{id}")
    public ResponseEntity<?> updateScheduled(@PathVariable String id, @RequestBody CrmWhatsAppDtos.ScheduleUpdateRequest request) {
        try {
            CrmWhatsAppDtos.ScheduledItem updated = scheduleService.update(id, request);
            // The structure id for the sync comes from the update body, since this path carries
            // only the schedule id.
            pushSoon(request == null ? null : request.structureId());
            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            return error(e);
        }
    }

    @DeleteMapping("/scheduled/{id}")
    public ResponseEntity<?> cancelScheduled(@RequestParam String structureId, @PathVariable String id) {
        try {
            scheduleService.cancel(structureId, id);
            // Here the structure id is the query parameter, and the sync is triggered only after
            // cancel succeeds.
            pushSoon(structureId);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Pousse la structure via la synchro locale après une mutation, seulement quand le proxy distant est actif. */
    private void pushSoon(String structureId) {
        // Three guards must all pass: proxy enabled, and an id that is neither null nor blank. For
        // example, a blank id returns at once even with the proxy on.
        if (!remoteApiProxyService.isEnabled() || structureId == null || structureId.isBlank()) {
            return;
        }
        // ifAvailable runs the lambda only when a CrmCampaignLocalSync bean exists; otherwise the
        // call does nothing.
        localSync.ifAvailable(sync -> sync.pushSoon(structureId));
    }

    private ResponseEntity<?> error(Exception e) {
        // EntityNotFoundException gives 404, and IllegalArgumentException or any subclass, such as
        // NumberFormatException, gives 400. Everything else gives 500. The two checked types are
        // unrelated, so the order of the tests does not change the outcome.
        HttpStatus status = e instanceof EntityNotFoundException
                ? HttpStatus.NOT_FOUND
                : e instanceof IllegalArgumentException
                ? HttpStatus.BAD_REQUEST
                : HttpStatus.INTERNAL_SERVER_ERROR;
        // The exception message is copied into the ReponseError body as is, and may be null.
        return ResponseEntity.status(status).body(new ReponseError(status, e.getMessage()));
    }
}
