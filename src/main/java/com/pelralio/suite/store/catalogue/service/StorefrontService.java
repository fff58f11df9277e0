/*
 * Loads, edits and serves a storefront configuration for each structure, stored as JSON in a
 * settings row keyed by the structure id or by an older abonnementId key. Reads parse that JSON,
 * or seed defaults from the Structure, then tidy the sections and header navigation before
 * returning it. Admin edits arrive as a loose map, are merged field by field over the current
 * config, and end in saveConfig, which also copies the slug, logo and primary colour onto the
 * Structure. Public reads turn a tenant slug into a structure id, then build product, service,
 * table and category lists and browser-reachable media URLs. Slugs are normalized, checked for
 * validity and uniqueness, and generated from the structure name when none is set.
 */
package com.pelralio.suite.store.catalogue.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.CommandeConfig;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.CtaButton;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.HeaderConfig;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.HeroConfig;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.NavLink;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.PaymentMethodDTO;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.SectionConfig;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig.SiteCategoryConfig;
import com.pelralio.suite.store.catalogue.config.ThemeConfig;
import com.pelralio.suite.store.catalogue.dto.CategoryDTO;
import com.pelralio.suite.store.catalogue.dto.ProductDTO;
import com.pelralio.suite.store.catalogue.dto.ServiceDTO;
import com.pelralio.suite.store.catalogue.dto.TableDTO;
import com.pelralio.suite.store.catalogue.entity.TenantStorefrontSettings;
import com.pelralio.suite.store.catalogue.mapper.StorefrontMapper;
import com.pelralio.suite.store.catalogue.web.StorefrontHosts;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.FileStorageDbService;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring service with no mutable state of its own: every field is a final collaborator injected
 * through the constructor, so one instance can serve all requests.
 */
@Service
public class StorefrontService {

    /**
     * Settings rows are looked up two ways: by tenant id, which holds a structure id or a legacy
     * abonnementId, and by slug ignoring case. Each row holds the whole config as JSON.
     */
    private final TenantStorefrontSettingsRepository settingsRepository;
    private final StorefrontMapper mapper;
    /**
     * Used to parse and write the config JSON, to parse payment-mode lists sent as strings, and to
     * flatten a config into a map for the admin client.
     */
    private final ObjectMapper objectMapper;
    private final ThemeCssBuilder themeCssBuilder;
    private final EquipementRepository equipementRepository;
    private final CategoryRepository categoryRepository;
    private final StructureRepository structureRepository;
    private final RestoTableRepository restoTableRepository;
    private final FileStorageDbService fileStorageDbService;
    /**
     * The instance is used only for publicUrl; slug normalize and classify are called statically
     * on the class.
     */
    private final StorefrontHosts storefrontHosts;

    public StorefrontService(
            TenantStorefrontSettingsRepository settingsRepository,
            StorefrontMapper mapper,
            ObjectMapper objectMapper,
            ThemeCssBuilder themeCssBuilder,
            EquipementRepository equipementRepository,
            CategoryRepository categoryRepository,
            StructureRepository structureRepository,
            RestoTableRepository restoTableRepository,
            FileStorageDbService fileStorageDbService,
            StorefrontHosts storefrontHosts) {
        this.settingsRepository = settingsRepository;
        this.mapper = mapper;
        this.objectMapper = objectMapper;
        this.themeCssBuilder = themeCssBuilder;
        this.equipementRepository = equipementRepository;
        this.categoryRepository = categoryRepository;
        this.structureRepository = structureRepository;
        this.restoTableRepository = restoTableRepository;
        this.fileStorageDbService = fileStorageDbService;
        this.storefrontHosts = storefrontHosts;
    }

    /**
     * A structure whose deleteAt is set counts as missing, so soft-deleted structures give the
     * same 404 as unknown ids. Most public methods start here or at resolveStructureId.
     */
    public Structure requireStructure(String structureId) {
        return structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Structure introuvable"));
    }

    /**
     * Tries the catalogue slug of live structures first and takes the first match if several share
     * it. Only when none matches does it fall back to a settings row with that slug, whose tenant
     * id may be a structure id or a legacy abonnementId. Both misses give a 404.
     */
    public String resolveStructureId(String tenantSlug) {
        List<Structure> bySlug = structureRepository.findByCatalogueSlugIgnoreCaseAndDeleteAtIsNull(tenantSlug);
        if (!bySlug.isEmpty()) {
            return bySlug.get(0).getId();
        }
        return settingsRepository.findByTenantSlugIgnoreCase(tenantSlug).stream()
                .findFirst()
                .map(row -> structureIdFromSettingsTenant(row.getTenantId()))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Boutique introuvable"));
    }

    /** Lignes anciennes ({@code tenant_id} = abonnementId) migrées vers structure.id. */
    private String structureIdFromSettingsTenant(String tenantId) {
        // A blank tenant id is reported as a 404 rather than a lookup failure, so
        // settingsRowOwnedBy, which catches ResponseStatusException, simply treats such rows as
        // not owned.
        if (tenantId == null || tenantId.isBlank()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Boutique introuvable");
        }
        // The tenant id is first read as a structure id. Only if no live structure has that id is
        // it read as an abonnementId, and then the first live structure on that subscription wins.
        Optional<Structure> direct = structureRepository.findById(tenantId).filter(s -> s.getDeleteAt() == null);
        if (direct.isPresent()) {
            return direct.get().getId();
        }
        return structureRepository.findByAbonnementId(tenantId).stream()
                .filter(s -> s.getDeleteAt() == null)
                .map(Structure::getId)
                .findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Boutique introuvable"));
    }

    /**
     * Public read by slug that falls back instead of failing. A stored row is parsed when present,
     * and a parse error drops through silently. Otherwise the slug is resolved to a structure and
     * defaults are seeded from it. If nothing resolves, bare defaults are returned. Example:
     * unknown slug "demo" gives defaults with tenantSlug and brand both "demo".
     */
    public StorefrontConfig getConfig(String tenantSlug) {
        Optional<TenantStorefrontSettings> row = settingsRepository.findByTenantSlugIgnoreCase(tenantSlug).stream().findFirst();
        try {
            if (row.isPresent()) {
                // Every read passes through withDedupedSections, so JSON saved in an older shape
                // comes back with current section keys and a header nav that matches the enabled
                // sections.
                return withDedupedSections(objectMapper.readValue(row.get().getConfiguration(), StorefrontConfig.class));
            }
        } catch (Exception ignored) {
        }
        String structureId = null;
        try {
            structureId = resolveStructureId(tenantSlug);
        } catch (Exception ignored) {
        }
        if (structureId != null) {
            Structure s = requireStructure(structureId);
            return seedDefaults(s, tenantSlug);
        }
        return StorefrontConfig.defaults(tenantSlug, tenantSlug);
    }

    /**
     * Admin-side read for one structure. ensureSlug may write a generated slug to the Structure as
     * a side effect. Lookup order is the row keyed by the structure id, then a row keyed by the
     * structure's abonnementId, then seeded defaults. An unreadable row in either place also falls
     * back to seeded defaults rather than throwing.
     */
    public StorefrontConfig getConfigByStructureId(String structureId) {
        Structure structure = requireStructure(structureId);
        String slug = ensureSlug(structure);
        return settingsRepository.findByTenantId(structureId).map(row -> {
            try {
                return withDedupedSections(objectMapper.readValue(row.getConfiguration(), StorefrontConfig.class));
            } catch (Exception e) {
                return seedDefaults(structure, slug);
            }
        }).orElseGet(() -> {
            // Lignes migrées : même JSON que l’ancienne clé abonnementId
            if (structure.getAbonnementId() != null && !structure.getAbonnementId().isBlank()) {
                Optional<TenantStorefrontSettings> legacy =
                        settingsRepository.findByTenantId(structure.getAbonnementId());
                if (legacy.isPresent()) {
                    try {
                        return withDedupedSections(
                                objectMapper.readValue(legacy.get().getConfiguration(), StorefrontConfig.class));
                    } catch (Exception ignored) {
                    }
                }
            }
            return seedDefaults(structure, slug);
        });
    }

