/*
 * Manages restaurant orders (commandes) for one tenant, identified by structureId and apiObjetId:
 * it filters and counts them through JPA specifications, creates and edits their header, lines and
 * packaging, drives kitchen print and cancel slips, records payments, and finally converts paid
 * orders into invoices with stock movements. Most mutating methods follow the same sequence:
 * lockCommande, ownership and edit-lock checks, a snapshot of whether the order was cashed and of
 * its net due, the change itself, recalculateTotal (which also resyncs billing status),
 * conserverEncaissee, then hydrate and publishChange. A table's status follows its orders: it
 * becomes occupied when an order is created on it or moved onto it, and it is freed only once no
 * other order on it remains open. Kitchen quantities are rebuilt from a ledger summed over slip
 * lines per print configuration, and every kitchen request carries a client request id so that a
 * retry replays the stored answer.
 */
package com.pelralio.suite.store.services.impl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.RestoCommandeParServeurDto;
import com.pelralio.suite.store.dto.RestoEncaissementResume;
import com.pelralio.suite.store.dto.RestoKitchenActionResponse;
import com.pelralio.suite.store.dto.RestoKitchenCancelRequest;
import com.pelralio.suite.store.dto.RestoKitchenConfigLigneState;
import com.pelralio.suite.store.dto.RestoKitchenDelta;
import com.pelralio.suite.store.dto.RestoKitchenLigneState;
import com.pelralio.suite.store.dto.RestoKitchenPrintRequest;
import com.pelralio.suite.store.dto.RestoKitchenStateResponse;
import com.pelralio.suite.store.dto.RestoOpenCommandesResponse;
import com.pelralio.suite.store.exceptions.RestoKitchenConflictException;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.CocktailShot;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.RestoBonCommande;
import com.pelralio.suite.store.models.RestoBonLigne;
import com.pelralio.suite.store.models.RestoBonPrintConfig;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoHistoriqueStatutCommande;
import com.pelralio.suite.store.models.RestoKitchenClientRequest;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.RestoZone;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.TransactionCommande;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.models.enums.RestoKitchenOperation;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.StatutLivraison;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.models.enums.StatutTransactionCommande;
import com.pelralio.suite.store.models.enums.TypeBonLigneResto;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.AdditionRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoBonCommandeRepository;
import com.pelralio.suite.store.repositories.RestoBonPrintConfigRepository;
import com.pelralio.suite.store.repositories.RestoCommandeEmballageRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoHistoriqueStatutCommandeRepository;
import com.pelralio.suite.store.repositories.RestoKitchenClientRequestRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.RestoZoneRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.TransactionCommandeRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AdditionService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.BonPaymentService;
import com.pelralio.suite.store.services.CocktailShotService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.MessageService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.RestoBonService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoCommandeSseHub;
import com.pelralio.suite.store.services.RestoEditLockService;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.services.VenteSousPrixAchat;
import com.pelralio.suite.store.support.BackdateContext;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;
import com.pelralio.suite.store.util.StockTrackedEquipements;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;
import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.server.ResponseStatusException;

/**
 * Every public method runs inside a Spring transaction unless it declares readOnly. A runtime
 * exception thrown by any guard rolls back all repository saves made earlier in the same call.
 * publishChange relies on this active transaction to delay notifications until commit.
 */
