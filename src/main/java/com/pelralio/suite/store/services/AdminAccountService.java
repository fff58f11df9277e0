/*
 * Declares admin-account management: lookups by id or username, full and console-only listings in
 * list and paged forms, creation, and changes to permissions, password, secret key, enabled state,
 * ban end and deletion.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.admin.dto.AdminAccountPermissions;
import com.pelralio.suite.store.models.AdminAccount;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AdminAccountService {

    Optional<AdminAccount> findById(String id);

    List<AdminAccount> findAll();

    Page<AdminAccount> findAll(Pageable pageable);

    List<AdminAccount> findConsoleAdmins();

    Page<AdminAccount> findConsoleAdmins(Pageable pageable);

    Optional<AdminAccount> findByUsername(String username);

    /**
     * Receives the raw password and the secret key together with the permissions to assign.
     */
    AdminAccount create(String actor, String username, String rawPassword, String secretKey,
            AdminAccountPermissions permissions);

    /**
     * This and each later mutator take the acting account's id first and the target admin's id
     * second.
     */
    AdminAccount updatePermissions(String actorId, String adminId, AdminAccountPermissions permissions);

    void updatePassword(String actorId, String adminId, String rawPassword);

    void updateSecretKey(String actorId, String adminId, String secretKey);

    void setEnabled(String actorId, String adminId, boolean enabled);

    void setBannedUntil(String actorId, String adminId, OffsetDateTime bannedUntil);

    void delete(String actorId, String adminId);
}
