/*
 * Writes one journal row for each change in an invoice's unpaid balance, and reports whether a
 * structure has such rows and what its outstanding total was at a given time. recordEvent clamps
 * both balances at zero, skips events with no change except invoice creation and backfill, and
 * stores the signed delta. sumEncoursAsOf returns null rather than zero when the structure has no
 * journal rows.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ImpayeHistorique;
import com.pelralio.suite.store.models.enums.ImpayeEventType;
import com.pelralio.suite.store.repositories.ImpayeHistoriqueRepository;
import com.pelralio.suite.store.services.ImpayeHistoriqueService;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du journal historique des impayés.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ImpayeHistoriqueServiceImpl implements ImpayeHistoriqueService {

    private final ImpayeHistoriqueRepository repository;

    @Override
    @Transactional
    public void recordEvent(String structureId, String factureId,
                            ImpayeEventType eventType,
                            Double soldeAvant, Double soldeApres,
                            Double montantEvent, String transactionId, OffsetDateTime at) {
        // Missing or blank structure or invoice ids make the call a silent no-op rather than an
        // error.
        if (structureId == null || structureId.isBlank() || factureId == null || factureId.isBlank()) {
            return;
        }
        // Null and negative balances both count as 0.0, e.g. a balance of -12.5 before and 30
        // after gives a delta of 30.
        double avant = soldeAvant == null ? 0.0 : Math.max(0.0, soldeAvant);
        // A change under 0.0001, e.g. 100.0 to 100.00005, counts as none and is skipped unless the
        // event is FACTURE_CREEE or BACKFILL; a null event type is skipped in that case too.
        double apres = soldeApres == null ? 0.0 : Math.max(0.0, soldeApres);
        // Pas de delta ? On évite d'écrire une ligne inutile (sauf création de facture ou backfill).
        if (Math.abs(avant - apres) < 0.0001 && eventType != ImpayeEventType.FACTURE_CREEE
            && eventType != ImpayeEventType.BACKFILL) {
            return;
        }

        ImpayeHistorique row = new ImpayeHistorique();
        row.setStructureId(structureId);
        row.setFactureId(factureId);
        // A null event type reaching this point is stored as AJUSTEMENT.
        row.setEventType(eventType == null ? ImpayeEventType.AJUSTEMENT : eventType);
        row.setSoldeAvant(avant);
        row.setSoldeApres(apres);
        // The delta is after minus before, so a payment taking 100 down to 60 stores -40.
        row.setDelta(apres - avant);
        row.setMontantEvent(montantEvent);
        row.setTransactionId(transactionId);
        // Without a time, createAt is left to whatever the entity supplies on its own.
        if (at != null) {
            row.setCreateAt(at);
        }
        repository.save(row);
    }

    @Override
    @Transactional(readOnly = true)
    public Double sumEncoursAsOf(String structureId, OffsetDateTime asOf) {
        if (structureId == null || structureId.isBlank() || asOf == null) {
            return null;
        }
        // Null tells callers that no journal exists for the structure, which keeps that apart from
        // a genuine zero total.
        if (!hasHistory(structureId)) {
            return null;
        }
        Double value = repository.sumEncoursAsOf(structureId, asOf);
        return value == null ? 0.0 : value;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasHistory(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return false;
        }
        return repository.countByStructureId(structureId) > 0L;
    }
}
