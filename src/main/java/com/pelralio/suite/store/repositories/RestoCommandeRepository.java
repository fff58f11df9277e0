/*
 * Finds restaurant orders for one tenant, identified by the structureId and apiObjetId pair, and
 * the finders skip rows whose deleteAt is set. Besides plain reads, a PESSIMISTIC_WRITE query
 * reads one order and locks its row until the surrounding transaction ends, so concurrent writers
 * on the same order wait. The sequence query returns the tenant's highest numeroSequentiel plus
 * one, counting soft-deleted orders too, and returns 1 when the tenant has none: a maximum of 41
 * gives 42. Specification-based filtering comes from JpaSpecificationExecutor.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Accès aux commandes de restauration. Les requêtes multi-tenant filtrent
 * toujours par {@code structureId} et {@code apiObjetId}.
 */
@Repository
public interface RestoCommandeRepository extends JpaRepository<RestoCommande, String>,
        JpaSpecificationExecutor<RestoCommande> {

    /**
     * Non-locking read. An empty Optional covers an unknown id, another tenant and a soft-deleted
     * order alike.
     */
    Optional<RestoCommande> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /** Lecture de la commande avec verrou pessimiste en écriture. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("""
            select c from RestoCommande c
            where c.id = :id
              and c.structureId = :structureId
              and c.apiObjetId = :apiObjetId
              and c.deleteAt is null
            """)
    Optional<RestoCommande> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(
            @Param("id") String id,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Returns all active orders linked to a table, in no guaranteed order, since the method name
     * sets no sort.
     */
    List<RestoCommande> findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String tableId, String structureId, String apiObjetId);

    /**
     * Matches a single status. The statutIn variant takes a list and sorts by creation date.
     */
    List<RestoCommande> findByStatutAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            StatutCommandeResto statut, String structureId, String apiObjetId);

    /** Commandes ayant l'un des statuts donnés, triées par date de création. */
    List<RestoCommande> findByStatutInAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
            List<StatutCommandeResto> statuts, String structureId, String apiObjetId);

    /** Prochain n° de séquence par salon. */
    @Query("select coalesce(max(c.numeroSequentiel), 0) + 1 from RestoCommande c "
            + "where c.structureId = :structureId and c.apiObjetId = :apiObjetId")
    int nextNumeroSequentiel(@Param("structureId") String structureId,
                             @Param("apiObjetId") String apiObjetId);
}
