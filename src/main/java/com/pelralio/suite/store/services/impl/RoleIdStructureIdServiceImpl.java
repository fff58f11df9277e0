/*
 * Thin Spring service over RoleIdStructureIdRepository, linking user accounts, roles and
 * structures; each method hands its arguments straight to one repository call. Only creation sets
 * fields itself (both timestamps), and the methods share no state beyond the injected repository.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.services.RoleIdStructureIdService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleIdStructureIdServiceImpl implements RoleIdStructureIdService {

    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Override
    public RoleIdStructureId createRoleIdStructureId(RoleIdStructureId roleIdStructureId) {
        // Creation sets both timestamps from two separate now() calls, so updateAt can trail
        // createAt by a few nanoseconds.
        roleIdStructureId.setCreateAt(OffsetDateTime.now());
        roleIdStructureId.setUpdateAt(OffsetDateTime.now());
        return roleIdStructureIdRepository.save(roleIdStructureId);
    }

    @Override
    public RoleIdStructureId updateRoleIdStructureId(RoleIdStructureId roleIdStructureId) {
        // Saved exactly as given: updateAt is left as the caller set it, and there is no existence
        // check before saving.
        return roleIdStructureIdRepository.save(roleIdStructureId);
    }

    @Override
    public void deleteRoleIdStructureId(String id) {
        // Removes the row outright instead of setting deleteAt, so the deleteAt filter at 283
        // never sees it.
        roleIdStructureIdRepository.deleteById(id);
    }

    @Override
    public Optional<RoleIdStructureId> getRoleIdStructureIdById(String id) {
        return roleIdStructureIdRepository.findById(id);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountId(String userAccountId) {
        // Of the lookups here, only this one skips rows whose deleteAt is set; the structure,
        // role, user-and-structure and apiObjetId lookups return them as well.
        return roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userAccountId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByStructureId(String structureId) {
        return roleIdStructureIdRepository.findByStructureId(structureId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByRoleId(String roleId) {
        return roleIdStructureIdRepository.findByRoleId(roleId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountIdAndStructureId(String userAccountId,
            String structureId) {
        return roleIdStructureIdRepository.findByUserAccountIdAndStructureId(userAccountId, structureId);
    }

    @Override
    public void removeUserFromStructure(String userAccountId, String structureId) {
        // Removes every link of this user to this structure outright, whatever role each link
        // carries.
        roleIdStructureIdRepository.deleteByUserAccountIdAndStructureId(userAccountId, structureId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByApiObjetId(String apiObjetId) {
        return roleIdStructureIdRepository.findByApiObjetId(apiObjetId);
    }

    @Override
    public List<RoleIdStructureId> saveAllRoleIdStructureIds(List<RoleIdStructureId> roleIdStructureIds) {
        // Null or empty input returns a new mutable empty list without touching the repository.
        if (roleIdStructureIds == null || roleIdStructureIds.isEmpty()) {
            return new ArrayList<>();
        }
        return roleIdStructureIdRepository.saveAll(roleIdStructureIds);
    }
}
