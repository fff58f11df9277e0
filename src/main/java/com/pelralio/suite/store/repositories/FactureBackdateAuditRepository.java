/*
 * Spring Data JPA repository that stores FactureBackdateAudit records and lists those of one
 * invoice.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FactureBackdateAudit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FactureBackdateAuditRepository extends JpaRepository<FactureBackdateAudit, String> {

    /**
     * Derived query returning one invoice's audit entries, newest modifiedAt first.
     */
    List<FactureBackdateAudit> findAllByFactureIdOrderByModifiedAtDesc(String factureId);
}
