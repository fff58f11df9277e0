/*
 * Finds dishes for one tenant among rows without deleteAt, by id or by case-insensitive name.
 * JpaSpecificationExecutor adds Specification-based search.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoPlat;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface RestoPlatRepository extends JpaRepository<RestoPlat, String>,
        JpaSpecificationExecutor<RestoPlat> {

    /**
     * Gives an empty Optional for an unknown id, a soft-deleted dish or a dish of another tenant.
     */
    Optional<RestoPlat> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /** Recherche par nom (insensible à la casse) dans une structure et un apiObjetId. */
    Optional<RestoPlat> findByNomIgnoreCaseAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String nom, String structureId, String apiObjetId);
}
