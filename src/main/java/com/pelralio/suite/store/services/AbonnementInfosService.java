/*
 * Declares a no-argument existence check, an optional lookup and an update for AbonnementInfos
 * data.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AbonnementInfos;

import java.util.Optional;

public interface AbonnementInfosService {
    
    boolean exists();

    Optional<AbonnementInfos> getAbonnementInfos();
    
    AbonnementInfos updateAbonnementInfos(AbonnementInfos abonnementInfos);
}
