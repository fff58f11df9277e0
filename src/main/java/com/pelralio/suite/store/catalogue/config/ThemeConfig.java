/*
 * Holds the storefront design tokens: eight colour strings, three corner radii, display and body
 * fonts with a Google Fonts stylesheet URL, a mode, and dark-mode colour overrides. When decoding
 * JSON, unknown properties are ignored.
 */
package com.pelralio.suite.store.catalogue.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Storefront theme tokens (colours, radii, fonts) with their default values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ThemeConfig(
        String bg,
        String surface,
        String ink,
        String muted,
        String line,
        String primary,
        String secondary,
        String accent,
        int radiusSm,
        int radiusMd,
        int radiusLg,
        String fontDisplay,
        String fontBody,
        String googleFontsUrl,
        String mode,
        Map<String, String> darkOverrides
) {
    /**
     * The radii rise from small to large (10, 14, 16). The font URL loads the same Fraunces and
     * Inter families named in fontDisplay and fontBody. The darkOverrides keys repeat the eight
     * colour field names, giving each a dark value.
     */
    public static ThemeConfig defaults() {
        return new ThemeConfig(
                "#F6F1E4",
                "#FFFFFF",
                "#1B1C2A",
                "#655F52",
                "rgba(27,28,42,.14)",
                "#2A3B6B",
                "#9C4A34",
                "#C08A28",
                10, 14, 16,
                "Fraunces",
                "Inter",
                "https://fonts.googleapis.com/css2?family=Fraunces:opsz,wght@9..144,400;9..144,500;9..144,600&family=Inter:wght@400;500;600;700&display=swap",
                "auto",
                Map.of(
                        "bg", "#14151F",
                        "surface", "#1C1E29",
                        "ink", "#EFEBDF",
                        "muted", "#A6A092",
                        "line", "rgba(239,235,223,.14)",
                        "primary", "#6478D4",
                        "secondary", "#CB8468",
                        "accent", "#DDAE55"
                )
        );
    }
}
