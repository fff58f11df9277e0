/*
 * Runs the till side of a sale: opening and closing a cash session, turning a basket into a new
 * invoice, and adding later payments to an existing invoice. processPayment first validates the
 * request. It checks the offert constraints, the seller's right to sell in the structure,
 * below-purchase-price permission and custom tier prices. It then gathers MouvementDetails for
 * plain lines and for every product inside a forfait, deletes a replaced invoice if one is given,
 * and writes one stock movement before creating the Facture and its transactions, vouchers,
 * additions and promo-code usage. processNouveauPayment only updates invoice totals and records
 * recovery payments, with no stock work. Both payment methods run in one transaction rolled back
 * on any Exception, and they start accounting by publishing ComptaAutoEvents rather than by
 * posting entries themselves.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.CodePromoUsage;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureBackdateAudit;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.AdditionRepository;
import com.pelralio.suite.store.repositories.CodePromoUsageRepository;
import com.pelralio.suite.store.repositories.CustomPriseRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FactureBackdateAuditRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AdditionService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.BonPaymentService;
import com.pelralio.suite.store.services.ClientService;
import com.pelralio.suite.store.services.CodePromoClientService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.FondCaisseService;
import com.pelralio.suite.store.services.MessageService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PannierService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.services.VenteOffertConstraints;
import com.pelralio.suite.store.services.VenteService;
import com.pelralio.suite.store.services.VenteSousPrixAchat;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import com.pelralio.suite.store.support.BackdateContext;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose fields are only injected collaborators, so nothing is shared between
 * calls except through those services and the static BackdateContext used by processPayment.
 */
@Service
@Slf4j
public class VenteServiceImpl implements VenteService {
    @Autowired
    private EquipementService equipementService;
    /**
     * Used only by comptabiliserFacture and comptabiliserPaiement to publish invoice and payment
     * accounting events; what listeners do with them, and when, is decided outside this class.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private StructureService structureService;
    
    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private StructureRepository structureRepository;
    @Autowired
    private MouvementStockRepository mouvementStockRepository;
    @Autowired
    private RapportVenteService rapportVenteService;
    @Autowired
    private FondCaisseService fondCaisseService;
    @Autowired
    private CodePromoClientService codePromoClientService;
    @Autowired
    private UserAccountRepository userAccountRepository;
    @Autowired
    private FactureService factureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private BonPaymentService bonPaymentService;
    @Autowired
    private MouvementStockService mouvementStockService;
    @Autowired
    private PricingFormulaService pricingFormulaService;
    @Autowired
    private ProduitForfaitsService produitForfaitsService;
    /**
     * Source of quantity-tier prices that validateCustomPriceForEquipement compares against the
     * price sent by the till.
     */
    @Autowired
    private CustomPriseRepository customPriseRepository;
    @Autowired
    private ClientService clientService;
    @Autowired
    private UserAccountService userAccountService;
    @Autowired
    private PannierService pannierService;
    @Autowired
    private AdditionService additionService;
    @Autowired
    private AdditionRepository additionRepository;
    @Autowired
    private FactureBackdateAuditRepository factureBackdateAuditRepository;
    /**
     * Holds at most one usage row per invoice, found by facture id, so repeated syncs on the same
     * invoice update that row instead of adding another.
     */
    @Autowired
    private CodePromoUsageRepository codePromoUsageRepository;
    /**
     * Consulted only when a basket is found to be sold below purchase price; the null check lets
     * the permission step be skipped without failing.
     */
    @Autowired
    private ApiAuthorizationService apiAuthorizationService;
    /**
     * Resolves the localized text of the below-purchase-price refusal from its message key.
     */
    @Autowired
    private MessageService messageService;


    /**
     * Retourne la date d'ouverture de la caisse (rapport de vente ouvert) pour l'utilisateur
     * et la structure donnees, sans effet de bord.
     */
    @Override
    public Optional<OffsetDateTime> getOuvertureCaisse(String userId, String structureId) {
        // Blank or null user ids are rejected before any lookup, so the repository is never
        // queried with an empty key.
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        Optional<UserAccount> userAccountOpt = userAccountRepository.findById(userId);
        if (userAccountOpt.isEmpty()) {
            throw new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userId);
        }

        // An explicit structure wins after trimming; a null or blank one falls back to the user's
        // own structure, so " S1 " is used as "S1" and "" uses the account's structureId.
        final String effectiveStructureId = (structureId != null && !structureId.trim().isEmpty())
                ? structureId.trim()
                : userAccountOpt.get().getStructureId();
        // Even this read-only lookup requires the user to hold a role in the chosen structure, so
        // asking about another structure throws IllegalArgumentException instead of returning
        // empty.
        validateUserCanSellInStructure(userId, effectiveStructureId);

