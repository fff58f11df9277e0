/*
 * Applies the rules of a free sale to a payment request before processing. When the invoice to
 * insert has status OFFERT, any selected transaction, customer promo code or refund voucher raises
 * IllegalArgumentException; otherwise the remaining, received and returned amounts of the basket
 * and the invoice are set to zero. Requests with no invoice or another status pass through
 * untouched, and the request is changed in place.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Contraintes d'une vente offerte ({@link FactureStatus#OFFERT}) : aucun reglement, code promo
 * ni bon de remboursement, et montants du panier et de la facture remis a zero.
 */
public final class VenteOffertConstraints {

    private VenteOffertConstraints() {
    }

    public static void enforce(ProcessPaymentRequest request) {
        if (request == null) {
            return;
        }

        // A missing invoice gives a null status, so only an explicit OFFERT triggers the checks.
        FactureStatus status = request.getFactureToInsert() != null
                ? request.getFactureToInsert().getFactureStatus()
                : null;
        if (status != FactureStatus.OFFERT) {
            return;
        }

        List<Transaction> txs = request.getSelectedTransactions();
        if (txs != null && !txs.isEmpty()) {
            throw new IllegalArgumentException("Une vente offerte ne peut pas avoir de méthode de paiement");
        }
        // A null list is replaced by an empty mutable one; this happens before the promo and
        // voucher checks, so a request rejected by them still has this change.
        request.setSelectedTransactions(new ArrayList<>());

        // Code promo client refuse pour une vente offerte
        CodePromoClient codePromoClient = request.getCodePromoClient();
        if (codePromoClient != null) {
            throw new IllegalArgumentException("Une vente offerte ne peut pas utiliser de code promo");
        }
        request.setCodePromoClient(null);

        // Bon de remboursement refuse pour une vente offerte
        if (request.getBonRemboursement() != null) {
            throw new IllegalArgumentException("Une vente offerte ne peut pas utiliser de bon de remboursement");
        }

        // Zeroing runs only after all three checks pass; each overload skips a null target and
        // sets the same three amounts.
        forceMontantsZero(request.getPannier());
        forceMontantsZero(request.getFactureToInsert());
    }

    private static void forceMontantsZero(Pannier pannier) {
        if (pannier == null) {
            return;
        }
        pannier.setResteApayer(0.0);
        pannier.setMontantRecu(0.0);
        pannier.setMontantRemis(0.0);
    }

    private static void forceMontantsZero(Facture facture) {
        if (facture == null) {
            return;
        }
        facture.setResteApayer(0.0);
        facture.setMontantRecu(0.0);
        facture.setMontantRemis(0.0);
    }
}
