/*
 * Declares a closed catalogue of permission keys, one enum constant per screen or action. Each
 * constant passes four fixed strings to the single constructor: an identifier-like name, a French
 * description, a page path and a module label. The strings are stored in final fields and read
 * back through four plain getters, so every value is set once when the class initialises and is
 * shared by all callers. Constants are grouped by section comments, but the module string is the
 * field that groups entries, and it does not always match the constant's prefix or its page path.
 * dashboardTabRoles returns a fixed subset: the seven constants whose module is dashboard.
 */
package com.pelralio.suite.store.models.enums;

import java.util.List;

/**
 * Each constant supplies its strings in the order name, description, page, module. Declaration
 * order fixes ordinal() and the order of values(), so inserting a constant in the middle shifts
 * the ordinal of every constant after it, while adding one just before the final semicolon leaves
 * earlier ordinals unchanged. Pages, descriptions and modules all repeat across constants, so none
 * of those three fields alone picks out a single entry.
 */
public enum RoleKey {
    /**
     * DEFAULT is the one constant whose description and module are empty strings as well as its
     * page. It is declared first, so its ordinal is 0 and it comes first in values().
     */
    DEFAULT("DEFAULT", "", "", ""),

    // Magasin
    MAGASIN_LIER_STRUCTURES("MAGASIN_LIER_STRUCTURES", "Lier les structures entre elles",
            "/magasin/lier-structures", "magasin"),
    /**
     * Every entry in this Magasin section carries module magasin and a page under /magasin/, so
     * here the page prefix and the module agree; later sections show that this does not hold
     * everywhere.
     */
    MAGASIN_TRANSFERT_PRODUITS("MAGASIN_TRANSFERT_PRODUITS", "Transférer des produits vers une autre structure",
            "/magasin/transfert-produits", "magasin"),
    MAGASIN_TRANSFERT_PRIX("MAGASIN_TRANSFERT_PRIX", "Transférer les prix vers une autre structure",
            "/magasin/transfert-prix", "magasin"),
    /**
     * This description is word for word the same as DESIGNATION_PRODUIT_RESTOCKAGE's, and the same
     * pairing holds for destocking, supply reports, stock regression, stock reset and duplicate
     * cleanup. The description alone cannot tell such a pair apart; the module string can.
     */
    MAGASIN_RESTOCKAGE("MAGASIN_RESTOCKAGE", "Réapprovisionner le stock",
            "/magasin/restockage", "magasin"),
    MAGASIN_DESTOCKAGE("MAGASIN_DESTOCKAGE", "Déstockage de produits",
            "/magasin/destockage", "magasin"),
    /**
     * The supply-report action here has page /magasin/rapport-approvisionnement, while
     * RAPPORT_APPROVISIONNEMENT_VIEW further down uses /rapports-approv under its own module,
     * rapport-approvisionnement.
     */
    MAGASIN_RAPPORT_APPROVISIONNEMENT("MAGASIN_RAPPORT_APPROVISIONNEMENT", "Consulter les rapports d'approvisionnement",
            "/magasin/rapport-approvisionnement", "magasin"),
    MAGASIN_GARANTIE("MAGASIN_GARANTIE", "Ouvrir les garanties depuis le magasin",
            "/magasin/garantie", "magasin"),
    /**
     * This key is separate from CATEGORIE_VIEW, whose page is /category and module categorie; the
     * enum records no link between the two.
     */
    MAGASIN_CATEGORIES("MAGASIN_CATEGORIES", "Ouvrir les catégories depuis le magasin",
            "/magasin/categories", "magasin"),
    MAGASIN_DEPARTEMENTS("MAGASIN_DEPARTEMENTS", "Ouvrir les départements depuis le magasin",
            "/magasin/departements", "magasin"),
    MAGASIN_REGRESSION_STOCK("MAGASIN_REGRESSION_STOCK", "Effectuer une régression de stock",
            "/magasin/regression-stock", "magasin"),
    /**
     * Reset and delete-all keys, such as this one and MAGASIN_SUPPRIMER_TOUS_PRODUITS, are
     * ordinary constants like the read-only ones. The enum carries no flag that marks an action as
     * destructive, so any such distinction has to come from outside this type.
     */
    MAGASIN_RESET_STOCK("MAGASIN_RESET_STOCK", "Réinitialiser le stock de tous les produits",
            "/magasin/reset-stock", "magasin"),
    MAGASIN_SUPPRIMER_TOUS_PRODUITS("MAGASIN_SUPPRIMER_TOUS_PRODUITS", "Supprimer tous les produits du magasin",
            "/magasin/supprimer-tous-produits", "magasin"),
    MAGASIN_NETTOYER_DOUBLONS("MAGASIN_NETTOYER_DOUBLONS", "Nettoyer les doublons de produits",
            "/magasin/nettoyer-doublons", "magasin"),
    MAGASIN_AJOUT_PRODUIT("MAGASIN_AJOUT_PRODUIT", "Ajouter un nouveau produit au magasin",
            "/magasin/ajout-produit", "magasin"),
    MAGASIN_IMPRESSION("MAGASIN_IMPRESSION", "Imprimer les données du magasin",
            "/magasin/impression", "magasin"),
    MAGASIN_MODIFIER_PRODUIT("MAGASIN_MODIFIER_PRODUIT", "Modifier un produit du magasin",
            "/magasin/modifier-produit", "magasin"),
    MAGASIN_SUPPRIMER_PRODUIT("MAGASIN_SUPPRIMER_PRODUIT", "Supprimer un produit du magasin",
            "/magasin/supprimer-produit", "magasin"),
    MAGASIN_DETAILS_PRODUIT("MAGASIN_DETAILS_PRODUIT", "Voir les détails d'un produit du magasin",
            "/magasin/details-produit", "magasin"),

    // Journal
    JOURNAL_IMPRESSION("JOURNAL_IMPRESSION", "Imprimer les données du journal",
            "/journal/impression", "journal"),
    /**
     * Journal has its own details keys for invoices and equipment, distinct from FACTURE_DETAILS
     * and DESIGNATION_PRODUIT_DETAILS, with pages under /journal/ and module journal rather than
     * facture.
     */
    JOURNAL_DETAILS_FACTURE("JOURNAL_DETAILS_FACTURE", "Voir les détails d'une facture dans le journal",
            "/journal/details-facture", "journal"),
    JOURNAL_DETAILS_EQUIPEMENT("JOURNAL_DETAILS_EQUIPEMENT", "Voir les détails d'un équipement dans le journal",
            "/journal/details-equipement", "journal"),

    // Inventaire
    INVENTAIRE_IMPRESSION("INVENTAIRE_IMPRESSION", "Imprimer les données de l'inventaire",
            "/inventaire/impression", "inventaire"),

    // Rapport de vente
    RAPPORT_VENTE_AJOUT("RAPPORT_VENTE_AJOUT", "Créer un nouveau rapport de vente",
            "/rapport-vente/ajout", "rapport-vente"),
    /**
     * The sales-report section uses one key per action (preview, print and Excel export), each
     * with its own page. The enum does not nest export under print or print under preview.
     */
    RAPPORT_VENTE_PREVISUALISER("RAPPORT_VENTE_PREVISUALISER", "Prévisualiser un rapport de vente",
            "/rapport-vente/previsualiser", "rapport-vente"),
    RAPPORT_VENTE_IMPRIMER("RAPPORT_VENTE_IMPRIMER", "Imprimer un rapport de vente",
            "/rapport-vente/imprimer", "rapport-vente"),
    RAPPORT_VENTE_IMPRIMER_EXCEL("RAPPORT_VENTE_IMPRIMER_EXCEL", "Exporter un rapport de vente au format Excel",
            "/rapport-vente/imprimer-excel", "rapport-vente"),
    RAPPORT_VENTE_PRODUITS_VENDUS("RAPPORT_VENTE_PRODUITS_VENDUS", "Afficher les détails des produits vendus dans le rapport de vente",
            "/rapport-vente/produits-vendus", "rapport-vente"),
    /**
     * Its page starts with /rapport-vente-caisse/ rather than /rapport-vente/, yet its module is
     * rapport-vente, so taking the first page segment as the module would give a different string
     * here.
     */
    RAPPORT_CAISSE_VENTE_IMPRIMER("RAPPORT_CAISSE_VENTE_IMPRIMER", "Imprimer le rapport de vente à la fermeture de caisse",
            "/rapport-vente-caisse/imprimer", "rapport-vente"),
    /**
     * Closing the till is filed under module rapport-vente, not caisse, even though a caisse
     * module is used further down.
     */
    RAPPORT_VENTE_FERMER_CAISSE("RAPPORT_VENTE_FERMER_CAISSE", "Fermer la caisse depuis les rapports de vente",
            "/rapport-vente/fermer-caisse", "rapport-vente"),

