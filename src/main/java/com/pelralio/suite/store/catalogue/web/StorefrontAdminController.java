/*
 * Serves the admin REST endpoints for one structure's storefront: configuration and slug,
 * catalogue products, site categories, orders, reservations and the dashboard. Every handler first
 * calls requireView or requireEdit with the path structureId, then delegates to a service and
 * reshapes the result into plain maps for JSON. The order and reservation listings share the same
 * page envelope and the same date parsing through parseQueryDate. The dashboard switches to an
 * aggregated build only when more than one distinct structure id is supplied, and only after an
 * extra multi-structure authorization call.
 */
package com.pelralio.suite.store.catalogue.web;

import com.pelralio.suite.store.catalogue.config.StorefrontConfig;
import com.pelralio.suite.store.catalogue.mapper.StorefrontMapper;
import com.pelralio.suite.store.catalogue.service.StorefrontDashboardService;
import com.pelralio.suite.store.catalogue.service.StorefrontOrderService;
import com.pelralio.suite.store.catalogue.service.StorefrontReservationService;
import com.pelralio.suite.store.catalogue.service.StorefrontService;
import com.pelralio.suite.store.ecommerce.security.EcommerceOwnership;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/storefront")
@RequiredArgsConstructor
public class StorefrontAdminController {

  private final StorefrontService storefrontService;
  private final StorefrontOrderService orderService;
  private final StorefrontReservationService reservationService;
  private final StorefrontDashboardService dashboardService;
  private final StorefrontMapper storefrontMapper;
  /**
   * Used directly by patchProduct to load and save the product entity, outside the storefront
   * services.
   */
  private final EquipementRepository equipementRepository;
  private final ApiAuthorizationService apiAuthorizationService;
  /**
   * Read only by the aggregated dashboard path, to get the open structure's abonnementId for the
   * authorization call.
   */
  private final StructureRepository structureRepository; 

