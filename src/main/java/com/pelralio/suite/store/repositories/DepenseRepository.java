/*
 * Spring Data JPA repository for Depense expenses with String ids; Spring builds each
 * implementation from the JPQL in its @Query or from the method name. Nearly every query is scoped
 * to one structureId and skips rows whose deleteAt is set, so those rows behave as deleted.
 * findByIdForUpdate and the inherited JpaRepository methods do not apply that filter. Paged
 * finders take a Pageable and return a Page, for which Spring Data also runs a count query over
 * the same conditions.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;

import jakarta.persistence.LockModeType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extending JpaSpecificationExecutor adds findAll variants that take a Specification built by the
 * caller at run time.
 */
@Repository
public interface DepenseRepository extends JpaRepository<Depense, String>, JpaSpecificationExecutor<Depense> {
    /**
     * Derived from the method name: empty when no row has this id or when its deleteAt is set.
     */
    Optional<Depense> findByIdAndDeleteAtIsNull(String id);

    /** Verrou pessimiste en écriture sur la dépense. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT d FROM Depense d WHERE d.id = :id")
    Optional<Depense> findByIdForUpdate(@Param("id") String id);

    /**
     * All live expenses of one structure, one page at a time; the sort comes from the Pageable
     * alone.
     */
    @Query("SELECT d FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Narrows the structure listing to one commandeId; a null commandeId matches nothing because
     * an equality test with null is never true.
     */
    @Query("SELECT d FROM Depense d WHERE d.commandeId = :commandeId AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByCommandeIdAndStructureIdAndDeleteAtIsNull(@Param("commandeId") String commandeId, @Param("structureId") String structureId, Pageable pageable);

    /**
     * createAt window with BETWEEN, so both bounds are inclusive: an expense created exactly at
     * endDate is returned, and a null bound matches no row.
     */
    @Query("SELECT d FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    /**
     * Each optional criterion is switched off by passing null: a null or empty filter skips the
     * text search, and a null list skips that IN test. The text test is a case-insensitive
     * substring match on label or commentaire, e.g. filter "taxi" matches the label "Note TAXI
     * aller". States are compared as strings against the cast depenseState, so callers pass them
     * in text form.
     */
    @Query("SELECT d FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate " +
           "AND (:filter IS NULL OR :filter = '' OR " +
           "     LOWER(d.label) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "     LOWER(d.commentaire) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
           "AND (:userIds IS NULL OR d.neededByAccountId IN :userIds) " +
           "AND (:categoryIds IS NULL OR d.categoryId IN :categoryIds) " +
           "AND (:clientIds IS NULL OR d.clientId IN :clientIds) " +
           "AND (:depenseStates IS NULL OR CAST(d.depenseState AS string) IN :depenseStates)")
    Page<Depense> findAllByStructureIdAndCreateDateBetweenWithFilters(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("filter") String filter,
            @Param("userIds") java.util.List<String> userIds,
            @Param("categoryIds") java.util.List<String> categoryIds,
            @Param("clientIds") java.util.List<String> clientIds,
            @Param("depenseStates") java.util.List<String> depenseStates,
            Pageable pageable);

    /**
     * Matches categoryDepenseType by exact string equality, so a type that differs in case or
     * spacing does not match.
     */
    @Query("SELECT d FROM Depense d WHERE d.categoryDepenseType = :depenseType AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByTypeAndCreateDateBetween(@Param("depenseType") String depenseType, @Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    /**
     * Same inclusive createAt window, restricted to one DemandeDepenseState bound as the enum
     * itself.
     */
    @Query("SELECT d FROM Depense d WHERE d.depenseState = :depenseState AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStateAndCreateDateBetween(@Param("depenseState") DemandeDepenseState depenseState, @Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    @Query("SELECT d FROM Depense d WHERE d.depenseState = :depenseState AND d.neededByAccountId = :neededByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStateAndAccountAndCreateDateBetween(@Param("depenseState") DemandeDepenseState depenseState, @Param("neededByAccountId") String neededByAccountId, @Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);
    
    /**
     * Same filters as the previous method, but the window applies to updateAt: a row created
     * earlier yet changed inside the window is found, and a null updateAt never matches.
     */
    @Query("SELECT d FROM Depense d WHERE d.depenseState = :depenseState AND d.neededByAccountId = :neededByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.updateAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStateAndAccountAndUpdateDateBetween(@Param("depenseState") DemandeDepenseState depenseState, @Param("neededByAccountId") String neededByAccountId, @Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    @Query("SELECT d FROM Depense d WHERE d.categoryDepenseType = :depenseType AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByDepenseTypeAndStructureIdAndDeleteAtIsNull(@Param("depenseType") String depenseType, @Param("structureId") String structureId, Pageable pageable);

    @Query("SELECT d FROM Depense d WHERE d.neededByAccountId = :neededByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByNeededByAccountIdAndStructureIdAndDeleteAtIsNull(@Param("neededByAccountId") String neededByAccountId, @Param("structureId") String structureId, Pageable pageable);

    @Query("SELECT d FROM Depense d WHERE d.validateByAccountId = :validateByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByValidateByAccountIdAndStructureIdAndDeleteAtIsNull(@Param("validateByAccountId") String validateByAccountId, @Param("structureId") String structureId, Pageable pageable);

    /**
     * Distinct non-null, non-empty type strings of live expenses, in no guaranteed order.
     */
    @Query("SELECT DISTINCT d.categoryDepenseType FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL AND d.categoryDepenseType IS NOT NULL AND d.categoryDepenseType <> ''")
    java.util.List<String> findDistinctDepenseTypesByStructureId(@Param("structureId") String structureId);

    /**
     * Derived from the name: equality on structureId and paymentFournisseurId, plus deleteAt null.
     */
    Page<Depense> findAllByStructureIdAndPaymentFournisseurIdAndDeleteAtIsNull(
            String structureId, String paymentFournisseurId, Pageable pageable);
}
