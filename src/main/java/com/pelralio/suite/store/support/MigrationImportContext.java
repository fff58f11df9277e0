package com.pelralio.suite.store.support;

/**
 * Marque un import (migration, backfill) dans un fil d’exécution : les entités gardent alors les
 * dates importées au lieu de les remplacer dans leurs callbacks @PrePersist/@PreUpdate.
 */
public final class MigrationImportContext {

    /**
     * Per-thread nesting depth: begin/end pairs may nest, the context stays active until the
     * outermost end. Every begin must be paired with end in a finally block.
     */
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<>();

    private MigrationImportContext() {
    }

    public static void begin() {
        Integer depth = DEPTH.get();
        // Counts nesting: begin, begin, end leaves the context active; the second end clears it.
        DEPTH.set(depth == null ? 1 : depth + 1);
    }

    public static void end() {
        Integer depth = DEPTH.get();
        // An unmatched end is tolerated and just clears the value; remove rather than 0 leaves
        // nothing behind on pooled threads.
        if (depth == null || depth <= 1) {
            DEPTH.remove();
        } else {
            DEPTH.set(depth - 1);
        }
    }

    public static boolean isActive() {
        return DEPTH.get() != null;
    }
}
