package com.pelralio.suite.store.services.compta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.BondReceptionRepository;
import com.pelralio.suite.store.repositories.DepenseRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.repositories.TransactionRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Couche transactionnelle dédiée de la comptabilité automatique.
 *
 * <p>Chaque méthode relit les entités métier (dépense, facture, transaction)
 * et produit l'écriture comptable dans une même transaction
 * {@code REQUIRES_NEW}, indépendante de celle d'origine.
 *
 * <p>Classe distincte de {@link ComptaAutoEventListener} : les méthodes
 * doivent être appelées à travers le proxy Spring pour que
 * {@code @Transactional} s'applique.
 */
@Component
public class ComptaAutoWriter {

    private final ComptaGatewayService comptaGatewayService;
    private final DepenseRepository depenseRepository;
    private final FactureRepository factureRepository;
    private final TransactionRepository transactionRepository;
    private final MouvementStockRepository mouvementStockRepository;
    private final BondReceptionRepository bondReceptionRepository;
    public ComptaAutoWriter(ComptaGatewayService comptaGatewayService,
                            DepenseRepository depenseRepository,
                            FactureRepository factureRepository,
                            TransactionRepository transactionRepository,
                            MouvementStockRepository mouvementStockRepository,
                            BondReceptionRepository bondReceptionRepository) {
        this.comptaGatewayService = comptaGatewayService;
        this.depenseRepository = depenseRepository;
        this.factureRepository = factureRepository;
        this.transactionRepository = transactionRepository;
        this.mouvementStockRepository = mouvementStockRepository;
        this.bondReceptionRepository = bondReceptionRepository;
    }

