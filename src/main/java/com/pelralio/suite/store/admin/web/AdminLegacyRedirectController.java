/*
 * Keeps two old entry paths working: each GET returns a client redirect to its matching page under
 * /admin, and no model is built.
 */
package com.pelralio.suite.store.admin.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class AdminLegacyRedirectController {

    @GetMapping({"/migration-admin", "/migration-admin/"})
    public String migrationLegacy() {
        return "redirect:/admin/migration";
    }

    @GetMapping("/app-version-manager")
    public String appVersionLegacy() {
        return "redirect:/admin/app-versions";
    }
}