        Optional<RapportVente> rapportVenteOpt = rapportVenteService.findRapportVenteOuvertByUserId(userId, effectiveStructureId);
        // No open report gives an empty Optional rather than an exception; callers treat that as a
        // closed till.
        return rapportVenteOpt.map(RapportVente::getDateOuvertureCaisse);
    }

    /**
     * Opens a till session for the user in the user's own structure. Zero is an accepted float
     * amount, only negative or null is refused, and a second opening while one report is still
     * open throws IllegalStateException. The RapportVente and its FondCaisse are written in the
     * same transaction, so a failure while saving the float also removes the report.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente ouvertureCaisse(String userId, Double montantFondCaisse) {
        // Validation des paramètres
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (montantFondCaisse == null || montantFondCaisse < 0) {
            throw new IllegalArgumentException("Le montant du fond de caisse doit être positif");
        }

        // Récupérer les informations de l'utilisateur
        Optional<UserAccount> userAccountOpt = userAccountRepository.findById(userId);
        if (userAccountOpt.isEmpty()) {
            throw new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userId);
        }
        UserAccount userAccount = userAccountOpt.get();
        // The structure always comes from the account here; unlike getOuvertureCaisse there is no
        // way to open a till in another structure.
        String structureId = userAccount.getStructureId();
        
        // Vérifier qu'il n'y a pas déjà un RapportVente ouvert pour cet utilisateur
        Optional<RapportVente> rapportVenteOuvertOpt = rapportVenteService.findRapportVenteOuvertByUserId(userId, structureId);
        if (rapportVenteOuvertOpt.isPresent()) {
            throw new IllegalStateException("Une caisse est déjà ouverte pour cet utilisateur");
        }
        
        // 1. Créer le RapportVente
        RapportVente rapportVente = new RapportVente();
        // A null closing date marks the report as open; fermetureCaisse is the step that sets it.
        rapportVente.setDateOuvertureCaisse(OffsetDateTime.now());
        rapportVente.setDateFermetureCaisse(null);
        rapportVente.setMontantFondDeCaisse(montantFondCaisse);
        // Cash counters start at zero; only the float carries the opening amount.
        rapportVente.setMontantCaisse(0.0);
        rapportVente.setMontantReelCaisse(0.0);
        String firstName = userAccount.getFirstName() != null ? userAccount.getFirstName() : "";
        String lastName = userAccount.getLastName() != null ? userAccount.getLastName() : "";

        // Missing names become empty strings before formatting, and trim removes the dangling
        // space, so a first name with a null last name is stored without a trailing blank.
        rapportVente.setFaitPar(String.format("%s %s",
                firstName,lastName).trim());
        rapportVente.setUserId(userId);
        rapportVente.setStructureId(userAccount.getStructureId());
        rapportVente.setApiObjetId(userAccount.getApiObjetId());
        
        // The report is saved before the float, and the saved instance is the one returned to the
        // caller.
        RapportVente savedRapportVente = rapportVenteService.createRapportVente(rapportVente);
        
        // 2. Créer le FondCaisse avec le même montant
        FondCaisse fondCaisse = new FondCaisse();
        // The opening float is stored with no payment type and the same amount as the report's
        // montantFondDeCaisse.
        fondCaisse.setPayementType(null);
        fondCaisse.setVendeurId(userId);
        fondCaisse.setMontantTotal(montantFondCaisse);
        fondCaisse.setApiObjetId(userAccount.getApiObjetId());
        fondCaisse.setStructureId(userAccount.getStructureId());
        
        fondCaisseService.createFondCaisse(fondCaisse);
        return savedRapportVente;
    }


    /**
     * Closes the user's open session in their own structure by stamping the closing time and the
     * counted cash. A counted amount of zero is accepted. Without an open report it throws
     * EntityNotFoundException, so closing twice fails on the second call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente fermetureCaisse(String userId, Double enCaisse) {
        // Validation des paramètres
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (enCaisse == null || enCaisse < 0) {
            throw new IllegalArgumentException("Le montant en caisse doit être positif");
        }
        
        // Récupérer les informations de l'utilisateur
        Optional<UserAccount> userAccountOpt = userAccountRepository.findById(userId);
        if (userAccountOpt.isEmpty()) {
            throw new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userId);
        }
        // The lookup uses the account's structure, so a session opened elsewhere cannot be closed
        // through this method.
        String structureId = userAccountOpt.get().getStructureId();
        
        // Récupérer le RapportVente ouvert pour cet utilisateur
        Optional<RapportVente> rapportVenteOuvertOpt = rapportVenteService.findRapportVenteOuvertByUserId(userId, structureId);
        if (rapportVenteOuvertOpt.isEmpty()) {
            throw new EntityNotFoundException("Aucune caisse ouverte trouvée pour cet utilisateur");
        }
        
        // Mettre à jour le RapportVente
        RapportVente rapportVente = rapportVenteOuvertOpt.get();
        rapportVente.setDateFermetureCaisse(OffsetDateTime.now());
        // Only the real counted amount is recorded; montantCaisse and the float are left as they
        // are on the report.
        rapportVente.setMontantReelCaisse(enCaisse);
        
        return rapportVenteService.updateRapportVente(rapportVente);
    }

    // Garder les updates de stats sur le code client
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void processCodePromoStats(Pannier pannier, CodePromoClient codePromoClient) {
        // Adds one sale to a promo code's running statistics: the rebate earned, the gross
        // invoiced total and a usage counter kept as text. An unknown code id throws
        // IllegalArgumentException. An expired code returns without changing anything.
        if (pannier == null) {
            throw new IllegalArgumentException("Le pannier est requis");
        }
        if (codePromoClient == null || codePromoClient.getId() == null || codePromoClient.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("Le code promo client est requis");
        }

        // The stored code is reloaded by id so the counters are added to persisted values, not to
        // whatever the caller sent.
        CodePromoClient existing = codePromoClientService.getCodePromoClientById(codePromoClient.getId())
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable avec l'ID: " + codePromoClient.getId()));

        // Expiry is checked against the current time; a code with no expiry date always passes.
        if (!isValidCodePromo(existing)) {
            return;
        }

        double totalFacture = 0.0;
        // When both amounts are present the gross total is rebuilt as net plus discount, each
        // clamped at zero: montantTotal 90 and remise 10 give 100. Otherwise the sum of line
        // prices is used.
        if (pannier.getMontantTotal() != null && pannier.getRemise() != null) {
            double net = Math.max(0.0, pannier.getMontantTotal());
            double rem = Math.max(0.0, pannier.getRemise());
            totalFacture = net + rem;
        } else {
            totalFacture = getTotalFacturePrise(pannier);
        }
        // In percent mode the rebate is a share of the gross total, so 5 on 100 gives 5.0;
        // otherwise the stored rebate is a fixed amount added as is, and a null rebate counts as
        // 0.
        double ristourne = existing.getRestournePercentMode() != null && existing.getRestournePercentMode()
                ? totalFacture * (existing.getRestourne() != null ? existing.getRestourne() : 0.0) / 100.0
                : (existing.getRestourne() != null ? existing.getRestourne() : 0.0);

        // Both totals accumulate, with null stored values treated as 0, so each call adds to what
        // earlier sales recorded.
        existing.setMontantAcquit((existing.getMontantAcquit() != null ? existing.getMontantAcquit() : 0.0) + ristourne);
        existing.setMontantTotal((existing.getMontantTotal() != null ? existing.getMontantTotal() : 0.0) + totalFacture);

        int utilisations = 0;
        try {
            // The abonnement text holds the usage count: "3" becomes "4", while blank, null or
            // unparsable text such as "x" restarts the count and stores "1".
            utilisations = Integer.parseInt(existing.getAbonnement() != null && !existing.getAbonnement().trim().isEmpty()
                    ? existing.getAbonnement().trim() : "0");
        } catch (NumberFormatException ignored) {
            utilisations = 0;
        }
        existing.setAbonnement(String.valueOf(utilisations + 1));

        codePromoClientService.updateCodePromoClient(existing);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetPrises(Facture facture) {
        if (facture == null) {
            throw new IllegalArgumentException("La facture est requise");
        }
    }

    /**
     * Keeps the invoice's single CodePromoUsage in step with the submitted code. With no code id,
     * an existing usage is stamped as reversed once and left otherwise unchanged. With a code, the
     * code's current fields and the amounts applied are copied into the usage. Invoices without an
     * id are ignored. An unknown code id throws IllegalArgumentException.
     */
    private void synchronizeCodePromoUsage(Facture facture, Pannier pannier, CodePromoClient submittedCode, Double submittedRemiseAmount) {
        if (facture == null || facture.getId() == null) {
            return;
        }
        Optional<CodePromoUsage> existingUsage = codePromoUsageRepository.findByFactureId(facture.getId());
        if (submittedCode == null || submittedCode.getId() == null || submittedCode.getId().isBlank()) {
            // An already reversed usage keeps its original reversal time; only an active one gets
            // stamped and saved.
            existingUsage.ifPresent(usage -> {
                if (usage.getReversedAt() == null) {
                    usage.setReversedAt(OffsetDateTime.now());
                    codePromoUsageRepository.save(usage);
                }
            });
            return;
        }

        CodePromoClient code = codePromoClientService.getCodePromoClientById(submittedCode.getId())
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable"));
        // Gross is rebuilt from the saved invoice as net plus discount, each clamped at zero, so
        // net 90 and remise 10 give brut 100.
        double net = Math.max(0.0, facture.getMontantTotal() != null ? facture.getMontantTotal() : 0.0);
        double totalRemise = Math.max(0.0, facture.getRemise() != null ? facture.getRemise() : 0.0);
        double brut = net + totalRemise;
        // The code's discount ceiling is either a percentage of gross or a fixed amount: 15 in
        // percent mode on brut 100 gives 15, and a negative value counts as 0.
        double remiseMax = Boolean.TRUE.equals(code.getRemisePercentMode())
                ? brut * Math.max(0.0, code.getRemise() != null ? code.getRemise() : 0.0) / 100.0
                : Math.max(0.0, code.getRemise() != null ? code.getRemise() : 0.0);
        // The applied discount is the smallest of the invoice discount, the code ceiling and the
        // submitted amount, with a null submission standing for the ceiling: remise 10, ceiling 15
        // and nothing submitted give 10, while a submitted 8 gives 8.
        double remiseAppliquee = Math.min(totalRemise, Math.min(remiseMax, Math.max(0.0,
                submittedRemiseAmount != null ? submittedRemiseAmount : remiseMax)));
        // The rebate is computed on gross like the discount ceiling, but it is not capped by the
        // invoice discount.
        double ristourneAppliquee = Boolean.TRUE.equals(code.getRestournePercentMode())
                ? brut * Math.max(0.0, code.getRestourne() != null ? code.getRestourne() : 0.0) / 100.0
                : Math.max(0.0, code.getRestourne() != null ? code.getRestourne() : 0.0);

        // Reusing the row found for this invoice is what keeps one usage per invoice when a sale
        // is edited or paid again.
        CodePromoUsage usage = existingUsage.orElseGet(CodePromoUsage::new);
        usage.setStructureId(facture.getStructureId());
        usage.setApiObjetId(facture.getApiObjetId());
        usage.setFactureId(facture.getId());
        usage.setCodePromoClientId(code.getId());
        // The code's promoter and value fields are copied onto the usage, so later edits to the
        // code do not change what this invoice records.
        usage.setCodePromoSnapshot(code.getCodePromo());
        usage.setCodePromoTypeSnapshot(code.getCodePromoType());
        usage.setNomPromoteurSnapshot(code.getNomDuPromoteur());
        usage.setTelephonePromoteurSnapshot(code.getNumeroDuPromoteur());
        usage.setEmailPromoteurSnapshot(code.getEmailPromoteur());
        usage.setDescriptionSnapshot(code.getDescription());
        usage.setRemiseValueSnapshot(code.getRemise());
        usage.setRemisePercentModeSnapshot(code.getRemisePercentMode());
        usage.setRistourneValueSnapshot(code.getRestourne());
        usage.setRistournePercentModeSnapshot(code.getRestournePercentMode());
        usage.setMontantFactureBrut(brut);
        usage.setMontantRemiseApplique(remiseAppliquee);
        usage.setMontantFactureNet(net);
        usage.setMontantRistourneApplique(ristourneAppliquee);
        // Backdated invoices keep their invoice date as the application time; the clock is used
        // only when the invoice has none.
        usage.setAppliedAt(facture.getCreateAt() != null ? facture.getCreateAt() : OffsetDateTime.now());
        // Clearing the reversal time reactivates a usage that an earlier sync without a code had
        // reversed.
        usage.setReversedAt(null);
        codePromoUsageRepository.save(usage);
    }

    /**
     * A code is usable when its id is not blank and its expiry is null or not before now; a code
     * expiring at exactly the current instant still passes.
     */
    private boolean isValidCodePromo(CodePromoClient codePromoClient) {
        return codePromoClient != null
                && codePromoClient.getId() != null
                && !codePromoClient.getId().trim().isEmpty()
                && (codePromoClient.getExpireAt() == null || !codePromoClient.getExpireAt().isBefore(OffsetDateTime.now()));
    }

    /**
     * Fallback gross total from the basket lines: the custom price wins over prix, a missing price
     * counts as 0 and a missing quantity as 1, so prix 20 with no quantity adds 20.
     */
    private double getTotalFacturePrise(Pannier pannier) {
        double somme = 0.0;
        if (pannier.getEquipements() != null) {
            for (Equipement equipement : pannier.getEquipements()) {
                double prixUnitaire = equipement.getCostumPrix() != null
                        ? equipement.getCostumPrix()
                        : (equipement.getPrix() != null ? equipement.getPrix() : 0.0);
                double qte = equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 1.0;
                somme += prixUnitaire * qte;
            }
        }
        return somme;
    }

    /**
     * Blocks a sale whose collected amounts fall under purchase price unless the user holds
     * CAISSE_VENDRE_SOUS_PRIX_ACHAT on the basket's structure. It runs before any write in
     * processPayment, so a refusal leaves stock and invoices untouched. Child lines of combined
     * items and quantities of 0.009 or less are left out of the check.
     */
    private void assertPeutVendreAuPrixEncaisse(Pannier pannier) {
        if (pannier == null || pannier.getEquipements() == null) {
            return;
        }
        List<VenteSousPrixAchat.Ligne> lignes = new ArrayList<>();
        double sommeRemisesLignes = 0.0;
        for (Equipement equipement : pannier.getEquipements()) {
            if (ligneFactureEnfant(equipement)) {
                continue;
            }
            double quantite = equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 0.0;
            if (quantite <= 0.009) {
                continue;
            }
            double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
            double marge = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
            // The line's own structure sets the TVA and the basket's structure is the fallback; an
            // unknown structure gives 0.
            double tva = resolveStructureTva(equipement.getStructureId() != null
                    ? equipement.getStructureId() : pannier.getStructureId());
            // A custom price counts only when it is set and not zero; otherwise the TTC price
            // comes from the pricing formula on purchase price, margin and TVA.
            double unitaire = equipement.getCostumPrix() != null && equipement.getCostumPrix() != 0.0
                    ? equipement.getCostumPrix()
                    : pricingFormulaService.computeSalePriceTtc(prixAchat, marge, tva);
            double remiseUnitaire = equipement.getRemisePrix() != null ? equipement.getRemisePrix() : 0.0;
            // Line discounts are totalled per unit times quantity so the global discount can be
            // separated from them: a discount of 2 on 3 units adds 6.
            sommeRemisesLignes += remiseUnitaire * quantite;
            lignes.add(new VenteSousPrixAchat.Ligne(unitaire, remiseUnitaire, equipement.getPrix(), quantite));
        }

        double stockee = pannier.getRemise() != null ? pannier.getRemise() : 0.0;
        // The stored basket discount and the summed line discounts go to
        // VenteSousPrixAchat.remiseGlobaleHorsLignes, and its result is passed to
        // encaisseSousPrixAchat together with the lines.
        double globale = VenteSousPrixAchat.remiseGlobaleHorsLignes(stockee, sommeRemisesLignes);
        if (!VenteSousPrixAchat.encaisseSousPrixAchat(lignes, globale)) {
            return;
        }
        // Permission is checked against the basket's structure, not each line's structure.
        if (apiAuthorizationService != null
                && apiAuthorizationService.hasPermissionOnStructure(pannier.getStructureId(),
                        RoleKey.CAISSE_VENDRE_SOUS_PRIX_ACHAT)) {
            return;
        }
        throw new IllegalArgumentException(messageService.get("vente.sous.prix.achat.refusee"));
    }

    /**
     * Returns the structure's TVA percentage, or 0 when the id is blank, the structure is unknown
     * or its TVA is null, since Optional.map turns a null value into empty.
     */
    private double resolveStructureTva(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId).map(Structure::getTva).orElse(0.0);
    }

    /**
     * Enforces zone-less custom tier prices: when a tier applies at the selected quantity, the
     * price sent must equal the tier price exactly. Lines with no id or no positive quantity are
     * not checked. The applicable tier is the one with the highest qteMin not above the quantity.
     * With tiers at 1 for 100 and 10 for 90, a quantity of 12 needs 90, so 95 throws, and a
     * quantity of 5 needs 100.
     */
    private void validateCustomPriceForEquipement(Equipement equipement) {
        if (equipement == null || equipement.getId() == null || equipement.getId().trim().isEmpty()) {
            return;
        }

        Double quantite = equipement.getQteSelectionne();
        if (quantite == null || quantite <= 0) {
            return;
        }

        Optional<CustomPrise> applicableCustomPrice = customPriseRepository
                .getAllCustomPrisesByEquipementIdAndDeleteAtIsNull(equipement.getId())
                .stream()
                .filter(customPrise -> customPrise.getZoneId() == null || customPrise.getZoneId().isBlank())
                .filter(customPrise -> customPrise.getQteMin() != null && quantite >= customPrise.getQteMin())
                .max(Comparator.comparing(CustomPrise::getQteMin));

        // With no tier reached, any price is accepted here; the below-purchase-price check still
        // applies.
        if (applicableCustomPrice.isEmpty()) {
            return;
        }

        CustomPrise customPrise = applicableCustomPrice.get();
        // The custom price sent by the till is compared when present, otherwise the line's prix.
        Double prixRecu = equipement.getCostumPrix() != null ? equipement.getCostumPrix() : equipement.getPrix();

        // Double.compare needs bit-for-bit equality, so 89.999 against a tier of 90 throws.
        if (prixRecu != null && Double.compare(prixRecu, customPrise.getPrix()) == 0) {
            return;
        }

        throw new IllegalArgumentException("Vous ne pouvez pas modifier le prix personaliser d'un produit");
    }

    /**
     * A user may sell in a structure only when at least one role link joins them to it; blank ids
     * and missing links throw IllegalArgumentException.
     */
    private void validateUserCanSellInStructure(String userId, String structureId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userAccountService.getRoleIdStructureIdsByUserAccountIdAndStructureId(userId, structureId).isEmpty()) {
            throw new IllegalArgumentException("L'utilisateur n'est pas autorisé à vendre dans cette structure");
        }
    }


    /**
     * Turns a basket into a new invoice, optionally replacing an earlier one and optionally
     * backdated. Checks come first, then stock: child lines are skipped, forfaits are expanded
     * into their products, and one sale movement is written for all lines. Only then are the
     * invoice, its lines, transactions, vouchers, additions, promo usage and backdate audit
     * created. Every exception reaches the caller as a RuntimeException, so the whole transaction
     * rolls back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Facture processPayment(ProcessPaymentRequest request, String additionId) {
        // Equipments created on the fly for SERVICE_DIRECT lines are kept here so they can be
        // emptied and soft-deleted once the invoice exists.
        List<Equipement> equipementCreatedList = new ArrayList<>();
        // Validation des paramètres
        if (request == null || request.getPannier() == null) {
            throw new IllegalArgumentException("La requête de paiement et le pannier sont requis");
        }

        // The offert rules run before any lookup, so a rejected request fails without touching the
        // database.
        enforceOffertConstraints(request);

        Pannier pannier = request.getPannier();
        validateUserCanSellInStructure(request.getEmployerId(), pannier.getStructureId());
        // The below-purchase-price check runs after the structure right check and before any
        // write.
        assertPeutVendreAuPrixEncaisse(pannier);
        
        // Initialiser les listes si nécessaire
        List<Transaction> selectedTransactions = request.getSelectedTransactions() != null 
                ? request.getSelectedTransactions() 
                : new ArrayList<>();
        CodePromoClient codePromoClient = request.getCodePromoClient();
        BonPayment bonRemboursement = request.getBonRemboursement();
        
        // Récupérer l'ancienne facture si fournie
        Facture oldFacture = request.getOldFacture();
        // A replaced invoice is loaded including deleted ones so that an already deleted or
        // restaurant invoice gives a clear error instead of "not found"; the seller must also be
        // allowed in that invoice's structure.
        if (oldFacture != null) {
            if (oldFacture.getId() == null || oldFacture.getId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'ancienne facture est requis pour mettre à jour la vente");
            }
            Facture factureExistante = factureService.getFactureByIdWithDeleted(oldFacture.getId())
                    .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + oldFacture.getId()));
            validateUserCanSellInStructure(request.getEmployerId(), factureExistante.getStructureId());
            if (factureExistante.getDeleteAt() != null) {
                throw new IllegalArgumentException("La facture à mettre à jour est déjà supprimée");
            }
            if (Boolean.TRUE.equals(factureExistante.getFromResto())) {
                throw new IllegalArgumentException("Impossible de modifier une facture issue du module restauration");
            }
        }
        
        // Vérifier si backdate est activé
        OffsetDateTime backdate = request.getBackdate();
        boolean isBackdate = backdate != null;

        // Backdating is opened before any write so that everything inside the try sees the
        // backdate; the finally block must end it on every path.
        if (isBackdate) {
            BackdateContext.begin(backdate);
        }

        try {
            // ============ 1. ANALYSER LES ÉQUIPEMENTS DU PANNIER ET METTRE À JOUR LE STOCK ============
            List<MouvementDetails> mouvementDetailsList = new ArrayList<>();

            // Traiter chaque équipement du pannier (quantité sortie stock + validation CUSTOM_PRISE).
            // Les lignes enfants de facture (combinés) ne génèrent pas de mouvement stock.
            if (pannier.getEquipements() != null) {
                for (Equipement equipement : pannier.getEquipements()) {
                    // Child lines of a combined item share their root line's stock, so they
                    // produce neither a movement nor a custom-price check.
                    if (ligneFactureEnfant(equipement)) {
                        continue;
                    }
                    // A wrong tier price throws here; anything already created for earlier lines,
                    // such as service equipments, is undone by the rollback.
                    validateCustomPriceForEquipement(equipement);
                    // A SERVICE_DIRECT line first becomes a real equipment with its own stock
                    // movement; the created equipment is removed again after the invoice is saved.
                    if(equipement.getEquipementType() != null && equipement.getEquipementType().equals(EquipementType.SERVICE_DIRECT)) {
                        equipementCreatedList.add(createServiceDirectVente(equipement,request.getEmployerId()));
                    }
                    // Every typed line except forfaits produces a movement; the type is compared
                    // by enum name, and a line with a null type produces none.
                    if (equipement.getEquipementType() != null && !equipement.getEquipementType().name().equals("FORFAITS")) {
                        // C'est un produit/service simple (pas un forfait)
                        // Ajouter les détails du mouvement
                        double quantite = equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 0.0;
                        // Lines with a missing, zero or negative quantity are dropped from the
                        // stock movement but still appear on the invoice.
                        if( quantite > 0 ){
                            MouvementDetails detail = new MouvementDetails();
                            detail.setEquipementId(equipement.getId());
                            detail.setQuantite(quantite);
                            detail.setEquipementType(equipement.getEquipementType());
                            Double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
                            Double marge = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
                            // TVA comes from the line's structure only, and a missing structure
                            // gives 0, which changes the formula price used for prixVente.
                            double tva = resolveStructureTva(equipement.getStructureId());
                            Double prixVente = equipement.getCostumPrix() != null && equipement.getCostumPrix() != 0.0
                                    ? equipement.getCostumPrix()
                                    : pricingFormulaService.computeSalePriceTtc(prixAchat, marge, tva);
                            detail.setPrixAchat(prixAchat);
                            detail.setMargeProduit(marge);
                            detail.setPrixVente(prixVente);
                            detail.setClientId(pannier.getClientId());
                            detail.setDeclinaisonId(equipement.getDeclinaisonId());
                            mouvementDetailsList.add(detail);
                        }
                    }
                }
            }

            // ============ 2. GÉRER LES FORFAITS ============
            if (pannier.getEquipements() != null) {
                for (Equipement forfait : pannier.getEquipements()) {
                    if (ligneFactureEnfant(forfait)) {
                        continue;
                    }
                    // Each forfait takes stock from its products: the product quantity is the
                    // forfait quantity times the product's quantity in the forfait, so 2 forfaits
                    // holding 3 units each withdraw 6.
                    if (forfait.getEquipementType() != null && forfait.getEquipementType().name().equals("FORFAITS")) {
                        // Récupérer les produits du forfait
                        List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(forfait.getId());

                        // Quantité du forfait sélectionnée
                        double qteForfait = forfait.getQteSelectionne() != null ? forfait.getQteSelectionne() : 0.0;
                        // The forfait's products use the basket's structure TVA, turned into a
                        // divisor: 18 percent gives 1.18.
                        double tvaPercent = resolveStructureTva(pannier.getStructureId());
                        double tvaDivisor = 1.0 + (tvaPercent / 100.0);

                        // Pour chaque produit du forfait, décrémenter le stock du produit individuel
                        for (ProduitForfaits produitForfait : produitForfaits) {
                            double quantiteADecrementer = qteForfait * (produitForfait.getQteSelectionne() != null ? produitForfait.getQteSelectionne() : 0.0);

                            if (quantiteADecrementer > 0) {
                                MouvementDetails detail = new MouvementDetails();
                                detail.setEquipementId(produitForfait.getEquipementId());
                                detail.setQuantite(quantiteADecrementer);
                                // A product with no stored type is moved as PRODUIT.
                                detail.setEquipementType(produitForfait.getEquipementType() != null
                                        ? produitForfait.getEquipementType()
                                        : EquipementType.PRODUIT);
                                Double prixAchat = produitForfait.getPrix() != null ? produitForfait.getPrix() : 0.0;
                                Double prixVente = produitForfait.getCostumPrix() != null ? produitForfait.getCostumPrix() : 0.0;
                                // The product's custom price is treated as TTC and brought back to
                                // HT; a missing custom price gives 0, which yields a negative
                                // margin.
                                double prixVenteHt = tvaDivisor > 0 ? prixVente / tvaDivisor : prixVente;
                                // Margin is a percentage of purchase price: a TTC price of 118 at
                                // 18 percent TVA gives an HT price of 100, and with purchase price
                                // 80 the margin is 25. A zero purchase price gives margin 0
                                // instead of dividing by zero.
                                double marge = prixAchat > 0 ? ((prixVenteHt - prixAchat) / prixAchat) * 100 : 0.0;
                                detail.setPrixAchat(prixAchat);
                                detail.setPrixVente(prixVente);
                                detail.setMargeProduit(marge);
                                detail.setClientId(pannier.getClientId());
                                mouvementDetailsList.add(detail);
                            }
                        }
                    }
                }
            }

            // Si une ancienne facture est fournie, on la supprime
            if (oldFacture != null && oldFacture.getId() != null && !oldFacture.getId().isEmpty()) {
                // The replaced invoice is deleted only after all movement details are built and
                // before the new movement and invoice, inside the same transaction.
                factureService.deleteFacture(oldFacture.getId(), "Suppression automatique lors de la mise a jour de la vente");
            }

            // Créer UN SEUL mouvement de stock pour tous les équipements
            if (!mouvementDetailsList.isEmpty()) {
                // All plain and forfait lines share a single sale movement; a missing
                // isRetraitNegative flag is passed as false.
                boolean isRetraitNegative = request.getIsRetraitNegative() != null ? request.getIsRetraitNegative() : false;
                mouvementStockService.insertMouvementStockVente(
                        isRetraitNegative,
                        request.getEmployerId(),
                        pannier.getStructureId(),
                        pannier.getApiObjetId(),
                        mouvementDetailsList
                );
            }

            // ============ 3. CRÉER LA FACTURE ET TOUTES LES ENTITÉS ============

            // 3.1. Créer la facture
            Facture facture = new Facture();
            facture.setNoteClient(pannier.getNoteClient());
            facture.setClientId(pannier.getClientId());
            facture.setCodePromo(codePromoClient != null ? codePromoClient.getCodePromo() : null);
            // A negative remaining amount is stored as 0, so overpaying 5 gives resteApayer 0
            // rather than -5.
            facture.setResteApayer(Math.max(0, pannier.getResteApayer()));
            facture.setMontantTotal(pannier.getMontantTotal());
            facture.setMontantRemis(pannier.getMontantRemis());
            facture.setMontantRecu(pannier.getMontantRecu());
            facture.setMontantTotalHt(pannier.getMontantTotalHt());
            facture.setStructureId(pannier.getStructureId());
            // The api object, status, recorder and hors-machine report come from factureToInsert,
            // while amounts, structure and seller ids come from the basket.
            facture.setApiObjetId(request.getFactureToInsert().getApiObjetId());
            facture.setVendeurId(pannier.getVendeurId());
            facture.setPrestataireId(pannier.getPrestataireId());
            facture.setPayementTypes(pannier.getPayementTypes());
            facture.setDeliveryStatus(pannier.getDeliveryStatus());
            facture.setFactureStatus(request.getFactureToInsert().getFactureStatus());
            facture.setRecordedBy(request.getFactureToInsert().getRecordedBy());
            facture.setHorsMachineRapportId(request.getFactureToInsert().getHorsMachineRapportId());
            // A backdated sale takes the backdate as its creation time; the audit at the end keeps
            // the real time of the change.
            facture.setCreateAt(isBackdate ? backdate : OffsetDateTime.now());
            facture.setEquipements(pannier.getEquipements());
            if (request.getFactureToInsert().getDevisId() != null
                    && !request.getFactureToInsert().getDevisId().isBlank()) {
                facture.setDevisId(request.getFactureToInsert().getDevisId());
            }
            // Client and seller are loaded from factureToInsert; a missing one makes orElseThrow
            // fail, and the catch below reports it as an encaissement error.
            Client client = clientService.justGetClientById(request.getFactureToInsert().getClientId()).orElseThrow();
            facture.setClient(client);
            UserAccount vendeur = userAccountService.getUserAccountById(request.getFactureToInsert().getVendeurId()).orElseThrow();
            facture.setVendeur(vendeur);
            facture.setDepositaireId(request.getFactureToInsert().getDepositaire() != null
                    ? request.getFactureToInsert().getDepositaire().getId() : null);
            facture.setDocumentLiee(request.getFactureToInsert().getDocumentLiee());
            facture.setRemise(pannier.getRemise());
            // The delivery date from factureToInsert takes priority over the basket's date.
            facture.setDateDeLivraison(request.getFactureToInsert().getDateDeLivraison() != null
                    ? request.getFactureToInsert().getDateDeLivraison()
                    : (pannier.getDateDeLivraison() != null ? pannier.getDateDeLivraison() : null));


            // Lines are inserted after the invoice is saved because they need its generated id.
            Facture savedFacture = factureService.createFacture(facture);
            List<Equipement> lignesFacture = facture.getEquipements();
            if (lignesFacture != null && !lignesFacture.isEmpty()) {
                factureService.insertFactureEquipements(savedFacture.getId(), lignesFacture);
                savedFacture.setEquipements(lignesFacture);
                // The invoice accounting event is published only for a PAYE invoice that has
                // lines; an unpaid invoice gets it later from processNouveauPayment when it
                // becomes PAYE.
                if (facture.getFactureStatus() == FactureStatus.PAYE) {
                    comptabiliserFacture(savedFacture);
                }
            }

            // 3.2. Créer les transactions sélectionnées
            if (!selectedTransactions.isEmpty()) {
                // Each submitted payment is copied onto the new invoice; a refund voucher used as
                // payment is disabled so it cannot be spent twice, and every payment publishes its
                // own accounting event.
                for (Transaction transaction : selectedTransactions) {
                    // Créer une nouvelle transaction basée sur celle fournie
                    Transaction newTransaction = getTransaction(transaction, pannier, savedFacture);

                    transactionService.createTransaction(newTransaction);
                    
                    // Si c'est un bon de remboursement, le désactiver
                    if (newTransaction.getPayementType() == PayementType.BON_DE_REMBOURSEMENT) {
                        bonPaymentService.disableBonPayment(newTransaction.getBonRembourssementId());
                    }
                    comptabiliserPaiement(savedFacture, newTransaction);
                }
            }
            
            // 3.3. Créer le bon de remboursement si nécessaire
            if (bonRemboursement != null) {
                BonPayment newBonPayment = getPayment(bonRemboursement, savedFacture);
                bonPaymentService.createBonPayment(newBonPayment);
            }
            // 3.4. Mettre à jour les additions liées à la même session courante si présente
            if (pannier.getCurrentSessionId() != null && !pannier.getCurrentSessionId().isBlank()) {
                List<Addition> additionsLiees = additionService.findAllByCurrentSessionId(pannier.getCurrentSessionId());
                for (Addition addition : additionsLiees) {
                    addition.setFactureId(savedFacture.getId());
                    addition.setPayementTypes(savedFacture.getPayementTypes());
                    addition.setFactureStatus(savedFacture.getFactureStatus());
                    addition.setDeliveryStatus(savedFacture.getDeliveryStatus());
                    additionRepository.save(addition);
                }
            } else if (additionId != null) {
                // A missing or deleted addition is ignored without error; when it exists, a basket
                // copy is saved and linked to it, and empty structure or api ids are filled from
                // the basket.
                Optional<Addition> additionOpt = additionRepository.findByIdAndDeleteAtIsNull(additionId);
                if(additionOpt.isPresent()) {
                    pannier.setFactureStatus(savedFacture.getFactureStatus());
                    Pannier panierCreated = pannierService.createPannier(pannier);
                    Addition addition = additionOpt.get();
                    addition.setStructureId(addition.getStructureId() != null && !addition.getStructureId().isBlank()
                            ? addition.getStructureId() : pannier.getStructureId());
                    addition.setApiObjetId(addition.getApiObjetId() != null && !addition.getApiObjetId().isBlank()
                            ? addition.getApiObjetId() : pannier.getApiObjetId());
                    addition.setFactureId(savedFacture.getId());
                    addition.setPanierId(panierCreated.getId());
                    addition.setPayementTypes(savedFacture.getPayementTypes());
                    addition.setFactureStatus(savedFacture.getFactureStatus());
                    addition.setDeliveryStatus(savedFacture.getDeliveryStatus());
                    additionRepository.save(addition);
                }
            }
            // A service-direct equipment only exists to carry this sale, so its remaining stock is
            // set to 0 before it is soft-deleted.
            for (Equipement equipement : equipementCreatedList) {
                // Équipement créé uniquement pour la vente libre : on vide son stock puis on le supprime
                equipement.setQteRestante(0.0);
                equipementRepository.save(equipement);
                equipementService.softDeleteEquipement(equipement.getId());
            }
            if (pannier.getEquipements() != null) {
                for ( Equipement equipement : pannier.getEquipements()) {
                    // Quote service lines are emptied of both initial and remaining quantity and
                    // soft-deleted unless already deleted; lines with no id or unknown ids are
                    // skipped.
                    if (equipement.getEquipementType() != null && equipement.getEquipementType().equals(EquipementType.DEVIS_SERVICE_DIRECT) && equipement.getId() != null && !equipement.getId().isBlank()) {
                        equipementRepository.findById(equipement.getId()).ifPresent(stored -> {
                            stored.setQteRestante(0.0);
                            stored.setQteInitial(0.0);
                            equipementRepository.save(stored);
                            if (stored.getDeleteAt() == null) {
                                equipementService.softDeleteEquipement(stored.getId());
                            }
                        });
                    }
                }
            }

            // 3.5. Enregistrer l'utilisation du code promo
            if (codePromoClient != null && codePromoClient.getId() != null && !codePromoClient.getId().trim().isEmpty()) {
                synchronizeCodePromoUsage(savedFacture, pannier, codePromoClient, request.getCodePromoRemiseAmount());
            }
            if (isBackdate) {
                // The audit row has a null old date because the invoice is new; its user falls
                // back to the seller when no employee id was given.
                FactureBackdateAudit audit = new FactureBackdateAudit();
                audit.setFactureId(savedFacture.getId());
                audit.setFactureReference(savedFacture.getReference());
                audit.setStructureId(savedFacture.getStructureId());
                audit.setUserId(request.getEmployerId() != null ? request.getEmployerId() : savedFacture.getVendeurId());
                audit.setOldDate(null);
                audit.setNewDate(backdate);
                audit.setSource("CAISSE");
                audit.setModifiedAt(OffsetDateTime.now());
                factureBackdateAuditRepository.save(audit);
            }

            return savedFacture;
            
        } catch (Exception e) {
            // Propager l'exception avec un message clair
            if (e instanceof IllegalArgumentException) {
                throw new RuntimeException(e.getMessage(), e);
            }
            throw new RuntimeException("Erreur lors de l'encaissement: " + e.getMessage(), e);
        } finally {
            // Ending the backdate here also runs when an error is thrown, so a later request on
            // the same context does not inherit this backdate.
            if (isBackdate) {
                BackdateContext.end();
            }
        }
    }

    /**
     * Ligne de facture rattachée à une ligne racine (combiné) : pas de stock ni de doublon comptable.
     */
    private static boolean ligneFactureEnfant(Equipement equipement) {
        // A line is a child of a combined item when it has a non-blank parent line id; a null line
        // counts as a root line.
        if (equipement == null) {
            return false;
        }
        String parentId = equipement.getParentFactureEquipementId();
        return parentId != null && !parentId.isBlank();
    }

    /**
     * Builds an unsaved sale withdrawal for a forfait product, typed PRODUIT when the product has
     * no type.
     */
    private static MouvementStock getMouvementStock(ProduitForfaits produitForfait, double quantiteADecrementer) {
        MouvementStock mouvement = new MouvementStock();
        mouvement.setEquipementId(produitForfait.getId());
        mouvement.setQuantite(quantiteADecrementer);
        mouvement.setEquipementType(produitForfait.getEquipementType() != null ? produitForfait.getEquipementType() : EquipementType.PRODUIT);
        mouvement.setMouvementRaisonType(MouvementStockRaisonType.vente);
        mouvement.setMouvementType(MouvementStockType.RETRAIT);
        return mouvement;
    }

    private static BonPayment getPayment(BonPayment bonRemboursement, Facture savedFacture) {
        // Delegates so that both payment methods build their vouchers in the same way.
        return getBonPayment(bonRemboursement, savedFacture);
    }

    private void comptabiliserFacture(Facture savedFacture) {
        // Publishes the invoice sale event with only the invoice id, so listeners reload whatever
        // else they need.
        eventPublisher.publishEvent(new ComptaAutoEvents.FactureVente(savedFacture.getId()));
    }

    private void comptabiliserPaiement(Facture savedFacture, Transaction transaction) {
        // Publishes the payment event with the invoice and transaction ids read from the object
        // passed in.
        eventPublisher.publishEvent(new ComptaAutoEvents.PaiementFacture(savedFacture.getId(), transaction.getId()));
    }


    /**
     * Copies a submitted payment onto the saved invoice. Empty api object, structure or sender
     * fields fall back to the basket: a sender id of "" becomes the basket's seller. The invoice
     * id and invoice status always come from the saved invoice, never from the request.
     */
    private static Transaction getTransaction(Transaction transaction, Pannier pannier, Facture savedFacture) {
        Transaction newTransaction = new Transaction();

        newTransaction.setComment(transaction.getComment());
        newTransaction.setApiObjetId(transaction.getApiObjetId() != null && !transaction.getApiObjetId().isEmpty()
                ? transaction.getApiObjetId() : pannier.getApiObjetId());
        newTransaction.setStructureId(transaction.getStructureId() != null && !transaction.getStructureId().isEmpty()
                ? transaction.getStructureId() : pannier.getStructureId());
        newTransaction.setSenderId(transaction.getSenderId() != null && !transaction.getSenderId().isEmpty()
                ? transaction.getSenderId() : pannier.getVendeurId());
        newTransaction.setReceiverId(transaction.getReceiverId());
        newTransaction.setComment(transaction.getComment());
        newTransaction.setSenderName(transaction.getSenderName());
        newTransaction.setReceiverName(transaction.getReceiverName());
        newTransaction.setMontant(transaction.getMontant());
        newTransaction.setPayementType(transaction.getPayementType());
        newTransaction.setTransactionType(transaction.getTransactionType());
        newTransaction.setFactureId(savedFacture.getId());
        newTransaction.setPrestataireId(transaction.getPrestataireId());
        newTransaction.setBonRembourssementId(transaction.getBonRembourssementId());
        newTransaction.setFactureStatus(savedFacture.getFactureStatus());
        return newTransaction;
    }

    /**
     * Adds payments to an existing invoice whose id travels in the basket id. It updates the
     * totals and status, records each new payment as a recovery by the current operator, and does
     * no stock work. The invoice accounting event fires only when the status moves to PAYE during
     * this call, so an invoice is never posted twice. Errors are wrapped into RuntimeException as
     * in processPayment.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Facture processNouveauPayment(ProcessPaymentRequest request) {
        // Validation des paramètres
        if (request == null || request.getPannier() == null) {
            throw new IllegalArgumentException("La requête de paiement et le pannier sont requis");
        }

        enforceOffertConstraints(request);

        Pannier pannier = request.getPannier();
        validateUserCanSellInStructure(request.getEmployerId(), pannier.getStructureId());

        // Initialiser les listes si nécessaire
        List<Transaction> selectedTransactions = request.getSelectedTransactions() != null
                ? request.getSelectedTransactions()
                : new ArrayList<>();
        CodePromoClient codePromoClient = request.getCodePromoClient();
        BonPayment bonRemboursement = request.getBonRemboursement();

        try {
            // ============ 1. VÉRIFIER ET RÉCUPÉRER L'EXISTANTE ============
            // L'ID de la facture est dans le pannier.id
            if (pannier.getId() == null || pannier.getId().isEmpty()) {
                throw new IllegalArgumentException("L'ID du pannier/facture est requis pour processNouveauPayment");
            }
            
            // Récupérer la facture existante
            Facture factureExistante = factureService.getFactureById(pannier.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Facture introuvable pour le nouveau paiement"));
            validateUserCanSellInStructure(request.getEmployerId(), factureExistante.getStructureId());
            // The status before the update is kept so the PAYE transition can be detected after
            // the update.
            FactureStatus statutAvant = factureExistante.getFactureStatus();

            // ============ 2. METTRE À JOUR LA FACTURE EXISTANTE ============
            Facture facture = new Facture();
            facture.setId(pannier.getId()); // Récupérer l'ID de la facture depuis le pannier
            // With no promo code the invoice gets an empty string, not null as in processPayment.
            facture.setCodePromo(codePromoClient != null ? codePromoClient.getCodePromo() : "");
            facture.setResteApayer(pannier.getResteApayer());
            facture.setMontantTotal(pannier.getMontantTotal());
            facture.setMontantRemis(pannier.getMontantRemis());
            facture.setMontantRecu(pannier.getMontantRecu());
            facture.setMontantTotalHt(pannier.getMontantTotalHt());
            facture.setFactureStatus(pannier.getFactureStatus());
            facture.setDeliveryStatus(pannier.getDeliveryStatus());
            facture.setPayementTypes(pannier.getPayementTypes());
            // The status from factureToInsert is set after the basket's status, so it is the one
            // that is saved.
            facture.setFactureStatus(request.getFactureToInsert().getFactureStatus());
            facture.setDeliveryStatus(pannier.getDeliveryStatus());
            facture.setUpdateAt(OffsetDateTime.now());

            // Sauvegarder la facture mise à jour (UPDATE)
            Facture updatedFacture = factureService.updateFacture(facture);

            // ============ 4. CRÉER LES PAIEMENTS (TRANSACTIONS) ============
            // Créer les transactions sélectionnées pour cette nouvelle session
            List<Transaction> paiementsCrees = new ArrayList<>();
            if (!selectedTransactions.isEmpty()) {
                for (Transaction transaction : selectedTransactions) {
                    // Ignorer les transactions déjà rattachées à cette facture
                    if (transaction.getFactureId() != null
                            && transaction.getFactureId().equals(updatedFacture.getId())) {
                        continue;
                    }
                    Transaction newTransaction = new Transaction();
                    newTransaction.setApiObjetId(transaction.getApiObjetId() != null && !transaction.getApiObjetId().isEmpty() 
                            ? transaction.getApiObjetId() : pannier.getApiObjetId());
                    newTransaction.setStructureId(transaction.getStructureId() != null && !transaction.getStructureId().isEmpty() 
                            ? transaction.getStructureId() : pannier.getStructureId());
                    newTransaction.setReceiverId(transaction.getReceiverId());
                    // Every payment added here is a recovery, and its sender comes from the
                    // current operator, not from the submitted transaction.
                    newTransaction.setIsRecouvrement(true);
                    applyCurrentOperatorToRecouvrementTransaction(newTransaction, pannier);
                    newTransaction.setComment(transaction.getComment());
                    newTransaction.setReceiverName(transaction.getReceiverName());
                    newTransaction.setMontant(transaction.getMontant());
                    newTransaction.setPayementType(transaction.getPayementType());
                    newTransaction.setTransactionType(transaction.getTransactionType());
                    newTransaction.setFactureId(updatedFacture.getId()); // Utiliser l'ID de la facture mise à jour
                    newTransaction.setBonRembourssementId(transaction.getBonRembourssementId());
                    newTransaction.setFactureStatus(updatedFacture.getFactureStatus());
                    
                    Transaction savedTransaction = transactionService.createTransaction(newTransaction);
                    paiementsCrees.add(savedTransaction);
                    
                    // Si c'est un bon de remboursement, le désactiver
                    if (savedTransaction.getPayementType() == PayementType.BON_DE_REMBOURSEMENT) {
                        // A refund voucher used to pay is disabled right after its transaction is
                        // saved.
                        bonPaymentService.disableBonPayment(savedTransaction.getBonRembourssementId());
                    }
                }
            }

            // The invoice event is published before any payment events, and only on the change to
            // PAYE; an invoice already PAYE beforehand gets only payment events.
            if (updatedFacture.getFactureStatus() == FactureStatus.PAYE
                    && statutAvant != FactureStatus.PAYE) {
                comptabiliserFacture(updatedFacture);
            }
            for (Transaction paiement : paiementsCrees) {
                comptabiliserPaiement(updatedFacture, paiement);
            }

            // ============ 5. CRÉER LE BON (si remboursement) ============
            if (bonRemboursement != null) {
                BonPayment newBonPayment = getBonPayment(bonRemboursement, updatedFacture);
                bonPaymentService.createBonPayment(newBonPayment);
            }

            // Lines, client, seller, prestataire and linked document are set on the returned
            // object after the update call, for the caller's response.
            updatedFacture.setEquipements(pannier.getEquipements());
            Client client = clientService.justGetClientById(request.getFactureToInsert().getClientId()).orElseThrow();
            updatedFacture.setClient(client);
            UserAccount vendeur = userAccountService.getUserAccountById(request.getFactureToInsert().getVendeurId()).orElseThrow();
            updatedFacture.setVendeur(vendeur);
            updatedFacture.setPrestataireId(request.getFactureToInsert().getPrestataireId());
            updatedFacture.setDocumentLiee(request.getFactureToInsert().getDocumentLiee());

            // Called even with no code, so dropping the code during this payment marks the
            // invoice's existing usage as reversed.
            synchronizeCodePromoUsage(updatedFacture, pannier, codePromoClient, request.getCodePromoRemiseAmount());
            return updatedFacture;
            
        } catch (Exception e) {
            // Propager l'exception avec un message clair
            if (e instanceof IllegalArgumentException) {
                throw new RuntimeException(e.getMessage(), e);
            }
            throw new RuntimeException("Erreur lors de l'encaissement: " + e.getMessage(), e);
        }

    }

    /**
     * Makes the basket's seller the sender of a recovery payment; the seller id is required. The
     * prestataire defaults to the seller. The sender name is the first name alone, and it stays
     * unset when the account cannot be found.
     */
    private void applyCurrentOperatorToRecouvrementTransaction(Transaction newTransaction, Pannier pannier) {
        String vendeurId = pannier.getVendeurId();
        if (vendeurId == null || vendeurId.isEmpty()) {
            throw new IllegalArgumentException("Le vendeur courant est requis pour un recouvrement");
        }

        String prestataireId = pannier.getPrestataireId();
        if (prestataireId == null || prestataireId.isEmpty()) {
            prestataireId = vendeurId;
        }

        newTransaction.setSenderId(vendeurId);
        newTransaction.setPrestataireId(prestataireId);
        userAccountService.getUserAccountById(vendeurId).ifPresent(vendeur -> {
            String firstName = vendeur.getFirstName() != null ? vendeur.getFirstName() : "";
            newTransaction.setSenderName(firstName);
        });
    }

    /**
     * Builds a new voucher from the submitted one, copying amount, flags and expiry. The invoice
     * id and reference always come from the invoice passed in.
     */
    private static BonPayment getBonPayment(BonPayment bonRemboursement, Facture updatedFacture) {
        BonPayment newBonPayment = new BonPayment();

        newBonPayment.setApiObjetId(bonRemboursement.getApiObjetId());
        newBonPayment.setStructureId(bonRemboursement.getStructureId());
        newBonPayment.setVendeurId(bonRemboursement.getVendeurId());
        newBonPayment.setFactureId(updatedFacture.getId());
        newBonPayment.setReferenceFacture(updatedFacture.getReference());
        newBonPayment.setMontant(bonRemboursement.getMontant());
        newBonPayment.setEnabled(bonRemboursement.getEnabled());
        newBonPayment.setNotPrinted(bonRemboursement.getNotPrinted());
        newBonPayment.setExpireAt(bonRemboursement.getExpireAt());
        return newBonPayment;
    }

    /**
     * Runs first in both payment methods, before any lookup or write, so requests that break the
     * offert rules fail early.
     */
    private void enforceOffertConstraints(ProcessPaymentRequest request) {
        VenteOffertConstraints.enforce(request);
    }

    /**
     * Prices a free-form service line with its structure's TVA, then creates it as an equipment
     * with a stock movement. processPayment calls this once per SERVICE_DIRECT line and later
     * empties and soft-deletes the equipment it returns.
     */
    @Override
    public Equipement createServiceDirectVente(Equipement equipement, String employeId) {
        log.info("equipement vente libre (SERVICE_DIRECT) : {}", equipement.getName());
        log.info("mouvement de stock à créer pour l'équipement {}", equipement.getName());
        ServiceDirectPricing.apply(equipement, resolveStructureTva(equipement.getStructureId()));
        return equipementService.createEquipementWithMouvementStock(equipement, employeId);
    }

    @Override
    public void verifyIfProductExist(String name, String structureId) {
        // The name match ignores case within one structure, so an existing product stops a
        // free-form sale and the seller must use a normal sale.
        Boolean exist = equipementRepository.existsByNameIgnoreCaseAndStructureId(name,structureId);
        if(exist) {
            throw new IllegalArgumentException("le produit est dejas enregistrer dans l'application. veuillez proceder a une vente normal");
        }
    }

}
