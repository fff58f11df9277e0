package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.BondReceptionEquipement;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.PaymentFournisseurDetail;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.TypePayment;
import com.pelralio.suite.store.repositories.BondReceptionEquipementRepository;
import com.pelralio.suite.store.repositories.BondReceptionRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PaymentFournisseurService;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import jakarta.persistence.EntityNotFoundException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @Autowired
    private MouvementStockRepository mouvementStockRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private PaymentFournisseurService paymentFournisseurService;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private BondReceptionRepository bondReceptionRepository;

    @Autowired
    private BondReceptionEquipementRepository bondReceptionEquipementRepository;

    @Autowired
    private FourniseurRepository fourniseurRepository;

    private static class RestockOutcome {
        final List<Equipement> updatedEquipements;
        final List<HistoriqueApprovDetails> historiqueDetails;
        final double montantTotalSession;
        final RapportApprovisionnement rapport;

        RestockOutcome(List<Equipement> updatedEquipements,
                List<HistoriqueApprovDetails> historiqueDetails,
                double montantTotalSession,
                RapportApprovisionnement rapport) {
            this.updatedEquipements = updatedEquipements;
            this.historiqueDetails = historiqueDetails;
            this.montantTotalSession = montantTotalSession;
            this.rapport = rapport;
        }
    }

    private HistoriqueApprovDetails historiqueRestock(HistoriqueApprovDetails detail,
            Double quantite,
            TypePayment typePayment,
            OffsetDateTime dateEcheance,
            double montantTotalSession,
            double montantPaye) {
        HistoriqueApprovDetails hist = new HistoriqueApprovDetails();
        hist.setEquipementId(detail.getEquipementId());
        hist.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat().doubleValue() : 0.0);
        hist.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente().doubleValue() : 0.0);
        hist.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : "");
        hist.setQuantityAjouter(quantite != null ? quantite.doubleValue() : 0.0);
        hist.setQuantityPrecedente(detail.getQuantityPrecedente() != null ? detail.getQuantityPrecedente().doubleValue() : 0.0);
        hist.setFournisseurId(detail.getFournisseurId() != null ? detail.getFournisseurId() : "");
        hist.setEquipementType(detail.getEquipementType());
        hist.setPerimeAt(detail.getPerimeAt());
        hist.setTypePayment(typePayment);
        hist.setDateEcheance(dateEcheance);
        hist.setMontantAPaye(montantTotalSession);
        // Every history row carries the whole session total and the balance left on it, not its
        // own share. Example: a total of 40.0 with 15.0 paid gives 25.0 on each row.
        hist.setResteApaye(montantTotalSession - montantPaye);
        return hist;
    }

    private RestockOutcome restockEquipements(String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details,
            Double montantPaye,
            OffsetDateTime dateEcheance,
            String titre) {
        List<Equipement> updatedEquipements = new ArrayList<>();
        List<MouvementStock> mouvementStockList = new ArrayList<>();
        List<HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();
        TypePayment resolvedTypePayment = TypePayment.ACHAT_A_CREDIT;

        // The session total uses the prices as sent, before the missing purchase prices are filled
        // from the equipment below, so a line with no purchase price or no quantity adds nothing.
        // Example: two lines of 3 x 10.0 and 2 x 5.0 give 40.0.
        double montantTotalSession = details.stream()
                .filter(d -> d != null
                        && d.getPrixAchat() != null
                        && d.getQuantityAjouter() != null)
                .mapToDouble(d -> d.getPrixAchat() * d.getQuantityAjouter())
                .sum();

        double montantPayeResolved = montantPaye != null ? montantPaye : 0.0;

        for (HistoriqueApprovDetails detail : details) {
            if (detail == null) {
                continue;
            }

            if (detail.getEquipementId() != null && !detail.getEquipementId().isEmpty()) {
                Equipement equipement = equipementService
                        .findByIdAndStructureId(detail.getEquipementId(), structureId)
                        .orElseThrow(() -> new EntityNotFoundException(
                                "Équipement introuvable avec l'identifiant: " + detail.getEquipementId()
                                        + " et la structure: " + structureId));

                if (detail.getPrixAchat() == null) {
                    detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
                }
                if (detail.getPrixVente() == null) {
                    if (detail.getPrixAchat() != null
                            && equipement.getMargeProduit() != null
                            && equipement.getMargeProduit() > 0) {
                        // The sale price is built from the purchase price and the margin
                        // percentage. Example: 10.0 with a margin of 20 gives 12.0. When there is
                        // no positive margin, the equipment's base price is used instead.
                        detail.setPrixVente(detail.getPrixAchat() * (1.0 + equipement.getMargeProduit() / 100.0));
                    } else {
                        detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
                    }
                }
                if (detail.getNumeroDeLot() == null || detail.getNumeroDeLot().isEmpty()) {
                    detail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                }
                if (detail.getQuantityPrecedente() == null) {
                    detail.setQuantityPrecedente(equipement.getQteRestante() != null ? equipement.getQteRestante().doubleValue() : 0.0);
                }
                if (detail.getFournisseurId() == null || detail.getFournisseurId().isEmpty()) {
                    detail.setFournisseurId(equipement.getFourniseurId() != null ? equipement.getFourniseurId() : "");
                }
                if (detail.getEquipementType() == null) {
                    detail.setEquipementType(equipement.getEquipementType());
                }
                // A dated lot keeps its existing number. Only a blank number gets one built from
                // the expiry date, such as LOT-240315.
                if (detail.getPerimeAt() != null) {
                    detail.setNumeroDeLot(resolveLotNumber(detail.getNumeroDeLot(), detail.getPerimeAt()));
                }

                // This is called after the defaults are filled in, so it sees the completed detail
                // and can throw before any movement is written.
                exigerRepartitionAppro(equipement, detail);

                if (detail.getPrixVente() != null) {
                    equipement.setCostumPrix(detail.getPrixVente());
                }

                List<HistoriqueApprovDetails.DeclinaisonQuantite> quantitesDeclinaison = detail.getDeclinaisonQuantites();
                if (quantitesDeclinaison != null && !quantitesDeclinaison.isEmpty()) {
                    // With variants, each variant line gives one movement and one history row at
                    // its own quantity, and the line's quantityAjouter is not used. This keeps the
                    // movement and history lists the same length.
                    for (HistoriqueApprovDetails.DeclinaisonQuantite ligne : quantitesDeclinaison) {
                        // Quantities that are practically zero are skipped
                        if (ligne == null
                                || ligne.getQuantite() == null
                                || Math.abs(ligne.getQuantite()) <= 1e-09) {
                            // Quantities within 1e-09 of zero, either positive or negative, are
                            // dropped.
                            continue;
                        }
                        MouvementStockRequest request = new MouvementStockRequest();
                        request.setQuantite(ligne.getQuantite());
                        request.setDeclinaisonId(ligne.getDeclinaisonId());
                        request.setEquipementId(detail.getEquipementId());
                        request.setEquipementType(detail.getEquipementType());
                        request.setMouvementRaisonType(MouvementStockRaisonType.restockage);
                        request.setMouvementType(MouvementStockType.AJOUT);
                        request.setIsRetraitNegative(false);
                        request.setStructureId(structureId);
                        request.setApiObjetId(apiObjetId);
                        request.setEmployerId(employerId);
                        request.setPrixAchat(detail.getPrixAchat());
                        request.setPrixVente(detail.getPrixVente());

                        if (equipement.getCategoryId() != null) {
                            request.setCategoryId(equipement.getCategoryId());
                        }

                        mouvementStockList.add(ajoutStock(request));

                        historiqueDetails.add(historiqueRestock(detail,
                                ligne.getQuantite(),
                                resolvedTypePayment,
                                dateEcheance,
                                montantTotalSession,
                                montantPayeResolved));
                    }
                } else {
                    MouvementStockRequest request = new MouvementStockRequest();
                    // A missing quantity is sent as 0.0, so a movement is still recorded for it.
                    request.setQuantite(detail.getQuantityAjouter() != null
                            ? detail.getQuantityAjouter().doubleValue() : 0.0);
                    request.setEquipementId(detail.getEquipementId());
                    request.setEquipementType(detail.getEquipementType());
                    request.setMouvementRaisonType(MouvementStockRaisonType.restockage);
                    request.setMouvementType(MouvementStockType.AJOUT);
                    request.setIsRetraitNegative(false);
                    request.setStructureId(structureId);
                    request.setApiObjetId(apiObjetId);
                    request.setEmployerId(employerId);
                    request.setPrixAchat(detail.getPrixAchat());
                    request.setPrixVente(detail.getPrixVente());

                    if (equipement.getCategoryId() != null) {
                        request.setCategoryId(equipement.getCategoryId());
                    }

                    mouvementStockList.add(ajoutStock(request));

                    historiqueDetails.add(historiqueRestock(detail,
                            detail.getQuantityAjouter(),
                            resolvedTypePayment,
                            dateEcheance,
                            montantTotalSession,
                            montantPayeResolved));
                }

                updatedEquipements.add(equipement);
                // Lines with an equipment id only update existing stock. Lines without one fall
                // through and create a new equipment.
                continue;
            }

            // A new equipment starts with both its initial and remaining quantity set to the
            // quantity added, and its previous quantity is recorded as 0.0.
            Equipement equipement = new Equipement();
            equipement.setApiObjetId(apiObjetId);
            equipement.setStructureId(structureId);
            equipement.setEquipementType(detail.getEquipementType());
            equipement.setFourniseurId(detail.getFournisseurId());
            equipement.setNumeroDeLot(detail.getNumeroDeLot());
            equipement.setPerimeAt(detail.getPerimeAt());
            equipement.setPrix(detail.getPrixAchat());
            equipement.setCostumPrix(detail.getPrixVente());
            equipement.setQteInitial(detail.getQuantityAjouter());
            equipement.setQteRestante(detail.getQuantityAjouter());
            equipement.setCategory(detail.getCategorie());
            equipement.setUnite(detail.getUnite());
            equipement.setName(detail.getNomProduit());

            equipementService.resolveCategoryAndUnitIds(equipement);

            equipementService.applyMarginFromSalePriceTtc(equipement);

            Equipement created = equipementService.createEquipementWithMouvementStock(equipement, employerId);

            updatedEquipements.add(created);

            // The movement for a new equipment is read back from the repository, and only the
            // first active one is used. If none is found, no history row is added, which leaves
            // the two lists unequal and skips the report.
            List<MouvementStock> msCreatedList = mouvementStockRepository.findAllActiveByEquipementId(created.getId());
            MouvementStock createdMovement = (msCreatedList != null && !msCreatedList.isEmpty()) ? msCreatedList.get(0) : null;
            if (createdMovement != null) {
                mouvementStockList.add(createdMovement);

                HistoriqueApprovDetails hist = new HistoriqueApprovDetails();
                hist.setEquipementId(created.getId());
                hist.setPrixAchat(created.getPrix() != null ? created.getPrix().doubleValue() : 0.0);
                hist.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente().doubleValue()
                        : (createdMovement.getPrixVente() != null ? createdMovement.getPrixVente().doubleValue()
                                : (created.getPrix() != null ? created.getPrix().doubleValue() : 0.0)));
                hist.setNumeroDeLot(created.getNumeroDeLot() != null ? created.getNumeroDeLot() : "");
                hist.setQuantityAjouter(created.getQteRestante() != null ? created.getQteRestante().doubleValue() : 0.0);
                hist.setQuantityPrecedente(0.0);
                hist.setFournisseurId(created.getFourniseurId() != null ? created.getFourniseurId() : "");
                hist.setEquipementType(created.getEquipementType());
                hist.setPerimeAt(created.getPerimeAt());
                hist.setTypePayment(resolvedTypePayment);
                hist.setDateEcheance(dateEcheance);
                hist.setMontantAPaye(montantTotalSession);
                hist.setResteApaye(montantTotalSession - montantPayeResolved);
                historiqueDetails.add(hist);
            }
        }

        RapportApprovisionnement rapport = null;
        if (!mouvementStockList.isEmpty()
                && !historiqueDetails.isEmpty()
                && mouvementStockList.size() == historiqueDetails.size()) {
            // The report pairs each movement with the history row at the same index, so it is
            // built only when both lists are non-empty and of equal size; otherwise no report is
            // made and no supplier payment or reception note follows.
            rapport = createRapportApprovisionnementFromMouvementsWithReturn(
                    mouvementStockList, historiqueDetails, apiObjetId, structureId, employerId, titre);
        }

        return new RestockOutcome(updatedEquipements, historiqueDetails, montantTotalSession, rapport);
    }

    /**
     * Each equipment is read again so that stock changed during this call is returned. If it can
     * no longer be found, the in-memory instance is returned instead.
     */
    private List<Equipement> refreshEquipements(List<Equipement> updatedEquipements) {
        List<Equipement> result = new ArrayList<>();
        for (Equipement equipement : updatedEquipements) {
            Equipement updated = equipementService.getEquipementById(equipement.getId())
                    .orElse(equipement);
            result.add(updated);
        }
        return result;
    }

    private static void validateRestockageArgs(String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details) {
        // The details list must not be empty, and all three identifiers must be non-empty. Blank
        // strings of spaces pass this check.
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des détails est requise");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("La structure est requise");
        }
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            throw new IllegalArgumentException("L'apiObjetId est requise");
        }
    }

    /**
     * On a lock or deadlock failure the whole transactional call is retried up to 3 times, 200 ms
     * apart, so everything it writes must be rolled back before each new attempt.
     */
    @Override
    @Retryable(
            value = {
                CannotAcquireLockException.class,
                DeadlockLoserDataAccessException.class
            },
            maxAttempts = 3,
            backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> insertMouvementStockRestockage(
            String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details,
            TypePayment typePayment,
            Double montantPaye,
            OffsetDateTime dateEcheance,
            String borderauxUrl,
            PayementType payementType) {

        validateRestockageArgs(employerId, structureId, apiObjetId, details);

        // The title uses the server's local time, to the second.
        String titre = "Restockage - "
                + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        RestockOutcome outcome = restockEquipements(
                employerId, structureId, apiObjetId, details, montantPaye, dateEcheance, titre);

        if (outcome.rapport != null) {
            // The supplier is taken from the first history row with a non-blank supplier id.
            // Without one, no payment or reception note is created, but the stock movements and
            // the report are still kept.
            String fournisseurId = outcome.historiqueDetails.stream()
                    .map(HistoriqueApprovDetails::getFournisseurId)
                    .filter(id -> id != null && !id.isBlank())
                    .findFirst()
                    .orElse(null);

            TypePayment resolvedTypePayment = TypePayment.ACHAT_A_CREDIT;
            double montantPayment;
            // The type is fixed to credit purchase here, so the amount paid recorded on the
            // supplier payment is always 0.0 and the remaining balance equals the session total.
            // The typePayment and payementType arguments are not read.
            if (resolvedTypePayment == TypePayment.PAYMENT_IMMEDIAT) {
                montantPayment = outcome.montantTotalSession;
            } else if (resolvedTypePayment == TypePayment.PAYMENT_AVEC_ACCOMPTE) {
                montantPayment = montantPaye != null ? montantPaye : 0.0;
            } else {
                montantPayment = 0.0;
            }
            if (fournisseurId != null) {
                PaymentFournisseur basePayment = new PaymentFournisseur();
                basePayment.setApprovisionnementSessionId(outcome.rapport.getId());
                basePayment.setStructureId(structureId);
                basePayment.setApiObjetId(apiObjetId);
                basePayment.setFourniseurId(fournisseurId);
                basePayment.setMontantPayer(montantPayment);
                basePayment.setMontantAPaye(outcome.montantTotalSession);
                basePayment.setTypePaiement(TypePayment.ACHAT_A_CREDIT);
                basePayment.setBorderauxUrl(borderauxUrl);
                basePayment.setResteApaye(outcome.montantTotalSession - montantPayment);
                basePayment.setDateEcheance(dateEcheance);
                basePayment.setEmployeAccountId(employerId);

                // The payment details come from every line as sent, after defaults were filled in
                // place. A line with variants still gives only one detail.
                List<PaymentFournisseurDetail> paymentFournisseurDetails = details.stream()
                        .map(det -> new PaymentFournisseurDetail(
                                det.getEquipementId(),
                                det.getPrixAchat(),
                                det.getPrixVente(),
                                det.getPerimeAt(),
                                det.getNumeroDeLot(),
                                det.getQuantityAjouter(),
                                det.getQuantityPrecedente(),
                                det.getFournisseurId(),
                                det.getMotif(),
                                det.getEquipementType(),
                                det.getCategorie(),
                                det.getUnite(),
                                det.getNomProduit(),
                                det.getDateEcheance()))
                        .toList();

                basePayment.setPaymentFournisseurDetails(paymentFournisseurDetails);

                PaymentFournisseur createdPayment = paymentFournisseurService.createPaymentFournisseur(basePayment);

                createBondReceptionForRestockage(
                        createdPayment, outcome, employerId, structureId, apiObjetId, borderauxUrl);
            }
        }

        return refreshEquipements(outcome.updatedEquipements);
    }

    private void createBondReceptionForRestockage(PaymentFournisseur payment,
            RestockOutcome outcome,
            String employerId,
            String structureId,
            String apiObjetId,
            String borderauxUrl) {
        BondReception bondReception = new BondReception();
        bondReception.setApiObjetId(apiObjetId);
        bondReception.setStructureId(structureId);
        bondReception.setPaymentFournisseurId(payment.getId());
        bondReception.setEmployeAccountId(employerId);
        bondReception.setFourniseurId(payment.getFourniseurId());

        fourniseurRepository.findByIdAndDeleteAtIsNull(payment.getFourniseurId())
                .ifPresent(fournisseur -> bondReception.setNomFournisseur(fournisseur.getNom()));

        bondReception.setMontant(outcome.montantTotalSession);
        bondReception.setMontantPayer(payment.getMontantPayer());
        bondReception.setBorderauxUrl(borderauxUrl);

        BondReception savedBondReception = bondReceptionRepository.save(bondReception);

        if (outcome.historiqueDetails != null) {
            for (HistoriqueApprovDetails hist : outcome.historiqueDetails) {
                // Only history rows with an equipment id become reception lines. Ordered and
                // received quantities are the same text, such as "5.0".
                if (hist == null || hist.getEquipementId() == null || hist.getEquipementId().isBlank()) {
                    continue;
                }
                BondReceptionEquipement ligne = new BondReceptionEquipement();
                ligne.setBondReceptionId(savedBondReception.getId());
                ligne.setApiObjetId(apiObjetId);
                ligne.setStructureId(structureId);
                ligne.setEquipementId(hist.getEquipementId());
                String quantiteRecue = String.valueOf(
                        hist.getQuantityAjouter() != null ? hist.getQuantityAjouter().doubleValue() : 0.0);
                ligne.setQteCommande(quantiteRecue);
                ligne.setQteRecue(quantiteRecue);
                ligne.setPrixAchat(hist.getPrixAchat());
                ligne.setEmployerId(employerId);
                ligne.setFourniseurId(hist.getFournisseurId());
                bondReceptionEquipementRepository.save(ligne);
            }
        }

        // The accounting event is published only for a saved note that has a supplier id.
        if (savedBondReception.getId() != null
                && savedBondReception.getFourniseurId() != null
                && !savedBondReception.getFourniseurId().isBlank()) {
            eventPublisher.publishEvent(new ComptaAutoEvents.ReceptionFournisseur(savedBondReception.getId()));
        }
    }

    @Override
    @Retryable(
            value = {
                CannotAcquireLockException.class,
                DeadlockLoserDataAccessException.class
            },
            maxAttempts = 3,
            backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public List<Equipement> restockFromBondReception(
            String employerId,
            String structureId,
            String apiObjetId,
            List<HistoriqueApprovDetails> details,
            String titreRapport) {

        validateRestockageArgs(employerId, structureId, apiObjetId, details);

        String titre = titreRapport != null && !titreRapport.isBlank()
                ? titreRapport
                : "Bon de réception - "
                        + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // No amount paid and no due date are passed, so each history row shows the whole session
        // total as its remaining balance, and no payment or reception note is created.
        RestockOutcome outcome = restockEquipements(
                employerId, structureId, apiObjetId, details, null, null, titre);

        return refreshEquipements(outcome.updatedEquipements);
    }

    private static String resolveLotNumber(String existingLot, OffsetDateTime perimeAt) {
        // A non-blank existing lot number is kept, trimmed. The date is used only when that number
        // is blank.
        if (existingLot != null && !existingLot.trim().isEmpty()) {
            return existingLot.trim();
        }
        if (perimeAt == null) {
            return existingLot == null ? "" : existingLot.trim();
        }
        return "LOT-" + perimeAt.format(DateTimeFormatter.ofPattern("yyMMdd"));
    }
}
