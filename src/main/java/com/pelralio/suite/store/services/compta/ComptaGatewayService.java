package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.SaisieEcritureResponse;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.PayementType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Passerelle d'enregistrement des écritures comptables.
 */
public interface ComptaGatewayService {

    /** Enregistre une dépense déjà payée (dépense comptant). */
    SaisieEcritureResponse enregistrerDepensePayee(Depense depense);

    /** Enregistre une facture fournisseur. */
    SaisieEcritureResponse enregistrerFacture(Facture facture);

    /** Enregistre le paiement d'une facture. */
    SaisieEcritureResponse enregistrerPaiementFacture(Facture facture, Transaction transaction);

    /** Écriture de sortie de stock sur vente. */
    SaisieEcritureResponse enregistrerSortieStockVente(String venteId, List<MouvementStock> mouvements);

    /** Écriture de réception marchandise fournisseur. */
    SaisieEcritureResponse enregistrerReceptionFournisseur(BondReception bondReception);

    /**
     * Enregistre une facture fournisseur <strong>de façon idempotente</strong>.
     */
    SaisieEcritureResponse enregistrerFactureIdempotente(Facture facture);

    /** Enregistre l'écart d'un encaissement vente. */
    SaisieEcritureResponse enregistrerEcartVente(String venteId);

    /** Reclassement de trésorerie entre modes de paiement. */
    SaisieEcritureResponse enregistrerReclassementMode(String structureId, String referenceId, OffsetDateTime date,
                                                       Map<PayementType, Double> avant,
                                                       Map<PayementType, Double> apres);

    /** Écart client. */
    SaisieEcritureResponse enregistrerEcartClient(String structureId, String referenceId, String clientId,
                                                  String libelle, double montant, OffsetDateTime date);
}
