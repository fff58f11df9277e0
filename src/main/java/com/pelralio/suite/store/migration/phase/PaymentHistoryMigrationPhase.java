/*
 * Migrates payment_history rows through the shared keyset paging helper. Unlike the other phases
 * shown, it filters them with the scope's abonnement condition rather than the
 * api-objet-or-structure filter. Before any reading, it resolves a single target abonnement id.
 * When that id exists, every mapped row is pointed at it; otherwise each row keeps the abonnement
 * id read from the source.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.MigrationTargetAbonnement;
import com.pelralio.suite.store.migration.mapper.PaymentHistorySourceMapper;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates this phase only when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class PaymentHistoryMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final PaymentHistoryRepository repository;
    /**
     * Used only to resolve the target abonnement id, once per migrate call.
     */
    private final AbonnementRepository abonnementRepository;
    private final MigrationProperties migrationProperties;

    public PaymentHistoryMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            PaymentHistoryRepository repository,
            AbonnementRepository abonnementRepository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.abonnementRepository = abonnementRepository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 280 is just below pannier (285) and pannier_equipement (290) among the shown phases.
        return 280;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("payment_history");
        // Resolved once before paging, so every page receives the same value; a null here leaves
        // the source abonnement ids unchanged.
        String targetAbonnementId = MigrationTargetAbonnement.idOrNull(abonnementRepository, migrationProperties);
        // This is the abonnement-based filter, not the api-objet-or-structure filter.
        MigrationSql.SqlBind w = MigrationSql.whereAbonnement(scope);
        String sql = "SELECT * FROM payment_history WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                (rs, labels) -> {
                    // The plain mapper runs first, and the override is applied before the row
                    // reaches the helper's id check and upsert.
                    PaymentHistory ph = PaymentHistorySourceMapper.map(rs, labels);
                    // Only a non-null target replaces the abonnement id; a null target keeps the
                    // mapped value.
                    if (targetAbonnementId != null) {
                        ph.setAbonnementId(targetAbonnementId);
                    }
                    return ph;
                },
                repository,
                PaymentHistory::getId,
                migrationProperties,
                result);
        return result;
    }
}
