/*
 * Splits one restaurant order into payable parts. The order is looked up within its structure and
 * API object and checked for permission and edit lock. It is refused when cashed in, cancelled or
 * already fully paid. Its current unpaid parts are soft-deleted and replaced by one new unpaid
 * part per request. A part's amount is either given in the request or computed from the allocated
 * lines, their option supplements and quantities. Once the transaction commits, a "split" event is
 * published to the order's SSE hub; the read method returns the active parts in creation order.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.pelralio.suite.store.dto.RestoSplitPartRequest;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoFacturePart;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutPaiementFacturePart;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoFacturePartRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoCommandeSseHub;
import com.pelralio.suite.store.services.RestoEditLockService;
import com.pelralio.suite.store.services.RestoSplitService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Every public method runs in a transaction, so the soft-deletes and the new parts commit or roll
 * back together; an exception thrown midway restores the old parts.
 */
@Service
@Transactional
public class RestoSplitServiceImpl implements RestoSplitService {

    private final RestoFacturePartRepository partRepository;
    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    private final RestoCommandeService commandeService;
    private final ObjectMapper objectMapper;
    private final RestoCommandeSseHub restoCommandeSseHub;
    private final RestoEditLockService editLockService;

    public RestoSplitServiceImpl(
            RestoFacturePartRepository partRepository,
            RestoCommandeRepository commandeRepository,
            RestoLigneCommandeRepository ligneRepository,
            RestoCommandeService commandeService,
            ObjectMapper objectMapper,
            RestoCommandeSseHub restoCommandeSseHub,
            RestoEditLockService editLockService) {
        this.partRepository = partRepository;
        this.commandeRepository = commandeRepository;
        this.ligneRepository = ligneRepository;
        this.commandeService = commandeService;
        this.objectMapper = objectMapper;
        this.restoCommandeSseHub = restoCommandeSseHub;
        this.editLockService = editLockService;
    }

