/*
 * Converts internal Equipement, RestoTable and Category records into the public storefront DTOs
 * for products, services, tables and categories. Product and service conversions ask
 * EquipementService for the tax-inclusive sale price, clamp it at zero and round it to a long.
 * They then take the category from the site category argument or, failing that, from the record's
 * own fields. Dish products carry side choices built by toSideChoice, and drink products get a
 * list of offers read from a JSON column. The static helpers reuse the same category fallback, so
 * inventory and storefront agree on the key.
 */
package com.pelralio.suite.store.catalogue.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.catalogue.config.StorefrontConfig;
import com.pelralio.suite.store.catalogue.dto.CategoryDTO;
import com.pelralio.suite.store.catalogue.dto.ProductDTO;
import com.pelralio.suite.store.catalogue.dto.ServiceDTO;
import com.pelralio.suite.store.catalogue.dto.TableDTO;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.services.EquipementService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Transforme les Equipement internes en DTOs publics de la boutique.
 */
@Component
public class StorefrontMapper {

    /**
     * This fixed pair is passed as the from and to values of every product and service DTO, and no
     * record field overrides it.
     */
    private static final String DEFAULT_FROM = "#2A3B6B";
    private static final String DEFAULT_TO = "#9C4A34";

    /**
     * This is the only dependency, and it is used only to compute the tax-inclusive sale price.
     */
    private final EquipementService equipementService;

    public StorefrontMapper(EquipementService equipementService) {
        this.equipementService = equipementService;
    }

    /**
     * Shorthand with no site category and no side choices, so the category falls back to
     * categoryKey and a dish gets no accompaniments.
     */
    public ProductDTO toProductDTO(Equipement e) {
        return toProductDTO(e, null, List.of());
    }

    public ProductDTO toProductDTO(Equipement e, String siteCategoryId) {
        return toProductDTO(e, siteCategoryId, List.of());
    }

    /**
     * Accepts any Equipement type, but only PLAT and BOISSON change the output.
     */
    public ProductDTO toProductDTO(Equipement e, String siteCategoryId, List<ProductDTO.ChoiceItem> sideChoices) {
        // A negative price becomes 0 before rounding: for example, 1499.5 gives 1500 and -3 gives
        // 0.
        long price = Math.round(Math.max(0, equipementService.getPrixVenteTtc(e)));
        String image = blankToNull(e.getUrlMedia());
        boolean plat = e.getEquipementType() == EquipementType.PLAT;
        boolean boisson = e.getEquipementType() == EquipementType.BOISSON;
        // Side choices are dropped for anything that is not a dish, and a null list becomes empty.
        List<ProductDTO.ChoiceItem> choices = plat && sideChoices != null ? sideChoices : List.of();
        // Accompaniments are on only when the dish flag is exactly TRUE (null counts as off) and
        // at least one choice exists; otherwise min and max are sent as null.
        boolean accompaniments = plat
                && Boolean.TRUE.equals(e.getPlatAccompagnementsActif())
                && !choices.isEmpty();

        // A non-blank site category wins, while a blank one falls through to the record's own key.
        String cat = (siteCategoryId != null && !siteCategoryId.isBlank())
                ? siteCategoryId
                : categoryKey(e);

        // Arguments must follow the ProductDTO constructor order. The null and the two empty lists
        // fill fields this mapper never sets, and only dishes get the notes label.
        return new ProductDTO(
                e.getId(),
                nullToEmpty(e.getName()),
                nullToEmpty(e.getDescription()),
                price,
                cat,
                image,
                DEFAULT_FROM,
                DEFAULT_TO,
                null,
                List.of(),
                List.of(),
                plat,
                plat ? "Préférences / notes" : null,
                accompaniments,
                accompaniments ? e.getPlatAccompagnementMin() : null,
                accompaniments ? e.getPlatAccompagnementMax() : null,
                choices,
                boisson ? buildBoissonOffers(e, price) : List.of()
        );
    }

    /**
     * The bottle offer always comes first, at the product price, and is the only offer flagged
     * true. One offer follows for each usable shot in the JSON array.
     */
    private List<ProductDTO.BoissonOffer> buildBoissonOffers(Equipement e, long bottlePrice) {
        List<ProductDTO.BoissonOffer> offers = new ArrayList<>();
        // A missing volume is sent as 0.0 rather than null.
        double volume = e.getBoissonVolumeLitres() != null ? e.getBoissonVolumeLitres().doubleValue() : 0.0;
        offers.add(new ProductDTO.BoissonOffer(
                "bottle",
                "Bouteille",
                volume,
                bottlePrice,
                true
        ));
        String shotsJson = e.getBoissonShotsJson();
        // When no shots are stored, the list holds only the bottle.
        if (shotsJson == null || shotsJson.isBlank()) {
            return offers;
        }
        try {
            // A new ObjectMapper is built on every call. A parse error jumps to the catch, which
            // returns whatever offers were already added, at least the bottle.
            JsonNode arr = new ObjectMapper().readTree(shotsJson);
            // Any JSON value other than an array, such as a single object, adds no shots.
            if (!arr.isArray()) {
                return offers;
            }
            for (JsonNode shot : arr) {
                String id = shot.path("id").asText("");
                String libelle = shot.path("libelle").asText("").trim();
                // A shot without a non-blank libelle is skipped entirely.
                if (libelle.isEmpty()) {
                    continue;
                }
                double shotVol = shot.path("volumeLitres").asDouble(0.0);
                // Shot prices use the same clamp-and-round rule as the bottle. For example, an
                // entry with libelle Shot, prix 2.6 and no id yields id Shot, volume 0.0 and price
                // 3.
                long shotPrix = Math.round(Math.max(0, shot.path("prix").asDouble(0.0)));
                // Falling back to the label gives every offer a non-blank id, but two shots with
                // the same label then share one id.
                if (id.isBlank()) {
                    id = libelle;
                }
                offers.add(new ProductDTO.BoissonOffer(id, libelle, shotVol, shotPrix, false));
            }
        } catch (Exception ignored) {
            // shotsJson invalide côté catalogue : on garde au moins la bouteille
        }
        return offers;
    }

