/*
 * Copies, or moves, the reference data of one structure into another: categories of several kinds,
 * units, departments, warranties, suppliers, clients, and products with their bundle lines and
 * custom prices. transfer validates the request, then runs the copiers in dependency order. Each
 * copier indexes the destination's live records by normalized keys (trimmed lower-case title or
 * name, phone digits, email, barcode, stored source link), so a match is updated in place and only
 * unmatched records are created. Category, warranty and supplier copies fill shared
 * source-to-destination id maps that the product copy reads to rewrite references, and the product
 * id map it returns drives the bundle-line and custom-price copies. With move set, the copiers
 * that honour it soft-delete the source records they copied by stamping deleteAt.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.dto.StructureDataTransferRequest;
import com.pelralio.suite.store.dto.StructureDataTransferResult;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.Garanty;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CustomPriseRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.GarantyRepository;
import com.pelralio.suite.store.repositories.ProduitForfaitsRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.PricingFormulaService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state between calls besides the injected repositories; every index and id map lives in
 * locals of one transfer call.
 */
@Service
public class StructureDataTransferServiceImpl {

    /**
     * Accepted request type values after trimming and upper-casing. The same strings key the
     * per-type counters in the result, so one counter can gather several category kinds; for
     * example, PLAT and BOISSON categories both count under CATEGORIE.
     */
    public static final String PRODUIT = "PRODUIT";
    public static final String CATEGORIE = "CATEGORIE";
    public static final String UNITE = "UNITE";
    public static final String CLIENT = "CLIENT";
    public static final String DEPARTEMENT = "DEPARTEMENT";
    public static final String FOURNISSEUR = "FOURNISSEUR";

    @Autowired
    private StructureRepository structureRepository;
    @Autowired
    private CategoryRepository categoryRepository;
    @Autowired
    private EquipementRepository equipementRepository;
    @Autowired
    private ClientRepository clientRepository;
    @Autowired
    private FourniseurRepository fourniseurRepository;
    @Autowired
    private GarantyRepository garantyRepository;
    @Autowired
    private ProduitForfaitsRepository produitForfaitsRepository;
    @Autowired
    private CustomPriseRepository customPriseRepository;
    /**
     * Used only by applyPrices, to derive a source sale price from a margin and to recompute the
     * margin against the destination's TVA.
     */
    @Autowired
    private PricingFormulaService pricingFormulaService;

