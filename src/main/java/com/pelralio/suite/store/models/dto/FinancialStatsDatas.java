/*
 * Carries a structure's financial figures for a period as a plain Lombok bean with getters,
 * setters, both constructors and a builder; it computes nothing itself. Any field the builder or
 * no-arg constructor leaves unset stays null, lists and nested reports included, unlike
 * RestoReportStats whose lists default to empty. Consumers therefore null-check each field before
 * use.
 */
package com.pelralio.suite.store.models.dto;

import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Transaction;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Financial analysis of a structure over a period (dashboard and sales report): amounts, stock
 * counts, expiry buckets, sparklines with their comparison values, breakdowns and raw lists.
 * Boxed types: null means "not computed" (the compare/previous values in particular).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FinancialStatsDatas {
    // Montants
    private Double enCaisse;
    private Double remiseTotal;
    private Double impayeTotal;
    private Double margeObserve;
    private Double margeTheorique;
    private Double depenses;
    private Double reglement;
    private Double bonCommande;
    private Double fondDeCaisse;
    private Double recetteTotal;
    private Double taxeADeduireRecette;
    private Double chiffreDaffaire;
    private Double totalVente;
    private Double totalTransactions;
    private Double totalVersement;
    private Double totalHorsMachine;
    private Double totalRistournes;
    private Double offert;
    private Double degustation;
    private Double modifPrix;
    private Double totalVenteProduitSortie;
    private Double totalAchatProduitSortie;
    private Double totalRecouvrement;

    // Stock
    private Double stockAmount;
    private Double stockMerchandiseAmount;
    private Double totalMargin;
    private Double qteArticles;
    /**
     * Stock counts are Integer while quantities and amounts are Double, so a count computed as a
     * long must be narrowed to fit.
     */
    private Integer nbrDesignation;
    private Integer stockNormal;
    private Integer alertStock;
    private Integer ruptureStock;

    // Péremption
    private Double dejaPerime;
    private Double encourDePermemtion;
    private Double encorBien;
    private Double totalPeremption;

    // Sparklines et comparaison avec la période précédente
    private String periodType;
    private Integer expectedPoints;
    private List<String> bucketLabels;
    /**
     * Sparkline series hold Integer values, unlike the Double amounts beside them, so fractional
     * amounts must be converted before being added.
     */
    private List<Integer> sparklineStockData;
    private List<Integer> sparklineRecetteData;
    private List<Integer> sparklineDepenseData;
    private List<Integer> sparklineMargeData;
    private List<Integer> sparklineImpayeData;
    /**
     * change, compare and previous values come in matching groups of five, for stock, recette,
     * depense(s), marge and impaye.
     */
    private Double changeStock;
    private Double changeRecette;
    private Double changeDepense;
    private Double changeMarge;
    private Double changeImpaye;
    private Double compareStock;
    private Double compareRecette;
    private Double compareDepenses;
    private Double compareMarge;
    private Double compareImpaye;
    private Double previousStock;
    private Double previousRecette;
    private Double previousDepenses;
    private Double previousMarge;
    private Double previousImpaye;

    /**
     * Boxed Boolean: Lombok generates getRapportFullMode() and getAsFourniseur() rather than
     * is-getters, and the values may be null, so test them with Boolean.TRUE.equals.
     */
    private Boolean rapportFullMode;
    private Boolean asFourniseur;

    // Décompositions
    private Map<String, Double> payementTypeStats;
    private List<CodePromoRistourneStats> ristournesParCode;
    /**
     * Rows are loose maps, so their keys and value types are not checked by the compiler; the same
     * holds for recouvrementList.
     */
    private List<Map<String, Object>> prestataireSummaryList;
    private List<ProduitStats> produitLePlusVenduList;
    private List<ProduitStats> produitLePlusRentableList;
    /**
     * The product breakdowns all share the ProduitStats type; which list a row belongs to is
     * decided by whoever builds the object.
     */
    private List<ProduitStats> produitStatsList;
    private List<ProduitStats> produitRemiseStatsList;
    private List<ProduitStats> produitStatsListFourniseur;
    private List<ProduitStats> produitsModifList;

    // Listes détaillées
    private List<RapportVente> derniersRapports;
    private List<Map<String, Object>> recouvrementList;
    private List<FactureEquipement> factureEquipementsList;
    private List<Facture> facturesList;
    private List<Facture> facturesOfferList;
    private List<Facture> facturesDegustationList;
    private List<Depense> depensesList;
    private List<FondCaisse> fondCaisseList;
    private List<Transaction> transactionList;
    private List<BonPayment> bonPaymentList;

    // Rapports par canal
    private StorefrontReportStats storefrontReport;
    /**
     * Each per-channel section is a nested object that may itself be null, even though its own
     * fields have defaults.
     */
    private DukaPayReportStats dukaPayReport;
    private RestoReportStats restoReport;
}
