/*
 * Once the application is ready, this runs a new transaction that adds the
 * RESTO_COMMANDES_DEGUSTATION key to each access role named Super Admin (case ignored) that lacks
 * it, then saves a marker row keyed by MIGRATION_KEY and LEDGER_STRUCTURE_ID. A later startup that
 * finds the marker writes nothing. A failure before the commit rolls back both the role updates
 * and the marker, so the next start tries again.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.AppStartupMigration;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.AppStartupMigrationRepository;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Ajoute {@code RESTO_COMMANDES_DEGUSTATION} aux
 * {@code access_role.roles} de tout rôle nommé {@code "Super Admin"}.
 *
 * Idempotente et additive : aucune clé existante n'est retirée ni modifiée.
 * Rejouable au redémarrage sans effet (marqueur déjà posé).
 *
 * @see com.pelralio.suite.store.models.enums.RoleKey#RESTO_COMMANDES_DEGUSTATION
 */
@Slf4j
@Component
public class RestoCommandesDegustationRoleKeyMigration {

    public static final String MIGRATION_KEY = "resto_commandes_degustation_role_key_v1";
    /** Sentinelle globale : l'ajout ne cible aucune tenant en particulier. */
    public static final String LEDGER_STRUCTURE_ID = "00000000-0000-0000-0000-000000000000";
    public static final String SUPER_ADMIN = "Super Admin";

    /**
     * Resolved once from the enum when the class loads; addMissingKey compares and appends this
     * stored string, not the enum constant.
     */
    private static final String CLE = RoleKey.RESTO_COMMANDES_DEGUSTATION.getName();

    private final AccessRoleRepository accessRoleRepository;
    private final AppStartupMigrationRepository migrationRepository;
    private final TransactionTemplate transactionTemplate;

    public RestoCommandesDegustationRoleKeyMigration(AccessRoleRepository accessRoleRepository,
                                                      AppStartupMigrationRepository migrationRepository,
                                                      PlatformTransactionManager transactionManager) {
        this.accessRoleRepository = accessRoleRepository;
        this.migrationRepository = migrationRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // The run gets its own REQUIRES_NEW transaction, so role saves and the marker commit or
        // roll back as one unit.
        transactionTemplate.executeWithoutResult(status -> applyOnce());
    }

    /** Idempotent, additif, horodaté via le marqueur. */
    void applyOnce() {
        if (migrationRepository.existsByMigrationKeyAndStructureId(MIGRATION_KEY, LEDGER_STRUCTURE_ID)) {
            log.info("RestoCommandesDegustationRoleKeyMigration: {} déjà exécutée, aucune écriture", MIGRATION_KEY);
            return;
        }

        // The repository lookup already ignores case; the loop repeats the name check and skips
        // null roles or null names.
        List<AccessRole> roles = accessRoleRepository.findByRoleNameIgnoreCase(SUPER_ADMIN);
        int updated = 0;
        for (AccessRole role : roles) {
            if (role == null || role.getRoleName() == null || !SUPER_ADMIN.equalsIgnoreCase(role.getRoleName())) {
                continue;
            }
            // Only roles whose list actually changed are saved and counted, so a role that already
            // holds the key causes no write.
            if (addMissingKey(role)) {
                accessRoleRepository.save(role);
                updated++;
            }
        }

        // The marker is saved even when no role was updated, so a Super Admin role created later
        // does not receive the key from this migration.
        AppStartupMigration marker = new AppStartupMigration();
        marker.setId(AppStartupMigration.buildId(LEDGER_STRUCTURE_ID, MIGRATION_KEY));
        marker.setMigrationKey(MIGRATION_KEY);
        marker.setStructureId(LEDGER_STRUCTURE_ID);
        marker.setExecutedAt(OffsetDateTime.now());
        marker.setNote("Ajout additif de RESTO_COMMANDES_DEGUSTATION au rôle Super Admin");
        migrationRepository.save(marker);

        log.info("RestoCommandesDegustationRoleKeyMigration: {} rôle(s) Super Admin complété(s), marqueur posé", updated);
    }

    /** Ajoute la clé si absente. Retourne true si le rôle a été modifié. */
    static boolean addMissingKey(AccessRole role) {
        List<String> current = role.getRoles();
        // Works on a copy and sets the new list back, so the list the role held before is not
        // changed in place; a null list starts empty. Example: ["X"] becomes ["X", CLE] and
        // returns true, while a list already holding CLE returns false unchanged.
        List<String> next = current == null ? new ArrayList<>() : new ArrayList<>(current);
        if (next.contains(CLE)) {
            return false;
        }
        next.add(CLE);
        role.setRoles(next);
        return true;
    }
}
