/*
 * Builds the transfer screen data for a source structure and applies price updates to equipment
 * already held in target structures. The read methods share one pipeline. They look up the source
 * structure, take every target structure that findAllStructuresTransfer returns for its
 * apiObjetId, and run regressement on the source. They then read one page of source equipment and
 * match each item to the target structures' equipment by sourceId. Each source item becomes one
 * row carrying per-target quantities and prices, and the header lists the target structures.
 * transfertPrix goes through the requested details one by one, finds the target equipment by id or
 * else by sourceId, and returns how many items were updated and how many were ignored.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.AssociatedStructureInfo;
import com.pelralio.suite.store.dto.EquipementTransfert;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.TargetEquipementInfo;
import com.pelralio.suite.store.dto.TransfertPrixResult;
import com.pelralio.suite.store.dto.TransfertWeb;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.TransfertWebService;
import com.pelralio.suite.store.util.StockTrackedEquipements;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Source-side reads go through the injected services. Bulk reads across all target structures go
 * straight to the repository.
 */
@Service
@Slf4j
public class TransfertWebServiceImpl implements TransfertWebService {

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private MouvementStockService mouvementStockService;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private StructureService structureService;

    /**
     * Loads the current page of source equipment and then fetches only those target equipments
     * whose sourceId appears on that page, grouping them by sourceId.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<TransfertWeb> getTransfertInformationsVSourceId(String structureId, Pageable pageable) {

        // Step 1: Récupérer la structure source
        Structure sourceStructure = structureService.getStructureById(structureId)
                .orElseThrow(() -> new RuntimeException("Structure not found"));
        // The same apiObjetId scopes both the target-structure search and the target-equipment
        // query below.
        String apiObjetId = sourceStructure.getApiObjetId();

        // Step 2: Récupérer toutes les structures cibles via findAllStructuresTransfer
        List<Structure> targetStructures = structureService.findAllStructuresTransfer(apiObjetId, structureId, Pageable.unpaged(), "").getContent();
        // This ID list limits the repository query to equipment held in the target structures.
        List<String> targetStructureIds = targetStructures.stream().map(Structure::getId).toList();

        // Step 3: Régressement et récupération des équipements sources paginés
        mouvementStockService.regressement(structureId, true);
        // regressement runs on the source structure before the page is read, inside the same
        // transaction. The page is therefore loaded after whatever that call changes.
        Page<Equipement> equipementsPage = equipementService.findAllEquipementsApprovissionnement(structureId, pageable, "");
        // Only the requested page is processed, not the whole stock of the source structure.
        List<Equipement> sourceEquipements = equipementsPage.getContent();


        // Step 4: Récupérer les équipements cibles par sourceId
        Set<String> sourceIds = sourceEquipements.stream()
                .map(Equipement::getSourceId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // sourceIds is a Set with nulls removed, so repeated sourceIds on the page yield one query
        // key each, and source items without a sourceId find no targets.
        List<Equipement> targetEquipements = equipementRepository.findAllByApiObjetIdAndStructureIdsAndSourceIds(apiObjetId, targetStructureIds, sourceIds);



        // Regrouper les équipements cibles par sourceId
        Map<String, List<Equipement>> targetEquipementsBySourceId = targetEquipements.stream()
                .collect(Collectors.groupingBy(Equipement::getSourceId));

        return null;
    }


   /**
    * When withEquipement is false, the regressement call and every equipment query are skipped.
    * The result then carries only the target-structure header and empty pagination.
    */
   @Override
@Transactional(rollbackFor = Exception.class)
public TransfertWeb getTransfertInformationsVAll(String structureId, Pageable pageable, String filter, boolean withEquipement) {

    // Step 1: Récupérer la structure source
    Structure sourceStructure = structureService.getStructureById(structureId)
            .orElseThrow(() -> new RuntimeException("Structure not found"));
    String apiObjetId = sourceStructure.getApiObjetId();

    // Step 2: Récupérer toutes les structures cibles via findAllStructuresTransfer
    List<Structure> targetStructures = structureService.findAllStructuresTransfer(apiObjetId, structureId, Pageable.unpaged(), "").getContent();
    // Pageable.unpaged() with an empty filter means every target structure is listed, whatever
    // page the caller asked for. The caller's pageable applies only to source equipment.
    List<String> targetStructureIds = targetStructures.stream().map(Structure::getId).toList();

    // Initialiser l'objet TransfertWeb
    TransfertWeb transfertWeb = new TransfertWeb();
    // This stays null when withEquipement is false. The pagination block below relies on that to
    // choose its empty branch.
    Page<Equipement> equipementsPage = null;

    if (withEquipement) {
        // Step 3: Régressement et récupération des équipements sources paginés
        mouvementStockService.regressement(structureId, true);
        // The caller's filter narrows only the source page. Target equipment is loaded for all
        // target structures without filtering.
        equipementsPage = equipementService.findAllEquipementsApprovissionnement(structureId, pageable, filter);
        // The tracked filter runs after paging. The returned list can therefore be shorter than
        // the page size while the pagination metadata still describes the unfiltered page. For
        // example, a page of 20 with 3 untracked items yields 17 rows, yet getSize() still reports
        // 20.
        List<Equipement> sourceEquipements = equipementsPage.getContent().stream()
                .filter(StockTrackedEquipements::isTracked)
                .collect(Collectors.toList());

        // Step 4: Récupérer toutes les quantités restantes pour les structures cibles via findAllByStructureIds
        List<Equipement> targetEquipements = equipementRepository.findAllByStructureIds(targetStructureIds);

        // Étape intermédiaire : Regroupement par structureId puis par sourceId, et extraction de equipement
        Map<String, Map<String, Equipement>> equipementsByStructureAndSourceId = targetEquipements.stream()
                .collect(Collectors.groupingBy(
                        Equipement::getStructureId,
                        Collectors.toMap(
                                Equipement::getSourceId,
                                e -> e ,
                                (e1, e2) -> e1 // Garde le premier équipement en cas de collision de sourceId
                        )
                ));

        // Step 5: Mapper les résultats finaux
        List<EquipementTransfert> equipementTransferts = sourceEquipements.stream().map(equipement -> {
            // Both maps are keyed by target structure id and get exactly one entry per target
            // structure. Every target column is present, with quantity 0.0 where the target holds
            // no matching equipment.
            Map<String, Double> quantitiesByStructure = new HashMap<>();
            Map<String, TargetEquipementInfo> targetEquipementsInfo = new HashMap<>();

            // Parcourir les structures cibles
            for (Structure targetStructure : targetStructures) {
                // Utiliser la map pré-calculée pour obtenir les équipements cibles
                Map<String, Equipement> equipsBySourceId = equipementsByStructureAndSourceId
                        .getOrDefault(targetStructure.getId(), Collections.emptyMap());

                // Matching is by sourceId only; a null sourceId on the source side finds nothing.
                Equipement targetEquip = equipement.getSourceId() == null ? null : equipsBySourceId.get(equipement.getSourceId());
                // A hit comes from the grouped map. Where several target equipments share a
                // sourceId in one structure, the first one in repository order is used.
                if (targetEquip != null) {
                    // Si l'équipement existe, utiliser ses informations directement
                    quantitiesByStructure.put(targetStructure.getId(), targetEquip.getQteRestante());
                    // For a matched item, the name, lot, quantity and both prices all come from
                    // the target structure's own equipment.
                    targetEquipementsInfo.put(targetStructure.getId(), TargetEquipementInfo.builder()
                            .equipementId(targetEquip.getId())
                            .equipementName(targetEquip.getName())
                            .quantite(targetEquip.getQteRestante())
                            .sourceId(targetEquip.getSourceId())
                            .structureId(targetEquip.getStructureId())
                            .numeroDeLot(targetEquip.getNumeroDeLot())
                            .prixAchat(targetEquip.getPrix())
                            .prixVente(computePrixVente(targetEquip))
                            .build());
                } else {
                    // Si l'équipement n'existe pas, mettre quantité à 0 et utiliser les infos de l'équipement source
                    quantitiesByStructure.put(targetStructure.getId(), 0.0);
                    // equipementId null marks a target that does not yet hold this item. The name,
                    // lot and prices are copied from the source equipment, but structureId is the
                    // target's.
                    targetEquipementsInfo.put(targetStructure.getId(), TargetEquipementInfo.builder()
                            .equipementId(null)
                            .equipementName(equipement.getName())
                            .quantite(0.0)
                            .sourceId(equipement.getSourceId())
                            .structureId(targetStructure.getId())
                            .numeroDeLot(equipement.getNumeroDeLot())
                            .prixAchat(equipement.getPrix())
                            .prixVente(computePrixVente(equipement))
                            .build());
                }
            }
            // The row's own fields describe the source equipment. computePrixVente runs once here
            // and once per target structure, so with 5 target structures each row costs 6
            // getPrixVenteTtc calls.
            return EquipementTransfert.builder()
                    .equipementId(equipement.getId())
                    .equipementReference(equipement.getCodeBar())
                    .equipementName(equipement.getName())
                    .equipementQuantite(equipement.getQteRestante())
                    .structureId(equipement.getStructureId())
                    .sourceId(equipement.getSourceId())
                    .quantitiesByStructure(quantitiesByStructure)
                    .targetEquipementsInfo(targetEquipementsInfo)
                    .prixAchat(equipement.getPrix())
                    .prixVente(computePrixVente(equipement))
                    .build();
        }).toList();

        // Ajouter les transferts d'équipements au résultat
        transfertWeb.setEquipementTransferts(equipementTransferts);
    }

    // Construire les informations des structures cibles pour l'en-tête
    List<AssociatedStructureInfo> associatedStructures = targetStructures.stream()
            .map(structure -> AssociatedStructureInfo.builder()
                    .structureId(structure.getId())
                    .structureName(structure.getName())
                    .build())
            .toList();

    // The header is set on both branches, so callers always receive the target-structure list.
    transfertWeb.setAssociatedStructureInfos(associatedStructures);

    // Ajouter les informations de pagination si `withEquipement` est vrai
    if (withEquipement && equipementsPage != null) {
        // These values come from the page before the tracked filter was applied. totalElements
        // therefore also counts untracked equipment.
        transfertWeb.setTotalElements(equipementsPage.getTotalElements());
        transfertWeb.setTotalPages(equipementsPage.getTotalPages());
        transfertWeb.setNumber(equipementsPage.getNumber());
        transfertWeb.setSize(equipementsPage.getSize());
        transfertWeb.setFirst(equipementsPage.isFirst());
        transfertWeb.setLast(equipementsPage.isLast());
        transfertWeb.setEmpty(equipementsPage.isEmpty());
    } else {
        // Si `withEquipement` est faux, définir des informations de pagination vides
        transfertWeb.setTotalElements(0L);
        transfertWeb.setTotalPages(0);
        // No query ran on this branch, so the number and size simply echo the requested pageable
        // and totals are zero.
        transfertWeb.setNumber(pageable.getPageNumber());
        transfertWeb.setSize(pageable.getPageSize());
        transfertWeb.setFirst(true);
        transfertWeb.setLast(true);
        transfertWeb.setEmpty(true);
    }

    return transfertWeb;
}

