/*
 * Serves the app-version upload admin page: a GET on /admin/app-versions returns the
 * admin/app-versions-upload view name, and only holders of ADMIN_SUPER or ADMIN_UPLOAD_APP_UPDATE
 * pass @PreAuthorize.
 */
package com.pelralio.suite.store.controllers;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class AppVersionManagerController {

    @GetMapping("/admin/app-versions")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_UPLOAD_APP_UPDATE')")
    public String appVersionManager(Model model) {
        return "admin/app-versions-upload";
    }
}
