/*
 * Admin REST API behind the migration tool, registered only when migration.tool.enabled=true and
 * restricted to the ADMIN_SUPER and ADMIN_MANAGE_MIGRATION roles. A client first tests and stores
 * a source JDBC connection in the HTTP session. It then lists source structures (through that
 * session) and target structures (from the local repository), starts a migration job and polls its
 * progress by job id. The session is the shared state: the source listing, the usable-source check
 * and the credential resolution for a run all read it. Runs are asynchronous, because the job
 * service receives the scope and snapshot and returns its start result at once.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.migration.MigrationAdminRunJobService;
import com.pelralio.suite.store.migration.MigrationAdminRunStatus;
import com.pelralio.suite.store.migration.MigrationAdminUiService;
import com.pelralio.suite.store.migration.MigrationRunner;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSessionSourceResult;
import com.pelralio.suite.store.migration.MigrationStructureListItem;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.StructureRepository;

import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API migration via AJAX (lancement async + polling).
 */
@RestController
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@RequestMapping("/admin/migration")
@PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_MIGRATION')")
public class MigrationAdminApiController {

    /**
     * Used only in runAsync, to log launches and refusals.
     */
    private static final Logger log = LoggerFactory.getLogger(MigrationAdminApiController.class);

    private final MigrationAdminUiService migrationAdminUiService;
    private final MigrationRunner migrationRunner;
    private final MigrationAdminRunJobService migrationAdminRunJobService;
    private final StructureRepository structureRepository;

    public MigrationAdminApiController(
            MigrationAdminUiService migrationAdminUiService,
            MigrationRunner migrationRunner,
            MigrationAdminRunJobService migrationAdminRunJobService,
            StructureRepository structureRepository) {
        this.migrationAdminUiService = migrationAdminUiService;
        this.migrationRunner = migrationRunner;
        this.migrationAdminRunJobService = migrationAdminRunJobService;
        this.structureRepository = structureRepository;
    }

    @PostMapping("/session-source")
    public ResponseEntity<Map<String, Object>> saveSessionSource(
            @RequestParam("jdbcUrl") String jdbcUrl,
            @RequestParam(value = "username", required = false) String username,
            @RequestParam(value = "password", required = false) String password,
            HttpSession session) {
        // The service both tests the connection and stores it in the session; its result decides
        // between {"ok":true} and a 400 with its message.
        MigrationSessionSourceResult r = migrationAdminUiService.testAndSaveSession(jdbcUrl, username, password, session);
        if (r.ok()) {
            return ResponseEntity.ok(Map.of("ok", true));
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("ok", false, "message", r.message()));
    }

    @GetMapping("/api/source-structures")
    public ResponseEntity<?> sourceStructures(HttpSession session) {
        // Any failure, such as no source stored in the session, comes back as a 400 with {"error":
        // message}.
        try {
            List<MigrationStructureListItem> rows = migrationAdminUiService.listSourceStructures(session);
            return ResponseEntity.ok(rows);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", e.getMessage()));
        }
    }

    @GetMapping("/api/target-structures")
    public List<MigrationStructureListItem> targetStructures() {
        // Only structures not soft-deleted are listed. They are sorted by name ignoring case with
        // null names last, ties broken by id, and null apiObjetId or name replaced by "".
        return structureRepository.findByDeleteAtIsNull().stream()
                .sorted(Comparator.comparing(Structure::getName, Comparator.nullsLast(String::compareToIgnoreCase))
                        .thenComparing(Structure::getId))
                .map(s -> new MigrationStructureListItem(
                        s.getId(),
                        s.getApiObjetId() != null ? s.getApiObjetId() : "",
                        s.getName() != null ? s.getName() : ""))
                .toList();
    }

