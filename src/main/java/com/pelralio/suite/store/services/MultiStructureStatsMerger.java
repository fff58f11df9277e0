/*
 * Merges the financial analyses of several structures into one "all structures" result. merge
 * resolves the opened structure, the role and the user, and asks ApiAuthorizationService for the
 * allowed structures. It then runs the caller's single-structure computation once per structure on
 * a narrowed copy of the request and folds each result into the first with add. add sums plain
 * amounts, merges lists by key, and recomputes variations from the merged totals. Stock
 * designation counts cannot be summed per structure, so applyStockCounts recomputes them at the
 * end with SQL over all the selected structures at once.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.dto.CodePromoRistourneStats;
import com.pelralio.suite.store.models.dto.DukaPayReportStats;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.models.dto.ReportNamedStat;
import com.pelralio.suite.store.models.dto.RestoReportStats;
import com.pelralio.suite.store.models.dto.StorefrontReportStats;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Fusionne les analyses de plusieurs structures pour la vue "ensemble".
 *
 * <p>On calcule une analyse par structure, puis on les additionne champ par champ. Les variations
 * sont recalculees depuis les totaux fusionnes et les comptages de stock sont refaits sur
 * l'ensemble des structures.</p>
 */
@Service
public class MultiStructureStatsMerger {

  private final ApiAuthorizationService apiAuthorizationService;
  private final StructureRepository structureRepository;
  /**
   * Used only by applyStockCounts, for the cross-structure stock queries.
   */
  private final NamedParameterJdbcTemplate jdbc;

  public MultiStructureStatsMerger(ApiAuthorizationService apiAuthorizationService,
      StructureRepository structureRepository,
      NamedParameterJdbcTemplate jdbc) {
    this.apiAuthorizationService = apiAuthorizationService;
    this.structureRepository = structureRepository;
    this.jdbc = jdbc;
  }

  /**
   * @param request    requete d'analyse (structureId porte la structure ouverte, structureIds la
   *                   selection a fusionner)
   * @param singleRun  calcul d'une analyse pour UNE structure
   */
  public FinancialStatsDatas merge(FinancialStatsRequest request,
      Function<FinancialStatsRequest, FinancialStatsDatas> singleRun) {
    // The opened structure must exist; its abonnementId is what scopes the authorization check
    // below, so a missing one ends the merge with HTTP 400 before any computation.
    Structure current = structureRepository.findById(request.getStructureId())
        .orElseThrow(() -> new MultiStructureException(HttpStatus.BAD_REQUEST, "Structure ouverte introuvable"));
    String roleKey = request.getRoleKey();
    // A null or blank role falls back to the dashboard view role, so authorization always receives
    // a role key.
    if (roleKey == null || roleKey.isBlank()) {
      roleKey = RoleKey.DASHBOARD_VIEW.getName();
    }
    String userId = apiAuthorizationService.resolveUserId(request.getUserId());
    // Only the structures returned here are computed, so the loop covers the authorized list
    // rather than the raw structureIds of the request.
    List<Structure> structures = apiAuthorizationService.authorizeAtLeastTwo(
        userId, current.getAbonnementId(), roleKey, request.getStructureIds());

    FinancialStatsDatas merged = null;
    for (Structure structure : structures) {
      FinancialStatsRequest one = copyWithoutIds(request, structure.getId());
      FinancialStatsDatas part = singleRun.apply(one);
      // The first part becomes the accumulator and later parts are added into it in place, so the
      // objects from the first run are mutated and returned.
      merged = (merged == null) ? part : add(merged, part);
    }
    // With no structure to loop over, an empty analysis is returned; the stock counts are still
    // applied to it.
    if (merged == null) {
      merged = new FinancialStatsDatas();
    }
    applyStockCounts(merged, structures);
    return merged;
  }

