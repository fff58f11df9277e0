/*
 * Adds the six presence permission keys to every access role named Super Admin, ignoring case,
 * once per database. onReady runs applyOnce in a new transaction, so the marker check, the role
 * saves and the marker insert commit or roll back together. The marker, keyed by MIGRATION_KEY and
 * LEDGER_STRUCTURE_ID, is written even when no role changed. Roles created or renamed afterwards
 * are therefore never completed by this class.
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
 * Migration idempotente (additive) des rôles déjà existants :
 * ajoute les 6 clés présence à tout rôle nommé « Super Admin ».
 * - Ne crée jamais de rôle ;
 * - ne supprime jamais de clé : n'ajoute que les clés absentes ;
 * - exécution unique via le marqueur app_startup_migration, commité
 * dans sa propre transaction (REQUIRES_NEW).
 */
@Slf4j
@Component
public class PresenceRoleKeysMigration {

	/**
	 * Changing this key makes the migration run again at the next start, since the ledger lookup
	 * and the marker both use it.
	 */
	public static final String MIGRATION_KEY = "presence_role_keys_v1";
	public static final String LEDGER_STRUCTURE_ID = "00000000-0000-0000-0000-000000000000";
	public static final String SUPER_ADMIN = "Super Admin";

	/**
	 * Missing keys are appended to a role in this order.
	 */
	private static final List<String> CLES = List.of(
			RoleKey.PRESENCE_VIEW.getName(),
			RoleKey.PRESENCE_PARAMETRER.getName(),
			RoleKey.PRESENCE_ENROLER.getName(),
			RoleKey.PRESENCE_POINTER_CAISSE.getName(),
			RoleKey.PRESENCE_CORRIGER.getName(),
			RoleKey.PRESENCE_CLOTURER.getName());

	private final AccessRoleRepository accessRoleRepository;
	private final AppStartupMigrationRepository migrationRepository;
	private final TransactionTemplate transactionTemplate;

	public PresenceRoleKeysMigration(AccessRoleRepository accessRoleRepository,
			AppStartupMigrationRepository migrationRepository,
			PlatformTransactionManager transactionManager) {
		this.accessRoleRepository = accessRoleRepository;
		this.migrationRepository = migrationRepository;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
		this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
	}

	@EventListener(ApplicationReadyEvent.class)
	public void onReady() {
		this.transactionTemplate.executeWithoutResult(status -> applyOnce());
	}

	void applyOnce() {
		// A marker from an earlier run skips every write, even for roles that have since lost some
		// of these keys.
		if (this.migrationRepository.existsByMigrationKeyAndStructureId(MIGRATION_KEY, LEDGER_STRUCTURE_ID)) {
			log.info("PresenceRoleKeysMigration: {} déjà exécutée, aucune écriture", MIGRATION_KEY);
			return;
		}
		int mis = 0;
		for (AccessRole role : this.accessRoleRepository.findByRoleNameIgnoreCase(SUPER_ADMIN)) {
			// Rows with no name are skipped, and the equalsIgnoreCase check keeps only exact
			// matches of the name, ignoring case, whatever the repository query returns.
			if (role == null || role.getRoleName() == null)
				continue;
			if (!SUPER_ADMIN.equalsIgnoreCase(role.getRoleName()))
				continue;
			// Only roles that actually gained a key are saved and counted.
			if (addMissingKeys(role)) {
				this.accessRoleRepository.save(role);
				mis++;
			}
		}
		AppStartupMigration marker = new AppStartupMigration();
		// The id is built from the same structure id and key that the lookup checks, so the next
		// start finds this marker.
		marker.setId(AppStartupMigration.buildId(LEDGER_STRUCTURE_ID, MIGRATION_KEY));
		marker.setMigrationKey(MIGRATION_KEY);
		marker.setStructureId(LEDGER_STRUCTURE_ID);
		marker.setExecutedAt(OffsetDateTime.now());
		marker.setNote("Ajout additif des droits PRESENCE au rôle Super Admin");
		this.migrationRepository.save(marker);
		log.info("PresenceRoleKeysMigration: {} rôle(s) Super Admin complété(s), marqueur posé", mis);
	}

	/** Ajoute uniquement les clés absentes ; renvoie true si le rôle a été modifié. */
	static boolean addMissingKeys(AccessRole role) {
		// The method works on a copy and treats a null list as empty. For example, a role holding
		// the PRESENCE_VIEW key and one unrelated key ends up with those two followed by the other
		// five presence keys. Existing entries, duplicates included, are kept as they are.
		List<String> current = role.getRoles();
		List<String> next = (current == null) ? new ArrayList<>() : new ArrayList<>(current);
		boolean changed = false;
		for (String cle : CLES) {
			if (!next.contains(cle)) {
				next.add(cle);
				changed = true;
			}
		}
		// Returning before setRoles leaves an already complete role untouched, so applyOnce does
		// not save it.
		if (!changed)
			return false;
		role.setRoles(next);
		return true;
	}
}
