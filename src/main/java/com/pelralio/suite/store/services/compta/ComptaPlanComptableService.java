package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ClasseComptable;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.models.enums.SensComptable;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Chart-of-accounts operations, each scoped to the structure given as first argument where it
 * takes one.
 */
public interface ComptaPlanComptableService {

    // ── CRUD standard ───────────────────────────────────────────────────────
    ComptaComptePlan create(String structureId, ComptaComptePlan compte);
    /**
     * Replaces the account stored under id within the given structure.
     */
    ComptaComptePlan update(String structureId, String id, ComptaComptePlan compte);
    void             delete(String structureId, String id);
    ComptaComptePlan getById(String structureId, String id);
    /**
     * Paged listing filtered by the free-text search term.
     */
    Page<ComptaComptePlan> getPlansOhada(String structureId, String recherche, Pageable pageable);
    List<ComptaComptePlan> getAll(String structureId);

    // ── Recherches ciblées ───────────────────────────────────────────────────
    /** Recherche par numéro de compte exact. */
    ComptaComptePlan findByNumero(String structureId, Long numeroCompte);

    /** Tous les comptes d'une catégorie. */
    List<ComptaComptePlan> findByCategorie(String structureId, ComptaCategorieCompte categorie);

    /** Tous les comptes d'une classe comptable. */
    List<ComptaComptePlan> findByClasse(String structureId, ClasseComptable classe);

    /** Comptes actifs uniquement. */
    List<ComptaComptePlan> findActifs(String structureId);

    /** Comptes lettrables. */
    List<ComptaComptePlan> findLettrables(String structureId);

    /** Recherche textuelle libre. */
    List<ComptaComptePlan> search(String structureId, String recherche);

    /**
     * Recherche par préfixe de numéro.
     */
    List<ComptaComptePlan> findByNumeroPrefix(String structureId, String prefixe);

    // ── Validations métier ───────────────────────────────────────────────────
    /** Valide la saisie d'un compte. */
    void validateCompte(String structureId, ComptaComptePlan compte);

    /** Renseigne les valeurs par défaut du compte. */
    void applyDefaults(ComptaComptePlan compte);

    /** Vérifie que le compte est bien un compte CLIENT. */
    boolean isCompteClient(ComptaComptePlan compte);

    /** Vérifie que le compte est bien un compte FOURNISSEUR. */
    boolean isCompteFournisseur(ComptaComptePlan compte);

    /** Vérifie que le compte est bien un compte de TRESORERIE. */
    boolean isCompteTresorerie(ComptaComptePlan compte);

    /** Vérifie qu'une imputation directe sur ce compte est autorisée. */
    boolean isMouvementable(ComptaComptePlan compte);

    /**
     * Vérifie que le sens demandé est compatible avec le compte.
     */
    void validateSens(ComptaComptePlan compte, SensComptable sens);

    // ── Compte courant / compte par défaut ──────────────────────────────────
    ComptaComptePlan getCompteClientDefaut(String structureId);
    /**
     * Default accounts a posting falls back to when no specific account is set.
     */
    ComptaComptePlan getCompteFournisseurDefaut(String structureId);
    ComptaComptePlan getCompteBanqueDefaut(String structureId);
    ComptaComptePlan getCompteCaisseDefaut(String structureId);

    /** Initialise le plan comptable OHADA d'une structure. */
    void initPlanOHADA(String structureId, String exerciceId);

    // ── Utilitaires pour états financiers ────────────────────────────────────
    List<ComptaComptePlan> getComptesDebiteurs(String structureId);
    /**
     * Accounts grouped by the sense of their balance, for financial statements.
     */
    List<ComptaComptePlan> getComptesCrediteurs(String structureId);
    List<ComptaComptePlan> getComptesClients(String structureId);
    List<ComptaComptePlan> getComptesFournisseurs(String structureId);
}
