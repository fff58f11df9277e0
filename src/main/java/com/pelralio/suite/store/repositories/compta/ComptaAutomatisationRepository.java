/*
 * Spring Data repository for ComptaAutomatisationMapping rows, read per structure and skipping
 * rows whose deleteAt is set.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaAutomatisationMapping;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaAutomatisationRepository extends JpaRepository<ComptaAutomatisationMapping, String> {

    List<ComptaAutomatisationMapping> findAllByStructureIdAndDeleteAtIsNull(String structureId);

    /**
     * When several active mappings share a structure and type, one is returned, and with no sort
     * it is not a fixed one.
     */
    Optional<ComptaAutomatisationMapping> findFirstByStructureIdAndTypeAndDeleteAtIsNull(String structureId, String type);
}
