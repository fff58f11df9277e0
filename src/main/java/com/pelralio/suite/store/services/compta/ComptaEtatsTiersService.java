/*
 * Declares two reports for a structure, an exercise and a ComptaTypeTiers, both bounded by an
 * OffsetDateTime period: a ledger for one tiers and a balance for the type.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.BalanceTiersDto;
import com.pelralio.suite.store.dto.compta.GrandLivreTiersDto;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;

import java.time.OffsetDateTime;

public interface ComptaEtatsTiersService {

    /**
     * The ledger takes a tiers id in addition to the type, which the balance does not.
     */
    GrandLivreTiersDto getGrandLivreTiers(String structureId, String exerciceId,
                                           ComptaTypeTiers typeTiers, String tiersId,
                                           OffsetDateTime periodeDebut, OffsetDateTime periodeFin);

    BalanceTiersDto getBalanceTiers(String structureId, String exerciceId, ComptaTypeTiers typeTiers,
                                    OffsetDateTime periodeDebut, OffsetDateTime periodeFin);
}
