/*
 * Serves a tenant's public storefront. The index view loads the config, the catalogue lists and
 * the categories through StorefrontService, and it exposes each enabled page section to the
 * template under a fixed attribute name. Media files are read by structure and file id, decoded
 * from stored base64 and returned with a version-based ETag. The three POST endpoints first turn
 * the tenant slug into a structure id. Orders are then handed to the order service. Reservations
 * and quote requests both go to the reservation service, and the endpoint returns that service's
 * map form of the created record.
 */
package com.pelralio.suite.store.catalogue.web;

import com.pelralio.suite.store.catalogue.config.StorefrontConfig;
import com.pelralio.suite.store.catalogue.dto.CategoryDTO;
import com.pelralio.suite.store.catalogue.dto.ProductDTO;
import com.pelralio.suite.store.catalogue.dto.ServiceDTO;
import com.pelralio.suite.store.catalogue.dto.TableDTO;
import com.pelralio.suite.store.catalogue.service.StorefrontOrderService;
import com.pelralio.suite.store.catalogue.service.StorefrontReservationService;
import com.pelralio.suite.store.catalogue.service.StorefrontService;
import com.pelralio.suite.store.models.FileStorage;
import com.pelralio.suite.store.services.FileStorageDbService;

import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

@Controller
public class StorefrontController {

    private final StorefrontService storefrontService;
    private final StorefrontOrderService orderService;
    private final StorefrontReservationService reservationService;
    private final FileStorageDbService fileStorageDbService;

    public StorefrontController(StorefrontService storefrontService,
                                  StorefrontOrderService orderService,
                                  StorefrontReservationService reservationService,
                                  FileStorageDbService fileStorageDbService) {
        this.storefrontService = storefrontService;
        this.orderService = orderService;
        this.reservationService = reservationService;
        this.fileStorageDbService = fileStorageDbService;
    }

    @GetMapping("/boutique/{tenantSlug}")
    public String index(@PathVariable String tenantSlug, Model model) {
        // The config is passed through withPublicMediaUrls before anything reads it, so both the
        // template and the theme CSS built later from this same config see the rewritten media
        // URLs.
        StorefrontConfig config = storefrontService.withPublicMediaUrls(storefrontService.getConfig(tenantSlug));
        List<ProductDTO> products = storefrontService.getProducts(tenantSlug);
        List<ServiceDTO> services = storefrontService.getServices(tenantSlug);
        List<TableDTO> tables = storefrontService.getTables(tenantSlug);
        List<CategoryDTO> categories = storefrontService.getCategories(tenantSlug);

        // Keeps sections that are non-null, enabled and have a non-blank key, sorts them by
        // ascending order and keys them by their trimmed, lowercased key. Because putIfAbsent
        // keeps the first entry, the lowest order wins on duplicates. For example, enabled
        // sections " Hero " with order 3 and "hero" with order 1 both map to "hero", and the
        // order-1 section is kept.
        Map<String, StorefrontConfig.SectionConfig> byKey = new LinkedHashMap<>();
        // With a null sections list the map stays empty, so every sec* attribute below is null.
        if (config.sections() != null) {
            config.sections().stream()
                    .filter(s -> s != null && s.key() != null && !s.key().isBlank() && s.enabled())
                    .sorted(java.util.Comparator.comparingInt(StorefrontConfig.SectionConfig::order))
                    .forEach(s -> byKey.putIfAbsent(s.key().trim().toLowerCase(), s));
        }

        model.addAttribute("config", config);
        model.addAttribute("secHero", byKey.get("hero"));
        model.addAttribute("secProduits", byKey.get("produits"));
        model.addAttribute("secServices", byKey.get("services"));
        model.addAttribute("secTables", byKey.get("tables"));
        model.addAttribute("secDevis", byKey.get("devis"));
        // When there is no enabled "footer" section, the "contacts" section is used in its place.
        StorefrontConfig.SectionConfig secFooter = byKey.get("footer");
        if (secFooter == null) {
            secFooter = byKey.get("contacts");
        }
        model.addAttribute("secFooter", secFooter);
        model.addAttribute("products", products);
        model.addAttribute("services", services);
        model.addAttribute("tables", tables);
        // Categories are split by a case-insensitive match on appliesTo. A category whose
        // appliesTo is null or any other value lands in neither list.
        model.addAttribute("categoriesProduits", categories.stream()
                .filter(c -> "produit".equalsIgnoreCase(c.appliesTo())).toList());
        model.addAttribute("categoriesServices", categories.stream()
                .filter(c -> "service".equalsIgnoreCase(c.appliesTo())).toList());
        model.addAttribute("themeCss", storefrontService.buildThemeCss(config));
        return "catalogue/layout";
    }

