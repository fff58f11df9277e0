package com.pelralio.suite.store.admin.security;

/**
 * Rôles techniques des comptes admin ({@code ROLE_ADMIN_*}).
 */
public final class AdminPermissionRoles {

    /**
     * Constants only; this class is never instantiated.
     */
    private AdminPermissionRoles() {
    }

    /** Administrateur principal. */
    public static final String SUPER = "ROLE_ADMIN_SUPER";
    /** Gestion des comptes admin. */
    public static final String MANAGE_ADMINS = "ROLE_ADMIN_MANAGE_ADMINS";

    /** Gérer les migrations de données. */
    public static final String MANAGE_MIGRATION = "ROLE_ADMIN_MANAGE_MIGRATION";
    /** Gérer les mises à jour de l’application. */
    public static final String MANAGE_APP_UPDATES = "ROLE_ADMIN_MANAGE_APP_UPDATES";
    /** Consulter les mises à jour de l’application. */
    public static final String VIEW_APP_UPDATES = "ROLE_ADMIN_VIEW_APP_UPDATES";
    /** Téléverser une mise à jour de l’application. */
    public static final String UPLOAD_APP_UPDATE = "ROLE_ADMIN_UPLOAD_APP_UPDATE";
    /** Supprimer une mise à jour de l’application. */
    public static final String DELETE_APP_UPDATE = "ROLE_ADMIN_DELETE_APP_UPDATE";

    /** Consulter les métriques. */
    public static final String VIEW_METRICS = "ROLE_ADMIN_VIEW_METRICS";
    /** Consulter le statut de synchronisation. */
    public static final String VIEW_SYNC_STATUS = "ROLE_ADMIN_VIEW_SYNC_STATUS";
    /** Liste des instances clientes. */
    public static final String VIEW_INSTANCES = "ROLE_ADMIN_VIEW_INSTANCES";
    /** Liste des tables + comptage lignes. */
    public static final String VIEW_DATABASE_STATS = "ROLE_ADMIN_VIEW_DATABASE_STATS";

    /** Liste des abonnements. */
    public static final String VIEW_SUBSCRIPTIONS = "ROLE_ADMIN_VIEW_SUBSCRIPTIONS";
    /** Ouvrir la fiche détail abonnement. */
    public static final String VIEW_SUBSCRIPTION_DETAIL = "ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL";
    /** Renouveler un abonnement. */
    public static final String RENEW_SUBSCRIPTION = "ROLE_ADMIN_RENEW_SUBSCRIPTION";
    /** Activer ou mettre à jour une licence sur un abonnement. */
    public static final String ACTIVATE_SUBSCRIPTION_LICENCE = "ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE";
    /** Supprimer définitivement un abonnement. */
    public static final String PURGE_SUBSCRIPTION = "ROLE_ADMIN_PURGE_SUBSCRIPTION";

    /** Liste des paiements. */
    public static final String VIEW_PAYMENTS = "ROLE_ADMIN_VIEW_PAYMENTS";
    /** Modifier le statut d’un paiement. */
    public static final String MANAGE_PAYMENTS = "ROLE_ADMIN_MANAGE_PAYMENTS";

    /** Liste / consultation codes promo. */
    public static final String VIEW_PROMO_CODES = "ROLE_ADMIN_VIEW_PROMO_CODES";
    /** Create / update / delete codes promo. */
    public static final String MANAGE_PROMO_CODES = "ROLE_ADMIN_MANAGE_PROMO_CODES";

    /** Gérer les abonnements. */
    public static final String MANAGE_SUBSCRIPTIONS = "ROLE_ADMIN_MANAGE_SUBSCRIPTIONS";

    /** Liste des structures (rapports). */
    public static final String VIEW_STRUCTURES = "ROLE_ADMIN_VIEW_STRUCTURES";
    /** Ouvrir une fiche structure détaillée. */
    public static final String VIEW_STRUCTURE_DETAIL = "ROLE_ADMIN_VIEW_STRUCTURE_DETAIL";
    /** Purger une structure. */
    public static final String PURGE_STRUCTURE = "ROLE_ADMIN_PURGE_STRUCTURE";
    /** Gérer les structures. */
    public static final String MANAGE_STRUCTURES = "ROLE_ADMIN_MANAGE_STRUCTURES";

