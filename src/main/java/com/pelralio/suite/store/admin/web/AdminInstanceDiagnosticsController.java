/*
 * Renders the instances page by combining a diagnostic report for the local instance with the
 * results of probing other instances. The local report comes from InstanceDiagnosticAggregator
 * under the configured application name. Its body feeds the availability label and the ledger
 * rows, and its HTTP status is shown as a number. The remote probe results, the probe timeout and
 * the count of configured probe URLs are added from the probe service and
 * AdminInstancesProperties.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.config.AdminInstancesProperties;
import com.pelralio.suite.store.admin.service.DiagnosticLedgerSupport;
import com.pelralio.suite.store.admin.service.RemoteInstanceProbeService;
import com.pelralio.suite.store.services.diagnostics.DiagnosticPayload;
import com.pelralio.suite.store.services.diagnostics.InstanceDiagnosticAggregator;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/admin/instances")
public class AdminInstanceDiagnosticsController {

    private final InstanceDiagnosticAggregator diagnosticAggregator;
    private final RemoteInstanceProbeService remoteInstanceProbeService;
    private final AdminInstancesProperties instancesProperties;

    /**
     * When app.name is not set, "suite-duka" is used as the name passed to the aggregator.
     */
    @Value("${app.name:suite-duka}")
    private String appName;

    public AdminInstanceDiagnosticsController(InstanceDiagnosticAggregator diagnosticAggregator,
                                              RemoteInstanceProbeService remoteInstanceProbeService,
                                              AdminInstancesProperties instancesProperties) {
        this.diagnosticAggregator = diagnosticAggregator;
        this.remoteInstanceProbeService = remoteInstanceProbeService;
        this.instancesProperties = instancesProperties;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_INSTANCES')")
    public String page(Model model) {
        DiagnosticPayload local = diagnosticAggregator.aggregate(appName);
        Map<String, Object> body = local.body();
        // If the diagnostic body has no "disponibilite" key, an em dash is shown instead.
        model.addAttribute("disponibilite", body.getOrDefault("disponibilite", "—"));
        // Only the numeric status code is exposed to the template.
        model.addAttribute("httpStatus", local.httpStatus().value());
        model.addAttribute("diagnosticLedgerRows", DiagnosticLedgerSupport.toRows(body));
        model.addAttribute("probeTimeout", instancesProperties.getProbeTimeout());
        // probeAll is called on every page load, so the probe results are as fresh as the request.
        model.addAttribute("probes", remoteInstanceProbeService.probeAll());
        // The configured URL count is taken separately from the probe results, so the page can
        // show how many probes were configured.
        model.addAttribute("probeUrlCount", instancesProperties.getProbeUrls().size());
        return "admin/instances";
    }
}