  /** Copie de la requete pour une seule structure, sans la selection multiple. */
  private FinancialStatsRequest copyWithoutIds(FinancialStatsRequest source, String oneStructureId) {
    FinancialStatsRequest one = new FinancialStatsRequest();
    one.setStructureId(oneStructureId);
    one.setApiObjetId(source.getApiObjetId());
    one.setStartDate(source.getStartDate());
    one.setEndDate(source.getEndDate());
    one.setIncludeFactureEquipements(source.getIncludeFactureEquipements());
    one.setIncludeFactures(source.getIncludeFactures());
    one.setIncludeDepenses(source.getIncludeDepenses());
    one.setIncludeFondsCaisse(source.getIncludeFondsCaisse());
    one.setIncludeProduitsModifPrix(source.getIncludeProduitsModifPrix());
    one.setIncludeTransactions(source.getIncludeTransactions());
    one.setIncludeBonCommande(source.getIncludeBonCommande());
    one.setIncludeBonPayment(source.getIncludeBonPayment());
    one.setIncludeRecouvrement(source.getIncludeRecouvrement());
    one.setComputeStockStats(source.getComputeStockStats());
    one.setComputePeremptionStats(source.getComputePeremptionStats());
    one.setComputeDepenseStats(source.getComputeDepenseStats());
    one.setComputeProductStats(source.getComputeProductStats());
    one.setComputeSparklineStats(source.getComputeSparklineStats());
    one.setComputeChangesStats(source.getComputeChangesStats());
    one.setSelectedDepartementIds(source.getSelectedDepartementIds());
    one.setSelectedCategoryIds(source.getSelectedCategoryIds());
    one.setSelectedUserIds(source.getSelectedUserIds());
    one.setSelectedClientIds(source.getSelectedClientIds());
    one.setSelectedFournisseurIds(source.getSelectedFournisseurIds());
    one.setTypeFilterOptions(source.getTypeFilterOptions());
    one.setFilter(source.getFilter());
    one.setCodePromo(source.getCodePromo());
    one.setPrestataireIds(source.getPrestataireIds());
    one.setEquipementIds(source.getEquipementIds());
    one.setColumnFilters(source.getColumnFilters());
    one.setStructureIds(null);
    return one;
  }