  /**
   * Read-level guard used by every GET endpoint: the structure id check through EcommerceOwnership
   * runs first, then the authorization service receives both view role keys.
   */
  private void requireView(String structureId) {
    EcommerceOwnership.requireStructureId(structureId);
    apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
        structureId, RoleKey.STRUCTURE_VIEW, RoleKey.DASHBOARD_MON_SITE_VIEW);
  }

  /**
   * Write-level guard used by every mutating endpoint; it passes only STRUCTURE_MODIFIER, so an
   * account holding just a view role cannot reach these handlers through this check.
   */
  private void requireEdit(String structureId) {
    EcommerceOwnership.requireStructureId(structureId);
    apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
        structureId, RoleKey.STRUCTURE_MODIFIER);
  }

  /* -------- Config & slug -------- */

  @GetMapping("/{structureId}/config")
  public ResponseEntity<Map<String, Object>> getConfig(@PathVariable String structureId) {
    requireView(structureId);
    return ResponseEntity.ok(storefrontService.toAdminMap(structureId));
  }

  @PutMapping("/{structureId}/config")
  public ResponseEntity<Map<String, Object>> saveConfig(
      @PathVariable String structureId,
      @RequestBody Map<String, Object> body) {
    // Saves first, then re-reads the admin map, so the response shows what the service actually
    // stored rather than echoing the request body.
    requireEdit(structureId);
    storefrontService.saveConfigFromAdminMap(structureId, body);
    return ResponseEntity.ok(storefrontService.toAdminMap(structureId));
  }

  @PostMapping("/{structureId}/publier")
  public ResponseEntity<StorefrontConfig> publier(@PathVariable String structureId) {
    requireEdit(structureId);
    // Returns the StorefrontConfig object itself, unlike the other config endpoints, which return
    // maps.
    return ResponseEntity.ok(storefrontService.publier(structureId));
  }

  @GetMapping("/{structureId}/slug/disponible")
  public ResponseEntity<Map<String, Object>> slugDisponible(@PathVariable String structureId,
      @RequestParam("nom") String nom) {
    requireView(structureId);
    return ResponseEntity.ok(storefrontService.checkSlugAvailability(structureId, nom));
  }

  @GetMapping("/{structureId}/slug")
  public ResponseEntity<Map<String, String>> slug(@PathVariable String structureId) {
    requireView(structureId);
    // requireStructure runs before ensureSlug so that ensureSlug always receives a loaded
    // Structure; the response pairs the slug with the requested structureId.
    Structure s = storefrontService.requireStructure(structureId);
    String slug = storefrontService.ensureSlug(s);
    return ResponseEntity.ok(Map.of(
        "slug", slug,
        "structureId", structureId));
  }

  /* -------- Produits -------- */

  @GetMapping("/{structureId}/products")
  public ResponseEntity<List<Map<String, Object>>> products(@PathVariable String structureId) {
    requireView(structureId);
    var cfg = storefrontService.getConfigByStructureId(structureId);
    // A missing mapping is treated as empty, so every product gets a null siteCategoryId instead
    // of the lookup failing.
    Map<String, String> siteMap = cfg.productSiteCategories() != null ? cfg.productSiteCategories() : Map.of();
    List<Map<String, Object>> rows = storefrontService.listAllCatalogEquipements(structureId).stream()
        .map(e -> {
          Map<String, Object> row = productRow(e);
          // The assignment map is keyed by equipement id; products with no entry get a null value,
          // which HashMap accepts.
          row.put("siteCategoryId", siteMap.get(e.getId()));
          return row;
        })
        .collect(Collectors.toList());
    return ResponseEntity.ok(rows);
  }

  /* -------- Catégories site -------- */

  @GetMapping("/{structureId}/categories")
  public ResponseEntity<?> categories(@PathVariable String structureId) {
    requireView(structureId);
    var cfg = storefrontService.getConfigByStructureId(structureId);
    // A config without site categories yields an empty JSON array.
    var cats = cfg.siteCategories() != null ? cfg.siteCategories() : List.<StorefrontConfig.SiteCategoryConfig>of();
    java.util.List<Map<String, Object>> rows = cats.stream()
        .sorted(Comparator.comparingInt(StorefrontConfig.SiteCategoryConfig::order))
        .map(c -> {
          Map<String, Object> m = new HashMap<>();
          // The same id goes under id and key, and the label under nom, titre, label and name, so
          // clients reading any of these field names get a value; appliesTo defaults to "both"
          // when unset.
          m.put("id", c.id());
          m.put("key", c.id());
          m.put("nom", c.label());
          m.put("titre", c.label());
          m.put("label", c.label());
          m.put("name", c.label());
          m.put("order", c.order());
          m.put("color", c.color());
          m.put("appliesTo", c.appliesTo() != null ? c.appliesTo() : "both");
          return m;
        })
        .collect(Collectors.toList());
    return ResponseEntity.ok(rows);
  }

  @PostMapping("/{structureId}/site-categories")
  public ResponseEntity<?> createSiteCategory(
      @PathVariable String structureId,
      @RequestBody Map<String, Object> body) {
    requireEdit(structureId);
    // label falls back to "nom" and appliesTo falls back to "type" and then "both"; a body with
    // neither label nor nom passes a null label to the service unchanged.
    String label = body.get("label") != null ? body.get("label").toString()
        : body.get("nom") != null ? body.get("nom").toString() : null;
    String color = body.get("color") != null ? body.get("color").toString() : null;
    String appliesTo = body.get("appliesTo") != null ? body.get("appliesTo").toString()
        : body.get("type") != null ? body.get("type").toString() : "both";
    var created = storefrontService.createSiteCategory(structureId, label, color, appliesTo);
    Map<String, Object> m = new HashMap<>();
    m.put("id", created.id());
    m.put("label", created.label());
    m.put("order", created.order());
    m.put("color", created.color());
    m.put("appliesTo", created.appliesTo());
    return ResponseEntity.ok(m);
  }

  @DeleteMapping("/{structureId}/site-categories/{categoryId}")
  public ResponseEntity<?> deleteSiteCategory(
      @PathVariable String structureId,
      @PathVariable String categoryId) {
    requireEdit(structureId);
    storefrontService.deleteSiteCategory(structureId, categoryId);
    return ResponseEntity.noContent().build();
  }

  @PatchMapping("/{structureId}/products/{productId}")
  public ResponseEntity<Map<String, Object>> patchProduct(
      @PathVariable String structureId,
      @PathVariable String productId,
      @RequestBody Map<String, Object> body) {
    requireEdit(structureId);
    // The lookup is scoped to the path structure, so a product id from another structure gets a
    // 404 here.
    var e = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(productId, structureId)
        .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Produit introuvable"));
    // Only a Boolean true or the string "true" in any case gives true. For example, "TRUE" gives
    // true, while "yes", 1 or null give false; any present key therefore overwrites the flag.
    if (body.containsKey("availableOnWeb")) {
      e.setAvailableOnWeb(Boolean.TRUE.equals(body.get("availableOnWeb"))
          || "true".equalsIgnoreCase(String.valueOf(body.get("availableOnWeb"))));
    }
    if (body.containsKey("prixEnLigne") || body.containsKey("costumPrix")) {
      // prixEnLigne wins over costumPrix when both are sent and non-null.
      Object raw = body.get("prixEnLigne") != null ? body.get("prixEnLigne") : body.get("costumPrix");
      if (raw != null) {
        try {
          // A value that does not parse, such as "abc", is swallowed and leaves the stored price
          // unchanged; "12.5" sets 12.5.
          e.setCostumPrix(Double.parseDouble(raw.toString()));
        } catch (Exception ignored) {
        }
      }
    }
    if (body.containsKey("siteCategoryId") || body.containsKey("webCategoryId")) {
      Object raw = body.get("siteCategoryId") != null ? body.get("siteCategoryId") : body.get("webCategoryId");
      // A null or blank value becomes null and other values are trimmed. The assignment goes
      // through the storefront service, the same store the products listing reads siteCategoryId
      // from, not through the entity.
      String catId = raw != null && !raw.toString().isBlank() ? raw.toString().trim() : null;
      storefrontService.assignProductSiteCategory(structureId, productId, catId);
    }
    // Saved after all entity changes are applied. The returned row comes from productRow only, so
    // it carries no siteCategoryId.
    equipementRepository.save(e);
    return ResponseEntity.ok(productRow(e));
  }

  /* -------- Commandes -------- */

  @GetMapping("/{structureId}/orders")
  public ResponseEntity<Map<String, Object>> orders(@PathVariable String structureId,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "20") int size,
      @RequestParam(required = false) String filter,
      @RequestParam(required = false) String statut,
      @RequestParam(required = false) String dateDebut,
      @RequestParam(required = false) String dateFin) {
    requireView(structureId);
    // Both dates are parsed before the search, so a malformed date returns 400 without querying.
    // Results are ordered by createAt, newest first.
    var result = orderService.search(structureId, statut, filter, parseQueryDate(dateDebut), parseQueryDate(dateFin),
        PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "createAt")));
    Map<String, Object> body = new HashMap<>();
    // The envelope mirrors the page fields content, totalElements, totalPages, number and size;
    // the reservations listing uses the same shape.
    body.put("content", result.getContent().stream().map(orderService::toMap).collect(Collectors.toList()));
    body.put("totalElements", result.getTotalElements());
    body.put("totalPages", result.getTotalPages());
    body.put("number", result.getNumber());
    body.put("size", result.getSize());
    return ResponseEntity.ok(body);
  }

  @GetMapping("/{structureId}/orders/{orderId}")
  public ResponseEntity<Map<String, Object>> orderDetails(@PathVariable String structureId,
      @PathVariable String orderId) {
    requireView(structureId);
    return ResponseEntity.ok(orderService.toMap(orderService.get(structureId, orderId)));
  }

  @PostMapping("/{structureId}/orders/{orderId}/valider")
  public ResponseEntity<Map<String, Object>> validerOrder(@PathVariable String structureId,
      @PathVariable String orderId) {
    requireEdit(structureId);
    return ResponseEntity.ok(orderService.toMap(orderService.valider(structureId, orderId)));
  }

  @PatchMapping("/{structureId}/orders/{orderId}/statut")
  public ResponseEntity<Map<String, Object>> patchOrderStatut(@PathVariable String structureId,
      @PathVariable String orderId,
      @RequestBody Map<String, Object> body) {
    requireEdit(structureId);
    // A missing body or a missing "statut" key sends a null statut on to the service; a non-string
    // value is passed as its toString.
    Object raw = body != null ? body.get("statut") : null;
    String statut = raw == null ? null : raw.toString();
    return ResponseEntity.ok(orderService.toMap(orderService.updateStatut(structureId, orderId, statut)));
  }

  @PostMapping("/{structureId}/orders/{orderId}/terminer")
  public ResponseEntity<Map<String, Object>> terminerOrder(@PathVariable String structureId,
      @PathVariable String orderId,
      @RequestBody(required = false) Map<String, Object> body) {
    requireEdit(structureId);
    // A missing body is replaced with an empty map, so the service never receives null.
    return ResponseEntity.ok(orderService.toMap(orderService.terminer(structureId, orderId, body != null ? body : Map.of())));
  }

  @PostMapping("/{structureId}/orders/envoyer-restauration")
  public ResponseEntity<Map<String, Object>> envoyerRestauration(@PathVariable String structureId,
      @RequestBody Map<String, Object> body) {
    requireEdit(structureId);
    // ids are read only when "ids" is a JSON array. Null entries are dropped and the rest are
    // converted with toString; any other shape gives an empty list. The actor defaults to
    // "storefront".
    List<String> ids = body != null && body.get("ids") instanceof List<?> list
        ? list.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList())
        : List.of();
    String actor = body != null && body.get("userAccountId") != null ? body.get("userAccountId").toString() : "storefront";
    var content = orderService.envoyerRestauration(structureId, ids, actor).stream()
        .map(orderService::toMap)
        .collect(Collectors.toList());
    Map<String, Object> out = new HashMap<>();
    out.put("content", content);
    // totalElements is the count of orders returned by this call; the response is not paged.
    out.put("totalElements", content.size());
    return ResponseEntity.ok(out);
  }

  /* -------- Réservations -------- */

  @GetMapping("/{structureId}/reservations")
  public ResponseEntity<Map<String, Object>> reservations(@PathVariable String structureId,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "20") int size,
      @RequestParam(required = false) String filter,
      @RequestParam(required = false) String statut,
      @RequestParam(required = false) String type,
      @RequestParam(required = false) String dateDebut,
      @RequestParam(required = false) String dateFin) {
    requireView(structureId);
    // Same envelope as the orders listing, with an extra type filter.
    var result = reservationService.search(structureId, statut, type, filter, parseQueryDate(dateDebut), parseQueryDate(dateFin),
        PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "createAt")));
    Map<String, Object> body = new HashMap<>();
    body.put("content", result.getContent().stream().map(reservationService::toMap).collect(Collectors.toList()));
    body.put("totalElements", result.getTotalElements());
    body.put("totalPages", result.getTotalPages());
    body.put("number", result.getNumber());
    body.put("size", result.getSize());
    return ResponseEntity.ok(body);
  }

  @GetMapping("/{structureId}/reservations/{reservationId}")
  public ResponseEntity<Map<String, Object>> reservationDetails(@PathVariable String structureId,
      @PathVariable String reservationId) {
    requireView(structureId);
    return ResponseEntity.ok(reservationService.toMap(reservationService.get(structureId, reservationId)));
  }

  @PatchMapping("/{structureId}/reservations/{reservationId}")
  public ResponseEntity<Map<String, Object>> patchReservation(@PathVariable String structureId,
      @PathVariable String reservationId,
      @RequestBody Map<String, Object> body) {
    requireEdit(structureId);
    // A missing body becomes an empty map before patchLinks is called.
    return ResponseEntity.ok(reservationService.toMap(reservationService.patchLinks(structureId, reservationId, body != null ? body : Map.of())));
  }

  @PostMapping("/{structureId}/reservations/{reservationId}/valider")
  public ResponseEntity<Map<String, Object>> validerReservation(@PathVariable String structureId,
      @PathVariable String reservationId) {
    requireEdit(structureId);
    return ResponseEntity.ok(reservationService.toMap(reservationService.valider(structureId, reservationId)));
  }

  @PostMapping("/{structureId}/reservations/{reservationId}/annuler")
  public ResponseEntity<Map<String, Object>> annulerReservation(@PathVariable String structureId,
      @PathVariable String reservationId) {
    requireEdit(structureId);
    return ResponseEntity.ok(reservationService.toMap(reservationService.annuler(structureId, reservationId)));
  }

  /* -------- Dashboard -------- */

  @GetMapping("/{structureId}/dashboard")
  public ResponseEntity<Map<String, Object>> dashboard(
      @PathVariable String structureId,
      @RequestParam(required = false) String dateDebut,
      @RequestParam(required = false) String dateFin,
      @RequestParam(required = false) List<String> structureIds,
      @RequestParam(required = false) String userId,
      @RequestParam(required = false) String roleKey) {

    requireView(structureId);

    // Ids and dates are parsed before any aggregate check, so a bad date gives 400 even for a
    // multi-structure request.
    List<String> ids = parseStructureIds(structureIds);
    var debut = parseQueryDate(dateDebut);
    var fin = parseQueryDate(dateFin);

    // Vue agrégée sur plusieurs structures
    if (ids.size() > 1) {
      // Reached only for two or more distinct ids. A list with one entry, or none, falls through
      // to the single-structure build for the path structureId.
      Structure current = structureRepository.findById(structureId)
          .orElseThrow(() -> new MultiStructureException(
              HttpStatus.BAD_REQUEST, "Structure ouverte introuvable"));
      String aggregateRole = RoleKey.DASHBOARD_MON_SITE_VIEW.getName();
      // Authorization runs with the resolved user id, the open structure's abonnementId, the
      // dashboard role name and the full id list, and it happens before any aggregation work.
      apiAuthorizationService.authorizeAtLeastTwo(
          apiAuthorizationService.resolveUserId(userId),
          current.getAbonnementId(),
          aggregateRole,
          ids);
      return ResponseEntity.ok(dashboardService.buildAggregated(ids, debut, fin));
    }

    return ResponseEntity.ok(dashboardService.build(structureId, debut, fin));
  }

  /**
   * Accepts repeated parameters as well as comma-separated values. For example, ["a,b", " c ",
   * null, "a"] gives ["a", "b", "c"]: blanks and nulls are skipped, parts are trimmed, and
   * duplicates keep their first position. The result of toList is unmodifiable.
   */
  private static List<String> parseStructureIds(List<String> structureIds) {
    List<String> ids = new ArrayList<>();
    if (structureIds == null) {
      return ids;
    }
    for (String raw : structureIds) {
      if (raw == null) {
        continue;
      }
      for (String part : raw.split(",")) {
        if (!part.isBlank()) {
          ids.add(part.trim());
        }
      }
    }
    return ids.stream().distinct().toList();
  }

  /**
   * A null or blank value means no bound. An ISO date-time with an offset is tried first. Failing
   * that, a local date-time is read in the server's default zone. A date without a time fails both
   * attempts and becomes a 400 carrying the untrimmed input.
   */
  private static OffsetDateTime parseQueryDate(String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    String value = raw.trim();
    try {
      return OffsetDateTime.parse(value);
    } catch (DateTimeException ignored) {
      try {
        return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toOffsetDateTime();
      } catch (DateTimeException e) {
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Date invalide : " + raw);
      }
    }
  }

  private Map<String, Object> productRow(Equipement e) {
    Map<String, Object> m = new HashMap<>();
    m.put("id", e.getId());
    m.put("nom", e.getName());
    m.put("name", e.getName());
    m.put("categorie", e.getCategory());
    m.put("categoryId", e.getCategoryId());
    m.put("prix", e.getPrix());
    // Falls back to prix when costumPrix is null or not positive; for example, costumPrix 0 with
    // prix 10 gives prixEnLigne 10.
    m.put("prixEnLigne", e.getCostumPrix() != null && e.getCostumPrix() > 0 ? e.getCostumPrix() : e.getPrix());
    m.put("qteRestante", e.getQteRestante());
    m.put("equipementType", e.getEquipementType() != null ? e.getEquipementType().name() : null);
    // A null availability flag is reported as false, under both availableOnWeb and enLigne.
    m.put("availableOnWeb", Boolean.TRUE.equals(e.getAvailableOnWeb()));
    m.put("enLigne", Boolean.TRUE.equals(e.getAvailableOnWeb()));
    m.put("urlMedia", e.getUrlMedia());
    m.put("img", e.getUrlMedia());
    return m;
  }
}
