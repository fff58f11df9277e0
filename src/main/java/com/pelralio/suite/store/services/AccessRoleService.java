/*
 * Declares access-role management: single and batch creation, updates, lookups by id, role name,
 * structure, user or API object id, searches with paging, and a soft-delete lifecycle with
 * restore. Several queries pair a role name with a structure id, as does the existence check.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.AccessRole;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AccessRoleService {

    AccessRole createAccessRole(AccessRole accessRole);
    
    AccessRole updateAccessRole(AccessRole accessRole);
    
    List<AccessRole> insertAll(List<AccessRole> accessRoles);
    
    void deleteAccessRole(String accessRoleId);
    
    Optional<AccessRole> getAccessRoleById(String id);
    
    Optional<AccessRole> getAccessRoleByRoleName(String roleName);
    
    List<AccessRole> getAllAccessRoles();
    
    List<AccessRole> getAllAccessByApiObjetId(String apiObjetId);

    List<AccessRole> getAccessRolesByStructureId(String structureId);

    Page<AccessRole> getAccessRolesByStructureId(String structureId, Pageable pageable);

    Optional<AccessRole> getAccessRoleByStructureIdAndRoleName(String structureId, String roleName);

    boolean existsByRoleNameAndStructureId(String roleName, String structureId);

    Page<AccessRole> findAllAccessRoles(String structureId, Pageable pageable, String search);

    /**
     * Adds per-column filters to the parameters of the overload above.
     */
    Page<AccessRole> findAllAccessRoles(String structureId, Pageable pageable, String search, List<ColumnFilterDTO> columnFilters);

    List<AccessRole> getAllAccessRolesByUserId(String userId);

    /**
     * Admin listings split roles into active and deleted ones, matching softDeleteAccessRole and
     * restoreAccessRole, which both return the affected role.
     */
    Page<AccessRole> findActiveForAdmin(String structureId, Pageable pageable);

    Page<AccessRole> findDeletedForAdmin(String structureId, Pageable pageable);

    AccessRole softDeleteAccessRole(String id);

    AccessRole restoreAccessRole(String id);
}