  /** Addition champ par champ de deux analyses. Les nullables restent null s'ils sont null des deux cotes. */
  private FinancialStatsDatas add(FinancialStatsDatas s, FinancialStatsDatas r) {
    // Montants additifs simples
    s.setEnCaisse(sum(s.getEnCaisse(), r.getEnCaisse()));
    s.setRemiseTotal(sum(s.getRemiseTotal(), r.getRemiseTotal()));
    s.setImpayeTotal(sum(s.getImpayeTotal(), r.getImpayeTotal()));
    s.setMargeObserve(sum(s.getMargeObserve(), r.getMargeObserve()));
    s.setMargeTheorique(sum(s.getMargeTheorique(), r.getMargeTheorique()));
    s.setDepenses(sum(s.getDepenses(), r.getDepenses()));
    s.setReglement(sum(s.getReglement(), r.getReglement()));
    s.setBonCommande(sum(s.getBonCommande(), r.getBonCommande()));
    s.setFondDeCaisse(sum(s.getFondDeCaisse(), r.getFondDeCaisse()));
    s.setRecetteTotal(sum(s.getRecetteTotal(), r.getRecetteTotal()));
    s.setTaxeADeduireRecette(sum(s.getTaxeADeduireRecette(), r.getTaxeADeduireRecette()));
    s.setChiffreDaffaire(sum(s.getChiffreDaffaire(), r.getChiffreDaffaire()));
    s.setTotalVente(sum(s.getTotalVente(), r.getTotalVente()));
    s.setTotalTransactions(sum(s.getTotalTransactions(), r.getTotalTransactions()));
    s.setTotalVersement(sum(s.getTotalVersement(), r.getTotalVersement()));
    s.setTotalHorsMachine(sum(s.getTotalHorsMachine(), r.getTotalHorsMachine()));
    s.setTotalRistournes(sum(s.getTotalRistournes(), r.getTotalRistournes()));
    s.setOffert(sum(s.getOffert(), r.getOffert()));
    s.setDegustation(sum(s.getDegustation(), r.getDegustation()));
    s.setModifPrix(sum(s.getModifPrix(), r.getModifPrix()));
    s.setTotalVenteProduitSortie(sum(s.getTotalVenteProduitSortie(), r.getTotalVenteProduitSortie()));
    s.setTotalAchatProduitSortie(sum(s.getTotalAchatProduitSortie(), r.getTotalAchatProduitSortie()));
    s.setStockAmount(sum(s.getStockAmount(), r.getStockAmount()));
    s.setStockMerchandiseAmount(sum(s.getStockMerchandiseAmount(), r.getStockMerchandiseAmount()));
    s.setTotalMargin(sum(s.getTotalMargin(), r.getTotalMargin()));
    s.setQteArticles(sum(s.getQteArticles(), r.getQteArticles()));
    s.setDejaPerime(sum(s.getDejaPerime(), r.getDejaPerime()));
    s.setEncourDePermemtion(sum(s.getEncourDePermemtion(), r.getEncourDePermemtion()));
    s.setEncorBien(sum(s.getEncorBien(), r.getEncorBien()));
    s.setTotalPeremption(sum(s.getTotalPeremption(), r.getTotalPeremption()));
    s.setTotalRecouvrement(sum(s.getTotalRecouvrement(), r.getTotalRecouvrement()));

    // Nullables : somme si au moins une cote renseignee, sinon on garde null
    boolean anyCompare = s.getCompareRecette() != null || r.getCompareRecette() != null
        || s.getPreviousRecette() != null || r.getPreviousRecette() != null
        || s.getCompareStock() != null || r.getCompareStock() != null;
    s.setCompareStock(sumNullable(s.getCompareStock(), r.getCompareStock()));
    s.setCompareRecette(sumNullable(s.getCompareRecette(), r.getCompareRecette()));
    s.setCompareDepenses(sumNullable(s.getCompareDepenses(), r.getCompareDepenses()));
    s.setCompareMarge(sumNullable(s.getCompareMarge(), r.getCompareMarge()));
    s.setCompareImpaye(sumNullable(s.getCompareImpaye(), r.getCompareImpaye()));
    s.setPreviousStock(sumNullable(s.getPreviousStock(), r.getPreviousStock()));
    s.setPreviousRecette(sumNullable(s.getPreviousRecette(), r.getPreviousRecette()));
    s.setPreviousDepenses(sumNullable(s.getPreviousDepenses(), r.getPreviousDepenses()));
    s.setPreviousMarge(sumNullable(s.getPreviousMarge(), r.getPreviousMarge()));
    s.setPreviousImpaye(sumNullable(s.getPreviousImpaye(), r.getPreviousImpaye()));
    // Avec des donnees de comparaison, la variation se recalcule depuis les totaux fusionnes.
    if (anyCompare) {
      s.setChangeStock(changePercent(s.getCompareStock(), s.getPreviousStock()));
      s.setChangeRecette(changePercent(s.getCompareRecette(), s.getPreviousRecette()));
      s.setChangeDepense(changePercent(s.getCompareDepenses(), s.getPreviousDepenses()));
      s.setChangeMarge(changePercent(s.getCompareMarge(), s.getPreviousMarge()));
      s.setChangeImpaye(changePercent(s.getCompareImpaye(), s.getPreviousImpaye()));
    } else {
      // Without comparison data the change values are summed and stay null when both sides are
      // null.
      s.setChangeStock(sumNullable(s.getChangeStock(), r.getChangeStock()));
      s.setChangeRecette(sumNullable(s.getChangeRecette(), r.getChangeRecette()));
      s.setChangeDepense(sumNullable(s.getChangeDepense(), r.getChangeDepense()));
      s.setChangeMarge(sumNullable(s.getChangeMarge(), r.getChangeMarge()));
      s.setChangeImpaye(sumNullable(s.getChangeImpaye(), r.getChangeImpaye()));
    }

    // Decomposition par mode de paiement
    s.setPayementTypeStats(sumMap(s.getPayementTypeStats(), r.getPayementTypeStats()));

    // Sparklines : somme point a point (les points manquants comptent pour 0)
    s.setSparklineRecetteData(sumIntList(s.getSparklineRecetteData(), r.getSparklineRecetteData()));
    s.setSparklineDepenseData(sumIntList(s.getSparklineDepenseData(), r.getSparklineDepenseData()));
    s.setSparklineMargeData(sumIntList(s.getSparklineMargeData(), r.getSparklineMargeData()));
    s.setSparklineImpayeData(sumIntList(s.getSparklineImpayeData(), r.getSparklineImpayeData()));
    s.setSparklineStockData(sumIntList(s.getSparklineStockData(), r.getSparklineStockData()));
    // Bucket labels and period type are taken from the first side that has them, since every
    // structure is run over the same dates.
    if (s.getBucketLabels() == null || s.getBucketLabels().isEmpty()) {
      s.setBucketLabels(r.getBucketLabels());
    }
    if (s.getPeriodType() == null || s.getPeriodType().isBlank()) {
      s.setPeriodType(r.getPeriodType());
    }
    // Keeps the other side's expected point count when this side has none; otherwise it follows
    // the merged recette sparkline length, e.g. 7 and 10 points merge to 10.
    if (s.getExpectedPoints() == null && r.getExpectedPoints() != null) {
      s.setExpectedPoints(r.getExpectedPoints());
    } else if (s.getSparklineRecetteData() != null) {
      s.setExpectedPoints(s.getSparklineRecetteData().size());
    }

    // Produits : on additionne par produit (code-barres, a defaut le nom)
    s.setProduitLePlusVenduList(sortedDesc(mergeProduits(s.getProduitLePlusVenduList(), r.getProduitLePlusVenduList()), ProduitStats::getQuantite));
    s.setProduitLePlusRentableList(sortedDesc(mergeProduits(s.getProduitLePlusRentableList(), r.getProduitLePlusRentableList()), ProduitStats::getMargeTotal));
    s.setProduitStatsList(mergeProduits(s.getProduitStatsList(), r.getProduitStatsList()));

    // Ristournes par code promo
    s.setRistournesParCode(mergeRistournes(s.getRistournesParCode(), r.getRistournesParCode()));

    // Rapports secondaires
    s.setStorefrontReport(addStorefront(s.getStorefrontReport(), r.getStorefrontReport()));
    s.setDukaPayReport(addDuka(s.getDukaPayReport(), r.getDukaPayReport()));
    s.setRestoReport(addResto(s.getRestoReport(), r.getRestoReport()));

    // Listes brutes (factures/depenses) : concatenees
    s.setFacturesList(concat(s.getFacturesList(), r.getFacturesList()));
    s.setDepensesList(concat(s.getDepensesList(), r.getDepensesList()));
    return s;
  }

