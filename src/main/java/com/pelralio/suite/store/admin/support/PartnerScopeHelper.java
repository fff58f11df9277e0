package com.pelralio.suite.store.admin.support;

import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.models.AdminAccount;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Détermine si l'admin connecté est un prestataire partenaire
 * et récupère son localPartnerId pour filtrage automatique.
 */
public final class PartnerScopeHelper {

    private PartnerScopeHelper() {}

    /** Retourne le localPartnerId de l'admin connecté, ou null s'il est admin central. */
    public static String currentPartnerId() {
        // Null when there is no authentication or the principal is not an AdminPrincipal.
        AdminAccount account = currentAccount();
        if (account == null) return null;
        return account.getLocalPartnerId();
    }

    /** Retourne true si l'admin connecté est un prestataire (partenaire local). */
    public static boolean isPartnerAdmin() {
        String partnerId = currentPartnerId();
        // A blank partner id counts as a central admin.
        return partnerId != null && !partnerId.isBlank();
    }

    public static AdminAccount currentAccount() {
        // Reads the current thread's security context, so it only works on the request thread.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof AdminPrincipal principal) {
            return principal.getAccount();
        }
        return null;
    }

    /**
     * Retourne le localPartnerId ou lève une exception si nul.
     * À utiliser dans les méthodes qui requièrent obligatoirement un partenaire.
     */
    public static String requirePartnerId() {
        String id = currentPartnerId();
        if (id == null || id.isBlank()) {
            // Throws rather than returning null so that partner-only paths cannot run unscoped.
            throw new IllegalStateException("Accès réservé aux prestataires.");
        }
        return id;
    }
}
