/*
 * Loads a structure's attendance settings, taking the first live row the database returns, with no
 * ordering.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.presence.PresenceParametre;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PresenceParametreRepository extends JpaRepository<PresenceParametre, String> {
    Optional<PresenceParametre> findFirstByStructureIdAndDeleteAtIsNull(String structureId);
}