  /**
   * Comptage de stock au niveau designation (code-barres distinct a travers les structures).
   * Non additionnable par structure : un meme code-barres peut exister dans plusieurs.
   */
  private void applyStockCounts(FinancialStatsDatas merged, List<Structure> structures) {
    // Spring expands the id list into the IN (:ids) placeholder.
    MapSqlParameterSource params = new MapSqlParameterSource(
        "ids", structures.stream().map(Structure::getId).toList());
    String base = "SELECT count(*) FROM (\n"
        + "  SELECT btrim(code_bar) FROM equipement\n"
        + "  WHERE delete_at IS NULL AND structure_id IN (:ids)\n"
        + "    AND equipement_type = 'PRODUIT' AND btrim(coalesce(code_bar, '')) <> ''\n"
        + "  GROUP BY btrim(code_bar)\n";
    Integer nbrDesignation = jdbc.queryForObject(base + ") d\n", params, Integer.class);
    // A barcode is out of stock when any of its rows, in any structure, has a remaining quantity
    // at or below 0 (null counts as 0).
    Integer ruptureStock = jdbc.queryForObject(base
        + "  HAVING bool_or(coalesce(qte_restante, 0) <= 0)\n) d\n", params, Integer.class);
    // A barcode is on alert when any row has a positive quantity that is at or below its alert
    // threshold.
    Integer alertStock = jdbc.queryForObject(base
        + "  HAVING bool_or(coalesce(qte_restante, 0) > 0\n"
        + "    AND coalesce(qte_restante, 0) <= coalesce(qte_alert_stock, 0))\n) d\n", params, Integer.class);
    merged.setNbrDesignation(nbrDesignation);
    merged.setRuptureStock(ruptureStock);
    merged.setAlertStock(alertStock);
    // One barcode can be out of stock in one structure and on alert in another, so both counts can
    // include it. For example, 10 designations, 4 out of stock and 7 on alert give -1, which the
    // clamp below raises to 0.
    int normal = (nbrDesignation == null ? 0 : nbrDesignation)
        - (ruptureStock == null ? 0 : ruptureStock)
        - (alertStock == null ? 0 : alertStock);
    merged.setStockNormal(Math.max(normal, 0));
  }

  /**
   * LinkedHashMap keeps the order in which keys first appear, left list first.
   */
  private List<ProduitStats> mergeProduits(List<ProduitStats> left, List<ProduitStats> right) {
    Map<String, ProduitStats> map = new LinkedHashMap<>();
    addProduits(map, left);
    addProduits(map, right);
    return new ArrayList<>(map.values());
  }

