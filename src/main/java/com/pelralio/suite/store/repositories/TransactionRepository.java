/*
 * Reads Transaction rows by id, structure, invoice or paiementFournisseurId.
 * findVentesByChaineRacine matches transactions on the root invoice or on any Facture whose
 * chaineRacineId equals it, and keeps only those whose transactionType is null or 'VENTE'. Among
 * the methods declared here, only findAllByFactureIdAndStructureIdWithDeleted keeps rows whose
 * deleteAt is set.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Transaction;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TransactionRepository
        extends JpaRepository<Transaction, String>, JpaSpecificationExecutor<Transaction> {

    Optional<Transaction> findByIdAndDeleteAtIsNull(String id);

    @Query("SELECT t FROM Transaction t WHERE t.structureId = :structureId AND t.deleteAt IS NULL")
    Page<Transaction> findAllByStructureId(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Both factureId and structureId must match, so an invoice id from another structure yields an
     * empty page.
     */
    @Query("SELECT t FROM Transaction t WHERE t.factureId = :factureId AND t.structureId = :structureId AND t.deleteAt IS NULL")
    Page<Transaction> findAllByFactureIdAndStructureId(
            @Param("factureId") String factureId,
            @Param("structureId") String structureId,
            Pageable pageable
    );

    /**
     * Has no structure scope and no paging: it returns every active row for the invoice.
     */
    @Query("SELECT t FROM Transaction t WHERE t.factureId = :factureId AND t.deleteAt IS NULL")
    List<Transaction> findAllByFactureIdAndDeleteAtIsNull(@Param("factureId") String factureId);

    /**
     * Transactions non supprimées de type VENTE (ou sans type) liées à la facture racine
     * {@code rootId} ou à une facture de sa chaîne.
     */
    @Query("""
            SELECT t FROM Transaction t
            WHERE t.deleteAt IS NULL
              AND (t.transactionType IS NULL OR t.transactionType = 'VENTE')
              AND t.factureId IN (
                SELECT f.id FROM Facture f
                WHERE f.id = :rootId OR f.chaineRacineId = :rootId
              )
            """)
    List<Transaction> findVentesByChaineRacine(@Param("rootId") String rootId);

    /** Toutes les transactions liées à une facture, supprimées comprises. */
    @Query("SELECT t FROM Transaction t WHERE t.factureId = :factureId AND t.structureId = :structureId")
    Page<Transaction> findAllByFactureIdAndStructureIdWithDeleted(
            @Param("factureId") String factureId,
            @Param("structureId") String structureId,
            Pageable pageable
    );

    /**
     * structureId and paiementFournisseurId must both match, and deleteAt must be null.
     */
    Page<Transaction> findAllByStructureIdAndPaiementFournisseurIdAndDeleteAtIsNull(
            String structureId,
            String paiementFournisseurId,
            Pageable pageable
    );
}
