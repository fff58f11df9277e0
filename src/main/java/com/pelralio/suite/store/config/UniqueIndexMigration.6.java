package com.pelralio.suite.store.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Startup schema and data migrations: check constraints, shot and kitchen tables and indexes,
 * unique indexes, foreign key repairs and prestataire id backfill.
 */
@Slf4j
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Rebuilds the CHECK constraint on equipement.plat_qte_mode so it allows SANS_SUIVI. It does
     * nothing when the table or the column is absent, or when the current definition already names
     * 'SANS_SUIVI'.
     */
    private void syncPlatQteModeCheckConstraint() {
        String table = "equipement";
        String column = "plat_qte_mode";
        String constraint = "equipement_plat_qte_mode_check";

        if (!tableExists(table) || !columnExists(table, column)) {
            log.debug("syncPlatQteModeCheckConstraint: table ou colonne absente, skip");
            return;
        }

        String definition = constraintDefinition(table, constraint);
        // The test is a plain text search in the constraint definition. Any definition mentioning
        // 'SANS_SUIVI' is taken as up to date, even if it lists other values.
        if (definition != null && definition.contains("'SANS_SUIVI'")) {
            log.debug("syncPlatQteModeCheckConstraint: contrainte déjà à jour");
            return;
        }

        // The constraint is dropped before it is added, because ADD CONSTRAINT fails when the name
        // is already in use. Adding it again fails if existing rows hold a value outside the three
        // listed.
        entityManager.createNativeQuery("""
            ALTER TABLE equipement
            DROP CONSTRAINT IF EXISTS equipement_plat_qte_mode_check
            """).executeUpdate();
        entityManager.createNativeQuery("""
            ALTER TABLE equipement
            ADD CONSTRAINT equipement_plat_qte_mode_check
            CHECK (plat_qte_mode IN (
                'COMPOSITION',
                'DEFINI',
                'SANS_SUIVI'
            ))
            """).executeUpdate();
        log.info("syncPlatQteModeCheckConstraint: COMPOSITION, DEFINI, SANS_SUIVI OK");
    }

    /**
     * Every statement uses IF NOT EXISTS, so re-running only adds what is missing. Columns added
     * to an existing table later would not reach it through CREATE TABLE.
     */
    private void ensureShotsAndCocktailShotsSchema() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS shots (
                        id VARCHAR(64) PRIMARY KEY,
                        boisson_id VARCHAR(64) NOT NULL,
                        structure_id VARCHAR(64),
                        api_objet_id VARCHAR(64),
                        libelle VARCHAR(255),
                        volume_litres DOUBLE PRECISION,
                        prix DOUBLE PRECISION,
                        suite_data_version BIGINT NOT NULL DEFAULT 0,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        // The partial indexes cover only rows where delete_at IS NULL. A query needs the same
        // predicate for the planner to use them.
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_shots_boisson_active
                        ON shots (boisson_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_shots_structure
                        ON shots (structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_shots_suite_data_version
                        ON shots (suite_data_version)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS cocktail_shots (
                        id VARCHAR(64) PRIMARY KEY,
                        cocktail_id VARCHAR(64) NOT NULL,
                        shot_id VARCHAR(64) NOT NULL,
                        qte_selectionne DOUBLE PRECISION,
                        structure_id VARCHAR(64),
                        api_objet_id VARCHAR(64),
                        libelle VARCHAR(255),
                        volume_litres DOUBLE PRECISION,
                        prix DOUBLE PRECISION,
                        boisson_id VARCHAR(64),
                        suite_data_version BIGINT NOT NULL DEFAULT 0,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_cocktail_shots_cocktail_active
                        ON cocktail_shots (cocktail_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_cocktail_shots_structure
                        ON cocktail_shots (structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_cocktail_shots_suite_data_version
                        ON cocktail_shots (suite_data_version)
                """).executeUpdate();

        // The triggers are created before the backfill, so the backfill's inserts and updates
        // already pass through them when the functions exist.
        ensureShotsSyncTriggers("shots");
        ensureShotsSyncTriggers("cocktail_shots");
        backfillShotsFromBoissonJson();
        log.info("UniqueIndexMigration: shots + cocktail_shots OK");
    }

    /**
     * Adds the sync columns and recreates the two triggers on the given table. Each trigger is
     * dropped first and then created only if its function exists, so the method can run again.
     * When a function is absent, the old trigger is still dropped and no new one is created.
     */
    private void ensureShotsSyncTriggers(String tableName) {
        // Only double quotes are stripped. The name is then pasted into DDL and into the quoted
        // strings of the DO block, so callers pass fixed table names.
        String safe = tableName.replace("\"", "");
        entityManager.createNativeQuery(
                "ALTER TABLE " + safe + " ADD COLUMN IF NOT EXISTS local_change BOOLEAN NOT NULL DEFAULT false").executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE " + safe + " ADD COLUMN IF NOT EXISTS modified_by_device_id TEXT").executeUpdate();
        entityManager.createNativeQuery(
                "DROP TRIGGER IF EXISTS trg_update_suite_data_version_" + safe + " ON " + safe).executeUpdate();
        entityManager.createNativeQuery(
                "DROP TRIGGER IF EXISTS trg_" + safe + "_set_local_change ON " + safe).executeUpdate();
        // The %s placeholders are filled by Java's String.formatted before PostgreSQL sees the
        // block. The five arguments follow the order of appearance: trigger suffix, table,
        // table_name literal, trigger infix, table.
        entityManager.createNativeQuery("""
                    DO $$
                    BEGIN
                        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
                            EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_%s
                                BEFORE INSERT OR UPDATE ON %s
                                FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                        END IF;
                        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change')
                           AND EXISTS (
                               SELECT 1 FROM information_schema.columns
                               WHERE table_schema = 'public'
                                 AND table_name = '%s'
                                 AND column_name = 'local_change'
                           ) THEN
                            EXECUTE 'CREATE TRIGGER trg_%s_set_local_change
                                BEFORE INSERT OR UPDATE ON %s
                                FOR EACH ROW EXECUTE FUNCTION set_local_change()';
                        END IF;
                    END $$
                """.formatted(safe, safe, safe, safe, safe)).executeUpdate();
    }

    /**
     * Mirrors each drink's boisson_shots_json array into the shots table, then rewrites the JSON
     * so that every element carries the id of its row. Only live BOISSON equipment with a
     * non-blank array other than '[]' is read. A bad row is logged and counted as skipped and
     * never stops the others. Running it twice updates the same shots instead of inserting new
     * ones, as long as the first run's ids were written back.
     */
    private void backfillShotsFromBoissonJson() {
        @SuppressWarnings("unchecked")
        List<Object[]> rows = entityManager.createNativeQuery("""
                SELECT id, structure_id, api_objet_id, boisson_shots_json
                FROM equipement
                WHERE delete_at IS NULL
                  AND equipement_type = 'BOISSON'
                  AND boisson_shots_json IS NOT NULL
                  AND btrim(boisson_shots_json) <> ''
                  AND btrim(boisson_shots_json) <> '[]'
                """).getResultList();

        int migrated = 0;
        int skipped = 0;
        for (Object[] row : rows) {
            String boissonId = row[0] != null ? row[0].toString() : null;
            String structureId = row[1] != null ? row[1].toString() : null;
            // A null api_objet_id is stored as an empty string, but a null structure_id stays
            // null.
            String apiObjetId = row[2] != null ? row[2].toString() : "";
            String json = row[3] != null ? row[3].toString() : null;
            if (boissonId == null || json == null) {
                continue;
            }
            try {
                JsonNode arr = objectMapper.readTree(json);
                if (!arr.isArray()) {
                    log.warn("backfill shots: JSON non-tableau pour boisson {} — skip", boissonId);
                    skipped++;
                    continue;
                }
                ArrayNode mirror = objectMapper.createArrayNode();
                for (JsonNode shot : arr) {
                    String shotId = shot.path("id").asText("").trim();
                    if (shotId.isEmpty()) {
                        // A shot with no id gets a random UUID. Writing the mirror back below
                        // stores that UUID in the JSON, so the next run finds the row instead of
                        // inserting a second copy.
                        shotId = UUID.randomUUID().toString();
                    }
                    String libelle = shot.path("libelle").asText("").trim();
                    // "volumeLitres" wins and "volume" is the fallback, with 0 when both are
                    // missing or non-numeric. For example {"volume": 0.04} gives 0.04, and
                    // {"volumeLitres": 0.05, "volume": 0.04} gives 0.05.
                    double volume = shot.path("volumeLitres").asDouble(shot.path("volume").asDouble(0));
                    double prix = shot.path("prix").asDouble(0);

                    // A check-then-insert by id rather than an upsert. An id that already exists
                    // is overwritten, and its soft delete is cleared, even when the row belongs to
                    // another drink.
                    Number exists = (Number) entityManager.createNativeQuery(
                            "SELECT COUNT(*) FROM shots WHERE id = :id")
                            .setParameter("id", shotId)
                            .getSingleResult();
                    // Only inserts are counted in "migrated". Updated rows count neither as
                    // migrated nor as skipped.
                    if (exists == null || exists.longValue() == 0) {
                        entityManager.createNativeQuery("""
                                INSERT INTO shots (
                                    id, boisson_id, structure_id, api_objet_id,
                                    libelle, volume_litres, prix,
                                    suite_data_version, create_at, update_at, delete_at
                                ) VALUES (
                                    :id, :boissonId, :structureId, :apiObjetId,
                                    :libelle, :volume, :prix,
                                    0, NOW(), NOW(), NULL
                                )
                                """)
                                .setParameter("id", shotId)
                                .setParameter("boissonId", boissonId)
                                .setParameter("structureId", structureId)
                                .setParameter("apiObjetId", apiObjetId)
                                .setParameter("libelle", libelle)
                                .setParameter("volume", volume)
                                .setParameter("prix", prix)
                                .executeUpdate();
                        migrated++;
                    } else {
                        entityManager.createNativeQuery("""
                                UPDATE shots SET
                                    boisson_id = :boissonId,
                                    structure_id = :structureId,
                                    api_objet_id = :apiObjetId,
                                    libelle = :libelle,
                                    volume_litres = :volume,
                                    prix = :prix,
                                    delete_at = NULL,
                                    update_at = NOW()
                                WHERE id = :id
                                """)
                                .setParameter("id", shotId)
                                .setParameter("boissonId", boissonId)
                                .setParameter("structureId", structureId)
                                .setParameter("apiObjetId", apiObjetId)
                                .setParameter("libelle", libelle)
                                .setParameter("volume", volume)
                                .setParameter("prix", prix)
                                .executeUpdate();
                    }

                    ObjectNode node = objectMapper.createObjectNode();
                    node.put("id", shotId);
                    node.put("libelle", libelle);
                    node.put("volumeLitres", volume);
                    node.put("prix", prix);
                    mirror.add(node);
                }

                // The JSON is rewritten in normalized form with only id, libelle, volumeLitres and
                // prix. Any other field an element had is dropped here.
                entityManager.createNativeQuery("""
                        UPDATE equipement SET boisson_shots_json = :json WHERE id = :id
                        """)
                        .setParameter("json", mirror.toString())
                        .setParameter("id", boissonId)
                        .executeUpdate();
            } catch (Exception e) {
                log.warn("backfill shots: JSON invalide pour boisson {} — skip ({})", boissonId, e.getMessage());
                skipped++;
            }
        }
        log.info("backfill shots depuis boisson_shots_json: {} inséré(s), {} skip", migrated, skipped);
    }

    private void ensurePanierKitchenSchema() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS panier_kitchen_print_ligne (
                        id VARCHAR(36) PRIMARY KEY,
                        panier_id VARCHAR(36) NOT NULL,
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        pannier_line_id VARCHAR(36) NOT NULL,
                        equipement_id VARCHAR(36),
                        print_config_id VARCHAR(36) NOT NULL,
                        category_id VARCHAR(36),
                        article_name VARCHAR(255),
                        quantite_demandee DOUBLE PRECISION NOT NULL DEFAULT 0,
                        quantite_imprimee DOUBLE PRECISION NOT NULL DEFAULT 0,
                        quantite_servie DOUBLE PRECISION NOT NULL DEFAULT 0,
                        ligne_statut VARCHAR(32) NOT NULL DEFAULT 'AJOUTEE',
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        // The unique index is partial, so a soft-deleted print line does not block a new live line
        // for the same panier, line and print config.
        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_panier_kitchen_print_ligne_active
                        ON panier_kitchen_print_ligne (panier_id, pannier_line_id, print_config_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_panier_kitchen_print_ligne_panier
                        ON panier_kitchen_print_ligne (panier_id, structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS panier_kitchen_client_request (
                        id VARCHAR(36) PRIMARY KEY,
                        panier_id VARCHAR(36) NOT NULL,
                        client_request_id VARCHAR(120) NOT NULL,
                        operation VARCHAR(32) NOT NULL,
                        print_config_id VARCHAR(36),
                        result_json TEXT,
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
                    )
                """).executeUpdate();
        // One client_request_id may appear only once per structure and api_objet. Because this
        // index is not partial, it also covers rows whose delete_at is set.
        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_panier_kitchen_client_request
                        ON panier_kitchen_client_request (structure_id, api_objet_id, client_request_id)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_panier_kitchen_client_request_panier
                        ON panier_kitchen_client_request (panier_id, structure_id, api_objet_id)
                """).executeUpdate();
        log.info("UniqueIndexMigration: panier kitchen schema OK");
    }

    /**
     * Each column is added only if missing. The DEFAULT applies to rows that exist when a column
     * is added, so number_of_users starts at 3 for them.
     */
    private void ensurePaymentHistoryAdminColumns() {
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS promo_code VARCHAR(255)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS discount_amount DOUBLE PRECISION DEFAULT 0
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS restourne_amount DOUBLE PRECISION DEFAULT 0
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS number_of_users INTEGER DEFAULT 3
                """).executeUpdate();
        log.debug("ensurePaymentHistoryAdminColumns: colonnes promo/remises/users OK");
    }

    /**
     * Keeps one live row per (role_id, structure_id, user_account_id), the one with the latest
     * create_at, and soft-deletes the rest. Then it adds the partial unique index. This order is
     * required, because with live duplicates present the CREATE UNIQUE INDEX would fail.
     */
    private void createRoleStructureUserUniqueIndex() {
        int duplicates = entityManager.createNativeQuery("""
                    UPDATE role_id_structure_id
                    SET delete_at = NOW()
                    WHERE delete_at IS NULL
                      AND id NOT IN (
                          SELECT id FROM (
                              SELECT DISTINCT ON (role_id, structure_id, user_account_id) id
                              FROM role_id_structure_id
                              WHERE delete_at IS NULL
                              ORDER BY role_id, structure_id, user_account_id, create_at DESC NULLS LAST
                          ) keepers
                      )
                """).executeUpdate();
        if (duplicates > 0) {
            log.warn("UniqueIndexMigration: {} doublon(s) role_id_structure_id soft-deleted", duplicates);
        }

        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_role_structure_user_unique
                        ON role_id_structure_id (role_id, structure_id, user_account_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        log.debug("UniqueIndexMigration: index uk_role_structure_user_unique OK");
    }

    /**
     * Same keep-latest-then-index pattern as for roles, applied to (departement_id, structure_id,
     * user_id).
     */
    private void createDepartementStructureUserUniqueIndex() {
        int duplicates = entityManager.createNativeQuery("""
                    UPDATE departement_structureid
                    SET delete_at = NOW()
                    WHERE delete_at IS NULL
                      AND id NOT IN (
                          SELECT id FROM (
                              SELECT DISTINCT ON (departement_id, structure_id, user_id) id
                              FROM departement_structureid
                              WHERE delete_at IS NULL
                              ORDER BY departement_id, structure_id, user_id, create_at DESC NULLS LAST
                          ) keepers
                      )
                """).executeUpdate();
        if (duplicates > 0) {
            log.warn("UniqueIndexMigration: {} doublon(s) departement_structureid soft-deleted", duplicates);
        }

        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_departements_structure_user_unique
                        ON departement_structureid (departement_id, structure_id, user_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        log.debug("UniqueIndexMigration: index uk_departements_structure_user_unique OK");
    }

    /**
     * Nulls out client_id values that are blank or point to no client, then adds the foreign key
     * if a constraint with that name is absent. The cleanup must come first, or ADD CONSTRAINT
     * fails on the orphans.
     */
    private void ensurePannierClientRelation() {
        int emptyIds = entityManager.createNativeQuery("""
                    UPDATE pannier
                    SET client_id = NULL
                    WHERE client_id IS NOT NULL AND TRIM(client_id) = ''
                """).executeUpdate();
        int orphans = entityManager.createNativeQuery("""
                    UPDATE pannier p
                    SET client_id = NULL
                    WHERE p.client_id IS NOT NULL
                      AND NOT EXISTS (SELECT 1 FROM client c WHERE c.id = p.client_id)
                """).executeUpdate();
        if (emptyIds + orphans > 0) {
            log.warn("UniqueIndexMigration: pannier.client_id nettoyé (vides={}, orphelins={})", emptyIds, orphans);
        }

        // The name is compared in lowercase because PostgreSQL folds the unquoted name in the
        // ALTER below to lowercase.
        Number existing = (Number) entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM pg_constraint
                    WHERE conname = 'fkpb1hy51x8i6t8wvhxpvdhjcdc'
                """).getSingleResult();
        if (existing != null && existing.intValue() > 0) {
            return;
        }

        entityManager.createNativeQuery("""
                    ALTER TABLE pannier
                        ADD CONSTRAINT FKpb1hy51x8i6t8wvhxpvdhjcdc
                        FOREIGN KEY (client_id) REFERENCES client
                """).executeUpdate();
        log.info("UniqueIndexMigration: FK pannier.client_id → client OK");
    }

    /**
     * Same cleanup-then-FK pattern as pannier. The literal text 'null', in any case and with
     * spaces trimmed, is also treated as empty here.
     */
    private void ensurePaymentFournisseurFourniseurRelation() {
        int emptyIds = entityManager.createNativeQuery("""
                    UPDATE payment_fournisseur
                    SET fourniseur_id = NULL
                    WHERE fourniseur_id IS NOT NULL
                      AND (
                            TRIM(fourniseur_id) = ''
                            OR LOWER(TRIM(fourniseur_id)) = 'null'
                          )
                """).executeUpdate();
        int orphans = entityManager.createNativeQuery("""
                    UPDATE payment_fournisseur p
                    SET fourniseur_id = NULL
                    WHERE p.fourniseur_id IS NOT NULL
                      AND NOT EXISTS (SELECT 1 FROM fourniseur f WHERE f.id = p.fourniseur_id)
                """).executeUpdate();
        if (emptyIds + orphans > 0) {
            log.warn("UniqueIndexMigration: payment_fournisseur.fourniseur_id nettoyé (vides={}, orphelins={})",
                    emptyIds, orphans);
        }

        // Lowercase match for the same reason as the pannier constraint.
        Number existing = (Number) entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM pg_constraint
                    WHERE conname = 'fkp7kd3v2tfib2gwhjkdsf0tjde'
                """).getSingleResult();
        if (existing != null && existing.intValue() > 0) {
            return;
        }

        entityManager.createNativeQuery("""
                    ALTER TABLE payment_fournisseur
                        ADD CONSTRAINT FKp7kd3v2tfib2gwhjkdsf0tjde
                        FOREIGN KEY (fourniseur_id) REFERENCES fourniseur
                """).executeUpdate();
        log.info("UniqueIndexMigration: FK payment_fournisseur.fourniseur_id → fourniseur OK");
    }

    /**
     * The facture table is filled before the pannier table. The log shows the total count of each,
     * and zero for both is logged only at debug level.
     */
    private void backfillPrestataireFromVendeur() {
        int factures = drainPrestataireBackfill("facture");
        int paniers = drainPrestataireBackfill("pannier");
        if (factures + paniers > 0) {
            log.info("UniqueIndexMigration: prestataire_id renseigné depuis vendeur_id (factures={}, paniers={})",
                    factures, paniers);
        } else {
            log.debug("UniqueIndexMigration: aucun prestataire_id à renseigner");
        }
    }

}
