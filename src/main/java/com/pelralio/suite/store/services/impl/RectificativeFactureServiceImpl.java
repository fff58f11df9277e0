/*
 * Replaces an issued invoice with a new corrective invoice built from a submitted cart, and keeps
 * the payment chain, stock, promo codes, delivery notes and accounting consistent. `rectifier`
 * locks and validates the original, then gathers the active sale transactions of the whole
 * replacement chain through its root id. It splits the proposed payment modes into a reallocation
 * of money already collected and new complement payments, and checks the open accounting period.
 * It then applies the reallocation and stock deltas, creates and links the corrective invoice, and
 * issues a refund voucher or complement transactions. Everything runs in one transaction, so any
 * thrown exception undoes all writes before the accounting events are handled.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.dto.ExerciceComptableDto;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.BonLivraisonEquipement;
import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.BondLivraison;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.CodePromoUsage;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ImpayeEventType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.CodePromoUsageRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.TransactionRepository;
import com.pelralio.suite.store.repositories.compta.SaisieComptableRepository;
import com.pelralio.suite.store.services.BonPaymentService;
import com.pelralio.suite.store.services.BondLivraisonService;
import com.pelralio.suite.store.services.CodePromoClientService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.ImpayeHistoriqueService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.RectificativeFactureService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.services.VenteOffertConstraints;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import com.pelralio.suite.store.services.compta.ExerciceComptableService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RectificativeFactureServiceImpl implements RectificativeFactureService {
    /**
     * Amounts and quantities within 0.01 of each other are treated as equal, both through `proche`
     * and in every threshold test. Because the comparison is `<=`, a gap of exactly 0.01 still
     * counts as equal, and amounts of 0.01 or less count as zero.
     */
    private static final double TOLERANCE = 0.01;

    private final FactureRepository factureRepository;
    private final FactureEquipementRepository factureEquipementRepository;
    private final FactureService factureService;
    private final TransactionRepository transactionRepository;
    private final TransactionService transactionService;
    private final MouvementStockService mouvementStockService;
    private final ProduitForfaitsService produitForfaitsService;
    private final EquipementRepository equipementRepository;
    private final BonPaymentService bonPaymentService;
    private final CodePromoUsageRepository codePromoUsageRepository;
    private final CodePromoClientService codePromoClientService;
    private final BondLivraisonService bondLivraisonService;
    private final ImpayeHistoriqueService impayeHistoriqueService;
    private final ExerciceComptableService exerciceComptableService;
    /**
     * Read only by `venteDejaPassee`, to learn whether any invoice of the chain already has a
     * posted sale.
     */
    private final SaisieComptableRepository saisieComptableRepository;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Serialises the payment snapshot written by `photo`.
     */
    private final ObjectMapper objectMapper;

    /**
     * Used only to load the original invoice under a pessimistic write lock.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public RectificativeFactureServiceImpl(FactureRepository factureRepository,
                                           FactureEquipementRepository factureEquipementRepository,
                                           FactureService factureService,
                                           TransactionRepository transactionRepository,
                                           TransactionService transactionService,
                                           MouvementStockService mouvementStockService,
                                           ProduitForfaitsService produitForfaitsService,
                                           EquipementRepository equipementRepository,
                                           BonPaymentService bonPaymentService,
                                           CodePromoUsageRepository codePromoUsageRepository,
                                           CodePromoClientService codePromoClientService,
                                           BondLivraisonService bondLivraisonService,
                                           ImpayeHistoriqueService impayeHistoriqueService,
                                           ExerciceComptableService exerciceComptableService,
                                           SaisieComptableRepository saisieComptableRepository,
                                           ApplicationEventPublisher eventPublisher,
                                           ObjectMapper objectMapper) {
        this.factureRepository = factureRepository;
        this.factureEquipementRepository = factureEquipementRepository;
        this.factureService = factureService;
        this.transactionRepository = transactionRepository;
        this.transactionService = transactionService;
        this.mouvementStockService = mouvementStockService;
        this.produitForfaitsService = produitForfaitsService;
        this.equipementRepository = equipementRepository;
        this.bonPaymentService = bonPaymentService;
        this.codePromoUsageRepository = codePromoUsageRepository;
        this.codePromoClientService = codePromoClientService;
        this.bondLivraisonService = bondLivraisonService;
        this.impayeHistoriqueService = impayeHistoriqueService;
        this.exerciceComptableService = exerciceComptableService;
        this.saisieComptableRepository = saisieComptableRepository;
        this.eventPublisher = eventPublisher;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the saved corrective invoice, already linked to the original through
     * `remplaceFactureId` and to the chain root. Checks that read the whole request come before
     * any write, so a rejected request normally leaves nothing to roll back. Events are published
     * last, after every database change in this transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Facture rectifier(ProcessPaymentRequest request) {
        // A cart and a non-blank id for the invoice being replaced are required before anything is
        // read.
        if (request == null || request.getPannier() == null
                || request.getOldFacture() == null
                || request.getOldFacture().getId() == null
                || request.getOldFacture().getId().isBlank()) {
            throw new IllegalArgumentException("La facture à rectifier est requise");
        }
        VenteOffertConstraints.enforce(request);
        String factureId = request.getOldFacture().getId().trim();
        // The write lock lasts until the transaction ends. A concurrent rectification of the same
        // invoice waits, then finds `remplaceeParFactureId` already set and fails the check below.
        Facture originale = entityManager.find(Facture.class, factureId, LockModeType.PESSIMISTIC_WRITE);
        if (originale == null) throw new IllegalArgumentException("Facture introuvable");
        if (originale.getDeleteAt() != null) {
            throw new IllegalArgumentException("Une facture supprimée ne peut pas être rectifiée");
        }
        if (Boolean.TRUE.equals(originale.getFromResto())) {
            throw new IllegalArgumentException("Impossible de modifier une facture issue du module restauration");
        }
        // An invoice without a number counts as not issued and cannot be corrected.
        if (originale.getNoFacture() == null || originale.getNoFacture().isBlank()) {
            throw new IllegalArgumentException("Une facture sans numéro n'est pas émise");
        }
        // Only the last invoice of a chain can be replaced, so each chain stays a single line from
        // its root to its newest invoice.
        if (originale.getRemplaceeParFactureId() != null && !originale.getRemplaceeParFactureId().isBlank()) {
            throw new IllegalArgumentException("Cette facture est déjà remplacée. Rectifiez la dernière facture de la chaîne.");
        }

        Pannier pannier = request.getPannier();
        // A cart without a total is treated as a total of 0.
        double nouveauTotal = pannier.getMontantTotal() == null
                ? 0.0
                : pannier.getMontantTotal().doubleValue();
        // The requested status comes from `factureToInsert` and is null when that object is
        // absent.
        FactureStatus statutDemande = request.getFactureToInsert() != null
                ? request.getFactureToInsert().getFactureStatus()
                : null;
        // The rectification is "offered" when OFFERT or DEGUSTATION is requested, or when no
        // status is requested and the original had one of them. Requesting any other status on an
        // offered original makes it a normal, paid sale again.
        boolean offerte = statutDemande == FactureStatus.OFFERT || statutDemande == FactureStatus.DEGUSTATION
                || (statutDemande == null
                && (originale.getFactureStatus() == FactureStatus.OFFERT
                || originale.getFactureStatus() == FactureStatus.DEGUSTATION));

        // The chain root is the original's stored root, or the original's own id when it is the
        // first invoice of its chain.
        String racine = originale.getChaineRacineId() != null && !originale.getChaineRacineId().isBlank()
                ? originale.getChaineRacineId()
                : originale.getId();
        // Sale transactions of every invoice in the chain, not only the original, are gathered
        // here. Money collected on earlier versions therefore still counts toward the new total.
        List<Transaction> encaissementsChaine = transactionRepository.findVentesByChaineRacine(racine);
        // Soft-deleted transactions are dropped, and the rest are ordered by creation date with
        // undated ones last. `ancreDeDecoupe` and `publierCompta` rely on this order.
        List<Transaction> encaissementsActifs = encaissementsChaine.stream()
                .filter(t -> t.getDeleteAt() == null)
                .sorted(RectificativeFactureServiceImpl::comparerDateEncaissement)
                .toList();
        // Only the original's own positive payments are kept here; they feed the one-time payment
        // snapshot.
        List<Transaction> encaissementsOrigine = encaissementsActifs.stream()
                .filter(t -> originale.getId().equals(t.getFactureId()))
                .filter(t -> t.getMontant() != null && t.getMontant() > TOLERANCE)
                .toList();
        // Total already collected across the chain; null amounts are skipped.
        double dejaEncaisseChaine = encaissementsActifs.stream()
                .map(Transaction::getMontant).filter(Objects::nonNull)
                .mapToDouble(Double::doubleValue).sum();

        // Offered invoices take no payment modes. `lireModes` drops lines of 0.01 or less and maps
        // a null type to ESPECE.
        List<MontantMode> proposes = offerte ? List.of() : lireModes(request.getSelectedTransactions());
        double sommeProposes = proposes.stream().mapToDouble(MontantMode::montant).sum();
        List<MontantMode> reallocation = new ArrayList<>();
        List<MontantMode> complements = new ArrayList<>();
        // With money already collected, the proposals must either equal the collected amount
        // exactly (pure reallocation), or equal a larger new total. In the second case `repartir`
        // splits them. Example: 100 collected, new total 150, proposals cash 80 + card 70, gives a
        // reallocation of cash 80 + card 20 and a card complement of 50. Any other sum is
        // rejected, including submitting no modes at all.
        if (!offerte && dejaEncaisseChaine > TOLERANCE) {
            if (proche(sommeProposes, dejaEncaisseChaine)) {
                reallocation.addAll(proposes);
            } else if (nouveauTotal > dejaEncaisseChaine + TOLERANCE
                    && proche(sommeProposes, nouveauTotal)) {
                repartir(proposes, dejaEncaisseChaine, reallocation, complements);
            } else {
                throw new IllegalArgumentException("La somme des modes de l'encaissement déjà fait doit rester égale au montant déjà encaissé");
            }
        } else if (!offerte && sommeProposes > TOLERANCE) {
            if (sommeProposes > nouveauTotal + TOLERANCE) {
                throw new IllegalArgumentException("La somme des modes de l'encaissement déjà fait doit rester égale au montant déjà encaissé");
            }
            complements.addAll(proposes);
        }
        double sommeComplements = complements.stream()
                .mapToDouble(MontantMode::montant).sum();
        // A mode change means the per-type totals of the active chain payments differ from those
        // of the reallocation, either by a type present on only one side or by an amount gap above
        // tolerance.
        boolean modeChange = !offerte
                && !encaissementsActifs.isEmpty()
                && !memesModes(grouper(encaissementsActifs), grouperModes(reallocation));

        // The current date must fall inside the open accounting period. So must the original date
        // of every existing payment whose type will change, because its accounting entry gets
        // reclassified.
        exigerExerciceOuvert(originale.getStructureId(), OffsetDateTime.now());
        for (Transaction transaction : transactionsDontLeModeChange(encaissementsActifs, reallocation)) {
            exigerExerciceOuvert(originale.getStructureId(), transaction.getCreateAt());
        }

        // Stock quantities before and after the change, with packages expanded into components and
        // services left out. A positive difference means more goods leave stock.
        Map<String, Double> ancienStock = quantitesStock(
                factureEquipementRepository.findAllByFactureId(originale.getId()), null);
        Map<String, Double> nouveauStock = quantitesStockPannier(pannier);
        Map<String, Double> ecarts = ecarts(ancienStock, nouveauStock);
        // Increases for removed catalogue items are rejected here, before any payment, stock or
        // invoice write.
        controlerEcartsStock(ecarts, originale.getStructureId());
        // Line quantities keep packages and services as single lines. Their differences decide
        // whether a complementary delivery note is needed.
        Map<String, Double> anciennesLignes = quantitesLignes(
                factureEquipementRepository.findAllByFactureId(originale.getId()));
        Map<String, Double> nouvellesLignes = quantitesLignesPannier(pannier);
        boolean quantitesChangees = !prochesMaps(anciennesLignes, nouvellesLignes);

        // The snapshot of the original's payments is written only when none exists yet, so an
        // earlier snapshot is never overwritten.
        if (!encaissementsOrigine.isEmpty()
                && (originale.getEncaissementPhoto() == null
                || originale.getEncaissementPhoto().isBlank())) {
            originale.setEncaissementPhoto(photo(encaissementsOrigine));
        }

        // The reallocation runs when the per-type totals change or when any reallocation line was
        // proposed. It can still update amounts and ids when the totals per type are unchanged.
        if (modeChange || !reallocation.isEmpty()) {
            appliquerReallocation(encaissementsActifs, reallocation, originale);
        }
        appliquerEcartStock(ecarts, originale, request);

        // Balance still due on the corrective invoice, floored at 0 and always 0 when offered.
        // Example: total 150, 100 collected, 30 in complements gives 20 still due.
        double reste = offerte ? 0.0
                : Math.max(0.0, nouveauTotal - dejaEncaisseChaine - sommeComplements);
        // The draft status is derived from this balance and the complements, so `reste` must be
        // computed before the draft.
        Facture brouillon = brouillon(originale, pannier, request, reste, offerte,
                statutDemande, sommeComplements);
        Facture rectificative = factureService.createFacture(brouillon);
        List<Equipement> lignes = pannier.getEquipements() == null
                ? List.of()
                : pannier.getEquipements();
        // Cart lines are stored under the new invoice id. An empty cart creates an invoice with no
        // lines.
        if (!lignes.isEmpty()) {
            factureService.insertFactureEquipements(rectificative.getId(), lignes);
            rectificative.setEquipements(lignes);
        }

        // The two invoices are linked both ways; a blank reference is stored as null rather than
        // as an empty string.
        String reference = rectificative.getReference();
        originale.setRemplaceeParFactureId(rectificative.getId());
        originale.setRemplaceeParReference(reference != null && !reference.isBlank() ? reference : null);
        factureRepository.save(originale);
        // The corrective invoice inherits the chain root and starts with no successor, which makes
        // it the only invoice of the chain that can be corrected next.
        rectificative.setRemplaceFactureId(originale.getId());
        rectificative.setChaineRacineId(racine);
        rectificative.setRemplaceeParFactureId(null);
        rectificative.setRemplaceeParReference(null);
        rectificative = factureRepository.save(rectificative);

        // Money already collected plus complements beyond the new total becomes a refund voucher.
        // Example: 100 collected, new total 70, no complements gives a voucher of 30.
        double excedent = offerte ? 0.0
                : Math.max(0.0, dejaEncaisseChaine + sommeComplements - nouveauTotal);
        if (excedent > TOLERANCE) {
            // A voucher supplied in the request is used as the base, but its structure, invoice,
            // reference, amount and enabled flag are overwritten here.
            BonPayment bon = request.getBonRemboursement() != null
                    ? request.getBonRemboursement() : new BonPayment();
            bon.setStructureId(originale.getStructureId());
            bon.setApiObjetId(originale.getApiObjetId());
            bon.setVendeurId(request.getEmployerId() != null
                    ? request.getEmployerId() : originale.getVendeurId());
            bon.setFactureId(rectificative.getId());
            bon.setReferenceFacture(rectificative.getReference());
            bon.setMontant(excedent);
            bon.setEnabled(true);
            bonPaymentService.createBonPayment(bon);
        }

        // Each complement becomes a new sale transaction on the corrective invoice, paid to its
        // client. Its creation date is left to the transaction service instead of being copied
        // from an older payment. The created transactions are kept so that their payment events go
        // out after the accounting events.
        List<Transaction> complementsCrees = new ArrayList<>();
        for (MontantMode complement : complements) {
            Transaction neuve = new Transaction();
            neuve.setStructureId(originale.getStructureId());
            neuve.setApiObjetId(originale.getApiObjetId());
            neuve.setFactureId(rectificative.getId());
            neuve.setMontant(complement.montant());
            neuve.setPayementType(complement.type());
            neuve.setTransactionType("VENTE");
            neuve.setSenderId(request.getEmployerId() != null
                    ? request.getEmployerId() : originale.getVendeurId());
            neuve.setSenderName(complement.senderName());
            neuve.setReceiverId(rectificative.getClientId());
            neuve.setFactureStatus(rectificative.getFactureStatus());
            neuve.setPreserveCreateAt(false);
            complementsCrees.add(transactionService.createTransaction(neuve));
        }

        // Promo codes are left untouched for offered invoices.
        traiterPromo(originale, rectificative, request, offerte);
        // A complementary delivery note is created only when line quantities changed and the
        // original already has at least one delivery note. The first note returned becomes its
        // parent.
        if (quantitesChangees) {
            List<BondLivraison> bons = bondLivraisonService
                    .getAllBondLivraisonsWithFactureIdAndStructureId(
                    originale.getId(), originale.getStructureId());
            if (bons != null && !bons.isEmpty()) {
                creerBonComplementaire(rectificative,
                        originalesOuNouvelles(anciennesLignes, nouvellesLignes),
                        bons.get(0).getId());
            }
        }
        // The original's stored balance due (0 when null) is recorded under a REPLACEMENT event in
        // the unpaid history. It is passed twice, with 0.0 between the two values.
        double soldeHistorique = originale.getResteApayer() == null
                ? 0.0 : originale.getResteApayer().doubleValue();
        impayeHistoriqueService.recordEvent(originale.getStructureId(), originale.getId(),
                ImpayeEventType.REMPLACEMENT, soldeHistorique, 0.0, soldeHistorique,
                null, OffsetDateTime.now());

        // Évènements compta publiés une fois les modifications en base effectuées.
        publierCompta(originale, rectificative, modeChange, encaissementsActifs,
                dejaEncaisseChaine, nouveauTotal);

        // One payment event is published per created complement, each carrying the corrective
        // invoice id and the new transaction id.
        for (Transaction complement : complementsCrees) {
            eventPublisher.publishEvent(new ComptaAutoEvents.PaiementFacture(
                    rectificative.getId(), complement.getId()));
        }
        return rectificative;
    }

    /**
     * Émet les évènements de remise en cohérence comptable de la rectification.
     * <ul>
     *   <li>écart : si une vente de la chaîne est déjà comptabilisée et que le total change →
     *       écart de vente ; sinon, si la rectificative est payée → comptabilisation de sa vente.</li>
     *   <li>reclassement du mode d'encaissement modifié.</li>
     *   <li>changement de client avec un solde encore ouvert.</li>
     * </ul>
     */
    private void publierCompta(Facture originale, Facture rectificative, boolean modeChange,
                               List<Transaction> encaissementsOrigine, double dejaEncaisse,
                               double nouveauTotal) {
        // The list parameter named `encaissementsOrigine` receives every active payment of the
        // chain, sorted by date, from `rectifier`.
        boolean venteDeja = venteDejaPassee(originale);
        double ancienTotal = originale.getMontantTotal() == null
                ? 0.0 : originale.getMontantTotal().doubleValue();

        if (venteDeja) {
            // When a sale is already posted, an unchanged total (within tolerance) publishes no
            // sale event at all. Without a posted sale, an unpaid or partly paid corrective
            // invoice publishes none either.
            if (Math.abs(nouveauTotal - ancienTotal) > TOLERANCE) {
                eventPublisher.publishEvent(new ComptaAutoEvents.EcartVente(rectificative.getId()));
            }
        } else if (rectificative.getFactureStatus() == FactureStatus.PAYE) {
            // Aucune vente de la chaîne n'est encore comptabilisée : on comptabilise la rectificative.
            eventPublisher.publishEvent(new ComptaAutoEvents.FactureVenteIdempotente(rectificative.getId()));
        }
        if (modeChange && !encaissementsOrigine.isEmpty()) {
            // Le reclassement part du premier encaissement actif de la chaîne.
            eventPublisher.publishEvent(new ComptaAutoEvents.ReclassementMode(
                    encaissementsOrigine.get(0).getId()));
        }
        // Changement de client : seul le solde ouvert avant rectification est transféré.
        String ancienClient = originale.getClientId();
        String nouveauClient = rectificative.getClientId();
        // Balance left open before the change, floored at 0. Example: old total 200 with 50
        // collected across the chain gives 150, which moves to the new client when the client
        // changes.
        double soldeOuvertAvant = Math.max(0.0, ancienTotal - dejaEncaisse);
        if (ancienClient != null && nouveauClient != null
                && !ancienClient.equals(nouveauClient) && soldeOuvertAvant > TOLERANCE) {
            eventPublisher.publishEvent(new ComptaAutoEvents.EcartClient(
                    rectificative.getId(), ancienClient, soldeOuvertAvant));
        }
    }

    /** Vrai si une vente (n'importe quelle facture de cette chaîne) a déjà été saisie en comptabilité. */
    private boolean venteDejaPassee(Facture originale) {
        // The chain is walked backwards through `remplaceFactureId`, checking each invoice for a
        // posted sale.
        Facture curseur = originale;
        int garde = 0;
        // The guard caps the walk at 50 invoices, so a cyclic chain cannot loop forever; reaching
        // the cap returns false.
        while (curseur != null && garde++ < 50) {
            if (saisieComptableRepository.existsVenteComptabilisee(
                    curseur.getStructureId(), curseur.getId())) {
                return true;
            }
            String precedente = curseur.getRemplaceFactureId();
            if (precedente == null || precedente.isBlank()) return false;
            // A predecessor id that no longer resolves ends the walk with false.
            curseur = factureRepository.findById(precedente).orElse(null);
        }
        return false;
    }

    /**
     * Throws unless the date lies within the structure's open period, with both bounds inclusive.
     * A null date is checked as today.
     */
    private void exigerExerciceOuvert(String structureId, OffsetDateTime dateEncaissement) {
        ExerciceComptableDto exercice = exerciceComptableService.getExerciceOuvert(structureId);
        LocalDate date = dateEncaissement == null
                ? LocalDate.now() : dateEncaissement.toLocalDate();
        if (date.isBefore(exercice.getDateDebut()) || date.isAfter(exercice.getDateFin())) {
            throw new IllegalArgumentException("La date d'opération " + date
                    + " n'est pas comprise dans l'exercice ouvert « "
                    + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }
    }

    /**
     * Applique la répartition des encaissements voulue par l'utilisateur : les transactions
     * identifiées prennent le type et le montant proposés ; les lignes sans identifiant se
     * rattachent à une ancre, qu'elles remplacent si elle n'est pas encore couverte ou à côté
     * de laquelle elles créent une nouvelle ligne le même jour.
     * <p>
     * Les encaissements entièrement repris sont supprimés. Le total encaissé et le montant de
     * chaque jour doivent rester inchangés.
     */
    private void appliquerReallocation(List<Transaction> originaux, List<MontantMode> modes,
                                       Facture originale) {
        // Without existing payments or proposals there is nothing to redistribute.
        if (originaux.isEmpty() || modes.isEmpty()) {
            return;
        }
        // Only transactions with a non-blank id take part: they are indexed, given a start amount
        // (null treated as 0) and a start type.
        Map<String, Transaction> parId = indexer(originaux);
        Map<String, Double> montantInitial = montantsInitiaux(originaux);
        Map<String, Double> montantPrevu = new LinkedHashMap<>(montantInitial);
        Map<String, PayementType> typePrevu = new LinkedHashMap<>();
        for (Transaction origine : originaux) {
            if (origine.getId() != null && !origine.getId().isBlank()) {
                typePrevu.put(origine.getId(), origine.getPayementType());
            }
        }
        Set<String> idsCouverts = new java.util.HashSet<>();
        List<MontantMode> decoupes = new ArrayList<>();

        // A proposal that names a known transaction takes over that transaction's amount and type.
        // If several proposals name the same id, the last one wins. A proposal naming an unknown
        // id is treated as a split line.
        for (MontantMode mode : modes) {
            Transaction existante = transactionProposee(parId, mode);
            if (existante == null) {
                decoupes.add(mode);
                continue;
            }
            montantPrevu.put(existante.getId(), mode.montant());
            typePrevu.put(existante.getId(), mode.type());
            idsCouverts.add(existante.getId());
        }

        // Une ligne de répartition sans id reprend son ancre si celle-ci n'est pas encore
        // couverte ; sinon elle devient une nouvelle ligne de la journée de son ancre.
        List<LigneDecoupe> lignesCreees = new ArrayList<>();
        // Each split line is anchored on a transaction that has an id; a split line without such
        // an anchor rejects the whole request.
        for (MontantMode decoupe : decoupes) {
            Transaction ancre = ancreDeDecoupe(originaux, decoupe.type());
            if (ancre == null || ancre.getId() == null || ancre.getId().isBlank()) {
                throw new IllegalArgumentException(
                        "Une ligne de répartition sans ancre ne peut pas être enregistrée");
            }
            if (!idsCouverts.contains(ancre.getId())) {
                montantPrevu.put(ancre.getId(), decoupe.montant());
                typePrevu.put(ancre.getId(), decoupe.type());
                idsCouverts.add(ancre.getId());
                continue;
            }
            lignesCreees.add(new LigneDecoupe(ancre, decoupe));
        }

        double sommeInitiale = montantInitial.values().stream().mapToDouble(Double::doubleValue).sum();
        double sommeLignesCreees = lignesCreees.stream().mapToDouble(ligne -> ligne.mode().montant()).sum();
        // Total that the covered transactions plus the new lines will hold after the
        // redistribution.
        double sommeCouverture = sommeLignesCreees;
        for (String id : idsCouverts) sommeCouverture += montantPrevu.getOrDefault(id, 0.0);

        // An uncovered transaction is deleted when the covered side, minus the other originals,
        // equals its own amount. That means its money has moved entirely onto other lines.
        // Example: A cash 60 and B card 40, with a proposal of A card 100: the covered total is
        // 100, the others sum to 60, and 40 is taken from B, so B is deleted.
        Set<String> aSupprimer = new java.util.HashSet<>();
        for (Transaction origine : originaux) {
            if (origine.getId() == null || idsCouverts.contains(origine.getId())) continue;
            double montant = montantInitial.getOrDefault(origine.getId(), 0.0);
            double sommeAutresOriginaux = sommeInitiale - montant;
            double repris = sommeCouverture - sommeAutresOriginaux;
            if (montant > TOLERANCE && proche(repris, montant)) aSupprimer.add(origine.getId());
        }

        // The amounts left after the planned deletions must still add up to the original total
        // collected.
        double sommeFinale = sommeLignesCreees;
        for (Transaction origine : originaux) {
            if (origine.getId() != null && !aSupprimer.contains(origine.getId())) {
                sommeFinale += montantPrevu.getOrDefault(origine.getId(), 0.0);
            }
        }
        if (!proche(sommeFinale, sommeInitiale)) {
            throw new IllegalArgumentException(
                    "La répartition laisserait un encaissement différent du montant déjà encaissé");
        }
        // The total per calendar day must stay unchanged as well. In the example above, with A on
        // day 1 and B on day 2, day 1 would grow from 60 to 100 and the request is refused.
        if (deplaceMontantEntreJours(
                originaux, montantInitial, montantPrevu, aSupprimer, lignesCreees)) {
            throw new IllegalArgumentException(
                    "La répartition déplacerait un montant d'un jour sur un autre");
        }

        // Writes happen only after both checks pass: first updates, then new split lines, then
        // soft deletions sharing one timestamp.
        for (String id : idsCouverts) {
            Transaction existante = parId.get(id);
            existante.setPayementType(typePrevu.get(id));
            existante.setMontant(montantPrevu.get(id));
            transactionRepository.save(existante);
        }
        for (LigneDecoupe ligne : lignesCreees) creerDecoupe(ligne.ancre(), ligne.mode(), originale);
        OffsetDateTime maintenant = OffsetDateTime.now();
        for (String id : aSupprimer) {
            Transaction origine = parId.get(id);
            origine.setDeleteAt(maintenant);
            transactionRepository.save(origine);
        }
    }

    /**
     * Une nouvelle ligne de décomposition se rattache à la ligne existante du même type la plus
     * récemment enregistrée. À défaut, elle se rattache à la première ligne active.
     */
    private Transaction ancreDeDecoupe(List<Transaction> originaux, PayementType mode) {
        // The list arrives sorted by date, oldest first, so the last matching entry is the most
        // recent one of the requested type.
        Transaction premiere = null;
        Transaction plusRecenteMemeMode = null;
        for (Transaction origine : originaux) {
            if (origine.getDeleteAt() != null
                    || origine.getId() == null || origine.getId().isBlank()) {
                continue;
            }
            if (premiere == null) {
                premiere = origine;
            }
            // Undated transactions can serve as the fallback first line, but never as the
            // same-type anchor.
            if (origine.getCreateAt() != null && memeType(origine.getPayementType(), mode)) {
                plusRecenteMemeMode = origine;
            }
        }
        // With no dated line of the requested type, the first active line with an id is used; null
        // is returned when there is none.
        return plusRecenteMemeMode != null ? plusRecenteMemeMode : premiere;
    }

    /**
     * Contrôle final : chaque jour ne peut perdre un montant au profit d'un autre.
     */
    private boolean deplaceMontantEntreJours(List<Transaction> originaux,
                                             Map<String, Double> montantInitial,
                                             Map<String, Double> montantPrevu,
                                             Set<String> aSupprimer,
                                             List<LigneDecoupe> lignesCreees) {
        // Amounts are summed per calendar day before and after the change. Deleted transactions
        // drop out of the after side, and new split lines count on their anchor's day.
        Map<String, Double> avant = new LinkedHashMap<>();
        Map<String, Double> apres = new LinkedHashMap<>();
        for (Transaction origine : originaux) {
            if (origine.getId() == null || origine.getId().isBlank()) continue;
            String jour = cleJour(origine.getCreateAt());
            avant.merge(jour, montantInitial.getOrDefault(origine.getId(), 0.0), Double::sum);
            if (!aSupprimer.contains(origine.getId())) {
                apres.merge(jour, montantPrevu.getOrDefault(origine.getId(), 0.0), Double::sum);
            }
        }
        for (LigneDecoupe ligne : lignesCreees) {
            String jour = cleJour(ligne.ancre().getCreateAt());
            apres.merge(jour, ligne.mode().montant(), Double::sum);
        }
        Set<String> jours = new java.util.HashSet<>();
        jours.addAll(avant.keySet());
        jours.addAll(apres.keySet());
        // Every day present on either side is compared, so a day that gains or loses money
        // entirely is detected too.
        for (String jour : jours) {
            if (!proche(
                    avant.getOrDefault(jour, 0.0),
                    apres.getOrDefault(jour, 0.0))) {
                return true;
            }
        }
        return false;
    }

    private static String cleJour(OffsetDateTime date) {
        // The day is the local date in the value's own offset; undated transactions share the
        // empty key.
        return date == null ? "" : date.toLocalDate().toString();
    }

    /**
     * The new line copies the anchor's parties, status and creation date, and is grouped under the
     * anchor's id. Keeping the anchor's date preserves the per-day totals checked in
     * `deplaceMontantEntreJours`.
     */
    private void creerDecoupe(Transaction ancre, MontantMode mode, Facture originale) {
        Transaction ligne = new Transaction();
        ligne.setStructureId(ancre.getStructureId());
        ligne.setApiObjetId(ancre.getApiObjetId());
        // The anchor's invoice id is used when it has one, so a split line can belong to an
        // earlier invoice of the chain. Otherwise it falls back to the original.
        ligne.setFactureId(ancre.getFactureId() != null ? ancre.getFactureId() : originale.getId());
        ligne.setEncaissementGroupeId(ancre.getId());
        ligne.setMontant(mode.montant());
        ligne.setPayementType(mode.type());
        ligne.setTransactionType(ancre.getTransactionType() == null
                ? "VENTE" : ancre.getTransactionType());
        ligne.setSenderId(ancre.getSenderId());
        ligne.setSenderName(ancre.getSenderName());
        ligne.setReceiverId(ancre.getReceiverId());
        ligne.setReceiverName(ancre.getReceiverName());
        ligne.setPrestataireId(ancre.getPrestataireId());
        ligne.setFactureStatus(ancre.getFactureStatus());
        ligne.setCreateAt(ancre.getCreateAt());
        ligne.setPreserveCreateAt(true);
        transactionRepository.save(ligne);
    }

    /**
     * Repeats the choices of `appliquerReallocation` without writing, to list the existing
     * payments whose type would change. `rectifier` checks each one's date against the open
     * accounting period before any change is made.
     */
    private List<Transaction> transactionsDontLeModeChange(List<Transaction> originaux,
                                                           List<MontantMode> modes) {
        Map<String, Transaction> parId = indexer(originaux);
        List<MontantMode> decoupes = new ArrayList<>();
        List<Transaction> changes = new ArrayList<>();
        Set<String> vus = new java.util.HashSet<>();
        for (MontantMode mode : modes) {
            Transaction existante = transactionProposee(parId, mode);
            if (existante == null) {
                decoupes.add(mode);
                continue;
            }
            // Each transaction is reported at most once, and only when its type actually differs,
            // with null read as ESPECE.
            if (existante.getId() != null && vus.add(existante.getId())
                    && !memeType(existante.getPayementType(), mode.type())) {
                changes.add(existante);
            }
        }
        for (MontantMode decoupe : decoupes) {
            Transaction ancre = ancreDeDecoupe(originaux, decoupe.type());
            // Each split line takes the same anchor as in appliquerReallocation; the first one for
            // an uncovered anchor takes it over, so its type is compared to the anchor's type.
            if (ancre != null && ancre.getId() != null && vus.add(ancre.getId())
                    && !memeType(ancre.getPayementType(), decoupe.type())) {
                changes.add(ancre);
            }
        }
        return changes;
    }

    /**
     * Blank ids are skipped; when ids repeat, the later transaction replaces the earlier one in
     * the map.
     */
    private static Map<String, Transaction> indexer(List<Transaction> originaux) {
        Map<String, Transaction> parId = new LinkedHashMap<>();
        for (Transaction transaction : originaux) {
            if (transaction.getId() != null && !transaction.getId().isBlank()) {
                parId.put(transaction.getId(), transaction);
            }
        }
        return parId;
    }

    /**
     * Start amounts keyed by transaction id, with a null amount read as 0.
     */
    private static Map<String, Double> montantsInitiaux(List<Transaction> originaux) {
        Map<String, Double> montants = new LinkedHashMap<>();
        for (Transaction transaction : originaux) {
            if (transaction.getId() != null && !transaction.getId().isBlank()) {
                montants.put(transaction.getId(),
                        transaction.getMontant() == null ? 0.0 : transaction.getMontant());
            }
        }
        return montants;
    }

    /**
     * Returns null for a blank id or for an id outside the chain's active payments. Callers treat
     * both as split lines.
     */
    private static Transaction transactionProposee(Map<String, Transaction> parId,
                                                   MontantMode mode) {
        if (mode.transactionId() == null || mode.transactionId().isBlank()) return null;
        return parId.get(mode.transactionId());
    }

    /**
     * Null types count as ESPECE, matching `lireModes`, `grouper` and the snapshot.
     */
    private static boolean memeType(PayementType actuel, PayementType propose) {
        PayementType gauche = actuel == null ? PayementType.ESPECE : actuel;
        PayementType droite = propose == null ? PayementType.ESPECE : propose;
        return gauche == droite;
    }

    /**
     * Orders by ascending creation date and places undated transactions after dated ones.
     */
    private static int comparerDateEncaissement(Transaction a, Transaction b) {
        OffsetDateTime da = a.getCreateAt();
        OffsetDateTime db = b.getCreateAt();
        if (da == null && db == null) return 0;
        if (da == null) return 1;
        if (db == null) return -1;
        return da.compareTo(db);
    }

    private void appliquerEcartStock(Map<String, Double> ecarts, Facture originale,
                                     ProcessPaymentRequest request) {
        List<MouvementDetails> sorties = new ArrayList<>();
        String employer = request.getEmployerId() != null
                ? request.getEmployerId() : originale.getVendeurId();
        // Each key combines an equipment and a declinaison as built by
        // `EquipementDeclinaisonStockRules`. Differences at or under tolerance are skipped.
        for (var ecart : ecarts.entrySet()) {
            double delta = ecart.getValue();
            if (Math.abs(delta) <= TOLERANCE) continue;
            String equipementId = EquipementDeclinaisonStockRules.equipementDeCle(ecart.getKey());
            String declinaisonId = EquipementDeclinaisonStockRules.declinaisonDeCle(ecart.getKey());
            Equipement article = equipementRepository.findById(equipementId).orElse(null);
            // An item with no catalogue record, or a soft-deleted one, counts as removed.
            boolean retire = article == null || article.getDeleteAt() != null;
            // An increase becomes a sale outflow; all outflows are sent in one batch after the
            // loop.
            if (delta > 0) {
                if (retire) {
                    throw new IllegalArgumentException(
                            "La quantité ne peut pas augmenter pour un article retiré du catalogue");
                }
                MouvementDetails detail = new MouvementDetails();
                detail.setEquipementId(article.getId());
                detail.setDeclinaisonId(declinaisonId);
                detail.setQuantite(delta);
                detail.setEquipementType(article.getEquipementType() == null
                        ? EquipementType.PRODUIT : article.getEquipementType());
                detail.setPrixAchat(article.getPrix());
                detail.setMargeProduit(article.getMargeProduit());
                detail.setClientId(request.getPannier().getClientId());
                sorties.add(detail);
            } else if (retire) {
                MouvementStockRequest trace = new MouvementStockRequest();
                trace.setEquipementId(equipementId);
                trace.setDeclinaisonId(declinaisonId);
                trace.setQuantite(Math.abs(delta));
                trace.setEmployerId(employer);
                trace.setStructureId(originale.getStructureId());
                trace.setApiObjetId(originale.getApiObjetId());
                trace.setEquipementType(article != null && article.getEquipementType() != null
                        ? article.getEquipementType() : EquipementType.PRODUIT);
                trace.setClientId(request.getPannier().getClientId());
                // L'article n'a plus de fiche active : on conserve la trace sans réintégrer un stock.
                mouvementStockService.tracerRectificativeProduitRetire(trace);
            } else {
                MouvementStockRequest retour = new MouvementStockRequest();
                retour.setQuantite(Math.abs(delta));
                retour.setEquipementId(article.getId());
                retour.setDeclinaisonId(declinaisonId);
                retour.setEmployerId(employer);
                retour.setStructureId(originale.getStructureId());
                retour.setApiObjetId(originale.getApiObjetId());
                retour.setEquipementType(article.getEquipementType() == null
                        ? EquipementType.PRODUIT : article.getEquipementType());
                retour.setMouvementRaisonType(MouvementStockRaisonType.rectificative);
                retour.setMouvementType(MouvementStockType.AJOUT);
                retour.setPrixAchat(article.getPrix());
                retour.setMargeProduit(article.getMargeProduit());
                retour.setClientId(request.getPannier().getClientId());
                if (article.getCategoryId() != null) {
                    retour.setCategoryId(article.getCategoryId());
                }
                mouvementStockService.ajoutStock(retour);
            }
        }
        // The negative-withdrawal flag from the request is passed along to the batched sale
        // movement. Only true counts as set; null counts as false.
        if (!sorties.isEmpty()) {
            boolean negatif = Boolean.TRUE.equals(request.getIsRetraitNegative());
            mouvementStockService.insertMouvementStockVente(
                    negatif, employer, originale.getStructureId(),
                    originale.getApiObjetId(), sorties);
        }
    }

    /**
     * Only increases are checked. A missing or deleted item rejects the whole rectification before
     * anything is written.
     */
    private void controlerEcartsStock(Map<String, Double> ecarts, String structureId) {
        for (var ecart : ecarts.entrySet()) {
            if (ecart.getValue() <= TOLERANCE) continue;
            Equipement article = equipementRepository.findById(
                    EquipementDeclinaisonStockRules.equipementDeCle(ecart.getKey())).orElse(null);
            if (article == null || article.getDeleteAt() != null) {
                throw new IllegalArgumentException(
                        "La quantité ne peut pas augmenter pour un article retiré du catalogue");
            }
        }
    }

    /**
     * Builds the unsaved corrective invoice. Cart values come first and the original's values fill
     * the gaps for client, note, pre-tax total, discount, delivery status and payment types. The
     * total, received and returned amounts come only from the cart.
     */
    private Facture brouillon(Facture originale, Pannier pannier, ProcessPaymentRequest request,
                              double reste, boolean offerte, FactureStatus statutDemande,
                              double complements) {
        Facture facture = new Facture();
        facture.setStructureId(originale.getStructureId());
        facture.setApiObjetId(originale.getApiObjetId());
        facture.setClientId(premierNonVide(pannier.getClientId(), originale.getClientId()));
        facture.setVendeurId(originale.getVendeurId());
        facture.setPrestataireId(originale.getPrestataireId());
        facture.setDepositaireId(originale.getDepositaireId());
        facture.setRecordedBy(originale.getRecordedBy());
        facture.setHorsMachineRapportId(originale.getHorsMachineRapportId());
        facture.setNoteClient(pannier.getNoteClient() != null
                ? pannier.getNoteClient() : originale.getNoteClient());
        facture.setMontantTotal(pannier.getMontantTotal());
        facture.setMontantTotalHt(pannier.getMontantTotalHt() != null
                ? pannier.getMontantTotalHt() : originale.getMontantTotalHt());
        facture.setMontantRecu(pannier.getMontantRecu());
        facture.setMontantRemis(pannier.getMontantRemis());
        facture.setRemise(pannier.getRemise() != null ? pannier.getRemise() : originale.getRemise());
        facture.setResteApayer(reste);
        facture.setDeliveryStatus(pannier.getDeliveryStatus() != null
                ? pannier.getDeliveryStatus() : originale.getDeliveryStatus());
        facture.setPayementTypes(pannier.getPayementTypes() != null
                ? pannier.getPayementTypes() : originale.getPayementTypes());
        // With no submitted promo code the code is set to an empty string; `traiterPromo` may
        // later restore the kept code's text.
        facture.setCodePromo(request.getCodePromoClient() != null
                ? request.getCodePromoClient().getCodePromo() : "");
        // Status rules, in order: offered with an explicit offered status keeps that status;
        // offered without one keeps the original's status. Otherwise nothing due gives PAYE,
        // partial payment gives AVANCES, and nothing paid gives NON_PAYE. Example: total 150 with
        // 100 collected leaves 50 due, below 150, so the status is AVANCES.
        if (offerte && (statutDemande == FactureStatus.OFFERT
                || statutDemande == FactureStatus.DEGUSTATION)) {
            facture.setFactureStatus(statutDemande);
        } else if (offerte) {
            // Sans statut demandé, la rectificative garde le statut offert de l'originale.
            facture.setFactureStatus(originale.getFactureStatus());
        } else if (reste <= TOLERANCE) {
            facture.setFactureStatus(FactureStatus.PAYE);
        } else if (complements > TOLERANCE
                || reste < (pannier.getMontantTotal() == null
                ? 0.0 : pannier.getMontantTotal()) - TOLERANCE) {
            facture.setFactureStatus(FactureStatus.AVANCES);
        } else {
            facture.setFactureStatus(FactureStatus.NON_PAYE);
        }
        return facture;
    }

    private void traiterPromo(Facture originale, Facture rectificative,
                              ProcessPaymentRequest request, boolean offerte) {
        if (offerte) {
            return;
        }
        // Only a promo usage of the original that has not yet been reversed is considered.
        Optional<CodePromoUsage> usageActif = codePromoUsageRepository
                .findByFactureId(originale.getId())
                .filter(usageCandidat -> usageCandidat.getReversedAt() == null);
        CodePromoClient soumis = request.getCodePromoClient();
        boolean envoieCode = soumis != null && soumis.getId() != null
                && !soumis.getId().isBlank();
        boolean retire = codeExplicitementRetire(request);
        boolean pose = false;

        // A submitted code is applied with the submitted discount. Otherwise, unless removal was
        // requested, the original's code is applied again with its maximum discount.
        if (envoieCode) {
            pose = poserPromo(rectificative, soumis,
                    request.getCodePromoRemiseAmount());
        } else if (usageActif.isPresent() && !retire) {
            CodePromoClient conserve = new CodePromoClient();
            conserve.setId(usageActif.get().getCodePromoClientId());
            pose = poserPromo(rectificative, conserve, null);
            // When the kept code is applied and the invoice has no code text, the text saved in
            // the original usage is copied onto it.
            if (pose && (rectificative.getCodePromo() == null
                    || rectificative.getCodePromo().isBlank())) {
                String code = usageActif.get().getCodePromoSnapshot();
                if (code != null && !code.isBlank()) {
                    rectificative.setCodePromo(code);
                    factureRepository.save(rectificative);
                }
            }
        }
        // The original usage is reversed only when a new usage was created or the code was
        // explicitly removed. A submitted code that cannot be found leaves the original usage
        // active.
        if (usageActif.isPresent() && (pose || retire)) {
            CodePromoUsage usage = usageActif.get();
            if (usage.getReversedAt() == null) {
                usage.setReversedAt(OffsetDateTime.now());
                codePromoUsageRepository.save(usage);
            }
        }
    }

    /**
     * Removal is signalled only by a non-null but blank code on `factureToInsert`, and only when
     * no code id is submitted. A null code means "no change".
     */
    private boolean codeExplicitementRetire(ProcessPaymentRequest request) {
        CodePromoClient soumis = request.getCodePromoClient();
        if (soumis != null && soumis.getId() != null && !soumis.getId().isBlank()) {
            return false;
        }
        Facture inseree = request.getFactureToInsert();
        return inseree != null && inseree.getCodePromo() != null && inseree.getCodePromo().isBlank();
    }

    /**
     * Records a usage of the code on the given invoice and returns true; it returns false when the
     * id is blank or the code does not exist.
     */
    private boolean poserPromo(Facture facture, CodePromoClient submitted, Double submittedRemise) {
        if (submitted == null || submitted.getId() == null || submitted.getId().isBlank()) {
            return false;
        }
        CodePromoClient code = codePromoClientService
                .getCodePromoClientById(submitted.getId()).orElse(null);
        if (code == null) return false;

        double net = Math.max(0.0, facture.getMontantTotal() == null
                ? 0.0 : facture.getMontantTotal());
        double totalRemise = Math.max(0.0, facture.getRemise() == null
                ? 0.0 : facture.getRemise());
        // The gross amount rebuilds the pre-discount price from the net total and the invoice's
        // discount.
        double brut = net + totalRemise;
        double remiseMax = Boolean.TRUE.equals(code.getRemisePercentMode())
                ? brut * Math.max(0.0, code.getRemise() == null ? 0.0 : code.getRemise()) / 100.0
                : Math.max(0.0, code.getRemise() == null ? 0.0 : code.getRemise());
        // The applied discount is capped by both the invoice's own discount and the code's
        // maximum. Example: net 90 with discount 10 gives gross 100; a 15% code allows 15, so with
        // no submitted amount it applies min(10, 15) = 10.
        double remiseAppliquee = Math.min(totalRemise, Math.min(remiseMax,
                Math.max(0.0, submittedRemise == null ? remiseMax : submittedRemise)));
        // The kickback is a percentage of gross or a fixed value, in the same way as the discount
        // cap, but it is not limited by the invoice.
        double ristourne = Boolean.TRUE.equals(code.getRestournePercentMode())
                ? brut * Math.max(0.0, code.getRestourne() == null ? 0.0 : code.getRestourne()) / 100.0
                : Math.max(0.0, code.getRestourne() == null ? 0.0 : code.getRestourne());

        // The code's descriptive fields are copied into the usage so that later edits to the code
        // do not change this record.
        CodePromoUsage usage = new CodePromoUsage();
        usage.setStructureId(facture.getStructureId());
        usage.setApiObjetId(facture.getApiObjetId());
        usage.setFactureId(facture.getId());
        usage.setCodePromoClientId(code.getId());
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
        usage.setMontantRistourneApplique(ristourne);
        usage.setAppliedAt(OffsetDateTime.now());
        usage.setReversedAt(null);
        codePromoUsageRepository.save(usage);
        return true;
    }

    /**
     * Lines carry signed quantity differences, so a reduced quantity gives a negative delivered
     * and invoiced quantity. A child note is created only when at least one difference exceeds
     * tolerance.
     */
    private void creerBonComplementaire(Facture rectificative,
                                        Map<String, Double> ecartsLignes,
                                        String parentId) {
        List<BonLivraisonEquipement> lignes = new ArrayList<>();
        for (var ecart : ecartsLignes.entrySet()) {
            if (Math.abs(ecart.getValue()) <= TOLERANCE) continue;
            BonLivraisonEquipement ligne = new BonLivraisonEquipement();
            ligne.setStructureId(rectificative.getStructureId());
            // Only the equipment part of the stock key is kept on the delivery line.
            ligne.setEquipementId(EquipementDeclinaisonStockRules.equipementDeCle(ecart.getKey()));
            ligne.setQteLivre(ecart.getValue());
            ligne.setQteFact(ecart.getValue());
            lignes.add(ligne);
        }
        if (lignes.isEmpty()) return;
        BondLivraison bon = new BondLivraison();
        bon.setStructureId(rectificative.getStructureId());
        bon.setClientId(rectificative.getClientId());
        bon.setFactureId(rectificative.getId());
        bon.setParentId(parentId);
        bon.setIsMere(false);
        bon.setLignes(lignes);
        bondLivraisonService.create(bon);
    }

    /**
     * Produces a JSON array with one object per payment, writing ESPECE for a null type and 0 for
     * a null amount. Any failure becomes an `IllegalArgumentException`, which rolls back the
     * rectification.
     */
    private String photo(List<Transaction> transactions) {
        try {
            ArrayNode array = objectMapper.createArrayNode();
            for (Transaction transaction : transactions) {
                ObjectNode node = objectMapper.createObjectNode();
                node.put("transaction_id", transaction.getId());
                node.put("payement_type", transaction.getPayementType() == null
                        ? PayementType.ESPECE.name() : transaction.getPayementType().name());
                node.put("montant", transaction.getMontant() == null
                        ? 0.0 : transaction.getMontant());
                node.put("create_at", transaction.getCreateAt() == null
                        ? null : transaction.getCreateAt().toString());
                node.put("sender_id", transaction.getSenderId());
                node.put("sender_name", transaction.getSenderName());
                array.add(node);
            }
            return objectMapper.writeValueAsString(array);
        } catch (Exception e) {
            throw new IllegalArgumentException("Impossible d'écrire la photo de l'encaissement");
        }
    }

    /**
     * Stored invoice lines feed this map. Child lines are skipped because their parent line
     * already counts them, packages expand into components, and services never move stock.
     */
    private Map<String, Double> quantitesStock(List<FactureEquipement> lignes, String ignore) {
        Map<String, Double> quantites = new LinkedHashMap<>();
        if (lignes == null) return quantites;
        for (FactureEquipement ligne : lignes) {
            if (ligne.getParentFactureEquipementId() != null
                    && !ligne.getParentFactureEquipementId().isBlank()) continue;
            double qte = ligne.getQteSelectionne() == null ? 0.0 : ligne.getQteSelectionne();
            if (ligne.getEquipementType() == EquipementType.FORFAITS) {
                ajouterComposants(quantites, ligne.getEquipementId(), qte);
            } else if (!ServiceSansMouvementStock.estService(ligne.getEquipementType())
                    && ligne.getEquipementId() != null
                    && !ligne.getEquipementId().isBlank()) {
                quantites.merge(EquipementDeclinaisonStockRules.cleStock(
                        ligne.getEquipementId(), ligne.getDeclinaisonId()), qte, Double::sum);
            }
        }
        return quantites;
    }

    /**
     * Same as `quantitesStock`, but a cart line's equipment id is its own `getId`.
     */
    private Map<String, Double> quantitesStockPannier(Pannier pannier) {
        Map<String, Double> quantites = new LinkedHashMap<>();
        if (pannier.getEquipements() == null) return quantites;
        for (Equipement ligne : pannier.getEquipements()) {
            if (ligne.getParentFactureEquipementId() != null
                    && !ligne.getParentFactureEquipementId().isBlank()) continue;
            double qte = ligne.getQteSelectionne() == null ? 0.0 : ligne.getQteSelectionne();
            if (ligne.getEquipementType() == EquipementType.FORFAITS) {
                ajouterComposants(quantites, ligne.getId(), qte);
            } else if (!ServiceSansMouvementStock.estService(ligne.getEquipementType())
                    && ligne.getId() != null && !ligne.getId().isBlank()) {
                quantites.merge(EquipementDeclinaisonStockRules.cleStock(
                        ligne.getId(), ligne.getDeclinaisonId()), qte, Double::sum);
            }
        }
        return quantites;
    }

    /**
     * Each component quantity is the package quantity times the component's quantity, e.g. 2
     * packages × 3 gives 6. It is keyed by the component's equipment id alone, with no
     * declinaison. A zero package quantity or an unknown package adds nothing.
     */
    private void ajouterComposants(Map<String, Double> quantites, String forfaitId,
                                   double qteForfait) {
        if (forfaitId == null || forfaitId.isBlank()
                || Math.abs(qteForfait) <= TOLERANCE) {
            return;
        }
        List<ProduitForfaits> composants = produitForfaitsService
                .getProduitForfaitsByForfaitId(forfaitId);
        if (composants == null) return;
        for (ProduitForfaits composant : composants) {
            if (ServiceSansMouvementStock.estService(composant.getEquipementType())) continue;
            double qteComposant = composant.getQteSelectionne() == null
                    ? 0.0 : composant.getQteSelectionne();
            double qte = qteForfait * qteComposant;
            if (composant.getEquipementId() != null && Math.abs(qte) > TOLERANCE) {
                quantites.merge(composant.getEquipementId(), qte, Double::sum);
            }
        }
    }

    /**
     * Unlike the stock maps, packages and services stay as single lines here, so every quantity
     * change on the invoice can be compared.
     */
    private Map<String, Double> quantitesLignes(List<FactureEquipement> lignes) {
        Map<String, Double> quantites = new LinkedHashMap<>();
        if (lignes == null) return quantites;
        for (FactureEquipement ligne : lignes) {
            if (ligne.getParentFactureEquipementId() != null
                    && !ligne.getParentFactureEquipementId().isBlank()) continue;
            if (ligne.getEquipementId() == null) continue;
            quantites.merge(EquipementDeclinaisonStockRules.cleStock(
                    ligne.getEquipementId(), ligne.getDeclinaisonId()),
                    ligne.getQteSelectionne() == null ? 0.0 : ligne.getQteSelectionne(), Double::sum);
        }
        return quantites;
    }

    /**
     * Cart counterpart of `quantitesLignes`, keyed from each line's own `getId`.
     */
    private Map<String, Double> quantitesLignesPannier(Pannier pannier) {
        Map<String, Double> quantites = new LinkedHashMap<>();
        if (pannier.getEquipements() == null) return quantites;
        for (Equipement ligne : pannier.getEquipements()) {
            if (ligne.getParentFactureEquipementId() != null
                    && !ligne.getParentFactureEquipementId().isBlank()) continue;
            if (ligne.getId() == null) continue;
            quantites.merge(EquipementDeclinaisonStockRules.cleStock(
                    ligne.getId(), ligne.getDeclinaisonId()),
                    ligne.getQteSelectionne() == null ? 0.0 : ligne.getQteSelectionne(), Double::sum);
        }
        return quantites;
    }

    /**
     * Difference of new minus old for every key of either map; keys only in the old map get a
     * negative value. Example: old {A:3, B:1} and new {A:1, C:2} give {A:-2, C:2, B:-1}. Values
     * within tolerance are removed.
     */
    private Map<String, Double> ecarts(Map<String, Double> ancien, Map<String, Double> nouveau) {
        Map<String, Double> ecarts = new LinkedHashMap<>();
        for (String id : nouveau.keySet()) {
            ecarts.put(id, nouveau.getOrDefault(id, 0.0) - ancien.getOrDefault(id, 0.0));
        }
        for (String id : ancien.keySet()) {
            ecarts.putIfAbsent(id, -ancien.getOrDefault(id, 0.0));
        }
        ecarts.entrySet().removeIf(e -> Math.abs(e.getValue()) <= TOLERANCE);
        return ecarts;
    }

    /**
     * For delivery lines, the same signed new-minus-old differences as stock.
     */
    private Map<String, Double> originalesOuNouvelles(Map<String, Double> ancien,
                                                      Map<String, Double> nouveau) {
        return ecarts(ancien, nouveau);
    }

    /**
     * Keeps each proposal's transaction id, which ties it to an existing payment, and its sender
     * name, which is used on complement transactions.
     */
    private List<MontantMode> lireModes(List<Transaction> transactions) {
        List<MontantMode> modes = new ArrayList<>();
        if (transactions == null) return modes;
        for (Transaction transaction : transactions) {
            double montant = transaction.getMontant() == null ? 0.0 : transaction.getMontant();
            if (montant <= TOLERANCE) continue;
            PayementType type = transaction.getPayementType() == null
                    ? PayementType.ESPECE : transaction.getPayementType();
            modes.add(new MontantMode(transaction.getId(), type, montant, transaction.getSenderName()));
        }
        return modes;
    }

    /**
     * Fills the already collected amount in proposal order, and the excess goes to complements
     * with no transaction id. A proposal that straddles the limit is split. Example: 100 collected
     * with cash 80 and card 70 gives a reallocation of cash 80 and card 20, plus a card complement
     * of 50.
     */
    private void repartir(List<MontantMode> proposes, double encaisse,
                          List<MontantMode> reallocation, List<MontantMode> complements) {
        double resteEncaissement = encaisse;
        for (MontantMode mode : proposes) {
            if (resteEncaissement <= TOLERANCE) {
                complements.add(mode);
            } else if (mode.montant() <= resteEncaissement + TOLERANCE) {
                reallocation.add(mode);
                resteEncaissement -= mode.montant();
            } else {
                reallocation.add(new MontantMode(mode.transactionId(), mode.type(),
                        resteEncaissement, mode.senderName()));
                complements.add(new MontantMode(null, mode.type(),
                        mode.montant() - resteEncaissement, mode.senderName()));
                resteEncaissement = 0.0;
            }
        }
    }

    /**
     * Sums payment amounts per type, with null types as ESPECE and null amounts as 0.
     */
    private Map<PayementType, Double> grouper(List<Transaction> transactions) {
        Map<PayementType, Double> groupes = new LinkedHashMap<>();
        for (Transaction transaction : transactions) {
            PayementType type = transaction.getPayementType() == null
                    ? PayementType.ESPECE : transaction.getPayementType();
            groupes.merge(type, transaction.getMontant() == null
                    ? 0.0 : transaction.getMontant(), Double::sum);
        }
        return groupes;
    }

    private Map<PayementType, Double> grouperModes(List<MontantMode> modes) {
        Map<PayementType, Double> groupes = new LinkedHashMap<>();
        for (MontantMode mode : modes) groupes.merge(mode.type(), mode.montant(), Double::sum);
        return groupes;
    }

    /**
     * Equal only when both maps hold the same number of types and every type's total matches
     * within tolerance. A type missing on the right is compared as 0.
     */
    private boolean memesModes(Map<PayementType, Double> avant,
                               Map<PayementType, Double> apres) {
        if (avant.size() != apres.size()) return false;
        for (var entry : avant.entrySet()) {
            if (!proche(entry.getValue(), apres.getOrDefault(entry.getKey(), 0.0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same comparison as `memesModes`, applied to quantity maps keyed by stock key.
     */
    private boolean prochesMaps(Map<String, Double> a, Map<String, Double> b) {
        if (a.size() != b.size()) return false;
        for (var entry : a.entrySet()) {
            if (!proche(entry.getValue(), b.getOrDefault(entry.getKey(), 0.0))) {
                return false;
            }
        }
        return true;
    }

    private static boolean proche(double a, double b) {
        return Math.abs(a - b) <= TOLERANCE;
    }

    /**
     * Returns the first non-blank value, or null when every value is null or blank.
     */
    private static String premierNonVide(String... valeurs) {
        for (String valeur : valeurs) {
            if (valeur != null && !valeur.isBlank()) return valeur;
        }
        return null;
    }

    /**
     * A proposed payment line. A null or unknown transaction id marks it as new money or a split
     * line, not an update of an existing payment.
     */
    private record MontantMode(String transactionId, PayementType type, double montant,
                               String senderName) {}

    /**
     * A split line that `appliquerReallocation` creates beside its anchor, on the anchor's day.
     */
    private record LigneDecoupe(Transaction ancre, MontantMode mode) {}
}
