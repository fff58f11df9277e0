/*
 * Looks up countries by name or ISO code and lists the active ones.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Pays;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PaysRepository extends JpaRepository<Pays, Long> {
    Optional<Pays> findByNom(String nom);
    Optional<Pays> findByCodeIso(String codeIso);
    /**
     * Returns only rows with actif true, sorted by ordre ascending.
     */
    List<Pays> findByActifTrueOrderByOrdreAsc();
}
