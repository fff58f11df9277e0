/*
 * Turns app key names into role names. AppKey supplies the role modules for the given apps, and
 * those modules and each RoleKey's module are normalized the same way. Every RoleKey except
 * DEFAULT whose module matches contributes its name, with blank names and duplicates dropped. The
 * result follows RoleKey declaration order, not the order of the input.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.models.enums.RoleKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class AppKeyRoleMapping {

    private AppKeyRoleMapping() {}

    public static List<String> roleNamesForAppKeys(Collection<String> appKeyNames) {
        Set<String> modules = AppKey.roleModulesForApps(appKeyNames).stream()
                .map(AppKeyRoleMapping::normalize)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Arrays.stream(RoleKey.values())
                .filter(rk -> rk != RoleKey.DEFAULT)
                .filter(rk -> modules.contains(normalize(rk.getModule())))
                .map(RoleKey::getName)
                .filter(name -> name != null && !name.isBlank())
                .distinct()
                .collect(Collectors.toList());
    }

    public static List<String> allProductRoleNames() {
        return roleNamesForAppKeys(AppKey.allNames());
    }

    /**
     * Matching uses this form on both sides, so " Stock_Module " becomes "stock-module" after
     * trim, lowercase and underscore replacement; null becomes an empty string.
     */
    private static String normalize(String module) {
        if (module == null) return "";
        return module.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