  private List<ProduitStats> sortedDesc(List<ProduitStats> list, Function<ProduitStats, Double> key) {
    // reverseOrder gives descending values and nullsLast pushes products with no value to the end;
    // the list passed in is sorted in place and returned.
    list.sort(Comparator.comparing(key, Comparator.nullsLast(Comparator.reverseOrder())));
    return list;
  }

  private void addProduits(Map<String, ProduitStats> map, List<ProduitStats> list) {
    if (list == null) {
      return;
    }
    for (ProduitStats item : list) {
      // The "bar:" and "nom:" prefixes keep a barcode from colliding with an identical product
      // name; a blank reference falls back to the name, and a null name yields the key "nom:null".
      String key = (item.getReferenceProduit() == null || item.getReferenceProduit().isBlank())
          ? "nom:" + item.getNom()
          : "bar:" + item.getReferenceProduit().trim();
      ProduitStats existing = map.get(key);
      if (existing == null) {
        // The first item seen for a key is stored as is and becomes the accumulator, so its other
        // fields come from that first structure.
        map.put(key, item);
      } else {
        // Only quantity, total margin, total price and sold-article count are summed, with null
        // counted as 0.
        existing.setQuantite(sum(existing.getQuantite(), item.getQuantite()));
        existing.setMargeTotal(sum(existing.getMargeTotal(), item.getMargeTotal()));
        existing.setPrixTotal(sum(existing.getPrixTotal(), item.getPrixTotal()));
        existing.setNbreArticleVendu(sum(existing.getNbreArticleVendu(), item.getNbreArticleVendu()));
      }
    }
  }

  private List<CodePromoRistourneStats> mergeRistournes(List<CodePromoRistourneStats> left, List<CodePromoRistourneStats> right) {
    Map<String, CodePromoRistourneStats> map = new LinkedHashMap<>();
    addRistournes(map, left);
    addRistournes(map, right);
    return new ArrayList<>(map.values());
  }

  private void addRistournes(Map<String, CodePromoRistourneStats> map, List<CodePromoRistourneStats> list) {
    if (list == null) {
      return;
    }
    for (CodePromoRistourneStats item : list) {
      // Groups by promo code text, falling back to the promo id when the code is null; both null
      // yields a null key, which LinkedHashMap accepts.
      String key = item.codePromo() == null ? item.codePromoId() : item.codePromo();
      CodePromoRistourneStats existing = map.get(key);
      if (existing == null) {
        map.put(key, item);
      } else {
        // The entry is a record, so a replacement is built that keeps the first entry's id, code,
        // type and promoter, with summed uses and summed amounts (null amounts count as 0).
        double totalMontant = (existing.totalRistournes() == null ? 0d : existing.totalRistournes())
            + (item.totalRistournes() == null ? 0d : item.totalRistournes());
        map.put(key, new CodePromoRistourneStats(
            existing.codePromoId(), existing.codePromo(), existing.type(),
            existing.nomPromoteur(), existing.nombreUtilisations() + item.nombreUtilisations(), totalMontant));
      }
    }
  }

  /**
   * A null side returns the other side unchanged; otherwise the left report is updated in place.
   * The same rule holds for addDuka and addResto.
   */
  private StorefrontReportStats addStorefront(StorefrontReportStats s, StorefrontReportStats r) {
    if (s == null) return r;
    if (r == null) return s;
    s.setRecues(s.getRecues() + r.getRecues());
    s.setPayees(s.getPayees() + r.getPayees());
    s.setEnAttente(s.getEnAttente() + r.getEnAttente());
    s.setEchouees(s.getEchouees() + r.getEchouees());
    s.setTerminees(s.getTerminees() + r.getTerminees());
    s.setCaFacture(s.getCaFacture() + r.getCaFacture());
    s.setCaPipelineNonFacture(s.getCaPipelineNonFacture() + r.getCaPipelineNonFacture());
    return s;
  }

  private DukaPayReportStats addDuka(DukaPayReportStats s, DukaPayReportStats r) {
    if (s == null) return r;
    if (r == null) return s;
    s.setEncaissementsPos(s.getEncaissementsPos() + r.getEncaissementsPos());
    s.setVitrinePayee(s.getVitrinePayee() + r.getVitrinePayee());
    s.setVitrinePayeeNonFacturee(s.getVitrinePayeeNonFacturee() + r.getVitrinePayeeNonFacturee());
    return s;
  }

