/*
 * Manages a structure's chart of accounts: it creates, partially updates, soft-deletes and queries
 * accounts through the repository, always passing the structureId so each tenant sees only its own
 * rows. Writes go through applyDefaults and then validateCompte before save, so a record reaches
 * the repository with its letterable and active flags filled and a unique, positive number. The
 * static category lists back the predicates: isMouvementable and validateSens decide whether an
 * account may take entries, and findByClasse maps a class to categories. The default-account
 * helpers prefer a numeric range and fall back to the first matching account, and initPlanOHADA
 * hands seeding to the seed service only when the structure has no live account.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ClasseComptable;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.repositories.compta.ComptaPlanComptableOhadaRepository;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;
import com.pelralio.suite.store.services.compta.ComptaPlanOhadaSeedService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion du plan comptable OHADA.
 * 
 * IMPORTANT : Ce service est multi-tenant.
 * Toutes les opérations sont filtrées par structureId.
 * 
 * Fonctionnalités :
 * - CRUD complet du plan comptable
 * - Validation des numéros de compte
 * - Application des règles comptables par défaut
 * - Recherche par préfixe (classes OHADA, catégories)
 * - Détection des comptes mouvementables
 * - Validation des sens (débit/crédit)
 * 
 * @see ComptaPlanComptableOhadaRepository
 * @see ClasseComptable
 * @see ComptaCategorieCompte
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ComptaPlanComptableServiceImpl implements ComptaPlanComptableService {

    /**
     * Most calls go through derived queries ending in DeleteAtIsNull, so soft-deleted accounts
     * drop out of lookups, listings and the uniqueness check.
     */
    private final ComptaPlanComptableOhadaRepository planRepository;
    /**
     * Used only by initPlanOHADA, after the repository has confirmed the structure has no live
     * account.
     */
    private final ComptaPlanOhadaSeedService seedService;

    // ==================== Catégories non mouvementables ====================
    
    /**
     * Catégories NON mouvementables (ne peuvent pas recevoir d'écritures).
     */
    private static final List<ComptaCategorieCompte> NON_MOUVEMENTABLES = List.of(
            ComptaCategorieCompte.AUCUNE,
            ComptaCategorieCompte.RESULTAT_GESTION
    );

    // ==================== Catégories de trésorerie ====================
    
    /**
     * Catégories de trésorerie (comptes 5xx).
     */
    private static final List<ComptaCategorieCompte> TRESORERIE = List.of(
            ComptaCategorieCompte.BANQUE,
            ComptaCategorieCompte.CAISSE,
            ComptaCategorieCompte.TITRE
    );

    // ==================== Mapping classe → catégories ====================
    
    /**
     * Mapping entre classe comptable et catégories associées.
     */
    private static final Map<ClasseComptable, List<ComptaCategorieCompte>> CLASSE_TO_CATEGORIES = Map.of(
            ClasseComptable.ACTIF, List.of(
                    ComptaCategorieCompte.CLIENT, ComptaCategorieCompte.BANQUE,
                    ComptaCategorieCompte.CAISSE, ComptaCategorieCompte.IMMOBILISATION,
                    ComptaCategorieCompte.STOCK, ComptaCategorieCompte.TITRE
            ),
            ClasseComptable.PASSIF, List.of(
                    ComptaCategorieCompte.FOURNISSEUR, ComptaCategorieCompte.SALARIE,
                    ComptaCategorieCompte.AMORTISSEMENT_PROVISION, ComptaCategorieCompte.RESULTAT_BILAN
            ),
            ClasseComptable.CHARGE, List.of(
                    ComptaCategorieCompte.CHARGE
            ),
            ClasseComptable.PRODUIT, List.of(
                    ComptaCategorieCompte.PRODUIT
            ),
            ClasseComptable.HORS_BILAN, List.of(
                    ComptaCategorieCompte.AUCUNE,
                    ComptaCategorieCompte.RESULTAT_GESTION
            )
    );

    // ==================== CRUD ====================

    @Override
    @Transactional
    public ComptaComptePlan create(String structureId, ComptaComptePlan compte) {
        // Defaults are applied before validation, so the checks see the filled flags. Validation
        // runs before the id is assigned, so excludeId is null and any live account with the same
        // number in the structure is rejected.
        requireStructureId(structureId);
        compte.setStructureId(structureId);
        applyDefaults(compte);
        validateCompte(structureId, compte);

        // Any id carried by the payload is replaced by a fresh random UUID, and deleteAt is
        // cleared so the new row is visible to the DeleteAtIsNull queries.
        compte.setId(UUID.randomUUID().toString());
        compte.setDeleteAt(null);
        // applyDefaults returns early when the category is null, so this line still guarantees a
        // non-null actif on that path before save.
        compte.setActif(compte.getActif() != null ? compte.getActif() : true);

        ComptaComptePlan saved = planRepository.save(compte);
        log.info("[ComptaPlan] Compte {} créé pour structure {}", compte.getNumeroCompte(), structureId);
        return saved;
    }

    /**
     * Patch semantics: null fields in data leave the stored value unchanged. The account number is
     * never copied from data, so an update cannot renumber an account.
     */
    @Override
    @Transactional
    public ComptaComptePlan update(String structureId, String id, ComptaComptePlan data) {
        requireStructureId(structureId);
        // Throws IllegalArgumentException for an unknown id, a soft-deleted account or an account
        // of another structure.
        ComptaComptePlan existing = getById(structureId, id);

        // ✅ Mise à jour partielle (PATCH-like)
        if (data.getIntituleCompte() != null) {
            existing.setIntituleCompte(data.getIntituleCompte().trim());
        }
        if (data.getCategorieCompte() != null) {
            existing.setCategorieCompte(data.getCategorieCompte());
            // applyDefaults only fills null flags, and an existing account already has
            // estLettrable set. For example, moving an account from CHARGE to CLIENT with
            // estLettrable false keeps it false unless data supplies a value.
            applyDefaults(existing);
        }
        // Applied after applyDefaults, so an explicit value from the payload wins over any
        // default.
        if (data.getEstLettrable() != null) {
            existing.setEstLettrable(data.getEstLettrable());
        }
        if (data.getActif() != null) {
            existing.setActif(data.getActif());
        }

        // Passing the account's own id excludes it from the uniqueness check, so saving it with
        // its unchanged number is not reported as a duplicate.
        validateCompte(structureId, existing, id);

        ComptaComptePlan saved = planRepository.save(existing);
        log.info("[ComptaPlan] Compte {} mis à jour pour structure {}", existing.getNumeroCompte(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public void delete(String structureId, String id) {
        requireStructureId(structureId);
        ComptaComptePlan compte = getById(structureId, id);

        // ✅ Soft delete
        compte.setDeleteAt(OffsetDateTime.now());
        // The row is kept and only marked. getById then no longer finds it, and its number becomes
        // free again because the uniqueness queries count only non-deleted rows.
        planRepository.save(compte);

        log.info("[ComptaPlan] Compte {} supprimé (soft) pour structure {}", compte.getNumeroCompte(), structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaComptePlan getById(String structureId, String id) {
        requireStructureId(structureId);
        // The lookup matches both id and structureId, so an id from another tenant behaves like a
        // missing account. update and delete rely on this check.
        return planRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Compte introuvable [id=" + id + ", structure=" + structureId + "]"));
    }

    // ==================== Queries paginées ====================

    @Override
    @Transactional(readOnly = true)
    public Page<ComptaComptePlan> getPlansOhada(String structureId, String filter, Pageable pageable) {
        requireStructureId(structureId);
        // Null, empty and whitespace-only filters all collapse to null. Any other filter is
        // trimmed before it reaches the query.
        String f = (filter == null || filter.isBlank()) ? null : filter.trim();
        return planRepository.findByStructureIdAndFilter(structureId, f, pageable);
    }

    // ==================== Queries non paginées (Helpers) ====================

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> getAll(String structureId) {
        requireStructureId(structureId);
        // Returns live accounts in ascending number order.
        return planRepository.findByStructureIdAndDeleteAtIsNullOrderByNumeroCompteAsc(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaComptePlan findByNumero(String structureId, Long numero) {
        requireStructureId(structureId);
        // Rejected before any query runs, so the repository never receives a null number.
        if (numero == null) {
            throw new IllegalArgumentException("Le numéro de compte est requis");
        }
        return planRepository.findByNumeroCompteAndStructureIdAndDeleteAtIsNull(numero, structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Compte " + numero + " introuvable pour la structure " + structureId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> findByCategorie(String structureId, ComptaCategorieCompte categorie) {
        requireStructureId(structureId);
        if (categorie == null) {
            throw new IllegalArgumentException("La catégorie est requise");
        }
        // Matches only the exact category given, not a class grouping.
        return planRepository.findByCategorieCompteAndStructureIdAndDeleteAtIsNull(categorie, structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> findByClasse(String structureId, ClasseComptable classe) {
        requireStructureId(structureId);
        if (classe == null) {
            throw new IllegalArgumentException("La classe comptable est requise");
        }

        // ✅ Une classe correspond à un ensemble de catégories
        List<ComptaCategorieCompte> categories = CLASSE_TO_CATEGORIES.getOrDefault(classe, List.of());
        return planRepository.findByClasseComptable(structureId, categories);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> findActifs(String structureId) {
        requireStructureId(structureId);
        // Filters on actif true and deleteAt null. Unlike isMouvementable, it does not exclude the
        // non-posting categories.
        return planRepository.findByStructureIdAndActifTrueAndDeleteAtIsNull(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> findLettrables(String structureId) {
        requireStructureId(structureId);
        // The repository filters on estLettrable true and live rows. applyDefaults sets that flag
        // to true for CLIENT and FOURNISSEUR accounts created with no explicit value.
        return planRepository.findByStructureIdAndEstLettrableTrueAndDeleteAtIsNull(structureId);
    }

    /**
     * ✅ Recherche limitée aux 20 premiers résultats.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> search(String structureId, String query) {
        requireStructureId(structureId);
        if (query == null || query.isBlank()) {
            // A null or blank query returns an empty list without calling the repository.
            return List.of();
        }

        // PageRequest.of(0, 20) caps the result to the first page of 20 matches.
        return planRepository.searchActifs(structureId, query.trim(), PageRequest.of(0, 20));
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> findByNumeroPrefix(String structureId, String prefix) {
        requireStructureId(structureId);
        // Unlike search, a blank prefix is an error rather than an empty result.
        if (prefix == null || prefix.isBlank()) {
            throw new IllegalArgumentException("Le préfixe est requis");
        }

        return planRepository.findByNumeroPrefix(structureId, prefix.trim());
    }

    // ==================== Validations ====================

    @Override
    public void validateCompte(String structureId, ComptaComptePlan compte) {
        // Public entry point with no excluded id, so an account that is already saved collides
        // with its own number. update uses the private overload instead.
        validateCompte(structureId, compte, null);
    }

    /**
     * The checks run in order and the first failure throws. Field checks come before the
     * uniqueness query, so the repository is never asked about a null or non-positive number.
     */
    private void validateCompte(String structureId, ComptaComptePlan compte, String excludeId) {
        // ✅ Validation du numéro de compte
        if (compte.getNumeroCompte() == null || compte.getNumeroCompte() <= 0) {
            throw new IllegalArgumentException("Le numéro de compte est requis et doit être positif");
        }

        // ✅ Validation de l'intitulé
        if (compte.getIntituleCompte() == null || compte.getIntituleCompte().isBlank()) {
            throw new IllegalArgumentException("L'intitulé du compte est requis");
        }

        // ✅ Validation de la catégorie
        if (compte.getCategorieCompte() == null) {
            throw new IllegalArgumentException("La catégorie du compte est requise");
        }

        // ✅ Vérifier l'unicité du numéro
        boolean numeroExiste = excludeId == null
                ? planRepository.existsByNumeroCompteAndStructureIdAndDeleteAtIsNull(compte.getNumeroCompte(), structureId)
                : planRepository.existsByNumeroCompteAndStructureIdAndIdNotAndDeleteAtIsNull(
                        compte.getNumeroCompte(), structureId, excludeId);

        if (numeroExiste) {
            throw new IllegalArgumentException(
                    "Le numéro de compte " + compte.getNumeroCompte() + " existe déjà dans cette structure");
        }

        // ✅ Validation du sens normal selon la catégorie
        ComptaCategorieCompte cat = compte.getCategorieCompte();
        // AUCUNE and RESULTAT_GESTION may lack a normal direction because they are the categories
        // isMouvementable refuses. Every other category must define one.
        if (cat != ComptaCategorieCompte.AUCUNE 
                && cat != ComptaCategorieCompte.RESULTAT_GESTION 
                && cat.getSensNormal() == null) {
            throw new IllegalArgumentException(
                    "La catégorie " + cat + " doit avoir un sens normal défini");
        }
    }

    @Override
    public void applyDefaults(ComptaComptePlan compte) {
        // With no category, nothing is defaulted, not even actif. create covers that case itself
        // after validation.
        if (compte.getCategorieCompte() == null) {
            return;
        }

        ComptaCategorieCompte cat = compte.getCategorieCompte();

        // ✅ Comptes lettrables par défaut : Clients et Fournisseurs
        if (compte.getEstLettrable() == null) {
            // For example, CLIENT and FOURNISSEUR become letterable, while BANQUE or CHARGE get
            // false.
            compte.setEstLettrable(cat == ComptaCategorieCompte.CLIENT || cat == ComptaCategorieCompte.FOURNISSEUR);
        }

        // ✅ Actif par défaut
        if (compte.getActif() == null) {
            compte.setActif(true);
        }
    }

    // ==================== Méthodes d'aide (Predicates) ====================

    @Override
    public boolean isCompteClient(ComptaComptePlan compte) {
        // A null account is answered false rather than throwing, as in the other predicates.
        return compte != null && compte.getCategorieCompte() == ComptaCategorieCompte.CLIENT;
    }

    @Override
    public boolean isCompteFournisseur(ComptaComptePlan compte) {
        return compte != null && compte.getCategorieCompte() == ComptaCategorieCompte.FOURNISSEUR;
    }

    @Override
    public boolean isCompteTresorerie(ComptaComptePlan compte) {
        return compte != null && TRESORERIE.contains(compte.getCategorieCompte());
    }

    @Override
    public boolean isMouvementable(ComptaComptePlan compte) {
        // Returning here for a null category also keeps the List.of contains call below from being
        // reached with null, which that immutable list rejects with an exception.
        if (compte == null || compte.getCategorieCompte() == null) {
            return false;
        }

        // ✅ Compte doit être actif et non supprimé
        if (!Boolean.TRUE.equals(compte.getActif())) {
            return false;
        }
        if (compte.getDeleteAt() != null) {
            return false;
        }

        // ✅ Compte ne doit pas être dans les catégories non mouvementables
        return !NON_MOUVEMENTABLES.contains(compte.getCategorieCompte());
    }

    @Override
    public void validateSens(ComptaComptePlan compte, SensComptable sens) {
        // Null arguments and non-posting accounts throw. A direction that differs from the
        // category's normal one is only logged.
        if (compte == null) {
            throw new IllegalArgumentException("Le compte ne peut pas être null");
        }

        if (sens == null) {
            throw new IllegalArgumentException("Le sens comptable ne peut pas être null");
        }

        // ✅ Vérifier que le compte est mouvementable
        if (!isMouvementable(compte)) {
            throw new IllegalArgumentException(
                    "Le compte " + compte.getNumeroCompte() + " n'est pas mouvementable");
        }

        // Avertissement (non bloquant) si le sens est inhabituel
        SensComptable sensNormal = compte.getCategorieCompte().getSensNormal();
        // When the category has no normal direction, no comparison is made and nothing is logged.
        if (sensNormal != null && sensNormal != sens) {
            // Exemple : Encaissement sur Client (411) en Crédit = inhabituel mais valide
            // (remboursement, avoir, etc.)
            log.debug("[ComptaPlan] Sens inhabituel sur compte {} : attendu={}, utilisé={}",
                    compte.getNumeroCompte(), sensNormal, sens);
        }
    }

    // ==================== Helpers métier ====================

    @Override
    @Transactional(readOnly = true)
    public ComptaComptePlan getCompteClientDefaut(String structureId) {
        // The range is numeric, not a prefix. With client accounts 4111 and 412, 4111 fails
        // 411..419 and 412 is picked. If none is in range, the repository is queried again and its
        // first client is returned. An empty list throws IllegalStateException.
        requireStructureId(structureId);

        // ✅ Stratégie : chercher un compte numéroté entre 411 et 419, sinon le premier client
        return planRepository.findComptesClients(structureId).stream()
                .filter(c -> c.getNumeroCompte() >= 411 && c.getNumeroCompte() <= 419) // Groupe 411 (Clients)
                .findFirst()
                .or(() -> planRepository.findComptesClients(structureId).stream().findFirst())
                .orElseThrow(() -> new IllegalStateException(
                        "Aucun compte client trouvé pour la structure " + structureId));
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaComptePlan getCompteFournisseurDefaut(String structureId) {
        // Same strategy as the client default. For example, 401 qualifies while 4011 does not and
        // is used only as a fallback.
        requireStructureId(structureId);

        // ✅ Stratégie : chercher un compte numéroté entre 401 et 409, sinon le premier fournisseur
        return planRepository.findComptesFournisseurs(structureId).stream()
                .filter(c -> c.getNumeroCompte() >= 401 && c.getNumeroCompte() <= 409) // Groupe 401 (Fournisseurs)
                .findFirst()
                .or(() -> planRepository.findComptesFournisseurs(structureId).stream().findFirst())
                .orElseThrow(() -> new IllegalStateException(
                        "Aucun compte fournisseur trouvé pour la structure " + structureId));
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaComptePlan getCompteBanqueDefaut(String structureId) {
        // Same strategy. For example, 5211 lies outside 521..529, so it is chosen only when no
        // account from 521 to 529 exists.
        requireStructureId(structureId);

        // ✅ Stratégie : chercher un compte numéroté entre 521 et 529, sinon le premier compte banque
        return planRepository.findComptesBanque(structureId).stream()
                .filter(c -> c.getNumeroCompte() >= 521 && c.getNumeroCompte() <= 529) // Groupe 521 (Banques)
                .findFirst()
                .or(() -> planRepository.findComptesBanque(structureId).stream().findFirst())
                .orElseThrow(() -> new IllegalStateException(
                        "Aucun compte banque trouvé pour la structure " + structureId));
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaComptePlan getCompteCaisseDefaut(String structureId) {
        // Same strategy over cash accounts. For example, 571 qualifies while 5711 does not and is
        // used only as a fallback.
        requireStructureId(structureId);

        // ✅ Stratégie : chercher un compte numéroté entre 571 et 579, sinon le premier compte caisse
        return planRepository.findComptesCaisse(structureId).stream()
                .filter(c -> c.getNumeroCompte() >= 571 && c.getNumeroCompte() <= 579) // Groupe 571 (Caisse)
                .findFirst()
                .or(() -> planRepository.findComptesCaisse(structureId).stream().findFirst())
                .orElseThrow(() -> new IllegalStateException(
                        "Aucun compte caisse trouvé pour la structure " + structureId));
    }

    // ==================== Initialisation ====================

    @Override
    @Transactional
    public void initPlanOHADA(String structureId, String apiObjetId) {
        requireStructureId(structureId);

        // ✅ Vérifier si déjà initialisé
        if (planRepository.existsByStructureIdAndDeleteAtIsNull(structureId)) {
            log.info("[ComptaPlan] Plan OHADA déjà initialisé pour structure {}", structureId);
            return;
        }

        seedService.seedIfEmpty(structureId, apiObjetId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> getComptesDebiteurs(String structureId) {
        requireStructureId(structureId);
        // A pass-through. Which accounts count as debit accounts is decided by the repository
        // query.
        return planRepository.findComptesDebiteurs(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> getComptesCrediteurs(String structureId) {
        requireStructureId(structureId);
        return planRepository.findComptesCrediteurs(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> getComptesClients(String structureId) {
        requireStructureId(structureId);
        // Returns the same list that getCompteClientDefaut filters by range.
        return planRepository.findComptesClients(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaComptePlan> getComptesFournisseurs(String structureId) {
        requireStructureId(structureId);
        return planRepository.findComptesFournisseurs(structureId);
    }

    // ==================== Helper privé ====================

    /**
     * Vérifie que le structureId est fourni.
     */
    private void requireStructureId(String structureId) {
        // Called first by each structure-scoped method, so a null or blank tenant fails before any
        // repository access.
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("Le structureId est obligatoire");
        }
    }
}
