package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.RestoKitchenConfigLigneState;
import com.pelralio.suite.store.dto.RestoKitchenLigneState;
import com.pelralio.suite.store.dto.RestoKitchenStateResponse;
import com.pelralio.suite.store.dto.RestoOpenCommandesResponse;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RestoBonCommande;
import com.pelralio.suite.store.models.RestoBonLigne;
import com.pelralio.suite.store.models.RestoBonPrintConfig;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.models.enums.TypeBonLigneResto;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoBonPrintConfigRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.RestoBonService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoEditLockService;
import jakarta.persistence.EntityNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a read-write transaction unless it overrides this setting.
 */
@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    private final RestoTableRepository tableRepository;
    private final EquipementRepository equipementRepository;
    private final RestoBonPrintConfigRepository bonPrintConfigRepository;
    private final RestoBonService bonService;
    private final UserAccountRepository userAccountRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final ObjectMapper objectMapper;
    private final RestoEditLockService editLockService;

    private void occuperTableSiCommandeOuverte(RestoCommande commande) {
        // Nothing happens for a null commande, a commande that no longer occupies its table, or
        // one without a table.
        if (commande == null || !occupeEncoreLaTable(commande) || isBlank(commande.getTableId())) return;
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        commande.getTableId(), commande.getStructureId(), commande.getApiObjetId())
                .ifPresent(t -> {
                    // Only a free or reserved table becomes OCCUPEE. Any other status is left
                    // alone, and the table is saved only when it changes.
                    if (t.getStatut() == StatutTable.LIBRE || t.getStatut() == StatutTable.RESERVEE) {
                        t.setStatut(StatutTable.OCCUPEE);
                        tableRepository.save(t);
                    }
                });
    }

    private void assertAffichageEncaissementModifiable(RestoCommande commande) {
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande annulée");
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
        // Only OFFERT and DEGUSTATION facture statuses block changes here. Other facture statuses
        // pass.
        if (commande.getFactureStatus() == FactureStatus.OFFERT
                || commande.getFactureStatus() == FactureStatus.DEGUSTATION) {
            throw new IllegalArgumentException("Impossible de modifier une commande avec facture émise");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public RestoOpenCommandesResponse getOpenCommandesForTable(String tableId,
                                                               String structureId,
                                                               String apiObjetId,
                                                               String acteurUserAccountId) {
        validateTenant(structureId, apiObjetId);
        requireActor(acteurUserAccountId);
        if (isBlank(tableId)) {
            throw new IllegalArgumentException("L'identifiant de la table est requis");
        }
        // The table may be missing or deleted. The commandes are still returned, with a null table
        // passed to hydrateSummary.
        List<RestoCommande> open = findOpenCommandesForTable(tableId, structureId, apiObjetId);
        RestoTable table = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                tableId, structureId, apiObjetId).orElse(null);
        // When another user holds the table edit lock, no commandes are returned, even though the
        // open list was already loaded. Only the lock holder is reported.
        if (table != null && editLockService.isTableEditLockedForOther(table, acteurUserAccountId)) {
            editLockService.hydrateTableEditLock(table);
            return RestoOpenCommandesResponse.builder()
                    .locked(true)
                    .lockedByServeurId(table.getEditLockUserId())
                    .lockedByServeurNom(table.getEditLockUserNom())
                    .commandes(List.of())
                    .build();
        }
        for (RestoCommande commande : open) {
            hydrateSummary(commande, table);
        }
        return RestoOpenCommandesResponse.builder()
                .locked(false)
                .commandes(open)
                .build();
    }

    private boolean hasModifierAutrui(String userAccountId, String structureId) {
        return userHasRole(userAccountId, structureId, "RESTO_COMMANDES_MODIFIER_AUTRUI");
    }

    private boolean userHasRole(String userAccountId, String structureId, String roleKey) {
        if (isBlank(userAccountId) || isBlank(roleKey)) return false;
        UserAccount user = userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim()).orElse(null);
        if (user == null || isBlank(user.getRoleId())) return false;
        // The structure is compared only when both the requested and the user's structure are
        // non-blank. If either is blank, the check is skipped.
        if (!isBlank(structureId) && !isBlank(user.getStructureId())
                && !Objects.equals(user.getStructureId().trim(), structureId.trim())) {
            // le rôle ne vaut que pour la structure de l'utilisateur
            return false;
        }
        AccessRole role = accessRoleRepository.findById(user.getRoleId().trim()).orElse(null);
        // A deleted role, or one with no role list, grants nothing.
        if (role == null || role.getDeleteAt() != null || role.getRoles() == null) return false;
        return role.getRoles().contains(roleKey);
    }

    /** Commandes de la table qui l'occupent encore. */
    private List<RestoCommande> findOpenCommandesForTable(String tableId,
                                                          String structureId,
                                                          String apiObjetId) {
        // Deleted commandes are excluded by the query. Closed ones are excluded by the filter.
        return commandeRepository
                .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .stream()
                .filter(RestoCommandeServiceImpl::occupeEncoreLaTable)
                .toList();
    }

    /**
     * serveurId takes precedence over userAccountId. An empty string means "no owner", and
     * isCommandeOwner then always answers false.
     */
    static String ownerIdOf(RestoCommande commande) {
        if (commande == null) return "";
        if (!blank(commande.getServeurId())) return commande.getServeurId().trim();
        if (!blank(commande.getUserAccountId())) return commande.getUserAccountId().trim();
        return "";
    }

    static boolean isCommandeOwner(RestoCommande commande, String actorUserId) {
        if (blank(actorUserId)) return false;
        String owner = ownerIdOf(commande);
        // An empty owner never matches, so a commande without serveur or account can only be
        // changed with RESTO_COMMANDES_MODIFIER_AUTRUI.
        return !owner.isEmpty() && owner.equals(actorUserId.trim());
    }

    @Override
    public void assertCanModifyCommande(RestoCommande commande, String actorUserId) {
        // A null commande is accepted without checking the actor.
        if (commande == null) return;
        requireActor(actorUserId);
        String actor = actorUserId.trim();
        // The owner may always modify their own commande. Anyone else needs the MODIFIER_AUTRUI
        // role.
        if (isCommandeOwner(commande, actor)) return;
        if (hasModifierAutrui(actor, commande.getStructureId())) return;
        throw new IllegalArgumentException("Vous n'êtes pas autorisé à modifier cette commande");
    }

    private String resolveUserDisplayName(String userAccountId) {
        // Returns null for a blank id or an unknown or deleted account.
        if (isBlank(userAccountId)) return null;
        return userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim())
                .map(RestoCommandeServiceImpl::formatUserName)
                .orElse(null);
    }

    /**
     * Returns the first value that is not blank, trimmed, or null when all are blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    private void requireActor(String acteurUserAccountId) {
        if (isBlank(acteurUserAccountId)) {
            throw new IllegalArgumentException("acteurUserAccountId est requis");
        }
    }

    private void bumpKitchenRevision(RestoCommande commande) {
        // A null revision counts as 0, so the first bump sets it to 1.
        int rev = commande.getKitchenRevision() == null ? 0 : commande.getKitchenRevision();
        commande.setKitchenRevision(rev + 1);
    }

    /** Ledger commande : ligneId -> printConfigId -> quantité nette envoyée (annulations en négatif). */
    private Map<String, Map<String, Double>> loadLedgerNetByLigne(String commandeId,
                                                                  String structureId,
                                                                  String apiObjetId) {
        // Builds ligneId -> print config key -> net quantity. Bons without a print config share
        // the "" key. ANNULATION lines subtract, everything else adds. Example: ENVOI 3 then
        // ANNULATION 1 on the same config gives 2. Bon lines without a ligneCommandeId are
        // ignored.
        Map<String, Map<String, Double>> ledger = new HashMap<>();
        for (RestoBonCommande bon : bonService.findByCommandeId(commandeId, structureId, apiObjetId)) {
            String configKey = isBlank(bon.getPrintConfigId()) ? "" : bon.getPrintConfigId().trim();
            if (bon.getLignes() == null) continue;
            for (RestoBonLigne bonLigne : bon.getLignes()) {
                if (isBlank(bonLigne.getLigneCommandeId())) continue;
                String ligneId = bonLigne.getLigneCommandeId();
                double qty = bonLigne.getQuantite();
                double sign = bonLigne.getType() == TypeBonLigneResto.ANNULATION ? -1.0 : 1.0;
                ledger.computeIfAbsent(ligneId, k -> new HashMap<>())
                        .merge(configKey, sign * qty, Double::sum);
            }
        }
        return ledger;
    }

    private double ledgerNet(String ligneId, String printConfigId, Map<String, Map<String, Double>> ledger) {
        Map<String, Double> byConfig = ledger.get(ligneId);
        // A line with no bons counts as 0 sent.
        if (byConfig == null) return 0.0;
        String key = isBlank(printConfigId) ? "" : printConfigId.trim();
        return byConfig.getOrDefault(key, 0.0);
    }

    /**
     * Bons without a print config apply to every config, so their net is added to the
     * config-scoped net. Example: legacy 1 plus config "A" 2 gives 3 for "A". A blank
     * printConfigId returns the legacy net alone.
     */
    private double effectiveEnvoyee(String ligneId, String printConfigId, Map<String, Map<String, Double>> ledger) {
        // The "" key holds the bons sent without a print config.
        double legacy = ledgerNet(ligneId, "", ledger);
        if (isBlank(printConfigId)) return legacy;
        return ledgerNet(ligneId, printConfigId, ledger) + legacy;
    }

    /**
     * Quantité envoyée en cuisine = max sur chaque préparation printConfig (héritage + scoped).
     */
    static double quantiteEnvoyeeDepuisLedger(
            Map<String, Double> byConfig,
            double actuelle) {
        // With no ledger entry for the line, the stored quantity is kept unchanged. Unscoped
        // entries (blank key) are summed first because they count toward every print config.
        // Example: {"":2, "A":1, "B":-1} gives legacy 2, effective values 2, 3 and 1, so the
        // result is 3. The result is never negative.
        if (byConfig == null || byConfig.isEmpty()) return actuelle;
        double legacy = 0;
        for (Map.Entry<String, Double> entry : byConfig.entrySet()) {
            if (blank(entry.getKey())) {
                legacy += entry.getValue() == null ? 0 : entry.getValue();
            }
        }
        double maxEffective = 0;
        for (Map.Entry<String, Double> entry : byConfig.entrySet()) {
            double value = entry.getValue() == null ? 0 : entry.getValue();
            double effective = blank(entry.getKey()) ? legacy : value + legacy;
            if (effective > maxEffective) maxEffective = effective;
        }
        return Math.max(0, maxEffective);
    }

    private void recalculateQuantiteEnvoyeeFromLedger(RestoCommande commande, List<RestoLigneCommande> lignes) {
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        for (RestoLigneCommande ligne : lignes) {
            Map<String, Double> byConfig = ledger.get(ligne.getId());
            ligne.setQuantiteEnvoyee(quantiteEnvoyeeDepuisLedger(byConfig, ligne.getQuantiteEnvoyee()));
            // A line whose net sent quantity is zero or below, within 1e-9 to absorb double
            // rounding, goes back from EN_PREPARATION to EN_ATTENTE. For example, it was sent 2
            // and then cancelled 2. Other statuses are left as they are.
            if (ligne.getQuantiteEnvoyee() <= 1e-9
                    && ligne.getStatutLigne() == StatutLigneCommande.EN_PREPARATION) {
                ligne.setStatutLigne(StatutLigneCommande.EN_ATTENTE);
            }
            ligneRepository.save(ligne);
        }
    }

    private List<RestoBonPrintConfig> loadActivePrintConfigs(String structureId, String apiObjetId) {
        return bonPrintConfigRepository
                .findByStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByNameAsc(structureId, apiObjetId);
    }

    private double minQuantiteProtegee(RestoLigneCommande ligne) {
        // The floor is the larger of served and sent. Example: servie 2 and envoyee 3 protect 3.
        return Math.max(ligne.getQuantiteServie(), ligne.getQuantiteEnvoyee());
    }

    private void assertQuantitesCoherentesAvecBons(String commandeId, String structureId, String apiObjetId) {
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId);
        for (RestoLigneCommande ligne : lignes) {
            // Each line is checked again after changes, because a saved quantity of zero or less
            // is rejected here as well.
            if (ligne.getQuantite() <= 0) {
                throw new IllegalArgumentException("La quantité doit être strictement positive ("
                        + ligne.getLibellePlat() + ")");
            }
            double minQty = minQuantiteProtegee(ligne);
            // 1e-9 tolerates double rounding. The quantity may not fall below what was already
            // sent or served, because lowering it further requires cancelling bons first.
            if (ligne.getQuantite() + 1e-9 < minQty) {
                throw new IllegalArgumentException("Quantité incohérente avec les bons cuisine pour « "
                        + ligne.getLibellePlat() + " » : minimum " + minQty
                        + " (déjà servi ou envoyé). Annulez d'abord les bons.");
            }
        }
    }

    private void validateHeader(RestoCommande commande) {
        if (commande.getModeService() == null) {
            throw new IllegalArgumentException("Le mode de service est requis");
        }
        // Only SUR_PLACE requires a table. Other modes may have none.
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && isBlank(commande.getTableId())) {
            throw new IllegalArgumentException("Une table est requise pour une commande sur place");
        }
        // Zero delivery fees are allowed.
        if (commande.getFraisLivraison() < 0) {
            throw new IllegalArgumentException("Les frais de livraison doivent être positifs ou nuls");
        }
    }

    private void validateLine(RestoLigneCommande ligne) {
        if (ligne == null) {
            throw new IllegalArgumentException("Une ligne de commande est invalide");
        }
        if (isBlank(ligne.getPlatId())) {
            throw new IllegalArgumentException("Le plat est requis");
        }
        if (isBlank(ligne.getLibellePlat())) {
            throw new IllegalArgumentException("Le libellé du plat est requis");
        }
        // Zero is rejected as well as negatives.
        if (ligne.getQuantite() <= 0) {
            throw new IllegalArgumentException("La quantité doit être strictement positive");
        }
        // A price of zero is accepted.
        if (ligne.getPrixUnitaire() < 0) {
            throw new IllegalArgumentException("Le prix unitaire doit être positif ou nul");
        }
        // Called only for its validation side effect. The returned total is not used.
        lineTotal(ligne);
    }

    /**
     * The ForUpdate lookup locks the commande row until the surrounding transaction ends, which
     * serialises concurrent changes to the same commande.
     */
    private RestoCommande lockCommande(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return commandeRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Commande non trouvée avec l'ID: " + id));
    }

    private void assertCommandeKitchenEligible(RestoCommande commande) {
        assertGelCommande(commande, false);
        // Assumes assertGelCommande passes first. Only the listed statuses accept kitchen actions,
        // and ENCAISSEE is one of them.
        if (!estStatutCuisine(commande.getStatut())) {
            throw new IllegalArgumentException("Cette commande ne peut pas recevoir d'action cuisine");
        }
    }

    private static boolean estStatutCuisine(StatutCommandeResto statut) {
        return statut == StatutCommandeResto.OUVERTE
                || statut == StatutCommandeResto.ENVOYEE
                || statut == StatutCommandeResto.EN_PREPARATION
                || statut == StatutCommandeResto.PRETE
                || statut == StatutCommandeResto.SERVIE
                || statut == StatutCommandeResto.ENCAISSEE;
    }

    private List<RestoLigneCommande> loadLignes(String commandeId, String structureId, String apiObjetId) {
        return ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId);
    }

    private RestoKitchenStateResponse buildKitchenState(RestoCommande commande) {
        String structureId = commande.getStructureId();
        String apiObjetId = commande.getApiObjetId();
        List<RestoLigneCommande> lignes = loadLignes(commande.getId(), structureId, apiObjetId);
        Map<String, String> categorieByPlat = resolveCategories(lignes, structureId);
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(
                commande.getId(), structureId, apiObjetId);
        List<RestoBonPrintConfig> printConfigs = loadActivePrintConfigs(structureId, apiObjetId);

        List<RestoKitchenLigneState> states = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            String categorieId = categorieByPlat.get(ligne.getPlatId());
            List<RestoKitchenConfigLigneState> parConfig = new ArrayList<>();
            for (RestoBonPrintConfig config : printConfigs) {
                Set<String> categoryIds = parseCategoryIds(config.getCategoryIdsJson());
                // Only configs whose category list contains the dish's category apply. A dish with
                // no resolved or blank category gets an empty parConfig.
                if (isBlank(categorieId) || !categoryIds.contains(categorieId)) continue;
                double envoyee = effectiveEnvoyee(ligne.getId(), config.getId(), ledger);
                // Pending is what is still to send for this config. It is zero for held or
                // cancelled lines and never negative. Annulable is what was sent but not yet
                // served. Example: quantite 5, envoyee 3, servie 1 gives pending 2 and annulable
                // 2.
                double pending = !ligne.isHold() && ligne.getStatutLigne() != StatutLigneCommande.ANNULEE
                        ? Math.max(0, ligne.getQuantite() - envoyee) : 0;
                double annulable = Math.max(0, envoyee - ligne.getQuantiteServie());
                parConfig.add(RestoKitchenConfigLigneState.builder()
                        .printConfigId(config.getId())
                        .envoyee(envoyee)
                        .pending(pending)
                        .annulable(annulable)
                        .build());
            }

            states.add(RestoKitchenLigneState.builder()
                    .ligneId(ligne.getId())
                    .platId(ligne.getPlatId())
                    .categorieId(categorieId)
                    .libellePlat(ligne.getLibellePlat())
                    .quantite(ligne.getQuantite())
                    .quantiteEnvoyee(ligne.getQuantiteEnvoyee())
                    .quantiteServie(ligne.getQuantiteServie())
                    .hold(ligne.isHold())
                    .statutLigne(ligne.getStatutLigne() == null ? null : ligne.getStatutLigne().name())
                    .optionsChoisies(ligne.getOptionsChoisies())
                    .note(ligne.getNote())
                    .allergiesJson(ligne.getAllergiesJson())
                    .parConfig(parConfig)
                    .build());
        }

        // A null revision is reported as 0.
        int revision = commande.getKitchenRevision() == null ? 0 : commande.getKitchenRevision();
        return RestoKitchenStateResponse.builder()
                .commandeId(commande.getId())
                .statut(commande.getStatut() == null ? null : commande.getStatut().name())
                .kitchenRevision(revision)
                .lignes(states)
                .build();
    }

    private Map<String, String> resolveCategories(List<RestoLigneCommande> lignes, String structureId) {
        Set<String> platIds = lignes.stream()
                .map(RestoLigneCommande::getPlatId)
                .filter(id -> !isBlank(id))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, String> result = new HashMap<>();
        // Skips the repository call when no line has a platId.
        if (platIds.isEmpty()) return result;
        // Dishes from another structure are ignored. A dish that is not found has no entry, so its
        // categorieId is null. A null category is stored as "", which matches no config.
        for (Equipement eq : equipementRepository.findAllByIdInAndDeleteAtIsNull(new ArrayList<>(platIds))) {
            if (eq != null && !isBlank(eq.getId())
                    && Objects.equals(eq.getStructureId(), structureId)) {
                result.put(eq.getId(), eq.getCategoryId() == null ? "" : eq.getCategoryId().trim());
            }
        }
        return result;
    }

    private RestoBonPrintConfig loadPrintConfig(String printConfigId, String structureId, String apiObjetId) {
        return bonPrintConfigRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        printConfigId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Configuration d'impression introuvable: " + printConfigId));
    }

    /**
     * A blank or empty JSON array yields an empty set, so that config matches no category.
     * Malformed JSON fails the whole request.
     */
    private Set<String> parseCategoryIds(String categoryIdsJson) {
        if (isBlank(categoryIdsJson)) return Collections.emptySet();
        try {
            List<String> ids = objectMapper.readValue(categoryIdsJson,
                    new TypeReference<List<String>>() {});
            if (ids == null || ids.isEmpty()) return Collections.emptySet();
            // Blank ids are dropped and the others trimmed, so they compare with the trimmed
            // category ids.
            return ids.stream()
                    .filter(s -> !isBlank(s))
                    .map(String::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } catch (Exception e) {
            throw new IllegalArgumentException("categoryIdsJson invalide dans la configuration d'impression", e);
        }
    }

    /**
     * Ids that are blank or not found in the tenant are skipped silently.
     */
    private void markLignesEnPreparation(Set<String> ligneIds, String structureId, String apiObjetId) {
        if (ligneIds == null || ligneIds.isEmpty()) return;
        for (String ligneId : ligneIds) {
            if (isBlank(ligneId)) continue;
            ligneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            ligneId, structureId, apiObjetId)
                    .ifPresent(ligne -> {
                        ligne.setStatutLigne(StatutLigneCommande.EN_PREPARATION);
                        ligneRepository.save(ligne);
                    });
        }
    }

    /**
     * Encaissée, clôturée and annulée commandes keep their status. An OUVERTE commande passes
     * through ENVOYEE before EN_PREPARATION, and each step is saved and written to history
     * separately. PRETE and SERVIE are never moved back to EN_PREPARATION.
     */
    private void markCommandeEnPreparation(RestoCommande commande, String auteurUserAccountId) {
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE
                || commande.getStatut() == StatutCommandeResto.CLOTUREE
                || commande.getStatut() == StatutCommandeResto.ANNULEE) {
            return;
        }
        // After this step the statut is ENVOYEE, so the next test also moves it on to
        // EN_PREPARATION.
        if (commande.getStatut() == StatutCommandeResto.OUVERTE) {
            commande.setStatut(StatutCommandeResto.ENVOYEE);
            commandeRepository.save(commande);
            writeHistory(commande, null, StatutCommandeResto.ENVOYEE.name(), auteurUserAccountId);
        }
        if (commande.getStatut() != StatutCommandeResto.EN_PREPARATION
                && commande.getStatut() != StatutCommandeResto.PRETE
                && commande.getStatut() != StatutCommandeResto.SERVIE) {
            commande.setStatut(StatutCommandeResto.EN_PREPARATION);
            commandeRepository.save(commande);
            writeHistory(commande, null, StatutCommandeResto.EN_PREPARATION.name(), auteurUserAccountId);
        }
    }

}
