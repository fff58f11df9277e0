package com.pelralio.suite.store.config;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Colonnes sur {@code structure}.
	 */
	private void ensureStructureDisplayPrixUnitaireColumn() {
		// Every statement here uses IF NOT EXISTS, so the method can run on each start; existing
		// rows get FALSE through the column default.
		entityManager.createNativeQuery("""
			    ALTER TABLE structure
			        ADD COLUMN IF NOT EXISTS display_prix_unitaire BOOLEAN DEFAULT FALSE
			""").executeUpdate();
		log.debug("ensureStructureDisplayPrixUnitaireColumn: colonne display_prix_unitaire OK");
	}

	/**
	 * Same idempotent pattern as the column above; existing rows read as FALSE.
	 */
	private void ensureStructureDisplayPrixBonCommandeColumn() {
		entityManager.createNativeQuery("""
			    ALTER TABLE structure
			        ADD COLUMN IF NOT EXISTS display_prix_bon_commande BOOLEAN DEFAULT FALSE
			""").executeUpdate();
		log.debug("ensureStructureDisplayPrixBonCommandeColumn: colonne display_prix_bon_commande OK");
	}

	/** Slug public du catalogue. */
	private void ensureStructureCatalogueSlugColumn() {
		// Nullable with no default. The storefront relinking compares it case-insensitively with
		// tenant_slug and treats null as an empty string.
		entityManager.createNativeQuery("""
			    ALTER TABLE structure
			        ADD COLUMN IF NOT EXISTS catalogue_slug VARCHAR(120)
			""").executeUpdate();
		log.debug("ensureStructureCatalogueSlugColumn: colonne catalogue_slug OK");
	}

	/**
	 * Colonnes de synchronisation (id, structure, version, local_change) sur {@code tenant_storefront_settings}.
	 */
	private void ensureStorefrontSettingsSyncColumns() {
		// The columns are added one by one with IF NOT EXISTS so that a table holding only some of
		// them is completed without error. The ones added NOT NULL carry a default, so existing
		// rows pass the constraint.
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS structure_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS suite_data_version BIGINT NOT NULL DEFAULT 0
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS update_at TIMESTAMPTZ
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS create_at TIMESTAMPTZ DEFAULT now()
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS local_change BOOLEAN NOT NULL DEFAULT false
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS modified_by_device_id TEXT
			""").executeUpdate();

		// Rows with a null or blank id take tenant_id as their id, so the unique index on id
		// created below can be built; local_change is set to true so these rewritten rows are
		// flagged as changed locally.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings
			    SET id = tenant_id,
			        local_change = true
			    WHERE id IS NULL OR TRIM(id) = ''
			""").executeUpdate();
		// Links a row to a structure only when a structure row has exactly the tenant_id as its
		// id; rows whose tenant_id is a subscription id are left for the next statement.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings AS t
			    SET structure_id = s.id
			    FROM structure AS s
			    WHERE s.id = t.tenant_id
			      AND (t.structure_id IS NULL OR TRIM(t.structure_id) = '')
			""").executeUpdate();

		// Rattacher à leur structure les lignes dont tenant_id est un abonnement sans structure de même id.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings AS t
			    SET tenant_id = s.id,
			        id = s.id,
			        structure_id = s.id
			    FROM structure AS s
			    WHERE s.delete_at IS NULL
			      AND s.abonnement_id IS NOT NULL
			      AND TRIM(s.abonnement_id) <> ''
			      AND t.tenant_id = s.abonnement_id
			      AND NOT EXISTS (SELECT 1 FROM structure sx WHERE sx.id = t.tenant_id)
			      AND (
			            lower(COALESCE(s.catalogue_slug, '')) = lower(t.tenant_slug)
			         OR s.id = (
			                SELECT s2.id FROM structure s2
			                WHERE s2.abonnement_id = t.tenant_id
			                  AND s2.delete_at IS NULL
			                ORDER BY s2.create_at NULLS LAST
			                LIMIT 1
			            )
			      )
			      AND NOT EXISTS (
			            SELECT 1 FROM tenant_storefront_settings own WHERE own.tenant_id = s.id
			      )
			""").executeUpdate();

		// Must run after the relinking above: any row still missing structure_id or id falls back
		// to tenant_id, so after this step neither column is null or blank. update_at and
		// create_at are filled from the legacy updated_at column, or from now() when that is null
		// too.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings
			    SET structure_id = COALESCE(NULLIF(TRIM(structure_id), ''), tenant_id),
			        id = COALESCE(NULLIF(TRIM(id), ''), tenant_id),
			        update_at = COALESCE(update_at, updated_at, now()),
			        create_at = COALESCE(create_at, updated_at, now())
			""").executeUpdate();

		// Built only after every id has been filled; two rows whose id resolved to the same value
		// would make this index creation fail and abort the migration.
		entityManager.createNativeQuery("""
			    CREATE UNIQUE INDEX IF NOT EXISTS uq_storefront_settings_id
			        ON tenant_storefront_settings (id)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_settings_structure
			        ON tenant_storefront_settings (structure_id)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_settings_version
			        ON tenant_storefront_settings (suite_data_version)
			""").executeUpdate();

		// Supprimer les triggers avant de les recréer pour éviter les doublons.
		entityManager.createNativeQuery("""
			    DROP TRIGGER IF EXISTS trg_update_suite_data_version_tenant_storefront_settings
			        ON tenant_storefront_settings
			""").executeUpdate();
		// Both triggers are dropped on every run because CREATE TRIGGER below has no IF NOT
		// EXISTS; without the drop, the second start would fail on an existing trigger.
		entityManager.createNativeQuery("""
			    DROP TRIGGER IF EXISTS trg_tenant_storefront_settings_set_local_change
			        ON tenant_storefront_settings
			""").executeUpdate();

		// Versions et triggers seulement si les fonctions correspondantes existent.
		entityManager.createNativeQuery("""
			    DO $$
			    BEGIN
			        IF EXISTS (
			            SELECT 1 FROM pg_proc WHERE proname = 'get_next_suite_data_version'
			        ) THEN
			            UPDATE tenant_storefront_settings
			            SET suite_data_version = get_next_suite_data_version(structure_id::uuid)
			            WHERE (suite_data_version IS NULL OR suite_data_version = 0)
			              AND structure_id ~* '^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$';
			        END IF;
			        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
			            EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_tenant_storefront_settings
			                BEFORE INSERT OR UPDATE ON tenant_storefront_settings
			                FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
			        END IF;
			        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change') THEN
			            EXECUTE 'CREATE TRIGGER trg_tenant_storefront_settings_set_local_change
			                BEFORE INSERT OR UPDATE ON tenant_storefront_settings
			                FOR EACH ROW EXECUTE FUNCTION set_local_change()';
			        END IF;
			    END $$
			""").executeUpdate();

		// Reached only if every statement above succeeded; a failure in any executeUpdate
		// propagates before this line.
		log.info("tenant_storefront_settings: colonnes de synchro OK");
	}

	/**
	 * Crée ou complète les tables de la vitrine (paramètres, commandes, réservations).
	 */
	private void ensureStorefrontSchema() {
		// Only creates the original shape keyed by tenant_id; the sync columns (id, structure_id,
		// versions) are added afterwards by ensureStorefrontSettingsSyncColumns.
		entityManager.createNativeQuery("""
			    CREATE TABLE IF NOT EXISTS tenant_storefront_settings (
			        tenant_id      VARCHAR(64)  NOT NULL PRIMARY KEY,
			        tenant_slug    VARCHAR(120) NOT NULL,
			        configuration  JSONB        NOT NULL,
			        published      BOOLEAN      NOT NULL DEFAULT FALSE,
			        updated_at     TIMESTAMPTZ  NOT NULL DEFAULT now(),
			        CONSTRAINT uq_storefront_slug UNIQUE (tenant_slug)
			    )
			""").executeUpdate();
		// Duplicates the index the uq_storefront_slug constraint already provides on tenant_slug.
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_slug ON tenant_storefront_settings (tenant_slug)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE TABLE IF NOT EXISTS storefront_order (
			        id              VARCHAR(64) PRIMARY KEY,
			        structure_id    VARCHAR(64) NOT NULL,
			        reference       VARCHAR(80) NOT NULL,
			        client_name     VARCHAR(255),
			        client_phone    VARCHAR(64),
			        client_email    VARCHAR(255),
			        montant         DOUBLE PRECISION NOT NULL DEFAULT 0,
			        statut          VARCHAR(40) NOT NULL DEFAULT 'EN_ATTENTE',
			        payment_mode    VARCHAR(60),
			        lignes_json     TEXT,
			        suite_pay_ref   VARCHAR(255),
			        payment_url     VARCHAR(1000),
			        notes           TEXT,
			        create_at       TIMESTAMPTZ NOT NULL DEFAULT now(),
			        update_at       TIMESTAMPTZ,
			        delete_at       TIMESTAMPTZ
			    )
			""").executeUpdate();
		// Partial index: it covers only rows that are not soft-deleted, so lookups by structure_id
		// need delete_at IS NULL to use it.
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_order_structure
			        ON storefront_order (structure_id) WHERE delete_at IS NULL
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE TABLE IF NOT EXISTS storefront_reservation (
			        id              VARCHAR(64) PRIMARY KEY,
			        structure_id    VARCHAR(64) NOT NULL,
			        client_name     VARCHAR(255),
			        client_phone    VARCHAR(64),
			        type            VARCHAR(60) NOT NULL DEFAULT 'RENDEZ_VOUS',
			        libelle         VARCHAR(255),
			        service_id      VARCHAR(64),
			        date_rdv        DATE,
			        heure_rdv       VARCHAR(16),
			        statut          VARCHAR(40) NOT NULL DEFAULT 'EN_ATTENTE',
			        notes           TEXT,
			        create_at       TIMESTAMPTZ NOT NULL DEFAULT now(),
			        update_at       TIMESTAMPTZ,
			        delete_at       TIMESTAMPTZ
			    )
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_reservation_structure
			        ON storefront_reservation (structure_id) WHERE delete_at IS NULL
			""").executeUpdate();

		// Columns added after table creation must be nullable or carry a default, because the
		// table may already hold rows.
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS payment_statut VARCHAR(40)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS facture_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS facture_reference VARCHAR(80)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS resto_commande_id VARCHAR(64)
			""").executeUpdate();
		// Order matters: paid orders are tagged from the legacy statut values before the next
		// statement marks every remaining null as NON_PAYE.
		entityManager.createNativeQuery("""
			    UPDATE storefront_order
			    SET payment_statut = 'PAYE'
			    WHERE payment_statut IS NULL
			      AND UPPER(COALESCE(statut, '')) IN ('PAYEE', 'PAYE', 'COMPLETE', 'SUCCESS')
			""").executeUpdate();
		// Runs after the paid tagging, so only orders without a paid statut become NON_PAYE; once
		// done, no null is left and SET NOT NULL below can succeed.
		entityManager.createNativeQuery("""
			    UPDATE storefront_order
			    SET payment_statut = 'NON_PAYE'
			    WHERE payment_statut IS NULL
			""").executeUpdate();
		// Must follow the payment_statut backfill: resetting statut first would erase the
		// information used to mark orders paid. Payment state now lives only in payment_statut.
		entityManager.createNativeQuery("""
			    UPDATE storefront_order
			    SET statut = 'EN_ATTENTE'
			    WHERE UPPER(COALESCE(statut, '')) IN ('PAYEE', 'PAYE', 'COMPLETE', 'SUCCESS')
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ALTER COLUMN payment_statut SET DEFAULT 'NON_PAYE'
			""").executeUpdate();
		// Would fail if any row were still null, which the two backfills above prevent.
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ALTER COLUMN payment_statut SET NOT NULL
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS devis_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS devis_reference VARCHAR(80)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS tache_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS tache_reference VARCHAR(80)
			""").executeUpdate();
		// Runs last, once storefront_order exists with all of its columns.
		ensureStorefrontOrderSyncColumns();
		log.info("UniqueIndexMigration: schéma storefront OK");
	}

	/**
	 * Tables des suggestions produit et de leurs médias, avec la contrainte de workflow.
	 */
	private void ensureProductSuggestionSchema() {
		// A table that already exists keeps its shape; the addSuggestionColumn calls below
		// complete it column by column.
		entityManager.createNativeQuery("""
					CREATE TABLE IF NOT EXISTS product_suggestion (
					    id VARCHAR(36) PRIMARY KEY,
					    public_code VARCHAR(16) NOT NULL,
					    body TEXT,
					    status VARCHAR(16) NOT NULL DEFAULT 'RECU',
					    refusal_reason TEXT,
					    report TEXT,
					    validated_by_admin_id VARCHAR(36),
					    taken_by_admin_id VARCHAR(36),
					    closed_by_admin_id VARCHAR(36),
					    validated_at TIMESTAMPTZ,
					    taken_at TIMESTAMPTZ,
					    closed_at TIMESTAMPTZ,
					    created_at TIMESTAMPTZ,
					    updated_at TIMESTAMPTZ
					)
					""").executeUpdate();
		addSuggestionColumn("id", "VARCHAR(36)");
		addSuggestionColumn("public_code", "VARCHAR(16)");
		addSuggestionColumn("body", "TEXT");
		// Adding a NOT NULL column with a default fills existing rows with 'RECU', so the
		// constraint holds.
		addSuggestionColumn("status", "VARCHAR(16) NOT NULL DEFAULT 'RECU'");
		addSuggestionColumn("refusal_reason", "TEXT");
		addSuggestionColumn("report", "TEXT");
		addSuggestionColumn("validated_by_admin_id", "VARCHAR(36)");
		addSuggestionColumn("taken_by_admin_id", "VARCHAR(36)");
		addSuggestionColumn("closed_by_admin_id", "VARCHAR(36)");
		addSuggestionColumn("validated_at", "TIMESTAMPTZ");
		addSuggestionColumn("taken_at", "TIMESTAMPTZ");
		addSuggestionColumn("closed_at", "TIMESTAMPTZ");
		addSuggestionColumn("created_at", "TIMESTAMPTZ");
		addSuggestionColumn("updated_at", "TIMESTAMPTZ");
		// Sets the default again because the column may already have existed without it, in which
		// case the ADD COLUMN IF NOT EXISTS above did nothing.
		entityManager.createNativeQuery("ALTER TABLE product_suggestion ALTER COLUMN status SET DEFAULT 'RECU'\n")
			.executeUpdate();
		// Would fail if the table already held duplicate public_code values.
		entityManager.createNativeQuery("""
				CREATE UNIQUE INDEX IF NOT EXISTS uk_product_suggestion_public_code
				    ON product_suggestion (public_code)
				""").executeUpdate();
		// Called after all columns exist, since the CHECK refers to status, refusal_reason,
		// report, taken_by_admin_id and taken_at.
		ensureProductSuggestionWorkflowCheck();
		entityManager.createNativeQuery("""
					CREATE TABLE IF NOT EXISTS product_suggestion_media (
					    id VARCHAR(36) PRIMARY KEY,
					    suggestion_id VARCHAR(36) NOT NULL,
					    original_file_name VARCHAR(512),
					    stored_relative_path VARCHAR(1024),
					    content_type VARCHAR(128),
					    file_size_bytes BIGINT,
					    sort_index INT NOT NULL DEFAULT 0,
					    created_at TIMESTAMPTZ NOT NULL
					)
					""").executeUpdate();
		addSuggestionMediaColumn("id", "VARCHAR(36)");
		addSuggestionMediaColumn("suggestion_id", "VARCHAR(36) NOT NULL");
		addSuggestionMediaColumn("original_file_name", "VARCHAR(512)");
		addSuggestionMediaColumn("stored_relative_path", "VARCHAR(1024)");
		addSuggestionMediaColumn("content_type", "VARCHAR(128)");
		addSuggestionMediaColumn("file_size_bytes", "BIGINT");
		addSuggestionMediaColumn("sort_index", "INT NOT NULL DEFAULT 0");
		// Differs from the CREATE TABLE definition by adding DEFAULT now(), which is required to
		// add a NOT NULL column to a table that already has rows.
		addSuggestionMediaColumn("created_at", "TIMESTAMPTZ NOT NULL DEFAULT now()");
		// Sets the default again for a sort_index column that predates this definition.
		entityManager.createNativeQuery("ALTER TABLE product_suggestion_media ALTER COLUMN sort_index SET DEFAULT 0\n")
			.executeUpdate();
		entityManager.createNativeQuery("""
				CREATE INDEX IF NOT EXISTS idx_product_suggestion_media_suggestion
				    ON product_suggestion_media (suggestion_id)
				""").executeUpdate();
		entityManager.createNativeQuery("""
					CREATE TABLE IF NOT EXISTS product_suggestion_media_content (
					    media_id VARCHAR(36) PRIMARY KEY,
					    content BYTEA NOT NULL
					)
					""").executeUpdate();
		log.info("UniqueIndexMigration: schéma suggestions produit OK");
	}

	/**
	 * Column name and definition are concatenated directly into DDL; callers pass only literals.
	 */
	private void addSuggestionColumn(String column, String definition) {
		entityManager
			.createNativeQuery(
					"ALTER TABLE product_suggestion ADD COLUMN IF NOT EXISTS " + column + " " + definition)
			.executeUpdate();
	}

	private void addSuggestionMediaColumn(String column, String definition) {
		entityManager
			.createNativeQuery(
					"ALTER TABLE product_suggestion_media ADD COLUMN IF NOT EXISTS " + column + " " + definition)
			.executeUpdate();
	}

	/** Recrée la contrainte de workflow si elle manque ou ne couvre pas tous les statuts. */
	private void ensureProductSuggestionWorkflowCheck() {
		// Checked by name, so a constraint holding the same rule under another name is not found
		// and a second one is added.
		String name = "product_suggestion_workflow_chk";
		String definition = constraintDefinition("product_suggestion", name);
		// Returns early when a constraint exists and its text mentions every required status and
		// column; otherwise it is recreated so the definition matches the current workflow.
		if (definition != null && productSuggestionWorkflowCheckCovers(definition)) {
			return;
		}
		if (definition != null) {
			// Dropped before being re-added because ADD CONSTRAINT fails on an existing name.
			// Re-adding checks existing rows, so a row such as REFUSEE with a blank refusal_reason
			// makes it fail.
			entityManager
				.createNativeQuery("ALTER TABLE product_suggestion DROP CONSTRAINT " + quoteIdent(name))
				.executeUpdate();
		}
		// Each clause has the form "status <> X OR requirement": a row is rejected only when its
		// status is X and the requirement is unmet, so other statuses are unrestricted.
		entityManager.createNativeQuery("""
			ALTER TABLE product_suggestion
			ADD CONSTRAINT product_suggestion_workflow_chk
			CHECK (
			    (status <> 'REFUSEE' OR (refusal_reason IS NOT NULL AND btrim(refusal_reason) <> ''))
			    AND (status <> 'TRAITEE' OR (report IS NOT NULL AND btrim(report) <> ''))
			    AND (status <> 'EN_COURS' OR (taken_by_admin_id IS NOT NULL AND taken_at IS NOT NULL))
			)
			""").executeUpdate();
	}

	/**
	 * A loose substring test on the stored constraint text: it confirms that each token is
	 * present, not that the logic matches. A constraint that names all the tokens but states a
	 * different rule still counts as covered.
	 */
	private static boolean productSuggestionWorkflowCheckCovers(String definition) {
		return definition.contains("'REFUSEE'") && definition.contains("refusal_reason")
				&& definition.contains("btrim") && definition.contains("'TRAITEE'")
				&& definition.contains("report") && definition.contains("'EN_COURS'")
				&& definition.contains("taken_by_admin_id") && definition.contains("taken_at");
	}

}
