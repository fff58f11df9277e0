/*
 * Records goods receptions against a structure, keeps stock in step with the quantities received,
 * and reports per-payment reception progress and paid totals. A reception header is saved first,
 * and its lines are then saved separately and linked only through their bondReceptionId. Creation
 * restocks each received line through MouvementStockService. A content update instead soft-deletes
 * the old lines and moves stock by the per-equipment difference. Every method that returns a
 * header fills its transient line list, received total and author name before returning it.
 * Quantities are stored as text and always read through parseQuantite.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.BondReceptionEquipement;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.PaymentFournisseurEquipements;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.BondReceptionEquipementRepository;
import com.pelralio.suite.store.repositories.BondReceptionRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.PaymentFournisseurRepository;
import com.pelralio.suite.store.repositories.PaymwentFournisseurEquipementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.BondReceptionService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import com.pelralio.suite.store.specifications.BondReceptionSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. Every writing method rolls back on any exception, including checked ones,
 * so a failure after the header save also undoes the repository writes made earlier in the same
 * call's transaction. The read methods run read-only.
 */
@Service
public class BondReceptionServiceImpl implements BondReceptionService {

    /**
     * Reception headers. A deletion only sets deleteAt, and most lookups here filter on
     * DeleteAtIsNull.
     */
    @Autowired
    private BondReceptionRepository bondReceptionRepository;

    /**
     * Reception lines, found by their bondReceptionId. Each method that returns a header loads
     * them and attaches them to it.
     */
    @Autowired
    private BondReceptionEquipementRepository bondReceptionEquipementRepository;

    @Autowired
    private StructureRepository structureRepository;

    /**
     * Used only during creation, to fill in a supplier name the caller left blank.
     */
    @Autowired
    private FourniseurRepository fourniseurRepository;

    /**
     * Used by hydrateFaitPar to turn employeAccountId into a display name.
     */
    @Autowired
    private UserAccountRepository userAccountRepository;

    /**
     * Used by hydratePayment, which only findBondReceptionById calls.
     */
    @Autowired
    private PaymentFournisseurRepository paymentFournisseurRepository;

    /**
     * Ordered quantities per payment, read only by computeReceptionPercentages.
     */
    @Autowired
    private PaymwentFournisseurEquipementRepository paymwentFournisseurEquipementRepository;

    /**
     * Receives the restock and destock batches built from received quantities.
     */
    @Autowired
    private MouvementStockService mouvementStockService;

