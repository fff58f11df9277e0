/*
 * Spring Data JPA repository for Facture invoices with String ids, combining JPQL finders, derived
 * queries and PostgreSQL native queries. Most finders are scoped to a structureId and skip
 * invoices whose deleteAt is set. The amount and balance aggregates also skip invoices whose
 * remplaceeParFactureId is set, so an invoice pointing to a replacement stays out of totals. One
 * finder takes a pessimistic write lock, held until the surrounding transaction ends, so it needs
 * an active transaction. Native queries return the largest numeric invoice number, and
 * platform-wide counts and sums as Object[] rows.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.dto.HorsMachineFactureDTO;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import jakarta.persistence.LockModeType;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Specifications passed to the inherited executor get none of the deleteAt or structure filters
 * used by the fixed queries unless the Specification adds them itself.
 */
@Repository
public interface FactureRepository extends JpaRepository<Facture, String>, JpaSpecificationExecutor<Facture> {
    /**
     * Derived query that is empty for a missing id or an invoice whose deleteAt is set; it takes
     * no lock, unlike the locking variant.
     */
    Optional<Facture> findByIdAndDeleteAtIsNull(String id);

    /** Lecture de la facture non supprimée avec verrou pessimiste en écriture. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT f FROM Facture f WHERE f.id = :id AND f.deleteAt IS NULL")
    Optional<Facture> findByIdAndDeleteAtIsNullForUpdate(@Param("id") String id);

    /**
     * Derived query on devisId with no deleteAt filter, so deleted invoices are returned too; if
     * several invoices share the devisId, Spring Data throws instead of picking one.
     */
    Optional<Facture> findByDevisId(String devisId);

    /**
     * Redeclares the inherited lookup unchanged: it matches on the primary key only and also
     * returns invoices whose deleteAt is set.
     */
    @Override
    Optional<Facture> findById(String id);

