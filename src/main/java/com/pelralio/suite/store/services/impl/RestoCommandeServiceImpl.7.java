package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoCommandeEmballageRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoEditLockService;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;
import com.pelralio.suite.store.util.StockTrackedEquipements;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoLigneCommandeRepository ligneRepository;

    @Autowired
    private RestoCommandeEmballageRepository emballageRepository;

    private final RestoTableRepository tableRepository;

    private final EquipementRepository equipementRepository;

    private final ProduitForfaitsService produitForfaitsService;

    private final UserAccountRepository userAccountRepository;

    private final RestoEditLockService editLockService;

    private final MouvementStockService mouvementStockService;

    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    /**
     * Loads lines, emballages, tables and users for a whole list in one query each instead of one
     * per commande. Scope (structure and apiObjet) is read from the first commande only, so every
     * commande in the list must share it; records from another scope are not found.
     */
    private void hydrateAll(List<RestoCommande> commandes) {

        if (commandes == null || commandes.isEmpty()) return;

        final String structureId = commandes.get(0).getStructureId();
        final String apiObjetId = commandes.get(0).getApiObjetId();

        List<String> ids = commandes.stream()
                .map(RestoCommande::getId)
                .filter(id -> !isBlank(id))
                .toList();

        Map<String, List<RestoLigneCommande>> lignesBy = ids.isEmpty()
                ? Map.of()
                : ligneRepository.findByCommandeIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ids, structureId, apiObjetId)
                .stream()
                .collect(Collectors.groupingBy(RestoLigneCommande::getCommandeId));

        Map<String, List<RestoCommandeEmballage>> emballagesBy = ids.isEmpty()
                ? Map.of()
                : emballageRepository.findByCommandeIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ids, structureId, apiObjetId)
                .stream()
                .collect(Collectors.groupingBy(RestoCommandeEmballage::getCommandeId));

        Set<String> tableIds = commandes.stream()
                .map(RestoCommande::getTableId)
                .filter(id -> !isBlank(id))
                .collect(Collectors.toSet());

        // Duplicate ids keep the first entity instead of throwing, as for users below.
        Map<String, RestoTable> tables = tableIds.isEmpty()
                ? Map.of()
                : tableRepository.findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableIds, structureId, apiObjetId)
                .stream()
                .collect(Collectors.toMap(RestoTable::getId, Function.identity(), (a, b) -> a));

        Set<String> userIds = new HashSet<>();
        for (RestoCommande commande : commandes) {
            if (!isBlank(commande.getServeurId())) {
                // Ids are trimmed both when collected and when looked up, so padded ids still
                // match.
                userIds.add(commande.getServeurId().trim());
            }
            if (!isBlank(commande.getVendeurId())) {
                userIds.add(commande.getVendeurId().trim());
            }
        }
        Map<String, UserAccount> users = userIds.isEmpty()
                ? Map.of()
                : userAccountRepository.findAllById(userIds).stream()
                .filter(u -> u.getDeleteAt() == null)
                .collect(Collectors.toMap(UserAccount::getId, Function.identity(), (a, b) -> a));

        // Entries without createAt sort last.
        Comparator<OffsetDateTime> byDate = Comparator.nullsLast(Comparator.naturalOrder());
        for (RestoCommande commande : commandes) {
            // Copied into a mutable list because the grouped or empty lists may not accept sort.
            List<RestoLigneCommande> lignes = new ArrayList<>(lignesBy.getOrDefault(commande.getId(), List.of()));
            lignes.sort(Comparator.comparing(RestoLigneCommande::getCreateAt, byDate));
            commande.setLignes(lignes);
            List<RestoCommandeEmballage> emballages = new ArrayList<>(emballagesBy.getOrDefault(commande.getId(), List.of()));
            emballages.sort(Comparator.comparing(RestoCommandeEmballage::getCreateAt, byDate));
            commande.setEmballages(emballages);
            RestoTable table = isBlank(commande.getTableId()) ? null : tables.get(commande.getTableId());
            if (table != null) commande.setTableNom(table.getNom());
            applyUserNames(commande, users);
            // Full hydration recomputes the total from lines, emballages and delivery fee; the
            // summary path keeps the stored total since it loads no lines.
            applyTotalsAndLock(commande, table, true);
        }
    }

    /**
     * Summary view: lines and emballages are left empty. The table name is set only when the given
     * table really is the commande's table.
     */
    private void hydrateSummary(RestoCommande commande, RestoTable table) {
        commande.setLignes(List.of());
        commande.setEmballages(List.of());
        if (table != null && !isBlank(commande.getTableId()) && commande.getTableId().equals(table.getId())) {
            commande.setTableNom(table.getNom());
        }

        hydrateUserNames(commande);
        applyTotalsAndLock(commande, table, false);
    }

    private void applyUserNames(RestoCommande commande, Map<String, UserAccount> users) {
        if (!isBlank(commande.getServeurId())) {
            UserAccount u = users.get(commande.getServeurId().trim());
            if (u != null) commande.setServeurNom(formatUserName(u));
        }
        if (!isBlank(commande.getVendeurId())) {
            UserAccount u = users.get(commande.getVendeurId().trim());
            if (u != null) commande.setVendeurNom(formatUserName(u));
        }
    }

    private void applyTotalsAndLock(RestoCommande commande, RestoTable table, boolean recalcTotal) {
        if (recalcTotal) {
            commande.setTotal(sumMontantCommande(
                    commande.getLignes(), this::lineTotal, commande.getEmballages(), commande.getFraisLivraison()));
        }
        // A null paid amount is stored back as 0 so callers always see a number.
        double paid = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye();
        commande.setMontantPaye(paid);
        // The amount still due never goes below zero, even when overpaid.
        double reste = Math.max(0.0, netDue(commande) - paid);
        commande.setResteAPayer(reste);
        // A stored invoice status is kept; one is derived only when absent. ENCAISSEE wins over
        // any paid amount, and the 0.009 threshold ignores sub-cent rounding noise.
        if (commande.getFactureStatus() == null) {
            if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
                commande.setFactureStatus(FactureStatus.PAYE);
            } else if (paid > 0.009) {
                commande.setFactureStatus(FactureStatus.AVANCES);
            } else {
                commande.setFactureStatus(FactureStatus.EN_ATTENTE);
            }
        }
        editLockService.hydrateCommandeEditLock(commande, table);
    }

    private void hydrateUserNames(RestoCommande commande) {
        Set<String> ids = new HashSet<>();
        if (!isBlank(commande.getServeurId())) {
            ids.add(commande.getServeurId().trim());
        }
        if (!isBlank(commande.getVendeurId())) {
            ids.add(commande.getVendeurId().trim());
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<String, UserAccount> byId = userAccountRepository.findAllById(ids).stream()
                .filter(u -> u.getDeleteAt() == null)
                .collect(Collectors.toMap(UserAccount::getId, Function.identity(), (a, b) -> a));
        if (!isBlank(commande.getServeurId())) {
            UserAccount u = byId.get(commande.getServeurId().trim());
            if (u != null) {
                commande.setServeurNom(formatUserName(u));
            }
        }
        if (!isBlank(commande.getVendeurId())) {
            UserAccount u = byId.get(commande.getVendeurId().trim());
            if (u != null) {
                commande.setVendeurNom(formatUserName(u));
            }
        }
    }

    /**
     * Display name falls back from first and last name, to phone, to the account id, so it always
     * returns something for an account.
     */
    private static String formatUserName(UserAccount u) {
        String first = u.getFirstName() == null ? "" : u.getFirstName().trim();
        String last = u.getLastName() == null ? "" : u.getLastName().trim();
        String full = (first + " " + last).trim();
        if (!full.isEmpty()) {
            return full;
        }
        if (u.getPhone() != null && !u.getPhone().isBlank()) {
            return u.getPhone().trim();
        }
        return u.getId();
    }

    private void destockCommandeOnFacture(
            RestoCommande commande,
            List<RestoLigneCommande> lignes,
            String structureId,
            String apiObjetId) {

        // A line is destocked once: already flagged, zero or negative quantity (1e-9 tolerance)
        // and ANNULEE lines are left out.
        List<RestoLigneCommande> toDestock = lignes.stream()
                .filter(l -> !l.isStockDestocke())
                .filter(l -> l.getQuantite() > 1e-9)
                .filter(l -> l.getStatutLigne() != StatutLigneCommande.ANNULEE)
                .toList();

        if (toDestock.isEmpty()) {
            return;
        }

        List<MouvementDetails> standard = new ArrayList<>();
        List<MouvementDetails> cocktailComposition = new ArrayList<>();
        appendMouvementsForLignes(toDestock, structureId, apiObjetId, commande.getClientId(), standard, cocktailComposition);

        if (!standard.isEmpty() || !cocktailComposition.isEmpty()) {
            // The vendeur is the movement author, falling back to the account that created the
            // commande; with neither, nothing is written and the whole call fails.
            String employerId = firstNonBlank(commande.getVendeurId(), commande.getUserAccountId());
            if (isBlank(employerId)) {
                throw new IllegalStateException(
                        "Impossible de déstocker la commande #" + commande.getNumeroSequentiel()
                                + " : vendeur / utilisateur manquant"
                );
            }

            // Opening stock is ensured for both standard and cocktail movements together, and the
            // same combined list drives the composition refresh after the sale movements are
            // written.
            List<MouvementDetails> opening = new ArrayList<>(standard);
            opening.addAll(cocktailComposition);
            // Must run before insertMouvementStockVente so an item with stock but no movement
            // history first gets a "Stock initial" AJOUT movement that the sale movement then
            // draws from.
            ensureOpeningStockBeforeDestock(opening, employerId, structureId);

            if (!standard.isEmpty()) {
                boolean ok = mouvementStockService.insertMouvementStockVente(
                        true,
                        employerId,
                        structureId,
                        apiObjetId,
                        standard
                );
                if (!ok) {
                    throw new IllegalStateException(
                            "Échec du déstockage pour la commande #" + commande.getNumeroSequentiel()
                    );
                }
            }

            if (!cocktailComposition.isEmpty()) {
                // Cocktail ingredients may go negative only with the RESTO_CAISSE_VENTES_NEGATIVE
                // permission, while standard movements always pass true; a null authorization
                // service means negative is refused.
                boolean allowNegative = apiAuthorizationService != null
                        && apiAuthorizationService.hasPermissionOnStructure(
                        structureId,
                        RoleKey.RESTO_CAISSE_VENTES_NEGATIVE
                );
                boolean ok = mouvementStockService.insertMouvementStockVente(
                        allowNegative,
                        employerId,
                        structureId,
                        apiObjetId,
                        cocktailComposition
                );
                if (!ok) {
                    throw new IllegalStateException(
                            "Échec du déstockage pour la commande #" + commande.getNumeroSequentiel()
                    );
                }
            }

            // Sale movements lowered ingredient stocks, so every COMPOSITION plat built from a
            // PRODUIT or SERVICE ingredient here gets its portion count recomputed.
            refreshCompositionStocks(opening, structureId);
        }

        // Lines are flagged only after every movement succeeded; any failure throws first, so the
        // transaction leaves them unflagged and a later call destocks them again. Lines already
        // flagged are filtered out, which keeps repeated calls from destocking twice.
        for (RestoLigneCommande ligne : toDestock) {
            ligne.setStockDestocke(true);
        }
        ligneRepository.saveAll(toDestock);
    }

    /**
     * Writes one opening movement per equipement that has stock on hand but no movement yet, so
     * the movement history starts from the current quantity. Each id is handled once even if
     * several details share it.
     */
    private void ensureOpeningStockBeforeDestock(List<MouvementDetails> details, String employerId, String structureId) {
        Set<String> seen = new HashSet<>();
        for (MouvementDetails detail : details) {
            if (isBlank(detail.getEquipementId()) || !seen.add(detail.getEquipementId())) {
                continue;
            }
            EquipementType type = detail.getEquipementType();
            // Only these sellable types get an opening movement; ingredient types such as PRODUIT
            // are skipped.
            if (type != EquipementType.PLAT
                    && type != EquipementType.BOISSON
                    && type != EquipementType.ACCOMPAGNEMENT
                    && type != EquipementType.SUPPLEMENT
                    && type != EquipementType.EMBALLAGE) {
                continue;
            }
            List<MouvementStock> existing =
                    mouvementStockService.getAllMouvementStocksByEquipementId(detail.getEquipementId());
            if (existing != null && !existing.isEmpty()) {
                continue;
            }
            Equipement equipement = equipementRepository
                    .findByIdAndStructureIdAndDeleteAtIsNull(detail.getEquipementId(), structureId)
                    .orElse(null);
            if (equipement == null) {
                continue;
            }
            // PLAT and BOISSON get an opening only when stock tracking is on for them.
            if ((equipement.getEquipementType() == EquipementType.PLAT
                    || equipement.getEquipementType() == EquipementType.BOISSON)
                    && !StockTrackedEquipements.isTracked(equipement)) {
                continue;
            }
            double qte = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0;
            // Nothing to open with when the remaining quantity is null, zero or negative.
            if (qte <= 1e-9) {
                continue;
            }
            MouvementStock opening = new MouvementStock();
            opening.setApiObjetId(equipement.getApiObjetId());
            opening.setStructureId(structureId);
            opening.setEquipementId(equipement.getId());
            opening.setEmployerId(employerId);
            opening.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
            opening.setMouvementType(MouvementStockType.AJOUT);
            opening.setQuantite(qte);
            opening.setEquipementType(equipement.getEquipementType());
            opening.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
            opening.setReference(equipement.getName() != null ? equipement.getName() : "");
            opening.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
            opening.setMargeProduit(equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0);
            // The sale price comes from the detail being destocked, not from the equipement.
            opening.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : 0.0);
            opening.setMotif("Stock initial");
            opening.setCreateAt(OffsetDateTime.now());
            opening.setUpdateAt(OffsetDateTime.now());
            mouvementStockService.createMouvementStock(opening);
        }
    }

    private void refreshCompositionStocks(List<MouvementDetails> details, String structureId) {
        Set<String> ingredientIds = new LinkedHashSet<>();
        for (MouvementDetails detail : details) {
            if (isBlank(detail.getEquipementId())) {
                continue;
            }
            if (detail.getEquipementType() == EquipementType.PRODUIT
                    || detail.getEquipementType() == EquipementType.SERVICE) {
                ingredientIds.add(detail.getEquipementId());
            }
        }
        if (ingredientIds.isEmpty()) {
            return;
        }
        Set<String> platIds = new LinkedHashSet<>();
        for (String ingredientId : ingredientIds) {
            for (ProduitForfaits line : produitForfaitsService.getProduitForfaitsByEquipementId(ingredientId)) {
                if (!isBlank(line.getForfaitId())) {
                    platIds.add(line.getForfaitId());
                }
            }
        }
        for (String platId : platIds) {
            Equipement plat = equipementRepository
                    .findByIdAndStructureIdAndDeleteAtIsNull(platId, structureId)
                    .orElse(null);
            // Only PLAT in COMPOSITION mode has a stock derived from ingredients; cocktails and
            // other forfaits keep their own stock.
            if (plat == null || plat.getEquipementType() == EquipementType.COCKTAIL) {
                continue;
            }
            if (plat.getEquipementType() != EquipementType.PLAT
                    || plat.getPlatQteMode() != PlatQteMode.COMPOSITION) {
                continue;
            }
            List<ProduitForfaits> ingredients = produitForfaitsService.getProduitForfaitsByForfaitId(platId);
            // Starts at Long.MAX_VALUE so the first ingredient's portion count always wins the
            // min.
            long available = Long.MAX_VALUE;
            boolean hasStockLine = false;
            for (ProduitForfaits line : ingredients) {
                double quantity = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
                if (quantity <= 1e-9 || isBlank(line.getEquipementId())) {
                    continue;
                }
                Equipement component = equipementRepository
                        .findByIdAndDeleteAtIsNull(line.getEquipementId())
                        .orElse(null);
                // Service-type components carry no stock, so they don't limit the portion count.
                if (component == null || ServiceSansMouvementStock.estService(component.getEquipementType())) {
                    continue;
                }
                double componentStock = component.getQteRestante() != null ? component.getQteRestante() : 0.0;
                // Floor division gives whole portions per ingredient: 7.5 units in stock at 2 per
                // portion gives 3; the plat's stock is the smallest such count over its
                // ingredients.
                available = Math.min(available, (long) Math.floor(componentStock / quantity));
                hasStockLine = true;
            }
            // With no counted ingredient line, available stays Long.MAX_VALUE, so hasStockLine
            // forces 0 instead of that sentinel; the max with 0 keeps a negative ingredient stock
            // from giving a negative plat stock.
            plat.setQteRestante(hasStockLine ? (double) Math.max(available, 0L) : 0.0);
            equipementRepository.save(plat);
        }
    }

    /**
     * Emballages are destocked separately from lines, with the same once-only flag; items outside
     * the structure or apiObjet are skipped but still flagged.
     */
    private void destockEmballagesOnFacture(RestoCommande commande, String structureId, String apiObjetId) {
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), structureId, apiObjetId);
        List<RestoCommandeEmballage> toDestock = emballages.stream()
                .filter(e -> !e.isStockDestocke())
                .filter(e -> e.getQuantite() > 1e-9)
                .toList();
        if (toDestock.isEmpty()) {
            return;
        }
        List<MouvementDetails> details = new ArrayList<>();
        for (RestoCommandeEmballage e : toDestock) {
            if (isBlank(e.getEmballageId())) {
                continue;
            }
            Equipement eq = equipementRepository
                    .findByIdAndStructureIdAndDeleteAtIsNull(e.getEmballageId(), structureId)
                    .orElse(null);
            // An emballage from another apiObjet is skipped, not destocked.
            if (eq == null || !Objects.equals(eq.getApiObjetId(), apiObjetId)) {
                continue;
            }
            details.add(buildDetail(
                    eq.getId(),
                    e.getQuantite(),
                    EquipementType.EMBALLAGE,
                    eq.getPrix(),
                    e.getPrixUnitaire(),
                    eq.getMargeProduit(),
                    commande.getClientId()
            ));
        }
        if (!details.isEmpty()) {
            String employerId = firstNonBlank(commande.getVendeurId(), commande.getUserAccountId());
            if (isBlank(employerId)) {
                throw new IllegalStateException(
                        "Impossible de déstocker les emballages de la commande #" + commande.getNumeroSequentiel()
                                + " : vendeur / utilisateur manquant"
                );
            }
            ensureOpeningStockBeforeDestock(details, employerId, structureId);
            boolean ok = mouvementStockService.insertMouvementStockVente(
                    true,
                    employerId,
                    structureId,
                    apiObjetId,
                    details
            );
            if (!ok) {
                throw new IllegalStateException(
                        "Échec du déstockage des emballages pour la commande #" + commande.getNumeroSequentiel()
                );
            }
        }
        for (RestoCommandeEmballage e : toDestock) {
            e.setStockDestocke(true);
        }
        emballageRepository.saveAll(toDestock);
    }

    private void appendMouvementsForLignes(
            List<RestoLigneCommande> lignes,
            String structureId,
            String apiObjetId,
            String clientId,
            List<MouvementDetails> standard,
            List<MouvementDetails> cocktailComposition) {

        for (RestoLigneCommande ligne : lignes) {
            appendMouvementDetailsForLigne(standard, cocktailComposition, ligne, structureId, apiObjetId, clientId);
        }
    }

    private void appendMouvementDetailsForLigne(
            List<MouvementDetails> details,
            List<MouvementDetails> cocktailComposition,
            RestoLigneCommande ligne,
            String structureId,
            String apiObjetId,
            String clientId) {

        if (isBlank(ligne.getPlatId())) {
            return;
        }

        Equipement plat = equipementRepository
                .findByIdAndStructureIdAndDeleteAtIsNull(ligne.getPlatId(), structureId)
                .orElse(null);

        if (plat == null) {
            return;
        }
        // The plat must belong to the same apiObjet as the commande; otherwise the line, options
        // included, destocks nothing.
        if (!Objects.equals(plat.getApiObjetId(), apiObjetId)) {
            return;
        }

        double qteCmd = ligne.getQuantite();
        if (qteCmd <= 1e-9) return;

        // Each type has its own destock path; other types add nothing for the main item, but their
        // options are still processed.
        if (plat.getEquipementType() == EquipementType.BOISSON) {
            appendBoissonMouvement(details, plat, ligne, qteCmd, clientId);
        } else if (plat.getEquipementType() == EquipementType.COCKTAIL) {
            appendCocktailDestock(details, cocktailComposition, plat, qteCmd, clientId);
        } else if (plat.getEquipementType() == EquipementType.PLAT) {
            appendPlatMouvement(details, plat, qteCmd, clientId);
        }

        appendOptionsMouvements(details, ligne, qteCmd, structureId, apiObjetId, clientId);
    }

    private void appendPlatMouvement(
            List<MouvementDetails> details,
            Equipement plat,
            double qteCmd,
            String clientId) {

        PlatQteMode mode = plat.getPlatQteMode();

        // In ingredient mode the plat itself is not decremented; its ingredients are, and its
        // count is refreshed afterwards from them.
        if (StockTrackedEquipements.decrementsIngredients(EquipementType.PLAT, mode)) {
            appendCompositionIngredients(details, plat, qteCmd, clientId);
            return;
        }

        if (!StockTrackedEquipements.isTracked(plat)) {
            return;
        }

        details.add(buildDetail(
                plat.getId(),
                qteCmd,
                EquipementType.PLAT,
                plat.getPrix(),
                plat.getCostumPrix(),
                plat.getMargeProduit(),
                clientId
        ));
    }

    private void appendCompositionIngredients(
            List<MouvementDetails> details,
            Equipement plat,
            double qteCmd,
            String clientId) {

        List<ProduitForfaits> ingredients =
                produitForfaitsService.getProduitForfaitsByForfaitId(plat.getId());

        for (ProduitForfaits pf : ingredients) {
            if (isBlank(pf.getEquipementId())) continue;

            double qteLigne = pf.getQteSelectionne() != null ? pf.getQteSelectionne() : 0.0;
            // Ingredient use scales with the ordered quantity: 0.2 per portion times 3 ordered
            // gives 0.6.
            double consume = qteLigne * qteCmd;
            if (consume <= 1e-9) continue;

            // An ingredient without a type is handled as PRODUIT, which also puts it in the
            // composition refresh.
            EquipementType type = pf.getEquipementType() != null
                    ? pf.getEquipementType()
                    : EquipementType.PRODUIT;

            details.add(buildDetail(
                    pf.getEquipementId(),
                    consume,
                    type,
                    pf.getPrix(),
                    pf.getCostumPrix(),
                    null,
                    clientId
            ));
        }
    }

}
