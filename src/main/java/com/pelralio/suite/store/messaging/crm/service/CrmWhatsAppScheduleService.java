/*
 * Stores and runs scheduled WhatsApp sends for a structure's contacts, in two kinds: plain text
 * messages ("TEXT") sent through CrmWhatsAppService, and template reminders ("META_TEMPLATE") sent
 * through the Graph service. list, schedule, update and cancel check their input and persist
 * CrmWhatsAppScheduled rows. processDue is the sending entry point: it first fails stuck
 * reminders, then sends each due row by kind. A reminder goes from SCHEDULED, through a claim, to
 * COMPLETED or FAILED; a stored WhatsApp message id marks it as delivered and blocks any further
 * edit or send. Reminder failures notify the assignee or creator, and template variables are kept
 * as JSON with "body" and "header" lists.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CrmWhatsAppScheduled;
import com.pelralio.suite.store.models.CrmWhatsAppTemplate;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppScheduledRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppTemplateRepository;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import jakarta.persistence.EntityNotFoundException;
import jakarta.transaction.Transactional;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Slf4j
@Service
@RequiredArgsConstructor
public class CrmWhatsAppScheduleService {

  private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
  /**
   * retryOrFail counts connection failures against this limit, starting from 0: the first and
   * second failures reschedule the reminder, and the third fails it.
   */
  private static final int MAX_ATTEMPTS = 3;
  private static final String KIND_TEXT = "TEXT";
  private static final String KIND_META = "META_TEMPLATE";
  /**
   * Used when a send may have reached WhatsApp but no answer came back; such rows are failed,
   * never retried, so a reminder cannot go out twice.
   */
  private static final String UNCERTAIN =
      "Résultat incertain : la réponse WhatsApp n'a pas été reçue. Aucun nouvel envoi automatique.";

  private final CrmWhatsAppScheduledRepository scheduledRepository;
  private final ClientRepository clientRepository;
  private final StructureRepository structureRepository;
  private final CrmWhatsAppTemplateRepository templateRepository;
  private final CrmWhatsAppService crmWhatsAppService;
  private final CrmWhatsAppMetaTemplateService metaTemplateService;
  private final StructureWhatsAppAccountService accountService;
  private final WhatsAppMessageTemplateGraphService graphService;
  private final NotificationMessageRepository notificationMessageRepository;
  private final ObjectMapper objectMapper;

  /**
   * Loads the non-deleted rows in ascending scheduledAt order. A blank clientId returns them all;
   * otherwise the contact's phone is resolved once and each row is matched through sameContact.
   */
  public List<CrmWhatsAppDtos.ScheduledItem> list(String structureId, String clientId) {
    requireStructure(structureId);
    List<CrmWhatsAppScheduled> rows =
        scheduledRepository.findByStructureIdAndDeleteAtIsNullOrderByScheduledAtAsc(structureId);
    if (blank(clientId)) {
      return rows.stream().map(this::toItem).toList();
    }
    String phone = phoneOf(structureId, clientId);
    return rows.stream()
        .filter(row -> sameContact(row, clientId, phone))
        .map(this::toItem)
        .toList();
  }

  /**
   * A contact key carries its own phone. A normal id is looked up only within this structure and
   * only if not deleted; otherwise the result is "", which limits sameContact to exact id matches.
   */
  private String phoneOf(String structureId, String clientId) {
    if (CrmWhatsAppDtos.isContactKey(clientId)) {
      return CrmWhatsAppDtos.phoneFromContactKey(clientId);
    }
    return clientRepository.findById(clientId)
        .filter(c -> structureId.equals(c.getStructureId()) && c.getDeleteAt() == null)
        .map(Client::getTelephone)
        .orElse("");
  }

  /**
   * Tries the cheap checks first: exact id, then the row's stored recipient phone, then the phone
   * inside the row's contact key. Only after those does it run a repository lookup of the row's
   * client telephone.
   */
  private boolean sameContact(CrmWhatsAppScheduled row, String requestedId, String requestedPhone) {
    if (requestedId.equals(row.getClientId())) {
      return true;
    }
    if (blank(requestedPhone)) {
      return false;
    }
    if (CrmWhatsAppPhoneNormalizer.matches(requestedPhone, row.getRecipientPhone())) {
      return true;
    }
    if (CrmWhatsAppDtos.isContactKey(row.getClientId())
        && CrmWhatsAppPhoneNormalizer.matches(
            requestedPhone, CrmWhatsAppDtos.phoneFromContactKey(row.getClientId()))) {
      return true;
    }
    // A blank id has no client to load, and a contact key's phone was already compared above.
    if (blank(row.getClientId()) || CrmWhatsAppDtos.isContactKey(row.getClientId())) {
      return false;
    }
    return clientRepository.findById(row.getClientId())
        .map(c -> CrmWhatsAppPhoneNormalizer.matches(requestedPhone, c.getTelephone()))
        .orElse(false);
  }

  /** Planification texte classique ou rappel programmé par template Meta. */
  @Transactional
  public List<CrmWhatsAppDtos.ScheduledItem> schedule(CrmWhatsAppDtos.ScheduleRequest request) {
    if (request == null) {
      throw new IllegalArgumentException("Requête requise.");
    }
    requireStructure(request.structureId());
    // A non-blank metaTemplateId selects the reminder path, which ignores body, templateId and
    // birthdayMode and returns one item, because saveMeta accepts exactly one contact.
    if (!blank(request.metaTemplateId())) {
      return List.of(toItem(saveMeta(
          request.structureId(),
          null,
          request.clientId(),
          request.clientIds(),
          request.scheduledAt(),
          request.metaTemplateId(),
          request.bodyParams(),
          request.headerParams(),
          request.subject(),
          request.internalNote(),
          request.assignedToId(),
          request.recipientPhone(),
          request.createdBy())));
    }
    if (blank(request.scheduledAt())) {
      throw new IllegalArgumentException("Date de planification requise.");
    }
    // parseFuture accepts times up to one minute in the past.
    OffsetDateTime when = parseFuture(request.scheduledAt());
    String body = resolveBody(request.structureId(), request.body(), request.templateId());
    if (blank(body)) {
      throw new IllegalArgumentException("Corps du message requis.");
    }
    // Every contact is resolved before anything is saved, so one unknown id aborts the call with
    // no rows written. Each contact then gets its own PENDING row with the same body and time.
    List<Client> clients =
        resolveClients(request.structureId(), request.clientId(), request.clientIds());
    List<CrmWhatsAppDtos.ScheduledItem> created = new ArrayList<>();
    for (Client client : clients) {
      CrmWhatsAppScheduled entity = new CrmWhatsAppScheduled();
      entity.setStructureId(request.structureId());
      entity.setClientId(client.getId());
      entity.setBody(body);
      entity.setTemplateId(request.templateId());
      entity.setScheduledAt(when);
      entity.setStatus("PENDING");
      entity.setSendKind(KIND_TEXT);
      entity.setBirthdayMode(request.birthdayMode());
      entity.setCreatedBy(request.createdBy());
      created.add(toItem(scheduledRepository.save(entity)));
    }
    return created;
  }

  @Transactional
  public CrmWhatsAppDtos.ScheduledItem update(String id, CrmWhatsAppDtos.ScheduleUpdateRequest request) {
    if (request == null || blank(request.structureId())) {
      throw new IllegalArgumentException("structureId requis.");
    }
    CrmWhatsAppScheduled entity = scheduledRepository
        .findByIdAndStructureIdAndDeleteAtIsNull(id, request.structureId())
        .orElseThrow(() -> new EntityNotFoundException("Message planifié introuvable."));
    // Only template reminders that are still SCHEDULED can be edited; text rows and finished
    // reminders are rejected.
    if (!KIND_META.equals(entity.getSendKind()) || !"SCHEDULED".equals(entity.getStatus())) {
      throw new IllegalArgumentException(
          "Seuls les rappels programmés et non envoyés peuvent être modifiés.");
    }
    // A message id means WhatsApp already accepted the send, so edited content would no longer
    // match what was delivered.
    if (entity.getWhatsappMessageId() != null && !entity.getWhatsappMessageId().isBlank()) {
      throw new IllegalArgumentException("Ce rappel a déjà été transmis à WhatsApp.");
    }
    // clientIds is null, so the stored client stays the only contact. A blank metaTemplateId keeps
    // the current template, and the stored creator becomes the assignee when the request names
    // none.
    CrmWhatsAppScheduled saved = saveMeta(
        request.structureId(),
        entity,
        entity.getClientId(),
        null,
        request.scheduledAt(),
        blank(request.metaTemplateId()) ? entity.getMetaTemplateId() : request.metaTemplateId(),
        request.bodyParams(),
        request.headerParams(),
        request.subject(),
        request.internalNote(),
        request.assignedToId(),
        request.recipientPhone(),
        entity.getCreatedBy());
    return toItem(saved);
  }

  @Transactional
  public void cancel(String structureId, String id) {
    // Reminders are kept with CANCELLED/NOT_SENT so they still show in list. Text rows are
    // soft-deleted through deleteAt, which list filters out.
    CrmWhatsAppScheduled entity = scheduledRepository
        .findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
        .orElseThrow(() -> new EntityNotFoundException("Message planifié introuvable."));
    if (KIND_META.equals(entity.getSendKind())) {
      // Cancelling is allowed only while the reminder is SCHEDULED and its WhatsApp status is null
      // or PENDING.
      if (!"SCHEDULED".equals(entity.getStatus())
          || (entity.getWhatsappStatus() != null && !"PENDING".equals(entity.getWhatsappStatus()))) {
        throw new IllegalArgumentException("Ce rappel a déjà été transmis à WhatsApp.");
      }
      entity.setStatus("CANCELLED");
      entity.setWhatsappStatus("NOT_SENT");
      scheduledRepository.save(entity);
      return;
    }
    entity.setStatus("CANCELLED");
    entity.setDeleteAt(OffsetDateTime.now());
    scheduledRepository.save(entity);
  }

  /**
   * Stuck reminders are settled before the due rows are loaded. Reminders are passed by id and
   * reloaded after their claim; text rows are sent straight from the loaded entity.
   */
  public void processDue() {
    recoverStuck();
    for (CrmWhatsAppScheduled item : scheduledRepository.findDue(OffsetDateTime.now())) {
      if (KIND_META.equals(item.getSendKind())) {
        processMeta(item.getId());
      } else {
        processText(item);
      }
    }
  }

  private void recoverStuck() {
    // findStuckMeta(cutoff) returns reminders that stayed in progress without a WhatsApp id. They
    // are failed as uncertain rather than retried, because the send may already have happened.
    OffsetDateTime cutoff = OffsetDateTime.now().minusMinutes(2);
    for (CrmWhatsAppScheduled stuck : scheduledRepository.findStuckMeta(cutoff)) {
      log.warn("Rappel {} resté en cours sans identifiant WhatsApp", stuck.getId());
      fail(stuck, UNCERTAIN, true);
    }
  }

  /**
   * Sends the stored body, template id and client through crmWhatsAppService.send. The row counts
   * as sent when sentOk is above 0, and on failure it keeps the first delivery's error. sentAt
   * records the attempt time in both outcomes. Text rows are never retried.
   */
  private void processText(CrmWhatsAppScheduled item) {
    try {
      CrmWhatsAppDtos.SendResponse response = crmWhatsAppService.send(new CrmWhatsAppDtos.SendRequest(
          item.getStructureId(), item.getBody(), item.getTemplateId(), item.getClientId(), null,
          item.getCreatedBy()));
      boolean ok = response.sentOk() > 0;
      item.setStatus(ok ? "SENT" : "FAILED");
      item.setSentAt(OffsetDateTime.now());
      if (!ok && response.deliveries() != null && !response.deliveries().isEmpty()) {
        item.setErrorMessage(response.deliveries().get(0).errorMessage());
      }
    } catch (Exception e) {
      log.warn("Echec envoi planifié {}: {}", item.getId(), e.getMessage());
      item.setStatus("FAILED");
      item.setErrorMessage(e.getMessage());
      item.setSentAt(OffsetDateTime.now());
    }
    scheduledRepository.save(item);
  }

  private void processMeta(String id) {
    // A result of 0 means the row was not claimed here, so it is skipped and cannot be sent twice.
    if (scheduledRepository.claimMeta(id, OffsetDateTime.now()) == 0) {
      return;
    }
    // Reloaded after the claim. A row that already carries a message id was delivered and must not
    // be sent again.
    CrmWhatsAppScheduled item = scheduledRepository.findById(id).orElse(null);
    if (item == null || item.getWhatsappMessageId() != null && !item.getWhatsappMessageId().isBlank()) {
      return;
    }
    try {
      deliverMeta(item);
    } catch (ResourceAccessException e) {
      retryOrFail(item, e.getMessage());
    } catch (Exception e) {
      log.warn("Echec rappel WhatsApp {}: {}", id, e.getMessage());
      fail(item, e.getMessage(), false);
    }
  }

  /**
   * Repeats at send time the checks saveMeta made at scheduling (opt-out, phone, enabled account,
   * template), since these can change in between. Each failed check fails the reminder without
   * retry.
   */
  private void deliverMeta(CrmWhatsAppScheduled item) {
    Client client = requireContact(item.getStructureId(), item.getClientId());
    if (Boolean.TRUE.equals(client.getWhatsappOptOut())) {
      fail(item, "Ce contact s'est désinscrit des messages WhatsApp.", false);
      return;
    }
    if (!CrmWhatsAppPhoneNormalizer.isValid(item.getRecipientPhone())) {
      fail(item, "Téléphone manquant ou invalide.", false);
      return;
    }
    StructureWhatsAppAccount account;
    try {
      account = accountService.requireEnabled(item.getStructureId());
      graphService.verifySendable(account);
    } catch (ResourceAccessException e) {
      // Rethrown so processMeta retries it; the RuntimeException branch below would otherwise
      // treat it as a permanent failure.
      throw e;
    } catch (RuntimeException e) {
      fail(item, e.getMessage(), false);
      return;
    }
    // Unreadable stored JSON yields empty parameter lists rather than an error.
    TemplateParams params = readParams(item.getTemplateParameters());
    CrmWhatsAppMetaTemplateService.ScheduledTemplatePayload payload;
    try {
      payload = metaTemplateService.prepareScheduledSend(
          item.getStructureId(), client, item.getMetaTemplateId(), params.body(), params.header());
    } catch (RuntimeException e) {
      fail(item, e.getMessage(), false);
      return;
    }

    WhatsAppMessageTemplateGraphService.MessagingGraphResult result;
    try {
      result = graphService.sendTemplate(
          account,
          item.getRecipientPhone(),
          payload.templateName(),
          blank(item.getTemplateLanguage()) ? payload.language() : item.getTemplateLanguage(),
          payload.components());
    } catch (ResourceAccessException e) {
      log.warn("Rappel {} : réponse WhatsApp incertaine ({})", item.getId(), e.getMessage());
      fail(item, UNCERTAIN, true);
      return;
    }
    // A null result, a missing success flag or a missing message id all count as failure. The
    // failed attempt is also recorded as outbound with its error.
    if (result == null || !result.success() || blank(result.messageId())) {
      String err = result != null && !blank(result.error())
          ? result.error()
          : "Échec d'envoi du modèle WhatsApp.";
      fail(item, err, false);
      crmWhatsAppService.recordScheduledOutbound(
          item.getStructureId(), item.getClientId(), item.getRecipientPhone(),
          payload.renderedBody(), false, null, err);
      return;
    }

    // On success the body is replaced by the text rendered at send time, and the message id is
    // saved before the outbound record is made; that id is what later blocks update, cancel and
    // reprocessing.
    item.setStatus("COMPLETED");
    item.setWhatsappStatus("SENT");
    item.setWhatsappMessageId(result.messageId());
    item.setRenderedBody(payload.renderedBody());
    item.setBody(payload.renderedBody());
    item.setSentAt(OffsetDateTime.now());
    item.setErrorMessage(null);
    scheduledRepository.save(item);
    crmWhatsAppService.recordScheduledOutbound(
        item.getStructureId(), item.getClientId(), item.getRecipientPhone(),
        payload.renderedBody(), true, result.messageId(), null);
  }

  private void retryOrFail(CrmWhatsAppScheduled item, String message) {
    int next = item.getAttemptCount() + 1;
    item.setAttemptCount(next);
    if (next >= MAX_ATTEMPTS) {
      fail(item, blank(message) ? "Configuration WhatsApp indisponible." : message, false);
      return;
    }
    // Resetting the status and clearing claimedAt makes the row claimable by a later processDue
    // run. The error stays visible in the meantime.
    item.setStatus("SCHEDULED");
    item.setWhatsappStatus("PENDING");
    item.setClaimedAt(null);
    item.setErrorMessage(message);
    scheduledRepository.save(item);
  }

  /**
   * Clears sentAt so a failed reminder has no send time, uses a default text when the message is
   * blank, and then notifies a user.
   */
  private void fail(CrmWhatsAppScheduled item, String message, boolean uncertain) {
    item.setStatus("FAILED");
    item.setWhatsappStatus("FAILED");
    item.setErrorMessage(blank(message) ? (uncertain ? UNCERTAIN : "Échec d'envoi du rappel WhatsApp.") : message);
    item.setSentAt(null);
    scheduledRepository.save(item);
    notifyAssignee(item);
  }

  /**
   * Notifies the assignee, or the creator when there is none. It sends nothing when neither is set
   * or when an active failure notification already exists for this reminder and user, so repeated
   * failures do not pile up.
   */
  private void notifyAssignee(CrmWhatsAppScheduled item) {
    String userId = !blank(item.getAssignedToId()) ? item.getAssignedToId() : item.getCreatedBy();
    if (blank(userId)) {
      return;
    }
    if (notificationMessageRepository.existsActiveReminderForTask(
        item.getId(), userId, "WHATSAPP_REMINDER_FAILED")) {
      return;
    }
    NotificationMessage n = new NotificationMessage();
    n.setSection_id(item.getId());
    n.setApiObjetId(UUID.randomUUID().toString());
    // The subject serves as label and subtitle, with a generic text when it is blank.
    n.setLabel(blank(item.getSubject()) ? "Rappel WhatsApp" : item.getSubject());
    n.setTitle("Échec du rappel WhatsApp");
    n.setSubtitle(blank(item.getSubject()) ? "Rappel WhatsApp" : item.getSubject());
    n.setContent(item.getErrorMessage());
    n.setStructureId(item.getStructureId());
    n.setType("WHATSAPP_REMINDER_FAILED");
    n.setUserId(userId);
    n.setSenderId(blank(item.getCreatedBy()) ? userId : item.getCreatedBy());
    n.setSee(false);
    n.setOpened(false);
    notificationMessageRepository.save(n);
  }

  /**
   * Every check runs before the entity is touched, so a failed update leaves the loaded reminder
   * unchanged. Checking the account and rendering the template now surfaces those errors when the
   * user schedules, not only at send time.
   */
  private CrmWhatsAppScheduled saveMeta(
      String structureId,
      CrmWhatsAppScheduled existing,
      String clientId,
      List<String> clientIds,
      String scheduledAt,
      String metaTemplateId,
      List<String> bodyParams,
      List<String> headerParams,
      String subject,
      String internalNote,
      String assignedToId,
      String recipientPhone,
      String createdBy) {
    if (blank(subject)) {
      throw new IllegalArgumentException("Objet du rappel requis.");
    }
    if (blank(metaTemplateId)) {
      throw new IllegalArgumentException("Template WhatsApp requis.");
    }
    OffsetDateTime when = parseFuture(scheduledAt);
    List<Client> clients = resolveClients(structureId, clientId, clientIds);
    if (clients.size() != 1) {
      throw new IllegalArgumentException("Un rappel WhatsApp concerne un seul contact.");
    }
    Client client = clients.get(0);
    if (Boolean.TRUE.equals(client.getWhatsappOptOut())) {
      throw new IllegalArgumentException("Ce contact s'est désinscrit des messages WhatsApp.");
    }
    // An explicit recipientPhone overrides the client's telephone, and both go through waIdForSend
    // before the validity check.
    String phone = CrmWhatsAppPhoneNormalizer.waIdForSend(
        blank(recipientPhone) ? client.getTelephone() : recipientPhone);
    if (!CrmWhatsAppPhoneNormalizer.isValid(phone)) {
      throw new IllegalArgumentException("Téléphone manquant ou invalide.");
    }
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    graphService.verifySendable(account);
    CrmWhatsAppMetaTemplateService.ScheduledTemplatePayload payload =
        metaTemplateService.prepareScheduledSend(structureId, client, metaTemplateId, bodyParams,
            headerParams);

    CrmWhatsAppScheduled entity = existing != null ? existing : new CrmWhatsAppScheduled();
    entity.setStructureId(structureId);
    entity.setClientId(client.getId());
    entity.setSendKind(KIND_META);
    entity.setSubject(subject.trim());
    entity.setInternalNote(blank(internalNote) ? null : internalNote.trim());
    entity.setMetaTemplateId(metaTemplateId);
    entity.setTemplateLanguage(payload.language());
    entity.setTemplateParameters(writeParams(bodyParams, headerParams));
    entity.setRecipientPhone(phone);
    entity.setRenderedBody(payload.renderedBody());
    entity.setBody(payload.renderedBody());
    entity.setScheduledAt(when);
    // Each save resets the delivery state (status, message id, claim, attempts, error, sentAt), so
    // an edited reminder starts over.
    entity.setStatus("SCHEDULED");
    entity.setWhatsappStatus("PENDING");
    entity.setWhatsappMessageId(null);
    entity.setClaimedAt(null);
    entity.setAttemptCount(0);
    entity.setErrorMessage(null);
    entity.setSentAt(null);
    entity.setBirthdayMode(false);
    // The assignee defaults to the creator and is null when both are blank. createdBy is set only
    // on new rows, so updates keep the original creator.
    String owner = blank(assignedToId) ? createdBy : assignedToId;
    entity.setAssignedToId(blank(owner) ? null : owner);
    if (existing == null) {
      entity.setCreatedBy(createdBy);
    }
    return scheduledRepository.save(entity);
  }

  /**
   * Runs one client lookup per row for the display name, with "" when none is found. A null
   * sendKind is reported as TEXT.
   */
  private CrmWhatsAppDtos.ScheduledItem toItem(CrmWhatsAppScheduled s) {
    String name = clientRepository.findById(s.getClientId())
        .map(Client::getNomComplet)
        .orElse("");
    TemplateParams params = readParams(s.getTemplateParameters());
    return new CrmWhatsAppDtos.ScheduledItem(
        s.getId(),
        s.getStructureId(),
        s.getClientId(),
        name,
        s.getBody(),
        s.getScheduledAt() != null ? s.getScheduledAt().format(ISO) : null,
        s.getStatus(),
        s.isBirthdayMode(),
        s.getErrorMessage(),
        s.getSendKind() == null ? KIND_TEXT : s.getSendKind(),
        s.getSubject(),
        s.getInternalNote(),
        s.getMetaTemplateId(),
        s.getTemplateLanguage(),
        params.body(),
        params.header(),
        s.getRecipientPhone(),
        s.getRenderedBody(),
        s.getAssignedToId(),
        s.getWhatsappStatus(),
        s.getWhatsappMessageId());
  }

  /**
   * Writes the fixed "body" and "header" keys that readParams reads back, turning null lists into
   * empty arrays.
   */
  private String writeParams(List<String> body, List<String> header) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("body", body == null ? List.of() : body);
    map.put("header", header == null ? List.of() : header);
    try {
      return objectMapper.writeValueAsString(map);
    } catch (Exception e) {
      throw new IllegalArgumentException("Variables du template illisibles.");
    }
  }

  /**
   * Blank or malformed JSON gives two empty lists, so toItem and deliverMeta never throw on stored
   * parameters.
   */
  private TemplateParams readParams(String json) {
    if (blank(json)) {
      return new TemplateParams(List.of(), List.of());
    }
    try {
      Map<String, Object> map = objectMapper.readValue(json, new TypeReference<>() {});
      return new TemplateParams(stringList(map.get("body")), stringList(map.get("header")));
    } catch (Exception e) {
      return new TemplateParams(List.of(), List.of());
    }
  }

  /**
   * A value that is not a list gives an empty list, and null items become "" so positions are
   * kept: ["a", null, 3] becomes ["a", "", "3"].
   */
  private static List<String> stringList(Object raw) {
    if (raw instanceof List<?> list) {
      List<String> out = new ArrayList<>();
      for (Object item : list) {
        out.add(item == null ? "" : item.toString());
      }
      return out;
    }
    return List.of();
  }

  /**
   * An explicit body wins over a template. Returning null when both are blank lets schedule report
   * the missing body; an unknown or inactive template id throws instead.
   */
  private String resolveBody(String structureId, String body, String templateId) {
    if (!blank(body)) {
      return body;
    }
    if (blank(templateId)) {
      return null;
    }
    return templateRepository.findActiveByIdAndStructureId(templateId, structureId)
        .map(CrmWhatsAppTemplate::getBody)
        .orElseThrow(() -> new EntityNotFoundException("Modèle introuvable."));
  }

  /**
   * Keeps clientId first, then clientIds in order, skipping blanks and duplicates: clientId "a"
   * with clientIds ["b", "a", ""] gives ["a", "b"]. Every id must resolve, or the whole call
   * throws.
   */
  private List<Client> resolveClients(String structureId, String clientId, List<String> clientIds) {
    List<String> ids = new ArrayList<>();
    if (!blank(clientId)) {
      ids.add(clientId);
    }
    if (clientIds != null) {
      for (String id : clientIds) {
        if (!blank(id) && !ids.contains(id)) {
          ids.add(id);
        }
      }
    }
    if (ids.isEmpty()) {
      throw new IllegalArgumentException("Au moins un contact est requis.");
    }
    List<Client> clients = new ArrayList<>();
    for (String id : ids) {
      clients.add(requireContact(structureId, id));
    }
    return clients;
  }

  /**
   * A contact key is resolved through resolveSendPeers and its first peer is used. A normal id
   * must belong to this structure and must not be deleted.
   */
  private Client requireContact(String structureId, String id) {
    if (CrmWhatsAppDtos.isContactKey(id)) {
      List<Client> peers = crmWhatsAppService.resolveSendPeers(structureId, "CLIENT", id, null);
      if (peers.isEmpty()) {
        throw new EntityNotFoundException("Contact introuvable: " + id);
      }
      return peers.get(0);
    }
    return clientRepository.findById(id)
        .filter(x -> structureId.equals(x.getStructureId()) && x.getDeleteAt() == null)
        .orElseThrow(() -> new EntityNotFoundException("Contact introuvable: " + id));
  }

  /**
   * Text without an offset makes OffsetDateTime.parse throw. One minute of grace is allowed: at
   * 10:00:00, 09:59:30 passes while 09:58:59 is rejected.
   */
  private OffsetDateTime parseFuture(String scheduledAt) {
    if (blank(scheduledAt)) {
      throw new IllegalArgumentException("Date de planification requise.");
    }
    OffsetDateTime when = OffsetDateTime.parse(scheduledAt);
    if (when.isBefore(OffsetDateTime.now().minusMinutes(1))) {
      throw new IllegalArgumentException("La date planifiée doit être dans le futur.");
    }
    return when;
  }

  private void requireStructure(String structureId) {
    if (blank(structureId) || !structureRepository.existsById(structureId)) {
      throw new EntityNotFoundException("Structure introuvable.");
    }
  }

  /**
   * True for null, empty or whitespace-only text.
   */
  private static boolean blank(String s) {
    return s == null || s.isBlank();
  }

  /**
   * In-memory form of the stored template-parameter JSON.
   */
  private record TemplateParams(List<String> body, List<String> header) {}
}