    /**
     * Turns a side dish into a choice item priced from its custom price. A null, zero or negative
     * custom price gives 0, and 2.4 gives 2.
     */
    public ProductDTO.ChoiceItem toSideChoice(Equipement e) {
        long price = 0;
        if (e.getCostumPrix() != null && e.getCostumPrix() > 0) {
            price = Math.round(e.getCostumPrix());
        }
        return new ProductDTO.ChoiceItem(
                e.getId(),
                nullToEmpty(e.getName()),
                price
        );
    }

    /**
     * Shorthand without a site category, so the record's own key is used.
     */
    public ServiceDTO toServiceDTO(Equipement e, List<String> availableDays, List<String> availableHours) {
        return toServiceDTO(e, availableDays, availableHours, null);
    }

    /**
     * Prices and picks the category the same way as toProductDTO. Null day or hour lists become
     * empty, and the range type and media URL are trimmed, or sent as null when blank.
     */
    public ServiceDTO toServiceDTO(Equipement e, List<String> availableDays, List<String> availableHours, String siteCategoryId) {
        long price = Math.round(Math.max(0, equipementService.getPrixVenteTtc(e)));
        String cat = (siteCategoryId != null && !siteCategoryId.isBlank())
                ? siteCategoryId
                : categoryKey(e);
        return new ServiceDTO(
                e.getId(),
                nullToEmpty(e.getName()),
                nullToEmpty(e.getDescription()),
                price,
                cat,
                blankToNull(e.getServiceRangeType()),
                null,
                null,
                blankToNull(e.getUrlMedia()),
                DEFAULT_FROM,
                DEFAULT_TO,
                availableDays != null ? availableDays : List.of(),
                availableHours != null ? availableHours : List.of()
        );
    }

    /** Catégorie virtuelle Shop (configurable), sans dépendre des catégories internes. */
    public CategoryDTO toSiteCategoryDTO(StorefrontConfig.SiteCategoryConfig c) {
        // A null or blank appliesTo defaults to both, and a null label falls back to the id; a
        // blank label is kept as is.
        String applies = c.appliesTo() != null && !c.appliesTo().isBlank() ? c.appliesTo() : "both";
        return new CategoryDTO(c.id(), c.label() != null ? c.label() : c.id(), applies);
    }

    public TableDTO toTableDTO(RestoTable t) {
        // A null status is reported as LIBRE, but availability tests the real status, so such a
        // table shows LIBRE while being unavailable.
        String statut = t.getStatut() != null ? t.getStatut().name() : StatutTable.LIBRE.name();
        // A table is available only when it is active and its status is LIBRE.
        boolean available = t.isActif() && t.getStatut() == StatutTable.LIBRE;
        // The shape name is null when no shape is set.
        String forme = t.getForme() != null ? t.getForme().name() : null;
        // A capacity below zero is sent as 0.
        return new TableDTO(
                t.getId(),
                nullToEmpty(t.getNom()),
                Math.max(0, t.getCapacite()),
                forme,
                statut,
                available
        );
    }

    /**
     * PRODUIT, PLAT and BOISSON map to produit, SERVICE maps to service, and any other type, or
     * none, maps to both.
     */
    public CategoryDTO toCategoryDTO(Category c) {
        String appliesTo = "both";
        CategoryType type = c.getCategoryType();
        if (type == CategoryType.PRODUIT || type == CategoryType.PLAT || type == CategoryType.BOISSON) {
            appliesTo = "produit";
        } else if (type == CategoryType.SERVICE) {
            appliesTo = "service";
        }
        return new CategoryDTO(
                c.getId(),
                nullToEmpty(c.getTitre()),
                appliesTo
        );
    }

    /** Clé de catégorie d’inventaire : categoryId, sinon category, sinon « general ». */
    public static String inventoryCategoryKey(Equipement e) {
        return categoryKey(e);
    }

    /**
     * Null-safe: a null Equipement is simply not a service.
     */
    public static boolean isService(Equipement e) {
        return e != null && e.getEquipementType() == EquipementType.SERVICE;
    }

    /**
     * Returns categoryId if non-blank, else category if non-blank, else general. The chosen value
     * is returned untrimmed.
     */
    private static String categoryKey(Equipement e) {
        if (e.getCategoryId() != null && !e.getCategoryId().isBlank()) {
            return e.getCategoryId();
        }
        if (e.getCategory() != null && !e.getCategory().isBlank()) {
            return e.getCategory();
        }
        return "general";
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Unlike nullToEmpty, this trims the value it keeps, so blank input becomes null and padded
     * input loses its spaces.
     */
    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