    /**
     * Carries the accounting event raised after each creation.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Checks the structure, saves the header, saves the lines, restocks, then publishes the
     * accounting event. It returns the saved header with its lines, received total and author
     * filled in. A null input or a blank structureId raises IllegalArgumentException, and an
     * unknown structure raises EntityNotFoundException, in both cases before anything is saved.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public BondReception createBondReception(BondReception bondReception) {
        if (bondReception == null) {
            throw new IllegalArgumentException("Les informations du bon de reception sont requises");
        }

        if (bondReception.getStructureId() == null || bondReception.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Structure structure = structureRepository.findById(bondReception.getStructureId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Structure introuvable avec l'identifiant: " + bondReception.getStructureId()));
        // The header always takes the object scope of the structure, replacing any apiObjetId sent
        // by the caller.
        bondReception.setApiObjetId(structure.getApiObjetId());

        // The supplier name is looked up only when an id is given and the name is missing. An
        // unknown or deleted supplier leaves the name blank without raising an error.
        if (bondReception.getFourniseurId() != null && !bondReception.getFourniseurId().isBlank()
                && (bondReception.getNomFournisseur() == null || bondReception.getNomFournisseur().isBlank())) {
            fourniseurRepository.findByIdAndDeleteAtIsNull(bondReception.getFourniseurId())
                    .ifPresent(fourniseur -> bondReception.setNomFournisseur(fourniseur.getNom()));
        }

        // A null line list becomes empty, so no lines are saved and no restock happens. The copy
        // is taken before the header save, and the loop below iterates that copy.
        List<BondReceptionEquipement> receptionEquipements = bondReception.getBondReceptionEquipements() == null
                ? new ArrayList<>()
                : new ArrayList<>(bondReception.getBondReceptionEquipements());
        // The caller's date is held before the first save so that it can be written back. The
        // second save happens only when a date was supplied.
        OffsetDateTime createAtDemande = bondReception.getCreateAt();

        // The header must be saved before the lines because each line stores the header's
        // generated id.
        BondReception savedBondReception = bondReceptionRepository.save(bondReception);

        // Retablit la date de creation demandee apres la premiere sauvegarde.
        if (createAtDemande != null) {
            savedBondReception.setCreateAt(createAtDemande);
            savedBondReception = bondReceptionRepository.save(savedBondReception);
        }

        List<BondReceptionEquipement> savedEquipements = new ArrayList<>();
        for (BondReceptionEquipement equipement : receptionEquipements) {
            // Null entries are dropped, so the returned list can be shorter than the input.
            if (equipement == null) {
                continue;
            }
            // The header id and the structure's scope and id always overwrite whatever the line
            // carried.
            equipement.setBondReceptionId(savedBondReception.getId());
            equipement.setApiObjetId(structure.getApiObjetId());
            equipement.setStructureId(structure.getId());

            // A blank supplier or employee on a line falls back to the header's value. Values set
            // on the line itself are kept.
            if (equipement.getFourniseurId() == null || equipement.getFourniseurId().isBlank()) {
                equipement.setFourniseurId(savedBondReception.getFourniseurId());
            }
            if (equipement.getEmployerId() == null || equipement.getEmployerId().isBlank()) {
                equipement.setEmployerId(savedBondReception.getEmployeAccountId());
            }

            // The returned entities are collected, so restocking and the response use the
            // persisted lines.
            savedEquipements.add(bondReceptionEquipementRepository.save(equipement));
        }

        // Ajoute au stock les quantites recues des lignes du bon.
        restockFromBondReception(savedBondReception, savedEquipements);

        // Publie l'evenement de comptabilisation automatique de la reception.
        eventPublisher.publishEvent(new ComptaAutoEvents.ReceptionFournisseur(savedBondReception.getId()));

        // The response carries only the lines saved in this call.
        savedBondReception.setBondReceptionEquipements(savedEquipements);
        // For example, lines with qteRecue "5" and "2.5" give 7.5. An unparsable quantity counts
        // as 0.
        savedBondReception.setQteRecueTotal(sommeQteRecue(savedEquipements));
        hydrateFaitPar(List.of(savedBondReception));
        return savedBondReception;
    }

    /**
     * Restocke le stock de la structure a partir du bon de reception : chaque
     * ligne recue avec une quantite > 0 et un equipement reference genere une
     * ligne d'approvisionnement, valorisee au prix d'achat de la ligne.
     */
    private void restockFromBondReception(BondReception bondReception,
                                          List<BondReceptionEquipement> savedEquipements) {
        // Without lines, or without an employee account on the header, no stock is added. The
        // voucher is still saved by the caller, and the event is still published.
        if (savedEquipements == null || savedEquipements.isEmpty()) {
            return;
        }
        // The header's employee account id is what the stock service receives as the employer
        // code.
        String employerCode = bondReception.getEmployeAccountId();
        if (employerCode == null || employerCode.isBlank()) {
            return;
        }

        List<HistoriqueApprovDetails> details = new ArrayList<>();
        for (BondReceptionEquipement equipement : savedEquipements) {
            // Lines with no equipment reference cannot be mapped to a stock item, so they are
            // skipped.
            if (equipement == null || equipement.getEquipementId() == null
                    || equipement.getEquipementId().isBlank()) {
                continue;
            }
            // For example, "3" restocks 3, while "0", "-2", "abc" or a blank value skip the line.
            double qteRecue = parseQuantite(equipement.getQteRecue());
            if (qteRecue <= 0) {
                continue;
            }

            HistoriqueApprovDetails detail = new HistoriqueApprovDetails();
            detail.setEquipementId(equipement.getEquipementId());
            // The purchase price is copied as it stands and may be null.
            detail.setPrixAchat(equipement.getPrixAchat());
            detail.setQuantityAjouter(qteRecue);
            // The supplier comes from the line, which creation already defaulted to the header's
            // supplier.
            detail.setFournisseurId(equipement.getFourniseurId());
            details.add(detail);
        }

        // The stock service is called only when at least one line qualifies.
        if (details.isEmpty()) {
            return;
        }

        // With a null reference, string concatenation yields the text "null" in the comment.
        String comment = "Bon de réception " + bondReception.getReference();
        mouvementStockService.restockFromBondReception(
                employerCode,
                bondReception.getStructureId(),
                bondReception.getApiObjetId(),
                details,
                comment);
    }

