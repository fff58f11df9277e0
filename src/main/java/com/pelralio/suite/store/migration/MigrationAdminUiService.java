/*
 * Manages the migration source for the admin UI. A JDBC URL and credentials are tested with a
 * direct connection and stored in the HTTP session only when the test passes. They are then reused
 * to list source structures or to resolve connection details for a run. Lookups fall back in a
 * fixed order: form fields, then session, then the migration.source.* environment properties, and,
 * for structure listing, finally the injected migrationJdbcTemplate. Listing with session or
 * environment settings opens a temporary pool per call and closes it afterwards.
 */
package com.pelralio.suite.store.migration;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.servlet.http.HttpSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Gestion de la source JDBC de migration (session uniquement) + liste des structures source. */
@Service
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class MigrationAdminUiService {

    /**
     * Session attribute holding a MigrationSourceSessionConfig; readConfig ignores anything else
     * stored under this key.
     */
    public static final String SESSION_KEY = "migrationSourceJdbc";

    private final MigrationProperties migrationProperties;

    private final Environment environment;

    private final JdbcTemplate defaultSourceJdbcTemplate;

    public MigrationAdminUiService(
            MigrationProperties migrationProperties,
            Environment environment,
            @Qualifier("migrationJdbcTemplate") ObjectProvider<JdbcTemplate> defaultSourceJdbcTemplateProvider) {
        this.migrationProperties = migrationProperties;
        this.environment = environment;
        // May be null when no migrationJdbcTemplate bean exists; only listSourceStructures uses
        // it, as its last fallback.
        this.defaultSourceJdbcTemplate = defaultSourceJdbcTemplateProvider.getIfAvailable();
    }

    public boolean isSessionConfigured(HttpSession session) {
        return readConfig(session).isComplete();
    }

    /**
     * Indique si une source utilisable existe : corps du formulaire (URL non vide), session, ou défaut d’application.
     */
    public boolean hasUsableSource(String formJdbcUrl, HttpSession session) {
        // A non-blank form URL counts as usable even without credentials and without any
        // connection test.
        if (formJdbcUrl != null && !formJdbcUrl.isBlank()) {
            return true;
        }
        if (readConfig(session).isComplete()) {
            return true;
        }
        return defaultSourceConfig().isComplete();
    }

    public MigrationSourceSessionConfig readConfig(HttpSession session) {
        if (session == null) {
            return new MigrationSourceSessionConfig("", "", "");
        }
        // A null session, a missing attribute or a value of another type all yield an empty config
        // rather than null.
        Object raw = session.getAttribute(SESSION_KEY);
        if (raw instanceof MigrationSourceSessionConfig c) {
            return c;
        }
        return new MigrationSourceSessionConfig("", "", "");
    }

    /**
     * Teste la connexion JDBC source avec les identifiants fournis ; n’enregistre en session qu’en cas de succès.
     */
    public MigrationSessionSourceResult testAndSaveSession(
            String jdbcUrl,
            String username,
            String password,
            HttpSession session) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            return MigrationSessionSourceResult.failure("L’URL JDBC est requise.");
        }
        // The probe snapshot only normalizes inputs: it trims the URL and username, keeps the
        // password as given, and turns nulls into empty strings.
        MigrationRunSnapshot probe = new MigrationRunSnapshot(
                false,
                false,
                100,
                false,
                "",
                jdbcUrl.trim(),
                username != null ? username.trim() : "",
                password != null ? password : "");
        // Timeout parameters are forced into the URL used for this test only; the session stores
        // the URL without them.
        String testJdbcUrl = withTestTimeouts(probe.sourceJdbcUrl());
        try {
            // Loading the driver class registers it with DriverManager; the PostgreSQL driver is
            // the default when the property is absent.
            String driver = environment.getProperty("migration.source.driver-class-name", "org.postgresql.Driver");
            if (driver != null && !driver.isBlank()) {
                Class.forName(driver);
            }
            // DriverManager.setLoginTimeout is JVM-wide, so this eight-second limit also applies
            // to other DriverManager connections in the process.
            DriverManager.setLoginTimeout(8);
            Properties props = new Properties();
            props.setProperty("user", probe.sourceUsername());
            props.setProperty("password", probe.sourcePassword());
            // The same limits as the URL parameters, in seconds, also passed as connection
            // properties.
            props.setProperty("connectTimeout", "8");
            props.setProperty("socketTimeout", "10");
            props.setProperty("loginTimeout", "8");
            try (Connection c = DriverManager.getConnection(testJdbcUrl, props)) {
                // isValid waits up to five seconds, then SELECT 1 confirms that a query can
                // actually run.
                if (!c.isValid(5)) {
                    return MigrationSessionSourceResult.failure("Connexion invalide (timeout validation).");
                }
                try (Statement st = c.createStatement()) {
                    st.execute("SELECT 1");
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing driver class, becomes a failure result with a
            // readable message, and the session is left untouched.
            return MigrationSessionSourceResult.failure(formatConnectionFailure(probe.sourceJdbcUrl(), e));
        }

        // Reached only after a successful test; replaces any source stored earlier in the session.
        session.setAttribute(
                SESSION_KEY,
                new MigrationSourceSessionConfig(
                        jdbcUrl.trim(),
                        username != null ? username.trim() : "",
                        password != null ? password : ""));
        return MigrationSessionSourceResult.success();
    }

    public List<MigrationStructureListItem> listSourceStructures(HttpSession session) {
        MigrationSourceSessionConfig cfg = readConfig(session);
        // Order: complete session config, then environment defaults, then the injected template.
        // With none available, an IllegalStateException asks the user to configure a source.
        if (cfg.isComplete()) {
            return querySourceStructures(cfg);
        }
        MigrationSourceSessionConfig defaults = defaultSourceConfig();
        if (defaults.isComplete()) {
            return querySourceStructures(defaults);
        }
        if (defaultSourceJdbcTemplate == null) {
            throw new IllegalStateException(
                    "Aucune base source par défaut n’est configurée. Utilisez le bouton « Configurer la source ».");
        }
        return querySourceStructures(defaultSourceJdbcTemplate);
    }

    private List<MigrationStructureListItem> querySourceStructures(MigrationSourceSessionConfig cfg) {
        // The positional snapshot arguments match those of the probe in testAndSaveSession; only
        // the URL and credentials differ.
        MigrationRunSnapshot snap = new MigrationRunSnapshot(
                false, false, 100, false, "", cfg.jdbcUrl(), cfg.username(), cfg.password());
        HikariDataSource ds = MigrationAdhocSourceDataSourceFactory.create(snap, migrationProperties, environment);
        try {
            return querySourceStructures(new JdbcTemplate(ds));
        } finally {
            // The temporary pool is closed even when the query fails. A close failure is swallowed
            // so it cannot hide the query's own exception.
            try {
                ds.close();
            } catch (Exception ignored) {
            }
        }
    }

    private List<MigrationStructureListItem> querySourceStructures(JdbcTemplate jdbc) {
        // Lists structures that are not soft-deleted (delete_at is null), sorted by name with
        // unnamed ones last and id breaking ties. Null columns become empty strings.
        return jdbc.query("""
                SELECT id, api_objet_id, name
                FROM structure
                WHERE delete_at IS NULL
                ORDER BY name NULLS LAST, id
                """,
                (rs, rowNum) -> new MigrationStructureListItem(
                        Objects.toString(rs.getString("id"), ""),
                        Objects.toString(rs.getString("api_objet_id"), ""),
                        Objects.toString(rs.getString("name"), "")));
    }

    /**
     * JDBC pour construire le snapshot : priorité aux champs du formulaire, sinon session, sinon défauts d’environnement.
     */
    public ResolvedSourceJdbcForm resolveJdbcForBuildSnapshot(
            String formJdbcUrl,
            String formUsername,
            String formPassword,
            HttpSession session) {
        // A non-empty trimmed form URL wins outright, and its username and password are passed
        // through unchanged, even if null.
        String url = formJdbcUrl != null ? formJdbcUrl.trim() : "";
        if (!url.isEmpty()) {
            return new ResolvedSourceJdbcForm(url, formUsername, formPassword);
        }
        MigrationSourceSessionConfig cfg = readConfig(session);
        if (cfg.isComplete()) {
            return new ResolvedSourceJdbcForm(cfg.jdbcUrl(), cfg.username(), cfg.password());
        }
        MigrationSourceSessionConfig defaults = defaultSourceConfig();
        if (defaults.isComplete()) {
            return new ResolvedSourceJdbcForm(defaults.jdbcUrl(), defaults.username(), defaults.password());
        }
        // With no source anywhere, returns an empty URL with null credentials.
        return new ResolvedSourceJdbcForm("", null, null);
    }

    /** JDBC résolu pour la construction du snapshot. */
    public record ResolvedSourceJdbcForm(String jdbcUrl, String username, String password) {
    }

    private MigrationSourceSessionConfig defaultSourceConfig() {
        // A blank or missing URL property means there is no default, whatever the username and
        // password properties hold. Missing credentials become empty strings.
        String url = environment.getProperty("migration.source.url", "");
        if (url == null || url.isBlank()) {
            return new MigrationSourceSessionConfig("", "", "");
        }
        return new MigrationSourceSessionConfig(
                url,
                environment.getProperty("migration.source.username", ""),
                environment.getProperty("migration.source.password", ""));
    }

    private static String formatConnectionFailure(String jdbcUrl, Exception e) {
        // Walks down to the deepest cause. Its message is preferred, then the outer exception's
        // message, then the root's simple class name.
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String msg = root.getMessage() != null ? root.getMessage() : e.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = root.getClass().getSimpleName();
        }
        String endpoint = endpointFromJdbcUrl(jdbcUrl);
        String prefix = endpoint.isBlank()
                ? "Impossible de se connecter à la base source."
                : "Impossible de se connecter à " + endpoint + ".";
        return prefix
                + " Vérifiez l’hôte, le port, le VPN/firewall, les identifiants et les options JDBC "
                + "(ex. sslmode=require si le serveur l’impose). Détail : " + msg;
    }

    private static String endpointFromJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null) {
            return "";
        }
        String prefix = "jdbc:postgresql://";
        if (!jdbcUrl.startsWith(prefix)) {
            return "";
        }
        String rest = jdbcUrl.substring(prefix.length());
        int slash = rest.indexOf('/');
        return slash >= 0 ? rest.substring(0, slash) : rest;
    }

    private static String withTestTimeouts(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            return jdbcUrl;
        }
        String base = jdbcUrl;
        String query = "";
        int q = jdbcUrl.indexOf('?');
        if (q >= 0) {
            base = jdbcUrl.substring(0, q);
            query = jdbcUrl.substring(q + 1);
        }
        StringBuilder out = new StringBuilder(base).append('?');
        boolean wroteAny = false;
        if (!query.isBlank()) {
            for (String param : query.split("&")) {
                // Empty segments from "&&" or a trailing "&" are dropped.
                if (param.isBlank()) {
                    continue;
                }
                String key = param;
                int eq = param.indexOf('=');
                if (eq >= 0) {
                    key = param.substring(0, eq);
                }
                if ("connectTimeout".equalsIgnoreCase(key)
                        || "socketTimeout".equalsIgnoreCase(key)
                        || "loginTimeout".equalsIgnoreCase(key)) {
                    continue;
                }
                if (wroteAny) {
                    out.append('&');
                }
                out.append(param);
                wroteAny = true;
            }
        }
        // The separator is written only when a kept parameter precedes the forced ones.
        if (wroteAny) {
            out.append('&');
        }
        out.append("connectTimeout=8&socketTimeout=10&loginTimeout=8");
        return out.toString();
    }
}
