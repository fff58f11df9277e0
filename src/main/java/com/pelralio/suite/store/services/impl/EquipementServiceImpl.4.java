package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.CocktailShotService;
import com.pelralio.suite.store.services.CustomPriseService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.ShotService;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class EquipementServiceImpl implements EquipementService {

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    @Lazy
    private MouvementStockService mouvementStockService;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    private ProduitForfaitsService produitForfaitsService;

    @Autowired
    private ShotService shotService;

    @Autowired
    private CocktailShotService cocktailShotService;

    @Autowired
    CustomPriseService customPriseService;

    @Autowired
    private PricingFormulaService pricingFormulaService;

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void updateEquipementByIdApprov(List<HistoriqueApprovDetails> details, String employerId) {
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des détails d'approvisionnement est requise");
        }

        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer les mouvements de stock");
        }

        // This is assigned from the first detail's equipment but is not read anywhere else in this
        // method.
        String structureId = null;

        // 1) Mettre à jour les équipements/prix uniquement.
        // Ne pas modifier perime_at dans cette boucle : il est resynchronisé ensuite depuis historique_approv.
        for (HistoriqueApprovDetails detail : details) {
            // Validation happens one detail at a time, so a bad detail in the middle of the list
            // leaves the earlier equipments already saved. Nothing here opens a transaction to
            // roll them back.
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant de l'équipement est requis  "+detail.getNomProduit() + " "+detail.getEquipementId() );
            }

            Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(detail.getEquipementId())
                    .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + detail.getEquipementId()));

            // Sauvegarder les valeurs avant modification
            Double ancienPrixAchat = equipement.getPrix();
            // The old sale price is captured before any change, so the price history receives the
            // value before and after the update.
            Double ancienPrixVente = getProduitPrise(equipement);
            Double ancienMarge = equipement.getMargeProduit();

            // Conserver le premier structureId trouvé
            if (structureId == null) {
                structureId = equipement.getStructureId();
            }

            // Recalculer la marge du produit à partir des nouveaux prix
            double prixAchat = detail.getPrixAchat() != null ? detail.getPrixAchat() : 0.0;
            double prixVenteTtc = detail.getPrixVente() != null ? detail.getPrixVente() : 0.0;
            double tva = getStructureTvaPercent(equipement.getStructureId());
            Double margeProduit = pricingFormulaService.computeMarginPercent(prixAchat, prixVenteTtc, tva);

            // Mettre à jour uniquement les données catalogue / tarification
            if (detail.getPrixAchat() != null) {
                equipement.setPrix(detail.getPrixAchat());
            }
            if (detail.getNumeroDeLot() != null) {
                equipement.setNumeroDeLot(detail.getNumeroDeLot());
            }
            equipement.setMargeProduit(margeProduit);

            // Sauvegarder l'équipement mis à jour (sans perime_at)
            Equipement updatedEquipement = equipementRepository.save(equipement);

            // Vérifier si le prix a changé et créer l'historique si nécessaire
            if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
                createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
            }
        }

        // 2) Resynchroniser perime_at et numéro de lot depuis historique_approv
        details.stream()
                .map(HistoriqueApprovDetails::getEquipementId)
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .forEach(this::refreshEquipementPerimeAtDisplayFromHistorique);

    }

    /**
     * Recomputes the displayed expiry date and lot number from historique_approv rows that are not
     * deleted. If the equipment is missing or soft-deleted, it does nothing.
     */
    private void refreshEquipementPerimeAtDisplayFromHistorique(String equipementId) {
        equipementRepository.findByIdAndDeleteAtIsNull(equipementId).ifPresent(eq -> {
            Object perimeResolved = null;
            String lotResolved = null;

            // Picks the earliest expiry that is still today or later, using only its calendar
            // date, so a batch expiring later today still counts. When two batches expire at the
            // same instant, the older entry wins.
            Query qf = entityManager.createNativeQuery(
                    "SELECT ha.perime_at, ha.numero_de_lot FROM historique_approv ha "
                            + "WHERE ha.equipement_id = ?1 AND ha.delete_at IS NULL "
                            + "AND ha.perime_at IS NOT NULL "
                            + "AND (ha.perime_at)::date >= CURRENT_DATE "
                            + "ORDER BY ha.perime_at ASC, ha.create_at ASC LIMIT 1");
            qf.setParameter(1, equipementId);
            List<?> futureRows = qf.getResultList();
            // A native query selecting two columns returns each row as Object[], so row[0] is
            // perime_at and row[1] is numero_de_lot. The pattern match skips a row of any other
            // shape.
            if (!futureRows.isEmpty() && futureRows.get(0) instanceof Object[] row) {
                perimeResolved = row[0];
                lotResolved = row[1] != null ? row[1].toString() : null;
            } else {
                // If no batch is still valid, this falls back to the most recently recorded dated
                // batch, even if it has expired. If no dated batch exists at all, perimeResolved
                // stays null and perime_at is cleared below.
                Query qLastDated = entityManager.createNativeQuery(
                        "SELECT ha.perime_at, ha.numero_de_lot FROM historique_approv ha "
                                + "WHERE ha.equipement_id = ?1 AND ha.delete_at IS NULL "
                                + "AND ha.perime_at IS NOT NULL "
                                + "ORDER BY ha.create_at DESC LIMIT 1");
                qLastDated.setParameter(1, equipementId);
                List<?> lastRows = qLastDated.getResultList();
                if (!lastRows.isEmpty() && lastRows.get(0) instanceof Object[] row) {
                    perimeResolved = row[0];
                    lotResolved = row[1] != null ? row[1].toString() : null;
                }
            }

            // perime_at is always overwritten, with null when nothing was found. The lot number is
            // only replaced when a non-blank value was resolved, so an existing lot is kept
            // otherwise.
            eq.setPerimeAt(nativeSqlTimestampToOffsetDateTime(perimeResolved));
            if (lotResolved != null && !lotResolved.isBlank()) {
                eq.setNumeroDeLot(lotResolved);
            }
            equipementRepository.save(eq);
        });
    }

    /** Conversion d'une valeur temporelle SQL native en OffsetDateTime (UTC). */
    private static OffsetDateTime nativeSqlTimestampToOffsetDateTime(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof OffsetDateTime odt) {
            return odt;
        }
        if (o instanceof Instant instant) {
            return instant.atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Timestamp ts) {
            return ts.toInstant().atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Date oldApi) {
            return OffsetDateTime.ofInstant(oldApi.toInstant(), ZoneOffset.UTC);
        }
        throw new IllegalArgumentException("Type inattendu pour perime_at: " + o.getClass().getName());
    }

    @Override
    public Equipement updateEquipementByStructureIdAndSourceId(Equipement equipement) {
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }

        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant source est requis");
        }

        // Rechercher l'équipement existant par structureId et sourceId
        Equipement existingEquipement = equipementRepository.findByStructureIdAndSourceId(
                equipement.getStructureId(), 
                equipement.getSourceId()
            )
            .orElseThrow(() -> new EntityNotFoundException(
                "Équipement introuvable avec structureId: " + equipement.getStructureId() + 
                " et sourceId: " + equipement.getSourceId()
            ));

        // Valider les données de l'équipement pour la mise à jour
        validateEquipementForUpdate(equipement);

        // Sauvegarder les valeurs avant modification
        Double ancienPrixAchat = existingEquipement.getPrix();
        Double ancienPrixVente = getProduitPrise(existingEquipement);
        Double ancienMarge = existingEquipement.getMargeProduit();

        // Mettre à jour les champs autorisés
        existingEquipement.setCodeBar(equipement.getCodeBar());
        existingEquipement.setCodeNPIU(equipement.getCodeNPIU());
        existingEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        existingEquipement.setQteRestante(equipement.getQteRestante());

        existingEquipement.setPrix(equipement.getPrix());
        // Unlike the price, a null margin keeps the existing margin.
        if (equipement.getMargeProduit() != null) {
            existingEquipement.setMargeProduit(equipement.getMargeProduit());
        }

        // Sauvegarder l'équipement mis à jour
        Equipement updatedEquipement = equipementRepository.save(existingEquipement);

        // Vérifier si le prix a changé et créer l'historique si nécessaire
        if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
            // This path has no employee, so the history is attributed to an empty string.
            createPrixHistory(updatedEquipement, "", ancienPrixAchat, ancienPrixVente);
        }

        return updatedEquipement;
    }

    /**
     * A lock timeout or deadlock retries the whole transactional delete up to 3 attempts in total,
     * 200 ms apart. Every side effect below must therefore tolerate being run again.
     */
    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public void deleteEquipement(String id, String employerId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }

        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + id));

        // Restockage automatique uniquement pour les produits simples avec quantité restante > 0
        if (employerId != null && !employerId.isEmpty() 
                && equipement.getEquipementType() == EquipementType.PRODUIT 
                && equipement.getQteRestante() != null && equipement.getQteRestante() > 0) {
            try {
                String structureId = equipement.getStructureId();
                String apiObjetId = equipement.getApiObjetId();

                if (structureId == null || structureId.isEmpty()) {
                    log.warn("StructureId manquant pour l'équipement {}, impossible de créer le restockage retourProduit", id);
                }else if (apiObjetId == null || apiObjetId.isEmpty()) {
                    log.warn("ApiObjetId manquant pour l'équipement {}, impossible de créer le restockage retourProduit", id);
                }else {
                    List<MouvementDetails> details = new ArrayList<>();
                    // With active variants, each variant line is returned separately, and those
                    // lines can add up to no quantity at all. Without variants, the whole
                    // remaining quantity is returned as a single line.
                    if (equipementDeclinaisonService.hasActive(id)) {
                        for (EquipementDeclinaisonStockRules.DestockageLigne ligne
                                : equipementDeclinaisonService.lignesDestockage(id, true)) {
                            MouvementDetails mouvementDetails = new MouvementDetails();
                            mouvementDetails.setEquipementId(id);
                            mouvementDetails.setDeclinaisonId(ligne.declinaisonId());
                            mouvementDetails.setQuantite(ligne.quantite());
                            mouvementDetails.setEquipementType(EquipementType.PRODUIT);
                            details.add(mouvementDetails);
                        }
                    } else {
                        MouvementDetails mouvementDetails = new MouvementDetails();
                        mouvementDetails.setEquipementId(id);
                        mouvementDetails.setQuantite(equipement.getQteRestante());
                        mouvementDetails.setEquipementType(EquipementType.PRODUIT);
                        details.add(mouvementDetails);
                    }
                    if (details.isEmpty()) {
                        log.info("Aucune quantité de déclinaison à retourner pour l'équipement {}", id);
                    } else {
                        mouvementStockService.insertMouvementStockRetourProduit(
                                employerId,
                                structureId,
                                apiObjetId,
                                details
                        );
                        // This log shows the equipment's total remaining quantity, even when
                        // variant lines were sent.
                        log.info("Restockage retourProduit créé pour l'équipement {} avec quantité {}",
                                id, equipement.getQteRestante());
                    }
                }
            } catch (Exception e) {
                log.error("Erreur lors du restockage de retour produit pour l'équipement {}: {}", id, e.getMessage(), e);
            }
        }

        // Cleaning up linked rows is best effort. Each failure is only logged, so the soft delete
        // below always runs once the equipment has been found.
        try {
            produitForfaitsService.deleteProduitForfaitsByEquipementId(id);
        } catch (Exception e) {
            log.warn("Erreur lors de la suppression des ProduitForfaits pour l'équipement {}: {}", id, e.getMessage());
        }
        if (equipement.getEquipementType() == EquipementType.COCKTAIL) {
            try {
                cocktailShotService.softDeleteByCocktailId(id);
            } catch (Exception e) {
                log.warn("Erreur lors de la suppression des cocktail_shots pour l'équipement {}: {}", id, e.getMessage());
            }
            try {
                // A cocktail is both a component of other packages (removed above by equipementId)
                // and a package of its own ingredients, removed here by its own id.
                produitForfaitsService.deleteProduitForfaitsByForfaitId(id);
            } catch (Exception e) {
                log.warn("Erreur lors de la suppression des produit_forfaits du cocktail {}: {}", id, e.getMessage());
            }
        }

        // Faire une suppression logique: mettre à jour deleteAt et deletedBy
        equipement.setDeleteAt(OffsetDateTime.now());
        
        // Utiliser employerId de la requête si présent, sinon récupérer depuis le contexte
        if (employerId != null && !employerId.isEmpty()) {
            equipement.setDeletedBy(employerId);
        } else {
            // Without an employee id, the current API user is used, and deletedBy may end up null.
            equipement.setDeletedBy(ApiSecurityContext.currentUserId().orElse(null));
        }

        equipementRepository.save(equipement);
    }

    @Override
    public void softDeleteEquipement(String equipementId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }

        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(equipementId)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + equipementId));

        // Faire une suppression logique: mettre à jour deleteAt et deletedBy
        equipement.setDeleteAt(OffsetDateTime.now());
        // Unlike deleteEquipement, this sets no restock and does no cleanup of linked rows. It
        // only marks the equipment deleted.
        equipement.setDeletedBy(ApiSecurityContext.currentUserId().orElse(null));

        equipementRepository.save(equipement);

    }

    /**
     * Hydrate un équipement avec ses ProduitForfaits si c'est un forfait, un plat ou un cocktail.
     * Charge les ProduitForfaits et les stocke dans le champ equipements.
     * Hydrate ensuite les shots des boissons et les cocktail_shots des cocktails.
     * 
     * @param equipement l'équipement à hydrater
     */
    private void hydrateProduitForfaits(Equipement equipement) {
        if (equipement != null && 
            (equipement.getEquipementType() == EquipementType.FORFAITS || 
             equipement.getEquipementType() == EquipementType.PLAT ||
             equipement.getEquipementType() == EquipementType.COCKTAIL) && 
            equipement.getId() != null && !equipement.getId().isEmpty()) {
            try {
                List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(equipement.getId());
                equipement.setEquipements(produitForfaits);
            } catch (Exception e) {
                // En cas d'erreur, initialiser avec une liste vide
                equipement.setEquipements(new ArrayList<>());
                log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}", 
                    equipement.getId(), e.getMessage());
            }
        }
        // This runs for every type, so drinks get their shots even when they are not packages.
        hydrateBoissonAndCocktail(equipement);
    }

    private void hydrateBoissonAndCocktail(Equipement equipement) {
        if (equipement == null || equipement.getId() == null || equipement.getId().isEmpty()) {
            return;
        }
        try {
            if (equipement.getEquipementType() == EquipementType.BOISSON) {
                shotService.hydrateBoissonShotsJson(equipement);
            } else if (equipement.getEquipementType() == EquipementType.COCKTAIL) {
                equipement.setCocktailShots(cocktailShotService.findByCocktailId(equipement.getId()));
            }
        } catch (Exception e) {
            log.warn("Erreur hydratation shots/cocktail pour {}: {}", equipement.getId(), e.getMessage());
        }
    }

    private void hydrateCustomPrise(Equipement equipement) {
        if (equipement == null || equipement.getId() == null || equipement.getId().isEmpty()) {
            return;
        }
        try {
            List<CustomPrise> customPriseList = customPriseService.getAllCustomPrisesByEquipementId(equipement.getId());
            equipement.setCustomPrises(customPriseList);
        } catch (Exception e) {
            // En cas d'erreur, initialiser avec une liste vide
            equipement.setCustomPrises(new ArrayList<>());
            log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}",
                    equipement.getId(), e.getMessage());
        }
    }


    /**
     * Hydrate une liste d'équipements avec leurs ProduitForfaits si ce sont des forfaits, plats ou cocktails.
     * Charge les ProduitForfaits et les stocke dans le champ equipements de chaque équipement.
     * Hydrate aussi les shots des boissons et les cocktail_shots des cocktails.
     * 
     * @param equipements la liste d'équipements à hydrater
     */
    private void hydrateProduitForfaits(List<Equipement> equipements) {
        if (equipements == null || equipements.isEmpty()) {
            return;
        }
        // Drink shots are loaded once for the whole list instead of once per item.
        shotService.hydrateBoissonShotsJson(equipements);
        for (Equipement equipement : equipements) {
            if (equipement != null && 
                (equipement.getEquipementType() == EquipementType.FORFAITS || 
                 equipement.getEquipementType() == EquipementType.PLAT ||
                 equipement.getEquipementType() == EquipementType.COCKTAIL) && 
                equipement.getId() != null && !equipement.getId().isEmpty()) {
                try {
                    List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(equipement.getId());
                    equipement.setEquipements(produitForfaits);
                } catch (Exception e) {
                    // En cas d'erreur, initialiser avec une liste vide
                    equipement.setEquipements(new ArrayList<>());
                    log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}", 
                        equipement.getId(), e.getMessage());
                }
            }
            if (equipement != null && equipement.getEquipementType() == EquipementType.COCKTAIL) {
                try {
                    equipement.setCocktailShots(cocktailShotService.findByCocktailId(equipement.getId()));
                } catch (Exception e) {
                    log.warn("Erreur hydratation cocktail pour {}: {}", equipement.getId(), e.getMessage());
                }
            }
        }
    }

    private void hydrateCustomPrise(List<Equipement> equipements) {
        if (equipements == null || equipements.isEmpty()) {
            return;
        }
        List<String> ids = equipements.stream()
                .map(Equipement::getId)
                .filter(id -> id != null && !id.isBlank())
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return;
        }
        Map<String, List<CustomPrise>> byEquipement = customPriseService.getAllCustomPrisesByEquipementIds(ids)
                .stream()
                .filter(cp -> cp.getEquipementId() != null)
                .collect(Collectors.groupingBy(CustomPrise::getEquipementId));
        // An equipment with no price overrides gets a new, mutable empty list rather than a shared
        // immutable one.
        for (Equipement equipement : equipements) {
            equipement.setCustomPrises(new ArrayList<>(
                    byEquipement.getOrDefault(equipement.getId(), List.of())));
        }
    }

    @Override
    public Optional<Equipement> getEquipementById(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndDeleteAtIsNull(id);
        // Hydrater avec les ProduitForfaits si c'est un forfait
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        // This lookup runs even when the equipment is absent. An unknown id still triggers the
        // query, but its result is then discarded.
        List<CustomPrise> customPriseList = customPriseService.getAllCustomPrisesByEquipementId(id);
        equipementOpt.ifPresent(eq -> eq.setCustomPrises(customPriseList));
        equipementOpt.ifPresent(equipementDeclinaisonService::hydrate);
        return equipementOpt;
    }

    @Override
    public List<Equipement> getAllEquipementsByStructureId(String structureId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Unlike getEquipementById, the results returned here are not hydrated.
        return equipementRepository.findAllActiveByStructureId(structureId);
    }

    @Override
    public boolean existsById(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        return equipementRepository.existsByIdAndDeleteAtIsNull(id);
    }

}
