/*
 * Describes a tenant's public storefront as immutable records that Jackson can read from JSON. It
 * covers the theme, header, hero, ordered sections and ordering options, plus free strings such as
 * footer text and raw JSON. defaults builds a complete baseline from the nested defaults of
 * ThemeConfig, HeaderConfig and CommandeConfig. SiteCategoryConfig's compact constructor
 * normalises colour and appliesTo whenever an instance is built, JSON decoding included.
 */
package com.pelralio.suite.store.catalogue.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Aggregate configuration of the public storefront — theme + header + hero +
 * ordered sections.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record StorefrontConfig(
        String tenantSlug,
        String brandName,
        String logoUrl,
        ThemeConfig theme,
        HeaderConfig header,
        HeroConfig hero,
        List<SectionConfig> sections,
        CommandeConfig commande,
        String footerAddress,
        String footerTagline,
        String slogan,
        String telephoneContact,
        String emailContact,
        String sectionsJson,
        String paymentModesJson,
        String couleurFooter,
        String heroBouton1,
        String heroBouton2,
        String template,
        List<SiteCategoryConfig> siteCategories,
        Map<String, String> productSiteCategories
) {

    /**
     * The hero buttons' anchors "produits" and "devis" match section keys. Section orders 0–5
     * follow list position, and only "tables" starts disabled. footerTagline is set, while
     * footerAddress and the nine strings after slogan's position are null. The lists and map come
     * from List.of and Map.of and are immutable, so callers must copy them before editing.
     */
    public static StorefrontConfig defaults(String tenantSlug, String brandName) {
        return new StorefrontConfig(
                tenantSlug,
                brandName,
                null,
                ThemeConfig.defaults(),
                HeaderConfig.defaults(),
                new HeroConfig(
                        "Vos produits, vos services, votre boutique.",
                        "Configurez cette page depuis votre back-office Duka360.",
                        null,
                        java.util.List.of(
                                new CtaButton("Voir le catalogue", "produits", true),
                                new CtaButton("Demander un devis", "devis", false))
                ),
                java.util.List.of(
                        new SectionConfig("hero", true, 0, null, null),
                        new SectionConfig("produits", true, 1, "Produits", "Disponibles en boutique ou en livraison."),
                        new SectionConfig("services", true, 2, "Services", "Réservez un créneau directement depuis la fiche."),
                        new SectionConfig("tables", false, 3, "Réserver une table", "Choisissez une table et un créneau."),
                        new SectionConfig("devis", true, 4, "Demande de devis", "Décrivez votre projet, nous vous répondons sous 24h."),
                        new SectionConfig("footer", true, 5, "Footer", null)
                ),
                CommandeConfig.defaults(),
                null,
                "Propulsé par Duka360",
                null, null, null, null, null, null, null, null, null,
                java.util.List.of(),
                java.util.Map.of()
        );
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SiteCategoryConfig(
            String id,
            String label,
            int order,
            String color,
            String appliesTo) {

        /**
         * Eight hex colours, used when a category has no usable colour of its own, picked by its
         * order.
         */
        private static final String[] PALETTE = {
                "#2563EB",
                "#059669",
                "#D97706",
                "#DC2626",
                "#7C3AED",
                "#DB2777",
                "#0891B2",
                "#4F46E5"
        };

        /**
         * A colour is kept, trimmed, only if it starts with '#'. Otherwise floorMod picks from the
         * palette even for negative orders, so order 10 gives index 2 and order -1 gives index 7.
         */
        public SiteCategoryConfig {
            if (color == null || color.isBlank() || !color.trim().startsWith("#")) {
                color = PALETTE[Math.floorMod(order, PALETTE.length)];
            } else {
                color = color.trim();
            }
            // Normalising here means a stored appliesTo is always "produit", "service" or "both".
            appliesTo = normalizeAppliesTo(appliesTo);
        }

        /**
         * Uses the same wrap-around rule as the constructor, so index 9 returns PALETTE[1].
         */
        public static String paletteColor(int index) {
            return PALETTE[Math.floorMod(index, PALETTE.length)];
        }

        /**
         * Matching happens after trimming and lower-casing, so " Products " becomes "produit".
         * Null, blank and any unrecognised value all become "both".
         */
        public static String normalizeAppliesTo(String raw) {
            if (raw == null || raw.isBlank()) return "both";
            String normalized = raw.trim().toLowerCase();
            return switch (normalized) {
                case "produit", "product", "products" -> "produit";
                case "service", "services" -> "service";
                case "both", "all", "tous" -> "both";
                default -> "both";
            };
        }
    }

    /**
     * title and subtitle may be null, as the hero entry in defaults shows.
     */
    public record SectionConfig(
            String key,           // hero | produits | services | tables | devis | footer
            boolean enabled,
            int order,
            String title,         // optional override
            String subtitle
    ) {}

    public record NavLink(String label, String anchor) {}

    /**
     * In defaults, anchor holds a section key, and primary marks the main button.
     */
    public record CtaButton(String label, String anchor, boolean primary) {}

    public record HeroConfig(
            String title,
            String subtitle,
            String imageUrl,
            List<CtaButton> ctas
    ) {}

    public record HeaderConfig(
            boolean searchEnabled,
            boolean cartEnabled,
            List<NavLink> navLinks
    ) {
        /**
         * Search and cart start enabled, and each nav anchor points at a default section key;
         * Contact targets "footer".
         */
        public static HeaderConfig defaults() {
            return new HeaderConfig(
                    true,
                    true,
                    java.util.List.of(
                            new NavLink("Produits", "produits"),
                            new NavLink("Services", "services"),
                            new NavLink("Devis", "devis"),
                            new NavLink("Contact", "footer")
                    )
            );
        }
    }

    /**
     * In the defaults, colorToken values such as "accent", "secondary" and "muted" match colour
     * field names in ThemeConfig.
     */
    public record PaymentMethodDTO(String key, String label, String icon, String colorToken) {}

    public record CommandeConfig(
            boolean deliveryEnabled,
            boolean pickupEnabled,
            List<String> pickupPoints,
            List<PaymentMethodDTO> paymentMethods
    ) {
        /**
         * Delivery and pickup both start enabled, with a single pickup point.
         */
        public static CommandeConfig defaults() {
            return new CommandeConfig(
                    true,
                    true,
                    java.util.List.of("Boutique principale"),
                    defaultPaymentMethods()
            );
        }

        /**
         * Public so other code can reuse the three default methods, keyed suite_pay, livraison and
         * magasin; each call returns a new immutable list.
         */
        public static List<PaymentMethodDTO> defaultPaymentMethods() {
            return java.util.List.of(
                    new PaymentMethodDTO("suite_pay",  "Duka Pay (Mobile Money)",    "money", "accent"),
                    new PaymentMethodDTO("livraison",  "Paiement à la livraison",     "cash",  "secondary"),
                    new PaymentMethodDTO("magasin",    "Retrait / paiement en magasin", "cash", "muted")
            );
        }
    }
}
