/*
 * Spring Data JPA repository for DevisEquipement rows, with one query that lists the live lines of
 * a quote.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.DevisEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DevisEquipementRepository extends JpaRepository<DevisEquipement, String> {
    /**
     * Rows with deleteAt set are left out; there is no ORDER BY, so list order is up to the
     * database.
     */
    @Query("SELECT de FROM DevisEquipement de WHERE de.devisId = :devisId AND de.deleteAt IS NULL")
    List<DevisEquipement> findAllByDevisId(@Param("devisId") String devisId);
}