    // Rapport de dépense
    RAPPORT_DEPENSE_AJOUT("RAPPORT_DEPENSE_AJOUT", "Créer un nouveau rapport de dépense",
            "/rapport-depense/ajout", "rapport-depense"),
    /**
     * Expense reports follow the sales-report pattern without the sold-products and till keys:
     * add, preview, print and Excel export, all in module rapport-depense.
     */
    RAPPORT_DEPENSE_PREVISUALISER("RAPPORT_DEPENSE_PREVISUALISER", "Prévisualiser un rapport de dépense",
            "/rapport-depense/previsualiser", "rapport-depense"),
    RAPPORT_DEPENSE_IMPRIMER("RAPPORT_DEPENSE_IMPRIMER", "Imprimer un rapport de dépense",
            "/rapport-depense/imprimer", "rapport-depense"),
    RAPPORT_DEPENSE_IMPRIMER_EXCEL("RAPPORT_DEPENSE_IMPRIMER_EXCEL", "Exporter un rapport de dépense au format Excel",
            "/rapport-depense/imprimer-excel", "rapport-depense"),

    // Rapport de code promo
    RAPPORT_CODE_PROMO_AJOUT("RAPPORT_CODE_PROMO_AJOUT", "Créer un nouveau rapport de code promo",
            "/rapport-code-promo/ajout", "rapport-code-promo"),
    /**
     * Promo-code reports repeat the same four actions under module rapport-code-promo, which is a
     * different string from the code-promo module that manages the codes themselves.
     */
    RAPPORT_CODE_PROMO_PREVISUALISER("RAPPORT_CODE_PROMO_PREVISUALISER", "Prévisualiser un rapport de code promo",
            "/rapport-code-promo/previsualiser", "rapport-code-promo"),
    RAPPORT_CODE_PROMO_IMPRIMER("RAPPORT_CODE_PROMO_IMPRIMER", "Imprimer un rapport de code promo",
            "/rapport-code-promo/imprimer", "rapport-code-promo"),
    RAPPORT_CODE_PROMO_IMPRIMER_EXCEL("RAPPORT_CODE_PROMO_IMPRIMER_EXCEL", "Exporter un rapport de code promo au format Excel",
            "/rapport-code-promo/imprimer-excel", "rapport-code-promo"),

    // Planning (tâches)
    PLANNING_AJOUT_TACHE("PLANNING_AJOUT_TACHE", "Créer une nouvelle tâche",
            "/planning/ajout-tache", "planning"),
    /**
     * Planning action pages sit under /planning/, while PLANNING_VIEW uses /plannings, so the
     * section's view and its actions do not share one prefix.
     */
    PLANNING_IMPRESSION("PLANNING_IMPRESSION", "Imprimer les données du planning",
            "/planning/impression", "planning"),
    PLANNING_DETAILS_TACHE("PLANNING_DETAILS_TACHE", "Voir les détails d'une tâche",
            "/planning/details-tache", "planning"),
    PLANNING_MODIFIER_TACHE("PLANNING_MODIFIER_TACHE", "Modifier une tâche",
            "/planning/modifier-tache", "planning"),
    PLANNING_SUPPRIMER_TACHE("PLANNING_SUPPRIMER_TACHE", "Supprimer une tâche",
            "/planning/supprimer-tache", "planning"),
    PLANNING_CHANGER_STATUT_TACHE("PLANNING_CHANGER_STATUT_TACHE", "Changer le statut d'une tâche",
            "/planning/changer-statut-tache", "planning"),

    // Désignation produit (équipement)
    DESIGNATION_PRODUIT_AJOUT("DESIGNATION_PRODUIT_AJOUT", "Créer une nouvelle désignation produit",
            "/designation-produit/ajout", "designation-produit"),
    DESIGNATION_PRODUIT_IMPRESSION("DESIGNATION_PRODUIT_IMPRESSION", "Imprimer les données des désignations produit",
            "/designation-produit/impression", "designation-produit"),
    /**
     * The equipment section repeats stock operations from Magasin, with pages under
     * /designation-produit/ and module designation-produit.
     */
    DESIGNATION_PRODUIT_RESTOCKAGE("DESIGNATION_PRODUIT_RESTOCKAGE", "Réapprovisionner le stock",
            "/designation-produit/restockage", "designation-produit"),
    DESIGNATION_PRODUIT_DESTOCKAGE("DESIGNATION_PRODUIT_DESTOCKAGE", "Déstockage de produits",
            "/designation-produit/destockage", "designation-produit"),
    DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT("DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT", "Consulter les rapports d'approvisionnement",
            "/designation-produit/rapport-approvisionnement", "designation-produit"),
    DESIGNATION_PRODUIT_GARANTIE("DESIGNATION_PRODUIT_GARANTIE", "Ouvrir les garanties depuis la désignation produit",
            "/designation-produit/garantie", "designation-produit"),
    DESIGNATION_PRODUIT_DEPARTEMENTS("DESIGNATION_PRODUIT_DEPARTEMENTS", "Ouvrir les départements depuis la désignation produit",
            "/designation-produit/departements", "designation-produit"),
    DESIGNATION_PRODUIT_REGRESSION_STOCK("DESIGNATION_PRODUIT_REGRESSION_STOCK", "Effectuer une régression de stock",
            "/designation-produit/regression-stock", "designation-produit"),
    DESIGNATION_PRODUIT_RESET_STOCK("DESIGNATION_PRODUIT_RESET_STOCK", "Réinitialiser le stock de tous les produits",
            "/designation-produit/reset-stock", "designation-produit"),
    DESIGNATION_PRODUIT_SUPPRIMER_TOUS("DESIGNATION_PRODUIT_SUPPRIMER_TOUS", "Supprimer tous les produits",
            "/designation-produit/supprimer-tous", "designation-produit"),
    DESIGNATION_PRODUIT_NETTOYER_DOUBLONS("DESIGNATION_PRODUIT_NETTOYER_DOUBLONS", "Nettoyer les doublons de produits",
            "/designation-produit/nettoyer-doublons", "designation-produit"),
    DESIGNATION_PRODUIT_DETAILS("DESIGNATION_PRODUIT_DETAILS", "Voir les détails d'une désignation produit",
            "/designation-produit/details", "designation-produit"),
    DESIGNATION_PRODUIT_MODIFIER("DESIGNATION_PRODUIT_MODIFIER", "Modifier une désignation produit",
            "/designation-produit/modifier", "designation-produit"),
    DESIGNATION_PRODUIT_SUPPRIMER("DESIGNATION_PRODUIT_SUPPRIMER", "Supprimer une désignation produit",
            "/designation-produit/supprimer", "designation-produit"),

    // Service
    SERVICE_AJOUT("SERVICE_AJOUT", "Créer un nouveau service",
            "/service/ajout", "service"),
    /**
     * Service, Forfait and several later sections follow one pattern: add, print, details, modify
     * and delete keys under one page prefix and module. The view key for the list page is declared
     * separately among the main pages.
     */
    SERVICE_IMPRESSION("SERVICE_IMPRESSION", "Imprimer les données des services",
            "/service/impression", "service"),
    SERVICE_DETAILS("SERVICE_DETAILS", "Voir les détails d'un service",
            "/service/details", "service"),
    SERVICE_MODIFIER("SERVICE_MODIFIER", "Modifier un service",
            "/service/modifier", "service"),
    SERVICE_SUPPRIMER("SERVICE_SUPPRIMER", "Supprimer un service",
            "/service/supprimer", "service"),

