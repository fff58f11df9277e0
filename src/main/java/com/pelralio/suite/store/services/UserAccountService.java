/*
 * Contract for user accounts: creation from an entity or from a collaborator request, batch save,
 * update, deletion, enabling and disabling, lookups by id, phone, email or related object id, and
 * paged searches by text and structure with optional column filters. It also manages links between
 * users, structures, roles and departements, the user's current structure and password changes,
 * plus admin queries that separate logically deleted accounts from active ones.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserAccountService {
    UserAccount createUserAccount(UserAccount userAccount);
    /**
     * Takes a request DTO rather than a ready UserAccount entity.
     */
    UserAccount createUserAccountCollaborateur(CreateUserAccountRequest request);
    List<UserAccount> saveAllUserAccounts(List<UserAccount> userAccounts);
    UserAccount updateUserAccount(UserAccount userAccount);
    /**
     * Distinct from softDeleteUser and restoreUser below, which the admin section describes as
     * logical deletion.
     */
    void deleteUserAccount(String userAccountId);
    Optional<UserAccount> getUserAccountById(String id);
    Optional<UserAccount> getUserAccountByPhone(String phone);
    Optional<UserAccount> getUserAccountByEmail(String email);
    List<UserAccount> getAllUserAccounts();
    List<UserAccount> findAllByApiObjetId(String apiObjetId);
    Page<UserAccount> getUserAccountsByStructureId(String structureId, Pageable pageable);
    /**
     * Overloaded below with a list of column filters that the comment says are applied server
     * side.
     */
    Page<UserAccount> findAllUserAccounts(String search, String structureId, Pageable pageable);

    /**
     * Recherche avec filtres de colonnes appliques cote serveur.
     */
    Page<UserAccount> findAllUserAccounts(String search, String structureId, Pageable pageable,
            List<ColumnFilterDTO> columnFilters);
    /**
     * Disabling and enabling both take an id and return the resulting account.
     */
    UserAccount disableUser(String userAccountId);
    UserAccount enableUser(String userAccountId);
    List<RoleIdStructureId> getAllRoleIdStructureId(String structureId);
    /**
     * Same role-structure pairs as the previous method, narrowed to one user account.
     */
    List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountIdAndStructureId(String userAccountId, String structureId);
    List<DepartementStructureid> getAllDepartementStructureId(String structureId);
    List<DepartementStructureid> getAllDepartementStructureIdByApiObjetId(String apiObjetId);
    List<DepartementStructureid> saveAllDepartementStructureIds(List<DepartementStructureid> departementStructureIds);
    boolean existsByPhone(String phone);
    boolean existsByEmail(String email);
    /**
     * excludeUserId names one account to leave out of the matricule check.
     */
    boolean existsActiveMatriculeInStructure(String structureId, String matricule, String excludeUserId);
    Optional<UserAccount> findActiveByStructureIdAndMatricule(String structureId, String matricule);
    UserAccount associateUserToStructure(String userAccountId, String structureId, String roleId, boolean isActive);
    /**
     * Looks the user up by phone; the overload that follows also takes a departement id.
     */
    UserAccount associateUserToStructureByPhone(String telephone, String structureId, String roleId, boolean isActive);
    UserAccount associateUserToStructureByPhone(String telephone, String structureId, String roleId, boolean isActive, String departementId);
    UserAccount dissociateUserToStructure(String userAccountId, String structureId);
    /**
     * Switches which linked structure is the account's current one.
     */
    UserAccount changeCurrentStructure(String userAccountId, String newStructureId);
    UserAccount changePassword(String userAccountId, String newPassword);

    // ========== Admin-only queries ==========
    /** Recherche les comptes actifs (non supprimes logiquement). */
    Page<UserAccount> findActiveForAdmin(String search, Pageable pageable);

    /** Recherche uniquement les comptes supprimes logiquement. */
    Page<UserAccount> findDeletedForAdmin(String search, Pageable pageable);

    /** Supprime logiquement un compte utilisateur. */
    UserAccount softDeleteUser(String userAccountId);

    /** Restaure un compte utilisateur supprime logiquement. */
    UserAccount restoreUser(String userAccountId);
}
