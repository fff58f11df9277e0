/*
 * Loads supplier settlement rows for one structure, either inside a period or up to a cutoff, both
 * sorted oldest first by createAt, and counts rows per structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PaymentFournisseurReglement;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaymentFournisseurReglementRepository extends JpaRepository<PaymentFournisseurReglement, String> {

    long countByStructureId(String structureId);

    /**
     * BETWEEN includes both start and end, so a row created exactly at end also appears in a
     * following period that starts at that instant.
     */
    @Query("""
            SELECT r FROM PaymentFournisseurReglement r
            WHERE r.structureId = :structureId
              AND r.createAt BETWEEN :start AND :end
            ORDER BY r.createAt ASC
            """)
    List<PaymentFournisseurReglement> findByStructureAndPeriod(
            @Param("structureId") String structureId,
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end
    );

    /**
     * asOf is inclusive, so passing the end of a period returns every row findByStructureAndPeriod
     * gives for that period, plus all earlier ones.
     */
    @Query("""
            SELECT r FROM PaymentFournisseurReglement r
            WHERE r.structureId = :structureId
              AND r.createAt <= :asOf
            ORDER BY r.createAt ASC
            """)
    List<PaymentFournisseurReglement> findByStructureUntil(
            @Param("structureId") String structureId,
            @Param("asOf") OffsetDateTime asOf
    );
}