    /** Liste des utilisateurs métier. */
    public static final String VIEW_BUSINESS_USERS = "ROLE_ADMIN_VIEW_BUSINESS_USERS";
    /** Ouvrir la fiche d’un utilisateur structure. */
    public static final String VIEW_BUSINESS_USER_DETAIL = "ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL";
    /** Liste des rôles métier. */
    public static final String VIEW_BUSINESS_ROLES = "ROLE_ADMIN_VIEW_BUSINESS_ROLES";
    /** Ouvrir la fiche d’un rôle métier. */
    public static final String VIEW_BUSINESS_ROLE_DETAIL = "ROLE_ADMIN_VIEW_BUSINESS_ROLE_DETAIL";
    /** Gérer les rôles métier. */
    public static final String MANAGE_BUSINESS_ROLES = "ROLE_ADMIN_MANAGE_BUSINESS_ROLES";
    /** Consulter la messagerie client. */
    public static final String VIEW_CLIENT_MESSAGES = "ROLE_ADMIN_VIEW_CLIENT_MESSAGES";
    /** Gérer les messages client. */
    public static final String MANAGE_CLIENT_MESSAGES = "ROLE_ADMIN_MANAGE_CLIENT_MESSAGES";

    /** Gérer les utilisateurs métier. */
    public static final String MANAGE_BUSINESS_USERS = "ROLE_ADMIN_MANAGE_BUSINESS_USERS";
    /** Gestion du support (permission globale). */
    public static final String MANAGE_SUPPORT = "ROLE_ADMIN_MANAGE_SUPPORT";

    // Granularité console support
    public static final String SUPPORT_VIEW = "ROLE_ADMIN_SUPPORT_VIEW";
    /**
     * Each fine-grained support permission below controls one action in the support console,
     * separately from the global support permission.
     */
    public static final String SUPPORT_CREATE = "ROLE_ADMIN_SUPPORT_CREATE";
    public static final String SUPPORT_CHANGE_STATUS = "ROLE_ADMIN_SUPPORT_CHANGE_STATUS";
    public static final String SUPPORT_ASSIGN = "ROLE_ADMIN_SUPPORT_ASSIGN";
    public static final String SUPPORT_MESSAGES = "ROLE_ADMIN_SUPPORT_MESSAGES";
    public static final String SUPPORT_INTERNAL_NOTES = "ROLE_ADMIN_SUPPORT_INTERNAL_NOTES";
    public static final String SUPPORT_EDIT = "ROLE_ADMIN_SUPPORT_EDIT";
    public static final String SUPPORT_CLOSE = "ROLE_ADMIN_SUPPORT_CLOSE";
    public static final String SUPPORT_SUBSCRIBE = "ROLE_ADMIN_SUPPORT_SUBSCRIBE";

    // -------------------------------------------------------------------------
    // Partenaires locaux
    // -------------------------------------------------------------------------

    /** Consulter les partenaires locaux. */
    public static final String VIEW_LOCAL_PARTNERS = "ROLE_ADMIN_VIEW_LOCAL_PARTNERS";
    /** Gérer les partenaires locaux. */
    public static final String MANAGE_LOCAL_PARTNERS = "ROLE_ADMIN_MANAGE_LOCAL_PARTNERS";

    // -------------------------------------------------------------------------
    // Suite Pay
    // -------------------------------------------------------------------------

    /** Consulter Suite Pay. */
    public static final String VIEW_SUITE_PAY = "ROLE_ADMIN_VIEW_SUITE_PAY";
    /** Gérer Suite Pay. */
    public static final String MANAGE_SUITE_PAY = "ROLE_ADMIN_MANAGE_SUITE_PAY";
    /** Gérer les frais Suite Pay. */
    public static final String MANAGE_SUITE_PAY_FEES = "ROLE_ADMIN_MANAGE_SUITE_PAY_FEES";
    /** Consulter les transactions Suite Pay. */
    public static final String VIEW_SUITE_PAY_TRANSACTIONS = "ROLE_ADMIN_VIEW_SUITE_PAY_TRANSACTIONS";

    // -------------------------------------------------------------------------
    // Espace partenaire
    // -------------------------------------------------------------------------

    /** Lister ses clients. */
    public static final String PARTNER_VIEW_CLIENTS = "ROLE_ADMIN_PARTNER_VIEW_CLIENTS";
    /** Lister les paiements liés à ses clients. */
    public static final String PARTNER_VIEW_PAYMENTS = "ROLE_ADMIN_PARTNER_VIEW_PAYMENTS";
    /** Consulter ses commissions. */
    public static final String PARTNER_VIEW_COMMISSIONS = "ROLE_ADMIN_PARTNER_VIEW_COMMISSIONS";
    /** Gérer ses propres codes promo. */
    public static final String PARTNER_MANAGE_PROMO_CODES = "ROLE_ADMIN_PARTNER_MANAGE_PROMO_CODES";
}
