/*
 * Provides company create, update and delete, a lookup by id scoped to a structure that returns
 * Optional, and a paged text search within a structure.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Company;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CompanyService {

    Company create(final Company company);

    Company update(final Company company);

    void delete(final String id);

    Optional<Company> getById(final String id, final String structureId);

    Page<Company> search(final String structureId, final String search, final Pageable pageable);
}