    /**
     * REQUIRES_NEW gives each posting its own transaction, so a failure here rolls back only the
     * accounting write and never the already-committed business change.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserDepense(String depenseId) {
        // The entity is reloaded inside the new transaction rather than carried on the event, so
        // it reflects the committed state; a missing row throws and is logged by the listener.
        Depense depense = depenseRepository.findById(depenseId).orElse(null);
        if (depense == null) {
            throw new IllegalStateException("Dépense " + depenseId + " introuvable.");
        }
        comptaGatewayService.enregistrerDepensePayee(depense);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserFacture(String factureId) {
        Facture facture = factureRepository.findById(factureId).orElse(null);
        if (facture == null) {
            throw new IllegalStateException("Facture " + factureId + " introuvable.");
        }
        comptaGatewayService.enregistrerFacture(facture);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserPaiement(String factureId, String transactionId) {
        Facture facture = factureRepository.findById(factureId).orElse(null);
        if (facture == null) {
            throw new IllegalStateException("Facture " + factureId + " introuvable.");
        }
        Transaction transaction = transactionRepository.findById(transactionId).orElse(null);
        if (transaction == null) {
            throw new IllegalStateException("Transaction " + transactionId + " introuvable.");
        }
        comptaGatewayService.enregistrerPaiementFacture(facture, transaction);
    }

    /**
     * Comptabilise la sortie des mouvements de stock d'une vente conclue,
     * après les avoir relus dans cette transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserSortieStock(String structureId, List<String> mouvementIds) {
        // Unknown ids are silently ignored; the method only throws when none of the ids resolve,
        // so a partial list is still posted.
        List<MouvementStock> mouvements = mouvementStockRepository.findAllById(mouvementIds);
        if (mouvements.isEmpty()) {
            throw new IllegalStateException("Aucun mouvement de stock retrouvé.");
        }
        comptaGatewayService.enregistrerSortieStockVente(structureId, mouvements);
    }

    /**
     * Constate une facture rectificative émise par le module de vente — voir
     * {@link ComptaAutoEvents.EcartVente}. Seul l'identifiant est transmis.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserEcartVente(String rectificativeId) {
        // No entity lookup happens here, so a nonexistent id is not detected at this level.
        comptaGatewayService.enregistrerEcartVente(rectificativeId);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserFactureIdempotente(String factureId) {
        Facture facture = factureRepository.findById(factureId).orElse(null);
        if (facture == null) {
            throw new IllegalStateException("Facture " + factureId + " introuvable.");
        }
        comptaGatewayService.enregistrerFactureIdempotente(facture);
    }

    /**
     * Reclasse la répartition par mode de paiement d'un encaissement toujours
     * rattaché à sa facture d'origine — lit la photo de l'encaissement
     * ORIGINAL et sa répartition ACTUELLE pour les comparer.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserReclassement(String groupeId) {
        // groupeId is looked up as a transaction id; a transaction without a facture id is treated
        // the same as a missing one.
        com.pelralio.suite.store.models.Transaction ancre = transactionRepository.findById(groupeId).orElse(null);
        if (ancre == null || ancre.getFactureId() == null) {
            throw new IllegalStateException("Encaissement " + groupeId + " introuvable.");
        }
        com.pelralio.suite.store.models.Facture originale = factureRepository.findById(ancre.getFactureId()).orElse(null);
        if (originale == null) {
            throw new IllegalStateException("Facture de l'encaissement " + groupeId + " introuvable.");
        }

        // avant comes from the snapshot stored on the invoice; a missing or unreadable snapshot
        // yields an empty map and every current amount then counts as new.
        java.util.Map<com.pelralio.suite.store.models.enums.PayementType, Double> avant = lirePhoto(originale.getEncaissementPhoto());
        java.util.Map<com.pelralio.suite.store.models.enums.PayementType, Double> apres = new java.util.LinkedHashMap<>();
        // Only live transactions (deleteAt null) contribute to the current split.
        for (Transaction t : transactionRepository.findAllByFactureIdAndDeleteAtIsNull(originale.getId())) {
            // Null, zero and negative amounts are skipped, so refunds or cancelled rows do not
            // reduce a mode's total.
            if (t.getMontant() == null || t.getMontant() <= 0) continue;
            // A missing payment type is counted as ESPECE, matching the fallback used in
            // lirePhoto, so both sides stay comparable.
            PayementType pt = t.getPayementType() == null ? PayementType.ESPECE : t.getPayementType();
            // Amounts of the same mode add up; e.g. two ESPECE rows of 40 and 60 give ESPECE=100.
            apres.merge(pt, t.getMontant(), Double::sum);
        }

        // The anchor transaction's creation date is passed as the reclassification date, not the
        // current time.
        comptaGatewayService.enregistrerReclassementMode(originale.getStructureId(), groupeId, ancre.getCreateAt(), avant, apres);
    }

    /**
     * Transfère le solde d'un client vers un autre, suite à un changement de
     * client d'une vente déjà facturée — voir
     * {@link com.pelralio.suite.store.services.compta.ComptaGatewayService#enregistrerEcartClient}.
     * Lit le nouveau client depuis la facture elle-même — le déclencheur ne
     * connaît que l'ancien.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserEcartClient(String rectificativeId, String ancienClientId, double soldeOuvert) {
        Facture facture = factureRepository.findById(rectificativeId).orElse(null);
        if (facture == null) {
            throw new IllegalStateException("Facture " + rectificativeId + " introuvable.");
        }
        // The new client is read from the invoice; ancienClientId and soldeOuvert come from the
        // event, and the invoice creation date is used as the entry date.
        comptaGatewayService.enregistrerEcartClient(facture.getStructureId(), rectificativeId, ancienClientId, facture.getClientId(), soldeOuvert, facture.getCreateAt());
    }

    /** Cumule par mode de paiement les montants de la photo JSON d'encaissement. */
    private java.util.Map<com.pelralio.suite.store.models.enums.PayementType, Double> lirePhoto(String photo) {
        java.util.Map<com.pelralio.suite.store.models.enums.PayementType, Double> montants = new java.util.LinkedHashMap<>();
        // Null or blank snapshot returns an empty map rather than failing.
        if (photo == null || photo.isBlank()) return montants;
        try {
            com.fasterxml.jackson.databind.JsonNode arbre = new com.fasterxml.jackson.databind.ObjectMapper().readTree(photo);
            // Only a JSON array is read; any other shape yields an empty map.
            if (!arbre.isArray()) return montants;
            for (com.fasterxml.jackson.databind.JsonNode p : arbre) {
                // A missing payement_type defaults to ESPECE; an unknown name also falls back to
                // ESPECE below.
                String pt = p.path("payement_type").asText(PayementType.ESPECE.name());
                com.pelralio.suite.store.models.enums.PayementType payement;
                try {
                    payement = com.pelralio.suite.store.models.enums.PayementType.valueOf(pt);
                } catch (IllegalArgumentException e) {
                    payement = PayementType.ESPECE; // type inconnu : repli sur les espèces
                }
                // A missing or non-numeric montant counts as 0; duplicates of a mode are summed,
                // e.g. ESPECE 30 and ESPECE 20 give 50.
                montants.merge(payement, p.path("montant").asDouble(0), Double::sum);
            }
        } catch (Exception ignored) {
            // Photo inexploitable : on renvoie ce qui a pu être lu plutôt que de lever.
        }
        // On a parse error partway through, the entries merged so far are still returned.
        return montants;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void comptabiliserReceptionFournisseur(String bondReceptionId) {
        BondReception bon = bondReceptionRepository.findById(bondReceptionId).orElse(null);
        if (bon == null) {
            throw new IllegalStateException("Bon de réception " + bondReceptionId + " introuvable.");
        }
        comptaGatewayService.enregistrerReceptionFournisseur(bon);
    }

}
