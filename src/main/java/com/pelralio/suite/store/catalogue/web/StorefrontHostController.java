package com.pelralio.suite.store.catalogue.web;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/** Accueil boutique sur l'hôte public {slug}.{domaine public}. */
@Controller
public class StorefrontHostController {

    private final StorefrontHosts hosts;
    private final StorefrontController storefrontController;

    public StorefrontHostController(StorefrontHosts hosts, StorefrontController storefrontController) {
        this.hosts = hosts;
        this.storefrontController = storefrontController;
    }

    /**
     * Sous-domaine marchand : affiche la boutique. Hôte sans slug marchand :
     * redirige vers l'app connectée.
     */
    @GetMapping("/")
    public String root(HttpServletRequest request, Model model) {
        // A null slug means the host is not a valid merchant subdomain, so the user is sent to the
        // connected app.
        String slug = hosts.slugFromRequest(request);
        if (slug == null) {
            return "redirect:/app/";
        }
        // Delegates so both routes render the same page. The slug here comes from the host, not
        // from the path.
        return storefrontController.index(slug, model);
    }
}