@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    /**
     * The warnings logged here mark destocking cases that are skipped or degraded rather than
     * failed, such as unreadable option JSON, cocktails without composition, or drinks without a
     * bottle volume.
     */
    private static final Logger log = LoggerFactory.getLogger(RestoCommandeServiceImpl.class);

    private static final double QTY_EPS = 1e-9;

    private static final String ROLE_MODIFIER_AUTRUI = "RESTO_COMMANDES_MODIFIER_AUTRUI";
    private static final String ROLE_TOUTES_ZONES = "RESTO_TABLES_TOUTES_ZONES";

    /**
     * Money tolerance just under one cent, used by the payment and coverage checks. Several
     * methods repeat the literal 0.009 with the same meaning. Example: 9.995 paid against a net of
     * 10.00 counts as covering it, because 9.995 + 0.009 >= 10.00.
     */
    private static final double NET_EPS = 0.009;
    private static final String MSG_SOUS_PAIEMENTS =
            "Le montant ne peut pas descendre sous les paiements déjà enregistrés";

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    /**
     * Field-injected collaborators such as this one are set by Spring after the constructor has
     * run, so they must not be used from the constructor.
     */
    @Autowired
    private RestoCommandeEmballageRepository emballageRepository;
    private final RestoHistoriqueStatutCommandeRepository historiqueRepository;
    private final RestoTableRepository tableRepository;
    @Autowired
    private RestoZoneRepository zoneRepository;
    private final EquipementRepository equipementRepository;
    private final ProduitForfaitsService produitForfaitsService;
    private final RestoBonCommandeRepository bonRepository;
    private final RestoBonPrintConfigRepository bonPrintConfigRepository;
    private final RestoKitchenClientRequestRepository kitchenClientRequestRepository;
    private final RestoBonService bonService;
    private final TransactionCommandeRepository transactionCommandeRepository;
    private final UserAccountRepository userAccountRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    private final AccessRoleRepository accessRoleRepository;
    /**
     * Reads optionsChoisies and categoryIdsJson as JSON. It also serialises kitchen action
     * responses, which replayOrConflict later reads back when a client request id is repeated.
     */
    private final ObjectMapper objectMapper;
    /**
     * Receives the change notifications sent by publishChange. When a transaction is active, they
     * are registered to run after commit.
     */
    private final RestoCommandeSseHub restoCommandeSseHub;
    /**
     * Holds and checks the application edit locks on commandes and tables. It also fills the lock
     * details on returned commandes through hydrateCommandeEditLock.
     */
    private final RestoEditLockService editLockService;
    private final FactureService factureService;
    private final TransactionService transactionService;
    private final MouvementStockService mouvementStockService;
    @Autowired
    private BonPaymentService bonPaymentService;
    /**
     * The code checks this service for null before each use. When it is absent, offered and
     * tasting payments skip their permission requirement, and the below-cost and negative-stock
     * checks treat the permission as not granted.
     */
    @Autowired
    private ApiAuthorizationService apiAuthorizationService;
    @Autowired
    private MessageService messageService;
    @Autowired
    private CocktailShotService cocktailShotService;
    @Autowired
    private AdditionService additionService;
    @Autowired
    private AdditionRepository additionRepository;

    /**
     * Used directly for three things: the tuple criteria query in countByServeur, the native SQL
     * summary in resumeEncaissementsTermines, and detaching closed commandes in getById.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private static final String COMMANDE_ENCAISSEMENT_SCOPE =
            "AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')\n"
                    + "AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')\n";

    public RestoCommandeServiceImpl(RestoCommandeRepository commandeRepository,
            RestoLigneCommandeRepository ligneRepository, RestoHistoriqueStatutCommandeRepository historiqueRepository,
            RestoTableRepository tableRepository, EquipementRepository equipementRepository,
            ProduitForfaitsService produitForfaitsService, RestoBonCommandeRepository bonRepository,
            RestoBonPrintConfigRepository bonPrintConfigRepository,
            RestoKitchenClientRequestRepository kitchenClientRequestRepository, RestoBonService bonService,
            TransactionCommandeRepository transactionCommandeRepository, UserAccountRepository userAccountRepository,
            RoleIdStructureIdRepository roleIdStructureIdRepository, AccessRoleRepository accessRoleRepository,
            ObjectMapper objectMapper, RestoCommandeSseHub restoCommandeSseHub, RestoEditLockService editLockService,
            FactureService factureService, TransactionService transactionService,
            MouvementStockService mouvementStockService) {
        this.commandeRepository = commandeRepository;
        this.ligneRepository = ligneRepository;
        this.historiqueRepository = historiqueRepository;
        this.tableRepository = tableRepository;
        this.equipementRepository = equipementRepository;
        this.produitForfaitsService = produitForfaitsService;
        this.bonRepository = bonRepository;
        this.bonPrintConfigRepository = bonPrintConfigRepository;
        this.kitchenClientRequestRepository = kitchenClientRequestRepository;
        this.bonService = bonService;
        this.transactionCommandeRepository = transactionCommandeRepository;
        this.userAccountRepository = userAccountRepository;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.objectMapper = objectMapper;
        this.restoCommandeSseHub = restoCommandeSseHub;
        this.editLockService = editLockService;
        this.factureService = factureService;
        this.transactionService = transactionService;
        this.mouvementStockService = mouvementStockService;
    }

    /**
     * Validates the tenant and the serveur filter combination, builds the shared specification and
     * lets the repository page it. It then hydrates the page content in one batch, so each
     * commande carries its lines, packaging, table name, serveur and vendeur names, recomputed
     * total, remaining amount and edit-lock state.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<RestoCommande> findAll(
            String structureId,
            String apiObjetId,
            String tableId,
            StatutCommandeResto statut,
            ModeServiceResto modeService,
            List<StatutCommandeResto> statuts,
            List<ModeServiceResto> modeServices,
            String liste,
            String filter,
            String serveurId,
            Boolean serveurNonAssigne,
            String serveurProprietaireId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable) {
        validateTenant(structureId, apiObjetId);
        // Runs before any query, so serveurNonAssigne combined with an owner id or serveur id
        // fails. Otherwise the specification would silently give the unassigned filter priority.
        validateServeurScopeParams(serveurId, serveurNonAssigne, serveurProprietaireId);
        Specification<RestoCommande> spec = buildFindAllSpec(
                structureId, apiObjetId, tableId, statut, modeService, statuts, modeServices, liste, filter,
                serveurId, serveurNonAssigne, serveurProprietaireId, startDate, endDate);
        // The specification is evaluated for both the page content and the total count. Hydration
        // only touches the returned content.
        Page<RestoCommande> page = commandeRepository.findAll(spec, pageable);
        hydrateAll(page.getContent());
        return page;
    }

    /**
     * Counts commandes per serveur under the same filters as findAll, but with no serveur scope,
     * so the distribution covers every waiter. It groups on the trimmed serveurId and sends null
     * and blank ids to one unassigned bucket. Names come from the active collaborators, then from
     * a direct lookup for any remaining ids, and assembleParServeur builds the final list.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RestoCommandeParServeurDto> countByServeur(
            String structureId,
            String apiObjetId,
            String tableId,
            StatutCommandeResto statut,
            ModeServiceResto modeService,
            List<StatutCommandeResto> statuts,
            List<ModeServiceResto> modeServices,
            String liste,
            String filter,
            OffsetDateTime startDate,
            OffsetDateTime endDate) {
        validateTenant(structureId, apiObjetId);
        // Specification with all filters except serveur-scope (we want the full
        // distribution across every waiter).
        Specification<RestoCommande> spec = buildFindAllSpec(
                structureId, apiObjetId, tableId, statut, modeService,
                statuts, modeServices, liste, filter,
                null, null, null, startDate, endDate);
        // The tuple query is built by hand because a Specification only supplies a predicate.
        // Applying that predicate to this root makes the filters, including their subqueries, run
        // against the same from clause as the grouping below.
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<RestoCommande> root = cq.from(RestoCommande.class);

        Predicate where = spec.toPredicate(root, cq, cb);

        // Bucket NULL + "" together so that blank serveurId is counted as unassigned.
        Expression<String> trimmed = cb.trim(root.<String>get("serveurId"));
        // Example: serveurId null or '   ' yields the null bucket, and ' u1 ' and 'u1' both yield
        // 'u1'. Grouping by this same expression keeps exactly one result row per bucket.
        Expression<String> serveurBucket = cb.<String>selectCase()
                .when(cb.or(
                        cb.isNull(root.get("serveurId")),
                        cb.equal(trimmed, "")), cb.nullLiteral(String.class))
                .otherwise(trimmed);

        // countDistinct on id counts each commande once per bucket, even when the filter
        // specification marks the query distinct.
        cq.multiselect(
                serveurBucket.alias("serveurId"),
                cb.countDistinct(root.get("id")).alias("cnt"));
        if (where != null) {
            cq.where(where);
        }
        cq.groupBy(serveurBucket);

        // Each row holds one bucket value and its count. A missing count is read as 0 and dropped.
        List<Tuple> rows = entityManager.createQuery(cq).getResultList();
        Map<String, Long> countsByServeurId = new HashMap<>();
        long unassignedCount = 0L;
        // Rows with a null or blank id add to unassignedCount. Other rows merge on the trimmed id
        // with a sum. Rows with a zero or missing count are ignored entirely.
        for (Tuple row : rows) {
            String sid = row.get("serveurId", String.class);
            long count = row.get("cnt", Long.class) == null ? 0L : row.get("cnt", Long.class);
            if (count <= 0) continue;
            if (blank(sid)) {
                unassignedCount += count;
            } else {
                countsByServeurId.merge(sid.trim(), count, Long::sum);
            }
        }

        // Merge order: collaborateurs actifs FIRST (informations complètes — nom,
        // photo), puis tout serveurId présent dans countsByServeurId mais absent
        // de cette liste, avec un fetch direct par id pour récupérer son nom et
        // n'exposer qu'en dernier recours le brut en repli.
        List<UserAccount> activeUsers = collaborateursActifs(structureId);
        // Active collaborators are loaded whatever the counts, so a waiter with no matching
        // commande still appears in the result with a count of 0.
        Set<String> activeIds = new HashSet<>();
        for (UserAccount u : activeUsers) {
            if (u != null && !blank(u.getId())) {
                activeIds.add(u.getId().trim());
            }
        }
        // Ids that have a count but are not among the active collaborators are fetched in one
        // findAllById, so their names can still be shown. Ids that return no account are later
        // shown by their raw value.
        Set<String> extraIds = new HashSet<>();
        for (String sid : countsByServeurId.keySet()) {
            if (!activeIds.contains(sid)) extraIds.add(sid);
        }
        Map<String, UserAccount> extraUsers = new HashMap<>();
        if (!extraIds.isEmpty()) {
            for (UserAccount u : userAccountRepository.findAllById(extraIds)) {
                if (u != null && !blank(u.getId())) {
                    extraUsers.putIfAbsent(u.getId().trim(), u);
                }
            }
        }
        return assembleParServeur(activeUsers, extraUsers, countsByServeurId, unassignedCount);
    }

    /**
     * Collaborateurs actifs de la structure : d'abord les utilisateurs actifs
     * rattachés à la structure, puis ceux liés à la structure par un rôle non
     * supprimé. Les comptes dont {@code deleteAt} n'est pas null sont écartés.
     */
    List<UserAccount> collaborateursActifs(String structureId) {
        // Keeps the first-seen order and the first-seen entry for each id. Structure members come
        // first in creation order, then users linked only through a live role row.
        Map<String, UserAccount> byId = new LinkedHashMap<>();
        addActiveUsers(byId,
                userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structureId));
        List<RoleIdStructureId> liens =
                roleIdStructureIdRepository.findByStructureIdAndDeleteAtIsNull(structureId);
        if (liens != null && !liens.isEmpty()) {
            Set<String> roleUserIds = new LinkedHashSet<>();
            for (RoleIdStructureId l : liens) {
                if (l != null && !blank(l.getUserAccountId())) {
                    String uid = l.getUserAccountId().trim();
                    // Ids already collected from the structure are skipped, so the second
                    // findAllById only fetches users not yet present.
                    if (!byId.containsKey(uid)) roleUserIds.add(uid);
                }
            }
            if (!roleUserIds.isEmpty()) {
                addActiveUsers(byId, userAccountRepository.findAllById(roleUserIds));
            }
            return new ArrayList<>(byId.values());
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Drops null users, blank ids and accounts whose deleteAt is set, and keys the rest by trimmed
     * id. putIfAbsent means a later duplicate never replaces an earlier entry.
     */
    private static void addActiveUsers(Map<String, UserAccount> byId, Iterable<UserAccount> users) {
        if (users == null) return;
        for (UserAccount u : users) {
            if (u == null || blank(u.getId()) || u.getDeleteAt() != null) continue;
            byId.putIfAbsent(u.getId().trim(), u);
        }
    }

    /**
     * Assemble la liste triée du payload serveurs-stats. Pur (sans dépendance
     * Spring/JPA), il peut être testé isolément :
     * <ol>
     *   <li>Les collaborateurs actifs passés en premier arrivent en tête de
     *       {@link LinkedHashMap}, ce qui garantit que <b>nom + photo</b> viennent
     *       du {@link UserAccount} actif. {@code extraUsers} n'est consulté que si
     *       l'id n'est pas déjà couvert, et ses entrées sans id sont ignorées.</li>
     *   <li>Les buckets orphelins (serveurId présent dans {@code countsByServeurId}
     *       mais absent du snapshot actif) sont rétablis avec leurs comptes.
     *       {@code serveurNom} retombe sur l'id brut uniquement si {@code extraUsers}
     *       n'a pas renvoyé cet id ; les orphelins sans compte positif sont omis.</li>
     *   <li>Tri final : alphabétique sur {@code serveurNom} puis serveurId comme
     *       départage stable. La bucket « non assigné » (serveurId null) est ajoutée
     *       en dernier.</li>
     * </ol>
     */
    static List<RestoCommandeParServeurDto> assembleParServeur(
            List<UserAccount> activeUsers,
            Map<String, UserAccount> extraUsers,
            Map<String, Long> countsByServeurId,
            long unassignedCount) {
        Map<String, UserAccount> byId = new LinkedHashMap<>();
        if (activeUsers != null) {
            for (UserAccount u : activeUsers) {
                if (u != null && !blank(u.getId())) byId.putIfAbsent(u.getId().trim(), u);
            }
        }
        if (countsByServeurId != null) {
            for (String sid : countsByServeurId.keySet()) {
                if (blank(sid) || byId.containsKey(sid)) continue;
                UserAccount u = (extraUsers == null) ? null : extraUsers.get(sid);
                if (u != null && !blank(u.getId())) {
                    byId.put(sid, u);
                }
                // sinon : aucun compte trouvé, on bascule sur le fallback nom=id
                // dans la boucle qui suit.
            }
        }

        List<RestoCommandeParServeurDto> result = new ArrayList<>();
        for (Map.Entry<String, UserAccount> e : byId.entrySet()) {
            String sid = e.getKey();
            UserAccount u = e.getValue();
            // An active collaborator without any commande gets count 0 here and still appears.
            // Only the orphan ids handled below need a positive count to be listed.
            long count = (countsByServeurId == null) ? 0L
                    : countsByServeurId.getOrDefault(sid, 0L);
            // Blank photos become null and others are trimmed, so the payload holds either a
            // usable value or nothing.
            String photo = u.getProfileImage();
            result.add(RestoCommandeParServeurDto.builder()
                    .serveurId(sid)
                    .serveurNom(formatUserName(u))
                    .count(count)
                    .profileImage(blank(photo) ? null : photo.trim())
                    .build());
        }
        if (countsByServeurId != null) {
            for (Map.Entry<String, Long> e : countsByServeurId.entrySet()) {
                String sid = e.getKey();
                if (blank(sid) || byId.containsKey(sid)) continue;
                long count = (e.getValue() == null) ? 0L : e.getValue();
                if (count <= 0) continue;
                result.add(RestoCommandeParServeurDto.builder()
                        .serveurId(sid)
                        .serveurNom(sid)
                        .count(count)
                        .build());
            }
        }

        // Example: names 'alice', 'Bob' and 'bob' sort as alice, then the two bob entries ordered
        // by serveurId, because names compare ignoring case while ids compare case-sensitively. A
        // null name sorts as an empty string, so it comes first.
        result.sort((a, b) -> {
            String an = (a.getServeurNom() == null) ? "" : a.getServeurNom();
            String bn = (b.getServeurNom() == null) ? "" : b.getServeurNom();
            int byName = an.compareToIgnoreCase(bn);
            if (byName != 0) return byName;
            String aid = (a.getServeurId() == null) ? "" : a.getServeurId();
            String bid = (b.getServeurId() == null) ? "" : b.getServeurId();
            return aid.compareTo(bid);
        });

        // The unassigned row carries only a count, with no id or name. It is appended after
        // sorting so it always stays last, and it is left out when nothing is unassigned.
        if (unassignedCount > 0) {
            result.add(RestoCommandeParServeurDto.builder().count(unassignedCount).build());
        }

        return result;
    }

    /**
     * Rejette {@code serveurNonAssigne=true} combiné avec {@code serveurId} ou
     * {@code serveurProprietaireId}.
     */
    private void validateServeurScopeParams(String serveurId, Boolean serveurNonAssigne, String serveurProprietaireId) {
        // Blank ids count as absent. So serveurNonAssigne=true together with serveurId '  ' is
        // accepted and behaves as the plain unassigned filter.
        boolean nonAssigne = Boolean.TRUE.equals(serveurNonAssigne);
        boolean hasServeurId = !isBlank(serveurId);
        boolean hasProprietaire = !isBlank(serveurProprietaireId);
        if (nonAssigne && (hasServeurId || hasProprietaire)) {
            throw new IllegalArgumentException(
                    "serveurNonAssigne est incompatible avec serveurId / serveurProprietaireId");
        }
    }

    /**
     * Construit la specification JPA des filtres de la liste des commandes. Aucun filtre ne passe par une requete
     * native :
     * <ul>
     *   <li><b>liste</b> (categorie metier) — {@code OUVERTES} (hors encaissees/cloturees),
     *       {@code TERMINEES} (= statut {@code ENCAISSEE}), {@code CLOTUREES} (= statut {@code CLOTUREE}).
     *       Prioritaire sur les statuts individuels.</li>
     *   <li><b>filter</b> (texte libre) — nom / telephone du client, note de la commande, nom de la table, OU un
     *       plat d'une ligne (libelle / options / note), OU le mode de service. Un nombre pur matche aussi le
     *       {@code numeroSequentiel}.</li>
     *   <li><b>statuts / modes</b> — ensembles en {@code IN} ({@code statuts} prime sur {@code statut},
     *       {@code modes} prime sur {@code modeService}).</li>
     *   <li><b>tableId</b> — exact.</li>
     *   <li><b>serveurId</b> — {@code serveurId} egal <b>ou</b> {@code vendeurId} egal.</li>
     *   <li><b>serveurNonAssigned</b> — {@code serveurId} NULL ou vide ; <b>prime sur les autres filtres serveur</b>.</li>
     *   <li><b>serveurProprietaireId</b> — {@code serveurId} exact ; prime sur {@code serveurId}.</li>
     *   <li><b>startAt/endAt</b> — plage {@code BETWEEN} sur {@code createAt}, ou borne seule.</li>
     *   <li><b>filter (dédup {@code distinct})</b> — {@code query.distinct(true)} quand le filtre texte est actif.</li>
     * </ul>
     * Le tenant ({@code structureId} / {@code apiObjetId}) et l'exclusion des supprimees sont toujours appliques.
     */
    private Specification<RestoCommande> buildFindAllSpec(
            String structureId,
            String apiObjetId,
            String tableId,
            StatutCommandeResto statut,
            ModeServiceResto modeService,
            List<StatutCommandeResto> statuts,
            List<ModeServiceResto> modes,
            String liste,
            String filter,
            String serveurId,
            Boolean serveurNonAssigned,
            String serveurProprietaireId,
            OffsetDateTime startAt,
            OffsetDateTime endAt) {
        // A non-empty statuts list wins. Otherwise the single statut becomes a one-element list.
        // With neither, the value stays null or empty and no statut predicate is added later. The
        // same rule applies to modes and modeService.
        final List<StatutCommandeResto> effectiveStatuts = (statuts == null || statuts.isEmpty())
                ? (statut != null ? List.of(statut) : statuts)
                : statuts;
        final List<ModeServiceResto> effectiveModes = (modes == null || modes.isEmpty())
                ? (modeService != null ? List.of(modeService) : modes)
                : modes;
        // Compared trimmed and upper-cased, so ' ouvertes ' selects OUVERTES. Any other value,
        // including blank, falls through to the statut filters.
        final String listeNorm = liste == null ? "" : liste.trim().toUpperCase(Locale.ROOT);
        final String serveurTrim = isBlank(serveurId) ? null : serveurId.trim();
        final boolean nonAssigned = Boolean.TRUE.equals(serveurNonAssigned);
        final String proprietaireTrim = isBlank(serveurProprietaireId) ? null : serveurProprietaireId.trim();
        // The lambda captures only these precomputed values and the raw parameters. The repository
        // invokes it every time it builds a query from the specification, for instance for both
        // the page content and the page count in findAll.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The tenant and soft-delete predicates are added whatever the other filters. Every
            // filter combination therefore stays inside one structureId and apiObjetId and hides
            // deleted commandes.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            if (!isBlank(tableId)) {
                predicates.add(cb.equal(root.get("tableId"), tableId));
            }
            // serveur : non assigne (null ou vide) prime, puis proprietaire exact, puis serveurId OU vendeurId.
            if (nonAssigned) {
                // The trimmed comparison treats a whitespace-only serveurId like an empty one.
                // This matches the null bucket used in countByServeur.
                var trimmedServeurId = cb.trim(root.<String>get("serveurId"));
                predicates.add(cb.or(
                        cb.isNull(root.get("serveurId")),
                        cb.equal(trimmedServeurId, "")));
            } else if (proprietaireTrim != null) {
                // Proprietaire : serveurId exact, sans le OU par vendeurId.
                predicates.add(cb.equal(root.get("serveurId"), proprietaireTrim));
            } else if (serveurTrim != null) {
                predicates.add(cb.or(
                        cb.equal(root.get("serveurId"), serveurTrim),
                        cb.equal(root.get("vendeurId"), serveurTrim)));
            }
            // BETWEEN includes both bounds. With only one bound, the range stays open on the other
            // side.
            if (startAt != null && endAt != null) {
                predicates.add(cb.between(root.<OffsetDateTime>get("createAt"), startAt, endAt));
            } else if (startAt != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.<OffsetDateTime>get("createAt"), startAt));
            } else if (endAt != null) {
                predicates.add(cb.lessThanOrEqualTo(root.<OffsetDateTime>get("createAt"), endAt));
            }

            // Categorie metier (liste) — prioritaire sur les statuts individuels.
            if ("CLOTUREES".equals(listeNorm)) {
                // When liste names a known category, any statut filters passed alongside it are
                // ignored. OUVERTES excludes ENCAISSEE and CLOTUREE only.
                predicates.add(cb.equal(root.get("statut"), StatutCommandeResto.CLOTUREE));
            } else if ("TERMINEES".equals(listeNorm)) {
                predicates.add(cb.equal(root.get("statut"), StatutCommandeResto.ENCAISSEE));
            } else if ("OUVERTES".equals(listeNorm)) {
                predicates.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE));
                predicates.add(cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE));
            } else if (effectiveStatuts != null && !effectiveStatuts.isEmpty()) {
                predicates.add(root.get("statut").in(effectiveStatuts));
            }

            // Modes de service (ensemble IN).
            if (effectiveModes != null && !effectiveModes.isEmpty()) {
                predicates.add(root.get("modeService").in(effectiveModes));
            }

            // Texte libre : client / table / note commande, OU un plat d'une ligne, OU le mode de service.
            if (!isBlank(filter)) {
                // Example: filter ' Pizza ' gives the pattern '%pizza%'. Each searched column is
                // coalesced to '' and lower-cased before LIKE, so null columns never match and
                // case does not matter.
                final String f = filter.trim();
                final String pattern = "%" + f.toLowerCase(Locale.ROOT) + "%";
                final List<Predicate> orTerms = new ArrayList<>();
                orTerms.add(cb.like(cb.lower(cb.coalesce(root.<String>get("clientNom"), "")), pattern));
                orTerms.add(cb.like(cb.lower(cb.coalesce(root.<String>get("clientTelephone"), "")), pattern));
                orTerms.add(cb.like(cb.lower(cb.coalesce(root.<String>get("note"), "")), pattern));
                try {
                    // A purely numeric filter such as '42' also matches numeroSequentiel 42
                    // exactly. '42a' raises NumberFormatException and adds no such term, while the
                    // LIKE terms still apply.
                    orTerms.add(cb.equal(root.get("numeroSequentiel"), Integer.parseInt(f)));
                } catch (NumberFormatException ignore) {
                    // filter non numerique : pas de match exact numeroSequentiel
                }

                // Tables non supprimees du tenant dont le nom correspond.
                Subquery<String> tableMatch = query.subquery(String.class);
                // Uncorrelated subquery that returns the ids of the tenant's live tables whose
                // name matches. The commande qualifies when its tableId is one of them.
                Root<RestoTable> rt = tableMatch.from(RestoTable.class);
                tableMatch.select(rt.<String>get("id"));
                tableMatch.where(cb.and(
                        cb.equal(rt.get("structureId"), structureId),
                        cb.equal(rt.get("apiObjetId"), apiObjetId),
                        cb.isNull(rt.get("deleteAt")),
                        cb.like(cb.lower(cb.coalesce(rt.<String>get("nom"), "")), pattern)));
                orTerms.add(root.get("tableId").in(tableMatch));

                // Un plat d'une ligne : libelle / options / note, sous-requete correlee.
                Subquery<String> ligneMatch = query.subquery(String.class);
                // Correlated on commandeId = root.id, so a commande qualifies when any of its own
                // live lines matches. The match can be in libellePlat, in the raw optionsChoisies
                // JSON text, or in the line note.
                Root<RestoLigneCommande> rl = ligneMatch.from(RestoLigneCommande.class);
                ligneMatch.select(rl.<String>get("commandeId"));
                ligneMatch.where(cb.and(
                        cb.equal(rl.get("commandeId"), root.get("id")),
                        cb.equal(rl.get("structureId"), structureId),
                        cb.equal(rl.get("apiObjetId"), apiObjetId),
                        cb.isNull(rl.get("deleteAt")),
                        cb.or(
                                cb.like(cb.lower(cb.coalesce(rl.<String>get("libellePlat"), "")), pattern),
                                cb.like(cb.lower(cb.coalesce(rl.<String>get("optionsChoisies"), "")), pattern),
                                cb.like(cb.lower(cb.coalesce(rl.<String>get("note"), "")), pattern))));
                orTerms.add(root.get("id").in(ligneMatch));

                // Mode de service saisi en texte.
                List<ModeServiceResto> modeMatches = modesMatchingFilter(f);
                // Text such as 'livraison' or 'takeaway' also selects commandes by service mode.
                // When nothing fits, modesMatchingFilter returns an empty list and no mode term is
                // added.
                if (!modeMatches.isEmpty()) {
                    orTerms.add(root.get("modeService").in(modeMatches));
                }

                // Resultats dedoublonnes quand le filtre texte est actif.
                query.distinct(true);
                // All text terms are OR-ed together into one predicate, which is then AND-ed with
                // the other filters below.
                predicates.add(cb.or(orTerms.toArray(new Predicate[0])));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Closed commandes (ENCAISSEE, CLOTUREE, ANNULEE) and offered or tasting ones are detached
     * before hydration, so the fields hydrate writes, such as total and factureStatus, are not
     * flushed back. Other commandes go through recalculateTotal first, which saves the recomputed
     * total and can change billing status, so this read is not read-only. acteurUserAccountId is
     * not consulted.
     */
    @Override
    public RestoCommande getById(String id, String structureId, String apiObjetId, String acteurUserAccountId) {
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        if (isStatutClos(commande.getStatut())
                || commande.getFactureStatus() == FactureStatus.OFFERT
                || commande.getFactureStatus() == FactureStatus.DEGUSTATION) {
            entityManager.detach(commande);
        } else {
            recalculateTotal(commande);
        }
        return hydrate(commande);
    }

    /**
     * Creates a commande. It validates the payload, forces the server-side fields, saves the
     * header, then its lines and packaging, recalculates totals, writes the creation history and
     * marks a SUR_PLACE table occupied. Any exception after the first save rolls back everything
     * through the class-level transaction.
     */
    @Override
    public RestoCommande create(RestoCommande commande, String acteurUserAccountId) {
        if (commande == null) {
            throw new IllegalArgumentException("La commande est requise");
        }
        requireActor(acteurUserAccountId);
        validateTenant(commande.getStructureId(), commande.getApiObjetId());
        validateHeader(commande);

        String actorId = acteurUserAccountId.trim();
        // The creating actor always becomes serveurId, whatever the payload carried. Ownership
        // checks later read this value through ownerIdOf.
        commande.setServeurId(actorId);

        // sur place : verrou de creation sur la table ciblee
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            // The creation lock is taken before anything is saved, so nothing has been persisted
            // yet if assertAndHoldTableCreateLock throws.
            editLockService.assertAndHoldTableCreateLock(
                    commande.getTableId(),
                    commande.getStructureId(),
                    commande.getApiObjetId(),
                    actorId);
        }

        // A missing revision starts at 0, and bumpKitchenRevision increments from there.
        if (commande.getKitchenRevision() == null) {
            commande.setKitchenRevision(0);
        }

        // Lines are copied aside because saveNewLines saves them separately, once the header has
        // an id for them to reference.
        final List<RestoLigneCommande> pendingLignes =
                commande.getLignes() == null ? List.of() : new ArrayList<>(commande.getLignes());

        // Id, status, deletion date and session are reset, so save inserts a fresh OUVERTE row
        // numbered by nextNumeroSequentiel for this tenant, whatever values the client sent.
        commande.setId(null);
        commande.setNumeroSequentiel(commandeRepository.nextNumeroSequentiel(
                commande.getStructureId(), commande.getApiObjetId()));
        commande.setStatut(StatutCommandeResto.OUVERTE);
        commande.setActif(true);
        commande.setDeleteAt(null);
        if (isBlank(commande.getVendeurId())) {
            commande.setVendeurId(null);
        }
        commande.setCurrentSessionId(null);
        // statut livraison initial
        if (commande.getModeService() == ModeServiceResto.LIVRAISON && commande.getStatutLivraison() == null) {
            commande.setStatutLivraison(StatutLivraison.EN_ATTENTE);
        }

        // Lines and packaging are saved after the header because both need saved.getId().
        RestoCommande saved = commandeRepository.save(commande);

        saveNewLines(saved, pendingLignes);
        saveEmballagesFromPayload(saved, commande.getEmballages());

        // Comes last because it reloads lines and packaging from the repositories. The creation
        // history written next carries no line id and names the payload's userAccountId as author,
        // not the actor.
        recalculateTotal(saved);

        // Historique : creation de la commande
        writeHistory(saved, null, saved.getStatut().name(), saved.getUserAccountId());

        if (saved.getModeService() == ModeServiceResto.SUR_PLACE) {
            // validateHeader already guaranteed a tableId for SUR_PLACE. A missing or deleted
            // table throws here after the commande was saved, and the transaction rollback undoes
            // those saves.
            RestoTable table = tableRepository
                    .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            saved.getTableId(), saved.getStructureId(), saved.getApiObjetId())
                    .orElseThrow(() -> new IllegalArgumentException("La table est introuvable pour ce tenant"));
            table.setStatut(StatutTable.OCCUPEE);
            tableRepository.save(table);
        }

        // Hydration happens before publishChange so the returned object is complete. The
        // notification itself is only sent after commit.
        final RestoCommande result = hydrate(saved);
        publishChange(saved.getStructureId(), "create", saved.getId());
        return result;
    }

    /**
     * Applies a header update in a fixed order: lock, ownership, self-transfer guard, edit lock,
     * modifiability, target-table check, field copy, recalculation and payment-floor handling.
     * After the save come the history rows and the table bookkeeping for a change of serveur or
     * table.
     */
    @Override
    public RestoCommande update(RestoCommande commande, String acteurUserAccountId) {
        if (commande == null || isBlank(commande.getId())) {
            throw new IllegalArgumentException("L'identifiant de la commande est requis");
        }

        RestoCommande existing = lockCommande(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        // Ownership is checked before the self-transfer guard and before the edit lock, so an
        // unauthorised actor never acquires the lock.
        assertCanModifyCommande(existing, acteurUserAccountId);

        // Valeurs d'origine, avant modification de la commande.
        String previousServeurIdSnapshot = existing.getServeurId();
        String previousTableIdSnapshot = existing.getTableId();
        // Transfert : interdit de se transferer a soi-meme une commande deja attribuee a un autre serveur.
        String requestedServeur = commande.getServeurId() == null ? "" : commande.getServeurId().trim();
        String currentServeur = previousServeurIdSnapshot == null ? "" : previousServeurIdSnapshot.trim();
        // Example: commande held by A, and actor B sends serveurId B: rejected, because nobody may
        // transfer another waiter's commande to themselves. Actor B sending serveurId C is
        // accepted, and so is B assigning himself a commande that has no serveur.
        if (!currentServeur.isEmpty() && !Objects.equals(currentServeur, requestedServeur)) {
            String acteur = acteurUserAccountId == null ? "" : acteurUserAccountId.trim();
            if (!acteur.isEmpty() && Objects.equals(requestedServeur, acteur)) {
                throw new IllegalArgumentException(
                        "Impossible de se transférer la commande à soi-même");
            }
        }

        // Verrou d'edition applicatif, comme dans addLignes / updateLignes.
        editLockService.assertAndHoldEditLock(existing, acteurUserAccountId);

        assertCommandeModifiable(existing);
        // Both snapshots are taken before any change. conserverEncaissee compares them with the
        // values after recalculation to decide whether a cashed commande stays cashed, reopens, or
        // is refused for dropping below recorded payments.
        final boolean etaitEncaissee = existing.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(existing);
        validateHeader(commande);

        // Changement de serveur et/ou de table : la table cible est validee pour le serveur cible avant tout save.
        final String requestedTableId = commande.getTableId() == null ? "" : commande.getTableId().trim();
        final String currentTableId = previousTableIdSnapshot == null ? "" : previousTableIdSnapshot.trim();
        final boolean serveurImpliedChange = !Objects.equals(currentServeur, requestedServeur);
        final boolean tableImpliedChange = !Objects.equals(currentTableId, requestedTableId);
        // The target table is checked only when the serveur or the table changes and a table is
        // given. An empty requested serveur falls back to the current one for the zone check. The
        // check runs before any field is copied, so a rejection leaves the entity as it was.
        if ((serveurImpliedChange || tableImpliedChange) && !requestedTableId.isEmpty()) {
            String cibleServeur = requestedServeur.isEmpty() ? currentServeur : requestedServeur;
            assertTableCiblePourServeur(requestedTableId, cibleServeur, existing.getId(),
                    existing.getStructureId(), existing.getApiObjetId());
        }

        // These fields are overwritten unconditionally. A null in the payload clears the note,
        // client details, address or statutLivraison, unlike the guarded fields below.
        existing.setTableId(commande.getTableId());
        existing.setModeService(commande.getModeService());
        existing.setNote(commande.getNote());
        // userAccountId : renseigne seulement s'il est encore vide
        if (!isBlank(commande.getUserAccountId()) && isBlank(existing.getUserAccountId())) {
            existing.setUserAccountId(commande.getUserAccountId());
        }
        // serveurId is also overwritten, even with null, which leaves the commande unassigned.
        existing.setServeurId(commande.getServeurId());
        // vendeurId : renseigne seulement s'il est encore vide ; une valeur etablie n'est jamais ecrasee.
        if (isBlank(existing.getVendeurId()) && !isBlank(commande.getVendeurId())) {
            existing.setVendeurId(commande.getVendeurId());
        }
        existing.setClientId(commande.getClientId());
        existing.setClientNom(commande.getClientNom());
        existing.setClientTelephone(commande.getClientTelephone());
        existing.setAdresseLivraison(commande.getAdresseLivraison());
        existing.setFraisLivraison(commande.getFraisLivraison());
        // remise commerciale : bornee a >= 0 ; null = laisser inchange.
        if (commande.getRemise() != null) {
            // Example: remise -5 is stored as 0. remise 30 on a total of 20 is later capped to 20
            // by clampRemise inside recalculateTotal.
            existing.setRemise(Math.max(0d, commande.getRemise()));
        }
        existing.setStatutLivraison(commande.getStatutLivraison());
        existing.setSuiteDataVersion(commande.getSuiteDataVersion());
        // A null list leaves packaging untouched, and so does an empty list, because
        // saveEmballagesFromPayload returns early on empty input. Only setEmballages can remove
        // all packaging.
        if (commande.getEmballages() != null) {
            saveEmballagesFromPayload(existing, commande.getEmballages());
        }

        // Order matters here. recalculateTotal saves the new total and resyncs billing.
        // conserverEncaissee may then reopen the commande, cash it again, or refuse the change.
        // Finally the quantity check rejects any line left below what was sent or served.
        recalculateTotal(existing);
        conserverEncaissee(existing, etaitEncaissee, acteurUserAccountId, netAvant);
        assertQuantitesCoherentesAvecBons(existing.getId(), existing.getStructureId(), existing.getApiObjetId());

        final RestoCommande saved = commandeRepository.save(existing);
        // Historique : transfert de la commande vers un autre serveur.
        String nouveauServeur = saved.getServeurId() == null ? "" : saved.getServeurId().trim();
        String ancienServeur = previousServeurIdSnapshot == null ? "" : previousServeurIdSnapshot.trim();
        // The comparison uses trimmed ids, so changing 'u1' to ' u1 ' is not logged as a transfer.
        if (!Objects.equals(ancienServeur, nouveauServeur)) {
            // acteur du transfert : l'appelant, sinon le userAccountId du payload, sinon le nouveau serveur.
            String acteurTransfert = firstNonBlank(acteurUserAccountId, commande.getUserAccountId(), saved.getServeurId());
            // Example: with a blank actor and a blank payload userAccountId, the new serveur is
            // recorded as the author.
            writeHistory(saved, null, "TRANSFERT_SERVEUR", acteurTransfert);
        }

        // Changement de serveur ou de table : relacher le verrou de la table source.
        if (serveurImpliedChange || tableImpliedChange) {
            // The source table lock is released unless the previous serveur still holds another
            // open commande there. The source table is also freed when no open commande remains on
            // it.
            relacherVerrouSourceSiServeurParti(previousTableIdSnapshot,
                    saved.getStructureId(), saved.getApiObjetId(), ancienServeur);

            // Table changee et commande non encaissee : occuper la table cible.
            if (tableImpliedChange && saved.getStatut() != StatutCommandeResto.ENCAISSEE) {
                // Only a LIBRE or RESERVEE target table becomes OCCUPEE, and
                // occuperTableSiCommandeOuverte ignores closed commandes.
                occuperTableSiCommandeOuverte(saved);
            }
        }

        final RestoCommande result = hydrate(saved);
        publishChange(saved.getStructureId(), "update", saved.getId());
        return result;
    }

    /**
     * Appends new lines. The guards run first, then saveNewLines validates and saves every line,
     * and only the new lines go through the below-cost check. If that check throws, the lines
     * already saved are rolled back with the transaction.
     */
    @Override
    public RestoCommande addLignes(String id, String structureId, String apiObjetId, List<RestoLigneCommande> lignes, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);
        // The empty-list check comes after the lock and edit-lock calls, so even a rejected call
        // has gone through assertAndHoldEditLock.
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne est requise");
        }
        saveNewLines(commande, lignes);
        assertPrixAchatSurLignes(commande, lignes);
        recalculateTotal(commande);
        conserverEncaissee(commande, etaitEncaissee, acteurUserAccountId, netAvant);
        assertQuantitesCoherentesAvecBons(id, structureId, apiObjetId);
        // Every line change increments kitchenRevision, so a kitchen state read afterwards carries
        // a different revision from any earlier one.
        bumpKitchenRevision(commande);
        final RestoCommande result = hydrate(commandeRepository.save(commande));
        publishChange(structureId, "lignes", id);
        return result;
    }

    /**
     * Patches existing lines one by one. Each patch must carry the id of a live line of this
     * commande, and a positive quantity that is not below what was served or sent. Fields left
     * null keep their stored value, except quantity, unit price and hold, which are always taken
     * from the patch.
     */
    @Override
    public RestoCommande updateLignes(String id, String structureId, String apiObjetId, List<RestoLigneCommande> lignes, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne est requise");
        }

        // lignes dont le prix unitaire change
        final List<RestoLigneCommande> prixModifies = new java.util.ArrayList<>();
        // recalcule quantiteEnvoyee depuis le ledger avant les controles de quantite minimale
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));

        // Each patched line is looked up again by id. The minimum-quantity check below then reads
        // the quantiteEnvoyee that the ledger refresh just saved.
        for (RestoLigneCommande patch : lignes) {
            if (isBlank(patch.getId())) {
                throw new IllegalArgumentException("L'identifiant de ligne est requis");
            }

            RestoLigneCommande existing = ligneRepository
                    .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(patch.getId(), structureId, apiObjetId)
                    .orElseThrow(() -> new EntityNotFoundException("Ligne de commande non trouvée avec l'ID: " + patch.getId()));

            if (!Objects.equals(existing.getCommandeId(), id)) {
                throw new IllegalArgumentException("La ligne n'appartient pas à cette commande");
            }
            if (patch.getQuantite() <= 0) {
                throw new IllegalArgumentException("La quantité doit être strictement positive");
            }

            // on ne descend jamais sous ce qui est deja servi ou envoye en cuisine.
            double minQty = minQuantiteProtegee(existing);
            // Example: 3 sent and 1 served give a minimum of 3, so a patch to 2 is rejected and a
            // patch to 3 or more is accepted. The 1e-09 slack absorbs floating-point rounding.
            if (patch.getQuantite() + 1e-09 < minQty) {
                throw new IllegalArgumentException(
                        "Impossible de descendre sous la quantité déjà servie ou envoyée en cuisine ("
                                + minQty + ")");
            }
            existing.setQuantite(patch.getQuantite());

            // prix unitaire : refus des valeurs negatives
            if (patch.getPrixUnitaire() < 0) {
                throw new IllegalArgumentException("Le prix unitaire doit être positif ou nul");
            }
            // Only lines whose unit price actually changes are collected. An unchanged price below
            // cost therefore does not block editing a note or a quantity.
            if (Math.abs(existing.getPrixUnitaire() - patch.getPrixUnitaire()) > 1e-09) {
                prixModifies.add(existing);
            }
            existing.setPrixUnitaire(patch.getPrixUnitaire());

            // snapshots ecrasables sur correction ; null sur le patch = inchange
            if (patch.getPrixAchat() != null) {
                existing.setPrixAchat(patch.getPrixAchat());
            }
            if (patch.getLibellePlat() != null) {
                existing.setLibellePlat(patch.getLibellePlat());
            }
            if (patch.getOptionsChoisies() != null) {
                existing.setOptionsChoisies(patch.getOptionsChoisies());
            }

            if (patch.getNote() != null) {
                existing.setNote(patch.getNote());
            }
            // null = inchange ; hold est toujours repris du patch.
            if (patch.getAllergiesJson() != null) {
                existing.setAllergiesJson(patch.getAllergiesJson());
            }
            if (patch.getInstructionsJson() != null) {
                existing.setInstructionsJson(patch.getInstructionsJson());
            }
            // isHold is a boolean, so a patch that does not set hold clears it on the line.
            existing.setHold(patch.isHold());

            // Called for validation only: lineTotal throws on malformed optionsChoisies before the
            // line is saved. Its value is not kept here.
            lineTotal(existing);
            ligneRepository.save(existing);
        }

        // controle du prix d'achat sur les lignes dont le prix a change
        assertPrixAchatSurLignes(commande, prixModifies);

        recalculateTotal(commande);
        conserverEncaissee(commande, etaitEncaissee, acteurUserAccountId, netAvant);
        assertQuantitesCoherentesAvecBons(id, structureId, apiObjetId);
        bumpKitchenRevision(commande);
        final RestoCommande result = hydrate(commandeRepository.save(commande));
        publishChange(structureId, "lignes", id);
        return result;
    }

    /**
     * Removes lines by marking them ANNULEE with a deleteAt. Blank or unknown ids are skipped
     * silently. A line belonging to another commande, or one already served or sent, aborts the
     * whole call.
     */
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
        // quantiteEnvoyee is rebuilt from the slip ledger before the checks. A line whose slips
        // were all cancelled can therefore be removed even if its stored value was stale.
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
        // If the last commercial line is removed and nothing was paid, conserverEncaissee cancels
        // the commande and frees its table.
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
        // The guards match the line-editing methods. The cashed and net snapshots feed
        // conserverEncaissee once the new total is known.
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
        // Existing packaging whose id is missing from the new list is soft-deleted. Passing null
        // or an empty list therefore removes all packaging, unlike the path used by update.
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
                // An id that does not belong to this commande's current packaging is cleared, so
                // save inserts a new row instead of writing to a row with that id.
                if (e.getId() != null && existing.stream().noneMatch(ex -> e.getId().equals(ex.getId()))) {
                    e.setId(null);
                }
                e.setCommandeId(id);
                e.setStructureId(structureId);
                e.setApiObjetId(apiObjetId);
                // A zero or negative quantity defaults to 1 instead of failing.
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
        // Does not check that the commande exists, so an unknown id simply yields an empty list.
        validateTenant(structureId, apiObjetId);
        return emballageRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(commandeId, structureId, apiObjetId);
    }

    /**
     * Sets a commande's status directly. Deleted and closed commandes are refused, and a cancelled
     * one is returned unchanged. A cashed one can only be cancelled, and only once it has no
     * commercial line and no payment floor. Any other requested status is applied as is, and the
     * closing statuses also try to free the table.
     */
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
        // ANNULEE is final here. The call returns the hydrated commande without error and writes
        // neither history nor a notification.
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            return hydrate(commande);
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
            // Example: a cashed commande whose lines were all cancelled and with no recorded
            // payment is cancelled. With 10 still recorded as paid, the request is refused with
            // the payments message.
            if (statut == StatutCommandeResto.ANNULEE && !aLigneCommerciale(commande) && !(plancherEncaisse(commande) > NET_EPS)) {
                commande.setStatut(StatutCommandeResto.ANNULEE);
                commandeRepository.save(commande);
                libererTableSiPlusDeCommandeOuverte(commande);
                writeHistory(commande, null, StatutCommandeResto.ANNULEE.name(), auteurUserAccountId);
                RestoCommande annulee = hydrate(commande);
                publishChange(structureId, "statut", id);
                return annulee;
            }
            if (plancherEncaisse(commande) > NET_EPS) {
                throw new IllegalArgumentException("Le montant ne peut pas descendre sous les paiements déjà enregistrés");
            }
            throw new IllegalArgumentException("Impossible de modifier une commande encaissée");
        }
        commande.setStatut(statut);
        commandeRepository.save(commande);
        // isStatutClos includes ENCAISSEE, so setting ENCAISSEE this way also frees the table when
        // no other open commande uses it.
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
        // The commande is read through findCommande, and only the modifiability guard applies to
        // it before the line status changes.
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
        // Marking a line SERVIE with nothing served yet sets quantiteServie to the full quantity.
        // An existing partial served count is kept.
        if (statut == StatutLigneCommande.SERVIE && ligne.getQuantiteServie() <= 0) {
            ligne.setQuantiteServie(ligne.getQuantite());
        }
        ligneRepository.save(ligne);
        writeHistory(commande, ligne.getId(), statut.name(), auteurUserAccountId);
        // Cycle de vie de la commande, si elle n'était pas encaissée.
        if (!etaitEncaissee) {
            // The commande status follows its live lines only while it is not cashed. If all lines
            // are SERVIE or ANNULEE it becomes SERVIE. Otherwise, if all are PRETE, SERVIE or
            // ANNULEE, it becomes PRETE. Otherwise any line in preparation, or this update to
            // EN_PREPARATION, gives EN_PREPARATION. Example: lines SERVIE and PRETE give PRETE.
            List<RestoLigneCommande> lignes = ligneRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(commande.getId(), structureId,
                    apiObjetId);
            // A commande without any commercial line keeps its status, whatever the line statuses.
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
            // Cancelling a line changes the total, so the payment floor and reopen rules of
            // conserverEncaissee apply. Other line statuses leave the money untouched.
            recalculateTotal(commande);
            conserverEncaissee(commande, etaitEncaissee, auteurUserAccountId, netAvant);
        } else if (etaitEncaissee && commande.getStatut() != StatutCommandeResto.ENCAISSEE) {
            // La commande était déjà encaissée : on restaure ENCAISSEE
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            commandeRepository.save(commande);
        }
        publishChange(structureId, "statut-ligne", commande.getId());
        // Returns the line itself, not the hydrated commande.
        return ligne;
    }

    @Override
    public RestoCommande envoyerCuisine(String id, String structureId, String apiObjetId, String auteurUserAccountId, String acteurUserAccountId) {
        // Always answers HTTP 410 Gone; kitchen sending goes through kitchenPrint instead.
        throw new ResponseStatusException(HttpStatus.GONE, "envoyer-cuisine est déprécié ; utilisez POST /api/resto/commandes/{id}/kitchen/print");
    }

    @Override
    @Transactional(readOnly = true)
    public RestoKitchenStateResponse getKitchenState(String id, String structureId, String apiObjetId, String acteurUserAccountId) {
        // Read-only snapshot: no lock is taken and acteurUserAccountId is not consulted.
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        return buildKitchenState(commande);
    }

    /**
     * Prints the quantities not yet sent for one print configuration. A clientRequestId seen
     * before is replayed. A fresh one computes per-line deltas for the configuration's categories,
     * creates a slip through bonService, updates line and commande state, and stores the response
     * under that id so a retry returns the same slip.
     */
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
        // This first lookup runs without the lock, so retries are replayed quickly.
        Optional<RestoKitchenClientRequest> existingReq = kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId,
                request.getClientRequestId().trim());
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), RestoKitchenOperation.PRINT, id, structureId, apiObjetId);
        }
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCommandeKitchenEligible(commande);
        // Looked up again after lockCommande. A request with the same id that was recorded while
        // this call waited for the lock is replayed here instead of printing a second slip.
        existingReq = kitchenClientRequestRepository.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId,
                request.getClientRequestId().trim());
        if (existingReq.isPresent()) {
            return replayOrConflict(existingReq.get(), RestoKitchenOperation.PRINT, id, structureId, apiObjetId);
        }
        RestoBonPrintConfig printConfig = loadPrintConfig(request.getPrintConfigId().trim(), structureId, apiObjetId);
        Set<String> categoryIds = parseCategoryIds(printConfig.getCategoryIdsJson());
        // A configuration with no category can never select a line, so the call fails with a
        // conflict carrying the current kitchen state.
        if (categoryIds.isEmpty()) {
            throw conflict("Aucune catégorie configurée pour cette impression", "KITCHEN_NOTHING_TO_PRINT", buildKitchenState(commande));
        }
        // Lines, categories and ledger are all read after the lock, so the deltas reflect slips
        // committed by earlier requests.
        List<RestoLigneCommande> lignes = loadLignes(id, structureId, apiObjetId);
        Map<String, String> categorieByPlat = resolveCategories(lignes, structureId);
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(id, structureId, apiObjetId);
        Map<String, Double> deltas = new LinkedHashMap<>();
        for (RestoLigneCommande ligne : lignes) {
            // Held lines and cancelled lines are never printed.
            if (ligne.isHold() || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
                continue;
            }
            String cat = categorieByPlat.getOrDefault(ligne.getPlatId(), "");
            // Lines whose plat has no category, or a category outside this configuration, are
            // skipped.
            if (isBlank(cat) || !categoryIds.contains(cat)) {
                continue;
            }
            // Example: quantity 4, with 1 sent before print configurations existed (ledger key '')
            // and 2 sent under this configuration, gives 3 sent and a delta of 1. Deltas at or
            // below 1e-9 are ignored.
            double envoyee = effectiveEnvoyee(ligne.getId(), printConfig.getId(), ledger);
            double delta = ligne.getQuantite() - envoyee;
            if (delta > 1e-9) {
                deltas.put(ligne.getId(), delta);
            }
        }
        if (deltas.isEmpty()) {
            throw conflict("Rien à imprimer pour cette configuration", "KITCHEN_NOTHING_TO_PRINT", buildKitchenState(commande));
        }
        // The slip carries only the positive deltas and records this print configuration. The
        // ledger later uses that configuration to attribute the quantities.
        RestoBonCommande bon = bonService.createBonWithDeltas(id, structureId, apiObjetId, request.getAuteurUserAccountId(), deltas, null, printConfig.getId());
        markLignesEnPreparation(deltas.keySet(), structureId, apiObjetId);
        // Sent quantities are rebuilt from the ledger now that the new slip exists, so
        // quantiteEnvoyee includes this print.
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));
        bumpKitchenRevision(commande);
        commandeRepository.save(commande);
        bon.setEnvoyeKds(true);
        bon.setImprime(true);
        bonRepository.save(bon);
        // Moves the commande toward EN_PREPARATION and writes history rows. Cashed, closed and
        // cancelled commandes keep their status.
        markCommandeEnPreparation(commande, request.getAuteurUserAccountId());
        // The response lists the deltas printed. buildActionResponse rebuilds the kitchen state
        // from freshly loaded data.
        RestoKitchenActionResponse response = buildActionResponse(commande.getId(), bon, request.getClientRequestId().trim(), printConfig.getId(), false, deltas,
                lignes, categorieByPlat);
        // Stored last, after every other write. If another request already stored the same id,
        // persistClientRequest throws a conflict and the transaction rolls back this slip.
        persistClientRequest(commande.getId(), request.getClientRequestId().trim(), RestoKitchenOperation.PRINT, printConfig.getId(), bon.getId(), structureId,
                apiObjetId, response);
        publishChange(structureId, "kitchen-print", id);
        return response;
    }

    /**
     * Cancels kitchen quantities for one print configuration, with the same clientRequestId replay
     * as kitchenPrint. The quantities come from resolveCancelQuantities and are checked against
     * what is still cancellable. They are then recorded on an annulation slip, whose lines count
     * negatively in the ledger.
     */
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
        // Read after the lock, like the print path, so cancellable quantities include every
        // committed slip.
        List<RestoLigneCommande> lignes = loadLignes(id, structureId, apiObjetId);
        Map<String, String> categorieByPlat = resolveCategories(lignes, structureId);
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(id, structureId, apiObjetId);
        Map<String, Double> cancelByLigne = resolveCancelQuantities(request, lignes, categorieByPlat, categoryIds, ledger, printConfigId);
        if (cancelByLigne.isEmpty()) {
            throw conflict("Rien à annuler pour cette requête", "KITCHEN_NOTHING_TO_CANCEL", buildKitchenState(commande));
        }
        Map<String, Double> applied = new LinkedHashMap<>();
        // Duplicate ids keep the first line. Each requested line is looked up here so its quantity
        // can be checked again.
        Map<String, RestoLigneCommande> byId = lignes.stream().collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));
        for (Map.Entry<String, Double> entry : cancelByLigne.entrySet()) {
            RestoLigneCommande ligne = byId.get(entry.getKey());
            if (ligne == null) {
                throw conflict("Ligne introuvable pour annulation: " + entry.getKey(), "KITCHEN_CONFLICT", buildKitchenState(commande));
            }
            double requested = entry.getValue() == null ? 0 : entry.getValue();
            // Example: 3 sent under this configuration and legacy together, with 1 served, gives 2
            // cancellable. A request for 2 applies and a request for 3 fails the whole call. A
            // line with nothing cancellable is skipped rather than rejected, because its capped
            // quantity is zero.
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
        // Rebuilt from the ledger, including the annulation slip. A line that falls to nothing
        // sent goes back from EN_PREPARATION to EN_ATTENTE. The commande status itself is left as
        // it was.
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));
        bumpKitchenRevision(commande);
        commandeRepository.save(commande);
        bon.setImprime(true);
        bon.setEnvoyeKds(true);
        bonRepository.save(bon);
        writeHistory(commande, null, "KITCHEN_CANCEL", request.getAuteurUserAccountId());
        // Lines are reloaded so the response reflects the quantities after the annulation.
        RestoKitchenActionResponse response = buildActionResponse(commande.getId(), bon, request.getClientRequestId().trim(), printConfigId, false, applied,
                loadLignes(id, structureId, apiObjetId), categorieByPlat);
        persistClientRequest(commande.getId(), request.getClientRequestId().trim(), RestoKitchenOperation.CANCEL, printConfigId, bon.getId(), structureId, apiObjetId,
                response);
        publishChange(structureId, "kitchen-cancel", id);
        return response;
    }

    /**
     * The first addition print opens a session keyed by the commande id, and later prints keep it.
     * At invoice conversion, this session id selects the additions attached to the invoice. Later
     * prints only add a history row, and no notification is published.
     */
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

    /** Règlement / rendu à exposer sur une commande. */
    record AffichageEncaissement(Double montantRecu, Double montantRemis) {}

    @Override
    @Transactional(readOnly = true)
    public List<RestoCommande> findCuisine(String structureId, String apiObjetId) {
        // Returns commandes in ENVOYEE, EN_PREPARATION or PRETE, oldest first. Each one is
        // hydrated separately.
        validateTenant(structureId, apiObjetId);
        List<StatutCommandeResto> wanted = List.of(
                StatutCommandeResto.ENVOYEE,
                StatutCommandeResto.EN_PREPARATION,
                StatutCommandeResto.PRETE);
        return commandeRepository
                .findByStatutInAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        wanted, structureId, apiObjetId)
                .stream()
                .map(this::hydrate)
                .toList();
    }

    /**
     * Marks a commande cashed and paid in full. It refuses commandes already cashed or closed,
     * requires packaging for delivery, and runs the below-cost check before changing anything. It
     * then raises montantPaye to the net, clears the edit lock, logs history and frees the table.
     */
    @Override
    public RestoCommande encaisser(String id, String structureId, String apiObjetId, String auteurUserAccountId,
            String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        // The edit lock is checked for the actor, or for the author when no actor is given.
        editLockService.assertAndHoldEditLock(commande, firstNonBlank(acteurUserAccountId, auteurUserAccountId));
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE
                || commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Commande déjà encaissée");
        }
        assertEmballageRequisPourLivraison(commande);
        // Vérifié AVANT toute écriture sur la commande.
        assertPeutEncaisserAuPrixAchat(commande, null);
        commande.setStatut(StatutCommandeResto.ENCAISSEE);
        commande.setFactureStatus(FactureStatus.PAYE);
        // Le montant payé est relevé au net dû s'il est absent ou inférieur.
        double net = netDue(commande);
        // Example: net 25 with montantPaye null or 20 sets montantPaye to 25. A value of 24.995
        // stays, being within tolerance. montantPaye is never lowered here.
        if (commande.getMontantPaye() == null || commande.getMontantPaye() + NET_EPS < net) {
            commande.setMontantPaye(net);
        }
        // Encaissé = terminé côté édition : libère le verrou de fiche.
        clearCommandeEditLock(commande);
        commandeRepository.save(commande);

        writeHistory(commande, null, StatutCommandeResto.ENCAISSEE.name(), auteurUserAccountId);
        libererTableSiPlusDeCommandeOuverte(commande);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "encaisser", id);
        return result;
    }

    /**
     * Records payments against a commande. venteMode chooses the path: OFFRIR and DEGUSTATION
     * delegate to payerOffertOuDegustation, NON_PAYE may run without transactions, and other modes
     * need positive transactions that do not exceed the remaining due. Full coverage ends in
     * encaisser or a PAYE save. A partial payment still cashes the commande, as AVANCES or
     * NON_PAYE.
     */
    @Override
    public RestoCommande payer(String id, String structureId, String apiObjetId,
            List<TransactionCommande> transactions, String venteMode, Double remise, String partId,
            String auteurUserAccountId, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        // Même verrou de fiche que les autres actions d'encaissement.
        editLockService.assertAndHoldEditLock(commande, firstNonBlank(acteurUserAccountId, auteurUserAccountId));
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Cette commande est déjà clôturée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de payer une commande annulée");
        }
        // A commande already cashed on an advance may receive the rest of the payment. Any other
        // cashed commande is refused just below.
        boolean complementAvance = commande.getStatut() == StatutCommandeResto.ENCAISSEE
                && commande.getFactureStatus() == FactureStatus.AVANCES;
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE && !complementAvance) {
            throw new IllegalArgumentException("Cette commande est déjà encaissée");
        }

        assertEmballageRequisPourLivraison(commande);

        // Sauf complément d'avance, l'évaluation précède toute transaction.
        if (!complementAvance) {
            // The below-cost check evaluates the requested remise, not the stored one, before any
            // transaction is written.
            assertPeutEncaisserAuPrixAchat(commande, remise);
        }

        // venteMode is trimmed and upper-cased, and null or blank counts as AVEC_FACTURE. An
        // unrecognised mode sets none of the flags: it still needs positive transactions, and a
        // partial payment then ends in AVANCES because something was paid.
        String mode = venteMode == null ? "" : venteMode.trim().toUpperCase(Locale.ROOT);
        boolean isOffrir = "OFFRIR".equals(mode);
        boolean isDegustation = "DEGUSTATION".equals(mode);
        boolean isGratuit = isOffrir || isDegustation;
        boolean isNonPaye = "NON_PAYE".equals(mode);
        boolean isAvance = "AVEC_AVANCE".equals(mode);
        boolean isFacture = "AVEC_FACTURE".equals(mode) || mode.isEmpty();

        List<TransactionCommande> txs = transactions == null ? List.of() : transactions;

        // Après encaissement avec avance, seul un paiement complète le solde.
        if (complementAvance && (isGratuit || isNonPaye)) {
            throw new IllegalArgumentException("Le complément d'une avance doit être un paiement");
        }

        if (isGratuit) {
            return payerOffertOuDegustation(commande, id, structureId, apiObjetId, txs, remise, isDegustation, mode,
                    auteurUserAccountId);
        }

        // NON_PAYE is the only mode allowed to proceed with no transaction.
        if (!isNonPaye && txs.isEmpty()) {
            throw new IllegalArgumentException("Au moins une transaction est requise");
        }
        // Chaque ligne présente doit porter un montant strictement positif.
        for (TransactionCommande tx : txs) {
            if (tx.getMontant() == null || tx.getMontant() <= 0) {
                throw new IllegalArgumentException("Chaque transaction doit avoir un montant strictement positif");
            }
        }

        // A negative remise becomes 0; recalculateTotal later caps it at the total.
        if (remise != null) {
            commande.setRemise(Math.max(0, remise));
        }

        // recalculateTotal runs before the new transactions are saved, so its billing resync only
        // sees earlier payments. The commande is then re-read with findCommande before its totals
        // are used.
        recalculateTotal(commande);
        commande = findCommande(id, structureId, apiObjetId);
        double alreadyPaid = sumActivePayments(id, structureId, apiObjetId);
        double due = netDue(commande);
        // Example: net 50 with 20 already paid leaves 30. New transactions totalling 30.005 pass,
        // while 30.01 fails because it exceeds 30 + 0.009.
        double resteDu = Math.max(0, due - alreadyPaid);

        // Sauf en non-payé, les nouvelles transactions ne peuvent dépasser le reste dû.
        double newSum = txs.stream()
                .mapToDouble(t -> t.getMontant() == null ? 0 : t.getMontant())
                .sum();
        // NON_PAYE skips this cap, so its amounts are recorded even above the remaining due.
        if (!isNonPaye && newSum > resteDu + NET_EPS) {
            throw new IllegalArgumentException(
                    "Le montant payé dépasse le reste dû (" + resteDu + ")");
        }

        // Client-supplied ids are cleared so each transaction is inserted as a new row. Tenant and
        // commande come from the call.
        for (TransactionCommande tx : txs) {
            tx.setId(null);
            tx.setStructureId(structureId);
            tx.setApiObjetId(apiObjetId);
            tx.setCommandeId(id);
            if (partId != null && !partId.isBlank()) {
                tx.setPartId(partId);
            }
            // partId and venteMode are stamped only when given. A transaction without a statut is
            // recorded as ENREGISTREE, which is the state later converted to a sale.
            if (venteMode != null) {
                tx.setVenteMode(venteMode);
            }
            if (tx.getStatut() == null) {
                tx.setStatut(StatutTransactionCommande.ENREGISTREE);
            }
            transactionCommandeRepository.save(tx);
        }

        // Historique écrit pour chaque action de paiement, même partielle.
        writeHistory(commande, null, "PAYER_" + (mode.isEmpty() ? "AVEC_FACTURE" : mode),
                auteurUserAccountId);

        double paidSum = alreadyPaid + newSum;
        // Example: net 50 paid with 20 + 29.995 counts as covered, so the commande becomes PAYE
        // with montantPaye 49.995.
        boolean fullyCovered = paidSum + NET_EPS >= due;

        if (fullyCovered) {
            commande.setFactureStatus(FactureStatus.PAYE);
            commande.setMontantPaye(paidSum);
            // A complement on an already cashed commande records PAYE and clears the lock, with no
            // new status history and no table change.
            if (commande.getStatut() == StatutCommandeResto.ENCAISSEE
                    || commande.getStatut() == StatutCommandeResto.CLOTUREE) {
                clearCommandeEditLock(commande);
                commandeRepository.save(commande);
                RestoCommande result = hydrate(commande);
                publishChange(structureId, "payer", id);
                return result;
            }
            // encaisser() passe la commande en ENCAISSEE et libère la table.
            commandeRepository.save(commande);
            // Delegating to encaisser reruns its guards and writes the ENCAISSEE history, the
            // table release and the notification. montantPaye already covers the net, so encaisser
            // keeps it.
            return encaisser(id, structureId, apiObjetId, auteurUserAccountId, acteurUserAccountId);
        }

        // Paiement partiel : NON_PAYE garde AVANCES dès qu'un montant est payé ;
        // les autres modes passent en AVANCES (avance, facture ou montant payé),
        // sinon NON_PAYE.
        if (isNonPaye) {
            // Example: NON_PAYE with 0 paid gives NON_PAYE, and with 15 paid gives AVANCES. Any
            // other mode that reaches this point with something paid gives AVANCES.
            commande.setFactureStatus(paidSum > NET_EPS ? FactureStatus.AVANCES : FactureStatus.NON_PAYE);
        } else if (isAvance || isFacture || paidSum > NET_EPS) {
            commande.setFactureStatus(FactureStatus.AVANCES);
        } else {
            commande.setFactureStatus(FactureStatus.NON_PAYE);
        }
        commande.setMontantPaye(paidSum);
        // A partial payment still cashes the commande, which releases its edit lock and its table.
        // Later complements go through the complementAvance path.
        if (commande.getStatut() != StatutCommandeResto.ENCAISSEE) {
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            // Encaissement libère le verrou de fiche (cf. encaisser()).
            clearCommandeEditLock(commande);
            commandeRepository.save(commande);
            writeHistory(commande, null, StatutCommandeResto.ENCAISSEE.name(), auteurUserAccountId);
            libererTableSiPlusDeCommandeOuverte(commande);
        } else {
            clearCommandeEditLock(commande);
            commandeRepository.save(commande);
        }
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "payer", id);
        return result;
    }

    /**
     * Closes a commande at zero charge. It requires the matching permission when an authorization
     * service is present, and refuses any transaction or earlier payment. It then applies the
     * remise, stores OFFERT or DEGUSTATION with zero paid, received and returned amounts, cashes
     * the commande and frees its table.
     */
    private RestoCommande payerOffertOuDegustation(RestoCommande commande, String id, String structureId,
            String apiObjetId, List<TransactionCommande> txs, Double remise, boolean isDegustation,
            String mode, String auteurUserAccountId) {
        if (apiAuthorizationService != null) {
            // RESTO_COMMANDES_DEGUSTATION guards tastings and CAISSE_VENTE_OFFERT guards offered
            // sales.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(
                structureId,
                isDegustation ? RoleKey.RESTO_COMMANDES_DEGUSTATION : RoleKey.CAISSE_VENTE_OFFERT
            );
        }
        if (txs != null && !txs.isEmpty()) {
            throw new IllegalArgumentException(isDegustation
                    ? "Une dégustation ne peut pas avoir de méthode de paiement"
                    : "Une vente offerte ne peut pas avoir de méthode de paiement");
        }
        // Any earlier payment above 0.009 blocks the change, so a commande with money on it cannot
        // become free of charge.
        double alreadyPaid = sumActivePayments(id, structureId, apiObjetId);
        if (alreadyPaid > NET_EPS) {
            throw new IllegalArgumentException(isDegustation
                    ? "Impossible de passer en dégustation une commande déjà partiellement payée"
                    : "Impossible d'offrir une commande déjà partiellement payée");
        }
        if (remise != null) commande.setRemise(Math.max(0, remise));
        recalculateTotal(commande);
        commande = findCommande(id, structureId, apiObjetId);
        // Dégustation/offert: 0 encaissé, 0 reçu, 0 à remettre.
        commande.setFactureStatus(isDegustation ? FactureStatus.DEGUSTATION : FactureStatus.OFFERT);
        // resyncFacturation skips OFFERT and DEGUSTATION, so these zeros stay in place on later
        // recalculations.
        commande.setMontantPaye(0.0);
        commande.setMontantRecu(0.0);
        commande.setMontantRemis(0.0);
        commande.setStatut(StatutCommandeResto.ENCAISSEE);
        clearCommandeEditLock(commande);
        commandeRepository.save(commande);
        writeHistory(commande, null, "PAYER_" + mode, auteurUserAccountId);
        libererTableSiPlusDeCommandeOuverte(commande);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "payer", id);
        return result;
    }

    /** Persiste sur la commande les montants reçu/remis choisis à l'encaissement. */
    @Override
    public RestoCommande memoriserAffichageEncaissement(String id, String structureId, String apiObjetId,
                                                       Double montantRecu, Double montantRemis, String acteurUserAccountId) {
        // Stores the received and returned amounts shown at checkout. Coverage is computed from
        // active transactions against the net due. The lower bound on the received amount is the
        // stored montantPaye.
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertAffichageEncaissementModifiable(commande);
        double paidSum = sumActivePayments(id, structureId, apiObjetId);
        double due = netDue(commande);
        // The coverage test counts active transactions only, whereas a commande cashed through
        // encaisser may hold montantPaye without any transaction.
        boolean couvert = paidSum + 0.009 >= due;
        double montantPaye = commande.getMontantPaye() != null ? commande.getMontantPaye() : 0.0;
        // Example: when covered, with montantPaye 42 and 50 received, the returned amount may be 0
        // to 8. When not covered, received becomes null and returned becomes 0, and any returned
        // amount above 0.009 is refused.
        AffichageEncaissement affichage = resoudreAffichageEncaissement(couvert, montantPaye, montantRecu, montantRemis);
        commande.setMontantRecu(affichage.montantRecu());
        commande.setMontantRemis(affichage.montantRemis());
        commandeRepository.save(commande);
        RestoCommande result = hydrate(commande);
        publishChange(structureId, "affichage-encaissement", id);
        return result;
    }

    /**
     * Edits one payment of an open commande. The transaction must belong to this commande and
     * structure, be live, and be neither converted nor cancelled. The new amount must stay
     * positive and keep the sum of payments within the net due. Billing status is then resynced.
     */
    @Override
    public RestoCommande updateTransactionCommande(String commandeId, String txId, String structureId,
            String apiObjetId, TransactionCommande patch, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(commandeId, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertPaiementCommandeOuverte(commande);
        TransactionCommande existing = transactionCommandeRepository.findById(txId)
                .orElseThrow(() -> new EntityNotFoundException("Transaction non trouvée avec l'ID: " + txId));
        if (!Objects.equals(existing.getCommandeId(), commandeId)
                || !Objects.equals(existing.getStructureId(), structureId)
                || existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Transaction non trouvée pour cette commande");
        }
        // Converted transactions already exist as invoice transactions, so they are frozen here.
        if (existing.getStatut() == StatutTransactionCommande.CONVERTIE) {
            throw new IllegalArgumentException("Impossible de modifier une transaction déjà convertie en facture");
        }
        if (existing.getStatut() == StatutTransactionCommande.ANNULEE) {
            throw new IllegalArgumentException("Transaction déjà annulée");
        }
        if (patch.getMontant() == null || patch.getMontant() <= 0) {
            throw new IllegalArgumentException("Le montant doit être strictement positif");
        }
        // Example: payments of 30 and 20 on a net of 60, editing the 20 to 35: the others total
        // 30, and 30 + 35 exceeds 60.009, so the edit is refused with 30 remaining.
        double others = sumActivePayments(commandeId, structureId, apiObjetId)
                - (existing.getMontant() == null ? 0 : existing.getMontant());
        double due = netDue(commande);
        if (others + patch.getMontant() > due + 0.009) {
            throw new IllegalArgumentException(
                    "Le montant payé dépasse le reste dû (" + Math.max(0, due - others) + ")");
        }
        existing.setMontant(patch.getMontant());
        // Null fields on the patch keep their stored value; only montant is mandatory.
        if (patch.getPayementType() != null) existing.setPayementType(patch.getPayementType());
        if (patch.getComment() != null) existing.setComment(patch.getComment());
        if (patch.getSenderId() != null) existing.setSenderId(patch.getSenderId());
        if (patch.getSenderName() != null) existing.setSenderName(patch.getSenderName());
        if (patch.getReceiverId() != null) existing.setReceiverId(patch.getReceiverId());
        if (patch.getReceiverName() != null) existing.setReceiverName(patch.getReceiverName());
        if (patch.getPrestataireId() != null) existing.setPrestataireId(patch.getPrestataireId());
        if (patch.getPartId() != null) existing.setPartId(patch.getPartId());
        transactionCommandeRepository.save(existing);
        // Calls resyncFacturation rather than recalculateTotal because the total is unchanged. It
        // may still move factureStatus between PAYE, AVANCES and NON_PAYE, or cash an open
        // commande once it is covered.
        resyncFacturation(commande);
        RestoCommande result = hydrate(findCommande(commandeId, structureId, apiObjetId));
        publishChange(structureId, "transaction", commandeId);
        return result;
    }

    @Override
    public RestoCommande deleteTransactionCommande(String commandeId, String txId, String structureId,
            String apiObjetId, String acteurUserAccountId) {
        // Cancels a payment by marking it ANNULEE with a deleteAt. Converted payments cannot be
        // cancelled. The resync may drop a PAYE commande back to AVANCES or NON_PAYE, but the
        // commande stays ENCAISSEE, because resyncFacturation never reopens.
        RestoCommande commande = lockCommande(commandeId, structureId, apiObjetId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertPaiementCommandeOuverte(commande);
        TransactionCommande existing = transactionCommandeRepository.findById(txId)
                .orElseThrow(() -> new EntityNotFoundException("Transaction non trouvée avec l'ID: " + txId));
        if (!Objects.equals(existing.getCommandeId(), commandeId)
                || !Objects.equals(existing.getStructureId(), structureId)
                || existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Transaction non trouvée pour cette commande");
        }
        if (existing.getStatut() == StatutTransactionCommande.CONVERTIE) {
            throw new IllegalArgumentException("Impossible d'annuler une transaction déjà convertie en facture");
        }
        if (existing.getStatut() == StatutTransactionCommande.ANNULEE) {
            throw new IllegalArgumentException("Transaction déjà annulée");
        }
        // The row is kept, so toutesTransactions still sees it and plancherEncaisse treats a
        // commande whose payments were all cancelled as having a floor of 0.
        existing.setStatut(StatutTransactionCommande.ANNULEE);
        existing.setDeleteAt(OffsetDateTime.now());
        transactionCommandeRepository.save(existing);
        resyncFacturation(commande);
        RestoCommande result = hydrate(findCommande(commandeId, structureId, apiObjetId));
        publishChange(structureId, "transaction", commandeId);
        return result;
    }

    @Override
    public List<TransactionCommande> findTransactionsCommande(String id, String structureId, String apiObjetId) {
        // The lookup only verifies that the commande exists in this tenant. Soft-deleted
        // transactions are excluded by the repository method.
        findCommande(id, structureId, apiObjetId);
        // Les transactions annulées sont exclues.
        return transactionCommandeRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(id, structureId, apiObjetId)
                .stream()
                .filter(t -> t.getStatut() != StatutTransactionCommande.ANNULEE)
                .toList();
    }

    /**
     * Soft-deletes a commande and its lines. It refuses when the commande is closed, holds
     * payments above 0.009, still has items in the kitchen, or is under an active edit lock,
     * either on itself or, for SUR_PLACE, on its table. Packaging rows and transactions are left
     * as they are.
     */
    @Override
    public void delete(String id, String structureId, String apiObjetId) {
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de supprimer une commande clôturée");
        }
        if (plancherEncaisse(commande) > 0.009) {
            throw new IllegalArgumentException("Le montant ne peut pas descendre sous les paiements déjà enregistrés");
        }
        // Items count as still in the kitchen when some print configuration's net sent quantity
        // exceeds what was served; see hasElementsEnCuisine.
        if (hasElementsEnCuisine(id, structureId, apiObjetId)) {
            throw new IllegalArgumentException(
                    "Impossible de supprimer cette commande : des articles sont encore en cuisine. "
                            + "Annulez d'abord les bons.");
        }
        // Verrou de fiche: une commande tenue par un verrou actif ne se supprime pas.
        if (RestoEditLockService.isActiveLock(commande.getEditLockUserId(), commande.getEditLockExpiresAt())) {
            throw RestoEditLockService.editLockedException(commande.getEditLockUserId(), null);
        }
        // Même contrôle sur la table d'une commande sur place.
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            RestoTable table = tableRepository
                    .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(commande.getTableId(), structureId, apiObjetId)
                    .orElse(null);
            if (table != null && RestoEditLockService.isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())) {
                throw RestoEditLockService.editLockedException(table.getEditLockUserId(), null);
            }
        }
        // Suppression logique (actif=false + deleteAt) de la commande et de ses lignes.
        OffsetDateTime now = OffsetDateTime.now();
        // Soft deletion sets both actif=false and deleteAt. Repository lookups filter on deleteAt,
        // so the commande disappears from every DeleteAtIsNull query.
        commande.setActif(false);
        commande.setDeleteAt(now);
        commandeRepository.save(commande);
        // Lines are soft-deleted with the same timestamp, so they are no longer counted by totals
        // or kitchen queries.
        for (RestoLigneCommande l : ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(id, structureId, apiObjetId)) {
            l.setActif(false);
            l.setDeleteAt(now);
            ligneRepository.save(l);
        }
        // Frees the table when no other open commande remains on it.
        libererTableSiPlusDeCommandeOuverte(commande);
        publishChange(structureId, "delete", id);
    }

    @Override
    @Transactional(readOnly = true)
    public long countOpenCommandes(String structureId, String apiObjetId) {
        // Counts live commandes that are not cashed, closed or cancelled. It leaves out those with
        // an AVANCES status, a montantPaye above 0.009, or an offered or tasting billing status.
        validateTenant(structureId, apiObjetId);
        // Une commande est "ouverte" tant qu'elle n'est pas encaissée/clôturée/
        // annulée. Parité avec countOpenCommandesForVendeur.
        Specification<RestoCommande> spec = (root, query, cb) -> cb.and(
                cb.equal(root.get("structureId"), structureId),
                cb.equal(root.get("apiObjetId"), apiObjetId),
                cb.isNull(root.get("deleteAt")),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE),
                // Exclut les commandes retenues par bloqueFermetureOuverte.
                cb.not(bloqueFermetureOuverte(root, cb)));
        return commandeRepository.count(spec);
    }

    /**
     * Variante vendeur de {@link #countOpenCommandes} : ne compte que les
     * commandes ouvertes du vendeur donné. {@code includeUnassigned=true} y
     * ajoute les commandes sans vendeur (vendeurId vide/null). Sans vendeur,
     * toutes les commandes ouvertes sont comptées.
     */
    @Override
    @Transactional(readOnly = true)
    public long countOpenCommandesForVendeur(String structureId, String apiObjetId, String vendeurId,
                                             boolean includeUnassigned) {
        validateTenant(structureId, apiObjetId);
        String vid = vendeurId == null ? "" : vendeurId.trim();
        Specification<RestoCommande> spec = (root, query, cb) -> {
            List<Predicate> preds = new ArrayList<>();
            preds.add(cb.equal(root.get("structureId"), structureId));
            preds.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            preds.add(cb.isNull(root.get("deleteAt")));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE));
            // Même exclusion que countOpenCommandes.
            preds.add(cb.not(bloqueFermetureOuverte(root, cb)));
            if (!vid.isEmpty()) {
                Predicate mine = cb.equal(root.get("vendeurId"), vid);
                if (includeUnassigned) {
                    // Example: vendeur 'v1' with includeUnassigned counts v1's commandes plus
                    // those whose vendeurId is null or ''. A whitespace-only vendeurId is not
                    // treated as unassigned here.
                    preds.add(cb.or(mine, cb.isNull(root.get("vendeurId")), cb.equal(root.get("vendeurId"), "")));
                } else {
                    preds.add(mine);
                }
            }
            return cb.and(preds.toArray(new Predicate[0]));
        };
        return commandeRepository.count(spec);
    }

    /**
     * Deletes every open commande that has no advance. Commandes with kitchen items are skipped
     * instead of failing the batch. Any other guard in delete, such as an active edit lock, throws
     * out of the loop, and the transaction then rolls back the deletions already made. Returns the
     * number deleted.
     */
    @Override
    public int deleteAllOpenCommandes(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        List<RestoCommande> open = commandeRepository.findAll((Specification<RestoCommande>) (root, query, cb) -> cb.and(
                cb.equal(root.get("structureId"), structureId),
                cb.equal(root.get("apiObjetId"), apiObjetId),
                cb.isNull(root.get("deleteAt")),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE),
                cb.not(avecAvance(root, cb))));
        int deleted = 0;
        // Each commande goes through the full delete, with its own guards and notification.
        for (RestoCommande c : open) {
            if (hasElementsEnCuisine(c.getId(), structureId, apiObjetId)) {
                continue;
            }
            delete(c.getId(), structureId, apiObjetId);
            deleted++;
        }
        return deleted;
    }

    /**
     * Hands over open, advance-free commandes to a new vendeur, who also becomes their serveur.
     * With an actor, only commandes whose vendeur is the actor or unassigned, or whose serveur is
     * the actor, are moved; without an actor, every such commande moves. Each change clears the
     * commande's edit lock and writes history, and every table touched has its lock released
     * afterwards.
     */
    @Override
    public int passationVendeur(String structureId,
                                String apiObjetId,
                                String nouveauVendeurId,
                                String acteurUserAccountId) {
        validateTenant(structureId, apiObjetId);
        if (isBlank(nouveauVendeurId)) {
            throw new IllegalArgumentException("Le nouvel identifiant vendeur est requis");
        }
        String newId = nouveauVendeurId.trim();
        // The new vendeur must be a live account, and handing over to oneself is refused.
        if (userAccountRepository.findByIdAndDeleteAtIsNull(newId).isEmpty()) {
            throw new IllegalArgumentException("Vendeur introuvable");
        }
        String actorId = acteurUserAccountId == null ? "" : acteurUserAccountId.trim();
        if (!actorId.isEmpty() && Objects.equals(newId, actorId)) {
            throw new IllegalArgumentException("Impossible de se transférer les commandes à soi-même");
        }
        List<RestoCommande> open = commandeRepository.findAll((root, query, cb) -> {
            List<Predicate> preds = new ArrayList<>();
            preds.add(cb.equal(root.get("structureId"), structureId));
            preds.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            preds.add(cb.isNull(root.get("deleteAt")));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE));
            preds.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE));
            preds.add(cb.not(avecAvance(root, cb)));
            if (!actorId.isEmpty()) {
                preds.add(cb.or(
                        cb.equal(root.get("vendeurId"), actorId),
                        cb.isNull(root.get("vendeurId")),
                        cb.equal(root.get("vendeurId"), ""),
                        cb.equal(root.get("serveurId"), actorId)));
            }
            return cb.and(preds.toArray(new Predicate[0]));
        });
        int updated = 0;
        // The history author is the actor or, without one, the new vendeur.
        String actor = firstNonBlank(acteurUserAccountId, newId);
        Set<String> tableIds = new HashSet<>();
        for (RestoCommande c : open) {
            String current = c.getVendeurId() == null ? "" : c.getVendeurId().trim();
            String currentServeur = c.getServeurId() == null ? "" : c.getServeurId().trim();
            boolean vendeurSame = Objects.equals(current, newId);
            boolean serveurSame = Objects.equals(currentServeur, newId);
            // Commandes already entirely on the new id are skipped and not counted.
            if (vendeurSame && serveurSame) {
                continue;
            }
            if (!vendeurSame) {
                c.setVendeurId(newId);
            }
            if (!serveurSame) {
                c.setServeurId(newId);
            }
            // The commande's edit lock is cleared so the new vendeur can open it immediately.
            clearCommandeEditLock(c);
            commandeRepository.save(c);
            // One history row per field actually changed: PASSATION_VENDEUR for the vendeur and
            // TRANSFERT_SERVEUR for the serveur.
            if (!vendeurSame) {
                writeHistory(c, null, "PASSATION_VENDEUR", actor);
            }
            if (!serveurSame) {
                writeHistory(c, null, "TRANSFERT_SERVEUR", actor);
            }
            if (!isBlank(c.getTableId())) {
                tableIds.add(c.getTableId().trim());
            }
            updated++;
        }
        // Tables are processed once each, after all commandes have moved, so each table's
        // open-commande check sees the final state.
        for (String tableId : tableIds) {
            relacherVerrouTablePourPassation(tableId, structureId, apiObjetId);
        }
        if (updated > 0) {
            // A single notification without a commande id covers the whole batch, and none is sent
            // when nothing moved.
            publishChange(structureId, "passation_vendeur", null);
        }
        return updated;
    }

    /** Une commande « a une avance » si son statut de facture est AVANCES ou si un montant a déjà été payé. */
    private Predicate avecAvance(Root<RestoCommande> root, CriteriaBuilder cb) {
        // The 0.009 threshold ignores rounding residue, so a montantPaye of 0.005 does not count
        // as an advance.
        return cb.or(
                cb.equal(root.get("factureStatus"), FactureStatus.AVANCES),
                cb.gt(cb.coalesce(root.<Double>get("montantPaye"), 0.0), 0.009));
    }

    /**
     * Matches commandes with an advance or with an offered or tasting status; both open counts
     * exclude them.
     */
    private Predicate bloqueFermetureOuverte(Root<RestoCommande> root, CriteriaBuilder cb) {
        return cb.or(
                avecAvance(root, cb),
                cb.equal(root.get("factureStatus"), FactureStatus.OFFERT),
                cb.equal(root.get("factureStatus"), FactureStatus.DEGUSTATION));
    }

    /**
     * Convertit en facture les commandes encaissées (statut ENCAISSEE) ou avec avance
     * (ni clôturées ni annulées), puis libère les tables sans commande ouverte.
     * Les commandes clôturées sont ignorées.
     */
    @Override
    public int convertEncaissesToFactures(String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Selects commandes that are cashed, or that are neither closed nor cancelled but carry an
        // advance. convertOneCommandeToFacture still skips closed ones.
        Specification<RestoCommande> spec = (root, query, cb) -> {
            Predicate tenant = cb.and(
                    cb.isNull(root.get("deleteAt")),
                    cb.equal(root.get("structureId"), structureId),
                    cb.equal(root.get("apiObjetId"), apiObjetId));
            Predicate encaissée = cb.equal(root.get("statut"), StatutCommandeResto.ENCAISSEE);
            // Avec avance : pas encore clôturée ni annulée.
            Predicate pasClotureeNiAnnulee = cb.and(
                    cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE),
                    cb.notEqual(root.get("statut"), StatutCommandeResto.ANNULEE));
            Predicate avecAvance = cb.or(
                    cb.equal(root.get("factureStatus"), FactureStatus.AVANCES),
                    cb.gt(cb.coalesce(root.<Double>get("montantPaye"), 0.0), 0.009));
            return cb.and(tenant, cb.or(encaissée, cb.and(pasClotureeNiAnnulee, avecAvance)));
        };
        List<RestoCommande> terminees = commandeRepository.findAll(spec);
        int converted = 0;
        // Each commande is converted on its own. A failure throws out of the loop and rolls back
        // every conversion made in this call.
        for (RestoCommande commande : terminees) {
            if (convertOneCommandeToFacture(commande, structureId, apiObjetId)) {
                converted++;
            }
        }
        // Runs even when nothing was converted, releasing occupied tables that have no open
        // commande. Its count is not part of the return value.
        int freed = libererTablesSansCommandeOuverte(structureId, apiObjetId);
        if (converted > 0 || freed > 0) {
            publishChange(structureId, "convert_factures", null);
        }
        return converted;
    }

    private boolean convertOneCommandeToFacture(RestoCommande commande,
                                               String structureId,
                                               String apiObjetId) {
        if (commande == null || commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            return false;
        }
        // Only ENREGISTREE transactions are converted; converted and cancelled ones are left out.
        List<TransactionCommande> pending = transactionCommandeRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), structureId, apiObjetId)
                .stream()
                .filter(t -> t.getStatut() == StatutTransactionCommande.ENREGISTREE)
                .toList();
        // Without a pending transaction, only the statuses accepted by
        // autoriseConversionSansTransaction are converted.
        if (pending.isEmpty() && !autoriseConversionSansTransaction(commande)) {
            return false; // aucun encaissement enregistré à convertir
        }
        // La clôture se passe « à la date de mise à jour » de la commande : on backdate les écritures.
        OffsetDateTime backdate = commande.getUpdateAt() != null ? commande.getUpdateAt() : commande.getCreateAt();
        // Falls back to createAt when updateAt is missing. With both null, no backdate scope is
        // opened.
        boolean startedBackdate = false;
        // Opens a backdate scope only when none is active, and closes only the scope it opened, so
        // an outer scope set by a caller stays in force.
        if (backdate != null && !BackdateContext.isActive()) {
            BackdateContext.begin(backdate);
            startedBackdate = true;
        }
        try {
            // The finally block ends the scope even when the conversion throws.
            return convertOneCommandeToFactureAt(commande, pending, structureId, apiObjetId);
        } finally {
            if (startedBackdate) {
                BackdateContext.end();
            }
        }
    }

    /**
     * {@code true} pour une commande NON_PAYE, offerte ou en dégustation, PAYE
     * (encaissement direct, sans transaction) ou AVANCES sans montant payé.
     */
    static boolean autoriseConversionSansTransaction(RestoCommande commande) {
        // Example: AVANCES with montantPaye 0.005 gives true, and AVANCES with 5 gives false.
        // EN_ATTENTE or a null status also gives false.
        if (commande == null) {
            return false;
        }
        FactureStatus status = commande.getFactureStatus();
        if (status == FactureStatus.NON_PAYE
                || status == FactureStatus.OFFERT
                || status == FactureStatus.DEGUSTATION
                || status == FactureStatus.PAYE) {
            return true;
        }
        if (status == FactureStatus.AVANCES) {
            double paye = commande.getMontantPaye() == null ? 0d : commande.getMontantPaye();
            return paye <= 0.009;
        }
        return false;
    }

    /**
     * Turns one commande into an invoice. It recalculates totals, destocks the lines and packaging
     * not yet destocked, and snapshots live lines as invoice items. It then creates the invoice,
     * links a payment voucher and the session's additions to it, converts each pending transaction
     * into a sale transaction, and closes the commande and frees its table.
     */
    private boolean convertOneCommandeToFactureAt(RestoCommande commande,
                                                  List<TransactionCommande> pending,
                                                  String structureId,
                                                  String apiObjetId) {
        recalculateTotal(commande);
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), structureId, apiObjetId);
        // Le stock est sorti à la clôture (facture).
        destockCommandeOnFacture(commande, lignes, structureId, apiObjetId);
        // Lines and then packaging are destocked before the invoice is created. A failure throws
        // IllegalStateException and rolls back the whole conversion.
        destockEmballagesOnFacture(commande, structureId, apiObjetId);

        List<Equipement> equipements = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            // Lines with no quantity or marked ANNULEE produce no invoice item.
            if (ligne.getQuantite() <= 0 || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
                continue;
            }
            // Items copy their catalogue identity from the Equipement when it is found, but
            // quantity and price come from the line. The invoice therefore shows the price
            // charged, not the current catalogue price.
            Equipement eq = new Equipement();
            String platId = ligne.getPlatId();
            if (platId != null && !platId.isBlank()) {
                var fromDb = equipementRepository.findById(platId);
                if (fromDb.isPresent()) {
                    Equipement src = fromDb.get();
                    eq.setId(src.getId());
                    eq.setName(src.getName());
                    eq.setEquipementType(src.getEquipementType() != null
                            ? src.getEquipementType() : EquipementType.PLAT);
                    eq.setCategoryId(src.getCategoryId());
                    eq.setCategory(src.getCategory());
                    eq.setUniteId(src.getUniteId());
                    eq.setUnite(src.getUnite());
                    eq.setPrix(src.getPrix());
                    eq.setUrlMedia(src.getUrlMedia());
                    eq.setCodeBar(src.getCodeBar());
                } else {
                    eq.setId(platId);
                    eq.setName(ligne.getLibellePlat());
                    eq.setEquipementType(EquipementType.PLAT);
                }
            } else {
                eq.setName(ligne.getLibellePlat() != null ? ligne.getLibellePlat() : "Plat");
                eq.setEquipementType(EquipementType.PLAT);
            }
            eq.setStructureId(structureId);
            eq.setApiObjetId(apiObjetId);
            eq.setQteSelectionne(ligne.getQuantite());
            eq.setCostumPrix(ligne.getPrixUnitaire());
            if (ligne.getNote() != null && !ligne.getNote().isBlank()) {
                eq.setNoteProduit(ligne.getNote());
            }
            equipements.add(eq);
        }

        // Example: total 100, remise 10 and 60 paid give net 90 and 30 remaining. The invoice
        // total is the net, and montantTotalHt is the gross total.
        double total = commande.getTotal();
        double paid = commande.getMontantPaye() != null ? commande.getMontantPaye() : 0d;
        double remise = remiseOf(commande);
        double net = Math.max(0d, total - remise);
        double reste = Math.max(0d, net - paid);

        // A payment voucher recorded under the commande id is re-pointed to the new invoice's id
        // and reference.
        Optional<BonPayment> bonRemboursement = bonPaymentService
                .getBonPaymentByFactureId(commande.getId(), structureId);

        LinkedHashSet<PayementType> payTypes = new LinkedHashSet<>();
        for (TransactionCommande tx : pending) {
            if (tx.getPayementType() != null) {
                payTypes.add(tx.getPayementType());
            }
        }
        // With no typed payment, ESPECE is used, so the invoice always lists at least one payment
        // type.
        if (payTypes.isEmpty()) {
            payTypes.add(PayementType.ESPECE);
        }

        Facture facture = new Facture();
        facture.setStructureId(structureId);
        facture.setApiObjetId(apiObjetId);
        facture.setClientId(commande.getClientId());
        // The invoice vendeur is the commande's vendeur, or else the user who created it.
        facture.setVendeurId(firstNonBlank(commande.getVendeurId(), commande.getUserAccountId()));
        facture.setMontantTotal(net);
        facture.setMontantTotalHt(total);
        // The received amount is the one stored at checkout, or the amount paid when none was
        // stored. The returned amount defaults to 0.
        facture.setMontantRecu(montantRecuFacture(commande.getMontantRecu(), paid));
        facture.setMontantRemis(montantRemisFacture(commande.getMontantRemis()));
        facture.setResteApayer(reste);
        // A remise of 0.009 or less is stored as 0.
        facture.setRemise(remise > 0.009 ? remise : 0d);
        // The commande's billing status carries over to the invoice, defaulting to PAYE.
        facture.setFactureStatus(commande.getFactureStatus() != null
                ? commande.getFactureStatus() : FactureStatus.PAYE);
        facture.setDeliveryStatus(DeliveryStatus.LIVRE);
        facture.setPayementTypes(new ArrayList<>(payTypes));
        facture.setEquipements(equipements);
        if (commande.getNote() != null && !commande.getNote().isBlank()) {
            facture.setNoteClient(List.of(commande.getNote()));
        }
        facture.setRecetteDescription("Commande resto #" + commande.getNumeroSequentiel());
        facture.setFromResto(true);

        // The invoice is saved first so its id exists before items, voucher, additions and
        // transactions refer to it.
        Facture saved = factureService.createFacture(facture);
        if (!equipements.isEmpty()) {
            factureService.insertFactureEquipements(saved.getId(), equipements);
        }

        if (bonRemboursement.isPresent()) {
            BonPayment bon = bonRemboursement.get();
            bon.setFactureId(saved.getId());
            if (saved.getReference() != null && !saved.getReference().isBlank()) {
                bon.setReferenceFacture(saved.getReference());
            }
            bonPaymentService.updateBonPayment(bon);
        }

        // Rattache l'(les) addition(s) de cette commande résto à la facture de clôture.
        String session = !isBlank(commande.getCurrentSessionId())
                ? commande.getCurrentSessionId() : commande.getId();
        // Additions are found through the session opened in recordAdditionPrint, or through the
        // commande id when none was opened.
        List<Addition> additionsLiees = additionService.findAllByCurrentSessionId(session);
        for (Addition addition : additionsLiees) {
            addition.setFactureId(saved.getId());
            addition.setPayementTypes(saved.getPayementTypes());
            addition.setFactureStatus(saved.getFactureStatus());
            addition.setDeliveryStatus(saved.getDeliveryStatus());
            additionRepository.save(addition);
        }

        // Each pending payment becomes a sale Transaction on the invoice, defaulting to ESPECE and
        // type VENTE.
        for (TransactionCommande pTx : pending) {
            Transaction tx = new Transaction();
            tx.setStructureId(structureId);
            tx.setApiObjetId(apiObjetId);
            tx.setFactureId(saved.getId());
            tx.setMontant(pTx.getMontant());
            tx.setPayementType(pTx.getPayementType() != null
                    ? pTx.getPayementType() : PayementType.ESPECE);
            tx.setTransactionType(pTx.getTransactionType() != null && !pTx.getTransactionType().isBlank()
                    ? pTx.getTransactionType() : "VENTE");
            tx.setSenderId(firstNonBlank(pTx.getSenderId(),
                    firstNonBlank(commande.getVendeurId(), commande.getUserAccountId())));
            tx.setSenderName(pTx.getSenderName());
            tx.setReceiverId(pTx.getReceiverId());
            tx.setReceiverName(pTx.getReceiverName());
            tx.setPrestataireId(pTx.getPrestataireId());
            tx.setComment(pTx.getComment());
            tx.setFactureStatus(saved.getFactureStatus());
            transactionService.createTransaction(tx);
            // Marking the payment CONVERTIE keeps it from being converted twice and freezes it
            // against edits.
            pTx.setStatut(StatutTransactionCommande.CONVERTIE);
            transactionCommandeRepository.save(pTx);
        }

        // Two history rows are written, CLOTUREE and CONVERTIE_FACTURE, authored by the vendeur or
        // else by the commande's user.
        String actor = firstNonBlank(commande.getVendeurId(), commande.getUserAccountId());
        commande.setStatut(StatutCommandeResto.CLOTUREE);
        commandeRepository.save(commande);
        libererTableSiPlusDeCommandeOuverte(commande);
        writeHistory(commande, null, StatutCommandeResto.CLOTUREE.name(), actor);
        writeHistory(commande, null, "CONVERTIE_FACTURE", actor);
        return true;
    }

    /**
     * validateLine runs on each line inside the loop, before saveAll, so a bad line throws before
     * any line of this batch is saved.
     */
    private void saveNewLines(RestoCommande commande, List<RestoLigneCommande> lignes) {
        for (RestoLigneCommande l : lignes) {
            validateLine(l);
            // Every line starts EN_ATTENTE, with nothing sent or served, not held and not
            // destocked, and with timestamps reset; the client cannot preset any of these.
            l.setId(null);
            l.setCommandeId(commande.getId());
            l.setStructureId(commande.getStructureId());
            l.setApiObjetId(commande.getApiObjetId());
            l.setStatutLigne(StatutLigneCommande.EN_ATTENTE);
            l.setQuantiteServie(0d);
            l.setQuantiteEnvoyee(0d);
            l.setHold(false);
            l.setStockDestocke(false);
            // Missing allergy and instruction JSON default to '[]', so readers always find an
            // array.
            l.setAllergiesJson(l.getAllergiesJson() != null ? l.getAllergiesJson() : "[]");
            l.setInstructionsJson(l.getInstructionsJson() != null ? l.getInstructionsJson() : "[]");
            l.setActif(true);
            l.setCreateAt(null);
            l.setUpdateAt(null);
            l.setDeleteAt(null);
        }
        ligneRepository.saveAll(lignes);
    }

    /**
     * Only delivery commandes need packaging. The check reads live packaging rows, so packaging
     * present only in a payload does not count.
     */
    private void assertEmballageRequisPourLivraison(RestoCommande commande) {
        if (commande.getModeService() != ModeServiceResto.LIVRAISON) {
            return;
        }
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        if (emballages.isEmpty()) {
            throw new IllegalArgumentException("Un emballage est requis pour une commande en livraison");
        }
    }

    /**
     * Updates packaging from a payload. Rows whose id is not kept are soft-deleted, rows matching
     * an existing id are updated in place, and the rest are inserted for this commande. A null or
     * empty payload leaves everything untouched.
     */
    private void saveEmballagesFromPayload(RestoCommande saved, List<RestoCommandeEmballage> emballages) {
        if (emballages == null || emballages.isEmpty()) {
            return;
        }
        List<RestoCommandeEmballage> existing = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        saved.getId(), saved.getStructureId(), saved.getApiObjetId());
        OffsetDateTime now = OffsetDateTime.now();
        List<String> keepIds = emballages.stream().map(RestoCommandeEmballage::getId)
                .filter(s -> s != null && !s.isBlank()).collect(Collectors.toList());
        // Suppression (soft) des lignes qui ne sont plus demandées.
        for (RestoCommandeEmballage old : existing) {
            if (!keepIds.contains(old.getId())) {
                old.setDeleteAt(now);
                emballageRepository.save(old);
            }
        }
        Map<String, RestoCommandeEmballage> existingMap = existing.stream()
                .collect(Collectors.toMap(RestoCommandeEmballage::getId, ex -> ex));
        for (RestoCommandeEmballage e : emballages) {
            if (e == null || isBlank(e.getEmballageId())) continue;
            final RestoCommandeEmballage target;
            // Only an id found among this commande's live packaging is updated in place. Any other
            // id is cleared and its row inserted as new.
            if (e.getId() != null && !e.getId().isBlank() && existingMap.containsKey(e.getId())) {
                target = existingMap.get(e.getId());
                target.setEmballageId(e.getEmballageId());
                target.setEmballageNom(e.getEmballageNom());
                target.setPrixUnitaire(e.getPrixUnitaire());
                // A zero or negative quantity becomes 1 on both paths.
                target.setQuantite(e.getQuantite() <= 0 ? 1d : e.getQuantite());
            } else {
                target = e;
                target.setId(null);
                target.setCommandeId(saved.getId());
                target.setStructureId(saved.getStructureId());
                target.setApiObjetId(saved.getApiObjetId());
                if (target.getQuantite() <= 0) {
                    target.setQuantite(1d);
                }
            }
            emballageRepository.save(target);
        }
    }

    /**
     * A line counts toward totals while it is neither deleted nor ANNULEE.
     */
    static boolean isLigneCommerciale(RestoLigneCommande ligne) {
        return ligne != null
                && ligne.getDeleteAt() == null
                && ligne.getStatutLigne() != StatutLigneCommande.ANNULEE;
    }

    /**
     * Total d'une commande = Σ lignes commerciales + Σ emballages + frais de livraison.
     */
    static double sumMontantCommande(List<RestoLigneCommande> lignes,
                                      ToDoubleFunction<RestoLigneCommande> lineTotalFn,
                                      List<RestoCommandeEmballage> emballages,
                                      double fraisLivraison) {
        // Example: lines totalling 12 and 8, packaging 0.5 × 2 and delivery 3 give 24. Cancelled
        // or deleted lines are left out. Packaging quantity is taken as stored, with no default.
        double lignesTotal = lignes == null || lineTotalFn == null
                ? 0.0
                : lignes.stream()
                .filter(RestoCommandeServiceImpl::isLigneCommerciale)
                .mapToDouble(lineTotalFn)
                .sum();
        double emballagesTotal = emballages == null ? 0.0 : emballages.stream()
                .filter(java.util.Objects::nonNull)
                .mapToDouble(e -> e.getPrixUnitaire() * e.getQuantite())
                .sum();
        return lignesTotal + emballagesTotal + fraisLivraison;
    }

    /**
     * Reloads live lines and packaging from the repositories, so changes not yet saved to
     * commande.getLignes are ignored. After saving the total and the capped remise, it always runs
     * resyncFacturation, which may change factureStatus, montantPaye and the displayed amounts, or
     * even cash the commande.
     */
    private void recalculateTotal(RestoCommande commande) {
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        commande.setTotal(sumMontantCommande(lignes, this::lineTotal, emballages, commande.getFraisLivraison()));
        // Remise plafonnée au total de la commande.
        clampRemise(commande);
        commandeRepository.save(commande);
        // The resync runs after the save, so it compares payments against the freshly saved net.
        resyncFacturation(commande);
    }

    /**
     * Refuse une vente à perte sauf autorisation explicite CAISSE_VENDRE_SOUS_PRIX_ACHAT.
     */
    private void assertPeutEncaisserAuPrixAchat(RestoCommande commande, Double remiseDemandee) {
        // Builds one control row per live line, using the unit price including option supplements,
        // one per packaging row and one for delivery fees. It then asks VenteSousPrixAchat whether
        // the whole sale, with the given remise, falls below purchase cost.
        if (commande == null || isBlank(commande.getId())) return;
        List<RestoLigneCommande> lignes = ligneRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        List<VenteSousPrixAchat.Ligne> controle = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            if (ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) continue;
            double quantite = ligne.getQuantite();
            if (quantite <= 0.009) continue;
            // Example: a line total of 26 over quantity 2 gives a unit price of 13, which is
            // compared with the purchase price.
            double unitaire = lineTotal(ligne) / quantite;
            Double achat = prixAchatLigneCommande(ligne);
            controle.add(new VenteSousPrixAchat.Ligne(unitaire, 0.0, achat, quantite));
        }
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        for (RestoCommandeEmballage em : emballages) {
            double q = em.getQuantite() <= 0 ? 1.0 : em.getQuantite();
            // Packaging rows are passed without a purchase price, with a non-positive quantity
            // counted as 1.
            controle.add(new VenteSousPrixAchat.Ligne(em.getPrixUnitaire(), 0.0, null, q));
        }
        // Delivery fees enter as one unit, and only when above 0.009.
        if (commande.getFraisLivraison() > 0.009) {
            controle.add(new VenteSousPrixAchat.Ligne(commande.getFraisLivraison(), 0.0, null, 1.0));
        }
        // A requested remise, floored at 0, replaces the stored one, so payer can check a remise
        // before saving it.
        double remise = remiseDemandee != null
                ? Math.max(0.0, remiseDemandee)
                : remiseOf(commande);
        if (!VenteSousPrixAchat.encaisseSousPrixAchat(controle, remise)) return;
        // The CAISSE_VENDRE_SOUS_PRIX_ACHAT permission lets the sale through. Otherwise the
        // localised message is thrown, or a built-in one when messageService is absent.
        if (apiAuthorizationService != null
                && apiAuthorizationService.hasPermissionOnStructure(
                commande.getStructureId(), RoleKey.CAISSE_VENDRE_SOUS_PRIX_ACHAT)) {
            return;
        }
        String message = messageService != null
                ? messageService.get("vente.sous.prix.achat.refusee")
                : "Vous ne pouvez pas vendre en dessous du prix d'achat.";
        throw new IllegalArgumentException(message);
    }

    /**
     * The purchase price comes, in order, from the snapshot stored on the line, then none for shot
     * drinks, then the catalogue Equipement's prix.
     */
    private Double prixAchatLigneCommande(RestoLigneCommande ligne) {
        if (ligne.getPrixAchat() != null) return ligne.getPrixAchat();
        // Ligne avec une option BOISSON_SHOT : pas de prix d'achat de référence.
        if (optionsContiennentShot(ligne)) return null;
        String platId = ligne.getPlatId();
        if (platId == null || platId.isBlank()) return null;
        return equipementRepository.findById(platId).map(Equipement::getPrix).orElse(null);
    }

    /**
     * Malformed or non-array options count as containing no shot.
     */
    private boolean optionsContiennentShot(RestoLigneCommande ligne) {
        if (isBlank(ligne.getOptionsChoisies())) return false;
        try {
            JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
            if (!options.isArray()) return false;
            for (JsonNode option : options) {
                if ("BOISSON_SHOT".equalsIgnoreCase(option.path("type").asText(""))) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Remise courante de la commande (jamais négative ; 0 si absente). */
    private double remiseOf(RestoCommande commande) {
        if (commande == null || commande.getRemise() == null || commande.getRemise() <= 0) return 0.0;
        return commande.getRemise();
    }

    /** Net à régler = total − remise (plancher 0). */
    private double netDue(RestoCommande commande) {
        return Math.max(0.0, commande.getTotal() - remiseOf(commande));
    }

    /** Borne la remise dans [0, total] pour que le net reste ≥ 0. */
    private void clampRemise(RestoCommande commande) {
        // Example: remise 30 on a total of 20 becomes 20, and a negative remise becomes 0. A
        // negative total caps the remise at 0.
        double remise = commande.getRemise() == null ? 0.0 : commande.getRemise();
        if (remise < 0) remise = 0.0;
        double cap = Math.max(0.0, commande.getTotal());
        if (remise > cap) remise = cap;
        commande.setRemise(remise);
    }

    /**
     * Valide et résout le règlement / rendu affichables.
     * <ul>
     *   <li>Couvert → règlement et rendu requis, règlement ≥ montant payé,
     *       rendu dans [0, règlement − montant payé].</li>
     *   <li>Non couvert → aucun rendu accepté ; résultat (null, 0).</li>
     * </ul>
     */
    static AffichageEncaissement resoudreAffichageEncaissement(
            boolean couvert, double montantPaye, Double montantRecu, Double montantRemis) {
        if (!couvert) {
            // Net non couvert : aucun rendu ne peut être déclaré ni exposé.
            if (montantRemis != null && montantRemis > 0.009) {
                throw new IllegalArgumentException("Aucun rendu tant que le règlement ne couvre pas le net");
            }
            return new AffichageEncaissement(null, 0.0);
        }
        if (montantRecu == null || montantRemis == null) {
            throw new IllegalArgumentException(
                    "Le règlement et le rendu sont requis lorsque la commande est soldée");
        }
        if (montantRemis < 0) {
            throw new IllegalArgumentException("Le rendu ne peut pas être négatif");
        }
        // Le règlement doit couvrir le montant payé.
        if (montantRecu + 0.009 < montantPaye) {
            throw new IllegalArgumentException("Le règlement ne peut pas être inférieur au montant payé");
        }
        // Rendu cohérent : le rendu ne peut pas dépasser l'écart entre le règlement et le montant payé.
        double maxRemis = Math.max(0.0, montantRecu - montantPaye);
        // Example: with montantPaye 42 and 50 received, a returned amount from 0 to 8 is accepted
        // (up to 8.009). A received amount of 41.995 still passes as covering 42.
        if (montantRemis > maxRemis + 0.009) {
            throw new IllegalArgumentException(
                    "Le rendu dépasse l'écart entre le règlement et le montant payé");
        }
        return new AffichageEncaissement(montantRecu, montantRemis);
    }

    /** Règlement à exposer sur la facture : montant saisi sur la commande, sinon le montant payé. */
    static double montantRecuFacture(Double montantRecuCommande, double montantPaye) {
        // A null received amount, as left by resyncFacturation when the net was not covered, falls
        // back to montantPaye.
        return montantRecuCommande != null ? montantRecuCommande : montantPaye;
    }

    /** Rendu à exposer sur la facture : montant saisi sur la commande, sinon 0. */
    static double montantRemisFacture(Double montantRemisCommande) {
        return montantRemisCommande != null ? montantRemisCommande : 0.0;
    }

    /**
     * Indique si l'affichage Règlement / Rendu doit être effacé : seulement quand le net
     * n'est pas couvert et que la commande n'est pas clôturée.
     */
    static boolean doitEffacerAffichageEncaissement(boolean couvert, StatutCommandeResto statut) {
        if (couvert) return false;
        return statut != StatutCommandeResto.CLOTUREE;
    }

    /**
     * Recomputes billing state from payments, skipping cancelled, offered and tasting commandes.
     * The reference is the sum of active transactions, unless the commande has no transaction row
     * at all and already records montantPaye as PAYE or AVANCES, in which case that stored amount
     * is kept. Coverage of the net sets PAYE and, for an open commande, cashes it. Otherwise sold
     * commandes become AVANCES or NON_PAYE.
     */
    private void resyncFacturation(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return;

        if (commande.getStatut() == StatutCommandeResto.ANNULEE) return;
        if (commande.getFactureStatus() == FactureStatus.OFFERT
                || commande.getFactureStatus() == FactureStatus.DEGUSTATION) return;

        // Active payments exclude cancelled and soft-deleted transactions.
        double paidSum = sumActivePayments(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        // Le seuil de soldement se compare au net (total − remise), pas au total brut.
        double due = netDue(commande);
        // Sans aucune transaction, un montant payé déjà enregistré sur une commande PAYE ou AVANCES
        // prime sur la somme des transactions.
        boolean aucuneTransaction = !aUneTransactionActive(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId())
                && toutesTransactions(commande).isEmpty();
        double montantDejaEnregistre = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye();
        // toutesTransactions also sees cancelled and soft-deleted rows, so a commande whose only
        // transaction was cancelled falls back to the transaction sum, which is 0.
        boolean argentSansTransaction = aucuneTransaction
                && montantDejaEnregistre > 0.009
                && (commande.getFactureStatus() == FactureStatus.PAYE
                || commande.getFactureStatus() == FactureStatus.AVANCES);
        // When the stored amount is the reference, montantPaye is left exactly as it was.
        // Otherwise it is rewritten to the transaction sum.
        double reference = argentSansTransaction ? montantDejaEnregistre : paidSum;
        // Le montant déjà enregistré n'est pas réécrit.
        if (!argentSansTransaction) commande.setMontantPaye(reference);

        // Couverture à 0,009 près ; une commande sans montant ni paiement (vide) n'est pas soldée.
        boolean fullyCovered = reference + 0.009 >= due && (commande.getTotal() > 0.009 || reference > 0.009);
        // Example: total 0 with nothing paid is not covered, so an empty commande is never marked
        // PAYE. Net 40 with 39.995 paid is covered.
        if (doitEffacerAffichageEncaissement(fullyCovered, commande.getStatut())) {
            // The display is reset only while the net is not covered and the commande is not
            // closed, so no change is shown on an unpaid amount.
            commande.setMontantRecu(null);
            commande.setMontantRemis(0.0);
        }
        if (fullyCovered) {
            commande.setFactureStatus(FactureStatus.PAYE);
            // Cashed and closed commandes keep their status; only billing moves to PAYE.
            if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
                commandeRepository.save(commande);
                return;
            }
            if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
                commandeRepository.save(commande);
                return;
            }
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            // Un paiement couvrant à l'arrondi près est relevé jusqu'au net.
            if (reference < due) {
                // Example: net 40 with 39.995 paid raises montantPaye to 40 as the commande
                // becomes cashed.
                commande.setMontantPaye(due);
            }
            commandeRepository.save(commande);
            libererTableSiPlusDeCommandeOuverte(commande);
            return;
        }

        // A commande never billed (factureStatus null or EN_ATTENTE, still open, nothing paid)
        // keeps its billing status. Any other commande becomes AVANCES when something is paid,
        // else NON_PAYE.
        boolean dejaVendue = commande.getStatut() == StatutCommandeResto.ENCAISSEE
                || commande.getStatut() == StatutCommandeResto.CLOTUREE
                || commande.getFactureStatus() == FactureStatus.AVANCES
                || commande.getFactureStatus() == FactureStatus.NON_PAYE
                || commande.getFactureStatus() == FactureStatus.PAYE
                || reference > 0.009;
        if (dejaVendue) {
            commande.setFactureStatus(reference > 0.009 ? FactureStatus.AVANCES : FactureStatus.NON_PAYE);
        }
        commandeRepository.save(commande);
    }

    private double sumActivePayments(String commandeId, String structureId, String apiObjetId) {
        // Soft-deleted transactions are excluded by the query and ANNULEE ones by the filter. A
        // null amount counts as 0.
        return transactionCommandeRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId)
                .stream()
                .filter(t -> t.getStatut() != StatutTransactionCommande.ANNULEE)
                .mapToDouble(t -> t.getMontant() == null ? 0.0 : t.getMontant())
                .sum();
    }

    /** Statut ouvert déduit des quantités envoyées et servies des lignes. */
    private StatutCommandeResto resolveOpenStatutFromLignes(RestoCommande commande) {
        // Example: no line sent gives OUVERTE. Some sent but not all served gives EN_PREPARATION.
        // Something sent and every line served in full gives SERVIE. A commande without lines is
        // OUVERTE.
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        if (lignes.isEmpty()) return StatutCommandeResto.OUVERTE;
        boolean anySent = lignes.stream().anyMatch(l -> l.getQuantiteEnvoyee() > 0);
        boolean allServed = lignes.stream().allMatch(l -> l.getQuantiteServie() + 1e-9 >= l.getQuantite());
        if (allServed && anySent) return StatutCommandeResto.SERVIE;
        if (anySent) return StatutCommandeResto.EN_PREPARATION;
        return StatutCommandeResto.OUVERTE;
    }

    // --- Libération de la table ---

    private static boolean isStatutClos(StatutCommandeResto statut) {
        // ENCAISSEE counts as closed for tables and display, although the lines of a cashed
        // commande can still be edited.
        return statut == StatutCommandeResto.ENCAISSEE
                || statut == StatutCommandeResto.CLOTUREE
                || statut == StatutCommandeResto.ANNULEE;
    }

    /** Une commande occupe encore la table tant qu'elle n'est ni encaissée, clôturée ni annulée. */
    private static boolean occupeEncoreLaTable(RestoCommande commande) {
        return commande != null && !isStatutClos(commande.getStatut());
    }

    /**
     * Ne libère la table que si plus aucune autre commande de la même table n'est encore ouverte.
     */
    private void libererTableSiPlusDeCommandeOuverte(RestoCommande commande) {
        // The commande itself is excluded from the search, so callers use this after closing,
        // cancelling or deleting it.
        if (commande == null || isBlank(commande.getTableId())) return;
        String structureId = commande.getStructureId();
        String apiObjetId = commande.getApiObjetId();
        String tableId = commande.getTableId().trim();
        List<RestoCommande> autres = commandeRepository
                .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId);
        boolean stillOpen = autres.stream()
                .anyMatch(c -> !java.util.Objects.equals(c.getId(), commande.getId()) && occupeEncoreLaTable(c));
        if (!stillOpen) {
            libererTable(tableId, structureId, apiObjetId);
        }
    }

    private void libererTable(String tableId, String structureId, String apiObjetId) {
        // Only OCCUPEE, EN_PREPARATION and PRETE_A_PAYER tables become LIBRE. A RESERVEE table
        // keeps its status, but its edit lock is always cleared.
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .ifPresent(t -> {
                    if (t.getStatut() == StatutTable.OCCUPEE
                            || t.getStatut() == StatutTable.EN_PREPARATION
                            || t.getStatut() == StatutTable.PRETE_A_PAYER) {
                        t.setStatut(StatutTable.LIBRE);
                    }
                    clearTableEditLock(t);
                    tableRepository.save(t);
                });
    }

    /** Libère les tables occupées sans commande ouverte ; renvoie le nombre de tables libérées. */
    private int libererTablesSansCommandeOuverte(String structureId, String apiObjetId) {
        // Sweeps every occupied-like table of the tenant and frees those with no open commande
        // left, clearing their edit lock. Tables with a blank id are skipped.
        List<RestoTable> tables = tableRepository.findAll((Serializable & Specification<RestoTable>) (root, query, cb) -> cb.and(
                cb.equal(root.get("structureId"), structureId),
                cb.equal(root.get("apiObjetId"), apiObjetId),
                cb.isNull(root.get("deleteAt")),
                root.get("statut").in(StatutTable.OCCUPEE, StatutTable.EN_PREPARATION, StatutTable.PRETE_A_PAYER)
        ));
        int freed = 0;
        for (RestoTable table : tables) {
            if (isBlank(table.getId())) continue;
            boolean stillOpen = commandeRepository
                    .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(table.getId(), structureId, apiObjetId)
                    .stream()
                    .anyMatch(RestoCommandeServiceImpl::occupeEncoreLaTable);
            if (stillOpen) continue;
            table.setStatut(StatutTable.LIBRE);
            clearTableEditLock(table);
            tableRepository.save(table);
            freed++;
        }
        return freed;
    }

    /** Relâche le verrou de la table et la libère si plus aucune commande ne l'occupe. */
    private void relacherVerrouTablePourPassation(String tableId, String structureId, String apiObjetId) {
        // Unlike libererTable, a table still used by an open commande keeps its status here, but
        // its edit lock is cleared in every case.
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .ifPresent(t -> {
                    boolean stillOpen = commandeRepository
                            .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                            .stream()
                            .anyMatch(RestoCommandeServiceImpl::occupeEncoreLaTable);
                    if (!stillOpen && (t.getStatut() == StatutTable.OCCUPEE
                            || t.getStatut() == StatutTable.EN_PREPARATION
                            || t.getStatut() == StatutTable.PRETE_A_PAYER)) {
                        t.setStatut(StatutTable.LIBRE);
                    }
                    clearTableEditLock(t);
                    tableRepository.save(t);
                });
    }

    private static void clearTableEditLock(RestoTable table) {
        // The table lock's owner, expiry and commande are cleared together, so no partial lock
        // remains.
        table.setEditLockUserId(null);
        table.setEditLockExpiresAt(null);
        table.setEditLockCommandeId(null);
    }

    private static void clearCommandeEditLock(RestoCommande commande) {
        // Commande locks hold only owner and expiry.
        commande.setEditLockUserId(null);
        commande.setEditLockExpiresAt(null);
    }

    private void reoccuperTableSiBesoin(RestoCommande commande) {
        if (isBlank(commande.getTableId())) return;
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                commande.getTableId(), commande.getStructureId(), commande.getApiObjetId())
                .ifPresent(t -> {
                    if (t.getStatut() == StatutTable.LIBRE) {
                        t.setStatut(StatutTable.PRETE_A_PAYER);
                        tableRepository.save(t);
                    }
                });
    }

    // --- Helpers ---

    private double lineTotal(RestoLigneCommande ligne) {
        // Line total = (unit price + Σ option prixSupplement × option quantite) × line quantity.
        // Example: price 10, quantity 2 and options [{prixSupplement: 1.5, quantite: 2}] give (10
        // + 3) × 2 = 26. A missing, zero or negative option quantity counts as 1, and a missing
        // supplement as 0. Non-array or unreadable JSON throws IllegalArgumentException.
        double supplements = 0;
        if (!isBlank(ligne.getOptionsChoisies())) {
            try {
                JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
                if (!options.isArray()) {
                    throw new IllegalArgumentException("Les options choisies doivent être un tableau JSON");
                }
                for (JsonNode option : options) {
                    double prix = option.path("prixSupplement").asDouble(0);
                    double qteOption = option.path("quantite").asDouble(1.0);
                    if (qteOption <= 0) qteOption = 1.0;
                    supplements += prix * qteOption;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Le JSON des options choisies est invalide", e);
            }
        }
        return (ligne.getPrixUnitaire() + supplements) * ligne.getQuantite();
    }

    private RestoCommande hydrate(RestoCommande commande) {
        // Null stays null, and a single commande goes through the batch path.
        if (commande == null) return null;
        hydrateAll(List.of(commande));
        return commande;
    }

    private void hydrateAll(List<RestoCommande> commandes) {

        if (commandes == null || commandes.isEmpty()) return;

        // The tenant comes from the first commande, so every commande passed in must share it;
        // rows of another tenant would not be found.
        final String structureId = commandes.get(0).getStructureId();
        final String apiObjetId = commandes.get(0).getApiObjetId();

        List<String> ids = commandes.stream()
                .map(RestoCommande::getId)
                .filter(id -> !isBlank(id))
                .toList();

        // Lines and packaging for all commandes are loaded in one query each, then grouped by
        // commande id.
        Map<String, List<RestoLigneCommande>> lignesBy = ids.isEmpty()
                ? Map.of()
                : ligneRepository.findByCommandeIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ids, structureId, apiObjetId)
                .stream()
                .collect(Collectors.groupingBy(RestoLigneCommande::getCommandeId));

        Map<String, List<RestoCommandeEmballage>> emballagesBy = ids.isEmpty()
                ? Map.of()
                : emballageRepository.findByCommandeIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ids, structureId, apiObjetId)
                .stream()
                .collect(Collectors.groupingBy(RestoCommandeEmballage::getCommandeId));

        Set<String> tableIds = commandes.stream()
                .map(RestoCommande::getTableId)
                .filter(id -> !isBlank(id))
                .collect(Collectors.toSet());

        Map<String, RestoTable> tables = tableIds.isEmpty()
                ? Map.of()
                : tableRepository.findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableIds, structureId, apiObjetId)
                .stream()
                .collect(Collectors.toMap(RestoTable::getId, Function.identity(), (a, b) -> a));

        Set<String> userIds = new HashSet<>();
        for (RestoCommande commande : commandes) {
            if (!isBlank(commande.getServeurId())) {
                userIds.add(commande.getServeurId().trim());
            }
            if (!isBlank(commande.getVendeurId())) {
                userIds.add(commande.getVendeurId().trim());
            }
        }
        // Names come only from live accounts; deleted users leave serveurNom and vendeurNom unset.
        Map<String, UserAccount> users = userIds.isEmpty()
                ? Map.of()
                : userAccountRepository.findAllById(userIds).stream()
                .filter(u -> u.getDeleteAt() == null)
                .collect(Collectors.toMap(UserAccount::getId, Function.identity(), (a, b) -> a));

        // Lines and packaging are sorted by creation time, with missing dates last, because the
        // batch queries carry no ordering.
        Comparator<OffsetDateTime> byDate = Comparator.nullsLast(Comparator.naturalOrder());
        for (RestoCommande commande : commandes) {
            List<RestoLigneCommande> lignes = new ArrayList<>(lignesBy.getOrDefault(commande.getId(), List.of()));
            lignes.sort(Comparator.comparing(RestoLigneCommande::getCreateAt, byDate));
            commande.setLignes(lignes);
            List<RestoCommandeEmballage> emballages = new ArrayList<>(emballagesBy.getOrDefault(commande.getId(), List.of()));
            emballages.sort(Comparator.comparing(RestoCommandeEmballage::getCreateAt, byDate));
            commande.setEmballages(emballages);
            RestoTable table = isBlank(commande.getTableId()) ? null : tables.get(commande.getTableId());
            if (table != null) commande.setTableNom(table.getNom());
            applyUserNames(commande, users);
            // Full hydration recomputes the total from the loaded lines and packaging before
            // computing the remaining amount.
            applyTotalsAndLock(commande, table, true);
        }
    }

    private void hydrateSummary(RestoCommande commande, RestoTable table) {
        // Summary hydration leaves lines and packaging empty and keeps the stored total, from
        // which the remaining amount is computed.
        commande.setLignes(List.of());
        commande.setEmballages(List.of());
        // The table name is set only when the given table is the commande's own table.
        if (table != null && !isBlank(commande.getTableId()) && commande.getTableId().equals(table.getId())) {
            commande.setTableNom(table.getNom());
        }

        hydrateUserNames(commande);
        applyTotalsAndLock(commande, table, false);
    }

    private void applyUserNames(RestoCommande commande, Map<String, UserAccount> users) {
        // Names come from the preloaded map; an unknown id leaves the name unset.
        if (!isBlank(commande.getServeurId())) {
            UserAccount u = users.get(commande.getServeurId().trim());
            if (u != null) commande.setServeurNom(formatUserName(u));
        }
        if (!isBlank(commande.getVendeurId())) {
            UserAccount u = users.get(commande.getVendeurId().trim());
            if (u != null) commande.setVendeurNom(formatUserName(u));
        }
    }

    private void applyTotalsAndLock(RestoCommande commande, RestoTable table, boolean recalcTotal) {
        if (recalcTotal) {
            commande.setTotal(sumMontantCommande(
                    commande.getLignes(), this::lineTotal, commande.getEmballages(), commande.getFraisLivraison()));
        }
        // Example: total 50, remise 5 and 20 paid leave 25 remaining. A null paid amount becomes
        // 0.
        double paid = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye();
        commande.setMontantPaye(paid);
        double reste = Math.max(0.0, netDue(commande) - paid);
        commande.setResteAPayer(reste);
        // Only a missing factureStatus is defaulted: cashed gives PAYE, something paid gives
        // AVANCES, otherwise EN_ATTENTE.
        if (commande.getFactureStatus() == null) {
            if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
                commande.setFactureStatus(FactureStatus.PAYE);
            } else if (paid > 0.009) {
                commande.setFactureStatus(FactureStatus.AVANCES);
            } else {
                commande.setFactureStatus(FactureStatus.EN_ATTENTE);
            }
        }
        // Lock details are filled last, from the commande and, when given, its table.
        editLockService.hydrateCommandeEditLock(commande, table);
    }

    private void hydrateUserNames(RestoCommande commande) {
        // Single-commande variant of applyUserNames that loads its own accounts, ignoring deleted
        // ones.
        Set<String> ids = new HashSet<>();
        if (!isBlank(commande.getServeurId())) {
            ids.add(commande.getServeurId().trim());
        }
        if (!isBlank(commande.getVendeurId())) {
            ids.add(commande.getVendeurId().trim());
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<String, UserAccount> byId = userAccountRepository.findAllById(ids).stream()
                .filter(u -> u.getDeleteAt() == null)
                .collect(Collectors.toMap(UserAccount::getId, Function.identity(), (a, b) -> a));
        if (!isBlank(commande.getServeurId())) {
            UserAccount u = byId.get(commande.getServeurId().trim());
            if (u != null) {
                commande.setServeurNom(formatUserName(u));
            }
        }
        if (!isBlank(commande.getVendeurId())) {
            UserAccount u = byId.get(commande.getVendeurId().trim());
            if (u != null) {
                commande.setVendeurNom(formatUserName(u));
            }
        }
    }

    private static String formatUserName(UserAccount u) {
        // Example: first name 'Ana' with a null last name gives 'Ana'. With both names blank the
        // trimmed phone is used, and with no phone either, the id.
        String first = u.getFirstName() == null ? "" : u.getFirstName().trim();
        String last = u.getLastName() == null ? "" : u.getLastName().trim();
        String full = (first + " " + last).trim();
        if (!full.isEmpty()) {
            return full;
        }
        if (u.getPhone() != null && !u.getPhone().isBlank()) {
            return u.getPhone().trim();
        }
        return u.getId();
    }

    /**
     * Turns lines not yet destocked into stock movements at invoice time. Movements are split into
     * a standard list and a cocktail-component list. Both need a vendeur or user as employer, get
     * opening stock created for items without history, and are inserted separately. Lines are then
     * flagged as destocked even when they produced no movement, so a later conversion does not
     * move them again.
     */
    private void destockCommandeOnFacture(
            RestoCommande commande,
            List<RestoLigneCommande> lignes,
            String structureId,
            String apiObjetId) {

        // Already destocked, empty and cancelled lines are left out before any lookup.
        List<RestoLigneCommande> toDestock = lignes.stream()
                .filter(l -> !l.isStockDestocke())
                .filter(l -> l.getQuantite() > 1e-9)
                .filter(l -> l.getStatutLigne() != StatutLigneCommande.ANNULEE)
                .toList();

        if (toDestock.isEmpty()) {
            return;
        }

        List<MouvementDetails> standard = new ArrayList<>();
        List<MouvementDetails> cocktailComposition = new ArrayList<>();
        appendMouvementsForLignes(toDestock, structureId, apiObjetId, commande.getClientId(), standard, cocktailComposition);

        if (!standard.isEmpty() || !cocktailComposition.isEmpty()) {
            // The employer is required only when some movement was produced.
            String employerId = firstNonBlank(commande.getVendeurId(), commande.getUserAccountId());
            if (isBlank(employerId)) {
                throw new IllegalStateException(
                        "Impossible de déstocker la commande #" + commande.getNumeroSequentiel()
                                + " : vendeur / utilisateur manquant"
                );
            }

            List<MouvementDetails> opening = new ArrayList<>(standard);
            // Opening stock is ensured for both lists before either is inserted.
            opening.addAll(cocktailComposition);
            ensureOpeningStockBeforeDestock(opening, employerId, structureId);

            if (!standard.isEmpty()) {
                // Standard movements are always inserted with true as the first argument. That is
                // the same slot that carries the RESTO_CAISSE_VENTES_NEGATIVE permission for
                // cocktail components.
                boolean ok = mouvementStockService.insertMouvementStockVente(
                        true,
                        employerId,
                        structureId,
                        apiObjetId,
                        standard
                );
                if (!ok) {
                    throw new IllegalStateException(
                            "Échec du déstockage pour la commande #" + commande.getNumeroSequentiel()
                    );
                }
            }

            if (!cocktailComposition.isEmpty()) {
                boolean allowNegative = apiAuthorizationService != null
                        && apiAuthorizationService.hasPermissionOnStructure(
                        structureId,
                        RoleKey.RESTO_CAISSE_VENTES_NEGATIVE
                );
                boolean ok = mouvementStockService.insertMouvementStockVente(
                        allowNegative,
                        employerId,
                        structureId,
                        apiObjetId,
                        cocktailComposition
                );
                if (!ok) {
                    throw new IllegalStateException(
                            "Échec du déstockage pour la commande #" + commande.getNumeroSequentiel()
                    );
                }
            }

            // Once stock has moved, plats made from the moved ingredients have their available
            // quantity recomputed.
            refreshCompositionStocks(opening, structureId);
        }

        for (RestoLigneCommande ligne : toDestock) {
            ligne.setStockDestocke(true);
        }
        ligneRepository.saveAll(toDestock);
    }

    /**
     * For each distinct equipment of type PLAT, BOISSON, ACCOMPAGNEMENT, SUPPLEMENT or EMBALLAGE
     * that has no stock movement at all, records an AJOUT 'Stock initial' movement equal to its
     * current qteRestante. The sale movement that follows then has a starting entry. Untracked
     * plats and drinks, missing equipment and zero stock are skipped.
     */
    private void ensureOpeningStockBeforeDestock(List<MouvementDetails> details, String employerId, String structureId) {
        Set<String> seen = new HashSet<>();
        for (MouvementDetails detail : details) {
            if (isBlank(detail.getEquipementId()) || !seen.add(detail.getEquipementId())) {
                continue;
            }
            EquipementType type = detail.getEquipementType();
            if (type != EquipementType.PLAT
                    && type != EquipementType.BOISSON
                    && type != EquipementType.ACCOMPAGNEMENT
                    && type != EquipementType.SUPPLEMENT
                    && type != EquipementType.EMBALLAGE) {
                continue;
            }
            // Any existing movement, of any kind, means the item already has history and needs no
            // opening entry.
            List<MouvementStock> existing =
                    mouvementStockService.getAllMouvementStocksByEquipementId(detail.getEquipementId());
            if (existing != null && !existing.isEmpty()) {
                continue;
            }
            Equipement equipement = equipementRepository
                    .findByIdAndStructureIdAndDeleteAtIsNull(detail.getEquipementId(), structureId)
                    .orElse(null);
            if (equipement == null) {
                continue;
            }
            if ((equipement.getEquipementType() == EquipementType.PLAT
                    || equipement.getEquipementType() == EquipementType.BOISSON)
                    && !StockTrackedEquipements.isTracked(equipement)) {
                continue;
            }
            // Example: an accompaniment with qteRestante 12 and no history gets an opening
            // movement of 12; with 0, nothing is written.
            double qte = equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0;
            if (qte <= 1e-9) {
                continue;
            }
            MouvementStock opening = new MouvementStock();
            opening.setApiObjetId(equipement.getApiObjetId());
            opening.setStructureId(structureId);
            opening.setEquipementId(equipement.getId());
            opening.setEmployerId(employerId);
            opening.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
            opening.setMouvementType(MouvementStockType.AJOUT);
            opening.setQuantite(qte);
            opening.setEquipementType(equipement.getEquipementType());
            opening.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
            opening.setReference(equipement.getName() != null ? equipement.getName() : "");
            opening.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
            opening.setMargeProduit(equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0);
            opening.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : 0.0);
            opening.setMotif("Stock initial");
            opening.setCreateAt(OffsetDateTime.now());
            opening.setUpdateAt(OffsetDateTime.now());
            mouvementStockService.createMouvementStock(opening);
        }
    }

    /**
     * For each PRODUIT or SERVICE ingredient that moved, finds every plat using it. For PLAT items
     * in COMPOSITION mode, it then recomputes how many portions the ingredients still allow.
     */
    private void refreshCompositionStocks(List<MouvementDetails> details, String structureId) {
        Set<String> ingredientIds = new LinkedHashSet<>();
        for (MouvementDetails detail : details) {
            if (isBlank(detail.getEquipementId())) {
                continue;
            }
            if (detail.getEquipementType() == EquipementType.PRODUIT
                    || detail.getEquipementType() == EquipementType.SERVICE) {
                ingredientIds.add(detail.getEquipementId());
            }
        }
        if (ingredientIds.isEmpty()) {
            return;
        }
        Set<String> platIds = new LinkedHashSet<>();
        for (String ingredientId : ingredientIds) {
            for (ProduitForfaits line : produitForfaitsService.getProduitForfaitsByEquipementId(ingredientId)) {
                if (!isBlank(line.getForfaitId())) {
                    platIds.add(line.getForfaitId());
                }
            }
        }
        for (String platId : platIds) {
            Equipement plat = equipementRepository
                    .findByIdAndStructureIdAndDeleteAtIsNull(platId, structureId)
                    .orElse(null);
            // Cocktails and plats in other quantity modes keep their stored quantity.
            if (plat == null || plat.getEquipementType() == EquipementType.COCKTAIL) {
                continue;
            }
            if (plat.getEquipementType() != EquipementType.PLAT
                    || plat.getPlatQteMode() != PlatQteMode.COMPOSITION) {
                continue;
            }
            List<ProduitForfaits> ingredients = produitForfaitsService.getProduitForfaitsByForfaitId(platId);
            long available = Long.MAX_VALUE;
            boolean hasStockLine = false;
            for (ProduitForfaits line : ingredients) {
                double quantity = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
                if (quantity <= 1e-9 || isBlank(line.getEquipementId())) {
                    continue;
                }
                Equipement component = equipementRepository
                        .findByIdAndDeleteAtIsNull(line.getEquipementId())
                        .orElse(null);
                if (component == null || ServiceSansMouvementStock.estService(component.getEquipementType())) {
                    continue;
                }
                double componentStock = component.getQteRestante() != null ? component.getQteRestante() : 0.0;
                // Example: flour 10 at 0.3 per plat allows 33, and eggs 20 at 2 per plat allow 10,
                // so qteRestante becomes 10. Service components and zero quantities are ignored.
                available = Math.min(available, (long) Math.floor(componentStock / quantity));
                hasStockLine = true;
            }
            // A plat with no counted component gets 0.
            plat.setQteRestante(hasStockLine ? (double) Math.max(available, 0L) : 0.0);
            equipementRepository.save(plat);
        }
    }

    /**
     * Destocks packaging not yet destocked as EMBALLAGE movements at the price charged, skipping
     * equipment from another apiObjetId. As with lines, rows are flagged even when no movement was
     * produced.
     */
    private void destockEmballagesOnFacture(RestoCommande commande, String structureId, String apiObjetId) {
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), structureId, apiObjetId);
        List<RestoCommandeEmballage> toDestock = emballages.stream()
                .filter(e -> !e.isStockDestocke())
                .filter(e -> e.getQuantite() > 1e-9)
                .toList();
        if (toDestock.isEmpty()) {
            return;
        }
        List<MouvementDetails> details = new ArrayList<>();
        for (RestoCommandeEmballage e : toDestock) {
            if (isBlank(e.getEmballageId())) {
                continue;
            }
            Equipement eq = equipementRepository
                    .findByIdAndStructureIdAndDeleteAtIsNull(e.getEmballageId(), structureId)
                    .orElse(null);
            if (eq == null || !Objects.equals(eq.getApiObjetId(), apiObjetId)) {
                continue;
            }
            details.add(buildDetail(
                    eq.getId(),
                    e.getQuantite(),
                    EquipementType.EMBALLAGE,
                    eq.getPrix(),
                    e.getPrixUnitaire(),
                    eq.getMargeProduit(),
                    commande.getClientId()
            ));
        }
        if (!details.isEmpty()) {
            String employerId = firstNonBlank(commande.getVendeurId(), commande.getUserAccountId());
            if (isBlank(employerId)) {
                throw new IllegalStateException(
                        "Impossible de déstocker les emballages de la commande #" + commande.getNumeroSequentiel()
                                + " : vendeur / utilisateur manquant"
                );
            }
            ensureOpeningStockBeforeDestock(details, employerId, structureId);
            boolean ok = mouvementStockService.insertMouvementStockVente(
                    true,
                    employerId,
                    structureId,
                    apiObjetId,
                    details
            );
            if (!ok) {
                throw new IllegalStateException(
                        "Échec du déstockage des emballages pour la commande #" + commande.getNumeroSequentiel()
                );
            }
        }
        for (RestoCommandeEmballage e : toDestock) {
            e.setStockDestocke(true);
        }
        emballageRepository.saveAll(toDestock);
    }

    /**
     * Fills both lists line by line, in line order.
     */
    private void appendMouvementsForLignes(
            List<RestoLigneCommande> lignes,
            String structureId,
            String apiObjetId,
            String clientId,
            List<MouvementDetails> standard,
            List<MouvementDetails> cocktailComposition) {

        for (RestoLigneCommande ligne : lignes) {
            appendMouvementDetailsForLigne(standard, cocktailComposition, ligne, structureId, apiObjetId, clientId);
        }
    }

    /**
     * Dispatches on the plat's type. BOISSON, COCKTAIL and PLAT each have their own rule, and
     * other types move nothing for the plat itself. ACCOMPAGNEMENT and SUPPLEMENT options are
     * appended whatever the type. Plats from another structure or apiObjetId are ignored.
     */
    private void appendMouvementDetailsForLigne(
            List<MouvementDetails> details,
            List<MouvementDetails> cocktailComposition,
            RestoLigneCommande ligne,
            String structureId,
            String apiObjetId,
            String clientId) {

        if (isBlank(ligne.getPlatId())) {
            return;
        }

        Equipement plat = equipementRepository
                .findByIdAndStructureIdAndDeleteAtIsNull(ligne.getPlatId(), structureId)
                .orElse(null);

        if (plat == null) {
            return;
        }
        if (!Objects.equals(plat.getApiObjetId(), apiObjetId)) {
            return;
        }

        double qteCmd = ligne.getQuantite();
        if (qteCmd <= 1e-9) return;

        if (plat.getEquipementType() == EquipementType.BOISSON) {
            appendBoissonMouvement(details, plat, ligne, qteCmd, clientId);
        } else if (plat.getEquipementType() == EquipementType.COCKTAIL) {
            appendCocktailDestock(details, cocktailComposition, plat, qteCmd, clientId);
        } else if (plat.getEquipementType() == EquipementType.PLAT) {
            appendPlatMouvement(details, plat, qteCmd, clientId);
        }

        appendOptionsMouvements(details, ligne, qteCmd, structureId, apiObjetId, clientId);
    }

    private void appendPlatMouvement(
            List<MouvementDetails> details,
            Equipement plat,
            double qteCmd,
            String clientId) {

        PlatQteMode mode = plat.getPlatQteMode();

        // When StockTrackedEquipements reports that this plat's quantity mode consumes
        // ingredients, the composition is destocked instead of the plat itself.
        if (StockTrackedEquipements.decrementsIngredients(EquipementType.PLAT, mode)) {
            appendCompositionIngredients(details, plat, qteCmd, clientId);
            return;
        }

        // Otherwise the plat moves as a unit, and only if it is stock-tracked.
        if (!StockTrackedEquipements.isTracked(plat)) {
            return;
        }

        details.add(buildDetail(
                plat.getId(),
                qteCmd,
                EquipementType.PLAT,
                plat.getPrix(),
                plat.getCostumPrix(),
                plat.getMargeProduit(),
                clientId
        ));
    }

    private void appendCompositionIngredients(
            List<MouvementDetails> details,
            Equipement plat,
            double qteCmd,
            String clientId) {

        List<ProduitForfaits> ingredients =
                produitForfaitsService.getProduitForfaitsByForfaitId(plat.getId());

        for (ProduitForfaits pf : ingredients) {
            if (isBlank(pf.getEquipementId())) continue;

            double qteLigne = pf.getQteSelectionne() != null ? pf.getQteSelectionne() : 0.0;
            // Example: 0.2 per plat with 3 plats ordered gives 0.6. A component without a type is
            // recorded as PRODUIT.
            double consume = qteLigne * qteCmd;
            if (consume <= 1e-9) continue;

            EquipementType type = pf.getEquipementType() != null
                    ? pf.getEquipementType()
                    : EquipementType.PRODUIT;

            details.add(buildDetail(
                    pf.getEquipementId(),
                    consume,
                    type,
                    pf.getPrix(),
                    pf.getCostumPrix(),
                    null,
                    clientId
            ));
        }
    }

    private void appendBoissonMouvement(
            List<MouvementDetails> details,
            Equipement boisson,
            RestoLigneCommande ligne,
            double qteCmd,
            String clientId) {
        if (!StockTrackedEquipements.isTracked(boisson)) {
            return;
        }
        // A missing bottle volume counts as 0, which makes any shot option skip destocking for
        // this drink.
        double bottleVolume = boisson.getBoissonVolumeLitres() != null
                ? boisson.getBoissonVolumeLitres().doubleValue()
                : 0.0;
        double consumeBottles = qteCmd;
        try {
            if (ligne.getOptionsChoisies() != null && !ligne.getOptionsChoisies().isBlank()) {
                JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
                if (options.isArray()) {
                    for (JsonNode option : options) {
                        String type = option.path("type").asText("");
                        if (!"BOISSON_SHOT".equalsIgnoreCase(type)) {
                            continue;
                        }
                        double shotVol = option.path("quantite").asDouble(0.0);
                        if (shotVol <= 0 || bottleVolume <= 0) {
                            log.warn(
                                    "Shot boisson sans volumes valides (shot={}, bottle={}) — skip déstockage boisson {}",
                                    shotVol, bottleVolume, boisson.getId());
                            consumeBottles = 0.0;
                            break;
                        }
                        // Example: bottle 0.75 L, shot 0.05 L and 3 ordered give 0.2 bottle. Only
                        // the first BOISSON_SHOT option counts; without one, whole bottles are
                        // destocked.
                        consumeBottles = (shotVol / bottleVolume) * qteCmd;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Unreadable options fall back to whole bottles, unlike the shot check in
            // prixAchatLigneCommande.
            log.warn("optionsChoisies invalides pour ligne {} — déstockage bouteille entière: {}", ligne.getId(), e.getMessage());
            consumeBottles = qteCmd;
        }
        if (consumeBottles <= 1e-9) {
            return;
        }
        details.add(buildDetail(
                boisson.getId(),
                consumeBottles,
                EquipementType.BOISSON,
                boisson.getPrix(),
                boisson.getCostumPrix(),
                boisson.getMargeProduit(),
                clientId));
    }

    private void appendCocktailDestock(
            List<MouvementDetails> details,
            List<MouvementDetails> cocktailComposition,
            Equipement cocktail,
            double qteCmd,
            String clientId) {
        // A cocktail with a forfait composition destocks those components into the separate list,
        // and its shot recipes are then ignored with a warning. Without a composition, its shots
        // are used.
        List<ProduitForfaits> composition = produitForfaitsService.getProduitForfaitsByForfaitId(cocktail.getId());
        if (composition != null && !composition.isEmpty()) {
            List<CocktailShot> shots = cocktailShotService.findByCocktailId(cocktail.getId());
            if (shots != null && !shots.isEmpty()) {
                log.warn(
                        "Cocktail {} : composition produit_forfaits et cocktail_shots actifs — déstockage uniquement des lignes forfait ({} shot(s) ignoré(s))",
                        cocktail.getId(),
                        shots.size());
            }
            appendCocktailComposition(cocktailComposition, composition, qteCmd, clientId);
            return;
        }
        appendCocktailMouvement(details, cocktail, qteCmd, clientId);
    }

    private void appendCocktailComposition(
            List<MouvementDetails> details,
            List<ProduitForfaits> composition,
            double qteCmd,
            String clientId) {

        for (ProduitForfaits pf : composition) {
            if (isBlank(pf.getEquipementId())) {
                continue;
            }
            double qteLigne = pf.getQteSelectionne() != null ? pf.getQteSelectionne().doubleValue() : 0.0;
            double consume = qteLigne * qteCmd;
            if (consume <= 1e-9) {
                continue;
            }
            // Components must exist and be stock-tracked. Their own type is used, defaulting to
            // PRODUIT.
            Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(pf.getEquipementId()).orElse(null);
            if (component == null || !StockTrackedEquipements.isTracked(component)) {
                continue;
            }
            EquipementType type = component.getEquipementType() != null
                    ? component.getEquipementType()
                    : EquipementType.PRODUIT;
            details.add(buildDetail(
                    component.getId(),
                    consume,
                    type,
                    component.getPrix(),
                    component.getCostumPrix(),
                    component.getMargeProduit(),
                    clientId));
        }
    }

    private void appendCocktailMouvement(
            List<MouvementDetails> details,
            Equipement cocktail,
            double qteCmd,
            String clientId) {
        List<CocktailShot> composition = cocktailShotService.findByCocktailId(cocktail.getId());
        if (composition == null || composition.isEmpty()) {
            log.warn("Cocktail {} sans composition — pas de déstockage", cocktail.getId());
            return;
        }
        Map<String, Double> consumeByBoisson = new HashMap<>();
        Map<String, Equipement> boissonCache = new HashMap<>();
        for (CocktailShot cs : composition) {
            if (cs.getBoissonId() == null || cs.getBoissonId().isBlank()) {
                continue;
            }
            double qteRecette = cs.getQteSelectionne() != null ? cs.getQteSelectionne().doubleValue() : 0.0;
            double volumeShot = cs.getVolumeLitres() != null ? cs.getVolumeLitres().doubleValue() : 0.0;
            if (qteRecette <= 1e-9 || volumeShot <= 1e-9) {
                continue;
            }
            // Each drink is read once per cocktail; a missing one is cached as null and skipped.
            Equipement boisson = boissonCache.computeIfAbsent(
                    cs.getBoissonId(),
                    id -> equipementRepository.findByIdAndDeleteAtIsNull(id).orElse(null));
            if (boisson == null || !StockTrackedEquipements.isTracked(boisson)) {
                continue;
            }
            double bottleVolume = boisson.getBoissonVolumeLitres() != null
                    ? boisson.getBoissonVolumeLitres().doubleValue()
                    : 0.0;
            if (bottleVolume <= 1e-9) {
                log.warn("Boisson {} sans volume pour déstockage cocktail {} — skip", boisson.getId(), cocktail.getId());
                continue;
            }
            // Example: 2 cocktails with a recipe of 2 shots of 0.04 L of rum, from a 0.7 L bottle,
            // give 2 × 2 × 0.04 / 0.7 ≈ 0.229 bottle.
            double consume = qteCmd * qteRecette * volumeShot / bottleVolume;
            if (consume <= 1e-9) {
                continue;
            }
            // Shots of the same drink are summed, so each drink yields one movement.
            consumeByBoisson.merge(boisson.getId(), consume, Double::sum);
        }
        for (Map.Entry<String, Double> entry : consumeByBoisson.entrySet()) {
            Equipement boisson = boissonCache.get(entry.getKey());
            if (boisson == null || entry.getValue() <= 1e-9) {
                continue;
            }
            details.add(buildDetail(
                    boisson.getId(),
                    entry.getValue(),
                    EquipementType.BOISSON,
                    boisson.getPrix(),
                    boisson.getCostumPrix(),
                    boisson.getMargeProduit(),
                    clientId));
        }
    }

    private void appendOptionsMouvements(
            List<MouvementDetails> details,
            RestoLigneCommande ligne,
            double qteCmd,
            String structureId,
            String apiObjetId,
            String clientId) {
        if (ligne.getOptionsChoisies() == null || ligne.getOptionsChoisies().isBlank()) {
            return;
        }
        try {
            JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
            if (!options.isArray()) {
                return;
            }
            for (JsonNode option : options) {
                String type = option.path("type").asText("");
                if (!"ACCOMPAGNEMENT".equalsIgnoreCase(type)
                        && !"SUPPLEMENT".equalsIgnoreCase(type)) {
                    continue;
                }
                // The option's equipementId is used, or choixId when it is absent; options with
                // neither are skipped.
                String equipementId = option.path("equipementId").asText("");
                if (equipementId == null || equipementId.isBlank()) {
                    equipementId = option.path("choixId").asText("");
                }
                if (equipementId == null || equipementId.isBlank()) {
                    continue;
                }
                // Example: option quantite 2 on 3 ordered gives 6 units. A missing or non-positive
                // quantite counts as 1.
                double optionQty = option.path("quantite").asDouble(1.0);
                if (optionQty <= 1e-9) {
                    optionQty = 1.0;
                }
                double consume = optionQty * qteCmd;
                if (consume <= 1e-9) {
                    continue;
                }
                Equipement optEq = equipementRepository
                        .findByIdAndStructureIdAndDeleteAtIsNull(equipementId, structureId)
                        .orElse(null);
                if (optEq == null || !Objects.equals(optEq.getApiObjetId(), apiObjetId)) {
                    continue;
                }
                // The equipment's own type wins; the option type is used only when that type is
                // missing.
                EquipementType eqType = optEq.getEquipementType() != null
                        ? optEq.getEquipementType()
                        : ("SUPPLEMENT".equalsIgnoreCase(type) ? EquipementType.SUPPLEMENT : EquipementType.ACCOMPAGNEMENT);
                details.add(buildDetail(
                        optEq.getId(),
                        consume,
                        eqType,
                        optEq.getPrix(),
                        optEq.getCostumPrix(),
                        optEq.getMargeProduit(),
                        clientId));
            }
        } catch (Exception e) {
            // Unreadable JSON is logged, and the options are left undestocked rather than failing
            // the invoice.
            log.warn("Impossible de lire optionsChoisies pour ligne {}: {}", ligne.getId(), e.getMessage());
        }
    }

    private MouvementDetails buildDetail(
            String equipementId,
            double quantite,
            EquipementType type,
            Double prixAchat,
            Double prixVente,
            Double marge,
            String clientId) {
        // Null prices and margin become 0, so every movement carries numeric amounts.
        MouvementDetails detail = new MouvementDetails();
        detail.setEquipementId(equipementId);
        detail.setQuantite(quantite);
        detail.setEquipementType(type);
        detail.setPrixAchat(prixAchat != null ? prixAchat : 0.0);
        detail.setPrixVente(prixVente != null ? prixVente : 0.0);
        detail.setMargeProduit(marge != null ? marge : 0.0);
        detail.setClientId(clientId);
        return detail;
    }

    private void writeHistory(RestoCommande commande, String ligneId, String statut, String auteurUserAccountId) {
        // statut is free text: commande statuses plus event names such as TRANSFERT_SERVEUR or
        // KITCHEN_CANCEL. ligneId is null for commande-level entries.
        RestoHistoriqueStatutCommande historique = new RestoHistoriqueStatutCommande();
        historique.setCommandeId(commande.getId());
        historique.setLigneId(ligneId);
        historique.setStatut(statut);
        historique.setDateHeure(OffsetDateTime.now());
        historique.setAuteurUserAccountId(auteurUserAccountId);
        historique.setStructureId(commande.getStructureId());
        historique.setApiObjetId(commande.getApiObjetId());
        historique.setActif(true);
        historiqueRepository.save(historique);
    }

    private void assertCommandeModifiable(RestoCommande commande) {
        // Cashed commandes stay editable here; conserverEncaissee then protects their recorded
        // payments.
        assertGelCommande(commande, false);
    }

    /**
     * Gel d'une commande sur lignes/table. Une commande encaissée reste <em>modifiable</em>,
     * sauf si {@code refuserEncaissee=true}.
     */
    private void assertGelCommande(RestoCommande commande, boolean refuserEncaissee) {
        // Checks run in order: deleted, cancelled, closed, then cashed only when requested. The
        // first failing check decides the message.
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande annulée");
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
        if (refuserEncaissee && commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande encaissée");
        }
    }

    /**
     * Le dû net ne peut pas descendre sous la somme encaissée. Tolérance 1 centime.
     */
    static void assertNetCouvrePlancher(double netDue, double plancher) {
        // Example: a net of 29.995 with 30 paid passes, while a net of 29.99 fails.
        if (netDue + 0.009 < plancher) {
            throw new IllegalArgumentException("Le montant ne peut pas descendre sous les paiements déjà enregistrés");
        }
    }

    /**
     * Écriture de dû (lignes/table) sur une commande après encaissement : conforme/rouvre le statut.
     *
     * <p>Une commande sans ligne commerciale ni encaissé est annulée. {@code netAvant} est le dû net
     * <em>avant</em> l'écriture : une commande encaissée ne rouvre que si l'écriture fait <strong>monter</strong>
     * le net au-dessus de ce niveau ; sinon elle reste encaissée.
     */
    private void conserverEncaissee(RestoCommande commande, boolean etaitEncaissee, String auteurUserAccountId, double netAvant) {
        if (commande == null) return;
        if (etaitEncaissee) {
            // A cashed commande may not drop below its recorded payments. This check runs first,
            // so a refused change rolls back before any status moves.
            assertNetCouvrePlancher(netDue(commande), plancherEncaisse(commande));
        }
        // A commande left without commercial lines and without payments is cancelled and its table
        // freed, whatever its previous status.
        if (!aLigneCommerciale(commande) && plancherEncaisse(commande) <= 0.009) {
            commande.setStatut(StatutCommandeResto.ANNULEE);
            commandeRepository.save(commande);
            libererTableSiPlusDeCommandeOuverte(commande);
            writeHistory(commande, null, StatutCommandeResto.ANNULEE.name(), auteurUserAccountId);
            return;
        }
        if (etaitEncaissee && doitRouvrir(commande, netAvant)) {
            // Example: cashed with a net of 40, adding a line brings the net to 55, so the
            // commande reopens with the status its lines imply.
            StatutCommandeResto ouvert = resolveOpenStatutFromLignes(commande);
            FactureStatus fs = commande.getFactureStatus();
            // A reopened commande can no longer be fully paid or free, so PAYE, OFFERT and
            // DEGUSTATION become AVANCES.
            if (fs == FactureStatus.OFFERT || fs == FactureStatus.DEGUSTATION || fs == FactureStatus.PAYE) {
                commande.setFactureStatus(FactureStatus.AVANCES);
            }
            commande.setStatut(ouvert);
            commandeRepository.save(commande);
            writeHistory(commande, null, ouvert.name(), auteurUserAccountId);
            // Its table becomes occupied again if it was free or reserved.
            occuperTableSiCommandeOuverte(commande);
            return;
        }
        // A cashed commande whose net did not rise keeps, or regains, ENCAISSEE.
        if (etaitEncaissee && commande.getStatut() != StatutCommandeResto.ENCAISSEE) {
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            commandeRepository.save(commande);
        }
    }

    /** Rouvre UNIQUEMENT si l'écriture fait monter le dû net au-dessus du niveau d'avant (vrai dû supplémentaire). */
    private boolean doitRouvrir(RestoCommande commande, double netAvant) {
        return netDepasseSeuilRouverture(netDue(commande), netAvant);
    }

    /** Pur : rouvre ssi {@code netDue} dépasse {@code seuil} de plus de 0,009. */
    static boolean netDepasseSeuilRouverture(double netDue, double seuil) {
        // Example: with a threshold of 40, a net of 40.009 does not reopen, while 40.01 does.
        return netDue > seuil + 0.009;
    }

    /** Vrai si la commande a au moins une ligne commerciale non supprimée. */
    private boolean aLigneCommerciale(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return false;
        // Reads lines from the repository, so only saved changes count.
        return ligneRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId()).stream()
                .anyMatch(RestoCommandeServiceImpl::isLigneCommerciale);
    }

    private List<TransactionCommande> toutesTransactions(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return List.of();
        // Includes cancelled and soft-deleted transactions, so it can tell "no transaction ever"
        // apart from "all cancelled".
        List<TransactionCommande> toutes = transactionCommandeRepository.findByCommandeIdAndStructureIdAndApiObjetId(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        return toutes == null ? List.of() : toutes;
    }

    private boolean aUneTransactionActive(String commandeId, String structureId, String apiObjetId) {
        return transactionCommandeRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId).stream()
                .anyMatch(t -> t.getStatut() != StatutTransactionCommande.ANNULEE);
    }

    /**
     * Plancher d'encaissé propre à cette commande :
     * <ul>
     *   <li>transactions <strong>actives</strong> existent → Σ des paiements actifs ;</li>
     *   <li>transactions existent mais <strong>toutes annulées</strong> → 0 ;</li>
     *   <li>sinon l'agrégat {@code montantPaye}, si la facture est {@code AVANCES}/{@code PAYE} ;</li>
     *   <li>autrement → 0.</li>
     * </ul>
     */
    private double plancherEncaisse(RestoCommande commande) {
        // Example: active payments of 20 and 15 give 35. A single cancelled payment gives 0. No
        // transaction, with montantPaye 50 and PAYE, gives 50.
        if (commande == null || isBlank(commande.getId())) return 0.0;
        if (aUneTransactionActive(commande.getId(), commande.getStructureId(), commande.getApiObjetId())) {
            return sumActivePayments(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        }
        if (!toutesTransactions(commande).isEmpty()) {
            // Toutes les transactions sont annulées : rien n'est couvert.
            return 0.0;
        }
        double montantPaye = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye();
        if (montantPaye > 0.009
                && (commande.getFactureStatus() == FactureStatus.PAYE
                || commande.getFactureStatus() == FactureStatus.AVANCES)) {
            return montantPaye;
        }
        return 0.0;
    }

    private void assertPaiementCommandeOuverte(RestoCommande commande) {
        // Same refusals as assertGelCommande without the cashed option, applied before a payment
        // is edited or cancelled.
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande annulée");
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
    }

    private void assertPrixAchatSurLignes(RestoCommande commande, List<RestoLigneCommande> lignes) {
        // Checks only the given lines, with no remise and no packaging or delivery, so it judges
        // line prices alone.
        if (commande == null || lignes == null || lignes.isEmpty()) {
            return;
        }
        List<VenteSousPrixAchat.Ligne> controle = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            if (ligne == null || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
                continue;
            }
            double quantite = ligne.getQuantite();
            if (quantite <= 0.009) {
                continue;
            }
            double unitaire = lineTotal(ligne) / quantite;
            controle.add(new VenteSousPrixAchat.Ligne(
                    unitaire, 0.0, prixAchatLigneCommande(ligne), quantite));
        }
        // Like the checkout check, the CAISSE_VENDRE_SOUS_PRIX_ACHAT permission overrides a
        // below-cost result.
        if (!VenteSousPrixAchat.encaisseSousPrixAchat(controle, 0.0)) {
            return;
        }
        if (apiAuthorizationService != null
                && apiAuthorizationService.hasPermissionOnStructure(
                commande.getStructureId(), RoleKey.CAISSE_VENDRE_SOUS_PRIX_ACHAT)) {
            return;
        }
        String message = messageService != null
                ? messageService.get("vente.sous.prix.achat.refusee")
                : "Vous ne pouvez pas vendre en dessous du prix d'achat.";
        throw new IllegalArgumentException(message);
    }

    /**
     * Règle pure : la table d'une zone est accessible si {@code toutesZones} (voit toute la salle), {@code serveurIds} est vide
     * (zone ouverte à tous), ou {@code userId} y figure.
     */
    static boolean zoneVisiblePourServeur(String serveurIds, String userId, boolean toutesZones) {
        // Example: serveurIds 'u1\nu2' with user ' u2 ' is visible. Empty serveurIds are visible
        // to any non-blank user. A blank user is not visible unless toutesZones. Entries are split
        // on any line break.
        if (toutesZones) return true;
        if (blank(userId)) return false;
        String raw = serveurIds == null ? "" : serveurIds;
        if (raw.isBlank()) return true;
        String cible = userId.trim();
        for (String id : raw.split("\\R")) {
            if (cible.equals(id.trim())) return true;
        }
        return false;
    }

    /** Aucune restriction : toute table est accessible au serveur. */
    static boolean tableAccessiblePourServeur(
            List<RestoCommande> open,
            String commandeId,
            String serveurId,
            boolean voirToutes) {
        return true;
    }

    /**
     * Vérifie que le serveur destinataire ({@code serveurId}) a droit à la table cible : table du tenant, table active,
     * et zone accessible à ce serveur (sauf rôle {@code RESTO_TABLES_TOUTES_ZONES}).
     */
    private void assertTableCiblePourServeur(
            String tableId,
            String serveurId,
            String commandeId,
            String structureId,
            String apiObjetId) {
        // The zone role is checked on the receiving serveur, not on the actor. A table without a
        // zone is accessible to anyone, and a zone id that no longer resolves is refused.
        if (isBlank(serveurId)) {
            throw new IllegalArgumentException("Le serveur destinataire est requis");
        }
        RestoTable table = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        tableId, structureId, apiObjetId)
                .orElseThrow(() -> new IllegalArgumentException("La table est introuvable pour ce tenant"));
        if (!table.isActif()) {
            throw new IllegalArgumentException("Cette table n'est pas active");
        }
        boolean toutesZones = userHasRole(serveurId, structureId, "RESTO_TABLES_TOUTES_ZONES");
        if (!isBlank(table.getZoneId())) {
            if (zoneRepository == null) {
                throw new IllegalArgumentException("La zone de la table est introuvable");
            }
            RestoZone zone = zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            table.getZoneId(), structureId, apiObjetId)
                    .orElseThrow(() -> new IllegalArgumentException("La zone de la table est introuvable"));
            if (!zoneVisiblePourServeur(zone.getServeurId(), serveurId, toutesZones)) {
                throw new IllegalArgumentException("Cette zone n'est pas accessible à ce serveur");
            }
        }
    }

    private void relacherVerrouSourceSiServeurParti(
            String tableId,
            String structureId,
            String apiObjetId,
            String serveurSortantId) {
        if (isBlank(tableId)) {
            return;
        }
        // Example: if serveur A leaves table T but still has another open commande there, nothing
        // changes. Otherwise T's lock is cleared, and T becomes LIBRE if no open commande remains.
        List<RestoCommande> open = findOpenCommandesForTable(tableId, structureId, apiObjetId);
        String sortant = serveurSortantId == null ? "" : serveurSortantId.trim();
        boolean sortantReste = open.stream().anyMatch(c ->
                !sortant.isEmpty() && c.getServeurId() != null && sortant.equals(c.getServeurId().trim()));
        if (sortantReste) {
            return;
        }
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        tableId, structureId, apiObjetId)
                .ifPresent(t -> {
                    if (open.isEmpty()
                            && (t.getStatut() == StatutTable.OCCUPEE
                            || t.getStatut() == StatutTable.EN_PREPARATION
                            || t.getStatut() == StatutTable.PRETE_A_PAYER)) {
                        t.setStatut(StatutTable.LIBRE);
                    }
                    clearTableEditLock(t);
                    tableRepository.save(t);
                });
    }

    private void occuperTableSiCommandeOuverte(RestoCommande commande) {
        // Only LIBRE or RESERVEE tables become OCCUPEE. Closed commandes, and tables in other
        // states, are left alone.
        if (commande == null || !occupeEncoreLaTable(commande) || isBlank(commande.getTableId())) return;
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        commande.getTableId(), commande.getStructureId(), commande.getApiObjetId())
                .ifPresent(t -> {
                    if (t.getStatut() == StatutTable.LIBRE || t.getStatut() == StatutTable.RESERVEE) {
                        t.setStatut(StatutTable.OCCUPEE);
                        tableRepository.save(t);
                    }
                });
    }

    private void assertAffichageEncaissementModifiable(RestoCommande commande) {
        // Offered and tasting commandes keep their zero amounts, so their display cannot be
        // edited.
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande annulée");
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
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
        // When another user holds the table's edit lock, the answer carries the lock holder and no
        // commandes. Otherwise every open commande of the table is returned in summary form,
        // without lines.
        validateTenant(structureId, apiObjetId);
        requireActor(acteurUserAccountId);
        if (isBlank(tableId)) {
            throw new IllegalArgumentException("L'identifiant de la table est requis");
        }
        List<RestoCommande> open = findOpenCommandesForTable(tableId, structureId, apiObjetId);
        RestoTable table = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                tableId, structureId, apiObjetId).orElse(null);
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

    /**
     * A role counts only for the user's own structure when both structures are known, and the
     * role's key collection must contain roleKey exactly. Deleted users or roles grant nothing.
     */
    private boolean userHasRole(String userAccountId, String structureId, String roleKey) {
        if (isBlank(userAccountId) || isBlank(roleKey)) return false;
        UserAccount user = userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim()).orElse(null);
        if (user == null || isBlank(user.getRoleId())) return false;
        if (!isBlank(structureId) && !isBlank(user.getStructureId())
                && !Objects.equals(user.getStructureId().trim(), structureId.trim())) {
            // le rôle ne vaut que pour la structure de l'utilisateur
            return false;
        }
        AccessRole role = accessRoleRepository.findById(user.getRoleId().trim()).orElse(null);
        if (role == null || role.getDeleteAt() != null || role.getRoles() == null) return false;
        return role.getRoles().contains(roleKey);
    }

    /** Commandes de la table qui l'occupent encore. */
    private List<RestoCommande> findOpenCommandesForTable(String tableId,
                                                          String structureId,
                                                          String apiObjetId) {
        // Keeps the commandes that still occupy the table, that is, those neither cashed, closed
        // nor cancelled.
        return commandeRepository
                .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .stream()
                .filter(RestoCommandeServiceImpl::occupeEncoreLaTable)
                .toList();
    }

    static String ownerIdOf(RestoCommande commande) {
        // The owner is the serveur, or the creating user when no serveur is set.
        if (commande == null) return "";
        if (!blank(commande.getServeurId())) return commande.getServeurId().trim();
        if (!blank(commande.getUserAccountId())) return commande.getUserAccountId().trim();
        return "";
    }

    static boolean isCommandeOwner(RestoCommande commande, String actorUserId) {
        // Ids are compared trimmed; a commande without an owner matches nobody.
        if (blank(actorUserId)) return false;
        String owner = ownerIdOf(commande);
        return !owner.isEmpty() && owner.equals(actorUserId.trim());
    }

    @Override
    public void assertCanModifyCommande(RestoCommande commande, String actorUserId) {
        // A null commande passes without checks. Otherwise the actor must be present, and must be
        // the owner or hold RESTO_COMMANDES_MODIFIER_AUTRUI in the commande's structure.
        if (commande == null) return;
        requireActor(actorUserId);
        String actor = actorUserId.trim();
        if (isCommandeOwner(commande, actor)) return;
        if (hasModifierAutrui(actor, commande.getStructureId())) return;
        throw new IllegalArgumentException("Vous n'êtes pas autorisé à modifier cette commande");
    }

    private String resolveUserDisplayName(String userAccountId) {
        if (isBlank(userAccountId)) return null;
        return userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim())
                .map(RestoCommandeServiceImpl::formatUserName)
                .orElse(null);
    }

    private static String firstNonBlank(String... values) {
        // Example: (null, '  ', ' v1 ') gives 'v1', and all blank gives null.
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
        int rev = commande.getKitchenRevision() == null ? 0 : commande.getKitchenRevision();
        commande.setKitchenRevision(rev + 1);
    }

    /** Ledger commande : ligneId -> printConfigId -> quantité nette envoyée (annulations en négatif). */
    private Map<String, Map<String, Double>> loadLedgerNetByLigne(String commandeId,
                                                                  String structureId,
                                                                  String apiObjetId) {
        // Example: printing 3 under config A, cancelling 1 under A, then printing 1 with no config
        // gives {A: 2, '': 1}. Slips without a print configuration use the '' key.
        Map<String, Map<String, Double>> ledger = new HashMap<>();
        for (RestoBonCommande bon : bonService.findByCommandeId(commandeId, structureId, apiObjetId)) {
            String configKey = isBlank(bon.getPrintConfigId()) ? "" : bon.getPrintConfigId().trim();
            if (bon.getLignes() == null) continue;
            for (RestoBonLigne bonLigne : bon.getLignes()) {
                if (isBlank(bonLigne.getLigneCommandeId())) continue;
                String ligneId = bonLigne.getLigneCommandeId();
                double qty = bonLigne.getQuantite();
                // Annulation lines subtract, so the net per configuration is what is still
                // considered sent.
                double sign = bonLigne.getType() == TypeBonLigneResto.ANNULATION ? -1.0 : 1.0;
                ledger.computeIfAbsent(ligneId, k -> new HashMap<>())
                        .merge(configKey, sign * qty, Double::sum);
            }
        }
        return ledger;
    }

    private double ledgerNet(String ligneId, String printConfigId, Map<String, Map<String, Double>> ledger) {
        Map<String, Double> byConfig = ledger.get(ligneId);
        if (byConfig == null) return 0.0;
        String key = isBlank(printConfigId) ? "" : printConfigId.trim();
        return byConfig.getOrDefault(key, 0.0);
    }

    private double effectiveEnvoyee(String ligneId, String printConfigId, Map<String, Map<String, Double>> ledger) {
        // Quantities sent before configurations existed count for every configuration. Example:
        // {'': 1, A: 2} means A sees 3 and a configuration B sees 1.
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
        // Example: {'': 1, A: 2, B: 0.5} gives legacy 1 and candidates 1, 3 and 1.5, so the result
        // is 3. An empty map keeps the current value, and negative results floor at 0.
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
        // Every given line is saved, even when unchanged. A line left with nothing sent drops back
        // from EN_PREPARATION to EN_ATTENTE.
        Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        for (RestoLigneCommande ligne : lignes) {
            Map<String, Double> byConfig = ledger.get(ligne.getId());
            ligne.setQuantiteEnvoyee(quantiteEnvoyeeDepuisLedger(byConfig, ligne.getQuantiteEnvoyee()));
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
        // Example: served 1 and sent 3 give 3.
        return Math.max(ligne.getQuantiteServie(), ligne.getQuantiteEnvoyee());
    }

    private void assertQuantitesCoherentesAvecBons(String commandeId, String structureId, String apiObjetId) {
        // Uses the stored quantiteEnvoyee without rebuilding it from the ledger, so callers
        // refresh it first when needed.
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId);
        for (RestoLigneCommande ligne : lignes) {
            if (ligne.getQuantite() <= 0) {
                throw new IllegalArgumentException("La quantité doit être strictement positive ("
                        + ligne.getLibellePlat() + ")");
            }
            double minQty = minQuantiteProtegee(ligne);
            if (ligne.getQuantite() + 1e-9 < minQty) {
                throw new IllegalArgumentException("Quantité incohérente avec les bons cuisine pour « "
                        + ligne.getLibellePlat() + " » : minimum " + minQty
                        + " (déjà servi ou envoyé). Annulez d'abord les bons.");
            }
        }
    }

    private void validateHeader(RestoCommande commande) {
        // SUR_PLACE needs a table, and delivery fees may be zero but not negative.
        if (commande.getModeService() == null) {
            throw new IllegalArgumentException("Le mode de service est requis");
        }
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && isBlank(commande.getTableId())) {
            throw new IllegalArgumentException("Une table est requise pour une commande sur place");
        }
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
        if (ligne.getQuantite() <= 0) {
            throw new IllegalArgumentException("La quantité doit être strictement positive");
        }
        if (ligne.getPrixUnitaire() < 0) {
            throw new IllegalArgumentException("Le prix unitaire doit être positif ou nul");
        }
        // Computing the total validates the optionsChoisies JSON before anything is saved.
        lineTotal(ligne);
    }

    private RestoCommande lockCommande(String id, String structureId, String apiObjetId) {
        // Validates the tenant and reads through the repository's ForUpdate query; a missing or
        // deleted commande throws EntityNotFoundException.
        validateTenant(structureId, apiObjetId);
        return commandeRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Commande non trouvée avec l'ID: " + id));
    }

    private void assertCommandeKitchenEligible(RestoCommande commande) {
        // Cancelled and closed commandes are already refused by assertGelCommande, while cashed
        // ones stay eligible for kitchen actions.
        assertGelCommande(commande, false);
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

    /**
     * Builds a per-line view listing, for each active print configuration that covers the line's
     * category, what was sent, what is pending and what can be cancelled. Example: quantity 4,
     * sent 3 and served 1 give 1 pending and 2 cancellable. Held or cancelled lines show nothing
     * pending.
     */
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
            // The configuration's category JSON is parsed once per line; a malformed configuration
            // throws and fails the whole state.
            for (RestoBonPrintConfig config : printConfigs) {
                Set<String> categoryIds = parseCategoryIds(config.getCategoryIdsJson());
                if (isBlank(categorieId) || !categoryIds.contains(categorieId)) continue;
                double envoyee = effectiveEnvoyee(ligne.getId(), config.getId(), ledger);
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

        int revision = commande.getKitchenRevision() == null ? 0 : commande.getKitchenRevision();
        return RestoKitchenStateResponse.builder()
                .commandeId(commande.getId())
                .statut(commande.getStatut() == null ? null : commande.getStatut().name())
                .kitchenRevision(revision)
                .lignes(states)
                .build();
    }

    /**
     * Only plats of this structure are mapped. A blank category maps to '' and a missing plat has
     * no entry, so such lines match no print configuration.
     */
    private Map<String, String> resolveCategories(List<RestoLigneCommande> lignes, String structureId) {
        Set<String> platIds = lignes.stream()
                .map(RestoLigneCommande::getPlatId)
                .filter(id -> !isBlank(id))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, String> result = new HashMap<>();
        if (platIds.isEmpty()) return result;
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

    private Set<String> parseCategoryIds(String categoryIdsJson) {
        // Example: '[" c1 ", "", "c2"]' gives {c1, c2}. Blank JSON gives an empty set, and
        // unreadable JSON throws.
        if (isBlank(categoryIdsJson)) return Collections.emptySet();
        try {
            List<String> ids = objectMapper.readValue(categoryIdsJson,
                    new TypeReference<List<String>>() {});
            if (ids == null || ids.isEmpty()) return Collections.emptySet();
            return ids.stream()
                    .filter(s -> !isBlank(s))
                    .map(String::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } catch (Exception e) {
            throw new IllegalArgumentException("categoryIdsJson invalide dans la configuration d'impression", e);
        }
    }

    private void markLignesEnPreparation(Set<String> ligneIds, String structureId, String apiObjetId) {
        // Missing or deleted lines are skipped silently.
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

    private void markCommandeEnPreparation(RestoCommande commande, String auteurUserAccountId) {
        // Example: OUVERTE becomes ENVOYEE and then EN_PREPARATION, with two history rows. ENVOYEE
        // becomes EN_PREPARATION. PRETE and SERVIE are kept.
        if (commande.getStatut() == StatutCommandeResto.ENCAISSEE
                || commande.getStatut() == StatutCommandeResto.CLOTUREE
                || commande.getStatut() == StatutCommandeResto.ANNULEE) {
            return;
        }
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

	/* ------------------------------------------------------------------
	 * Annulation (categories + quantites par ligne)
	 * ------------------------------------------------------------------ */

	private Map<String, Double> resolveCancelQuantities(RestoKitchenCancelRequest request,
			List<RestoLigneCommande> lignes,
			Map<String, String> categorieByPlat,
			java.util.Set<String> categoryIds,
			Map<String, Map<String, Double>> ledger,
			String printConfigId) {

		// With explicit cancelQuantities, the listed lines that pass the ligneIds and category
		// filters are taken at the requested quantity, uncapped here; kitchenCancel caps or
		// rejects them later. Without them, every line passing the filters is cancelled up to its
		// cancellable quantity.
		Map<String, Double> result = new LinkedHashMap<>();
		Map<String, RestoLigneCommande> byId = lignes.stream()
				.collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));

		if (request.getCancelQuantities() != null && !request.getCancelQuantities().isEmpty()) {
			for (Map.Entry<String, Double> entry : request.getCancelQuantities().entrySet()) {
				if (isBlank(entry.getKey())) {
					continue;
				}
				RestoLigneCommande ligne = byId.get(entry.getKey().trim());
				if (ligne == null || !matchesCancelFilter(ligne, categorieByPlat, categoryIds, request.getLigneIds())) {
					continue;
				}
				double qty = entry.getValue() == null ? 0 : entry.getValue();
				if (qty > 1e-9) {
					result.put(ligne.getId(), qty);
				}
			}
			return result;
		}

		// An empty or missing ligneIds list means every line.
		java.util.Set<String> targetIds = null;
		if (request.getLigneIds() != null && !request.getLigneIds().isEmpty()) {
			targetIds = request.getLigneIds().stream()
					.filter(id -> !isBlank(id))
					.map(String::trim)
					.collect(Collectors.toCollection(java.util.LinkedHashSet::new));
		}

		for (RestoLigneCommande ligne : lignes) {
			if (targetIds != null && !targetIds.contains(ligne.getId())) {
				continue;
			}
			if (categoryIds != null) {
				String cat = categorieByPlat.getOrDefault(ligne.getPlatId(), "");
				if (isBlank(cat) || !categoryIds.contains(cat)) {
					continue;
				}
			}
			double cancelable = cancelableQuantity(ligne, printConfigId, ledger);
			if (cancelable > 1e-9) {
				result.put(ligne.getId(), cancelable);
			}
		}
		return result;
	}

	private boolean matchesCancelFilter(RestoLigneCommande ligne,
			Map<String, String> categorieByPlat,
			java.util.Set<String> categoryIds,
			List<String> ligneIds) {
		if (ligneIds != null && !ligneIds.isEmpty() && ligneIds.stream().noneMatch(id -> Objects.equals(id, ligne.getId()))) {
			return false;
		}
		if (categoryIds != null) {
			String cat = categorieByPlat.getOrDefault(ligne.getPlatId(), "");
			return !isBlank(cat) && categoryIds.contains(cat);
		}
		return true;
	}

	/**
	 * A line is still in the kitchen when any single configuration's net sent quantity exceeds its
	 * served quantity, or, when it has no ledger entry, when its stored sent quantity does.
	 * Example: {A: 2} with 1 served gives true. Cancelled lines are ignored.
	 */
	private boolean hasElementsEnCuisine(String commandeId, String structureId, String apiObjetId) {
		List<RestoLigneCommande> lignes = loadLignes(commandeId, structureId, apiObjetId);
		Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(commandeId, structureId, apiObjetId);
		for (RestoLigneCommande ligne : lignes) {
			if (ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
				continue;
			}
			Map<String, Double> byConfig = ledger.get(ligne.getId());
			if (byConfig != null && !byConfig.isEmpty()) {
				for (var envoyee : byConfig.values()) {
					if (envoyee - ligne.getQuantiteServie() > 1e-9) {
						return true;
					}
				}
			} else if (ligne.getQuantiteEnvoyee() - ligne.getQuantiteServie() > 1e-9) {
				return true;
			}
		}
		return false;
	}

	private double cancelableQuantity(RestoLigneCommande ligne, String printConfigId,
			Map<String, Map<String, Double>> ledger) {
		if (ligne == null || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
			return 0;
		}
		double envoyee = effectiveEnvoyee(ligne.getId(), printConfigId, ledger);
		// Example: 3 sent (legacy plus this configuration) with 1 served gives 2. Cancelled lines
		// give 0.
		return Math.max(0, envoyee - ligne.getQuantiteServie());
	}

	private RestoKitchenActionResponse buildActionResponse(String commandeId, RestoBonCommande bon,
			String clientRequestId, String printConfigId, boolean alreadyProcessed,
			Map<String, Double> qtyByLigneId, List<RestoLigneCommande> lignes,
			Map<String, String> categorieByPlat) {

		// Deltas are described from the given lines; ids not among them are dropped from the
		// response.
		Map<String, RestoLigneCommande> byId = lignes.stream()
				.collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));
		List<RestoKitchenDelta> deltas = new ArrayList<>();
		for (Map.Entry<String, Double> e : qtyByLigneId.entrySet()) {
			RestoLigneCommande ligne = byId.get(e.getKey());
			if (ligne == null) {
				continue;
			}
			deltas.add(RestoKitchenDelta.builder()
					.ligneId(ligne.getId())
					.platId(ligne.getPlatId())
					.categorieId(categorieByPlat.get(ligne.getPlatId()))
					.libellePlat(ligne.getLibellePlat())
					.quantite(e.getValue())
					.optionsChoisies(ligne.getOptionsChoisies())
					.note(ligne.getNote())
					.allergiesJson(ligne.getAllergiesJson())
					.build());
		}

		// The commande is re-read so the returned state reflects every write of this request.
		RestoCommande commande = findCommande(commandeId, bon.getStructureId(), bon.getApiObjetId());
		return RestoKitchenActionResponse.builder()
				.commandeId(commandeId)
				.bonId(bon.getId())
				.typeBon(bon.getType() == null ? null : bon.getType().name())
				.clientRequestId(clientRequestId)
				.printConfigId(printConfigId)
				.alreadyProcessed(alreadyProcessed)
				.deltas(deltas)
				.state(buildKitchenState(commande))
				.build();
	}

	private void persistClientRequest(String commandeId, String clientRequestId,
			RestoKitchenOperation operation, String printConfigId, String bonId,
			String structureId, String apiObjetId, RestoKitchenActionResponse response) {
		// A failure to store is checked for a concurrent winner. If a row with this id now exists,
		// the caller gets an already-processed conflict; otherwise an IllegalStateException. Both
		// roll back the slip.
		try {
			RestoKitchenClientRequest row = new RestoKitchenClientRequest();
			row.setCommandeId(commandeId);
			row.setClientRequestId(clientRequestId);
			row.setOperation(operation);
			row.setPrintConfigId(printConfigId == null ? "" : printConfigId);
			row.setBonId(bonId);
			// The full response is stored, so a replay returns the same slip id and deltas.
			row.setResultJson(objectMapper.writeValueAsString(response));
			row.setStructureId(structureId);
			row.setApiObjetId(apiObjetId);
			kitchenClientRequestRepository.save(row);
		} catch (Exception e) {
			Optional<RestoKitchenClientRequest> winner = kitchenClientRequestRepository
					.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId, clientRequestId);
			if (winner.isPresent()) {
				throw conflict("Requête cuisine déjà traitée (concurrence)", "KITCHEN_ALREADY_PROCESSED",
						buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
			}
			throw new IllegalStateException("Impossible d'enregistrer l'idempotence cuisine: " + e.getMessage(), e);
		}
	}

	private RestoKitchenActionResponse replayOrConflict(RestoKitchenClientRequest existing,
			RestoKitchenOperation expected, String commandeId, String structureId, String apiObjetId) {
		// Replays only the same operation on the same commande, returning the stored response with
		// alreadyProcessed set to true and a fresh kitchen state. An id reused for another
		// operation or commande is a conflict.
		if (existing.getOperation() == expected && Objects.equals(existing.getCommandeId(), commandeId)) {
			try {
				RestoKitchenActionResponse stored = objectMapper.readValue(
						existing.getResultJson(), RestoKitchenActionResponse.class);
				stored.setAlreadyProcessed(true);
				stored.setState(buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
				return stored;
			} catch (Exception e) {
				throw conflict("clientRequestId déjà traité mais réponse non relisible", "KITCHEN_ALREADY_PROCESSED",
						buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
			}
		}
		throw conflict("clientRequestId déjà utilisé pour une autre opération cuisine",
				"KITCHEN_ALREADY_PROCESSED",
				buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
	}

	private RestoKitchenConflictException conflict(String message, String code, RestoKitchenStateResponse state) {
		return new RestoKitchenConflictException(message, code, state);
	}

	/* ------------------------------------------------------------------
	 * Tenant / lookup
	 * ------------------------------------------------------------------ */

	private RestoCommande findCommande(String id, String structureId, String apiObjetId) {
		// Plain read without the ForUpdate query, after validating the tenant.
		validateTenant(structureId, apiObjetId);
		return commandeRepository
				.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
				.orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + id));
	}

	/**
	 * Example: 'emp' matches A_EMPORTER through its code, and 'tab' matches SUR_PLACE through the
	 * alias 'table'. 'ta' matches nothing, because an alias needs at least 3 typed characters
	 * unless it is equal. 'a' matches all four modes, since each code contains it.
	 */
	private List<ModeServiceResto> modesMatchingFilter(String raw) {
		String f = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
		if (f.isEmpty()) {
			return List.of();
		}
		List<ModeServiceResto> matched = new ArrayList<>();
		for (ModeServiceResto mode : ModeServiceResto.values()) {
			String code = mode.name().toLowerCase(Locale.ROOT);
			String spaced = code.replace('_', ' ');
			if (code.contains(f) || spaced.contains(f)) {
				matched.add(mode);
				continue;
			}
			for (String alias : modeSearchAliases(mode)) {
				if (alias.equals(f) || (f.length() >= 3 && alias.contains(f))) {
					matched.add(mode);
					break;
				}
			}
		}
		return matched;
	}

	private List<String> modeSearchAliases(ModeServiceResto mode) {
		// The switch expression has no default, so a new ModeServiceResto constant fails
		// compilation until it is given aliases.
		return switch (mode) {
			case SUR_PLACE -> List.of("sur place", "salle", "table");
			case A_EMPORTER -> List.of("a emporter", "à emporter", "emporter", "takeaway");
			case LIVRAISON -> List.of("livraison", "delivery");
			case RAPIDE -> List.of("rapide", "express");
		};
	}

	/**
	 * Summarises commandes counted as finished: cashed, or carrying an AVANCES status, and neither
	 * cancelled nor closed, under the given filters. One query returns the count, sale total,
	 * amount collected, advances and remaining amount; a second one splits the collected money by
	 * payment type.
	 */
	@Override
	@Transactional(readOnly = true)
	public RestoEncaissementResume resumeEncaissementsTermines(
			String structureId, String apiObjetId, List<ModeServiceResto> modeServices,
			String filter, String serveurId, OffsetDateTime startDate, OffsetDateTime endDate) {
		validateTenant(structureId, apiObjetId);
		String where = commandeTermineeFilterSql(modeServices, filter, serveurId, startDate, endDate);

		// Per commande, net = max(0, total − max(remise, 0)) and collected = min(net,
		// montantPaye). Example: net 50 with 20 paid gives vente 50, collected 20 and remaining
		// 30. Advances count only AVANCES commandes not yet cashed, and offered and tasting
		// commandes add nothing to remaining.
		Query totals = entityManager.createNativeQuery("""
				SELECT COUNT(*),
				       COALESCE(SUM(x.net), 0),
				       COALESCE(SUM(LEAST(x.net, x.montant_paye)), 0),
				       COALESCE(SUM(CASE
				         WHEN x.facture_status = 'AVANCES' AND x.statut <> 'ENCAISSEE'
				         THEN LEAST(x.net, x.montant_paye) ELSE 0 END), 0),
				       COALESCE(SUM(CASE
				         WHEN x.facture_status IN ('OFFERT', 'DEGUSTATION') THEN 0
				         ELSE GREATEST(0, x.net - LEAST(x.net, x.montant_paye))
				       END), 0)
				FROM (
				  SELECT GREATEST(0, COALESCE(c.total, 0) - GREATEST(COALESCE(c.remise, 0), 0)) AS net,
				         GREATEST(COALESCE(c.montant_paye, 0), 0) AS montant_paye,
				         c.statut,
				         COALESCE(c.facture_status, '') AS facture_status
				  FROM resto_commande c
				  WHERE c.delete_at IS NULL
				    AND c.structure_id = :structureId
				    AND c.api_objet_id = :apiObjetId
						AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')
						AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')
						""" + where + ") x\n");
		bindCommandeTermineeParams(totals, structureId, apiObjetId, modeServices, filter, serveurId, startDate, endDate);
		Object[] row = (Object[]) totals.getSingleResult();
		double vente = toDouble(row[1]);
		double encaisse = toDouble(row[2]);
		double avances = toDouble(row[3]);
		double reste = toDouble(row[4]);

		// Registered VENTE transactions are summed by type. When collected money exceeds the
		// transactions by more than 0.009, the difference is added as ESPECE. Example: net 50,
		// montantPaye 50 and one transaction of 30 in another type give that type 30 and ESPECE
		// 20.
		Query modes = entityManager.createNativeQuery("""
				SELECT s.payement_type, COALESCE(SUM(s.montant), 0)
				FROM (
				  SELECT COALESCE(t.payement_type, 'ESPECE') AS payement_type,
				         COALESCE(t.montant, 0) AS montant
				  FROM resto_transaction_commande t
				  JOIN resto_commande c ON c.id = t.commande_id
				  WHERE t.delete_at IS NULL
				    AND t.statut = 'ENREGISTREE'
				    AND COALESCE(NULLIF(t.transaction_type, ''), 'VENTE') = 'VENTE'
				    AND c.delete_at IS NULL
				    AND c.structure_id = :structureId
				    AND c.api_objet_id = :apiObjetId
						AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')
						AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')
				"""
				+ where
				+ """
				  UNION ALL
				  SELECT 'ESPECE',
				         GREATEST(0, LEAST(g.net, g.montant_paye) - COALESCE(g.paid, 0))
				  FROM (
				    SELECT GREATEST(0, COALESCE(c.total, 0) - GREATEST(COALESCE(c.remise, 0), 0)) AS net,
				           GREATEST(COALESCE(c.montant_paye, 0), 0) AS montant_paye,
				           COALESCE((
				             SELECT SUM(t.montant) FROM resto_transaction_commande t
				             WHERE t.commande_id = c.id
				               AND t.delete_at IS NULL
				               AND t.statut = 'ENREGISTREE'
				               AND COALESCE(NULLIF(t.transaction_type, ''), 'VENTE') = 'VENTE'
				           ), 0) AS paid
				    FROM resto_commande c
				    WHERE c.delete_at IS NULL
				      AND c.structure_id = :structureId
				      AND c.api_objet_id = :apiObjetId
							AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')
							AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')
				"""
				+ where
				+ """
				  ) g
				  WHERE LEAST(g.net, g.montant_paye) > COALESCE(g.paid, 0) + 0.009
				) s
				GROUP BY s.payement_type
				ORDER BY SUM(s.montant) DESC
				""");
		// The filter fragment appears in both halves of the UNION, so each named parameter is
		// bound once and serves both.
		bindCommandeTermineeParams(modes, structureId, apiObjetId, modeServices, filter, serveurId, startDate, endDate);
		Map<String, Double> parMode = new LinkedHashMap<>();
		List<Object[]> paymentRows = modes.getResultList();
		for (Object[] payment : paymentRows) {
			String type = payment[0] == null ? "ESPECE" : payment[0].toString();
			double montant = toDouble(payment[1]);
			// Types summing to 0.009 or less are left out.
			if (montant > 0.009) {
				parMode.merge(type, montant, Double::sum);
			}
		}

		return RestoEncaissementResume.builder()
				.venteTotale(vente)
				.encaisse(encaisse)
				.avances(avances)
				.reste(Math.max(0, reste))
				.nombre(toLong(row[0]))
				.parModePaiement(parMode)
				.build();
	}

	/**
	 * Only placeholders go into the SQL; bindCommandeTermineeParams binds the values. The numero
	 * filter uses LIKE on its text form, so '4' matches 42 here, whereas the list specification
	 * matches numbers exactly.
	 */
	private String commandeTermineeFilterSql(
			List<ModeServiceResto> modeServices, String filter, String serveurId,
			OffsetDateTime startDate, OffsetDateTime endDate) {

		StringBuilder sql = new StringBuilder();
		if (startDate != null && endDate != null) {
			sql.append(" AND c.create_at BETWEEN :startDate AND :endDate");
		} else if (startDate != null) {
			sql.append(" AND c.create_at >= :startDate");
		} else if (endDate != null) {
			sql.append(" AND c.create_at <= :endDate");
		}
		if (modeServices != null && !modeServices.isEmpty()) {
			sql.append(" AND c.mode_service IN (:modeServices)");
		}
		if (!isBlank(serveurId)) {
			sql.append(" AND (c.serveur_id = :serveurId OR c.vendeur_id = :serveurId)");
		}
		if (!isBlank(filter)) {
			sql.append("""
					 AND (
					   LOWER(COALESCE(c.client_nom, '')) LIKE :filter
					   OR LOWER(COALESCE(c.client_telephone, '')) LIKE :filter
					   OR LOWER(COALESCE(c.note, '')) LIKE :filter
					   OR CAST(c.numero_sequentiel AS text) LIKE :filter
					   OR EXISTS (
					     SELECT 1 FROM resto_table tb
					     WHERE tb.id = c.table_id
					       AND tb.delete_at IS NULL
					       AND LOWER(COALESCE(tb.nom, '')) LIKE :filter
					   )
					   OR EXISTS (
					     SELECT 1 FROM resto_ligne_commande l
					     WHERE l.commande_id = c.id
					       AND l.delete_at IS NULL
					       AND (
					         LOWER(COALESCE(l.libelle_plat, '')) LIKE :filter
					         OR LOWER(COALESCE(l.options_choisies, '')) LIKE :filter
					       )
					   )
					 )
					""");
		}
		return sql.toString();
	}

	private void bindCommandeTermineeParams(
			Query query, String structureId, String apiObjetId,
			List<ModeServiceResto> modeServices, String filter, String serveurId,
			OffsetDateTime startDate, OffsetDateTime endDate) {
		// Each parameter is bound under exactly the conditions that add its placeholder in
		// commandeTermineeFilterSql, so the two methods must change together; a placeholder left
		// unbound would fail the query.
		query.setParameter("structureId", structureId);
		query.setParameter("apiObjetId", apiObjetId);
		if (startDate != null) {
			query.setParameter("startDate", startDate);
		}
		if (endDate != null) {
			query.setParameter("endDate", endDate);
		}
		if (modeServices != null && !modeServices.isEmpty()) {
			// Enum names are bound because the native query compares against the stored text
			// values.
			query.setParameter("modeServices", modeServices.stream().map(Enum::name).toList());
		}
		if (!isBlank(serveurId)) {
			query.setParameter("serveurId", serveurId.trim());
		}
		if (!isBlank(filter)) {
			query.setParameter("filter", "%" + filter.trim().toLowerCase(Locale.ROOT) + "%");
		}
	}

	private double toDouble(Object value) {
		// Native aggregates may come back as various Number subclasses, hence the generic
		// conversion; strings are parsed.
		if (value == null) {
			return 0d;
		}
		if (value instanceof Number n) {
			return n.doubleValue();
		}
		return Double.parseDouble(value.toString());
	}

	private long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number n) {
			return n.longValue();
		}
		return Long.parseLong(value.toString());
	}

	private void validateTenant(String structureId, String apiObjetId) {
		// Both tenant ids are required wherever this is called, and blank counts as missing.
		if (isBlank(structureId)) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (isBlank(apiObjetId)) {
			throw new IllegalArgumentException("L'identifiant API objet est requis");
		}
	}

	private void publishChange(String structureId, String type, String commandeId) {
		// Without a structure there is no channel to notify.
		if (isBlank(structureId)) {
			return;
		}
		// Inside a transaction, the notification is registered to run after commit, so a
		// rolled-back change is never announced. If registration fails, the notification is
		// published immediately instead. Hub failures are swallowed so a notification never breaks
		// the business call.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			try {
				TransactionSynchronizationManager.registerSynchronization(
						new AfterCommitSsePublish(restoCommandeSseHub, structureId, type, commandeId));
				return;
			} catch (Throwable ignored) {
				// repli sur une publication immédiate
			}
		}
		try {
			restoCommandeSseHub.publish(structureId, type, commandeId);
		} catch (Throwable ignored) {
			// notification live best-effort
		}
	}

	/**
	 * Holds one notification until afterCommit; Spring does not call afterCommit when the
	 * transaction rolls back.
	 */
	private static final class AfterCommitSsePublish implements TransactionSynchronization {
		private final RestoCommandeSseHub hub;
		private final String structureId;
		private final String type;
		private final String commandeId;

		AfterCommitSsePublish(RestoCommandeSseHub hub, String structureId, String type, String commandeId) {
			this.hub = hub;
			this.structureId = structureId;
			this.type = type;
			this.commandeId = commandeId;
		}

		@Override
		public void afterCommit() {
			try {
				hub.publish(structureId, type, commandeId);
			} catch (Throwable ignored) {
			}
		}
	}

	private static boolean blank(String value) {
		// Whitespace-only strings count as blank.
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Instance alias of blank, used by most methods.
	 */
	private boolean isBlank(String value) {
		return blank(value);
	}

}
