/*
 * Turns a valid access token in the Authorization header into an authenticated ApiUserPrincipal
 * for the rest of the request. The API chain's access rule then looks for that principal.
 */
package com.pelralio.suite.store.config.security.api;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/** Reads {@code Authorization: Bearer …} on {@code /api/**} and puts an {@link ApiUserPrincipal} in the context. */
public class ApiJwtAuthenticationFilter extends OncePerRequestFilter {

    private final ApiJwtService apiJwtService;

    public ApiJwtAuthenticationFilter(ApiJwtService apiJwtService) {
        this.apiJwtService = apiJwtService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // The prefix test is case-sensitive and requires the space. substring(7) drops exactly the
        // seven characters of "Bearer ".
        if (header != null && header.startsWith("Bearer ")) {
            try {
                String userId = apiJwtService.parseAccess(header.substring(7).trim()).userId();
                SecurityContextHolder.getContext().setAuthentication(
                        UsernamePasswordAuthenticationToken.authenticated(new ApiUserPrincipal(userId), null, List.of()));
            } catch (RuntimeException invalid) {
                // An invalid, expired or refresh token leaves no authentication. The request still
                // continues, so the access rule, not this filter, decides whether it is refused.
                SecurityContextHolder.clearContext();
            }
        }
        chain.doFilter(request, response);
    }
}