    // Forfait
    FORFAIT_AJOUT("FORFAIT_AJOUT", "Créer un nouveau forfait",
            "/forfait/ajout", "forfait"),
    FORFAIT_IMPRESSION("FORFAIT_IMPRESSION", "Imprimer les données des forfaits",
            "/forfait/impression", "forfait"),
    FORFAIT_DETAILS("FORFAIT_DETAILS", "Voir les détails d'un forfait",
            "/forfait/details", "forfait"),
    FORFAIT_MODIFIER("FORFAIT_MODIFIER", "Modifier un forfait",
            "/forfait/modifier", "forfait"),
    FORFAIT_SUPPRIMER("FORFAIT_SUPPRIMER", "Supprimer un forfait",
            "/forfait/supprimer", "forfait"),

    // Facture
    FACTURE_IMPRESSION("FACTURE_IMPRESSION", "Imprimer les données des factures",
            "/facture/impression", "facture"),
    FACTURE_DETAILS("FACTURE_DETAILS", "Voir les détails d'une facture",
            "/facture/details", "facture"),
    /**
     * The identifier uses a CAN_ prefix instead of FACTURE_, and its page ends in modifier-avance,
     * but the module is facture. Grouping by identifier prefix would place it apart from the other
     * invoice keys, whereas the module string places it with them.
     */
    CAN_EDIT_INVOICE("CAN_EDIT_INVOICE", "Modifier une facture existante",
            "/facture/modifier-avance", "facture"),
    /**
     * CAN_BACKDATE_INVOICE, CAN_BACKDATE_EXPENSE and CAN_BACKDATE_APPROV form a family by name
     * only; each sits in a different module: facture, depense and rapport-approvisionnement.
     */
    CAN_BACKDATE_INVOICE("CAN_BACKDATE_INVOICE", "Antidater une facture",
            "/facture/antidater", "facture"),
    FACTURE_SUPPRIMER("FACTURE_SUPPRIMER", "Supprimer une facture",
            "/facture/supprimer", "facture"),
    /**
     * Its page, /supprimer-facture-en-attente, is a top-level path outside /facture/, while the
     * module is still facture.
     */
    SUPPRIMER_FACTURE_EN_ATTENTE("SUPPRIMER_FACTURE_EN_ATTENTE", "Supprimer une facture en attente",
            "/supprimer-facture-en-attente", "facture"),
    FACTURE_NOUVEAU_PAIEMENT("FACTURE_NOUVEAU_PAIEMENT", "Ajouter un nouveau paiement à une facture",
            "/facture/nouveau-paiement", "facture"),
    FACTURE_LIVRER("FACTURE_LIVRER", "Marquer une facture comme livrée",
            "/facture/livrer", "facture"),
    FACTURE_BON_LIVRAISON("FACTURE_BON_LIVRAISON", "Accéder aux bons de livraison d'une facture",
            "/facture/bon-livraison", "facture"),
    /**
     * The delivery-note pages nest under /facture/bon-livraison, but the keys are flat constants
     * with no parent field, so this create key stands on its own beside FACTURE_BON_LIVRAISON.
     */
    FACTURE_BON_LIVRAISON_CREER("FACTURE_BON_LIVRAISON_CREER", "Créer un bon de livraison",
            "/facture/bon-livraison/creer", "facture"),
    FACTURE_BON_LIVRAISON_SUPPRIMER("FACTURE_BON_LIVRAISON_SUPPRIMER", "Supprimer un bon de livraison",
            "/facture/bon-livraison/supprimer", "facture"),
    FACTURE_PREVISUALISER("FACTURE_PREVISUALISER", "Prévisualiser une facture",
            "/facture/previsualiser", "facture"),
    /**
     * Previewing and printing a single invoice are separate keys from FACTURE_IMPRESSION, whose
     * description covers printing the invoice data in general.
     */
    FACTURE_IMPRIMER("FACTURE_IMPRIMER", "Imprimer une facture",
            "/facture/imprimer", "facture"),

    // Devis
    DEVIS_VIEW("DEVIS_VIEW", "Accéder à la page devis",
            "/devis", "devis"),
    /**
     * Devis declares its view key DEVIS_VIEW, page /devis, at the head of its own section, while
     * Service and Forfait keep theirs among the main pages. Position in the file has no effect
     * beyond ordinal order.
     */
    DEVIS_AJOUTER("DEVIS_AJOUTER", "Créer un nouveau devis",
            "/devis/ajouter", "devis"),
    DEVIS_IMPRESSION("DEVIS_IMPRESSION", "Imprimer les données des devis",
            "/devis/impression", "devis"),
    DEVIS_DETAILS("DEVIS_DETAILS", "Voir les détails d'un devis",
            "/devis/details", "devis"),
    DEVIS_MODIFIER("DEVIS_MODIFIER", "Modifier un devis",
            "/devis/modifier", "devis"),
    DEVIS_SUPPRIMER("DEVIS_SUPPRIMER", "Supprimer un devis",
            "/devis/supprimer", "devis"),
    /**
     * Paying a quote is its own key. The description points it toward the till, but its page stays
     * under /devis/ and its module is devis.
     */
    DEVIS_PAYER("DEVIS_PAYER", "Payer un devis (vers caisse)",
            "/devis/payer", "devis"),
    DEVIS_PREVISUALISER("DEVIS_PREVISUALISER", "Prévisualiser un devis",
            "/devis/previsualiser", "devis"),
    DEVIS_IMPRIMER("DEVIS_IMPRIMER", "Imprimer un devis",
            "/devis/imprimer", "devis"),

    // Dépense
    DEPENSE_AJOUT("DEPENSE_AJOUT", "Créer une nouvelle dépense",
            "/depense/ajout", "depense"),
    DEPENSE_IMPRESSION("DEPENSE_IMPRESSION", "Imprimer les données des dépenses",
            "/depense/impression", "depense"),
    DEPENSE_DETAILS("DEPENSE_DETAILS", "Voir les détails d'une dépense",
            "/depense/details", "depense"),
    DEPENSE_MODIFIER("DEPENSE_MODIFIER", "Modifier une dépense",
            "/depense/modifier", "depense"),
    DEPENSE_SUPPRIMER("DEPENSE_SUPPRIMER", "Supprimer une dépense",
            "/depense/supprimer", "depense"),
    /**
     * Approve and reject are two separate constants with separate pages, not one key that takes
     * the outcome as a parameter.
     */
    DEPENSE_APPROUVER("DEPENSE_APPROUVER", "Approuver une dépense",
            "/depense/approuver", "depense"),
    DEPENSE_REJETER("DEPENSE_REJETER", "Rejeter une dépense",
            "/depense/rejeter", "depense"),
    CAN_BACKDATE_EXPENSE("CAN_BACKDATE_EXPENSE", "Antidater une dépense",
            "/depense/antidater", "depense"),

    // Import
    IMPORT_CONFIGURER("IMPORT_CONFIGURER", "Configurer l'importation de données",
            "/import/configurer", "import"),
    /**
     * Besides IMPORT_VIEW, import has only the configure and save keys; all three carry module
     * import.
     */
    IMPORT_SAUVEGARDER("IMPORT_SAUVEGARDER", "Sauvegarder les données importées",
            "/import/sauvegarder", "import"),

    // Client
    CLIENT_AJOUT("CLIENT_AJOUT", "Créer un nouveau client",
            "/client/ajout", "client"),
    CLIENT_IMPRESSION("CLIENT_IMPRESSION", "Imprimer les données des clients",
            "/client/impression", "client"),
    CLIENT_DETAILS("CLIENT_DETAILS", "Voir les détails d'un client",
            "/client/details", "client"),
    CLIENT_MODIFIER("CLIENT_MODIFIER", "Modifier un client",
            "/client/modifier", "client"),
    CLIENT_SUPPRIMER("CLIENT_SUPPRIMER", "Supprimer un client",
            "/client/supprimer", "client"),

