package com.pelralio.suite.store.admin.web;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/** Serves the admin sign-in page and the page that access denials fall back to. */
@Controller
public class AdminLoginController {

    /**
     * Returns the view name only; submitting the form is not handled in this class.
     */
    @GetMapping("/admin/login")
    public String login() {
        return "admin/login";
    }

    /**
     * Reuses the generic admin/error view with a fixed French title and message.
     */
    @GetMapping("/admin/access-denied")
    public String accessDenied(Model model) {
        model.addAttribute("pageTitle", "Accès refusé");
        model.addAttribute("errorMessage", "Accès refusé : vous n’avez pas les droits pour cette page.");
        return "admin/error";
    }
}