  private RestoReportStats addResto(RestoReportStats s, RestoReportStats r) {
    if (s == null) return r;
    if (r == null) return s;
    s.setCommandesEncaissees(s.getCommandesEncaissees() + r.getCommandesEncaissees());
    s.setCommandesAnnulees(s.getCommandesAnnulees() + r.getCommandesAnnulees());
    s.setCommandesOuvertes(s.getCommandesOuvertes() + r.getCommandesOuvertes());
    s.setChiffreAffaires(s.getChiffreAffaires() + r.getChiffreAffaires());
    s.setMontantPaye(s.getMontantPaye() + r.getMontantPaye());
    s.setReste(s.getReste() + r.getReste());
    // Top dishes and drinks are merged by name, so the same item sold in several structures ends
    // up as one entry.
    s.setTopPlats(mergeNamed(s.getTopPlats(), r.getTopPlats()));
    s.setTopBoissons(mergeNamed(s.getTopBoissons(), r.getTopBoissons()));
    return s;
  }

  private List<ReportNamedStat> mergeNamed(List<ReportNamedStat> left, List<ReportNamedStat> right) {
    Map<String, ReportNamedStat> map = new LinkedHashMap<>();
    addNamed(map, left);
    addNamed(map, right);
    return new ArrayList<>(map.values());
  }

  private void addNamed(Map<String, ReportNamedStat> map, List<ReportNamedStat> list) {
    if (list == null) {
      return;
    }
    for (ReportNamedStat item : list) {
      // A null name is keyed as the empty string, so all unnamed items merge into one entry.
      String key = item.getName() == null ? "" : item.getName();
      ReportNamedStat existing = map.get(key);
      if (existing == null) {
        map.put(key, item);
      } else {
        existing.setAmount(existing.getAmount() + item.getAmount());
        existing.setCount(existing.getCount() + item.getCount());
      }
    }
  }

  /**
   * Always returns a new map, never null. Keys from the right that are new are appended after the
   * left keys, and shared keys have their values added, e.g. {cash: 10} and {cash: 5, card: 3}
   * give {cash: 15, card: 3}.
   */
  private Map<String, Double> sumMap(Map<String, Double> left, Map<String, Double> right) {
    Map<String, Double> result = new LinkedHashMap<>();
    if (left != null) {
      result.putAll(left);
    }
    if (right != null) {
      right.forEach((k, v) -> result.merge(k, v, Double::sum));
    }
    return result;
  }

  /**
   * When one side is null the other list itself is returned, not a copy.
   */
  private List<Integer> sumIntList(List<Integer> left, List<Integer> right) {
    if (left == null) {
      return right;
    }
    if (right == null) {
      return left;
    }
    int size = Math.max(left.size(), right.size());
    List<Integer> result = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      // Missing or null points count as 0, so unequal lengths are padded: [1, 2, 3] plus [4, 5]
      // gives [5, 7, 3].
      int a = i < left.size() && left.get(i) != null ? left.get(i) : 0;
      int b = i < right.size() && right.get(i) != null ? right.get(i) : 0;
      result.add(a + b);
    }
    return result;
  }

  /**
   * Always returns a new list, empty when both sides are null.
   */
  private <T> List<T> concat(List<T> left, List<T> right) {
    List<T> result = new ArrayList<>();
    if (left != null) {
      result.addAll(left);
    }
    if (right != null) {
      result.addAll(right);
    }
    return result;
  }

  /**
   * Null counts as 0, so the result is never null; two nulls give 0.0, which is why sumNullable
   * exists for optional fields.
   */
  private Double sum(Double a, Double b) {
    return (a == null ? 0d : a) + (b == null ? 0d : b);
  }

  private Double sumNullable(Double a, Double b) {
    if (a == null && b == null) {
      return null;
    }
    return sum(a, b);
  }

  /**
   * A zero previous value cannot be divided by, so the change is 0 when both are 0 and 100 when
   * only the current value is non-zero. Otherwise, for example, current 150 and previous 100 give
   * (150 - 100) / 100 * 100 = 50.
   */
  private Double changePercent(Double current, Double previous) {
    double cur = current == null ? 0d : current;
    double prev = previous == null ? 0d : previous;
    if (prev == 0d) {
      return cur == 0d ? 0d : 100d;
    }
    return ((cur - prev) / prev) * 100d;
  }

}