    @PostMapping("/api/run")
    public ResponseEntity<?> runAsync(
            @RequestParam("apiObjetIdsCsv") String apiObjetIdsCsv,
            @RequestParam(value = "structureIdsCsv", required = false) String structureIdsCsv,
            @RequestParam(value = "targetApiObjetId", required = false) String targetApiObjetId,
            @RequestParam(required = false, defaultValue = "false") boolean dryRun,
            @RequestParam(required = false, defaultValue = "false") boolean skipExisting,
            @RequestParam(required = false, defaultValue = "false") boolean schemaReportOnly,
            @RequestParam(value = "sourceJdbcUrl", required = false) String sourceJdbcUrl,
            @RequestParam(value = "sourceUsername", required = false) String sourceUsername,
            @RequestParam(value = "sourcePassword", required = false) String sourcePassword,
            HttpSession session) {

        // Checked before anything else, so a request without a usable source never parses its CSV
        // lists or builds a snapshot.
        if (!migrationAdminUiService.hasUsableSource(sourceJdbcUrl, session)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of(
                    "error",
                    "Aucune base source n’est configurée pour cette migration. "
                            + "Cliquez sur « Configurer la source », testez la connexion, puis relancez la migration."));
        }

        // Blank entries are dropped, so "A, B,,C" gives [A, B, C] and a missing structureIdsCsv
        // gives an empty list.
        MigrationScope scope = new MigrationScope(splitCsv(apiObjetIdsCsv), splitCsv(structureIdsCsv));

        // Form values and session are combined by the service into the URL, username and password
        // actually used.
        MigrationAdminUiService.ResolvedSourceJdbcForm jdbc =
                migrationAdminUiService.resolveJdbcForBuildSnapshot(sourceJdbcUrl, sourceUsername, sourcePassword, session);
        // A second guard on the resolved URL itself: hasUsableSource may have passed, yet
        // resolution can still yield a blank URL.
        if (jdbc.jdbcUrl() != null && !jdbc.jdbcUrl().isBlank()) {
            // The URL is logged through maskJdbcUrl, and the username and password are not logged.
            log.info("[migration-admin] Lancement migration: sourceJdbcUrl={}, apiObjetIds={}, structureIds={}, targetApiObjetId={}",
                    maskJdbcUrl(jdbc.jdbcUrl()),
                    apiObjetIdsCsv,
                    structureIdsCsv,
                    targetApiObjetId);
            // The snapshot holds the run flags, the target apiObjetId and the resolved
            // credentials. The response body is whatever the job service's start returns, which
            // the client uses for polling.
            return ResponseEntity.ok(migrationAdminRunJobService.start(
                    scope,
                    migrationRunner.buildSnapshot(
                            dryRun,
                            skipExisting,
                            null,
                            null,
                            targetApiObjetId,
                            jdbc.jdbcUrl(),
                            jdbc.username(),
                            jdbc.password()),
                    schemaReportOnly));
        }
        // Logs whether the form URL was blank and the session id ("(none)" without a session),
        // then refuses with 400.
        log.warn("[migration-admin] Refus lancement migration: source JDBC resolue vide. formUrlBlank={}, sessionId={}",
                sourceJdbcUrl == null || sourceJdbcUrl.isBlank(),
                session != null ? session.getId() : "(none)");
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(Map.of("error", "La configuration source résolue est vide. Retestez la configuration JDBC source avant de lancer la migration."));
    }

    private static String maskJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null) return "";
        return jdbcUrl.replaceAll("(?i)(password=)[^&]+", "$1***");
    }

    @GetMapping("/api/run-progress/{jobId}")
    public MigrationAdminRunStatus runProgress(@PathVariable String jobId) {
        // The job service's status for this id is returned as the JSON body.
        return migrationAdminRunJobService.get(jobId);
    }

    /**
     * Splits on commas, trims each part and drops empty ones; null or blank input gives an
     * immutable empty list.
     */
    private static List<String> splitCsv(String csv) {
        if (csv == null || csv.isBlank()) {
            return Collections.emptyList();
        }
        return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
}
