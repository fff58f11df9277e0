package com.pelralio.suite.store.util;

import com.pelralio.suite.store.models.enums.EquipementType;

/**
 * Règle métier : les équipements de type SERVICE ou SERVICE_DIRECT ne suivent
 * pas de stock.
 *
 * Cette classe centralise la règle pour qu'elle soit appliquée de la même
 * manière partout.
 */
public final class ServiceSansMouvementStock {

    /**
     * À incorporer dans la partie WHERE d'une requête SQL (alias `e` pour
     * `equipement`). Exclut les équipements de type SERVICE et SERVICE_DIRECT.
     */
    public static final String EXCLUDE_REGRESSEMENT =
            " AND e.equipement_type NOT IN ('SERVICE', 'SERVICE_DIRECT')";

    /**
     * À incorporer dans la partie WHERE d'une requête SQL sur les déclinaisons (alias `d`).
     * Exclut toute déclinaison dont le parent est de type SERVICE ou SERVICE_DIRECT.
     */
    public static final String EXCLUDE_DECLINAISON =
            " AND NOT EXISTS (SELECT 1 FROM equipement parent_svc WHERE parent_svc.id = d.equipement_id" +
                    " AND parent_svc.equipement_type IN ('SERVICE', 'SERVICE_DIRECT'))";

    private ServiceSansMouvementStock() {}

    /**
     * A null type is not a service.
     */
    public static boolean estService(EquipementType type) {
        return type == EquipementType.SERVICE || type == EquipementType.SERVICE_DIRECT;
    }

    /**
     * The comparison is case-insensitive and ignores surrounding spaces. Null or blank input
     * counts as not a service.
     */
    public static boolean estService(String typeName) {
        if (typeName == null || typeName.isBlank()) return false;
        String nom = typeName.trim();
        return "SERVICE".equalsIgnoreCase(nom) || "SERVICE_DIRECT".equalsIgnoreCase(nom);
    }

    /**
     * Détermine si un mouvement de l'équipement doit être ignoré.
     * Privilégie le type persisté ; retombe sur le type entrant s'il est null.
     */
    public static boolean ignorerMouvement(EquipementType typePersiste, EquipementType typeDetail) {
        EquipementType effectif = typePersiste != null ? typePersiste : typeDetail;
        return estService(effectif);
    }

    /**
     * Détermine si une mise à jour de `equipement.qte_restante` doit être ignorée :
     * c'est le cas quand le type de l'équipement est un service.
     */
    public static boolean ignorerQteRestanteClient(
            String tableName,
            String columnName,
            String typeEntrant,
            String typePersiste,
            boolean miseAJour
    ) {
        // Only updates to equipement.qte_restante are candidates. Inserts and other columns are
        // never skipped.
        if (!miseAJour || tableName == null || columnName == null) return false;
        if (!"equipement".equalsIgnoreCase(tableName.trim())) return false;
        if (!"qte_restante".equalsIgnoreCase(columnName.trim())) return false;
        // Si une mise à jour de type est en cours, vérifier le nouveau type ; sinon, le type persisté.
        if (typeEntrant != null && !typeEntrant.isBlank()) {
            return estService(typeEntrant);
        }
        return estService(typePersiste);
    }
}
