/*
 * Declares lookups of ComptaEcriture lines, each scoped by a structure id: one filtered page, and
 * full lists by exercise, by saisie or by account.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ComptaEcritureQueryService {

    /**
     * Takes nine filters before the Pageable, seven of them Strings, so argument order matters; du
     * and au are the OffsetDateTime bounds.
     */
    Page<ComptaEcriture> findWithFilters(String structureId, String exerciceId,
                                         String compteId, String journalId,
                                         String fournisseurId, String codeComptable,
                                         OffsetDateTime du, OffsetDateTime au,
                                         String typeOperation, Pageable pageable);

    List<ComptaEcriture> getAllByExercice(String structureId, String exerciceId);

    List<ComptaEcriture> getBySaisie(String structureId, String saisieId);

    List<ComptaEcriture> getByCompte(String structureId, String compteId, String exerciceId);
}