    /**
     * Runs in one transaction, so every save and soft delete of a transfer commits together, and a
     * runtime exception thrown midway rolls them all back under Spring's default rules. All the
     * validation errors below are thrown before the first write.
     */
    @Transactional
    public StructureDataTransferResult transfer(StructureDataTransferRequest request) {
        // required trims both ids, so " s1" and "s1" count as the same structure and are rejected
        // by the check below.
        String sourceId = required(request.getSourceStructureId(), "La structure d'origine est requise");
        String destinationId = required(request.getDestinationStructureId(), "La structure de destination est requise");
        if (sourceId.equals(destinationId)) {
            throw new IllegalArgumentException("Choisissez deux structures différentes");
        }
        Structure source = structureRepository.findById(sourceId)
                .orElseThrow(() -> new IllegalArgumentException("Structure d'origine introuvable"));
        Structure destination = structureRepository.findById(destinationId)
                .orElseThrow(() -> new IllegalArgumentException("Structure de destination introuvable"));

        // Type names are trimmed and upper-cased with the root locale, so " produit " selects
        // PRODUIT. Unknown names survive this filter but match no branch, so a request holding
        // only unknown types passes the empty check and returns an empty result.
        Set<String> types = new HashSet<>();
        if (request.getTypes() != null) {
            for (String type : request.getTypes()) {
                if (type != null && !type.isBlank()) {
                    types.add(type.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        if (types.isEmpty()) {
            throw new IllegalArgumentException("Choisissez au moins un type de donnée");
        }

        // Every record created in the destination is stamped with this value: the destination's
        // own api object id, else the source's, else an empty string.
        String apiObjetId = firstNonBlank(destination.getApiObjetId(), source.getApiObjetId());
        StructureDataTransferResult result = new StructureDataTransferResult();
        // Source id to destination id, shared by every category kind and by warranties. The
        // copiers fill it and applyProduit reads it when rewriting product references.
        Map<String, String> categoryIds = new HashMap<>();
        Map<String, String> fournisseurIds = new HashMap<>();

        // Avec les produits, leurs dépendances sont copiées par prepareProductDependencies
        boolean withProducts = types.contains(PRODUIT);
        // When products are requested, these standalone branches are skipped and
        // prepareProductDependencies copies all categories, units, departments and suppliers
        // instead. The categorie, unite, departement and fournisseur selections in the request are
        // then ignored.
        if (types.contains(CATEGORIE) && !withProducts) {
            Set<String> only = selectionOf(request.getCategorieIds());
            // Both kinds share one selection and add into the same CATEGORIE counter. A selected
            // id belongs to a category of one kind only, so the other call skips it.
            copyCategories(sourceId, destinationId, apiObjetId, CategoryType.PRODUIT,    CATEGORIE, request.isMove(), result, categoryIds, only);
            copyCategories(sourceId, destinationId, apiObjetId, CategoryType.SERVICE,    CATEGORIE, request.isMove(), result, categoryIds, only);
        }
        if (types.contains(UNITE) && !withProducts) {
            copyCategories(sourceId, destinationId, apiObjetId, CategoryType.UNITE, UNITE, request.isMove(), result, categoryIds, selectionOf(request.getUniteIds()));
        }
        if (types.contains(DEPARTEMENT) && !withProducts) {
            copyCategories(sourceId, destinationId, apiObjetId, CategoryType.DEPARTEMENT, DEPARTEMENT, request.isMove(), result, categoryIds, selectionOf(request.getDepartementIds()));
        }
        if (types.contains(FOURNISSEUR) && !withProducts) {
            copyFournisseurs(sourceId, destinationId, apiObjetId, request.isMove(), result, fournisseurIds, selectionOf(request.getFournisseurIds()));
        }
        if (types.contains(PRODUIT)) {
            // Passes false for move, so on a move these dependencies are copied but stay live in
            // the source; in the product path only products, bundle lines and custom prices are
            // soft-deleted there.
            prepareProductDependencies(sourceId, destinationId, apiObjetId, false, result, categoryIds, fournisseurIds);
            // Only selected products enter productIds. The two copies below act only on lines and
            // prices whose products appear in this map, so they must run after this call.
            Map<String, String> productIds = copyProduits(source, destination, apiObjetId, request.isMove(), result, categoryIds, fournisseurIds, selectionOf(request.getProduitIds()));
            copyForfaitLines(sourceId, destinationId, apiObjetId, request.isMove(), productIds);
            copyCustomPrises(destinationId, apiObjetId, request.isMove(), productIds);
        }
        // Products hold no client ids, so clients need no id map and can run after everything
        // else.
        if (types.contains(CLIENT)) {
            copyClients(sourceId, destinationId, apiObjetId, request.isMove(), result, selectionOf(request.getClientIds()));
        }
        return result;
    }

    /** null si la sélection est vide ou non envoyée : tout copier */
    private Set<String> selectionOf(java.util.List<String> ids) {
        // Ids are trimmed, and null or blank entries are dropped. A list holding only blanks, like
        // [" ", null], also yields null and therefore selects everything.
        if (ids == null || ids.isEmpty()) return null;
        Set<String> out = new HashSet<>();
        for (String id : ids) {
            if (id != null && !id.isBlank()) out.add(id.trim());
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * A null selection accepts every record; with a selection, a record whose id is null is never
     * selected.
     */
    private boolean selected(Set<String> only, String id) {
        return only == null || (id != null && only.contains(id));
    }

    /**
     * Matches source categories of one kind to destination categories of that kind by trimmed
     * lower-case title. A match gets its title, description and priority overwritten; otherwise a
     * new category is created with qteItem 0. Either way the source id is recorded in idMap
     * against its destination id.
     */
    private void copyCategories(String sourceId,
                                String destinationId,
                                String apiObjetId,
                                CategoryType categoryType,
                                String resultKey,
                                boolean move,
                                StructureDataTransferResult result,
                                Map<String, String> idMap,
                                Set<String> onlyIds) {
        Map<String, Category> destinationByName = new HashMap<>();
        // Loads every live category and keeps only this kind. putIfAbsent keeps the first
        // destination category when two share a title key.
        for (Category category : categoryRepository.findAllByStructureIdAndDeleteAtIsNull(destinationId)) {
            if (category.getCategoryType() == categoryType) {
                destinationByName.putIfAbsent(key(category.getTitre()), category);
            }
        }
        StructureDataTransferResult.TypeCount count = result.count(resultKey);
        List<Category> toRemove = new ArrayList<>();
        for (Category source : categoryRepository.findAllByStructureIdAndDeleteAtIsNull(sourceId)) {
            if (source.getCategoryType() != categoryType) continue;
            // Unselected categories are neither copied, mapped nor removed.
            if (!selected(onlyIds, source.getId())) continue;
            Category target = destinationByName.get(key(source.getTitre()));
            if (target == null) {
                Category created = new Category();
                created.setStructureId(destinationId);
                created.setApiObjetId(apiObjetId);
                created.setCategoryType(categoryType);
                created.setTitre(blank(source.getTitre()));
                created.setDescription(blank(source.getDescription()));
                created.setPriority(source.getPriority());
                created.setQteItem(0);
                created = categoryRepository.save(created);
                // Indexing the new category lets a later source category whose title differs only
                // by case or spaces update it instead of creating a second one. For example, "
                // boissons" after "Boissons" updates the category just created and is counted as
                // updated.
                destinationByName.put(key(created.getTitre()), created);
                idMap.put(source.getId(), created.getId());
                count.setCreated(count.getCreated() + 1);
            } else {
                target.setTitre(blank(source.getTitre()));
                target.setDescription(blank(source.getDescription()));
                target.setPriority(source.getPriority());
                categoryRepository.save(target);
                idMap.put(source.getId(), target.getId());
                count.setUpdated(count.getUpdated() + 1);
            }
            // Sources are only collected here; removeCategories stamps them all after the loop
            // with one shared timestamp.
            if (move) {
                toRemove.add(source);
            }
        }
        removeCategories(toRemove, count);
    }

    /**
     * Matches each live source supplier to a destination supplier by phone digits first, then by
     * trimmed lower-case name. A match is overwritten via applyFournisseur; otherwise a new
     * supplier is created. In both cases idMap records source id to destination id.
     */
    private void copyFournisseurs(String sourceId,
                                  String destinationId,
                                  String apiObjetId,
                                  boolean move,
                                  StructureDataTransferResult result,
                                  Map<String, String> idMap,
                                  Set<String> onlyIds) {
        Map<String, Fourniseur> destinationByPhone = new HashMap<>();
        Map<String, Fourniseur> destinationByName = new HashMap<>();
        for (Fourniseur supplier : fourniseurRepository.findAllActiveByStructureId(destinationId)) {
            String phone = digits(supplier.getPhone());
            // Phones with no digits are left out of the phone index, so such suppliers can match
            // only by name. A blank name yields key "" and matches another blank-named supplier.
            if (!phone.isEmpty()) {
                destinationByPhone.putIfAbsent(phone, supplier);
            }
            destinationByName.putIfAbsent(key(supplier.getNom()), supplier);
        }
        StructureDataTransferResult.TypeCount count = result.count(FOURNISSEUR);
        List<Fourniseur> toRemove = new ArrayList<>();
        for (Fourniseur source : fourniseurRepository.findAllActiveByStructureId(sourceId)) {
            if (!selected(onlyIds, source.getId())) continue;
            Fourniseur target = matchFournisseur(source, destinationByPhone, destinationByName);
            if (target == null) {
                Fourniseur created = new Fourniseur();
                created.setStructureId(destinationId);
                created.setApiObjetId(apiObjetId);
                applyFournisseur(source, created);
                created = fourniseurRepository.save(created);
                // Indexing the new supplier by phone and name lets later duplicates in the source
                // update it instead of creating another.
                indexFournisseur(created, destinationByPhone, destinationByName);
                idMap.put(source.getId(), created.getId());
                count.setCreated(count.getCreated() + 1);
            } else {
                applyFournisseur(source, target);
                fourniseurRepository.save(target);
                idMap.put(source.getId(), target.getId());
                count.setUpdated(count.getUpdated() + 1);
            }
            if (move) {
                toRemove.add(source);
            }
        }
        // Moved suppliers are soft-deleted only after all copies, sharing one timestamp, and each
        // is counted as removed.
        OffsetDateTime now = OffsetDateTime.now();
        for (Fourniseur supplier : toRemove) {
            supplier.setDeleteAt(now);
            fourniseurRepository.save(supplier);
            count.setRemoved(count.getRemoved() + 1);
        }
    }

    /**
     * Matches each live source client to a destination client by phone digits, then email key,
     * then full-name key. Matches are updated and the rest are created.
     */
    private void copyClients(String sourceId,
                             String destinationId,
                             String apiObjetId,
                             boolean move,
                             StructureDataTransferResult result,
                             Set<String> onlyIds) {
        Map<String, Client> byPhone = new HashMap<>();
        Map<String, Client> byEmail = new HashMap<>();
        Map<String, Client> byName = new HashMap<>();
        for (Client client : clientRepository.findAllByStructureIdAndDeleteAtIsNull(destinationId)) {
            indexClient(client, byPhone, byEmail, byName);
        }
        StructureDataTransferResult.TypeCount count = result.count(CLIENT);
        List<Client> toRemove = new ArrayList<>();
        for (Client source : clientRepository.findAllByStructureIdAndDeleteAtIsNull(sourceId)) {
            if (!selected(onlyIds, source.getId())) continue;
            Client target = matchClient(source, byPhone, byEmail, byName);
            if (target == null) {
                Client created = new Client();
                created.setStructureId(destinationId);
                created.setApiObjetId(apiObjetId);
                // true zeroes the purchase and billing counters of a new client; an existing
                // client keeps its own counters, since the update below passes false.
                applyClient(source, created, true);
                created = clientRepository.save(created);
                // Indexed so that a later source client with the same phone, email or name updates
                // this one rather than creating a duplicate.
                indexClient(created, byPhone, byEmail, byName);
                count.setCreated(count.getCreated() + 1);
            } else {
                applyClient(source, target, false);
                clientRepository.save(target);
                count.setUpdated(count.getUpdated() + 1);
            }
            if (move) {
                toRemove.add(source);
            }
        }
        // Moved clients are soft-deleted only after every client has been copied, all with the
        // same timestamp.
        OffsetDateTime now = OffsetDateTime.now();
        for (Client client : toRemove) {
            client.setDeleteAt(now);
            clientRepository.save(client);
            count.setRemoved(count.getRemoved() + 1);
        }
    }

    /**
     * Copies everything a product can point to, with no selection filter: nine category kinds
     * (allergies, characteristics, dishes, drinks and preferences counted under CATEGORIE), then
     * warranties into the same categoryIds map, then suppliers. This must run before copyProduits,
     * whose applyProduit rewrites category, unit, warranty, department, allergy, characteristic
     * and supplier ids through these maps.
     */
    private void prepareProductDependencies(String sourceId,
                                            String destinationId,
                                            String apiObjetId,
                                            boolean move,
                                            StructureDataTransferResult result,
                                            Map<String, String> categoryIds,
                                            Map<String, String> fournisseurIds) {
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.PRODUIT,       CATEGORIE, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.SERVICE,       CATEGORIE, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.UNITE,         UNITE,     move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.DEPARTEMENT,   DEPARTEMENT, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.ALLERGIE,      CATEGORIE, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.CARACTERISTIQUE, CATEGORIE, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.PLAT,          CATEGORIE, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.BOISSON,       CATEGORIE, move, result, categoryIds, null);
        copyCategories(sourceId, destinationId, apiObjetId, CategoryType.PREFERENCE,    CATEGORIE, move, result, categoryIds, null);
        // Warranties are not counted in the result and are never soft-deleted, even on move.
        copyGaranties(sourceId, destinationId, apiObjetId, categoryIds);
        copyFournisseurs(sourceId, destinationId, apiObjetId, move, result, fournisseurIds, null);
        // The alignments run last and use putIfAbsent, so ids already mapped by the copies stay as
        // they are. They only add source records still unmapped whose kind and title, or supplier
        // phone or name, match a live destination record.
        alignCategories(sourceId, destinationId, categoryIds);
        alignFournisseurs(sourceId, destinationId, fournisseurIds);
    }

    /**
     * Copies the selected live source products onto matched or new destination products and
     * returns a map of source product id to destination product id. Destination products are
     * indexed by stored source link, id, barcode key and name key; matchProduit sets the order in
     * which these are tried.
     */
    private Map<String, String> copyProduits(Structure sourceStructure,
                                             Structure destinationStructure,
                                             String apiObjetId,
                                             boolean move,
                                             StructureDataTransferResult result,
                                             Map<String, String> categoryIds,
                                             Map<String, String> fournisseurIds,
                                             Set<String> onlyIds) {
        String sourceId = sourceStructure.getId();
        String destinationId = destinationStructure.getId();
        // A structure without a TVA counts as 0.
        double sourceTva = tvaOf(sourceStructure);
        double destinationTva = tvaOf(destinationStructure);

        List<Equipement> destinationProducts = equipementRepository.findByStructureIdAndDeleteAtIsNull(destinationId);
        Map<String, Equipement> bySource = new HashMap<>();
        Map<String, Equipement> byId = new HashMap<>();
        Map<String, Equipement> byCodeBar = new HashMap<>();
        Map<String, Equipement> byName = new HashMap<>();
        for (Equipement product : destinationProducts) {
            byId.put(product.getId(), product);
            if (product.getSourceId() != null) {
                bySource.putIfAbsent(product.getSourceId(), product);
            }
            String codeBar = key(product.getCodeBar());
            if (!codeBar.isEmpty()) {
                byCodeBar.putIfAbsent(codeBar, product);
            }
            byName.putIfAbsent(key(product.getName()), product);
        }

        StructureDataTransferResult.TypeCount count = result.count(PRODUIT);
        Map<String, String> productIds = new HashMap<>();
        List<Equipement> touched = new ArrayList<>();
        List<Equipement> toRemove = new ArrayList<>();
        for (Equipement source : equipementRepository.findByStructureIdAndDeleteAtIsNull(sourceId)) {
            if (!selected(onlyIds, source.getId())) continue;
            Equipement target = matchProduit(source, bySource, byId, byCodeBar, byName);
            boolean creation = target == null;
            if (creation) {
                // New products start with zero stock and sales figures and carry the source
                // product's id in sourceId, so a later transfer of the same product finds them
                // through bySource and updates them.
                target = new Equipement();
                target.setStructureId(destinationId);
                target.setApiObjetId(apiObjetId);
                target.setQteRestante(0.0);
                target.setQteInitial(0.0);
                target.setQteSelectionne(0.0);
                target.setNbreVente(0.0);
                target.setNbreArticleVendu(0.0);
                target.setSourceId(source.getId());
            }
            applyProduit(source, target, categoryIds, fournisseurIds, sourceTva, destinationTva);
            // An existing product keeps any link it has to another source. Only a product with no
            // link, a blank link or a link to itself is pointed at this source.
            if (!creation && unlinked(target)) {
                // Produit existant sans lien vers une source : on enregistre le lien.
                target.setSourceId(source.getId());
            }
            target = equipementRepository.save(target);
            // If two source products resolve to the same destination product, both source ids map
            // to the same destination id here.
            productIds.put(source.getId(), target.getId());
            String savedId = target.getId();
            // Replacing any earlier entry with the same id keeps one entry per destination product
            // in touched, so remapProductLinks handles each product once, in its latest state.
            touched.removeIf(p -> savedId.equals(p.getId()));
            touched.add(target);
            // Indexing after the save adds the new id and link, so a later source product with the
            // same barcode or name updates this product instead of creating another.
            indexProduit(target, bySource, byId, byCodeBar, byName);
            if (creation) {
                count.setCreated(count.getCreated() + 1);
            } else {
                count.setUpdated(count.getUpdated() + 1);
            }
            if (move) {
                toRemove.add(source);
            }
        }

        // Supplement ids and accompaniment JSON were copied as source product ids. They can only
        // be rewritten once every selected product has a destination id, which is why this runs
        // after the loop.
        remapProductLinks(touched, productIds);

        OffsetDateTime now = OffsetDateTime.now();
        // Soft-deletes the moved source products with one timestamp and counts each as removed.
        for (Equipement product : toRemove) {
            product.setDeleteAt(now);
            equipementRepository.save(product);
            count.setRemoved(count.getRemoved() + 1);
        }
        return productIds;
    }

    /**
     * Text fields turn null into "" and Boolean flags turn null into false. Category, unit and
     * warranty names are copied as text, while their ids go through the id maps: an unmapped id
     * becomes "" and unmapped list entries are dropped.
     */
    private void applyProduit(Equipement source,
                              Equipement target,
                              Map<String, String> categoryIds,
                              Map<String, String> fournisseurIds,
                              double sourceTva,
                              double destinationTva) {
        target.setName(blank(source.getName()));
        target.setTrockName(blank(source.getTrockName()));
        target.setDescription(blank(source.getDescription()));
        target.setSubCategory(blank(source.getSubCategory()));
        target.setCodeBar(blank(source.getCodeBar()));
        target.setCodeNPIU(blank(source.getCodeNPIU()));
        target.setNumeroDeLot(blank(source.getNumeroDeLot()));

        applyPrices(source, target, sourceTva, destinationTva);

        target.setDebutPromotion(source.getDebutPromotion());
        target.setFinPromotion(source.getFinPromotion());
        target.setMontantMainOeuvre(source.getMontantMainOeuvre());
        target.setAvailableOnWeb(Boolean.TRUE.equals(source.getAvailableOnWeb()));
        target.setUrlMedia(blank(source.getUrlMedia()));
        target.setEquipementType(source.getEquipementType());
        target.setServiceRangeType(blank(source.getServiceRangeType()));
        target.setPriority(source.getPriority());
        target.setQteAlertStock(source.getQteAlertStock());

        target.setCategory(blank(source.getCategory()));
        target.setUnite(blank(source.getUnite()));
        target.setGaranty(blank(source.getGaranty()));
        target.setCategoryId(remap(source.getCategoryId(), categoryIds));
        target.setUniteId(remap(source.getUniteId(), categoryIds));
        // Warranty ids are looked up in categoryIds because copyGaranties records its mappings
        // there.
        target.setGarantyId(remap(source.getGarantyId(), categoryIds));
        target.setFourniseurId(remap(source.getFourniseurId(), fournisseurIds));
        target.setDepartementList(remapList(source.getDepartementList(), categoryIds));
        target.setAllergieIds(remapList(source.getAllergieIds(), categoryIds));
        target.setCaracteristiqueList(remapList(source.getCaracteristiqueList(), categoryIds));

        target.setPlatQteMode(source.getPlatQteMode());
        target.setPlatAccompagnementsActif(Boolean.TRUE.equals(source.getPlatAccompagnementsActif()));
        target.setPlatAccompagnementMin(source.getPlatAccompagnementMin());
        target.setPlatAccompagnementMax(source.getPlatAccompagnementMax());
        target.setPlatSupplementsActif(Boolean.TRUE.equals(source.getPlatSupplementsActif()));
        target.setPlatPreferencesActif(Boolean.TRUE.equals(source.getPlatPreferencesActif()));
        target.setAccompagnementEstSupplement(Boolean.TRUE.equals(source.getAccompagnementEstSupplement()));
        target.setBoissonVolumeLitres(source.getBoissonVolumeLitres());
        target.setBoissonShotsJson(source.getBoissonShotsJson());
        // Accompaniment JSON and supplement ids still hold source product ids at this point;
        // remapProductLinks rewrites them after all products are saved.
        target.setPlatAccompagnementsJson(source.getPlatAccompagnementsJson());
        target.setPlatSupplementIds(copyList(source.getPlatSupplementIds()));
        target.setAlertPeremption(source.getAlertPeremption());
        target.setPerimeAt(source.getPerimeAt());
    }

    /**
     * For each product saved in this run, replaces supplement ids with their destination ids,
     * rewrites the accompaniment JSON, and saves the product again when anything changed.
     */
    private void remapProductLinks(List<Equipement> products, Map<String, String> productIds) {
        ObjectMapper mapper = new ObjectMapper();
        for (Equipement product : products) {
            boolean changed = false;
            // remapList drops supplements whose product was not copied in this run, such as one
            // left out of the selection.
            List<String> suppl = remapList(product.getPlatSupplementIds(), productIds);
            if (suppl != null) {
                product.setPlatSupplementIds(suppl);
                changed = true;
            }
            String accByEquipement = product.getPlatAccompagnementsJson();
            if (accByEquipement != null && !accByEquipement.isBlank()) {
                String mapped = remapAccompagnements(mapper, accByEquipement, productIds);
                // Compared as text, so re-serialised JSON that differs from the stored string only
                // in spacing also counts as a change and is saved.
                if (!mapped.equals(accByEquipement)) {
                    product.setPlatAccompagnementsJson(mapped);
                    changed = true;
                }
            }
            if (changed) {
                equipementRepository.save(product);
            }
        }
    }

    /**
     * Returns the JSON array with each object's equipementId replaced by its destination id,
     * keeping the other fields. Elements that are not objects, or whose id is not in productIds,
     * are dropped. Example: [{"equipementId":"A"},{"equipementId":"Z"},5] with A mapped to B gives
     * [{"equipementId":"B"}].
     */
    private String remapAccompagnements(ObjectMapper mapper, String json, Map<String, String> productIds) {
        try {
            JsonNode root = mapper.readTree(json);
            // A non-array document, and any parse or write error below, leaves the stored string
            // unchanged.
            if (!root.isArray()) return json;
            ArrayNode out = mapper.createArrayNode();
            for (JsonNode node : root) {
                if (!node.isObject()) continue;
                String sourceId = node.path("equipementId").asText("");
                String mapped = productIds.get(sourceId);
                if (mapped == null || mapped.isBlank()) continue;
                ObjectNode copy = ((ObjectNode) node).deepCopy();
                copy.put("equipementId", mapped);
                out.add(copy);
            }
            return mapper.writeValueAsString(out);
        } catch (Exception e) {
            return json;
        }
    }

    /**
     * Achat et prix de vente se reportent ; la marge est recalculée
     * avec la TVA de la structure cible.
     *
     * Le prix choisi par la structure source (costumPrix) est conservé
     * tel quel.
     */
    private void applyPrices(Equipement source, Equipement target, double sourceTva, double destinationTva) {
        double purchase = source.getPrix() == null ? 0.0 : source.getPrix();

        double sourceSale;
        if (source.getCostumPrix() != null && source.getCostumPrix() > 0) {
            sourceSale = source.getCostumPrix();
        } else {
            double sourceMargin = source.getMargeProduit() == null ? 0.0 : source.getMargeProduit();
            sourceSale = pricingFormulaService.computeSalePriceTtc(purchase, sourceMargin, sourceTva);
            if (sourceSale <= 0) sourceSale = purchase;
        }

        target.setPrix(purchase);
        // The destination always receives an explicit custom price, even when the source relied on
        // margin pricing.
        target.setCostumPrix(sourceSale);
        target.setPrixPromotion(source.getPrixPromotion() == null ? 0.0 : source.getPrixPromotion());
        target.setRemisePrix(source.getRemisePrix() == null ? 0.0 : source.getRemisePrix());
        target.setMargeProduit(pricingFormulaService.computeMarginPercent(purchase, sourceSale, destinationTva));
    }

    /**
     * Matches live source warranties to destination warranties by title key. A match gets its
     * title, description and duration in days updated (a null duration becomes 0); otherwise a new
     * warranty is created. Each pairing is recorded in the shared category id map.
     */
    private void copyGaranties(String sourceId,
                               String destinationId,
                               String apiObjetId,
                               Map<String, String> idMap) {
        Map<String, Garanty> destinationByName = new HashMap<>();
        for (Garanty garanty : garantyRepository.findActiveByStructureId(destinationId)) {
            destinationByName.putIfAbsent(key(garanty.getTitre()), garanty);
        }
        for (Garanty source : garantyRepository.findActiveByStructureId(sourceId)) {
            Garanty target = destinationByName.get(key(source.getTitre()));
            if (target == null) {
                Garanty created = new Garanty();
                created.setStructureId(destinationId);
                created.setApiObjetId(apiObjetId);
                created.setTitre(blank(source.getTitre()));
                created.setDescription(blank(source.getDescription()));
                created.setGarantyEnJours(source.getGarantyEnJours() == null ? 0 : source.getGarantyEnJours());
                created = garantyRepository.save(created);
                // Indexing the new warranty makes a later source warranty with the same title key
                // update it rather than create another.
                destinationByName.put(key(created.getTitre()), created);
                idMap.put(source.getId(), created.getId());
            } else {
                target.setTitre(blank(source.getTitre()));
                target.setDescription(blank(source.getDescription()));
                target.setGarantyEnJours(source.getGarantyEnJours() == null ? 0 : source.getGarantyEnJours());
                garantyRepository.save(target);
                idMap.put(source.getId(), target.getId());
            }
        }
    }

    /**
     * Copies bundle lines between products copied in this run. Lines are keyed by destination
     * bundle id and destination product id, so an existing line is updated rather than duplicated.
     */
    private void copyForfaitLines(String sourceId,
                                  String destinationId,
                                  String apiObjetId,
                                  boolean move,
                                  Map<String, String> productIds) {
        if (productIds.isEmpty()) {
            return;
        }
        // Looks up live lines whose bundle is a copied source product. When there are none, it
        // falls back to every live line of the source structure, and those lines are then filtered
        // below.
        List<ProduitForfaits> sourceLines = produitForfaitsRepository.findByForfaitIdInAndDeleteAtIsNull(new ArrayList<>(productIds.keySet()));
        if (sourceLines.isEmpty()) {
            sourceLines = produitForfaitsRepository.findActiveByStructureId(sourceId);
        }
        List<String> destinationForfaits = new ArrayList<>();
        for (String productId : productIds.keySet()) {
            String destinationProductId = productIds.get(productId);
            if (destinationProductId != null) destinationForfaits.add(destinationProductId);
        }
        Map<String, ProduitForfaits> existing = new HashMap<>();
        if (!destinationForfaits.isEmpty()) {
            for (ProduitForfaits line : produitForfaitsRepository.findByForfaitIdInAndDeleteAtIsNull(destinationForfaits)) {
                existing.put(line.getForfaitId() + "|" + line.getEquipementId(), line);
            }
        }
        OffsetDateTime now = OffsetDateTime.now();
        for (ProduitForfaits source : sourceLines) {
            String forfaitId = productIds.get(source.getForfaitId());
            String equipementId = productIds.get(source.getEquipementId());
            // A line is copied only if both its bundle and its component were copied. With
            // productIds {P1→D1, E1→D2}, a line of P1 holding E1 becomes key "D1|D2", while a line
            // of P1 holding an uncopied E9 is skipped and stays live even on move.
            if (forfaitId == null || equipementId == null) {
                continue;
            }
            ProduitForfaits target = existing.get(forfaitId + "|" + equipementId);
            boolean creation = target == null;
            if (creation) {
                target = new ProduitForfaits();
                target.setStructureId(destinationId);
                target.setApiObjetId(apiObjetId);
                target.setForfaitId(forfaitId);
                target.setEquipementId(equipementId);
            }
            target.setName(blank(source.getName()));
            target.setCodeBar(blank(source.getCodeBar()));
            target.setCodeNPIU(blank(source.getCodeNPIU()));
            target.setDescription(blank(source.getDescription()));
            target.setCategory(blank(source.getCategory()));
            target.setUnite(blank(source.getUnite()));
            target.setUrlMedia(blank(source.getUrlMedia()));
            target.setEquipementType(source.getEquipementType());
            target.setQteSelectionne(source.getQteSelectionne() == null ? 0.0 : source.getQteSelectionne());
            target.setQteAlertStock(source.getQteAlertStock() == null ? 0.0 : source.getQteAlertStock());
            target.setNombreLivree(source.getNombreLivree() == null ? 0.0 : source.getNombreLivree());
            target.setPrix(source.getPrix() == null ? 0.0 : source.getPrix());
            // A missing custom price falls back to the line's purchase price just set, so it is
            // never null.
            target.setCostumPrix(source.getCostumPrix() == null ? target.getPrix() : source.getCostumPrix());
            target = produitForfaitsRepository.save(target);
            // Recording the saved line makes a second source line for the same pair update it
            // instead of creating another.
            existing.put(forfaitId + "|" + equipementId, target);
            if (move) {
                source.setDeleteAt(now);
                produitForfaitsRepository.save(source);
            }
        }
    }

    /**
     * Copies the live custom prices of copied products onto their destination products. A
     * destination price with the same product, name, minimum quantity, zone, hours and dates is
     * updated; otherwise a new one is created.
     */
    private void copyCustomPrises(String destinationId,
                                  String apiObjetId,
                                  boolean move,
                                  Map<String, String> productIds) {
        if (productIds.isEmpty()) {
            return;
        }
        List<CustomPrise> sourcePrises = customPriseRepository.findByEquipementIdInAndDeleteAtIsNull(new ArrayList<>(productIds.keySet()));
        List<String> destinationEquipementIds = new ArrayList<>(productIds.values());
        Map<String, CustomPrise> existing = new HashMap<>();
        if (!destinationEquipementIds.isEmpty()) {
            for (CustomPrise prise : customPriseRepository.findByEquipementIdInAndDeleteAtIsNull(destinationEquipementIds)) {
                existing.put(priseKey(prise), prise);
            }
        }
        OffsetDateTime now = OffsetDateTime.now();
        for (CustomPrise source : sourcePrises) {
            String equipementId = productIds.get(source.getEquipementId());
            if (equipementId == null) continue;
            // The probe carries the destination product id and the source's matching fields only
            // to build the same key as the stored prices; it is never saved.
            CustomPrise probe = new CustomPrise();
            probe.setEquipementId(equipementId);
            probe.setName(source.getName());
            probe.setQteMin(source.getQteMin());
            probe.setZoneId(source.getZoneId());
            probe.setHeureDebut(source.getHeureDebut());
            probe.setHeureFin(source.getHeureFin());
            probe.setDateDebut(source.getDateDebut());
            probe.setDateFin(source.getDateFin());
            CustomPrise target = existing.get(priseKey(probe));
            if (target == null) {
                target = new CustomPrise();
                target.setStructureId(destinationId);
                target.setApiObjetId(apiObjetId);
                target.setEquipementId(equipementId);
            }
            target.setName(blank(source.getName()));
            // The 0.0 written for a null qteMin is also the value priseKey uses for null, so a
            // later run finds this entry.
            target.setQteMin(source.getQteMin() == null ? 0.0 : source.getQteMin());
            target.setPrix(source.getPrix() == null ? 0.0 : source.getPrix());
            target.setZoneId(source.getZoneId());
            target.setHeureDebut(source.getHeureDebut());
            target.setHeureFin(source.getHeureFin());
            target.setDateDebut(source.getDateDebut());
            target.setDateFin(source.getDateFin());
            target = customPriseRepository.save(target);
            // Re-indexing the saved price makes a second source price with the same key update it
            // rather than add a duplicate.
            existing.put(priseKey(target), target);
            if (move) {
                source.setDeleteAt(now);
                customPriseRepository.save(source);
            }
        }
    }

    /**
     * The key leaves out the price, so a matching entry has its price updated instead of being
     * duplicated. A null qteMin counts as "0.0", matching the 0.0 written on save. Names compare
     * trimmed and lower-cased. Example: equipment E1, name " Happy ", qteMin 2.0 and no zone,
     * hours or dates gives "E1|happy|2.0|||||".
     */
    private String priseKey(CustomPrise prise) {
        return prise.getEquipementId()
                + "|" + key(prise.getName())
                + "|" + (prise.getQteMin() == null ? String.valueOf(0.0) : String.valueOf(prise.getQteMin()))
                + "|" + (prise.getZoneId() == null ? "" : prise.getZoneId())
                + "|" + (prise.getHeureDebut() == null ? "" : prise.getHeureDebut())
                + "|" + (prise.getHeureFin() == null ? "" : prise.getHeureFin())
                + "|" + (prise.getDateDebut() == null ? "" : prise.getDateDebut().toString())
                + "|" + (prise.getDateFin() == null ? "" : prise.getDateFin().toString());
    }

    private double tvaOf(Structure structure) {
        return structure.getTva() == null ? 0.0 : structure.getTva();
    }

    /**
     * Associe chaque catégorie source à la catégorie de même type et de même
     * titre en destination, sans écraser les correspondances déjà connues.
     */
    private void alignCategories(String sourceId, String destinationId, Map<String, String> idMap) {
        Map<String, String> destinationByKey = new HashMap<>();
        for (Category category : categoryRepository.findAllByStructureIdAndDeleteAtIsNull(destinationId)) {
            destinationByKey.putIfAbsent(categoryKey(category), category.getId());
        }
        for (Category source : categoryRepository.findAllByStructureIdAndDeleteAtIsNull(sourceId)) {
            String destinationCategoryId = destinationByKey.get(categoryKey(source));
            if (destinationCategoryId != null) {
                idMap.putIfAbsent(source.getId(), destinationCategoryId);
            }
        }
    }

    /**
     * Uses the same phone-then-name matching as copyFournisseurs. Because it runs after the copies
     * and uses putIfAbsent, only suppliers still unmapped gain an entry.
     */
    private void alignFournisseurs(String sourceId, String destinationId, Map<String, String> idMap) {
        Map<String, Fourniseur> byPhone = new HashMap<>();
        Map<String, Fourniseur> byName = new HashMap<>();
        for (Fourniseur supplier : fourniseurRepository.findAllActiveByStructureId(destinationId)) {
            indexFournisseur(supplier, byPhone, byName);
        }
        for (Fourniseur source : fourniseurRepository.findAllActiveByStructureId(sourceId)) {
            Fourniseur target = matchFournisseur(source, byPhone, byName);
            if (target != null) {
                idMap.putIfAbsent(source.getId(), target.getId());
            }
        }
    }

    /**
     * Concatenates the kind's string form, "|" and the title key, so equal titles of different
     * kinds never match.
     */
    private String categoryKey(Category category) {
        return category.getCategoryType() + "|" + key(category.getTitre());
    }

    /**
     * Tries, in order: a destination product already linked to this source; the destination
     * product this source was itself copied from; an equal barcode key; an equal name key. The
     * first hit wins, so a stored link beats a barcode match.
     */
    private Equipement matchProduit(Equipement source,
                                    Map<String, Equipement> bySource,
                                    Map<String, Equipement> byId,
                                    Map<String, Equipement> byCodeBar,
                                    Map<String, Equipement> byName) {
        Equipement byOrigin = bySource.get(source.getId());
        if (byOrigin != null) return byOrigin;
        // Lien inverse : la source pointe elle-même vers un produit de la destination.
        if (source.getSourceId() != null && !source.getSourceId().equals(source.getId())) {
            Equipement byReverseLink = byId.get(source.getSourceId());
            if (byReverseLink != null) return byReverseLink;
        }
        String codeBar = key(source.getCodeBar());
        if (!codeBar.isEmpty() && byCodeBar.containsKey(codeBar)) return byCodeBar.get(codeBar);
        // A blank name gives key "", which matches a blank-named destination product.
        return byName.get(key(source.getName()));
    }

    /**
     * byId is overwritten with the saved state, while the other indexes keep their first entry.
     */
    private void indexProduit(Equipement product,
                              Map<String, Equipement> bySource,
                              Map<String, Equipement> byId,
                              Map<String, Equipement> byCodeBar,
                              Map<String, Equipement> byName) {
        byId.put(product.getId(), product);
        if (product.getSourceId() != null) bySource.putIfAbsent(product.getSourceId(), product);
        String codeBar = key(product.getCodeBar());
        if (!codeBar.isEmpty()) byCodeBar.putIfAbsent(codeBar, product);
        byName.putIfAbsent(key(product.getName()), product);
    }

    private boolean unlinked(Equipement product) {
        return product.getSourceId() == null || product.getSourceId().isBlank()
                || product.getSourceId().equals(product.getId());
    }

    /**
     * Name, phone and address turn null into ""; tax number, company type and image are copied as
     * they are.
     */
    private void applyFournisseur(Fourniseur source, Fourniseur target) {
        target.setNom(blank(source.getNom()));
        target.setPhone(blank(source.getPhone()));
        target.setNui(source.getNui());
        target.setSocieteType(source.getSocieteType());
        target.setAdresse(blank(source.getAdresse()));
        target.setProfileImage(source.getProfileImage());
    }

    private Fourniseur matchFournisseur(Fourniseur source,
                                        Map<String, Fourniseur> byPhone,
                                        Map<String, Fourniseur> byName) {
        String phone = digits(source.getPhone());
        if (!phone.isEmpty() && byPhone.containsKey(phone)) return byPhone.get(phone);
        return byName.get(key(source.getNom()));
    }

    private void indexFournisseur(Fourniseur supplier,
                                  Map<String, Fourniseur> byPhone,
                                  Map<String, Fourniseur> byName) {
        String phone = digits(supplier.getPhone());
        if (!phone.isEmpty()) byPhone.putIfAbsent(phone, supplier);
        byName.putIfAbsent(key(supplier.getNom()), supplier);
    }

    /**
     * Every descriptive field is overwritten from the source, with nulls copied for all fields
     * except the full name. The counters are only reset on creation.
     */
    private void applyClient(Client source, Client target, boolean creation) {
        target.setNomComplet(blank(source.getNomComplet()));
        target.setEmail(source.getEmail());
        target.setTelephone(source.getTelephone());
        target.setAdresse(source.getAdresse());
        target.setVille(source.getVille());
        target.setPays(source.getPays());
        target.setClientType(source.getClientType());
        target.setGenre(source.getGenre());
        target.setProfileImage(source.getProfileImage());
        if (creation) {
            target.setNbrAchat(0.0);
            target.setNbrProduit(0.0);
            target.setAmountFacture(0.0);
            target.setNonPaye(0.0);
        }
    }

    /**
     * Phone and email take precedence over the name. A client with a blank name matches by name
     * only if the destination also holds a blank-named client.
     */
    private Client matchClient(Client source,
                               Map<String, Client> byPhone,
                               Map<String, Client> byEmail,
                               Map<String, Client> byName) {
        String phone = digits(source.getTelephone());
        if (!phone.isEmpty() && byPhone.containsKey(phone)) return byPhone.get(phone);
        String email = key(source.getEmail());
        if (!email.isEmpty() && byEmail.containsKey(email)) return byEmail.get(email);
        return byName.get(key(source.getNomComplet()));
    }

    private void indexClient(Client client,
                             Map<String, Client> byPhone,
                             Map<String, Client> byEmail,
                             Map<String, Client> byName) {
        String phone = digits(client.getTelephone());
        if (!phone.isEmpty()) byPhone.putIfAbsent(phone, client);
        String email = key(client.getEmail());
        if (!email.isEmpty()) byEmail.putIfAbsent(email, client);
        byName.putIfAbsent(key(client.getNomComplet()), client);
    }

    /**
     * Stamps the whole batch with one timestamp and counts each removal.
     */
    private void removeCategories(List<Category> categories, StructureDataTransferResult.TypeCount count) {
        OffsetDateTime now = OffsetDateTime.now();
        for (Category category : categories) {
            category.setDeleteAt(now);
            categoryRepository.save(category);
            count.setRemoved(count.getRemoved() + 1);
        }
    }

    /**
     * Never returns null: a blank or missing source id and an id absent from the map both give "".
     */
    private String remap(String sourceId, Map<String, String> idMap) {
        return sourceId == null || sourceId.isBlank() ? "" : idMap.getOrDefault(sourceId, "");
    }

    /**
     * Always returns a new list. Entries without a non-blank mapping are dropped and duplicates
     * are kept once, in first-seen order; for example, [c1, c2, c3] with c1 and c2 both mapped to
     * d1 and c3 unmapped gives [d1].
     */
    private List<String> remapList(List<String> sourceIds, Map<String, String> idMap) {
        if (sourceIds == null || sourceIds.isEmpty()) return new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (String sourceId : sourceIds) {
            String destinationId = idMap.get(sourceId);
            if (destinationId != null && !destinationId.isBlank() && !out.contains(destinationId)) {
                out.add(destinationId);
            }
        }
        return out;
    }

    /**
     * Returns a fresh list, so the target does not hold the source's list instance.
     */
    private List<String> copyList(List<String> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * Returns the trimmed value; a null or blank value throws IllegalArgumentException with the
     * given message.
     */
    private String required(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * The second value is returned even when it is blank; only null becomes "".
     */
    private String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? (second == null ? "" : second) : first;
    }

    private String blank(String value) {
        return value == null ? "" : value;
    }

    /**
     * The normalization used for every name, title, barcode and email match: trimmed and
     * lower-cased with the root locale, so results do not depend on the default locale. Null gives
     * "".
     */
    private String key(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps only digit characters, so "(01) 23-45" gives "012345". Character.isDigit also accepts
     * non-ASCII Unicode digits.
     */
    private String digits(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) out.append(c);
        }
        return out.toString();
    }
}