    /**
     * The checks run before anything is written: tenant ids, a non-empty part list, the order
     * lookup, permission, edit lock, status, then the paid amount.
     */
    @Override
    public List<RestoFacturePart> splitCommande(
            String commandeId,
            String structureId,
            String apiObjetId,
            List<RestoSplitPartRequest> parts,
            String acteurUserAccountId) {
        validateTenant(structureId, apiObjetId);
        if (parts == null || parts.isEmpty()) {
            throw new IllegalArgumentException("Au moins une part d'addition est requise");
        }

        // The lookup only matches an order of this structure and API object that is not
        // soft-deleted; any other id ends in EntityNotFoundException.
        RestoCommande commande = commandeRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(commandeId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + commandeId));
        commandeService.assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
            throw new IllegalArgumentException("Impossible de séparer une commande déjà encaissée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de séparer une commande annulée");
        }
        // A tolerance of 0.009 absorbs rounding. With a total of 20.00 and 19.995 paid, 20.004 >=
        // 20 means the order counts as settled and is refused. A total of zero or less is clamped
        // to 0 and never blocks a split.
        double paid = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye().doubleValue();
        double due = Math.max(0.0, commande.getTotal());
        if (due > 0.009 && paid + 0.009 >= due) {
            throw new IllegalArgumentException("Impossible de séparer une commande déjà soldée");
        }

        // Only this order's non-deleted lines are indexed, so computeMontant rejects line ids that
        // belong to another order.
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(commandeId, structureId, apiObjetId);
        Map<String, RestoLigneCommande> ligneById = new HashMap<>();
        for (RestoLigneCommande ligne : lignes) {
            ligneById.put(ligne.getId(), ligne);
        }

        // One timestamp marks every part soft-deleted in this call.
        OffsetDateTime now = OffsetDateTime.now();
        // A part whose status is anything other than NON_PAYE aborts the split. Parts already
        // marked deleted earlier in this loop are undone by the rollback.
        for (RestoFacturePart existing : partRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(commandeId, structureId, apiObjetId)) {
            if (existing.getStatutPaiement() != StatutPaiementFacturePart.NON_PAYE) {
                throw new IllegalArgumentException("Impossible de séparer une commande dont une part est déjà payée");
            }
            existing.setActif(false);
            existing.setDeleteAt(now);
            partRepository.save(existing);
        }

        List<RestoFacturePart> saved = new ArrayList<>();
        // An explicit montant takes priority over the computed one. Nothing here checks that the
        // parts add up to the order total.
        for (RestoSplitPartRequest partReq : parts) {
            String lignesJson = resolveLignesAlloueesJson(partReq);
            double montant = partReq.getMontant() != null
                    ? partReq.getMontant().doubleValue()
                    : computeMontant(lignesJson, ligneById);
            // NaN, infinities and negative amounts are rejected; zero is accepted.
            if (!Double.isFinite(montant) || montant < 0.0) {
                throw new IllegalArgumentException("Le montant d'une part doit être un nombre positif ou nul");
            }

            RestoFacturePart part = new RestoFacturePart();
            part.setCommandeId(commande.getId());
            part.setLabel(partReq.getLabel() != null ? partReq.getLabel().trim() : "");
            part.setLignesAlloueesJson(lignesJson);
            // A new part has no invoice id yet and starts unpaid.
            part.setFactureId("");
            part.setMontant(montant);
            part.setStatutPaiement(StatutPaiementFacturePart.NON_PAYE);
            part.setStructureId(structureId);
            part.setApiObjetId(apiObjetId);
            part.setActif(true);
            part.setDeleteAt(null);
            saved.add(partRepository.save(part));
        }
        // The event is published only after every part has been saved.
        publishChange(structureId, "split", commandeId);
        return saved;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RestoFacturePart> findPartsByCommandeId(String commandeId, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return partRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                commandeId, structureId, apiObjetId);
    }

    /**
     * A non-blank lignesAlloueesJson wins, trimmed but not parsed here. Otherwise ligneIds are
     * turned into objects and blank ids are dropped, so [" a ", "", "b"] gives
     * [{"ligneCommandeId":"a"},{"ligneCommandeId":"b"}]. A list that holds only blank ids gives
     * "[]" and an amount of 0.
     */
    private String resolveLignesAlloueesJson(RestoSplitPartRequest partReq) {
        if (!isBlank(partReq.getLignesAlloueesJson())) {
            return partReq.getLignesAlloueesJson().trim();
        }
        if (partReq.getLigneIds() != null && !partReq.getLigneIds().isEmpty()) {
            ArrayNode array = objectMapper.createArrayNode();
            for (String ligneId : partReq.getLigneIds()) {
                if (!isBlank(ligneId)) {
                    array.addObject().put("ligneCommandeId", ligneId.trim());
                }
            }
            return array.toString();
        }
        throw new IllegalArgumentException("Chaque part doit contenir lignesAlloueesJson ou ligneIds");
    }

    /**
     * Sums the value of each allocated entry. Entries without a ligneCommandeId are skipped, and
     * an id missing from ligneById fails. For example, [{"ligneCommandeId":"x","quantite":1}] on
     * line x (quantity 3, price 10) gives 10.
     */
    private double computeMontant(String lignesJson, Map<String, RestoLigneCommande> ligneById) {
        try {
            JsonNode array = objectMapper.readTree(lignesJson);
            if (!array.isArray()) {
                throw new IllegalArgumentException("lignesAlloueesJson doit être un tableau JSON");
            }
            double total = 0.0;
            for (JsonNode node : array) {
                String ligneId = node.path("ligneCommandeId").asText(null);
                if (isBlank(ligneId)) {
                    continue;
                }
                RestoLigneCommande ligne = ligneById.get(ligneId);
                if (ligne == null) {
                    throw new IllegalArgumentException("Ligne de commande introuvable: " + ligneId);
                }
                // A missing quantite means the full line quantity. A present value that Jackson
                // cannot read as a number also falls back to the full quantity through asDouble.
                double qte = node.has("quantite") ? node.path("quantite").asDouble(ligne.getQuantite()) : ligne.getQuantite();
                // A part may take a fraction of a line, from 0 up to the line's quantity. The same
                // line may appear in several parts; nothing here checks the combined quantity.
                if (!Double.isFinite(qte) || qte < 0.0 || qte > ligne.getQuantite()) {
                    throw new IllegalArgumentException("Quantité invalide pour la ligne de commande: " + ligneId);
                }
                total += lineTotal(ligne, qte);
            }
            return total;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("lignesAlloueesJson invalide", e);
        }
    }

    /**
     * Each option's prixSupplement is added to the unit price before multiplying. For example,
     * price 12 with options [{"prixSupplement":1.5},{"prixSupplement":0.5}] and quantity 2 gives
     * (12+2)*2 = 28. An option with no readable prixSupplement adds 0.
     */
    private double lineTotal(RestoLigneCommande ligne, double quantite) {
        double supplements = 0.0;
        if (!isBlank(ligne.getOptionsChoisies())) {
            try {
                JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
                if (options.isArray()) {
                    for (JsonNode option : options) {
                        supplements += option.path("prixSupplement").asDouble(0.0);
                    }
                }
            } catch (Exception ignored) {
                // unparsable options add no supplement
            }
        }
        return (ligne.getPrixUnitaire() + supplements) * quantite;
    }

    /**
     * Both tenant ids must be non-blank before any repository call.
     */
    private void validateTenant(String structureId, String apiObjetId) {
        if (isBlank(structureId)) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (isBlank(apiObjetId)) {
            throw new IllegalArgumentException("L'identifiant API objet est requis");
        }
    }

    /**
     * Inside a transaction, the publish is deferred to afterCommit so listeners never hear about
     * parts that may still roll back. Without synchronization, or if registering fails, it
     * publishes at once. Hub failures are swallowed so they cannot fail the split.
     */
    private void publishChange(String structureId, String type, String commandeId) {
        if (isBlank(structureId)) {
            return;
        }
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            try {
                TransactionSynchronizationManager.registerSynchronization(
                        new AfterCommitSsePublish(restoCommandeSseHub, structureId, type, commandeId));
                return;
            } catch (Throwable ignored) {
                // fall through
            }
        }
        try {
            restoCommandeSseHub.publish(structureId, type, commandeId);
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Holds the event arguments until the surrounding transaction commits.
     */
    private static final class AfterCommitSsePublish implements TransactionSynchronization {
        private final RestoCommandeSseHub hub;
        private final String structureId;
        private final String type;
        private final String commandeId;

        AfterCommitSsePublish(RestoCommandeSseHub hub, String structureId, String type, String commandeId) {
            this.hub = hub;
            this.structureId = structureId;
            this.type = type;
            this.commandeId = commandeId;
        }

        /**
         * Spring calls this only after a successful commit, so a rolled-back split emits no event.
         */
        @Override
        public void afterCommit() {
            try {
                hub.publish(structureId, type, commandeId);
            } catch (Throwable ignored) {
                // best-effort
            }
        }
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
