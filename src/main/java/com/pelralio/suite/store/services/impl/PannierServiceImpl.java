/*
 * Manages carts (Pannier) and their item lines (PannierEquipement), which are kept in separate
 * repositories. createPannier checks the structure and soft-deletes any cart already stored under
 * the submitted id. It then saves a new cart and writes one line per submitted item, first
 * creating SERVICE_DIRECT items along with a stock movement. All delete operations go through
 * softDeletePannierWithEquipements, which stamps the cart and its lines and retires the items
 * behind SERVICE_DIRECT lines. Reads return only carts with no deletion date, and hydratatePannier
 * rebuilds each cart's equipements list from its stored lines.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.PannierEquipement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.PannierEquipementRepository;
import com.pelralio.suite.store.repositories.PannierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.PannierService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.support.NoteProduit;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation du service de gestion des paniers
 */
@Service
@Slf4j
public class PannierServiceImpl implements PannierService {

    @Autowired
    private PannierRepository pannierRepository;

    @Autowired
    private PannierEquipementRepository pannierEquipementRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private StructureService structureService;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    private ModelMapper modelMapper;

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public Pannier createPannier(Pannier pannier) {
        // A null cart and a blank structure id are rejected before any repository access, so a
        // failed call writes nothing.
        if (pannier == null) {
            throw new IllegalArgumentException("Les informations du panier sont requises");
        }

        if (pannier.getStructureId() == null || pannier.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Optional<Structure> structureOpt = structureRepository.findById(pannier.getStructureId());
        if (structureOpt.isEmpty()) {
            throw new EntityNotFoundException("Structure introuvable avec l'identifiant: " + pannier.getStructureId());
        }

        Structure structure = structureOpt.get();

        // The cart inherits the structure's apiObjetId, and any value sent by the caller is
        // overwritten.
        pannier.setApiObjetId(structure.getApiObjetId());

        // Resubmitting a cart that already has a stored id soft-deletes the stored cart and its
        // lines, then saves a brand-new cart. This replaces the cart instead of editing it in
        // place.
        if (pannier.getId() != null && !pannier.getId().trim().isEmpty()) {
            Optional<Pannier> existingOpt = pannierRepository.findById(pannier.getId());
            if (existingOpt.isPresent()) {
                softDeletePannierWithEquipements(existingOpt.get(), OffsetDateTime.now());
            }
        }

        // Clearing the id makes save create a new row rather than overwrite the cart that was just
        // soft-deleted. Both timestamps are set to the current time.
        pannier.setId(null);
        pannier.setCreateAt(OffsetDateTime.now());
        pannier.setUpdateAt(OffsetDateTime.now());

        Pannier savedPannier = pannierRepository.save(pannier);

        // Items come from the transient equipements list of the submitted cart, and a null or
        // empty list produces a cart with no lines.
        List<Equipement> equipements = pannier.getEquipements();
        if (equipements != null && !equipements.isEmpty()) {
            List<PannierEquipement> pannierEquipements = new ArrayList<>();

            for (Equipement equipement : equipements) {

                // For a SERVICE_DIRECT item, the remaining quantity is set to the selected
                // quantity (for example 3 selected gives 3 remaining) before the item is created
                // with its stock movement. The returned Equipement is not used here.
                if (equipement.getEquipementType().equals(EquipementType.SERVICE_DIRECT)){
                    equipement.setQteRestante(equipement.getQteSelectionne());
                    this.createServiceDirectVente(equipement, pannier.getVendeurId());
                }

                // A line is written only when the item has an id that exists in the repository.
                // Items without an id, or with an unknown id, are skipped without error. The
                // stored record is used only for this existence check, and the line copies the
                // submitted values.
                if (equipement.getId() != null) {
                    Optional<Equipement> equipementOpt = equipementRepository.findById(equipement.getId());
                    if (equipementOpt.isPresent()) {
                        PannierEquipement pe = mapEquipementToPannierEquipement(equipement, savedPannier);
                        pannierEquipements.add(pe);
                    }
                }
            }

            // All lines are saved in one batch after the loop, so an exception in the loop leaves
            // no lines behind, and the rollback also covers the saved cart.
            if (!pannierEquipements.isEmpty()) {
                pannierEquipementRepository.saveAll(pannierEquipements);
            }
        }

        // Reloads the lines just saved and rebuilds the equipements list from them, so the caller
        // receives the persisted view rather than the submitted one.
        hydratatePannier(savedPannier);
        return savedPannier;
    }

    /**
     * Soft-deletes a cart and its lines and retires the items behind SERVICE_DIRECT lines. A null
     * cart is ignored, and a null timestamp falls back to the current time.
     */
    private void softDeletePannierWithEquipements(Pannier pannier, OffsetDateTime deletedAt) {
        if (pannier == null) {
            return;
        }

        OffsetDateTime effectiveDeletedAt = deletedAt != null ? deletedAt : OffsetDateTime.now();
        // A cart already stamped keeps its first deletion date, so repeated deletes do not move
        // it.
        if (pannier.getDeleteAt() == null) {
            pannier.setDeleteAt(effectiveDeletedAt);
            pannierRepository.save(pannier);
        }

        List<PannierEquipement> pannierEquipements = pannierEquipementRepository.findByPannierId(pannier.getId());
        for (PannierEquipement pannierEquipement : pannierEquipements) {
            // For SERVICE_DIRECT lines, the linked item's remaining quantity is set to 0 and its
            // deletion date is cleared and saved. Only then is it handed to
            // equipementService.softDeleteEquipement, so that call receives an item with no
            // deletion date.
            if (pannierEquipement.getEquipementType().equals(EquipementType.SERVICE_DIRECT)) {
                Optional<Equipement> equipementOpt = equipementRepository.findById(pannierEquipement.getEquipementId());
                Equipement equipement = null;

                if (equipementOpt.isPresent()) {
                    equipement = equipementOpt.get();
                }

                assert equipement != null;

                equipement.setQteRestante(0D);
                equipement.setDeleteAt(null);
                equipementRepository.save(equipement);
                equipementService.softDeleteEquipement(equipement.getId());
            }

            // Lines that already have a deletion date keep it, and only unstamped lines receive
            // the cart's timestamp.
            if (pannierEquipement.getDeleteAt() == null) {
                pannierEquipement.setDeleteAt(effectiveDeletedAt);
            }
        }

        if (!pannierEquipements.isEmpty()) {
            pannierEquipementRepository.saveAll(pannierEquipements);
        }
    }

    /**
     * Cree l'equipement en vente libre (SERVICE_DIRECT)
     * et declenche le mouvement de stock associe.
     *
     * @param equipement equipement a vendre
     * @param employeId identifiant de l'employe ayant effectue la vente
     */
    private Equipement createServiceDirectVente(Equipement equipement, String employeId) {
        log.info("equipement vente libre (SERVICE_DIRECT) : {}", equipement.getName());
        log.info("mouvement de stock \u00e0 cr\u00e9er pour l'\u00e9quipement {}", equipement.getName());
        // The VAT rate is 0 when the item has no structure id or the structure is not found.
        // Otherwise it is the structure's getTva value, for example 18 for a structure set to 18.
        double tvaPercent = equipement.getStructureId() == null || equipement.getStructureId().isBlank()
                ? 0D
                : structureService.getStructureById(equipement.getStructureId())
                .map(Structure::getTva)
                .orElse(0D);
        ServiceDirectPricing.apply(equipement, tvaPercent);
        // Pricing is applied to the item before creation, so the created item and the later cart
        // line carry the adjusted prices.
        return equipementService.createEquipementWithMouvementStock(equipement, employeId);
    }

    /**
     * Copies a submitted item into a new cart line linked to the saved cart. The result holds a
     * snapshot of names, prices, quantities and dates as they were at the time of the sale.
     */
    private PannierEquipement mapEquipementToPannierEquipement(Equipement equipement, Pannier pannier) {
        PannierEquipement pe = new PannierEquipement();
        pe.setPannierId(pannier.getId());
        pe.setEquipementId(equipement.getId());
        pe.setDeclinaisonId(equipement.getDeclinaisonId());
        pe.setApiObjetId(equipement.getApiObjetId());
        // The line's structure id is the item's own value if it is not blank, otherwise the cart's
        // value. For example, " " with "S1" gives "S1".
        pe.setStructureId(firstNonBlank(equipement.getStructureId(), pannier.getStructureId()));
        pe.setFourniseurId(equipement.getFourniseurId());
        pe.setCategoryId(equipement.getCategoryId());
        pe.setUniteId(equipement.getUniteId());
        pe.setGarantyId(equipement.getGarantyId());
        pe.setSourceId(equipement.getSourceId());
        pe.setName(equipement.getName());
        pe.setTrockName(equipement.getTrockName());
        pe.setSubCategory(equipement.getSubCategory());
        pe.setCodeBar(equipement.getCodeBar());
        pe.setCodeNPIU(equipement.getCodeNPIU());
        pe.setNumeroDeLot(equipement.getNumeroDeLot());
        // The item's notes are converted to a list for storage, and NoteProduit.toText performs
        // the reverse conversion when the cart is read.
        pe.setNoteProduit(NoteProduit.toList(equipement.getNoteProduit()));
        pe.setQteSelectionne(equipement.getQteSelectionne());
        pe.setQteInitial(equipement.getQteInitial());
        pe.setQteRestante(equipement.getQteRestante());
        pe.setQteAlertStock(equipement.getQteAlertStock());
        pe.setNbreVente(equipement.getNbreVente());
        pe.setNbreArticleVendu(equipement.getNbreArticleVendu());
        pe.setDescription(equipement.getDescription());
        pe.setCategory(equipement.getCategory());
        pe.setGaranty(equipement.getGaranty());
        pe.setUnite(equipement.getUnite());
        pe.setPrix(equipement.getPrix());
        pe.setPrixPromotion(equipement.getPrixPromotion());
        pe.setCostumPrix(equipement.getCostumPrix());
        pe.setRemisePrix(equipement.getRemisePrix());
        pe.setDebutPromotion(equipement.getDebutPromotion());
        pe.setFinPromotion(equipement.getFinPromotion());
        pe.setMargeProduit(equipement.getMargeProduit());
        pe.setAvailableOnWeb(equipement.getAvailableOnWeb());
        pe.setNombreLivree(equipement.getNombreLivree());
        pe.setPriority(equipement.getPriority());
        pe.setUrlMedia(equipement.getUrlMedia());
        pe.setEquipementType(equipement.getEquipementType());
        pe.setServiceRangeType(equipement.getServiceRangeType());
        pe.setDepartementList(equipement.getDepartementList());
        pe.setAlertPeremption(equipement.getAlertPeremption());
        pe.setPerimeAt(equipement.getPerimeAt());
        return pe;
    }

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public Pannier updatePannier(Pannier pannier) {
        if (pannier == null || pannier.getId() == null || pannier.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du panier est requis pour la mise \u00e0 jour");
        }

        Optional<Pannier> existingOpt = pannierRepository.findById(pannier.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Panier introuvable avec l'identifiant: " + pannier.getId());
        }

        Pannier existing = existingOpt.get();

        // A soft-deleted cart is reported as not found rather than updated.
        if (existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le panier a été supprimé");
        }

        if (pannier.getReference() != null) {
            existing.setReference(pannier.getReference());
        }
        if (pannier.getClientId() != null) {
            existing.setClientId(pannier.getClientId());
        }
        if (pannier.getSpaceId() != null) {
            existing.setSpaceId(pannier.getSpaceId());
        }
        if (pannier.getVendeurId() != null) {
            existing.setVendeurId(pannier.getVendeurId());
        }
        if (pannier.getPrestataireId() != null) {
            existing.setPrestataireId(pannier.getPrestataireId());
        }
        if (pannier.getMontantTotal() != null) {
            existing.setMontantTotal(pannier.getMontantTotal());
        }
        if (pannier.getMontantTotalHt() != null) {
            existing.setMontantTotalHt(pannier.getMontantTotalHt());
        }
        if (pannier.getResteApayer() != null) {
            existing.setResteApayer(pannier.getResteApayer());
        }
        if (pannier.getMontantRecu() != null) {
            existing.setMontantRecu(pannier.getMontantRecu());
        }
        if (pannier.getMontantRemis() != null) {
            existing.setMontantRemis(pannier.getMontantRemis());
        }
        if (pannier.getRemise() != null) {
            existing.setRemise(pannier.getRemise());
        }
        if (pannier.getCaisseUserId() != null) {
            existing.setCaisseUserId(pannier.getCaisseUserId());
        }
        if (pannier.getFactureStatus() != null) {
            existing.setFactureStatus(pannier.getFactureStatus());
        }
        if (pannier.getDeliveryStatus() != null) {
            existing.setDeliveryStatus(pannier.getDeliveryStatus());
        }
        if (pannier.getPayementTypes() != null) {
            existing.setPayementTypes(pannier.getPayementTypes());
        }
        if (pannier.getDescription() != null) {
            existing.setDescription(pannier.getDescription());
        }
        if (pannier.getDateDeLivraison() != null) {
            existing.setDateDeLivraison(pannier.getDateDeLivraison());
        }

        return pannierRepository.save(existing);
    }

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void deletePannier(String id, Boolean localNetwork) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du panier est requis pour la suppression");
        }

