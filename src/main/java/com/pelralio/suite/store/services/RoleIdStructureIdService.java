/*
 * Declares operations on RoleIdStructureId records, which the signatures tie to a user account, a
 * structure, a role and an API object id. The lookups by each key return lists, and only the
 * lookup by id returns an Optional, so callers handle absence there.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RoleIdStructureId;

import java.util.List;
import java.util.Optional;

public interface RoleIdStructureIdService {
    
    RoleIdStructureId createRoleIdStructureId(RoleIdStructureId roleIdStructureId);
    
    RoleIdStructureId updateRoleIdStructureId(RoleIdStructureId roleIdStructureId);
    
    List<RoleIdStructureId> saveAllRoleIdStructureIds(List<RoleIdStructureId> roleIdStructureIds);
    
    void deleteRoleIdStructureId(String id);
    
    Optional<RoleIdStructureId> getRoleIdStructureIdById(String id);
    
    List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountId(String userAccountId);
    
    List<RoleIdStructureId> getRoleIdStructureIdsByStructureId(String structureId);
    
    List<RoleIdStructureId> getRoleIdStructureIdsByRoleId(String roleId);
    
    /**
     * Combines the user-account and structure filters; it still returns a list, so the signature
     * allows more than one record per pair.
     */
    List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountIdAndStructureId(String userAccountId, String structureId);
    
    List<RoleIdStructureId> getRoleIdStructureIdsByApiObjetId(String apiObjetId);
    
    /**
     * Removes a user from a given structure.
     */
    void removeUserFromStructure(String userAccountId, String structureId);
}
