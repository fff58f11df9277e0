/*
 * Loads active (null deleteAt) SupplierCollaborator rows, either for one fournisseurId or for a
 * batch of them in one query.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.SupplierCollaborator;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SupplierCollaboratorRepository extends JpaRepository<SupplierCollaborator, String> {

    List<SupplierCollaborator> findAllByFournisseurIdAndDeleteAtIsNull(String fournisseurId);

    /**
     * Rows for different fournisseurIds come back mixed in one list, so callers must group them by
     * fournisseurId.
     */
    List<SupplierCollaborator> findAllByFournisseurIdInAndDeleteAtIsNull(Collection<String> fournisseurIds);
}
