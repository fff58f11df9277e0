/*
 * Adds the boolean column facture.from_resto, not null and defaulting to false, when the public
 * facture table exists without it. During bean initialisation, init runs addColumnIfAbsent in a
 * new transaction that first sets lock_timeout to 30s for that transaction. A lock-timeout failure
 * is retried for up to four attempts with growing pauses, while any other failure is logged and
 * swallowed so that startup continues. Presence checks go through information_schema, so a rerun
 * makes no change.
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
 * Ajoute {@code facture.from_resto} si absente. Idempotent via
 * {@code information_schema.columns}. Pas de {@code ALTER TABLE} si déjà présente.
 *
 * <p>Réessaie en cas de dépassement du délai de verrou.
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 4)
public class FactureFromRestoColumnMigration {

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    public FactureFromRestoColumnMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW keeps each attempt in its own transaction, so a rolled-back attempt leaves
        // nothing behind for the next.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @PostConstruct
    public void init() {
        final int maxAttempts = 4;
        // Attempts 1 to 3 may be retried, and a failure on attempt 4 is only logged.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                transactionTemplate.execute(status -> {
                    // set_config with is_local true limits the 30 s lock wait to this attempt's
                    // transaction, including the ALTER TABLE.
                    entityManager.createNativeQuery(
                            "SELECT set_config('lock_timeout', '30s', true)").getSingleResult();
                    addColumnIfAbsent();
                    return null;
                });
                // Success ends the loop, so no further attempts run.
                return;
            } catch (RuntimeException ex) {
                if (isLockTimeout(ex) && attempt < maxAttempts) {
                    log.warn("FactureFromRestoColumnMigration: verrou occupé, nouvel essai {}/{}", attempt, maxAttempts);
                    // Pauses grow linearly: 2 s after attempt 1, 4 s after attempt 2, 6 s after
                    // attempt 3.
                    sleepQuietly(2000L * attempt);
                } else {
                    // The error is not rethrown, so the bean still initialises, and the backfill
                    // later logs the column as absent and defers.
                    log.error("FactureFromRestoColumnMigration: échouée: {}", ex.getMessage(), ex);
                    return;
                }
            }
        }
    }

    private void addColumnIfAbsent() {
        // A missing table also skips, so no ALTER runs before the table exists.
        if (!tableExists("facture") || columnExists("facture", "from_resto")) {
            log.info("FactureFromRestoColumnMigration: facture.from_resto déjà présente ou table absente, aucun ALTER");
            return;
        }
        // NOT NULL DEFAULT FALSE fills existing rows with false, which is the value the backfill's
        // WHERE from_resto = FALSE selects.
        entityManager.createNativeQuery(
                        "ALTER TABLE " + quoteIdent("facture") + " ADD COLUMN "
                                + quoteIdent("from_resto") + " BOOLEAN NOT NULL DEFAULT FALSE")
                .executeUpdate();
        log.info("FactureFromRestoColumnMigration: facture.from_resto ajoutée");
    }

    private boolean tableExists(String tableName) {
        Number count = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.tables\n"
                                + "WHERE table_schema = 'public' AND table_name = :tableName\n")
                .setParameter("tableName", tableName)
                .getSingleResult();
        return count.longValue() > 0;
    }

    private boolean columnExists(String tableName, String columnName) {
        Number count = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.columns\n"
                                + "WHERE table_schema = 'public'\n"
                                + "  AND table_name = :tableName\n"
                                + "  AND column_name = :columnName\n")
                .setParameter("tableName", tableName)
                .setParameter("columnName", columnName)
                .getSingleResult();
        return count.longValue() > 0;
    }

    private static String quoteIdent(String name) {
        // Doubles embedded quotes and wraps the name in quotes, for example facture becomes
        // "facture" and a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static boolean isLockTimeout(Throwable error) {
        // Walks the whole cause chain because the database error may be wrapped in persistence or
        // transaction exceptions, and matches "lock timeout" case-insensitively.
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && message.toLowerCase().contains("lock timeout")) {
                return true;
            }
        }
        return false;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the pause ends early and the next attempt starts at
            // once.
            Thread.currentThread().interrupt();
        }
    }
}
