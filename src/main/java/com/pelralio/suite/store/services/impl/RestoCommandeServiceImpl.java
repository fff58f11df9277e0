package com.pelralio.suite.store.services.impl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.RestoCommandeParServeurDto;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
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

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private static final Logger log = LoggerFactory.getLogger(RestoCommandeServiceImpl.class);

    /**
     * Tolerance for comparing double quantities, so rounding noise is not taken as a real
     * difference.
     */
    private static final double QTY_EPS = 1e-9;

    private static final String ROLE_MODIFIER_AUTRUI = "RESTO_COMMANDES_MODIFIER_AUTRUI";
    private static final String ROLE_TOUTES_ZONES = "RESTO_TABLES_TOUTES_ZONES";

    /**
     * Just under one cent. Amounts differing by less than this are treated as equal when compared
     * against payments already recorded.
     */
    private static final double NET_EPS = 0.009;
    private static final String MSG_SOUS_PAIEMENTS =
            "Le montant ne peut pas descendre sous les paiements déjà enregistrés";

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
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
    private final ObjectMapper objectMapper;
    private final RestoCommandeSseHub restoCommandeSseHub;
    private final RestoEditLockService editLockService;
    private final FactureService factureService;
    private final TransactionService transactionService;
    private final MouvementStockService mouvementStockService;
    @Autowired
    private BonPaymentService bonPaymentService;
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

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * This SQL fragment starts with AND and ends with a newline, so it must be spliced after an
     * existing WHERE clause. It admits encashed commandes, or ones whose facture status is
     * AVANCES, unless they are cancelled or closed. A null facture_status is compared as "".
     */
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
        // Tenant validation runs before the serveur-scope check, so a request with a bad tenant
        // fails on tenant first.
        validateTenant(structureId, apiObjetId);
        validateServeurScopeParams(serveurId, serveurNonAssigne, serveurProprietaireId);
        Specification<RestoCommande> spec = buildFindAllSpec(
                structureId, apiObjetId, tableId, statut, modeService, statuts, modeServices, liste, filter,
                serveurId, serveurNonAssigne, serveurProprietaireId, startDate, endDate);
        // Orders are hydrated after paging, only for the returned page content, not for every
        // matching row.
        Page<RestoCommande> page = commandeRepository.findAll(spec, pageable);
        hydrateAll(page.getContent());
        return page;
    }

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
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        Root<RestoCommande> root = cq.from(RestoCommande.class);

        Predicate where = spec.toPredicate(root, cq, cb);

        // Bucket NULL + "" together so that blank serveurId is counted as unassigned.
        Expression<String> trimmed = cb.trim(root.<String>get("serveurId"));
        // A blank or whitespace-only serveurId and a NULL serveurId all fall into the same group,
        // keyed NULL. Non-blank ids are grouped on their trimmed value, so " a" and "a" count
        // together.
        Expression<String> serveurBucket = cb.<String>selectCase()
                .when(cb.or(
                        cb.isNull(root.get("serveurId")),
                        cb.equal(trimmed, "")), cb.nullLiteral(String.class))
                .otherwise(trimmed);

        cq.multiselect(
                serveurBucket.alias("serveurId"),
                cb.countDistinct(root.get("id")).alias("cnt"));
        // A specification built with no filters can yield a null predicate. Passing null to
        // where() is avoided by only setting it when present.
        if (where != null) {
            cq.where(where);
        }
        // Grouping must use the same CASE expression as the select. Grouping on the raw column
        // would split NULL and blank ids into separate rows.
        cq.groupBy(serveurBucket);

        List<Tuple> rows = entityManager.createQuery(cq).getResultList();
        Map<String, Long> countsByServeurId = new HashMap<>();
        long unassignedCount = 0L;
        for (Tuple row : rows) {
            String sid = row.get("serveurId", String.class);
            // A null count is treated as 0, and rows with no positive count are then dropped.
            long count = row.get("cnt", Long.class) == null ? 0L : row.get("cnt", Long.class);
            if (count <= 0) continue;
            // The NULL bucket from the query lands here. Several rows could map to unassigned, so
            // they are summed rather than overwritten.
            if (blank(sid)) {
                unassignedCount += count;
            } else {
                // merge with Long::sum is used in case two rows trim to the same id.
                countsByServeurId.merge(sid.trim(), count, Long::sum);
            }
        }

        // Merge order: collaborateurs actifs FIRST (informations complètes — nom,
        // photo), puis tout serveurId présent dans countsByServeurId mais absent
        // de cette liste, avec un fetch direct par id pour récupérer son nom et
        // n'exposer qu'en dernier recours le brut en repli.
        List<UserAccount> activeUsers = collaborateursActifs(structureId);
        // Ids are trimmed so they compare equal to the trimmed keys in countsByServeurId.
        Set<String> activeIds = new HashSet<>();
        for (UserAccount u : activeUsers) {
            if (u != null && !blank(u.getId())) {
                activeIds.add(u.getId().trim());
            }
        }
        Set<String> extraIds = new HashSet<>();
        for (String sid : countsByServeurId.keySet()) {
            // Only waiters with orders who are not in the active list need a direct lookup. Active
            // users already carry their name and photo.
            if (!activeIds.contains(sid)) extraIds.add(sid);
        }
        Map<String, UserAccount> extraUsers = new HashMap<>();
        // Skipping the lookup when the set is empty avoids a repository call with no ids.
        if (!extraIds.isEmpty()) {
            for (UserAccount u : userAccountRepository.findAllById(extraIds)) {
                if (u != null && !blank(u.getId())) {
                    // putIfAbsent keeps the first account returned for a trimmed id if several
                    // share it.
                    extraUsers.putIfAbsent(u.getId().trim(), u);
                }
            }
        }
        // The unassigned count is passed separately because it has no key in countsByServeurId.
        return assembleParServeur(activeUsers, extraUsers, countsByServeurId, unassignedCount);
    }

    /**
     * Collaborateurs actifs de la structure : d'abord les utilisateurs actifs
     * rattachés à la structure, puis ceux liés à la structure par un rôle non
     * supprimé. Les comptes dont {@code deleteAt} n'est pas null sont écartés.
     */
    List<UserAccount> collaborateursActifs(String structureId) {
        // LinkedHashMap keeps users attached to the structure ahead of role-linked users, in
        // repository order. On a duplicate id the first entry wins.
        Map<String, UserAccount> byId = new LinkedHashMap<>();
        addActiveUsers(byId,
                userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structureId));
        List<RoleIdStructureId> liens =
                roleIdStructureIdRepository.findByStructureIdAndDeleteAtIsNull(structureId);
        // With no live role links, only the structure's own active users are returned.
        if (liens != null && !liens.isEmpty()) {
            Set<String> roleUserIds = new LinkedHashSet<>();
            for (RoleIdStructureId l : liens) {
                if (l != null && !blank(l.getUserAccountId())) {
                    String uid = l.getUserAccountId().trim();
                    // Users already found through the structure are not fetched again by role.
                    if (!byId.containsKey(uid)) roleUserIds.add(uid);
                }
            }
            if (!roleUserIds.isEmpty()) {
                // addActiveUsers also drops role-linked accounts whose deleteAt is set, so a live
                // role on a deleted account does not bring it back.
                addActiveUsers(byId, userAccountRepository.findAllById(roleUserIds));
            }
            return new ArrayList<>(byId.values());
        }
        return new ArrayList<>(byId.values());
    }

    private static void addActiveUsers(Map<String, UserAccount> byId, Iterable<UserAccount> users) {
        if (users == null) return;
        for (UserAccount u : users) {
            // Null users, users without an id, and deleted accounts are skipped. Ids are trimmed
            // before use as keys.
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
        // Active users are inserted first. putIfAbsent then lets the earliest entry for an id
        // supply the name and photo.
        Map<String, UserAccount> byId = new LinkedHashMap<>();
        if (activeUsers != null) {
            for (UserAccount u : activeUsers) {
                if (u != null && !blank(u.getId())) byId.putIfAbsent(u.getId().trim(), u);
            }
        }
        if (countsByServeurId != null) {
            for (String sid : countsByServeurId.keySet()) {
                // The check is on the trimmed key, so an active user always wins over an extra
                // account with the same id.
                if (blank(sid) || byId.containsKey(sid)) continue;
                UserAccount u = (extraUsers == null) ? null : extraUsers.get(sid);
                // An extra account with a blank id is ignored. The orphan then falls through to
                // the raw-id fallback below.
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
            // Active users with no orders in the filtered range are still listed, with count 0.
            // Only orphans are filtered on a positive count.
            long count = (countsByServeurId == null) ? 0L
                    : countsByServeurId.getOrDefault(sid, 0L);
            // Photo is read from the account, and u is never null here because only non-null users
            // are put in byId.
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
                // Ids already emitted from byId are skipped, so each serveurId appears at most
                // once in the result.
                if (blank(sid) || byId.containsKey(sid)) continue;
                long count = (e.getValue() == null) ? 0L : e.getValue();
                // Orphans with zero or null count are omitted entirely, unlike active users.
                if (count <= 0) continue;
                result.add(RestoCommandeParServeurDto.builder()
                        .serveurId(sid)
                        .serveurNom(sid)
                        .count(count)
                        .build());
            }
        }

        // A null name sorts as "", before any letter. The case-insensitive name comparison is
        // broken by the id with a case-sensitive compare, so equal names always come out in a
        // fixed order.
        result.sort((a, b) -> {
            String an = (a.getServeurNom() == null) ? "" : a.getServeurNom();
            String bn = (b.getServeurNom() == null) ? "" : b.getServeurNom();
            int byName = an.compareToIgnoreCase(bn);
            if (byName != 0) return byName;
            String aid = (a.getServeurId() == null) ? "" : a.getServeurId();
            String bid = (b.getServeurId() == null) ? "" : b.getServeurId();
            return aid.compareTo(bid);
        });

        // The unassigned entry is appended after sorting so it always comes last. It has a null
        // serveurId and name, and is left out entirely when its count is 0.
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
        // A null flag counts as false.
        boolean nonAssigne = Boolean.TRUE.equals(serveurNonAssigne);
        boolean hasServeurId = !isBlank(serveurId);
        boolean hasProprietaire = !isBlank(serveurProprietaireId);
        // Asking for unassigned orders while also naming a waiter could only match nothing, so the
        // combination is refused up front. A blank serveurId or serveurProprietaireId counts as
        // absent and is allowed.
        if (nonAssigne && (hasServeurId || hasProprietaire)) {
            throw new IllegalArgumentException(
                    "serveurNonAssigne est incompatible avec serveurId / serveurProprietaireId");
        }
    }

}
