/*
 * Answers a JSON health check by delegating to the diagnostic aggregator with the configured
 * application name, and copying the HTTP status and body from the resulting payload into the
 * response, so a degraded diagnostic shows up as a non-success status code.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.services.diagnostics.DiagnosticPayload;
import com.pelralio.suite.store.services.diagnostics.InstanceDiagnosticAggregator;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test")
public class TestController {
    private final InstanceDiagnosticAggregator diagnosticAggregator;

    public TestController(InstanceDiagnosticAggregator diagnosticAggregator) {
        this.diagnosticAggregator = diagnosticAggregator;
    }

    /**
     * Filled from the app.name property, or from the default after the colon when that property is
     * absent; injected after construction but before any request reaches serverHealth.
     */
    @Value("${app.name:suite-duka}")
    private String appName;

    /**
     * Health check général : le statut HTTP et le corps proviennent du diagnostic agrégé.
     */
    @GetMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> serverHealth() {
        // The aggregator chooses the status code, so this endpoint may answer with an error status
        // while still sending a JSON body.
        DiagnosticPayload payload = diagnosticAggregator.aggregate(appName);
        return ResponseEntity
                .status(payload.httpStatus())
                .contentType(MediaType.APPLICATION_JSON)
                .body(payload.body());
    }
}
