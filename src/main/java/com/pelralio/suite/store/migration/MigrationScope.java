package com.pelralio.suite.store.migration;

import java.util.List;

/**
 * Périmètre de migration : au moins un de {@link #apiObjetIds()} ou {@link #structureIds()} (source).
 * <p>
 * Le {@code api_objet_id} du boutique cible (colonne à l’écriture) reste piloté par
 * {@link MigrationProperties#getTargetApiObjetId()}, pas par ce scope.
 */
public record MigrationScope(List<String> apiObjetIds, List<String> structureIds) {

    public MigrationScope {
        // Null becomes an empty list and other lists are copied immutably; List.copyOf rejects
        // null elements.
        apiObjetIds = apiObjetIds == null ? List.of() : List.copyOf(apiObjetIds);
        structureIds = structureIds == null ? List.of() : List.copyOf(structureIds);
    }

    /** Vrai si aucun périmètre source n'est fourni. */
    public boolean isEmpty() {
        return apiObjetIds.isEmpty() && structureIds.isEmpty();
    }
}
