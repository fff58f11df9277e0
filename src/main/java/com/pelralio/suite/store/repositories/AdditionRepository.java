/*
 * Spring Data JPA repository for Addition, keyed by String and supporting Specifications. Each
 * derived finder here skips soft-deleted rows, whether the lookup is by id, by structure with
 * paging, by panier or by current session.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Addition;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface AdditionRepository extends JpaRepository<Addition, String>, JpaSpecificationExecutor<Addition> {

    Optional<Addition> findByIdAndDeleteAtIsNull(String id);

    Page<Addition> findAllByStructureIdAndDeleteAtIsNull(String structureId, Pageable pageable);

    List<Addition> findAllByPanierIdAndDeleteAtIsNull(String panierId);

    List<Addition> findAllByCurrentSessionIdAndDeleteAtIsNull(String currentSessionId);
}
