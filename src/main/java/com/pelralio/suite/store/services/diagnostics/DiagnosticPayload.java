package com.pelralio.suite.store.services.diagnostics;

import java.util.Map;

import org.springframework.http.HttpStatus;

/** Corps JSON et statut HTTP du diagnostic. */
public record DiagnosticPayload(Map<String, Object> body, HttpStatus httpStatus) {}