    // Collaborateur
    COLLABORATEUR_AJOUT("COLLABORATEUR_AJOUT", "Créer un nouveau collaborateur",
            "/collaborateur/ajout", "collaborateur"),
    COLLABORATEUR_IMPRESSION("COLLABORATEUR_IMPRESSION", "Imprimer les données des collaborateurs",
            "/collaborateur/impression", "collaborateur"),
    COLLABORATEUR_DETAILS("COLLABORATEUR_DETAILS", "Voir les détails d'un collaborateur",
            "/collaborateur/details", "collaborateur"),
    COLLABORATEUR_MODIFIER("COLLABORATEUR_MODIFIER", "Modifier un collaborateur",
            "/collaborateur/modifier", "collaborateur"),
    /**
     * The description covers both deleting and deactivating, but it is one key with one page,
     * /collaborateur/supprimer.
     */
    COLLABORATEUR_SUPPRIMER("COLLABORATEUR_SUPPRIMER", "Supprimer ou désactiver un collaborateur",
            "/collaborateur/supprimer", "collaborateur"),
    COLLABORATEUR_APPELER("COLLABORATEUR_APPELER", "Appeler un collaborateur",
            "/collaborateur/appeler", "collaborateur"),

    // Fournisseur
    FOURNISSEUR_AJOUT("FOURNISSEUR_AJOUT", "Créer un nouveau fournisseur",
            "/fournisseur/ajout", "fournisseur"),
    FOURNISSEUR_IMPRESSION("FOURNISSEUR_IMPRESSION", "Imprimer les données des fournisseurs",
            "/fournisseur/impression", "fournisseur"),
    FOURNISSEUR_MODIFIER("FOURNISSEUR_MODIFIER", "Modifier un fournisseur",
            "/fournisseur/modifier", "fournisseur"),
    FOURNISSEUR_SUPPRIMER("FOURNISSEUR_SUPPRIMER", "Supprimer un fournisseur",
            "/fournisseur/supprimer", "fournisseur"),
    /**
     * Payment, purchase and receipt-note keys use the PAIEMENT_, ACHAT_ and BON_RECEPTION_
     * prefixes with pages under /fournisseur/, and all of them carry module fournisseur.
     */
    PAIEMENT_FOURNISSEUR_AJOUT("PAIEMENT_FOURNISSEUR_AJOUT", "Enregistrer un paiement fournisseur",
            "/fournisseur/paiement/ajout", "fournisseur"),
    ACHAT_FOURNISSEUR_MODIFIER("ACHAT_FOURNISSEUR_MODIFIER", "Modifier un achat fournisseur",
            "/fournisseur/achat/modifier", "fournisseur"),
    ACHAT_FOURNISSEUR_SUPPRIMER("ACHAT_FOURNISSEUR_SUPPRIMER", "Supprimer un achat fournisseur",
            "/fournisseur/achat/supprimer", "fournisseur"),
    /**
     * Receipt notes have a manage key plus modify and delete keys, all with pages under
     * /fournisseur/bons-reception.
     */
    BON_RECEPTION_GERER("BON_RECEPTION_GERER", "Ouvrir les bons de réception d'un achat fournisseur",
            "/fournisseur/bons-reception", "fournisseur"),
    BON_RECEPTION_MODIFIER("BON_RECEPTION_MODIFIER", "Modifier un bon de réception",
            "/fournisseur/bons-reception/modifier", "fournisseur"),
    BON_RECEPTION_SUPPRIMER("BON_RECEPTION_SUPPRIMER", "Supprimer un bon de réception",
            "/fournisseur/bons-reception/supprimer", "fournisseur"),
    /**
     * Its page, /fournisseur, is identical to FOURNISSEUR_VIEW's, so the page alone cannot tell
     * these two keys apart.
     */
    ACHAT_FOURNISSEUR_VIEW("ACHAT_FOURNISSEUR_VIEW", "Accéder à la page achats fournisseurs",
            "/fournisseur", "fournisseur"),
    RAPPORT_FOURNISSEUR_VIEW("RAPPORT_FOURNISSEUR_VIEW", "Accéder au rapport fournisseur",
            "/fournisseur/rapport", "fournisseur"),

    // Code promo
    CODE_PROMO_AJOUT("CODE_PROMO_AJOUT", "Créer un nouveau code promo",
            "/code-promo/ajout", "code-promo"),
    CODE_PROMO_IMPRESSION("CODE_PROMO_IMPRESSION", "Imprimer les données des codes promos",
            "/code-promo/impression", "code-promo"),
    CODE_PROMO_DETAILS("CODE_PROMO_DETAILS", "Voir les détails d'un code promo",
            "/code-promo/details", "code-promo"),
    CODE_PROMO_MODIFIER("CODE_PROMO_MODIFIER", "Modifier un code promo",
            "/code-promo/modifier", "code-promo"),
    CODE_PROMO_SUPPRIMER("CODE_PROMO_SUPPRIMER", "Supprimer un code promo",
            "/code-promo/supprimer", "code-promo"),

    // Rôles & accès
    ROLE_AJOUT("ROLE_AJOUT", "Créer un rôle d'accès",
            "/profil/ajout", "roles-acces"),
    /**
     * Role pages live under /profil/ while the module is roles-acces. PROFIL_VIEW, by contrast,
     * uses page /profile and module profil, so the /profil prefix does not map to the profil
     * module.
     */
    ROLE_MODIFIER("ROLE_MODIFIER", "Modifier un rôle d'accès",
            "/profil/modifier", "roles-acces"),
    ROLE_VIEW("ROLES_VIEW", "Accéder à la gestion des rôles d'accès",
            "/roles", "roles-acces"),

    // Structure (réglages)
    STRUCTURE_AJOUT("STRUCTURE_AJOUT", "Créer une nouvelle structure",
            "/structure/ajout", "structure"),
    /**
     * Structure action keys use pages under /structure/, but the matching view key,
     * STRUCTURE_VIEW, points at /reglages.
     */
    STRUCTURE_MODIFIER("STRUCTURE_MODIFIER", "Modifier une structure",
            "/structure/modifier", "structure"),
    STRUCTURE_SUPPRIMER("STRUCTURE_SUPPRIMER", "Supprimer une structure",
            "/structure/supprimer", "structure"),

    // Paramètres
    PARAMETRE_AJOUT("PARAMETRE_AJOUT", "Ajouter une configuration d'impression",
            "/parametre/ajout", "parametre"),
    PARAMETRE_MODIFIER("PARAMETRE_MODIFIER", "Modifier une configuration d'impression",
            "/parametre/modifier", "parametre"),
    PARAMETRE_SUPPRIMER("PARAMETRE_SUPPRIMER", "Supprimer une configuration d'impression",
            "/parametre/supprimer", "parametre"),
    /**
     * Printer pages put the action before the object, as in /parametre/ajout/imprimante, so this
     * page string begins with PARAMETRE_AJOUT's page, /parametre/ajout. A plain prefix test on
     * that shorter page would also match this one.
     */
    PARAMETRE_AJOUT_IMPRIMANTE("PARAMETRE_AJOUT_IMPRIMANTE", "Ajouter une imprimante",
            "/parametre/ajout/imprimante", "parametre"),
    PARAMETRE_MODIFIER_IMPRIMANTE("PARAMETRE_MODIFIER_IMPRIMANTE", "Modifier une imprimante",
            "/parametre/modifier/imprimante", "parametre"),
    PARAMETRE_SUPPRIMER_IMPRIMANTE("PARAMETRE_SUPPRIMER_IMPRIMANTE", "Supprimer une imprimante",
            "/parametre/supprimer/imprimante", "parametre"),