    /**
     * Flattens the config into the map the admin client edits. It adds French and legacy field
     * names beside the record's own properties, gives normalized colours, and fills in derived
     * colours and button anchors the stored config may lack. Keys written here are the same ones
     * saveConfigFromAdminMap reads back.
     */
    public Map<String, Object> toAdminMap(String structureId) {
        StorefrontConfig c = getConfigByStructureId(structureId);
        Structure structure = requireStructure(structureId);
        String slug = ensureSlug(structure);
        // convertValue yields the record's JSON properties. Each later put adds an alias or
        // overwrites a property with a normalized or derived value.
        Map<String, Object> m = objectMapper.convertValue(c, Map.class);
        m.put("structureId", structureId);
        m.put("slug", slug);
        m.put("tenantSlug", slug);
        m.put("sousDomaine", slug);
        // The public URL is offered only while the slug classifies as "ok"; otherwise the client
        // gets an empty string instead of a URL it cannot open.
        m.put("publicUrl", "ok".equals(StorefrontHosts.classify(slug)) ? storefrontHosts.publicUrl(slug) : "");
        m.put("nomBoutique", c.brandName());
        m.put("slogan", c.slogan());
        m.put("telephoneContact", c.telephoneContact());
        m.put("emailContact", c.emailContact());
        m.put("adresseContact", c.footerAddress());
        m.put("sectionsJson", c.sectionsJson());
        m.put("paymentModesJson", c.paymentModesJson());
        m.put("couleurFooter", c.couleurFooter());
        m.put("heroBouton1", c.heroBouton1());
        m.put("heroBouton2", c.heroBouton2());
        m.put("template", c.template());
        m.put("logoUrl", c.logoUrl());
        m.put("logoBase64", c.logoUrl());
        // With no theme, none of the colour keys are written, and the client sees only what
        // convertValue produced.
        if (c.theme() != null) {
            m.put("couleurPrincipale", normalizeCssColor(c.theme().primary()));
            m.put("couleurSecondaire", normalizeCssColor(c.theme().secondary()));
            m.put("couleurTexte", normalizeCssColor(c.theme().ink()));
            m.put("couleurFond", normalizeCssColor(c.theme().bg()));
            m.put("couleurSurface", normalizeCssColor(c.theme().surface()));
            String cart = null;
            String button = null;
            String buttonText = null;
            if (c.theme().darkOverrides() != null) {
                cart = normalizeCssColor(c.theme().darkOverrides().get("cart"));
                button = normalizeCssColor(c.theme().darkOverrides().get("button"));
                buttonText = normalizeCssColor(c.theme().darkOverrides().get("buttonText"));
            }
            // Cart falls back to the surface colour and button to the primary. Button text falls
            // back to a contrast pick: a light button such as "#F5D90A" gets "#1B1C2A", while a
            // dark or unparsable one gets "#FFFFFF".
            m.put("couleurPanier", cart != null ? cart : normalizeCssColor(c.theme().surface()));
            String resolvedButton = button != null ? button : normalizeCssColor(c.theme().primary());
            m.put("couleurBouton", resolvedButton);
            m.put("couleurBoutonTexte", buttonText != null ? buttonText
                    : (isLightHex(resolvedButton) ? "#1B1C2A" : "#FFFFFF"));
        }
        m.put("couleurFooter", normalizeCssColor(c.couleurFooter()));
        if (c.hero() != null) {
            m.put("heroTitre", c.hero().title());
            m.put("heroDesc", c.hero().subtitle());
            m.put("banniereUrl", c.hero().imageUrl());
            m.put("heroImageUrl", c.hero().imageUrl());
            // The first two hero CTAs feed the button fields. A CTA label fills heroBouton1 or
            // heroBouton2 only when the stored field is blank, and a blank CTA anchor becomes
            // "produits" for the first and "devis" for the second.
            List<CtaButton> ctas = c.hero().ctas();
            if (ctas != null && !ctas.isEmpty()) {
                CtaButton c0 = ctas.get(0);
                if (c0 != null) {
                    if (c.heroBouton1() == null || c.heroBouton1().isBlank()) {
                        m.put("heroBouton1", c0.label());
                    }
                    m.put("heroBouton1Anchor", c0.anchor() != null && !c0.anchor().isBlank()
                            ? c0.anchor() : "produits");
                }
                if (ctas.size() > 1 && ctas.get(1) != null) {
                    CtaButton c1 = ctas.get(1);
                    if (c.heroBouton2() == null || c.heroBouton2().isBlank()) {
                        m.put("heroBouton2", c1.label());
                    }
                    m.put("heroBouton2Anchor", c1.anchor() != null && !c1.anchor().isBlank()
                            ? c1.anchor() : "devis");
                }
            }
        }
        // Both anchor keys are always present after this, even with no hero or no CTAs, so the
        // client never has to supply its own defaults.
        if (!m.containsKey("heroBouton1Anchor")) {
            m.put("heroBouton1Anchor", "produits");
        }
        if (!m.containsKey("heroBouton2Anchor")) {
            m.put("heroBouton2Anchor", "devis");
        }
        if (c.sections() != null) {
            m.put("sections", c.sections());
        }
        m.put("siteCategories", c.siteCategories() != null ? c.siteCategories() : List.of());
        m.put("productSiteCategories",
                c.productSiteCategories() != null ? c.productSiteCategories() : Map.of());
        // Payment modes are rebuilt from the commande settings. paymentModesJson is then
        // overwritten with that list's JSON, so the stored string is replaced whenever
        // serialization succeeds.
        List<String> paymentModes = flutterPaymentModes(c);
        m.put("paymentModes", paymentModes);
        try {
            m.put("paymentModesJson", objectMapper.writeValueAsString(paymentModes));
        } catch (Exception ignored) {
        }
        return m;
    }

    /**
     * Merges a partial admin form over the current config. Keys that are absent, or that hold only
     * blanks, mostly keep their current values. A slug change is checked and applied first and
     * throws 409 before anything is saved. The merged config is stored through saveConfig, which
     * also tidies sections and mirrors data onto the Structure.
     */
    @Transactional
    public StorefrontConfig saveConfigFromAdminMap(String structureId, Map<String, Object> body) {
        Structure structure = requireStructure(structureId);
        // Must run before getConfigByStructureId and ensureSlug, so those read the newly requested
        // slug rather than the old one.
        applyRequestedSlug(structure, body);
        StorefrontConfig current = getConfigByStructureId(structureId);
        String slug = ensureSlug(structure);
        String brand = text(body, "nomBoutique", "brandName");
        if (brand == null || brand.isBlank()) {
            brand = current.brandName();
        }
        // Sending either logo key replaces the logo, and a blank value clears it to null.
        // saveConfig then also blanks the Structure's catalogue logo.
        String logo = current.logoUrl();
        if (body.containsKey("logoUrl") || body.containsKey("logoBase64")) {
            logo = text(body, "logoUrl", "logoBase64");
        }
        ThemeConfig themeCfg = current.theme() != null ? current.theme() : ThemeConfig.defaults();
        // Each colour passes through normalizeCssColor. A value that cannot be parsed becomes null
        // and is treated as not sent, so bad input keeps the current colour.
        String primary = normalizeCssColor(text(body, "couleurPrincipale"));
        String secondary = normalizeCssColor(text(body, "couleurSecondaire"));
        String ink = normalizeCssColor(text(body, "couleurTexte"));
        String bgColor = normalizeCssColor(text(body, "couleurFond", "couleurBg"));
        String footerColor = normalizeCssColor(text(body, "couleurFooter"));
        String surfaceColor = normalizeCssColor(text(body, "couleurSurface", "couleurCartes"));
        String cartColor = normalizeCssColor(text(body, "couleurPanier", "couleurCart"));
        String buttonColor = normalizeCssColor(text(body, "couleurBouton"));
        String buttonTextColor = normalizeCssColor(text(body, "couleurBoutonTexte"));
        // The theme is rebuilt only when at least one theme colour arrived. The footer colour is
        // not part of the theme and is merged separately below.
        if (primary != null || secondary != null || ink != null || bgColor != null || surfaceColor != null
                || cartColor != null || buttonColor != null || buttonTextColor != null) {
            themeCfg = applyThemeColors(themeCfg, primary, secondary, ink, bgColor, surfaceColor, cartColor,
                    buttonColor, buttonTextColor);
        }
        String heroTitre = text(body, "heroTitre");
        String heroDesc = text(body, "heroDesc");
        String banniere = text(body, "banniereUrl", "heroImageUrl");
        String heroB1 = text(body, "heroBouton1");
        String heroB2 = text(body, "heroBouton2");
        String heroA1 = text(body, "heroBouton1Anchor");
        String heroA2 = text(body, "heroBouton2Anchor");
        HeroConfig hero = current.hero();
        // A hero key counts as touched even when its value is blank. This lets the client clear
        // the title, subtitle or image by sending an empty string.
        boolean touchHero = body.containsKey("heroTitre")
                || body.containsKey("heroDesc")
                || body.containsKey("banniereUrl")
                || body.containsKey("heroImageUrl")
                || body.containsKey("heroBouton1")
                || body.containsKey("heroBouton2")
                || body.containsKey("heroBouton1Anchor")
                || body.containsKey("heroBouton2Anchor");
        if (touchHero
                || heroTitre != null || heroDesc != null || banniere != null || heroB1 != null || heroB2 != null) {
            List<CtaButton> ctas = new ArrayList<>();
            String b1 = heroB1 != null ? heroB1.trim() : "";
            String b2 = heroB2 != null ? heroB2.trim() : "";
            // CTAs are rebuilt whenever a button or anchor key is sent, or when there are none
            // yet; otherwise the stored CTAs are kept as they are. Example: only heroBouton2 =
            // "Devis" is sent, so one CTA is made, marked primary because it is first, with its
            // anchor from heroBouton2Anchor, the stored second CTA, or "devis".
            if (body.containsKey("heroBouton1") || body.containsKey("heroBouton2")
                    || body.containsKey("heroBouton1Anchor") || body.containsKey("heroBouton2Anchor")
                    || hero == null || hero.ctas() == null || hero.ctas().isEmpty()) {
                if (!b1.isEmpty()) {
                    String a1 = normalizeCtaAnchor(heroA1, hero, 0, "produits");
                    ctas.add(new CtaButton(b1, a1, true));
                }
                if (!b2.isEmpty()) {
                    String a2 = normalizeCtaAnchor(heroA2, hero, 1, "devis");
                    boolean secondPrimary = ctas.isEmpty();
                    ctas.add(new CtaButton(b2, a2, secondPrimary));
                }
            } else {
                ctas.addAll(hero.ctas());
            }
            // A present but blank key clears the field to "", while an absent key keeps the stored
            // value. The image differs: a blank value becomes null.
            String title = body.containsKey("heroTitre")
                    ? (heroTitre != null ? heroTitre : "")
                    : (hero != null ? hero.title() : null);
            String subtitle = body.containsKey("heroDesc")
                    ? (heroDesc != null ? heroDesc : "")
                    : (hero != null ? hero.subtitle() : null);
            String imageUrl = (body.containsKey("banniereUrl") || body.containsKey("heroImageUrl"))
                    ? banniere
                    : (hero != null ? hero.imageUrl() : null);
            hero = new HeroConfig(title, subtitle, imageUrl, ctas);
        }
        // These defaults matter only when modes is non-empty. An empty or unreadable list leaves
        // the commande settings untouched.
        boolean delivery = true;
        boolean pickup = true;
        // paymentModesJson wins over paymentModes. A string is parsed as a JSON list, and a parse
        // failure leaves the list empty. A real list has each element converted with
        // String.valueOf.
        Object modesRaw = body.get("paymentModesJson") != null
                ? body.get("paymentModesJson") : body.get("paymentModes");
        List<String> modes = new ArrayList<>();
        if (modesRaw instanceof String s && !s.isBlank()) {
            try {
                modes = objectMapper.readValue(s, List.class);
            } catch (Exception ignored) {
            }
        } else if (modesRaw instanceof List<?> list) {
            for (Object o : list) {
                modes.add(String.valueOf(o));
            }
        }
        // Delivery and pickup follow the listed modes. Example: ["SUITE_PAY","MAGASIN"] gives
        // delivery false and pickup true.
        if (!modes.isEmpty()) {
            delivery = modes.stream().anyMatch(m -> paymentModeMatches(m, "LIVRAISON", "livraison"));
            pickup = modes.stream().anyMatch(m -> paymentModeMatches(m, "MAGASIN", "magasin"));
        }
        CommandeConfig commande = current.commande() != null ? current.commande() : CommandeConfig.defaults();
        List<PaymentMethodDTO> paymentMethods = commande.paymentMethods();
        // Pickup points are kept, and only the flags and payment methods are replaced.
        if (!modes.isEmpty()) {
            paymentMethods = paymentMethodsFromFlutterModes(modes);
            commande = new CommandeConfig(delivery, pickup, commande.pickupPoints(), paymentMethods);
        }
        // When the client sent no JSON string, one is generated from the modes, normalized and
        // de-duplicated. Example: ["mtn","orange","livraison"] gives ["SUITE_PAY","LIVRAISON"].
        String paymentModesJson = text(body, "paymentModesJson");
        if (paymentModesJson == null && !modes.isEmpty()) {
            try {
                paymentModesJson = objectMapper.writeValueAsString(
                        modes.stream().map(this::normalizeFlutterPaymentMode).distinct().toList());
            } catch (Exception ignored) {
            }
        }
        // Sections come from the body when it holds a non-empty list, else from the current
        // config. Either way they are sanitized.
        List<SectionConfig> sections = parseSectionsFromBody(body, current.sections());
        // Text fields use a non-blank body value or the current one, so this path cannot clear
        // address, slogan, phone, email or template. The slug always comes from the Structure,
        // after any change applied above.
        StorefrontConfig merged = new StorefrontConfig(
                slug,
                brand,
                logo,
                themeCfg,
                current.header(),
                hero,
                sections,
                commande,
                text(body, "adresseContact", "footerAddress") != null
                        ? text(body, "adresseContact", "footerAddress") : current.footerAddress(),
                current.footerTagline(),
                text(body, "slogan") != null ? text(body, "slogan") : current.slogan(),
                text(body, "telephoneContact") != null ? text(body, "telephoneContact") : current.telephoneContact(),
                text(body, "emailContact") != null ? text(body, "emailContact") : current.emailContact(),
                text(body, "sectionsJson") != null ? text(body, "sectionsJson") : current.sectionsJson(),
                paymentModesJson != null ? paymentModesJson : current.paymentModesJson(),
                footerColor != null ? footerColor
                        : (text(body, "couleurFooter") != null
                        ? normalizeCssColor(text(body, "couleurFooter")) : current.couleurFooter()),
                heroB1 != null ? heroB1 : current.heroBouton1(),
                heroB2 != null ? heroB2 : current.heroBouton2(),
                text(body, "template") != null ? text(body, "template") : current.template(),
                parseSiteCategories(body, current.siteCategories()),
                parseProductSiteCategories(body, current.productSiteCategories()));
        return saveConfig(structureId, merged);
    }

