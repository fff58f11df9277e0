/*
 * Adds the nullable VARCHAR(255) column declinaison_id to devis_equipement while the bean is
 * initialized, only when the table exists and lacks it. init runs the check and the ALTER in a new
 * transaction with a transaction-local 30-second lock timeout. On a lock timeout found anywhere in
 * the error chain, it retries, up to four attempts in all, with pauses of 2, 4 and 6 seconds.
 * Other failures, and a fourth lock timeout, are logged rather than thrown, so this component
 * never blocks bean creation by throwing.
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
@Order(Ordered.HIGHEST_PRECEDENCE + 2)
public class DevisEquipementDeclinaisonColumnMigration {

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    public DevisEquipementDeclinaisonColumnMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW keeps the DDL in its own transaction, apart from any transaction already
        // open on the calling thread.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @PostConstruct
    public void init() {
        int maxAttempts = 4;
        // Retry with a growing pause when the table lock cannot be acquired in time
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                transactionTemplate.execute(status -> {
                    // The final true scopes lock_timeout to this transaction, so the setting ends
                    // with commit or rollback. A busy table then fails within 30 s instead of
                    // waiting on the session's setting.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)").getSingleResult();
                    addColumnIfAbsent("devis_equipement", "declinaison_id", "VARCHAR(255)");
                    return null;
                });
                return;
            } catch (RuntimeException e) {
                if (isLockTimeout(e) && attempt < maxAttempts) {
                    log.warn("DevisEquipementDeclinaisonColumnMigration: verrou occupé, nouvel essai {}/{}", attempt, maxAttempts);
                    // The pause grows with the attempt number: 2000 ms times 1, 2, then 3.
                    sleepQuietly(2000L * attempt);
                    continue;
                }
                log.error("DevisEquipementDeclinaisonColumnMigration: échouée: {}", e.getMessage(), e);
                return;
            }
        }
    }

    /**
     * Identifiers cannot be bound as query parameters, so table and column names are passed
     * through quoteIdent. sqlType is added to the DDL as given.
     */
    private void addColumnIfAbsent(String table, String column, String sqlType) {
        if (tableExists(table) && !columnExists(table, column)) {
            entityManager.createNativeQuery(
                    "ALTER TABLE " + quoteIdent(table) + " ADD COLUMN " + quoteIdent(column) + " " + sqlType)
                    .executeUpdate();
            log.info("DevisEquipementDeclinaisonColumnMigration: {}.{} ajoutée", table, column);
            return;
        }
        // Reached both when the column already exists and when the table is absent; in either case
        // no DDL runs.
        log.info("DevisEquipementDeclinaisonColumnMigration: {}.{} déjà présente, aucun ALTER", table, column);
    }

    /**
     * Only the public schema is searched, so a table in another schema counts as absent.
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

    /**
     * Counts matching columns of the table in the public schema; any count above zero means
     * present.
     */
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

    private static String quoteIdent(String name) {
        // Doubles any embedded double quote and wraps the name in double quotes, which keeps the
        // name's exact letter case.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Walks the cause chain, so a lock error wrapped by the persistence and transaction layers is
     * still found. The match is a case-insensitive search of each message.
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
     * Restores the interrupt flag instead of dropping it. The caller's retry loop still goes on.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
