package com.pelralio.suite.store.migration;

import java.util.Collections;
import java.util.List;

/**
 * Fragments WHERE / IN pour la lecture source : filtre par {@code api_objet_id} et/ou par
 * {@code structure_id}, avec une sous-requête sur la table {@code structure} pour les tables enfants.
 */
public final class MigrationSql {

    /**
     * Pairs a WHERE fragment or full query with its bind values; the args order must match the
     * order of the ? placeholders in sql.
     */
    public record SqlBind(String sql, Object[] args) {}

    private MigrationSql() {}

    /**
     * Builds n comma-separated placeholders, e.g. n=3 gives "?,?,?". Zero or negative n gives an
     * empty string, which inside "IN ()" is invalid SQL, so callers handle empty lists first.
     */
    public static String inClause(int n) {
        if (n <= 0) {
            return "";
        }
        return String.join(",", Collections.nCopies(n, "?"));
    }

    public static Object[] apiObjetIdArgs(List<String> apiObjetIds) {
        return apiObjetIds.toArray();
    }

    public static String inClauseForList(List<?> ids) {
        return inClause(ids.size());
    }

    /**
     * Côté cible : filtre par {@code api_objet_id} si {@code targetApiObjetId} est renseigné,
     * sinon même filtre que {@link #whereApiObjetOrStructure} sur le périmètre source.
     */
    public static SqlBind whereApiObjetOrStructureTargetSide(MigrationScope sourceScope, String targetApiObjetId) {
        // A blank target id falls back to the source scope rather than binding an empty string.
        if (targetApiObjetId != null && !targetApiObjetId.isBlank()) {
            return new SqlBind("api_objet_id = ?", new Object[] {targetApiObjetId.trim()});
        }
        return whereApiObjetOrStructure(sourceScope);
    }

    /**
     * Filtre pour une table portant {@code api_objet_id} et {@code structure_id} :
     * {@code api_objet_id} et/ou {@code structure_id} dans le périmètre.
     */
    public static SqlBind whereApiObjetOrStructure(MigrationScope scope) {
        return whereApiColumnOrStructure(scope, "api_objet_id");
    }

    /**
     * Même logique que {@link #whereApiObjetOrStructure} mais sur la colonne {@code apiColumn}.
     */
    public static SqlBind whereApiColumnOrStructure(MigrationScope scope, String apiColumn) {
        List<String> apiIds = scope.apiObjetIds();
        List<String> structIds = scope.structureIds();
        int na = apiIds.size();
        int ns = structIds.size();
        // An empty scope yields "1=0" so the query matches nothing instead of everything.
        if (na == 0 && ns == 0) {
            return new SqlBind("1=0", new Object[0]);
        }
        // Only the api column is filtered when no structure ids are given; the OR form is used
        // only when both lists are non-empty.
        if (na > 0 && ns == 0) {
            return new SqlBind(apiColumn + " IN (" + inClause(na) + ")", apiIds.toArray());
        }
        if (na == 0) {
            return new SqlBind("structure_id IN (" + inClause(ns) + ")", structIds.toArray());
        }
        // Args are api ids then structure ids, matching the placeholder order, e.g. 2 api ids and
        // 1 structure id bind as [a1, a2, s1].
        return new SqlBind(
                "(" + apiColumn + " IN (" + inClause(na) + ") OR structure_id IN (" + inClause(ns) + "))",
                concatArgs(apiIds, structIds));
    }

    /**
     * Table abonnement : par {@code api_objet_id}, ou par l'{@code api_objet_id} des structures du périmètre.
     */
    public static SqlBind whereAbonnement(MigrationScope s) {
        List<String> apiIds = s.apiObjetIds();
        List<String> structIds = s.structureIds();
        // Structure ids are mapped to their api_objet_id through the structure table, since
        // abonnement is matched only by api_objet_id.
        if (apiIds.isEmpty() && !structIds.isEmpty()) {
            return new SqlBind(
                    "api_objet_id IN (SELECT DISTINCT api_objet_id FROM structure WHERE id IN ("
                            + inClause(structIds.size()) + "))",
                    structIds.toArray());
        }
        if (!apiIds.isEmpty() && structIds.isEmpty()) {
            return new SqlBind("api_objet_id IN (" + inClause(apiIds.size()) + ")", apiIds.toArray());
        }
        if (!apiIds.isEmpty() && !structIds.isEmpty()) {
            return new SqlBind(
                    "(api_objet_id IN (" + inClause(apiIds.size()) + ") OR api_objet_id IN (SELECT DISTINCT api_objet_id FROM "
                            + "structure WHERE id IN (" + inClause(structIds.size()) + ")))",
                    concatArgs(apiIds, structIds));
        }
        // Reached only when both lists are empty, so nothing matches.
        return new SqlBind("1=0", new Object[0]);
    }

