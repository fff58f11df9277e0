package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.TransactionCommande;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutTransactionCommande;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.TransactionCommandeRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoEditLockService;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    private final RestoTableRepository tableRepository;
    private final TransactionCommandeRepository transactionCommandeRepository;
    private final RestoEditLockService editLockService;

    @Autowired private ApiAuthorizationService apiAuthorizationService;

    record AffichageEncaissement(Double montantRecu, Double montantRemis) {}

    @Override
    @Transactional(readOnly = true)
    public List<RestoCommande> findCuisine(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        List<StatutCommandeResto> wanted = List.of(
                StatutCommandeResto.ENVOYEE,
                StatutCommandeResto.EN_PREPARATION,
                StatutCommandeResto.PRETE);
        return commandeRepository
                .findByStatutInAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        wanted, structureId, apiObjetId)
                .stream()
                .map(this::hydrate)
                .toList();
    }

    @Override
    public RestoCommande encaisser(String id, String structureId, String apiObjetId, String auteurUserAccountId,
            String acteurUserAccountId) {
        // lockCommande is called first so the status checks and writes below run on an order held
        // against concurrent cashing.
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, firstNonBlank(acteurUserAccountId, auteurUserAccountId));
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE
                || commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Commande déjà encaissée");
        }
        assertEmballageRequisPourLivraison(commande);
        // Vérifié AVANT toute écriture sur la commande.
        assertPeutEncaisserAuPrixAchat(commande, null);
        commande.setStatut(StatutCommandeResto.ENCAISSEE);
        commande.setFactureStatus(FactureStatus.PAYE);
        // Le montant payé est relevé au net dû s'il est absent ou inférieur.
        double net = netDue(commande);
        // The 0.009 margin absorbs floating-point error on amounts in currency units: with net
        // 25.00 and a paid amount of 24.995, the check 24.995 + 0.009 < 25.00 is false, so the
        // stored amount is kept rather than raised.
        if (commande.getMontantPaye() == null || commande.getMontantPaye() + 0.009 < net) {
            commande.setMontantPaye(net);
        }
        // Encaissé = terminé côté édition : libère le verrou de fiche.
        clearCommandeEditLock(commande);
        commandeRepository.save(commande);

        writeHistory(commande, null, StatutCommandeResto.ENCAISSEE.name(), auteurUserAccountId);
        libererTableSiPlusDeCommandeOuverte(commande);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "encaisser", id);
        return result;
    }

    @Override
    public RestoCommande payer(String id, String structureId, String apiObjetId,
            List<TransactionCommande> transactions, String venteMode, Double remise, String partId,
            String auteurUserAccountId, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        // Même verrou de fiche que les autres actions d'encaissement.
        editLockService.assertAndHoldEditLock(commande, firstNonBlank(acteurUserAccountId, auteurUserAccountId));
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Cette commande est déjà clôturée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de payer une commande annulée");
        }
        // An order that is ENCAISSEE with an AVANCES invoice status is the only cashed state that
        // still accepts payments, and only to settle the balance.
        boolean complementAvance = commande.getStatut() == StatutCommandeResto.ENCAISSEE
                && commande.getFactureStatus() == FactureStatus.AVANCES;
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE && !complementAvance) {
            throw new IllegalArgumentException("Cette commande est déjà encaissée");
        }

        assertEmballageRequisPourLivraison(commande);

        // Sauf complément d'avance, l'évaluation précède toute transaction.
        if (!complementAvance) {
            assertPeutEncaisserAuPrixAchat(commande, remise);
        }

        String mode = venteMode == null ? "" : venteMode.trim().toUpperCase(Locale.ROOT);
        boolean isOffrir = "OFFRIR".equals(mode);
        boolean isDegustation = "DEGUSTATION".equals(mode);
        boolean isGratuit = isOffrir || isDegustation;
        boolean isNonPaye = "NON_PAYE".equals(mode);
        boolean isAvance = "AVEC_AVANCE".equals(mode);
        // A missing or blank mode is treated as AVEC_FACTURE, and the history label below uses the
        // same default.
        boolean isFacture = "AVEC_FACTURE".equals(mode) || mode.isEmpty();

        List<TransactionCommande> txs = transactions == null ? List.of() : transactions;

        // Après encaissement avec avance, seul un paiement complète le solde.
        if (complementAvance && (isGratuit || isNonPaye)) {
            throw new IllegalArgumentException("Le complément d'une avance doit être un paiement");
        }

        if (isGratuit) {
            return payerOffertOuDegustation(commande, id, structureId, apiObjetId, txs, remise, isDegustation, mode,
                    auteurUserAccountId);
        }

        // NON_PAYE may be recorded with no transaction at all; every other paying mode needs at
        // least one.
        if (!isNonPaye && txs.isEmpty()) {
            throw new IllegalArgumentException("Au moins une transaction est requise");
        }
        // Chaque ligne présente doit porter un montant strictement positif.
        for (TransactionCommande tx : txs) {
            // Checked before any save, so a single invalid line rejects the whole batch without
            // persisting any of them.
            if (tx.getMontant() == null || tx.getMontant() <= 0) {
                throw new IllegalArgumentException("Chaque transaction doit avoir un montant strictement positif");
            }
        }

        if (remise != null) {
            commande.setRemise(Math.max(0, remise));
        }

        recalculateTotal(commande);
        // The order is reloaded after recalculateTotal, so netDue reads the recalculated totals
        // rather than the stale instance loaded before the discount was applied.
        commande = findCommande(id, structureId, apiObjetId);
        double alreadyPaid = sumActivePayments(id, structureId, apiObjetId);
        double due = netDue(commande);
        // Clamped at zero so an overpaid order yields a remaining amount of 0 instead of a
        // negative one; with due 40, already paid 25, resteDu is 15.
        double resteDu = Math.max(0, due - alreadyPaid);

        // Sauf en non-payé, les nouvelles transactions ne peuvent dépasser le reste dû.
        double newSum = txs.stream()
                .mapToDouble(t -> t.getMontant() == null ? 0 : t.getMontant())
                .sum();
        // NON_PAYE skips this cap, so it may carry amounts beyond the remaining due; every other
        // mode must fit within resteDu plus the 0.009 tolerance.
        if (!isNonPaye && newSum > resteDu + 0.009) {
            throw new IllegalArgumentException(
                    "Le montant payé dépasse le reste dû (" + resteDu + ")");
        }

        for (TransactionCommande tx : txs) {
            // The id is cleared so every submitted line is saved as a new transaction and can
            // never overwrite an existing one.
            tx.setId(null);
            tx.setStructureId(structureId);
            tx.setApiObjetId(apiObjetId);
            tx.setCommandeId(id);
            // A blank partId leaves the transaction's own value in place.
            if (partId != null && !partId.isBlank()) {
                tx.setPartId(partId);
            }
            if (venteMode != null) {
                tx.setVenteMode(venteMode);
            }
            if (tx.getStatut() == null) {
                tx.setStatut(StatutTransactionCommande.ENREGISTREE);
            }
            transactionCommandeRepository.save(tx);
        }

        // Historique écrit pour chaque action de paiement, même partielle.
        writeHistory(commande, null, "PAYER_" + (mode.isEmpty() ? "AVEC_FACTURE" : mode),
                auteurUserAccountId);

        double paidSum = alreadyPaid + newSum;
        // Same 0.009 tolerance as elsewhere: due 30, paid 29.995 counts as fully covered.
        boolean fullyCovered = paidSum + 0.009 >= due;

        if (fullyCovered) {
            commande.setFactureStatus(FactureStatus.PAYE);
            commande.setMontantPaye(paidSum);
            // The order may already be ENCAISSEE when a payment completes an advance; it is then
            // only saved, because going through encaisser() would reject it as already cashed.
            if (commande.getStatut() == StatutCommandeResto.ENCAISSEE
                    || commande.getStatut() == StatutCommandeResto.CLOTUREE) {
                clearCommandeEditLock(commande);
                commandeRepository.save(commande);
                RestoCommande result = hydrate(commande);
                publishChange(structureId, "payer", id);
                return result;
            }
            // encaisser() passe la commande en ENCAISSEE et libère la table.
            commandeRepository.save(commande);
            // Saved first so that encaisser(), which reloads the order under lock, sees the PAYE
            // status and the paid amount; encaisser() then takes the edit lock again, writes its
            // own history and frees the table.
            return encaisser(id, structureId, apiObjetId, auteurUserAccountId, acteurUserAccountId);
        }

        // Paiement partiel : NON_PAYE garde AVANCES dès qu'un montant est payé ;
        // les autres modes passent en AVANCES (avance, facture ou montant payé),
        // sinon NON_PAYE.
        if (isNonPaye) {
            // In NON_PAYE mode, the invoice status becomes AVANCES only once the cumulative paid
            // sum exceeds the 0.009 tolerance.
            commande.setFactureStatus(paidSum > 0.009 ? FactureStatus.AVANCES : FactureStatus.NON_PAYE);
        } else if (isAvance || isFacture || paidSum > 0.009) {
            commande.setFactureStatus(FactureStatus.AVANCES);
        } else {
            commande.setFactureStatus(FactureStatus.NON_PAYE);
        }
        commande.setMontantPaye(paidSum);
        // A partial payment still cashes the order: the first time, it becomes ENCAISSEE, its
        // history is written and its table is freed. On a later balance completion, it is only
        // saved.
        if (commande.getStatut() != StatutCommandeResto.ENCAISSEE) {
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            // Encaissement libère le verrou de fiche (cf. encaisser()).
            clearCommandeEditLock(commande);
            commandeRepository.save(commande);
            writeHistory(commande, null, StatutCommandeResto.ENCAISSEE.name(), auteurUserAccountId);
            libererTableSiPlusDeCommandeOuverte(commande);
        } else {
            // Already cashed: only the edit lock is released and the new amounts saved, with no
            // second ENCAISSEE history entry.
            clearCommandeEditLock(commande);
            commandeRepository.save(commande);
        }
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "payer", id);
        return result;
    }

    private RestoCommande payerOffertOuDegustation(RestoCommande commande, String id, String structureId,
            String apiObjetId, List<TransactionCommande> txs, Double remise, boolean isDegustation,
            String mode, String auteurUserAccountId) {
        // The permission check is skipped when no authorization service was injected; it differs
        // for tasting and free orders.
        if (apiAuthorizationService != null) {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                isDegustation ? RoleKey.RESTO_COMMANDES_DEGUSTATION : RoleKey.CAISSE_VENTE_OFFERT
            );
        }
        if (txs != null && !txs.isEmpty()) {
            throw new IllegalArgumentException(isDegustation
                    ? "Une dégustation ne peut pas avoir de méthode de paiement"
                    : "Une vente offerte ne peut pas avoir de méthode de paiement");
        }
        double alreadyPaid = sumActivePayments(id, structureId, apiObjetId);
        // A free or tasting order would erase existing payments, so any prior payment above the
        // tolerance blocks it.
        if (alreadyPaid > 0.009) {
            throw new IllegalArgumentException(isDegustation
                    ? "Impossible de passer en dégustation une commande déjà partiellement payée"
                    : "Impossible d'offrir une commande déjà partiellement payée");
        }
        if (remise != null) commande.setRemise(Math.max(0, remise));
        recalculateTotal(commande);
        // Reloaded after recalculateTotal, like in payer, before the zero amounts are written.
        commande = findCommande(id, structureId, apiObjetId);
        // Dégustation/offert: 0 encaissé, 0 reçu, 0 à remettre.
        commande.setFactureStatus(isDegustation ? FactureStatus.DEGUSTATION : FactureStatus.OFFERT);
        commande.setMontantPaye(0.0);
        commande.setMontantRecu(0.0);
        commande.setMontantRemis(0.0);
        commande.setStatut(StatutCommandeResto.ENCAISSEE);
        clearCommandeEditLock(commande);
        commandeRepository.save(commande);
        writeHistory(commande, null, "PAYER_" + mode, auteurUserAccountId);
        libererTableSiPlusDeCommandeOuverte(commande);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "payer", id);
        return result;
    }

    /** Persiste sur la commande les montants reçu/remis choisis à l'encaissement. */
    @Override
    public RestoCommande memoriserAffichageEncaissement(String id, String structureId, String apiObjetId,
                                                       Double montantRecu, Double montantRemis, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertAffichageEncaissementModifiable(commande);
        double paidSum = sumActivePayments(id, structureId, apiObjetId);
        double due = netDue(commande);
        // couvert tells resoudreAffichageEncaissement whether the active payments, within 0.009,
        // reach the net amount due.
        boolean couvert = paidSum + 0.009 >= due;
        double montantPaye = commande.getMontantPaye() != null ? commande.getMontantPaye() : 0.0;
        AffichageEncaissement affichage = resoudreAffichageEncaissement(couvert, montantPaye, montantRecu, montantRemis);
        commande.setMontantRecu(affichage.montantRecu());
        commande.setMontantRemis(affichage.montantRemis());
        commandeRepository.save(commande);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "affichage-encaissement", id);
        return result;
    }

    @Override
    public RestoCommande updateTransactionCommande(String commandeId, String txId, String structureId,
            String apiObjetId, TransactionCommande patch, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(commandeId, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertPaiementCommandeOuverte(commande);
        TransactionCommande existing = transactionCommandeRepository.findById(txId)
                .orElseThrow(() -> new EntityNotFoundException("Transaction non trouvée avec l'ID: " + txId));
        if (!Objects.equals(existing.getCommandeId(), commandeId)
                || !Objects.equals(existing.getStructureId(), structureId)
                || existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Transaction non trouvée pour cette commande");
        }
        if (existing.getStatut() == StatutTransactionCommande.CONVERTIE) {
            throw new IllegalArgumentException("Impossible de modifier une transaction déjà convertie en facture");
        }
        if (existing.getStatut() == StatutTransactionCommande.ANNULEE) {
            throw new IllegalArgumentException("Transaction déjà annulée");
        }
        if (patch.getMontant() == null || patch.getMontant() <= 0) {
            throw new IllegalArgumentException("Le montant doit être strictement positif");
        }
        // Total of the other active payments: the current amount of the edited transaction is
        // taken out, so the new amount replaces it instead of being added to it.
        double others = sumActivePayments(commandeId, structureId, apiObjetId)
                - (existing.getMontant() == null ? 0 : existing.getMontant());
        double due = netDue(commande);
        // The edited total may not exceed the net due plus 0.009; the message reports the
        // remaining amount, clamped at zero.
        if (others + patch.getMontant() > due + 0.009) {
            throw new IllegalArgumentException(
                    "Le montant payé dépasse le reste dû (" + Math.max(0, due - others) + ")");
        }
        existing.setMontant(patch.getMontant());
        if (patch.getPayementType() != null) existing.setPayementType(patch.getPayementType());
        if (patch.getComment() != null) existing.setComment(patch.getComment());
        if (patch.getSenderId() != null) existing.setSenderId(patch.getSenderId());
        if (patch.getSenderName() != null) existing.setSenderName(patch.getSenderName());
        if (patch.getReceiverId() != null) existing.setReceiverId(patch.getReceiverId());
        if (patch.getReceiverName() != null) existing.setReceiverName(patch.getReceiverName());
        if (patch.getPrestataireId() != null) existing.setPrestataireId(patch.getPrestataireId());
        if (patch.getPartId() != null) existing.setPartId(patch.getPartId());
        transactionCommandeRepository.save(existing);
        // Payments changed, so the order's invoice status and paid amount are derived again from
        // the remaining transactions.
        resyncFacturation(commande);
        RestoCommande result = hydrate(findCommande(commandeId, structureId, apiObjetId));
        publishChange(structureId, "transaction", commandeId);
        return result;
    }

    @Override
    public RestoCommande deleteTransactionCommande(String commandeId, String txId, String structureId,
            String apiObjetId, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(commandeId, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertPaiementCommandeOuverte(commande);
        TransactionCommande existing = transactionCommandeRepository.findById(txId)
                .orElseThrow(() -> new EntityNotFoundException("Transaction non trouvée avec l'ID: " + txId));
        if (!Objects.equals(existing.getCommandeId(), commandeId)
                || !Objects.equals(existing.getStructureId(), structureId)
                || existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Transaction non trouvée pour cette commande");
        }
        if (existing.getStatut() == StatutTransactionCommande.CONVERTIE) {
            throw new IllegalArgumentException("Impossible d'annuler une transaction déjà convertie en facture");
        }
        if (existing.getStatut() == StatutTransactionCommande.ANNULEE) {
            throw new IllegalArgumentException("Transaction déjà annulée");
        }
        // A cancellation is logical: status ANNULEE and deleteAt set, so the transaction drops out
        // of the active sums and out of the listings.
        existing.setStatut(StatutTransactionCommande.ANNULEE);
        existing.setDeleteAt(OffsetDateTime.now());
        transactionCommandeRepository.save(existing);
        resyncFacturation(commande);
        RestoCommande result = hydrate(findCommande(commandeId, structureId, apiObjetId));
        publishChange(structureId, "transaction", commandeId);
        return result;
    }

    @Override
    public List<TransactionCommande> findTransactionsCommande(String id, String structureId, String apiObjetId) {
        findCommande(id, structureId, apiObjetId);
        // Les transactions annulées sont exclues.
        return transactionCommandeRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(id, structureId, apiObjetId)
                .stream()
                .filter(t -> t.getStatut() != StatutTransactionCommande.ANNULEE)
                .toList();
    }

    @Override
    public void delete(String id, String structureId, String apiObjetId) {
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de supprimer une commande clôturée");
        }
        // An order that still carries recorded payments cannot be deleted.
        if (plancherEncaisse(commande) > 0.009) {
            throw new IllegalArgumentException("Le montant ne peut pas descendre sous les paiements déjà enregistrés");
        }
        if (hasElementsEnCuisine(id, structureId, apiObjetId)) {
            throw new IllegalArgumentException(
                    "Impossible de supprimer cette commande : des articles sont encore en cuisine. "
                            + "Annulez d'abord les bons.");
        }
        // Verrou de fiche: une commande tenue par un verrou actif ne se supprime pas.
        if (RestoEditLockService.isActiveLock(commande.getEditLockUserId(), commande.getEditLockExpiresAt())) {
            throw RestoEditLockService.editLockedException(commande.getEditLockUserId(), null);
        }
        // Même contrôle sur la table d'une commande sur place.
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            RestoTable table = tableRepository
                    .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(commande.getTableId(), structureId, apiObjetId)
                    .orElse(null);
            if (table != null && RestoEditLockService.isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())) {
                throw RestoEditLockService.editLockedException(table.getEditLockUserId(), null);
            }
        }
        // Suppression logique (actif=false + deleteAt) de la commande et de ses lignes.
        OffsetDateTime now = OffsetDateTime.now();
        commande.setActif(false);
        commande.setDeleteAt(now);
        commandeRepository.save(commande);
        for (RestoLigneCommande l : ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(id, structureId, apiObjetId)) {
            l.setActif(false);
            l.setDeleteAt(now);
            ligneRepository.save(l);
        }
        // Runs after the soft delete so the deleted order is no longer counted as open on its
        // table.
        libererTableSiPlusDeCommandeOuverte(commande);
        publishChange(structureId, "delete", id);
    }

    @Override
    @Transactional(readOnly = true)
    public long countOpenCommandes(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Une commande est "ouverte" tant qu'elle n'est pas encaissée/clôturée/
        // annulée. Parité avec countOpenCommandesForVendeur.
        Specification<RestoCommande> spec = (root, query, cb) -> cb.and(
                cb.equal(root.get("structureId"), structureId),
                cb.equal(root.get("apiObjetId"), apiObjetId),
                cb.isNull(root.get("deleteAt")),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE),
                // Exclut les commandes retenues par bloqueFermetureOuverte.
                cb.not(bloqueFermetureOuverte(root, cb)));
        return commandeRepository.count(spec);
    }

    /**
     * Variante vendeur de {@link #countOpenCommandes} : ne compte que les
     * commandes ouvertes du vendeur donné. {@code includeUnassigned=true} y
     * ajoute les commandes sans vendeur (vendeurId vide/null). Sans vendeur,
     * toutes les commandes ouvertes sont comptées.
     */
    @Override
    @Transactional(readOnly = true)
    public long countOpenCommandesForVendeur(String structureId, String apiObjetId, String vendeurId,
                                             boolean includeUnassigned) {
        validateTenant(structureId, apiObjetId);
        // A null or blank vendor id adds no vendor filter, so every open order is counted, the
        // same as countOpenCommandes.
        String vid = vendeurId == null ? "" : vendeurId.trim();
        Specification<RestoCommande> spec = (root, query, cb) -> {
            List<Predicate> preds = new ArrayList<>();
            preds.add(cb.equal(root.get("structureId"), structureId));
            preds.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            preds.add(cb.isNull(root.get("deleteAt")));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE));
            // Même exclusion que countOpenCommandes.
            preds.add(cb.not(bloqueFermetureOuverte(root, cb)));
            if (!vid.isEmpty()) {
                Predicate mine = cb.equal(root.get("vendeurId"), vid);
                if (includeUnassigned) {
                    // Orders with no vendor include both a null vendeurId and an empty string, so
                    // both forms are matched.
                    preds.add(cb.or(mine, cb.isNull(root.get("vendeurId")), cb.equal(root.get("vendeurId"), "")));
                } else {
                    preds.add(mine);
                }
            }
            return cb.and(preds.toArray(new Predicate[0]));
        };
        return commandeRepository.count(spec);
    }

}
