/*
 * Serves the HTTP endpoints for one structure's payment account under /api/ecommerce/suite-pay.
 * These cover reading and registering the account, second-factor steps for configuration, config
 * updates, secret rotation, transaction listing, a dashboard summary, payouts and till (caisse)
 * sessions. Every handler first calls EcommerceOwnership.requireStructureId on the path id and
 * then asks ApiAuthorizationService for a role on that structure. Only after both checks does it
 * hand the request to SuitePayAccountService or SuitePayConfig2faService and wrap the returned map
 * in a 200 response. The summary alone can widen to several structures, with an extra
 * authorization step.
 */
package com.pelralio.suite.store.ecommerce.controllers;

import com.pelralio.suite.store.ecommerce.security.EcommerceOwnership;
import com.pelralio.suite.store.ecommerce.services.SuitePayAccountService;
import com.pelralio.suite.store.ecommerce.services.SuitePayConfig2faService;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ecommerce/suite-pay")
@RequiredArgsConstructor
@CrossOrigin(origins = "*")
public class SuitePayAccountController {

    private final SuitePayAccountService suitePayAccountService;
    private final SuitePayConfig2faService suitePayConfig2faService;
    private final ApiAuthorizationService apiAuthorizationService;
    /**
     * Only the summary endpoint uses this repository, to load the structure named in the path and
     * read its subscription id for the multi-structure check.
     */
    private final StructureRepository structureRepository;