    /**
     * Partial header update. Each field is copied only when the incoming value is non-null, so no
     * field can be cleared to null here, although empty strings are copied. Lines, stock,
     * structure and apiObjetId are not changed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public BondReception updateBondReception(BondReception bondReception) {
        if (bondReception == null || bondReception.getId() == null || bondReception.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du bon de reception est requis pour la mise a jour");
        }

        // An unknown id and a soft-deleted header both raise EntityNotFoundException, each with
        // its own message.
        BondReception existingBondReception = bondReceptionRepository.findById(bondReception.getId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Bon de reception introuvable avec l'identifiant: " + bondReception.getId()));
        if (existingBondReception.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le bon de reception a ete supprime");
        }

        if (bondReception.getPaymentFournisseurId() != null) {
            existingBondReception.setPaymentFournisseurId(bondReception.getPaymentFournisseurId());
        }
        if (bondReception.getReference() != null) {
            existingBondReception.setReference(bondReception.getReference());
        }
        if (bondReception.getFourniseurId() != null) {
            existingBondReception.setFourniseurId(bondReception.getFourniseurId());
        }
        if (bondReception.getNomFournisseur() != null) {
            existingBondReception.setNomFournisseur(bondReception.getNomFournisseur());
        }
        if (bondReception.getMontant() != null) {
            existingBondReception.setMontant(bondReception.getMontant());
        }
        if (bondReception.getMontantPayer() != null) {
            existingBondReception.setMontantPayer(bondReception.getMontantPayer());
        }
        if (bondReception.getBorderauxUrl() != null) {
            existingBondReception.setBorderauxUrl(bondReception.getBorderauxUrl());
        }
        if (bondReception.getNoCamnion() != null) {
            existingBondReception.setNoCamnion(bondReception.getNoCamnion());
        }
        if (bondReception.getNoChauffeur() != null) {
            existingBondReception.setNoChauffeur(bondReception.getNoChauffeur());
        }
        if (bondReception.getEmployeAccountId() != null) {
            existingBondReception.setEmployeAccountId(bondReception.getEmployeAccountId());
        }
        if (bondReception.getCreateAt() != null) {
            existingBondReception.setCreateAt(bondReception.getCreateAt());
        }

        // The lines in the input are ignored. The response reloads the active lines from the
        // repository.
        BondReception savedBondReception = bondReceptionRepository.save(existingBondReception);
        savedBondReception.setBondReceptionEquipements(
                bondReceptionEquipementRepository.findAllByBondReceptionIdAndDeleteAtIsNull(savedBondReception.getId()));
        // The total is recomputed from the reloaded lines rather than taken from the input.
        savedBondReception.setQteRecueTotal(sommeQteRecue(savedBondReception.getBondReceptionEquipements()));
        hydrateFaitPar(List.of(savedBondReception));
        return savedBondReception;
    }

    /**
     * Modifie les produits d'un bon de reception deja recu : remplace ses lignes
     * (equipements + quantites) et applique l'ecart de stock correspondant. Les
     * lignes d'origine sont soft-supprimees ; les nouvelles reprennent le perimetre
     * (structure / objet) de la reception. Refuse si le bon est deja regle.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public BondReception updateBondReceptionContenu(BondReception bondReception) {
        if (bondReception == null || bondReception.getId() == null || bondReception.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du bon de reception est requis pour la modification");
        }

        BondReception existingBondReception = bondReceptionRepository.findById(bondReception.getId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Bon de reception introuvable avec l'identifiant: " + bondReception.getId()));
        if (existingBondReception.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le bon de reception a ete supprime");
        }

        // A null paid amount counts as 0. Any positive amount, even 0.01, blocks the change before
        // anything is written.
        double montantPayer = existingBondReception.getMontantPayer() == null
                ? 0.0
                : existingBondReception.getMontantPayer().doubleValue();
        if (montantPayer > 0) {
            throw new IllegalArgumentException("Ce bon de réception est déjà réglé et ne peut plus être modifié");
        }

        List<BondReceptionEquipement> nouvellesLignes = bondReception.getBondReceptionEquipements();
        // An empty or null line list is rejected before the old lines are touched.
        if (nouvellesLignes == null || nouvellesLignes.isEmpty()) {
            throw new IllegalArgumentException("Le bon de réception doit contenir au moins une ligne");
        }

        // Quantites recues avant remplacement (pour calculer l'ecart de stock)
        List<BondReceptionEquipement> anciennesLignes =
                bondReceptionEquipementRepository.findAllByBondReceptionIdAndDeleteAtIsNull(existingBondReception.getId());
        // The old quantities must be read before the soft delete, because the active-line query
        // would no longer return those lines afterwards.
        Map<String, Double> qteAvant = quantitesParEquipement(anciennesLignes);

        // Soft-suppression des anciennes lignes
        OffsetDateTime now = OffsetDateTime.now();
        // All replaced lines share one deletion timestamp.
        for (BondReceptionEquipement ancienne : anciennesLignes) {
            ancienne.setDeleteAt(now);
            bondReceptionEquipementRepository.save(ancienne);
        }

        // Mise a jour de l'en-tete (les autres champs restent inchanges)
        if (bondReception.getFourniseurId() != null && !bondReception.getFourniseurId().isBlank()) {
            existingBondReception.setFourniseurId(bondReception.getFourniseurId());
        }
        if (bondReception.getNomFournisseur() != null && !bondReception.getNomFournisseur().isBlank()) {
            existingBondReception.setNomFournisseur(bondReception.getNomFournisseur());
        }
        if (bondReception.getMontant() != null) {
            existingBondReception.setMontant(bondReception.getMontant());
        }
        if (bondReception.getCreateAt() != null) {
            existingBondReception.setCreateAt(bondReception.getCreateAt());
        }

        // The header is saved before the new lines so that they take its id and its stored scope.
        BondReception savedBondReception = bondReceptionRepository.save(existingBondReception);

        // Creation des nouvelles lignes (meme perimetre que la reception)
        List<BondReceptionEquipement> savedEquipements = new ArrayList<>();
        for (BondReceptionEquipement ligne : nouvellesLignes) {
            // Null entries are skipped and do not count toward the new quantities.
            if (ligne == null) {
                continue;
            }
            // Clearing the id makes each line be saved as a new row instead of overwriting an old
            // one. The caller's line objects are modified in place.
            ligne.setId(null);
            ligne.setDeleteAt(null);
            ligne.setBondReceptionId(savedBondReception.getId());
            // The scope comes from the stored header, not from a structure lookup as in creation.
            ligne.setApiObjetId(savedBondReception.getApiObjetId());
            ligne.setStructureId(savedBondReception.getStructureId());

            // As in creation, a blank supplier or employee on the line falls back to the header's
            // value.
            if (ligne.getFourniseurId() == null || ligne.getFourniseurId().isBlank()) {
                ligne.setFourniseurId(savedBondReception.getFourniseurId());
            }
            if (ligne.getEmployerId() == null || ligne.getEmployerId().isBlank()) {
                ligne.setEmployerId(savedBondReception.getEmployeAccountId());
            }
            savedEquipements.add(bondReceptionEquipementRepository.save(ligne));
        }

        // Application de l'ecart de stock entre l'ancien et le nouveau contenu
        appliquerEcartStock(savedBondReception, qteAvant, savedEquipements);

        // The response carries only the new lines, and its total is recomputed from them.
        savedBondReception.setBondReceptionEquipements(savedEquipements);
        savedBondReception.setQteRecueTotal(sommeQteRecue(savedEquipements));
        hydrateFaitPar(List.of(savedBondReception));
        return savedBondReception;
    }

    /** Somme des quantites recues par equipement, a partir d'un ensemble de lignes. */
    private static Map<String, Double> quantitesParEquipement(List<BondReceptionEquipement> lignes) {
        // A LinkedHashMap keeps first-seen order. For example, two lines for E1 with "2" and "3"
        // give E1=5.0. A null list gives an empty map.
        Map<String, Double> quantites = new LinkedHashMap<>();
        if (lignes == null) {
            return quantites;
        }
        for (BondReceptionEquipement ligne : lignes) {
            // Lines without an equipment id have no key, so their quantities are left out of the
            // difference.
            if (ligne == null || ligne.getEquipementId() == null || ligne.getEquipementId().isBlank()) {
                continue;
            }
            quantites.merge(ligne.getEquipementId(), parseQuantite(ligne.getQteRecue()), Double::sum);
        }
        return quantites;
    }

