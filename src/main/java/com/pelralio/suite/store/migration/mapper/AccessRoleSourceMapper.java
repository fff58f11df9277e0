/*
 * Builds an AccessRole from one source row, then replaces every /comptabilite route with
 * /dashbord-vue in the role list and in the initial routes. The rewrite runs after all fields are
 * read, so it works on the values taken from the row.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.AccessRole;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rôles d’accès : réécriture des routes {@code /comptabilite} vers {@code /dashbord-vue}.
 */
public final class AccessRoleSourceMapper {

    private static final String LEGACY_ROUTE = "/comptabilite";
    private static final String TARGET_ROUTE = "/dashbord-vue";

    private AccessRoleSourceMapper() {}

    public static AccessRole map(ResultSet rs, Set<String> labels) throws SQLException {
        AccessRole r = new AccessRole();
        r.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        r.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        r.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        r.setRoleName(MigrationJdbcUtils.getString(rs, labels, "role_name"));
        r.setRoles(MigrationJdbcUtils.getStringList(rs, labels, "roles"));
        r.setInitialRoutes(MigrationJdbcUtils.getString(rs, labels, "initial_routes"));
        // getString already gives null for a missing column; the guard leaves guideConfig as the
        // new AccessRole had it instead of setting it to null.
        if (MigrationJdbcUtils.hasColumn(labels, "guide_config")) {
            r.setGuideConfig(MigrationJdbcUtils.getString(rs, labels, "guide_config"));
        }
        r.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        r.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        r.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        r.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));

        rewriteComptabiliteRoutes(r);
        return r;
    }

    private static void rewriteComptabiliteRoutes(AccessRole r) {
        List<String> roles = r.getRoles();
        // getStringList never returns null, so this guard only skips empty lists; the result is a
        // new list, not an in-place edit.
        if (roles != null && !roles.isEmpty()) {
            List<String> out = new ArrayList<>(roles.size());
            for (String s : roles) {
                if (s == null) {
                    // Null entries are kept in place, so the list's size and order are preserved.
                    out.add(null);
                    continue;
                }
                // String.replace works on every substring match, so "/comptabilite/journal"
                // becomes "/dashbord-vue/journal" and "/comptabilites" becomes "/dashbord-vues".
                out.add(s.replace(LEGACY_ROUTE, TARGET_ROUTE));
            }
            r.setRoles(out);
        }
        String initial = r.getInitialRoutes();
        if (initial != null && !initial.isEmpty()) {
            r.setInitialRoutes(initial.replace(LEGACY_ROUTE, TARGET_ROUTE));
        }
    }
}
