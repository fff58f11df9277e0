/*
 * Lists a structure's live weekly planning rows, sorted by jourSemaine ascending.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.presence.PresencePlanning;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PresencePlanningRepository extends JpaRepository<PresencePlanning, String> {
    List<PresencePlanning> findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(String structureId);
}
