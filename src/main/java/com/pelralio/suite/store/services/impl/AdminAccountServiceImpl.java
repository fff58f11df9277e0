/*
 * Manages admin console accounts. Lookups pass straight to the repository. Each change follows the
 * same order: requireActor resolves the acting admin by username, the target is loaded by id,
 * require and canManage check rights, and then the account is saved. Passwords and secret keys are
 * stored only as PasswordEncoder hashes. Super-admin accounts are shielded: only a super-admin may
 * change, disable or ban one, none can be deleted, and their permissions are always reset to full
 * access.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.admin.dto.AdminAccountPermissions;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;
import com.pelralio.suite.store.services.AdminAccountService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminAccountServiceImpl implements AdminAccountService {

    private final AdminAccountRepository adminAccountRepository;
    /**
     * Hashes both the login password and the secret key, so neither plain value is kept on the
     * account.
     */
    private final PasswordEncoder passwordEncoder;

    public AdminAccountServiceImpl(
        AdminAccountRepository adminAccountRepository,
        PasswordEncoder passwordEncoder
    ) {
        this.adminAccountRepository = adminAccountRepository;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public Optional<AdminAccount> findById(String id) {
        return adminAccountRepository.findById(id);
    }

    @Override
    public List<AdminAccount> findAll() {
        return adminAccountRepository.findAll();
    }

    @Override
    public Page<AdminAccount> findAll(Pageable pageable) {
        return adminAccountRepository.findAll(pageable);
    }

    @Override
    public List<AdminAccount> findConsoleAdmins() {
        return adminAccountRepository.findConsoleAdmins();
    }

    @Override
    public Page<AdminAccount> findConsoleAdmins(Pageable pageable) {
        return adminAccountRepository.findConsoleAdmins(pageable);
    }

    @Override
    public Optional<AdminAccount> findByUsername(String username) {
        // A null or blank name returns empty without a query. Otherwise the name is trimmed before
        // the case-insensitive lookup, so " Alice " finds "alice". requireActor relies on this for
        // every change.
        if (username == null || username.isBlank()) {
            return Optional.empty();
        }
        return adminAccountRepository.findByUsernameIgnoreCase(username.trim());
    }

    @Override
    @Transactional
    public AdminAccount create(
        String actorUsername,
        String username,
        String plainPassword,
        String plainSecretKey,
        AdminAccountPermissions permissions
    ) {
        AdminAccount actor = requireActor(actorUsername);
        // Only a super-admin or an account with the manage-admins flag may create accounts.
        require(actor.isSuperAdmin() || actor.isManageAdmins(), "Droits insuffisants pour créer un compte admin.");

        // The name is trimmed and lowercased before the case-insensitive duplicate check, so "Bob"
        // is refused when "bob" exists.
        String u = normalizeUsername(username);
        require(adminAccountRepository.findByUsernameIgnoreCase(u).isEmpty(), "Ce nom d'utilisateur existe déjà.");

        AdminAccount a = new AdminAccount();
        a.setUsername(u);
        a.setPasswordHash(passwordEncoder.encode(plainPassword));
        a.setSecretKeyHash(passwordEncoder.encode(plainSecretKey));
        // New accounts are never super-admins. They start enabled, with no ban, and take their
        // rights only from the normalized permissions.
        a.setSuperAdmin(false);
        a.setEnabled(true);
        a.setBannedUntil(null);
        permissions.normalized().applyTo(a);
        return adminAccountRepository.save(a);
    }

    @Override
    @Transactional
    public AdminAccount updatePermissions(
        String actorUsername,
        String id,
        AdminAccountPermissions permissions
    ) {
        AdminAccount actor = requireActor(actorUsername);
        // The target is loaded before the rights check, so an unknown id fails with "Compte
        // introuvable." whatever the actor's rights.
        AdminAccount target = adminAccountRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Compte introuvable."));

        require(actor.isSuperAdmin() || actor.isManageAdmins(), "Droits insuffisants.");
        // An actor with only manage-admins can't edit a super-admin. Such a target passes only
        // when the actor is a super-admin too.
        require(!target.isSuperAdmin() || actor.isSuperAdmin(), "Seul un super-admin peut modifier un super-admin.");

        // For a super-admin target the requested permissions are ignored and full access is
        // reapplied, so a super-admin never loses rights through this method.
        if (target.isSuperAdmin()) {
            AdminAccountPermissions.fullAccess().applyTo(target);
        } else {
            permissions.normalized().applyTo(target);
        }
        return adminAccountRepository.save(target);
    }

    @Override
    @Transactional
    public void updatePassword(String actorUsername, String id, String newPlainPassword) {
        AdminAccount actor = requireActor(actorUsername);
        AdminAccount target = adminAccountRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Compte introuvable."));

        // canManage lets a non-super actor through only with manage-admins, and only for a
        // non-super target.
        require(canManage(actor, target), "Droits insuffisants.");
        target.setPasswordHash(passwordEncoder.encode(newPlainPassword));
        adminAccountRepository.save(target);
    }

    @Override
    @Transactional
    public void updateSecretKey(String actorUsername, String id, String newPlainSecret) {
        AdminAccount actor = requireActor(actorUsername);
        AdminAccount target = adminAccountRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Compte introuvable."));

        require(canManage(actor, target), "Droits insuffisants.");
        target.setSecretKeyHash(passwordEncoder.encode(newPlainSecret));
        adminAccountRepository.save(target);
    }

    @Override
    @Transactional
    public void setEnabled(String actorUsername, String id, boolean enabled) {
        AdminAccount actor = requireActor(actorUsername);
        AdminAccount target = adminAccountRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Compte introuvable."));

        require(canManage(actor, target), "Droits insuffisants.");
        require(!target.isSuperAdmin() || actor.isSuperAdmin(), "Seul un super-admin peut désactiver un super-admin.");
        target.setEnabled(enabled);
        adminAccountRepository.save(target);
    }

    @Override
    @Transactional
    public void setBannedUntil(String actorUsername, String id, OffsetDateTime bannedUntil) {
        AdminAccount actor = requireActor(actorUsername);
        AdminAccount target = adminAccountRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Compte introuvable."));

        require(canManage(actor, target), "Droits insuffisants.");
        require(!target.isSuperAdmin() || actor.isSuperAdmin(), "Seul un super-admin peut bannir un super-admin.");
        target.setBannedUntil(bannedUntil);
        adminAccountRepository.save(target);
    }

    @Override
    @Transactional
    public void delete(String actorUsername, String id) {
        AdminAccount actor = requireActor(actorUsername);
        AdminAccount target = adminAccountRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Compte introuvable."));

        // The manage-admins flag is not enough here: only a super-admin may delete. No one can
        // delete a super-admin.
        require(actor.isSuperAdmin(), "Seul un super-admin peut supprimer un compte admin.");
        require(!target.isSuperAdmin(), "Impossible de supprimer le compte super-admin.");
        adminAccountRepository.delete(target);
    }

    /**
     * A super-admin can manage any account. Any other actor needs manage-admins and a target that
     * is not a super-admin. For example, manage-admins=true against a super-admin target gives
     * false.
     */
    private static boolean canManage(AdminAccount actor, AdminAccount target) {
        if (actor.isSuperAdmin()) {
            return true;
        }
        return actor.isManageAdmins() && !target.isSuperAdmin();
    }

    /**
     * Resolves the actor through findByUsername, so the name is trimmed and matched without case.
     * A blank or unknown actor raises IllegalStateException, unlike the IllegalArgumentException
     * used for target and rights failures.
     */
    private AdminAccount requireActor(String actorUsername) {
        return findByUsername(actorUsername)
            .orElseThrow(() -> new IllegalStateException("Acteur introuvable."));
    }

    /**
     * Turns every failed rule into an IllegalArgumentException carrying the given French message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Null or blank input is refused. Otherwise the name is trimmed and lowercased, so "  Admin "
     * becomes "admin".
     */
    private static String normalizeUsername(String username) {
        if (username == null || username.isBlank()) {
            throw new IllegalArgumentException("Nom d'utilisateur requis.");
        }
        return username.trim().toLowerCase();
    }
}
