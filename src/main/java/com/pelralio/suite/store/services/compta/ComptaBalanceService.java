/*
 * Declares two queries returning a BalanceDto: one for a whole exercise, and one narrowed by
 * OffsetDateTime bounds.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.BalanceDto;

import java.time.OffsetDateTime;

public interface ComptaBalanceService {

    BalanceDto getBalance(String structureId, String exerciceId);

    BalanceDto getBalancePeriode(String structureId, String exerciceId,
                                 OffsetDateTime dateDebut, OffsetDateTime dateFin);
}
