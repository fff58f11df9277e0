/*
 * When the application is ready, adds the ABONNEMENT_VIEW and ABONNEMENT_RENOUVELER keys to every
 * stored access role that lacks either one, then saves a marker row. The presence of that marker
 * makes every later startup skip all the work. The role updates and the marker are written in one
 * new transaction. An error therefore rolls back everything, including the marker, and the
 * migration runs again at the next startup.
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
 * Complète les rôles fonctionnels existants avec {@code ABONNEMENT_VIEW} et
 * {@code ABONNEMENT_RENOUVELER}, sans créer ni renommer de rôle.
 */
@Slf4j
@Component
public class AbonnementRoleKeysMigration {

    /**
     * Together with LEDGER_STRUCTURE_ID, this key forms the marker's id through
     * AppStartupMigration.buildId and the existence check in applyOnce. Changing either value
     * makes the migration run again.
     */
    public static final String MIGRATION_KEY = "abonnement_role_keys_v1";
    /* Identifiant de structure sentinelle du marqueur global de migration. */
    public static final String LEDGER_STRUCTURE_ID = "00000000-0000-0000-0000-000000000000";

    private static final String VIEW = RoleKey.ABONNEMENT_VIEW.getName();
    private static final String RENEW = RoleKey.ABONNEMENT_RENOUVELER.getName();

    private final AccessRoleRepository accessRoleRepository;
    private final AppStartupMigrationRepository migrationRepository;
    private final TransactionTemplate transactionTemplate;

    public AbonnementRoleKeysMigration(AccessRoleRepository accessRoleRepository,
                                       AppStartupMigrationRepository migrationRepository,
                                       PlatformTransactionManager transactionManager) {
        this.accessRoleRepository = accessRoleRepository;
        this.migrationRepository = migrationRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives the migration its own transaction even if onReady is called from
        // inside another one, so its commit or rollback does not depend on the caller's.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // Exceptions are not caught here, so a failure rolls back the transaction and is passed on
        // to the event publisher.
        transactionTemplate.executeWithoutResult(status -> applyOnce());
    }

    void applyOnce() {
        if (migrationRepository.existsByMigrationKeyAndStructureId(MIGRATION_KEY, LEDGER_STRUCTURE_ID)) {
            log.info("AbonnementRoleKeysMigration: {} déjà exécutée, aucune écriture", MIGRATION_KEY);
            return;
        }
        // All roles, across every structure, are loaded into memory at once.
        List<AccessRole> roles = accessRoleRepository.findAll();
        int updated = 0;
        for (AccessRole role : roles) {
            // Null entries are skipped, and a role is saved only when addMissingKeys actually
            // changed it.
            if (role != null && addMissingKeys(role)) {
                accessRoleRepository.save(role);
                updated++;
            }
        }
        // The marker is written even when no role needed a change, so the check above also stops a
        // rerun in that case.
        AppStartupMigration marker = new AppStartupMigration();
        marker.setId(AppStartupMigration.buildId(LEDGER_STRUCTURE_ID, MIGRATION_KEY));
        marker.setMigrationKey(MIGRATION_KEY);
        marker.setStructureId(LEDGER_STRUCTURE_ID);
        marker.setExecutedAt(OffsetDateTime.now());
        marker.setNote("Ajout additif ABONNEMENT_VIEW et ABONNEMENT_RENOUVELER");
        migrationRepository.save(marker);
        log.info("AbonnementRoleKeysMigration: {} rôle(s) complété(s), marqueur posé", updated);
    }

    /**
     * Returns true only when the role was modified. Existing entries and their order are kept, and
     * only the missing keys are appended. For example, ["X", VIEW] becomes ["X", VIEW, RENEW], and
     * a null list becomes [VIEW, RENEW].
     */
    static boolean addMissingKeys(AccessRole role) {
        List<String> current = role.getRoles();
        boolean hasView = current != null && current.contains(VIEW);
        boolean hasRenew = current != null && current.contains(RENEW);
        if (hasView && hasRenew) {
            return false;
        }
        // Copies into a new ArrayList, so setRoles receives a fresh mutable list and the list read
        // from the role is never changed in place.
        List<String> next = current == null ? new ArrayList<>() : new ArrayList<>(current);
        if (!hasView) {
            next.add(VIEW);
        }
        if (!hasRenew) {
            next.add(RENEW);
        }
        role.setRoles(next);
        return true;
    }
}
