/*
 * Migrates structure rows within a migration scope into the Structure repository. It can also tie
 * every migrated structure to one target subscription. When MigrationTargetAbonnement yields an
 * id, the mapper lambda overwrites each structure's abonnementId and collects the non-blank
 * structure ids. After migrateRows finishes, those ids are appended to that subscription's
 * structure list and saved, unless this is a dry run. State shared between the two stages is the
 * target id and the list filled inside the lambda.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationRunEffective;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.MigrationTargetAbonnement;
import com.pelralio.suite.store.migration.mapper.StructureSourceMapper;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates the step only when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class StructureMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final StructureRepository structureRepository;
    private final AbonnementRepository abonnementRepository;
    private final MigrationProperties migrationProperties;

    public StructureMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            StructureRepository structureRepository,
            AbonnementRepository abonnementRepository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.structureRepository = structureRepository;
        this.abonnementRepository = abonnementRepository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 20 is the lowest value shown, ahead of role_id_structure_id at 50 and every other step.
        return 20;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("structure");
        // Null when no target subscription applies. Structures then keep whatever abonnementId the
        // mapper set, and the attach stage returns at once.
        String targetAbonnementId = MigrationTargetAbonnement.idOrNull(abonnementRepository, migrationProperties);
        // Filled from inside the mapper lambda, so it ends up holding the id of each row mapped
        // while a target exists. The lambda can add to it because the reference itself is
        // effectively final.
        List<String> migratedStructureIds = new ArrayList<>();
        // whereStructureTable filters the structure table itself, unlike the api-object or
        // child-table filters used by other steps.
        MigrationSql.SqlBind w = MigrationSql.whereStructureTable(scope);
        String sql = "SELECT * FROM structure WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                (rs, labels) -> {
                    Structure structure = StructureSourceMapper.map(rs, labels);
                    if (targetAbonnementId != null) {
                        structure.setAbonnementId(targetAbonnementId);
                        // Null or blank ids are not collected, so they never reach the
                        // subscription's structure list.
                        if (structure.getId() != null && !structure.getId().isBlank()) {
                            migratedStructureIds.add(structure.getId());
                        }
                    }
                    return structure;
                },
                structureRepository,
                Structure::getId,
                migrationProperties,
                result);
        // Must run after migrateRows returns, because only then does the list hold every mapped
        // id.
        attachStructuresToTargetAbonnement(targetAbonnementId, migratedStructureIds);
        return result;
    }

    /**
     * Appends each collected id that is not yet on the subscription, keeping the existing order;
     * for example, current [A, B] with collected [B, C, C] gives [A, B, C]. The first C makes
     * contains true, so the second is skipped. The entity is saved only when something was added,
     * and nothing happens when findById finds no subscription.
     */
    private void attachStructuresToTargetAbonnement(String targetAbonnementId, List<String> structureIds) {
        // In a dry run the subscription is left alone, although the mapper has already put the
        // target abonnementId on each structure.
        if (targetAbonnementId == null || structureIds.isEmpty() || MigrationRunEffective.dryRun(migrationProperties)) {
            return;
        }
        abonnementRepository.findById(targetAbonnementId).ifPresent(abonnement -> {
            List<String> currentIds = mutableStructureIds(abonnement);
            boolean changed = false;
            for (String structureId : structureIds) {
                if (!currentIds.contains(structureId)) {
                    currentIds.add(structureId);
                    changed = true;
                }
            }
            if (changed) {
                abonnement.setStructureIds(currentIds);
                abonnementRepository.save(abonnement);
            }
        });
    }

    /**
     * Returns a fresh copy, so additions never touch the entity's own list before setStructureIds
     * and a fixed-size list still works; a null list becomes an empty one.
     */
    private List<String> mutableStructureIds(Abonnement abonnement) {
        if (abonnement.getStructureIds() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(abonnement.getStructureIds());
    }
}