    /**
     * Its page, /vfd-config, lies outside /parametre/, while the module is parametre.
     */
    VFD_CONFIG("VFD_CONFIG", "Configurer les paramètres VFD",
            "/vfd-config", "parametre"),

    // Pages / menus principaux
    MAGASIN_VIEW("MAGASIN_VIEW", "Accéder à la page magasin",
            "/magasin", "magasin"),
    /**
     * MAGASIN_PEREMPTION_VIEW and DESIGNATION_PRODUIT_PEREMPTION_VIEW both point at
     * /produits-perimes and differ only in module: magasin versus designation-produit.
     */
    MAGASIN_PEREMPTION_VIEW("MAGASIN_PEREMPTION_VIEW", "Accéder à la page péremption depuis le module magasin",
            "/produits-perimes", "magasin"),
    JOURNAL_VIEW("JOURNAL_VIEW", "Accéder à la page journal",
            "/journal", "journal"),
    INVENTAIRE_VIEW("INVENTAIRE_VIEW", "Accéder à la page inventaire",
            "/inventaire", "inventaire"),
    /**
     * Several view pages use a plural or a different word from their section prefix, such as
     * /rapport-ventes here, /plannings, /equipements and /employers, so a view page cannot be
     * built from the module name.
     */
    RAPPORT_VENTE_VIEW("RAPPORT_VENTE_VIEW", "Accéder à la page rapport de vente",
            "/rapport-ventes", "rapport-vente"),
    RAPPORT_DEPENSE_VIEW("RAPPORT_DEPENSE_VIEW", "Accéder à la page rapport de dépense",
            "/rapport-depenses", "rapport-depense"),
    /**
     * RAPPORT_CODE_PROMO_VIEW uses /rapport-code-promos, a plural, while its action pages sit
     * under /rapport-code-promo/.
     */
    RAPPORT_CODE_PROMO_VIEW("RAPPORT_CODE_PROMO_VIEW", "Accéder aux rapports de code promo",
            "/rapport-code-promos", "rapport-code-promo"),
    PLANNING_VIEW("PLANNING_VIEW", "Accéder à la page planning (tâches)",
            "/plannings", "planning"),
    DESIGNATION_PRODUIT_VIEW("DESIGNATION_PRODUIT_VIEW", "Accéder à la page désignation produit",
            "/equipements", "designation-produit"),
    DESIGNATION_PRODUIT_PEREMPTION_VIEW("DESIGNATION_PRODUIT_PEREMPTION_VIEW", "Accéder à la page péremption depuis le module désignation",
            "/produits-perimes", "designation-produit"),
    SERVICE_VIEW("SERVICE_VIEW", "Accéder à la page services",
            "/services", "service"),
    FORFAIT_VIEW("FORFAIT_VIEW", "Accéder à la page forfaits",
            "/forfaits", "forfait"),
    FACTURE_VIEW("FACTURE_VIEW", "Accéder à la page factures",
            "/factures", "facture"),
    /**
     * The registre keys sit among the main pages but carry module restauration, the same module as
     * the RESTO_ entries and two CAISSE_ entries.
     */
    REGISTRE_BON_IMPRESSION_VIEW("REGISTRE_BON_IMPRESSION_VIEW", "Accéder au registre des bons de commande (cuisine / bar)",
            "/registre-bon-impression", "restauration"),
    REGISTRE_BON_IMPRESSION_IMPRIMER("REGISTRE_BON_IMPRESSION_IMPRIMER", "Prévisualiser ou imprimer un bon depuis le registre",
            "/registre-bon-impression/imprimer", "restauration"),
    REGISTRE_BON_IMPRESSION_SUPPRIMER("REGISTRE_BON_IMPRESSION_SUPPRIMER", "Supprimer un bon depuis le registre",
            "/registre-bon-impression/supprimer", "restauration"),
    DEPENSE_VIEW("DEPENSE_VIEW", "Accéder à la page dépenses",
            "/depenses", "depense"),
    IMPORT_VIEW("IMPORT_VIEW", "Accéder à la page importation de données",
            "/import", "import"),
    CLIENT_VIEW("CLIENT_VIEW", "Accéder à la page clients",
            "/clients", "client"),
    /**
     * This messaging view is filed under module client rather than a module of its own.
     */
    WHATSAPP_CRM_VIEW("WHATSAPP_CRM_VIEW", "Accéder à la messagerie WhatsApp CRM",
            "/whatsapp-crm", "client"),
    COLLABORATEUR_VIEW("COLLABORATEUR_VIEW", "Accéder à la page collaborateurs",
            "/employers", "collaborateur"),
    FOURNISSEUR_VIEW("FOURNISSEUR_VIEW", "Accéder à la page fournisseurs",
            "/fournisseur", "fournisseur"),
    CODE_PROMO_VIEW("CODE_PROMO_VIEW", "Accéder à la page codes promos",
            "/gestion-code-promo", "code-promo"),
    /**
     * PROFIL_VIEW is the only constant with module profil.
     */
    PROFIL_VIEW("PROFIL_VIEW", "Accéder à la page profil utilisateur",
            "/profile", "profil"),
    STRUCTURE_VIEW("STRUCTURE_VIEW", "Accéder à la page réglages (vos structures)",
            "/reglages", "structure"),
    /**
     * PARAMETRE_VIEW and ABONNEMENT_VIEW both carry module parametre but point at unrelated pages,
     * /app-config and /mon-abonnements.
     */
    PARAMETRE_VIEW("PARAMETRE_VIEW", "Accéder à la page paramètres d'impression",
            "/app-config", "parametre"),
    ABONNEMENT_VIEW("ABONNEMENT_VIEW", "Accéder à la page abonnement",
            "/mon-abonnements", "parametre"),
    /**
     * ABONNEMENT_RENOUVELER has an empty page string, like DEFAULT and the seven dashboard tab
     * keys.
     */
    ABONNEMENT_RENOUVELER("ABONNEMENT_RENOUVELER", "Renouveler l'abonnement ou passer à la version Pro",
            "", "parametre"),
    /**
     * COMPTABILITE_VIEW and DASHBOARD_VIEW share page /dashbord-vue and module comptabilite, so
     * the two differ only in name and description. DASHBOARD_VIEW is not among the keys that
     * dashboardTabRoles returns.
     */
    COMPTABILITE_VIEW("COMPTABILITE_VIEW", "Accéder à la page comptabilité",
            "/dashbord-vue", "comptabilite"),

    // Dashboard — onglets (un rôle par onglet)
    DASHBOARD_VIEW("DASHBOARD_VIEW", "Accéder au tableau de bord", "/dashbord-vue", "comptabilite"),
    /**
     * Each tab key has an empty page and module dashboard. These seven are exactly the constants
     * that dashboardTabRoles returns, so a new tab key declared here must also be added to that
     * list to be included.
     */
    DASHBOARD_FINANCE_VIEW("DASHBOARD_FINANCE_VIEW", "Accéder au tableau de bord Finance", "", "dashboard"),
    DASHBOARD_STOCK_VIEW("DASHBOARD_STOCK_VIEW", "Accéder au tableau de bord Stock", "", "dashboard"),
    DASHBOARD_FOURNISSEUR_VIEW("DASHBOARD_FOURNISSEUR_VIEW", "Accéder au tableau de bord Fournisseurs", "", "dashboard"),
    DASHBOARD_CRM_VIEW("DASHBOARD_CRM_VIEW", "Accéder au tableau de bord Relation client", "", "dashboard"),
    DASHBOARD_MON_SITE_VIEW("DASHBOARD_MON_SITE_VIEW", "Accéder au tableau de bord Mon site", "", "dashboard"),
    DASHBOARD_SUITE_PAY_VIEW("DASHBOARD_SUITE_PAY_VIEW", "Accéder au tableau de bord Duka Pay", "", "dashboard"),
    DASHBOARD_COMPARAISON_VIEW("DASHBOARD_COMPARAISON_VIEW", "Accéder au tableau de bord Comparaison", "", "dashboard"),

