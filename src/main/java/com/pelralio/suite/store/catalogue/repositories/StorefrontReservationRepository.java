/*
 * Stores storefront reservations keyed by a String id, with filtered listing through
 * StorefrontReservationSpecifications and one structure-scoped lookup.
 */
package com.pelralio.suite.store.catalogue.repositories;

import com.pelralio.suite.store.catalogue.entity.StorefrontReservation;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface StorefrontReservationRepository
        extends JpaRepository<StorefrontReservation, String>, JpaSpecificationExecutor<StorefrontReservation> {

    /**
     * Returns empty when the reservation belongs to another structure or has been soft-deleted.
     */
    Optional<StorefrontReservation> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
}
