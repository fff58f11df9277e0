package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.dto.RestoKitchenActionResponse;
import com.pelralio.suite.store.dto.RestoKitchenCancelRequest;
import com.pelralio.suite.store.dto.RestoKitchenPrintRequest;
import com.pelralio.suite.store.dto.RestoKitchenStateResponse;
import com.pelralio.suite.store.models.RestoBonCommande;
import com.pelralio.suite.store.models.RestoBonPrintConfig;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoKitchenClientRequest;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.enums.RestoKitchenOperation;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.repositories.RestoBonCommandeRepository;
import com.pelralio.suite.store.repositories.RestoCommandeEmballageRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoKitchenClientRequestRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.services.RestoBonService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoEditLockService;
import jakarta.persistence.EntityNotFoundException;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    @Autowired
    private RestoCommandeEmballageRepository emballageRepository;
    private final RestoBonCommandeRepository bonRepository;
    private final RestoKitchenClientRequestRepository kitchenClientRequestRepository;

    private final RestoBonService bonService;

    private final RestoEditLockService editLockService;

    @Override
    public RestoCommande removeLignes(String id, String structureId, String apiObjetId, List<String> ligneIds, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);
        if (ligneIds == null || ligneIds.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne est requise");
        }
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));
        OffsetDateTime now = OffsetDateTime.now();
        for (String ligneId : ligneIds) {
            if (isBlank(ligneId)) {
                continue;
            }
            RestoLigneCommande existing = ligneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ligneId, structureId, apiObjetId).orElse(null);
            if (existing == null) {
                continue;
            }
            if (!Objects.equals(existing.getCommandeId(), id)) {
                throw new IllegalArgumentException("La ligne n'appartient pas à cette commande");
            }
            if (existing.getQuantiteServie() > 0) {
                throw new IllegalArgumentException("Impossible de supprimer une ligne déjà servie");
            }
            if (existing.getQuantiteEnvoyee() > 0) {
                throw new IllegalArgumentException("Impossible de supprimer une ligne déjà envoyée en cuisine. Annulez d'abord les bons correspondants.");
            }
            existing.setStatutLigne(StatutLigneCommande.ANNULEE);
            existing.setDeleteAt(now);
            ligneRepository.save(existing);
        }
        recalculateTotal(commande);
        conserverEncaissee(commande, etaitEncaissee, acteurUserAccountId, netAvant);
        bumpKitchenRevision(commande);
        RestoCommande result = hydrate(commandeRepository.save(commande));
        publishChange(structureId, "lignes", id);
        return result;
    }

    /**
     * Remplace l'ensemble des emballages de la commande, puis recalcule le total.
     */
    @Override
    public RestoCommande setEmballages(String id, String structureId, String apiObjetId,
                                       List<RestoCommandeEmballage> emballages, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);

        // On supprime les liaisons existantes non présentes dans la nouvelle liste
        List<RestoCommandeEmballage> existing = emballageRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                id, structureId, apiObjetId);
        java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
        List<String> keepIds = emballages == null ? List.of() : emballages.stream()
                .map(RestoCommandeEmballage::getId)
                .filter(s -> s != null && !s.isBlank())
                .collect(Collectors.toList());
        for (RestoCommandeEmballage old : existing) {
            if (!keepIds.contains(old.getId())) {
                old.setDeleteAt(now);
                emballageRepository.save(old);
            }
        }

        if (emballages != null) {
            for (RestoCommandeEmballage e : emballages) {
                if (e == null || isBlank(e.getEmballageId())) {
                    continue;
                }
                e.setCommandeId(id);
                e.setStructureId(structureId);
                e.setApiObjetId(apiObjetId);
                if (e.getQuantite() <= 0) {
                    e.setQuantite(1);
                }
                emballageRepository.save(e);
            }
        }

        recalculateTotal(commande);
        conserverEncaissee(commande, etaitEncaissee, acteurUserAccountId, netAvant);
        RestoCommande result = hydrate(commandeRepository.save(commande));
        publishChange(structureId, "emballages", id);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RestoCommandeEmballage> findEmballagesByCommande(String commandeId, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return emballageRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(commandeId, structureId, apiObjetId);
    }

    @Override
    public RestoCommande updateStatut(String id, String structureId, String apiObjetId, StatutCommandeResto statut, String auteurUserAccountId, String acteurUserAccountId) {
        if (statut == null) {
            throw new IllegalArgumentException("Le statut est requis");
        }
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            return hydrate(commande);
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
            if (statut == StatutCommandeResto.ANNULEE && !aLigneCommerciale(commande) && !(plancherEncaisse(commande) > 0.009)) {
                commande.setStatut(StatutCommandeResto.ANNULEE);
                commandeRepository.save(commande);
                libererTableSiPlusDeCommandeOuverte(commande);
                writeHistory(commande, null, StatutCommandeResto.ANNULEE.name(), auteurUserAccountId);
                RestoCommande annulee = hydrate(commande);
                publishChange(structureId, "statut", id);
                return annulee;
            }
            if (plancherEncaisse(commande) > 0.009) {
                throw new IllegalArgumentException("Le montant ne peut pas descendre sous les paiements déjà enregistrés");
            }
            throw new IllegalArgumentException("Impossible de modifier une commande encaissée");
        }
        commande.setStatut(statut);
        commandeRepository.save(commande);
        if (isStatutClos(statut)) {
            libererTableSiPlusDeCommandeOuverte(commande);
        }
        writeHistory(commande, null, statut.name(), auteurUserAccountId);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "statut", id);
        return result;
    }

    /**
     * Changement individuel du statut d'une ligne. Si toutes les lignes sont
     * servies ou annulées, on bascule la commande globale en SERVIE.
     */
    @Override
    public RestoLigneCommande updateStatutLigne(String ligneId, String structureId, String apiObjetId, StatutLigneCommande statut, String auteurUserAccountId) {
        validateTenant(structureId, apiObjetId);
        if (statut == null) {
            throw new IllegalArgumentException("Le statut de ligne est requis");
        }
        RestoLigneCommande ligne = ligneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ligneId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Ligne de commande non trouvée avec l'ID: " + ligneId));
        RestoCommande commande = findCommande(ligne.getCommandeId(), structureId, apiObjetId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);
        ligne.setStatutLigne(statut);
        if (statut == StatutLigneCommande.SERVIE && ligne.getQuantiteServie() <= 0) {
            ligne.setQuantiteServie(ligne.getQuantite());
        }
        ligneRepository.save(ligne);
        writeHistory(commande, ligne.getId(), statut.name(), auteurUserAccountId);
        // Cycle de vie de la commande, si elle n'était pas encaissée.
        if (!etaitEncaissee) {
            List<RestoLigneCommande> lignes = ligneRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(commande.getId(), structureId,
                    apiObjetId);
            boolean hasCommercial = lignes.stream().anyMatch(RestoCommandeServiceImpl::isLigneCommerciale);
            if (hasCommercial) {
                boolean anyPrep = lignes.stream().anyMatch(l -> l.getStatutLigne() == StatutLigneCommande.EN_PREPARATION);
                boolean allServie = lignes.stream()
                        .allMatch(l -> l.getStatutLigne() == StatutLigneCommande.SERVIE || l.getStatutLigne() == StatutLigneCommande.ANNULEE);
                boolean allPrete = lignes.stream()
                        .allMatch(l -> l.getStatutLigne() == StatutLigneCommande.PRETE
                                || l.getStatutLigne() == StatutLigneCommande.SERVIE
                                || l.getStatutLigne() == StatutLigneCommande.ANNULEE);
                if (allServie) {
                    commande.setStatut(StatutCommandeResto.SERVIE);
                    commandeRepository.save(commande);
                } else if (allPrete) {
                    commande.setStatut(StatutCommandeResto.PRETE);
                    commandeRepository.save(commande);
                } else if (anyPrep || statut == StatutLigneCommande.EN_PREPARATION) {
                    commande.setStatut(StatutCommandeResto.EN_PREPARATION);
                    commandeRepository.save(commande);
                }
            }
        }
        // Annulation d'une ligne : recalcul net + plancher d'encaissement intangible
        if (statut == StatutLigneCommande.ANNULEE) {
            recalculateTotal(commande);
            conserverEncaissee(commande, etaitEncaissee, auteurUserAccountId, netAvant);
        } else if (etaitEncaissee && commande.getStatut() != StatutCommandeResto.ENCAISSEE) {
            // La commande était déjà encaissée : on restaure ENCAISSEE
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            commandeRepository.save(commande);
        }
        publishChange(structureId, "statut-ligne", commande.getId());
        return ligne;
    }

    @Override
    public RestoCommande envoyerCuisine(String id, String structureId, String apiObjetId, String auteurUserAccountId, String acteurUserAccountId) {
        throw new ResponseStatusException(HttpStatus.GONE, "envoyer-cuisine est déprécié ; utilisez POST /api/resto/commandes/{id}/kitchen/print");
    }

    @Override
    @Transactional(readOnly = true)
    public RestoKitchenStateResponse getKitchenState(String id, String structureId, String apiObjetId, String acteurUserAccountId) {
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        return buildKitchenState(commande);
    }

    @Override
    public RestoKitchenActionResponse kitchenPrint(String id, String structureId, String apiObjetId, RestoKitchenPrintRequest request,
                                                   String acteurUserAccountId) {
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
        Optional<RestoKitchenClientRequest> existingReq = kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId,
                request.getClientRequestId().trim());
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), RestoKitchenOperation.PRINT, id, structureId, apiObjetId);
        }
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCommandeKitchenEligible(commande);
        existingReq = kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId,
                request.getClientRequestId().trim());
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), RestoKitchenOperation.PRINT, id, structureId, apiObjetId);
        }
        RestoBonPrintConfig printConfig = loadPrintConfig(request.getPrintConfigId().trim(), structureId, apiObjetId);
        Set<String> categoryIds = parseCategoryIds(printConfig.getCategoryIdsJson());
        if (categoryIds.isEmpty()) {
            throw conflict("Aucune catégorie configurée pour cette impression", "KITCHEN_NOTHING_TO_PRINT", buildKitchenState(commande));
        }
        List<RestoLigneCommande> lignes = loadLignes(id, structureId, apiObjetId);
        Map<String, String> categorieByPlat = resolveCategories(lignes, structureId);
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(id, structureId, apiObjetId);
        Map<String, Double> deltas = new LinkedHashMap<>();
        for (RestoLigneCommande ligne : lignes) {
            if (ligne.isHold() || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
                continue;
            }
            String cat = categorieByPlat.getOrDefault(ligne.getPlatId(), "");
            if (isBlank(cat) || !categoryIds.contains(cat)) {
                continue;
            }
            double envoyee = effectiveEnvoyee(ligne.getId(), printConfig.getId(), ledger);
            double delta = ligne.getQuantite() - envoyee;
            if (delta > 1e-9) {
                deltas.put(ligne.getId(), delta);
            }
        }
        if (deltas.isEmpty()) {
            throw conflict("Rien à imprimer pour cette configuration", "KITCHEN_NOTHING_TO_PRINT", buildKitchenState(commande));
        }
        RestoBonCommande bon = bonService.createBonWithDeltas(id, structureId, apiObjetId, request.getAuteurUserAccountId(), deltas, null, printConfig.getId());
        markLignesEnPreparation(deltas.keySet(), structureId, apiObjetId);
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));
        bumpKitchenRevision(commande);
        commandeRepository.save(commande);
        bon.setEnvoyeKds(true);
        bon.setImprime(true);
        bonRepository.save(bon);
        markCommandeEnPreparation(commande, request.getAuteurUserAccountId());
        RestoKitchenActionResponse response = buildActionResponse(commande.getId(), bon, request.getClientRequestId().trim(), printConfig.getId(), false, deltas,
                lignes, categorieByPlat);
        persistClientRequest(commande.getId(), request.getClientRequestId().trim(), RestoKitchenOperation.PRINT, printConfig.getId(), bon.getId(), structureId,
                apiObjetId, response);
        publishChange(structureId, "kitchen-print", id);
        return response;
    }

    @Override
    public RestoKitchenActionResponse kitchenCancel(String id, String structureId, String apiObjetId, RestoKitchenCancelRequest request, String acteurUserAccountId) {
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
        Optional<RestoKitchenClientRequest> existingReq = kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId,
                request.getClientRequestId().trim());
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), RestoKitchenOperation.CANCEL, id, structureId, apiObjetId);
        }
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCommandeKitchenEligible(commande);
        existingReq = kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId,
                request.getClientRequestId().trim());
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), RestoKitchenOperation.CANCEL, id, structureId, apiObjetId);
        }
        String printConfigId = request.getPrintConfigId().trim();
        RestoBonPrintConfig printConfig = loadPrintConfig(printConfigId, structureId, apiObjetId);
        Set<String> categoryIds = parseCategoryIds(printConfig.getCategoryIdsJson());
        if (categoryIds.isEmpty()) {
            throw conflict("Aucune catégorie configurée pour cette annulation", "KITCHEN_NOTHING_TO_CANCEL", buildKitchenState(commande));
        }
        List<RestoLigneCommande> lignes = loadLignes(id, structureId, apiObjetId);
        Map<String, String> categorieByPlat = resolveCategories(lignes, structureId);
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(id, structureId, apiObjetId);
        Map<String, Double> cancelByLigne = resolveCancelQuantities(request, lignes, categorieByPlat, categoryIds, ledger, printConfigId);
        if (cancelByLigne.isEmpty()) {
            throw conflict("Rien à annuler pour cette requête", "KITCHEN_NOTHING_TO_CANCEL", buildKitchenState(commande));
        }
        Map<String, Double> applied = new LinkedHashMap<>();
        Map<String, RestoLigneCommande> byId = lignes.stream().collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));
        for (Map.Entry<String, Double> entry : cancelByLigne.entrySet()) {
            RestoLigneCommande ligne = byId.get(entry.getKey());
            if (ligne == null) {
                throw conflict("Ligne introuvable pour annulation: " + entry.getKey(), "KITCHEN_CONFLICT", buildKitchenState(commande));
            }
            double requested = entry.getValue() == null ? 0 : entry.getValue();
            double cancelable = cancelableQuantity(ligne, printConfigId, ledger);
            double qty = Math.min(requested, cancelable);
            if (qty <= 1e-9) {
                continue;
            }
            if (requested > cancelable + 1e-9) {
                throw conflict("Quantité d'annulation trop élevée pour « " + ligne.getLibellePlat() + " » (disponible: " + cancelable + ")", "KITCHEN_CONFLICT",
                        buildKitchenState(commande));
            }
            applied.put(ligne.getId(), qty);
        }
        if (applied.isEmpty()) {
            throw conflict("Rien à annuler pour cette requête", "KITCHEN_NOTHING_TO_CANCEL", buildKitchenState(commande));
        }
        RestoBonCommande bon = bonService.createAnnulationBon(id, structureId, apiObjetId, request.getAuteurUserAccountId(), applied, printConfigId);
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));
        bumpKitchenRevision(commande);
        commandeRepository.save(commande);
        bon.setImprime(true);
        bon.setEnvoyeKds(true);
        bonRepository.save(bon);
        writeHistory(commande, null, "KITCHEN_CANCEL", request.getAuteurUserAccountId());
        RestoKitchenActionResponse response = buildActionResponse(commande.getId(), bon, request.getClientRequestId().trim(), printConfigId, false, applied,
                loadLignes(id, structureId, apiObjetId), categorieByPlat);
        persistClientRequest(commande.getId(), request.getClientRequestId().trim(), RestoKitchenOperation.CANCEL, printConfigId, bon.getId(), structureId, apiObjetId,
                response);
        publishChange(structureId, "kitchen-cancel", id);
        return response;
    }

    @Override
    public RestoCommande recordAdditionPrint(String id, String structureId, String apiObjetId, String auteurUserAccountId) {
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        if (isBlank(commande.getCurrentSessionId())) {
            commande.setCurrentSessionId(commande.getId());
            commandeRepository.save(commande);
        }
        writeHistory(commande, null, "ADDITION_PRINT", auteurUserAccountId);
        return hydrate(commande);
    }
}
