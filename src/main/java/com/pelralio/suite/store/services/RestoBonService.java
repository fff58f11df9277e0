package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RestoBonCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.enums.TypeBonCommandeResto;

import java.util.List;
import java.util.Map;

/**
 * Kitchen order slips built from restaurant order lines.
 */
public interface RestoBonService {

    /**
     * Crée un bon à partir des lignes en attente d'envoi cuisine d'une commande.
     */
    RestoBonCommande createBonFromPendingLines(String structureId, String commandeId, String createdBy, String posteId);

    /**
     * Crée un bon pour une liste d'ajustements de quantités calculés en amont.
     */
    RestoBonCommande createBonWithDeltas(String structureId, String commandeId, String createdBy, String posteId,
                                         Map<String, Double> ajustements, TypeBonCommandeResto typeBon, String motifAnnulation);

    /**
     * Adjustments map keys to quantity changes, as in createBonWithDeltas, here with a
     * cancellation reason.
     */
    RestoBonCommande createAnnulationBon(String structureId, String commandeId, String createdBy, String posteId,
                                         Map<String, Double> ajustements, String motif);

    /**
     * Tells whether a line is still waiting to be sent to the kitchen.
     */
    boolean isPendingForSend(RestoLigneCommande ligne);

    List<RestoBonCommande> findByCommandeId(String structureId, String commandeId, String posteId);

    RestoBonCommande getById(String structureId, String id, String posteId);
}
