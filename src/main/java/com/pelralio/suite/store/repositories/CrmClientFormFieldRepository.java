/*
 * Reads the fields of a CRM client form ordered by sortOrder, with an optional active-only filter
 * and a lookup by id within one form.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmClientFormField;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Champs d'un formulaire CRM client.
 */
public interface CrmClientFormFieldRepository extends JpaRepository<CrmClientFormField, String> {

    List<CrmClientFormField> findByFormIdAndDeleteAtIsNullOrderBySortOrderAsc(String formId);

    /**
     * Like the query above, with active = true added: a field that is inactive but not deleted
     * still appears in the full list.
     */
    List<CrmClientFormField> findByFormIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAsc(String formId);

    /**
     * Binding the field id to its form makes a field id from another form resolve to empty.
     */
    Optional<CrmClientFormField> findByIdAndFormIdAndDeleteAtIsNull(String id, String formId);

    /**
     * Inactive fields are counted too; only soft-deleted ones are left out.
     */
    long countByFormIdAndDeleteAtIsNull(String formId);
}
