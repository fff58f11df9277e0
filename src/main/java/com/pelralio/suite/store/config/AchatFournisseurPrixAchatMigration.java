/*
 * During bean initialisation, moves amounts that were entered as the selling price on supplier
 * order lines into the purchase price, for orders not linked to a supply session. runStep wraps
 * each step in a new transaction that first sets a 30-second lock timeout and takes a
 * transaction-scoped advisory lock, so instances started at the same time run the step one after
 * another. A lock timeout is retried up to four times with a growing pause; any other error is
 * logged and swallowed, so startup is never blocked. Corrected lines have a NULL prix_vente, so
 * later runs find nothing to change.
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
 * Corrige les commandes fournisseur historisées avec leur prix saisi dans le champ
 * de prix de vente. Ces lignes doivent conserver leur montant en prix d'achat uniquement.
 */
@Slf4j
@Component("achatFournisseurPrixAchatMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class AchatFournisseurPrixAchatMigration {

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    public AchatFournisseurPrixAchatMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives each attempt its own transaction. A timed-out attempt is fully rolled
        // back before the next one starts.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @PostConstruct
    public void init() {
        runStep("prix d'achat des commandes fournisseur", this::corrigerPrixAchatDesAchats);
    }

    private void runStep(String name, Runnable step) {
        final int maxAttempts = 4;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                transactionTemplate.execute(status -> {
                    // The third argument, true, limits the setting to the current transaction.
                    // Lock waits longer than 30 s then fail with a "lock timeout" message, which
                    // isLockTimeout recognises.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)").getSingleResult();
                    // The advisory lock is released automatically on commit or rollback. An
                    // instance that waited here then finds a count of 0 and makes no change.
                    entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20241101)").getSingleResult();
                    step.run();
                    return null;
                });
                return;
            } catch (RuntimeException error) {
                // Errors that are not lock timeouts, and the fourth failed attempt, are logged and
                // end the step without rethrowing.
                if (!isLockTimeout(error) || attempt >= maxAttempts) {
                    log.error("AchatFournisseurPrixAchatMigration: {} échouée: {}", name, error.getMessage(), error);
                    return;
                }
                log.warn("AchatFournisseurPrixAchatMigration: {} verrou occupé, nouvel essai {}/{}",
                        name, attempt, maxAttempts);
                // Waits 2 s, 4 s and then 6 s after attempts 1, 2 and 3. There is no pause after
                // the last attempt.
                sleepQuietly(2_000L * attempt);
            }
        }
    }

    private void corrigerPrixAchatDesAchats() {
        // Only the public schema is checked, so tables with these names in another schema count as
        // absent.
        if (!tableExists("payment_fournisseur_equipements") || !tableExists("payment_fournisseur")) {
            log.info("AchatFournisseurPrixAchatMigration: tables absentes, rien à corriger");
            return;
        }

        // Uses the same join and filters as the UPDATE below. It only serves to skip the update
        // and log how many lines are affected.
        Number aCorriger = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*)
                FROM payment_fournisseur_equipements pfe
                JOIN payment_fournisseur pf ON pf.id = pfe.payment_fournisseur_id
                WHERE pf.approvisionnement_session_id IS NULL
                  AND pfe.prix_vente IS NOT NULL
                  AND pfe.prix_vente > 0
                """).getSingleResult();

        if (aCorriger.intValue() == 0) {
            log.info("AchatFournisseurPrixAchatMigration: aucune ligne à corriger");
            return;
        }

        log.info("AchatFournisseurPrixAchatMigration: {} ligne(s) de commande fournisseur à corriger",
                aCorriger.intValue());
        // prix_achat is overwritten with the selling price whatever it held before, prix_vente is
        // cleared, and update_at is refreshed. Lines with a zero or NULL prix_vente are not
        // touched.
        int corrigees = entityManager.createNativeQuery("""
                UPDATE payment_fournisseur_equipements pfe
                SET prix_achat = pfe.prix_vente,
                    prix_vente = NULL,
                    update_at = NOW()
                FROM payment_fournisseur pf
                WHERE pf.id = pfe.payment_fournisseur_id
                  AND pf.approvisionnement_session_id IS NULL
                  AND pfe.prix_vente IS NOT NULL
                  AND pfe.prix_vente > 0
                """).executeUpdate();
        log.info("AchatFournisseurPrixAchatMigration: {} ligne(s) corrigée(s)", corrigees);
    }

    private boolean tableExists(String tableName) {
        Number count = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'public' AND table_name = :tableName")
                .setParameter("tableName", tableName)
                .getSingleResult();
        return count.intValue() > 0;
    }

    private static boolean isLockTimeout(Throwable error) {
        // Walks the whole cause chain, so a lock timeout wrapped inside a transaction or
        // persistence exception is still detected through a case-insensitive substring match.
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
            // Restores the interrupt flag. The retry loop still goes on to its next attempt
            // without pausing.
            Thread.currentThread().interrupt();
        }
    }
}