    /**
     * Returns the first key whose value is non-null and non-blank after toString, trimmed. Numbers
     * and booleans therefore come back as text. Returns null when no key qualifies, which callers
     * read as "not sent".
     */
    private static String text(Map<String, Object> body, String... keys) {
        for (String key : keys) {
            Object v = body.get(key);
            if (v != null && !v.toString().isBlank()) {
                return v.toString().trim();
            }
        }
        return null;
    }

    /** Normalise les couleurs envoyées par Flutter ({@code 0xFFRRGGBB}) pour CSS et stockage. */
    static String normalizeCssColor(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String c = raw.trim();
        if (c.startsWith("0x") || c.startsWith("0X")) {
            c = "#" + c.substring(2);
        }
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        String hex = c.substring(1);
        if (hex.length() == 8 && hex.matches("(?i)[0-9a-f]{8}")) {
            if (hex.substring(0, 2).equalsIgnoreCase("FF")) {
                return "#" + hex.substring(2).toUpperCase(Locale.ROOT);
            }
            return "#" + hex.substring(0, 6).toUpperCase(Locale.ROOT);
        }
        if (hex.length() == 6 && hex.matches("(?i)[0-9a-f]{6}")) {
            return "#" + hex.toUpperCase(Locale.ROOT);
        }
        if (hex.length() == 3 && hex.matches("(?i)[0-9a-f]{3}")) {
            return c.toUpperCase(Locale.ROOT);
        }
        if (c.matches("(?i)rgba?\\([0-9.,%/\\s]+\\)")) {
            return c;
        }
        return null;
    }

    /**
     * Builds a new theme in which a null argument keeps the current value. The darkOverrides map
     * is copied, then the resolved primary, secondary, ink and accent are written into it. Cart,
     * button and button text are filled only when neither sent nor already stored, so earlier
     * overrides persist until replaced.
     */
    private static ThemeConfig applyThemeColors(
            ThemeConfig current,
            String primary,
            String secondary,
            String ink,
            String bgColor,
            String surfaceColor,
            String cartColor,
            String buttonColor,
            String buttonTextColor) {
        String p = primary != null ? primary : current.primary();
        String s = secondary != null ? secondary : current.secondary();
        String i = ink != null ? ink : current.ink();
        // Accent is never taken from the request; it stays as stored and falls back to the
        // secondary colour only when the theme has none.
        String accent = current.accent() != null ? current.accent() : s;
        Map<String, String> dark = new LinkedHashMap<>();
        if (current.darkOverrides() != null) {
            dark.putAll(current.darkOverrides());
        }
        dark.put("primary", p);
        dark.put("secondary", s);
        dark.put("ink", i);
        dark.put("accent", accent);
        // Light ink means a dark page. Example: ink "#EFEBDF" gives luminance of about 0.92, above
        // 0.72, so mode becomes "dark" and background and surface come from the overrides or from
        // "#14151F" and "#1C1E29".
        boolean lightInk = isLightHex(i);
        String mode = lightInk ? "dark" : (current.mode() != null ? current.mode() : "auto");
        String bg;
        // An explicit background is also recorded in the overrides. The light-ink fallback for the
        // background is not written back, while the surface fallback below is.
        if (bgColor != null) {
            bg = bgColor;
            dark.put("bg", bgColor);
        } else if (lightInk) {
            bg = dark.getOrDefault("bg", "#14151F");
        } else {
            bg = current.bg();
        }
        String surface;
        if (surfaceColor != null) {
            surface = surfaceColor;
            dark.put("surface", surfaceColor);
        } else if (lightInk) {
            surface = dark.getOrDefault("surface", "#1C1E29");
            dark.put("surface", surface);
        } else {
            surface = current.surface();
        }
        if (cartColor != null) {
            dark.put("cart", cartColor);
        } else if (!dark.containsKey("cart")) {
            dark.put("cart", surface);
        }
        if (buttonColor != null) {
            dark.put("button", buttonColor);
        } else if (!dark.containsKey("button")) {
            dark.put("button", p);
        }
        // Button text contrast is judged against the final button colour, whether it was sent now
        // or stored earlier.
        String resolvedButton = dark.get("button");
        if (buttonTextColor != null) {
            dark.put("buttonText", buttonTextColor);
        } else if (!dark.containsKey("buttonText")) {
            dark.put("buttonText", isLightHex(resolvedButton) ? "#1B1C2A" : "#FFFFFF");
        }
        // In dark mode muted and line get fixed values; otherwise the current values carry over.
        String muted = lightInk ? "#A6A092" : current.muted();
        String line = lightInk ? "rgba(239,235,223,.14)" : current.line();
        return new ThemeConfig(
                bg,
                surface,
                i,
                muted,
                line,
                p,
                s,
                accent,
                current.radiusSm(),
                current.radiusMd(),
                current.radiusLg(),
                current.fontDisplay(),
                current.fontBody(),
                current.googleFontsUrl(),
                mode,
                dark);
    }

    /**
     * Uses weighted luminance (0.299 R + 0.587 G + 0.114 B) / 255 with a 0.72 threshold. Example:
     * "#F5D90A" gives (73.3 + 127.4 + 1.1) / 255 ≈ 0.79, so it is light. Only the first six hex
     * digits after "#" are read. Three-digit forms, rgb() strings and null all count as not light.
     */
    private static boolean isLightHex(String hex) {
        if (hex == null || !hex.startsWith("#") || hex.length() < 7) {
            return false;
        }
        try {
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            int g = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            double lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
            return lum > 0.72;
        } catch (Exception e) {
            return false;
        }
    }

    /** Mélange linéaire vers un hex cible (t = 0..1). */
    private static String blendToward(String fromHex, String towardHex, double t) {
        try {
            int r1 = Integer.parseInt(fromHex.substring(1, 3), 16);
            int g1 = Integer.parseInt(fromHex.substring(3, 5), 16);
            int b1 = Integer.parseInt(fromHex.substring(5, 7), 16);
            int r2 = Integer.parseInt(towardHex.substring(1, 3), 16);
            int g2 = Integer.parseInt(towardHex.substring(3, 5), 16);
            int b2 = Integer.parseInt(towardHex.substring(5, 7), 16);
            int r = (int) Math.round(r1 + (r2 - r1) * t);
            int g = (int) Math.round(g1 + (g2 - g1) * t);
            int b = (int) Math.round(b1 + (b2 - b1) * t);
            return String.format(Locale.ROOT, "#%02X%02X%02X", r, g, b);
        } catch (Exception e) {
            return fromHex;
        }
    }

