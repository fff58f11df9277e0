/*
 * Guards the migration admin endpoints once a migration admin token is configured; with no token
 * every request passes. An authenticated AdminPrincipal whose account is super admin or may manage
 * migration passes without a token. Any other request must present the exact token, in a header or
 * a parameter, or it receives 403.
 */
package com.pelralio.suite.store.migration.web;

import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.migration.MigrationProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class MigrationAdminTokenFilter extends OncePerRequestFilter {

    private final MigrationProperties migrationProperties;

    public MigrationAdminTokenFilter(MigrationProperties migrationProperties) {
        this.migrationProperties = migrationProperties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String configured = migrationProperties.getTool().getAdminToken();
        if (configured == null || configured.isBlank()) {
            filterChain.doFilter(request, response);
            return;
        }
        // The authentication is read from the security context, so this check depends on the
        // security filters having run earlier.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.isAuthenticated() && auth.getPrincipal() instanceof AdminPrincipal p
                && (p.getAccount().isSuperAdmin() || p.getAccount().isManageMigration())) {
            filterChain.doFilter(request, response);
            return;
        }
        String header = request.getHeader("X-Migration-Token");
        String param = request.getParameter("migrationToken");
        // A non-blank X-Migration-Token header wins; otherwise the migrationToken request
        // parameter is used, and that parameter may be null.
        String provided = (header != null && !header.isBlank()) ? header : param;
        // The comparison is case-sensitive, and a null provided value simply fails it.
        if (!configured.equals(provided)) {
            // Returning here stops the chain, so the request never reaches later filters or the
            // endpoint.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Jeton migration invalide ou absent");
            return;
        }
        filterChain.doFilter(request, response);
    }
}
