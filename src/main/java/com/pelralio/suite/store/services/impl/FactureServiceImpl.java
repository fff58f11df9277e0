/*
 * Creates, edits, soft-deletes, backdates and reports on invoices (factures) of a structure,
 * together with their product lines (facture_equipement). Creation locks the structure row to draw
 * the next invoice number. Creation, updateFacture and deletion each write an event to the impayé
 * ledger through recordImpayeEvent, then may promote the client from prospect. Product lines are
 * rebuilt on each insert, with forfait packs expanded into child lines from their composition, and
 * deletion turns the lines back into stock reversal movements. Reads rebuild Equipement views from
 * the stored lines, and the product report runs as native PostgreSQL with dynamic filters whose
 * parameter names must match between the SQL builder and the binder.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.config.security.StringUtils;
import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.HorsMachineStatsDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.NouveauPayementDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureBackdateAudit;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ImpayeEventType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CodePromoUsageRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FactureBackdateAuditRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.RapportVenteRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.TransactionRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.ClientService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.ImpayeHistoriqueService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.specifications.FactureSpecification;
import com.pelralio.suite.store.support.BackdateContext;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.support.NoteProduit;
import com.pelralio.suite.store.util.BoissonStockQuantite;
import com.pelralio.suite.store.util.ColumnFilterUtils;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Query;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Slf4j
public class FactureServiceImpl implements FactureService {

    /**
     * Returns the structure's TVA rate, which the pricing formulas use as a percentage, or 0 when
     * the id is null or blank or no structure is found. buildFactureEquipementRow and
     * factureEquipementToMouvementDetail call it once per line, so each line costs one structure
     * lookup.
     */
    private double resolveStructureTva(String structureId) {
        if (structureId == null || structureId.isBlank()) return 0d;
        return structureService.getStructureById(structureId)
                .map(s -> s.getTva()).orElse(0d);
    }

    @Autowired
    private FactureRepository factureRepository;

    @Autowired
    private FactureEquipementRepository factureEquipementRepository;

    @Autowired
    private MouvementStockService mouvementStockService;

    /**
     * Used directly for the structure row lock, the Criteria totals query, the native report
     * queries and the backdating updates, none of which go through the repositories.
     */
    @Autowired
    private EntityManager entityManager;

    @Autowired
    private ClientRepository clientRepository;

    @Autowired
    private ClientService clientService;

    /**
     * Quantités vendues nettes des boissons par équipement, calculées depuis mouvement_stock
     * (ventes moins annulations et rectificatives) sur la période.
     */
    private static final String boissonStockJoin =
            " LEFT JOIN (\n"
            + "     SELECT ms.equipement_id,\n"
            + "            SUM(CASE\n"
            + "                WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite)\n"
            + "                WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite)\n"
            + "                WHEN ms.mouvement_raison_type = 'rectificative' THEN -ABS(ms.quantite)\n"
            + "                ELSE 0\n"
            + "            END) AS qte_vendue\n"
            + "     FROM mouvement_stock ms\n"
            + "     WHERE ms.structure_id = :structureId\n"
            + "       AND ms.delete_at IS NULL\n"
            + "       AND ms.equipement_type = 'BOISSON'\n"
            + "       AND ms.create_at BETWEEN CAST(:startDate AS TIMESTAMPTZ) AND CAST(:endDate AS TIMESTAMPTZ)\n"
            + "     GROUP BY ms.equipement_id\n"
            + " ) ms_boisson ON ms_boisson.equipement_id = fe.equipement_id\n";

    /**
     * Quantité vendue : celle de mouvement_stock pour une boisson dont le groupe porte toutes ses lignes
     * de la période (un mouvement ne porte ni la facture, ni la ligne, ni son vendeur), sinon la somme
     * des lignes de facture.
     */
    private static final String boissonAwareQteVendue =
            "CASE\n"
            + "    WHEN COALESCE(MAX(e.equipement_type), MAX(fe.equipement_type)) = 'BOISSON'\n"
            + "         AND MAX(ms_boisson.qte_vendue) IS NOT NULL\n"
            + "         AND COUNT(DISTINCT fe.id) = (SELECT COUNT(*) FROM facture_equipement fe_b\n"
            + "             JOIN facture f_b ON f_b.id = fe_b.facture_id AND f_b.delete_at IS NULL AND f_b.remplacee_par_facture_id IS NULL\n"
            + "             WHERE fe_b.equipement_id = fe.equipement_id AND fe_b.structure_id = :structureId\n"
            + "               AND fe_b.delete_at IS NULL AND fe_b.parent_facture_equipement_id IS NULL\n"
            + "               AND fe_b.create_at BETWEEN CAST(:startDate AS TIMESTAMPTZ) AND CAST(:endDate AS TIMESTAMPTZ))\n"
            + "    THEN MAX(ms_boisson.qte_vendue)\n"
            + "    ELSE SUM(fe.qte_selectionne)\n"
            + "END";

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private RapportVenteRepository rapportVenteRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Autowired
    private TransactionRepository transactionRepository;

    @Autowired
    private ModelMapper modelMapper;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private ProduitForfaitsService produitForfaitsService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private ImpayeHistoriqueService impayeHistoriqueService;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private PricingFormulaService pricingFormulaService;

    @Autowired
    private FactureBackdateAuditRepository factureBackdateAuditRepository;

    /**
     * Used on deletion to mark the invoice's promo-code usage as reversed.
     */
    @Autowired
    private CodePromoUsageRepository codePromoUsageRepository;

    /**
     * Creates a new facture (invoice) in the store.
     * For updates, use the updateFacture method instead.
     *
     * @param facture the facture to be created
     * @return the created facture
     * @throws IllegalArgumentException if structureId is missing
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Facture createFacture(Facture facture) {
        // Blank or whitespace-only structure ids are refused here, before any lock is taken,
        // because the id is the key looked up under the lock.
        if (facture.getStructureId() == null || facture.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // The call stays inside this bean and targets a private method, so no new transaction
        // starts despite the method name; the work joins the transaction opened for createFacture,
        // and the structure row lock is held until that transaction commits or rolls back.
        return createFactureInNewTransaction(facture, facture.getStructureId());
    }

    /**
     * Creates a facture with pessimistic locking on the structure row. This
     * guarantees sequential invoice numbering even when multiple requests hit
     * the same structure simultaneously (each waits for the previous
     * transaction to commit before reading the counter).
     *
     * The counter is stored directly on the structure row (factureCounter column)
     * so we can use PESSIMISTIC_WRITE on the Structure entity itself.
     */
    private Facture createFactureInNewTransaction(Facture facture, String structureId) {
        // Lock the structure row — only one transaction can hold this at a time.
        // This serialises concurrent invoice creations for the same structure.
        Structure fresh = entityManager.find(Structure.class, structureId, LockModeType.PESSIMISTIC_WRITE);
        // find returns null for an unknown id, and a soft-deleted structure is refused just after,
        // so no number is drawn for either.
        if (fresh == null) {
            throw new IllegalArgumentException("Structure introuvable: " + structureId);
        }
        if (fresh.getDeleteAt() != null) {
            throw new IllegalArgumentException("Structure supprimée: " + structureId);
        }

        // The counter is computed while the lock is held, so two concurrent creations for one
        // structure read it one after the other and get distinct numbers.
        int counter = computeNextFactureNumber(fresh);
        boolean isBackdate = BackdateContext.isActive();
        // When BackdateContext is active, its date replaces the current time for the date segment
        // of the reference and for both timestamps, so a backdated invoice carries that day in its
        // reference too.
        OffsetDateTime effectiveDate = isBackdate
                ? BackdateContext.getDate()
                : OffsetDateTime.now();
        String prefix = "FAC";
        String date = effectiveDate.toLocalDate().format(DateTimeFormatter.ofPattern("yyMMdd"));
        // Example: counter 42 gives "FAC-", the yyMMdd of the effective date, "-42-", then six
        // random characters from StringUtils.generateRandomString; the random tail makes it
        // unlikely that two structures drawing the same number on the same day share a reference.
        String format = prefix + "-" + date + "-" + counter + "-" + StringUtils.generateRandomString(6);
        // noFacture holds only the bare counter as text, which is the value the numeric maximum in
        // computeNextFactureNumber reads back on the next creation.
        facture.setNoFacture(String.valueOf(counter));
        facture.setReference(format);
        facture.setCreateAt(effectiveDate);
        facture.setUpdateAt(effectiveDate);

        // Persist the counter on the structure (still under lock) before any save.
        fresh.setFactureCounter(counter);
        // The counter is written to the locked structure row and flushed before the invoice
        // insert, so the number is recorded in the same transaction that creates the invoice.
        structureRepository.saveAndFlush(fresh);

        // saveAndFlush writes the row before the ledger event; recordImpayeEvent does nothing for
        // an invoice that has no id or structure id.
        Facture saved = factureRepository.saveAndFlush(facture);

        // Ledger: création => solde avant = 0.
        recordImpayeEvent(
                saved,
                ImpayeEventType.FACTURE_CREEE,
                0d,
                saved.getResteApayer(),
                saved.getResteApayer(),
                null,
                effectiveDate
        );

        // Runs after the ledger entry; only an invoice with a client and a PAYE or AVANCES status
        // leads to promotion.
        promoteClientIfNeeded(saved);

        return saved;
    }

    /**
     * Numéro de facture = max(factureCounter persistant, max numérique de no_facture en base) + 1.
     * Le max DB rattrape les structures dont factureCounter est encore NULL ou en retard.
     */
    private int computeNextFactureNumber(Structure structure) {
        // Example: a stored counter of 41 and a highest numeric no_facture of 45 give 46; a NULL
        // counter counts as 0, so a structure holding invoices 1 to 12 and no counter gets 13.
        int maxDb = factureRepository.findMaxNumericNoFactureByStructureId(structure.getId());
        int stored = structure.getFactureCounter() == null ? 0 : structure.getFactureCounter();
        return Math.max(stored, maxDb) + 1;
    }

    /**
     * Updates an existing facture in the store.
     *
     * @param facture the facture to be updated
     * @return the updated facture
     * @throws EntityNotFoundException if the facture with the specified ID is not found
     * @throws IllegalArgumentException if ID is missing
     */
    @Override
    public Facture updateFacture(Facture facture) {
        // Updates require an id; unlike the read methods, the lookup below also finds soft-deleted
        // invoices, so those can still be changed here.
        if (facture.getId() == null || facture.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la facture est requis pour la mise à jour");
        }
        // Verify facture exists (including soft-deleted ones)
        Facture existingFacture = factureRepository.findById(facture.getId())
                .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + facture.getId()));
        // Captured before the merge so the ledger event can compare the balance before and after;
        // a missing balance counts as 0.
        Double previousReste = existingFacture.getResteApayer() == null ? 0d : existingFacture.getResteApayer();

        // The creation date is always taken from the stored row, whatever the caller sends;
        // backdating goes through antidaterFacture instead.
        facture.setCreateAt(existingFacture.getCreateAt());

        // Merge effective values to avoid accidental NULL overwrite during partial updates.
        if (facture.getApiObjetId() == null) {
            // Each block below keeps the stored value only when the incoming field is null, so a
            // caller clears a text field by sending a non-null value such as an empty string, not
            // by leaving it out.
            facture.setApiObjetId(existingFacture.getApiObjetId());
        }
        if (facture.getStructureId() == null) {
            facture.setStructureId(existingFacture.getStructureId());
        }
        if (facture.getReference() == null) {
            facture.setReference(existingFacture.getReference());
        }
        if (facture.getNoFacture() == null) {
            facture.setNoFacture(existingFacture.getNoFacture());
        }
        if (facture.getCodePromo() == null) {
            facture.setCodePromo(existingFacture.getCodePromo());
        }
        if (facture.getRecetteDescription() == null) {
            facture.setRecetteDescription(existingFacture.getRecetteDescription());
        }
        if (facture.getTacheId() == null) {
            facture.setTacheId(existingFacture.getTacheId());
        }
        if (facture.getDevisId() == null) {
            facture.setDevisId(existingFacture.getDevisId());
        }
        if (facture.getClientId() == null) {
            facture.setClientId(existingFacture.getClientId());
        }
        if (facture.getVendeurId() == null) {
            facture.setVendeurId(existingFacture.getVendeurId());
        }
        if (facture.getPrestataireId() == null) {
            facture.setPrestataireId(existingFacture.getPrestataireId());
        }
        if (facture.getDepositaireId() == null) {
            facture.setDepositaireId(existingFacture.getDepositaireId());
        }
        if (facture.getSpaceId() == null) {
            facture.setSpaceId(existingFacture.getSpaceId());
        }
        // Montants : seul null est remplacé, 0 est une valeur explicite.
        if (facture.getMontantTotal() == null) {
            // For amounts, null means keep the stored value, while 0 overwrites it.
            facture.setMontantTotal(existingFacture.getMontantTotal());
        }
        if (facture.getMontantTotalHt() == null) {
            facture.setMontantTotalHt(existingFacture.getMontantTotalHt());
        }
        if (facture.getResteApayer() == null) {
            facture.setResteApayer(existingFacture.getResteApayer());
        }
        if (facture.getMontantMainOeuvre() == null) {
            facture.setMontantMainOeuvre(existingFacture.getMontantMainOeuvre());
        }
        if (facture.getMontantMargeMateriel() == null) {
            facture.setMontantMargeMateriel(existingFacture.getMontantMargeMateriel());
        }
        if (facture.getMontantRecu() == null) {
            facture.setMontantRecu(existingFacture.getMontantRecu());
        }
        if (facture.getMontantRemis() == null) {
            facture.setMontantRemis(existingFacture.getMontantRemis());
        }
        if (facture.getRemise() == null) {
            facture.setRemise(existingFacture.getRemise());
        }
        if (facture.getNotPrinted() == null) {
            facture.setNotPrinted(existingFacture.getNotPrinted());
        }

        // Le flag fromResto reste toujours celui de la facture existante.
        facture.setFromResto(existingFacture.getFromResto());
        // Statuses follow the same rule: a null status keeps the stored one, so the PAYE or
        // AVANCES check in promoteClientIfNeeded sees the effective status.
        if (facture.getFactureStatus() == null) {
            facture.setFactureStatus(existingFacture.getFactureStatus());
        }
        if (facture.getDeliveryStatus() == null) {
            facture.setDeliveryStatus(existingFacture.getDeliveryStatus());
        }
        // An empty payment list is treated like null and replaced by the stored list.
        if (facture.getPayementTypes() == null || facture.getPayementTypes().isEmpty()) {
            facture.setPayementTypes(existingFacture.getPayementTypes());
        }
        // Safety: ensure list exists when caller sends null.
        if (facture.getPayementTypes() != null && !facture.getPayementTypes().isEmpty()) {
            facture.setPayementTypes(facture.getPayementTypes());
        } else {
            if (existingFacture.getPayementTypes() != null) {
                facture.setPayementTypes(existingFacture.getPayementTypes());
            } else {
                facture.setPayementTypes(List.of(PayementType.ESPECE));
            }
        }
        if (facture.getDateDeLivraison() == null) {
            facture.setDateDeLivraison(existingFacture.getDateDeLivraison());
        }
        // A null deleteAt keeps the stored deletion date, so sending null does not restore a
        // soft-deleted invoice.
        if (facture.getDeleteAt() == null) {
            facture.setDeleteAt(existingFacture.getDeleteAt());
        }
        if (facture.getDeleteMotifDescription() == null) {
            facture.setDeleteMotifDescription(existingFacture.getDeleteMotifDescription());
        }
        if (facture.getSuiteDataVersion() == null) {
            facture.setSuiteDataVersion(existingFacture.getSuiteDataVersion());
        }
        if (facture.getRemplaceFactureId() == null) {
            facture.setRemplaceFactureId(existingFacture.getRemplaceFactureId());
        }
        if (facture.getRemplaceeParFactureId() == null) {
            facture.setRemplaceeParFactureId(existingFacture.getRemplaceeParFactureId());
        }
        if (facture.getRemplaceeParReference() == null) {
            facture.setRemplaceeParReference(existingFacture.getRemplaceeParReference());
        }
        if (facture.getChaineRacineId() == null) {
            facture.setChaineRacineId(existingFacture.getChaineRacineId());
        }
        if (facture.getEncaissementPhoto() == null) {
            facture.setEncaissementPhoto(existingFacture.getEncaissementPhoto());
        }
        if (facture.getHorsMachineRapportId() == null) {
            facture.setHorsMachineRapportId(existingFacture.getHorsMachineRapportId());
        }
        if (facture.getRecordedBy() == null) {
            facture.setRecordedBy(existingFacture.getRecordedBy());
        }

        // Reste à payer jamais négatif ; updateAt à l'heure actuelle
        facture.setResteApayer(Math.max(0d, facture.getResteApayer() != null ? facture.getResteApayer() : 0d));
        // updateAt takes the server time even when a backdate is active, unlike creation.
        facture.setUpdateAt(OffsetDateTime.now());

        // The ledger event below reads the balance from the entity returned by save, after the
        // clamp above.
        Facture saved = factureRepository.save(facture);

        double newReste = saved.getResteApayer() == null ? 0d : saved.getResteApayer();
        // Example: a balance going from 500 to 200 is a PAIEMENT of 300; going from 200 to 250 is
        // an AJUSTEMENT of 50, and an unchanged balance is still logged as an AJUSTEMENT of 0.
        ImpayeEventType type =
                newReste < previousReste ? ImpayeEventType.PAIEMENT
                        : ImpayeEventType.AJUSTEMENT;

        recordImpayeEvent(
                saved,
                type,
                previousReste,
                newReste,
                Math.abs(previousReste - newReste),
                null,
                saved.getUpdateAt()
        );

        promoteClientIfNeeded(saved);

        return saved;
    }

    /**
     * Writes one impayé ledger row through ImpayeHistoriqueService. An invoice without id or
     * structure id is ignored, and any exception from the ledger is logged at warn level and
     * swallowed, so the invoice operation carries on.
     */
    private void recordImpayeEvent(Facture facture,
                                   ImpayeEventType type,
                                   Double soldeAvant,
                                   Double soldeApres,
                                   Double montantEvent,
                                   String transactionId,
                                   OffsetDateTime at) {
        if (facture == null || facture.getId() == null || facture.getStructureId() == null) return;
        try {
            impayeHistoriqueService.recordEvent(
                    facture.getStructureId(),
                    facture.getId(),
                    type,
                    soldeAvant,
                    soldeApres,
                    montantEvent,
                    transactionId,
                    at
            );
        } catch (Exception e) {
            // Ne pas casser le flux metier si le ledger fail : log only.
            log.warn("Impossible d'enregistrer impaye_historique factureId={}: {}",
                    facture.getId(), e.getMessage());
        }
    }

    /**
     * Promotion goes through ClientService.promoteProspectIfPaid and is requested only for PAYE
     * and AVANCES statuses; other statuses, or an invoice with no client, leave the client as it
     * is.
     */
    private void promoteClientIfNeeded(Facture facture) {
        if (facture == null || facture.getClientId() == null) return;
        if (facture.getFactureStatus() == FactureStatus.PAYE
                || facture.getFactureStatus() == FactureStatus.AVANCES) {
            clientService.promoteProspectIfPaid(facture.getClientId());
        }
    }

    @Override
    public void deleteFacture(String id, String motif) {
        // Already soft-deleted invoices are not found, and the row lock makes a concurrent delete of
        // the same invoice wait for this one, so a repeated delete is refused instead of generating
        // a second set of stock reversals and ledger events.
        Facture facture = factureRepository.findByIdAndDeleteAtIsNullForUpdate(id)
                .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + id));
        // Stock reversals, ledger event, promo-code reversal and transaction deletion all run
        // inside softDeleteFacture while the row lock is held.
        softDeleteFacture(facture, motif);
    }

    /**
     * Deletes the live invoices linked to one hors-machine sales report and returns how many it
     * deleted, 0 when there are none. Each goes through the same soft delete as deleteFacture, but
     * they are loaded with a finder that takes no row lock.
     */
    @Override
    public int deleteFacturesByHorsMachineRapportId(String horsMachineRapportId, String motif) {
        List<Facture> factures =
                factureRepository.findAllByHorsMachineRapportIdAndDeleteAtIsNull(horsMachineRapportId);
        if (factures == null || factures.isEmpty()) {
            return 0;
        }
        for (Facture facture : factures) {
            softDeleteFacture(facture, motif);
        }
        return factures.size();
    }

    /**
     * Soft-deletes one invoice in a fixed order: stock reversal movements for its lines, then the
     * deletion stamp, motif and user, the ANNULATION ledger event, the promo-code usage reversal,
     * and last the soft deletion of its live transactions.
     */
    private void softDeleteFacture(Facture facture, String motif) {
        String id = facture.getId();
        // Avant le soft delete de la facture, on génère les mouvements de stock
        // d'annulation (`deleteFacture`) pour les produits de la facture.
        List<FactureEquipement> factureEquipements = factureEquipementRepository.findAllByFactureId(id);
        if (!factureEquipements.isEmpty()) {
            List<MouvementDetails> mouvementDetails =
                    buildMouvementDetailsForFactureDeletion(factureEquipements);
            // The reversal movements are attributed to the seller, or to the structure id when the
            // invoice has no seller.
            String employerId = facture.getVendeurId() != null ? facture.getVendeurId() : facture.getStructureId();
            // The movements are keyed by the invoice's apiObjetId, or by its id when that is null.
            String apiObjetId = facture.getApiObjetId() != null ? facture.getApiObjetId() : facture.getId();
            // Service lines yield no detail, so an invoice made only of services sends no reversal
            // call.
            if (!mouvementDetails.isEmpty()) {
                mouvementStockService.deleteMouvementFacture(
                        employerId,
                        facture.getStructureId(),
                        apiObjetId,
                        mouvementDetails
                );
            }
        }

        // Example: 350 still unpaid gives an ANNULATION event from 350 to 0 with an amount of 350;
        // resteApayer itself is left unchanged on the row.
        double previousReste = facture.getResteApayer() == null ? 0d : facture.getResteApayer();
        // Soft delete : poser delete_at
        facture.setDeleteMotifDescription(motif);
        facture.setDeleteAt(OffsetDateTime.now());
        // deletedBy stays null when ApiSecurityContext has no current user.
        facture.setDeletedBy(ApiSecurityContext.currentUserId().orElse(null));
        factureRepository.save(facture);

        // Ledger: annulation => solde ramené à 0, montant = solde avant
        recordImpayeEvent(
                facture,
                ImpayeEventType.ANNULATION,
                previousReste,
                0d,
                previousReste,
                null,
                facture.getDeleteAt()
        );

        // A usage already reversed keeps its first reversal time, so a second pass does not stamp
        // it again.
        codePromoUsageRepository.findByFactureId(id).ifPresent(usage -> {
            if (usage.getReversedAt() == null) {
                usage.setReversedAt(OffsetDateTime.now());
                codePromoUsageRepository.save(usage);
            }
        });

        // All live transactions of the invoice get the same deletion timestamp and are saved
        // together with one saveAll.
        List<Transaction> txs = transactionRepository.findAllByFactureIdAndDeleteAtIsNull(id);
        if (txs != null && !txs.isEmpty()) {
            OffsetDateTime now = OffsetDateTime.now();
            for (Transaction tx : txs) {
                tx.setDeleteAt(now);
            }
            transactionRepository.saveAll(txs);
        }
    }

    /**
     * Only non-deleted invoices are returned, and the result is hydrated with its top-level lines
     * and depositaire before it leaves the service.
     */
    @Override
    public Optional<Facture> getFactureById(String id) {
        // Trouve facture par id seulement si elle n'est pas désactivée
        Optional<Facture> opt = factureRepository.findByIdAndDeleteAtIsNull(id);
        if (opt.isPresent()) {
            Facture f = opt.get();
            hydratateFacture(f);
            return Optional.of(f);
        }
        return opt;
    }

    /**
     * Uses whatever deletion filter findByDevisId applies, then hydrates like getFactureById.
     */
    @Override
    public Optional<Facture> getFactureByDevisId(String devisId) {
        // Trouve facture par devisId
        Optional<Facture> opt = factureRepository.findByDevisId(devisId);
        if (opt.isPresent()) {
            Facture f = opt.get();
            hydratateFacture(f);
            return Optional.of(f);
        }
        return opt;
    }

    /**
     * Same hydration as getFactureById, but the lookup also returns soft-deleted invoices.
     */
    @Override
    public Optional<Facture> getFactureByIdWithDeleted(String id) {
        // Trouve facture par id même si elle a été désactivée
        Optional<Facture> opt = factureRepository.findById(id);
        if (opt.isPresent()) {
            Facture f = opt.get();
            hydratateFacture(f);
            return Optional.of(f);
        }
        return opt;
    }

    /**
     * Each invoice of the page is hydrated, which loads its lines and each line's catalogue
     * product, so the page size drives the number of queries.
     */
    @Override
    public Page<Facture> findAllFactures(String structureId, Pageable pageable) {
        Page<Facture> factures = factureRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
        return hydrateFacturePage(factures);
    }

    @Override
    public Page<Facture> findAllFacturesByClientId(String clientId, String structureId, Pageable pageable) {
        Page<Facture> factures = factureRepository.findAllByClientIdAndStructureIdAndDeleteAtIsNull(clientId, structureId, pageable);
        return hydrateFacturePage(factures);
    }

    /**
     * Returned as the repository gives it, without hydration, so these invoices carry no
     * equipements list built here; the status and delivery-date finders below behave the same way.
     */
    @Override
    public Page<Facture> findAllFacturesByTacheId(String tacheId, String structureId, Pageable pageable) {
        return factureRepository.findAllByTacheIdAndStructureIdAndDeleteAtIsNull(tacheId, structureId, pageable);
    }

    @Override
    public Page<Facture> findAllFacturesByFactureStatus(FactureStatus factureStatus, String structureId, Pageable pageable) {
        return factureRepository.findAllByFactureStatusAndStructureIdAndDeleteAtIsNull(factureStatus, structureId, pageable);
    }

    /**
     * The overloads chain to the fullest version, passing null for the filters they lack
     * (structureIds, prestataireIds, equipementIds), and FactureSpecification receives those nulls
     * as they are.
     */
    @Override
    public Page<Facture> findAllFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter, 
            String codePromo, List<String> categoryIds, List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
            Pageable pageable, Boolean hasOffMachineSales) {
        return findAllFacturesByCreateDateBetween(
                structureId, startDate, endDate, filter, codePromo, categoryIds, departementIds, userIds,
                clientIds, fournisseurIds, typeFilterOptions, columnFilters, pageable, hasOffMachineSales,
                null, null, null);
    }

    @Override
    public Page<Facture> findAllFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter,
            String codePromo, List<String> categoryIds, List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
            Pageable pageable, Boolean hasOffMachineSales, List<String> structureIds, List<String> prestataireIds) {
        return findAllFacturesByCreateDateBetween(
                structureId, startDate, endDate, filter, codePromo, categoryIds, departementIds, userIds,
                clientIds, fournisseurIds, typeFilterOptions, columnFilters, pageable, hasOffMachineSales,
                structureIds, prestataireIds, null);
    }

    /**
     * All filters are combined by FactureSpecification.findByDateRangeWithFilters; the page is
     * then hydrated invoice by invoice.
     */
    @Override
    public Page<Facture> findAllFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter,
            String codePromo, List<String> categoryIds, List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
            Pageable pageable, Boolean hasOffMachineSales, List<String> structureIds, List<String> prestataireIds, List<String> equipementIds) {
        // Create specification with all filters
        Specification<Facture> spec = FactureSpecification.findByDateRangeWithFilters(
                hasOffMachineSales, structureId, startDate, endDate, filter, codePromo,
                categoryIds, departementIds, userIds, clientIds, fournisseurIds, typeFilterOptions, columnFilters, structureIds,
                prestataireIds, equipementIds);

        // Use JpaSpecificationExecutor to execute the query
        Page<Facture> factures = factureRepository.findAll(spec, pageable);
        return hydrateFacturePage(factures);
    }

    /**
     * Delegates with null equipementIds.
     */
    @Override
    public ListFinancialStatsDTO getFactureListStats(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter,
            String codePromo, List<String> categoryIds, List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
            List<String> prestataireIds) {
        return getFactureListStats(
                structureId, startDate, endDate, filter, codePromo, categoryIds, departementIds, userIds,
                clientIds, fournisseurIds, typeFilterOptions, columnFilters, prestataireIds, null);
    }

    @Override
    public ListFinancialStatsDTO getFactureListStats(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter,
            String codePromo, List<String> categoryIds, List<String> departementIds, List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters,
            List<String> prestataireIds, List<String> equipementIds) {
        // Same specification as the invoice list, but with hasOffMachineSales and structureIds
        // passed as null, so the totals follow the list's filters except those two.
        Specification<Facture> spec = FactureSpecification.findByDateRangeWithFilters(
                null, structureId, startDate, endDate, filter, codePromo,
                categoryIds, departementIds, userIds, clientIds, fournisseurIds, typeFilterOptions, columnFilters, null,
                prestataireIds, equipementIds);

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Object[]> query = cb.createQuery(Object[].class);
        Root<Facture> root = query.from(Facture.class);
        Predicate basePredicate = spec.toPredicate(root, query, cb);
        // Offered and tasting invoices are left out of both totals.
        Predicate excludeOffertDegustation = cb.not(
                root.get("factureStatus").in(FactureStatus.OFFERT, FactureStatus.DEGUSTATION)
        );
        // Only positive balances count as unpaid: balances 100, -20 and 0 give an unpaid total of
        // 100, and the negative one is not subtracted.
        Expression<Double> impayeExpr = cb.<Double>selectCase()
                .when(cb.greaterThan(root.get("resteApayer"), 0D), root.<Double>get("resteApayer"))
                .otherwise(0D);

        // coalesce turns the SUM over an empty selection into 0 instead of null.
        query.multiselect(
                cb.coalesce(cb.sum(root.<Double>get("montantTotal")), 0D),
                cb.coalesce(cb.sum(impayeExpr), 0D)
        );
        // toPredicate may return null when no filter applies; the status exclusion is then used
        // alone.
        if (basePredicate != null) {
            query.where(cb.and(basePredicate, excludeOffertDegustation));
        } else {
            query.where(excludeOffertDegustation);
        }

        Object[] result = entityManager.createQuery(query).getSingleResult();
        return new ListFinancialStatsDTO(toDouble(result[0]), toDouble(result[1]));
    }

    /**
     * Converts a query cell to double; null or a non-numeric value gives 0, and any Number, such
     * as Double, BigDecimal or Long, goes through doubleValue.
     */
    private static double toDouble(Object value) {
        if (value == null) return 0D;
        if (value instanceof Number number) return number.doubleValue();
        return 0D;
    }

    /**
     * Compares the off-machine amount declared on a sales report with the invoices recorded
     * against it; the report must exist and not be deleted, otherwise EntityNotFoundException is
     * thrown.
     */
    @Transactional(readOnly = true)
    @Override
    public HorsMachineStatsDTO getHorsMachineStats(String rapportVenteId, String structureId) {
        RapportVente rapport = rapportVenteRepository.findByIdAndDeleteAtIsNull(rapportVenteId)
                .orElseThrow(() -> new EntityNotFoundException("Rapport de vente introuvable : " + rapportVenteId));

        // A missing declared amount counts as 0.
        double montantHorsMachine = rapport.getMontantHorsMachine() != null
                ? rapport.getMontantHorsMachine().doubleValue()
                : 0.0;
        Double somme = factureRepository.sumMontantTotalByHorsMachineRapportId(rapportVenteId, structureId);
        double montantEnregistre = somme != null ? somme.doubleValue() : 0.0;
        long nombreFactures = factureRepository.countByHorsMachineRapportId(rapportVenteId, structureId);
        // The remainder does not go below 0: 1000 declared with 1200 recorded gives 0 remaining.
        double montantRestant = Math.max(0.0, montantHorsMachine - montantEnregistre);
        // Complete means the two amounts match within 0.009: 1000 declared and 999.995 recorded is
        // complete, 999.98 is not, and 1200 recorded is not either.
        boolean complete = Math.abs(montantHorsMachine - montantEnregistre) <= 0.009;

        return new HorsMachineStatsDTO(
                rapportVenteId,
                rapport.getUserId(),
                rapport.getFaitPar(),
                montantHorsMachine,
                montantEnregistre,
                montantRestant,
                nombreFactures,
                complete,
                factureRepository.findHorsMachineFactures(rapportVenteId, structureId));
    }

    /**
     * Delegates with no column filters.
     */
    @Override
    public Page<Facture> findAllDeletedFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter, Pageable pageable) {
        return findAllDeletedFacturesByCreateDateBetween(structureId, startDate, endDate, filter, null, pageable);
    }

    @Override
    public Page<Facture> findAllDeletedFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter,
            List<ColumnFilterDTO> columnFilters, Pageable pageable) {
        // Deleted invoices come back without hydration.
        Specification<Facture> spec = FactureSpecification.findByDateRangeDeleted(
                structureId, startDate, endDate, filter, columnFilters);
        return factureRepository.findAll(spec, pageable);
    }

    /**
     * Unpaid and status lists are hydrated like the main list.
     */
    @Override
    public Page<Facture> findAllFacturesByCreateDateBetweenAndPasToutPaye(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        Page<Facture> factures = factureRepository.findAllByStructureIdAndCreateDateBetweenAndPasToutPaye(structureId, startDate, endDate, pageable);
        return hydrateFacturePage(factures);
    }

    @Override
    public Page<Facture> findAllFacturesByCreateDateBetweenAndStatus(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, FactureStatus factureStatus, Pageable pageable) {
        Page<Facture> factures = factureRepository.findAllByStructureIdAndCreateDateBetweenAndStatus(structureId, startDate, endDate, factureStatus, pageable);
        return hydrateFacturePage(factures);
    }

    @Override
    public Page<Facture> findAllFacturesByDateDeLivraisonBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return factureRepository.findAllByStructureIdAndDateDeLivraisonBetween(structureId, startDate, endDate, pageable);
    }

    /**
     * Marks an invoice delivered (LIVRE) and stamps updateAt; the lookup includes soft-deleted
     * invoices, and no ledger event is written because the balance is untouched.
     */
    @Override
    public Facture updateFactureLivre(String id) {
        Facture facture = factureRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + id));
        facture.setDeliveryStatus(DeliveryStatus.LIVRE);
        facture.setUpdateAt(OffsetDateTime.now());
        return factureRepository.save(facture);
    }

    /**
     * Retrieves all equipments from a facture (invoice)
     *
     * @param factureId the ID of the facture
     * @return a list of equipments associated with the facture
     */
    @Override
    public List<Equipement> findFactureEquipements(String factureId) {
        // Unlike hydratateFacture, this keeps the child lines of forfait packs, each with its
        // parentFactureEquipementId set.
        List<FactureEquipement> factureEquipements = factureEquipementRepository.findAllByFactureId(factureId);
        return factureEquipements.stream()
                .map(fe -> {
                    // ModelMapper copies the stored line, then the id is replaced by the catalogue
                    // product id and the notes are turned to text by NoteProduit.toText, so the
                    // result looks like a catalogue product carrying the quantities and prices of
                    // the sale.
                    Equipement equipement = modelMapper.map(fe, Equipement.class);
                    equipement.setId(fe.getEquipementId());
                    equipement.setNoteProduit(NoteProduit.toText(fe.getNoteProduit()));
                    equipement.setParentFactureEquipementId(fe.getParentFactureEquipementId());

                    String equipementId = fe.getEquipementId();
                    // The catalogue product's deleteAt is copied so a deleted product shows as
                    // deleted; when the product row no longer exists, the line's own deleteAt is
                    // used, or the current time, so the line still shows as deleted.
                    if (equipementId != null && !equipementId.isEmpty()) {
                        Optional<Equipement> realProduct = equipementRepository.findById(equipementId);

                        if (realProduct.isPresent()) {
                            equipement.setDeleteAt(realProduct.get().getDeleteAt());
                            applyCatalogueCodeProduit(equipement, realProduct.get());
                        } else {
                            equipement.setDeleteAt(fe.getDeleteAt() != null ? fe.getDeleteAt() : OffsetDateTime.now());
                        }
                    }

                    return equipement;
                })
                .collect(Collectors.toList());
    }

    /**
     * Inserts equipment items into a facture.
     * This method first deletes any existing equipment items for the facture,
     * then creates new equipment items for each equipment in the provided list.
     *
     * @param factureId the ID of the facture to update
     * @param equipements the list of equipment items to associate with the facture
     * @return the list of created facture equipment items
     */
    @Override
    public List<FactureEquipement> insertFactureEquipements(String factureId, List<Equipement> equipements) {
        // First, delete any existing equipment items for this facture
        factureEquipementRepository.deleteByFactureId(factureId);

        // Existing lines of the invoice were removed just above, so a second call replaces the
        // lines instead of adding to them. The invoice's structure id fills lines that arrive
        // without one; it is null when the invoice is missing or its structure id is blank.
        String parentStructureId = factureRepository.findById(factureId)
                .map(Facture::getStructureId)
                .filter(id -> id != null && !id.isBlank())
                .orElse(null);

        List<FactureEquipement> factureEquipements = new ArrayList<>();

        for (Equipement equipement : equipements) {
            // Child lines sent back by the client are skipped because forfait children are rebuilt
            // below from the pack composition. A pack listed on several lines is expanded once per
            // line, as the stock withdrawal and the deletion restock count it.
            if (equipement == null || ligneFactureEnfant(equipement)) {
                continue;
            }

            // The structure id is set before resolution because resolveActualEquipementForFacture
            // searches the catalogue by id and structure.
            if (equipement.getStructureId() == null || equipement.getStructureId().isBlank()) {
                equipement.setStructureId(parentStructureId);
            }

            // Notes are read from the incoming line before resolution, which may return a
            // different object.
            List<String> noteProduit = NoteProduit.toList(equipement.getNoteProduit());

            Equipement actualEquipement = resolveActualEquipementForFacture(equipement);
            // A forfait becomes one parent line plus one child line per usable component; any
            // other type becomes a single line.
            if (actualEquipement.getEquipementType() == EquipementType.FORFAITS) {
                // The parent id is generated here, before saving, so the child lines can reference
                // it within the same saveAll.
                String parentId = UUID.randomUUID().toString();
                FactureEquipement parentFe = buildFactureEquipementRow(
                        factureId,
                        actualEquipement,
                        null,
                        parentStructureId);
                parentFe.setId(parentId);
                parentFe.setNoteProduit(noteProduit);
                factureEquipements.add(parentFe);

                // Components come from the current pack composition, not from the lines the client
                // sent.
                List<ProduitForfaits> pfs = produitForfaitsService.getProduitForfaitsByForfaitId(actualEquipement.getId());
                double qtePack = actualEquipement.getQteSelectionne() != null ? actualEquipement.getQteSelectionne() : 0D;
                // Components are searched in the pack's structure, or in the invoice's when the
                // pack has none.
                String structureId = firstNonBlank(actualEquipement.getStructureId(), parentStructureId);
                for (ProduitForfaits pf : pfs) {
                    // A component missing from the catalogue is skipped without error.
                    Equipement dbComp = resolveComponentEquipementForFacture(pf.getEquipementId(), structureId);
                    if (dbComp == null) {
                        continue;
                    }
                    double qteLigne = pf.getQteSelectionne() != null ? pf.getQteSelectionne() : 0D;
                    // Child quantity is pack quantity times component quantity: 2 packs of a
                    // forfait holding 3 units give a child line of 6, and a zero or missing
                    // quantity on either side drops the child.
                    double qteTot = qtePack * qteLigne;
                    if (qteTot <= 0) {
                        continue;
                    }
                    FactureEquipement childFe = buildFactureEquipementRow(
                            factureId,
                            dbComp,
                            parentId,
                            parentStructureId);
                    childFe.setId(UUID.randomUUID().toString());
                    childFe.setQteSelectionne(qteTot);
                    // Purchase and sale prices come from the composition row, not from the
                    // catalogue product: prix 100 and costumPrix 150 give a margin of 50 percent,
                    // while a zero purchase price or a missing sale price gives 0.
                    childFe.setPrix(pf.getPrix() != null ? pf.getPrix() : 0d);
                    Double pv = pf.getCostumPrix();
                    childFe.setCostumPrix(pv);
                    double pa = pf.getPrix() != null ? pf.getPrix() : 0d;
                    childFe.setMargeProduit(pa > 0 && pv != null
                            ? ((pv - pa) / pa * 100d)
                            : 0d);
                    // The child's type comes from the composition row, PRODUIT when that row has
                    // none.
                    childFe.setEquipementType(pf.getEquipementType() != null
                            ? pf.getEquipementType()
                            : EquipementType.PRODUIT);
                    factureEquipements.add(childFe);
                }
            } else {
                FactureEquipement fe = buildFactureEquipementRow(
                        factureId,
                        actualEquipement,
                        null,
                        parentStructureId);
                fe.setNoteProduit(noteProduit);
                factureEquipements.add(fe);
            }
        }

        // Parents and children are saved in one call, and the saved rows are returned.
        return factureEquipementRepository.saveAll(factureEquipements);
    }

    /**
     * A line counts as a child when it has a non-blank parent line id.
     */
    private static boolean ligneFactureEnfant(Equipement equipement) {
        String parentId = equipement.getParentFactureEquipementId();
        return parentId != null && !parentId.isBlank();
    }

    /**
     * Picks the product a line refers to. If the catalogue has it for the line's structure, the
     * line is kept with its catalogue code filled in. If the id exists by id alone, the line is
     * returned unchanged. Otherwise a product is created from the line, deleteEquipement is called
     * on it, and the created object is returned, so the invoice line points at a new product id.
     */
    private Equipement resolveActualEquipementForFacture(Equipement equipement) {
        Optional<Equipement> optionalEquipement = equipementService.findByIdAndStructureId(
                equipement.getId(),
                equipement.getStructureId());
        if (optionalEquipement.isEmpty()) {
            if (equipement.getId() != null && !equipement.getId().isEmpty()
                    && equipementRepository.findById(equipement.getId()).isPresent()) {
                return equipement;
            }
            // Nulls are replaced and the id cleared so createEquipement inserts a new product; any
            // failure is rethrown as a RuntimeException that propagates out of
            // insertFactureEquipements.
            try {
                sanitizeEquipement(equipement);
                equipement.setId(null);
                Equipement created = equipementService.createEquipement(equipement);
                equipementService.deleteEquipement(created.getId(), "");
                return created;
            } catch (Exception e) {
                throw new RuntimeException(
                        "Failed to create equipement: " + e.getMessage(), e);
            }
        }
        applyCatalogueCodeProduit(equipement, optionalEquipement.get());
        return equipement;
    }

    /**
     * Fills a blank product code on the line from the catalogue product, using "" when the
     * catalogue has none; a code already on the line is kept.
     */
    private void applyCatalogueCodeProduit(Equipement ligne, Equipement catalogue) {
        if (ligne == null || catalogue == null) {
            return;
        }
        String codeLigne = ligne.getCodeProduit();
        if (codeLigne != null && !codeLigne.isBlank()) {
            return;
        }
        String codeCatalogue = catalogue.getCodeProduit();
        ligne.setCodeProduit(codeCatalogue != null ? codeCatalogue : "");
    }

    /**
     * Finds a pack component in the given structure first, then by id among non-deleted products
     * of any structure; returns null when both fail or the id is empty.
     */
    private Equipement resolveComponentEquipementForFacture(String equipementId, String structureId) {
        if (equipementId == null || equipementId.isEmpty()) {
            return null;
        }
        Optional<Equipement> opt = equipementService.findByIdAndStructureId(equipementId, structureId);
        if (opt.isPresent()) {
            return opt.get();
        }
        return equipementRepository.findByIdAndDeleteAtIsNull(equipementId).orElse(null);
    }

    /**
     * Returns the trimmed first non-blank value, or "" when both are null or blank: (" S1 ", "S2")
     * gives "S1" and (null, " S2") gives "S2".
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

    /**
     * Builds an unsaved invoice line as a copy of a product at sale time: text fields default to
     * "", numbers to 0 and the type to PRODUIT, while the promotion dates, perimeAt, costumPrix
     * and remisePrix are copied even when null.
     */
    private FactureEquipement buildFactureEquipementRow(
            String factureId,
            Equipement actualEquipement,
            String parentFactureEquipementId,
            String parentStructureId) {

        FactureEquipement fe = new FactureEquipement();
        fe.setFactureId(factureId);
        fe.setParentFactureEquipementId(parentFactureEquipementId);
        fe.setEquipementId(actualEquipement.getId());
        fe.setQteSelectionne(actualEquipement.getQteSelectionne() != null ? actualEquipement.getQteSelectionne() : 0d);
        fe.setEquipementType(
                actualEquipement.getEquipementType() != null
                        ? actualEquipement.getEquipementType()
                        : EquipementType.PRODUIT);
        fe.setApiObjetId(actualEquipement.getApiObjetId() != null ? actualEquipement.getApiObjetId() : "");
        // The structure comes from the product or, failing that, from the invoice, and it also
        // decides the TVA rate set below.
        fe.setStructureId(firstNonBlank(actualEquipement.getStructureId(), parentStructureId));
        fe.setFourniseurId(actualEquipement.getFourniseurId() != null ? actualEquipement.getFourniseurId() : "");
        fe.setCategoryId(actualEquipement.getCategoryId() != null ? actualEquipement.getCategoryId() : "");
        fe.setUniteId(actualEquipement.getUniteId() != null ? actualEquipement.getUniteId() : "");
        fe.setGarantyId(actualEquipement.getGarantyId() != null ? actualEquipement.getGarantyId() : "");
        fe.setSourceId(actualEquipement.getSourceId() != null ? actualEquipement.getSourceId() : "");
        fe.setName(actualEquipement.getName() != null ? actualEquipement.getName() : "");
        // For a variant, requireActive is asked for the declinaison, and the line name becomes the
        // catalogue name combined with the variant label by
        // EquipementDeclinaisonStockRules.nomLigne; the catalogue name is read from the
        // non-deleted stored product when it has one, otherwise the incoming product's name is
        // used.
        if (actualEquipement.getDeclinaisonId() != null && !actualEquipement.getDeclinaisonId().isBlank()) {
            EquipementDeclinaison declinaison = equipementDeclinaisonService
                    .requireActive(actualEquipement.getDeclinaisonId());
            fe.setDeclinaisonId(declinaison.getId());
            String nomCatalogue = actualEquipement.getName();
            Equipement catalogue = actualEquipement.getId() == null
                    ? null
                    : equipementRepository.findByIdAndDeleteAtIsNull(actualEquipement.getId()).orElse(null);
            if (catalogue != null && catalogue.getName() != null && !catalogue.getName().isBlank()) {
                nomCatalogue = catalogue.getName();
            }
            fe.setName(EquipementDeclinaisonStockRules.nomLigne(nomCatalogue, declinaison.getLibelle()));
        }
        fe.setTrockName(actualEquipement.getTrockName() != null ? actualEquipement.getTrockName() : "");
        fe.setSubCategory(actualEquipement.getSubCategory() != null ? actualEquipement.getSubCategory() : "");
        fe.setCodeBar(actualEquipement.getCodeBar() != null ? actualEquipement.getCodeBar() : "");
        fe.setCodeNPIU(actualEquipement.getCodeNPIU() != null ? actualEquipement.getCodeNPIU() : "");
        fe.setNumeroDeLot(actualEquipement.getNumeroDeLot() != null ? actualEquipement.getNumeroDeLot() : "");
        fe.setDescription(actualEquipement.getDescription() != null ? actualEquipement.getDescription() : "");
        fe.setCodeProduit(actualEquipement.getCodeProduit() != null ? actualEquipement.getCodeProduit() : "");
        fe.setCategory(actualEquipement.getCategory() != null ? actualEquipement.getCategory() : "");
        fe.setGaranty(actualEquipement.getGaranty() != null ? actualEquipement.getGaranty() : "");
        fe.setUnite(actualEquipement.getUnite() != null ? actualEquipement.getUnite() : "");
        fe.setUrlMedia(actualEquipement.getUrlMedia() != null ? actualEquipement.getUrlMedia() : "");
        fe.setQteInitial(actualEquipement.getQteInitial() != null ? actualEquipement.getQteInitial() : 0d);
        fe.setQteRestante(actualEquipement.getQteRestante() != null ? actualEquipement.getQteRestante() : 0d);
        fe.setQteAlertStock(actualEquipement.getQteAlertStock() != null ? actualEquipement.getQteAlertStock() : 0d);
        fe.setNbreVente(actualEquipement.getNbreVente() != null ? actualEquipement.getNbreVente() : 0d);
        fe.setNbreArticleVendu(actualEquipement.getNbreArticleVendu() != null ? actualEquipement.getNbreArticleVendu() : 0d);
        fe.setPrix(actualEquipement.getPrix() != null ? actualEquipement.getPrix() : 0d);
        fe.setCostumPrix(actualEquipement.getCostumPrix());
        fe.setRemisePrix(actualEquipement.getRemisePrix());
        fe.setMargeProduit(actualEquipement.getMargeProduit() != null ? actualEquipement.getMargeProduit() : 0d);
        // tvaVente is the structure's current rate, not a value taken from the product.
        fe.setTvaVente(resolveStructureTva(fe.getStructureId()));
        fe.setDebutPromotion(actualEquipement.getDebutPromotion());
        fe.setFinPromotion(actualEquipement.getFinPromotion());
        fe.setAvailableOnWeb(actualEquipement.getAvailableOnWeb() != null ? actualEquipement.getAvailableOnWeb() : false);
        fe.setNombreLivree(actualEquipement.getNombreLivree() != null ? actualEquipement.getNombreLivree() : 0d);
        fe.setPriority(actualEquipement.getPriority() != null ? actualEquipement.getPriority() : 0);
        fe.setServiceRangeType(actualEquipement.getServiceRangeType() != null ? actualEquipement.getServiceRangeType() : "");
        fe.setAlertPeremption(actualEquipement.getAlertPeremption() != null ? actualEquipement.getAlertPeremption() : 0);
        fe.setDepartementList(actualEquipement.getDepartementList() != null ? actualEquipement.getDepartementList() : new ArrayList<>());
        fe.setPerimeAt(actualEquipement.getPerimeAt());
        fe.setNoteProduit(NoteProduit.toList(actualEquipement.getNoteProduit()));
        return fe;
    }

    /**
     * Turns the lines of a deleted invoice into stock details for the reversal. Services are left
     * out, and child lines and plain lines map one to one. A forfait parent is skipped when its
     * children are present, so its stock is reversed once through them, and it is expanded from
     * the current composition only when it has no child lines.
     */
    private List<MouvementDetails> buildMouvementDetailsForFactureDeletion(
            List<FactureEquipement> factureEquipements) {
        List<MouvementDetails> mouvementDetails = new ArrayList<>();
        for (FactureEquipement fe : factureEquipements) {
            if (ServiceSansMouvementStock.estService(fe.getEquipementType())) {
                continue;
            }
            // Child lines are reversed with their own type and quantity, which for drinks goes
            // through the bottle conversion in stockQuantityForFactureLine.
            if (fe.getParentFactureEquipementId() != null) {
                mouvementDetails.add(factureEquipementToMouvementDetail(fe));
                continue;
            }
            if (fe.getEquipementType() == EquipementType.FORFAITS) {
                boolean hasChild = factureEquipements.stream()
                        .anyMatch(x -> fe.getId() != null
                                && fe.getId().equals(x.getParentFactureEquipementId()));
                if (hasChild) {
                    continue;
                }
                // Example: a childless parent line of 2 packs over a composition of 3 units gives
                // a detail of 6 at the composition's prices, and service components are dropped.
                List<ProduitForfaits> pfs = produitForfaitsService.getProduitForfaitsByForfaitId(fe.getEquipementId());
                double qtePack = fe.getQteSelectionne() != null ? fe.getQteSelectionne() : 0D;
                for (ProduitForfaits pf : pfs) {
                    double qte = qtePack * (pf.getQteSelectionne() != null ? pf.getQteSelectionne() : 0D);
                    if (qte <= 0) {
                        continue;
                    }
                    EquipementType et = pf.getEquipementType() != null ? pf.getEquipementType() : EquipementType.PRODUIT;
                    if (ServiceSansMouvementStock.estService(et)) {
                        continue;
                    }
                    MouvementDetails d = new MouvementDetails();
                    d.setEquipementId(pf.getEquipementId());
                    d.setQuantite(qte);
                    d.setEquipementType(et);
                    Double prixAchat = pf.getPrix() != null ? pf.getPrix() : 0d;
                    Double prixVente = pf.getCostumPrix() != null ? pf.getCostumPrix() : 0d;
                    double marge = prixAchat > 0 ? ((prixVente - prixAchat) / prixAchat * 100d) : 0d;
                    d.setPrixAchat(prixAchat);
                    d.setPrixVente(prixVente);
                    d.setMargeProduit(marge);
                    mouvementDetails.add(d);
                }
                continue;
            }
            mouvementDetails.add(factureEquipementToMouvementDetail(fe));
        }
        return mouvementDetails;
    }

    /**
     * Quantity to put back in stock for one line: the sold quantity, except for BOISSON lines,
     * where BoissonStockQuantite.bottles converts it using the catalogue product and the line's
     * sale price; a missing product is passed as null.
     */
    private double stockQuantityForFactureLine(FactureEquipement fe) {
        double commercial = fe.getQteSelectionne() != null ? fe.getQteSelectionne() : 0D;
        if (fe.getEquipementType() != EquipementType.BOISSON) {
            return commercial;
        }
        String equipementId = fe.getEquipementId();
        Equipement boisson = equipementId != null && !equipementId.isBlank()
                ? equipementRepository.findById(equipementId).orElse(null)
                : null;
        return BoissonStockQuantite.bottles(boisson, fe.getCostumPrix(), commercial);
    }

    /**
     * Builds the reversal detail of a single line, declinaison included.
     */
    private MouvementDetails factureEquipementToMouvementDetail(FactureEquipement fe) {
        MouvementDetails detail = new MouvementDetails();
        detail.setEquipementId(fe.getEquipementId());
        detail.setDeclinaisonId(fe.getDeclinaisonId());
        detail.setQuantite(stockQuantityForFactureLine(fe));
        detail.setEquipementType(fe.getEquipementType());

        Double prixAchat = fe.getPrix() != null ? fe.getPrix() : 0d;
        Double marge = fe.getMargeProduit() != null ? fe.getMargeProduit() : 0d;
        double tva = resolveStructureTva(fe.getStructureId());
        // The sale price is the line's costumPrix unless it is null or 0; otherwise
        // PricingFormulaService computes it from the purchase price, the margin and the
        // structure's TVA.
        Double prixVente = fe.getCostumPrix() != null && fe.getCostumPrix() != 0d
                ? fe.getCostumPrix()
                : pricingFormulaService.computeSalePriceTtc(prixAchat, marge, tva);

        detail.setPrixAchat(prixAchat);
        detail.setMargeProduit(marge);
        detail.setPrixVente(prixVente);
        return detail;
    }

    /**
     * Replaces null text fields with "", null numbers with 0, a null type with PRODUIT and a null
     * department list with an empty list, before a product is created from an invoice line.
     */
    private void sanitizeEquipement(Equipement equipement) {
        if (equipement.getApiObjetId() == null) {
            equipement.setApiObjetId("");
        }
        if (equipement.getFourniseurId() == null) {
            equipement.setFourniseurId("");
        }
        if (equipement.getCategoryId() == null) {
            equipement.setCategoryId("");
        }
        if (equipement.getUniteId() == null) {
            equipement.setUniteId("");
        }
        if (equipement.getGarantyId() == null) {
            equipement.setGarantyId("");
        }
        if (equipement.getSourceId() == null) {
            equipement.setSourceId("");
        }
        if (equipement.getName() == null) {
            equipement.setName("");
        }
        if (equipement.getTrockName() == null) {
            equipement.setTrockName("");
        }
        if (equipement.getSubCategory() == null) {
            equipement.setSubCategory("");
        }
        if (equipement.getCodeBar() == null) {
            equipement.setCodeBar("");
        }
        if (equipement.getCodeNPIU() == null) {
            equipement.setCodeNPIU("");
        }
        if (equipement.getNumeroDeLot() == null) {
            equipement.setNumeroDeLot("");
        }
        if (equipement.getDescription() == null) {
            equipement.setDescription("");
        }
        if (equipement.getCodeProduit() == null) {
            equipement.setCodeProduit("");
        }
        if (equipement.getCategory() == null) {
            equipement.setCategory("");
        }
        if (equipement.getGaranty() == null) {
            equipement.setGaranty("");
        }
        if (equipement.getUnite() == null) {
            equipement.setUnite("");
        }
        if (equipement.getUrlMedia() == null) {
            equipement.setUrlMedia("");
        }
        if (equipement.getServiceRangeType() == null) {
            equipement.setServiceRangeType("");
        }

        if (equipement.getQteSelectionne() == null) {
            equipement.setQteSelectionne(0D);
        }
        if (equipement.getQteInitial() == null) {
            equipement.setQteInitial(0D);
        }
        if (equipement.getQteRestante() == null) {
            equipement.setQteRestante(0D);
        }
        if (equipement.getQteAlertStock() == null) {
            equipement.setQteAlertStock(0D);
        }
        if (equipement.getNbreVente() == null) {
            equipement.setNbreVente(0D);
        }
        if (equipement.getNbreArticleVendu() == null) {
            equipement.setNbreArticleVendu(0D);
        }
        if (equipement.getPrix() == null) {
            equipement.setPrix(0D);
        }
        if (equipement.getMargeProduit() == null) {
            equipement.setMargeProduit(0D);
        }
        if (equipement.getAvailableOnWeb() == null) {
            equipement.setAvailableOnWeb(false);
        }
        if (equipement.getNombreLivree() == null) {
            equipement.setNombreLivree(0D);
        }
        if (equipement.getPriority() == null) {
            equipement.setPriority(0);
        }
        if (equipement.getAlertPeremption() == null) {
            equipement.setAlertPeremption(0);
        }

        if (equipement.getEquipementType() == null) {
            equipement.setEquipementType(EquipementType.PRODUIT);
        }
        if (equipement.getDepartementList() == null) {
            equipement.setDepartementList(new ArrayList<>());
        }
    }

    /**
     * Finds all product statistics for a store within a date range with pagination and sorting.
     * Retrieves detailed sales data for each product including number of sales, revenue, margin profit,
     * average unit price, discount, and delivered quantities.
     * This uses a native SQL query with common table expressions (CTEs) and aggregation.
     *
     * @param structureId the ID of the store
     * @param filter optional filter text to search product names
     * @param startDate the start date of the range
     * @param endDate the end date of the range
     * @param sortBy the field to sort by
     * @param isAscending whether to sort in ascending order
     * @return a paginated list of product statistics
     */
    @Override
    public Page<ProduitStats> findAllProduitStats(String structureId, String filter, OffsetDateTime startDate, OffsetDateTime endDate, 
                                                String sortBy, Boolean isAscending, List<String> categoryIds,
                                                List<String> fournisseurIds, List<String> userIds, Pageable pageable) {
        // Delegates with no column filters.
        return findAllProduitStats(
                structureId, filter, startDate, endDate, sortBy, isAscending,
                categoryIds, fournisseurIds, userIds, null, pageable);
    }

    @Override
    public Page<ProduitStats> findAllProduitStats(String structureId, String filter, OffsetDateTime startDate, OffsetDateTime endDate,
                                                  String sortBy, Boolean isAscending, List<String> categoryIds,
                                                  List<String> fournisseurIds, List<String> userIds,
                                                  List<ColumnFilterDTO> columnFilters, Pageable pageable) {

        // Paging is done in SQL with LIMIT and OFFSET taken from the Pageable; its sort is not
        // used, sortBy decides the order.
        int offset = (int) pageable.getOffset();
        int size = pageable.getPageSize();

        // Allowed columns for sorting (result aliases of the query)
        Set<String> allowedSortColumns = Set.of(
            "equipementId", "referenceProduit", "nom", "categorie", "fourniseur",
            "nbrVente", "nbreArticleVendu", "quantite", "prixTotal", "margeTotal",
            "prixUReel", "prixUTheorique", "equipementType", "nbrOffert", "prixTotalHt"
        );

        // sortBy may arrive in snake_case; after conversion it is used only when it is one of the
        // result aliases listed above, otherwise the order falls back to fe.name. Only these fixed
        // names reach the SQL text, since ORDER BY cannot take a bound parameter.
        String camelSortBy = Utils.snakeToCamel(sortBy);
        String orderBy = camelSortBy != null && allowedSortColumns.contains(camelSortBy)
                ? camelSortBy
                : "fe.name";

        // Descending unless isAscending is true, so null sorts descending.
        String direction = isAscending != null && isAscending ? "ASC" : "DESC";

        // Each optional filter adds SQL only when its list is non-empty, and its parameter is
        // bound only then, so each named parameter in the text has a value.
        boolean hasCategoryFilter = categoryIds != null && !categoryIds.isEmpty();
        boolean hasFournisseurFilter = fournisseurIds != null && !fournisseurIds.isEmpty();
        boolean hasUserFilter = userIds != null && !userIds.isEmpty();

        StringBuilder salesJoin = new StringBuilder();
        StringBuilder salesFilter = new StringBuilder();
        // Category uses the catalogue category unless it is empty, then the line's; supplier uses
        // the catalogue value unless it is null.
        if (hasCategoryFilter) {
            salesFilter.append(" AND COALESCE(NULLIF(e.category_id, ''), fe.category_id) IN (:categoryIds)\n");
        }
        if (hasFournisseurFilter) {
            salesFilter.append(" AND COALESCE(e.fourniseur_id, fe.fourniseur_id) IN (:fournisseurIds)\n");
        }
        // The seller filter needs the invoice row, so a join on live invoices is added; the same
        // join and filter text also go into the count query.
        if (hasUserFilter) {
            salesJoin.append(" INNER JOIN facture f ON f.id = fe.facture_id AND f.delete_at IS NULL\n");
            salesFilter.append(" AND f.vendeur_id IN (:userIds)\n");
        }
        // Column filters split into row conditions on text columns (WHERE) and conditions on
        // totals (HAVING).
        StringBuilder columnWhere = new StringBuilder();
        StringBuilder columnHaving = new StringBuilder();
        appendProduitStatsColumnFilters(columnWhere, columnHaving, columnFilters);

        // Dates are sent as ISO-8601 text and cast to TIMESTAMPTZ in SQL, keeping their offset.
        String startDateStr = startDate.toString();
        String endDateStr = endDate.toString();
        
        // Native SQL query with CTEs for calculating product statistics
        // This query aggregates sales data for each product including number of sales, quantity, total price, margin, etc.
        String query = "WITH structure_tva AS (\n" +
                    "    SELECT COALESCE(tva, 0) AS tva\n" +
                    "    FROM structure\n" +
                    "    WHERE id = :structureId\n" +
                    "    LIMIT 1\n" +
                    ")\n" +
                    "SELECT\n" +
                    "    fe.equipement_id AS equipementId,\n" +
                    "    '' AS factureId,\n" +
                    "    e.code_bar AS referenceProduit,\n"+
                    "    fe.structure_id AS structureId,\n"+
                    "    CASE\n" +
                    "        WHEN NULLIF(btrim(d.libelle), '') IS NOT NULL THEN\n" +
                    "            TRIM(CONCAT(\n" +
                    "                COALESCE(NULLIF(btrim(e.name), ''), ''),\n" +
                    "                ' ',\n" +
                    "                REPLACE(REPLACE(btrim(d.libelle), ' · ', '-'), '·', '-')\n" +
                    "            ))\n" +
                    "        WHEN NULLIF(btrim(e.name), '') IS NOT NULL\n" +
                    "             AND length(btrim(fe.name)) > length(btrim(e.name))\n" +
                    "             AND btrim(fe.name) ILIKE btrim(e.name) || '%' THEN\n" +
                    "            TRIM(CONCAT(\n" +
                    "                btrim(e.name),\n" +
                    "                ' ',\n" +
                    "                REPLACE(\n" +
                    "                    regexp_replace(\n" +
                    "                        substring(btrim(fe.name) from length(btrim(e.name)) + 1),\n" +
                    "                        '^[[:space:]·-]+',\n" +
                    "                        ''\n" +
                    "                    ),\n" +
                    "                    ' · ',\n" +
                    "                    '-'\n" +
                    "                )\n" +
                    "            ))\n" +
                    "        ELSE COALESCE(e.name, fe.name)\n" +
                    "    END AS nom,\n" +
                    "    COALESCE(e.category, fe.category) AS categorie,\n" +
                    "    COALESCE(e.fourniseur_id, fe.fourniseur_id) AS fourniseur,\n" +
                    "\n" +
                    "    COUNT(DISTINCT fe.facture_id) AS nbrVente,\n" +
                    boissonAwareQteVendue + "    AS nbreArticleVendu,\n" +
                    boissonAwareQteVendue + "    AS quantite,\n" +
                    "    SUM(\n" +
                    "        (CASE\n" +
                    "            WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n" +
                    "            ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0)\n" +
                    "        END) * fe.qte_selectionne\n" +
                    "    ) AS prixTotal,\n" +
                    "    SUM(\n" +
                    "        (\n" +
                    "            (CASE\n" +
                    "                WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n" +
                    "                ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0)\n" +
                    "            END) / NULLIF(1 + (SELECT tva FROM structure_tva) / 100.0, 0)\n" +
                    "            - COALESCE(fe.prix, 0)\n" +
                    "            - COALESCE(fe.remise_prix, 0)\n" +
                    "        ) * fe.qte_selectionne\n" +
                    "    ) AS margeTotal,\n" +

                    "\n" +
                    "    AVG(fe.prix) AS prixUReel,\n" +
                    "    AVG(fe.prix_promotion) AS prixUTheorique,\n" +
                    "\n" +
                    "    COALESCE(e.equipement_type, fe.equipement_type) AS equipementType,\n" +
                    "    SUM(COALESCE(fe.remise_prix, 0)) AS remiseTotal,\n" +
                    "    SUM(COALESCE(fe.nombre_livree, 0)) AS nbrOffert,\n" +
                    "    0.0 AS nbrDegustation,\n" +
                    "    '' AS factureRef,\n" +
                    "    SUM(\n" +
                    "        (\n" +
                    "            (CASE\n" +
                    "                WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n" +
                    "                ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0)\n" +
                    "            END) / NULLIF(1 + (SELECT tva FROM structure_tva) / 100.0, 0)\n" +
                    "        ) * fe.qte_selectionne\n" +
                    "    ) AS prixTotalHt\n" +
                    "FROM facture_equipement fe\n" +
                    "LEFT JOIN equipement e ON e.id = fe.equipement_id AND e.delete_at IS NULL\n" +
                    "LEFT JOIN equipement_declinaison d ON d.id = fe.declinaison_id AND d.delete_at IS NULL\n" +
                    " LEFT JOIN (\n" +
                    "     SELECT ms.equipement_id,\n" +
                    "            SUM(CASE\n" +
                    "                WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite)\n" +
                    "                WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite)\n" +
                    "                WHEN ms.mouvement_raison_type = 'rectificative' THEN -ABS(ms.quantite)\n" +
                    "                ELSE 0\n" +
                    "            END) AS qte_vendue\n" +
                    "     FROM mouvement_stock ms\n" +
                    "     WHERE ms.structure_id = :structureId\n" +
                    "       AND ms.delete_at IS NULL\n" +
                    "       AND ms.equipement_type = 'BOISSON'\n" +
                    "       AND ms.create_at BETWEEN CAST(:startDate AS TIMESTAMPTZ) AND CAST(:endDate AS TIMESTAMPTZ)\n" +
                    "     GROUP BY ms.equipement_id\n" +
                    " ) ms_boisson ON ms_boisson.equipement_id = fe.equipement_id\n" +
                    salesJoin +
                    "WHERE\n" +
                    "    fe.delete_at IS NULL\n" +
                    "    AND fe.parent_facture_equipement_id IS NULL\n" +
                    // Seules les factures ni supprimées ni remplacées
                    "    AND EXISTS (\n" +
                    "        SELECT 1 FROM facture f_courante\n" +
                    "        WHERE f_courante.id = fe.facture_id\n" +
                    "          AND f_courante.delete_at IS NULL\n" +
                    "          AND f_courante.remplacee_par_facture_id IS NULL\n" +
                    "    )\n" +
                    "    AND fe.structure_id = :structureId\n" +
                    "    AND fe.create_at BETWEEN CAST(:startDate as TIMESTAMPTZ) AND CAST(:endDate as TIMESTAMPTZ)\n" +
                    "    AND (COALESCE(:filter, '') = '' OR LOWER(fe.name) LIKE LOWER(CONCAT('%', CAST(:filter AS text), '%')))\n" +
                    salesFilter +
                    columnWhere +
                    "GROUP BY\n" +
                    "    fe.equipement_id,\n" +
                    "    fe.declinaison_id,\n" +
                    "    d.libelle,\n" +
                    "    e.code_bar,\n" +
                    "    e.name,\n" +
                    "    fe.name,\n" +
                    "    e.category,\n" +
                    "    fe.category,\n" +
                    "    e.fourniseur_id,\n" +
                    "    fe.fourniseur_id,\n" +
                    "    e.equipement_type,\n" +
                    "    fe.equipement_type,\n" +
                    "    fe.structure_id\n" +
                    (columnHaving.length() > 0 ? " HAVING 1=1 "+columnHaving : "") +
                    "\nORDER BY\n" +
                    orderBy + " " + direction + "\n" +
                    "LIMIT :size OFFSET :offset\n";

        // The query groups the non-deleted top-level lines of current invoices (neither deleted
        // nor replaced) by product and variant over the period. The unit price is costumPrix when
        // set, else prix*(1+(marge+tva)/100): prix 100, marge 20 and tva 18 give 138 TTC and
        // 116.95 HT after dividing by 1.18, so the margin is 16.95 minus the line discount, each
        // times the quantity.
        Query nativeQuery = entityManager.createNativeQuery(query);
        // structureId feeds the TVA CTE, the stock-movement subquery and the line filter; a null
        // name filter disables the name search through COALESCE.
        nativeQuery.setParameter("structureId", structureId);
        nativeQuery.setParameter("filter", filter);
        nativeQuery.setParameter("startDate", startDateStr);
        nativeQuery.setParameter("endDate", endDateStr);
        // size and offset are bound as ints taken from the Pageable, with the offset narrowed from
        // long.
        nativeQuery.setParameter("size", size);
        nativeQuery.setParameter("offset", offset);
        if (hasCategoryFilter) nativeQuery.setParameter("categoryIds", categoryIds);
        if (hasFournisseurFilter) nativeQuery.setParameter("fournisseurIds", fournisseurIds);
        if (hasUserFilter) nativeQuery.setParameter("userIds", userIds);
        bindProduitStatsColumnFilterParams(nativeQuery, columnFilters);

        // Transform query results into ProduitStats objects
        List<Object[]> results = nativeQuery.getResultList();
        List<ProduitStats> produitStatsList = new ArrayList<>();
        
        // Cells are read by position in the SELECT list; positions 3, 15, 17 and 18 are left
        // unmapped, so nom is index 4 and prixTotalHt index 19.
        for (Object[] row : results) {
            ProduitStats stats = new ProduitStats();
            stats.setEquipementId((String) row[0]);
            stats.setFactureId((String) row[1]);
            stats.setReferenceProduit((String)row[2]);
            stats.setNom((String) row[4]);
            stats.setCategorie((String) row[5]);
            stats.setFourniseur((String) row[6]);
            stats.setNbrVente(((Number) row[7]).intValue());
            // For a drink whose three lines in the period all fall in the group, with sale
            // movements of 10 and a deletion of 2, the quantity is 8; if the seller filter keeps
            // two of the three lines, the counts differ and the two line quantities are summed
            // instead.
            stats.setNbreArticleVendu(((Number) row[8]).doubleValue());
            stats.setQuantite(((Number) row[9]).doubleValue());
            stats.setPrixTotal(((Number) row[10]).doubleValue());
            stats.setMargeTotal(((Number) row[11]).doubleValue());
            stats.setPrixUReel(((Number) row[12]).doubleValue());
            stats.setPrixUTheorique(row[13] != null ? ((Number) row[13]).doubleValue() : 0.0);
            // The type text must match an EquipementType constant, otherwise valueOf throws
            // IllegalArgumentException; null gives PRODUIT.
            stats.setEquipementType(row[14] != null ? EquipementType.valueOf((String)row[14]) : EquipementType.PRODUIT);
            stats.setNbrOffert(row[16] != null ? ((Number) row[16]).doubleValue() : 0.0);
            stats.setNbrDegustation(0.0); // Non supporté (non présent dans la facture)
            stats.setPrixTotalHt(row[19] != null ? ((Number) row[19]).doubleValue() : 0.0);
            produitStatsList.add(stats);
        }

        // Query to count total number of distinct products
        String countQuery = 
            "WITH structure_tva AS (\n" +
            "    SELECT COALESCE(tva, 0) AS tva\n" +
            "    FROM structure\n" +
            "    WHERE id = :structureId\n" +
            "    LIMIT 1\n" +
            ")\n" +
            "SELECT COUNT(*) AS total\n" +
            "FROM (\n" +
            "    SELECT fe.equipement_id\n" +
            "    FROM facture_equipement fe\n" +
            "    LEFT JOIN equipement e ON e.id = fe.equipement_id AND e.delete_at IS NULL\n" +
            " LEFT JOIN (\n" +
            "     SELECT ms.equipement_id,\n" +
            "            SUM(CASE\n" +
            "                WHEN ms.mouvement_raison_type = 'vente' THEN ABS(ms.quantite)\n" +
            "                WHEN ms.mouvement_raison_type = 'deleteFacture' THEN -ABS(ms.quantite)\n" +
            "                WHEN ms.mouvement_raison_type = 'rectificative' THEN -ABS(ms.quantite)\n" +
            "                ELSE 0\n" +
            "            END) AS qte_vendue\n" +
            "     FROM mouvement_stock ms\n" +
            "     WHERE ms.structure_id = :structureId\n" +
            "       AND ms.delete_at IS NULL\n" +
            "       AND ms.equipement_type = 'BOISSON'\n" +
            "       AND ms.create_at BETWEEN CAST(:startDate AS TIMESTAMPTZ) AND CAST(:endDate AS TIMESTAMPTZ)\n" +
            "     GROUP BY ms.equipement_id\n" +
            " ) ms_boisson ON ms_boisson.equipement_id = fe.equipement_id\n" +
            salesJoin +
            "    WHERE fe.delete_at IS NULL\n" +
            "        AND fe.parent_facture_equipement_id IS NULL\n" +
            "        AND EXISTS (\n" +
            "            SELECT 1 FROM facture f_courante\n" +
            "            WHERE f_courante.id = fe.facture_id\n" +
            "              AND f_courante.delete_at IS NULL\n" +
            "              AND f_courante.remplacee_par_facture_id IS NULL\n" +
            "        )\n" +
            "        AND fe.structure_id = :structureId\n" +
            "        AND fe.create_at BETWEEN CAST(:startDate as TIMESTAMPTZ) AND CAST(:endDate as TIMESTAMPTZ)\n" +
            "        AND (COALESCE(:filter, '') = '' OR LOWER(fe.name) LIKE LOWER(CONCAT('%', CAST(:filter AS text), '%')))\n" +
            salesFilter +
            columnWhere +
            "    GROUP BY\n" +
            "        fe.equipement_id,\n" +
            "        fe.declinaison_id,\n" +
            "        e.code_bar,\n" +
            "        e.name,\n" +
            "        fe.name,\n" +
            "        e.category,\n" +
            "        fe.category,\n" +
            "        e.fourniseur_id,\n" +
            "        fe.fourniseur_id,\n" +
            "        e.equipement_type,\n" +
            "        fe.equipement_type,\n" +
            "        fe.structure_id\n" +
            (columnHaving.length() > 0 ? " HAVING 1=1 "+columnHaving : "") +
            ") AS subquery\n";

        // The count query repeats the joins, filters and HAVING of the report, so its total is the
        // number of grouped rows; the stock-movement subquery and the structure_tva CTE stay
        // because HAVING fragments can refer to them. It has no LIMIT, so size and offset are not
        // bound.
        Query countNativeQuery = entityManager.createNativeQuery(countQuery);
        countNativeQuery.setParameter("structureId", structureId);
        countNativeQuery.setParameter("startDate", startDateStr);
        countNativeQuery.setParameter("endDate", endDateStr);
        countNativeQuery.setParameter("filter", filter);
        if (hasCategoryFilter) countNativeQuery.setParameter("categoryIds", categoryIds);
        if (hasFournisseurFilter) countNativeQuery.setParameter("fournisseurIds", fournisseurIds);
        if (hasUserFilter) countNativeQuery.setParameter("userIds", userIds);
        bindProduitStatsColumnFilterParams(countNativeQuery, columnFilters);

        // COUNT(*) over the grouped subquery gives the number of product groups, not of lines.
        long total = ((Number) countNativeQuery.getSingleResult()).longValue();

        // The page holds at most size groups, and the total counts all of them.
        return new PageImpl<>(produitStatsList, pageable, total);
    }

    /** SQL fragments for {@link ColumnFilterDTO} on product report columns (DB-backed). */
    private void appendProduitStatsColumnFilters(StringBuilder whereSql, StringBuilder havingSql,
                                                 List<ColumnFilterDTO> columnFilters) {
        // Builds the SQL of each usable column filter; one with no column or a blank value is
        // skipped and adds no parameter. Parameters are named cf0, cf1 and so on, in the order of
        // applied filters, which bindProduitStatsColumnFilterParams must reproduce, so both
        // methods skip the same entries and accept the same column names.
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = columnFilter.getColumn().trim();
            String operator = columnFilter.getOperator();
            String p = "cf" + index;
            boolean applied = true;
            // Both camelCase and snake_case column names are accepted; text columns compare
            // lower-cased, as equal or as contains, depending on ColumnFilterUtils.isExactText.
            switch (column) {
                case "referenceProduit", "reference" -> {
                    if (ColumnFilterUtils.isExactText(operator)) {
                        whereSql.append(" AND LOWER(COALESCE(e.code_bar, '')) = LOWER(:").append(p).append(") ");
                    } else {
                        whereSql.append(" AND LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
                    }
                }
                case "nom" -> {
                    if (ColumnFilterUtils.isExactText(operator)) {
                        whereSql.append(" AND LOWER(COALESCE(e.name, fe.name, '')) = LOWER(:").append(p).append(") ");
                    } else {
                        whereSql.append(" AND LOWER(COALESCE(e.name, fe.name, '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
                    }
                }
                case "equipementType", "equipement_type" -> {
                    if (ColumnFilterUtils.isExactText(operator)) {
                        whereSql.append(" AND LOWER(COALESCE(e.equipement_type, fe.equipement_type, '')) = LOWER(:").append(p).append(") ");
                    } else {
                        whereSql.append(" AND LOWER(COALESCE(e.equipement_type, fe.equipement_type, '')) LIKE LOWER(CONCAT('%', :").append(p).append(", '%')) ");
                    }
                }
                // Totals are filtered in HAVING, repeating the aggregate expression of the SELECT,
                // because output aliases cannot be used there.
                case "nbrVente", "nbr_vente" ->
                        appendHavingNumberFilter(havingSql, "COUNT(DISTINCT fe.facture_id)", p, operator);
                case "nbreArticleVendu", "nbre_article_vendu" ->
                        appendHavingNumberFilter(havingSql, boissonAwareQteVendue, p, operator);
                case "prixTotal", "prix_total" ->
                        appendHavingNumberFilter(havingSql,
                                "SUM((CASE WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix "
                                        + "ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) END) * fe.qte_selectionne)",
                                p, operator);
                case "margeTotal", "marge_total" ->
                        appendHavingNumberFilter(havingSql,
                                "SUM(((CASE WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix "
                                        + "ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) END) "
                                        + "/ NULLIF(1 + (SELECT tva FROM structure_tva) / 100.0, 0) "
                                        + "- COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)) * fe.qte_selectionne)",
                                p, operator);
                // An unknown column adds nothing and does not consume an index, so the next filter
                // takes that cfN name.
                default -> applied = false;
            }
            if (applied) {
                index++;
            }
        }
    }

    /**
     * For contains, the aggregate is formatted by TO_CHAR with two decimals and compared as text:
     * 1234.5 becomes "1234.50", so the value "34.5" matches. Other operators go through
     * ColumnFilterUtils.sqlNumberOperator and compare numbers.
     */
    private void appendHavingNumberFilter(StringBuilder havingSql, String expression, String paramName, String operator) {
        String normalized = ColumnFilterUtils.normalizeOperator(operator);
        if ("contains".equals(normalized)) {
            havingSql.append(" AND LOWER(TO_CHAR((")
                    .append(expression)
                    .append("), 'FM999999999999990.00')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%')) ");
        } else {
            havingSql.append(" AND (").append(expression).append(") ")
                    .append(ColumnFilterUtils.sqlNumberOperator(operator))
                    .append(" :").append(paramName).append(" ");
        }
    }

    /**
     * Binds the cfN parameters named by appendProduitStatsColumnFilters; it has to run on each
     * query built with those fragments, here both the report and its count.
     */
    private void bindProduitStatsColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = columnFilter.getColumn().trim();
            switch (column) {
                case "referenceProduit", "reference", "nom", "equipementType", "equipement_type" ->
                        query.setParameter("cf" + index, columnFilter.getValue().trim());
                case "nbrVente", "nbr_vente", "nbreArticleVendu", "nbre_article_vendu",
                        "prixTotal", "prix_total", "margeTotal", "marge_total" -> {
                    String op = ColumnFilterUtils.normalizeOperator(columnFilter.getOperator());
                    if ("contains".equals(op)) {
                        query.setParameter("cf" + index, columnFilter.getValue().trim());
                    } else {
                        // For numeric comparisons, the value is parsed by
                        // ColumnFilterUtils.parseNumber, and an unparsable value is bound as 0.0.
                        Double number = ColumnFilterUtils.parseNumber(columnFilter.getValue());
                        query.setParameter("cf" + index, number != null ? number.doubleValue() : 0.0);
                    }
                }
                // continue skips the index increment, as the default branch of the builder does.
                default -> {
                    continue;
                }
            }
            index++;
        }
    }

    /**
     * Hydrates the equipements list for a single Facture, loaded from facture_equipement.
     * Also sets deleteAt on each Equipement so the frontend can detect deleted products.
     *
     * @param facture the facture to hydrate
     */
    private void hydratateFacture(Facture facture) {
        // Fills depositaire from its user account when an id is set, and builds equipements from
        // the stored top-level lines only, leaving pack children out.
        if (facture == null) return;
        // Hydrate depositaire
        if (facture.getDepositaireId() != null && !facture.getDepositaireId().isEmpty()) {
            facture.setDepositaire(userAccountRepository.findById(facture.getDepositaireId()).orElse(null));
        }
        List<FactureEquipement> factureEquipements = factureEquipementRepository.findAllByFactureId(facture.getId());
        List<Equipement> equipements = factureEquipements.stream()
                .filter(fe -> fe.getParentFactureEquipementId() == null)
                .map(fe -> {
                    Equipement equipement = modelMapper.map(fe, Equipement.class);
                    equipement.setId(fe.getEquipementId());
                    equipement.setNoteProduit(NoteProduit.toText(fe.getNoteProduit()));

                    String equipementId = fe.getEquipementId();
                    if (equipementId != null && !equipementId.isEmpty()) {
                        Optional<Equipement> realProduct = equipementRepository.findById(equipementId);

                        if (realProduct.isPresent()) {
                            equipement.setDeleteAt(realProduct.get().getDeleteAt());
                            applyCatalogueCodeProduit(equipement, realProduct.get());
                        } else {
                            equipement.setDeleteAt(fe.getDeleteAt() != null ? fe.getDeleteAt() : OffsetDateTime.now());
                        }
                    }

                    return equipement;
                })
                .toList();
        // An invoice with no top-level lines keeps whatever equipements list it already had.
        if (!equipements.isEmpty()) {
            facture.setEquipements(equipements);
        }
        // The returned balance is clamped at 0, so a negative resteApayer shows as 0.
        facture.setResteApayer(Math.max(0d, facture.getResteApayer() != null ? facture.getResteApayer() : 0d));
    }

    /**
     * Hydrates the equipements list for each Facture of a list.
     *
     * @param factures the list of factures to hydrate
     */
    private void hydrateFactures(List<Facture> factures) {
        // Hydrates each invoice in place; null or empty lists are left as they are.
        if (factures == null || factures.isEmpty()) return;
        factures.forEach(this::hydratateFacture);
    }

    /**
     * Hydrates every Facture in a Page result.
     *
     * @param page the page of factures
     * @return the same page with equipements lists populated
     */
    private Page<Facture> hydrateFacturePage(Page<Facture> page) {
        // A null or empty page is returned as it is; otherwise its content list is hydrated in
        // place and the same page is returned.
        if (page == null || !page.hasContent()) return page;
        hydrateFactures(page.getContent());
        return page;
    }

    /**
     * Retrieves all data needed for creating a new payment for a facture.
     * This includes the facture, payment history, client details, and equipment items.
     *
     * @param factureId the ID of the facture
     * @param structureId the ID of the store
     * @return a DTO containing all necessary data for creating a new payment
     * @throws EntityNotFoundException if the facture is not found
     */
    @Override
    public NouveauPayementDTO getNouveauPayementData(String factureId, String structureId) {
        // Get the facture
        Optional<Facture> factureOpt = factureRepository.findByIdAndStructureIdAndDeleteAtIsNull(factureId, structureId);
        // Only a live invoice of the given structure is accepted.
        if (!factureOpt.isPresent()) {
            throw new EntityNotFoundException("Facture non trouvée avec l'ID: " + factureId);
        }

        Facture facture = factureOpt.get();

        // Get payment history
        Page<Transaction> transactionsPage = transactionRepository.findAllByFactureIdAndStructureId(factureId, structureId, Pageable.unpaged());
        // All transactions of the invoice in the structure, fetched unpaged.
        List<Transaction> payementHistorie = transactionsPage.getContent();
        // Get equipment items
        List<FactureEquipement> factureEquipements = factureEquipementRepository.findAllByFactureId(facture.getId());
        // Same mapping as hydratateFacture, top-level lines only; the invoice itself is not
        // hydrated, so its lines reach the caller through this separate list.
        List<Equipement> equipements = factureEquipements.stream()
                .filter(fe -> fe.getParentFactureEquipementId() == null)
                .map(fe -> {
                    Equipement equipement = modelMapper.map(fe, Equipement.class);
                    equipement.setId(fe.getEquipementId());
                    equipement.setNoteProduit(NoteProduit.toText(fe.getNoteProduit()));

                    String equipementId = fe.getEquipementId();
                    if (equipementId != null && !equipementId.isEmpty()) {
                        Optional<Equipement> realProduct = equipementRepository.findById(equipementId);

                        if (realProduct.isPresent()) {
                            equipement.setDeleteAt(realProduct.get().getDeleteAt());
                            applyCatalogueCodeProduit(equipement, realProduct.get());
                        } else {
                            equipement.setDeleteAt(fe.getDeleteAt() != null ? fe.getDeleteAt() : OffsetDateTime.now());
                        }
                    }

                    return equipement;
                })
                .toList();

        // Build and return the DTO
        return NouveauPayementDTO.builder()
                .facture(facture)
                .payementHistorie(payementHistorie)
                .client(facture.getClient())
                .equipements(equipements)
                .build();
    }

    /**
     * Antidates a facture: rewrites its date to {@code newDate} on the facture row,
     * on each of its facture_equipements, on the mouvement_stock rows of its sale,
     * on its transactions, and on the accounting rows ({@code compta_ecriture} and
     * {@code compta_saisie} whose {@code numero_dossier} is the facture id).
     * The updates are native SQL; a backdate-audit row is appended.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Facture antidaterFacture(String id, OffsetDateTime newDate, String userId) {
        // The id and the new date are required, and the date may not be later than the server's
        // current time.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la facture est requis");
        }
        if (newDate == null) {
            throw new IllegalArgumentException("La nouvelle date est requise");
        }
        if (newDate.isAfter(OffsetDateTime.now())) {
            throw new IllegalArgumentException("La date d'antidatage ne peut pas être dans le futur");
        }

        // Only live invoices can be backdated.
        Facture facture = factureRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + id));

        // The old date is kept for the audit row.
        OffsetDateTime oldDate = facture.getCreateAt();
        String structureId = facture.getStructureId();
        // Sale stock movements are matched by apiObjetId, or by the invoice id when apiObjetId is
        // null or blank.
        String apiObjetId = (facture.getApiObjetId() == null || facture.getApiObjetId().isBlank())
                ? facture.getId() : facture.getApiObjetId();

        // The updates run as native SQL, so the facture entity loaded above keeps its old dates
        // until the persistence context is cleared below.
        entityManager.createNativeQuery(
                "UPDATE facture SET create_at = :d, update_at = :d WHERE id = :id")
                .setParameter("d", newDate).setParameter("id", id).executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE facture_equipement SET create_at = :d, update_at = :d WHERE facture_id = :id")
                .setParameter("d", newDate).setParameter("id", id).executeUpdate();
        // Only 'vente' movements are moved; deleteFacture and rectificative movements keep their
        // dates.
        entityManager.createNativeQuery(
                "UPDATE mouvement_stock SET create_at = :d, update_at = :d "
                        + "WHERE api_objet_id = :apiObjetId AND structure_id = :structureId "
                        + "AND mouvement_raison_type = 'vente'")
                .setParameter("d", newDate).setParameter("apiObjetId", apiObjetId)
                .setParameter("structureId", structureId).executeUpdate();
        // Transactions liées à la facture
        entityManager.createNativeQuery(
                "UPDATE transaction SET create_at = :d, update_at = :d WHERE facture_id = :id")
                .setParameter("d", newDate).setParameter("id", id).executeUpdate();

        // Écritures comptables rattachées par numéro de dossier
        entityManager.createNativeQuery(
                "UPDATE compta_ecriture SET date_operation = :d WHERE numero_dossier = :id")
                .setParameter("d", newDate).setParameter("id", id).executeUpdate();
        // Accounting rows are tied to the invoice by numero_dossier equal to its id, and only
        // their date_operation changes.
        entityManager.createNativeQuery(
                "UPDATE compta_saisie SET date_operation = :d WHERE numero_dossier = :id")
                .setParameter("d", newDate).setParameter("id", id).executeUpdate();

        // One audit row per backdating, with source "LISTE", the old and new dates and the acting
        // user id passed in.
        FactureBackdateAudit audit = new FactureBackdateAudit();
        audit.setFactureId(id);
        audit.setFactureReference(facture.getReference());
        audit.setStructureId(structureId);
        audit.setUserId(userId);
        audit.setOldDate(oldDate);
        audit.setNewDate(newDate);
        audit.setSource("LISTE");
        audit.setModifiedAt(OffsetDateTime.now());
        factureBackdateAuditRepository.save(audit);

        // flush writes the pending audit insert before clear detaches the outdated facture;
        // without it, clear could drop that insert, and the reload below reads the new dates.
        entityManager.flush();
        entityManager.clear();
        // If the reload finds nothing, the entity loaded before the updates is returned instead.
        Facture updated = factureRepository.findByIdAndDeleteAtIsNull(id).orElse(facture);
        hydratateFacture(updated);
        return updated;
    }
}
