/*
 * Declares builders that each return a List of ComptaEcriture lines from a structure, an exercise,
 * a counterpart id, a double amount, a label and a reference. There is one method per operation:
 * sale or purchase on credit or cash, customer or supplier payment, salary, stock movement, and a
 * generic pair.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

public interface ComptaEcritureBuilderService {

    /**
     * The credit and cash variants share identical parameters, so only the method chosen
     * distinguishes the operation.
     */
    List<ComptaEcriture> buildVenteCredit(String structureId, String exerciceId,
                                          String clientId, double montant,
                                          String libelle, String reference);

    List<ComptaEcriture> buildVenteCash(String structureId, String exerciceId,
                                        String clientId, double montant,
                                        String libelle, String reference);

    List<ComptaEcriture> buildAchatCredit(String structureId, String exerciceId,
                                          String fournisseurId, double montant,
                                          String libelle, String reference);

    List<ComptaEcriture> buildAchatCash(String structureId, String exerciceId,
                                        String fournisseurId, double montant,
                                        String libelle, String reference);

    List<ComptaEcriture> buildPaiementClient(String structureId, String exerciceId,
                                             String clientId, double montant,
                                             String libelle, String reference);

    List<ComptaEcriture> buildPaiementFournisseur(String structureId, String exerciceId,
                                                  String fournisseurId, double montant,
                                                  String libelle, String reference);

    List<ComptaEcriture> buildSalaire(String structureId, String exerciceId,
                                      String employeId, double montant,
                                      String libelle, String reference);

    /**
     * Adds a boolean entree that no other builder takes.
     */
    List<ComptaEcriture> buildMouvementStock(String structureId, String exerciceId,
                                             String articleId, double montant,
                                             boolean entree, String libelle, String reference);

    /**
     * Receives both accounts explicitly: debit id, amount, credit id, then a default journal id.
     * Every argument except the amount is a String, so swapped ids still compile, and callers must
     * keep this order.
     */
    List<ComptaEcriture> buildPaireGenerique(String structureId, String exerciceId,
                                             String compteDebit, double montant,
                                             String compteCredit, String libelle,
                                             String reference, String journalDefautId);
}