    /**
     * Persists a config for a structure. The slug is forced to the Structure's own, the brand
     * falls back to the structure name, and sections and nav are sanitized before serializing. The
     * row reused is the structure's own or a legacy row it owns; only when neither exists is a new
     * row keyed by the structure id created. Every failure inside is rethrown as
     * IllegalStateException.
     */
    @Transactional
    public StorefrontConfig saveConfig(String structureId, StorefrontConfig config) {
        Structure structure = requireStructure(structureId);
        String slug = ensureSlug(structure);
        StorefrontConfig toSave = withDedupedSections(withSlug(config, slug, structure.getName()));
        try {
            String json = objectMapper.writeValueAsString(toSave);
            TenantStorefrontSettings row = ownSettingsRow(structure)
                    .orElseGet(() -> new TenantStorefrontSettings(structureId, slug, json));
            row.setTenantSlug(slug);
            row.setConfiguration(json);
            row.setStructureId(structureId);
            settingsRepository.save(row);
            if (toSave.logoUrl() != null && isShortMediaRef(toSave.logoUrl())) {
                structure.setCatalogueUrlLogo(toSave.logoUrl());
            } else if (toSave.logoUrl() == null || toSave.logoUrl().isBlank()) {
                structure.setCatalogueUrlLogo("");
            }
            // The primary colour is mirrored onto the Structure only when it is at most 32
            // characters.
            if (toSave.theme() != null && toSave.theme().primary() != null
                    && toSave.theme().primary().length() <= 32) {
                structure.setCatalogueColor(toSave.theme().primary());
            }
            structureRepository.save(structure);
            return toSave;
        } catch (Exception e) {
            throw new IllegalStateException("Impossible de sérialiser la configuration storefront", e);
        }
    }