    /**
     * Applique l'ecart de stock entre le contenu precedent du bon et le nouveau :
     * ajout au stock si la quantite recue augmente, destockage si elle diminue.
     */
    private void appliquerEcartStock(BondReception bondReception,
                                     Map<String, Double> qteAvant,
                                     List<BondReceptionEquipement> lignesApres) {
        // Without an employee account on the header, no stock adjustment is made, although the
        // lines have already been replaced by the caller.
        String employerCode = bondReception.getEmployeAccountId();
        if (employerCode == null || employerCode.isBlank()) {
            return;
        }

        Map<String, Double> qteApres = quantitesParEquipement(lignesApres);
        // Prix d'achat associe a chaque equipement (premiere occurrence)
        Map<String, Double> prixAchats = new HashMap<>();
        for (BondReceptionEquipement ligne : lignesApres) {
            if (ligne != null && ligne.getEquipementId() != null && ligne.getPrixAchat() != null) {
                prixAchats.putIfAbsent(ligne.getEquipementId(), ligne.getPrixAchat());
            }
        }

        // Taking the union lets an equipment removed entirely be destocked, and a newly added one
        // be restocked.
        Set<String> equipementIds = new HashSet<>(qteAvant.keySet());
        equipementIds.addAll(qteApres.keySet());

        List<HistoriqueApprovDetails> entrees = new ArrayList<>();
        List<HistoriqueApprovDetails> sorties = new ArrayList<>();
        for (String equipementId : equipementIds) {
            // For example, with before E1=10 and E3=5, and after E1=7 and E2=4, E1 destocks 3, E2
            // restocks 4 and E3 destocks 5.
            double avant = qteAvant.getOrDefault(equipementId, 0.0);
            double apres = qteApres.getOrDefault(equipementId, 0.0);
            double ecart = apres - avant;
            // Equal totals for an equipment produce no movement, even if its lines were split
            // differently.
            if (ecart == 0) {
                continue;
            }
            HistoriqueApprovDetails detail = new HistoriqueApprovDetails();
            detail.setEquipementId(equipementId);
            detail.setPrixAchat(prixAchats.get(equipementId));
            // The detail always holds a positive quantity. The direction is given by the list it
            // goes into.
            detail.setQuantityAjouter(Math.abs(ecart));
            // Every adjustment is attributed to the header's supplier, not to the supplier of the
            // line.
            detail.setFournisseurId(bondReception.getFourniseurId());
            if (ecart > 0) {
                entrees.add(detail);
            } else {
                sorties.add(detail);
            }
        }

        String comment = "Correction bon de réception " + bondReception.getReference();
        // Each direction is sent as one batch, and only when it is non-empty. Entries are
        // processed before exits.
        if (!entrees.isEmpty()) {
            mouvementStockService.restockFromBondReception(employerCode, bondReception.getStructureId(),
                    bondReception.getApiObjetId(), entrees, comment);
        }
        if (!sorties.isEmpty()) {
            mouvementStockService.insertMouvementStockDestockage(employerCode, bondReception.getStructureId(),
                    bondReception.getApiObjetId(), sorties);
        }
    }

