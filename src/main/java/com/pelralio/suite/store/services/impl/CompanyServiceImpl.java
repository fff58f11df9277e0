/*
 * Manages Company records. Create and update check required fields and stamp times before saving
 * through CompanyRepository, delete only sets a deletion time, and reads are scoped to a structure
 * and skip rows that have a deletion time. The class-level @Transactional makes each public method
 * run in a transaction, so the find-then-save steps in update and delete happen within one.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Company;
import com.pelralio.suite.store.repositories.CompanyRepository;
import com.pelralio.suite.store.services.CompanyService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CompanyServiceImpl implements CompanyService {

    private final CompanyRepository companyRepository;

    public CompanyServiceImpl(CompanyRepository companyRepository) {
        this.companyRepository = companyRepository;
    }

    @Override
    public Company create(Company company) {
        // Blank counts as missing, so a structureId made only of spaces is rejected just like
        // null.
        if (company.getStructureId() == null || company.getStructureId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (company.getNom() == null || company.getNom().isBlank()) {
            throw new IllegalArgumentException("Le nom de la compagnie est requis");
        }
        // Any createAt or updateAt sent by the caller is overwritten here.
        company.setCreateAt(OffsetDateTime.now());
        company.setUpdateAt(OffsetDateTime.now());
        return companyRepository.save(company);
    }

    @Override
    public Company update(Company company) {
        if (company.getId() == null || company.getId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la compagnie est requis");
        }
        Company existing = companyRepository.findById(company.getId())
                .orElseThrow(() -> new EntityNotFoundException("Compagnie introuvable"));
        // The stored creation time is copied onto the incoming object, and that object is then
        // saved whole. This keeps createAt, while every other field takes the caller's value.
        company.setCreateAt(existing.getCreateAt());
        company.setUpdateAt(OffsetDateTime.now());
        return companyRepository.save(company);
    }

    @Override
    public void delete(String id) {
        Company existing = companyRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Compagnie introuvable"));
        // Soft delete: the row stays, and getById stops returning it because it filters on a null
        // deleteAt.
        existing.setDeleteAt(OffsetDateTime.now());
        companyRepository.save(existing);
    }

    @Override
    public Optional<Company> getById(String id, String structureId) {
        return companyRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    @Override
    public Page<Company> search(String structureId, String q, Pageable pageable) {
        // A null query is sent as an empty string and other values are trimmed, e.g. " shoes " is
        // searched as "shoes".
        return companyRepository.search(structureId, q == null ? "" : q.trim(), pageable);
    }
}