    /**
     * Adds the structure to the id check, so an id belonging to another structure gives an empty
     * Optional, just like a missing one.
     */
    @Query("SELECT f FROM Facture f WHERE f.id = :id AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Optional<Facture> findByIdAndStructureIdAndDeleteAtIsNull(@Param("id") String id, @Param("structureId") String structureId);

    /**
     * Live invoices of one structure, paged, with the ordering taken from the Pageable.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    @Query("SELECT f FROM Facture f WHERE f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByClientIdAndStructureIdAndDeleteAtIsNull(@Param("clientId") String clientId, @Param("structureId") String structureId, Pageable pageable);

    // Factures d'une tâche pour une structure donnée
    @Query("SELECT f FROM Facture f WHERE f.tacheId = :tacheId AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByTacheIdAndStructureIdAndDeleteAtIsNull(@Param("tacheId") String tacheId, @Param("structureId") String structureId, Pageable pageable);

    /**
     * Filters on the FactureStatus enum bound as a typed parameter.
     */
    @Query("SELECT f FROM Facture f WHERE f.factureStatus = :factureStatus AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByFactureStatusAndStructureIdAndDeleteAtIsNull(@Param("factureStatus") FactureStatus factureStatus, @Param("structureId") String structureId, Pageable pageable);

    /**
     * createAt window with BETWEEN, so both bounds are inclusive; a null bound matches nothing.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate")
    Page<Facture> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    /**
     * Opposite of the previous method: only invoices whose deleteAt is set, in the same inclusive
     * createAt window.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NOT NULL AND f.createAt BETWEEN :startDate AND :endDate")
    Page<Facture> findAllDeletedByStructureIdAndCreateDateBetween(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    /**
     * Keeps invoices whose resteApayer is strictly above zero; zero, negative and null balances
     * are left out.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate AND f.resteApayer > 0")
    Page<Facture> findAllByStructureIdAndCreateDateBetweenAndPasToutPaye(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    /**
     * Combines the inclusive createAt window with one exact status.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate AND f.factureStatus = :factureStatus")
    Page<Facture> findAllByStructureIdAndCreateDateBetweenAndStatus(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, @Param("factureStatus") com.pelralio.suite.store.models.enums.FactureStatus factureStatus, Pageable pageable);

    /**
     * Window on dateDeLivraison instead of createAt; invoices without a delivery date never match.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.dateDeLivraison BETWEEN :startDate AND :endDate")
    Page<Facture> findAllByStructureIdAndDateDeLivraisonBetween(@Param("structureId") String structureId, @Param("startDate") OffsetDateTime startDate, @Param("endDate") OffsetDateTime endDate, Pageable pageable);

    /**
     * Total billed to a client. Replaced invoices are excluded, SUM ignores null amounts, and
     * COALESCE turns an empty set into 0 rather than null: active amounts 100 and 50 plus a
     * replaced 80 give 150.
     */
    @Query("SELECT COALESCE(SUM(f.montantTotal), 0) FROM Facture f WHERE f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL AND f.remplaceeParFactureId IS NULL")
    Double sumMontantTotalByClientIdAndStructureId(@Param("clientId") String clientId, @Param("structureId") String structureId);

    /**
     * Clients owing money: distinct non-null clientIds that have at least one live, non-replaced
     * invoice whose resteApayer is above zero.
     */
    @Query("SELECT DISTINCT f.clientId FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.remplaceeParFactureId IS NULL AND f.resteApayer > 0 AND f.clientId IS NOT NULL")
    List<String> findClientIdsWithBalance(@Param("structureId") String structureId);

    /**
     * Tous les clients ayant au moins une facture active dans la structure, factures remplacées incluses
     * (contrairement à {@link #findClientIdsWithBalance} qui les ignore).
     */
    @Query("SELECT DISTINCT f.clientId FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.clientId IS NOT NULL")
    List<String> findClientIdsWithInvoice(@Param("structureId") String structureId);

    /**
     * Sums only positive balances, so an overpaid invoice cannot offset another: balances 200, -50
     * and 0 give 200, not 150. Deleted and replaced invoices are excluded, and no matching rows
     * give 0.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN f.resteApayer > 0 THEN f.resteApayer ELSE 0 END), 0) FROM Facture f WHERE f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL AND f.remplaceeParFactureId IS NULL")
    Double sumResteApayerByClientIdAndStructureId(@Param("clientId") String clientId, @Param("structureId") String structureId);

    /**
     * Plus grand {@code no_facture} purement numérique parmi les factures actives de la structure, 0 s'il n'y en a aucun.
     */
    @Query(value = "SELECT COALESCE(MAX(CAST(TRIM(no_facture) AS INTEGER)), 0)\n"
            + "FROM facture\n"
            + "WHERE structure_id = :structureId\n"
            + "  AND delete_at IS NULL\n"
            + "  AND TRIM(no_facture) ~ '^[0-9]+$'\n", nativeQuery = true)
    int findMaxNumericNoFactureByStructureId(@Param("structureId") String structureId);

    /**
     * [COUNT, SUM(montant_total)] des factures actives, toutes structures confondues, créées dans
     * l'intervalle [start, end[. Les factures remplacées ({@code remplacee_par_facture_id} renseigné) sont exclues.
     */
    @Query(value = "SELECT COUNT(*), COALESCE(SUM(f.montant_total), 0)\n"
            + "FROM facture f\n"
            + "WHERE f.delete_at IS NULL\n"
            + "  AND f.remplacee_par_facture_id IS NULL\n"
            + "  AND f.create_at >= :start\n"
            + "  AND f.create_at < :end\n", nativeQuery = true)
    List<Object[]> countAndSumMontantTotalCreatedBetween(@Param("start") OffsetDateTime start,
                                                         @Param("end") OffsetDateTime end);

    /**
     * [COUNT, SUM(montant_total)] des factures actives, non remplacées et au statut PAYE des structures
     * actives dont la devise est XAF.
     */
    @Query(value = "SELECT COUNT(*), COALESCE(SUM(COALESCE(f.montant_total, 0)), 0)\n"
            + "FROM facture f\n"
            + "JOIN structure s ON s.id = f.structure_id\n"
            + "WHERE f.delete_at IS NULL\n"
            + "  AND s.delete_at IS NULL\n"
            + "  AND (f.remplacee_par_facture_id IS NULL OR btrim(f.remplacee_par_facture_id) = '')\n"
            + "  AND f.facture_status = 'PAYE'\n"
            + "  AND btrim(coalesce(s.currency_code, '')) = 'XAF'\n", nativeQuery = true)
    List<Object[]> sumPaidXafTurnover();

    /** Somme des montants des factures « hors application » rattachées à un rapport de vente. */
    @Query("SELECT COALESCE(SUM(f.montantTotal), 0)\n"
            + "FROM Facture f\n"
            + "WHERE f.horsMachineRapportId = :rapportVenteId\n"
            + "  AND f.structureId = :structureId\n"
            + "  AND f.deleteAt IS NULL\n"
            + "  AND f.remplaceeParFactureId IS NULL\n")
    Double sumMontantTotalByHorsMachineRapportId(@Param("rapportVenteId") String rapportVenteId,
                                                 @Param("structureId") String structureId);

    /** Nombre de factures « hors application » rattachées à un rapport de vente. */
    @Query("SELECT COUNT(f)\n"
            + "FROM Facture f\n"
            + "WHERE f.horsMachineRapportId = :rapportVenteId\n"
            + "  AND f.structureId = :structureId\n"
            + "  AND f.deleteAt IS NULL\n"
            + "  AND f.remplaceeParFactureId IS NULL\n")
    long countByHorsMachineRapportId(@Param("rapportVenteId") String rapportVenteId,
                                     @Param("structureId") String structureId);

    /**
     * Détail des factures « hors application » d'un rapport de vente, avec le nom du vendeur recherché
     * via {@code UserAccount} (clé = {@code recordedBy}).
     */
    @Query("SELECT new com.pelralio.suite.store.dto.HorsMachineFactureDTO(\n"
            + "        f.id,\n"
            + "        f.reference,\n"
            + "        f.noFacture,\n"
            + "        f.recordedBy,\n"
            + "        TRIM(CONCAT(COALESCE(u.firstName, ''), ' ', COALESCE(u.lastName, ''))),\n"
            + "        f.montantTotal,\n"
            + "        f.createAt)\n"
            + "FROM Facture f\n"
            + "LEFT JOIN UserAccount u ON u.id = f.recordedBy\n"
            + "WHERE f.horsMachineRapportId = :rapportVenteId\n"
            + "  AND f.structureId = :structureId\n"
            + "  AND f.deleteAt IS NULL\n"
            + "ORDER BY f.createAt ASC\n")
    List<HorsMachineFactureDTO> findHorsMachineFactures(@Param("rapportVenteId") String rapportVenteId,
                                                        @Param("structureId") String structureId);

    /** Factures « hors application » actives rattachées à un rapport de vente. */
    @Query("SELECT f FROM Facture f\n"
            + "WHERE f.horsMachineRapportId = :rapportVenteId\n"
            + "  AND f.deleteAt IS NULL\n")
    List<Facture> findAllByHorsMachineRapportIdAndDeleteAtIsNull(@Param("rapportVenteId") String rapportVenteId);

    /**
     * Recherche insensible à la casse dans {@code facture.reference} uniquement. Pour un match combiné
     * reference+no_facture, utiliser {@link #findByReferenceOrNoFactureContainingIgnoreCase}.
     */
    List<Facture> findByReferenceContainingIgnoreCase(String reference);

    /**
     * Recherche insensible à la casse dans {@code facture.reference} OU {@code facture.no_facture},
     * parmi les factures actives.
     */
    @Query("SELECT f FROM Facture f\n" +
           "WHERE f.deleteAt IS NULL\n" +
           "  AND (LOWER(COALESCE(f.reference, '')) LIKE LOWER(CONCAT('%', :term, '%'))\n" +
           "    OR LOWER(COALESCE(f.noFacture, '')) LIKE LOWER(CONCAT('%', :term, '%')))\n")
    List<Facture> findByReferenceOrNoFactureContainingIgnoreCase(@Param("term") String term);

    /**
     * Factures actives de la structure dont {@code apiObjetId} ou {@code reference} figure parmi les clés données.
     */
    @Query("SELECT f FROM Facture f\n"+
          "WHERE f.structureId = :structureId\n"+
          "  AND f.deleteAt IS NULL\n"+
          "  AND (f.apiObjetId IN :keys OR f.reference IN :keys)\n")
    List<Facture> findByStructureIdAndApiObjetIdOrReferenceIn(@Param("structureId") String structureId,
                                                              @Param("keys") java.util.Collection<String> keys);
}