    /**
     * Soft delete: the header and its active lines get the same deleteAt timestamp, and no row is
     * removed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteBondReception(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du bon de reception est requis pour la suppression");
        }

        // findById does not filter on deleteAt, so an already-deleted header is found again and
        // its timestamp is replaced.
        BondReception existingBondReception = bondReceptionRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Bon de reception introuvable avec l'identifiant: " + id));
        OffsetDateTime now = OffsetDateTime.now();

        existingBondReception.setDeleteAt(now);
        bondReceptionRepository.save(existingBondReception);

        // Only lines still active are stamped. Lines deleted earlier keep their own timestamp.
        List<BondReceptionEquipement> equipements =
                bondReceptionEquipementRepository.findAllByBondReceptionIdAndDeleteAtIsNull(id);
        for (BondReceptionEquipement equipement : equipements) {
            equipement.setDeleteAt(now);
            bondReceptionEquipementRepository.save(equipement);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<BondReception> findBondReceptionById(String id) {
        // A blank id raises an error instead of returning empty. A soft-deleted header returns
        // empty.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du bon de reception est requis");
        }

        Optional<BondReception> bondReception = bondReceptionRepository.findByIdAndDeleteAtIsNull(id);
        // Complete le bon avec ses lignes, le total recu, l'auteur et le paiement
        bondReception.ifPresent(bon -> {
            bon.setBondReceptionEquipements(
                    bondReceptionEquipementRepository.findAllByBondReceptionIdAndDeleteAtIsNull(bon.getId()));
            bon.setQteRecueTotal(sommeQteRecue(bon.getBondReceptionEquipements()));
            hydrateFaitPar(List.of(bon));
            hydratePayment(bon);
        });
        return bondReception;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<BondReception> findAllBondReceptions(String structureId,
                                                     String filter,
                                                     List<String> fournisseurIds,
                                                     String filterUserId,
                                                     String paymentFournisseurId,
                                                     OffsetDateTime startDate,
                                                     OffsetDateTime endDate,
                                                     Pageable pageable,
                                                     List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // All filtering, including the structure scope, is done by the specification. Paging and
        // sorting come from the pageable.
        Page<BondReception> page = bondReceptionRepository.findAll(
                BondReceptionSpecification.findByStructureWithFilters(structureId, filter, fournisseurIds,
                        filterUserId, paymentFournisseurId, startDate, endDate, columnFilters),
                pageable);
        // The page's entities are filled in place. Unlike the single lookup, payments are not
        // attached here.
        hydrateFaitPar(page.getContent());
        hydrateQteRecueTotal(page.getContent());
        return page;
    }

    /**
     * Renseigne {@code faitPar} (transient) à partir de {@code employeAccountId} :
     * on résout la fiche utilisateur pour afficher son prénom et nom. Les comptes
     * supprimés ne sont pas résolus.
     */
    private void hydrateFaitPar(List<BondReception> bons) {
        // Nothing is done for a null or empty list.
        if (bons == null || bons.isEmpty()) {
            return;
        }
        // The cache lives for one call, so each distinct employee costs one query. For example, 20
        // headers written by 3 employees need 3 lookups.
        Map<String, String> cache = new HashMap<>();
        for (BondReception bon : bons) {
            String employeId = bon.getEmployeAccountId();
            if (employeId == null || employeId.isBlank()) {
                continue;
            }
            // A missing or deleted account is cached as an empty string, so it is not queried
            // again and faitPar is left untouched.
            String nom = cache.computeIfAbsent(employeId,
                    id -> userAccountRepository.findByIdAndDeleteAtIsNull(id)
                            .map(BondReceptionServiceImpl::nomComplet)
                            .orElse(""));
            if (!nom.isBlank()) {
                bon.setFaitPar(nom);
            }
        }
    }

