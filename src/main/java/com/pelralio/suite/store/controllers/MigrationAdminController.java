/*
 * Server-rendered admin page for the migration tool, with the same property condition and roles as
 * the JSON API. GET fills the "admin/migration" view with defaults from MigrationProperties and
 * the Spring environment. POST runs a migration synchronously in the request thread and renders
 * the same view again. On that second render, the submitted values replace the defaults and the
 * run result is added. Source credentials are resolved from the form and the HTTP session through
 * MigrationAdminUiService, so a source tested through the API is visible here too.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.migration.MigrationAdminUiService;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationRunResult;
import com.pelralio.suite.store.migration.MigrationRunner;
import com.pelralio.suite.store.migration.MigrationScope;

import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * UI admin de migration (formulaire et lancement synchrone).
 */
@Controller
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@RequestMapping("/admin/migration")
@PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_MIGRATION')")
public class MigrationAdminController {

    private final MigrationRunner migrationRunner;
    private final MigrationProperties migrationProperties;
    private final MigrationAdminUiService migrationAdminUiService;
    private final Environment environment;

    public MigrationAdminController(
            MigrationRunner migrationRunner,
            MigrationProperties migrationProperties,
            MigrationAdminUiService migrationAdminUiService,
            Environment environment) {
        this.migrationRunner = migrationRunner;
        this.migrationProperties = migrationProperties;
        this.migrationAdminUiService = migrationAdminUiService;
        this.environment = environment;
    }

    @GetMapping({"", "/"})
    public String form(Model model, HttpSession session) {
        // Initial field values come from configuration, not from any previous run.
        model.addAttribute("defaultApiObjetIds", migrationProperties.getApiObjetIds());
        model.addAttribute("defaultStructureIds", migrationProperties.getStructureIds());
        model.addAttribute("defaultTargetApiObjetId", migrationProperties.getTargetApiObjetId());
        // tokenRequired is true only when an admin token is configured and is not blank.
        model.addAttribute("tokenRequired", migrationProperties.getTool().getAdminToken() != null
                && !migrationProperties.getTool().getAdminToken().isBlank());
        // The option checkboxes always start unchecked on a fresh form.
        model.addAttribute("lastDryRun", false);
        model.addAttribute("lastSkipExisting", false);
        model.addAttribute("lastSchemaReportOnly", false);
        // Missing properties fall back to "" so the view never receives null for these fields.
        model.addAttribute("defaultSourceUrl", environment.getProperty("migration.source.url", ""));
        model.addAttribute("defaultSourceUsername", environment.getProperty("migration.source.username", ""));
        // The password field is always rendered empty; only the URL and username are prefilled.
        model.addAttribute("defaultSourcePassword", "");
        // Tells the view whether the session already holds a tested source.
        model.addAttribute("migrationSourceSessionConfigured", migrationAdminUiService.isSessionConfigured(session));
        return "admin/migration";
    }

    @PostMapping("/run")
    public String run(
            @RequestParam("apiObjetIdsCsv") String apiObjetIdsCsv,
            @RequestParam(value = "structureIdsCsv", required = false) String structureIdsCsv,
            @RequestParam(value = "targetApiObjetId", required = false) String targetApiObjetId,
            @RequestParam(required = false, defaultValue = "false") boolean dryRun,
            @RequestParam(required = false, defaultValue = "false") boolean skipExisting,
            @RequestParam(required = false, defaultValue = "false") boolean schemaReportOnly,
            @RequestParam(value = "sourceJdbcUrl", required = false) String sourceJdbcUrl,
            @RequestParam(value = "sourceUsername", required = false) String sourceUsername,
            @RequestParam(value = "sourcePassword", required = false) String sourcePassword,
            Model model,
            HttpSession session) {
        // Submitted values are echoed back so the form keeps them after the run, with nulls shown
        // as "".
        model.addAttribute("defaultApiObjetIds", apiObjetIdsCsv);
        model.addAttribute("defaultStructureIds", structureIdsCsv != null ? structureIdsCsv : "");
        model.addAttribute("defaultTargetApiObjetId", targetApiObjetId != null ? targetApiObjetId : "");
        model.addAttribute("defaultSourceUrl", sourceJdbcUrl != null ? sourceJdbcUrl : "");
        model.addAttribute("defaultSourceUsername", sourceUsername != null ? sourceUsername : "");
        model.addAttribute("defaultSourcePassword", "");
        model.addAttribute("tokenRequired", migrationProperties.getTool().getAdminToken() != null
                && !migrationProperties.getTool().getAdminToken().isBlank());

        // The CSV lists are parsed the same way as in the API controller; "x, ,y" gives [x, y].
        MigrationScope scope = new MigrationScope(splitCsv(apiObjetIdsCsv), splitCsv(structureIdsCsv));
        // Blank form fields may be completed from the session by the service; the resolved values
        // feed the snapshot.
        MigrationAdminUiService.ResolvedSourceJdbcForm jdbc =
                migrationAdminUiService.resolveJdbcForBuildSnapshot(sourceJdbcUrl, sourceUsername, sourcePassword, session);
        // Runs in the request thread, so the page is rendered only after the migration or schema
        // report finishes.
        MigrationRunResult result = migrationRunner.run(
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
                schemaReportOnly);
        // The outcome and the flags actually used are stored so the view can show the result with
        // the options still checked.
        model.addAttribute("result", result);
        model.addAttribute("lastDryRun", dryRun);
        model.addAttribute("lastSkipExisting", skipExisting);
        model.addAttribute("lastSchemaReportOnly", schemaReportOnly);
        model.addAttribute("migrationSourceSessionConfigured", migrationAdminUiService.isSessionConfigured(session));
        return "admin/migration";
    }

    /**
     * Returns trimmed, non-empty comma-separated values; null or blank input gives an immutable
     * empty list.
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
