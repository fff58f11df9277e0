/*
 * Contract for reading, lazily creating and saving a structure's presence settings: a late
 * tolerance in minutes and whether PIN and badge check-in are enabled.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.presence.PresenceParametre;

public interface PresenceParametreService {

    PresenceParametre consulter(String structureId);

    PresenceParametre obtenirOuCreer(String structureId);

    PresenceParametre enregistrer(String structureId,
                                  int toleranceMinutes,
                                  boolean pinActif,
                                  boolean badgeActif);
}