    /**
     * Renseigne {@code qteRecueTotal} (transient) = somme des quantités réellement
     * reçues sur les lignes du bon. Chargement groupé pour la liste paginée.
     */
    private void hydrateQteRecueTotal(List<BondReception> bons) {
        if (bons == null || bons.isEmpty()) {
            return;
        }
        // Headers without an id are left out of the query but still get 0.0 below.
        List<String> bondReceptionIds = new ArrayList<>();
        for (BondReception bon : bons) {
            if (bon.getId() != null && !bon.getId().isBlank()) {
                bondReceptionIds.add(bon.getId());
            }
        }
        if (bondReceptionIds.isEmpty()) {
            return;
        }
        // All totals come from one line query for the whole page instead of one query per header.
        Map<String, Double> totauxParBon = new HashMap<>();
        for (BondReceptionEquipement ligne : bondReceptionEquipementRepository
                .findAllByBondReceptionIdInAndDeleteAtIsNull(bondReceptionIds)) {
            // Lines whose header id is missing are skipped because they cannot be attributed to a
            // header.
            if (ligne == null || ligne.getBondReceptionId() == null) {
                continue;
            }
            totauxParBon.merge(ligne.getBondReceptionId(), parseQuantite(ligne.getQteRecue()), Double::sum);
        }
        for (BondReception bon : bons) {
            // A header with no active lines gets 0.0 rather than null.
            bon.setQteRecueTotal(totauxParBon.getOrDefault(bon.getId(), 0.0));
        }
    }

    /** Somme les quantités réellement reçues sur un ensemble de lignes de bon. */
    private static double sommeQteRecue(List<BondReceptionEquipement> lignes) {
        // A null list and null entries both contribute 0. Negative quantities are added as they
        // are parsed.
        if (lignes == null) {
            return 0.0;
        }
        double total = 0.0;
        for (BondReceptionEquipement ligne : lignes) {
            if (ligne != null) {
                total += parseQuantite(ligne.getQteRecue());
            }
        }
        return total;
    }

