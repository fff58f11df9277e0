/*
 * Provides creation, update, soft deletion, restoration and lookup of access roles over three
 * repositories. Deletion never removes a row: it stamps deleteAt, and only after confirming that
 * no user account and no active role–structure link still references the role. Updates of an
 * existing role merge its stored guide configuration with the incoming one before saving. Admin
 * listings split roles into active and deleted sets by deleteAt, and user-role lookup goes through
 * the role–structure link table.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AccessRoleGuideConfigGuard;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.specifications.AccessRoleSpecification;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccessRoleServiceImpl implements AccessRoleService {

    @Autowired
    private AccessRoleRepository accessRoleRepository;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Override
    public AccessRole createAccessRole(AccessRole accessRole) {
        accessRole.setCreateAt(OffsetDateTime.now());
        accessRole.setUpdateAt(OffsetDateTime.now());
        return accessRoleRepository.save(accessRole);
    }

    @Override
    public AccessRole updateAccessRole(AccessRole accessRole) {
        // The guide-config merge runs only for a non-blank id whose row exists; a role that is not
        // stored yet is saved with its guide config as given.
        if (accessRole != null && accessRole.getId() != null && !accessRole.getId().isBlank()) {
            accessRoleRepository.findById(accessRole.getId()).ifPresent(existing ->
                accessRole.setGuideConfig(AccessRoleGuideConfigGuard.merge(existing.getGuideConfig(), accessRole.getGuideConfig())));
        }
        accessRole.setUpdateAt(OffsetDateTime.now());
        return accessRoleRepository.save(accessRole);
    }

    @Override
    public void deleteAccessRole(String id) {
        // Delegates to the soft delete, so "delete" always keeps the row and is subject to the
        // same reference checks.
        softDeleteAccessRole(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public AccessRole softDeleteAccessRole(String id) {
        // Any account with this role blocks deletion, and the message adapts to the count: 1 gives
        // the singular text, 3 gives "associé à 3 utilisateurs".
        List<UserAccount> usersWithRole = userAccountRepository.findByRoleId(id);

        if (usersWithRole != null && !usersWithRole.isEmpty()) {
            int userCount = usersWithRole.size();
            String message;
            if (userCount == 1) {
                message = "Impossible de supprimer ce rôle : il est associé à 1 utilisateur. Veuillez réassigner ou supprimer l'utilisateur avant de supprimer le rôle.";
            } else {
                message = "Impossible de supprimer ce rôle : il est associé à " + userCount + " utilisateurs. Veuillez réassigner ou supprimer les utilisateurs avant de supprimer le rôle.";
            }
            throw new IllegalStateException(message);
        }

        // Only links whose deleteAt is null block deletion; soft-deleted links are ignored.
        List<RoleIdStructureId> activeLinks = roleIdStructureIdRepository.findByRoleIdAndDeleteAtIsNull(id);
        if (!activeLinks.isEmpty()) {
            throw new IllegalStateException("Impossible de supprimer ce rôle : il est encore associé à des structures/utilisateurs.");
        }

        // The existence check comes after the reference checks, so an unknown id with no
        // references still fails with IllegalArgumentException. With rollbackFor =
        // Exception.class, any exception rolls the transaction back.
        AccessRole role = accessRoleRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Rôle introuvable avec l'identifiant: " + id));

        // Deleting an already deleted role is a no-op that returns it with its original
        // timestamps.
        if (role.getDeleteAt() == null) {
            OffsetDateTime now = OffsetDateTime.now();
            role.setDeleteAt(now);
            role.setUpdateAt(now);
            accessRoleRepository.save(role);
        }
        return role;
    }

    @Override
    public Optional<AccessRole> getAccessRoleById(String id) {
        return accessRoleRepository.findById(id);
    }

    @Override
    public Optional<AccessRole> getAccessRoleByRoleName(String roleName) {
        return accessRoleRepository.findByRoleName(roleName);
    }

    @Override
    public List<AccessRole> getAllAccessRoles() {
        return accessRoleRepository.findAll();
    }

    @Override
    public List<AccessRole> getAccessRolesByStructureId(String structureId) {
        return accessRoleRepository.findByStructureId(structureId);
    }

    @Override
    public List<AccessRole> getAllAccessByApiObjetId(String apiObjetId) {
        return accessRoleRepository.findAllByApiObjetId(apiObjetId);
    }

    @Override
    public Page<AccessRole> getAccessRolesByStructureId(String structureId, Pageable pageable) {
        return accessRoleRepository.findByStructureId(structureId, pageable);
    }

    @Override
    public Optional<AccessRole> getAccessRoleByStructureIdAndRoleName(String structureId, String roleName) {
        return accessRoleRepository.findByStructureIdAndRoleName(structureId, roleName);
    }

    @Override
    public boolean existsByRoleNameAndStructureId(String roleName, String structureId) {
        return accessRoleRepository.existsByRoleNameAndStructureId(roleName, structureId);
    }

    @Override
    public Page<AccessRole> findAllAccessRoles(String structureId, Pageable pageable, String filter) {
        // Passing null column filters sends this overload down the global-search path.
        return findAllAccessRoles(structureId, pageable, filter, null);
    }

    @Override
    public Page<AccessRole> findAllAccessRoles(String structureId, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        // Si des filtres par colonne sont présents, utiliser les Specifications
        if (columnFilters != null && !columnFilters.isEmpty()) {
            // Column filters switch to a Specification that combines the structure, the global
            // filter and each column filter; without them the repository's fixed query is used.
            return accessRoleRepository.findAll(
                AccessRoleSpecification.findByStructureIdWithFilters(structureId, filter, columnFilters),
                pageable
            );
        }
        
        // Sinon, utiliser la méthode existante de recherche globale
        return accessRoleRepository.findAllByStructureIdWithFilter(structureId, filter, pageable);
    }

    /**
     * Collects the role ids of the user's active links into a set, so a role linked through
     * several structures is looked up once. Ids with no stored role are dropped silently, and the
     * result order is not guaranteed because it comes from a set.
     */
    @Override
    public List<AccessRole> getAllAccessRolesByUserId(String userId) {
        // Récupérer tous les RoleIdStructureId actifs pour cet utilisateur
        List<RoleIdStructureId> roleIdStructureIds = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId);
        
        // Extraire les IDs de rôles
        Set<String> roleIds = roleIdStructureIds.stream()
                .map(RoleIdStructureId::getRoleId)
                .collect(Collectors.toSet());
        
        // Récupérer les rôles correspondants
        return roleIds.stream()
                .map(roleId -> accessRoleRepository.findById(roleId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    @Override
    public Page<AccessRole> findActiveForAdmin(String q, Pageable pageable) {
        // A blank or null query lists all matching roles; otherwise the trimmed text is searched.
        if (q != null && !q.isBlank()) {
            return accessRoleRepository.searchActive(q.trim(), pageable);
        }
        return accessRoleRepository.findAllByDeleteAtIsNullOrderByCreateAtDesc(pageable);
    }

    @Override
    public Page<AccessRole> findDeletedForAdmin(String q, Pageable pageable) {
        if (q != null && !q.isBlank()) {
            return accessRoleRepository.searchDeleted(q.trim(), pageable);
        }
        return accessRoleRepository.findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public AccessRole restoreAccessRole(String id) {
        AccessRole role = accessRoleRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Rôle introuvable avec l'identifiant: " + id));
        // Restoring does not recheck anything and works even on a role that is not deleted, in
        // which case it only refreshes updateAt.
        role.setDeleteAt(null);
        role.setUpdateAt(OffsetDateTime.now());
        return accessRoleRepository.save(role);
    }

    @Override
    public List<AccessRole> insertAll(List<AccessRole> accessRoles) {
        // A null or empty input makes no repository call and returns a new empty mutable list.
        if (accessRoles != null && !accessRoles.isEmpty()) {
            return accessRoleRepository.saveAll(accessRoles);
        }
        return new ArrayList<>();
    }
}
