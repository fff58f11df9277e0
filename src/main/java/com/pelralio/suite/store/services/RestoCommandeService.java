/*
 * Declares the operations on restaurant orders. Almost every method is scoped by a structure id,
 * and most also by a post id and often the acting seller or user. The operations cover counting,
 * filtered paged listing, order and line edits, packagings, status changes, sending to and acting
 * in the kitchen, cashing and payment transactions, and summaries. Mutating methods return the
 * updated order, so callers can refresh from the result.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.RestoCommandeParServeurDto;
import com.pelralio.suite.store.dto.RestoEncaissementResume;
import com.pelralio.suite.store.dto.RestoKitchenActionResponse;
import com.pelralio.suite.store.dto.RestoKitchenCancelRequest;
import com.pelralio.suite.store.dto.RestoKitchenPrintRequest;
import com.pelralio.suite.store.dto.RestoKitchenStateResponse;
import com.pelralio.suite.store.dto.RestoOpenCommandesResponse;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.TransactionCommande;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Most signatures take structureId first and posteId second. The exceptions are create and update,
 * which take the order itself, and assertCanModifyCommande, which takes an order and a user id.
 */
public interface RestoCommandeService {

    /** Compte les commandes encore ouvertes. */
    long countOpenCommandes(String structureId, String posteId);

    /** Compte les commandes encore ouvertes d'un vendeur. */
    long countOpenCommandesForVendeur(String structureId, String posteId, String vendeurId, boolean includeEncaisse);

    /**
     * Supprime toutes les commandes encore ouvertes.
     *
     * @return nombre de commandes supprimées
     */
    int deleteAllOpenCommandes(String structureId, String posteId);

    /**
     * Transfère une commande ouverte d'un vendeur à un autre ({@code fromVendeurId}).
     */
    int passationVendeur(String structureId, String posteId, String commandeId, String fromVendeurId);

    /**
     * Convertit en factures les commandes encaissées du poste {@code posteId}.
     */
    int convertEncaissesToFactures(String structureId, String posteId);

    /**
     * Accepts both a single status and mode and lists of statuses and modes, plus table, client,
     * room, number and a date range. The cashed flag is a boxed Boolean and can therefore be null.
     * Paging and sorting come from the Pageable.
     */
    Page<RestoCommande> findAll(String structureId, String posteId, String vendeurId, StatutCommandeResto statut,
                                ModeServiceResto modeService, List<StatutCommandeResto> statuts, List<ModeServiceResto> modesService,
                                String tableId, String clientId, String chambreId, Boolean encaisse, String numero,
                                OffsetDateTime dateDebut, OffsetDateTime dateFin, Pageable pageable);

    /**
     * Uses the same filters as findAll except room, cashed flag and number, and it takes no
     * Pageable, so the whole list is returned.
     */
    List<RestoCommandeParServeurDto> countByServeur(String structureId, String posteId, String vendeurId,
                                                                               StatutCommandeResto statut, ModeServiceResto modeService,
                                                                               List<StatutCommandeResto> statuts, List<ModeServiceResto> modesService,
                                                                               String tableId, String clientId,
                                                                               OffsetDateTime dateDebut, OffsetDateTime dateFin);

    /**
     * The lookup takes a seller id in addition to structure and post, besides the order id.
     */
    RestoCommande getById(String structureId, String posteId, String vendeurId, String id);
    /**
     * The post id is passed separately from the order object.
     */
    RestoCommande create(RestoCommande commande, String posteId);
    /**
     * Takes the whole order plus the post id, and returns the updated order.
     */
    RestoCommande update(RestoCommande commande, String posteId);

    /**
     * Adds the given line objects to the order identified by commandeId and returns the updated
     * order.
     */
    RestoCommande addLignes(String structureId, String posteId, String commandeId, List<RestoLigneCommande> lignes, String vendeurId);
    /**
     * Updates take full line objects, while removal below takes only line ids.
     */
    RestoCommande updateLignes(String structureId, String posteId, String commandeId, List<RestoLigneCommande> lignes, String vendeurId);
    /**
     * Lines are removed by id. The seller id is passed, as for the other line edits.
     */
    RestoCommande removeLignes(String structureId, String posteId, String commandeId, List<String> ligneIds, String vendeurId);