    /** Médias publics de la boutique. */
    @GetMapping("/boutique/media/{structureId}/{fileId}")
    @ResponseBody
    public ResponseEntity<byte[]> publicMedia(@PathVariable String structureId, @PathVariable String fileId) {
        // The lookup needs both the structure id and the file id, so a file id paired with another
        // structure's id gives a 404.
        FileStorage file = fileStorageDbService.findByStructureIdAndId(structureId, fileId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Média introuvable"));
        // decodeBase64Payload returns an empty array for blank or undecodable content, so both
        // cases end up in the "Média vide" 404 below rather than as an empty 200.
        byte[] bytes = decodeBase64Payload(file.getBase64());
        if (bytes.length == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Média vide");
        }
        // Falls back to JPEG when the stored MIME type is missing, blank or cannot be parsed by
        // parseMediaType.
        MediaType type = MediaType.IMAGE_JPEG;
        if (file.getMimeType() != null && !file.getMimeType().isBlank()) {
            try {
                type = MediaType.parseMediaType(file.getMimeType());
            } catch (Exception ignored) {
                // garde image/jpeg
            }
        }
        // Revalidation à chaque requête (304 si inchangé), ETag dérivé de la date de mise à jour du média.
        long version = file.getUpdateAt() != null
                ? file.getUpdateAt().toInstant().toEpochMilli()
                : (file.getCreateAt() != null ? file.getCreateAt().toInstant().toEpochMilli() : 0L);
        // The version is the update time in epoch milliseconds, else the creation time, else 0.
        // For structure "s1", file "f9" and an update time of 1000 ms, the tag is "s1-f9-1000" in
        // double quotes, so any update to the media changes the tag.
        String eTag = "\"" + structureId + "-" + fileId + "-" + version + "\"";
        return ResponseEntity.ok()
                .header(HttpHeaders.CACHE_CONTROL, "public, max-age=0, must-revalidate")
                .eTag(eTag)
                .contentType(type)
                .body(bytes);
    }

    /**
     * Accepts either bare base64 or a data URL. It never throws: null, blank and invalid input all
     * give an empty array.
     */
    private static byte[] decodeBase64Payload(String raw) {
        if (raw == null || raw.isBlank()) {
            return new byte[0];
        }
        String payload = raw.trim();
        int comma = payload.indexOf(',');
        // The prefix is only stripped when the text starts with "data:" and contains a comma after
        // position 0. Everything up to the first comma, including the MIME type and ";base64", is
        // dropped.
        if (payload.startsWith("data:") && comma > 0) {
            payload = payload.substring(comma + 1);
        }
        try {
            // All whitespace is removed first, so base64 split across lines still decodes. Any
            // decoder error is mapped to an empty array.
            return java.util.Base64.getDecoder().decode(payload.replaceAll("\\s", ""));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @PostMapping("/boutique/{tenantSlug}/orders")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> createOrder(@PathVariable String tenantSlug,
                                                           @RequestBody Map<String, Object> body) {
        // The request body is passed on as received. Validation and field mapping happen in the
        // order service.
        String structureId = storefrontService.resolveStructureId(tenantSlug);
        return ResponseEntity.ok(orderService.toMap(orderService.createPublicOrder(structureId, body)));
    }

    @PostMapping("/boutique/{tenantSlug}/reservations")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> createReservation(@PathVariable String tenantSlug,
                                                                 @RequestBody Map<String, Object> body) {
        String structureId = storefrontService.resolveStructureId(tenantSlug);
        return ResponseEntity.ok(reservationService.toMap(reservationService.createPublic(structureId, body)));
    }

    @PostMapping("/boutique/{tenantSlug}/devis")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> createDevis(@PathVariable String tenantSlug,
                                                            @RequestBody Map<String, Object> body) {
        String structureId = storefrontService.resolveStructureId(tenantSlug);
        // putIfAbsent keeps any type or libelle the client sent, and the body map itself is
        // changed before it is handed on. For example, {"sujet":"Mariage"} becomes type DEVIS with
        // libelle "Mariage". Without sujet, the libelle becomes "Demande de devis".
        body.putIfAbsent("type", "DEVIS");
        body.putIfAbsent("libelle", body.getOrDefault("sujet", "Demande de devis"));
        return ResponseEntity.ok(reservationService.toMap(reservationService.createPublic(structureId, body)));
    }
}
