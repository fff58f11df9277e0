package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.models.StructureWhatsAppAccount;

import java.util.function.Supplier;

/**
 * Compte WhatsApp de la structure pour le fil courant : pendant {@link #callWith}, le
 * {@code WhatsAppService} envoie avec le numéro et le jeton de ce compte au lieu de ceux de
 * {@code messaging.whatsapp.*}.
 */
public final class WhatsAppAccountContext {

    /**
     * One slot per thread, so the account set in one request never leaks into sends made on
     * another thread.
     */
    private static final ThreadLocal<StructureWhatsAppAccount> CURRENT = new ThreadLocal<>();

    private WhatsAppAccountContext() {
    }

    /** Exécute {@code action} avec {@code account} comme compte courant, puis rétablit le précédent. */
    public static <T> T callWith(StructureWhatsAppAccount account, Supplier<T> action) {
        // Saving the previous account lets calls nest: the inner call restores the outer account
        // instead of clearing it.
        StructureWhatsAppAccount previous = CURRENT.get();
        CURRENT.set(account);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                // Removing rather than storing null leaves nothing behind on pooled threads once
                // the outermost call ends.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** Compte courant, ou {@code null} hors {@link #callWith}. */
    public static StructureWhatsAppAccount current() {
        return CURRENT.get();
    }
}
