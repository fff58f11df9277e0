/*
 * Request and response records for a form builder scoped to a structure. They cover forms, typed
 * fields, one response per client and form with one answer per field, reordering, file uploads and
 * duplication. Request records use boxed Boolean and Integer so that a missing value can be told
 * apart from false or zero. Response records carry primitives, and their timestamps are already
 * formatted as strings.
 */
package com.pelralio.suite.store.messaging.crm.form.dto;

import java.util.List;

public final class CrmClientFormDtos {
    private CrmClientFormDtos() {
    }

    /**
     * The service reads a null active as true on create and as unchanged on update; a null
     * sortOrder on create puts the form at the end of the list.
     */
    public record FormRequest(String name, String description, String icon, Boolean active, Integer sortOrder) {
    }

    public record FieldRequest(
            String fieldKey,
            String label,
            String helpText,
            String type,
            Boolean required,
            String optionsJson,
            String validationJson,
            Integer sortOrder,
            Boolean active,
            Boolean includeInSummary) {
    }

    public record FormSummary(
            String id,
            String structureId,
            String name,
            String description,
            String icon,
            boolean active,
            int sortOrder,
            long fieldCount,
            String createAt,
            String updateAt) {
    }

    public record FieldResponse(
            String id,
            String formId,
            String fieldKey,
            String label,
            String helpText,
            String type,
            boolean required,
            String optionsJson,
            String validationJson,
            int sortOrder,
            boolean active,
            boolean includeInSummary) {
    }

    public record FormDetail(
            String id,
            String structureId,
            String name,
            String description,
            String icon,
            boolean active,
            int sortOrder,
            List<FieldResponse> fields,
            String createAt,
            String updateAt) {
    }

    /**
     * Position in the list becomes the sort order, so the id at index 0 gets 0; ids that match
     * nothing still use up their position.
     */
    public record ReorderRequest(List<String> orderedIds) {
    }

    public record AnswerInput(String fieldId, String valueText, String valueJson) {
    }

    /**
     * The service reads a blank status as DRAFT, and skips any answer whose fieldId is not an
     * active, non-deleted field of the form.
     */
    public record ResponseUpsertRequest(String status, String updatedBy, List<AnswerInput> answers) {
    }

    public record AnswerResponse(String id, String fieldId, String valueText, String valueJson) {
    }

    public record ResponseDetail(
            String id,
            String formId,
            String clientId,
            String structureId,
            String status,
            String updatedBy,
            List<AnswerResponse> answers,
            String createAt,
            String updateAt) {
    }

    public record UploadResult(String url, String fileName, String mimeType) {
    }

    public record DuplicateRequest(String name) {
    }
}