    /**
     * COMMANDE_VIEW, CATEGORIE_VIEW, DEPARTEMENT_VIEW and GARANTIE_VIEW each open a module named
     * after them. MAGASIN_CATEGORIES, MAGASIN_DEPARTEMENTS and MAGASIN_GARANTIE, which also open
     * those screens according to their descriptions, carry module magasin.
     */
    COMMANDE_VIEW("COMMANDE_VIEW", "Accéder à la page commandes",
            "/commandes", "commande"),
    CATEGORIE_VIEW("CATEGORIE_VIEW", "Accéder à la page catégories",
            "/category", "categorie"),
    DEPARTEMENT_VIEW("DEPARTEMENT_VIEW", "Accéder à la page départements",
            "/departement", "departement"),
    GARANTIE_VIEW("GARANTIE_VIEW", "Accéder à la page garanties",
            "/garanty", "garantie"),
    RAPPORT_APPROVISIONNEMENT_VIEW("RAPPORT_APPROVISIONNEMENT_VIEW", "Accéder à la page rapport d'approvisionnement",
            "/rapports-approv", "rapport-approvisionnement"),
    /**
     * CAN_BACKDATE_APPROV is the one action key of module rapport-approvisionnement, with page
     * /rapports-approv/antidater under the view page.
     */
    CAN_BACKDATE_APPROV("CAN_BACKDATE_APPROV", "Antidater un rapport d'approvisionnement",
            "/rapports-approv/antidater", "rapport-approvisionnement"),
    /**
     * CAISSE_VIEW, SUITE_PAY_CAISSE and PRESENCE_POINTER_CAISSE all use page /vente, under three
     * different modules: caisse, suite_pay and presence.
     */
    CAISSE_VIEW("CAISSE_VIEW", "Accéder à la page caisse",
            "/vente", "caisse"),

    // Caisse
    CAISSE_VENTE_LIBRE("CAISSE_VENTE_LIBRE", "Effectuer une vente libre",
            "/caisse/vente-libre", "caisse"),
    CAISSE_INFOS_PRODUIT("CAISSE_INFOS_PRODUIT", "Voir les informations d'un produit",
            "/caisse/infos-produit", "caisse"),
    CAISSE_SELECTIONNER_PRESTATAIRE("CAISSE_SELECTIONNER_PRESTATAIRE", "Sélectionner un prestataire",
            "/caisse/selectionner-prestataire", "caisse"),
    METTRE_EN_ATTENTE("METTRE_EN_ATTENTE", "Mettre les factures en attente",
            "/caisse/mette-en-attente", "caisse"),
    /**
     * Although it is declared in the Caisse section with a /caisse/ page, this key, like
     * CAISSE_BONS_IMPRESSION, carries module restauration.
     */
    CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER("CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER", "Supprimer ou réduire des articles déjà servis ou imprimés sur un bon (panier)",
            "/caisse/supprimer-produits-servis-panier", "restauration"),
    /**
     * CAISSE_CUSTOMER_NOTE and CAISSE_NOTE_PRODUIT have close descriptions but distinct names and
     * pages, /caisse/customer-note and /caisse/note-produit, so they are independent keys.
     */
    CAISSE_CUSTOMER_NOTE("CAISSE_CUSTOMER_NOTE", "Ajouter une note client à un produit",
            "/caisse/customer-note", "caisse"),
    CAISSE_REMISE("CAISSE_REMISE", "Appliquer une remise sur une vente",
            "/caisse/remise", "caisse"),
    /**
     * Changing an item's price and selling below the purchase price are distinct keys; the enum
     * ties neither to the other.
     */
    CAISSE_MODIFIER_PRIX("CAISSE_MODIFIER_PRIX", "Modifier le prix d'un article dans la vente",
            "/caisse/modifier-prix", "caisse"),
    CAISSE_VENDRE_SOUS_PRIX_ACHAT("CAISSE_VENDRE_SOUS_PRIX_ACHAT", "Vendre en dessous du prix d'achat",
            "/caisse/vendre-sous-prix-achat", "caisse"),
    CAISSE_LIVRAISONS("CAISSE_LIVRAISONS", "Changer le statut de livraison d'une vente",
            "/caisse/livraisons", "caisse"),
    CAISSE_BON_REMBOURSEMENT("CAISSE_BON_REMBOURSEMENT", "Créer un bon de remboursement",
            "/caisse/bon-remboursement", "caisse"),
    CAISSE_CODE_PROMO("CAISSE_CODE_PROMO", "Appliquer un code promo à une vente",
            "/caisse/code-promo", "caisse"),
    CAISSE_VENTE_ACOMPTE("CAISSE_VENTE_ACOMPTE", "Effectuer une vente avec acompte",
            "/caisse/vente-acompte", "caisse"),
    /**
     * Unpaid, gift, deposit, negative and paid sales are each a separate constant; none is derived
     * from another.
     */
    CAISSE_VENTE_NON_PAYEE("CAISSE_VENTE_NON_PAYEE", "Effectuer une vente non payée",
            "/caisse/vente-non-payee", "caisse"),
    CAISSE_VENTE_OFFERT("CAISSE_VENTE_OFFERT", "Effectuer une vente offerte",
            "/caisse/vente-offert", "caisse"),
    CAISSE_MES_VENTES("CAISSE_MES_VENTES", "Voir mes ventes (gestion de la caisse)",
            "/caisse/mes-ventes", "caisse"),
    CAISSE_VENTES_NEGATIVE("CAISSE_VENTES_NEGATIVE", "Effectuer des ventes négatives",
            "/caisse/ventes-negative", "caisse"),
    CAISSE_VENTE_PAYEE("CAISSE_VENTE_PAYEE", "Effectuer des ventes payées",
            "/caisse/ventes-payee", "caisse"),
    CAISSE_ADDITION("CAISSE_ADDITION", "Imprimer des additions",
            "/caisse/addition", "caisse"),
    CAISSE_BONS_IMPRESSION("CAISSE_BONS_IMPRESSION", "Ouvrir et imprimer les bons cuisine / bar depuis la restauration",
            "/caisse/bons-impression", "restauration"),
    /**
     * Seeing stock and turning on automatic search are modelled as keys like any action, each with
     * its own /caisse/ page.
     */
    CAISSE_VOIR_STOCK("CAISSE_VOIR_STOCK", "Voir le stock des produits sur la caisse",
            "/caisse/voir-stock", "caisse"),
    CAISSE_RECHERCHE_AUTO("CAISSE_RECHERCHE_AUTO", "Activer la recherche automatique des produits sur la caisse",
            "/caisse/recherche-auto", "caisse"),
    CAISSE_NOTE_PRODUIT("CAISSE_NOTE_PRODUIT", "Ajouter une note sur un produit de la vente",
            "/caisse/note-produit", "caisse"),

    // Catégories
    CATEGORIE_AJOUT("CATEGORIE_AJOUT", "Créer une nouvelle catégorie",
            "/categorie/ajout", "categorie"),
    /**
     * Category update and delete use English words in the name but French words in the page,
     * /categorie/modifier and /categorie/supprimer.
     */
    CATEGORIE_UPDATE("CATEGORIE_UPDATE", "Modifier une catégorie",
            "/categorie/modifier", "categorie"),
    CATEGORIE_DELETE("CATEGORIE_DELETE", "Supprimer une catégorie",
            "/categorie/supprimer", "categorie"),

    // Départements
    DEPARTEMENT_AJOUT("DEPARTEMENT_AJOUT", "Créer un nouveau département",
            "/departement/ajout", "departement"),

    // Garanties
    GARANTIE_AJOUT("GARANTIE_AJOUT", "Créer une nouvelle garantie",
            "/garantie/ajout", "garantie"),

