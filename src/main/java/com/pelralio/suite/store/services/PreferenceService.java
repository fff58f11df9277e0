/*
 * Declares CRUD and query operations for Preference records, most of them scoped by structure id.
 * Lookups are by id, by name plus preference type, as a searchable page with column filters, as a
 * page within a creation-date range, as active entries, and as a batch fetch by ids.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Preference;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PreferenceService {
    Preference create(Preference preference);
    Preference update(Preference preference);
    void delete(String id);
    Optional<Preference> getById(String id);
    /**
     * A lookup by name also needs the preference type and the structure id.
     */
    Optional<Preference> findByNom(String nom, String typePreference, String structureId);
    Page<Preference> findAll(String search, String structureId, Pageable pageable, List<ColumnFilterDTO> filters);
    Page<Preference> findAllByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);
    List<Preference> findAllActive(String structureId);
    List<Preference> findByIds(List<String> ids);
}
