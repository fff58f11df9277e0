package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.services.compta.ComptaEcritureBuilderService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Constructeur de paires d'ecritures en partie double.
 * Ce service NE sauvegarde PAS en base : il construit des entites {@link ComptaEcriture}
 * en memoire, a l'etat BROUILLON.
 *
 *   Vente a credit      : D Client / C Vente
 *   Vente cash          : D Tresorerie / C Vente
 *   Achat a credit      : D Charge / C Fournisseur
 *   Achat cash          : D Charge / C Tresorerie
 *   Paiement client     : D Tresorerie / C Client
 *   Paiement fournisseur: D Fournisseur / C Tresorerie
 *   Salaire             : D Charge / C Salarie
 *   Stock entree        : D Stock / C Contrepartie
 *   Stock sortie        : D Contrepartie / C Stock
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaEcritureBuilderServiceImpl implements ComptaEcritureBuilderService {

    private final ComptaPlanComptableService planService;

    // ─── Vente / Achat ────────────────────────────────────────────────────────

    /** D Client / C Vente */
    @Override
    public List<ComptaEcriture> buildVenteCredit(
            String structureId, String compteClientId, String compteVenteId,
            double montant, String libele, String reference) {
        // Each builder returns two lines for the same amount, one debit and one credit, so the
        // pair always balances. The list is immutable.
        return List.of(
                makeLigne(structureId, compteClientId, montant, 0, libele, reference, "VENTE"),
                makeLigne(structureId, compteVenteId, 0, montant, libele, reference, "VENTE")
        );
    }

    /** D Tresorerie / C Vente */
    @Override
    public List<ComptaEcriture> buildVenteCash(
            String structureId, String compteTresorerieId, String compteVenteId,
            double montant, String libele, String reference) {
        // Cash sales go to the TRESORERIE journal, not VENTE, as do every cash purchase and
        // settlement below.
        return List.of(
                makeLigne(structureId, compteTresorerieId, montant, 0, libele, reference, "TRESORERIE"),
                makeLigne(structureId, compteVenteId, 0, montant, libele, reference, "TRESORERIE")
        );
    }

    /** D Charge / C Fournisseur */
    @Override
    public List<ComptaEcriture> buildAchatCredit(
            String structureId, String compteChargeId, String compteFournisseurId,
            double montant, String libele, String reference) {
        return List.of(
                makeLigne(structureId, compteChargeId, montant, 0, libele, reference, "ACHAT"),
                makeLigne(structureId, compteFournisseurId, 0, montant, libele, reference, "ACHAT")
        );
    }

    /** D Charge / C Tresorerie */
    @Override
    public List<ComptaEcriture> buildAchatCash(
            String structureId, String compteChargeId, String compteTresorerieId,
            double montant, String libele, String reference) {
        return List.of(
                makeLigne(structureId, compteChargeId, montant, 0, libele, reference, "TRESORERIE"),
                makeLigne(structureId, compteTresorerieId, 0, montant, libele, reference, "TRESORERIE")
        );
    }

    // ─── Reglements ───────────────────────────────────────────────────────────

    /** D Tresorerie / C Client */
    @Override
    public List<ComptaEcriture> buildPaiementClient(
            String structureId, String compteTresorerieId, String compteClientId,
            double montant, String libele, String reference) {
        return List.of(
                makeLigne(structureId, compteTresorerieId, montant, 0, libele, reference, "TRESORERIE"),
                makeLigne(structureId, compteClientId, 0, montant, libele, reference, "TRESORERIE")
        );
    }

    /** D Fournisseur / C Tresorerie */
    @Override
    public List<ComptaEcriture> buildPaiementFournisseur(
            String structureId, String compteFournisseurId, String compteTresorerieId,
            double montant, String libele, String reference) {
        return List.of(
                makeLigne(structureId, compteFournisseurId, montant, 0, libele, reference, "TRESORERIE"),
                makeLigne(structureId, compteTresorerieId, 0, montant, libele, reference, "TRESORERIE")
        );
    }

    // ─── Paie ─────────────────────────────────────────────────────────────────

    /**
     * D Charge / C Salarie
     */
    @Override
    public List<ComptaEcriture> buildSalaire(
            String structureId, String compteChargeId, String compteSalarieId,
            double montant, String libele, String reference) {
        return List.of(
                makeLigne(structureId, compteChargeId, montant, 0, libele, reference, "SALAIRE"),
                makeLigne(structureId, compteSalarieId, 0, montant, libele, reference, "SALAIRE")
        );
    }

    // ─── Stock ────────────────────────────────────────────────────────────────

    /**
     * Entree en stock : D Stock / C Contrepartie
     * Sortie de stock : D Contrepartie / C Stock
     *
     * @param entree true = entree en stock, false = sortie de stock
     */
    @Override
    public List<ComptaEcriture> buildMouvementStock(
            String structureId, String compteStockId, String compteContrepartieId,
            double montant, boolean entree, String libele, String reference) {
        // Entree debits stock and sortie credits it; the counterpart account takes the opposite
        // side.
        if (entree) {
            return List.of(
                    makeLigne(structureId, compteStockId, montant, 0, libele, reference, "STOCK"),
                    makeLigne(structureId, compteContrepartieId, 0, montant, libele, reference, "STOCK")
            );
        } else {
            return List.of(
                    makeLigne(structureId, compteContrepartieId, montant, 0, libele, reference, "STOCK"),
                    makeLigne(structureId, compteStockId, 0, montant, libele, reference, "STOCK")
            );
        }
    }

    // ─── Generique ────────────────────────────────────────────────────────────

    /** Construction generique de n'importe quelle paire debit/credit. */
    @Override
    public List<ComptaEcriture> buildPaireGenerique(
            String structureId, String compteDebitId, String compteCreditId,
            double montant, String libele, String reference,
            String typeJournal, String exerciceId) {
        // Only the generic pair sets the exercice; the other builders leave it unset for the
        // caller to fill.
        ComptaEcriture debit = makeLigne(structureId, compteDebitId, montant, 0, libele, reference, typeJournal);
        debit.setExerciceId(exerciceId);
        ComptaEcriture credit = makeLigne(structureId, compteCreditId, 0, montant, libele, reference, typeJournal);
        credit.setExerciceId(exerciceId);
        return List.of(debit, credit);
    }

    // ─── Helpers prives ───────────────────────────────────────────────────────

    private ComptaEcriture makeLigne(
            String structureId,
            String compteId,
            double debit,
            double credit,
            String libele,
            String reference,
            String typeJournal) {
        // Lines are created as BROUILLON with the current time as operation date, and nothing is
        // saved here.
        ComptaEcriture e = new ComptaEcriture();
        e.setStructureId(structureId);
        e.setCompteId(compteId);
        e.setDebit(debit);
        e.setCredit(credit);
        // Null label and reference become empty strings, so the lines never carry null text.
        e.setLibele(libele != null ? libele : "");
        e.setReference(reference != null ? reference : "");
        e.setTypeJournal(typeJournal);
        e.setStatut("BROUILLON");
        e.setDateOperation(OffsetDateTime.now());
        return e;
    }
}
