/*
 * Exposes price-transfer operations over HTTP. Three GET endpoints list transfer information for a
 * structure: by source, across all equipment, or limited to a list of equipment ids. Each one
 * rejects a blank structure id, builds a page request and hands everything to TransfertWebService.
 * The POST endpoint checks the request body and its detail list before calling the service, then
 * maps its exceptions to 400, 404 or 500 error bodies. The controller holds no state of its own
 * beyond the injected service.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.TransfertPrixResult;
import com.pelralio.suite.store.dto.TransfertRequest;
import com.pelralio.suite.store.dto.TransfertWeb;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.TransfertWebService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/transfert-web")
@CrossOrigin(origins = "*")
public class TransfertRapideController {

    /**
     * Field-injected and package-visible; every endpoint depends on it, so it must be set before
     * any request is handled.
     */
    @Autowired
    TransfertWebService transfertWebService;

    @GetMapping("/get-all-equipement-source-id")
    public ResponseEntity<?> getAllEquipementTransfertVSourceId(@RequestParam String structureId,
                                                                @RequestParam(defaultValue = "0") int page,
                                                                @RequestParam(defaultValue = "20") int size,
                                                                @RequestParam(required = false) String filter) {
        // A missing structureId parameter is already rejected by Spring, since the parameter is
        // required, so this check catches values that are present but empty or whitespace, such as
        // "   ", which trims to "" and returns 400.
        if (structureId == null || structureId.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
        }
        // PageRequest.of needs a page of zero or more and a size of at least one; otherwise it
        // throws IllegalArgumentException. With the defaults this gives page 0 of 20 items.
        Pageable pageable = PageRequest.of(page, size);
        // Unlike the other GET endpoints, this one returns a list rather than a single
        // TransfertWeb, and the filter parameter is not forwarded.
        List<TransfertWeb> transfertInformations = transfertWebService.getTransfertInformationsVSourceId(structureId, pageable);
        return ResponseEntity.ok(transfertInformations);

    }

    @GetMapping("/get-all-equipement")
    public ResponseEntity<?> getAllEquipementTransfert(@RequestParam String structureId,
                                                       @RequestParam(defaultValue = "0") int page,
                                                       @RequestParam(defaultValue = "20") int size,
                                                       @RequestParam(required = false) String filter,
                                                       @RequestParam(required = false, defaultValue = "false") boolean withEquipement) {
        if (structureId == null || structureId.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
        }
        Pageable pageable = PageRequest.of(page, size);
        // withEquipement defaults to false when absent, and the optional filter may reach the
        // service as null.
        TransfertWeb transfertInformations = transfertWebService.getTransfertInformationsVAll(structureId, pageable, filter, withEquipement);
        return ResponseEntity.ok(transfertInformations);

    }

    @GetMapping("/get-all-equipement/by-ids")
    public ResponseEntity<?> getAllEquipementTransfertByIds(@RequestParam String structureId,
                                                            @RequestParam(defaultValue = "0") int page,
                                                            @RequestParam(defaultValue = "20") int size,
                                                            @RequestParam(required = false) String filter,
                                                            @RequestParam List<String> equipIds) {
        if (structureId == null || structureId.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
        }
        Pageable pageable = PageRequest.of(page, size);
        // equipIds is required and Spring binds it from repeated or comma-separated query values,
        // for example equipIds=a,b giving two ids.
        TransfertWeb transfertInformations = transfertWebService.getTransfertInformationsByEquipementIds(
                structureId, pageable, filter, equipIds);
        return ResponseEntity.ok(transfertInformations);

    }

    @PostMapping("/transfert-prix")
    public ResponseEntity<?> transfertPrix(@RequestBody TransfertRequest request) {
        try {
            // Returns early with 400 before the service is reached, so the service only ever
            // receives a non-null request with a non-empty detail list.
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }

            // The source structure and employer ids are passed through unchecked, and the service
            // may reject them by throwing one of the exceptions handled below.
            TransfertPrixResult result = transfertWebService.transfertPrix(
                    request.getStructureSourceId(),
                    request.getEmployerId(),
                    request.getDetails()
            );

            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            // Service-side validation failures become 400 with the exception message returned
            // as-is.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // A missing entity becomes 404 with the exception message returned as-is.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Any other exception becomes 500, and its message is appended to a fixed prefix so
            // the cause still reaches the caller.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du transfert des prix: " + e.getMessage()));
        }
    }

}
