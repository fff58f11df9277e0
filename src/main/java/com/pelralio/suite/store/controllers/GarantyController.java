/*
 * Exposes REST endpoints under /api/garanty that create, read, update, delete and page through
 * Garanty records, passing each operation to GarantyService. Each handler trims its required
 * strings and answers 400 with a ReponseError, without calling the service, when one is blank.
 * Service exceptions become 404, 400 or 500 ReponseError bodies. The GET list endpoint and POST
 * /search share findAllGarantysInternal, which builds a Pageable whose default order is newest
 * createAt first; the date-range endpoint repeats that sort-building step. The controller's only
 * field is the injected service, so no request data is kept between calls.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.models.Garanty;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.GarantyService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * Cross-origin requests are accepted from any origin, since origins is "*", for every endpoint
 * declared here.
 */
@RestController
@RequestMapping("/api/garanty")
@CrossOrigin(origins = "*")
public class GarantyController {

    /**
     * Set once through the constructor and never reassigned; every endpoint passes its work to it.
     */
    private final GarantyService garantyService;

    @Autowired
    public GarantyController(GarantyService garantyService) {
        this.garantyService = garantyService;
    }

    // Delete
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteGaranty(@PathVariable String id) {
        try {
            // Because the id is trimmed, a whitespace-only id such as "%20" in the path is
            // rejected with 400 just like an empty one, and the service is never called.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la garantie est requis"));
            }
            // An EntityNotFoundException thrown by the service is mapped to 404 below. Any other
            // exception becomes 500 with the exception message appended, which reads "...: null"
            // when the exception carries no message.
            garantyService.deleteGaranty(id);
            return ResponseEntity.ok().body("Garantie supprimée avec succès");
        } catch (EntityNotFoundException e) {
            // This catch must stay above the generic Exception catch, because Java rejects a
            // subclass catch placed after its superclass; the service's message is passed through
            // unchanged.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de la garantie: " + e.getMessage()));
        }
    }

    // Find by ID
    @GetMapping("/{id}")
    public ResponseEntity<?> findGarantyById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la garantie est requis"));
            }
            
            // An empty Optional is the not-found signal here, so a missing record gives 404
            // without relying on an exception; any exception that is thrown still ends as 500.
            Optional<Garanty> garantyOpt = garantyService.getGarantyById(id);
            if (garantyOpt.isPresent()) {
                return ResponseEntity.ok(garantyOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Garantie non trouvée avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la garantie: " + e.getMessage()));
        }
    }

    // Find by titre, structureId, and apiObjetId
    @GetMapping("/by-titre")
    public ResponseEntity<?> findGarantyByTitre(
            @RequestParam String titre,
            @RequestParam String structureId,
            @RequestParam String apiObjetId) {
        try {
            // All three query parameters are declared required, so Spring rejects a request that
            // omits one before this method runs. These checks only catch values that are present
            // but blank, tested in the order titre, structureId, apiObjetId, so the first blank
            // one names the error.
            if (titre == null || titre.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le titre de la garantie est requis"));
            }
            
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant API objet est requis"));
            }
            
            // Unlike findGarantyById, the 404 message here does not echo the searched values.
            Optional<Garanty> garantyOpt = garantyService.findGarantyByTitre(titre, structureId, apiObjetId);
            if (garantyOpt.isPresent()) {
                return ResponseEntity.ok(garantyOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Garantie non trouvée"));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la garantie: " + e.getMessage()));
        }
    }

    // Create
    @PostMapping
    public ResponseEntity<?> createGaranty(@RequestBody @Valid Garanty garanty) {
        try {
            // Guards against a null body before the structureId check dereferences it; without it
            // getStructureId would throw and surface as a 500 instead of a 400.
            if (garanty == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // A Garanty must carry a non-blank structureId to be created; the other-structure
            // endpoint below applies the same rule.
            if (garanty.getStructureId() == null || garanty.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // An IllegalArgumentException from the service is treated as a client error (400,
            // message passed through); any other failure is a 500.
            Garanty createdGaranty = garantyService.createGaranty(garanty);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdGaranty);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la garantie: " + e.getMessage()));
        }
    }

    // Create in other structure
    @PostMapping("/other-structure")
    public ResponseEntity<?> createGarantyInOtherStructure(@RequestBody @Valid Garanty garanty) {
        try {
            if (garanty == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            if (garanty.getStructureId() == null || garanty.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Same validation and error mapping as createGaranty, and only the service method
            // differs, so a change to the checks has to be made in both handlers.
            Garanty createdGaranty = garantyService.createGarantyInOtherStructure(garanty);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdGaranty);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la garantie: " + e.getMessage()));
        }
    }

    // Update
    @PutMapping("/{id}")
    public ResponseEntity<?> updateGaranty(@PathVariable String id, @RequestBody @Valid Garanty garanty) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la garantie est requis"));
            }
            
            // Checked after the id, so a request with both a blank id and no body reports the id
            // problem first.
            if (garanty == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // Ensure the ID in the path matches the ID in the entity
            garanty.setId(id);
            
            // Since the path id was copied onto the entity just above, the path always wins: PUT
            // /api/garanty/abc with a body whose id is xyz sends id abc to the service. Unlike the
            // create handlers, no structureId check is made here.
            Garanty updatedGaranty = garantyService.updateGaranty(garanty);
            return ResponseEntity.ok(updatedGaranty);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de la garantie: " + e.getMessage()));
        }
    }

    // Find all with filtering using GET (basic version)
    @GetMapping
    public ResponseEntity<?> findAllGarantys(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {

        // Passes null column filters, so a GET search applies only structureId, the free-text
        // filter and paging.
        return findAllGarantysInternal(structureId, page, size, sortBy, isAscending, filter, null);
    }

    // Find all with filtering using POST (advanced version with column filters)
    @PostMapping("/search")
    public ResponseEntity<?> findAllGarantysPost(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody(required = false) ColumnFilterRequest columnFilterRequest) {

        // The body is optional; with no body, or with a body whose list is null, this behaves
        // exactly like the GET endpoint.
        List<ColumnFilterDTO> columnFilters = columnFilterRequest != null ? columnFilterRequest.getColumnFilters() : null;
        return findAllGarantysInternal(structureId, page, size, sortBy, isAscending, filter, columnFilters);
    }

    // Internal method for both GET and POST
    private ResponseEntity<?> findAllGarantysInternal(
            String structureId, int page, int size, String sortBy, Boolean isAscending,
            String filter, List<ColumnFilterDTO> columnFilters) {
        try {
            // The default order is createAt descending and is used whenever sortBy is null or
            // blank. A given sortBy replaces it entirely rather than adding a secondary key.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // sortBy goes through Utils.snakeToCamel before it becomes the sort property. The
                // direction is ASC only when isAscending is exactly true; null or false gives
                // DESC. Example: sortBy=titre with no isAscending sorts descending by the
                // converted name.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            // PageRequest.of throws IllegalArgumentException when page is negative or size is
            // below 1, and the catch below turns that into a 500; for example, page=-1 returns 500
            // rather than 400.
            Pageable pageable = PageRequest.of(page, size, sort);

            // Whatever the service throws is reported as a 500 carrying only the exception
            // message, without the descriptive prefix the single-record handlers add.
            Page<Garanty> garantys = garantyService.findAllGarantys(structureId, filter, pageable, columnFilters);
            return ResponseEntity.ok(garantys);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    // Find garanty by date range
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllGarantysByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
                
        try {
                // Same default sort and sortBy handling as findAllGarantysInternal. startDate and
                // endDate are bound from ISO date-time strings with an offset, and a value that
                // fails to parse is rejected by Spring before this body runs. Their order is not
                // checked here; both are passed to the service as given.
                Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
                if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
                }
                Pageable pageable = PageRequest.of(page, size, sort);

                Page<Garanty> garantys = garantyService.findAllGarantysByCreateDateBetween(structureId, startDate, endDate, pageable);
                return ResponseEntity.ok(garantys);
        } catch (Exception e) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
