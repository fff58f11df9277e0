/*
 * Turns access-denied exceptions from controllers in this admin web package into redirects that
 * carry an "error" flash message. The target is the user's admin landing page when going there is
 * safe, and /admin/access-denied otherwise. Highest precedence lets this handler take these
 * exceptions before other advice does.
 */
package com.pelralio.suite.store.admin.web;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Pages /admin/** : redirige les accès refusés vers la page d'accueil admin
 * de l'utilisateur, ou vers /admin/access-denied.
 */
@ControllerAdvice(basePackages = "com.pelralio.suite.store.admin.web")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class AdminAccessDeniedAdvice {

    private static final Logger log = LoggerFactory.getLogger(AdminAccessDeniedAdvice.class);

    @ExceptionHandler({AccessDeniedException.class, AuthorizationDeniedException.class})
    public String handleAccessDenied(Exception ex,
                                     HttpServletRequest request,
                                     RedirectAttributes redirectAttributes) {
        log.warn("Accès admin refusé sur {}: {}", request.getRequestURI(), ex.getMessage());
        redirectAttributes.addFlashAttribute("error",
                "Accès refusé : vous n’avez pas les droits pour cette page.");
        // The request goes to /admin/access-denied when the landing path is that page, or when the
        // landing path appears inside the refused URI, which stops a redirect loop. For example,
        // landing /admin/orders with a refused request to /admin/orders/5 goes to the
        // access-denied page.
        String landing = AdminSecurityUtils.defaultLandingPath();
        if ("/admin/access-denied".equals(landing)
                || request.getRequestURI().endsWith("/access-denied")) {
            return "redirect:/admin/access-denied";
        }
        if (request.getRequestURI() != null && request.getRequestURI().contains(landing)) {
            return "redirect:/admin/access-denied";
        }
        return "redirect:" + landing;
    }
}