    /**
     * Marks the storefront published under the structure's current slug. That slug must classify
     * as "ok" and be free, or a 409 follows: "déjà utilisé" when valid but taken, otherwise
     * "invalide". No slug is generated here. Returns the config re-read after saving.
     */
    @Transactional
    public StorefrontConfig publier(String structureId) {
        Structure structure = requireStructure(structureId);
        String slug = StorefrontHosts.normalize(structure.getCatalogueSlug());
        String reason = StorefrontHosts.classify(slug);
        if (!"ok".equals(reason) || slugTaken(slug, structureId)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "ok".equals(reason) ? "Sous-domaine déjà utilisé" : "Sous-domaine invalide");
        }
        StorefrontConfig config = getConfigByStructureId(structureId);
        TenantStorefrontSettings row = ownSettingsRow(structure).orElseGet(() -> {
            try {
                return new TenantStorefrontSettings(structureId, slug, objectMapper.writeValueAsString(config));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        row.setTenantSlug(slug);
        row.setPublished(true);
        try {
            // The stored JSON is rewritten with the slug in place, so a legacy row reused here
            // ends up carrying this structure's slug and id.
            String json = objectMapper.writeValueAsString(withSlug(config, slug, structure.getName()));
            row.setConfiguration(json);
            row.setStructureId(structureId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        settingsRepository.save(row);
        return getConfigByStructureId(structureId);
    }

    /**
     * Public product list. The slug is resolved first, so an unknown shop gives a 404 before any
     * other work. Web-available, non-deleted items that are not services are mapped with their
     * site category override, if any, and media references are turned into browser URLs.
     */
    public List<ProductDTO> getProducts(String tenantSlug) {
        String structureId = resolveStructureId(tenantSlug);
        StorefrontConfig config = getConfig(tenantSlug);
        Map<String, String> siteMap =
                config.productSiteCategories() != null ? config.productSiteCategories() : Map.of();
        // Side choices are loaded once and shared by every product DTO, rather than queried per
        // product.
        List<ProductDTO.ChoiceItem> sideChoices = loadSideChoices(structureId);
        return equipementRepository.findByStructureIdAndAvailableOnWebTrueAndDeleteAtIsNull(structureId).stream()
                .filter(e -> !StorefrontMapper.isService(e))
                .map(e -> {
                    // The site-category map is keyed by equipment id; get returns null for
                    // unassigned items, leaving the mapper to use its own category.
                    ProductDTO dto = mapper.toProductDTO(e, siteMap.get(e.getId()), sideChoices);
                    return withPublicProductImage(dto);
                })
                .collect(Collectors.toList());
    }

    /**
     * Side choices are ACCOMPAGNEMENT items with a non-blank name, in case-insensitive order of
     * trimmed name. No web-availability filter applies here.
     */
    private List<ProductDTO.ChoiceItem> loadSideChoices(String structureId) {
        return equipementRepository
                .findByStructureIdAndEquipementTypeAndDeleteAtIsNull(structureId, EquipementType.ACCOMPAGNEMENT)
                .stream()
                .filter(e -> e.getName() != null && !e.getName().isBlank())
                .sorted(Comparator.comparing(e -> e.getName().trim(), String.CASE_INSENSITIVE_ORDER))
                .map(mapper::toSideChoice)
                .collect(Collectors.toList());
    }

    /**
     * Same source query as getProducts, keeping only services. Every service gets the same day
     * list and the same fixed hour slots.
     */
    public List<ServiceDTO> getServices(String tenantSlug) {
        String structureId = resolveStructureId(tenantSlug);
        StorefrontConfig config = getConfig(tenantSlug);
        Map<String, String> siteMap =
                config.productSiteCategories() != null ? config.productSiteCategories() : Map.of();
        // Computed from today's date on each call.
        List<String> days = defaultAvailableDays();
        List<String> hours = List.of("09:00", "10:00", "11:00", "14:00", "15:00", "16:00", "17:00");
        return equipementRepository.findByStructureIdAndAvailableOnWebTrueAndDeleteAtIsNull(structureId).stream()
                .filter(StorefrontMapper::isService)
                .map(e -> {
                    ServiceDTO dto = mapper.toServiceDTO(e, days, hours, siteMap.get(e.getId()));
                    return withPublicServiceImage(dto);
                })
                .collect(Collectors.toList());
    }

    /**
     * Active, non-deleted tables in name order. Tables with a parent id are left out, so only
     * top-level tables reach the shop.
     */
    public List<TableDTO> getTables(String tenantSlug) {
        String structureId = resolveStructureId(tenantSlug);
        return restoTableRepository
                .findByStructureIdAndActifTrueAndDeleteAtIsNullOrderByNomAsc(structureId).stream()
                .filter(t -> t.getTableParenteId() == null || t.getTableParenteId().isBlank())
                .map(mapper::toTableDTO)
                .collect(Collectors.toList());
    }

    /**
     * Returns a copy only when the image URL actually changes, otherwise the same DTO. Adding a
     * field to ProductDTO means updating this constructor call too.
     */
    private ProductDTO withPublicProductImage(ProductDTO dto) {
        String img = toPublicMediaUrl(dto.imageUrl());
        if (img != null && !img.equals(dto.imageUrl())) {
            return new ProductDTO(
                    dto.id(),
                    dto.name(),
                    dto.description(),
                    dto.price(),
                    dto.categoryKey(),
                    img,
                    dto.gradientFrom(),
                    dto.gradientTo(),
                    dto.icon(),
                    dto.variants(),
                    dto.optionGroups(),
                    dto.notesEnabled(),
                    dto.notesLabel(),
                    dto.accompanimentsEnabled(),
                    dto.accompanimentMin(),
                    dto.accompanimentMax(),
                    dto.sideChoices(),
                    dto.boissonOffers());
        }
        return dto;
    }

    /**
     * Same rule as for products: copy only when the image URL changes. The argument order must
     * follow ServiceDTO's constructor.
     */
    private ServiceDTO withPublicServiceImage(ServiceDTO dto) {
        String img = toPublicMediaUrl(dto.imageUrl());
        if (img != null && !img.equals(dto.imageUrl())) {
            return new ServiceDTO(
                    dto.id(),
                    dto.name(),
                    dto.description(),
                    dto.price(),
                    dto.categoryKey(),
                    dto.durationLabel(),
                    dto.locationLabel(),
                    dto.icon(),
                    img,
                    dto.gradientFrom(),
                    dto.gradientTo(),
                    dto.availableDays(),
                    dto.availableHours());
        }
        return dto;
    }

    /**
     * Builds the shop's category list in two passes into one id-keyed map. Site categories come
     * first, sorted by their order. Inventory categories follow only if some web item uses them,
     * sorted by title. Web items include services, so service categories are counted too.
     */
    public List<CategoryDTO> getCategories(String tenantSlug) {
        String structureId = resolveStructureId(tenantSlug);
        StorefrontConfig config = getConfig(tenantSlug);
        Map<String, String> siteMap =
                config.productSiteCategories() != null ? config.productSiteCategories() : Map.of();

        Set<String> usedKeys = new LinkedHashSet<>();
        // Each web item contributes its assigned site category id, or else its inventory key, so a
        // category with no visible items is left out.
        for (Equipement e : listWebEquipements(structureId)) {
            String siteCat = siteMap.get(e.getId());
            if (siteCat != null && !siteCat.isBlank()) {
                usedKeys.add(siteCat.trim());
            } else {
                usedKeys.add(StorefrontMapper.inventoryCategoryKey(e));
            }
        }

        LinkedHashMap<String, CategoryDTO> byKey = new LinkedHashMap<>();

        List<SiteCategoryConfig> siteCats =
                config.siteCategories() != null ? config.siteCategories() : List.<SiteCategoryConfig>of();
        siteCats.stream()
                .sorted(Comparator.comparingInt(SiteCategoryConfig::order))
                .forEach(c -> {
                    if (c != null && c.id() != null && !c.id().isBlank()) {
                        byKey.put(c.id(), mapper.toSiteCategoryDTO(c));
                    }
                });

        Set<CategoryType> catalogTypes = Set.of(
                CategoryType.PRODUIT, CategoryType.SERVICE, CategoryType.PLAT, CategoryType.BOISSON);
        // An inventory category is kept when its type is one of the four catalogue types and
        // either its id or its exact title is among the used keys.
        listCategories(structureId).stream()
                .filter(c -> c != null && c.getId() != null && !c.getId().isBlank())
                .filter(c -> c.getCategoryType() != null && catalogTypes.contains(c.getCategoryType()))
                .filter(c -> usedKeys.contains(c.getId())
                        || (c.getTitre() != null && usedKeys.contains(c.getTitre())))
                .sorted(Comparator.comparing(
                        c -> c.getTitre() != null ? c.getTitre().trim() : "",
                        String.CASE_INSENSITIVE_ORDER))
                .forEach(c -> byKey.putIfAbsent(c.getId(), mapper.toCategoryDTO(c)));

        return new ArrayList<>(byKey.values());
    }

    public List<Equipement> listWebEquipements(String structureId) {
        return equipementRepository.findByStructureIdAndAvailableOnWebTrueAndDeleteAtIsNull(structureId);
    }

    /**
     * Unlike listWebEquipements this ignores the web flag and includes FORFAITS. It matches the
     * enum name by regex, and items with no type are dropped.
     */
    public List<Equipement> listAllCatalogEquipements(String structureId) {
        return equipementRepository.findByStructureIdAndDeleteAtIsNull(structureId).stream()
                .filter(e -> e.getEquipementType() != null
                        && e.getEquipementType().name().matches("PRODUIT|SERVICE|PLAT|FORFAITS|BOISSON"))
                .collect(Collectors.toList());
    }

    public List<Category> listCategories(String structureId) {
        return categoryRepository.findAllByStructureIdAndDeleteAtIsNull(structureId);
    }

    /**
     * Takes the theme builder's CSS and adds a :root block with extra variables plus footer rules.
     * The block is inserted before every "</style>" found, or appended as a new style element when
     * there is none.
     */
    public String buildThemeCss(StorefrontConfig config) {
        String css = themeCssBuilder.build(config.theme());
        String footer = normalizeCssColor(config.couleurFooter());
        String cart = null;
        String button = null;
        String buttonText = null;
        String primary = null;
        String surface = null;
        if (config.theme() != null) {
            primary = normalizeCssColor(config.theme().primary());
            surface = normalizeCssColor(config.theme().surface());
            if (config.theme().darkOverrides() != null) {
                cart = normalizeCssColor(config.theme().darkOverrides().get("cart"));
                button = normalizeCssColor(config.theme().darkOverrides().get("button"));
                buttonText = normalizeCssColor(config.theme().darkOverrides().get("buttonText"));
            }
        }
        // Cart defaults to surface and button to primary, matching the fallbacks in toAdminMap.
        if (cart == null) {
            cart = surface;
        }
        if (button == null) {
            button = primary;
        }
        String bg = config.theme() != null ? normalizeCssColor(config.theme().bg()) : null;
        // Form fields sit on the page background, or the surface when there is none. A light field
        // background gets "#1B1C2A" text, a dark one "#EFEBDF".
        String fieldBg = bg != null ? bg : surface;
        String onPrimary = isLightHex(primary) ? "#1B1C2A" : "#FFFFFF";
        String onButton = buttonText != null ? buttonText : (isLightHex(button) ? "#1B1C2A" : "#FFFFFF");
        String onField = isLightHex(fieldBg) ? "#1B1C2A" : "#EFEBDF";
        String ink = config.theme() != null ? normalizeCssColor(config.theme().ink()) : null;
        String fieldInk = ink;
        // When field background and ink are both light or both dark, ink would be unreadable on
        // fields, so the contrast colour is used. Example: bg "#FFFFFF" with ink "#F0F0F0" gives
        // --field-ink "#1B1C2A". With either value null no swap happens.
        if (fieldBg != null && ink != null && isLightHex(fieldBg) == isLightHex(ink)) {
            fieldInk = onField;
        }

        StringBuilder extra = new StringBuilder(":root{");
        if (footer != null) {
            extra.append("--footer:").append(footer).append(';');
        }
        if (bg != null) {
            extra.append("--bg:").append(bg).append(';');
        }
        if (cart != null) {
            extra.append("--cart:").append(cart).append(';');
        }
        if (button != null) {
            extra.append("--button:").append(button).append(';');
        }
        // These two are always emitted. With no primary or button, isLightHex gives false and the
        // value is "#FFFFFF".
        extra.append("--on-button:").append(onButton).append(';');
        extra.append("--on-primary:").append(onPrimary).append(';');
        if (fieldInk != null) {
            extra.append("--field-ink:").append(fieldInk).append(';');
        }
        extra.append("}\n");
        // A configured footer colour gets explicit footer rules with ink-coloured text. Without
        // one, the footer background is 6% ink mixed into the page background.
        if (footer != null) {
            extra.append(".site-footer{background:var(--footer);color:var(--ink);}\n");
            extra.append(".site-footer a,.site-footer .footer-brand strong,.site-footer .footer-col h3{color:var(--ink);}\n");
            extra.append(".site-footer .footer-brand p,.site-footer .footer-bottom,.site-footer .footer-col li{color:var(--ink);opacity:.8;}\n");
            extra.append(".site-footer .footer-contact .ic{color:var(--ink);opacity:.9;}\n");
            extra.append(".site-footer .footer-bottom{border-top-color:color-mix(in srgb, var(--ink) 18%, transparent);}\n");
        } else {
            extra.append(".site-footer{background:color-mix(in srgb, var(--ink) 6%, var(--bg));color:var(--ink);}\n");
        }
        if (css.contains("</style>")) {
            return css.replace("</style>", extra + "</style>");
        }
        return css + "<style>\n" + extra + "</style>\n";
    }

    /** URLs images de config → URLs HTTP accessibles depuis le navigateur public. */
    public StorefrontConfig withPublicMediaUrls(StorefrontConfig config) {
        if (config == null) {
            return null;
        }
        String logo = toPublicMediaUrl(config.logoUrl());
        HeroConfig hero = config.hero();
        if (hero != null) {
            hero = new HeroConfig(hero.title(), hero.subtitle(), toPublicMediaUrl(hero.imageUrl()), hero.ctas());
        }
        return new StorefrontConfig(
                config.tenantSlug(),
                config.brandName(),
                logo,
                config.theme(),
                config.header(),
                hero,
                config.sections(),
                config.commande(),
                config.footerAddress(),
                config.footerTagline(),
                config.slogan(),
                config.telephoneContact(),
                config.emailContact(),
                config.sectionsJson(),
                config.paymentModesJson(),
                config.couleurFooter(),
                config.heroBouton1(),
                config.heroBouton2(),
                config.template(),
                config.siteCategories(),
                config.productSiteCategories());
    }

    /**
     * {@code db://file_storage/{structureId}/{fileId}} → {@code /boutique/media/...} et
     * URLs HTTPS inchangées.
     */
    public String toPublicMediaUrl(String url) {
        if (url == null || url.isBlank()) {
            return url;
        }
        String trimmed = url.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("data:")) {
            return trimmed;
        }
        if (trimmed.startsWith("db://file_storage/")) {
            String rest = trimmed.substring("db://file_storage/".length());
            String[] parts = rest.split("/");
            if (parts.length >= 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                String structureId = parts[0];
                String fileId = parts[1];
                String path = "/boutique/media/" + structureId + "/" + fileId;
                // The version query changes whenever the stored file's timestamp changes, so
                // browsers fetch the new image instead of a cached one.
                String bust = mediaCacheBust(structureId, fileId);
                return bust.isEmpty() ? path : path + "?v=" + bust;
            }
        }
        return trimmed;
    }

    /**
     * Prefers the update time, then the creation time. Lookup errors and missing files give "", so
     * building a URL never fails on storage trouble.
     */
    private String mediaCacheBust(String structureId, String fileId) {
        try {
            return fileStorageDbService.findByStructureIdAndId(structureId, fileId)
                    .map(f -> {
                        if (f.getUpdateAt() != null) {
                            return Long.toString(f.getUpdateAt().toInstant().toEpochMilli());
                        }
                        if (f.getCreateAt() != null) {
                            return Long.toString(f.getCreateAt().toInstant().toEpochMilli());
                        }
                        return "";
                    })
                    .orElse("");
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isShortMediaRef(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        String t = url.trim();
        if (t.length() > 255) {
            return false;
        }
        return t.startsWith("db://") || t.startsWith("http://") || t.startsWith("https://");
    }

    /**
     * Serialization failure yields the JSON literal "null", so callers always get JSON text
     * instead of an exception.
     */
    public String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * Returns the structure's slug, creating one if needed, and saves the Structure whenever it
     * changes. An existing slug is re-normalized and written back if normalizing changed it.
     * Otherwise one is built from the name. Example: "Café Éclair" gives "cafe-eclair", then
     * "cafe-eclair-1", "-2" and so on while the candidate is taken or invalid.
     */
    public String ensureSlug(Structure structure) {
        String existing = StorefrontHosts.normalize(structure.getCatalogueSlug());
        if (!existing.isEmpty()) {
            if (!existing.equals(structure.getCatalogueSlug())) {
                structure.setCatalogueSlug(existing);
                structureRepository.save(structure);
            }
            return existing;
        }
        String base = coerceGeneratedSlug(slugify(structure.getName()), structure.getId());
        String slug = base;
        int i = 1;
        // At most 1000 suffixed candidates are tried. The loop stops right after building the one
        // with suffix 1000, and that last candidate is stored without being checked.
        while (slugTaken(slug, structure.getId()) || !"ok".equals(StorefrontHosts.classify(slug))) {
            slug = withNumericSuffix(base, i++);
            if (i > 1000) {
                break;
            }
        }
        structure.setCatalogueSlug(slug);
        structureRepository.save(structure);
        return slug;
    }

    /**
     * Reason comes from classify and becomes "taken" when the slug is valid but used by another
     * structure. The URL is filled only when available. The structure itself must exist, or a 404
     * follows.
     */
    public Map<String, Object> checkSlugAvailability(String structureId, String nom) {
        requireStructure(structureId);
        String slug = StorefrontHosts.normalize(nom);
        String reason = StorefrontHosts.classify(slug);
        boolean available = "ok".equals(reason) && !slugTaken(slug, structureId);
        if ("ok".equals(reason) && !available) {
            reason = "taken";
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("available", available);
        body.put("reason", reason);
        body.put("slug", slug);
        body.put("url", available ? storefrontHosts.publicUrl(slug) : "");
        return body;
    }

    /**
     * Does nothing unless "sousDomaine" or "slug" is present. A requested slug that is invalid,
     * reserved or used elsewhere throws 409 with a matching message before any save. The Structure
     * is saved only when the normalized slug really differs.
     */
    private void applyRequestedSlug(Structure structure, Map<String, Object> body) {
        if (!body.containsKey("sousDomaine") && !body.containsKey("slug")) {
            return;
        }
        String raw = text(body, "sousDomaine", "slug");
        String slug = StorefrontHosts.normalize(raw);
        String reason = StorefrontHosts.classify(slug);
        if (!"ok".equals(reason) || slugTaken(slug, structure.getId())) {
            String message = "ok".equals(reason) ? "Sous-domaine déjà utilisé"
                    : "reserved".equals(reason) ? "Sous-domaine réservé" : "Sous-domaine invalide";
            throw new ResponseStatusException(HttpStatus.CONFLICT, message);
        }
        if (!slug.equals(StorefrontHosts.normalize(structure.getCatalogueSlug()))) {
            structure.setCatalogueSlug(slug);
            structureRepository.save(structure);
        }
    }

    /**
     * A slug counts as taken when a settings row or a live structure other than this one uses it,
     * ignoring case. Legacy rows keyed by abonnementId that resolve to this structure count as
     * its own.
     */
    private boolean slugTaken(String slug, String structureId) {
        // Settings rows are checked first. Each row found may need one or two structure lookups to
        // decide ownership, and only then are structures with that slug checked.
        boolean takenInSettings = settingsRepository.findByTenantSlugIgnoreCase(slug).stream()
                .anyMatch(row -> !settingsRowOwnedBy(row, structureId));
        if (takenInSettings) {
            return true;
        }
        return structureRepository.findByCatalogueSlugIgnoreCaseAndDeleteAtIsNull(slug).stream()
                .anyMatch(s -> !structureId.equals(s.getId()));
    }

    /** The row keyed by the structure id, else a legacy row keyed by its abonnementId that it owns. */
    private Optional<TenantStorefrontSettings> ownSettingsRow(Structure structure) {
        // A legacy row is reused only when its abonnementId resolves to this structure. When two
        // structures share an abonnementId, only the first live one it resolves to owns the row.
        Optional<TenantStorefrontSettings> own = settingsRepository.findByTenantId(structure.getId());
        if (own.isPresent() || structure.getAbonnementId() == null || structure.getAbonnementId().isBlank()) {
            return own;
        }
        return settingsRepository.findByTenantId(structure.getAbonnementId())
                .filter(row -> settingsRowOwnedBy(row, structure.getId()));
    }

    /**
     * Direct match on tenant id, else the tenant id is resolved the same way resolveStructureId
     * does. Any 404 during resolution means not owned.
     */
    private boolean settingsRowOwnedBy(TenantStorefrontSettings row, String structureId) {
        if (Objects.equals(row.getTenantId(), structureId)) {
            return true;
        }
        try {
            return Objects.equals(structureIdFromSettingsTenant(row.getTenantId()), structureId);
        } catch (ResponseStatusException e) {
            return false;
        }
    }

    /**
     * Normalizes, then cuts to 63 characters, the longest DNS label, and drops trailing hyphens.
     * If still invalid it uses "boutique-" plus the first eight lowercase alphanumerics of the id,
     * or "btq" when fewer than two. Example: id "A1-B2-C3-D4-E5" gives "boutique-a1b2c3d4".
     */
    private static String coerceGeneratedSlug(String base, String structureId) {
        String slug = StorefrontHosts.normalize(base);
        if (slug.length() > 63) {
            slug = slug.substring(0, 63).replaceAll("-+$", "");
        }
        if (!"ok".equals(StorefrontHosts.classify(slug))) {
            String idPart = structureId == null ? "" : structureId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (idPart.length() > 8) {
                idPart = idPart.substring(0, 8);
            }
            if (idPart.length() < 2) {
                idPart = "btq";
            }
            slug = "boutique-" + idPart;
        }
        return slug;
    }

    /**
     * Trims the base so that base plus suffix fits in 63 characters. Example: a 63-character base
     * with index 12 keeps 60 characters plus "-12". If the result is invalid, it falls back to
     * "boutique-" plus the index.
     */
    private static String withNumericSuffix(String base, int index) {
        String suffix = "-" + index;
        int maxBase = Math.max(1, 63 - suffix.length());
        String head = base == null ? "" : base;
        if (head.length() > maxBase) {
            head = head.substring(0, maxBase).replaceAll("-+$", "");
        }
        String slug = head + suffix;
        if (!"ok".equals(StorefrontHosts.classify(slug))) {
            return "boutique-" + index;
        }
        return slug;
    }

    /**
     * Defaults built for this structure. The logo is the catalogue logo, else the media logo, else
     * null, and the footer address is the structure address. Brand and slug come from the
     * structure, and every other field keeps the default value.
     */
    private StorefrontConfig seedDefaults(Structure structure, String slug) {
        StorefrontConfig defaults = StorefrontConfig.defaults(slug, structure.getName() != null ? structure.getName() : slug);
        String logo = blank(structure.getCatalogueUrlLogo()) ? (blank(structure.getUrlMediaLogo()) ? null : structure.getUrlMediaLogo())
                : structure.getCatalogueUrlLogo();
        return new StorefrontConfig(
                slug,
                structure.getName(),
                logo,
                defaults.theme(),
                defaults.header(),
                defaults.hero(),
                defaults.sections(),
                defaults.commande(),
                structure.getAdresse(),
                defaults.footerTagline(),
                defaults.slogan(),
                defaults.telephoneContact(),
                defaults.emailContact(),
                defaults.sectionsJson(),
                defaults.paymentModesJson(),
                defaults.couleurFooter(),
                defaults.heroBouton1(),
                defaults.heroBouton2(),
                defaults.template(),
                defaults.siteCategories(),
                defaults.productSiteCategories());
    }

    /**
     * Replaces only the slug. The brand falls back only when it is null, so a blank brand is kept
     * as it is.
     */
    private StorefrontConfig withSlug(StorefrontConfig config, String slug, String brandFallback) {
        return new StorefrontConfig(
                slug,
                config.brandName() != null ? config.brandName() : brandFallback,
                config.logoUrl(),
                config.theme(),
                config.header(),
                config.hero(),
                config.sections(),
                config.commande(),
                config.footerAddress(),
                config.footerTagline(),
                config.slogan(),
                config.telephoneContact(),
                config.emailContact(),
                config.sectionsJson(),
                config.paymentModesJson(),
                config.couleurFooter(),
                config.heroBouton1(),
                config.heroBouton2(),
                config.template(),
                config.siteCategories(),
                config.productSiteCategories());
    }

    /**
     * Covers the next seven days from today, keeping Monday to Friday (day values 1 to 5) and
     * formatted in French as weekday and day number. Seven consecutive days always contain one
     * Saturday and one Sunday, so the list always has five entries.
     */
    private static List<String> defaultAvailableDays() {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("EEE d", Locale.FRENCH);
        List<String> days = new ArrayList<>();
        LocalDate d = LocalDate.now();
        for (int i = 0; i < 7; i++) {
            LocalDate day = d.plusDays(i);
            if (day.getDayOfWeek().getValue() < 6) {
                days.add(fmt.format(day));
            }
        }
        return days;
    }

    /**
     * Example: "  Chez Zoé & Fils " loses its accents, is lowercased, has each run of other
     * characters turned into "-" giving "-chez-zoe-fils-", and then loses one hyphen at each end:
     * "chez-zoe-fils". Output is capped at 80 characters, and coerceGeneratedSlug shortens it
     * further.
     */
    private static String slugify(String input) {
        if (input == null) {
            return "";
        }
        String n = Normalizer.normalize(input, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-)|(-$)", "");
        return n.length() > 80 ? n.substring(0, 80) : n;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Applies section cleanup and header-nav sync to any config that is read or saved. Only the
     * header and sections are replaced; every other field is copied over.
     */
    private StorefrontConfig withDedupedSections(StorefrontConfig config) {
        List<SectionConfig> sections = sanitizeSections(config.sections());
        HeaderConfig header = syncHeaderNavWithSections(config.header(), sections);
        boolean sectionsChanged = sections != config.sections();
        boolean headerChanged = header != config.header();
        if (!sectionsChanged && !headerChanged) {
            return config;
        }
        return new StorefrontConfig(
                config.tenantSlug(),
                config.brandName(),
                config.logoUrl(),
                config.theme(),
                header,
                config.hero(),
                sections,
                config.commande(),
                config.footerAddress(),
                config.footerTagline(),
                config.slogan(),
                config.telephoneContact(),
                config.emailContact(),
                config.sectionsJson(),
                config.paymentModesJson(),
                config.couleurFooter(),
                config.heroBouton1(),
                config.heroBouton2(),
                config.template(),
                config.siteCategories(),
                config.productSiteCategories());
    }

    /**
     * Section keys that are dropped from section lists and from legacy nav links.
     */
    private static final Set<String> REMOVED_SECTION_KEYS = Set.of(
            "rdv", "commande", "rendez_vous", "rendez-vous", "livraison");

    /** Sections reprises dans la navigation de l'en-tête (hors hero). */
    private static final Set<String> NAV_SECTION_KEYS = Set.of(
            "produits", "services", "tables", "devis", "footer");

    /**
     * Added for any key missing after cleanup, so every sanitized list holds these six keys with
     * orders 0 to 5. Tables start disabled.
     */
    private static final List<SectionConfig> DEFAULT_SECTIONS = List.of(
            new SectionConfig("hero", true, 0, null, null),
            new SectionConfig("produits", true, 1, "Produits", "Disponibles en boutique ou en livraison."),
            new SectionConfig("services", true, 2, "Services", "Réservez un créneau directement depuis la fiche."),
            new SectionConfig("tables", false, 3, "Réserver une table", "Choisissez une table et un créneau."),
            new SectionConfig("devis", true, 4, "Demande de devis", "Décrivez votre projet, nous vous répondons sous 24h."),
            new SectionConfig("footer", true, 5, "Footer", null));

    /**
     * Keys are trimmed and lowercased, "contacts" becomes "footer", and removed keys are dropped.
     * The first entry for each key wins. The footer gets title "Footer" when blank or
     * contact-like, and blank subtitles become null. Missing defaults are then added and the list
     * is sorted by order. Example: [Contacts order 9, produits 1, PRODUITS 2, rdv] gives hero,
     * produits, services, tables, devis, then footer.
     */
    private static List<SectionConfig> sanitizeSections(List<SectionConfig> sections) {
        LinkedHashMap<String, SectionConfig> byKey = new LinkedHashMap<>();
        if (sections != null) {
            for (SectionConfig s : sections) {
                if (s == null || s.key() == null || s.key().isBlank()) {
                    continue;
                }
                String key = s.key().trim().toLowerCase();
                if ("contacts".equals(key)) {
                    key = "footer";
                }
                if (REMOVED_SECTION_KEYS.contains(key)) {
                    continue;
                }
                String title = s.title();
                if ("footer".equals(key)
                        && (title == null || title.isBlank()
                        || "contacts".equalsIgnoreCase(title)
                        || "contact".equalsIgnoreCase(title))) {
                    title = "Footer";
                }
                String subtitle = s.subtitle();
                if (subtitle != null && subtitle.isBlank()) {
                    subtitle = null;
                }
                byKey.putIfAbsent(key, new SectionConfig(key, s.enabled(), s.order(), title, subtitle));
            }
        }
        for (SectionConfig def : DEFAULT_SECTIONS) {
            byKey.putIfAbsent(def.key(), def);
        }
        byKey.remove("contacts");
        return byKey.values().stream()
                .sorted(Comparator.comparingInt(SectionConfig::order))
                .collect(Collectors.toList());
    }

    /**
     * Regenerates nav links from enabled sections whose key is a nav key, in section order,
     * keeping the search and cart flags. It returns the original header when the links already
     * match, so equal headers stay the same object. With no sections, only the legacy link cleanup
     * runs.
     */
    private static HeaderConfig syncHeaderNavWithSections(HeaderConfig header, List<SectionConfig> sections) {
        HeaderConfig base = header != null ? header : HeaderConfig.defaults();
        if (sections == null || sections.isEmpty()) {
            return sanitizeHeaderLegacy(base);
        }
        List<SectionConfig> enabledNav = sections.stream()
                .filter(s -> s != null && s.enabled() && s.key() != null && !s.key().isBlank())
                .filter(s -> NAV_SECTION_KEYS.contains(s.key().trim().toLowerCase()))
                .sorted(Comparator.comparingInt(SectionConfig::order))
                .toList();
        List<NavLink> links = new ArrayList<>();
        for (SectionConfig section : enabledNav) {
            String key = section.key().trim().toLowerCase();
            String label = navLabelForSection(key, section.title());
            links.add(new NavLink(label, key));
        }
        HeaderConfig synced = new HeaderConfig(base.searchEnabled(), base.cartEnabled(), links);
        if (headerEquals(base, synced)) {
            return base;
        }
        return synced;
    }

    /**
     * The footer link is always "Contact". The four content sections use their own non-blank
     * title, so renaming a section also renames its nav link. Anything else falls back to
     * defaultNavLabel.
     */
    private static String navLabelForSection(String key, String sectionTitle) {
        if ("footer".equals(key) || "contacts".equals(key)) {
            return "Contact";
        }
        if (("produits".equals(key) || "services".equals(key) || "tables".equals(key) || "devis".equals(key))
                && sectionTitle != null && !sectionTitle.isBlank()) {
            return sectionTitle.trim();
        }
        return defaultNavLabel(key, sectionTitle);
    }

    /**
     * Anchors a hero button may point at. It is the nav keys plus "hero".
     */
    private static final Set<String> CTA_ANCHOR_KEYS = Set.of(
            "produits", "services", "tables", "devis", "footer", "hero");

    /**
     * Uses the requested anchor if it is a known key, else the stored CTA anchor at the same
     * index, else the fallback. "contacts" maps to "footer" in both places. Example: "Services "
     * gives "services", while "panier" falls through to the stored anchor or fallback.
     */
    private static String normalizeCtaAnchor(
            String requested, HeroConfig hero, int ctaIndex, String fallback) {
        if (requested != null && !requested.isBlank()) {
            String a = requested.trim().toLowerCase();
            if ("contacts".equals(a)) {
                a = "footer";
            }
            if (CTA_ANCHOR_KEYS.contains(a)) {
                return a;
            }
        }
        if (hero != null && hero.ctas() != null && hero.ctas().size() > ctaIndex) {
            CtaButton cta = hero.ctas().get(ctaIndex);
            if (cta != null && cta.anchor() != null && !cta.anchor().isBlank()) {
                String a = cta.anchor().trim().toLowerCase();
                if ("contacts".equals(a)) {
                    a = "footer";
                }
                if (CTA_ANCHOR_KEYS.contains(a)) {
                    return a;
                }
            }
        }
        return fallback;
    }

    /**
     * Label used when a content section has no usable title. Unknown keys use their title, or else
     * the key itself.
     */
    private static String defaultNavLabel(String key, String sectionTitle) {
        return switch (key) {
            case "produits" -> "Produits";
            case "services" -> "Services";
            case "tables" -> "Tables";
            case "devis" -> "Devis";
            case "footer", "contacts" -> "Contact";
            default -> sectionTitle != null && !sectionTitle.isBlank() ? sectionTitle : key;
        };
    }

    /**
     * Compares flags and then links pairwise by label and anchor, in order; a null link list
     * equals an empty one.
     */
    private static boolean headerEquals(HeaderConfig a, HeaderConfig b) {
        if (a.searchEnabled() != b.searchEnabled() || a.cartEnabled() != b.cartEnabled()) {
            return false;
        }
        List<NavLink> la = a.navLinks() == null ? List.of() : a.navLinks();
        List<NavLink> lb = b.navLinks() == null ? List.of() : b.navLinks();
        if (la.size() != lb.size()) {
            return false;
        }
        for (int i = 0; i < la.size(); i++) {
            NavLink x = la.get(i);
            NavLink y = lb.get(i);
            if (!Objects.equals(x.label(), y.label()) || !Objects.equals(x.anchor(), y.anchor())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops links without an anchor or pointing at removed sections. "contacts" becomes "footer"
     * with label "Contact", and a footer link whose label is blank, "contacts" or "footer" is
     * relabelled "Contact". The original header is returned when nothing changed.
     */
    private static HeaderConfig sanitizeHeaderLegacy(HeaderConfig header) {
        if (header == null || header.navLinks() == null) {
            return header;
        }
        List<NavLink> links = new ArrayList<>();
        boolean changed = false;
        for (NavLink l : header.navLinks()) {
            if (l == null || l.anchor() == null) {
                continue;
            }
            String anchor = l.anchor().trim().toLowerCase();
            if (REMOVED_SECTION_KEYS.contains(anchor)) {
                changed = true;
                continue;
            }
            String label = l.label();
            if ("contacts".equals(anchor)) {
                anchor = "footer";
                label = "Contact";
                changed = true;
            } else if ("footer".equals(anchor)
                    && (label == null || label.isBlank()
                    || "contacts".equalsIgnoreCase(label) || "footer".equalsIgnoreCase(label))) {
                label = "Contact";
                changed = true;
            }
            links.add(new NavLink(label, anchor));
        }
        // The size check catches links that were skipped for a null anchor, which do not set the
        // changed flag.
        if (!changed && links.size() == header.navLinks().size()) {
            return header;
        }
        return new HeaderConfig(header.searchEnabled(), header.cartEnabled(), links);
    }

    /**
     * Reads "sections" as a list of maps. A missing, empty or unusable list keeps the current
     * sections. Each result is sanitized, so a default section the client left out comes back with
     * its default settings rather than disappearing.
     */
    private List<SectionConfig> parseSectionsFromBody(
            Map<String, Object> body, List<SectionConfig> current) {
        Object raw = body.get("sections");
        if (!(raw instanceof List<?> list) || list.isEmpty()) {
            return sanitizeSections(current);
        }
        List<SectionConfig> parsed = new ArrayList<>();
        int i = 0;
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                continue;
            }
            String key = String.valueOf(map.get("key")).trim();
            if (key.isEmpty()) {
                continue;
            }
            if ("contacts".equalsIgnoreCase(key)) {
                key = "footer";
            }
            // enabled defaults to true. A non-Boolean value is parsed as text, so anything other
            // than "true", in any case, disables the section.
            boolean enabled = true;
            Object enabledRaw = map.get("enabled");
            if (enabledRaw instanceof Boolean b) {
                enabled = b;
            } else if (enabledRaw != null) {
                enabled = Boolean.parseBoolean(enabledRaw.toString());
            }
            // Order defaults to the item's position among accepted items. A non-numeric string
            // keeps that position instead of failing the save.
            int order = i;
            Object orderRaw = map.get("order");
            if (orderRaw instanceof Number n) {
                order = n.intValue();
            } else if (orderRaw != null) {
                try {
                    order = Integer.parseInt(orderRaw.toString());
                } catch (NumberFormatException ignored) {
                }
            }
            String title = map.get("title") != null ? map.get("title").toString() : null;
            String subtitle = map.get("subtitle") != null ? map.get("subtitle").toString() : null;
            parsed.add(new SectionConfig(key, enabled, order, title, subtitle));
            i++;
        }
        return parsed.isEmpty() ? sanitizeSections(current) : sanitizeSections(parsed);
    }

    // ── Modes de paiement (format Flutter checkout) ─────────────────────────

    private List<String> flutterPaymentModes(StorefrontConfig c) {
        Set<String> modes = new LinkedHashSet<>();
        if (c.commande() != null && c.commande().paymentMethods() != null) {
            for (PaymentMethodDTO pm : c.commande().paymentMethods()) {
                String flutter = paymentKeyToFlutter(pm.key());
                if (flutter != null) {
                    modes.add(flutter);
                }
            }
        }
        if (c.commande() != null) {
            if (c.commande().deliveryEnabled()) {
                modes.add("LIVRAISON");
            }
            if (c.commande().pickupEnabled()) {
                modes.add("MAGASIN");
            }
        }
        if (modes.isEmpty()) {
            modes.add("SUITE_PAY");
        }
        return new ArrayList<>(modes);
    }

    /**
     * Keys are trimmed, lowercased and have hyphens turned into underscores before matching.
     * Example: "Suite-Pay" gives "suite_pay", which maps to "SUITE_PAY". Unknown keys give null.
     */
    private static String paymentKeyToFlutter(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (k) {
            case "suite_pay", "mtn", "orange", "card" -> "SUITE_PAY";
            case "livraison" -> "LIVRAISON";
            case "magasin" -> "MAGASIN";
            default -> null;
        };
    }

    /**
     * Known payment keys map to their mode, and anything else is trimmed, upper-cased and has
     * hyphens turned into underscores. Example: "cash" gives "CASH".
     */
    private String normalizeFlutterPaymentMode(String mode) {
        String flutter = paymentKeyToFlutter(mode);
        if (flutter != null) {
            return flutter;
        }
        String u = mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (u) {
            case "SUITE_PAY", "LIVRAISON", "MAGASIN" -> u;
            default -> u;
        };
    }

    /**
     * Matches either directly, after upper-casing and hyphen-to-underscore, or through the key
     * mapping. Example: "orange" against "SUITE_PAY" fails the direct check, but "orange" maps to
     * SUITE_PAY and so matches.
     */
    private static boolean paymentModeMatches(String mode, String... keys) {
        String normalized = mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (String key : keys) {
            if (normalized.equals(key.toUpperCase(Locale.ROOT).replace('-', '_'))) {
                return true;
            }
        }
        String flutter = paymentKeyToFlutter(mode);
        if (flutter != null) {
            for (String key : keys) {
                if (flutter.equals(key.toUpperCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps each default payment method whose mapped mode appears among the requested modes, in
     * default order. If none match, the full default list is returned rather than an empty one.
     */
    private List<PaymentMethodDTO> paymentMethodsFromFlutterModes(List<String> modes) {
        List<PaymentMethodDTO> defaults = CommandeConfig.defaultPaymentMethods();
        List<PaymentMethodDTO> selected = new ArrayList<>();
        for (PaymentMethodDTO pm : defaults) {
            String flutter = paymentKeyToFlutter(pm.key());
            if (flutter != null && modes.stream().anyMatch(m -> paymentModeMatches(m, flutter))) {
                selected.add(pm);
            }
        }
        return selected.isEmpty() ? defaults : selected;
    }

    /**
     * A "siteCategories" list in the body replaces the stored list entirely, so an empty list
     * clears it. Items without a label, taken from "label" or "nom", are skipped. A missing id
     * gets a fresh random UUID, and order defaults to the position among kept items. appliesTo
     * comes from "appliesTo", then "type", else "both".
     */
    private List<SiteCategoryConfig> parseSiteCategories(
            Map<String, Object> body, List<SiteCategoryConfig> current) {
        Object raw = body.get("siteCategories");
        if (raw instanceof List<?> list) {
            List<SiteCategoryConfig> out = new ArrayList<>();
            int i = 0;
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> map)) {
                    continue;
                }
                String id = map.get("id") != null ? map.get("id").toString().trim() : "";
                String label = map.get("label") != null ? map.get("label").toString().trim()
                        : (map.get("nom") != null ? map.get("nom").toString().trim() : "");
                if (label.isEmpty()) {
                    continue;
                }
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                }
                int order = i;
                Object orderRaw = map.get("order");
                if (orderRaw instanceof Number n) {
                    order = n.intValue();
                }
                String color = map.get("color") != null ? map.get("color").toString().trim() : "";
                String appliesTo = map.get("appliesTo") != null ? map.get("appliesTo").toString()
                        : (map.get("type") != null ? map.get("type").toString() : "both");
                out.add(new SiteCategoryConfig(id, label, order, color, appliesTo));
                i++;
            }
            return out;
        }
        return current != null ? current : List.of();
    }

    /**
     * A map in the body replaces all product assignments. Entries with null or blank key or value
     * are dropped, and any other type keeps the current map.
     */
    private Map<String, String> parseProductSiteCategories(
            Map<String, Object> body, Map<String, String> current) {
        Object raw = body.get("productSiteCategories");
        if (raw instanceof Map<?, ?> map) {
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                String k = e.getKey().toString().trim();
                String v = e.getValue().toString().trim();
                if (!k.isEmpty() && !v.isEmpty()) {
                    out.put(k, v);
                }
            }
            return out;
        }
        return current != null ? current : Map.of();
    }

    /**
     * Appends a category with a fresh id and order equal to the current count. Without a colour,
     * one is picked from the palette by that count; example: three existing categories give order
     * 3 and paletteColor(3). Saved through saveConfig.
     */
    @Transactional
    public StorefrontConfig.SiteCategoryConfig createSiteCategory(
            String structureId, String label, String color, String appliesTo) {
        if (label == null || label.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Libellé requis");
        }
        StorefrontConfig current = getConfigByStructureId(structureId);
        List<SiteCategoryConfig> cats = new ArrayList<>(
                current.siteCategories() != null ? current.siteCategories() : List.of());
        String resolved =
                color != null && !color.isBlank() ? color.trim() : SiteCategoryConfig.paletteColor(cats.size());
        SiteCategoryConfig created = new SiteCategoryConfig(
                UUID.randomUUID().toString(), label.trim(), cats.size(), resolved, appliesTo);
        cats.add(created);
        saveConfig(structureId, withSiteCategories(current, cats, current.productSiteCategories()));
        return created;
    }

    /**
     * Removes the category and every product assignment pointing to it, so those products fall
     * back to their inventory category in getCategories. The config is saved even when the id
     * matches nothing.
     */
    @Transactional
    public void deleteSiteCategory(String structureId, String categoryId) {
        StorefrontConfig current = getConfigByStructureId(structureId);
        List<SiteCategoryConfig> cats = new ArrayList<>(
                current.siteCategories() != null ? current.siteCategories() : List.of());
        cats.removeIf(c -> categoryId.equals(c.id()));
        Map<String, String> map = new LinkedHashMap<>(
                current.productSiteCategories() != null ? current.productSiteCategories() : Map.of());
        map.entrySet().removeIf(e -> categoryId.equals(e.getValue()));
        saveConfig(structureId, withSiteCategories(current, cats, map));
    }

    /**
     * A null or blank category id removes the product's assignment. Neither the product nor the
     * category is checked to exist.
     */
    @Transactional
    public void assignProductSiteCategory(String structureId, String productId, String categoryId) {
        StorefrontConfig current = getConfigByStructureId(structureId);
        Map<String, String> map = new LinkedHashMap<>(
                current.productSiteCategories() != null ? current.productSiteCategories() : Map.of());
        if (categoryId != null && !categoryId.isBlank()) {
            map.put(productId, categoryId);
        } else {
            map.remove(productId);
        }
        saveConfig(structureId, withSiteCategories(current, current.siteCategories(), map));
    }

    /**
     * Replaces both category fields, turning null into empty collections, and copies everything
     * else unchanged.
     */
    private StorefrontConfig withSiteCategories(
            StorefrontConfig config,
            List<SiteCategoryConfig> siteCategories,
            Map<String, String> productSiteCategories) {
        return new StorefrontConfig(
                config.tenantSlug(),
                config.brandName(),
                config.logoUrl(),
                config.theme(),
                config.header(),
                config.hero(),
                config.sections(),
                config.commande(),
                config.footerAddress(),
                config.footerTagline(),
                config.slogan(),
                config.telephoneContact(),
                config.emailContact(),
                config.sectionsJson(),
                config.paymentModesJson(),
                config.couleurFooter(),
                config.heroBouton1(),
                config.heroBouton2(),
                config.template(),
                siteCategories != null ? siteCategories : List.of(),
                productSiteCategories != null ? productSiteCategories : Map.of());
    }
}
