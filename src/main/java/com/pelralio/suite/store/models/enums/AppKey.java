/*
 * Maps each business screen of the application to a display label and to the role-matrix module
 * identifiers it covers. Names arriving as strings are resolved through fromName.
 * roleModulesForApps uses it to turn a list of visible screens into one ordered, de-duplicated
 * module set that always starts with six fixed modules. Unknown or blank names are ignored rather
 * than raising an error.
 */
package com.pelralio.suite.store.models.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Écrans métier de l’application — une ligne = une « frontend app » dans les paramètres de rôle.
 * <p>
 * {@link #roleModules} : identifiants de modules utilisés dans la matrice des rôles.
 */
public enum AppKey {

    TABLEAU_DE_BORD("Tableau de bord", List.of("comptabilite", "dashboard", "dashbord")),
    POINT_DE_VENTE("Point de vente", List.of("caisse", "rapport-vente", "bon_remboursement", "bon-remboursement", "recouvrement")),
    FINANCE("Finance", List.of("facture", "devis", "depense", "rapport-depense")),
    STOCK("Stock", List.of("magasin", "designation-produit", "rapport-approvisionnement", "categorie", "departement", "garantie", "forfait")),
    INVENTAIRE("Inventaire", List.of("inventaire")),
    JOURNAL("Journal", List.of("journal")),
    PRESTATION("Prestation", List.of("service")),
    RENDEZ_VOUS("Rendez-vous", List.of("planning")),
    COMPTABILITE("Comptabilité", List.of("comptabilite")),
    RELATION_CLIENT("Relation Client", List.of("client", "code-promo", "rapport-code-promo", "commande")),
    RESSOURCES_HUMAINES("Ressources Humaines", List.of("collaborateur", "presence")),
    ARCHIVE("Archive", List.of()),
    FOURNISSEUR("Fournisseur", List.of("fournisseur", "import")),
    PARAMETRES("Paramètres", List.of("parametre", "profil", "structure", "vfd")),
    SUITE_PAY("Duka Pay", List.of("suite_pay")),
    MON_SITE("Mon site", List.of()),
    STRUCTURE("Structure", List.of("structure", "role")),
    OUTILS("Outils", List.of()),
    RESTAURATION("Restauration", List.of("commande_resto", "restauration", "commande"));

    private final String label;
    private final List<String> roleModules;

    AppKey(String label, List<String> roleModules) {
        this.label = label;
        // List.copyOf stores an unmodifiable copy, so getRoleModules can return the field
        // directly; it throws if the given list holds a null element.
        this.roleModules = List.copyOf(roleModules);
    }

    public String getLabel() {
        return label;
    }

    public List<String> getRoleModules() {
        return roleModules;
    }

    /**
     * Matching ignores surrounding spaces and letter case, so " stock " becomes STOCK; null, blank
     * and unknown names return null instead of the exception valueOf would throw.
     */
    public static AppKey fromName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static List<String> allNames() {
        return Arrays.stream(values())
                .map(Enum::name)
                .collect(Collectors.toList());
    }

    /**
     * Agrège les modules de tous les écrans visibles.
     * Inclut toujours « structure », « parametre », « profil », « role », « roles-acces » et « collaborateur ».
     */
    public static Set<String> roleModulesForApps(Iterable<String> appKeyNames) {
        // Insertion order is kept, so the fixed modules come first, and a module listed by several
        // screens, such as structure or commande, appears only once.
        Set<String> modules = new LinkedHashSet<>();
        modules.add("structure");
        modules.add("parametre");
        modules.add("profil");
        modules.add("role");
        modules.add("roles-acces");
        modules.add("collaborateur");
        if (appKeyNames != null) {
            for (String name : appKeyNames) {
                // Unresolved names are skipped; for example ["STOCK", "foo"] yields the six fixed
                // modules followed by the seven STOCK modules.
                AppKey k = fromName(name);
                if (k != null) {
                    modules.addAll(k.getRoleModules());
                }
            }
        }
        // Callers get a read-only view; any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(modules);
    }
}