        Optional<Pannier> existingOpt = pannierRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Panier introuvable avec l'identifiant: " + id);
        }

        Pannier existing = existingOpt.get();
        softDeletePannierWithEquipements(existing, OffsetDateTime.now());
    }

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void trueDeletePannier(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du panier est requis pour la suppression définitive");
        }

        Optional<Pannier> existingOpt = pannierRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Panier introuvable avec l'identifiant: " + id);
        }

        softDeletePannierWithEquipements(existingOpt.get(), OffsetDateTime.now());
    }

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void trueDeleteAllPannierEnAttente(String structureId, String userId) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Requesting page 0 with Integer.MAX_VALUE as the size loads every pending (EN_ATTENTE)
        // cart matching the structure and user in a single page. userId is passed through without
        // a blank check.
        Page<Pannier> panniersEnAttente = pannierRepository.findAllPanniersEnAttente(
                structureId,
                userId,
                FactureStatus.EN_ATTENTE,
                PageRequest.of(0, Integer.MAX_VALUE)
        );

        for (Pannier pannier : panniersEnAttente.getContent()) {
            // Each cart receives its own OffsetDateTime.now(), so timestamps may differ slightly
            // across the batch.
            softDeletePannierWithEquipements(pannier, OffsetDateTime.now());
        }
    }

    @Override
    public Optional<Pannier> getPannierById(String id) {
        // A blank id throws instead of returning an empty Optional. A cart with a deletion date
        // yields an empty Optional.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du panier est requis");
        }
        return pannierRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<Pannier> findAllMyPanniersEnAttente(String structureId, String userId, Pageable pageable) {
        // Both identifiers must be non-blank. Only carts with FactureStatus.EN_ATTENTE are paged,
        // and their equipements list is not rebuilt here.
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        return pannierRepository.findAllMyPanniersEnAttente(structureId, userId, FactureStatus.EN_ATTENTE, pageable);
    }

    @Override
    public long countAllMyPanniersEnAttente(String structureId, String userId) {
        // Counts with the same filters as findAllMyPanniersEnAttente, so the count matches that
        // query's total.
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        return pannierRepository.countAllMyPanniersEnAttente(structureId, userId, FactureStatus.EN_ATTENTE);
    }

    @Override
    public List<Pannier> getPannierWithEquipements(String id) {
        // A missing or soft-deleted cart raises EntityNotFoundException. The result is a
        // one-element list with the cart's lines rebuilt.
        Optional<Pannier> pannierOpt = getPannierById(id);
        if (pannierOpt.isEmpty()) {
            throw new EntityNotFoundException("Panier introuvable avec l'identifiant: " + id);
        }

        Pannier pannier = pannierOpt.get();
        List<Pannier> result = new ArrayList<>();
        result.add(pannier);
        hydratatePannier(result);
        return result;
    }

    /**
     * Same lookup as getPannierWithEquipements, but returns the hydrated cart itself.
     */
    public Pannier getPannierWithEquipementsSingle(String id) {
        Optional<Pannier> pannierOpt = getPannierById(id);
        if (pannierOpt.isEmpty()) {
            throw new EntityNotFoundException("Panier introuvable avec l'identifiant: " + id);
        }

        Pannier pannier = pannierOpt.get();
        hydratatePannier(pannier);
        return pannier;
    }

    /**
     * Rebuilds an Equipement from a cart line. The id is the linked item's id, so the result
     * refers to the catalogue item and not to the line.
     */
    private Equipement mapPannierEquipementToEquipement(PannierEquipement pe) {
        Equipement e = new Equipement();
        e.setId(pe.getEquipementId());
        e.setDeclinaisonId(pe.getDeclinaisonId());
        e.setApiObjetId(pe.getApiObjetId());
        e.setStructureId(pe.getStructureId());
        e.setFourniseurId(pe.getFourniseurId());
        e.setCategoryId(pe.getCategoryId());
        e.setUniteId(pe.getUniteId());
        e.setGarantyId(pe.getGarantyId());
        e.setSourceId(pe.getSourceId());
        e.setName(pe.getName());
        // When the line has a variant, the label comes from the item's active variants with the
        // same id, and an inactive or removed variant leaves name and label as stored. The label
        // is appended through nomLigne only when it is not blank and not already part of the name.
        // For example, name "Shirt" with label "XL" gets the label added, while "Shirt XL" stays
        // as it is.
        if (pe.getDeclinaisonId() != null && !pe.getDeclinaisonId().isBlank()) {
            equipementDeclinaisonService.findActive(pe.getEquipementId()).stream()
                    .filter(declinaison -> pe.getDeclinaisonId().equals(declinaison.getId()))
                    .findFirst()
                    .ifPresent(declinaison -> {
                        e.setDeclinaisonLibelle(declinaison.getLibelle());
                        String libelle = declinaison.getLibelle() == null ? "" : declinaison.getLibelle();
                        if (!libelle.isBlank() && (e.getName() == null || !e.getName().contains(libelle))) {
                            e.setName(EquipementDeclinaisonStockRules.nomLigne(e.getName(), libelle));
                        }
                    });
        }
        e.setTrockName(pe.getTrockName());
        e.setSubCategory(pe.getSubCategory());
        e.setCodeBar(pe.getCodeBar());
        e.setCodeNPIU(pe.getCodeNPIU());
        e.setNumeroDeLot(pe.getNumeroDeLot());
        e.setNoteProduit(NoteProduit.toText(pe.getNoteProduit()));
        e.setDescription(pe.getDescription());
        e.setCategory(pe.getCategory());
        e.setGaranty(pe.getGaranty());
        e.setUnite(pe.getUnite());
        e.setUrlMedia(pe.getUrlMedia());
        e.setQteSelectionne(pe.getQteSelectionne());
        e.setQteInitial(pe.getQteInitial());
        e.setQteRestante(pe.getQteRestante());
        e.setQteAlertStock(pe.getQteAlertStock());
        e.setNbreVente(pe.getNbreVente());
        e.setNbreArticleVendu(pe.getNbreArticleVendu());
        e.setPrix(pe.getPrix());
        e.setPrixPromotion(pe.getPrixPromotion());
        e.setCostumPrix(pe.getCostumPrix());
        e.setRemisePrix(pe.getRemisePrix());
        e.setMargeProduit(pe.getMargeProduit());
        e.setDebutPromotion(pe.getDebutPromotion());
        e.setFinPromotion(pe.getFinPromotion());
        e.setAvailableOnWeb(pe.getAvailableOnWeb());
        e.setNombreLivree(pe.getNombreLivree());
        e.setPriority(pe.getPriority());
        e.setEquipementType(pe.getEquipementType());
        e.setServiceRangeType(pe.getServiceRangeType());
        e.setAlertPeremption(pe.getAlertPeremption());
        e.setPerimeAt(pe.getPerimeAt());
        // The department list is copied into a new list, and null becomes an empty list, so
        // changes to the returned item do not reach the line's list.
        e.setDepartementList(pe.getDepartementList() == null ? new ArrayList<>() : new ArrayList<>(pe.getDepartementList()));
        return e;
    }

    /**
     * Replaces the cart's equipements with items mapped from its stored lines, in repository
     * order. A cart with no lines gets an empty list.
     */
    private void hydratatePannier(Pannier pannier) {
        if (pannier == null) {
            return;
        }

        List<PannierEquipement> pannierEquipements = pannierEquipementRepository.findByPannierId(pannier.getId());
        List<Equipement> equipements = pannierEquipements.stream()
                .map(this::mapPannierEquipementToEquipement)
                .toList();
        pannier.setEquipements(equipements);
    }

    private void hydratatePannier(List<Pannier> panniers) {
        if (panniers == null || panniers.isEmpty()) {
            return;
        }

        panniers.forEach(this::hydratatePannier);
    }

    /**
     * Hydrates the page's content in place and returns the same page, and a null or empty page is
     * returned unchanged.
     */
    private Page<Pannier> hydratatePannier(Page<Pannier> page) {
        if (page == null || !page.hasContent()) {
            return page;
        }

        hydratatePannier(page.getContent());
        return page;
    }

    /**
     * Returns the first non-blank argument trimmed, or "" when both are null or blank. For
     * example, (null, " S2 ") gives "S2".
     */
    private String firstNonBlank(String value, String fallback) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback.trim();
        }
        return "";
    }
}