    /**
     * Works like getTransfertInformationsVAll with equipment included, but the source page is
     * restricted to equipementIds. regressement always runs here, and pagination always comes from
     * the fetched page.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TransfertWeb getTransfertInformationsByEquipementIds(String structureId, Pageable pageable, String filter, List<String> equipementIds) {
        // Step 1: Récupérer la structure source
        Structure sourceStructure = structureService.getStructureById(structureId)
                .orElseThrow(() -> new RuntimeException("Structure not found"));
        String apiObjetId = sourceStructure.getApiObjetId();

        // Step 2: Récupérer toutes les structures cibles via findAllStructuresTransfer
        List<Structure> targetStructures = structureService.findAllStructuresTransfer(apiObjetId, structureId, Pageable.unpaged(), "").getContent();
        List<String> targetStructureIds = targetStructures.stream().map(Structure::getId).toList();

        // Initialiser l'objet TransfertWeb
        TransfertWeb transfertWeb = new TransfertWeb();

        // Step 3: Régressement et récupération des équipements sources paginés pour les IDs spécifiés
        mouvementStockService.regressement(structureId, true);
        // The IDs, pageable, filter and source structure are all handed to the service together.
        // Paging happens over the requested IDs only.
        Page<Equipement> equipementsPage = equipementService.findByListIdAndStructureId(equipementIds,pageable,filter,structureId); // Récupérer uniquement les équipements spécifiés

        // As in getTransfertInformationsVAll, the tracked filter runs after paging, so the row
        // count can fall below the page's size.
        List<Equipement> sourceEquipements = equipementsPage.getContent().stream()
                .filter(StockTrackedEquipements::isTracked)
                .collect(Collectors.toList());

        // Step 4: Récupérer toutes les quantités restantes pour les structures cibles via findAllByStructureIds
        List<Equipement> targetEquipements = equipementRepository.findAllByStructureIds(targetStructureIds);

        // Étape intermédiaire : Regroupement par structureId puis par sourceId, et extraction de equipement
        Map<String, Map<String, Equipement>> equipementsByStructureAndSourceId = targetEquipements.stream()
                .collect(Collectors.groupingBy(
                        Equipement::getStructureId,
                        Collectors.toMap(
                                Equipement::getSourceId,
                                e -> e,
                                (e1, e2) -> e1 // Garde le premier équipement en cas de collision de sourceId
                        )
                ));

        // Step 5: Mapper les résultats finaux
        List<EquipementTransfert> equipementTransferts = sourceEquipements.stream().map(equipement -> {
            // There is one entry per target structure. Targets without a match get quantity 0.0
            // and a row built from the source data.
            Map<String, Double> quantitiesByStructure = new HashMap<>();
            Map<String, TargetEquipementInfo> targetEquipementsInfo = new HashMap<>();

            // Parcourir les structures cibles
            for (Structure targetStructure : targetStructures) {
                // Utiliser la map pré-calculée pour obtenir les équipements cibles
                Map<String, Equipement> equipsBySourceId = equipementsByStructureAndSourceId
                        .getOrDefault(targetStructure.getId(), Collections.emptyMap());

                // A source item with a null sourceId never matches. Every target column then falls
                // back to the source's data with equipementId null.
                Equipement targetEquip = equipement.getSourceId() == null ? null : equipsBySourceId.get(equipement.getSourceId());
                if (targetEquip != null) {
                    // Si l'équipement existe, utiliser ses informations directement
                    quantitiesByStructure.put(targetStructure.getId(), targetEquip.getQteRestante());
                    targetEquipementsInfo.put(targetStructure.getId(), TargetEquipementInfo.builder()
                            .equipementId(targetEquip.getId())
                            .equipementName(targetEquip.getName())
                            .quantite(targetEquip.getQteRestante())
                            .sourceId(targetEquip.getSourceId())
                            .structureId(targetEquip.getStructureId())
                            .numeroDeLot(targetEquip.getNumeroDeLot())
                            .prixAchat(targetEquip.getPrix())
                            .prixVente(computePrixVente(targetEquip))
                            .build());
                } else {
                    // Si l'équipement n'existe pas, mettre quantité à 0 et utiliser les infos de l'équipement source
                    quantitiesByStructure.put(targetStructure.getId(), 0.0);
                    targetEquipementsInfo.put(targetStructure.getId(), TargetEquipementInfo.builder()
                            .equipementId(null)
                            .equipementName(equipement.getName())
                            .quantite(0.0)
                            .sourceId(equipement.getSourceId())
                            .structureId(targetStructure.getId())
                            .numeroDeLot(equipement.getNumeroDeLot())
                            .prixAchat(equipement.getPrix())
                            .prixVente(computePrixVente(equipement))
                            .build());
                }
            }
            return EquipementTransfert.builder()
                    .equipementId(equipement.getId())
                    .equipementReference(equipement.getCodeBar())
                    .equipementName(equipement.getName())
                    .equipementQuantite(equipement.getQteRestante())
                    .structureId(equipement.getStructureId())
                    .sourceId(equipement.getSourceId())
                    .quantitiesByStructure(quantitiesByStructure)
                    .targetEquipementsInfo(targetEquipementsInfo)
                    .prixAchat(equipement.getPrix())
                    .prixVente(computePrixVente(equipement))
                    .build();
        }).toList();

        // Ajouter les transferts d'équipements au résultat
        transfertWeb.setEquipementTransferts(equipementTransferts);

        // Construire les informations des structures cibles pour l'en-tête
        List<AssociatedStructureInfo> associatedStructures = targetStructures.stream()
                .map(structure -> AssociatedStructureInfo.builder()
                        .structureId(structure.getId())
                        .structureName(structure.getName())
                        .build())
                .toList();

        // The target-structure header is built exactly as in getTransfertInformationsVAll,
        // independent of which equipments were requested.
        transfertWeb.setAssociatedStructureInfos(associatedStructures);

        // Ajouter les métadonnées de pagination

        transfertWeb.setTotalElements(equipementsPage.getTotalElements());
        // Page metadata reflects the page before the tracked filter, so totalPages counts
        // untracked requested items too.
        transfertWeb.setTotalPages(equipementsPage.getTotalPages());
        transfertWeb.setNumber(equipementsPage.getNumber());
        transfertWeb.setSize(equipementsPage.getSize());
        transfertWeb.setFirst(equipementsPage.isFirst());
        transfertWeb.setLast(equipementsPage.isLast());
        transfertWeb.setEmpty(equipementsPage.isEmpty());


        return transfertWeb;
    }

    /**
     * Every sale price in these results, for both source and target equipment, is obtained through
     * this single call to getPrixVenteTtc.
     */
    private Double computePrixVente(Equipement equipement) {
        return equipementService.getPrixVenteTtc(equipement);
    }

