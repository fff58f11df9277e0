/*
 * Looks up chart-of-accounts entries for one structure, and every query ignores soft-deleted rows,
 * those with a non-null deleteAt. Existence checks protect the account number from duplicates, the
 * finders filter by category, activity, number prefix or free text, and the category-set queries
 * split accounts by their usual debit or credit side. Results are sorted on the numeric
 * numeroCompte, so 411 comes before 4011, which is not what text sorting would give.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaPlanComptableOhadaRepository extends JpaRepository<ComptaComptePlan, String> {

    /**
     * Checks that an account number is free before creating a new account in the structure.
     */
    boolean existsByNumeroCompteAndStructureIdAndDeleteAtIsNull(Long numeroCompte, String structureId);

    /**
     * This is the update variant: excluding the edited row's own id lets it keep its current
     * number.
     */
    boolean existsByNumeroCompteAndStructureIdAndIdNotAndDeleteAtIsNull(Long numeroCompte, String structureId, String id);

    Optional<ComptaComptePlan> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * A null or empty filter returns every live account. Otherwise the number matches when the
     * filter appears anywhere in it, so "41" finds both 4111 and 6410. The label match ignores
     * case.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND (:filter IS NULL OR :filter = ''
                   OR CAST(c.numeroCompte AS string) LIKE %:filter%
                   OR LOWER(c.intituleCompte) LIKE LOWER(CONCAT('%', :filter, '%')))
            """)
    Page<ComptaComptePlan> findByStructureIdAndFilter(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable);

    /**
     * Finds the live account with this exact number. The duplicate checks above keep that to one
     * per structure.
     */
    Optional<ComptaComptePlan> findByNumeroCompteAndStructureIdAndDeleteAtIsNull(Long numeroCompte, String structureId);

    List<ComptaComptePlan> findByCategorieCompteAndStructureIdAndDeleteAtIsNull(
            ComptaCategorieCompte categorie, String structureId);

    /**
     * Takes a caller-built category list, so a whole accounting class can be fetched in one query,
     * sorted by number.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.categorieCompte IN :categories
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findByClasseComptable(
            @Param("structureId") String structureId,
            @Param("categories") List<ComptaCategorieCompte> categories);

    List<ComptaComptePlan> findByStructureIdAndActifTrueAndDeleteAtIsNull(String structureId);

    List<ComptaComptePlan> findByStructureIdAndEstLettrableTrueAndDeleteAtIsNull(String structureId);

    /**
     * Only active accounts. The number must start with the query, while the label only needs to
     * contain it: "41" matches 4111 by number but not 6410. The Pageable limits how many rows come
     * back, and the result is a List, so no count query runs.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.actif = true
              AND (CAST(c.numeroCompte AS string) LIKE CONCAT(:query, '%')
                   OR LOWER(c.intituleCompte) LIKE LOWER(CONCAT('%', :query, '%')))
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> searchActifs(
            @Param("structureId") String structureId,
            @Param("query") String query,
            Pageable pageable);

    /**
     * Inactive accounts are included, unlike searchActifs. For example, prefix "6" returns every
     * live account whose number starts with 6.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND CAST(c.numeroCompte AS string) LIKE CONCAT(:prefix, '%')
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findByNumeroPrefix(
            @Param("structureId") String structureId,
            @Param("prefix") String prefix);

    /**
     * Active, live CLIENT accounts only. The three queries below follow the same pattern for
     * supplier, bank and cash accounts.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.actif = true
              AND c.categorieCompte = com.pelralio.suite.store.models.enums.ComptaCategorieCompte.CLIENT
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findComptesClients(@Param("structureId") String structureId);

    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.actif = true
              AND c.categorieCompte = com.pelralio.suite.store.models.enums.ComptaCategorieCompte.FOURNISSEUR
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findComptesFournisseurs(@Param("structureId") String structureId);

    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.actif = true
              AND c.categorieCompte = com.pelralio.suite.store.models.enums.ComptaCategorieCompte.BANQUE
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findComptesBanque(@Param("structureId") String structureId);

    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.actif = true
              AND c.categorieCompte = com.pelralio.suite.store.models.enums.ComptaCategorieCompte.CAISSE
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findComptesCaisse(@Param("structureId") String structureId);

    /**
     * True as soon as the structure has at least one live account.
     */
    boolean existsByStructureIdAndDeleteAtIsNull(String structureId);

    List<ComptaComptePlan> findByStructureIdAndDeleteAtIsNullOrderByNumeroCompteAsc(String structureId);

    /**
     * Returns accounts in categories normally carried on the debit side. Unlike the client and
     * supplier finders, inactive accounts are included here.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.categorieCompte IN (
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.CLIENT,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.BANQUE,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.CAISSE,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.IMMOBILISATION,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.STOCK,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.TITRE,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.CHARGE
              )
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findComptesDebiteurs(@Param("structureId") String structureId);

    /**
     * The credit-side counterpart of findComptesDebiteurs, covering five categories. It includes
     * inactive accounts too.
     */
    @Query("""
            SELECT c FROM ComptaComptePlan c
            WHERE c.structureId = :structureId
              AND c.deleteAt IS NULL
              AND c.categorieCompte IN (
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.FOURNISSEUR,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.SALARIE,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.AMORTISSEMENT_PROVISION,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.RESULTAT_BILAN,
                  com.pelralio.suite.store.models.enums.ComptaCategorieCompte.PRODUIT
              )
            ORDER BY c.numeroCompte ASC
            """)
    List<ComptaComptePlan> findComptesCrediteurs(@Param("structureId") String structureId);
}
