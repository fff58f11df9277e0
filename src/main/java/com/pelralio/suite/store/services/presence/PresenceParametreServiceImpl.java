/*
 * Keeps at most one active presence settings row per structure, reached through
 * findFirstByStructureIdAndDeleteAtIsNull. consulter returns defaults without saving them when no
 * row exists, while obtenirOuCreer saves those defaults. enregistrer goes through obtenirOuCreer,
 * so the first save for a structure creates the row and then overwrites its three values.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.presence.PresenceParametre;
import com.pelralio.suite.store.presence.PresenceRefusException;
import com.pelralio.suite.store.repositories.PresenceParametreRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PresenceParametreServiceImpl implements PresenceParametreService {

    private final PresenceParametreRepository repository;

    public PresenceParametreServiceImpl(PresenceParametreRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional(readOnly = true)
    public PresenceParametre consulter(String structureId) {
        exigerStructure(structureId);
        // Inside a read-only transaction, the default object is built but never saved, so repeated
        // reads do not create rows.
        return repository.findFirstByStructureIdAndDeleteAtIsNull(structureId)
                .orElseGet(() -> parametreVirtuel(structureId));
    }

    @Override
    @Transactional
    public PresenceParametre obtenirOuCreer(String structureId) {
        exigerStructure(structureId);
        return repository.findFirstByStructureIdAndDeleteAtIsNull(structureId)
                .orElseGet(() -> creerDefaut(structureId));
    }

    @Override
    @Transactional
    public PresenceParametre enregistrer(String structureId,
                                         int toleranceMinutes,
                                         boolean pinActif,
                                         boolean badgeActif) {
        // Zero is accepted and negative values are rejected. This check runs before the structure
        // check inside obtenirOuCreer, so no default row is created for a refused request.
        if (toleranceMinutes < 0) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "La tolérance ne peut pas être négative.");
        }
        PresenceParametre parametre = obtenirOuCreer(structureId);
        parametre.setToleranceMinutes(toleranceMinutes);
        parametre.setPinActif(pinActif);
        parametre.setBadgeActif(badgeActif);
        return repository.save(parametre);
    }

    private PresenceParametre creerDefaut(String structureId) {
        return repository.save(parametreVirtuel(structureId));
    }

    /**
     * Defaults are a 5-minute tolerance with PIN and badge both disabled. The same object serves
     * as the unsaved answer of consulter and the row saved by creerDefaut.
     */
    private PresenceParametre parametreVirtuel(String structureId) {
        PresenceParametre parametre = new PresenceParametre();
        parametre.setStructureId(structureId);
        parametre.setToleranceMinutes(5);
        parametre.setPinActif(false);
        parametre.setBadgeActif(false);
        return parametre;
    }

    /**
     * A blank structure id uses the same HORAIRE_INVALIDE code as other input errors in these
     * services.
     */
    private void exigerStructure(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "La structure est requise.");
        }
    }
}