    /**
     * Both parts are trimmed and the result is trimmed again. A first name alone therefore gives
     * no trailing space, and two null names give an empty string, which hydrateFaitPar treats as
     * unresolved.
     */
    private static String nomComplet(UserAccount user) {
        String prenom = user.getFirstName() == null ? "" : user.getFirstName().trim();
        String nom = user.getLastName() == null ? "" : user.getLastName().trim();
        return (prenom + " " + nom).trim();
    }

    /**
     * Renseigne {@code payment} (transient) à partir de {@code paymentFournisseurId}.
     */
    private void hydratePayment(BondReception bon) {
        // A missing or soft-deleted payment leaves the payment field unset.
        String paymentFournisseurId = bon.getPaymentFournisseurId();
        if (paymentFournisseurId == null || paymentFournisseurId.isBlank()) {
            return;
        }
        paymentFournisseurRepository.findByIdAndDeleteAtIsNull(paymentFournisseurId)
                .ifPresent(bon::setPayment);
    }

    /**
     * Calcule le pourcentage de réception pour chaque paiement :
     *
     * <ol>
     *   <li>{@code payment_fournisseur_equipements} : quantités commandées
     *       par produit, groupées par paiement.</li>
     *   <li>{@code bond_reception} : quantités reçues sur les lignes des bons,
     *       groupées par paiement fournisseur.</li>
     *   <li>Calcul : pour chaque paiement, somme des quantités commandées et
     *       somme des quantités reçues par produit
     *       (recue = min(recue, commandée)), ratio reçus/commandés × 100.</li>
     * </ol>
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, Double> computeReceptionPercentages(List<String> paymentFournisseurIds) {
        // Every requested id starts at 0.0, so payments with nothing ordered or received still
        // appear in the result.
        Map<String, Double> resultats = new HashMap<>();
        if (paymentFournisseurIds == null || paymentFournisseurIds.isEmpty()) {
            return resultats;
        }
        for (String id : paymentFournisseurIds) {
            resultats.put(id, 0.0);
        }

        // 1) Quantités commandées, groupées par (paiement fournisseur → equipements)
        Map<String, Map<String, Double>> commandeParProduitParPaiement = new HashMap<>();
        List<PaymentFournisseurEquipements> lignesCommandees =
                paymwentFournisseurEquipementRepository.findAllByPaymentFournisseurIdInAndDeleteAtIsNull(paymentFournisseurIds);
        for (PaymentFournisseurEquipements ligne : lignesCommandees) {
            String paymentFournisseurId = ligne.getPaymentFournisseurId();
            String equipementId = ligne.getEquipementId();
            if (paymentFournisseurId == null || paymentFournisseurId.isBlank()
                    || equipementId == null || equipementId.isBlank()) {
                continue;
            }
            // The ordered quantity is quantityModifier. A null counts as 0, and such lines are
            // later skipped by the positive-quantity check.
            double qteCommande = ligne.getQuantityModifier() != null
                    ? ligne.getQuantityModifier().doubleValue()
                    : 0.0;
            // Several order lines for the same equipment under one payment are added together.
            commandeParProduitParPaiement
                    .computeIfAbsent(paymentFournisseurId, k -> new HashMap<>())
                    .merge(equipementId, qteCommande, Double::sum);
        }

        // 2) Quantités reçues, groupées par (paiement fournisseur → equipements)
        Map<String, Map<String, Double>> recueParProduitParPaiement = new HashMap<>();
        // Only active headers tied to the requested payments are read, and their lines are fetched
        // in a single query.
        List<BondReception> bons = bondReceptionRepository.findAllByPaymentFournisseurIdInAndDeleteAtIsNull(paymentFournisseurIds);
        if (!bons.isEmpty()) {
            Map<String, String> paymentFournisseurParBon = new HashMap<>();
            List<String> bondReceptionIds = new ArrayList<>();
            for (BondReception bon : bons) {
                // Each header id is mapped to its payment so that every line can be attributed to
                // a payment without another lookup.
                bondReceptionIds.add(bon.getId());
                paymentFournisseurParBon.put(bon.getId(), bon.getPaymentFournisseurId());
            }
            List<BondReceptionEquipement> lignes =
                    bondReceptionEquipementRepository.findAllByBondReceptionIdInAndDeleteAtIsNull(bondReceptionIds);
            for (BondReceptionEquipement ligne : lignes) {
                String paymentFournisseurId = paymentFournisseurParBon.get(ligne.getBondReceptionId());
                String equipementId = ligne.getEquipementId();
                // Lines whose header has no payment, or that lack an equipment id, count toward
                // neither sum.
                if (paymentFournisseurId == null || equipementId == null || equipementId.isBlank()) {
                    continue;
                }
                recueParProduitParPaiement
                        .computeIfAbsent(paymentFournisseurId, k -> new HashMap<>())
                        .merge(equipementId, parseQuantite(ligne.getQteRecue()), Double::sum);

                // Produit reçu sans ligne de paiement : la quantité commandée est
                // reprise de la ligne de réception. Les produits déjà commandés
                // gardent leur valeur.
                Map<String, Double> commandes =
                        commandeParProduitParPaiement.computeIfAbsent(paymentFournisseurId, k -> new HashMap<>());
                // The fallback is applied once per equipment, from the first line seen. An
                // existing ordered quantity is never replaced, even a zero one.
                if (!commandes.containsKey(equipementId)) {
                    commandes.put(equipementId, parseQuantite(ligne.getQteCommande()));
                }
            }
        }

        // 3) Pourcentage = somme(reçus plafonnés au commandé) / somme(commandés) × 100.
        // Plafonner au commandé évite qu'une réception supérieure à la commande
        // fasse dépasser 100 %.
        for (String id : paymentFournisseurIds) {
            // A payment with no ordered products keeps its initial 0.0.
            Map<String, Double> commandes = commandeParProduitParPaiement.get(id);
            if (commandes == null || commandes.isEmpty()) {
                continue;
            }
            Map<String, Double> recues = recueParProduitParPaiement.getOrDefault(id, Collections.emptyMap());
            double commandeSum = 0.0;
            double recueSum = 0.0;
            for (Map.Entry<String, Double> commande : commandes.entrySet()) {
                double qteCommande = commande.getValue();
                // A product with a non-positive ordered quantity is left out of both sums, so
                // anything received for it is ignored.
                if (qteCommande <= 0) {
                    continue;
                }
                double qteRecue = recues.getOrDefault(commande.getKey(), 0.0);
                commandeSum += qteCommande;
                // For example, ordered A=10 and B=5 with received A=12 and B=2 gives 10+2=12
                // received out of 15 ordered, which is 80%.
                recueSum += Math.min(qteRecue, qteCommande);
            }
            double pourcentage = commandeSum > 0
                    ? (recueSum / commandeSum) * 100.0
                    : 0.0;
            resultats.put(id, pourcentage);
        }

        return resultats;
    }

    /**
     * Somme des montants payés ({@code montantPayer}) groupée par paiement
     * fournisseur, sur les bons de réception non supprimés.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, Double> computeMontantPayeSums(List<String> paymentFournisseurIds) {
        // Every requested id starts at 0.0, so the merge adds to that base. For example, two
        // headers under payment P paid 100 and 50 give P=150.
        Map<String, Double> resultats = new HashMap<>();
        if (paymentFournisseurIds == null || paymentFournisseurIds.isEmpty()) {
            return resultats;
        }
        for (String id : paymentFournisseurIds) {
            resultats.put(id, 0.0);
        }
        List<BondReception> bons = bondReceptionRepository.findAllByPaymentFournisseurIdInAndDeleteAtIsNull(paymentFournisseurIds);
        for (BondReception bon : bons) {
            String paymentFournisseurId = bon.getPaymentFournisseurId();
            // Headers without a payment id cannot be grouped, so they are skipped.
            if (paymentFournisseurId == null || paymentFournisseurId.isBlank()) {
                continue;
            }
            // A null paid amount counts as 0.
            double montantPayer = bon.getMontantPayer() == null
                    ? 0.0
                    : bon.getMontantPayer().doubleValue();
            resultats.merge(paymentFournisseurId, montantPayer, Double::sum);
        }
        return resultats;
    }

    /**
     * Lenient parsing with trimming. " 4.5 " gives 4.5, while null, blank or "4,5" give 0.0,
     * because parseDouble expects a dot. A negative value is returned as it is.
     */
    private static double parseQuantite(String valeur) {
        if (valeur == null || valeur.isBlank()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(valeur.trim());
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }
}
