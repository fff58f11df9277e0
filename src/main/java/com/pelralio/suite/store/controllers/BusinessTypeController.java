/*
 * Exposes HTTP endpoints for business types under two base paths. Most read endpoints first try a
 * remote API through an optional proxy and fall back to the local services when the proxy is off
 * or answers with a non-2xx status. Writes, default apps, the available list, the category list
 * and the advanced search always use the local services. Every handler turns exceptions into a
 * ReponseError body. IllegalArgumentException becomes 400 on create and update, and 404 on delete
 * and toggle. Anything else becomes 500 with only the reason phrase.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.BusinessTypeAppPresetService;
import com.pelralio.suite.store.services.BusinessTypeService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both base paths map to the same handlers, so /api/business-type/{id} and
 * /api/business-types/{id} behave identically; CORS accepts any origin.
 */
@RestController
@RequestMapping({"/api/business-types", "/api/business-type"})
@CrossOrigin(origins = "*")
public class BusinessTypeController {

    private final BusinessTypeService businessTypeService;
    private final BusinessTypeAppPresetService businessTypeAppPresetService;

    // Optional field injection: when no RemoteApiProxyService bean exists this stays null, and
    // isRemoteEnabled() is the guard every remote call relies on.
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Autowired
    public BusinessTypeController(BusinessTypeService businessTypeService,
                                  BusinessTypeAppPresetService businessTypeAppPresetService) {
        this.businessTypeService = businessTypeService;
        this.businessTypeAppPresetService = businessTypeAppPresetService;
    }

    // Remote forwarding needs both a proxy bean and the proxy reporting itself enabled; either
    // missing means purely local handling.
    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    // Forwards a GET with the caller's query parameters and returns any 2xx response untouched,
    // with its untyped body; any other status runs the local fallback instead. For example, a
    // remote 404 for /api/business-types/abc leads to a local lookup of "abc". An exception thrown
    // by forwardGet is not caught here, so it reaches the handler's catch and yields 500 without
    // trying the local fallback.
    private ResponseEntity<?> remoteGetOrLocal(String path, Map<String, String> queryParams, Callable<ResponseEntity<?>> localFallback) throws Exception {
        if (!isRemoteEnabled()) return localFallback.call();
        ResponseEntity<?> remote = remoteApiProxyService.forwardGet(path, Object.class, queryParams);
        if (remote.getStatusCode().is2xxSuccessful()) {
            return remote;
        }
        return localFallback.call();
    }

