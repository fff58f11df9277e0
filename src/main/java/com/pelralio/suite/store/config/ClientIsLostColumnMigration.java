/*
 * Brings client.is_lost to a NOT NULL boolean column with default FALSE while the bean is
 * initialized. init runs migrateIsLost in a new transaction with a transaction-local 30-second
 * lock timeout. It retries, up to four attempts in all, whenever the error chain mentions a lock
 * timeout. migrateIsLost reads information_schema for the public schema and takes one path: add
 * the column, do nothing, add only the default, or replace nulls and then set the default and NOT
 * NULL. Unexpected metadata is logged and the column is left alone. Runtime failures are logged,
 * not thrown.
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

@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 5)
public class ClientIsLostColumnMigration {

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    public ClientIsLostColumnMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @PostConstruct
    public void init() {
        // Pauses grow linearly: 2 s after attempt 1, 4 s after attempt 2 and 6 s after attempt 3.
        // A fourth failure is logged and the migration gives up.
        int maxAttempts = 4;
        // Retry with a growing pause when the table lock cannot be acquired in time
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                transactionTemplate.execute(status -> {
                    // The final true makes lock_timeout local to this transaction. The DDL then
                    // waits at most 30 s for the table lock, and the setting ends with commit or
                    // rollback.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)").getSingleResult();
                    migrateIsLost();
                    return null;
                });
                // Success returns at once. The loop continues only after a retryable lock timeout.
                return;
            } catch (RuntimeException e) {
                if (isLockTimeout(e) && attempt < maxAttempts) {
                    log.warn("ClientIsLostColumnMigration: verrou occupé, nouvel essai {}/{}", attempt, maxAttempts);
                    sleepQuietly(2000L * attempt);
                    continue;
                }
                log.error("ClientIsLostColumnMigration: échouée: {}", e.getMessage(), e);
                return;
            }
        }
    }

    private void migrateIsLost() {
        if (!tableExists("client")) {
            log.info("ClientIsLostColumnMigration: table client absente, aucun ALTER");
            return;
        }

        // ADD COLUMN with NOT NULL DEFAULT FALSE fills existing rows with FALSE in the same
        // statement, so this path needs no separate backfill.
        if (!columnExists("client", "is_lost")) {
            entityManager.createNativeQuery(
                    "ALTER TABLE " + quoteIdent("client")
                            + " ADD COLUMN " + quoteIdent("is_lost")
                            + " BOOLEAN NOT NULL DEFAULT FALSE")
                    .executeUpdate();
            log.info("ClientIsLostColumnMigration: client.is_lost ajoutée");
            return;
        }

        // Expects one row of data_type, is_nullable and column_default. Any other shape leaves the
        // column unchanged.
        Object[] meta = columnMetadata("client", "is_lost");
        if (meta == null || meta.length < 3) {
            log.error("ClientIsLostColumnMigration: métadonnées client.is_lost illisibles, aucune modification");
            return;
        }

        String dataType = meta[0] == null ? null : meta[0].toString();
        String isNullable = meta[1] == null ? null : meta[1].toString();
        Object columnDefault = meta[2];

        if (dataType == null || !"boolean".equalsIgnoreCase(dataType.trim())) {
            log.error("ClientIsLostColumnMigration: client.is_lost type inattendu ({}), aucune modification", dataType);
            return;
        }

        // information_schema reports is_nullable as YES or NO; only NO counts as NOT NULL here.
        boolean notNull = "NO".equalsIgnoreCase(isNullable == null ? null : isNullable.trim());

        // Any non-null default is accepted as already migrated, not only FALSE.
        if (notNull && columnDefault != null) {
            log.info("ClientIsLostColumnMigration: client.is_lost déjà présente");
            return;
        }

        // The column is NOT NULL but has no default. Only the default is added, and the stored
        // values stay as they are.
        if (notNull) {
            entityManager.createNativeQuery(
                    "ALTER TABLE " + quoteIdent("client")
                            + " ALTER COLUMN " + quoteIdent("is_lost")
                            + " SET DEFAULT FALSE")
                    .executeUpdate();
            log.info("ClientIsLostColumnMigration: défaut FALSE posé sur client.is_lost");
            return;
        }

        // Reached only for columns that are not NOT NULL. A value other than YES is treated as
        // unreadable, and nothing is changed.
        if (isNullable == null || !"YES".equalsIgnoreCase(isNullable.trim())) {
            log.error(
                    "ClientIsLostColumnMigration: client.is_lost is_nullable inattendu ({}), aucune modification",
                    isNullable);
            return;
        }

        // The order matters here: nulls must become FALSE before SET NOT NULL, or the constraint
        // fails on existing rows. Rows already TRUE are not touched.
        entityManager.createNativeQuery(
                "UPDATE " + quoteIdent("client") + " SET " + quoteIdent("is_lost")
                        + " = FALSE WHERE " + quoteIdent("is_lost") + " IS NULL")
                .executeUpdate();

        entityManager.createNativeQuery(
                "ALTER TABLE " + quoteIdent("client")
                        + " ALTER COLUMN " + quoteIdent("is_lost")
                        + " SET DEFAULT FALSE")
                .executeUpdate();

        entityManager.createNativeQuery(
                "ALTER TABLE " + quoteIdent("client")
                        + " ALTER COLUMN " + quoteIdent("is_lost")
                        + " SET NOT NULL")
                .executeUpdate();

        log.info("ClientIsLostColumnMigration: client.is_lost NOT NULL défaut FALSE, TRUE conservés");
    }

    /**
     * Searches only the public schema, so a client table in another schema counts as absent.
     */
    private boolean tableExists(String tableName) {
        Number count = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*) FROM information_schema.tables
                WHERE table_schema = 'public' AND table_name = :tableName
                """)
                .setParameter("tableName", tableName)
                .getSingleResult();
        return count.longValue() > 0L;
    }

    private boolean columnExists(String tableName, String columnName) {
        Number count = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*) FROM information_schema.columns
                WHERE table_schema = 'public'
                  AND table_name = :tableName
                  AND column_name = :columnName
                """)
                .setParameter("tableName", tableName)
                .setParameter("columnName", columnName)
                .getSingleResult();
        return count.longValue() > 0L;
    }

    private Object[] columnMetadata(String tableName, String columnName) {
        Object result = entityManager.createNativeQuery("""
                SELECT data_type, is_nullable, column_default
                FROM information_schema.columns
                WHERE table_schema = 'public'
                  AND table_name = :tableName
                  AND column_name = :columnName
                """)
                .setParameter("tableName", tableName)
                .setParameter("columnName", columnName)
                .getSingleResult();

        // getSingleResult throws when no row matches. The instanceof test returns null for any
        // result that is not an array.
        return result instanceof Object[] row ? row : null;
    }

    private static String quoteIdent(String name) {
        // Doubles any embedded double quote and wraps the name in double quotes, so client becomes
        // "client" and its letter case is kept.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Walks the whole cause chain, so a wrapped database error is still found. The match is a
     * case-insensitive search of each message for "lock timeout".
     */
    private static boolean isLockTimeout(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && message.toLowerCase().contains("lock timeout")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the interrupt flag instead of dropping it. The retry loop still goes on to its next
     * attempt.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
