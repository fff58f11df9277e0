/*
 * Exposes REST endpoints under /api/client for a structure's clients: create, read, update and
 * delete, filtered paged listings, status changes, and CRM features such as statistics, bulk
 * updates, AI analysis and follow-up recommendations. Most handlers first validate their required
 * inputs, then ask ApiAuthorizationService for a RoleKey permission on the structure that owns the
 * data, then delegate to ClientService, ClientCrmService, ClientAiAnalysisService,
 * ClientFollowUpSendService or the follow-up repository. Errors become ReponseError bodies with a
 * matching HTTP status, while MultiStructureException is rethrown untouched by most handlers. Each
 * listing exists as a GET and a POST search twin that share one private method; the POST twin adds
 * column filters read from the body. When several structure ids are requested, CRM statistics are
 * fetched per structure and folded together by the private merge helpers at the end.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.dto.CrmClientBulkResponse;
import com.pelralio.suite.store.dto.CrmClientStatsDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.ClientFollowUpRecommendation;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.ClientFollowUpRecommendationRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.ClientCrmService;
import com.pelralio.suite.store.services.ClientService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.impl.ClientAiAnalysisService;
import com.pelralio.suite.store.services.impl.ClientFollowUpSendService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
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

@RestController
@RequestMapping("/api/client")
@CrossOrigin(origins = "*")
public class ClientController {

    /**
     * The five final collaborators come through the constructor, while apiAuthorizationService and
     * structureRepository are injected into fields after construction, so neither may be used from
     * inside the constructor, where they are still null.
     */
    private final ClientService clientService;
    private final ClientCrmService clientCrmService;
    private final ClientAiAnalysisService clientAiAnalysisService;
    private final ClientFollowUpSendService followUpSendService;
    private final ClientFollowUpRecommendationRepository followUpRepository;
    @Autowired
    private ApiAuthorizationService apiAuthorizationService;
    /**
     * Only getCrmStats reads this repository, to load the open structure whose abonnement id the
     * multi-structure authorization call needs.
     */
    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    public ClientController(
            ClientService clientService,
            ClientCrmService clientCrmService,
            ClientAiAnalysisService clientAiAnalysisService,
            ClientFollowUpSendService followUpSendService,
            ClientFollowUpRecommendationRepository followUpRepository) {
        this.clientService = clientService;
        this.clientCrmService = clientCrmService;
        this.clientAiAnalysisService = clientAiAnalysisService;
        this.followUpSendService = followUpSendService;
        this.followUpRepository = followUpRepository;
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteClient(@PathVariable String id) {
        try {
            // A path variable cannot be absent for this mapping, so in practice only a whitespace
            // id such as "%20" reaches this branch and gets 400.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du client est requis"));
            }
            // The stored client is loaded first so the permission check uses the structure the
            // record really belongs to; an unknown id throws EntityNotFoundException, which the
            // first catch turns into 404 with the message built here.
            Client existing = clientService.getClientById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Client introuvable: " + id));
            // Needs CLIENT_SUPPRIMER on that structure and must run before deleteClient, otherwise
            // the record would already be gone when authorization is decided.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    existing.getStructureId(), RoleKey.CLIENT_SUPPRIMER);
            clientService.deleteClient(id);
            // Success returns 200 with a plain French text body, not the deleted entity.
            return ResponseEntity.status(HttpStatus.OK).body("Client supprimé avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            // MultiStructureException is rethrown as is so the broad Exception catch below cannot
            // turn it into a 500; the same catch order recurs in most handlers of this class and
            // must be kept above the generic catch.
            throw e;
        } catch (Exception e) {
            // Any other failure, including one from the service, becomes 500 with the exception
            // message appended to a fixed prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression du client: " + e.getMessage()));
        }
    }

    /**
     * GET variant of the client listing; it passes null column filters, so only the free-text
     * filter and paging apply. Defaults are page 0 and 20 rows, sorted by createAt descending when
     * sortBy is absent.
     */
    @GetMapping
    public ResponseEntity<?> findAllClients(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllClientsInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    @PostMapping("/search")
    public ResponseEntity<?> findAllClientsPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // The body is optional: with no body the column filter list is null, which gives exactly
        // the same query as the GET variant.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllClientsInternal(structureId, page, size, sortBy, isAscending, filter, columnFilters);
    }

    private ResponseEntity<?> findAllClientsInternal(
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            // structureId is a required request parameter, so Spring already refuses a missing
            // one; this check catches a present but blank value such as "  ".
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Listing needs CLIENT_VIEW on the requested structure, and the check runs before any
            // data is read.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_VIEW);
            // Built only after authorization; a negative page or a size below 1 makes
            // PageRequest.of throw IllegalArgumentException, which the catch below answers with
            // 400. Example: size=0 yields a 400 carrying Spring's message.
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            // Structure id, free-text filter and column filters all go to the service, which
            // returns one page; that Page object is serialized directly as the response body with
            // its content and paging data.
            Page<Client> clients = clientService.findAllClients(structureId, pageable, filter, columnFilters);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }

    /**
     * Same listing contract as findAllClients plus an optional unPaid flag, which is passed
     * through as null when absent; how null is treated is left to findAllClientsWithUnpaid.
     */
    @GetMapping("/unpaid")
    public ResponseEntity<?> findAllClientsWithUnpaid(
            @RequestParam String structureId,
            @RequestParam(required = false) Boolean unPaid,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllClientsWithUnpaidInternal(structureId, unPaid, page, size, sortBy, isAscending, filter, null);
    }

    @PostMapping("/unpaid/search")
    public ResponseEntity<?> findAllClientsWithUnpaidPost(
            @RequestParam String structureId,
            @RequestParam(required = false) Boolean unPaid,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // An absent body leaves the column filters null, matching the GET twin.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllClientsWithUnpaidInternal(structureId, unPaid, page, size, sortBy, isAscending, filter,
                columnFilters);
    }

    private ResponseEntity<?> findAllClientsWithUnpaidInternal(
            String structureId,
            Boolean unPaid,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            // Blank structure ids are refused before authorization, as in the plain listing.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Unpaid listing uses the same CLIENT_VIEW permission as the plain listing.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_VIEW);
            // Same paging rules as the plain listing: defaults 0 and 20, createAt descending
            // unless sortBy is given.
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            Page<Client> clients = clientService.findAllClientsWithUnpaid(structureId, unPaid, pageable, filter,
                    columnFilters);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }

    /**
     * Both dates are required and must be ISO-8601 date-times with an offset; a value that does
     * not parse fails binding before this method runs, so the handler body never sees it.
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllClientsByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllClientsByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy,
                isAscending, filter, null);
    }

    @PostMapping("/date-range/search")
    public ResponseEntity<?> findAllClientsByCreateDateBetweenPost(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // The POST twin keeps both dates as query parameters; only the column filters come from
        // the optional body.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllClientsByCreateDateBetweenInternal(structureId, startDate, endDate, page, size, sortBy,
                isAscending, filter, columnFilters);
    }

    private ResponseEntity<?> findAllClientsByCreateDateBetweenInternal(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Binding already requires both parameters, so this guard only matters when the
            // internal method receives nulls; the order of the two dates is not checked here.
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }
            // The permission check comes after input validation, so a request missing dates gets
            // 400 without an authorization lookup.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_VIEW);
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            // The date range, filter text and column filters go to the service together; the
            // resulting Page is returned unchanged.
            Page<Client> clients = clientService.findAllClientsByCreateDateBetween(structureId, startDate, endDate,
                    pageable, filter, columnFilters);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }

    /**
     * clientType is bound from the path to the ClientType enum; a segment that does not convert is
     * rejected by Spring before this method runs.
     */
    @GetMapping("/type/{clientType}")
    public ResponseEntity<?> findAllClientsByType(
            @PathVariable ClientType clientType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        return findAllClientsByTypeInternal(clientType, structureId, page, size, sortBy, isAscending, filter, null);
    }

    @PostMapping("/type/{clientType}/search")
    public ResponseEntity<?> findAllClientsByTypePost(
            @PathVariable ClientType clientType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // As in the other POST twins, a missing body means no column filters.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllClientsByTypeInternal(clientType, structureId, page, size, sortBy, isAscending, filter,
                columnFilters);
    }

    private ResponseEntity<?> findAllClientsByTypeInternal(
            ClientType clientType,
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            // Blank structure ids get 400 before any service call.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Filtering by type needs the same CLIENT_VIEW permission as the other listings.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_VIEW);
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            // Type, structure, page and both filters are handed to findAllClientsByType in one
            // call.
            Page<Client> clients = clientService.findAllClientsByType(clientType, structureId, pageable, filter,
                    columnFilters);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }

    /**
     * Combines the path-bound type filter of findAllClientsByType with the optional unPaid flag of
     * the unpaid listing.
     */
    @GetMapping("/type/{clientType}/unpaid")
    public ResponseEntity<?> findAllClientsByTypeWithUnPaid(
            @PathVariable ClientType clientType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean unPaid,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        // Arguments are positional: sortBy comes before unPaid and then isAscending, matching the
        // internal signature; swapping the two Boolean arguments would still compile and silently
        // change the result.
        return findAllClientsByTypeWithUnPaidInternal(clientType, structureId, page, size, sortBy, unPaid,
                isAscending, filter, null);
    }

    @PostMapping("/type/{clientType}/unpaid/search")
    public ResponseEntity<?> findAllClientsByTypeWithUnPaidPost(
            @PathVariable ClientType clientType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean unPaid,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest body) {
        // Column filters come from the optional body; everything else is identical to the GET
        // twin.
        List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
        return findAllClientsByTypeWithUnPaidInternal(clientType, structureId, page, size, sortBy, unPaid,
                isAscending, filter, columnFilters);
    }

    private ResponseEntity<?> findAllClientsByTypeWithUnPaidInternal(
            ClientType clientType,
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean unPaid,
            Boolean isAscending,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        try {
            // Blank structure ids get 400 before authorization.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_VIEW);
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            // unPaid is passed after structureId here, which differs from the internal method's
            // own parameter order; keep each call aligned with the service signature.
            Page<Client> clients = clientService.findAllClientsByTypeWithUnpaid(clientType, structureId, unPaid,
                    pageable, filter, columnFilters);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getClientById(@PathVariable String id) {
        try {
            // A whitespace-only id is refused with 400 before the lookup.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du client est requis"));
            }
            // The client is looked up before authorizing because the structure to check comes from
            // the stored record; reading details needs CLIENT_DETAILS rather than CLIENT_VIEW.
            Optional<Client> clientOpt = clientService.getClientById(id);
            if (clientOpt.isPresent()) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                        clientOpt.get().getStructureId(), RoleKey.CLIENT_DETAILS);
                return ResponseEntity.ok(clientOpt.get());
            }
            // An unknown id gives 404 directly, with no permission check involved.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Client introuvable avec l'identifiant: " + id));
        }catch(MultiStructureException e){
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du client: " + e.getMessage()));
        }
    }

    @PostMapping
    public ResponseEntity<?> createClient(@RequestBody @Valid Client client) {
        try {
            // @Valid runs bean validation on the body before this method, so a failing constraint
            // never reaches this try block.
            if (client == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // The structure comes from the body itself, since no stored client exists yet to read
            // it from; it must be non-blank before authorization.
            if (client.getStructureId() == null || client.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Creation needs CLIENT_AJOUT on the structure named in the body.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    client.getStructureId(), RoleKey.CLIENT_AJOUT);
            Client createdClient = clientService.createClient(client);
            // Returns 201 with the client object returned by createClient.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdClient);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        }catch(MultiStructureException e){
            throw e;
        } catch (DataIntegrityViolationException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Un client avec ce nom existe dejas"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création du client: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> updateClient(@PathVariable String id, @RequestBody @Valid Client client) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du client est requis"));
            }
            if (client == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // Authorization uses the stored client's structure, not the structureId in the body,
            // so the permission is checked where the record currently lives; an unknown id ends in
            // the 404 catch.
            Client existing = clientService.getClientById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Client introuvable: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    existing.getStructureId(), RoleKey.CLIENT_MODIFIER);
            // The path id overwrites any id in the body, so the body cannot point the update at
            // another record; this runs only after the existence and permission checks.
            client.setId(id);
            Client updatedClient = clientService.updateClient(client);
            return ResponseEntity.ok(updatedClient);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        }catch(MultiStructureException e){
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour du client: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}/status")
    public ResponseEntity<?> setClientStatus(@PathVariable String id, @RequestParam String status) {
        try {
            // The id is not checked for blankness here; an unknown id gives 404 through
            // EntityNotFoundException.
            Client existing = clientService.getClientById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Client introuvable: " + id));
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    existing.getStructureId(), RoleKey.CLIENT_MODIFIER);
            // The status text is converted by ClientStatus.fromJson, and whatever that throws for
            // unknown text lands in the last catch as 500 with the raw exception message.
            return ResponseEntity.ok(clientService.setClientStatus(id, ClientStatus.fromJson(status)));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @GetMapping("/divers")
    public ResponseEntity<?> getClientDivers(@RequestParam String structureId) {
        try {
            // Blank structure ids are refused before the service call.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Delegates to getOrCreateClientDivers, so a call can create a record as well as read
            // one; EntityNotFoundException from it becomes 404.
            Client clientDivers = clientService.getOrCreateClientDivers(structureId);
            return ResponseEntity.ok(clientDivers);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération/création du client Divers: " + e.getMessage()));
        }
    }

    // Helper method to build Pageable with sorting
    private Pageable buildPageable(int page, int size, String sortBy, Boolean isAscending) {
        // Default sort: createAt DESC
        Sort sort = Sort.by(Sort.Direction.DESC, "createAt");

        // Only a non-blank sortBy replaces the default; the converted field name is handed to Sort
        // as is.
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            // Convert from snake_case to camelCase (Java)
            String camelCaseSortBy = Utils.snakeToCamel(sortBy);

            // Direction is ASC only when isAscending is explicitly true; null and false both give
            // DESC. Example: sortBy given with no isAscending sorts descending on the converted
            // name.
            Sort.Direction direction = (isAscending != null && isAscending)
                    ? Sort.Direction.ASC
                    : Sort.Direction.DESC;
            sort = Sort.by(direction, camelCaseSortBy);
        }

        // PageRequest.of rejects page below 0 or size below 1 with IllegalArgumentException, which
        // each caller maps to 400. Example: page=2 and size=20 select rows 40 to 59.
        return PageRequest.of(page, size, sort);
    }

    // ========== ENDPOINTS CRM ==========

    @GetMapping("/crm/stats")
    public ResponseEntity<?> getCrmStats(
            @RequestParam String structureId,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) List<String> structureIds,
            @RequestParam(required = false) String roleKey,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime periodStart,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime periodEnd) {
        try {
            // structureIds may arrive as repeated parameters, comma-joined values or both; each
            // entry is split on commas, blank pieces are dropped and the rest trimmed. Example:
            // structureIds=a,b&structureIds= c gives [a, b, c].
            List<String> ids = new ArrayList<>();
            if (structureIds != null) {
                for (String raw : structureIds) {
                    for (String part : raw.split(",")) {
                        if (!part.isBlank()) {
                            ids.add(part.trim());
                        }
                    }
                }
            }
            // Aggregation is used only for two or more ids; with zero or one id the code falls
            // through to the single-structure path, which uses structureId and ignores a lone
            // listed id.
            if (ids.size() > 1) {
                // structureId names the currently open structure; it is loaded only to get its
                // abonnement id for the authorization call, and its absence is reported as 400
                // through MultiStructureException.
                Structure current = structureRepository.findById(structureId)
                        .orElseThrow(() -> new MultiStructureException(
                                org.springframework.http.HttpStatus.BAD_REQUEST,
                                "Structure ouverte introuvable"));
                // Replaces the userId parameter with the value from resolveUserId before it is
                // used for authorization.
                userId = apiAuthorizationService.resolveUserId(userId);
                // A caller-supplied roleKey wins when non-blank; otherwise the name of CLIENT_VIEW
                // is used, the same default as the single-structure path.
                String aggregateRole = roleKey != null && !roleKey.isBlank() ? roleKey : RoleKey.CLIENT_VIEW.getName();
                // authorizeAtLeastTwo receives the user, abonnement, role and full id list before
                // any statistics are read; if it throws, no data is fetched.
                apiAuthorizationService.authorizeAtLeastTwo(
                        userId, current.getAbonnementId(), aggregateRole, ids);
                // Stats are fetched per structure in list order and folded left to right: the
                // first result seeds merged. With ids [a, b, c] the result is mergeCrm(mergeCrm(a,
                // b), c); because mergeKpi stores the summed weight, a three-way average still
                // gives each structure its own weight.
                CrmClientStatsDTO merged = null;
                for (String id : ids) {
                    CrmClientStatsDTO part = clientCrmService.getStats(id, periodStart, periodEnd);
                    merged = merged == null ? part : mergeCrm(merged, part);
                }
                return ResponseEntity.ok(merged);
            }
            // Single-structure path: permission on structureId with the same role choice, then one
            // getStats call for that structure and period.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, roleKey != null && !roleKey.isBlank() ? roleKey : RoleKey.CLIENT_VIEW.getName());
            CrmClientStatsDTO stats = clientCrmService.getStats(structureId, periodStart, periodEnd);
            return ResponseEntity.ok(stats);
        } catch (MultiStructureException exception) {
            // Here MultiStructureException is answered directly with its own status and message,
            // instead of being rethrown as in the other handlers.
            return ResponseEntity.status(exception.getStatus())
                    .body(new ReponseError(exception.getStatus(), exception.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur stats CRM: " + e.getMessage()));
        }
    }

    @PostMapping("/crm/bulk")
    public ResponseEntity<?> bulkCrmUpdate(
            @RequestParam String structureId,
            @RequestBody com.pelralio.suite.store.dto.CrmClientBulkRequest request) {
        try {
            // One CLIENT_MODIFIER check on structureId covers the whole request; the per-client
            // work is left to bulkUpdate, whose CrmClientBulkResponse is returned as is.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_MODIFIER);
            CrmClientBulkResponse response = clientCrmService.bulkUpdate(structureId, request);
            return ResponseEntity.ok(response);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur action groupée CRM: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}/follow-up")
    public ResponseEntity<?> markManualFollowUp(@PathVariable String id) {
        try {
            // When the client exists, CLIENT_MODIFIER on its structure is required before the
            // follow-up is marked.
            clientService.getClientById(id).ifPresent(c -> apiAuthorizationService
                    .requirePermissionOnStructureIfAuthenticated(c.getStructureId(), RoleKey.CLIENT_MODIFIER));
            clientCrmService.markManualFollowUp(id);
            // The client is read again after markManualFollowUp so the response carries the
            // updated fields; if it is absent at this point the answer is 404.
            Optional<Client> client = clientService.getClientById(id);
            // The explicit ResponseEntity<?> type witness lets the ok branch and the 404 branch
            // share one Optional chain despite their different body types.
            return client.<ResponseEntity<?>>map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ReponseError(HttpStatus.NOT_FOUND, "Client introuvable")));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur relance manuelle: " + e.getMessage()));
        }
    }

    @PostMapping("/{id}/ai-analyze")
    public ResponseEntity<?> triggerAiAnalysis(@PathVariable String id) {
        try {
            // When the client exists, CLIENT_MODIFIER on its structure is required before analysis
            // starts.
            clientService.getClientById(id).ifPresent(c -> apiAuthorizationService
                    .requirePermissionOnStructureIfAuthenticated(c.getStructureId(), RoleKey.CLIENT_MODIFIER));
            clientAiAnalysisService.analyzeClient(id);
            // Reloaded after analysis so the response shows what analyzeClient wrote; a missing
            // client yields an empty 200 rather than 404.
            Optional<Client> client = clientService.getClientById(id);
            return client.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.ok().build());
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur analyse IA: " + e.getMessage()));
        }
    }

    @PostMapping("/crm/ai-analyze-stale")
    public ResponseEntity<?> analyzeStaleClients(
            @RequestParam String structureId,
            @RequestBody(required = false) Map<String, Object> body) {
        try {
            @SuppressWarnings("unchecked")
            List<String> clientIds = body != null ? (List<String>) body.get("clientIds") : null;
            String status = body != null && body.get("status") != null
                    ? body.get("status").toString() : null;
            // Authorization happens after reading the body but before any analysis is started.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_MODIFIER);
            ClientAiAnalysisService.StaleAnalyzeResult result =
                    clientAiAnalysisService.analyzeStale(structureId, clientIds, status);
            // Flattens StaleAnalyzeResult into a JSON object; Map.of refuses null values, so a
            // null in any of the six fields throws and ends in the 500 branch.
            return ResponseEntity.ok(Map.of(
                    "analyzed", result.analyzed(),
                    "skipped", result.skipped(),
                    "failed", result.failed(),
                    "configured", result.configured(),
                    "updatedClients", result.updatedClients(),
                    "updatedRecommendations", result.updatedRecommendations()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur analyse stale: " + e.getMessage()));
        }
    }

    @GetMapping("/crm/follow-up-recommendations")
    public ResponseEntity<?> getFollowUpRecommendations(@RequestParam String structureId) {
        try {
            // Requires CLIENT_VIEW, then returns findActiveByStructureId's list as is; an empty
            // list is sent as [] with 200.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_VIEW);
            List<ClientFollowUpRecommendation> recs =
                    followUpRepository.findActiveByStructureId(structureId);
            return ResponseEntity.ok(recs);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur récupération recommandations: " + e.getMessage()));
        }
    }

    @GetMapping("/crm/follow-up-recommendations/count")
    public ResponseEntity<?> getFollowUpCount(@RequestParam String structureId) {
        try {
            // Returns {"count": n} from countActiveByStructureId, the count counterpart of the
            // list endpoint above.
            long count = followUpRepository.countActiveByStructureId(structureId);
            return ResponseEntity.ok(Map.of("count", count));
        } catch (Exception e) {
            // Failures return 500 with only the exception message, without a prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    @PostMapping("/crm/follow-up-recommendations/reanalyze")
    public ResponseEntity<?> reanalyzeFollowUp(
            @RequestParam String structureId,
            @RequestBody Map<String, Object> body) {
        try {
            @SuppressWarnings("unchecked")
            List<String> clientIds = (List<String>) body.get("clientIds");
            if (clientIds == null || clientIds.isEmpty()) {
                return ResponseEntity.badRequest()
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "clientIds requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_MODIFIER);
            // Calls the same analyzeStale as analyzeStaleClients, but always with a null status.
            ClientAiAnalysisService.StaleAnalyzeResult result =
                    clientAiAnalysisService.analyzeStale(structureId, clientIds, null);
            // Active recommendations are read after the analysis so the response reflects its
            // changes, and they cover the whole structure, not only the requested ids.
            List<ClientFollowUpRecommendation> recs =
                    followUpRepository.findActiveByStructureId(structureId);
            // recs joins the result fields in Map.of, so it too must be non-null or the request
            // ends in the 500 branch.
            return ResponseEntity.ok(Map.of(
                    "analyzed", result.analyzed(),
                    "skipped", result.skipped(),
                    "failed", result.failed(),
                    "configured", result.configured(),
                    "recommendations", recs,
                    "updatedRecommendations", result.updatedRecommendations()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur ré-analyse: " + e.getMessage()));
        }
    }

    @PostMapping("/crm/follow-up-recommendations")
    public ResponseEntity<?> createFollowUpRecommendation(
            @RequestParam String structureId,
            @RequestBody Map<String, Object> body) {
        try {
            // clientId is taken through toString, so a numeric JSON value is accepted too; a null
            // or blank value gives 400.
            String clientId = body.get("clientId") != null ? body.get("clientId").toString() : null;
            if (clientId == null || clientId.isBlank()) {
                return ResponseEntity.badRequest()
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "clientId requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_MODIFIER);
            // Optional fields: priority defaults to the text MEDIUM, while reason and
            // suggestedMessage stay null when missing.
            String priority = body.get("priority") != null ? body.get("priority").toString() : "MEDIUM";
            String reason = body.get("reason") != null ? body.get("reason").toString() : null;
            String suggestedMessage = body.get("suggestedMessage") != null ? body.get("suggestedMessage").toString() : null;
            // Structure, client and the three text fields go to upsertManual;
            // EntityNotFoundException and IllegalArgumentException from it map to 404 and 400
            // below.
            ClientFollowUpRecommendation rec = followUpSendService.upsertManual(
                    structureId, clientId, priority, reason, suggestedMessage);
            // Recharge la recommandation enregistrée, sinon renvoie celle du service.
            ClientFollowUpRecommendation withClient = followUpRepository
                    .findByClientIdAndStructureId(rec.getClientId(), rec.getStructureId())
                    .orElse(rec);
            return ResponseEntity.ok(withClient);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur création relance: " + e.getMessage()));
        }
    }

    @PostMapping("/crm/follow-up-recommendations/send")
    public ResponseEntity<?> sendFollowUp(
            @RequestParam String structureId,
            @RequestBody Map<String, Object> body) {
        try {
            @SuppressWarnings("unchecked")
            List<String> clientIds = (List<String>) body.get("clientIds");
            if (clientIds == null || clientIds.isEmpty()) {
                return ResponseEntity.badRequest()
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "clientIds requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_MODIFIER);
            // messages stays null unless the body holds a JSON object under messages; entries with
            // a null key or value are skipped and the rest stringified. Example:
            // {"c1":"Bonjour","c2":null} becomes {c1=Bonjour}.
            Map<String, String> messages = null;
            Object rawMessages = body.get("messages");
            // A messages value that is a list or a string fails this pattern test and is ignored,
            // leaving null.
            if (rawMessages instanceof Map<?, ?> rawMap) {
                messages = new HashMap<>();
                for (Map.Entry<?, ?> e : rawMap.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        messages.put(e.getKey().toString(), e.getValue().toString());
                    }
                }
            }
            // smartSend receives the ids and the optional per-key messages; its SendResult is
            // serialized as the body.
            ClientFollowUpSendService.SendResult result = followUpSendService.smartSend(
                    structureId, clientIds, messages);
            return ResponseEntity.ok(result);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur envoi relance: " + e.getMessage()));
        }
    }

    @PostMapping("/crm/follow-up-recommendations/dismiss")
    public ResponseEntity<?> dismissFollowUp(
            @RequestParam String structureId,
            @RequestBody Map<String, Object> body) {
        try {
            @SuppressWarnings("unchecked")
            List<String> clientIds = (List<String>) body.get("clientIds");
            if (clientIds == null || clientIds.isEmpty()) {
                return ResponseEntity.badRequest()
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "clientIds requis"));
            }
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                    structureId, RoleKey.CLIENT_MODIFIER);
            // The DismissResult from dismiss is returned unchanged as the body.
            ClientFollowUpSendService.DismissResult result =
                    followUpSendService.dismiss(structureId, clientIds);
            return ResponseEntity.ok(result);
        } catch (MultiStructureException e) {
            throw e;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur marquage relance: " + e.getMessage()));
        }
    }

    /**
     * Merges two stats snapshots into a new object, leaving both inputs unchanged.
     */
    private com.pelralio.suite.store.dto.CrmClientStatsDTO mergeCrm(
            com.pelralio.suite.store.dto.CrmClientStatsDTO left,
            com.pelralio.suite.store.dto.CrmClientStatsDTO right) {
        // KPIs are keyed by id in a LinkedHashMap so left's order is kept and ids seen only on the
        // right are appended at the end; a KPI present on both sides is combined by mergeKpi, one
        // present on a single side is copied as is.
        Map<String, com.pelralio.suite.store.dto.CrmClientStatsDTO.KpiItem> kpis = new java.util.LinkedHashMap<>();
        if (left.kpis() != null) {
            for (var k : left.kpis()) kpis.put(k.id(), k);
        }
        if (right.kpis() != null) {
            for (var k : right.kpis()) {
                var current = kpis.get(k.id());
                if (current == null) kpis.put(k.id(), k);
                else kpis.put(k.id(), mergeKpi(current, k));
            }
        }
        // Pipeline stages from both sides are folded by addPipeline in the same insertion-ordered
        // way.
        Map<String, com.pelralio.suite.store.dto.CrmClientStatsDTO.PipelineItem> pipeline = new java.util.LinkedHashMap<>();
        addPipeline(pipeline, left.pipeline());
        addPipeline(pipeline, right.pipeline());
        // followUpAlertDays is taken from left only; right's value is dropped.
        return new com.pelralio.suite.store.dto.CrmClientStatsDTO(
                new ArrayList<>(kpis.values()),
                new ArrayList<>(pipeline.values()),
                left.followUpAlertDays(),
                mergeSeries(left.series(), right.series()));
    }

    private void addPipeline(
            Map<String, com.pelralio.suite.store.dto.CrmClientStatsDTO.PipelineItem> pipeline,
            List<com.pelralio.suite.store.dto.CrmClientStatsDTO.PipelineItem> items) {
        // A null list adds nothing to the map.
        if (items == null) return;
        for (var item : items) {
            // Agrège par titre, ou par id de qualification si le titre est absent.
            String key = item.title() == null ? item.qualificationId() : item.title();
            // The first item seen under a key keeps its qualificationId, title and color; later
            // items only add their count. Items with both title and qualificationId null share the
            // null key. Example: two stages titled Prospect with counts 3 and 4 become one
            // Prospect stage with 7.
            var current = pipeline.get(key);
            if (current == null) pipeline.put(key, item);
            else pipeline.put(key, new com.pelralio.suite.store.dto.CrmClientStatsDTO.PipelineItem(
                    current.qualificationId(), current.title(), current.color(), current.count() + item.count()));
        }
    }

    private com.pelralio.suite.store.dto.CrmClientStatsDTO.Series mergeSeries(
            com.pelralio.suite.store.dto.CrmClientStatsDTO.Series left,
            com.pelralio.suite.store.dto.CrmClientStatsDTO.Series right) {
        // If one side has no series the other is returned unchanged, possibly null.
        if (left == null) return right;
        if (right == null) return left;
        // periodType and labels come from left and are not compared with right's, so the sums line
        // up by position only; the four counted series are summed index by index and the five
        // remaining fields are set to null.
        return new com.pelralio.suite.store.dto.CrmClientStatsDTO.Series(
                left.periodType(),
                left.labels(),
                sumLongs(left.prospects(), right.prospects()),
                sumLongs(left.conversions(), right.conversions()),
                sumLongs(left.lost(), right.lost()),
                sumLongs(left.followUps(), right.followUps()),
                null, null, null, null, null);
    }

    private List<Long> sumLongs(List<Long> left, List<Long> right) {
        // When either list is null the other list itself is returned, not a copy.
        if (left == null) return right;
        if (right == null) return left;
        // The result is as long as the longer list, and missing or null positions count as 0.
        // Example: [1,2,3] and [4,null] give [5,2,3].
        int size = Math.max(left.size(), right.size());
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            long a = i < left.size() && left.get(i) != null ? left.get(i) : 0L;
            long b = i < right.size() && right.get(i) != null ? right.get(i) : 0L;
            out.add(a + b);
        }
        return out;
    }

    private com.pelralio.suite.store.dto.CrmClientStatsDTO.KpiItem mergeKpi(
            com.pelralio.suite.store.dto.CrmClientStatsDTO.KpiItem left,
            com.pelralio.suite.store.dto.CrmClientStatsDTO.KpiItem right) {
        // Chooses between a weighted average and a plain sum for this KPI based on its id and
        // unit.
        boolean average = averageKpi(left.id(), left.unit());
        double lv = parseKpi(left.value());
        double rv = parseKpi(right.value());
        // A weight that is null or not above zero falls back to 1.0, so unweighted KPIs average
        // evenly.
        double lw = left.mergeWeight() != null && !(left.mergeWeight() <= 0) ? left.mergeWeight() : 1.0;
        double rw = right.mergeWeight() != null && !(right.mergeWeight() <= 0) ? right.mergeWeight() : 1.0;
        // Example: unit % with values 50 at weight 2 and 20 at weight 1 gives (100+20)/3 = 40.0; a
        // summed KPI with values 12 and 30 gives 42.
        double mergedValue = average ? (lv * lw + rv * rw) / (lw + rw) : lv + rv;
        Double previous = null;
        // The merged KPI has a previous value only if either side has one; a missing side counts
        // as 0 with its weight, so previous 10 and none average to 5.0 at equal weights.
        if (left.previousValue() != null || right.previousValue() != null) {
            double lp = left.previousValue() == null ? 0 : left.previousValue();
            double rp = right.previousValue() == null ? 0 : right.previousValue();
            previous = average ? (lp * lw + rp * rw) / (lw + rw) : lp + rp;
        }
        // Change is recomputed from the merged current and previous values, never from the two
        // sides' own change figures.
        Double change = previous == null ? null : crmChangePercent(mergedValue, previous);
        // Averages are printed with one decimal in French style, so 40.0 becomes "40,0"; sums are
        // cast to long, which drops any fraction, so 41.7 becomes "41".
        String formatted = average
                ? String.format(java.util.Locale.FRANCE, "%.1f", mergedValue)
                : String.valueOf((long) mergedValue);
        // Label, unit and filter fields come from left; mergeWeight carries the summed weight only
        // for averaged KPIs, so repeated merges keep weighting correctly, and is null for sums.
        return new com.pelralio.suite.store.dto.CrmClientStatsDTO.KpiItem(
                left.id(), left.label(), formatted, left.unit(),
                left.filterKey(), left.filterValue(), change, previous,
                average ? lw + rw : null);
    }

    private boolean averageKpi(String id, String unit) {
        // Units %, j and /5 and the KPI id conversion_avg_basket are averaged; every other KPI is
        // added.
        return "%".equals(unit) || "j".equals(unit) || "/5".equals(unit) || "conversion_avg_basket".equals(id);
    }

    private Double crmChangePercent(double current, double previous) {
        // A zero baseline avoids division by zero: 0 against 0 gives 0.0 and any other current
        // value, even a negative one, gives 100.0.
        if (previous == 0) return current == 0 ? 0.0 : 100.0;
        // Example: current 150 against previous 100 gives 50.0; current 50 against previous 100
        // gives -50.0.
        return ((current - previous) * 100.0) / previous;
    }

    private double parseKpi(String value) {
        // A null or blank value counts as 0.
        if (value == null || value.isBlank()) return 0;
        try {
            // Plain spaces are stripped and a decimal comma becomes a dot, so "1 234,5" parses as
            // 1234.5.
            return Double.parseDouble(value.replace(" ", "").replace(",", "."));
        } catch (NumberFormatException ignored) {
            // Text that still does not parse, such as a value with a unit suffix, counts as 0
            // rather than failing the whole merge.
            return 0;
        }
    }
}
