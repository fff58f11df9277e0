/*
 * Keeps a kitchen ledger for each panier in step with its cart lines, with one row per cart line
 * and print configuration whose category list holds the line's category, and applies print and
 * cancel actions to it. Each mutating entry point validates the tenant pair, loads the panier
 * through the for-update query, checks its invoice status, then changes ledger rows and returns a
 * fresh snapshot of the undeleted rows. Print and cancel are idempotent per structureId,
 * apiObjetId and clientRequestId: the id is checked before and after loading the panier, and the
 * serialized response is stored last so a repeat replays it.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.PanierKitchenActionResponse;
import com.pelralio.suite.store.dto.PanierKitchenCancelRequest;
import com.pelralio.suite.store.dto.PanierKitchenDelta;
import com.pelralio.suite.store.dto.PanierKitchenLigneState;
import com.pelralio.suite.store.dto.PanierKitchenPrintRequest;
import com.pelralio.suite.store.dto.PanierKitchenStateResponse;
import com.pelralio.suite.store.dto.PanierKitchenSyncRequest;
import com.pelralio.suite.store.exceptions.PanierKitchenConflictException;
import com.pelralio.suite.store.models.PanierKitchenClientRequest;
import com.pelralio.suite.store.models.PanierKitchenPrintLigne;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.PannierEquipement;
import com.pelralio.suite.store.models.RestoBonPrintConfig;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PanierKitchenOperation;
import com.pelralio.suite.store.repositories.PanierKitchenClientRequestRepository;
import com.pelralio.suite.store.repositories.PanierKitchenPrintLigneRepository;
import com.pelralio.suite.store.repositories.PannierEquipementRepository;
import com.pelralio.suite.store.repositories.PannierRepository;
import com.pelralio.suite.store.repositories.RestoBonPrintConfigRepository;
import com.pelralio.suite.store.services.PanierKitchenService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PanierKitchenServiceImpl implements PanierKitchenService {

    /**
     * Tolerance for every quantity comparison on doubles, so that values such as 0.1 + 0.2 and 0.3
     * count as equal and a remainder of 1e-12 counts as nothing left.
     */
    private static final double QTY_EPS = 1e-9;
    /**
     * Status of a ledger row that still has quantity waiting to be printed, also set on new rows
     * and on cancelled rows whose cart quantity is above zero again.
     */
    private static final String STATUT_AJOUTEE = "AJOUTEE";
    /**
     * Status set when a print brings the printed quantity up to the demanded quantity, or when a
     * sync finds them equal and above zero.
     */
    private static final String STATUT_IMPRIMEE = "IMPRIMEE";
    /**
     * Status set when a cancel brings the printed quantity down to zero; isCancelled matches it
     * ignoring case, and such rows are skipped by print and have nothing cancelable.
     */
    private static final String STATUT_ANNULEE = "ANNULEE";

    private final PannierRepository pannierRepository;
    private final PannierEquipementRepository pannierEquipementRepository;
    private final PanierKitchenPrintLigneRepository kitchenLigneRepository;
    private final PanierKitchenClientRequestRepository kitchenClientRequestRepository;
    private final RestoBonPrintConfigRepository bonPrintConfigRepository;
    /**
     * Used both to read the JSON array of category ids stored on each print configuration and to
     * write and read the stored action responses used for replays.
     */
    private final ObjectMapper objectMapper;

    public PanierKitchenServiceImpl(
            PannierRepository pannierRepository,
            PannierEquipementRepository pannierEquipementRepository,
            PanierKitchenPrintLigneRepository kitchenLigneRepository,
            PanierKitchenClientRequestRepository kitchenClientRequestRepository,
            RestoBonPrintConfigRepository bonPrintConfigRepository,
            ObjectMapper objectMapper) {
        this.pannierRepository = pannierRepository;
        this.pannierEquipementRepository = pannierEquipementRepository;
        this.kitchenLigneRepository = kitchenLigneRepository;
        this.kitchenClientRequestRepository = kitchenClientRequestRepository;
        this.bonPrintConfigRepository = bonPrintConfigRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the persisted ledger as it stands: it uses the plain lookup, does no status check
     * and no sync, so rows may lag behind cart changes until a sync, print or cancel runs.
     */
    @Override
    @Transactional(readOnly = true)
    public PanierKitchenStateResponse getKitchenState(String panierId, String structureId, String apiObjetId) {
        Pannier panier = findPanier(panierId, structureId, apiObjetId);
        return buildKitchenState(panier);
    }

    /**
     * Rebuilds the ledger from the current cart lines and returns the new state; a null request or
     * null id list syncs against every active print configuration, while a given list limits both
     * creation and soft deletion to those configurations.
     */
    @Override
    public PanierKitchenStateResponse kitchenSync(
            String panierId, String structureId, String apiObjetId, PanierKitchenSyncRequest request) {
        validateTenant(structureId, apiObjetId);
        Pannier panier = lockPanier(panierId, structureId, apiObjetId);
        assertPanierKitchenEligible(panier);
        syncFromPanierLines(panier, request == null ? null : request.getPrintConfigIds());
        return buildKitchenState(panier);
    }

    /**
     * Sends to the kitchen every pending quantity of one print configuration: after syncing that
     * configuration's rows, each non-cancelled row whose category is still configured gets printed
     * quantity raised to demanded quantity, and the applied amounts become the response deltas.
     */
    @Override
    public PanierKitchenActionResponse kitchenPrint(
            String panierId, String structureId, String apiObjetId, PanierKitchenPrintRequest request) {
        validateTenant(structureId, apiObjetId);
        if (request == null) {
            throw new IllegalArgumentException("Le corps de la requête est requis");
        }
        if (isBlank(request.getClientRequestId())) {
            throw new IllegalArgumentException("clientRequestId est requis");
        }
        if (isBlank(request.getPrintConfigId())) {
            throw new IllegalArgumentException("printConfigId est requis");
        }
        String clientRequestId = request.getClientRequestId().trim();
        String printConfigId = request.getPrintConfigId().trim();

        // First idempotency check, done before taking the panier so a replayed request returns its
        // stored response without touching the ledger.
        Optional<PanierKitchenClientRequest> existingReq =
                kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(
                        structureId, apiObjetId, clientRequestId);
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), PanierKitchenOperation.PRINT, panierId, structureId, apiObjetId);
        }

        Pannier panier = lockPanier(panierId, structureId, apiObjetId);
        assertPanierKitchenEligible(panier);

        // Re-check once the panier is locked: a concurrent request may have completed meanwhile.
        existingReq =
                kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(
                        structureId, apiObjetId, clientRequestId);
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), PanierKitchenOperation.PRINT, panierId, structureId, apiObjetId);
        }

        // Loading the configuration directly means an inactive but undeleted configuration can
        // still be printed, since only the unfiltered sync path filters on isActif.
        RestoBonPrintConfig printConfig = loadPrintConfig(printConfigId, structureId, apiObjetId);
        Set<String> categoryIds = parseCategoryIds(printConfig.getCategoryIdsJson());
        if (categoryIds.isEmpty()) {
            throw conflict(
                    "Aucune catégorie configurée pour cette impression",
                    "KITCHEN_NOTHING_TO_PRINT",
                    buildKitchenState(panier));
        }

        // Syncs only this configuration, so rows of other configurations are neither created nor
        // soft-deleted here; a cancelled row whose cart quantity is above zero turns back to
        // AJOUTEE in this step and its whole quantity becomes pending again.
        syncFromPanierLines(panier, List.of(printConfigId));
        List<PanierKitchenPrintLigne> lignes =
                kitchenLigneRepository.findByPanierIdAndPrintConfigIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        panierId, printConfigId, structureId, apiObjetId);

        // Pending quantity per row id, kept in row order so the response deltas follow the ledger
        // order.
        Map<String, Double> deltas = new LinkedHashMap<>();
        for (PanierKitchenPrintLigne ligne : lignes) {
            if (isCancelled(ligne)) {
                continue;
            }
            String cat = nullToEmpty(ligne.getCategoryId());
            if (isBlank(cat) || !categoryIds.contains(cat)) {
                continue;
            }
            // Example: demanded 3 and printed 1 give pending 2; demanded 2 and printed 2 give 0,
            // which stays under QTY_EPS and adds no delta.
            double pending = ligne.getQuantiteDemandee() - ligne.getQuantiteImprimee();
            if (pending > QTY_EPS) {
                deltas.put(ligne.getId(), pending);
            }
        }
        if (deltas.isEmpty()) {
            throw conflict(
                    "Rien à imprimer pour cette configuration",
                    "KITCHEN_NOTHING_TO_PRINT",
                    buildKitchenState(panier));
        }

        // Rows are indexed by id; if an id appears twice the first row is kept, and the loop below
        // updates only indexed rows.
        Map<String, PanierKitchenPrintLigne> byId = lignes.stream()
                .collect(Collectors.toMap(PanierKitchenPrintLigne::getId, Function.identity(), (a, b) -> a));
        for (Map.Entry<String, Double> entry : deltas.entrySet()) {
            PanierKitchenPrintLigne ligne = byId.get(entry.getKey());
            if (ligne == null) {
                continue;
            }
            // The new printed total is checked against the demanded quantity before saving;
            // exceeding it by more than QTY_EPS aborts the whole print with KITCHEN_CONFLICT and
            // the current state.
            double next = ligne.getQuantiteImprimee() + entry.getValue();
            if (next > ligne.getQuantiteDemandee() + QTY_EPS) {
                throw conflict(
                        "Conflit concurrent sur « " + ligne.getArticleName() + " » : quantité déjà imprimée",
                        "KITCHEN_CONFLICT",
                        buildKitchenState(panier));
            }
            ligne.setQuantiteImprimee(next);
            ligne.setLigneStatut(STATUT_IMPRIMEE);
            kitchenLigneRepository.save(ligne);
        }

        // The response is built and stored after all rows are saved, so its embedded state already
        // shows the printed quantities and a later replay returns the same deltas.
        PanierKitchenActionResponse response =
                buildActionResponse(panier, clientRequestId, printConfigId, PanierKitchenOperation.PRINT, false, deltas, byId);
        persistClientRequest(panierId, clientRequestId, PanierKitchenOperation.PRINT, printConfigId,
                structureId, apiObjetId, response);
        return response;
    }

    /**
     * Takes printed quantity back from ledger rows, either the amounts given per row reference or,
     * without amounts, everything cancelable on the matching rows, optionally limited to one print
     * configuration and its categories.
     */
    @Override
    public PanierKitchenActionResponse kitchenCancel(
            String panierId, String structureId, String apiObjetId, PanierKitchenCancelRequest request) {
        validateTenant(structureId, apiObjetId);
        if (request == null) {
            throw new IllegalArgumentException("Le corps de la requête est requis");
        }
        if (isBlank(request.getClientRequestId())) {
            throw new IllegalArgumentException("clientRequestId est requis");
        }
        String clientRequestId = request.getClientRequestId().trim();

        Optional<PanierKitchenClientRequest> existingReq =
                kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(
                        structureId, apiObjetId, clientRequestId);
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), PanierKitchenOperation.CANCEL, panierId, structureId, apiObjetId);
        }

        Pannier panier = lockPanier(panierId, structureId, apiObjetId);
        assertPanierKitchenEligible(panier);

        // Re-check once the panier is locked: a concurrent request may have completed meanwhile.
        existingReq =
                kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(
                        structureId, apiObjetId, clientRequestId);
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), PanierKitchenOperation.CANCEL, panierId, structureId, apiObjetId);
        }

        // A blank or missing printConfigId leaves both the configuration and category filters
        // null, so the cancel can reach rows of every configuration of the panier.
        String printConfigId = isBlank(request.getPrintConfigId()) ? null : request.getPrintConfigId().trim();
        Set<String> categoryIds = null;
        if (printConfigId != null) {
            RestoBonPrintConfig printConfig = loadPrintConfig(printConfigId, structureId, apiObjetId);
            categoryIds = parseCategoryIds(printConfig.getCategoryIdsJson());
            if (categoryIds.isEmpty()) {
                throw conflict(
                        "Aucune catégorie configurée pour cette annulation",
                        "KITCHEN_NOTHING_TO_CANCEL",
                        buildKitchenState(panier));
            }
        }

        // Unlike print, cancel does not sync first, so it works on the ledger rows as they were
        // last synced.
        List<PanierKitchenPrintLigne> lignes = loadKitchenLignes(panierId, structureId, apiObjetId);
        // Yields row id to requested quantity; explicit amounts are not capped here, the loop
        // below checks them against cancelableQuantity.
        Map<String, Double> cancelByLigne = resolveCancelQuantities(request, lignes, categoryIds, printConfigId);
        if (cancelByLigne.isEmpty()) {
            throw conflict(
                    "Rien à annuler pour cette requête",
                    "KITCHEN_NOTHING_TO_CANCEL",
                    buildKitchenState(panier));
        }

        Map<String, PanierKitchenPrintLigne> byId = indexKitchenLignes(lignes);
        Map<String, Double> applied = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : cancelByLigne.entrySet()) {
            PanierKitchenPrintLigne ligne = byId.get(entry.getKey());
            if (ligne == null) {
                throw conflict(
                        "Ligne introuvable pour annulation: " + entry.getKey(),
                        "KITCHEN_CONFLICT",
                        buildKitchenState(panier));
            }
            // Example: printed 3, served 1, so cancelable 2; a request of 2 passes, a request of
            // 2.5 throws KITCHEN_CONFLICT for the whole request.
            double requested = entry.getValue() == null ? 0d : entry.getValue();
            double cancelable = cancelableQuantity(ligne);
            if (requested > cancelable + QTY_EPS) {
                throw conflict(
                        "Quantité d'annulation trop élevée pour « " + ligne.getArticleName()
                                + " » (disponible: " + cancelable + ")",
                        "KITCHEN_CONFLICT",
                        buildKitchenState(panier));
            }
            // With the tolerance, a request up to QTY_EPS above cancelable is accepted and trimmed
            // to cancelable by the min.
            double qty = Math.min(requested, cancelable);
            if (qty <= QTY_EPS) {
                continue;
            }
            // Example: demanded 3, printed 3, cancel 2 leaves printed 1, which is below demanded,
            // so the row returns to AJOUTEE; cancel 3 leaves 0 and the row becomes ANNULEE. If
            // printed still equals demanded the status is left as it was.
            ligne.setQuantiteImprimee(Math.max(0d, ligne.getQuantiteImprimee() - qty));
            if (ligne.getQuantiteImprimee() <= QTY_EPS) {
                ligne.setLigneStatut(STATUT_ANNULEE);
            } else if (ligne.getQuantiteImprimee() + QTY_EPS < ligne.getQuantiteDemandee()) {
                ligne.setLigneStatut(STATUT_AJOUTEE);
            }
            kitchenLigneRepository.save(ligne);
            applied.put(ligne.getId(), qty);
        }

        // Reached when every requested row yields a quantity at or below QTY_EPS, such as a row
        // with nothing cancelable and a requested amount within the tolerance.
        if (applied.isEmpty()) {
            throw conflict(
                    "Rien à annuler pour cette requête",
                    "KITCHEN_NOTHING_TO_CANCEL",
                    buildKitchenState(panier));
        }

        PanierKitchenActionResponse response =
                buildActionResponse(panier, clientRequestId, printConfigId, PanierKitchenOperation.CANCEL, false, applied, byId);
        persistClientRequest(panierId, clientRequestId, PanierKitchenOperation.CANCEL, printConfigId,
                structureId, apiObjetId, response);
        return response;
    }

    /**
     * Reconciles ledger rows with the panier's live cart lines for the chosen configurations: each
     * cart line with a category gets a row per matching configuration, created or refreshed, and
     * every existing row whose line and configuration pair no longer matches is soft-deleted,
     * within the filtered configurations when a filter is given.
     */
    private void syncFromPanierLines(Pannier panier, List<String> printConfigIdsFilter) {
        String panierId = panier.getId();
        String structureId = panier.getStructureId();
        String apiObjetId = panier.getApiObjetId();
        List<RestoBonPrintConfig> configs = loadPrintConfigs(structureId, apiObjetId, printConfigIdsFilter);
        List<PannierEquipement> cartLines = pannierEquipementRepository.findByPannierIdAndDeleteAtIsNull(panierId);
        Set<String> activeKeys = new LinkedHashSet<>();
        // Existing undeleted rows keyed by cart line and configuration, in creation order; on a
        // duplicate key the oldest row is kept and the newer one is neither updated nor
        // soft-deleted by this method.
        Map<String, PanierKitchenPrintLigne> existingByKey = loadKitchenLignes(panierId, structureId, apiObjetId).stream()
                .collect(Collectors.toMap(
                        l -> key(l.getPannierLineId(), l.getPrintConfigId()),
                        Function.identity(),
                        (a, b) -> a,
                        LinkedHashMap::new));

        for (PannierEquipement pe : cartLines) {
            String cat = nullToEmpty(pe.getCategoryId());
            // Cart lines without a category match no configuration, so they create no rows and any
            // rows they had become stale below.
            if (isBlank(cat)) {
                continue;
            }
            // A null selected quantity counts as 0, and a row is still created or kept for it with
            // demanded quantity 0.
            double qte = pe.getQteSelectionne() == null ? 0d : pe.getQteSelectionne();
            String lineId = pe.getId();
            String equipementId = nullToEmpty(pe.getEquipementId());
            if (isBlank(equipementId)) {
                equipementId = lineId;
            }
            String articleName = nullToEmpty(pe.getName());

            for (RestoBonPrintConfig cfg : configs) {
                // Category lists are reparsed for each cart line and configuration pair; a
                // configuration with no categories matches nothing.
                Set<String> cats = parseCategoryIds(cfg.getCategoryIdsJson());
                if (cats.isEmpty() || !cats.contains(cat)) {
                    continue;
                }
                String k = key(lineId, cfg.getId());
                activeKeys.add(k);
                PanierKitchenPrintLigne ligne = existingByKey.get(k);
                if (ligne == null) {
                    ligne = new PanierKitchenPrintLigne();
                    ligne.setPanierId(panierId);
                    ligne.setStructureId(structureId);
                    ligne.setApiObjetId(apiObjetId);
                    ligne.setPannierLineId(lineId);
                    ligne.setEquipementId(equipementId);
                    ligne.setPrintConfigId(cfg.getId());
                    ligne.setCategoryId(cat);
                    ligne.setArticleName(articleName);
                    ligne.setQuantiteDemandee(qte);
                    ligne.setQuantiteImprimee(0d);
                    ligne.setQuantiteServie(0d);
                    ligne.setLigneStatut(STATUT_AJOUTEE);
                    kitchenLigneRepository.save(ligne);
                    existingByKey.put(k, ligne);
                } else {
                    ligne.setEquipementId(equipementId);
                    ligne.setCategoryId(cat);
                    ligne.setArticleName(articleName);
                    ligne.setQuantiteDemandee(qte);
                    // When the cart quantity drops below what was printed, printed is lowered to
                    // it: printed 4 and new quantity 2 give printed 2, which then matches and sets
                    // IMPRIMEE.
                    if (ligne.getQuantiteImprimee() > qte + QTY_EPS) {
                        ligne.setQuantiteImprimee(qte);
                    }
                    // The branches run in order: a cancelled row with cart quantity above zero is
                    // reopened as AJOUTEE even if printed is above zero; otherwise equal nonzero
                    // printed and demanded gives IMPRIMEE, printed below demanded gives AJOUTEE,
                    // and printed and demanded both zero leave the status as it was.
                    if (isCancelled(ligne) && qte > QTY_EPS) {
                        ligne.setLigneStatut(STATUT_AJOUTEE);
                    } else if (ligne.getQuantiteImprimee() > QTY_EPS
                            && Math.abs(ligne.getQuantiteImprimee() - qte) <= QTY_EPS) {
                        ligne.setLigneStatut(STATUT_IMPRIMEE);
                    } else if (ligne.getQuantiteImprimee() + QTY_EPS < qte) {
                        ligne.setLigneStatut(STATUT_AJOUTEE);
                    }
                    kitchenLigneRepository.save(ligne);
                }
            }
        }

        // One timestamp is used for every soft delete of this sync.
        OffsetDateTime now = OffsetDateTime.now();
        for (Map.Entry<String, PanierKitchenPrintLigne> entry : existingByKey.entrySet()) {
            if (activeKeys.contains(entry.getKey())) {
                continue;
            }
            // With a filter, stale rows of configurations outside it are kept; without one, rows
            // of inactive configurations are also stale, because only active configurations
            // produced active keys. Filter ids are compared here as given, without trimming.
            if (printConfigIdsFilter != null && !printConfigIdsFilter.isEmpty()) {
                String cfgId = entry.getValue().getPrintConfigId();
                if (printConfigIdsFilter.stream().noneMatch(id -> Objects.equals(id, cfgId))) {
                    continue;
                }
            }
            PanierKitchenPrintLigne stale = entry.getValue();
            if (stale.getDeleteAt() == null) {
                stale.setDeleteAt(now);
                kitchenLigneRepository.save(stale);
            }
        }
    }

    /**
     * Without a filter, returns every undeleted configuration of the tenant that is active,
     * ordered by name; with a filter, returns the undeleted configurations whose id is in the
     * trimmed, non-blank filter ids, active or not, and throws EntityNotFoundException if none
     * match.
     */
    private List<RestoBonPrintConfig> loadPrintConfigs(
            String structureId, String apiObjetId, List<String> printConfigIdsFilter) {
        List<RestoBonPrintConfig> all = bonPrintConfigRepository
                .findByStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByNameAsc(structureId, apiObjetId);
        if (printConfigIdsFilter == null || printConfigIdsFilter.isEmpty()) {
            return all.stream().filter(RestoBonPrintConfig::isActif).collect(Collectors.toList());
        }
        Set<String> wanted = printConfigIdsFilter.stream()
                .filter(s -> !isBlank(s))
                .map(String::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<RestoBonPrintConfig> filtered = all.stream()
                .filter(c -> wanted.contains(c.getId()))
                .collect(Collectors.toList());
        if (filtered.isEmpty()) {
            throw new EntityNotFoundException(
                    "Aucune configuration d'impression trouvée pour les ids demandés");
        }
        return filtered;
    }

    /**
     * Builds the row id to quantity map for a cancel: explicit cancelQuantities take precedence
     * and are resolved reference by reference, otherwise every row passing the ligneIds,
     * configuration and category filters gets its full cancelable quantity.
     */
    private Map<String, Double> resolveCancelQuantities(
            PanierKitchenCancelRequest request,
            List<PanierKitchenPrintLigne> lignes,
            Set<String> categoryIds,
            String printConfigId) {
        Map<String, Double> result = new LinkedHashMap<>();
        Map<String, PanierKitchenPrintLigne> byId = indexKitchenLignes(lignes);

        if (request.getCancelQuantities() != null && !request.getCancelQuantities().isEmpty()) {
            for (Map.Entry<String, Double> entry : request.getCancelQuantities().entrySet()) {
                if (isBlank(entry.getKey())) {
                    continue;
                }
                // A reference is first looked up as a row id across all rows, then as a cart line
                // id or equipement id among the rows of the requested configuration, or among all
                // rows when none is given; the first match wins.
                PanierKitchenPrintLigne ligne = resolveLigneRef(entry.getKey().trim(), byId, printConfigId == null ? lignes
                        : lignes.stream().filter(l -> Objects.equals(printConfigId, l.getPrintConfigId())).collect(Collectors.toList()));
                if (ligne == null) {
                    continue;
                }
                // A row found by direct id can belong to another configuration, so the full filter
                // is still applied here.
                if (!matchesCancelFilter(ligne, categoryIds, printConfigId, request.getLigneIds())) {
                    continue;
                }
                double qty = entry.getValue() == null ? 0d : entry.getValue();
                if (qty > QTY_EPS) {
                    // Quantities at or below QTY_EPS, including null, are dropped; two references
                    // that resolve to the same row leave only the later amount.
                    result.put(ligne.getId(), qty);
                }
            }
            // Returning here means ligneIds only act as a filter on explicit quantities and never
            // add rows of their own.
            return result;
        }

        Set<String> targetIds = null;
        if (request.getLigneIds() != null && !request.getLigneIds().isEmpty()) {
            targetIds = request.getLigneIds().stream()
                    .filter(s -> !isBlank(s))
                    .map(String::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        for (PanierKitchenPrintLigne ligne : lignes) {
            // A target id may name either the ledger row id or its cart line id, so a cart line id
            // selects its rows in every configuration the other filters allow.
            if (targetIds != null && !targetIds.contains(ligne.getId())
                    && !targetIds.contains(ligne.getPannierLineId())) {
                continue;
            }
            if (printConfigId != null && !Objects.equals(printConfigId, ligne.getPrintConfigId())) {
                continue;
            }
            if (categoryIds != null) {
                String cat = nullToEmpty(ligne.getCategoryId());
                if (isBlank(cat) || !categoryIds.contains(cat)) {
                    continue;
                }
            }
            // Rows already cancelled or fully served give 0 and are left out, so an empty result
            // means nothing matched with quantity to cancel.
            double cancelable = cancelableQuantity(ligne);
            if (cancelable > QTY_EPS) {
                result.put(ligne.getId(), cancelable);
            }
        }
        return result;
    }

    /**
     * Returns true only if the row passes all three optional filters: it is named by id or cart
     * line id in ligneIds when that list is non-empty, belongs to printConfigId when one is set,
     * and has a non-blank category in categoryIds when that set is non-null.
     */
    private boolean matchesCancelFilter(
            PanierKitchenPrintLigne ligne,
            Set<String> categoryIds,
            String printConfigId,
            List<String> ligneIds) {
        if (ligneIds != null && !ligneIds.isEmpty()) {
            boolean match = ligneIds.stream().anyMatch(id ->
                    Objects.equals(id, ligne.getId()) || Objects.equals(id, ligne.getPannierLineId()));
            if (!match) {
                return false;
            }
        }
        if (printConfigId != null && !Objects.equals(printConfigId, ligne.getPrintConfigId())) {
            return false;
        }
        if (categoryIds != null) {
            String cat = nullToEmpty(ligne.getCategoryId());
            return !isBlank(cat) && categoryIds.contains(cat);
        }
        return true;
    }

    /**
     * Returns the row whose id is ref, else the first row in the given list whose cart line id or
     * equipement id equals ref, else null; the equipement fallback only helps in the explicit
     * quantity path.
     */
    private PanierKitchenPrintLigne resolveLigneRef(
            String ref,
            Map<String, PanierKitchenPrintLigne> byId,
            List<PanierKitchenPrintLigne> lignes) {
        PanierKitchenPrintLigne direct = byId.get(ref);
        if (direct != null) {
            return direct;
        }
        for (PanierKitchenPrintLigne ligne : lignes) {
            if (Objects.equals(ligne.getPannierLineId(), ref) || Objects.equals(ligne.getEquipementId(), ref)) {
                return ligne;
            }
        }
        return null;
    }

    /**
     * On duplicate ids the first row wins instead of Collectors.toMap throwing
     * IllegalStateException.
     */
    private Map<String, PanierKitchenPrintLigne> indexKitchenLignes(List<PanierKitchenPrintLigne> lignes) {
        return lignes.stream()
                .collect(Collectors.toMap(PanierKitchenPrintLigne::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * Only printed quantity not yet served can be cancelled: printed 5 and served 2 give 3, and a
     * served quantity above printed gives 0 rather than a negative amount.
     */
    private double cancelableQuantity(PanierKitchenPrintLigne ligne) {
        if (ligne == null || isCancelled(ligne)) {
            return 0d;
        }
        return Math.max(0d, ligne.getQuantiteImprimee() - ligne.getQuantiteServie());
    }

    private boolean isCancelled(PanierKitchenPrintLigne ligne) {
        return ligne != null && STATUT_ANNULEE.equalsIgnoreCase(nullToEmpty(ligne.getLigneStatut()));
    }

    /**
     * Turns the applied quantities into response deltas, skipping ids missing from byId, and
     * attaches a state snapshot reloaded from the repository so it includes the saves made earlier
     * in the call.
     */
    private PanierKitchenActionResponse buildActionResponse(
            Pannier panier,
            String clientRequestId,
            String printConfigId,
            PanierKitchenOperation operation,
            boolean alreadyProcessed,
            Map<String, Double> qtyByLigneId,
            Map<String, PanierKitchenPrintLigne> byId) {
        List<PanierKitchenDelta> deltas = new ArrayList<>();
        for (Map.Entry<String, Double> entry : qtyByLigneId.entrySet()) {
            PanierKitchenPrintLigne ligne = byId.get(entry.getKey());
            if (ligne == null) {
                continue;
            }
            deltas.add(PanierKitchenDelta.builder()
                    .id(ligne.getId())
                    .pannierLineId(ligne.getPannierLineId())
                    .equipementId(ligne.getEquipementId())
                    .printConfigId(ligne.getPrintConfigId())
                    .categoryId(ligne.getCategoryId())
                    .articleName(ligne.getArticleName())
                    .quantite(entry.getValue())
                    .build());
        }
        return PanierKitchenActionResponse.builder()
                .panierId(panier.getId())
                .clientRequestId(clientRequestId)
                .printConfigId(printConfigId)
                .operation(operation.name())
                .alreadyProcessed(alreadyProcessed)
                .deltas(deltas)
                .state(buildKitchenState(panier))
                .build();
    }

    /**
     * Maps each undeleted row, oldest first, to its state record with demanded, printed and served
     * quantities and status; the panier's invoice status is sent as its enum name, or null when
     * unset.
     */
    private PanierKitchenStateResponse buildKitchenState(Pannier panier) {
        List<PanierKitchenPrintLigne> lignes =
                loadKitchenLignes(panier.getId(), panier.getStructureId(), panier.getApiObjetId());
        List<PanierKitchenLigneState> states = new ArrayList<>();
        for (PanierKitchenPrintLigne ligne : lignes) {
            states.add(PanierKitchenLigneState.builder()
                    .id(ligne.getId())
                    .pannierLineId(ligne.getPannierLineId())
                    .equipementId(ligne.getEquipementId())
                    .printConfigId(ligne.getPrintConfigId())
                    .categoryId(ligne.getCategoryId())
                    .articleName(ligne.getArticleName())
                    .quantiteDemandee(ligne.getQuantiteDemandee())
                    .quantiteImprimee(ligne.getQuantiteImprimee())
                    .quantiteServie(ligne.getQuantiteServie())
                    .ligneStatut(ligne.getLigneStatut())
                    .build());
        }
        return PanierKitchenStateResponse.builder()
                .panierId(panier.getId())
                .factureStatus(panier.getFactureStatus() == null ? null : panier.getFactureStatus().name())
                .lignes(states)
                .build();
    }

    private List<PanierKitchenPrintLigne> loadKitchenLignes(String panierId, String structureId, String apiObjetId) {
        return kitchenLigneRepository.findByPanierIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                panierId, structureId, apiObjetId);
    }

    /**
     * Stores the response as JSON under the client request id; any failure in serializing or
     * saving is treated as a possible concurrent insert of the same id, giving
     * KITCHEN_ALREADY_PROCESSED when a row for that id now exists and IllegalStateException
     * otherwise.
     */
    private void persistClientRequest(
            String panierId,
            String clientRequestId,
            PanierKitchenOperation operation,
            String printConfigId,
            String structureId,
            String apiObjetId,
            PanierKitchenActionResponse response) {
        try {
            PanierKitchenClientRequest row = new PanierKitchenClientRequest();
            row.setPanierId(panierId);
            row.setClientRequestId(clientRequestId);
            row.setOperation(operation);
            // A cancel without a configuration is stored with an empty printConfigId.
            row.setPrintConfigId(printConfigId == null ? "" : printConfigId);
            row.setResultJson(objectMapper.writeValueAsString(response));
            row.setStructureId(structureId);
            row.setApiObjetId(apiObjetId);
            kitchenClientRequestRepository.save(row);
        } catch (Exception e) {
            Optional<PanierKitchenClientRequest> winner =
                    kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(
                            structureId, apiObjetId, clientRequestId);
            if (winner.isPresent()) {
                throw conflict(
                        "Requête cuisine déjà traitée (concurrence)",
                        "KITCHEN_ALREADY_PROCESSED",
                        buildKitchenState(findPanier(panierId, structureId, apiObjetId)));
            }
            throw new IllegalStateException(
                    "Impossible d'enregistrer l'idempotence cuisine panier: " + e.getMessage(), e);
        }
    }

    /**
     * Replays a stored response only when its operation and panierId match the new call; the
     * stored printConfigId is not compared, the replay gets alreadyProcessed set to true and the
     * current state in place of the stored one, and any mismatch or unreadable JSON becomes
     * KITCHEN_ALREADY_PROCESSED.
     */
    private PanierKitchenActionResponse replayOrConflict(
            PanierKitchenClientRequest existing,
            PanierKitchenOperation expected,
            String panierId,
            String structureId,
            String apiObjetId) {
        if (existing.getOperation() == expected && Objects.equals(existing.getPanierId(), panierId)) {
            try {
                PanierKitchenActionResponse stored =
                        objectMapper.readValue(existing.getResultJson(), PanierKitchenActionResponse.class);
                stored.setAlreadyProcessed(true);
                stored.setState(buildKitchenState(findPanier(panierId, structureId, apiObjetId)));
                return stored;
            } catch (Exception e) {
                throw conflict(
                        "clientRequestId déjà traité mais réponse non relisible",
                        "KITCHEN_ALREADY_PROCESSED",
                        buildKitchenState(findPanier(panierId, structureId, apiObjetId)));
            }
        }
        throw conflict(
                "clientRequestId déjà utilisé pour une autre opération cuisine",
                "KITCHEN_ALREADY_PROCESSED",
                buildKitchenState(findPanier(panierId, structureId, apiObjetId)));
    }

    /**
     * Loads the undeleted panier of the tenant through the for-update query used by every mutating
     * operation; a missing panier gives EntityNotFoundException.
     */
    private Pannier lockPanier(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return pannierRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Panier non trouvé avec l'ID: " + id));
    }

    private Pannier findPanier(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return pannierRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Panier non trouvé avec l'ID: " + id));
    }

    /**
     * Only EN_ATTENTE, NON_PAYE, AVANCES and FOR_ADDITION allow kitchen actions; any other status,
     * including null, is rejected with IllegalArgumentException before any row changes.
     */
    private void assertPanierKitchenEligible(Pannier panier) {
        FactureStatus status = panier.getFactureStatus();
        if (status != FactureStatus.EN_ATTENTE
                && status != FactureStatus.NON_PAYE
                && status != FactureStatus.AVANCES
                && status != FactureStatus.FOR_ADDITION) {
            throw new IllegalArgumentException(
                    "Ce panier ne peut pas recevoir d'action cuisine (statut: "
                            + (status == null ? "null" : status.name()) + ")");
        }
    }

    /**
     * Looks up one undeleted configuration of the tenant by id without checking isActif, and
     * throws EntityNotFoundException when none is found.
     */
    private RestoBonPrintConfig loadPrintConfig(String printConfigId, String structureId, String apiObjetId) {
        return bonPrintConfigRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(printConfigId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Configuration d'impression introuvable: " + printConfigId));
    }

    /**
     * Reads a JSON array of strings; blank input, a JSON null or an empty array give an empty set,
     * entries are trimmed with blanks and nulls dropped and duplicates removed in order, so ["A","
     * B ","A",null] gives {A, B}; malformed JSON throws IllegalArgumentException.
     */
    private Set<String> parseCategoryIds(String categoryIdsJson) {
        if (isBlank(categoryIdsJson)) {
            return Collections.emptySet();
        }
        try {
            List<String> ids = objectMapper.readValue(categoryIdsJson, new TypeReference<List<String>>() {});
            if (ids == null || ids.isEmpty()) {
                return Collections.emptySet();
            }
            return ids.stream()
                    .filter(s -> !isBlank(s))
                    .map(String::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "categoryIdsJson invalide dans la configuration d'impression", e);
        }
    }

    /**
     * Carries the current state with the message and code, so a caller handling the conflict can
     * show the ledger as it stood.
     */
    private PanierKitchenConflictException conflict(String message, String code, PanierKitchenStateResponse state) {
        return new PanierKitchenConflictException(message, code, state);
    }

    private void validateTenant(String structureId, String apiObjetId) {
        if (isBlank(structureId)) {
            throw new IllegalArgumentException("structureId est requis");
        }
        if (isBlank(apiObjetId)) {
            throw new IllegalArgumentException("apiObjetId est requis");
        }
    }

    /**
     * Matching key for rows and cart line and configuration pairs: line L1 and configuration C1
     * give "L1|C1", and a null line id gives "|C1".
     */
    private static String key(String pannierLineId, String printConfigId) {
        return nullToEmpty(pannierLineId) + "|" + nullToEmpty(printConfigId);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Also trims, so category and equipement ids are compared without surrounding spaces.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