    /**
     * A price is applied only when it is strictly positive. Details without a target structure id
     * throw. Details whose target equipment cannot be found are counted as ignored rather than
     * failing the call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TransfertPrixResult transfertPrix(String structureSourceId, String employerId, List<MouvementDetailsTransfer> details) {
        // All three arguments are validated before any lookup. An empty details list is rejected
        // rather than returning a zero result.
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des details est requise");
        }
        if (structureSourceId == null || structureSourceId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure source est requis");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employe est requis");
        }

        // Only the existence of the source structure is checked here. When it is absent, a
        // RuntimeException ends the call before any detail is processed.
        structureService.getStructureById(structureSourceId)
                .orElseThrow(() -> new RuntimeException("Structure non trouvee"));

        // Holds the entities returned by updateEquipementPrix. Its size becomes updatedCount.
        List<Equipement> updatedEquipements = new ArrayList<>();
        // Counts only details whose target equipment could not be found. Details skipped for
        // having no usable price are not counted.
        int ignoredCount = 0;

        // With rollbackFor = Exception.class, any exception thrown in this loop rolls back the
        // price updates already made for earlier details in the same call.
        for (MouvementDetailsTransfer detail : details) {
            String targetStructureId = detail.getTargetStructureId();
            // This check runs before the price test, so a detail with no target structure id
            // throws even if it carries no prices.
            if (targetStructureId == null || targetStructureId.isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de la structure cible est requis");
            }

            Double prixAchat = detail.getPrixAchat();
            Double prixVente = detail.getPrixVente();
            // Zero, negative and null prices all count as absent. For example, prixAchat 0.0 with
            // prixVente 12.5 updates only the sale price.
            boolean hasPrixAchat = prixAchat != null && prixAchat > 0;
            boolean hasPrixVente = prixVente != null && prixVente > 0;

            // Skipped before the source equipment is even looked up, so a detail with no usable
            // price never throws EntityNotFoundException.
            if (!hasPrixAchat && !hasPrixVente) {
                continue;
            }

            // Étape 0 : Récupérer l'équipement source pour avoir son sourceId
            Equipement equipementSource = equipementService
                    .findByIdAndStructureId(detail.getEquipementIdSource(), structureSourceId)
                    .orElseThrow(() -> new EntityNotFoundException(
                            "Equipement source introuvable avec l'identifiant: " + detail.getEquipementIdSource()
                                    + " et la structure: " + structureSourceId));

            // Étape 1 : Chercher l'équipement dans la structure cible par l'identifiant de l'équipement
            Equipement equipementTarget = null;
            // The id lookup is restricted to the target structure. An id from another structure
            // finds nothing and falls through to the sourceId search.
            if (detail.getEquipementIdTarget() != null && !detail.getEquipementIdTarget().isEmpty()) {
                equipementTarget = equipementService
                        .findByIdAndStructureId(detail.getEquipementIdTarget(), targetStructureId)
                        .orElse(null);
            }

            // Étape 2 : Si pas trouvé par identifiant, chercher par sourceId
            if (equipementTarget == null) {
                // A sourceId given in the detail takes precedence. The source equipment's own
                // sourceId is used only when the detail's is null or empty.
                String sourceId = detail.getSourceId();
                if (sourceId == null || sourceId.isEmpty()) {
                    sourceId = equipementSource.getSourceId();
                }
                // With no sourceId from either place there is nothing to search by, so the detail
                // ends up ignored.
                if (sourceId != null && !sourceId.isEmpty()) {
                    equipementTarget = equipementService
                            .findEquipementByStructureIdAndSourceId(targetStructureId, sourceId)
                            .orElse(null);
                }
            }

            // Si l'équipement n'a pas été trouvé dans la structure cible, l'ignorer
            if (equipementTarget == null) {
                // A missing target is ignored rather than thrown, so the remaining details
                // continue to be processed.
                ignoredCount++;
                continue;
            }

            // Étape 3 : Mettre à jour les prix
            Equipement updatedEquipement = equipementService.updateEquipementPrix(
                    equipementTarget.getId(),
                    hasPrixAchat ? prixAchat : null,
                    hasPrixVente ? prixVente : null,
                    employerId);

            // Each detail that reaches this point adds one entry. Two details resolving to the
            // same target equipment therefore both appear in the list.
            updatedEquipements.add(updatedEquipement);
        }

        // The counts are disjoint: the updated count plus the ignored count can be less than
        // details.size(), because detail lines with no usable price appear in neither.
        return TransfertPrixResult.builder()
                .updatedCount(updatedEquipements.size())
                .ignoredCount(ignoredCount)
                .updatedEquipements(updatedEquipements)
                .build();
    }

}
