/*
 * Adds the CAISSE_VENTE_OFFERT role key to every "Super Admin" access role once, when the
 * application is ready, and records the run with a ledger row. onReady runs applyOnce in a new
 * transaction, so the role updates and the marker commit or roll back together. Because the marker
 * is checked first, later starts write nothing. addMissingKey only adds: existing keys are kept,
 * and a role that already has the key is not saved again.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class CaisseVenteOffertRoleKeyMigration {

    private static final Logger log = LoggerFactory.getLogger(CaisseVenteOffertRoleKeyMigration.class);

    public static final String MIGRATION_KEY = "caisse_vente_offert_role_key_v1";
    /**
     * Structure id paired with MIGRATION_KEY, both for the existence check and for the marker row.
     */
    public static final String LEDGER_STRUCTURE_ID = "00000000-0000-0000-0000-000000000000";
    public static final String SUPER_ADMIN = "Super Admin";
    private static final String CLE = RoleKey.CAISSE_VENTE_OFFERT.getName();

    private final AccessRoleRepository accessRoleRepository;
    private final AppStartupMigrationRepository migrationRepository;
    private final TransactionTemplate transactionTemplate;

    public CaisseVenteOffertRoleKeyMigration(
            AccessRoleRepository accessRoleRepository,
            AppStartupMigrationRepository migrationRepository,
            PlatformTransactionManager transactionManager) {
        this.accessRoleRepository = accessRoleRepository;
        this.migrationRepository = migrationRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives the migration its own transaction, separate from any transaction
        // already open on the calling thread.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        transactionTemplate.executeWithoutResult(status -> applyOnce());
    }

    void applyOnce() {
        if (migrationRepository.existsByMigrationKeyAndStructureId(MIGRATION_KEY, LEDGER_STRUCTURE_ID)) {
            log.info("CaisseVenteOffertRoleKeyMigration: {} déjà exécutée, aucune écriture", MIGRATION_KEY);
            return;
        }

        // The name match is repeated below with equalsIgnoreCase, and null roles or null names are
        // skipped. As a result, only roles named "Super Admin", ignoring case, are changed.
        List<AccessRole> roles = accessRoleRepository.findByRoleNameIgnoreCase(SUPER_ADMIN);
        int updated = 0;

        for (AccessRole role : roles) {
            if (role == null || role.getRoleName() == null) continue;
            if (!SUPER_ADMIN.equalsIgnoreCase(role.getRoleName())) continue;
            if (addMissingKey(role)) {
                accessRoleRepository.save(role);
                updated++;
            }
        }

        // The marker is written even when no role needed the key, so a database with no Super
        // Admin role is not scanned again either. Its id comes from AppStartupMigration.buildId
        // for the same structure id and key.
        AppStartupMigration marker = new AppStartupMigration();
        marker.setId(AppStartupMigration.buildId(LEDGER_STRUCTURE_ID, MIGRATION_KEY));
        marker.setMigrationKey(MIGRATION_KEY);
        marker.setStructureId(LEDGER_STRUCTURE_ID);
        marker.setExecutedAt(OffsetDateTime.now());
        marker.setNote("Ajout additif de CAISSE_VENTE_OFFERT au rôle Super Admin");
        migrationRepository.save(marker);

        log.info("CaisseVenteOffertRoleKeyMigration: {} rôle(s) Super Admin complété(s), marqueur posé", updated);
    }

    static boolean addMissingKey(AccessRole role) {
        List<String> current = role.getRoles();
        // Works on a new list instead of changing the entity's list in place. A null list becomes
        // a list holding only the key.
        List<String> next = current == null ? new ArrayList<>() : new ArrayList<>(current);
        if (next.contains(CLE)) {
            return false;
        }
        next.add(CLE);
        role.setRoles(next);
        return true;
    }
}
