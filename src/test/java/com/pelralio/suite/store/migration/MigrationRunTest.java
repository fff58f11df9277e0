/*
 * Tests the migration tool by copying data from a second PostgreSQL database into the test
 * database. Before all tests, a database with a random name is created on the same server and
 * given every public table of the app, with bare columns only. Each test seeds one shop under a
 * fresh api_objet_id. It then builds a child context of the shared app with migration properties
 * and the migration beans, runs the migration, and compares target rows, and sometimes source
 * rows, with what was seeded. The class uses one instance per test class, so the non-static
 * `@BeforeAll` and `@AfterAll` can keep the source database's name, URL and template in fields.
 */
package com.pelralio.suite.store.migration;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.migration.config.MigrationBootstrapConfig;
import com.pelralio.suite.store.migration.config.MigrationSourceDataSourceConfig;
import com.pelralio.suite.store.migration.phase.StructureMigrationPhase;
import com.pelralio.suite.store.migration.schema.SchemaDiffService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Migration from a second database (created here with the app's tables) into the test database.
 * The migration beans are built as the {@code migration} profile builds them, in a child context of
 * the shared one (which supplies the target repositories).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MigrationRunTest extends IntegrationTest {

    /**
     * The shared context is the parent of each migration context and supplies the datasource URL
     * and credentials.
     */
    @Autowired
    ConfigurableApplicationContext app;

    private String sourceDb;
    private String sourceUrl;
    private JdbcTemplate source;

    /** The migration slice of the application (not @Configuration: that would replace the shared test context). */
    @Import({MigrationBootstrapConfig.class, MigrationSourceDataSourceConfig.class, MigrationSourceJdbcAccessor.class,
            SchemaDiffService.class, MigrationRunner.class, MigrationOrchestrator.class})
    @EnableConfigurationProperties(MigrationProperties.class)
    static class MigrationSlice {
    }

    @BeforeAll
    void createSourceDatabase() {
        // "mig_src_" plus twelve lowercase hex characters makes a valid unquoted database name
        // that differs from run to run.
        sourceDb = "mig_src_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        jdbc.execute("CREATE DATABASE " + sourceDb);
        // The regex keeps everything up to and including the slash after the host and replaces the
        // database name up to any query string: "//host/app?x" becomes "//host/mig_src_…?x".
        sourceUrl = app.getEnvironment().getProperty("spring.datasource.url").replaceFirst("(//[^/]+/)[^?]*", "$1" + sourceDb);
        // The source uses the same server and credentials as the test database.
        source = new JdbcTemplate(new DriverManagerDataSource(sourceUrl, user(), password()));
        // The app's tables (columns and types as Hibernate made them) copied into the source.
        List<String> ddl = jdbc.queryForList("""
                SELECT 'CREATE TABLE ' || quote_ident(c.relname) || ' (' || string_agg(quote_ident(a.attname) || ' '
                       || format_type(a.atttypid, a.atttypmod), ', ' ORDER BY a.attnum) || ')'
                FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
                JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped
                WHERE n.nspname = 'public' AND c.relkind = 'r' GROUP BY c.relname""", String.class);
        source.batchUpdate(ddl.toArray(String[]::new));
    }

    @AfterAll
    void dropSourceDatabase() {
        // FORCE ends any sessions still open on the source, which would otherwise block the drop.
        jdbc.execute("DROP DATABASE IF EXISTS " + sourceDb + " WITH (FORCE)");
    }

    @Test
    void runOnStartupCopiesTheShopIntoTheTarget() throws Exception {
        // api identifies the shop in the source; target is the api_objet_id the copied rows must
        // carry afterwards.
        String api = UUID.randomUUID().toString();
        String target = UUID.randomUUID().toString();
        String s = seed(api);
        // Source values the mappers must normalise: lower-case enum names, payment display names.
        source.update("UPDATE equipement SET equipement_type = 'service' WHERE id = ?", api + "-eq2");
        source.update("UPDATE facture SET facture_status = 'non_paye', payement_types = ARRAY['MTN_MONEY','payement_espece'] WHERE id = ?", api + "-fa");
        // "vente" is a movement reason the mapper accepts, unlike "inconnu" in the next test.
        insertMouvement(api, s, "-ms1", "vente");

        // Closing the child context after the run leaves the shared parent untouched.
        try (var ctx = migrationContext(api, target)) {
            ctx.getBean(MigrationOrchestrator.class).run();
        }

        assertThat(jdbc.queryForMap("SELECT name, api_objet_id FROM structure WHERE id = ?", s))
                .containsEntry("name", "Boutique " + api).containsEntry("api_objet_id", target);
        // The lower-case "service" set above arrives as SERVICE, and both products keep their
        // supplier.
        assertThat(jdbc.queryForList("SELECT id || ':' || equipement_type || ':' || fourniseur_id FROM equipement WHERE structure_id = ? ORDER BY id", String.class, s))
                .containsExactly(api + "-eq1:PRODUIT:" + api + "-fo", api + "-eq2:SERVICE:" + api + "-fo");
        // The employee reference of the movement is kept as is.
        assertThat(jdbc.queryForObject("SELECT employer_id FROM mouvement_stock WHERE id = ?", String.class, api + "-ms1")).isEqualTo(api + "-us");
        // Facture copied, amounts recalculated from its line on the target only: 500 × (1 + 100 %) × 2.
        Map<String, Object> fa = jdbc.queryForMap("SELECT facture_status, payement_types::text AS pt, montant_total, api_objet_id FROM facture WHERE id = ?", api + "-fa");
        // "non_paye" becomes NON_PAYE and "payement_espece" becomes ESPECE, while MTN_MONEY is
        // already in target form.
        assertThat(fa).containsEntry("facture_status", "NON_PAYE").containsEntry("pt", "{MTN_MONEY,ESPECE}")
                .containsEntry("montant_total", 2000.0).containsEntry("api_objet_id", target);
        assertThat(source.queryForObject("SELECT montant_total FROM facture WHERE id = ?", Double.class, api + "-fa")).isZero();
        // The client the facture and the addition reference is copied before them; the copied abonnement (rewritten to
        // the target id) is the one the structures are attached to; access routes are rewritten.
        assertThat(jdbc.queryForMap("SELECT nom_complet, genre, client_status FROM client WHERE id = ?", api + "-cl"))
                .containsEntry("nom_complet", "Awa").containsEntry("genre", "FEMME").containsEntry("client_status", "CLIENT");
        assertThat(jdbc.queryForObject("SELECT client_id FROM facture WHERE id = ?", String.class, api + "-fa")).isEqualTo(api + "-cl");
        assertThat(jdbc.queryForObject("SELECT facture_id || ':' || client_id FROM addition WHERE id = ?", String.class, api + "-ad"))
                .isEqualTo(api + "-fa:" + api + "-cl");
        assertThat(jdbc.queryForObject("SELECT abonnement_id FROM structure WHERE id = ?", String.class, s)).isEqualTo(api + "-ab");
        assertThat(jdbc.queryForObject("SELECT api_objet_id || ':' || array_to_string(structure_ids, ',') FROM abonnement WHERE id = ?",
                String.class, api + "-ab")).isEqualTo(target + ":" + s);
        // The role route seeded as "/comptabilite/journal" arrives rewritten.
        assertThat(jdbc.queryForObject("SELECT array_to_string(roles, ',') FROM access_role WHERE id = ?", String.class, api + "-ar"))
                .isEqualTo("/dashbord-vue/journal");
    }

    @Test
    void dryRunSkipExistingAndRerunRules() {
        String api = UUID.randomUUID().toString();
        String s = seed(api);
        insertMouvement(api, s, "-ms1", "inconnu");
        // Scope by api_objet_id only; the second list, used for structure ids in the last test, is
        // empty.
        MigrationScope scope = new MigrationScope(List.of(api), List.of());
        try (var ctx = migrationContext(api, "")) {
            MigrationRunner runner = ctx.getBean(MigrationRunner.class);

            // With only the first snapshot flag set, both products are reported as skipped and no
            // structure is written.
            MigrationRunResult dry = runner.run(scope, runner.buildSnapshot(true, null, null, null, null, null, null, null), false);
            assertThat(phase(dry, "equipement").skipped()).isEqualTo(2);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM structure WHERE id = ?", Integer.class, s)).isZero();

            // An all-null snapshot is a normal run, which inserts both products.
            MigrationRunResult first = runner.run(scope, runner.buildSnapshot(null, null, null, null, null, null, null, null), false);
            assertThat(phase(first, "equipement").inserted()).isEqualTo(2);
            // A movement whose reason has no enum value is not guessed: the row is reported, not copied.
            assertThat(phase(first, "mouvement_stock").errorMessages()).singleElement().asString().startsWith(api + "-ms1:");

            source.update("UPDATE equipement SET name = 'Renamed' WHERE id = ?", api + "-eq1");
            source.update("UPDATE facture SET montant_recu = 700 WHERE id = ?", api + "-fa");
            // The second flag keeps rows already copied as they are: both products are skipped and
            // the rename in the source is not applied.
            MigrationRunResult skip = runner.run(scope, runner.buildSnapshot(null, true, null, null, null, null, null, null), false);
            assertThat(phase(skip, "equipement").skipped()).isEqualTo(2);
            assertThat(jdbc.queryForObject("SELECT name FROM equipement WHERE id = ?", String.class, api + "-eq1")).isEqualTo("Savon");

            // A plain rerun updates the rows already copied (every property is copied onto them).
            MigrationRunResult again = runner.run(scope, runner.buildSnapshot(null, null, null, null, null, null, null, null), false);
            // Updating the already copied facture raises no error, and the new amount received
            // reaches the target.
            assertThat(phase(again, "facture").errors()).isZero();
            assertThat(jdbc.queryForObject("SELECT name FROM equipement WHERE id = ?", String.class, api + "-eq1")).isEqualTo("Renamed");
            assertThat(jdbc.queryForObject("SELECT montant_recu FROM facture WHERE id = ?", Double.class, api + "-fa")).isEqualTo(700.0);
        }
    }

    @Test
    void importKeepsTheSourceDatesAndQuotesWithoutReference() {
        String api = UUID.randomUUID().toString();
        String s = seed(api);
        // The same pair of timestamps is reused for the document and the quotes.
        String dates = "'2021-03-04T10:00:00Z', '2021-03-05T10:00:00Z'";
        source.update("UPDATE addition SET create_at = '2021-03-04T10:00:00Z', update_at = '2021-03-05T10:00:00Z' WHERE id = ?", api + "-ad");
        source.update("INSERT INTO document_liee (id, api_objet_id, structure_id, title, create_at, update_at) VALUES (?, ?, ?, 'Contrat', " + dates + ")",
                api + "-dl", api, s);
        for (String dv : List.of("-dv1", "-dv2")) { // two quotes saved without a reference
            source.update("INSERT INTO devis_client (id, api_objet_id, structure_id, client_id, vendeur_id, create_at, update_at) VALUES (?, ?, ?, ?, ?, "
                    + dates + ")", api + dv, api, s, api + "-cl", api + "-us");
        }
        try (var ctx = migrationContext(api, "")) {
            MigrationRunner runner = ctx.getBean(MigrationRunner.class);
            MigrationRunResult r = runner.run(new MigrationScope(List.of(api), List.of()),
                    runner.buildSnapshot(null, null, null, null, null, null, null, null), false);
            // Both quotes are inserted even though neither has a reference.
            assertThat(phase(r, "devis_client").inserted()).isEqualTo(2);
        }
        // Dates are read in UTC, so the check does not depend on the session time zone.
        String sql = "SELECT to_char(create_at AT TIME ZONE 'UTC', 'YYYY-MM-DD') || '/' || to_char(update_at AT TIME ZONE 'UTC', 'YYYY-MM-DD') FROM %s WHERE id = ?";
        // The source timestamps survive on an updated row, an inserted document and the second
        // quote.
        for (String[] row : List.of(new String[] {"addition", "-ad"}, new String[] {"document_liee", "-dl"}, new String[] {"devis_client", "-dv2"})) {
            assertThat(jdbc.queryForObject(sql.formatted(row[0]), String.class, api + row[1])).as(row[0]).isEqualTo("2021-03-04/2021-03-05");
        }
    }

    @Test
    void structureScopeCopiesTheShopsPaymentsAndPromoCodes() {
        String api = UUID.randomUUID().toString();
        String s = seed(api);
        // The payment row and the promo row are tied to the shop only by api_objet_id.
        source.update("INSERT INTO payment_history (id, api_objet_id, amount, calling_code, country_code, currency, payment_status, "
                + "create_at, update_at, local_change) VALUES (?, ?, 9000, '237', 'CM', 'XAF', 'SUCCEEDED', now(), now(), false)", api + "-ph", api);
        source.update("INSERT INTO registration_promo_code (id, api_objet_id, code_promo, create_at, update_at) VALUES (?, ?, 'P20', now(), now())", api + "-rp", api);
        try (var ctx = migrationContext(api, "")) {
            MigrationRunner runner = ctx.getBean(MigrationRunner.class);
            // These tables hold api_objet_id only: structure ids reach them through the structure table.
            MigrationRunResult r = runner.run(new MigrationScope(List.of(), List.of(s)),
                    runner.buildSnapshot(null, null, null, null, null, null, null, null), false);
            assertThat(phase(r, "payment_history").inserted()).isEqualTo(1);
            assertThat(phase(r, "registration_promo_code").inserted()).isEqualTo(1);
        }
    }

    /**
     * The property source goes first, so these values override any the parent environment holds
     * under the same keys.
     */
    private AnnotationConfigApplicationContext migrationContext(String apiObjetIds, String targetApiObjetId) {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.setParent(app);
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("migration-run", Map.of(
                "migration.tool.enabled", "true",
                "migration.run-on-startup", "true",
                "migration.api-objet-ids", apiObjetIds,
                "migration.target-api-objet-id", targetApiObjetId,
                "migration.source.url", sourceUrl,
                "migration.source.username", user(),
                "migration.source.password", password())));
        // Properties must be in place before `refresh`, which builds the beans from them; the scan
        // adds every phase class from the phase package.
        ctx.register(MigrationSlice.class);
        ctx.scan(StructureMigrationPhase.class.getPackageName());
        ctx.refresh();
        return ctx;
    }

    /** One shop in the source: abonnement, structure, user, access role, client, supplier, two products, a facture of the client
     *  with one line, an addition. Returns the structure id. */
    private String seed(String api) {
        // The structure gets a random id; every other row is keyed as api plus a suffix, so the
        // helpers and assertions can name rows without looking them up.
        String s = UUID.randomUUID().toString();
        source.update("INSERT INTO structure (id, api_objet_id, name, create_at, update_at, local_change) VALUES (?, ?, ?, now(), now(), false)", s, api, "Boutique " + api);
        source.update("INSERT INTO user_account (id, api_objet_id, structure_id, first_name, email, role, enabled, create_at, update_at, local_change) "
                + "VALUES (?, ?, ?, 'Jean', ?, 'ADMIN', true, now(), now(), false)", api + "-us", api, s, api + "@example.com");
        // The subscription is seeded with no structure list; the first test expects the copy to
        // list the migrated structure.
        source.update("INSERT INTO abonnement (id, api_objet_id, subscription_mode) VALUES (?, ?, 'TRIAL')", api + "-ab", api);
        source.update("INSERT INTO access_role (id, api_objet_id, structure_id, role_name, roles) VALUES (?, ?, ?, 'Caisse', ARRAY['/comptabilite/journal'])", api + "-ar", api, s);
        source.update("INSERT INTO client (id, api_objet_id, structure_id, nom_complet, genre, create_at, update_at) VALUES (?, ?, ?, 'Awa', 'femme', now(), now())", api + "-cl", api, s);
        source.update("INSERT INTO fourniseur (id, api_objet_id, structure_id, nom, create_at, update_at, local_change) VALUES (?, ?, ?, 'Fournisseur', now(), now(), false)", api + "-fo", api, s);
        for (String eq : List.of("-eq1", "-eq2")) { // name + type + structure is unique on the target
            source.update("INSERT INTO equipement (id, api_objet_id, structure_id, name, equipement_type, prix, marge_produit, qte_restante, qte_selectionne, source_id, "
                    + "fourniseur_id, accompagnement_est_supplement, plat_accompagnements_actif, plat_preferences_actif, plat_supplements_actif, create_at, update_at, local_change) "
                    + "VALUES (?, ?, ?, ?, 'PRODUIT', 500, 100, 20, 0, ?, ?, false, false, false, false, now(), now(), false)",
                    api + eq, api, s, eq.equals("-eq1") ? "Savon" : "Coupe", api + eq, api + "-fo");
        }
        // The facture total is seeded as 0 so the recalculation on the target can be seen.
        source.update("INSERT INTO facture (id, api_objet_id, structure_id, reference, client_id, facture_status, delivery_status, payement_types, montant_total, from_resto, create_at, update_at, local_change) "
                + "VALUES (?, ?, ?, ?, ?, 'PAYE', 'LIVRE', ARRAY['ESPECE'], 0, false, now(), now(), false)", api + "-fa", api, s, "FA-" + api, api + "-cl");
        source.update("INSERT INTO addition (id, api_objet_id, structure_id, facture_id, client_id, create_at, update_at) VALUES (?, ?, ?, ?, ?, now(), now())",
                api + "-ad", api, s, api + "-fa", api + "-cl");
        source.update("INSERT INTO facture_equipement (id, api_objet_id, structure_id, facture_id, equipement_id, name, prix, marge_produit, tva_vente, qte_restante, qte_selectionne, source_id, create_at, update_at, local_change) "
                + "VALUES (?, ?, ?, ?, ?, 'Savon', 500, 100, 0, 18, 2, ?, now(), now(), false)", api + "-fe", api, s, api + "-fa", api + "-eq1", api + "-eq1");
        return s;
    }

    /**
     * Adds one stock movement for the first product with the given reason, so a test can choose a
     * reason the mapper accepts or rejects.
     */
    private void insertMouvement(String api, String s, String suffix, String raison) {
        source.update("INSERT INTO mouvement_stock (id, api_objet_id, structure_id, equipement_id, employer_id, equipement_type, motif, mouvement_raison_type, mouvement_type, "
                + "numero_de_lot, quantite, reference, create_at, update_at, local_change) VALUES (?, ?, ?, ?, ?, 'PRODUIT', 'vente', ?, 'RETRAIT', 'L1', 2, 'R', now(), now(), false)",
                api + suffix, api, s, api + "-eq1", api + "-us", raison);
    }

    private static MigrationPhaseResultDto phase(MigrationRunResult r, String name) {
        // A fatal run fails here with its message, before any phase counts are read; an unknown
        // phase name throws.
        assertThat(r.hasFatal()).as("fatal: %s", r.getFatalMessage()).isFalse();
        return r.getPhases().stream().filter(p -> p.phaseName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * The source database is reached with the main datasource's credentials.
     */
    private String user() {
        return app.getEnvironment().getProperty("spring.datasource.username");
    }

    private String password() {
        return app.getEnvironment().getProperty("spring.datasource.password");
    }
}
