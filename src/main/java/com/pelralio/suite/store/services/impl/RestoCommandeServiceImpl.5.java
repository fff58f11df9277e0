package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.TransactionCommande;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.StatutTransactionCommande;
import com.pelralio.suite.store.repositories.AdditionRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoCommandeEmballageRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.TransactionCommandeRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AdditionService;
import com.pelralio.suite.store.services.BonPaymentService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.support.BackdateContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    @Autowired
    private RestoCommandeEmballageRepository emballageRepository;
    private final EquipementRepository equipementRepository;
    private final TransactionCommandeRepository transactionCommandeRepository;
    private final UserAccountRepository userAccountRepository;
    private final FactureService factureService;
    private final TransactionService transactionService;
    @Autowired
    private BonPaymentService bonPaymentService;
    @Autowired
    private AdditionService additionService;
    @Autowired
    private AdditionRepository additionRepository;

    @Override
    public int deleteAllOpenCommandes(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Only live, non-final orders without any advance are candidates, so orders holding money
        // are never deleted here.
        List<RestoCommande> open = commandeRepository.findAll((Specification<RestoCommande>) (root, query, cb) -> cb.and(
                cb.equal(root.get("structureId"), structureId),
                cb.equal(root.get("apiObjetId"), apiObjetId),
                cb.isNull(root.get("deleteAt")),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE),
                cb.not(avecAvance(root, cb))));
        int deleted = 0;
        for (RestoCommande c : open) {
            // Orders with items already in the kitchen are kept. Only the orders actually deleted
            // are counted.
            if (hasElementsEnCuisine(c.getId(), structureId, apiObjetId)) {
                continue;
            }
            delete(c.getId(), structureId, apiObjetId);
            deleted++;
        }
        return deleted;
    }

    @Override
    public int passationVendeur(String structureId,
                                String apiObjetId,
                                String nouveauVendeurId,
                                String acteurUserAccountId) {
        validateTenant(structureId, apiObjetId);
        if (isBlank(nouveauVendeurId)) {
            throw new IllegalArgumentException("Le nouvel identifiant vendeur est requis");
        }
        String newId = nouveauVendeurId.trim();
        if (userAccountRepository.findByIdAndDeleteAtIsNull(newId).isEmpty()) {
            throw new IllegalArgumentException("Vendeur introuvable");
        }
        // A null or blank actor disables both the self-transfer check and the ownership filter, so
        // every open order of the tenant is reassigned.
        String actorId = acteurUserAccountId == null ? "" : acteurUserAccountId.trim();
        if (!actorId.isEmpty() && Objects.equals(newId, actorId)) {
            throw new IllegalArgumentException("Impossible de se transférer les commandes à soi-même");
        }
        List<RestoCommande> open = commandeRepository.findAll((root, query, cb) -> {
            List<Predicate> preds = new ArrayList<>();
            preds.add(cb.equal(root.get("structureId"), structureId));
            preds.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            preds.add(cb.isNull(root.get("deleteAt")));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE));
            preds.add(cb.not(avecAvance(root, cb)));
            // With an actor, only that actor's orders are taken. This means orders where the actor
            // is seller or server, plus orders with no seller or an empty seller.
            if (!actorId.isEmpty()) {
                preds.add(cb.or(
                        cb.equal(root.get("vendeurId"), actorId),
                        cb.isNull(root.get("vendeurId")),
                        cb.equal(root.get("vendeurId"), ""),
                        cb.equal(root.get("serveurId"), actorId)));
            }
            return cb.and(preds.toArray(new Predicate[0]));
        });
        int updated = 0;
        // History is attributed to the actor, falling back to the new seller when no actor is
        // given.
        String actor = firstNonBlank(acteurUserAccountId, newId);
        Set<String> tableIds = new HashSet<>();
        for (RestoCommande c : open) {
            String current = c.getVendeurId() == null ? "" : c.getVendeurId().trim();
            String currentServeur = c.getServeurId() == null ? "" : c.getServeurId().trim();
            boolean vendeurSame = Objects.equals(current, newId);
            boolean serveurSame = Objects.equals(currentServeur, newId);
            // Orders already held by the new id as both seller and server are skipped. They are
            // not saved, logged or counted.
            if (vendeurSame && serveurSame) {
                continue;
            }
            if (!vendeurSame) {
                c.setVendeurId(newId);
            }
            if (!serveurSame) {
                c.setServeurId(newId);
            }
            // The edit lock is cleared so the new seller can open the order right away.
            clearCommandeEditLock(c);
            commandeRepository.save(c);
            if (!vendeurSame) {
                writeHistory(c, null, "PASSATION_VENDEUR", actor);
            }
            if (!serveurSame) {
                writeHistory(c, null, "TRANSFERT_SERVEUR", actor);
            }
            // Table ids are collected in a set, so each table is released only once, after all
            // orders are saved.
            if (!isBlank(c.getTableId())) {
                tableIds.add(c.getTableId().trim());
            }
            updated++;
        }
        for (String tableId : tableIds) {
            relacherVerrouTablePourPassation(tableId, structureId, apiObjetId);
        }
        // A change event is published only when at least one order moved.
        if (updated > 0) {
            publishChange(structureId, "passation_vendeur", null);
        }
        return updated;
    }

    /** Une commande « a une avance » si son statut de facture est AVANCES ou si un montant a déjà été payé. */
    private Predicate avecAvance(Root<RestoCommande> root, CriteriaBuilder cb) {
        // Amounts are doubles, so 0.009 acts as a "paid something" threshold. A montantPaye of
        // 0.005 counts as no advance, 0.01 counts as one, and a null amount is treated as 0.
        return cb.or(
                cb.equal(root.get("factureStatus"), FactureStatus.AVANCES),
                cb.gt(cb.coalesce(root.<Double>get("montantPaye"), 0.0), 0.009));
    }

    /**
     * Advances, offered orders and tasting orders all count as blocking.
     */
    private Predicate bloqueFermetureOuverte(Root<RestoCommande> root, CriteriaBuilder cb) {
        return cb.or(
                avecAvance(root, cb),
                cb.equal(root.get("factureStatus"), FactureStatus.OFFERT),
                cb.equal(root.get("factureStatus"), FactureStatus.DEGUSTATION));
    }

    /**
     * Convertit en facture les commandes encaissées (statut ENCAISSEE) ou avec avance
     * (ni clôturées ni annulées), puis libère les tables sans commande ouverte.
     * Les commandes clôturées sont ignorées.
     */
    @Override
    public int convertEncaissesToFactures(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        Specification<RestoCommande> spec = (root, query, cb) -> {
            Predicate tenant = cb.and(
                    cb.isNull(root.get("deleteAt")),
                    cb.equal(root.get("structureId"), structureId),
                    cb.equal(root.get("apiObjetId"), apiObjetId));
            Predicate encaissée = cb.equal(root.get("statut"), StatutCommandeResto.ENCAISSEE);
            // Avec avance : pas encore clôturée ni annulée.
            Predicate pasClotureeNiAnnulee = cb.and(
                    cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                    cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE));
            Predicate avecAvance = cb.or(
                    cb.equal(root.get("factureStatus"), FactureStatus.AVANCES),
                    cb.gt(cb.coalesce(root.<Double>get("montantPaye"), 0.0), 0.009));
            return cb.and(tenant, cb.or(encaissée, cb.and(pasClotureeNiAnnulee, avecAvance)));
        };
        List<RestoCommande> terminees = commandeRepository.findAll(spec);
        int converted = 0;
        for (RestoCommande commande : terminees) {
            if (convertOneCommandeToFacture(commande, structureId, apiObjetId)) {
                converted++;
            }
        }
        // Tables are freed even when nothing converted. The freed count only affects whether an
        // event is published; the return value counts conversions alone.
        int freed = libererTablesSansCommandeOuverte(structureId, apiObjetId);
        if (converted > 0 || freed > 0) {
            publishChange(structureId, "convert_factures", null);
        }
        return converted;
    }

    /**
     * Closed or null orders are never converted again.
     */
    private boolean convertOneCommandeToFacture(RestoCommande commande,
                                               String structureId,
                                               String apiObjetId) {
        if (commande == null || commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            return false;
        }
        List<TransactionCommande> pending = transactionCommandeRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), structureId, apiObjetId)
                .stream()
                .filter(t -> t.getStatut() == StatutTransactionCommande.ENREGISTREE)
                .toList();
        // With no ENREGISTREE transaction, only orders accepted by
        // autoriseConversionSansTransaction are converted. Any other order is left untouched and
        // is not counted.
        if (pending.isEmpty() && !autoriseConversionSansTransaction(commande)) {
            return false; // aucun encaissement enregistré à convertir
        }
        // La clôture se passe « à la date de mise à jour » de la commande : on backdate les écritures.
        OffsetDateTime backdate = commande.getUpdateAt() != null ? commande.getUpdateAt() : commande.getCreateAt();
        boolean startedBackdate = false;
        // A backdate is only opened when none is already active, so an enclosing caller's date
        // wins. Only the frame that opened it closes it in the finally block, and that also
        // happens when the conversion throws.
        if (backdate != null && !BackdateContext.isActive()) {
            BackdateContext.begin(backdate);
            startedBackdate = true;
        }
        try {
            return convertOneCommandeToFactureAt(commande, pending, structureId, apiObjetId);
        } finally {
            if (startedBackdate) {
                BackdateContext.end();
            }
        }
    }

    /**
     * {@code true} pour une commande NON_PAYE, offerte ou en dégustation,
     * ou AVANCES sans montant payé.
     */
    static boolean autoriseConversionSansTransaction(RestoCommande commande) {
        if (commande == null) {
            return false;
        }
        FactureStatus status = commande.getFactureStatus();
        if (status == FactureStatus.NON_PAYE
                || status == FactureStatus.OFFERT
                || status == FactureStatus.DEGUSTATION) {
            return true;
        }
        if (status == FactureStatus.AVANCES) {
            double paye = commande.getMontantPaye() == null ? 0d : commande.getMontantPaye();
            // Uses the same 0.009 threshold as avecAvance, so an AVANCES order with a null or
            // near-zero paid amount still converts without a transaction.
            return paye <= 0.009;
        }
        return false;
    }

    private boolean convertOneCommandeToFactureAt(RestoCommande commande,
                                                  List<TransactionCommande> pending,
                                                  String structureId,
                                                  String apiObjetId) {
        // Total is recalculated before it is read further down, so the invoice reflects the
        // current lines and not a stale stored total.
        recalculateTotal(commande);
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), structureId, apiObjetId);
        // Le stock est sorti à la clôture (facture).
        destockCommandeOnFacture(commande, lignes, structureId, apiObjetId);
        destockEmballagesOnFacture(commande, structureId, apiObjetId);

        List<Equipement> equipements = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            // Lines with zero or negative quantity, and cancelled lines, are left out of the
            // invoice items.
            if (ligne.getQuantite() <= 0 || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
                continue;
            }
            Equipement eq = new Equipement();
            String platId = ligne.getPlatId();
            // Catalogue data is copied when the dish id resolves. Otherwise the line's own label
            // is used, and "Plat" when there is neither an id nor a label. The quantity and unit
            // price always come from the line.
            if (platId != null && !platId.isBlank()) {
                var fromDb = equipementRepository.findById(platId);
                if (fromDb.isPresent()) {
                    Equipement src = fromDb.get();
                    eq.setId(src.getId());
                    eq.setName(src.getName());
                    eq.setEquipementType(src.getEquipementType() != null
                            ? src.getEquipementType() : EquipementType.PLAT);
                    eq.setCategoryId(src.getCategoryId());
                    eq.setCategory(src.getCategory());
                    eq.setUniteId(src.getUniteId());
                    eq.setUnite(src.getUnite());
                    eq.setPrix(src.getPrix());
                    eq.setUrlMedia(src.getUrlMedia());
                    eq.setCodeBar(src.getCodeBar());
                } else {
                    eq.setId(platId);
                    eq.setName(ligne.getLibellePlat());
                    eq.setEquipementType(EquipementType.PLAT);
                }
            } else {
                eq.setName(ligne.getLibellePlat() != null ? ligne.getLibellePlat() : "Plat");
                eq.setEquipementType(EquipementType.PLAT);
            }
            eq.setStructureId(structureId);
            eq.setApiObjetId(apiObjetId);
            eq.setQteSelectionne(ligne.getQuantite());
            eq.setCostumPrix(ligne.getPrixUnitaire());
            if (ligne.getNote() != null && !ligne.getNote().isBlank()) {
                eq.setNoteProduit(ligne.getNote());
            }
            equipements.add(eq);
        }

        double total = commande.getTotal();
        double paid = commande.getMontantPaye() != null ? commande.getMontantPaye() : 0d;
        double remise = remiseOf(commande);
        // Discount and payment are floored at zero. For example, total 100, remise 10 and paid 95
        // give net 90 and reste 0 rather than -5.
        double net = Math.max(0d, total - remise);
        double reste = Math.max(0d, net - paid);

        Optional<BonPayment> bonRemboursement = bonPaymentService
                .getBonPaymentByFactureId(commande.getId(), structureId);

        // The LinkedHashSet removes duplicate payment types while keeping the order of the first
        // transaction that used each one.
        LinkedHashSet<PayementType> payTypes = new LinkedHashSet<>();
        for (TransactionCommande tx : pending) {
            if (tx.getPayementType() != null) {
                payTypes.add(tx.getPayementType());
            }
        }
        // When no pending transaction carries a payment type, the invoice defaults to ESPECE. Each
        // transaction built below uses the same default.
        if (payTypes.isEmpty()) {
            payTypes.add(PayementType.ESPECE);
        }

        Facture facture = new Facture();
        facture.setStructureId(structureId);
        facture.setApiObjetId(apiObjetId);
        facture.setClientId(commande.getClientId());
        facture.setVendeurId(firstNonBlank(commande.getVendeurId(), commande.getUserAccountId()));
        facture.setMontantTotal(net);
        facture.setMontantTotalHt(total);
        facture.setMontantRecu(montantRecuFacture(commande.getMontantRecu(), paid));
        facture.setMontantRemis(montantRemisFacture(commande.getMontantRemis()));
        facture.setResteApayer(reste);
        // A discount of 0.009 or less is stored as 0.
        facture.setRemise(remise > 0.009 ? remise : 0d);
        // An order without a factureStatus is invoiced as PAYE.
        facture.setFactureStatus(commande.getFactureStatus() != null
                ? commande.getFactureStatus() : FactureStatus.PAYE);
        facture.setDeliveryStatus(DeliveryStatus.LIVRE);
        facture.setPayementTypes(new ArrayList<>(payTypes));
        facture.setEquipements(equipements);
        if (commande.getNote() != null && !commande.getNote().isBlank()) {
            facture.setNoteClient(List.of(commande.getNote()));
        }
        facture.setRecetteDescription("Commande resto #" + commande.getNumeroSequentiel());
        facture.setFromResto(true);

        // The invoice must be created first because its generated id is needed to attach the
        // equipment lines, the refund voucher, the additions and the transactions.
        Facture saved = factureService.createFacture(facture);
        if (!equipements.isEmpty()) {
            factureService.insertFactureEquipements(saved.getId(), equipements);
        }

        // The voucher is only linked when one exists for the order id. The reference is copied
        // only when the saved invoice has a non-blank one.
        if (bonRemboursement.isPresent()) {
            BonPayment bon = bonRemboursement.get();
            bon.setFactureId(saved.getId());
            if (saved.getReference() != null && !saved.getReference().isBlank()) {
                bon.setReferenceFacture(saved.getReference());
            }
            bonPaymentService.updateBonPayment(bon);
        }

        // Rattache l'(les) addition(s) de cette commande résto à la facture de clôture.
        String session = !isBlank(commande.getCurrentSessionId())
                ? commande.getCurrentSessionId() : commande.getId();
        List<Addition> additionsLiees = additionService.findAllByCurrentSessionId(session);
        for (Addition addition : additionsLiees) {
            addition.setFactureId(saved.getId());
            addition.setPayementTypes(saved.getPayementTypes());
            addition.setFactureStatus(saved.getFactureStatus());
            addition.setDeliveryStatus(saved.getDeliveryStatus());
            additionRepository.save(addition);
        }

        for (TransactionCommande pTx : pending) {
            Transaction tx = new Transaction();
            tx.setStructureId(structureId);
            tx.setApiObjetId(apiObjetId);
            tx.setFactureId(saved.getId());
            tx.setMontant(pTx.getMontant());
            tx.setPayementType(pTx.getPayementType() != null
                    ? pTx.getPayementType() : PayementType.ESPECE);
            tx.setTransactionType(pTx.getTransactionType() != null && !pTx.getTransactionType().isBlank()
                    ? pTx.getTransactionType() : "VENTE");
            tx.setSenderId(firstNonBlank(pTx.getSenderId(),
                    firstNonBlank(commande.getVendeurId(), commande.getUserAccountId())));
            tx.setSenderName(pTx.getSenderName());
            tx.setReceiverId(pTx.getReceiverId());
            tx.setReceiverName(pTx.getReceiverName());
            tx.setPrestataireId(pTx.getPrestataireId());
            tx.setComment(pTx.getComment());
            tx.setFactureStatus(saved.getFactureStatus());
            transactionService.createTransaction(tx);
            // Marking the source transaction CONVERTIE takes it out of the ENREGISTREE filter, so
            // a later run does not post it to a second invoice.
            pTx.setStatut(StatutTransactionCommande.CONVERTIE);
            transactionCommandeRepository.save(pTx);
        }

        String actor = firstNonBlank(commande.getVendeurId(), commande.getUserAccountId());
        // CLOTUREE is what makes the early return and the conversion query skip this order on
        // later runs. The status is saved before the table release so the order no longer counts
        // as open.
        commande.setStatut(StatutCommandeResto.CLOTUREE);
        commandeRepository.save(commande);
        libererTableSiPlusDeCommandeOuverte(commande);
        writeHistory(commande, null, StatutCommandeResto.CLOTUREE.name(), actor);
        writeHistory(commande, null, "CONVERTIE_FACTURE", actor);
        return true;
    }

    private void saveNewLines(RestoCommande commande, List<RestoLigneCommande> lignes) {
        for (RestoLigneCommande l : lignes) {
            validateLine(l);
            // The id is cleared and all service state is reset, so every payload line is inserted
            // as a new EN_ATTENTE line with nothing served, sent or destocked. Missing allergy and
            // instruction lists default to "[]".
            l.setId(null);
            l.setCommandeId(commande.getId());
            l.setStructureId(commande.getStructureId());
            l.setApiObjetId(commande.getApiObjetId());
            l.setStatutLigne(StatutLigneCommande.EN_ATTENTE);
            l.setQuantiteServie(0d);
            l.setQuantiteEnvoyee(0d);
            l.setHold(false);
            l.setStockDestocke(false);
            l.setAllergiesJson(l.getAllergiesJson() != null ? l.getAllergiesJson() : "[]");
            l.setInstructionsJson(l.getInstructionsJson() != null ? l.getInstructionsJson() : "[]");
            l.setActif(true);
            l.setCreateAt(null);
            l.setUpdateAt(null);
            l.setDeleteAt(null);
        }
        ligneRepository.saveAll(lignes);
    }

    private void assertEmballageRequisPourLivraison(RestoCommande commande) {
        // The packaging requirement applies only to LIVRAISON orders, and is checked against the
        // rows already saved.
        if (commande.getModeService() != ModeServiceResto.LIVRAISON) {
            return;
        }
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        if (emballages.isEmpty()) {
            throw new IllegalArgumentException("Un emballage est requis pour une commande en livraison");
        }
    }

    private void saveEmballagesFromPayload(RestoCommande saved, List<RestoCommandeEmballage> emballages) {
        // A null or empty payload returns before the deletion loop, so existing packaging rows are
        // kept rather than cleared.
        if (emballages == null || emballages.isEmpty()) {
            return;
        }
        List<RestoCommandeEmballage> existing = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        saved.getId(), saved.getStructureId(), saved.getApiObjetId());
        OffsetDateTime now = OffsetDateTime.now();
        // Existing rows whose id is absent from the payload are soft-deleted with the current
        // time.
        List<String> keepIds = emballages.stream().map(RestoCommandeEmballage::getId)
                .filter(s -> s != null && !s.isBlank()).collect(Collectors.toList());
        // Suppression (soft) des lignes qui ne sont plus demandées.
        for (RestoCommandeEmballage old : existing) {
            if (!keepIds.contains(old.getId())) {
                old.setDeleteAt(now);
                emballageRepository.save(old);
            }
        }
        // Existing rows are keyed by their id, so a payload row carrying a known id updates that
        // row in place.
        Map<String, RestoCommandeEmballage> existingMap = existing.stream()
                .collect(Collectors.toMap(RestoCommandeEmballage::getId, ex -> ex));
        for (RestoCommandeEmballage e : emballages) {
            // Payload entries without a packaging id are ignored.
            if (e == null || isBlank(e.getEmballageId())) continue;
            final RestoCommandeEmballage target;
            if (e.getId() != null && !e.getId().isBlank() && existingMap.containsKey(e.getId())) {
                target = existingMap.get(e.getId());
                target.setEmballageId(e.getEmballageId());
                target.setEmballageNom(e.getEmballageNom());
                target.setPrixUnitaire(e.getPrixUnitaire());
                // A quantity of zero or less becomes 1, both on update and on insert.
                target.setQuantite(e.getQuantite() <= 0 ? 1d : e.getQuantite());
            } else {
                // Unknown or missing ids are saved as new rows bound to this order and tenant.
                target = e;
                target.setCommandeId(saved.getId());
                target.setStructureId(saved.getStructureId());
                target.setApiObjetId(saved.getApiObjetId());
                if (target.getQuantite() <= 0) {
                    target.setQuantite(1d);
                }
            }
            emballageRepository.save(target);
        }
    }

    /**
     * A line counts commercially only when it is neither soft-deleted nor cancelled. A null line
     * never counts.
     */
    static boolean isLigneCommerciale(RestoLigneCommande ligne) {
        return ligne != null
                && ligne.getDeleteAt() == null
                && ligne.getStatutLigne() != StatutLigneCommande.ANNULEE;
    }

}
