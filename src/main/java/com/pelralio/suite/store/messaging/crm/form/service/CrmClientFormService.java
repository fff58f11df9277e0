/*
 * Manages forms that belong to a structure, their fields, and one response per client and form,
 * persisting through the repositories and mapping entities to the DTO records. Each public method
 * first checks that the structure exists and, given a form id, that the form belongs to it and is
 * not soft-deleted. Deleting a form or field only sets a delete timestamp and clears active. Field
 * writes pass through applyRequest, which normalizes the type and derives the key. Response saving
 * validates status and required answers before it updates answers in place by field id.
 */
package com.pelralio.suite.store.messaging.crm.form.service;

import com.pelralio.suite.store.messaging.crm.form.dto.CrmClientFormDtos;
import com.pelralio.suite.store.models.CrmClientForm;
import com.pelralio.suite.store.models.CrmClientFormAnswer;
import com.pelralio.suite.store.models.CrmClientFormField;
import com.pelralio.suite.store.models.CrmClientFormResponse;
import com.pelralio.suite.store.repositories.CrmClientFormAnswerRepository;
import com.pelralio.suite.store.repositories.CrmClientFormFieldRepository;
import com.pelralio.suite.store.repositories.CrmClientFormRepository;
import com.pelralio.suite.store.repositories.CrmClientFormResponseRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.storage.FileStorageService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.transaction.Transactional;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class CrmClientFormService {

  private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  /**
   * Whitelist of field types; applyRequest upper-cases the incoming type before checking it here,
   * so "text" is accepted as TEXT.
   */
  private static final Set<String> FIELD_TYPES =
      Set.of(
          "TEXT",
          "TEXTAREA",
          "NUMBER",
          "DECIMAL",
          "EMAIL",
          "PHONE",
          "DATE",
          "DATETIME",
          "TIME",
          "RADIO",
          "SELECT",
          "MULTI_SELECT",
          "CHECKBOX",
          "CHECKBOX_GROUP",
          "RATING",
          "SLIDER",
          "FILE",
          "IMAGE",
          "SECTION",
          "PARAGRAPH",
          "DIVIDER",
          "SWITCH",
          "URL");

  /**
   * Layout-only types that hold no answer: they can never be required and are skipped by the
   * required-answer check.
   */
  private static final Set<String> LAYOUT_TYPES = Set.of("SECTION", "PARAGRAPH", "DIVIDER");

  private final CrmClientFormRepository formRepository;
  private final CrmClientFormFieldRepository fieldRepository;
  private final CrmClientFormResponseRepository responseRepository;
  private final CrmClientFormAnswerRepository answerRepository;
  private final StructureRepository structureRepository;
  private final FileStorageService fileStorageService;

  /**
   * Editor listing, ordered by sort order then name. The field count in each summary costs one
   * count query per form and includes inactive fields.
   */
  public List<CrmClientFormDtos.FormSummary> list(String structureId) {
    requireStructure(structureId);
    return formRepository
        .findByStructureIdAndDeleteAtIsNullOrderBySortOrderAscNameAsc(structureId)
        .stream()
        .map(this::toSummary)
        .toList();
  }

  /**
   * Fill-in view: only active forms, each with only its active fields, unlike get, which also
   * returns inactive fields.
   */
  public List<CrmClientFormDtos.FormDetail> listActive(String structureId) {
    requireStructure(structureId);
    return formRepository
        .findByStructureIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAscNameAsc(structureId)
        .stream()
        .map(f -> toDetail(f, true))
        .toList();
  }

  public CrmClientFormDtos.FormDetail get(String structureId, String formId) {
    return toDetail(requireForm(structureId, formId), false);
  }

  /**
   * A blank or missing name is rejected before anything is saved.
   */
  @Transactional
  public CrmClientFormDtos.FormDetail create(String structureId, CrmClientFormDtos.FormRequest request) {
    requireStructure(structureId);
    if (request == null || blank(request.name())) {
      throw new IllegalArgumentException("Nom du formulaire requis.");
    }
    CrmClientForm form = new CrmClientForm();
    form.setStructureId(structureId);
    form.setName(request.name().trim());
    form.setDescription(request.description());
    form.setIcon(request.icon());
    form.setActive(request.active() == null || request.active());
    // With no explicit order, the new form gets the count of non-deleted forms, e.g. 3 when three
    // forms exist, placing it last.
    form.setSortOrder(request.sortOrder() == null ? nextSortOrder(structureId) : request.sortOrder());
    return toDetail(formRepository.save(form), false);
  }

  /**
   * Partial update: the name is always required and replaced, while other properties change only
   * when the request gives a non-null value.
   */
  @Transactional
  public CrmClientFormDtos.FormDetail update(
      String structureId, String formId, CrmClientFormDtos.FormRequest request) {
    CrmClientForm form = requireForm(structureId, formId);
    if (request == null || blank(request.name())) {
      throw new IllegalArgumentException("Nom du formulaire requis.");
    }
    form.setName(request.name().trim());
    if (request.description() != null) {
      form.setDescription(request.description());
    }
    if (request.icon() != null) {
      form.setIcon(request.icon());
    }
    if (request.active() != null) {
      form.setActive(request.active());
    }
    if (request.sortOrder() != null) {
      form.setSortOrder(request.sortOrder());
    }
    return toDetail(formRepository.save(form), false);
  }

  /**
   * Soft delete; the row stays, but every lookup filters on a null delete timestamp, so the form
   * disappears from all paths here.
   */
  @Transactional
  public void archive(String structureId, String formId) {
    CrmClientForm form = requireForm(structureId, formId);
    form.setActive(false);
    form.setDeleteAt(OffsetDateTime.now());
    formRepository.save(form);
  }

  /**
   * Ids not found in this structure, including deleted ones, are skipped but still advance the
   * counter, leaving a gap in the order.
   */
  @Transactional
  public void reorderForms(String structureId, CrmClientFormDtos.ReorderRequest request) {
    requireStructure(structureId);
    if (request == null || request.orderedIds() == null) {
      throw new IllegalArgumentException("Liste d'identifiants requise.");
    }
    int i = 0;
    for (String id : request.orderedIds()) {
      // The lambda needs an effectively final copy of the loop counter.
      final int order = i;
      formRepository
          .findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
          .ifPresent(
              f -> {
                f.setSortOrder(order);
                formRepository.save(f);
              });
      i++;
    }
  }

  @Transactional
  public CrmClientFormDtos.FormDetail duplicate(
      String structureId, String formId, CrmClientFormDtos.DuplicateRequest request) {
    CrmClientForm source = requireForm(structureId, formId);
    // Without a usable name the copy is named after the source, e.g. "Intake" becomes "Intake
    // (copie)".
    String newName = request != null && !blank(request.name()) ? request.name().trim() : source.getName() + " (copie)";

    CrmClientForm copy = new CrmClientForm();
    copy.setStructureId(structureId);
    copy.setName(newName);
    copy.setDescription(source.getDescription());
    copy.setIcon(source.getIcon());
    // The copy starts inactive and is placed last; it must be saved before the fields so that its
    // generated id exists for them.
    copy.setActive(false);
    copy.setSortOrder(nextSortOrder(structureId));
    copy = formRepository.save(copy);

    // Only non-deleted fields are copied, inactive ones included, keeping their keys and sort
    // orders; responses and answers are not copied.
    List<CrmClientFormField> fields =
        fieldRepository.findByFormIdAndDeleteAtIsNullOrderBySortOrderAsc(source.getId());
    for (CrmClientFormField f : fields) {
      CrmClientFormField nf = new CrmClientFormField();
      nf.setFormId(copy.getId());
      nf.setFieldKey(f.getFieldKey());
      nf.setLabel(f.getLabel());
      nf.setHelpText(f.getHelpText());
      nf.setType(f.getType());
      nf.setRequired(f.isRequired());
      nf.setOptionsJson(f.getOptionsJson());
      nf.setValidationJson(f.getValidationJson());
      nf.setSortOrder(f.getSortOrder());
      nf.setActive(f.isActive());
      nf.setIncludeInSummary(f.isIncludeInSummary());
      fieldRepository.save(nf);
    }

    return toDetail(copy, false);
  }

  @Transactional
  public CrmClientFormDtos.FieldResponse addField(
      String structureId, String formId, CrmClientFormDtos.FieldRequest request) {
    requireForm(structureId, formId);
    // Passing null as the existing entity makes fromRequest build a new field and assign its
    // initial sort order.
    CrmClientFormField field = fromRequest(formId, request, null);
    return toField(fieldRepository.save(field));
  }

  /**
   * The field must belong to this form and not be deleted; applyRequest then replaces every
   * content property.
   */
  @Transactional
  public CrmClientFormDtos.FieldResponse updateField(
      String structureId, String formId, String fieldId, CrmClientFormDtos.FieldRequest request) {
    requireForm(structureId, formId);
    CrmClientFormField field =
        fieldRepository
            .findByIdAndFormIdAndDeleteAtIsNull(fieldId, formId)
            .orElseThrow(() -> new EntityNotFoundException("Champ introuvable."));
    applyRequest(field, request);
    return toField(fieldRepository.save(field));
  }

  /**
   * Soft delete of a single field; existing answers for it remain stored but stop being accepted
   * or validated on later saves.
   */
  @Transactional
  public void deleteField(String structureId, String formId, String fieldId) {
    requireForm(structureId, formId);
    CrmClientFormField field =
        fieldRepository
            .findByIdAndFormIdAndDeleteAtIsNull(fieldId, formId)
            .orElseThrow(() -> new EntityNotFoundException("Champ introuvable."));
    field.setActive(false);
    field.setDeleteAt(OffsetDateTime.now());
    fieldRepository.save(field);
  }

  @Transactional
  public void reorderFields(
      String structureId, String formId, CrmClientFormDtos.ReorderRequest request) {
    requireForm(structureId, formId);
    if (request == null || request.orderedIds() == null) {
      throw new IllegalArgumentException("Liste d'identifiants requise.");
    }
    int i = 0;
    for (String id : request.orderedIds()) {
      final int order = i;
      fieldRepository
          .findByIdAndFormIdAndDeleteAtIsNull(id, formId)
          .ifPresent(
              f -> {
                f.setSortOrder(order);
                fieldRepository.save(f);
              });
      i++;
    }
  }

  /**
   * Returns the client's response, creating and saving a DRAFT with no answers the first time this
   * client opens the form.
   */
  public CrmClientFormDtos.ResponseDetail getOrCreateResponse(
      String structureId, String formId, String clientId) {
    requireForm(structureId, formId);
    if (blank(clientId)) {
      throw new IllegalArgumentException("clientId requis.");
    }
    CrmClientFormResponse response =
        responseRepository
            .findByFormIdAndClientId(formId, clientId)
            .orElseGet(
                () -> {
                  CrmClientFormResponse r = new CrmClientFormResponse();
                  r.setFormId(formId);
                  r.setClientId(clientId);
                  r.setStructureId(structureId);
                  r.setStatus("DRAFT");
                  return responseRepository.save(r);
                });
    return toResponseDetail(response);
  }

  /**
   * Saves status and answers for one client. For COMPLETED, validation runs before anything is
   * written, so a rejected completion leaves the stored response unchanged.
   */
  @Transactional
  public CrmClientFormDtos.ResponseDetail upsertResponse(
      String structureId,
      String formId,
      String clientId,
      CrmClientFormDtos.ResponseUpsertRequest request) {
    CrmClientForm form = requireForm(structureId, formId);
    if (blank(clientId)) {
      throw new IllegalArgumentException("clientId requis.");
    }
    if (request == null) {
      throw new IllegalArgumentException("Corps de requête requis.");
    }

    // Only active, non-deleted fields count, both for the required check and as the set of fields
    // that may receive answers.
    List<CrmClientFormField> fields =
        fieldRepository.findByFormIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAsc(formId);
    // Status is trimmed and upper-cased, so " completed " becomes COMPLETED; anything other than
    // DRAFT or COMPLETED is rejected.
    String status = blank(request.status()) ? "DRAFT" : request.status().trim().toUpperCase(Locale.ROOT);
    if (!status.equals("DRAFT") && !status.equals("COMPLETED")) {
      throw new IllegalArgumentException("Statut invalide (DRAFT ou COMPLETED).");
    }

    if (status.equals("COMPLETED")) {
      validateRequired(fields, request.answers());
    }

    // Unlike getOrCreateResponse, a new response is not saved here until status and updatedBy are
    // set below.
    CrmClientFormResponse response =
        responseRepository
            .findByFormIdAndClientId(formId, clientId)
            .orElseGet(
                () -> {
                  CrmClientFormResponse r = new CrmClientFormResponse();
                  r.setFormId(formId);
                  r.setClientId(clientId);
                  r.setStructureId(structureId);
                  return r;
                });
    response.setStatus(status);
    response.setUpdatedBy(request.updatedBy());
    response = responseRepository.save(response);

    // The response is saved first so that its id exists before answers referencing it are created.
    final String responseId = response.getId();
    // A null answer list leaves stored answers untouched, and answers for fields missing from the
    // request are neither cleared nor deleted.
    if (request.answers() != null) {
      Set<String> validFieldIds = new HashSet<>();
      for (CrmClientFormField f : fields) {
        validFieldIds.add(f.getId());
      }
      for (CrmClientFormDtos.AnswerInput a : request.answers()) {
        if (a == null || blank(a.fieldId()) || !validFieldIds.contains(a.fieldId())) {
          continue;
        }
        final String fieldId = a.fieldId();
        CrmClientFormAnswer answer =
            answerRepository
                .findByResponseIdAndFieldId(responseId, fieldId)
                .orElseGet(
                    () -> {
                      CrmClientFormAnswer na = new CrmClientFormAnswer();
                      na.setResponseId(responseId);
                      na.setFieldId(fieldId);
                      return na;
                    });
        // Both values are overwritten, so sending only valueText clears a previously stored
        // valueJson.
        answer.setValueText(a.valueText());
        answer.setValueJson(a.valueJson());
        answerRepository.save(answer);
      }
    }
    // Saving an answer also touches the form's update timestamp.
    form.setUpdateAt(OffsetDateTime.now());
    formRepository.save(form);
    return toResponseDetail(response);
  }

  public CrmClientFormDtos.UploadResult uploadFieldFile(
      String structureId, String formId, MultipartFile file) {
    requireForm(structureId, formId);
    if (file == null || file.isEmpty()) {
      throw new IllegalArgumentException("Fichier requis.");
    }
    // Files are grouped under a folder per structure and form, e.g. crm-forms/s1/f9/.
    String path = "crm-forms/" + structureId + "/" + formId + "/";
    String url = fileStorageService.storeFileImage(file, path);
    // Name and content type are taken from the upload as sent by the client.
    return new CrmClientFormDtos.UploadResult(url, file.getOriginalFilename(), file.getContentType());
  }

  /**
   * Throws on the first required, non-layout field with no answer, naming that field's label in
   * the message.
   */
  private void validateRequired(
      List<CrmClientFormField> fields, List<CrmClientFormDtos.AnswerInput> answers) {
    if (answers == null) {
      answers = List.of();
    }
    for (CrmClientFormField f : fields) {
      if (!f.isRequired() || LAYOUT_TYPES.contains(f.getType())) {
        continue;
      }
      final var fieldId = f.getId();
      // A field counts as filled when any answer for its id has non-blank text or non-blank JSON,
      // so whitespace alone fails.
      boolean filled =
          answers.stream()
              .anyMatch(
                  a ->
                      a != null
                          && fieldId.equals(a.fieldId())
                          && (!blank(a.valueText()) || !blank(a.valueJson())));
      if (!filled) {
        throw new IllegalArgumentException("Champ requis manquant : " + f.getLabel());
      }
    }
  }

  /**
   * Builds a new field or fills an existing one, then gives a new field a sort order when the
   * request has none.
   */
  private CrmClientFormField fromRequest(
      String formId, CrmClientFormDtos.FieldRequest request, CrmClientFormField existing) {
    if (request == null || blank(request.label()) || blank(request.type())) {
      throw new IllegalArgumentException("Label et type de champ requis.");
    }
    String type = request.type().trim().toUpperCase(Locale.ROOT);
    if (!FIELD_TYPES.contains(type)) {
      throw new IllegalArgumentException("Type de champ inconnu : " + type);
    }
    CrmClientFormField field = existing != null ? existing : new CrmClientFormField();
    field.setFormId(formId);
    applyRequest(field, request);
    if (existing == null) {
      // The default order is the count of non-deleted fields, inactive ones included, so a form
      // with fields 0 to 2 gives the next one 3.
      field.setSortOrder(
          request.sortOrder() == null
              ? (int) fieldRepository.countByFormIdAndDeleteAtIsNull(formId)
              : request.sortOrder());
    }
    return field;
  }

  /**
   * Full replacement: unlike the form update, null helpText, options or validation JSON overwrite
   * stored values, and a null required or includeInSummary becomes false.
   */
  private void applyRequest(CrmClientFormField field, CrmClientFormDtos.FieldRequest request) {
    if (request == null || blank(request.label()) || blank(request.type())) {
      throw new IllegalArgumentException("Label et type de champ requis.");
    }
    String type = request.type().trim().toUpperCase(Locale.ROOT);
    if (!FIELD_TYPES.contains(type)) {
      throw new IllegalArgumentException("Type de champ inconnu : " + type);
    }
    // A blank key is regenerated from the label, so updating a field without sending its key gives
    // it a new key with a new random suffix.
    String key = !blank(request.fieldKey()) ? request.fieldKey().trim() : slugKey(request.label());
    field.setFieldKey(key);
    field.setLabel(request.label().trim());
    field.setHelpText(request.helpText());
    field.setType(type);
    // Layout types are forced to not required, whatever the request says.
    field.setRequired(Boolean.TRUE.equals(request.required()) && !LAYOUT_TYPES.contains(type));
    field.setOptionsJson(request.optionsJson());
    field.setValidationJson(request.validationJson());
    if (request.sortOrder() != null) {
      field.setSortOrder(request.sortOrder());
    }
    // A null active keeps the current value on an existing field and defaults to true on a new
    // one, which is recognized by its null id.
    if (request.active() != null) {
      field.setActive(request.active());
    } else if (field.getId() == null) {
      field.setActive(true);
    }
    field.setIncludeInSummary(Boolean.TRUE.equals(request.includeInSummary()));
  }

  /**
   * Lower-cases the label, turns each run of other characters into one underscore and trims
   * underscores at the ends. For example, "Prénom client" becomes pr_nom_client plus "_" and six
   * random UUID characters. A label with no letters or digits falls back to "field".
   */
  private String slugKey(String label) {
    String base = label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    if (base.isBlank()) {
      base = "field";
    }
    return base + "_" + UUID.randomUUID().toString().substring(0, 6);
  }

  /**
   * Counts non-deleted forms by loading them all; the count becomes the next position.
   */
  private int nextSortOrder(String structureId) {
    return formRepository.findByStructureIdAndDeleteAtIsNullOrderBySortOrderAscNameAsc(structureId).size();
  }

  /**
   * Structure check first, then the form must match both id and structure and not be deleted;
   * otherwise EntityNotFoundException.
   */
  private CrmClientForm requireForm(String structureId, String formId) {
    requireStructure(structureId);
    return formRepository
        .findByIdAndStructureIdAndDeleteAtIsNull(formId, structureId)
        .orElseThrow(() -> new EntityNotFoundException("Formulaire introuvable."));
  }

  /**
   * A blank id fails without a repository call.
   */
  private void requireStructure(String structureId) {
    if (blank(structureId) || !structureRepository.existsById(structureId)) {
      throw new EntityNotFoundException("Structure introuvable.");
    }
  }

  private CrmClientFormDtos.FormSummary toSummary(CrmClientForm form) {
    long count = fieldRepository.countByFormIdAndDeleteAtIsNull(form.getId());
    return new CrmClientFormDtos.FormSummary(
        form.getId(),
        form.getStructureId(),
        form.getName(),
        form.getDescription(),
        form.getIcon(),
        form.isActive(),
        form.getSortOrder(),
        count,
        iso(form.getCreateAt()),
        iso(form.getUpdateAt()));
  }

  /**
   * The flag selects between active fields only and all non-deleted fields, both ordered by sort
   * order.
   */
  private CrmClientFormDtos.FormDetail toDetail(CrmClientForm form, boolean activeFieldsOnly) {
    List<CrmClientFormField> fields =
        activeFieldsOnly
            ? fieldRepository.findByFormIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAsc(form.getId())
            : fieldRepository.findByFormIdAndDeleteAtIsNullOrderBySortOrderAsc(form.getId());
    return new CrmClientFormDtos.FormDetail(
        form.getId(),
        form.getStructureId(),
        form.getName(),
        form.getDescription(),
        form.getIcon(),
        form.isActive(),
        form.getSortOrder(),
        fields.stream().map(this::toField).toList(),
        iso(form.getCreateAt()),
        iso(form.getUpdateAt()));
  }

  private CrmClientFormDtos.FieldResponse toField(CrmClientFormField f) {
    return new CrmClientFormDtos.FieldResponse(
        f.getId(),
        f.getFormId(),
        f.getFieldKey(),
        f.getLabel(),
        f.getHelpText(),
        f.getType(),
        f.isRequired(),
        f.getOptionsJson(),
        f.getValidationJson(),
        f.getSortOrder(),
        f.isActive(),
        f.isIncludeInSummary());
  }

  /**
   * Loads every stored answer of the response, including answers for fields deleted or deactivated
   * since they were saved.
   */
  private CrmClientFormDtos.ResponseDetail toResponseDetail(CrmClientFormResponse response) {
    List<CrmClientFormDtos.AnswerResponse> answers =
        answerRepository.findByResponseId(response.getId()).stream()
            .map(a -> new CrmClientFormDtos.AnswerResponse(a.getId(), a.getFieldId(), a.getValueText(), a.getValueJson()))
            .toList();
    return new CrmClientFormDtos.ResponseDetail(
        response.getId(),
        response.getFormId(),
        response.getClientId(),
        response.getStructureId(),
        response.getStatus(),
        response.getUpdatedBy(),
        answers,
        iso(response.getCreateAt()),
        iso(response.getUpdateAt()));
  }

  /**
   * Formats with the offset, ISO_OFFSET_DATE_TIME style; a missing timestamp stays null.
   */
  private static String iso(OffsetDateTime dt) {
    return dt == null ? null : ISO.format(dt);
  }

  /**
   * Treats null, empty and whitespace-only strings alike.
   */
  private static boolean blank(String s) {
    return s == null || s.isBlank();
  }
}
