/*
 * Enumerates ticket subcategories, each fixed at declaration to one parent TicketCategory and a
 * French label shown to users. The constants are grouped by parent. forCategory reads that
 * grouping back by filtering every constant on its parent, so the order declared here is the order
 * in which a category's list comes out. Every constant passes a non-null category, so a null
 * argument to forCategory matches nothing.
 */
package com.pelralio.suite.store.models.enums;

import java.util.Arrays;

/**
 * Sous-catégories de ticket, chacune rattachée à une {@link TicketCategory}.
 */
public enum TicketSubcategory {

    // --- Support technique (logiciel) ---
    BUG_LOGICIEL(TicketCategory.SUPPORT_TECHNIQUE, "Bug logiciel"),
    /**
     * Within each group, a constant's position sets both its place in the list forCategory returns
     * and its ordinal, so inserting or moving a constant shifts both.
     */
    APP_NE_DEMARRE_PAS(TicketCategory.SUPPORT_TECHNIQUE, "Application ne démarre pas"),
    PROBLEME_RESEAU(TicketCategory.SUPPORT_TECHNIQUE, "Problème réseau / connexion API"),
    SYNC_ECHOUEE(TicketCategory.SUPPORT_TECHNIQUE, "Synchronisation échouée"),
    CONFLIT_SYNCHRONISATION(TicketCategory.SUPPORT_TECHNIQUE, "Conflits de synchronisation"),
    SAUVEGARDE_RESTAURATION(TicketCategory.SUPPORT_TECHNIQUE, "Sauvegarde / restauration / migration"),
    MISE_A_JOUR_IMPOSSIBLE(TicketCategory.SUPPORT_TECHNIQUE, "Mise à jour DUKA impossible"),
    REGRESSION_MISE_A_JOUR(TicketCategory.SUPPORT_TECHNIQUE, "Régression après mise à jour"),
    IMPRESSION(TicketCategory.SUPPORT_TECHNIQUE, "Impression / PDF"),
    SERVEUR_IMPRESSION(TicketCategory.SUPPORT_TECHNIQUE, "Serveur d'impression local"),
    LICENCE_ACTIVATION(TicketCategory.SUPPORT_TECHNIQUE, "Licence / activation"),
    CONNEXION_MULTI_STRUCTURE(TicketCategory.SUPPORT_TECHNIQUE, "Connexion multi-structure"),
    REPLICATION_INSTANCE(TicketCategory.SUPPORT_TECHNIQUE, "Réplication locale / instance"),

    // --- Assistance métier ---
    CAISSE_VENTE(TicketCategory.ASSISTANCE_METIER, "Caisse / vente au comptoir"),
    FACTURATION(TicketCategory.ASSISTANCE_METIER, "Facturation & paiements"),
    DEVIS(TicketCategory.ASSISTANCE_METIER, "Devis"),
    BON_REMBOURSEMENT(TicketCategory.ASSISTANCE_METIER, "Bons de remboursement"),
    BON_LIVRAISON(TicketCategory.ASSISTANCE_METIER, "Bons de livraison"),
    RESTAURANT_ADDITIONS(TicketCategory.ASSISTANCE_METIER, "Restaurant : additions & bons"),
    GESTION_STOCK(TicketCategory.ASSISTANCE_METIER, "Produits & stock"),
    APPROVISIONNEMENT(TicketCategory.ASSISTANCE_METIER, "Approvisionnement & achats"),
    TRANSFERT_MAGASIN(TicketCategory.ASSISTANCE_METIER, "Transfert entre structures / magasin"),
    LIAISON_PRODUITS_MAGASIN(TicketCategory.ASSISTANCE_METIER, "Liaison produits multi-magasins"),
    INVENTAIRE(TicketCategory.ASSISTANCE_METIER, "Inventaire physique"),
    TVA_REMISES(TicketCategory.ASSISTANCE_METIER, "TVA / remises / codes promo"),
    CLIENTS(TicketCategory.ASSISTANCE_METIER, "Clients"),
    FOURNISSEURS(TicketCategory.ASSISTANCE_METIER, "Fournisseurs"),
    SERVICES_FORFAITS(TicketCategory.ASSISTANCE_METIER, "Services & forfaits"),
    CATEGORIES_DEPARTEMENTS(TicketCategory.ASSISTANCE_METIER, "Catégories, départements & garanties"),
    DEPENSES(TicketCategory.ASSISTANCE_METIER, "Dépenses"),
    JOURNAL_OPERATIONS(TicketCategory.ASSISTANCE_METIER, "Journal des opérations"),
    RAPPORT_VENTE_CAISSE(TicketCategory.ASSISTANCE_METIER, "Rapports de vente & fermeture caisse"),
    ETATS_FINANCIERS(TicketCategory.ASSISTANCE_METIER, "Tableau de bord & synthèse"),
    COMPTABILITE_SAISIE(TicketCategory.ASSISTANCE_METIER, "Comptabilité : saisie & exercice"),
    COMPTABILITE_ETATS(TicketCategory.ASSISTANCE_METIER, "Comptabilité : états & bilan"),
    IMPORT_DONNEES(TicketCategory.ASSISTANCE_METIER, "Import de données"),
    CONFIG_UTILISATEURS(TicketCategory.ASSISTANCE_METIER, "Utilisateurs, rôles & droits"),
    REGLAGES_STRUCTURE(TicketCategory.ASSISTANCE_METIER, "Réglages établissement / structure"),
    /**
     * Printing topics appear under three parents, here and under SUPPORT_TECHNIQUE and MATERIEL. A
     * ticket's category follows from whichever subcategory is picked, never from the topic alone.
     */
    PARAMETRES_IMPRESSION(TicketCategory.ASSISTANCE_METIER, "Paramètres d'impression & VFD"),
    CATALOGUE_SITE_WEB(TicketCategory.ASSISTANCE_METIER, "Catalogue en ligne / mon site"),
    COMMANDES_CLIENTS(TicketCategory.ASSISTANCE_METIER, "Commandes clients"),
    PLANNING_TACHES(TicketCategory.ASSISTANCE_METIER, "Planning / tâches"),
    /**
     * Attendance-clock issues are split the same way: this one sits under ASSISTANCE_METIER, while
     * the device itself is POINTEUSE under MATERIEL.
     */
    PRESENCE_POINTEUSE(TicketCategory.ASSISTANCE_METIER, "Pointeuse & présence"),
    MON_ABONNEMENT_APP(TicketCategory.ASSISTANCE_METIER, "Mon abonnement (dans l'app)"),

