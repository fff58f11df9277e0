/*
 * Copies registration_promo_code rows from the source database into the RegistrationPromoCode
 * repository, limited by the migration scope. It differs from most sibling steps in its filter.
 * The WHERE clause comes from MigrationSql.whereAbonnement rather than whereApiObjetOrStructure.
 * The resulting SELECT, its bind values, the source mapper, the repository and the id accessor
 * then go to MigrationPhaseSupport.migrateRows, which fills the returned result.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.RegistrationPromoCodeSourceMapper;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Only created as a bean when migration.tool.enabled is set to "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class RegistrationPromoCodeMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final RegistrationPromoCodeRepository repository;
    private final MigrationProperties migrationProperties;

    public RegistrationPromoCodeMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            RegistrationPromoCodeRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Among the steps shown, 335 follows structure_associer (330) and precedes compta_saisie
        // (365).
        return 335;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("registration_promo_code");
        // whereAbonnement selects rows by the scope's subscription criteria. Swapping in
        // whereApiObjetOrStructure would change which rows this step copies.
        MigrationSql.SqlBind w = MigrationSql.whereAbonnement(scope);
        // Only the clause text is concatenated; its values remain in w.args() for binding.
        String sql = "SELECT * FROM registration_promo_code WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                RegistrationPromoCodeSourceMapper::map,
                repository,
                RegistrationPromoCode::getId,
                migrationProperties,
                result);
        return result;
    }
}
