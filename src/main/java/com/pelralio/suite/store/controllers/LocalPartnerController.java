/*
 * Handles local-partner self-service: registration, account activation and a two-step password
 * reset, each passed straight to LocalPartnerService. It also offers public lookups of active
 * partners. Only the two read endpoints consult RemoteApiProxyService. When that service is
 * present and enabled, they return its response whatever the status, with no local fallback;
 * otherwise they query the local service. The four write endpoints always run locally and turn an
 * IllegalArgumentException or IllegalStateException into a 400 body with success false and the
 * exception message.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.LocalPartnerActivateRequest;
import com.pelralio.suite.store.dto.LocalPartnerRegisterRequest;
import com.pelralio.suite.store.dto.LocalPartnerResetPasswordCodeRequest;
import com.pelralio.suite.store.dto.LocalPartnerResetPasswordRequest;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.services.LocalPartnerService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriUtils;

/**
 * Annuaire des partenaires locaux : inscription, activation, réinitialisation du mot de passe et consultation.
 */
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/local-partners")
public class LocalPartnerController {

    /**
     * Final field set through the constructor that Lombok generates for required fields.
     */
    private final LocalPartnerService localPartnerService;

    /**
     * Optional remote proxy set by field injection. It is null when no bean exists, which both
     * read endpoints check before using it.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @PostMapping("/register")
    public ResponseEntity<?> register(@RequestBody LocalPartnerRegisterRequest request) {
        try {
            // The reply exposes only the new partner's id, with a message saying the request
            // awaits validation.
            LocalPartner partner = localPartnerService.submitRegistration(request);
            return ResponseEntity.ok(
                    Map.of(
                            "success", true,
                            "message", "Demande enregistrée. Vous serez contacté après validation.",
                            "id", partner.getId()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    @PostMapping("/activate")
    public ResponseEntity<?> activate(@RequestBody LocalPartnerActivateRequest request) {
        try {
            // Success returns a fixed message pointing to /admin/login; nothing from the activated
            // account is echoed back.
            localPartnerService.activatePartnerAccount(request);
            return ResponseEntity.ok(Map.of("success", true, "message", "Compte activé. Connectez-vous sur /admin/login"));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    @PostMapping("/password-reset/request-code")
    public ResponseEntity<?> requestPasswordResetCode(@RequestBody LocalPartnerResetPasswordCodeRequest request) {
        try {
            // The success message is worded conditionally, so the reply reads the same whether or
            // not an active account matched, as long as the service does not throw.
            localPartnerService.sendPasswordResetCode(request);
            return ResponseEntity.ok(Map.of("success", true,
                    "message", "Si un compte partenaire actif existe, un code de réinitialisation a été envoyé par e-mail / WhatsApp."));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    @PostMapping("/password-reset/confirm")
    public ResponseEntity<?> confirmPasswordReset(@RequestBody LocalPartnerResetPasswordRequest request) {
        try {
            // Second step of the reset started by requestPasswordResetCode. Rejected input comes
            // back as a 400 from the catch below.
            localPartnerService.resetPartnerPassword(request);
            return ResponseEntity.ok(Map.of("success", true, "message", "Mot de passe mis à jour. Vous pouvez vous connecter."));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    @GetMapping("/active")
    public ResponseEntity<?> listActive(
            @RequestParam(required = false) String country,
            @RequestParam(required = false) String city,
            @RequestParam(required = false) String q) {
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // Only non-blank filters are added to the remote query. The local call below receives
            // the raw values, including blank or null ones.
            Map<String, String> query = new HashMap<>();
            if (country != null && !country.isBlank()) query.put("country", country);
            if (city != null && !city.isBlank()) query.put("city", city);
            if (q != null && !q.isBlank()) query.put("q", q);
            // The remote response is returned as is, even with an error status; unlike the
            // announcement endpoints, there is no local retry.
            return remoteApiProxyService.forwardGet("/api/local-partners/active", Object.class, query);
        }
        return ResponseEntity.ok(localPartnerService.findActivePublic(country, city, q));
    }

    @GetMapping("/by-code/{code}")
    public ResponseEntity<?> byCode(@PathVariable String code) {
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            // The code is percent-encoded as a single path segment, so characters such as "/"
            // cannot change the remote path. A null code becomes an empty segment.
            String path = "/api/local-partners/by-code/" + UriUtils.encodePathSegment(code == null ? "" : code, StandardCharsets.UTF_8);
            return remoteApiProxyService.forwardJustGet(path, Object.class);
        }
        // An empty Optional from the service becomes a 404 with no body.
        return localPartnerService.findActiveByCode(code).map(ResponseEntity::ok).orElse(ResponseEntity.notFound().build());
    }
}