    @GetMapping(value = "/{structureId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> getAccount(
            @PathVariable String structureId,
            @RequestParam(defaultValue = "false") boolean reveal) {
        EcommerceOwnership.requireStructureId(structureId);
        // The reveal flag picks the role: with reveal=true the caller needs SUITE_PAY_KEYS_VIEW
        // instead of SUITE_PAY_CONFIG_VIEW. The same flag is then passed to the service, so the
        // stricter check always goes with the revealing call.
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                reveal ? RoleKey.SUITE_PAY_KEYS_VIEW : RoleKey.SUITE_PAY_CONFIG_VIEW);
        return ResponseEntity.ok(suitePayAccountService.getAccount(structureId, reveal));
    }

    @PostMapping(value = "/{structureId}/register", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> register(
            @PathVariable String structureId,
            @RequestBody(required = false) Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CONFIG_EDIT);
        // The body is optional. When it is absent or a key is missing, text hands a null for that
        // field to the service rather than failing here.
        return ResponseEntity.ok(suitePayAccountService.register(
                structureId,
                text(body, "name"),
                text(body, "email"),
                text(body, "phone")));
    }

    @PostMapping(value = "/{structureId}/config/2fa/enroll-totp", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> config2faEnrollTotp(@PathVariable String structureId) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CONFIG_EDIT);
        return ResponseEntity.ok(suitePayConfig2faService.enrollTotp(structureId));
    }

    @PostMapping(value = "/{structureId}/config/2fa/challenge", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> config2faChallenge(
            @PathVariable String structureId,
            @RequestBody(required = false) Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CONFIG_EDIT);
        // With no body, or no "method" key, the service receives a null method.
        return ResponseEntity.ok(suitePayConfig2faService.challenge(structureId, text(body, "method")));
    }

    @PostMapping(value = "/{structureId}/config/2fa/verify", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> config2faVerify(
            @PathVariable String structureId,
            @RequestBody Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CONFIG_EDIT);
        // Unlike challenge, the body here is required by Spring, but a missing "code" key still
        // arrives as null.
        return ResponseEntity.ok(suitePayConfig2faService.verify(structureId, text(body, "code")));
    }

    @PutMapping(value = "/{structureId}/config", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> updateConfig(
            @PathVariable String structureId,
            @RequestBody Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CONFIG_EDIT);
        // The code check runs before updateConfig is called, so an exception from requireValidCode
        // stops the request before any configuration is written.
        suitePayConfig2faService.requireValidCode(structureId, text(body, "config2faCode"));
        // The full body goes to the service, including the config2faCode field already checked
        // above.
        return ResponseEntity.ok(suitePayAccountService.updateConfig(structureId, body));
    }

    @PostMapping(value = "/{structureId}/rotate-secret", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> rotateSecret(@PathVariable String structureId) {
        EcommerceOwnership.requireStructureId(structureId);
        // Rotation has its own role, SUITE_PAY_KEYS_ROTATE, separate from the config edit and key
        // view roles.
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_KEYS_ROTATE);
        return ResponseEntity.ok(suitePayAccountService.rotateSecret(structureId));
    }

    @GetMapping(value = "/{structureId}/transactions", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> transactions(
            @PathVariable String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String type,
            @RequestParam(required = false) String dateDebut,
            @RequestParam(required = false) String dateFin) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_TRANSACTIONS_VIEW);
        // The service takes type as its last argument, after dateDebut and dateFin, not in the
        // order the request parameters are declared. Keep this order if the signature changes.
        // Page and size default to 0 and 20 when omitted.
        return ResponseEntity.ok(suitePayAccountService.transactions(structureId, page, size, sortBy, isAscending, filter,
                status, dateDebut, dateFin, type));
    }

    @GetMapping(value = "/{structureId}/summary", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> summary(
            @PathVariable String structureId,
            @RequestParam(required = false) String dateDebut,
            @RequestParam(required = false) String dateFin,
            @RequestParam(required = false) List<String> structureIds,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) String roleKey) {
        EcommerceOwnership.requireStructureId(structureId);
        // This permission applies to the path structure even when the request goes on to aggregate
        // several structures.
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_DASHBOARD_VIEW);

        // Ids can arrive as repeated parameters, as comma-separated text, or both, and are
        // flattened into one list with no duplicates.
        List<String> ids = parseStructureIds(structureIds);
        // The count is taken after duplicates are removed, so ?structureIds=a,b&structureIds=b
        // gives [a, b] and aggregates. A single id, even one different from the path id, falls
        // through to the path structure's own summary.
        if (ids.size() > 1) {
            // The structure opened in the path supplies the subscription id for the check below.
            // If it does not exist, the request fails with 400 before any authorization is tried.
            Structure current = structureRepository.findById(structureId)
                    .orElseThrow(() -> new MultiStructureException(
                            HttpStatus.BAD_REQUEST, "Structure ouverte introuvable"));
            String aggregateRole = RoleKey.DASHBOARD_SUITE_PAY_VIEW.getName();
            // The user comes from the optional userId parameter as resolved by the service, and
            // the check runs against the aggregate dashboard role over the whole list of ids.
            apiAuthorizationService.authorizeAtLeastTwo(
                    apiAuthorizationService.resolveUserId(userId),
                    current.getAbonnementId(),
                    aggregateRole,
                    ids);
            return ResponseEntity.ok(suitePayAccountService.summaryAggregated(ids, dateDebut, dateFin));
        }
        // With zero or one requested id, only the path structure is summarized, using its
        // period-change variant.
        return ResponseEntity.ok(suitePayAccountService.summaryWithPeriodChanges(structureId, dateDebut, dateFin));
    }

    /**
     * Splits each entry on commas, skips null entries and blank parts, trims what is left, and
     * keeps the first occurrence of each id in order. For example, ["a, b", null, " ,a"] gives "a"
     * and "b" from the first entry, skips the null, drops the blank " " and then the repeated "a",
     * for a result of [a, b].
     */
    private static List<String> parseStructureIds(List<String> structureIds) {
        List<String> ids = new ArrayList<>();
        // A missing parameter yields an empty list, which sends summary down the single-structure
        // path.
        if (structureIds == null) {
            return ids;
        }
        for (String raw : structureIds) {
            if (raw == null) {
                continue;
            }
            for (String part : raw.split(",")) {
                // Blankness is tested before trimming, so whitespace-only parts are dropped rather
                // than added as empty ids.
                if (!part.isBlank()) {
                    ids.add(part.trim());
                }
            }
        }
        return ids.stream().distinct().toList();
    }

    @PostMapping(value = "/{structureId}/payout/trigger", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> triggerPayout(
            @PathVariable String structureId,
            @RequestBody(required = false) Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        // Triggering a payout is guarded by the config edit role, not a payout-specific one. An
        // absent body reaches the service as null.
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CONFIG_EDIT);
        return ResponseEntity.ok(suitePayAccountService.triggerPayout(structureId, body));
    }

    @PostMapping(value = "/{structureId}/caisse/initier", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> initierCaisse(
            @PathVariable String structureId,
            @RequestBody Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        // All three till endpoints require SUITE_PAY_CAISSE. The status and invoice-link calls
        // identify the session by the token in the path, alongside the structure id.
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CAISSE);
        return ResponseEntity.ok(suitePayAccountService.initierCaisse(structureId, body));
    }

    @GetMapping(value = "/{structureId}/caisse/{token}/statut", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> statutCaisse(
            @PathVariable String structureId,
            @PathVariable String token) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CAISSE);
        return ResponseEntity.ok(suitePayAccountService.statutCaisse(structureId, token));
    }

    @PostMapping(value = "/{structureId}/caisse/{token}/lier-facture",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> lierFactureCaisse(
            @PathVariable String structureId,
            @PathVariable String token,
            @RequestBody Map<String, Object> body) {
        EcommerceOwnership.requireStructureId(structureId);
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                RoleKey.SUITE_PAY_CAISSE);
        return ResponseEntity.ok(suitePayAccountService.lierFactureCaisse(structureId, token, body));
    }

    /**
     * Reads one field as text. It returns null when the body or the value is missing, and
     * otherwise uses String.valueOf, so a JSON number such as {"code": 123456} becomes "123456".
     */
    private String text(Map<String, Object> body, String key) {
        if (body == null || body.get(key) == null) {
            return null;
        }
        return String.valueOf(body.get(key));
    }
}
