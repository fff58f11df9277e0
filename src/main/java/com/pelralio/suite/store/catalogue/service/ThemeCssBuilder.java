/*
 * Turns a ThemeConfig into an HTML fragment: an optional font stylesheet link, then a style block
 * that declares CSS custom properties on :root, followed by dark-mode overrides depending on mode.
 * Every value is written only after a check. Colours go through normalizeColor, radii are clamped
 * to 0–40 px, fonts failing the name pattern become Inter, and override names must match
 * SAFE_VAR_NAME.
 */
package com.pelralio.suite.store.catalogue.service;

import com.pelralio.suite.store.catalogue.config.ThemeConfig;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Construit les variables CSS tenant (vitrine publique). Toutes les valeurs
 * sont validées/bridées avant injection dans le HTML.
 */
@Component
public class ThemeCssBuilder {

    /**
     * Accepts # followed by 3 to 8 hex digits, or rgb()/rgba() containing only digits, dots,
     * commas, whitespace and percent signs.
     */
    private static final Pattern SAFE_COLOR = Pattern.compile("^(#[0-9a-fA-F]{3,8}|rgba?\\([0-9.,\\s%]+\\))$");
    private static final Pattern SAFE_FONT_NAME = Pattern.compile("^[A-Za-z0-9 _-]{1,40}$");
    /**
     * Only https URLs under the Google Fonts stylesheet host pass, and quotes and angle brackets
     * are outside the allowed characters, so the value cannot leave the href attribute.
     */
    private static final Pattern SAFE_URL = Pattern.compile("^https://fonts\\.googleapis\\.com/[A-Za-z0-9?=&:;,.%_-]+$");
    private static final Pattern SAFE_VAR_NAME = Pattern.compile("^[A-Za-z0-9_-]+$");

    public String build(ThemeConfig t) {
        StringBuilder css = new StringBuilder();

        if (t.googleFontsUrl() != null && SAFE_URL.matcher(t.googleFontsUrl()).matches()) {
            css.append("<link rel=\"stylesheet\" href=\"").append(t.googleFontsUrl()).append("\">\n");
        }

        css.append("<style>\n:root{\n");
        appendVar(css, "bg", t.bg());
        appendVar(css, "surface", t.surface());
        appendVar(css, "ink", t.ink());
        appendVar(css, "muted", t.muted());
        appendVar(css, "line", t.line());
        appendVar(css, "primary", t.primary());
        appendVar(css, "secondary", t.secondary());
        appendVar(css, "accent", t.accent());
        css.append("  --radius-sm:").append(clampRadius(t.radiusSm())).append("px;\n");
        css.append("  --radius-md:").append(clampRadius(t.radiusMd())).append("px;\n");
        css.append("  --radius-lg:").append(clampRadius(t.radiusLg())).append("px;\n");
        css.append("  --font-display:'").append(safeFont(t.fontDisplay())).append("',Georgia,serif;\n");
        css.append("  --font-body:'").append(safeFont(t.fontBody())).append("',system-ui,sans-serif;\n");
        css.append("}\n");

        // The overrides block is skipped in light mode or when there are no overrides. In dark
        // mode the overrides go on :root after the base block, so they win under CSS cascade
        // order. Any other mode, including null, wraps them in a prefers-color-scheme media query
        // that does not apply when the root element carries data-theme="light".
        if (!"light".equals(t.mode()) && t.darkOverrides() != null && !t.darkOverrides().isEmpty()) {
            String scope = "dark".equals(t.mode())
                    ? ":root"
                    : "@media (prefers-color-scheme: dark){ :root:not([data-theme=\"light\"])";
            css.append(scope).append("{\n");
            for (var e : t.darkOverrides().entrySet()) {
                // le nom de variable est injecté tel quel : on n'accepte que des noms sûrs
                if (e.getKey() != null && SAFE_VAR_NAME.matcher(e.getKey()).matches()) {
                    // Override values also pass through normalizeColor, so an entry with an
                    // invalid colour is dropped.
                    appendVar(css, e.getKey(), e.getValue());
                }
            }
            css.append("}\n");
            if (!"dark".equals(t.mode())) {
                // Closes the media query opened by the non-dark scope.
                css.append("}\n");
            }
        }

        css.append("</style>\n");
        return css.toString();
    }

    /**
     * Writes one "--name:value;" line, and only when normalizeColor returns a value.
     */
    private void appendVar(StringBuilder css, String name, String value) {
        // Les couleurs invalides sont ignorées plutôt qu'injectées.
        String normalized = normalizeColor(value);
        if (normalized != null) {
            css.append("  --").append(name).append(':').append(normalized).append(";\n");
        }
    }

    /**
     * Normalise une couleur vers une forme CSS sûre :
     * - "#FFRRGGBB" (8 chiffres, alpha opaque en tête) -> "#RRGGBB"
     * - autre valeur à 8 chiffres -> ses 6 premiers chiffres
     * - "#RGB", "#RRGGBB"... (le "#" est ajouté s'il manque) -> tel quel si sûr
     * - "rgb(...)"/"rgba(...)" -> tel quel si sûr
     * - null/invalide -> null (variable ignorée)
     */
    static String normalizeColor(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String c = value.trim();
        // This check ignores case, so a value such as RGB(1,2,3) is returned trimmed without going
        // through SAFE_COLOR.
        if (c.matches("(?i)rgba?\\([0-9.,\\s%]+\\)")) {
            return c;
        }
        // Adding the hash lets bare hex such as ccc become #ccc, while a value such as zzz becomes
        // #zzz and fails the final check.
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        String hex = c.substring(1);
        if (hex.matches("(?i)[0-9a-f]{8}")) {
            if (hex.substring(0, 2).equalsIgnoreCase("FF")) {
                c = "#" + hex.substring(2);
            } else {
                c = "#" + hex.substring(0, 6);
            }
        }
        // Hex results that are still unusable, for example with the wrong length or non-hex
        // characters, end as null.
        return SAFE_COLOR.matcher(c).matches() ? c : null;
    }

    /**
     * Limits radii to 0–40: 55 becomes 40 and -3 becomes 0.
     */
    private int clampRadius(int px) {
        return Math.max(0, Math.min(px, 40));
    }

    private String safeFont(String font) {
        // The name is written between single quotes, and the pattern allows only 1–40 letters,
        // digits, spaces, underscores and hyphens, so anything else, or null, is replaced by
        // Inter.
        return (font != null && SAFE_FONT_NAME.matcher(font).matches()) ? font : "Inter";
    }
}