    /** Remplace la liste des emballages d'une commande. */
    RestoCommande setEmballages(String structureId, String posteId, String commandeId, List<RestoCommandeEmballage> lignes, String vendeurId);
    /** Liste les emballages d'une commande. */
    List<RestoCommandeEmballage> findEmballagesByCommande(String structureId, String posteId, String commandeId);

    /**
     * Takes two post ids: posteId for scope and posteIdEntree as a separate argument.
     */
    RestoCommande updateStatut(String structureId, String posteId, String commandeId, StatutCommandeResto statut, String posteIdEntree, String vendeurId);

    /**
     * Addresses a single line by ligneId with no order id, and returns that line rather than the
     * order.
     */
    RestoLigneCommande updateStatutLigne(String structureId, String posteId, String ligneId, StatutLigneCommande statut, String userId);

    /**
     * Takes an entreeId besides the order id, and returns the order after the send.
     */
    RestoCommande envoyerCuisine(String structureId, String posteId, String commandeId, String entreeId, String userId);

    /**
     * État agrégé pour l'écran cuisine.
     */
    RestoKitchenStateResponse getKitchenState(String structureId, String posteId, String utilisateurId, String stationId);

    /**
     * Impression cuisine des lignes demandées.
     */
    RestoKitchenActionResponse kitchenPrint(String structureId, String posteId, String vendeurId, RestoKitchenPrintRequest request, String utilisateurId);

    /**
     * Annulation d'éléments cuisine.
     */
    RestoKitchenActionResponse kitchenCancel(String structureId, String posteId, String vendeurId, RestoKitchenCancelRequest request, String utilisateurId);

    /**
     * Returns a plain list, not a page, scoped only by structure and post.
     */
    List<RestoCommande> findCuisine(String structureId, String posteId);

    /**
     * Takes the order id, the acting user and an initier string, and returns the order.
     */
    RestoCommande encaisser(String structureId, String posteId, String commandeId, String userId, String initier);
    /**
     * Receives the payment transactions together with the amount received, as a boxed Double that
     * can be null, a devise string, a currency id and an encaissementUid.
     */
    RestoCommande payer(String structureId, String posteId, String commandeId, List<TransactionCommande> transactions, String userId,
                        Double montantRecu, String devise, String currencyId, String encaissementUid);
    /**
     * Stores the displayed total, the change given and the displayed currency for an order. The
     * two amounts are boxed Doubles.
     */
    RestoCommande memoriserAffichageEncaissement(String structureId, String posteId, String commandeId,
                                                 Double totalEncaisse, Double montantRenduEncaisse, String monnaieAffichee);

    /**
     * Lists the payment transactions recorded on one order.
     */
    List<TransactionCommande> findTransactionsCommande(String structureId, String posteId, String commandeId);
    /**
     * The add-or-update choice is passed as a String, with the transaction to apply and the acting
     * user.
     */
    RestoCommande updateTransactionCommande(String structureId, String posteId, String commandeId, String addOrUpdate,
                                            TransactionCommande updatedTransaction, String userId);
    /**
     * Removes one transaction by id and returns the order.
     */
    RestoCommande deleteTransactionCommande(String structureId, String posteId, String commandeId,
                                            String transactionId, String userId);
    /**
     * Takes only the order id and acting user, and returns the order.
     */
    RestoCommande recordAdditionPrint(String structureId, String posteId, String commandeId, String userId);

    /**
     * Returns nothing, unlike the other order mutations.
     */
    void delete(String structureId, String posteId, String commandeId);

    /**
     * Récapitulatif encaissé des commandes terminées dans le scope filtré.
     */
    RestoEncaissementResume resumeEncaissementsTermines(String structureId, String posteId, List<ModeServiceResto> modesService, String responsableId, String createdById,
                                                        OffsetDateTime dateDebut, OffsetDateTime dateFin);

    /** Commandes ouvertes liées à une table. */
    RestoOpenCommandesResponse getOpenCommandesForTable(String structureId, String posteId, String tableId, String userId);

    /** Contrôle d'accès en modification. */
    void assertCanModifyCommande(RestoCommande commande, String utilisateurId);
}
