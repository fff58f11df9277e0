/*
 * Keeps a per-structure local copy of WhatsApp message templates registered through the Meta Graph
 * API, and sends campaigns from the approved ones. Create, update and delete first build the Graph
 * request and run it through graphService inside WhatsAppAccountContext.callWith. They then mirror
 * the result into CrmWhatsAppMetaTemplate rows, which are soft-deleted by setting deleteAt; a sync
 * pass upserts remote templates by name and language. Sending resolves recipients, renders a
 * preview, saves a campaign plus one delivery row per client, and hands the queued rows to the
 * dispatch service. The scheduled-send and storefront-order paths reuse the same component builder
 * without creating a campaign. Stored components JSON is parsed again whenever header text,
 * buttons or the parameter style are needed.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppMetaTemplateDtos;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CrmWhatsAppCampaign;
import com.pelralio.suite.store.models.CrmWhatsAppDelivery;
import com.pelralio.suite.store.models.CrmWhatsAppMetaTemplate;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureWhatsAppAccount;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppCampaignRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppDeliveryRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMetaTemplateRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import jakarta.persistence.EntityNotFoundException;
import jakarta.transaction.Transactional;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;

/**
 * Gestion locale des modèles WhatsApp validés par Meta (CRUD graphe + envoi par template_id).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CrmWhatsAppMetaTemplateService {

  /**
   * Names are trimmed and lowercased before this check, so only lowercase letters, digits and
   * underscores remain; "Promo_1" becomes "promo_1" and passes, while "promo-1" fails.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("^[a-z0-9_]+$");
  /**
   * Matches positional placeholders such as {{3}}; countVars reads the captured digits as a slot
   * number and keeps the highest one.
   */
  private static final Pattern VAR_PATTERN = Pattern.compile("\\{\\{(\\d+)}}");
  /**
   * Matches named placeholders whose name starts with a letter or underscore, so {{1}} never
   * matches here while {{first_name}} does; the two patterns never match the same token.
   */
  private static final Pattern NAMED_VAR_PATTERN = Pattern.compile("\\{\\{([A-Za-z_][A-Za-z0-9_]*)}}");

  /**
   * Categories accepted when a payload is built; on update, categoryAllowed narrows them further
   * according to the template kind.
   */
  private static final Set<String> CATEGORIES = Set.of("UTILITY", "MARKETING", "AUTHENTICATION");
  /**
   * Header formats accepted when a payload is built; every format except TEXT requires an uploaded
   * file, whose handle becomes the header example.
   */
  private static final Set<String> HEADER_FORMATS = Set.of("TEXT", "IMAGE", "VIDEO", "DOCUMENT");

  private final CrmWhatsAppMetaTemplateRepository repository;
  private final StructureWhatsAppAccountService accountService;
  private final StructureRepository structureRepository;
  private final WhatsAppMessageTemplateGraphService graphService;
  private final WhatsAppService whatsAppService;
  private final CrmWhatsAppService crmWhatsAppService;
  private final CrmWhatsAppVariableRenderer variableRenderer;
  private final CrmWhatsAppCampaignRepository campaignRepository;
  private final CrmWhatsAppDeliveryRepository deliveryRepository;
  /**
   * Receives the DispatchJob built in send, through sendOne and finish for small batches or start
   * for larger ones.
   */
  private final CrmWhatsAppMetaTemplateDispatchService dispatchService;
  private final ClientRepository clientRepository;
  /**
   * Parses and writes componentsJson, the stored JSON array of template components that
   * componentList, headerTextOf and toResponse read back.
   */
  private final ObjectMapper objectMapper;

  /**
   * The Meta sync is best-effort here: any exception is logged and the stored rows are still
   * returned, so listing works even when the Graph call fails.
   */
  public List<CrmWhatsAppMetaTemplateDtos.MetaTemplateResponse> list(String structureId, boolean sync) {
    requireStructure(structureId);
    if (sync) {
      try {
        syncFromMeta(structureId);
      } catch (Exception e) {
        log.warn("Sync templates Meta ignorée: {}", e.getMessage());
      }
    }
    return repository.findActiveByStructureId(structureId).stream()
        .map(this::toResponse)
        .toList();
  }

  /**
   * Unlike list, a failing Graph call propagates to the caller here, and the transaction covers
   * all upserts and soft deletes done by syncFromMeta.
   */
  @Transactional
  public List<CrmWhatsAppMetaTemplateDtos.MetaTemplateResponse> sync(String structureId) {
    requireStructure(structureId);
    syncFromMeta(structureId);
    return repository.findActiveByStructureId(structureId).stream()
        .map(this::toResponse)
        .toList();
  }

  /**
   * Flows are read live from Graph and never stored; a flow without a name shows its id instead,
   * and categories are passed on as the toString of whatever value Graph returned.
   */
  public List<CrmWhatsAppMetaTemplateDtos.MetaFlowResponse> listFlows(String structureId) {
    requireStructure(structureId);
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    List<Map<String, Object>> flows = WhatsAppAccountContext.callWith(account, () -> graphService.listFlows(account));
    List<CrmWhatsAppMetaTemplateDtos.MetaFlowResponse> out = new ArrayList<>();
    for (Map<String, Object> flow : flows) {
      Object cats = flow.get("categories");
      String catStr = cats == null ? null : cats.toString();
      out.add(new CrmWhatsAppMetaTemplateDtos.MetaFlowResponse(
          str(flow.get("id")),
          firstNonBlank(str(flow.get("name")), str(flow.get("id"))),
          str(flow.get("status")),
          catStr));
    }
    return out;
  }

  /**
   * Builds and validates the payload (which may upload header media), creates the template on
   * Meta, then upserts the local row keyed by name and language, so an active row with the same
   * key is reused rather than duplicated.
   */
  @Transactional
  public CrmWhatsAppMetaTemplateDtos.MetaTemplateResponse create(
      String structureId,
      String createdBy,
      CrmWhatsAppMetaTemplateDtos.CreateRequest request,
      MultipartFile headerFile) {
    requireStructure(structureId);
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    Map<String, Object> payload = buildCreatePayload(account, request, headerFile);
    Map<String, Object> created = WhatsAppAccountContext.callWith(account,
        () -> graphService.createTemplate(account, payload));

    // Name and language come from the normalized payload rather than the raw request, so the
    // lookup uses the same lowercase name that was sent to Meta.
    String name = (String) payload.get("name");
    String language = (String) payload.get("language");
    CrmWhatsAppMetaTemplate entity = repository.findActiveByNameAndLanguage(structureId, name, language)
        .orElseGet(CrmWhatsAppMetaTemplate::new);
    entity.setStructureId(structureId);
    entity.setCreatedBy(createdBy);
    // Clearing deleteAt keeps the row visible to the active-only repository queries.
    entity.setDeleteAt(null);
    // The Graph response takes precedence and the payload fills in anything Meta did not echo,
    // such as the components that were sent.
    applyGraphFields(entity, created, payload);
    if (blank(entity.getStatus())) {
      entity.setStatus("PENDING");
    }
    return toResponse(repository.save(entity));
  }

  /**
   * Only a template already known to Meta and in an editable status can change; name, language and
   * kind must stay the same, and the category must suit the kind. All of these local checks run
   * before any Graph call.
   */
  @Transactional
  public CrmWhatsAppMetaTemplateDtos.MetaTemplateResponse update(
      String structureId,
      String id,
      CrmWhatsAppMetaTemplateDtos.CreateRequest request,
      MultipartFile headerFile) {
    requireStructure(structureId);
    CrmWhatsAppMetaTemplate entity = repository.findActiveByIdAndStructureId(id, structureId)
        .orElseThrow(() -> new EntityNotFoundException("Modèle Meta introuvable."));
    // editableStatus accepts APPROVED, REJECTED and PAUSED only, so a PENDING template, or a row
    // without a Meta id, is rejected here.
    if (blank(entity.getMetaTemplateId()) || !editableStatus(entity.getStatus())) {
      throw new IllegalArgumentException("Ce modèle Meta ne peut pas être modifié.");
    }
    if (request == null) { throw new IllegalArgumentException("Requête modèle Meta requise."); }
    // Uses the same normalization as buildCreatePayload, so " Promo_1 " is compared as "promo_1"
    // against the stored name.
    String name = request.name() == null ? "" : request.name().trim().toLowerCase(Locale.ROOT);
    String language = blank(request.language()) ? "fr" : request.language().trim();
    if (!name.equals(entity.getName()) || !language.equals(entity.getLanguage())) {
      throw new IllegalArgumentException("Le nom et la langue d'un modèle Meta ne peuvent pas changer.");
    }
    // Kind is derived separately from the request and from the stored components, so it is
    // compared using the same classification on both sides.
    String requestKind = templateKind(request);
    String entityKind = templateKind(entity);
    if (!requestKind.equals(entityKind)) {
      throw new IllegalArgumentException("Le type de modèle Meta ne peut pas changer.");
    }
    // Example: a CATALOG template sent with category UTILITY is rejected, while a DEFAULT template
    // may switch between UTILITY and MARKETING.
    String category = blank(request.category()) ? "UTILITY" : request.category().trim().toUpperCase(Locale.ROOT);
    if (!categoryAllowed(requestKind, category)) {
      throw new IllegalArgumentException("Catégorie non autorisée pour ce type de modèle.");
    }
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    // Building the full payload repeats every create-time validation and any header upload, but
    // only its components and category reach Meta through buildEditPayload.
    Map<String, Object> full = buildCreatePayload(account, request, headerFile);
    Map<String, Object> editPayload = buildEditPayload(full);
    Map<String, Object> graph = WhatsAppAccountContext.callWith(account,
        () -> graphService.updateTemplate(account, entity.getMetaTemplateId(), editPayload));
    // Identity and audit fields are captured before applyGraphFields, which can overwrite name,
    // language and Meta id from the Graph response or payload; restoring them afterwards keeps the
    // row bound to the same template.
    String localId = entity.getId();
    String localStructureId = entity.getStructureId();
    String createdBy = entity.getCreatedBy();
    String originMetaId = entity.getMetaTemplateId();
    String originName = entity.getName();
    String originLanguage = entity.getLanguage();
    OffsetDateTime createAt = entity.getCreateAt();
    OffsetDateTime deleteAt = entity.getDeleteAt();
    applyGraphFields(entity, graph, full);
    entity.setId(localId);
    entity.setStructureId(localStructureId);
    entity.setCreatedBy(createdBy);
    entity.setName(originName);
    entity.setLanguage(originLanguage);
    entity.setCreateAt(createAt);
    entity.setDeleteAt(deleteAt);
    String returnedId = str(graph.get("id"));
    // If the update response carries no id, the Meta id held before the edit is kept.
    entity.setMetaTemplateId(blank(returnedId) ? originMetaId : returnedId);
    // applyGraphFields keeps the previous status when Graph returns none, so without this an
    // edited APPROVED template would still show as approved while the change awaits review.
    if (blank(str(graph.get("status")))) { entity.setStatus("PENDING"); }
    // replaceDerivedFields, unlike fillPreviewFields, resets header format, footer and body
    // preview to null when their component is gone; for example, dropping the FOOTER clears the
    // stored footer.
    Object applied = graph.get("components");
    if (applied == null) { applied = full.get("components"); }
    replaceDerivedFields(entity, applied);
    return toResponse(repository.save(entity));
  }

  /**
   * The Graph delete receives the template name, and the local soft delete happens only after that
   * call returns; an IllegalArgumentException is logged and rethrown, and any other exception also
   * propagates, leaving the row untouched in both cases.
   */
  @Transactional
  public void delete(String structureId, String id) {
    requireStructure(structureId);
    CrmWhatsAppMetaTemplate entity = repository.findActiveByIdAndStructureId(id, structureId)
        .orElseThrow(() -> new EntityNotFoundException("Modèle Meta introuvable."));
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    try {
      WhatsAppAccountContext.callWith(account, () -> {
        graphService.deleteTemplate(account, entity.getName());
        return null;
      });
    } catch (IllegalArgumentException e) {
      log.warn("DELETE Meta template {}: {}", entity.getName(), e.getMessage());
      throw e;
    }
    entity.setDeleteAt(OffsetDateTime.now());
    repository.save(entity);
  }

  /**
   * The uploaded media id is read from the response's message id field; an unsuccessful response
   * or a blank id becomes an IllegalArgumentException that carries the provider error details when
   * there are any.
   */
  public Map<String, String> uploadMedia(String structureId, MultipartFile file) {
    requireStructure(structureId);
    if (file == null || file.isEmpty()) {
      throw new IllegalArgumentException("Fichier requis.");
    }
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    return WhatsAppAccountContext.callWith(account, () -> {
      try {
        MessagingResponse response = whatsAppService.uploadMedia(
            file.getBytes(),
            file.getContentType(),
            file.getOriginalFilename());
        if (!response.isSuccess() || blank(response.getMessageId())) {
          throw new IllegalArgumentException(response.getErrorDetails() == null
              ? "Upload média WhatsApp échoué." : response.getErrorDetails());
        }
        return Map.of("mediaId", response.getMessageId());
      } catch (IllegalArgumentException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalArgumentException("Impossible de lire le fichier.");
      }
    });
  }

  /**
   * Checks the template is APPROVED (in any case), resolves recipients, saves a RUNNING campaign
   * and one delivery row per client, then dispatches the queued rows. The returned status reflects
   * only what has been stored so far.
   */
  @Transactional
  public CrmWhatsAppDtos.SendResponse send(CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest request) {
    if (request == null || blank(request.structureId()) || blank(request.templateId())) {
      throw new IllegalArgumentException("structureId et templateId requis.");
    }
    requireStructure(request.structureId());
    CrmWhatsAppMetaTemplate template = repository.findActiveByIdAndStructureId(
        request.templateId(), request.structureId())
        .orElseThrow(() -> new EntityNotFoundException("Modèle Meta introuvable."));
    if (!"APPROVED".equalsIgnoreCase(template.getStatus())) {
      throw new IllegalArgumentException(
          "Seuls les modèles Meta approuvés peuvent être envoyés (statut: " + template.getStatus() + ").");
    }
    Structure structure = structureRepository.findById(request.structureId())
        .orElseThrow(() -> new EntityNotFoundException("Structure introuvable."));
    StructureWhatsAppAccount account = accountService.requireEnabled(request.structureId());

    // The peer type defaults to CLIENT and is uppercased before resolveSendPeers picks the
    // recipients.
    String peerType = blank(request.peerType()) ? "CLIENT" : request.peerType().toUpperCase(Locale.ROOT);
    List<Client> clients = crmWhatsAppService.resolveSendPeers(
        request.structureId(),
        peerType,
        request.clientId(),
        request.clientIds());
    if (clients.isEmpty()) {
      throw new IllegalArgumentException("Aucun contact sélectionné.");
    }
    // The campaign body snapshot is rendered for the first recipient only, using that client's own
    // params when present and the shared params otherwise.
    List<String> previewBodyParams = paramsForClient(
        request.recipientBodyParams(),
        request.bodyParams(),
        clients.getFirst().getId());
    String renderedPreview = renderTemplateBody(template.getBodyPreview(),
        variableRenderer.variables(clients.getFirst(), structure),
        previewBodyParams);

    CrmWhatsAppCampaign campaign = new CrmWhatsAppCampaign();
    campaign.setStructureId(request.structureId());
    campaign.setBodySnapshot(renderedPreview);
    campaign.setCreatedBy(request.createdBy());
    campaign.setStatus("RUNNING");
    // recipientCount includes every resolved client, even those skipped below for a missing or
    // invalid phone.
    campaign.setRecipientCount(clients.size());
    // The campaign is saved first so that its generated id can be stamped on every delivery row.
    campaign = campaignRepository.save(campaign);

    int skipped = 0;
    List<CrmWhatsAppMetaTemplateDispatchService.RecipientWork> ready = new ArrayList<>();
    for (Client client : clients) {
      CrmWhatsAppDelivery delivery = new CrmWhatsAppDelivery();
      delivery.setCampaignId(campaign.getId());
      delivery.setStructureId(request.structureId());
      delivery.setClientId(client.getId());
      // The rendered body is stored even on skipped deliveries, so the status view shows what that
      // recipient would have received.
      String phone = CrmWhatsAppPhoneNormalizer.waIdForSend(client.getTelephone());
      delivery.setPhone(phone);
      Map<String, String> values = variableRenderer.variables(client, structure);
      List<String> bodyParams = paramsForClient(request.recipientBodyParams(), request.bodyParams(), client.getId());
      List<String> headerParams = paramsForClient(request.recipientHeaderParams(), request.headerParams(), client.getId());
      String rendered = renderTemplateBody(template.getBodyPreview(), values, bodyParams);
      delivery.setBodyRendered(rendered);

      // Invalid phones are saved as SKIPPED with an error message and counted; no send components
      // are built for them.
      if (!CrmWhatsAppPhoneNormalizer.isValid(phone)) {
        delivery.setStatus("SKIPPED");
        delivery.setErrorMessage("Téléphone manquant ou invalide");
        deliveryRepository.save(delivery);
        skipped++;
        continue;
      }

      // Components are built before the row is queued, so a media-header template sent without
      // headerMediaId throws here and leaves send before any dispatch starts.
      List<Map<String, Object>> sendComponents = buildSendComponents(
          template, request, values, bodyParams, headerParams);
      delivery.setStatus("QUEUED");
      // Saving returns the generated delivery id, which RecipientWork carries so the dispatcher
      // can update the same row.
      delivery = deliveryRepository.save(delivery);
      ready.add(new CrmWhatsAppMetaTemplateDispatchService.RecipientWork(
          delivery.getId(), client.getId(), phone, rendered, sendComponents));
    }
    // Only the skipped count is written now; sent and failed figures are derived later from the
    // delivery rows in campaignStatus.
    campaign.setSentSkipped(skipped);
    campaignRepository.save(campaign);

    // The job holds the template name, a language that defaults to "fr", a copy of the account and
    // an immutable copy of the ready list, so later changes to these locals do not reach the
    // dispatcher.
    CrmWhatsAppMetaTemplateDispatchService.DispatchJob job =
        new CrmWhatsAppMetaTemplateDispatchService.DispatchJob(
            campaign.getId(),
            request.structureId(),
            peerType,
            template.getName(),
            languageCode(template.getLanguage(), "fr"),
            accountSnapshot(account),
            List.copyOf(ready));
    // Zero or one ready recipient is sent inline inside this transaction, and finish is called
    // even when the list is empty, for example when every recipient was skipped; larger batches
    // use start.
    if (ready.size() <= 1) {
      for (CrmWhatsAppMetaTemplateDispatchService.RecipientWork work : ready) {
        dispatchService.sendOne(job, work);
      }
      dispatchService.finish(job);
    } else if (TransactionSynchronizationManager.isSynchronizationActive()) {
      // Démarre l'envoi après le commit de la transaction.
      TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
        @Override
        public void afterCommit() {
          dispatchService.start(job);
        }
      });
    } else {
      // With no active transaction synchronization there is no commit to wait for, so the job
      // starts immediately.
      dispatchService.start(job);
    }

    // For after-commit batches the dispatch has not started yet at this point, so those deliveries
    // are still QUEUED and appear in none of the ok, fail or skipped totals.
    return campaignStatus(request.structureId(), campaign.getId());
  }

  /**
   * Charge et valide un modèle Meta pour un planificateur, sans créer de campagne
   * ni d'envoi immédiat.
   */
  public ScheduledTemplatePayload prepareScheduledSend(
      String structureId, Client client, String templateId,
      List<String> bodyParams, List<String> headerParams) {
    if (blank(structureId) || blank(templateId)) {
      throw new IllegalArgumentException("structureId et templateId requis.");
    }
    CrmWhatsAppMetaTemplate template = repository.findActiveByIdAndStructureId(templateId, structureId)
        .orElseThrow(() -> new EntityNotFoundException("Modèle Meta introuvable."));
    if (!"APPROVED".equalsIgnoreCase(template.getStatus())) {
      throw new IllegalArgumentException(
          "Seuls les modèles Meta approuvés peuvent être programmés (statut: "
              + template.getStatus() + ").");
    }
    // Media headers are refused because the send components would need a header media id, and this
    // path never supplies one.
    String headerFormat = template.getHeaderFormat() == null
        ? "" : template.getHeaderFormat().toUpperCase(Locale.ROOT);
    if (Set.of("IMAGE", "VIDEO", "DOCUMENT").contains(headerFormat)) {
      throw new IllegalArgumentException("Ce modèle contient un média et ne peut pas être programmé.");
    }
    Structure structure = structureRepository.findById(structureId)
        .orElseThrow(() -> new EntityNotFoundException("Structure introuvable."));
    Map<String, String> values = variableRenderer.variables(client, structure);
    List<String> body = bodyParams == null ? List.of() : bodyParams;
    List<String> header = headerParams == null ? List.of() : headerParams;
    String bodyText = bodyTextOf(template);
    // expectedParamCount counts named keys, or else takes the highest positional index; for a body
    // "{{1}} {{3}}", three body params are needed and two throw. Extra params are accepted.
    int expectedBody = expectedParamCount(bodyText);
    int expectedHeader = expectedParamCount(headerTextOf(template));
    if (body.size() < expectedBody || header.size() < expectedHeader) {
      throw new IllegalArgumentException("Variables du template incomplètes.");
    }
    // A minimal request is built only so that buildSendComponents can read its fields; the peer
    // type is fixed to CLIENT.
    CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest request =
        new CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest(
            structureId, templateId, client == null ? null : client.getId(), null, null,
            "CLIENT", body, header, null, null, null, null, null);
    List<Map<String, Object>> components = buildSendComponents(
        template, request, values, body, header);
    // Renders from bodyTextOf, which falls back to the BODY component text when the stored preview
    // is blank.
    String rendered = renderTemplateBody(bodyText, values, body);
    return new ScheduledTemplatePayload(
        template.getName(), languageCode(template.getLanguage(), "fr"), rendered, components);
  }

  /**
   * Prépare un envoi WhatsApp « téléphone » pour une commande de la vitrine à partir
   * d'un modèle approuvé et conforme. Les variables de commande prennent la valeur
   * fournie par l'overlay. Renvoie vide si le modèle n'est pas exploitable ou si
   * WhatsApp n'est pas prêt ; toute erreur est absorbée.
   */
  public java.util.Optional<PhoneSendPayload> preparePhoneSend(
      String structureId, String templateId, java.util.Map<String, String> overlay) {
    try {
      if (blank(structureId) || blank(templateId)) {
        return java.util.Optional.empty();
      }
      // A missing or incomplete account returns empty before any template lookup.
      java.util.Optional<StructureWhatsAppAccount> accountOpt =
          accountService.findByStructureId(structureId);
      if (accountOpt.isEmpty() || !accountOpt.get().isComplete()) {
        return java.util.Optional.empty();
      }
      java.util.Optional<CrmWhatsAppMetaTemplate> found =
          repository.findActiveByIdAndStructureId(templateId, structureId);
      if (found.isEmpty()) {
        return java.util.Optional.empty();
      }
      CrmWhatsAppMetaTemplate template = found.get();

      String headerFormat = template.getHeaderFormat() == null
          ? "" : template.getHeaderFormat().toUpperCase(Locale.ROOT);
      // Compliance is checked before anything is rendered, so a template that fails it returns
      // empty without touching the structure or the overlay.
      if (!isStorefrontOrderTemplateCompliant(template, headerFormat)) {
        return java.util.Optional.empty();
      }

      Structure structure = structureRepository.findById(structureId).orElse(null);
      // A structure that is soft-deleted is treated the same as a missing one.
      if (structure == null || structure.getDeleteAt() != null) {
        return java.util.Optional.empty();
      }
      // Starts from the structure variables with no client and copies them into a mutable map, so
      // overlay entries can override keys of the same name.
      Map<String, String> values = new java.util.LinkedHashMap<>(
          variableRenderer.variables(null, structure));
      if (overlay != null) {
        for (var entry : overlay.entrySet()) {
          if (entry.getKey() == null) {
            continue;
          }
          String value = entry.getValue();
          // Order variables are never left empty: an order key mapped to a blank value becomes
          // "-". Any other overlay value keeps its text, with null stored as "".
          if (isOrderVariable(entry.getKey())) {
            value = blank(value) ? "-" : value.trim();
          }
          values.put(entry.getKey(), value == null ? "" : value);
        }
      }

      String bodyText = bodyTextOf(template);
      // Header text is only used for TEXT headers; the compliance check has already excluded media
      // headers.
      String headerText = "TEXT".equals(headerFormat) ? headerTextOf(template) : "";
      List<String> bodyNames = namedKeys(bodyText);
      // Same detection as in buildSendComponents: NAMED when declared so, or when the format is
      // not declared POSITIONAL and the body has named keys.
      boolean named = "NAMED".equalsIgnoreCase(template.getParameterFormat())
          || (!"POSITIONAL".equalsIgnoreCase(template.getParameterFormat())
              && !bodyNames.isEmpty());
      // Named templates get no positional params, and buildSendComponents resolves each name from
      // the values map. Positional ones map slot i to the i-th order key, so {{1}} to {{3}} take
      // the first three order variables, with "-" when one is missing.
      List<String> bodyParams = named ? List.of() : positionalOrderParams(countVars(bodyText), values);
      List<String> headerParams = named ? List.of() : positionalOrderParams(countVars(headerText), values);
      CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest request =
          new CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest(
              structureId, templateId, null, null, null, "CLIENT",
              bodyParams, headerParams, null, null, null, null, null);
      List<Map<String, Object>> components = buildSendComponents(
          template, request, values, bodyParams, headerParams);
      return java.util.Optional.of(new PhoneSendPayload(
          accountOpt.get(), template.getName(), languageCode(template.getLanguage(), "fr"), components));
    } catch (RuntimeException e) {
      log.warn("Préparation WhatsApp commande ignorée: {}", e.getMessage());
      return java.util.Optional.empty();
    }
  }

  /**
   * Checks, in this order: approved, not AUTHENTICATION, no media header, no code or variable-URL
   * button, only order or structure named keys in body and header, and at most five positional
   * slots. Returns false at the first failing check.
   */
  private boolean isStorefrontOrderTemplateCompliant(CrmWhatsAppMetaTemplate template, String headerFormat) {
    if (!"APPROVED".equalsIgnoreCase(template.getStatus())) {
      return false;
    }
    if ("AUTHENTICATION".equalsIgnoreCase(template.getCategory())) {
      return false;
    }
    // Pas de header média.
    if (Set.of("IMAGE", "VIDEO", "DOCUMENT").contains(headerFormat)) {
      return false;
    }
    if (hasStorefrontForbiddenButton(template)) {
      return false;
    }
    // Seules les variables de commande et de structure reconnues sont acceptées.
    String bodyText = bodyTextOf(template);
    // An empty header format counts as text here, so the header text from the stored components is
    // still checked for allowed keys.
    boolean textHeader = headerFormat.isEmpty() || "TEXT".equals(headerFormat);
    String headerText = textHeader ? headerTextOf(template) : "";
    if (!storefrontNamedKeysAllowed(namedKeys(bodyText))
        || !storefrontNamedKeysAllowed(namedKeys(headerText))) {
      return false;
    }
    boolean named = !namedKeys(bodyText).isEmpty() || !namedKeys(headerText).isEmpty();
    // Positional applies when it is declared, or when no named key exists; for example, a body
    // using {{6}} with no named keys fails because six slots exceed the limit of five.
    boolean positional = "POSITIONAL".equalsIgnoreCase(template.getParameterFormat()) || !named;
    if (positional) {
      int max = Math.max(countVars(bodyText), countVars(headerText));
      if (max > 5) {
        return false;
      }
    }
    return true;
  }

  /**
   * Structure keys allowed in storefront templates, stored in lowercase; isStructureVariable
   * lowercases the key before the lookup.
   */
  private static final java.util.Set<String> STOREFRONT_STRUCTURE_KEYS = java.util.Set.of(
      "structurenom", "structureadresse", "structureville", "structurepays", "structuretelephone");

  /** Variables acceptées côté vitrine : commande + structure. */
  private static boolean storefrontNamedKeysAllowed(java.util.List<String> keys) {
    // An empty key list passes, so templates without named placeholders are not rejected by this
    // check.
    for (String key : keys) {
      if (!isOrderVariable(key) && !isStructureVariable(key)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Boutons interdits pour l'envoi de commande : COPY_CODE, OTP et URL à variable ({{}}).
   */
  private boolean hasStorefrontForbiddenButton(CrmWhatsAppMetaTemplate template) {
    // Walks only stored BUTTONS components; a non-list buttons value or a non-map item is skipped
    // instead of failing the check.
    for (Map<String, Object> component : componentList(template)) {
      if (!"BUTTONS".equalsIgnoreCase(str(component.get("type")))) {
        continue;
      }
      Object raw = component.get("buttons");
      if (!(raw instanceof List<?> list)) {
        continue;
      }
      for (Object item : list) {
        if (!(item instanceof Map<?, ?> map)) {
          continue;
        }
        String type = str(map.get("type")).toUpperCase(Locale.ROOT);
        if ("COPY_CODE".equals(type) || "OTP".equals(type)) {
          return true;
        }
        if ("URL".equals(type) && str(map.get("url")).contains("{{")) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isStructureVariable(String key) {
    return key != null && STOREFRONT_STRUCTURE_KEYS.contains(key.toLowerCase(Locale.ROOT));
  }

  /**
   * Case-insensitive match against the renderer's ORDER_KEYS; a null key never matches because
   * equalsIgnoreCase(null) is false.
   */
  private static boolean isOrderVariable(String key) {
    for (String orderKey : CrmWhatsAppVariableRenderer.ORDER_KEYS) {
      if (orderKey.equalsIgnoreCase(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Slot i takes the value of the i-th order key; slots beyond the key list, or with blank values,
   * get "-", so the result always has exactly count entries. For example, count 2 with values ""
   * and " X " gives ["-", "X"].
   */
  private static List<String> positionalOrderParams(int count, Map<String, String> values) {
    List<String> params = new ArrayList<>();
    List<String> keys = CrmWhatsAppVariableRenderer.ORDER_KEYS;
    for (int i = 0; i < count; i++) {
      String raw = i < keys.size() ? values.get(keys.get(i)) : null;
      params.add(blank(raw) ? "-" : raw.trim());
    }
    return params;
  }

  /** Nombre de variables que le template exige : clés nommées, ou variables positionnelles. */
  private static int expectedParamCount(String text) {
    // Named keys are deduplicated, so "{{a}} {{b}} {{a}}" expects two params; only when there are
    // none does the highest positional index count.
    List<String> named = namedKeys(text);
    if (!named.isEmpty()) {
      return named.size();
    }
    return countVars(text);
  }

  /** État d'une campagne et de ses envois. */
  public CrmWhatsAppDtos.SendResponse campaignStatus(String structureId, String campaignId) {
    if (blank(structureId) || blank(campaignId)) {
      throw new IllegalArgumentException("structureId et campaignId requis.");
    }
    CrmWhatsAppCampaign campaign = campaignRepository.findById(campaignId)
        .orElseThrow(() -> new EntityNotFoundException("Campagne introuvable."));
    // A campaign that belongs to another structure raises the same not-found error as a missing
    // one.
    if (!structureId.equals(campaign.getStructureId())) {
      throw new EntityNotFoundException("Campagne introuvable.");
    }
    List<CrmWhatsAppDelivery> deliveries = deliveryRepository.findByCampaignIdOrderByCreateAtAsc(campaignId);
    Map<String, String> names = clientNames(deliveries);
    int ok = 0;
    int fail = 0;
    int skipped = 0;
    List<CrmWhatsAppDtos.DeliveryResult> results = new ArrayList<>();
    for (CrmWhatsAppDelivery delivery : deliveries) {
      // A null status is treated as empty; QUEUED and any other status fall into the default
      // branch, so ok, fail and skipped can add up to less than recipientCount.
      switch (delivery.getStatus() == null ? "" : delivery.getStatus()) {
        case "SENT", "DELIVERED", "READ" -> ok++;
        case "FAILED" -> fail++;
        case "SKIPPED" -> skipped++;
        default -> { }
      }
      results.add(toDeliveryFromRow(delivery, names.getOrDefault(delivery.getClientId(), "")));
    }
    return new CrmWhatsAppDtos.SendResponse(
        campaign.getId(),
        campaign.getStatus(),
        campaign.getRecipientCount(),
        ok,
        fail,
        skipped,
        results);
  }

  /**
   * Collects the distinct non-blank client ids in first-seen order and loads them with a single
   * findAllById; clients that are not returned get no entry, and the caller defaults them to "".
   */
  private Map<String, String> clientNames(List<CrmWhatsAppDelivery> deliveries) {
    List<String> ids = new ArrayList<>();
    for (CrmWhatsAppDelivery delivery : deliveries) {
      if (!blank(delivery.getClientId()) && !ids.contains(delivery.getClientId())) {
        ids.add(delivery.getClientId());
      }
    }
    Map<String, String> names = new HashMap<>();
    if (ids.isEmpty()) {
      return names;
    }
    for (Client client : clientRepository.findAllById(ids)) {
      // A client with no full name maps to "" rather than null, so the delivery result always
      // carries a string.
      names.put(client.getId(), client.getNomComplet() == null ? "" : client.getNomComplet());
    }
    return names;
  }

  // ── helpers ───────────────────────────────────────────────────────────────

  private static StructureWhatsAppAccount accountSnapshot(StructureWhatsAppAccount account) {
    StructureWhatsAppAccount copy = new StructureWhatsAppAccount();
    copy.setStructureId(account.getStructureId());
    copy.setPhoneAccountId(account.getPhoneAccountId());
    copy.setAccountId(account.getAccountId());
    copy.setAuthToken(account.getAuthToken());
    copy.setEnabled(account.isEnabled());
    return copy;
  }

  private CrmWhatsAppDtos.DeliveryResult toDeliveryFromRow(CrmWhatsAppDelivery delivery, String clientName) {
    // The provider id list holds one element when a provider message id exists, and none
    // otherwise.
    List<String> ids = blank(delivery.getProviderMessageId()) ? List.of() : List.of(delivery.getProviderMessageId());
    return new CrmWhatsAppDtos.DeliveryResult(
        delivery.getClientId(), clientName, delivery.getPhone(),
        delivery.getStatus(), delivery.getBodyRendered(),
        delivery.getProviderMessageId(), delivery.getErrorMessage(),
        ids, null, null);
  }

  /**
   * Upserts each remote template that has a non-blank name and language, keyed as "name|language"
   * (for example "promo_1|fr"). It then soft-deletes active local rows missing from that set, but
   * keeps rows that have no Meta id.
   */
  private void syncFromMeta(String structureId) {
    StructureWhatsAppAccount account = accountService.requireEnabled(structureId);
    List<Map<String, Object>> remote = WhatsAppAccountContext.callWith(account,
        () -> graphService.listTemplates(account));
    Set<String> seen = new java.util.LinkedHashSet<>();
    for (Map<String, Object> item : remote) {
      String name = str(item.get("name"));
      String language = languageCode(item.get("language"));
      if (blank(name) || blank(language)) {
        continue;
      }
      String key = name + "|" + language;
      seen.add(key);
      CrmWhatsAppMetaTemplate entity = repository.findActiveByNameAndLanguage(
          structureId, name, language).orElseGet(CrmWhatsAppMetaTemplate::new);
      entity.setStructureId(structureId);
      entity.setDeleteAt(null);
      // The remote item serves as both the Graph data and the fallback payload, since no request
      // was sent.
      applyGraphFields(entity, item, item);
      repository.save(entity);
    }
    // The active rows are queried again after the upserts, so rows just saved are included and
    // matched against the seen keys.
    for (CrmWhatsAppMetaTemplate local : repository.findActiveByStructureId(structureId)) {
      String key = local.getName() + "|" + local.getLanguage();
      if (!seen.contains(key) && !blank(local.getMetaTemplateId())) {
        local.setDeleteAt(OffsetDateTime.now());
        repository.save(local);
      }
    }
  }

  /**
   * Validates and normalizes the request into the Graph create body; components are built in
   * request order, so a media HEADER is uploaded during this loop, before the BODY check and
   * before the template itself is created.
   */
  private Map<String, Object> buildCreatePayload(
      StructureWhatsAppAccount account,
      CrmWhatsAppMetaTemplateDtos.CreateRequest request,
      MultipartFile headerFile) {
    if (request == null) {
      throw new IllegalArgumentException("Requête modèle Meta requise.");
    }
    String name = request.name() == null ? "" : request.name().trim().toLowerCase(Locale.ROOT);
    if (!NAME_PATTERN.matcher(name).matches()) {
      throw new IllegalArgumentException(
          "Nom Meta invalide : minuscules, chiffres et underscores uniquement.");
    }
    // Language defaults to "fr" and category to UTILITY when left blank; the category is
    // uppercased before the CATEGORIES check.
    String language = blank(request.language()) ? "fr" : request.language().trim();
    String category = blank(request.category()) ? "UTILITY" : request.category().trim().toUpperCase(Locale.ROOT);
    if (!CATEGORIES.contains(category)) {
      throw new IllegalArgumentException("Catégorie Meta supportée : UTILITY, MARKETING ou AUTHENTICATION.");
    }
    if (request.components() == null || request.components().isEmpty()) {
      throw new IllegalArgumentException("Composants du modèle requis.");
    }

    List<Map<String, Object>> components = new ArrayList<>();
    boolean hasBody = false;
    boolean named = false;
    for (CrmWhatsAppMetaTemplateDtos.ComponentRequest component : request.components()) {
      if (component == null || blank(component.type())) {
        continue;
      }
      String type = component.type().trim().toUpperCase(Locale.ROOT);
      // parameter_format becomes NAMED as soon as any BODY or HEADER text contains a named
      // placeholder, such as "Bonjour {{prenom}}".
      if ("BODY".equals(type) || "HEADER".equals(type)) {
        named = named || hasNamedVars(component.text());
      }
      switch (type) {
        case "HEADER" -> components.add(buildHeaderComponent(account, component, headerFile));
        case "BODY" -> {
          components.add(buildBodyComponent(component));
          hasBody = true;
        }
        case "FOOTER" -> {
          if (!blank(component.text())) {
            components.add(Map.of("type", "FOOTER", "text", component.text().trim()));
          }
        }
        case "BUTTONS" -> {
          Map<String, Object> buttons = buildButtonsComponent(component);
          if (buttons != null) {
            components.add(buttons);
          }
        }
        case "CALL_PERMISSION_REQUEST" -> {
          Map<String, Object> call = new LinkedHashMap<>();
          call.put("type", "CALL_PERMISSION_REQUEST");
          components.add(call);
        }
        // An unknown type aborts the whole request, while null entries and entries with a blank
        // type are skipped silently.
        default -> throw new IllegalArgumentException("Type de composant inconnu: " + type);
      }
    }
    // A BODY is required for every category; the two checks differ only in their message, which
    // asks for the OTP code text under AUTHENTICATION.
    if (!hasBody && !"AUTHENTICATION".equals(category)) {
      throw new IllegalArgumentException("Le composant BODY est obligatoire.");
    }
    if (!hasBody && "AUTHENTICATION".equals(category)) {
      throw new IllegalArgumentException("Le composant BODY (code OTP) est obligatoire.");
    }

    // A LinkedHashMap keeps the keys in insertion order; the name, language and category stored
    // here are the values that create reads back.
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("name", name);
    payload.put("language", language);
    payload.put("category", category);
    payload.put("components", components);
    payload.put("parameter_format", named ? "NAMED" : "POSITIONAL");
    // Autorise Meta à changer la catégorie déclarée.
    payload.put("allow_category_change", true);
    return payload;
  }

  /**
   * Payload d'édition Meta : uniquement {@code components} et {@code category}.
   */
  private Map<String, Object> buildEditPayload(Map<String, Object> createPayload) {
    Map<String, Object> edit = new LinkedHashMap<>();
    edit.put("components", createPayload.get("components"));
    edit.put("category", createPayload.get("category"));
    return edit;
  }

  /**
   * The status is trimmed and compared case-insensitively; a blank status is never editable.
   */
  private static boolean editableStatus(String status) {
    if (blank(status)) { return false; }
    String normalized = status.trim().toUpperCase(Locale.ROOT);
    return "APPROVED".equals(normalized) || "REJECTED".equals(normalized) || "PAUSED".equals(normalized);
  }

  /**
   * The AUTHENTICATION category decides first; otherwise CATALOG wins over FLOW, which wins over
   * CALL. For example, a template with both FLOW and CATALOG buttons is CATALOG.
   */
  private static String templateKind(CrmWhatsAppMetaTemplateDtos.CreateRequest request) {
    String category = request.category() == null ? "" : request.category().trim().toUpperCase(Locale.ROOT);
    if ("AUTHENTICATION".equals(category)) { return "AUTH"; }
    boolean catalog = false;
    boolean flow = false;
    boolean call = false;
    if (request.components() != null) {
      for (CrmWhatsAppMetaTemplateDtos.ComponentRequest component : request.components()) {
        if (component == null || blank(component.type())) { continue; }
        String type = component.type().trim().toUpperCase(Locale.ROOT);
        if ("CALL_PERMISSION_REQUEST".equals(type)) { call = true; }
        if ("BUTTONS".equals(type) && component.buttons() != null) {
          for (CrmWhatsAppMetaTemplateDtos.ButtonRequest button : component.buttons()) {
            if (button == null || blank(button.type())) { continue; }
            String buttonType = button.type().trim().toUpperCase(Locale.ROOT);
            if ("CATALOG".equals(buttonType)) { catalog = true; }
            else if ("FLOW".equals(buttonType)) { flow = true; }
          }
        }
      }
    }
    if (catalog) { return "CATALOG"; }
    if (flow) { return "FLOW"; }
    if (call) { return "CALL"; }
    return "DEFAULT";
  }

  /**
   * Applies the same classification to the stored JSON, so update can compare it with templateKind
   * of the request; the two versions must follow the same rules, or an unchanged template would
   * look like a change of kind.
   */
  private String templateKind(CrmWhatsAppMetaTemplate entity) {
    String category = entity.getCategory() == null ? "" : entity.getCategory().trim().toUpperCase(Locale.ROOT);
    if ("AUTHENTICATION".equals(category)) { return "AUTH"; }
    boolean catalog = false;
    boolean flow = false;
    boolean call = false;
    for (Map<String, Object> component : componentList(entity)) {
      String type = str(component.get("type")).toUpperCase(Locale.ROOT);
      if ("CALL_PERMISSION_REQUEST".equals(type)) { call = true; }
      if ("BUTTONS".equals(type) && component.get("buttons") instanceof List<?> list) {
        for (Object item : list) {
          if (!(item instanceof Map<?, ?> map)) { continue; }
          String buttonType = str(map.get("type")).toUpperCase(Locale.ROOT);
          if ("CATALOG".equals(buttonType)) { catalog = true; }
          else if ("FLOW".equals(buttonType)) { flow = true; }
        }
      }
    }
    if (catalog) { return "CATALOG"; }
    if (flow) { return "FLOW"; }
    if (call) { return "CALL"; }
    return "DEFAULT";
  }

  /**
   * CATALOG allows only MARKETING and AUTH only AUTHENTICATION; FLOW, CALL and DEFAULT accept
   * MARKETING or UTILITY.
   */
  private static boolean categoryAllowed(String kind, String category) {
    return switch (kind) {
      case "CATALOG" -> "MARKETING".equals(category);
      case "AUTH" -> "AUTHENTICATION".equals(category);
      default -> "MARKETING".equals(category) || "UTILITY".equals(category);
    };
  }

  private Map<String, Object> buildHeaderComponent(
      StructureWhatsAppAccount account,
      CrmWhatsAppMetaTemplateDtos.ComponentRequest component,
      MultipartFile headerFile) {
    // A blank format means TEXT; any other format must be one of HEADER_FORMATS after uppercasing.
    String format = blank(component.format()) ? "TEXT" : component.format().trim().toUpperCase(Locale.ROOT);
    if (!HEADER_FORMATS.contains(format)) {
      throw new IllegalArgumentException("Format HEADER invalide: " + format);
    }
    Map<String, Object> header = new LinkedHashMap<>();
    header.put("type", "HEADER");
    header.put("format", format);
    if ("TEXT".equals(format)) {
      if (blank(component.text())) {
        throw new IllegalArgumentException("Texte HEADER requis.");
      }
      // The stored text is rewritten to normalized placeholder names, while the names are read
      // from the original text; namedExamples normalizes them the same way, so param_name matches
      // the rewritten placeholders.
      header.put("text", rewriteNamedForMeta(component.text().trim()));
      List<String> names = namedKeys(component.text());
      // Blank examples are dropped and the rest are trimmed before they are paired with variables.
      List<String> examples = component.example() == null ? List.of()
          : component.example().stream().filter(v -> v != null && !v.isBlank())
              .map(String::trim).toList();
      if (!names.isEmpty()) {
        header.put("example", Map.of("header_text_named_params", namedExamples(names, examples)));
      } else if (countVars(component.text()) > 0) {
        if (examples.isEmpty()) {
          throw new IllegalArgumentException("Exemple HEADER requis pour les variables.");
        }
        header.put("example", Map.of("header_text", examples));
      }
      return header;
    }
    // A media header has no text; its file is mandatory and uploaded through uploadHeaderHandle,
    // and the returned handle is the example Meta receives.
    if (headerFile == null || headerFile.isEmpty()) {
      throw new IllegalArgumentException("Fichier header requis pour un HEADER " + format + ".");
    }
    try {
      String handle = graphService.uploadHeaderHandle(
          account,
          headerFile.getBytes(),
          headerFile.getOriginalFilename(),
          headerFile.getContentType());
      header.put("example", Map.of("header_handle", List.of(handle)));
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException("Impossible de lire le fichier header.");
    }
    return header;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> buildBodyComponent(CrmWhatsAppMetaTemplateDtos.ComponentRequest component) {
    // Named bodies get rewritten text plus named examples; positional bodies keep their text and
    // need one example per slot up to the highest index.
    if (blank(component.text())) {
      throw new IllegalArgumentException("Texte BODY requis.");
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("type", "BODY");
    String text = component.text().trim();
    List<String> names = namedKeys(text);
    List<String> examples = component.example() == null ? List.of()
        : component.example().stream().filter(v -> v != null && !v.isBlank())
            .map(String::trim).toList();
    if (!names.isEmpty()) {
      body.put("text", rewriteNamedForMeta(text));
      body.put("example", Map.of("body_text_named_params", namedExamples(names, examples)));
      return body;
    }
    body.put("text", text);
    int vars = countVars(text);
    if (vars > 0) {
      // body_text is a list holding one list, cut to exactly vars entries: "{{1}} {{2}}" with
      // examples [a, b, c] gives [[a, b]], while only one example throws.
      if (examples.size() < vars) {
        throw new IllegalArgumentException("Fournissez un exemple pour chaque variable du BODY ({{1}} … {{" + vars + "}}).");
      }
      body.put("example", Map.of("body_text", List.of(examples.subList(0, vars))));
    }
    return body;
  }

  /**
   * Returns null when no button survives filtering, so buildCreatePayload leaves the BUTTONS
   * component out entirely.
   */
  private Map<String, Object> buildButtonsComponent(CrmWhatsAppMetaTemplateDtos.ComponentRequest component) {
    if (component.buttons() == null || component.buttons().isEmpty()) {
      return null;
    }
    List<Map<String, Object>> buttons = new ArrayList<>();
    for (CrmWhatsAppMetaTemplateDtos.ButtonRequest button : component.buttons()) {
      if (button == null || blank(button.type())) {
        continue;
      }
      String type = button.type().trim().toUpperCase(Locale.ROOT);
      boolean textOptional = "CATALOG".equals(type) || "OTP".equals(type);
      // Buttons other than CATALOG and OTP that have no text are dropped silently rather than
      // rejected.
      if (!textOptional && blank(button.text())) {
        continue;
      }
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("type", type);
      if (!blank(button.text())) {
        item.put("text", button.text().trim());
      }
      switch (type) {
        case "URL" -> {
          if (blank(button.url())) {
            throw new IllegalArgumentException("URL requise pour un bouton URL.");
          }
          item.put("url", button.url().trim());
          // A URL example is sent as a single-element list; a URL containing "{{" without an
          // example is rejected.
          if (!blank(button.example())) {
            item.put("example", List.of(button.example().trim()));
          } else if (button.url().contains("{{")) {
            throw new IllegalArgumentException("Exemple d'URL requis pour une variable.");
          }
        }
        case "PHONE_NUMBER" -> {
          if (blank(button.phoneNumber())) {
            throw new IllegalArgumentException("Numéro requis pour un bouton téléphone.");
          }
          item.put("phone_number", button.phoneNumber().trim());
        }
        case "COPY_CODE" -> {
          if (blank(button.example())) {
            throw new IllegalArgumentException("Exemple de code requis pour COPY_CODE.");
          }
          item.put("example", button.example().trim());
        }
        case "QUICK_REPLY" -> {
          // Texte déjà ajouté.
        }
        // CATALOG always gets this fixed text, which replaces any text given in the request.
        case "CATALOG" -> item.put("text", "View catalog");
        case "FLOW" -> {
          if (blank(button.flowId())) {
            throw new IllegalArgumentException("flow_id requis pour un bouton FLOW.");
          }
          item.put("flow_id", button.flowId().trim());
          item.put("flow_action", blank(button.flowAction()) ? "NAVIGATE" : button.flowAction().trim());
        }
        case "OTP" -> {
          // otp_type defaults to COPY_CODE, and a text-less OTP button gets the default label.
          String otpType = blank(button.otpType()) ? "COPY_CODE" : button.otpType().trim();
          item.put("otp_type", otpType);
          if (!item.containsKey("text")) {
            item.put("text", "Copy Code");
          }
        }
        default -> throw new IllegalArgumentException("Type de bouton inconnu: " + type);
      }
      buttons.add(item);
    }
    if (buttons.isEmpty()) {
      return null;
    }
    // The limit counts only the buttons kept, so twelve entries of which three lack text still
    // pass.
    if (buttons.size() > 10) {
      throw new IllegalArgumentException("Maximum 10 boutons Meta.");
    }
    Map<String, Object> wrap = new LinkedHashMap<>();
    wrap.put("type", "BUTTONS");
    wrap.put("buttons", buttons);
    return wrap;
  }

  // ── Envoi ─────────────────────────────────────────────────────────────────

  private List<String> paramsForClient(Map<String, List<String>> perClient, List<String> fallback, String clientId) {
    if (perClient != null && clientId != null) {
      List<String> values = perClient.get(clientId);
      if (values != null) {
        return values;
      }
    }
    return fallback;
  }

  /**
   * Assembles the Graph send components in this order: header, body, explicit URL button params,
   * then button params derived from the stored template. Blank or missing values end up as
   * "Client" through sanitize.
   */
  private List<Map<String, Object>> buildSendComponents(
      CrmWhatsAppMetaTemplate template,
      CrmWhatsAppMetaTemplateDtos.SendMetaTemplateRequest request,
      Map<String, String> clientValues,
      List<String> bodyParams,
      List<String> headerParams) {
    List<Map<String, Object>> components = new ArrayList<>();
    String headerFormat = template.getHeaderFormat() == null
        ? "" : template.getHeaderFormat().toUpperCase(Locale.ROOT);
    String headerText = headerTextOf(template);
    // TEXT headers use named params when the header text has named keys, otherwise one text param
    // per given header value; with no values, no header component is added.
    if ("TEXT".equals(headerFormat)) {
      List<String> headerNames = namedKeys(headerText);
      if (!headerNames.isEmpty()) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (String name : headerNames) {
          params.add(namedSendParam(name, resolveParam(name, clientValues, headerParams, headerNames)));
        }
        components.add(Map.of("type", "header", "parameters", params));
      } else if (headerParams != null && !headerParams.isEmpty()) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (String value : headerParams) {
          params.add(Map.of("type", "text", "text", sanitize(value)));
        }
        components.add(Map.of("type", "header", "parameters", params));
      }
    } else if (Set.of("IMAGE", "VIDEO", "DOCUMENT").contains(headerFormat)) {
      if (blank(request.headerMediaId())) {
        throw new IllegalArgumentException("Média header requis pour envoyer ce modèle.");
      }
      String kind = blank(request.headerMediaType())
          ? headerFormat.toLowerCase(Locale.ROOT)
          : request.headerMediaType().trim().toLowerCase(Locale.ROOT);
      components.add(Map.of(
          "type", "header",
          "parameters", List.of(Map.of(
              "type", kind,
              kind, Map.of("id", request.headerMediaId())))));
    }

    String body = bodyTextOf(template);
    List<String> bodyNames = namedKeys(body);
    // Named sending applies when the format is declared NAMED, or when it is not declared
    // POSITIONAL and the body has named keys.
    boolean namedSend = "NAMED".equalsIgnoreCase(template.getParameterFormat())
        || (!"POSITIONAL".equalsIgnoreCase(template.getParameterFormat()) && !bodyNames.isEmpty());
    if (namedSend && !bodyNames.isEmpty()) {
      List<Map<String, Object>> params = new ArrayList<>();
      for (String name : bodyNames) {
        params.add(namedSendParam(name, resolveParam(name, clientValues, bodyParams, bodyNames)));
      }
      components.add(Map.of("type", "body", "parameters", params));
    } else {
      // Variables positionnelles {{n}} : bodyParams[i] rempli prime ; sinon clé
      // nommée au même rang, puis clé du catalogue de variables au même rang.
      int vars = Math.max(countVars(body), bodyNames.isEmpty() ? 0 : bodyNames.size());
      if (vars > 0) {
        List<String> catalogKeys = variableRenderer.catalog().stream()
            .map(com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos.VariableInfo::key)
            .toList();
        List<Map<String, Object>> params = new ArrayList<>();
        for (int i = 0; i < vars; i++) {
          String value = "";
          if (bodyParams != null && i < bodyParams.size() && !blank(bodyParams.get(i))) {
            value = bodyParams.get(i);
          } else if (i < bodyNames.size()) {
            // Template nommé (named) mixé avec {{n}} → tombe sur sa clé nommée.
            value = resolveParam(bodyNames.get(i), clientValues, null, bodyNames);
          } else if (i < catalogKeys.size()) {
            value = resolveParam(catalogKeys.get(i), clientValues, null, catalogKeys);
          }
          // An empty slot value becomes "Client" in sanitize, so every declared slot always sends
          // some text.
          params.add(Map.of("type", "text", "text", sanitize(value)));
        }
        components.add(Map.of("type", "body", "parameters", params));
      }
    }

    // Each explicit entry becomes a URL button param at the given index; blank indices or values
    // are ignored, and these indices are skipped by appendDynamicButtonParameters.
    if (request.buttonParams() != null) {
      request.buttonParams().forEach((indexRaw, value) -> {
        if (blank(indexRaw) || blank(value)) {
          return;
        }
        Map<String, Object> button = new LinkedHashMap<>();
        button.put("type", "button");
        button.put("sub_type", "url");
        button.put("index", indexRaw);
        button.put("parameters", List.of(Map.of("type", "text", "text", sanitize(value))));
        components.add(button);
      });
    }
    appendDynamicButtonParameters(template, components, bodyParams);
    return components;
  }

  @SuppressWarnings("unchecked")
  private void appendDynamicButtonParameters(
      CrmWhatsAppMetaTemplate template,
      List<Map<String, Object>> components,
      List<String> bodyParams) {
    // Indices already filled from explicit button params are collected first, so the derived
    // params never duplicate them.
    Set<String> present = new java.util.LinkedHashSet<>();
    for (Map<String, Object> component : components) {
      if ("button".equalsIgnoreCase(str(component.get("type")))) {
        present.add(str(component.get("index")));
      }
    }
    boolean authentication = "AUTHENTICATION".equalsIgnoreCase(template.getCategory());
    int index = 0;
    for (Map<String, Object> component : componentList(template)) {
      if (!"BUTTONS".equalsIgnoreCase(str(component.get("type")))) {
        continue;
      }
      Object raw = component.get("buttons");
      if (!(raw instanceof List<?> list)) {
        continue;
      }
      for (Object item : list) {
        // The index advances for every item, including those skipped, so it follows each button's
        // position in the stored order.
        String buttonIndex = String.valueOf(index++);
        if (!(item instanceof Map<?, ?> map) || present.contains(buttonIndex)) {
          continue;
        }
        String type = str(map.get("type")).toUpperCase(Locale.ROOT);
        if ("CATALOG".equals(type)) {
          Map<String, Object> button = new LinkedHashMap<>();
          button.put("type", "button");
          button.put("sub_type", "CATALOG");
          button.put("index", buttonIndex);
          components.add(button);
          continue;
        }
        String url = str(map.get("url"));
        boolean urlVariable = "URL".equals(type) && url.contains("{{");
        boolean copyCode = "COPY_CODE".equals(type);
        if (!urlVariable && !copyCode) {
          continue;
        }
        // AUTHENTICATION templates prefer the first filled body param (the code) and fall back to
        // the button example; other templates prefer the example and fall back to the first filled
        // body param.
        String value = authentication ? firstFilled(bodyParams) : buttonExample(map);
        if (blank(value)) { value = authentication ? buttonExample(map) : firstFilled(bodyParams); }
        Map<String, Object> button = new LinkedHashMap<>();
        button.put("type", "button");
        button.put("index", buttonIndex);
        if (copyCode) {
          button.put("sub_type", "copy_code");
          button.put("parameters", List.of(Map.of("type", "coupon_code", "coupon_code", sanitize(value))));
        } else {
          // The static URL part before the placeholder is stripped from a value that repeats it;
          // with url "/track/{{1}}" and value "/track/42", only "42" is sent.
          String prefix = url.substring(0, url.indexOf("{{"));
          if (!prefix.isEmpty() && value.startsWith(prefix)) { value = value.substring(prefix.length()); }
          button.put("sub_type", "url");
          button.put("parameters", List.of(Map.of("type", "text", "text", sanitize(value))));
        }
        components.add(button);
      }
    }
  }

  /**
   * Returns the first non-blank entry, or "" for a null or all-blank list.
   */
  private static String firstFilled(List<String> values) {
    if (values == null) { return ""; }
    for (String value : values) { if (!blank(value)) { return value; } }
    return "";
  }

  /**
   * A list example yields its first non-blank item; any other value yields its toString, or ""
   * when absent.
   */
  private static String buttonExample(Map<?, ?> button) {
    Object example = button.get("example");
    if (example instanceof List<?> list) {
      for (Object item : list) { if (item != null && !item.toString().isBlank()) { return item.toString(); } }
      return "";
    }
    return example == null ? "" : example.toString();
  }

  /**
   * The stored preview wins; the BODY text from the components is used only when the preview is
   * blank.
   */
  private String bodyTextOf(CrmWhatsAppMetaTemplate template) {
    if (template != null && !blank(template.getBodyPreview())) {
      return template.getBodyPreview();
    }
    return componentText(template, "BODY");
  }

  /**
   * Returns the text of the first component whose type matches case-insensitively, or "" when none
   * does.
   */
  private String componentText(CrmWhatsAppMetaTemplate template, String wanted) {
    for (Map<String, Object> component : componentList(template)) {
      if (wanted.equalsIgnoreCase(str(component.get("type")))) {
        return str(component.get("text"));
      }
    }
    return "";
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> componentList(CrmWhatsAppMetaTemplate template) {
    if (template == null || blank(template.getComponentsJson())) {
      return List.of();
    }
    try {
      Object parsed = objectMapper.readValue(template.getComponentsJson(), new TypeReference<Object>() { });
      if (!(parsed instanceof List<?> list)) {
        return List.of();
      }
      List<Map<String, Object>> out = new ArrayList<>();
      for (Object item : list) {
        if (item instanceof Map<?, ?> map) {
          Map<String, Object> component = new LinkedHashMap<>();
          map.forEach((key, value) -> {
            if (key != null) {
              component.put(key.toString(), value);
            }
          });
          out.add(component);
        }
      }
      return out;
    } catch (Exception ignored) {
      return List.of();
    }
  }

  // ── Mapping ───────────────────────────────────────────────────────────────

  private void applyGraphFields(
      CrmWhatsAppMetaTemplate entity,
      Map<String, Object> graph,
      Map<String, Object> fallbackPayload) {
    // Each field prefers the Graph value, then the existing value or the payload value; status
    // falls back to the current status and then to PENDING, and parameter_format to POSITIONAL.
    entity.setMetaTemplateId(firstNonBlank(str(graph.get("id")), entity.getMetaTemplateId()));
    entity.setName(firstNonBlank(str(graph.get("name")), str(fallbackPayload.get("name"))));
    entity.setLanguage(firstNonBlank(languageCode(graph.get("language")), languageCode(fallbackPayload.get("language")), "fr"));
    entity.setCategory(firstNonBlank(str(graph.get("category")), str(fallbackPayload.get("category"))));
    entity.setStatus(firstNonBlank(str(graph.get("status")), entity.getStatus(), "PENDING"));
    // The rejection reason is read under both the snake_case and the camelCase key.
    entity.setRejectedReason(firstNonBlank(str(graph.get("rejected_reason")), str(graph.get("rejectedReason"))));
    entity.setParameterFormat(firstNonBlank(str(graph.get("parameter_format")), str(fallbackPayload.get("parameter_format")), "POSITIONAL"));
    entity.setQualityScore(qualityScore(graph.get("quality_score")));

    Object components = graph.get("components");
    if (components == null) {
      components = fallbackPayload.get("components");
    }
    if (components != null) {
      try {
        // If serialization fails, componentsJson keeps its previous value while the preview fields
        // are still refreshed from the new components.
        entity.setComponentsJson(objectMapper.writeValueAsString(components));
      } catch (Exception e) {
        log.debug("components json: {}", e.getMessage());
      }
      fillPreviewFields(entity, components);
    }
  }

  @SuppressWarnings("unchecked")
  private void fillPreviewFields(CrmWhatsAppMetaTemplate entity, Object components) {
    if (!(components instanceof List<?> list)) {
      return;
    }
    for (Object item : list) {
      if (!(item instanceof Map<?, ?> map)) {
        continue;
      }
      String type = str(map.get("type")).toUpperCase(Locale.ROOT);
      switch (type) {
        case "BODY" -> entity.setBodyPreview(str(map.get("text")));
        case "HEADER" -> {
          entity.setHeaderFormat(firstNonBlank(str(map.get("format")), "TEXT"));
        }
        case "FOOTER" -> entity.setFooter(str(map.get("text")));
        default -> { }
      }
    }
  }

  @SuppressWarnings("unchecked")
  /**
   * Remplace les champs dérivés (format du header, pied, aperçu du corps) d'après
   * {@code components} : un champ absent est remis à null. Sans aucun composant
   * exploitable, l'entité reste inchangée.
   */
  private void replaceDerivedFields(CrmWhatsAppMetaTemplate entity, Object components) {
    if (!(components instanceof List<?> list)) {
      return;
    }
    String headerFormat = null;
    String footer = null;
    String bodyPreview = null;
    boolean any = false;
    for (Object item : list) {
      if (!(item instanceof Map<?, ?> map)) {
        continue;
      }
      any = true;
      String type = str(map.get("type")).toUpperCase(Locale.ROOT);
      switch (type) {
        case "HEADER" -> { headerFormat = firstNonBlank(str(map.get("format")), "TEXT"); }
        case "FOOTER" -> { footer = str(map.get("text")); }
        case "BODY" -> { bodyPreview = str(map.get("text")); }
        default -> { }
      }
    }
    if (!any) {
      return;
    }
    entity.setHeaderFormat(headerFormat);
    entity.setFooter(footer);
    entity.setBodyPreview(bodyPreview);
  }

  /**
   * Components are returned as parsed JSON; if the stored JSON cannot be parsed, the raw string is
   * returned instead, so the response still carries it.
   */
  private CrmWhatsAppMetaTemplateDtos.MetaTemplateResponse toResponse(CrmWhatsAppMetaTemplate t) {
    Object components = null;
    if (!blank(t.getComponentsJson())) {
      try {
        components = objectMapper.readValue(t.getComponentsJson(), new TypeReference<Object>() { });
      } catch (Exception ignored) {
        components = t.getComponentsJson();
      }
    }
    return new CrmWhatsAppMetaTemplateDtos.MetaTemplateResponse(
        t.getId(),
        t.getStructureId(),
        t.getMetaTemplateId(),
        t.getName(),
        t.getLanguage(),
        t.getCategory(),
        t.getStatus(),
        t.getRejectedReason(),
        t.getParameterFormat(),
        t.getQualityScore(),
        t.getBodyPreview(),
        t.getHeaderFormat(),
        t.getFooter(),
        components,
        t.getUpdateAt() != null ? t.getUpdateAt().toString() : null);
  }

  /**
   * A blank id raises IllegalArgumentException and an unknown one EntityNotFoundException; the
   * loaded structure itself is not used further.
   */
  private void requireStructure(String structureId) {
    if (blank(structureId)) {
      throw new IllegalArgumentException("structureId requis.");
    }
    structureRepository.findById(structureId)
        .orElseThrow(() -> new EntityNotFoundException("Structure introuvable."));
  }

  /**
   * Replaces {{1}} to {{n}} with the params in order, using "" for null entries; "Total {{1}}"
   * with ["42"] gives "Total 42", and placeholders beyond the list stay as they are.
   */
  private static String renderBody(String body, List<String> params) {
    if (body == null) {
      return "";
    }
    String out = body;
    if (params != null) {
      for (int i = 0; i < params.size(); i++) {
        out = out.replace("{{" + (i + 1) + "}}", params.get(i) == null ? "" : params.get(i));
      }
    }
    return out;
  }

  /** Aperçu local : variables tokenisées {{firstname}} + fallback positionnel {{1}}. */
  private static String renderTemplateBody(String body, Map<String, String> values, List<String> fallbackParams) {
    if (body == null) {
      return "";
    }
    String out = body;
    List<String> names = namedKeys(body);
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      String value = resolveParam(name, values, fallbackParams, names);
      out = out.replace("{{" + name + "}}", value);
      // The normalized name is also replaced, so a stored preview holding "{{prenom}}" is filled
      // for a key written "Prenom".
      String meta = toMetaParamName(name);
      if (!meta.isBlank() && !meta.equals(name)) {
        out = out.replace("{{" + meta + "}}", value);
      }
    }
    // Named placeholders are replaced first, then the positional ones from the same fallback list.
    return renderBody(out, fallbackParams);
  }

  private static boolean hasNamedVars(String text) {
    return !namedKeys(text).isEmpty();
  }

  /**
   * Keys are deduplicated in order of first appearance; "{{b}} {{a}} {{b}}" gives [b, a], and null
   * text gives an empty list.
   */
  private static List<String> namedKeys(String text) {
    java.util.LinkedHashSet<String> keys = new java.util.LinkedHashSet<>();
    if (text == null) {
      return List.of();
    }
    Matcher matcher = NAMED_VAR_PATTERN.matcher(text);
    while (matcher.find()) {
      keys.add(matcher.group(1));
    }
    return new ArrayList<>(keys);
  }

  /**
   * "Bonjour {{Prenom}}" becomes "Bonjour {{prenom}}"; quoteReplacement keeps the replacement text
   * literal, and the text outside placeholders is untouched.
   */
  private static String rewriteNamedForMeta(String text) {
    if (text == null) {
      return "";
    }
    Matcher matcher = NAMED_VAR_PATTERN.matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      matcher.appendReplacement(out, Matcher.quoteReplacement("{{" + toMetaParamName(matcher.group(1)) + "}}"));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Trims, lowercases and removes every character outside a-z, 0-9 and underscore; " First-Name "
   * becomes "firstname".
   */
  private static String toMetaParamName(String raw) {
    if (raw == null) {
      return "";
    }
    return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
  }

  /**
   * A missing or blank example falls back to the raw variable name, so names [Prenom] with no
   * examples give {param_name: prenom, example: Prenom}.
   */
  private static List<Map<String, Object>> namedExamples(List<String> names, List<String> examples) {
    List<Map<String, Object>> list = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      String example = i < examples.size() && !blank(examples.get(i)) ? examples.get(i) : names.get(i);
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("param_name", toMetaParamName(names.get(i)));
      item.put("example", example);
      list.add(item);
    }
    return list;
  }

  /**
   * The parameter name is normalized like the placeholders sent at creation, and the value is
   * sanitized, so it is never blank.
   */
  private static Map<String, Object> namedSendParam(String name, String value) {
    Map<String, Object> param = new LinkedHashMap<>();
    param.put("type", "text");
    param.put("parameter_name", toMetaParamName(name));
    param.put("text", sanitize(value));
    return param;
  }

  /**
   * Lookup order: the fallback param at the name's position (exact, then case-insensitive), then
   * the exact value key, then a case-insensitive or normalized key match, then metaDefault. For
   * names [prenom, ville] with params ["A"], ville skips to the values map.
   */
  private static String resolveParam(
      String name,
      Map<String, String> values,
      List<String> fallbackParams,
      List<String> orderedNames) {
    if (fallbackParams != null && orderedNames != null) {
      int index = orderedNames.indexOf(name);
      if (index < 0) {
        for (int i = 0; i < orderedNames.size(); i++) {
          if (orderedNames.get(i) != null && orderedNames.get(i).equalsIgnoreCase(name)) {
            index = i;
            break;
          }
        }
      }
      if (index >= 0 && index < fallbackParams.size() && !blank(fallbackParams.get(index))) {
        return fallbackParams.get(index);
      }
    }
    if (values != null) {
      String direct = values.get(name);
      if (!blank(direct)) {
        return direct;
      }
      String metaName = toMetaParamName(name);
      for (Map.Entry<String, String> entry : values.entrySet()) {
        if (entry.getKey() != null && !blank(entry.getValue())
            && (entry.getKey().equalsIgnoreCase(name) || toMetaParamName(entry.getKey()).equals(metaName))) {
          return entry.getValue();
        }
      }
    }
    return metaDefault(name);
  }

  /**
   * Valeur neutre, déduite du nom de la variable, quand aucune donnée n'est disponible.
   */
  static String metaDefault(String name) {
    String n = toMetaParamName(name);
    if (n.contains("civil") || n.contains("title") || n.equals("mme") || n.equals("mr")) {
      return "Client";
    }
    if (n.contains("nom") || n.contains("name") || n.contains("prenom") || n.contains("firstname")) {
      return "Client";
    }
    if (n.contains("tel") || n.contains("phone") || n.contains("whatsapp")) {
      return "00000000";
    }
    if (n.contains("mail")) {
      return "contact@exemple.com";
    }
    if (n.contains("ville") || n.contains("city")) {
      return "Ville";
    }
    if (n.contains("pays") || n.contains("country")) {
      return "Pays";
    }
    if (n.contains("adresse") || n.contains("address")) {
      return "Adresse";
    }
    if (n.contains("societe") || n.contains("company") || n.contains("structure")) {
      return "Entreprise";
    }
    return "Client";
  }

  /**
   * Returns the text of the first HEADER component in the stored JSON; a missing header, a missing
   * text or a parse failure all give "".
   */
  private String headerTextOf(CrmWhatsAppMetaTemplate template) {
    if (template == null || blank(template.getComponentsJson())) {
      return "";
    }
    try {
      Object components = objectMapper.readValue(template.getComponentsJson(), new TypeReference<Object>() { });
      if (components instanceof List<?> list) {
        for (Object item : list) {
          if (item instanceof Map<?, ?> map) {
            Object type = map.get("type");
            if (type != null && "HEADER".equalsIgnoreCase(type.toString())) {
              Object text = map.get("text");
              return text == null ? "" : text.toString();
            }
          }
        }
      }
    } catch (Exception ignored) {
      return "";
    }
    return "";
  }

  /**
   * Returns the highest slot number rather than the count: "{{1}} {{3}}" gives 3; a number too
   * large for an int is ignored.
   */
  private static int countVars(String text) {
    if (text == null) {
      return 0;
    }
    int max = 0;
    Matcher matcher = VAR_PATTERN.matcher(text);
    while (matcher.find()) {
      try {
        max = Math.max(max, Integer.parseInt(matcher.group(1)));
      } catch (NumberFormatException ignored) {
        // numéro hors de la plage int
      }
    }
    return max;
  }

  /**
   * A map value yields its "score" entry as a string, and any other value yields its toString.
   */
  private static String qualityScore(Object raw) {
    if (raw == null) {
      return null;
    }
    if (raw instanceof Map<?, ?> map) {
      Object score = map.get("score");
      return score == null ? null : score.toString();
    }
    return raw.toString();
  }

  /**
   * Collapses every whitespace run, newlines included, into one space and cuts the result to 1024
   * characters; null or blank input becomes "Client".
   */
  private static String sanitize(String value) {
    if (value == null || value.isBlank()) {
      return "Client";
    }
    String cleaned = value.replaceAll("\\s+", " ").trim();
    if (cleaned.isEmpty()) {
      return "Client";
    }
    if (cleaned.length() > 1024) {
      return cleaned.substring(0, 1024);
    }
    return cleaned;
  }

  /**
   * Returns "" rather than null when every value is blank, so callers can store the result
   * directly.
   */
  private static String firstNonBlank(String... values) {
    if (values == null) {
      return "";
    }
    for (String value : values) {
      if (!blank(value)) {
        return value;
      }
    }
    return "";
  }

  private static String languageCode(Object raw) {
    return languageCode(raw, "");
  }

  /**
   * A map's "code" entry wins; otherwise a text such as "code=en_US" gives "en_US", plain text is
   * returned trimmed, and blank input gives the fallback.
   */
  private static String languageCode(Object raw, String fallback) {
    if (raw instanceof Map<?, ?> map) {
      Object code = map.get("code");
      if (code != null && !code.toString().isBlank()) {
        return code.toString().trim();
      }
    }
    String value = str(raw);
    Matcher matcher = Pattern.compile("code[=:]\\s*([A-Za-z][A-Za-z0-9_]+)").matcher(value);
    if (matcher.find()) {
      value = matcher.group(1);
    }
    return blank(value) ? fallback : value;
  }

  /**
   * Null becomes "" and other values are trimmed, so comparisons on the result never need a null
   * check.
   */
  private static String str(Object value) {
    return value == null ? "" : value.toString().trim();
  }

  private static boolean blank(String value) {
    return value == null || value.isBlank();
  }

  /** Résultat de la préparation d'un envoi téléphone sur modèle approuvé. */
  public record PhoneSendPayload(
      StructureWhatsAppAccount account,
      String templateName,
      String language,
      List<Map<String, Object>> components) {
  }

  /**
   * Result of prepareScheduledSend: template name, language defaulting to "fr", the body rendered
   * for the client, and the send components.
   */
  public record ScheduledTemplatePayload(
      String templateName,
      String language,
      String renderedBody,
      List<Map<String, Object>> components) {
  }

}
