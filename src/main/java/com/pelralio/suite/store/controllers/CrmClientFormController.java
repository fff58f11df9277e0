/*
 * Serves the REST endpoints that manage CRM client forms for a structure: listing, creating,
 * updating, duplicating, archiving and reordering forms, editing and reordering their fields,
 * reading and saving one client's response, and uploading a file for a form. Each handler makes
 * one call to CrmClientFormService inside a try block and returns the result with status 200, or
 * true when the service call returns nothing. Any exception goes to error, which chooses the
 * status. The controller holds no state besides the service reference.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.messaging.crm.form.dto.CrmClientFormDtos;
import com.pelralio.suite.store.messaging.crm.form.service.CrmClientFormService;
import com.pelralio.suite.store.models.response.ReponseError;

import jakarta.persistence.EntityNotFoundException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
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
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/crm-client-form")
@RequiredArgsConstructor
@CrossOrigin(origins = "*")
public class CrmClientFormController {

    private final CrmClientFormService formService;

    @GetMapping
    public ResponseEntity<?> list(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(formService.list(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @GetMapping("/active")
    public ResponseEntity<?> listActive(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(formService.listActive(structureId));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * formId comes from the path and structureId from the query string; both are passed to the
     * service unchanged.
     */
    @GetMapping("/{formId}")
    public ResponseEntity<?> get(@RequestParam String structureId, @PathVariable String formId) {
        try {
            return ResponseEntity.ok(formService.get(structureId, formId));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestParam String structureId,
            @RequestBody CrmClientFormDtos.FormRequest request) {
        try {
            return ResponseEntity.ok(formService.create(structureId, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PutMapping("/{formId}")
    public ResponseEntity<?> update(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestBody CrmClientFormDtos.FormRequest request) {
        try {
            return ResponseEntity.ok(formService.update(structureId, formId, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * HTTP DELETE here calls archive on the service, and the response is true once archive returns
     * without throwing.
     */
    @DeleteMapping("/{formId}")
    public ResponseEntity<?> archive(@RequestParam String structureId, @PathVariable String formId) {
        try {
            formService.archive(structureId, formId);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Spring ranks the literal "/reorder" pattern above "/{formId}", so PUT /reorder reaches this
     * handler rather than update.
     */
    @PutMapping("/reorder")
    public ResponseEntity<?> reorder(@RequestParam String structureId,
            @RequestBody CrmClientFormDtos.ReorderRequest request) {
        try {
            formService.reorderForms(structureId, request);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/{formId}/duplicate")
    public ResponseEntity<?> duplicate(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestBody(required = false) CrmClientFormDtos.DuplicateRequest request) {
        try {
            return ResponseEntity.ok(formService.duplicate(structureId, formId, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/{formId}/fields")
    public ResponseEntity<?> addField(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestBody CrmClientFormDtos.FieldRequest request) {
        try {
            return ResponseEntity.ok(formService.addField(structureId, formId, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * PUT to "/{formId}/fields/reorder" does not reach this handler, because the literal "reorder"
     * segment is matched first.
     */
    @PutMapping("/{formId}/fields/{fieldId}")
    public ResponseEntity<?> updateField(@RequestParam String structureId,
            @PathVariable String formId,
            @PathVariable String fieldId,
            @RequestBody CrmClientFormDtos.FieldRequest request) {
        try {
            return ResponseEntity.ok(formService.updateField(structureId, formId, fieldId, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    @DeleteMapping("/{formId}/fields/{fieldId}")
    public ResponseEntity<?> deleteField(@RequestParam String structureId,
            @PathVariable String formId,
            @PathVariable String fieldId) {
        try {
            formService.deleteField(structureId, formId, fieldId);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    @PutMapping("/{formId}/fields/reorder")
    public ResponseEntity<?> reorderFields(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestBody CrmClientFormDtos.ReorderRequest request) {
        try {
            formService.reorderFields(structureId, formId, request);
            return ResponseEntity.ok(true);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Delegates to getOrCreateResponse with the clientId from the query string; any error,
     * including a missing form, goes through error like the other handlers.
     */
    @GetMapping("/{formId}/response")
    public ResponseEntity<?> getResponse(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestParam String clientId) {
        try {
            return ResponseEntity.ok(formService.getOrCreateResponse(structureId, formId, clientId));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * clientId comes from the query string while the answers come in the body; the service's
     * result is returned as the response body.
     */
    @PutMapping("/{formId}/response")
    public ResponseEntity<?> upsertResponse(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestParam String clientId,
            @RequestBody CrmClientFormDtos.ResponseUpsertRequest request) {
        try {
            return ResponseEntity.ok(formService.upsertResponse(structureId, formId, clientId, request));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * The file is passed to the service as received, and any failure to process it becomes an HTTP
     * status through error.
     */
    @PostMapping(value = "/{formId}/upload", consumes = "multipart/form-data")
    public ResponseEntity<?> upload(@RequestParam String structureId,
            @PathVariable String formId,
            @RequestParam("file") MultipartFile file) {
        try {
            return ResponseEntity.ok(formService.uploadFieldFile(structureId, formId, file));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * EntityNotFoundException maps to 404, IllegalArgumentException and its subclasses such as
     * NumberFormatException to 400, and everything else to 500. The exception message, which may
     * be null, goes into the ReponseError body.
     */
    private ResponseEntity<?> error(Exception e) {
        HttpStatus status = e instanceof EntityNotFoundException
                ? HttpStatus.NOT_FOUND
                : e instanceof IllegalArgumentException ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
        return ResponseEntity.status(status).body(new ReponseError(status, e.getMessage()));
    }
}