    // Bons de remboursement
    BON_REMBOURSEMENT_VIEW("BON_REMBOURSEMENT_VIEW", "Accéder à la page bons de remboursement",
            "/bon-remboursement", "bon de remboursement"),
    /**
     * The refund-note module is the string bon de remboursement, with spaces, unlike the
     * hyphenated or underscored module strings elsewhere, so module comparisons must use it
     * exactly as written.
     */
    BON_REMBOURSEMENT_DETAILS_FACTURE("BON_REMBOURSEMENT_DETAILS_FACTURE", "Voir les détails de la facture liée au bon de remboursement",
            "/bon-remboursement/details-facture", "bon de remboursement"),
    BON_REMBOURSEMENT_PREVISUALISER("BON_REMBOURSEMENT_PREVISUALISER", "Prévisualiser un bon de remboursement",
            "/bon-remboursement/previsualiser", "bon de remboursement"),
    BON_REMBOURSEMENT_IMPRIMER("BON_REMBOURSEMENT_IMPRIMER", "Imprimer un bon de remboursement",
            "/bon-remboursement/imprimer", "bon de remboursement"),
    BON_REMBOURSEMENT_SUPPRIMER("BON_REMBOURSEMENT_SUPPRIMER", "Supprimer un bon de remboursement",
            "/bon-remboursement/supprimer", "bon de remboursement"),

    // Recouvrement
    RECOUVREMENT_VIEW("RECOUVREMENT_VIEW", "Accéder à la page journal des recouvrements",
            "/gestion-transaction", "recouvrement"),
    /**
     * RECOUVREMENT_VIEW opens /gestion-transaction, while its print and invoice-details keys sit
     * under /recouvrement/.
     */
    RECOUVREMENT_IMPRESSION("RECOUVREMENT_IMPRESSION", "Imprimer ou exporter le journal des recouvrements",
            "/recouvrement/impression", "recouvrement"),
    RECOUVREMENT_DETAILS_FACTURE("RECOUVREMENT_DETAILS_FACTURE", "Voir les détails de la facture liée à une transaction",
            "/recouvrement/details-facture", "recouvrement"),

    // Restauration — plats / boissons / cocktails
    RESTO_PLATS_VIEW("RESTO_PLATS_VIEW", "Accéder à la page des plats", "/restauration/plats", "restauration"),
    /**
     * From here on, the restaurant keys are written one per line; the constructor argument order
     * is the same as above.
     */
    RESTO_PLATS_AJOUT("RESTO_PLATS_AJOUT", "Ajouter un plat", "/restauration/plats/ajout", "restauration"),
    RESTO_PLATS_MODIFIER("RESTO_PLATS_MODIFIER", "Modifier un plat", "/restauration/plats/modifier", "restauration"),
    RESTO_PLATS_SUPPRIMER("RESTO_PLATS_SUPPRIMER", "Supprimer un plat", "/restauration/plats/supprimer", "restauration"),
    RESTO_BOISSONS_VIEW("RESTO_BOISSONS_VIEW", "Accéder à la page des boissons", "/restauration/boissons", "restauration"),
    RESTO_BOISSONS_AJOUT("RESTO_BOISSONS_AJOUT", "Ajouter une boisson", "/restauration/boissons/ajout", "restauration"),
    RESTO_BOISSONS_MODIFIER("RESTO_BOISSONS_MODIFIER", "Modifier une boisson", "/restauration/boissons/modifier", "restauration"),
    RESTO_BOISSONS_SUPPRIMER("RESTO_BOISSONS_SUPPRIMER", "Supprimer une boisson", "/restauration/boissons/supprimer", "restauration"),
    RESTO_COCKTAILS_VIEW("RESTO_COCKTAILS_VIEW", "Accéder à la page des cocktails", "/restauration/cocktails", "restauration"),
    RESTO_COCKTAILS_AJOUT("RESTO_COCKTAILS_AJOUT", "Ajouter un cocktail", "/restauration/cocktails/ajout", "restauration"),
    RESTO_COCKTAILS_MODIFIER("RESTO_COCKTAILS_MODIFIER", "Modifier un cocktail", "/restauration/cocktails/modifier", "restauration"),
    RESTO_COCKTAILS_SUPPRIMER("RESTO_COCKTAILS_SUPPRIMER", "Supprimer un cocktail", "/restauration/cocktails/supprimer", "restauration"),
    /**
     * Allergies and preferences use top-level pages, /allergies and /preferences, outside
     * /restauration/, but still share module restauration.
     */
    RESTO_ALLERGIES_VIEW("RESTO_ALLERGIES_VIEW", "Consulter et modifier les allergènes", "/allergies", "restauration"),
    RESTO_PREFERENCES_VIEW("RESTO_PREFERENCES_VIEW", "Accéder aux préférences", "/preferences", "restauration"),
    RESTO_ACCOMPAGNEMENTS_VIEW("RESTO_ACCOMPAGNEMENTS_VIEW", "Accéder aux accompagnements", "/restauration/accompagnements", "restauration"),
    RESTO_CATEGORIES_PLAT_VIEW("RESTO_CATEGORIES_PLAT_VIEW", "Accéder aux catégories de plats", "/restauration/categories-plat", "restauration"),
    RESTO_COMMANDES_VIEW("RESTO_COMMANDES_VIEW", "Accéder à la page des commandes", "/gestion-commandes-resto", "restauration"),
    RESTO_COMMANDES_AJOUT("RESTO_COMMANDES_AJOUT", "Créer une commande", "/gestion-commandes-resto/ajout", "restauration"),
    RESTO_COMMANDES_OUVRIR("RESTO_COMMANDES_OUVRIR", "Ouvrir une commande", "/gestion-commandes-resto/ouvrir", "restauration"),
    /**
     * Ordinary cashing of an order and cashing an order in dégustation are two keys with separate
     * pages.
     */
    RESTO_COMMANDES_ENCAISSER("RESTO_COMMANDES_ENCAISSER", "Encaisser une commande", "/gestion-commandes-resto/encaisser", "restauration"),
    RESTO_COMMANDES_SUPPRIMER("RESTO_COMMANDES_SUPPRIMER", "Supprimer une commande ouverte ou terminée", "/gestion-commandes-resto/supprimer", "restauration"),
    RESTO_COMMANDES_DETAILS("RESTO_COMMANDES_DETAILS", "Voir les détails d'une commande", "/gestion-commandes-resto/details", "restauration"),
    /**
     * Seeing all orders, editing another waiter's order and seeing closed orders are keys separate
     * from RESTO_COMMANDES_VIEW, each with its own page under /gestion-commandes-resto/.
     */
    RESTO_COMMANDES_VOIR_TOUTES("RESTO_COMMANDES_VOIR_TOUTES", "Voir toutes les commandes", "/gestion-commandes-resto/voir-toutes", "restauration"),
    RESTO_COMMANDES_MODIFIER_AUTRUI("RESTO_COMMANDES_MODIFIER_AUTRUI", "Modifier une commande d'un autre serveur", "/gestion-commandes-resto/modifier-autrui", "restauration"),
    RESTO_COMMANDES_QR_TABLETTE("RESTO_COMMANDES_QR_TABLETTE", "Afficher le QR code tablette", "/gestion-commandes-resto/qr-tablette", "restauration"),
    /**
     * Handing over open orders is its own key. Its description ties it to closing the till, but
     * its module is restauration, not caisse.
     */
    RESTO_COMMANDES_PASSATION("RESTO_COMMANDES_PASSATION", "Passer les commandes ouvertes à un autre vendeur (fermeture caisse)", "/gestion-commandes-resto/passation", "restauration"),
    RESTO_COMMANDES_VOIR_CLOTUREES("RESTO_COMMANDES_VOIR_CLOTUREES", "Voir les commandes clôturées", "/gestion-commandes-resto/voir-cloturees", "restauration"),
    RESTO_COMMANDES_DEGUSTATION("RESTO_COMMANDES_DEGUSTATION", "Encaisser une commande en dégustation", "/gestion-commandes-resto/degustation", "restauration"),
    RESTO_CAISSE_VIEW("RESTO_CAISSE_VIEW", "Accéder à la caisse restauration", "/caisse-restauration", "restauration"),
    RESTO_CAISSE_VENTES_NEGATIVE("RESTO_CAISSE_VENTES_NEGATIVE", "Effectuer des ventes négatives en caisse restauration", "/caisse-restauration/ventes-negative", "restauration"),
    /**
     * RESTO_MES_VENTES reuses page /caisse/mes-ventes from CAISSE_MES_VENTES; the two differ only
     * in module, restauration against caisse, and in name and description.
     */
    RESTO_MES_VENTES("RESTO_MES_VENTES", "Voir mes ventes (restauration)", "/caisse/mes-ventes", "restauration"),
    RESTO_TABLES_VIEW("RESTO_TABLES_VIEW", "Accéder à la gestion des tables", "/gestion-tables", "restauration"),
    RESTO_TABLES_AJOUT("RESTO_TABLES_AJOUT", "Ajouter une table", "/gestion-tables/ajout", "restauration"),
    RESTO_TABLES_MODIFIER("RESTO_TABLES_MODIFIER", "Modifier une table", "/gestion-tables/modifier", "restauration"),
    RESTO_TABLES_SUPPRIMER("RESTO_TABLES_SUPPRIMER", "Supprimer une table", "/gestion-tables/supprimer", "restauration"),
    RESTO_TABLES_TOUTES_ZONES("RESTO_TABLES_TOUTES_ZONES", "Accéder aux tables de toutes les zones", "/gestion-tables/toutes-zones", "restauration"),
    /**
     * RESTO_KDS_VIEW and RESTO_BONS_VIEW open top-level pages, /cuisine-kds and
     * /bons-commandes-resto, not paths under /restauration/.
     */
    RESTO_KDS_VIEW("RESTO_KDS_VIEW", "Accéder à la cuisine KDS", "/cuisine-kds", "restauration"),
    RESTO_BONS_VIEW("RESTO_BONS_VIEW", "Accéder aux bons de commandes", "/bons-commandes-resto", "restauration"),
    RESTO_RAPPORT_VENTE_VIEW("RESTO_RAPPORT_VENTE_VIEW", "Accéder aux rapports de vente (restauration)", "/rapport-ventes-resto", "restauration"),
    RESTO_ADDITIONS_VIEW("RESTO_ADDITIONS_VIEW", "Accéder au registre des additions (restauration)", "/gestion-addition-resto", "restauration"),
    /**
     * RESTO_BONS_REMBOURSEMENT_VIEW uses module restauration and page /bon-remboursement-resto,
     * separate from BON_REMBOURSEMENT_VIEW in module bon de remboursement.
     */
    RESTO_BONS_REMBOURSEMENT_VIEW("RESTO_BONS_REMBOURSEMENT_VIEW", "Accéder aux bons de remboursement (restauration)", "/bon-remboursement-resto", "restauration"),

