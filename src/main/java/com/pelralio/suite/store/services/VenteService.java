package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.RapportVente;

import java.time.OffsetDateTime;
import java.util.Optional;

public interface VenteService {

    /**
     * Vérifie qu'un produit existe dans une structure.
     */
    void verifyIfProductExist(String structureId, String productCode);

    /**
     * Récupère la date d'ouverture de caisse pour un utilisateur dans une structure.
     */
    Optional<OffsetDateTime> getOuvertureCaisse(String structureId, String userAccountId);

    /**
     * Ouvre la caisse pour un utilisateur.
     */
    RapportVente ouvertureCaisse(String userAccountId, Double montantOuverture);

    /**
     * Ferme la caisse pour un utilisateur.
     */
    RapportVente fermetureCaisse(String userAccountId, Double montantFermeture);

    /**
     * Met à jour les statistiques d'un code promo pour un client.
     */
    void processCodePromoStats(Pannier pannier, CodePromoClient codePromoClient);

    /**
     * Remet à zéro les prises d'une facture.
     */
    void resetPrises(Facture facture);

    /**
     * Traite un paiement de vente.
     */
    Facture processPayment(ProcessPaymentRequest request, String currentConnectedUserId);

    /**
     * Traite un nouveau paiement de vente (variante).
     */
    Facture processNouveauPayment(ProcessPaymentRequest request);

    /** Cree un service direct de vente (Equipement). */
    Equipement createServiceDirectVente(Equipement equipement, String connectedUserId);
}
