/*
 * Reads commandes of a structure, hiding soft-deleted rows. They are paged by default, by status,
 * by creation-date window, by supplier account or by user account. Single lookups by id ignore the
 * structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JpaSpecificationExecutor adds dynamic Specification filtering on top of these fixed queries.
 */
@Repository
public interface CommandeRepository extends JpaRepository<Commande,String> , JpaSpecificationExecutor<Commande> {

    /**
     * Every live commande of the structure, one page at a time; the Page total comes from a
     * derived count query.
     */
    @Query("SELECT c FROM Commande c WHERE c.structureId = :structureId AND c.deleteAt IS NULL")
    Page<Commande> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Matches one status exactly, so finding several statuses takes one call each or a
     * Specification.
     */
    @Query("SELECT c FROM Commande c WHERE c.structureId = :structureId AND c.commandeStatus = :commandeStatus AND c.deleteAt IS NULL")
    Page<Commande> findAllByStructureIdAndCommandeStatus(@Param("structureId") String structureId , @Param("commandeStatus") CommandeStatus commandeStatus , Pageable pageable);

    /**
     * BETWEEN includes both bounds: a commande created exactly at endDate is returned.
     */
    @Query("SELECT c FROM Commande c WHERE c.structureId = :structureId AND c.deleteAt IS NULL AND c.createAt BETWEEN :startDate AND :endDate")
    Page<Commande> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId,
                                                     @Param("startDate") OffsetDateTime startDate,
                                                     @Param("endDate") OffsetDateTime endDate,
                                                     Pageable pageable);

    /**
     * The fourniseurId parameter is compared with the fourniseurAccountId field.
     */
    @Query("SELECT c FROM Commande c WHERE c.structureId = :structureId AND c.fourniseurAccountId = :fourniseurId AND c.deleteAt IS NULL")
    Page<Commande> findAllByStructureIdAndFourniseurAccountId(@Param("structureId") String structureId , @Param("fourniseurId") String fourniseurId , Pageable pageable);

    /**
     * The userId parameter is compared with the userAccountId field.
     */
    @Query("SELECT c FROM Commande c WHERE c.structureId = :structureId AND c.userAccountId = :userId AND c.deleteAt IS NULL")
    Page<Commande> findAllByStructureIdAndUserAccountId(@Param("structureId") String structureId, @Param("userId") String userId, Pageable pageable);

    /**
     * Derived query with no structure filter: any live id is found whichever structure owns it.
     */
    Optional<Commande> findByIdAndDeleteAtIsNull(String id);
}
