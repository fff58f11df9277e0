package com.pelralio.suite.store.models;

import java.time.OffsetDateTime;

/**
 * Entité synchronisée entre serveur local et cloud : identifiant et date de dernière modification.
 */
public interface Syncable<ID> {

    ID getId();

    /**
     * Filled by the Lombok getter of each entity's updateAt field.
     */
    OffsetDateTime getUpdateAt();
}
