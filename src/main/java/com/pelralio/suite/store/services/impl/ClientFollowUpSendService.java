/*
 * Sends follow-up messages to clients and keeps each client's follow-up recommendation in step.
 * upsertManual creates or refreshes a recommendation for a client and structure, and flags it as
 * needing a template when the client's last inbound message is missing or older than 24 hours.
 * smartSend reads that flag and the shouldFollowUp flag to choose, per client, between a direct
 * WhatsApp send, a template list, or an error. dismiss turns shouldFollowUp off without sending.
 * Every path that closes a follow-up also records it through ClientCrmService with the channel
 * used.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppService;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.ClientFollowUpRecommendation;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.FollowUpPriority;
import com.pelralio.suite.store.repositories.ClientFollowUpRecommendationRepository;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.services.ClientCrmService;

import jakarta.persistence.EntityNotFoundException;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class ClientFollowUpSendService {

  /**
   * Used only by upsertManual. A last inbound message 25 hours old gives a duration above 24h, so
   * a template is required; at exactly 24 hours compareTo returns 0, so it is not.
   */
  private static final Duration TEMPLATE_WINDOW = Duration.ofHours(24);

  private final ClientFollowUpRecommendationRepository followUpRepository;
  private final ClientRepository clientRepository;
  private final CrmWhatsAppService crmWhatsAppService;
  private final ClientCrmService clientCrmService;

  @Transactional
  public SendResult smartSend(String structureId, List<String> clientIds) {
    // Passing null overrides makes each client fall back to the recommendation's suggestedMessage.
    return smartSend(structureId, clientIds, null);
  }

  /**
   * Envoi intelligent : message direct si fenêtre 24h ouverte, sinon liste des clients à traiter via template.
   *
   * @param messageOverrides message édité par l'agent (ou null pour {@code suggestedMessage}).
   */
  @Transactional
  public SendResult smartSend(
      String structureId,
      List<String> clientIds,
      Map<String, String> messageOverrides) {
    List<String> directSent = new ArrayList<>();
    List<String> templateNeeded = new ArrayList<>();
    List<String> errors = new ArrayList<>();

    // Each client is handled on its own, and failures go into errors rather than stopping the
    // loop, so the caller gets partial results. Each error has the form "clientId: reason".
    for (String clientId : clientIds) {
      ClientFollowUpRecommendation rec = followUpRepository
          .findByClientIdAndStructureId(clientId, structureId)
          .orElse(null);
      // A client with no recommendation for this structure, or whose recommendation was already
      // closed or dismissed, is reported as an error and gets no message.
      if (rec == null || !Boolean.TRUE.equals(rec.getShouldFollowUp())) {
        errors.add(clientId + ": pas de recommandation active");
        continue;
      }

      // Clients outside the 24h window are not sent anything here; they are returned in
      // templateClientIds for a template-based send.
      if (Boolean.TRUE.equals(rec.getRequiresTemplate())) {
        templateNeeded.add(clientId);
        continue;
      }

      String override = messageOverrides != null ? messageOverrides.get(clientId) : null;
      // A non-blank override wins and is stripped; a null or blank override falls back to the
      // stored suggestion. For example, an override of "  " uses suggestedMessage.
      String message = override != null && !override.isBlank() ? override.strip() : rec.getSuggestedMessage();
      if (message == null || message.isBlank()) {
        errors.add(clientId + ": aucun message suggéré");
        continue;
      }

      try {
        CrmWhatsAppDtos.SendRequest request = new CrmWhatsAppDtos.SendRequest(
            structureId,
            message,
            null,
            clientId,
            null,
            null,
            null,
            "CLIENT");
        // The send runs first, so the recommendation is closed only after it succeeds. If a step
        // after the send throws, the client is already counted in directSent and is also listed in
        // errors.
        crmWhatsAppService.send(request);
        directSent.add(clientId);
        // Storing the text actually sent keeps the recommendation in line with what the client
        // received, including an agent's edit.
        rec.setSuggestedMessage(message);
        rec.setShouldFollowUp(false);
        followUpRepository.save(rec);
        clientCrmService.recordFollowUp(clientId, ClientFollowUpType.WHATSAPP);
      } catch (Exception e) {
        log.error("smartSend: erreur envoi direct pour {}: {}", clientId, e.getMessage());
        errors.add(clientId + ": " + e.getMessage());
      }
    }

    // The two counts are list sizes, so templateRequired always equals templateClientIds.size();
    // errors are not counted.
    return new SendResult(directSent.size(), templateNeeded.size(), templateNeeded, errors);
  }

  @Transactional
  public DismissResult dismiss(String structureId, List<String> clientIds) {
    int ok = 0;
    List<String> errors = new ArrayList<>();
    for (String clientId : clientIds) {
      try {
        ClientFollowUpRecommendation rec = followUpRepository
            .findByClientIdAndStructureId(clientId, structureId)
            .orElse(null);
        // Only an active recommendation is closed. A missing or inactive one is left as is.
        if (rec != null && Boolean.TRUE.equals(rec.getShouldFollowUp())) {
          rec.setShouldFollowUp(false);
          followUpRepository.save(rec);
        }
        // The manual follow-up is recorded even when the client has no recommendation, so ok
        // counts every client processed without an exception.
        clientCrmService.recordFollowUp(clientId, ClientFollowUpType.MANUAL);
        ok++;
      } catch (Exception e) {
        errors.add(clientId + ": " + e.getMessage());
      }
    }
    return new DismissResult(ok, errors);
  }

  /**
   * Ajout manuel : crée ou met à jour une recommandation (priorité, raison, message).
   */
  @Transactional
  public ClientFollowUpRecommendation upsertManual(
      String structureId,
      String clientId,
      String priorityRaw,
      String reason,
      String suggestedMessage) {
    if (clientId == null || clientId.isBlank()) {
      throw new IllegalArgumentException("clientId requis");
    }
    Client client = clientRepository.findByIdAndDeleteAtIsNull(clientId)
        .orElseThrow(() -> new EntityNotFoundException("Client introuvable"));
    // A structure mismatch is rejected only when both the given structureId and the client's
    // structureId are set.
    if (structureId != null && !structureId.isBlank() && client.getStructureId() != null
        && !structureId.equals(client.getStructureId())) {
      throw new IllegalArgumentException("Client hors structure");
    }
    // The client's own structure takes precedence. With structureId null and the client in "S1",
    // sid is "S1".
    String sid = client.getStructureId() != null ? client.getStructureId() : structureId;

    // An existing record is reused so that its lastInboundAt survives. A new record has no
    // lastInboundAt and so ends up requiring a template.
    ClientFollowUpRecommendation rec = followUpRepository
        .findByClientIdAndStructureId(clientId, sid)
        .orElseGet(ClientFollowUpRecommendation::new);

    rec.setClientId(clientId);
    rec.setStructureId(sid);
    rec.setShouldFollowUp(true);
    rec.setAnalyzedAt(OffsetDateTime.now());
    // Blank reason and message values are stored as null, not as empty strings.
    rec.setReason(reason != null && !reason.isBlank() ? reason.strip() : null);
    rec.setSuggestedMessage(
        suggestedMessage != null && !suggestedMessage.isBlank() ? suggestedMessage.strip() : null);

    FollowUpPriority priority = FollowUpPriority.MEDIUM;
    if (priorityRaw != null && !priorityRaw.isBlank()) {
      try {
        // Input is trimmed and upper-cased before valueOf, so case and surrounding spaces don't
        // matter. A name that is not in the enum falls back to MEDIUM.
        priority = FollowUpPriority.valueOf(priorityRaw.trim().toUpperCase());
      } catch (IllegalArgumentException ignored) {
        priority = FollowUpPriority.MEDIUM;
      }
    }
    rec.setPriority(priority);

    OffsetDateTime lastInbound = rec.getLastInboundAt();
    // This is the same rule that smartSend relies on through requiresTemplate: no inbound message,
    // or one older than TEMPLATE_WINDOW, means a free-form message cannot be sent.
    rec.setRequiresTemplate(
        lastInbound == null
            || Duration.between(lastInbound, OffsetDateTime.now()).compareTo(TEMPLATE_WINDOW) > 0);

    return followUpRepository.save(rec);
  }

  public record SendResult(
      int directSent,
      int templateRequired,
      List<String> templateClientIds,
      List<String> errors) {
  }

  public record DismissResult(int dismissed, List<String> errors) {
  }
}
