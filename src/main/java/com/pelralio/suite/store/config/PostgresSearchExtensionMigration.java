/*
 * Enables the pg_trgm and fuzzystrmatch PostgreSQL extensions when the bean is initialized. Each
 * attempt runs in its own new transaction with a 30-second limit on lock waits. A lock-timeout
 * failure is retried, up to four attempts in total, with growing pauses. Any other failure, or a
 * failure on the last attempt, is logged and startup continues without the extensions.
 */
package com.pelralio.suite.store.config;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Active les extensions PostgreSQL utilisées pour la recherche floue.
 * Utilise une transaction dédiée et fait plusieurs tentatives en cas
 * de dépassement du délai d'attente de verrou.
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 6)
public class PostgresSearchExtensionMigration {

	@PersistenceContext
	private EntityManager em;

	private final TransactionTemplate transactionTemplate;

	public PostgresSearchExtensionMigration(PlatformTransactionManager transactionManager) {
		this.transactionTemplate = new TransactionTemplate(transactionManager);
		// REQUIRES_NEW gives each attempt its own transaction, so a failed attempt rolls back
		// alone instead of marking an outer transaction rollback-only.
		this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
	}

	@PostConstruct
	public void init() {
		final int maxAttempts = 4;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			try {
				this.transactionTemplate.execute(status -> {
					// Passing true as the third argument to set_config scopes lock_timeout to the
					// current transaction, so the 30-second limit ends with the attempt.
					this.em.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)").getSingleResult();
					createSearchExtensions();
					return null;
				});
				return;
			} catch (RuntimeException e) {
				if (isLockTimeout(e) && attempt < maxAttempts) {
					log.warn("PostgresSearchExtensionMigration: verrou occupé, nouvel essai {}/{}", attempt, maxAttempts);
					// The pauses grow linearly, at 2 s after attempt 1, 4 s after attempt 2 and 6
					// s after attempt 3, and attempt 4 is never retried.
					sleepQuietly(2000L * attempt);
					continue;
				}
				log.error("PostgresSearchExtensionMigration: échouée: {}", e.getMessage(), e);
				return;
			}
		}
	}

	private void createSearchExtensions() {
		this.em.createNativeQuery("CREATE EXTENSION IF NOT EXISTS pg_trgm").executeUpdate();
		this.em.createNativeQuery("CREATE EXTENSION IF NOT EXISTS fuzzystrmatch").executeUpdate();
		log.info("PostgresSearchExtensionMigration: pg_trgm et fuzzystrmatch OK");
	}

	private static boolean isLockTimeout(Throwable e) {
		// The whole cause chain is walked because persistence exceptions wrap the driver error,
		// and a case-insensitive "lock timeout" in any message on the chain counts as a match.
		for (Throwable t = e; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null && msg.toLowerCase().contains("lock timeout")) {
				return true;
			}
		}
		return false;
	}

	private static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than cleared, but the retry loop still goes on
			// to the next attempt.
			Thread.currentThread().interrupt();
		}
	}
}
