/*
 * Declares create, update, delete, lookup and paged search for ComptaCompteTiers, each scoped by a
 * structure id, plus two ways to resolve an account from an object id.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaCompteTiers;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ComptaCompteTiersService {

    ComptaCompteTiers create(String structureId, ComptaCompteTiers compteTiers);

    ComptaCompteTiers update(String structureId, String compteTiersId, ComptaCompteTiers compteTiers);

    void delete(String structureId, String compteTiersId);

    ComptaCompteTiers getById(String structureId, String compteTiersId);

    /**
     * Filters by exercise, tiers type and free text, and returns a Spring Data Page sized by the
     * Pageable.
     */
    Page<ComptaCompteTiers> search(String structureId, String exerciceId, ComptaTypeTiers typeTiers,
                                   String recherche, Pageable pageable);

    /**
     * Resolves from a type string plus an object id, whereas resoudreParObjetMetier takes the
     * object id alone.
     */
    ComptaCompteTiers resoudrePourEcriture(String structureId, String typeObjet, String objetId);

    ComptaCompteTiers resoudreParObjetMetier(String structureId, String objetId);
}