    /** Lignes de la table {@code structure} pour les structures du périmètre (par {@code api_objet_id} ou UUID). */
    public static SqlBind whereStructureTable(MigrationScope s) {
        List<String> apiIds = s.apiObjetIds();
        List<String> structIds = s.structureIds();
        int na = apiIds.size();
        int ns = structIds.size();
        if (na == 0 && ns == 0) {
            return new SqlBind("1=0", new Object[0]);
        }
        if (na > 0 && ns == 0) {
            return new SqlBind("api_objet_id IN (" + inClause(na) + ")", apiIds.toArray());
        }
        if (na == 0) {
            // In the structure table the structure UUID is the id column, not structure_id.
            return new SqlBind("id IN (" + inClause(ns) + ")", structIds.toArray());
        }
        return new SqlBind(
                "(api_objet_id IN (" + inClause(na) + ") OR id IN (" + inClause(ns) + "))",
                concatArgs(apiIds, structIds));
    }

    /**
     * Tables filles du domaine structure : filtre via {@code structure_id} lié à la table {@code structure}.
     * On inclut aussi les lignes dont {@code structure_id} est directement un UUID de structure du périmètre.
     */
    public static SqlBind whereStructureChildTable(String tableName, MigrationScope s) {
        List<String> apiIds = s.apiObjetIds();
        List<String> structIds = s.structureIds();
        int na = apiIds.size();
        int ns = structIds.size();
        if (na == 0 && ns == 0) {
            // tableName is concatenated into the SQL, not bound, so it must be a known table name.
            return new SqlBind("SELECT * FROM " + tableName + " WHERE 1=0", new Object[0]);
        }
        if (na > 0 && ns == 0) {
            String sql = "SELECT * FROM " + tableName + " WHERE structure_id IN (SELECT id FROM structure"
                    + " WHERE api_objet_id IN (" + inClause(na) + "))";
            return new SqlBind(sql, apiIds.toArray());
        }
        if (na == 0) {
            String sql = "SELECT * FROM " + tableName + " WHERE structure_id IN (" + inClause(ns) + ")";
            return new SqlBind(sql, structIds.toArray());
        }
        // Child rows match either through their structure's api_objet_id or directly by structure
        // UUID; rows satisfying both are returned once.
        String sql = "SELECT * FROM " + tableName + " WHERE (structure_id IN (SELECT id FROM structure"
                + " WHERE api_objet_id IN (" + inClause(na) + ")) OR structure_id IN (" + inClause(ns) + "))";
        return new SqlBind(sql, concatArgs(apiIds, structIds));
    }

    /** Lignes de {@code tache_equipement} dont la tâche est dans le périmètre ({@code api_objet_id} ou structure). */
    public static SqlBind selectTacheEquipementMatching(MigrationScope s) {
        List<String> apiIds = s.apiObjetIds();
        List<String> structIds = s.structureIds();
        int na = apiIds.size();
        int ns = structIds.size();
        if (na == 0 && ns == 0) {
            // The join is kept even in the empty case so the selected te.* columns stay the same
            // in every branch.
            return new SqlBind(
                    "SELECT te.* FROM tache_equipement te INNER JOIN tache t ON t.id = te.tache_id WHERE 1=0",
                    new Object[0]);
        }
        if (na > 0 && ns == 0) {
            String sql = "SELECT te.* FROM tache_equipement te INNER JOIN tache t ON t.id = te.tache_id "
                    + "WHERE t.api_objet_id IN (" + inClause(na) + ")";
            return new SqlBind(sql, apiIds.toArray());
        }
        if (na == 0) {
            String sql = "SELECT te.* FROM tache_equipement te INNER JOIN tache t ON t.id = te.tache_id "
                    + "WHERE t.structure_id IN (" + inClause(ns) + ")";
            return new SqlBind(sql, structIds.toArray());
        }
        String sql = "SELECT te.* FROM tache_equipement te INNER JOIN tache t ON t.id = te.tache_id "
                + "WHERE (t.api_objet_id IN (" + inClause(na) + ") OR t.structure_id IN (" + inClause(ns) + "))";
        return new SqlBind(sql, concatArgs(apiIds, structIds));
    }

    /**
     * Api ids fill the first slots and structure ids follow, the same order as the placeholders
     * built by the callers.
     */
    private static Object[] concatArgs(List<String> apiIds, List<String> structIds) {
        Object[] o = new Object[apiIds.size() + structIds.size()];
        int i = 0;
        for (String a : apiIds) {
            o[i++] = a;
        }
        for (String b : structIds) {
            o[i++] = b;
        }
        return o;
    }
}
