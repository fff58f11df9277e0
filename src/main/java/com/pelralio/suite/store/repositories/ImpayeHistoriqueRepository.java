package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ImpayeHistorique;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * History of unpaid balances, one movement row per change.
 */
public interface  ImpayeHistoriqueRepository extends JpaRepository<ImpayeHistorique, String> {

    /**
     * Returns the newest movement of a facture, i.e. its current balance.
     */
    Optional<ImpayeHistorique> findTopByFactureIdOrderByCreateAtDesc(String factureId);

    /**
     * Total des encours (soldes restants > 0) tel que calculé au {@code asOf} donné,
     * en prenant pour chaque facture la dernière ligne d'impayé historique AVANT ou à {@code asOf}.
     */
    @Query(value = """
        SELECT COALESCE(SUM(last_solde.solde_apres), 0)
        FROM (
            SELECT DISTINCT ON (h.facture_id) h.solde_apres
            FROM impaye_historique h
            WHERE h.structure_id = :structureId
              AND h.create_at <= :asOf
            ORDER BY h.facture_id, h.create_at DESC
        ) last_solde
        WHERE last_solde.solde_apres > 0
        """, nativeQuery = true)
    Double sumEncoursAsOf(@Param("structureId") String structureId,
                          @Param("asOf") OffsetDateTime asOf);

    /**
     * Mouvements de reste à payer (impayés) d'une structure dans une période,
     * du plus ancien au plus récent.
     */
    @Query("""
        SELECT h FROM ImpayeHistorique h
        WHERE h.structureId = :structureId
          AND h.createAt BETWEEN :start AND :end
        ORDER BY h.createAt ASC
        """)
    List<ImpayeHistorique> findByStructureAndPeriod(@Param("structureId") String structureId,
                                                    @Param("start") OffsetDateTime start,
                                                    @Param("end") OffsetDateTime end);

    /** Nombre total de mouvements d'impayés de la structure. */
    long countByStructureId(String structureId);
}
