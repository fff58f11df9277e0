/*
 * Serves one GET endpoint that pages over a named resource across several structures. It
 * normalises comma-separated query values into a list of structure ids and a list of ColumnFilter
 * objects. It then resolves the user id through ApiAuthorizationService and hands everything to
 * AggregateQueryService as a single AggregateRequest. A MultiStructureException is answered with
 * its own status, and any other exception becomes a 500.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AggregateQueryService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/aggregate")
@CrossOrigin(origins = "*")
public class AggregateController {
    private final AggregateQueryService aggregateQueryService;
    private final ApiAuthorizationService apiAuthorizationService;

    public AggregateController(AggregateQueryService aggregateQueryService,
            ApiAuthorizationService apiAuthorizationService) {
        this.aggregateQueryService = aggregateQueryService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    /**
     * Both structureIds and cf accept repeated parameters, comma-separated values, or a mix of the
     * two.
     */
    @GetMapping
    public ResponseEntity<?> page(@RequestParam String resource, @RequestParam String userId,
            @RequestParam String abonnementId, @RequestParam List<String> structureIds,
            @RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy, @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> cf) {
        try {
            // The value passed to the query is whatever the authorization service returns, not
            // necessarily the raw request parameter.
            userId = apiAuthorizationService.resolveUserId(userId);
            List<String> ids = new ArrayList<>();
            // Blank parts are dropped and the rest are trimmed. For example, structureIds=a,
            // b&structureIds=c yields the list [a, b, c].
            for (String raw : structureIds) for (String part : raw.split(",")) if (!part.isBlank()) ids.add(part.trim());
            // Column filters are given as "field:operator:value"
            List<AggregateQueryService.ColumnFilter> filters = new ArrayList<>();
            if (cf != null) for (String raw : cf) for (String item : raw.split(",")) {
                // The limit of 3 keeps colons inside the value. For example, price:gt:10:5 gives
                // field price, operator gt and value "10:5". A value containing a comma is split
                // by the comma step first.
                String[] parts = item.split(":", 3);
                // Items with fewer than three parts, such as price:gt, are skipped silently rather
                // than rejected.
                if (parts.length == 3) filters.add(new AggregateQueryService.ColumnFilter(parts[0], parts[1], parts[2]));
            }
            return ResponseEntity.ok(aggregateQueryService.page(new AggregateQueryService.AggregateRequest(
                    resource, userId, abonnementId, ids, page, size, sortBy, isAscending, filter, filters)));
        } catch (MultiStructureException exception) {
            // The HTTP status comes from the exception itself, so the service decides whether the
            // problem is a 400, 403 or other code.
            return ResponseEntity.status(exception.getStatus()).body(new ReponseError(exception.getStatus(), exception.getMessage()));
        } catch (Exception exception) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'agrégation: " + exception.getMessage()));
        }
    }
}