    // Bean validation of the body runs before this method is entered, so @Valid failures are
    // handled by Spring rather than by these catch blocks.
    @PostMapping
    public ResponseEntity<?> createBusinessType(@Valid @RequestBody BusinessTypeModel businessType) {
        try {
            BusinessTypeModel createdBusinessType = businessTypeService.createBusinessType(businessType);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdBusinessType);
        } catch (IllegalArgumentException e) {
            // The service's exception message is sent to the client as is, so it must be suitable
            // for display.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Unexpected errors carry only the generic reason phrase, never the exception detail.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Always answers with a single-page object wrapping the whole list, unless the remote API
    // already returns an object.
    @GetMapping
    public ResponseEntity<?> getAllBusinessTypes(@RequestParam Map<String, String> queryParams) {
        try {
            // Récupération de la liste via l'API distante si activée, sinon en local
            List<?> list;
            if (isRemoteEnabled()) {
                // The presence of "available" switches to the remote's dedicated path. It is
                // removed from the parameters so it is not forwarded a second time as a query
                // parameter. The parameter map Spring binds here is mutable, which this removal
                // requires.
                String path = "/api/business-types";
                if (queryParams.containsKey("available")) {
                    path = "/api/business-types/available";
                    queryParams.remove("available");
                }
                ResponseEntity<?> remoteRes = remoteApiProxyService.forwardGet(path, Object.class, queryParams);
                // On a remote failure the local fallback follows the same choice; path still
                // reflects whether "available" was present.
                if (!remoteRes.getStatusCode().is2xxSuccessful()) {
                    list = path.endsWith("/available")
                            ? businessTypeService.getAvailableBusinessTypes()
                            : businessTypeService.getAllBusinessTypes();
                } else {
                    Object body = remoteRes.getBody();
                    // A list body is paged below; a map body is passed through unwrapped; any
                    // other body, including null, gets a 500 with a specific message.
                    if (body instanceof List) {
                        list = (List<?>) body;
                    } else if (body instanceof Map) {
                        // Si l'API distante renvoie déjà un objet, le retourner tel quel
                        return remoteRes;
                    } else {
                        // Fallback générique
                        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Format de réponse inattendu pour /api/business-types"));
                    }
                }
            } else {
                // Without the remote, any value of "available", even empty, selects the available
                // list, as on the remote path.
                list = queryParams.containsKey("available")
                        ? businessTypeService.getAvailableBusinessTypes()
                        : businessTypeService.getAllBusinessTypes();
            }

            // Formatage systématique en une seule page contenant toute la liste
            int total = list.size();
            // Example: three items give totalElements 3, size 3, totalPages 1, number 0, empty
            // false. An empty list gives size 0 and empty true but still totalPages 1. A null list
            // from the service fails at size() and ends in the 500 branch.
            Map<String, Object> paged = Map.of(
                    "content", list,
                    "totalElements", total,
                    "totalPages", 1,
                    "size", total,
                    "number", 0,
                    "first", true,
                    "last", true,
                    "empty", list.isEmpty()
            );
            return ResponseEntity.ok().body(paged);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Resolved locally only, never forwarded; the requested id is echoed back next to the app
    // keys.
    @GetMapping("/{id}/default-apps")
    public ResponseEntity<?> getDefaultApps(@PathVariable String id) {
        try {
            List<String> apps = businessTypeAppPresetService.resolveDefaultAppKeys(id);
            return ResponseEntity.ok(Map.of("businessTypeId", id, "appKeys", apps));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // The raw id is appended to the remote path without encoding. Locally, an empty Optional
    // becomes 404 with the reason phrase.
    @GetMapping("/{id}")
    public ResponseEntity<?> getBusinessTypeById(@PathVariable String id, @RequestParam Map<String, String> queryParams) {
        try {
            return remoteGetOrLocal("/api/business-types/" + id, queryParams, () -> {
                // Runs only as the fallback, when the remote is disabled or answered with a
                // non-2xx status.
                Optional<BusinessTypeModel> businessType = businessTypeService.getBusinessTypeById(id);
                if (businessType.isPresent()) {
                    return ResponseEntity.ok().body(businessType.get());
                }
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND.getReasonPhrase()));
            });
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Same remote-then-local flow as lookup by id, keyed on the name path segment.
    @GetMapping("/name/{name}")
    public ResponseEntity<?> getBusinessTypeByName(@PathVariable String name, @RequestParam Map<String, String> queryParams) {
        try {
            return remoteGetOrLocal("/api/business-types/name/" + name, queryParams, () -> {
                Optional<BusinessTypeModel> businessType = businessTypeService.getBusinessTypeByName(name);
                if (businessType.isPresent()) {
                    return ResponseEntity.ok().body(businessType.get());
                }
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND.getReasonPhrase()));
            });
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Local only, and returns the bare list, unlike GET with "available", which wraps it in the
    // single-page object.
    @GetMapping("/available")
    public ResponseEntity<?> getAvailableBusinessTypes() {
        try {
            List<BusinessTypeModel> businessTypes = businessTypeService.getAvailableBusinessTypes();
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Spring converts the path segment to the enum before this runs, so an unknown category is
    // rejected without reaching the service. The remote path uses the enum's toString().
    @GetMapping("/category/{category}")
    public ResponseEntity<?> getBusinessTypesByCategory(@PathVariable BusinessCategory category, @RequestParam Map<String, String> queryParams) {
        try {
            return remoteGetOrLocal("/api/business-types/category/" + category, queryParams, () -> ResponseEntity.ok(businessTypeService.getBusinessTypesByCategory(category)));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Same remote-then-local flow; the local result is wrapped in 200 even when the list is empty.
    @GetMapping("/app/{appName}")
    public ResponseEntity<?> getBusinessTypesByAppName(@PathVariable String appName, @RequestParam Map<String, String> queryParams) {
        try {
            return remoteGetOrLocal("/api/business-types/app/" + appName, queryParams, () -> ResponseEntity.ok(businessTypeService.getBusinessTypesByAppName(appName)));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    @GetMapping("/search")
    public ResponseEntity<?> searchBusinessTypes(@RequestParam Map<String, String> queryParams) {
        try {
            // Si search est fourni sans q, le copier dans q avant le transfert vers l'API distante
            if (queryParams.containsKey("search") && !queryParams.containsKey("q")) {
                // Both "search" and the copied "q" stay in the map, so the remote receives both.
                queryParams.put("q", queryParams.get("search"));
            }
            // The term is q if present, else search, else the empty string. For example,
            // ?search=cafe gives q=cafe and term "cafe"; no parameters pass "" to the local
            // search.
            String term = queryParams.getOrDefault("q", 
                    queryParams.getOrDefault("search", ""));
            return remoteGetOrLocal("/api/business-types/search", queryParams, () -> ResponseEntity.ok(businessTypeService.searchBusinessTypes(term)));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Local only. Each filter is optional and arrives as null when absent, so available=null
    // differs from available=false; how nulls narrow the search is up to the service.
    @GetMapping("/search/advanced")
    public ResponseEntity<?> searchBusinessTypesWithFilters(
            @RequestParam(required = false) BusinessCategory category,
            @RequestParam(required = false) Boolean available,
            @RequestParam(required = false) String appName,
            @RequestParam(required = false) String searchTerm) {
        try {
            List<BusinessTypeModel> businessTypes = businessTypeService.searchBusinessTypesWithFilters(category, available, appName, searchTerm);
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Same error mapping as create: IllegalArgumentException becomes 400 with its message.
    @PutMapping("/{id}")
    public ResponseEntity<?> updateBusinessType(@PathVariable String id, @Valid @RequestBody BusinessTypeModel businessType) {
        try {
            BusinessTypeModel updatedBusinessType = businessTypeService.updateBusinessType(id, businessType);
            return ResponseEntity.ok().body(updatedBusinessType);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Here IllegalArgumentException is read as "not found" and becomes 404 with no message.
    // Success returns a plain text body, not the model.
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteBusinessType(@PathVariable String id) {
        try {
            businessTypeService.deleteBusinessType(id);
            return ResponseEntity.ok().body("Type de business supprimé avec succès");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Returns the model as the service left it after the flip; the same 404 mapping as delete
    // applies.
    @PatchMapping("/{id}/toggle")
    public ResponseEntity<?> toggleBusinessTypeAvailability(@PathVariable String id) {
        try {
            BusinessTypeModel businessType = businessTypeService.toggleBusinessTypeAvailability(id);
            return ResponseEntity.ok().body(businessType);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    // Lists every enum constant in declaration order, whether or not any business type uses it.
    @GetMapping("/categories")
    public ResponseEntity<?> getAvailableCategories() {
        try {
            BusinessCategory[] categories = BusinessCategory.values();
            return ResponseEntity.ok().body(categories);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }
}
