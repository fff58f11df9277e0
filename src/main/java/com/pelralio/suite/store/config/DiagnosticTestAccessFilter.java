/*
 * Guards the diagnostic endpoint GET /test, with or without a trailing slash and relative to the
 * context path. shouldNotFilter lets every other request through untouched. For /test,
 * doFilterInternal forwards the request when public access is enabled, or else requires the
 * X-Diagnostic-Token header to equal the configured token, answering 403 otherwise.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.admin.config.AdminDiagnosticsProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Expose {@code GET /test} uniquement si autorisé (accès public activé ou jeton partagé).
 */
@Component
@Order(5)
public class DiagnosticTestAccessFilter extends OncePerRequestFilter {

    /**
     * Header whose value is compared verbatim with the configured token.
     */
    private static final String HDR = "X-Diagnostic-Token";

    private final AdminDiagnosticsProperties properties;

    public DiagnosticTestAccessFilter(AdminDiagnosticsProperties properties) {
        this.properties = properties;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Any non-GET method skips this filter, so for example POST /test is not token-checked
        // here.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return true;
        }
        String uri = request.getRequestURI();
        String ctx = request.getContextPath();
        // Strips the context path so the match works under any prefix: with context /app and URI
        // /app/test, path becomes /test.
        String path = uri.startsWith(ctx) ? uri.substring(ctx.length()) : uri;
        // Only an exact match is filtered: /test and /test/ are checked, while /test/x and /tests
        // are not.
        return !"/test".equals(path) && !path.equals("/test/");
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (properties.isAllowPublicTest()) {
            chain.doFilter(request, response);
            return;
        }
        String configured = properties.getToken();
        // A null, empty or blank token closes the endpoint, because Objects.equals(null, null)
        // would otherwise admit a request that has no header.
        if (!StringUtils.hasText(configured)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "admin.diagnostics.token non défini");
            return;
        }
        String provided = request.getHeader(HDR);
        // The comparison is exact and case-sensitive, and a missing header yields null, which
        // fails.
        if (!Objects.equals(configured, provided)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Jeton diagnostic requis (X-Diagnostic-Token)");
            return;
        }
        chain.doFilter(request, response);
    }
}
