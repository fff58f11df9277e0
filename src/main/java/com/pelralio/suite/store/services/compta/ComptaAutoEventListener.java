/*
 * Routes nine kinds of event records to ComptaAutoWriter, with one handler per record type, and
 * each handler passes the record's ids unchanged to the matching writer method. The writer reloads
 * the entities by id and runs in its own REQUIRES_NEW transaction. That is what lets its writes
 * commit, because the publishing transaction has already finished when these handlers run. All
 * handlers share one shape: they catch Exception and log a warning with the event's id and the
 * exception message.
 */
package com.pelralio.suite.store.services.compta;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Relie les événements métier au module comptable — à chaque validation,
 * l'écriture officielle est générée AUTOMATIQUEMENT, sans saisie manuelle.
 *
 * <p>AFTER_COMMIT : l'écriture n'est créée que si l'opération métier a
 * réellement abouti (ou immédiatement en l'absence de transaction). Ne lève
 * jamais d'exception : un incident comptable est seulement journalisé.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ComptaAutoEventListener {

    /**
     * Calls go through this separate bean's Spring proxy, so the REQUIRES_NEW on each writer
     * method takes effect; a call inside the same class would bypass it.
     */
    private final ComptaAutoWriter writer;

    /**
     * With fallbackExecution set, an event published outside any transaction is handled at once
     * rather than dropped.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onDepenseValidee(ComptaAutoEvents.DepenseValidee event) {
        try {
            // The writer throws IllegalStateException when no dépense matches the id, and that
            // exception lands in the catch below.
            writer.comptabiliserDepense(event.depenseId());
        } catch (Exception e) {
            // Only getMessage is logged, so the stack trace is not kept, and this method makes no
            // second attempt.
            log.warn("[Compta] Dépense {} non comptabilisée : {}", event.depenseId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onFactureVente(ComptaAutoEvents.FactureVente event) {
        try {
            writer.comptabiliserFacture(event.factureId());
        } catch (Exception e) {
            log.warn("[Compta] Facture {} non comptabilisée : {}", event.factureId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onPaiementFacture(ComptaAutoEvents.PaiementFacture event) {
        try {
            // Both lookups must succeed in the writer; if either id is unknown, the warning still
            // names only the invoice.
            writer.comptabiliserPaiement(event.factureId(), event.transactionId());
        } catch (Exception e) {
            log.warn("[Compta] Paiement de la facture {} non comptabilisé : {}",
                    event.factureId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onEcartVente(ComptaAutoEvents.EcartVente event) {
        try {
            // No entity is loaded for this event: the writer hands the id straight to the gateway.
            writer.comptabiliserEcartVente(event.rectificativeId());
        } catch (Exception e) {
            log.warn("[Compta] Écart de vente {} non comptabilisé : {}",
                    event.rectificativeId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onFactureVenteIdempotente(ComptaAutoEvents.FactureVenteIdempotente event) {
        try {
            writer.comptabiliserFactureIdempotente(event.factureId());
        } catch (Exception e) {
            log.warn("[Compta] Facture rectificative {} non comptabilisée : {}",
                    event.factureId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onReclassementMode(ComptaAutoEvents.ReclassementMode event) {
        try {
            // groupeId is a transaction id. The writer compares the invoice's stored payment
            // snapshot with the current non-deleted positive transactions, summed by payment type.
            writer.comptabiliserReclassement(event.groupeId());
        } catch (Exception e) {
            log.warn("[Compta] Reclassement de mode {} non comptabilisé : {}",
                    event.groupeId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onEcartClient(ComptaAutoEvents.EcartClient event) {
        try {
            // soldeOuvert is a primitive double and is passed as is; the writer reads the new
            // client from the invoice.
            writer.comptabiliserEcartClient(event.rectificativeId(), event.ancienClientId(), event.soldeOuvert());
        } catch (Exception e) {
            log.warn("[Compta] Écart client {} non comptabilisé : {}",
                    event.rectificativeId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onSortieStockVente(ComptaAutoEvents.SortieStockVente event) {
        try {
            // Spring Data findAllById returns only the ids it finds, so the writer goes on with a
            // partial list and fails only when none match. The warning names the structure, not
            // the movement ids.
            writer.comptabiliserSortieStock(event.structureId(), event.mouvementIds());
        } catch (Exception e) {
            log.warn("[Compta] Sortie de stock non comptabilisée pour la structure {} : {}",
                    event.structureId(), e.getMessage());
        }
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onReceptionFournisseur(ComptaAutoEvents.ReceptionFournisseur event) {
        try {
            writer.comptabiliserReceptionFournisseur(event.bondReceptionId());
        } catch (Exception e) {
            log.warn("[Compta] Réception fournisseur {} non comptabilisée : {}",
                    event.bondReceptionId(), e.getMessage());
        }
    }

}
