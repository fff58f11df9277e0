package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.GrandLivreCompteDto;
import com.pelralio.suite.store.dto.compta.GrandLivreDto;

import java.time.OffsetDateTime;

/**
 * Service Grand Livre.
 */
public interface ComptaGrandLivreService {

    /**
     * Grand Livre complet d'un exercice.
     */
    GrandLivreDto getGrandLivre(String structureId, String exerciceId);

    /**
     * Détail des écritures d'un compte sur une période.
     *
     * @param dateDebut borne inférieure
     * @param dateFin   borne supérieure
     */
    GrandLivreCompteDto getGrandLivreCompte(String structureId, String exerciceId,
                                             String compteId,
                                             OffsetDateTime dateDebut, OffsetDateTime dateFin);
}
