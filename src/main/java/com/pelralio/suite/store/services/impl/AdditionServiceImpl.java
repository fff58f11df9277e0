/*
 * Records sales additions per structure and keeps each sold line as a separate AdditionEquipements
 * snapshot row that points back to the addition through its additionId. The create and update
 * paths validate the payload and save the Addition. persistAdditionEquipements then replaces all
 * of that addition's snapshot rows. The read paths load additions from the repository.
 * hydrateEquipements rebuilds the equipements list from the snapshot rows, and hydrateClient
 * attaches the client; the date search also runs hydrateInvoice. The class-level @Transactional
 * runs each public method in one Spring transaction, so the addition save and the snapshot
 * replacement commit or roll back together.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.AdditionEquipements;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.AdditionEquipementRepository;
import com.pelralio.suite.store.repositories.AdditionRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.AdditionService;
import com.pelralio.suite.store.services.ClientService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.PannierService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.support.NoteProduit;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class AdditionServiceImpl implements AdditionService {

    /**
     * Additions are read through the lookups ending in DeleteAtIsNull. The Specification search
     * adds its own deleteAt-is-null predicate instead.
     */
    @Autowired
    private AdditionRepository additionRepository;

    @Autowired
    private PannierService pannierService;

    /**
     * Snapshot rows are linked to an addition only by additionId. Every write that touches them
     * deletes the old rows and inserts new ones, and every read rebuilds Equipement objects from
     * them.
     */
    @Autowired
    private AdditionEquipementRepository additionEquipementRepository;

    @Autowired
    StructureService structureService;

    @Autowired
    EquipementService equipementService;

    /**
     * Used only to store the zeroed remaining quantity of the equipements created for
     * SERVICE_DIRECT lines before they are soft-deleted.
     */
    @Autowired
    EquipementRepository equipementRepository;

    /**
     * Used only by hydrateInvoice, which calls the lookup variant that also returns deleted
     * invoices.
     */
    @Autowired
    FactureService factureService;

    @Autowired
    ClientService clientService;

    @Override
    public Addition createAddition(Addition addition) {
        // Collects the equipements created for SERVICE_DIRECT lines so they can be emptied and
        // soft-deleted once the snapshot rows exist.
        List<Equipement> equipementCreatedList = new java.util.ArrayList<>();
        if (addition == null) {
            throw new IllegalArgumentException("Le corps de la requete est requis");
        }
        if (addition.getStructureId() == null || addition.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Only SERVICE_DIRECT lines create a new equipement. All other lines go straight into the
        // snapshot. The addition's vendeurId is passed as the employee for the stock movement.
        if (addition.getEquipements() != null) {
            for (Equipement eq : addition.getEquipements()) {
                if (eq.getEquipementType() == EquipementType.SERVICE_DIRECT) {
                    equipementCreatedList.add(createServiceDirectVente(eq, addition.getVendeurId()));
                }
            }
        }

        String prefix = "ADD";
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // nextInt's upper bound is exclusive, so the suffix is always five digits, from 10000 to
        // 99999.
        int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000);

        // Gives a reference shaped like ADD-yyyyMMdd-48213. It always replaces any reference sent
        // in the payload.
        String format = prefix + "-" + date + "-" + randomNumber;
        addition.setReference(format);
        Pannier panier = addition.getPanier();
        // The basket's session id is copied only when it is non-blank. Otherwise any
        // currentSessionId already present on the payload is kept.
        if (panier != null && panier.getCurrentSessionId() != null && !panier.getCurrentSessionId().isBlank()) {
            addition.setCurrentSessionId(panier.getCurrentSessionId());
        }
        // createAt and updateAt come from two separate now() calls, so they can differ by a few
        // microseconds.
        addition.setCreateAt(OffsetDateTime.now());
        addition.setUpdateAt(OffsetDateTime.now());

        // The addition must be saved before the snapshot rows are built, because each row takes
        // its additionId from savedAddition.getId().
        Addition savedAddition = additionRepository.save(addition);
        // savedAddition supplies the id and the original payload supplies the line items to
        // snapshot.
        persistAdditionEquipements(savedAddition, addition);
        // Les equipements vente libre crees pour la vente sont vides puis supprimes (soft delete)
        for (Equipement eq : equipementCreatedList) {
            // This runs after persistAdditionEquipements, so the snapshot keeps the quantities as
            // sold rather than zero. The save comes before the soft delete so the zero is stored
            // on the equipement.
            eq.setQteRestante(0.0);
            equipementRepository.save(eq);
            equipementService.softDeleteEquipement(eq.getId());
        }
        // The returned addition's equipements are rebuilt from the snapshot rows. Any null text
        // fields therefore come back as "" and null numbers as 0.0.
        return hydrateClient(hydrateEquipements(savedAddition));
    }

    /**
     * Finds the VAT rate for the equipement's structure and applies the direct-service pricing to
     * the payload equipement in place. It then creates the equipement with a stock movement
     * attributed to employeId and returns the created equipement.
     */
    private Equipement createServiceDirectVente(Equipement equipement, String employeId) {
        log.info("equipement vente libre (SERVICE_DIRECT) : {}", equipement.getName());

        log.info("mouvement de stock à créer pour l'équipement {}", equipement.getName());

        // If the structure's tva is 18, tvaPercent is 18.0. A blank structureId, or a structure
        // that is not found, gives 0.0, and for a blank id no lookup is made.
        double tvaPercent = (equipement.getStructureId() != null && !equipement.getStructureId().isBlank())
                ? structureService.getStructureById(equipement.getStructureId())
                .map(Structure::getTva)
                .orElse(0.0)
                : 0.0;
        ServiceDirectPricing.apply(equipement, tvaPercent);
        return equipementService.createEquipementWithMouvementStock(equipement, employeId);
    }

    @Override
    public Addition updateAddition(Addition addition) {
        if (addition == null) {
            throw new IllegalArgumentException("Le corps de la requete est requis");
        }
        if (addition.getId() == null || addition.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'addition est requis pour la mise a jour");
        }

        // Soft-deleted additions are not found, so updating one throws EntityNotFoundException
        // just like an unknown id.
        Addition existingAddition = additionRepository.findByIdAndDeleteAtIsNull(addition.getId())
                .orElseThrow(() -> new EntityNotFoundException("Addition non trouvee avec l'ID: " + addition.getId()));

        // Merge partial payload : ne pas ecraser automatiquement les valeurs existantes avec null.
        existingAddition.setPanierId(addition.getPanierId() != null ? addition.getPanierId() : existingAddition.getPanierId());
        existingAddition.setFactureId(addition.getFactureId() != null ? addition.getFactureId() : existingAddition.getFactureId());
        existingAddition.setApiObjetId(addition.getApiObjetId() != null ? addition.getApiObjetId() : existingAddition.getApiObjetId());
        // structureId is the only field checked for blankness. A payload value of "  " keeps the
        // stored id, and "  s1 " is stored trimmed as "s1". The other fields check only for null,
        // so an empty string replaces the stored value.
        String incomingStructureId = firstNonBlank(addition.getStructureId(), null);
        existingAddition.setStructureId(incomingStructureId != null ? incomingStructureId : existingAddition.getStructureId());
        // Unlike createAddition, an update can overwrite the generated reference with the value in
        // the payload.
        existingAddition.setReference(addition.getReference() != null ? addition.getReference() : existingAddition.getReference());
        existingAddition.setClientId(addition.getClientId() != null ? addition.getClientId() : existingAddition.getClientId());
        existingAddition.setSpaceId(addition.getSpaceId() != null ? addition.getSpaceId() : existingAddition.getSpaceId());
        existingAddition.setVendeurId(addition.getVendeurId() != null ? addition.getVendeurId() : existingAddition.getVendeurId());
        existingAddition.setPrestataireId(addition.getPrestataireId() != null ? addition.getPrestataireId() : existingAddition.getPrestataireId());
        existingAddition.setMontantTotal(addition.getMontantTotal() != null ? addition.getMontantTotal() : existingAddition.getMontantTotal());
        existingAddition.setMontantTotalHt(addition.getMontantTotalHt() != null ? addition.getMontantTotalHt() : existingAddition.getMontantTotalHt());
        existingAddition.setResteApayer(addition.getResteApayer() != null ? addition.getResteApayer() : existingAddition.getResteApayer());
        existingAddition.setMontantRecu(addition.getMontantRecu() != null ? addition.getMontantRecu() : existingAddition.getMontantRecu());
        existingAddition.setMontantRemis(addition.getMontantRemis() != null ? addition.getMontantRemis() : existingAddition.getMontantRemis());
        existingAddition.setRemise(addition.getRemise() != null ? addition.getRemise() : existingAddition.getRemise());
        existingAddition.setCaisseUserId(addition.getCaisseUserId() != null ? addition.getCaisseUserId() : existingAddition.getCaisseUserId());
        existingAddition.setFactureStatus(addition.getFactureStatus() != null ? addition.getFactureStatus() : existingAddition.getFactureStatus());
        existingAddition.setDeliveryStatus(addition.getDeliveryStatus() != null ? addition.getDeliveryStatus() : existingAddition.getDeliveryStatus());
        existingAddition.setPayementTypes(addition.getPayementTypes() != null ? addition.getPayementTypes() : existingAddition.getPayementTypes());
        existingAddition.setDescription(addition.getDescription() != null ? addition.getDescription() : existingAddition.getDescription());
        existingAddition.setDateDeLivraison(addition.getDateDeLivraison() != null ? addition.getDateDeLivraison() : existingAddition.getDateDeLivraison());
        existingAddition.setSuiteDataVersion(addition.getSuiteDataVersion() != null ? addition.getSuiteDataVersion() : existingAddition.getSuiteDataVersion());
        // createAt and currentSessionId are never changed by an update.
        existingAddition.setUpdateAt(OffsetDateTime.now());

        Addition savedAddition = additionRepository.save(existingAddition);
        // A null equipements list leaves the snapshot rows untouched. An empty list deletes them
        // all and saves nothing, which clears the addition's lines.
        if (addition.getEquipements() != null) {
            persistAdditionEquipements(savedAddition, addition);
        }
        return hydrateClient(hydrateEquipements(savedAddition));
    }

    @Override
    public Page<Addition> getAllAddition(String structureId, Pageable pageable) {
        // A blank structureId throws instead of returning an empty page. Each result is hydrated
        // with its equipements and client, but not its invoice.
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        return additionRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable)
                .map(this::hydrateEquipements)
                .map(this::hydrateClient);
    }

    @Override
    public Page<Addition> findAllByCreateDateBetween(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, Pageable pageable
            , String filter) {

        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Les dates de debut et de fin sont requises");
        }

        // The intersection cast makes the lambda Serializable. All predicates are combined with
        // AND, so the structure, the non-deleted rule and the date window always apply.
        Specification<Addition> spec = (Specification<Addition> & java.io.Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            // JPA between is inclusive, so additions created exactly at startDate or at endDate
            // are both returned.
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));
            if (filter != null && !filter.trim().isEmpty()) {
                // The filter "AbC" becomes the pattern "%abc%". Each field is lowercased before
                // comparison, so a reference containing "ABC" matches. Surrounding spaces in the
                // filter are kept in the pattern.
                String filterPattern = "%" + filter.toLowerCase() + "%";
                // The five text fields are OR'ed, so a match in any one of them keeps the row.
                predicates.add(cb.or(cb.like(cb.lower(root.get("reference")), filterPattern),
                        cb.like(cb.lower(root.get("description")), filterPattern),
                        cb.like(cb.lower(root.get("factureId")), filterPattern),
                        cb.like(cb.lower(root.get("clientId")), filterPattern),
                        cb.like(cb.lower(root.get("panierId")), filterPattern)
                ));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // This is the only read path that also runs hydrateInvoice. The three hydrations run on
        // each element of the page.
        return additionRepository.findAll(spec, pageable)
                .map(this::hydrateEquipements)
                .map(this::hydrateInvoice)
                .map(this::hydrateClient);

    }

    @Override
    public Optional<Addition> getAdditionById(String id) {
        // A blank id throws. A missing or soft-deleted addition gives an empty Optional.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'addition est requis");
        }

        return additionRepository.findByIdAndDeleteAtIsNull(id)
                .map(this::hydrateEquipements)
                .map(this::hydrateClient);
    }

    @Override
    public List<Addition> findAllByPanierId(String panierId) {
        if (panierId == null || panierId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du panier est requis");
        }

        // Returns the non-deleted additions of the basket, each hydrated. The result of toList()
        // is unmodifiable.
        return additionRepository.findAllByPanierIdAndDeleteAtIsNull(panierId).stream()
                .map(this::hydrateEquipements)
                .map(this::hydrateClient)
                .toList();
    }

    @Override
    public List<Addition> findAllByCurrentSessionId(String currentSessionId) {
        if (currentSessionId == null || currentSessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de session est requis");
        }

        // Same pattern as findAllByPanierId, but keyed on the session id that createAddition
        // copies from the basket.
        return additionRepository.findAllByCurrentSessionIdAndDeleteAtIsNull(currentSessionId).stream()
                .map(this::hydrateEquipements)
                .map(this::hydrateClient)
                .toList();
    }

    @Override
    public void deleteAddition(String id) {
        // Performs a soft delete: only deleteAt is set, and the snapshot rows stay in place.
        // Deleting the same id a second time throws EntityNotFoundException, because the lookup
        // skips deleted rows.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'addition est requis");
        }

        Addition addition = additionRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Addition non trouvee avec l'ID: " + id));
        addition.setDeleteAt(OffsetDateTime.now());
        additionRepository.save(addition);
    }

    private Addition hydrateEquipements(Addition addition) {
        if (addition == null) {
            return null;
        }

        // Rows are loaded by additionId alone. The list order is whatever the repository returns.
        List<AdditionEquipements> additionEquipements = additionEquipementRepository.findAllByAdditionId(addition.getId());
        if (additionEquipements == null || additionEquipements.isEmpty()) {
            // List.of() is immutable, so callers cannot add to the equipements of an addition
            // without lines.
            addition.setEquipements(List.of());
            return addition;
        }

        List<Equipement> equipements = additionEquipements.stream()
                .map(this::mapAdditionEquipementToEquipement)
                .toList();
        addition.setEquipements(equipements);
        return addition;
    }

    /**
     * Charge la facture liee (factureId) dans le champ {@code hydratedInvoice}
     * de l'addition pour la serialisation sortante.
     *
     * <p>Best-effort : si factureId est null/blank ou si le chargement echoue,
     * hydratedInvoice est mis a null et on logge juste l'erreur.
     */
    private Addition hydrateInvoice(Addition addition) {
        if (addition == null) {
            return null;
        }
        String factureId = addition.getFactureId();
        if (factureId == null || factureId.trim().isEmpty()) {
            addition.setHydratedInvoice(null);
            return addition;
        }
        try {
            // Deleted invoices still hydrate through the WithDeleted lookup. When the Optional is
            // empty, ifPresent does nothing, so any hydratedInvoice already on the object is left
            // as it was.
            factureService.getFactureByIdWithDeleted(factureId)
                    .ifPresent(addition::setHydratedInvoice);
        } catch (Exception e) {
            log.warn("Impossible d'hydrater la facture {} pour l'addition {} : {}",
                    factureId, addition.getId(), e.getMessage());
            addition.setHydratedInvoice(null);
        }
        return addition;
    }

    /**
     * Charge le client (clientId) dans le champ {@code hydratedClient} pour la
     * serialisation sortante. Meme logique best-effort que {@link #hydrateInvoice}.
     */
    private Addition hydrateClient(Addition addition) {
        if (addition == null) {
            return null;
        }
        String clientId = addition.getClientId();
        if (clientId == null || clientId.trim().isEmpty()) {
            addition.setHydratedClient(null);
            return addition;
        }
        try {
            // As with the invoice, an empty Optional does not clear a hydratedClient that is
            // already set. Only a blank clientId or an exception sets it to null.
            clientService.justGetClientById(clientId)
                    .ifPresent(addition::setHydratedClient);
        } catch (Exception e) {
            log.warn("Impossible d'hydrater le client {} pour l'addition {} : {}",
                    clientId, addition.getId(), e.getMessage());
            addition.setHydratedClient(null);
        }
        return addition;
    }

    private void persistAdditionEquipements(Addition savedAddition, Addition additionPayload) {
        // Replace semantics: every existing row for the addition is deleted before the new ones
        // are built. Sending the same line twice in a payload produces two rows, not a merge.
        additionEquipementRepository.deleteByAdditionId(savedAddition.getId());
        List<AdditionEquipements> additionEquipements = buildAdditionEquipements(savedAddition, additionPayload);
        if (!additionEquipements.isEmpty()) {
            additionEquipementRepository.saveAll(additionEquipements);
        }
    }

    private List<AdditionEquipements> buildAdditionEquipements(Addition savedAddition, Addition additionPayload) {
        // A null or empty payload list yields no rows. Combined with the delete above, this leaves
        // the addition with no lines.
        List<Equipement> payloadEquipements = additionPayload.getEquipements();
        if (payloadEquipements == null || payloadEquipements.isEmpty()) {
            return List.of();
        }

        return payloadEquipements.stream()
                .map(eq -> mapEquipementToAdditionEquipement(savedAddition, eq))
                .toList();
    }

    /**
     * Builds the stored snapshot of one line. Null strings become "", null numbers become 0.0, and
     * null integer-like values become 0 through intValue(). A missing type becomes PRODUIT and
     * availableOnWeb becomes false unless it is explicitly TRUE. The snapshot therefore never
     * round-trips nulls.
     */
    private AdditionEquipements mapEquipementToAdditionEquipement(Addition addition, Equipement equipement) {
        AdditionEquipements additionEquipement = new AdditionEquipements();
        additionEquipement.setAdditionId(addition.getId());
        // The equipement id is kept only as a plain column. A line without an id is stored with ""
        // rather than being rejected.
        additionEquipement.setEquipementId(nonNull(equipement.getId()));
        additionEquipement.setQteSelectionne(defaultDouble(equipement.getQteSelectionne()));
        additionEquipement.setEquipementType(defaultEquipementType(equipement.getEquipementType()));

        additionEquipement.setApiObjetId(nonNull(equipement.getApiObjetId()));
        // The line's own structureId wins when it is non-blank, otherwise the addition's is used,
        // both trimmed. For example, a line value of " " with an addition value of "s1" gives
        // "s1". When both are blank the stored value is null.
        additionEquipement.setStructureId(firstNonBlank(equipement.getStructureId(), addition.getStructureId()));
        additionEquipement.setFourniseurId(nonNull(equipement.getFourniseurId()));
        additionEquipement.setCategoryId(nonNull(equipement.getCategoryId()));
        additionEquipement.setUniteId(nonNull(equipement.getUniteId()));
        additionEquipement.setGarantyId(nonNull(equipement.getGarantyId()));
        // A blank sourceId falls back to the equipement's own id. For example, a sourceId of ""
        // with an id of "e1" stores "e1".
        additionEquipement.setSourceId(nonNull(equipement.getSourceId(), equipement.getId()));

        additionEquipement.setName(nonNull(equipement.getName()));
        additionEquipement.setTrockName(nonNull(equipement.getTrockName()));
        additionEquipement.setSubCategory(nonNull(equipement.getSubCategory()));
        additionEquipement.setCodeBar(nonNull(equipement.getCodeBar()));
        additionEquipement.setCodeNPIU(nonNull(equipement.getCodeNPIU()));
        additionEquipement.setNumeroDeLot(nonNull(equipement.getNumeroDeLot()));

        additionEquipement.setNoteProduit(NoteProduit.toList(equipement.getNoteProduit()));
        additionEquipement.setQteInitial(defaultDouble(equipement.getQteInitial()));
        additionEquipement.setQteRestante(defaultDouble(equipement.getQteRestante()));
        additionEquipement.setQteAlertStock(defaultDouble(equipement.getQteAlertStock()));
        additionEquipement.setNbreVente(defaultDouble(equipement.getNbreVente()));
        additionEquipement.setNbreArticleVendu(defaultDouble(equipement.getNbreArticleVendu()));
        additionEquipement.setDescription(nonNull(equipement.getDescription()));
        additionEquipement.setCategory(nonNull(equipement.getCategory()));
        additionEquipement.setGaranty(nonNull(equipement.getGaranty()));
        additionEquipement.setUnite(nonNull(equipement.getUnite()));
        additionEquipement.setPrix(defaultDouble(equipement.getPrix()));
        additionEquipement.setPrixPromotion(defaultDouble(equipement.getPrixPromotion()));
        // These four values are copied as they are, nulls included, unlike the defaulted fields
        // around them.
        additionEquipement.setCostumPrix(equipement.getCostumPrix());
        additionEquipement.setRemisePrix(equipement.getRemisePrix());
        additionEquipement.setDebutPromotion(equipement.getDebutPromotion());
        additionEquipement.setFinPromotion(equipement.getFinPromotion());
        additionEquipement.setMargeProduit(defaultDouble(equipement.getMargeProduit()));
        additionEquipement.setAvailableOnWeb(Boolean.TRUE.equals(equipement.getAvailableOnWeb()));
        additionEquipement.setNombreLivree(defaultDouble(equipement.getNombreLivree()));
        additionEquipement.setPriority(equipement.getPriority() != null ? equipement.getPriority().intValue() : 0);
        additionEquipement.setUrlMedia(nonNull(equipement.getUrlMedia()));
        additionEquipement.setServiceRangeType(nonNull(equipement.getServiceRangeType()));
        // Copying the list means later changes to the payload's list do not alter the snapshot.
        additionEquipement.setDepartementList(equipement.getDepartementList() != null
                ? new ArrayList<>(equipement.getDepartementList()) : new ArrayList<>());
        additionEquipement.setAlertPeremption(equipement.getAlertPeremption() != null ? equipement.getAlertPeremption().intValue() : 0);
        additionEquipement.setPerimeAt(equipement.getPerimeAt());
        additionEquipement.setSuiteDataVersion(equipement.getSuiteDataVersion() != null ? equipement.getSuiteDataVersion().intValue() : 0);
        return additionEquipement;
    }

    /**
     * Rebuilds a detached Equipement from a snapshot row. Its id is the original equipement id,
     * not the snapshot row's id. The audit timestamps and deleteAt come from the snapshot row, so
     * they describe the row rather than the live equipement.
     */
    private Equipement mapAdditionEquipementToEquipement(AdditionEquipements additionEquipement) {
        Equipement equipement = new Equipement();
        equipement.setId(additionEquipement.getEquipementId());
        equipement.setApiObjetId(additionEquipement.getApiObjetId());
        equipement.setStructureId(additionEquipement.getStructureId());
        equipement.setFourniseurId(additionEquipement.getFourniseurId());
        equipement.setCategoryId(additionEquipement.getCategoryId());
        equipement.setUniteId(additionEquipement.getUniteId());
        equipement.setGarantyId(additionEquipement.getGarantyId());
        equipement.setSourceId(additionEquipement.getSourceId());

        equipement.setName(additionEquipement.getName());
        equipement.setTrockName(additionEquipement.getTrockName());
        equipement.setSubCategory(additionEquipement.getSubCategory());
        equipement.setCodeBar(additionEquipement.getCodeBar());
        equipement.setCodeNPIU(additionEquipement.getCodeNPIU());
        equipement.setNumeroDeLot(additionEquipement.getNumeroDeLot());

        // NoteProduit converts the stored list back to text, mirroring the NoteProduit.toList call
        // used when the snapshot is written.
        equipement.setNoteProduit(NoteProduit.toText(additionEquipement.getNoteProduit()));
        equipement.setQteSelectionne(additionEquipement.getQteSelectionne());
        equipement.setQteInitial(additionEquipement.getQteInitial());
        equipement.setQteRestante(additionEquipement.getQteRestante());
        equipement.setQteAlertStock(additionEquipement.getQteAlertStock());
        equipement.setNbreVente(additionEquipement.getNbreVente());
        equipement.setNbreArticleVendu(additionEquipement.getNbreArticleVendu());
        equipement.setDescription(additionEquipement.getDescription());
        equipement.setCategory(additionEquipement.getCategory());
        equipement.setGaranty(additionEquipement.getGaranty());
        equipement.setUnite(additionEquipement.getUnite());
        equipement.setPrix(additionEquipement.getPrix());
        equipement.setPrixPromotion(additionEquipement.getPrixPromotion());
        equipement.setCostumPrix(additionEquipement.getCostumPrix());
        equipement.setRemisePrix(additionEquipement.getRemisePrix());
        equipement.setDebutPromotion(additionEquipement.getDebutPromotion());
        equipement.setFinPromotion(additionEquipement.getFinPromotion());
        equipement.setMargeProduit(additionEquipement.getMargeProduit());
        equipement.setAvailableOnWeb(additionEquipement.getAvailableOnWeb());
        equipement.setNombreLivree(additionEquipement.getNombreLivree());
        equipement.setPriority(additionEquipement.getPriority());
        equipement.setUrlMedia(additionEquipement.getUrlMedia());
        equipement.setServiceRangeType(additionEquipement.getServiceRangeType());
        equipement.setDepartementList(additionEquipement.getDepartementList() != null
                ? new ArrayList<>(additionEquipement.getDepartementList()) : new ArrayList<>());
        equipement.setAlertPeremption(additionEquipement.getAlertPeremption());
        equipement.setPerimeAt(additionEquipement.getPerimeAt());
        equipement.setEquipementType(additionEquipement.getEquipementType());
        equipement.setSuiteDataVersion(additionEquipement.getSuiteDataVersion());
        equipement.setCreateAt(additionEquipement.getCreateAt());
        equipement.setUpdateAt(additionEquipement.getUpdateAt());
        equipement.setDeleteAt(additionEquipement.getDeleteAt());
        return equipement;
    }

    private String nonNull(String value) {
        // Maps only null to "". A blank string is returned unchanged.
        return value != null ? value : "";
    }

    /**
     * Treats blank as missing, unlike the one-argument form. For example, ("  ", "e1") gives "e1",
     * ("  ", null) gives "", and the chosen value is not trimmed.
     */
    private String nonNull(String value, String fallback) {
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return fallback != null ? fallback : "";
    }

    /**
     * Returns the first non-blank argument trimmed, or null when both are blank. For example, ("
     * s1 ", "s2") gives "s1" and (" ", null) gives null.
     */
    private String firstNonBlank(String value, String fallback) {
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        if (fallback != null && !fallback.trim().isEmpty()) {
            return fallback.trim();
        }
        return null;
    }

    /**
     * Used when writing snapshot rows, so a missing quantity or price is stored as 0.0 rather than
     * null.
     */
    private Double defaultDouble(Double value) {
        return value != null ? value : 0.0;
    }

    private EquipementType defaultEquipementType(EquipementType equipementType) {
        // A line sent without a type is stored as a PRODUIT line.
        return equipementType != null ? equipementType : EquipementType.PRODUIT;
    }

}