    // Duka Pay
    SUITE_PAY_VIEW("SUITE_PAY_VIEW", "Accéder au module Duka Pay", "/suite-pay", "suite_pay"),
    /**
     * Payment-module keys carry module suite_pay, written with an underscore where most other
     * modules use hyphens.
     */
    SUITE_PAY_DASHBOARD_VIEW("SUITE_PAY_DASHBOARD_VIEW", "Accéder au tableau de bord Duka Pay", "/suite-pay/dashboard", "suite_pay"),
    SUITE_PAY_TRANSACTIONS_VIEW("SUITE_PAY_TRANSACTIONS_VIEW", "Accéder aux transactions Duka Pay", "/suite-pay/transactions", "suite_pay"),
    SUITE_PAY_CONFIG_VIEW("SUITE_PAY_CONFIG_VIEW", "Voir la configuration Duka Pay", "/suite-pay/config", "suite_pay"),
    /**
     * SUITE_PAY_CONFIG_VIEW, SUITE_PAY_CONFIG_EDIT, SUITE_PAY_KEYS_VIEW and SUITE_PAY_KEYS_ROTATE
     * all point at /suite-pay/config, so viewing and editing on that page are split across four
     * keys rather than four pages.
     */
    SUITE_PAY_CONFIG_EDIT("SUITE_PAY_CONFIG_EDIT", "Modifier la configuration Duka Pay (frais client, comptes payout)", "/suite-pay/config", "suite_pay"),
    SUITE_PAY_KEYS_VIEW("SUITE_PAY_KEYS_VIEW", "Voir les clés API Duka Pay", "/suite-pay/config", "suite_pay"),
    SUITE_PAY_KEYS_ROTATE("SUITE_PAY_KEYS_ROTATE", "Régénérer le secret Duka Pay", "/suite-pay/config", "suite_pay"),
    SUITE_PAY_CAISSE("SUITE_PAY_CAISSE", "Encaisser via Duka Pay en caisse", "/vente", "suite_pay"),

    // Présence & RH — pointage du personnel
    PRESENCE_VIEW("PRESENCE_VIEW", "Consulter la présence", "/presence-rh", "presence"),
    /**
     * Five presence keys share page /presence-rh and so split the actions on one page;
     * PRESENCE_POINTER_CAISSE uses /vente instead.
     */
    PRESENCE_PARAMETRER("PRESENCE_PARAMETRER", "Paramétrer les horaires et les moyens de pointage", "/presence-rh", "presence"),
    PRESENCE_ENROLER("PRESENCE_ENROLER", "Enrôler un collaborateur au pointage", "/presence-rh", "presence"),
    PRESENCE_POINTER_CAISSE("PRESENCE_POINTER_CAISSE", "Pointer depuis la caisse", "/vente", "presence"),
    PRESENCE_CORRIGER("PRESENCE_CORRIGER", "Corriger un pointage", "/presence-rh", "presence"),
    /**
     * The semicolon after the last constant ends the constant list and must come before the static
     * method, the fields and the constructor. A new constant goes before it, with this line's
     * semicolon turned into a comma.
     */
    PRESENCE_CLOTURER("PRESENCE_CLOTURER", "Clôturer un mois de présence", "/presence-rh", "presence");

    /**
     * Rôles couvrant l'ensemble des onglets du tableau de bord (un rôle par onglet).
     */
    public static List<RoleKey> dashboardTabRoles() {
        // List.of builds an unmodifiable list, so add or remove on the result throws
        // UnsupportedOperationException. The order is fixed here, with finance first and
        // comparison last.
        return List.of(
                DASHBOARD_FINANCE_VIEW,
                DASHBOARD_STOCK_VIEW,
                DASHBOARD_FOURNISSEUR_VIEW,
                DASHBOARD_CRM_VIEW,
                DASHBOARD_MON_SITE_VIEW,
                DASHBOARD_SUITE_PAY_VIEW,
                DASHBOARD_COMPARAISON_VIEW
        );
    }

    /**
     * Holds the string passed as the first argument, which getName returns; it is a separate field
     * from the identifier that Enum.name() returns.
     */
    private final String name;
    /**
     * Free text that can repeat across constants, as the Magasin and designation stock keys show.
     */
    private final String description;
    /**
     * A path string that may be empty and may be shared by several constants, for example /vente
     * or /suite-pay/config.
     */
    private final String page;
    /**
     * The grouping label. Its form varies: hyphens in most entries, an underscore in suite_pay and
     * spaces in bon de remboursement.
     */
    private final String module;

    /**
     * Enum constructors are implicitly private, so these four strings can only come from the
     * constant declarations above. The arguments are stored as given, with no trimming or null
     * check, and every constant above passes string literals.
     */
    RoleKey(String name, String description, String page, String module) {
        this.name = name;
        this.description = description;
        this.page = page;
        this.module = module;
    }

    /**
     * Returns the stored name string rather than Enum.name(); for an entry such as MAGASIN_VIEW,
     * both give MAGASIN_VIEW.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description exactly as declared, which is the empty string for DEFAULT.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the page exactly as declared; it is the empty string for DEFAULT,
     * ABONNEMENT_RENOUVELER and the seven dashboard tab keys, nine constants in all.
     */
    public String getPage() {
        return page;
    }

    /**
     * Returns the module label; DEFAULT is the one constant for which this is empty.
     */
    public String getModule() {
        return module;
    }
}
