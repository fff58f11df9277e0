package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FactureEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for the equipment lines of an invoice.
 */
@Repository
public interface FactureEquipementRepository extends JpaRepository<FactureEquipement, String> {

    /**
     * Unlike the other queries here, this one does not filter on deleteAt, so soft-deleted lines
     * are included.
     */
    @Query("SELECT fe FROM FactureEquipement fe WHERE fe.factureId = :factureId")
    List<FactureEquipement> findAllByFactureId(@Param("factureId") String factureId);

    /**
     * Derived delete, a hard delete of all lines of the invoice. Spring Data needs a running
     * transaction for it.
     */
    void deleteByFactureId(String factureId);

    /** Supprime les lignes de facture référant un équipement. */
    void deleteByEquipementId(String equipementId);

    /**
     * Clients distincts ayant acheté un équipement matchant {@code needle} (par nom case-insensitive ou par id
     * exact) dans la structure donnée.
     */
    @Query("SELECT DISTINCT f.clientId FROM FactureEquipement fe, Facture f " +
            "WHERE fe.factureId = f.id AND f.structureId = :structureId " +
            "AND f.deleteAt IS NULL AND fe.deleteAt IS NULL " +
            "AND f.clientId IS NOT NULL " +
            "AND (LOWER(fe.name) LIKE LOWER(CONCAT('%', :needle, '%')) OR fe.equipementId = :needle)")
    List<String> findClientIdsWhoBought(@Param("structureId") String structureId, @Param("needle") String needle);

    /**
     * Somme des quantités sélectionnées sur les lignes de factures actives pour un client+structure.
     */
    @Query("SELECT COALESCE(SUM(fe.qteSelectionne), 0) FROM FactureEquipement fe, Facture f " +
            "WHERE fe.factureId = f.id AND f.clientId = :clientId AND f.structureId = :structureId " +
            "AND f.deleteAt IS NULL AND fe.deleteAt IS NULL")
    Double sumQteSelectionneByClientIdAndStructureId(@Param("clientId") String clientId,
                                                     @Param("structureId") String structureId);
}
