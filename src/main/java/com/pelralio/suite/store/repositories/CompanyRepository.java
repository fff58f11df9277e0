/*
 * Reads companies of a structure, hiding soft-deleted rows: a lookup by id, a case-insensitive
 * lookup by name and a paged free-text search.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Company;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CompanyRepository extends JpaRepository<Company, String> {

    /**
     * Returns empty when the id exists only in another structure or is soft-deleted.
     */
    Optional<Company> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * IgnoreCase makes "ACME" and "acme" the same name; Optional means two live matches make
     * Spring Data throw.
     */
    Optional<Company> findByNomIgnoreCaseAndStructureIdAndDeleteAtIsNull(String nom, String structureId);

    /**
     * A null or empty q returns every live company; otherwise q is a case-insensitive substring of
     * nom, telephone or nui, so "ab" matches a nom of "Cabinet". A null field simply fails its own
     * LIKE.
     */
    @Query("SELECT c FROM Company c\n" +
           "WHERE c.structureId = :structureId\n" +
           "  AND c.deleteAt IS NULL\n" +
           "  AND (:q IS NULL OR :q = ''\n" +
           "       OR LOWER(c.nom) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
           "       OR LOWER(c.telephone) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
           "       OR LOWER(c.nui) LIKE LOWER(CONCAT('%', :q, '%')))\n")
    Page<Company> search(@Param("structureId") String structureId,
                         @Param("q") String q,
                         Pageable pageable);
}
