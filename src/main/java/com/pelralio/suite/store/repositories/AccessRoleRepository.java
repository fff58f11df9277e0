/*
 * Spring Data JPA repository for AccessRole, keyed by String, with Specification support for
 * dynamic queries. Roles are scoped by structureId and soft-deleted through deleteAt; searchActive
 * lists live rows newest created first, searchDeleted lists deleted ones most recently updated
 * first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AccessRole;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessRoleRepository extends JpaRepository<AccessRole, String>, JpaSpecificationExecutor<AccessRole> {
    /**
     * Looks up across all structures; findByStructureIdAndRoleName narrows the lookup to one
     * structure.
     */
    Optional<AccessRole> findByRoleName(String roleName);

    List<AccessRole> findByStructureId(String structureId);

    List<AccessRole> findAllByApiObjetId(String apiObjetId);

    Page<AccessRole> findByStructureId(String structureId, Pageable pageable);

    List<AccessRole> findByStructureIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(String structureId);

    Page<AccessRole> findAllByDeleteAtIsNullOrderByCreateAtDesc(Pageable pageable);
    Page<AccessRole> findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(Pageable pageable);

    /**
     * Deleted roles are included.
     */
    @Query("SELECT r FROM AccessRole r WHERE r.structureId = :structureId AND r.roleName = :roleName")
    Optional<AccessRole> findByStructureIdAndRoleName(@Param("structureId") String structureId, @Param("roleName") String roleName);

    boolean existsByRoleNameAndStructureId(String roleName, String structureId);

    /**
     * Only active roles of the structure; null or empty filter matches all, otherwise
     * case-insensitive substring on role name or initial routes.
     */
    @Query("SELECT r FROM AccessRole r WHERE r.structureId = :structureId AND (r.deleteAt IS NULL) AND " +
            "(:filter IS NULL OR :filter = '' OR LOWER(r.roleName) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "LOWER(r.initialRoutes) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<AccessRole> findAllByStructureIdWithFilter(@Param("structureId") String structureId,
                                                   @Param("filter") String filter,
                                                   Pageable pageable);

    /**
     * Beyond the structure-scoped filter, q is also matched against the role id and structureId.
     */
    @Query("""
            SELECT r FROM AccessRole r
            WHERE r.deleteAt IS NULL
              AND (:q IS NULL OR :q = ''
                   OR LOWER(r.roleName) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(r.initialRoutes) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(r.id) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(r.structureId) LIKE LOWER(CONCAT('%', :q, '%')))
            ORDER BY r.createAt DESC
            """)
    Page<AccessRole> searchActive(@Param("q") String q, Pageable pageable);

    @Query("""
            SELECT r FROM AccessRole r
            WHERE r.deleteAt IS NOT NULL
              AND (:q IS NULL OR :q = ''
                   OR LOWER(r.roleName) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(r.initialRoutes) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(r.id) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(r.structureId) LIKE LOWER(CONCAT('%', :q, '%')))
            ORDER BY r.updateAt DESC
            """)
    Page<AccessRole> searchDeleted(@Param("q") String q, Pageable pageable);

    /**
     * Case-insensitive exact match across all structures, deleted roles included.
     */
    @Query("SELECT r FROM AccessRole r WHERE LOWER(r.roleName) = LOWER(:roleName)")
    List<AccessRole> findByRoleNameIgnoreCase(@Param("roleName") String roleName);
}
