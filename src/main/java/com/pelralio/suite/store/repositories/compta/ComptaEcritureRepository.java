/*
 * Spring Data repository for accounting entries (ComptaEcriture), scoped by structure and
 * soft-deleted through deleteAt. Besides lookups it computes balances as the debit total minus the
 * credit total, with COALESCE turning an empty selection into 0. The grouped queries return
 * Object[] rows of [key, debit sum, credit sum], keyed by compteId, typeJournal or the plan
 * category. Most aggregates count only entries with statut 'VALIDE', while getSoldeDesequilibre
 * counts a saisie's entries of any status. Dynamic filtering goes through the Specification built
 * in ComptaEcritureSpecifications.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JpaSpecificationExecutor adds findAll(Specification, ...), which takes the predicate built by
 * ComptaEcritureSpecifications.ecrituresFiltrees.
 */
@Repository
public interface ComptaEcritureRepository extends JpaRepository<ComptaEcriture, String>, JpaSpecificationExecutor<ComptaEcriture> {

    Optional<ComptaEcriture> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * Returns a saisie's lines in creation order.
     */
    List<ComptaEcriture> findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(String saisieId, String structureId);

    /**
     * Sums a saisie's non-deleted lines of any status, and 0 means balanced. For example, debits
     * 100 and 50 against a credit of 150 give 0, while a debit of 100 against a credit of 80 gives
     * 20. A saisie with no lines also gives 0.
     */
    @Query("""
            SELECT COALESCE(SUM(e.debit), 0) - COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            WHERE e.saisieId = :saisieId
              AND e.structureId = :structureId
              AND e.deleteAt IS NULL
            """)
    Double getSoldeDesequilibre(@Param("saisieId") String saisieId, @Param("structureId") String structureId);

    /** Calcule le solde débiteur (positif) ou créditeur (négatif) d'un compte sur un exercice */
    @Query("""
            SELECT COALESCE(SUM(e.debit), 0) - COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            WHERE e.compteId = :compteId
              AND e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
            """)
    Double getSoldeCompte(
            @Param("compteId") String compteId,
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId);

    /** Calcule le solde d'un compte sur une période */
    @Query("""
            SELECT COALESCE(SUM(e.debit), 0) - COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            WHERE e.compteId = :compteId
              AND e.structureId = :structureId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
              AND e.dateOperation >= :dateDebut
              AND e.dateOperation <= :dateFin
            """)
    Double getSoldeComptePeriode(
            @Param("compteId") String compteId,
            @Param("structureId") String structureId,
            @Param("dateDebut") OffsetDateTime dateDebut,
            @Param("dateFin") OffsetDateTime dateFin);

    /** Balance comptable : agrégation par compte_id */
    @Query("""
            SELECT e.compteId,
                   COALESCE(SUM(e.debit), 0),
                   COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            WHERE e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
            GROUP BY e.compteId
            """)
    List<Object[]> getBalanceRaw(
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId);

    /** Balance comptable sur une période de l'exercice (dates d'opération, bornes incluses) */
    @Query("""
            SELECT e.compteId,
                   COALESCE(SUM(e.debit), 0),
                   COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            WHERE e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
              AND e.dateOperation >= :dateDebut
              AND e.dateOperation <= :dateFin
            GROUP BY e.compteId
            """)
    List<Object[]> getBalanceRawPeriode(
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId,
            @Param("dateDebut") OffsetDateTime dateDebut,
            @Param("dateFin") OffsetDateTime dateFin);

    /**
     * Selects validated entries of the exercice that carry a tiers account, in chronological order
     * with createAt breaking ties. Both the null and the '' checks are needed because an empty
     * string is not null.
     */
    @Query("""
            SELECT e FROM ComptaEcriture e
            WHERE e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
              AND e.compteTiersId IS NOT NULL
              AND e.compteTiersId <> ''
            ORDER BY e.dateOperation ASC, e.createAt ASC
            """)
    List<ComptaEcriture> findEcrituresTiersValidees(
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId);

    /**
     * True when any non-deleted entry of the structure references the tiers account, whatever its
     * status or exercice.
     */
    boolean existsByStructureIdAndCompteTiersIdAndDeleteAtIsNull(String structureId, String compteTiersId);

    /**
     * Only dateOperation orders the result, so entries dated the same have no fixed order between
     * them.
     */
    @Query("""
            SELECT e FROM ComptaEcriture e
            WHERE e.compteTiersId = :compteTiersId
              AND e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
            ORDER BY e.dateOperation ASC
            """)
    List<ComptaEcriture> findByCompteTiersForLettrage(
            @Param("compteTiersId") String compteTiersId,
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId);

    /**
     * The statut argument must match the stored string exactly, as in 'VALIDE'.
     */
    boolean existsByIdAndStatutAndDeleteAtIsNull(String id, String statut);

    /**
     * The full journal of an exercice across all statuses, ordered by operation date then
     * creation.
     */
    List<ComptaEcriture> findByStructureIdAndExerciceIdAndDeleteAtIsNullOrderByDateOperationAscCreateAtAsc(
            String structureId, String exerciceId);

    /**
     * Same as the previous query, restricted to one statut.
     */
    List<ComptaEcriture> findByStructureIdAndExerciceIdAndStatutAndDeleteAtIsNullOrderByDateOperationAscCreateAtAsc(
            String structureId, String exerciceId, String statut);

    /**
     * Selects by saisieId and statut alone, skipping soft-deleted rows.
     */
    List<ComptaEcriture> findBySaisieIdAndStatutAndDeleteAtIsNull(String saisieId, String statut);

    /** Analyse par type de journal */
    @Query("""
            SELECT e.typeJournal, COALESCE(SUM(e.debit), 0), COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            WHERE e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
            GROUP BY e.typeJournal
            """)
    List<Object[]> getAnalyseParJournal(
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId);

    /** Analyse par catégorie comptable (jointure sur le plan comptable) */
    @Query("""
            SELECT c.categorieCompte, COALESCE(SUM(e.debit), 0), COALESCE(SUM(e.credit), 0)
            FROM ComptaEcriture e
            JOIN ComptaComptePlan c ON c.id = e.compteId
            WHERE e.structureId = :structureId
              AND e.exerciceId = :exerciceId
              AND e.statut = 'VALIDE'
              AND e.deleteAt IS NULL
            GROUP BY c.categorieCompte
            """)
    List<Object[]> getAnalyseParCategorie(
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId);
}
