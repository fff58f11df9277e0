/*
 * Manages quotes (DevisClient) for a structure. It creates and updates them with a generated
 * reference and a resolved client, lists and filters them through DevisSpecification, sums paid
 * and unpaid totals, soft-deletes them, and replaces their equipment lines. insertDevisEquipements
 * rebuilds the lines wholesale: it deletes every DevisEquipement of the quote, resolves each
 * incoming Equipement to a catalogue item or to a refreshed or new direct-service item, and copies
 * that item's fields into a new line. Direct-service items made for a line are saved with zero
 * remaining stock and then soft-deleted, so they live on only as the line's reference.
 * ensurePersistedClient runs before each quote save and leaves only clientId set on the quote.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.models.DevisEquipement;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.enums.DevisStatus;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.DevisEquipementRepository;
import com.pelralio.suite.store.repositories.DevisRepository;
import com.pelralio.suite.store.repositories.EquipementDeclinaisonRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.DevisService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.VenteService;
import com.pelralio.suite.store.specifications.DevisSpecification;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Slf4j
public class DevisServiceImpl implements DevisService {

    @Autowired
    private DevisRepository devisRepository;

    @Autowired
    private DevisEquipementRepository devisEquipementRepository;

    @Autowired
    private EquipementService equipementService;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private ModelMapper modelMapper;

    /**
     * Used directly for the bulk JPQL delete of lines and for the criteria query that builds the
     * list totals.
     */
    @Autowired
    private EntityManager entityManager;

    @Autowired
    private VenteService venteService;

    @Autowired
    private ClientRepository clientRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private EquipementDeclinaisonRepository equipementDeclinaisonRepository;

    @Autowired
    private StructureService structureService;

    private void hydratateDevis(DevisClient devis) {
        if (devis == null) return;
    }

    private void hydrateDevisList(List<DevisClient> devisClients) {
        if (devisClients == null || devisClients.isEmpty()) return;
        devisClients.forEach(this::hydratateDevis);
    }

    /**
     * Returns the same page instance it received, including a null or empty page, after each
     * element has been passed through hydrateDevisList.
     */
    private Page<DevisClient> hydrateDevisPage(Page<DevisClient> page) {
        if (page == null || !page.hasContent()) return page;
        hydrateDevisList(page.getContent());
        return page;
    }

    /**
     * Crée un nouveau devis
     */
    @Override
    public DevisClient createDevis(DevisClient devis) {
        // 1. Valider la structureId
        if (devis.getStructureId() == null || devis.getStructureId().trim().isEmpty()) {
            // A blank value is rejected like a null one, because ensurePersistedClient scopes its
            // client lookups and any new prospect by this structure id.
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // 2. Générer la référence unique
        String prefix = "DEV";
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The upper bound of nextInt is exclusive, so the suffix runs from 10000 to 99999 and
        // always has five digits, giving references of the form DEV-yyyyMMdd-NNNNN.
        int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000);
        String format = prefix + "-" + date + "-" + randomNumber;

        // 3. Initialiser la référence et les dates
        devis.setReference(format);
        devis.setCreateAt(OffsetDateTime.now());
        devis.setUpdateAt(OffsetDateTime.now());

        // Must run before save so the stored quote carries a resolved clientId and no embedded
        // Client object.
        ensurePersistedClient(devis);

        return devisRepository.save(devis);
    }

    /**
     * Résout le client à associer au devis :
     * - si {@code clientId} est fourni et existe, on s'y rattache ;
     * - sinon, on évite de créer un doublon en recherchant un client existant
     *   (par téléphone d'abord, puis par nom exact) dans la même structure ;
     * - à défaut, on crée un nouveau {@link Client} simple (PROSPECT / PARTICULIER)
     *   alimenté seulement par les informations saisies dans le devis.
     */
    private void ensurePersistedClient(DevisClient devis) {
        // Resolution order is: the explicit clientId, then a phone match, then an exact name
        // match, and a new prospect only when all of these fail. Each path that returns clears
        // devis.client.
        Client incoming = devis.getClient();
        if (devis.getClientId() != null && !devis.getClientId().isBlank()) {
            // The id is trimmed, and a soft-deleted client does not count as found. When the
            // client is not found, control falls through to matching on the typed details, and the
            // given clientId stays as it was unless a later branch replaces it.
            Optional<Client> existing = clientRepository.findByIdAndDeleteAtIsNull(devis.getClientId().trim());
            if (existing.isPresent()) {
                devis.setClientId(existing.get().getId());
                devis.setClient(null);
                return;
            }
        }

        // Null fields become empty strings so the blank checks below need no null handling.
        String phone = incoming != null && incoming.getTelephone() != null
                ? incoming.getTelephone().trim()
                : "";
        String name = incoming != null && incoming.getNomComplet() != null
                ? incoming.getNomComplet().trim()
                : "";
        String email = incoming != null && incoming.getEmail() != null
                ? incoming.getEmail().trim()
                : "";

        // With no name, phone or email there is nothing to match or create, so no client is made
        // and clientId is left unchanged.
        if (name.isBlank() && phone.isBlank() && email.isBlank()) {
            devis.setClient(null);
            return;
        }

        // A missing name is filled from the phone, or else from the email. For example, name ""
        // and phone " 123 " give phone "123" and name "123".
        if (name.isBlank()) {
            name = !phone.isBlank() ? phone : email;
        }

        String structureId = devis.getStructureId();

        if (!phone.isBlank()) {
            // The lookup is scoped to the quote's structure, and when several clients match, the
            // first one in the list is used.
            List<Client> byPhone = clientRepository.findByStructureIdAndTelephoneLoose(structureId, phone);
            if (!byPhone.isEmpty()) {
                Client found = byPhone.get(0);
                devis.setClientId(found.getId());
                devis.setClient(null);
                return;
            }
        }

        if (!name.isBlank()) {
            // This is an exact match on the trimmed name within the structure, ignoring
            // soft-deleted clients. It is also reached with the phone or email as the name when no
            // name was typed.
            Optional<Client> byName = clientRepository.findByStructureIdAndNomCompletAndDeleteAtIsNull(
                    structureId,
                    name);
            if (byName.isPresent()) {
                Client found = byName.get();
                // A name match that has no phone stored is given the typed phone, so a later phone
                // lookup can find it.
                if ((found.getTelephone() == null || found.getTelephone().isBlank()) && !phone.isBlank()) {
                    found.setTelephone(phone);
                    found.setUpdateAt(OffsetDateTime.now());
                    clientRepository.save(found);
                }
                devis.setClientId(found.getId());
                devis.setClient(null);
                return;
            }
        }

        Client prospect = new Client();
        prospect.setStructureId(structureId);
        // A null apiObjetId is stored as an empty string on the new client.
        prospect.setApiObjetId(devis.getApiObjetId() != null ? devis.getApiObjetId() : "");
        prospect.setNomComplet(name);
        prospect.setTelephone(phone);
        prospect.setEmail(email);
        prospect.setClientType(ClientType.PARTICULIER);
        prospect.setClientStatus(ClientStatus.PROSPECT);
        prospect.setCreateAt(OffsetDateTime.now());
        prospect.setUpdateAt(OffsetDateTime.now());
        Client saved = clientRepository.save(prospect);
        devis.setClientId(saved.getId());
        devis.setClient(null);
    }

    /**
     * Recherche les devis avec pagination et filtres
     */
    @Override
    public Page<DevisClient> findAllFacturesByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String filter,
            List<String> categoryIds,
            List<String> departementIds,
            List<String> userIds,
            List<String> clientIds,
            List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions,
            List<ColumnFilterDTO> columnFilters,
            Pageable pageable) {
        // Utiliser les Specifications pour générer la requête
        Specification<DevisClient> spec = DevisSpecification.findByDateRangeWithFilters(
                structureId, startDate, endDate, filter,
                categoryIds, departementIds, userIds, clientIds, fournisseurIds,
                typeFilterOptions, columnFilters);
        // Filtering, sorting and paging are all done by the repository. Only the page content goes
        // through hydration.
        Page<DevisClient> devisClients = devisRepository.findAll(spec, pageable);
        return hydrateDevisPage(devisClients);
    }

    /** Sommes « encaissé » (DevisStatus.PAYE) / « non encaissé » (ni DevisStatus.PAYE ni DevisStatus.REJETE). */
    @Override
    public ListFinancialStatsDTO getDevisListStats(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, String filter, List<String> categoryIds, List<String> departementIds,
            List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions, List<ColumnFilterDTO> columnFilters) {
        // The totals use the same specification as the list, so they cover every matching row, not
        // just the current page.
        Specification<DevisClient> spec = DevisSpecification.findByDateRangeWithFilters(
                structureId, startDate, endDate, filter,
                categoryIds, departementIds, userIds, clientIds, fournisseurIds,
                typeFilterOptions, columnFilters);

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Object[]> query = cb.createQuery(Object[].class);
        Root<DevisClient> root = query.from(DevisClient.class);

        // A specification may return a null predicate. The guard below then leaves the query
        // without a WHERE clause.
        Predicate basePredicate = spec.toPredicate(root, query, cb);

        // Each row adds its montantTotal to the paid sum only when its status is PAYE. For
        // example, rows PAYE 100, REJETE 50 and another status 30 give paid 100 and unpaid 30.
        Expression<Double> encaisseExpr = cb.<Double>selectCase()
                .when(cb.equal(root.get("devisStatus"), DevisStatus.PAYE), root.<Double>get("montantTotal"))
                .otherwise(0.0);
        // A null devisStatus makes both SQL comparisons unknown, so such a row falls to otherwise
        // and adds 0 to both sums.
        Expression<Double> nonEncaisseExpr = cb.<Double>selectCase()
                .when(
                        cb.and(
                                cb.notEqual(root.get("devisStatus"), DevisStatus.PAYE),
                                cb.notEqual(root.get("devisStatus"), DevisStatus.REJETE)),
                        root.<Double>get("montantTotal"))
                .otherwise(0.0);

        // SUM over zero rows is NULL in SQL, so coalesce turns an empty selection into 0.0 for
        // each total.
        query.multiselect(
                cb.coalesce(cb.sum(encaisseExpr), 0.0),
                cb.coalesce(cb.sum(nonEncaisseExpr), 0.0));
        if (basePredicate != null) {
            query.where(basePredicate);
        }

        // An aggregate with no GROUP BY yields exactly one row, so getSingleResult does not fail
        // on an empty selection.
        Object[] result = entityManager.createQuery(query).getSingleResult();
        return new ListFinancialStatsDTO(
                toDouble(result[0]),
                toDouble(result[1]));
    }

    /**
     * Accepts whatever numeric type the provider returns for the sums. Null and non-numeric values
     * both count as 0.0.
     */
    private static double toDouble(Object value) {
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return 0.0;
    }

    /**
     * Récupère tous les devis d'une structure avec pagination
     */
    @Override
    public Page<DevisClient> findAllDevis(String structureId, Pageable pageable) {
        Page<DevisClient> devisClients = devisRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
        return hydrateDevisPage(devisClients);
    }

    /**
     * Recherche les devis par plage de dates de création
     */
    @Override
    public Page<DevisClient> findAllDevissByCreateDateBetween(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, Pageable pageable) {
        // Unlike findAllDevis, this page is returned directly without going through
        // hydrateDevisPage.
        return devisRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pageable);
    }

    /**
     * Récupère les équipements d'un devis
     */
    @Override
    public List<Equipement> findDevisEquipements(String devisId) {
        // All lines of the quote are loaded, and soft-deleted ones are dropped in memory by the
        // filter below.
        List<DevisEquipement> devisEquipements = devisEquipementRepository.findAllByDevisId(devisId);
        return devisEquipements.stream()
                .filter(de -> de.getDeleteAt() == null)
                .map(de -> {
                    // ModelMapper copies the matching fields first. The setters that follow then
                    // fix the key fields explicitly, so the returned id is the line's
                    // equipementId, not the line's own id.
                    Equipement equipement = modelMapper.map(de, Equipement.class);
                    equipement.setId(de.getEquipementId());
                    equipement.setAlertPeremption(de.getAlertPeremption());
                    equipement.setApiObjetId(de.getApiObjetId());
                    equipement.setAvailableOnWeb(de.getAvailableOnWeb());
                    equipement.setCodeBar(de.getCodeBar());
                    equipement.setCreateAt(de.getCreateAt());
                    equipement.setDepartementList(de.getDepartementList());
                    equipement.setEquipementType(de.getEquipementType());
                    equipement.setMargeProduit(de.getMargeProduit());
                    equipement.setName(de.getName());
                    equipement.setNumeroDeLot(de.getNumeroDeLot());
                    equipement.setPrix(de.getPrix());
                    equipement.setQteInitial(de.getQteInitial());
                    equipement.setQteRestante(de.getQteRestante());
                    equipement.setQteSelectionne(de.getQteSelectionne());
                    equipement.setServiceRangeType(de.getServiceRangeType());
                    equipement.setSourceId(de.getSourceId());
                    equipement.setStructureId(de.getStructureId());
                    equipement.setSuiteDataVersion(de.getSuiteDataVersion());
                    equipement.setDevisId(de.getDevisId());
                    equipement.setCostumPrix(de.getCostumPrix());
                    equipement.setMontantMainOeuvre(de.getMontantMainOeuvre());
                    // Reporte la déclinaison portée par la ligne.
                    equipement.setDeclinaisonId(de.getDeclinaisonId());
                    return equipement;
                })
                .collect(Collectors.toList());
    }

    /**
     * Replaces nulls with empty strings, zeros, false, PRODUIT and an empty list. It is called
     * only before createEquipement, on the branch where a catalogue id was not found.
     */
    private void sanitizeEquipement(Equipement equipement) {
        if (equipement.getApiObjetId() == null) equipement.setApiObjetId("");
        if (equipement.getFourniseurId() == null) equipement.setFourniseurId("");
        if (equipement.getCategoryId() == null) equipement.setCategoryId("");
        if (equipement.getUniteId() == null) equipement.setUniteId("");
        if (equipement.getGarantyId() == null) equipement.setGarantyId("");
        if (equipement.getSourceId() == null) equipement.setSourceId("");
        if (equipement.getName() == null) equipement.setName("");
        if (equipement.getTrockName() == null) equipement.setTrockName("");
        if (equipement.getSubCategory() == null) equipement.setSubCategory("");
        if (equipement.getCodeBar() == null) equipement.setCodeBar("");
        if (equipement.getCodeNPIU() == null) equipement.setCodeNPIU("");
        if (equipement.getNumeroDeLot() == null) equipement.setNumeroDeLot("");
        if (equipement.getDescription() == null) equipement.setDescription("");
        if (equipement.getCategory() == null) equipement.setCategory("");
        if (equipement.getGaranty() == null) equipement.setGaranty("");
        if (equipement.getUnite() == null) equipement.setUnite("");
        if (equipement.getUrlMedia() == null) equipement.setUrlMedia("");
        if (equipement.getServiceRangeType() == null) equipement.setServiceRangeType("");

        if (equipement.getQteSelectionne() == null) equipement.setQteSelectionne(0.0);
        if (equipement.getQteInitial() == null) equipement.setQteInitial(0.0);
        if (equipement.getQteRestante() == null) equipement.setQteRestante(0.0);
        if (equipement.getQteAlertStock() == null) equipement.setQteAlertStock(0.0);
        if (equipement.getNbreVente() == null) equipement.setNbreVente(0.0);
        if (equipement.getNbreArticleVendu() == null) equipement.setNbreArticleVendu(0.0);
        if (equipement.getPrix() == null) equipement.setPrix(0.0);
        if (equipement.getMargeProduit() == null) equipement.setMargeProduit(0.0);
        if (equipement.getAvailableOnWeb() == null) equipement.setAvailableOnWeb(false);
        if (equipement.getNombreLivree() == null) equipement.setNombreLivree(0.0);
        if (equipement.getPriority() == null) equipement.setPriority(0);
        if (equipement.getAlertPeremption() == null) equipement.setAlertPeremption(0);

        if (equipement.getEquipementType() == null) {
            equipement.setEquipementType(com.pelralio.suite.store.models.enums.EquipementType.PRODUIT);
        }
        if (equipement.getDepartementList() == null) {
            equipement.setDepartementList(new ArrayList<>());
        }
    }

    /**
     * Insère ou met à jour les équipements d'un devis
     */
    @Override
    public List<DevisEquipement> insertDevisEquipements(String devisId, List<Equipement> equipements) {
        // This is a hard delete of every line of the quote, soft-deleted ones included, so the
        // incoming list fully replaces the previous lines.
        entityManager.createQuery("DELETE FROM DevisEquipement de WHERE de.devisId = :devisId")
                .setParameter("devisId", devisId)
                .executeUpdate();
        // A bulk JPQL delete bypasses the persistence context. Flushing and then clearing keeps
        // already-managed line entities from being written back or served stale later in this
        // transaction.
        entityManager.flush();
        entityManager.clear();

        // The quote is reloaded after the clear. If it is missing, the RuntimeException rolls back
        // the delete above.
        final DevisClient devisClient = devisRepository.findById(devisId)
                .orElseThrow(() -> new RuntimeException("DevisClient not found with id: " + devisId));

        // The quote's labour amount is copied onto every line, whatever montantMainOeuvre the
        // incoming equipment carries.
        final Double montantMainOeuvreFromDevis = devisClient.getMontantMainOeuvre();

        List<DevisEquipement> devisEquipements = equipements.stream()
                .map(equipement -> {
                    // Items without a structure inherit the quote's structure before any lookup
                    // runs.
                    if (equipement.getStructureId() == null || equipement.getStructureId().isBlank()) {
                        equipement.setStructureId(devisClient.getStructureId());
                    }

                    final Equipement actualEquipement;
                    boolean hasId = equipement.getId() != null && !equipement.getId().isBlank();
                    // There are three cases. An id with a non-direct-service type goes to the
                    // catalogue lookup. An id with the DEVIS_SERVICE_DIRECT type refreshes or
                    // recreates a direct-service item. No id always creates a new direct-service
                    // item.
                    boolean venteLibre = !hasId
                            || equipement.getEquipementType() == EquipementType.DEVIS_SERVICE_DIRECT;

                    if (hasId && !venteLibre) {
                        Optional<Equipement> optionalEquipement = equipementService.findByIdAndStructureId(
                                equipement.getId(),
                                equipement.getStructureId());

                        // When the id is unknown in this structure, a copy is created with a fresh
                        // id and then deleted straight away through deleteEquipement with an empty
                        // motif. The line then points at that new id.
                        if (optionalEquipement.isEmpty()) {
                            try {
                                sanitizeEquipement(equipement);
                                equipement.setId(null);
                                actualEquipement = equipementService.createEquipement(equipement);
                                // Any failure in create or delete is rethrown as a
                                // RuntimeException, which rolls back the whole transaction.
                                equipementService.deleteEquipement(actualEquipement.getId(), "");
                            } catch (Exception e) {
                                throw new RuntimeException(
                                        "Failed to create equipement: " + e.getMessage(), e);
                            }
                        } else if (optionalEquipement.get().getEquipementType() == EquipementType.DEVIS_SERVICE_DIRECT) {
                            actualEquipement = refreshDevisVenteLibre(
                                    optionalEquipement.get(),
                                    equipement,
                                    devisClient);
                        } else {
                            // A plain catalogue item is used as received, so the line copies the
                            // caller's values, not the stored ones.
                            actualEquipement = equipement;
                        }
                    } else if (hasId) {
                        // The structure id was already filled at the top of the map step, so
                        // firstNonBlank here mainly trims it.
                        Optional<Equipement> optionalEquipement = equipementService.findByIdAndStructureId(
                                equipement.getId(),
                                firstNonBlank(equipement.getStructureId(), devisClient.getStructureId()));
                        if (optionalEquipement.isPresent()
                                && optionalEquipement.get().getEquipementType() == EquipementType.DEVIS_SERVICE_DIRECT) {
                            actualEquipement = refreshDevisVenteLibre(
                                    optionalEquipement.get(),
                                    equipement,
                                    devisClient);
                        } else {
                            // The vente-libre id is unknown or not a direct-service item, so the
                            // id is cleared and a new direct-service item is created instead.
                            equipement.setId(null);
                            actualEquipement = createDevisVenteLibre(equipement, devisClient);
                        }
                    } else {
                        // No id at all: a new direct-service item is always created.
                        actualEquipement = createDevisVenteLibre(equipement, devisClient);
                    }

                    DevisEquipement de = new DevisEquipement();
                    de.setDevisId(devisId);
                    de.setEquipementId(actualEquipement.getId());
                    // A null selected quantity is stored on the line as 0.0.
                    de.setQteSelectionne(actualEquipement.getQteSelectionne() != null
                            ? actualEquipement.getQteSelectionne().doubleValue() : 0.0);
                    de.setAlertPeremption(actualEquipement.getAlertPeremption());
                    de.setApiObjetId(actualEquipement.getApiObjetId());
                    de.setAvailableOnWeb(actualEquipement.getAvailableOnWeb());
                    de.setCodeBar(actualEquipement.getCodeBar());
                    de.setCreateAt(actualEquipement.getCreateAt());
                    de.setDepartementList(actualEquipement.getDepartementList());
                    de.setEquipementType(actualEquipement.getEquipementType());
                    de.setMargeProduit(actualEquipement.getMargeProduit());
                    de.setName(actualEquipement.getName());
                    de.setNumeroDeLot(actualEquipement.getNumeroDeLot());
                    de.setPrix(actualEquipement.getPrix());
                    de.setQteInitial(actualEquipement.getQteInitial());
                    de.setQteRestante(actualEquipement.getQteRestante());
                    de.setServiceRangeType(actualEquipement.getServiceRangeType());
                    de.setSourceId(actualEquipement.getSourceId());
                    // Falls back to the quote's structure and trims it. The result is an empty
                    // string only when both values are blank.
                    de.setStructureId(firstNonBlank(
                            actualEquipement.getStructureId(),
                            devisClient.getStructureId()));
                    de.setSuiteDataVersion(actualEquipement.getSuiteDataVersion());
                    de.setCostumPrix(actualEquipement.getCostumPrix());
                    de.setMontantMainOeuvre(montantMainOeuvreFromDevis);
                    // Reporte la déclinaison choisie sur la ligne et le nom d'affichage.
                    appliquerDeclinaisonLigne(de, equipement, actualEquipement);
                    return de;
                })
                .collect(Collectors.toList());

        // Only the new lines saved here are returned. The filter drops any that carry a deleteAt.
        List<DevisEquipement> saved = devisEquipementRepository.saveAll(devisEquipements);
        return saved.stream().filter(de -> de.getDeleteAt() == null).collect(Collectors.toList());
    }

    private Equipement createDevisVenteLibre(Equipement equipement, DevisClient devisClient) {
        // A null quantity becomes 0.0, and that value is used for the selected and initial
        // quantities. Remaining stock is set to zero.
        Double qte = equipement.getQteSelectionne() != null
                ? equipement.getQteSelectionne().doubleValue()
                : 0.0;
        equipement.setId(null);
        equipement.setQteSelectionne(qte);
        equipement.setQteInitial(qte);
        equipement.setQteRestante(0.0);
        equipement.setEquipementType(EquipementType.DEVIS_SERVICE_DIRECT);
        // apiObjetId and structureId are overwritten from the quote, whatever the incoming item
        // carried.
        equipement.setApiObjetId(devisClient.getApiObjetId());
        equipement.setStructureId(devisClient.getStructureId());

        // The quote's seller id is passed along with the item for the direct-service creation.
        Equipement created = venteService.createServiceDirectVente(equipement, devisClient.getVendeurId());
        discardDevisVenteLibre(created);
        // The requested quantity is set again on the returned object after the discard step, so
        // the line built from it carries that quantity.
        created.setQteSelectionne(qte);
        return created;
    }

    /**
     * Les équipements créés pour une ligne de devis ne restent pas en stock : on remet
     * leur quantité restante à zéro puis on les supprime logiquement.
     */
    private void discardDevisVenteLibre(Equipement equipement) {
        // Items without an id are returned untouched, since nothing can be saved or deleted for
        // them.
        if (equipement == null || equipement.getId() == null || equipement.getId().isBlank()) {
            return;
        }

        // Remaining stock is saved as zero before the soft delete, so the item leaves no stock
        // behind.
        equipement.setQteRestante(0.0);
        equipementRepository.save(equipement);

        // An item that is already soft-deleted is not deleted a second time.
        if (equipement.getDeleteAt() == null) {
            equipementService.softDeleteEquipement(equipement.getId());
        }
    }

    private Equipement refreshDevisVenteLibre(
            Equipement stored,
            Equipement incoming,
            DevisClient devisClient) {
        // A null or blank incoming name keeps the stored name.
        if (incoming.getName() != null && !incoming.getName().isBlank()) {
            stored.setName(incoming.getName());
        }

        // A null incoming quantity falls back to the stored selected quantity. The initial
        // quantity follows it and remaining stock is reset to zero.
        Double qte = incoming.getQteSelectionne() != null
                ? incoming.getQteSelectionne()
                : stored.getQteSelectionne();
        stored.setQteSelectionne(qte);
        stored.setQteInitial(qte);
        stored.setQteRestante(0.0);
        // The custom price falls back to the incoming price, not the stored one.
        stored.setCostumPrix(incoming.getCostumPrix() != null
                ? incoming.getCostumPrix()
                : incoming.getPrix());
        // Price and margin take the incoming values even when those values are null.
        stored.setPrix(incoming.getPrix());
        stored.setMargeProduit(incoming.getMargeProduit());
        stored.setEquipementType(EquipementType.DEVIS_SERVICE_DIRECT);
        if (stored.getStructureId() == null || stored.getStructureId().isBlank()) {
            stored.setStructureId(devisClient.getStructureId());
        }

        // The VAT rate comes from the item's structure. It is 0.0 when the structure id is blank
        // or the structure is not found, and it is passed to ServiceDirectPricing.apply.
        double tva = 0.0;
        if (stored.getStructureId() != null && !stored.getStructureId().isBlank()) {
            tva = structureService.getStructureById(stored.getStructureId())
                    .map(Structure::getTva)
                    .orElse(0.0);
        }
        ServiceDirectPricing.apply(stored, tva);
        stored.setUpdateAt(OffsetDateTime.now());

        Equipement saved = equipementRepository.save(stored);
        // The refreshed item is saved, then its stock is zeroed and it is soft-deleted just like a
        // newly created direct-service item.
        discardDevisVenteLibre(saved);
        saved.setQteSelectionne(qte);
        return saved;
    }

    /**
     * Reporte la déclinaison choisie sur la ligne de devis et compose le nom affiché
     * à partir du nom catalogue et du libellé de la déclinaison.
     */
    private void appliquerDeclinaisonLigne(DevisEquipement ligne, Equipement recu, Equipement enregistre) {
        // With no declinaison id on the incoming item, the line carries none and its name is left
        // as already copied.
        String identifiant = recu == null ? null : recu.getDeclinaisonId();
        if (identifiant == null || identifiant.isBlank()) {
            ligne.setDeclinaisonId(null);
            return;
        }
        identifiant = identifiant.trim();
        String produitId = enregistre == null ? null : enregistre.getId();
        EquipementDeclinaison declinaison = equipementDeclinaisonRepository
                .findByIdAndDeleteAtIsNull(identifiant)
                .orElse(null);
        // The declinaison must exist, must not be deleted, and must belong to the item the line
        // points to. Otherwise the id is dropped and the name is left unchanged.
        if (declinaison == null || produitId == null || produitId.isBlank()
                || !produitId.equals(declinaison.getEquipementId())) {
            ligne.setDeclinaisonId(null);
            return;
        }
        ligne.setDeclinaisonId(declinaison.getId());
        // The catalogue name is read fresh from the repository, so a name typed on the incoming
        // item does not become the base when a stored name exists.
        String nomCatalogue = nomCatalogue(produitId);
        if (nomCatalogue == null || nomCatalogue.isBlank()) {
            // Sans nom catalogue, retire le libellé s'il est déjà suffixé au nom reçu.
            nomCatalogue = sansLibelleDejaPose(recu.getName(), declinaison.getLibelle());
        }
        // The final line name is built by EquipementDeclinaisonStockRules.nomLigne from the base
        // name and the declinaison label.
        ligne.setName(EquipementDeclinaisonStockRules.nomLigne(
                nomCatalogue,
                declinaison.getLibelle()));
    }

    private String nomCatalogue(String produitId) {
        // The lookup uses findById, so it also returns the name of a soft-deleted item.
        if (produitId == null || produitId.isBlank() || equipementRepository == null) {
            return null;
        }
        return equipementRepository.findById(produitId)
                .map(Equipement::getName)
                .orElse(null);
    }

    /**
     * Strips a trailing " · label" once. For example, "Chaise · Rouge" with label "Rouge" gives
     * "Chaise". An empty label returns the trimmed name unchanged.
     */
    private static String sansLibelleDejaPose(String nom, String libelle) {
        String base = nom == null ? "" : nom.trim();
        String suffixe = libelle == null ? "" : libelle.trim();
        String marque = " · " + suffixe;
        if (!suffixe.isEmpty() && base.endsWith(marque)) {
            return base.substring(0, base.length() - marque.length()).trim();
        }
        return base;
    }

    /**
     * Returns the first non-blank value, trimmed. For example, (" ", " s1 ") gives "s1", and two
     * blank values give "".
     */
    private String firstNonBlank(String value, String fallback) {
        if (value != null && !value.isBlank()) return value.trim();
        if (fallback != null && !fallback.isBlank()) return fallback.trim();
        return "";
    }

    /**
     * Récupère un devis par son ID
     */
    @Override
    public Optional<DevisClient> getFactureById(String id) {
        // Soft-deleted quotes are treated as absent, and a found quote goes through hydratateDevis
        // before it is returned.
        Optional<DevisClient> opt = devisRepository.findByIdAndDeleteAtIsNull(id);
        if (opt.isPresent()) {
            DevisClient d = opt.get();
            hydratateDevis(d);
            return Optional.of(d);
        }
        return opt;
    }

    /**
     * Met à jour un devis existant
     */
    @Override
    public DevisClient updateDevis(DevisClient devis) {
        // Vérifier que l'ID est fourni
        if (devis.getId() == null || devis.getId().trim().isEmpty()) {
            // Without an id there is no stored row to take the creation date from.
            throw new IllegalArgumentException("L'identifiant du devis est requis pour la mise à jour");
        }

        // Récupérer le devis existant pour préserver sa date de création
        DevisClient existingDevis = devisRepository.findById(devis.getId())
                .orElseThrow(() -> new EntityNotFoundException("Devis non trouvé avec l'ID: " + devis.getId()));

        // Préserver la date de création
        devis.setCreateAt(existingDevis.getCreateAt());

        // Mettre à jour la date de modification
        devis.setUpdateAt(OffsetDateTime.now());

        // The client is resolved again on each update, so new typed client details can link the
        // quote to another existing client or to a new prospect. Only createAt comes from the
        // stored row, and every other column takes the incoming value.
        ensurePersistedClient(devis);

        // Sauvegarder le devis mis à jour
        return devisRepository.save(devis);
    }

    /**
     * Supprime un devis (soft delete)
     */
    @Override
    public void deleteDevis(String id, String motif) {
        // findById also finds an already-deleted quote. Deleting it again overwrites its deletion
        // time, author and motif.
        DevisClient devis = devisRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Devis non trouvé avec l'ID: " + id));

        devis.setDeleteAt(OffsetDateTime.now());
        // The deleting user comes from the API security context and is stored as null when none is
        // present.
        devis.setDeletedBy(ApiSecurityContext.currentUserId().orElse(null));
        devis.setDeleteMotifDescription(motif);

        devisRepository.save(devis);
    }

    /**
     * Récupère les devis d'un client spécifique avec pagination
     */
    @Override
    public Page<DevisClient> findAllDevisByClientId(String clientId, String structureId, Pageable pageable) {
        Page<DevisClient> devis = devisRepository.findAllByClientIdAndStructureIdAndDeleteAtIsNull(clientId, structureId, pageable);
        return hydrateDevisPage(devis);
    }

    /**
     * Récupère les devis supprimés avec filtres de date et recherche textuelle
     */
    @Override
    public Page<DevisClient> findAllDeletedDevisByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String filter,
            Pageable pageable) {
        // Delegates to the overload below with no column filters.
        return findAllDeletedDevisByCreateDateBetween(
                structureId,
                startDate,
                endDate,
                filter,
                null,
                pageable);
    }

    @Override
    public Page<DevisClient> findAllDeletedDevisByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String filter,
            List<com.pelralio.suite.store.dto.ColumnFilterDTO> columnFilters,
            Pageable pageable) {
        // findByDateRangeDeleted builds the criteria for deleted quotes, including the date range,
        // text filter and optional column filters.
        Specification<DevisClient> spec = DevisSpecification.findByDateRangeDeleted(
                structureId,
                startDate,
                endDate,
                filter,
                columnFilters);

        // The page of deleted quotes is returned without going through hydrateDevisPage.
        return devisRepository.findAll(spec, pageable);
    }

}
