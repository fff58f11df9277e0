/*
 * Turns exceptions raised while serving HTML /admin pages into the "admin/error" view with status
 * 500. Layout attributes are filled by AdminModelAdvice so the error page keeps the admin layout.
 * Returning null hands the exception to the next resolver. That happens for non-admin or non-HTML
 * requests, access-denial exceptions, lost client connections, and a second failure on the same
 * request. A request attribute marks that the error view has already been chosen, which stops the
 * error page's own failures from looping back here.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.exception.ClientConnectionExceptions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Filet de sécurité : erreur de rendu sur une page HTML /admin.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 20)
public class AdminHtmlExceptionResolver implements HandlerExceptionResolver {

    private static final Logger log =
            LoggerFactory.getLogger(AdminHtmlExceptionResolver.class);
    /**
     * This is the request attribute key used to mark that this resolver has already handled the
     * current request.
     */
    private static final String RENDERING = "admin.error.rendering";

    private final AdminModelAdvice adminModelAdvice;

    public AdminHtmlExceptionResolver(AdminModelAdvice adminModelAdvice) {
        this.adminModelAdvice = adminModelAdvice;
    }

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
                                         Object handler, Exception ex) {
        // If the marker is already present, the error view itself failed, so the exception is
        // passed on instead of rendering "admin/error" again.
        if (!isAdminHtml(request) || request.getAttribute(RENDERING) != null) {
            return null;
        }
        // Access-denial exceptions are left to other handlers, so they are not shown as a 500
        // error page.
        if (ex instanceof AccessDeniedException || ex instanceof AuthorizationDeniedException) {
            return null;
        }
        // When the client connection is already gone, nothing can be written back, so no view is
        // built.
        if (ClientConnectionExceptions.isBrokenPipe(ex) || ClientConnectionExceptions.isAsyncResponseGone(ex)) {
            return null;
        }
        log.error("Page admin indisponible {}: {}", request.getRequestURI(), ex.getMessage(), ex);
        // The marker is set before the view is built, so a failure while rendering "admin/error"
        // is caught by the check above.
        request.setAttribute(RENDERING, Boolean.TRUE);

        ModelAndView mav = new ModelAndView("admin/error");
        mav.setStatus(HttpStatus.INTERNAL_SERVER_ERROR);
        // No controller model exists at this point, so a fresh map is filled with the layout flags
        // and then copied into the view.
        ExtendedModelMap layoutModel = new ExtendedModelMap();
        adminModelAdvice.adminLayoutFlags(layoutModel, request);
        mav.addAllObjects(layoutModel.asMap());
        mav.addObject("pageTitle", "Erreur");
        mav.addObject("errorMessage",
                "Cette page n’a pas pu s’afficher. Réessayez, ou revenez au tableau de bord.");
        // The context path is stripped to get the in-app path. For example, context "/shop" and
        // URI "/shop/admin/users" give "/admin/users". A blank result falls back to "/admin".
        String uri = request.getRequestURI() == null ? "/admin" : request.getRequestURI();
        String ctx = request.getContextPath() == null ? "" : request.getContextPath();
        String path = uri.startsWith(ctx) ? uri.substring(ctx.length()) : uri;
        mav.addObject("layoutReqPath", path.isBlank() ? "/admin" : path);
        return mav;
    }

    private static boolean isAdminHtml(HttpServletRequest request) {
        String uri = request.getRequestURI();
        // The check uses contains, not startsWith, so "/admin" anywhere in the URI counts.
        if (uri == null || !uri.contains("/admin")) {
            return false;
        }
        // Exports, API calls and the login page never get this HTML error view.
        if (uri.contains("/export") || uri.contains("/api/") || uri.contains("/admin/login")) {
            return false;
        }
        String accept = request.getHeader("Accept");
        // When the Accept header is missing or blank, the request is treated as a browser page
        // request.
        if (accept == null || accept.isBlank()) {
            return true;
        }
        boolean wantsHtml = accept.contains("text/html") || accept.contains("*/*");
        boolean jsonOnly = accept.contains("application/json") && !accept.contains("text/html");
        return wantsHtml && !jsonOnly;
    }
}
