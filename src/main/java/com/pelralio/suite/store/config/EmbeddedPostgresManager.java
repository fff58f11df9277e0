/*
 * Runs a local PostgreSQL server as a child process under the local and localdev profiles. On bean
 * construction, initialize unpacks the bundled Windows zip into ~/.feats-suite/postgresql unless
 * postgres.exe exists, then runs initdb unless data/PG_VERSION exists. It then starts the server
 * on the configured port, polls it over JDBC until it accepts connections, and creates the
 * configured database if it is missing. The postgresHome, dataDir and postgresProcess fields are
 * set in that order and shared by every step, and shutdown stops the process when the context
 * closes. The getJdbcUrl methods and the credential getters expose connection settings to other
 * beans.
 */
package com.pelralio.suite.store.config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Outside these profiles the bean does not exist, so no extraction, initdb or server start
 * happens.
 */
@Profile({"local", "localdev"})
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class EmbeddedPostgresManager {

    // This port feeds postgres -p and every JDBC URL; the placeholders have no default, so a
    // missing property fails bean creation.
    @Value("${postgres.embedded.port}")
    private int postgresPort;

    @Value("${postgres.embedded.database}")
    private String dbName;

    @Value("${postgres.embedded.username}")
    private String dbUser;

    @Value("${postgres.embedded.password}")
    private String dbPassword;

    // These paths are resolved at the start of initialize, and every helper below depends on them.
    private Path postgresHome;
    private Path dataDir;
    // Stays null until startPostgres launches the server, which is why shutdown checks for null.
    private Process postgresProcess;

    @PostConstruct
    public void initialize() throws Exception {
        System.out.println("========================================");
        System.out.println("🚀 Initialisation de PostgreSQL embarqué");
        System.out.println("Port: " + postgresPort);
        System.out.println("Base de données: " + dbName);
        System.out.println("Utilisateur: " + dbUser);
        System.out.println("========================================");

        // Répertoire dans le dossier utilisateur
        String userHome = System.getProperty("user.home");
        // Files live under the user's home directory, so binaries and data survive restarts and
        // are reused on later starts.
        Path appDir = Paths.get(userHome, ".feats-suite");
        postgresHome = appDir.resolve("postgresql");
        dataDir = postgresHome.resolve("data");

        // 1. Extraire PostgreSQL si nécessaire
        if (!Files.exists(postgresHome.resolve("pgsql/bin/postgres.exe"))) {
            System.out.println("📦 Extraction de PostgreSQL...");
            extractPostgres();
        } else {
            System.out.println("✓ PostgreSQL déjà installé dans: " + postgresHome);
        }

        // 2. Initialiser la base de données si nécessaire
        if (!Files.exists(dataDir.resolve("PG_VERSION"))) {
            System.out.println("🔧 Initialisation de la base de données...");
            initDatabase();
        } else {
            System.out.println("✓ Base de données déjà initialisée");
        }

        // 3. Démarrer PostgreSQL
        System.out.println("🚀 Démarrage de PostgreSQL...");
        // startPostgres returns as soon as the process launches, which is why waitForPostgres must
        // run before any JDBC use.
        startPostgres();

        // 4. Attendre que PostgreSQL soit prêt
        waitForPostgres();

        // 5. Créer la base de données si elle n'existe pas
        createDatabaseIfNotExists();

        System.out.println("✅ PostgreSQL prêt sur le port " + postgresPort);
        System.out.println("========================================");
    }

    private void extractPostgres() throws IOException {
        Files.createDirectories(postgresHome);

        // The archive must hold a top-level pgsql folder for the later pgsql/bin paths to resolve.
        String resourcePath = "/postgresql/windows/postgresql-17.9-3-windows-x64-binaries.zip";
        System.out.println("📂 Chargement depuis: " + resourcePath);

        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so this check turns that case into a descriptive error.
            if (is == null) {
                throw new FileNotFoundException(
                        "Le fichier " + resourcePath + " n'a pas été trouvé dans les resources.\n" +
                                "Assurez-vous qu'il est placé dans src/main/resources/postgresql/windows/"
                );
            }

            try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(is))) {
                ZipArchiveEntry entry;
                int filesExtracted = 0;

                while ((entry = zis.getNextEntry()) != null) {
                    // Entry names are resolved under postgresHome, which keeps the archive's
                    // folder layout.
                    Path filePath = postgresHome.resolve(entry.getName());

                    if (entry.isDirectory()) {
                        Files.createDirectories(filePath);
                    } else {
                        // Parent folders are created for each file because a zip need not list
                        // directory entries before its files.
                        Files.createDirectories(filePath.getParent());
                        // Copying from zis reads only the current entry's bytes, and
                        // REPLACE_EXISTING lets files left by an earlier attempt be overwritten.
                        Files.copy(zis, filePath, StandardCopyOption.REPLACE_EXISTING);
                        filesExtracted++;

                        // Afficher la progression tous les 100 fichiers
                        if (filesExtracted % 100 == 0) {
                            System.out.println("  " + filesExtracted + " fichiers extraits...");
                        }
                    }
                }
                System.out.println("✓ " + filesExtracted + " fichiers extraits avec succès");
            }
        }
        System.out.println("✓ PostgreSQL extrait dans : " + postgresHome);
    }

    private void initDatabase() throws IOException, InterruptedException {
        Path initdbPath = postgresHome.resolve("pgsql/bin/initdb.exe");

        if (!Files.exists(initdbPath)) {
            throw new FileNotFoundException("initdb introuvable: " + initdbPath);
        }

        System.out.println("  Utilisation de: " + initdbPath);

        // Creates the cluster with the configured superuser name, UTF8 encoding, C locale and
        // trust authentication, so local connections are accepted without a password check.
        ProcessBuilder pb = new ProcessBuilder(
                initdbPath.toString(),
                "-D", dataDir.toString(),
                "-U", dbUser,
                "-E", "UTF8",
                "--auth=trust",
                "--locale=C"
        );

        // Ajouter le mot de passe si besoin
        if (dbPassword != null && !dbPassword.isEmpty()) {
            pb.environment().put("PGPASSWORD", dbPassword);
        }

        // Stderr is merged into stdout so one reader drains both; reading to the end before
        // waitFor keeps initdb from blocking on a full pipe.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        // Afficher la sortie pour déboguer
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println("  " + line);
            }
        }

        // A non-zero exit code stops initialize and so fails bean creation.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new RuntimeException("Échec de l'initialisation de PostgreSQL (code: " + exitCode + ")");
        }

        System.out.println("✓ Base de données initialisée");
    }

    private void startPostgres() throws IOException {
        Path postgresPath = postgresHome.resolve("pgsql/bin/postgres.exe");

        if (!Files.exists(postgresPath)) {
            throw new FileNotFoundException("postgres introuvable: " + postgresPath);
        }

        System.out.println("  Utilisation de: " + postgresPath);

        // A postgresql.log left directly in postgresHome is removed, and a failed delete is only
        // printed without stopping startup.
        Path legacyLog = postgresHome.resolve("postgresql.log");
        try {
            Files.deleteIfExists(legacyLog);
        } catch (IOException e) {
            System.out.println("  Ancien postgresql.log non supprimé: " + e.getMessage());
        }

        Path pgLogDir = postgresHome.resolve("pglog");
        Files.createDirectories(pgLogDir);
        // Backslashes become forward slashes, for example C:\Users\x\pglog becomes
        // C:/Users/x/pglog, before the path is passed as log_directory.
        String pgLogDirectory = pgLogDir.toAbsolutePath().toString().replace('\\', '/');

        // Settings sized for a small local instance: at most 20 connections, statements cancelled
        // after 60 s, lock waits after 10 s, idle-in-transaction sessions closed after 2 minutes.
        // The logging collector writes one file per weekday, which is truncated when reused a week
        // later.
        ProcessBuilder pb = new ProcessBuilder(
                postgresPath.toString(),
                "-D", dataDir.toString(),
                "-p", String.valueOf(postgresPort),
                "-c", "timezone=UTC",
                "-c", "max_connections=20",
                "-c", "shared_buffers=128MB",
                "-c", "work_mem=8MB",
                "-c", "maintenance_work_mem=64MB",
                "-c", "effective_cache_size=512MB",
                "-c", "max_parallel_workers_per_gather=0",
                "-c", "max_parallel_workers=2",
                "-c", "max_parallel_maintenance_workers=1",
                "-c", "jit=off",
                "-c", "random_page_cost=2",
                "-c", "statement_timeout=60000",
                "-c", "lock_timeout=10000",
                "-c", "idle_in_transaction_session_timeout=120000",
                "-c", "temp_file_limit=1GB",
                // Logs collectés dans le répertoire pglog
                "-c", "logging_collector=on",
                "-c", "log_destination=stderr",
                "-c", "log_directory=" + pgLogDirectory,
                "-c", "log_filename=postgresql-%a.log",
                "-c", "log_truncate_on_rotation=on",
                "-c", "log_rotation_age=1d",
                "-c", "log_rotation_size=0"
        );

        pb.redirectErrorStream(true);
        // The collector already writes logs to pglog and nothing reads this process's pipes, so
        // discarding output keeps a full pipe from blocking the server.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        postgresProcess = pb.start();
        System.out.println("✓ PostgreSQL démarré");
        System.out.println("  Logs: " + pgLogDir.toAbsolutePath());
    }

    private void waitForPostgres() throws InterruptedException {
        System.out.print("⏳ Attente de PostgreSQL");
        // 60 attempts with a one-second pause after each failure give about a minute before giving
        // up.
        int maxAttempts = 60;
        int attempt = 0;

        while (attempt < maxAttempts) {
            try {
                Class.forName("org.postgresql.Driver");
                // Connects to the built-in postgres database, because the target database may not
                // exist yet.
                Connection conn = DriverManager.getConnection(
                        getJdbcUrl("postgres"),
                        dbUser,
                        dbPassword
                );
                conn.close();
                System.out.println(" ✓ OK");
                return;
            } catch (Exception e) {
                // Any failure, including a missing driver class, counts as not ready yet and is
                // retried.
                attempt++;
                System.out.print(".");
                TimeUnit.SECONDS.sleep(1);
            }
        }
        // Thrown out of initialize, this fails bean creation.
        throw new RuntimeException("PostgreSQL n'a pas démarré dans le temps imparti (60 secondes)");
    }

    // Errors here are printed and swallowed, so startup goes on even if the database could not be
    // checked or created.
    private void createDatabaseIfNotExists() {
        try (Connection conn = DriverManager.getConnection(
                getJdbcUrl("postgres"), dbUser, dbPassword)) {

            Statement stmt = conn.createStatement();
            PreparedStatement query = conn.prepareStatement(
                    "SELECT 1 FROM pg_database WHERE datname=?");
            query.setString(1, dbName);
            ResultSet rs = query.executeQuery();

            // No row in pg_database means the name is absent; CREATE DATABASE cannot run inside a
            // transaction block, and a new JDBC connection is in auto-commit mode by default.
            if (!rs.next()) {
                System.out.println("📊 Création de la base de données " + dbName);
                stmt.execute("CREATE DATABASE " + dbName);
                System.out.println("✓ Base de données créée");
            } else {
                System.out.println("✓ Base de données " + dbName + " existe déjà");
            }
        } catch (Exception e) {
            System.err.println("⚠ Erreur lors de la création de la base : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @PreDestroy
    public void shutdown() {
        // Does nothing when the server was never launched or has already exited.
        if (postgresProcess != null && postgresProcess.isAlive()) {
            System.out.println("🛑 Arrêt de PostgreSQL...");
            // destroy asks for normal termination first; destroyForcibly is used only after 10 s
            // without exit or on interrupt.
            postgresProcess.destroy();
            try {
                if (postgresProcess.waitFor(10, TimeUnit.SECONDS)) {
                    System.out.println("✓ PostgreSQL arrêté proprement");
                } else {
                    System.out.println("⚠ Arrêt forcé de PostgreSQL");
                    postgresProcess.destroyForcibly();
                }
            } catch (InterruptedException e) {
                System.out.println("⚠ Erreur lors de l'arrêt");
                postgresProcess.destroyForcibly();
            }
        }
    }

    public String getJdbcUrl() {
        return getJdbcUrl(dbName);
    }

    // The parameter shadows the field, so any database can be targeted, as the wait and creation
    // steps do with postgres.
    public String getJdbcUrl(String dbName) {
        return "jdbc:postgresql://localhost:" + postgresPort + "/" + dbName;
    }

    public String getUsername() { return dbUser; }
    public String getPassword() { return dbPassword; }
}