    // --- Formation ---
    NOUVEAU_CAISSIER(TicketCategory.FORMATION, "Nouveau caissier"),
    FORMATION_INVENTAIRE(TicketCategory.FORMATION, "Formation inventaire"),
    FORMATION_COMPTABILITE(TicketCategory.FORMATION, "Formation comptabilité"),
    RECYCLAGE_MAJ(TicketCategory.FORMATION, "Recyclage après mise à jour"),
    FORMATION_DISTANCE(TicketCategory.FORMATION, "Formation à distance"),
    FORMATION_MAGASIN(TicketCategory.FORMATION, "Formation magasin & multi-structure"),
    FORMATION_RESTAURANT(TicketCategory.FORMATION, "Formation restaurant"),
    FORMATION_RAPPORTS(TicketCategory.FORMATION, "Formation rapports & pilotage"),
    FORMATION_ROLES_DROITS(TicketCategory.FORMATION, "Formation rôles & permissions"),
    FORMATION_IMPORT(TicketCategory.FORMATION, "Formation import / reprise de données"),

    // --- Commercial & abonnement ---
    RENOUVELLEMENT_LICENCE(TicketCategory.COMMERCIAL_ABONNEMENT, "Renouvellement de licence"),
    AJOUT_POSTES(TicketCategory.COMMERCIAL_ABONNEMENT, "Ajout de postes / structures"),
    DEMANDE_DEVIS(TicketCategory.COMMERCIAL_ABONNEMENT, "Demande de devis commercial"),
    MODULE_SUPPLEMENTAIRE(TicketCategory.COMMERCIAL_ABONNEMENT, "Module supplémentaire (plugin)"),
    /**
     * Labels contain non-ASCII characters such as accents and this arrow, so the source must be
     * compiled with its own file encoding for them to display as written.
     */
    UPGRADE_ABONNEMENT(TicketCategory.COMMERCIAL_ABONNEMENT, "Passage gratuit → payant / upgrade"),
    LIMITES_MODE_GRATUIT(TicketCategory.COMMERCIAL_ABONNEMENT, "Limites mode gratuit"),
    SUITE_CARE_SAV(TicketCategory.COMMERCIAL_ABONNEMENT, "Suite Care (SAV inclus)"),
    FACTURATION_ABONNEMENT(TicketCategory.COMMERCIAL_ABONNEMENT, "Facturation & reçus abonnement"),
    CODE_PROMO_INSCRIPTION(TicketCategory.COMMERCIAL_ABONNEMENT, "Code promo inscription"),

    // --- Matériel & périphériques ---
    IMPRIMANTE_TICKET(TicketCategory.MATERIEL, "Imprimante ticket / thermique"),
    IMPRIMANTE_ETIQUETTES(TicketCategory.MATERIEL, "Imprimante étiquettes / codes-barres"),
    SCANNER_CODE_BARRES(TicketCategory.MATERIEL, "Scanner code-barres"),
    TPE(TicketCategory.MATERIEL, "TPE / encaissement carte"),
    CAISSE_TACTILE(TicketCategory.MATERIEL, "Caisse tactile / poste POS"),
    AFFICHEUR_VFD(TicketCategory.MATERIEL, "Afficheur client (VFD)"),
    ECRAN_SECONDAIRE(TicketCategory.MATERIEL, "Écran secondaire caisse"),
    /**
     * The semicolon closes the constant list, and fields and methods may only follow it.
     */
    POINTEUSE(TicketCategory.MATERIEL, "Pointeuse / terminal présence");

    /**
     * Set once per constant and never null, since every constant above passes one of the
     * TicketCategory constants.
     */
    private final TicketCategory category;
    /**
     * User-facing label, independent of name(), so changing it alters only what is displayed, not
     * the constant's identity.
     */
    private final String displayName;

    TicketSubcategory(TicketCategory category, String displayName) {
        this.category = category;
        this.displayName = displayName;
    }

    /**
     * This is the value forCategory filters on, and it never returns null.
     */
    public TicketCategory getCategory() {
        return category;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Builds a new array of the constants whose parent is the given category, in declaration
     * order, comparing with == because enum constants are singletons. For example, FORMATION
     * yields 10 entries, NOUVEAU_CAISSIER through FORMATION_IMPORT, and MATERIEL yields 8. A null
     * category, or one no constant uses, yields an empty array. Each call rescans all constants
     * and returns a fresh array the caller may change.
     */
    public static TicketSubcategory[] forCategory(TicketCategory category) {
        // values() returns a fresh copy of the constants on each call, so this stream cannot alter
        // the enum's own array.
        return Arrays.stream(values())
                .filter(s -> s.category == category)
                .toArray(TicketSubcategory[]::new);
    }
}
