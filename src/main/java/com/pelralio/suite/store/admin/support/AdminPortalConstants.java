package com.pelralio.suite.store.admin.support;

/** Constantes partagées du portail d&apos;administration. */
public final class AdminPortalConstants {

    /** Plafond des lignes pour les exports admin. */
    public static final int MAX_EXPORT_ROWS = 50_000;

    /** Mot de passe par défaut après réinitialisation par un administrateur. */
    public static final String DEFAULT_RESET_PASSWORD = "12345678";

    /**
     * Constants holder; not instantiable.
     */
    private AdminPortalConstants() {}
}
