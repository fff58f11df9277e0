/*
 * Overwrites the apiObjetId of migrated entities with a target id taken from the migration
 * properties, when one is set. It does so by calling a public setApiObjetId(String) found through
 * reflection. Setter lookups are cached per entity class, and classes without such a setter are
 * left untouched.
 */
package com.pelralio.suite.store.migration;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class MigrationApiObjetIdRewrite {

    private static final ConcurrentHashMap<Class<?>, BiConsumer<Object, String>> CACHE = new ConcurrentHashMap<>();

    private MigrationApiObjetIdRewrite() {
    }

    public static void applyIfNeeded(Object entity, MigrationProperties properties) {
        String target = MigrationRunEffective.targetApiObjetId(properties);
        // An empty target means no rewrite at all, and the entity is not inspected.
        if (target.isEmpty()) {
            return;
        }
        // ConcurrentHashMap does not store a null result, so classes with no setter are looked up
        // again on each call.
        BiConsumer<Object, String> setter = CACHE.computeIfAbsent(entity.getClass(), MigrationApiObjetIdRewrite::findSetter);
        if (setter != null) {
            setter.accept(entity, target);
        }
    }

    /** Setter {@code setApiObjetId(String)} par réflexion, ou null si la classe n’en a pas. */
    private static BiConsumer<Object, String> findSetter(Class<?> clazz) {
        try {
            Method m = clazz.getMethod("setApiObjetId", String.class);
            return (obj, id) -> {
                try {
                    m.invoke(obj, id);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures, including exceptions thrown by the setter itself,
                    // surface as unchecked exceptions wrapping the original.
                    throw new RuntimeException(e);
                }
            };
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
