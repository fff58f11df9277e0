/*
 * Runs once at each startup, early among command-line runners, against the abonnement_infos table.
 * It first makes sure four per-user pricing columns exist, have no NULLs, and carry a default and
 * a NOT NULL constraint. It then rewrites base_cost on row id 0 when the value still lies in one
 * of two older ranges, and fills any remaining NULL pricing fields on that row. Every statement
 * depends only on the current data, so later runs change nothing further. Any exception is logged
 * as a warning and startup goes on.
 */
package com.pelralio.suite.store.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Met à jour le coût de base à 2,2867 € pour le plan par défaut (id=0)
 * si l'ancienne valeur (15–16 ou 16,5–17,5 €) est encore en base, et complète
 * les colonnes de coût utilisateur.
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class AbonnementInfosPricingMigration implements CommandLineRunner {

    /**
     * These values are spliced into the SQL text via string concatenation and String.valueOf, so
     * they must stay plain finite doubles.
     */
    public static final double TARGET_BASE_COST_EUR = 2.2867;

    public static final double TARGET_USER_COST_BASE_EUR = 7.6229;

    public static final double TARGET_USER_COST_MIN_EUR = 3.8114;

    private final DataSource dataSource;

    public AbonnementInfosPricingMigration(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void run(String... args) {
        try (Connection c = dataSource.getConnection()) {
            // With autocommit, each statement commits by itself, so a failed ALTER inside
            // ensureColumn does not roll back the statements that already ran.
            c.setAutoCommit(true);
            try (Statement st = c.createStatement()) {
                ensureColumn(st, "user_cost_base", "DOUBLE PRECISION", String.valueOf(TARGET_USER_COST_BASE_EUR));
                ensureColumn(st, "user_cost_min", "DOUBLE PRECISION", String.valueOf(TARGET_USER_COST_MIN_EUR));
                ensureColumn(st, "user_cost_decrement_percent", "DOUBLE PRECISION", "10");
                ensureColumn(st, "default_number_of_users", "INTEGER", "3");

                // BETWEEN is inclusive, so 15.0, 16.0, 16.5 and 17.5 are rewritten, while for
                // example 16.2 or 18.0 are left alone. After the rewrite the value is outside both
                // ranges, so later runs match no row.
                int updatedBase = st.executeUpdate(
                        "UPDATE abonnement_infos SET base_cost = " + TARGET_BASE_COST_EUR
                                + " WHERE id = 0"
                                + " AND (base_cost BETWEEN 15.0 AND 16.0 OR base_cost BETWEEN 16.5 AND 17.5)");

                // COALESCE leaves existing values as they are. The returned count is the number of
                // rows with id 0, whether or not any value actually changed.
                int filledNulls = st.executeUpdate(
                        "UPDATE abonnement_infos SET "
                                + "user_cost_base = COALESCE(user_cost_base, " + TARGET_USER_COST_BASE_EUR + "), "
                                + "user_cost_min = COALESCE(user_cost_min, " + TARGET_USER_COST_MIN_EUR + "), "
                                + "user_cost_decrement_percent = COALESCE(user_cost_decrement_percent, 10), "
                                + "default_number_of_users = COALESCE(default_number_of_users, 3)"
                                + " WHERE id = 0");

                log.info(
                        "AbonnementInfosPricingMigration OK (base_cost rows={}, nulls filled={})",
                        updatedBase, filledNulls);
            }
        } catch (Exception e) {
            // This also catches an exception from the unguarded UPDATE in ensureColumn, which
            // stops every step after it.
            log.warn("AbonnementInfosPricingMigration ignorée : {}", e.getMessage());
        }
    }

    /** Ajoute la colonne si absente, remplit les NULL, puis pose la valeur par défaut et NOT NULL. */
    private void ensureColumn(Statement st, String column, String sqlType, String defaultSql) throws SQLException {
        try {
            // A failure here, for example from missing privileges, is only debug-logged, and the
            // steps below still run.
            st.execute("ALTER TABLE abonnement_infos ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
        } catch (SQLException e) {
            log.debug("ADD COLUMN {} : {}", column, e.getMessage());
        }
        // This UPDATE is not guarded. If the column is still missing, the exception goes to run
        // and ends the whole migration.
        st.executeUpdate("UPDATE abonnement_infos SET " + column + " = " + defaultSql
                + " WHERE " + column + " IS NULL");
        try {
            st.execute("ALTER TABLE abonnement_infos ALTER COLUMN " + column
                    + " SET DEFAULT " + defaultSql);
        } catch (SQLException e) {
            log.debug("SET DEFAULT {} : {}", column, e.getMessage());
        }
        try {
            // NOT NULL is set last because it would fail while NULLs remain. If it fails anyway,
            // the failure is only debug-logged.
            st.execute("ALTER TABLE abonnement_infos ALTER COLUMN " + column + " SET NOT NULL");
        } catch (SQLException e) {
            log.debug("SET NOT NULL {} : {}", column, e.getMessage());
        }
    }
}
