/*
 * Reads a structure's CRM client forms, sorted or looked up by id, hiding soft-deleted ones.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmClientForm;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Formulaires CRM client d'une structure (soft-delete aware).
 */
public interface CrmClientFormRepository extends JpaRepository<CrmClientForm, String> {

    /**
     * Sorted by sortOrder, then by name when sortOrder ties.
     */
    List<CrmClientForm> findByStructureIdAndDeleteAtIsNullOrderBySortOrderAscNameAsc(String structureId);

    /**
     * Same order, dropping inactive forms.
     */
    List<CrmClientForm> findByStructureIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAscNameAsc(String structureId);

    /**
     * An id from another structure or a deleted form yields empty.
     */
    Optional<CrmClientForm> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
}
