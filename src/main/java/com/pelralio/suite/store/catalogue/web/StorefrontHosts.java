/*
 * Turns request host names into merchant slugs under one configured public domain, and builds each
 * merchant's public URL. slugFromRequest tries X-Forwarded-Host, then Host, then the server name.
 * Each value is cleaned by hostOnly and then kept by slugFromHost only if it is a single label
 * directly in front of the domain that classify reports as "ok". The static normalize and classify
 * helpers can also validate a slug on their own.
 */
package com.pelralio.suite.store.catalogue.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Résout l'hôte public {slug}.{domaine public} ({@code storefront.public-domain}). */
@Component
public class StorefrontHosts {

    /** Sous-domaines inutilisables (infrastructure / réservés). */
    public static final Set<String> RESERVED = Set.of(
            "www", "api", "app", "admin", "mail", "pay", "dev", "static", "boutique", "cdn");

    /**
     * Lowercase letters, digits and inner hyphens, 2 to 63 characters in total. The group is not
     * optional, so a one-character label such as "a" does not match, and neither does a label
     * starting or ending with a hyphen.
     */
    private static final Pattern LABEL = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])$");

    private final String publicDomain;

    public StorefrontHosts(@Value("${storefront.public-domain:shop.example}") String publicDomain) {
        // The domain is trimmed and lowercased, and one leading dot is dropped. A null or blank
        // value falls back to the built-in default.
        String domain = publicDomain == null ? "shop.example" : publicDomain.trim().toLowerCase(Locale.ROOT);
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        this.publicDomain = domain.isBlank() ? "shop.example" : domain;
    }

    public String publicDomain() {
        return publicDomain;
    }

    /** URL publique du marchand sur son sous-domaine. */
    public String publicUrl(String slug) {
        // The slug is normalized but not classified here, so a reserved or malformed slug still
        // yields a URL.
        return "https://" + normalize(slug) + "." + publicDomain;
    }

    /** Slug marchand extrait de l'hôte de la requête (X-Forwarded-Host, puis Host, puis nom du serveur). */
    public String slugFromRequest(HttpServletRequest request) {
        String fromForwarded = slugFromHost(hostOnly(request.getHeader("X-Forwarded-Host")));
        if (fromForwarded != null) {
            return fromForwarded;
        }
        String fromHost = slugFromHost(hostOnly(request.getHeader("Host")));
        if (fromHost != null) {
            return fromHost;
        }
        return slugFromHost(hostOnly(request.getServerName()));
    }

    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    /** {@code ok} | {@code reserved} | {@code format}. */
    public static String classify(String normalized) {
        // Format is checked before reservation, so a null or uppercase input reports "format"
        // rather than "reserved". Callers should normalize first.
        if (normalized == null || !LABEL.matcher(normalized).matches()) {
            return "format";
        }
        if (RESERVED.contains(normalized)) {
            return "reserved";
        }
        return "ok";
    }

    private String slugFromHost(String host) {
        if (host == null || host.isBlank()) {
            return null;
        }
        // The suffix includes the leading dot, so the bare public domain itself yields no slug. A
        // host with a.b in front of the domain leaves "a.b", which is rejected below because it
        // contains a dot.
        String suffix = "." + publicDomain;
        if (!host.endsWith(suffix)) {
            return null;
        }
        String label = host.substring(0, host.length() - suffix.length());
        if (label.isEmpty() || label.contains(".")) {
            return null;
        }
        label = normalize(label);
        if (!"ok".equals(classify(label))) {
            return null;
        }
        return label;
    }

    private static String hostOnly(String raw) {
        if (raw == null) {
            return null;
        }
        // Only the first comma-separated entry is used, since forwarding headers can list several
        // hosts. It is trimmed and lowercased.
        String host = raw.split(",")[0].trim().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) {
            return null;
        }
        // A bracketed IPv6 literal is returned as is, port included. It can never end with the
        // domain suffix anyway.
        if (host.startsWith("[")) {
            return host;
        }
        int colon = host.lastIndexOf(':');
        // The port is stripped only when there is exactly one colon, so "Shop.X:8443" becomes
        // "shop.x", while an unbracketed IPv6 address is left unchanged.
        if (colon > 0 && host.indexOf(':') == colon) {
            host = host.substring(0, colon);
        }
        return host;
    }
}
