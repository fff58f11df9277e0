/*
 * Wraps the rest of the filter chain and drops failures caused by the client closing its
 * connection, so they end the request quietly instead of propagating. Highest precedence places it
 * ahead of other ordered filters, so it catches exceptions raised anywhere after it.
 */
package com.pelralio.suite.store.exception;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class BrokenPipeFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(BrokenPipeFilter.class);

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } catch (IOException e) {
            // The whole cause chain is checked, so a broken pipe wrapped in another exception
            // still matches. Nothing more is written, since the client is gone.
            if (ClientConnectionExceptions.isBrokenPipe(e)) {
                log.debug("Connexion interrompue côté client (broken pipe) {} {}", request.getMethod(), request.getRequestURI());
                return;
            }
            // Other I/O errors are rethrown unchanged, and ServletException is not caught at all,
            // even when its cause is a disconnect.
            throw e;
        } catch (RuntimeException e) {
            if (ClientConnectionExceptions.isBrokenPipe(e)) {
                log.debug("Connexion interrompue côté client (broken pipe) {} {}", request.getMethod(), request.getRequestURI());
                return;
            }
            throw e;
        }
    }
}
