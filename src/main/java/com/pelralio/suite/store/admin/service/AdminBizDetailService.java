/*
 * Loads the admin detail views for a subscription, a structure and a user account, each assembled
 * from several repositories. Each loader first fetches the root entity and throws
 * EntityNotFoundException when it is missing or soft-deleted. It then gathers related entities,
 * dropping soft-deleted ones and using Optional.empty() where a reference is blank or does not
 * resolve. Partner summaries are looked up from the subscription's local partner id, and usage
 * stats are derived from a given subscription without any query.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminAbonnementUsageStats;
import com.pelralio.suite.store.admin.dto.AdminLocalPartnerSummary;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Charge les vues « cliquables » de l'admin biz (abonnement, structure, compte, partenaire, mode freemium).
 */
@Service
public class AdminBizDetailService {

    /**
     * Maximum number of payment history rows shown on a subscription detail.
     */
    private static final int PAYMENT_HISTORY_LIMIT = 30;

    private final AbonnementRepository abonnementRepository;
    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final PaymentHistoryRepository paymentHistoryRepository;
    private final LocalPartnerRepository localPartnerRepository;

    public AdminBizDetailService(
            AbonnementRepository abonnementRepository,
            StructureRepository structureRepository,
            UserAccountRepository userAccountRepository,
            AccessRoleRepository accessRoleRepository,
            PaymentHistoryRepository paymentHistoryRepository,
            LocalPartnerRepository localPartnerRepository) {
        this.abonnementRepository = abonnementRepository;
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.paymentHistoryRepository = paymentHistoryRepository;
        this.localPartnerRepository = localPartnerRepository;
    }

    /**
     * Subscription with its live structures, latest payments and optional partner summary.
     */
    public record AbonnementDetailView(
            Abonnement abonnement,
            List<Structure> structures,
            List<PaymentHistory> paymentHistory,
            Optional<AdminLocalPartnerSummary> localPartner) { }

    /**
     * Structure with its optional live subscription and partner, plus its users and live roles.
     */
    public record StructureDetailView(
            Structure structure,
            Optional<Abonnement> abonnement,
            Optional<AdminLocalPartnerSummary> localPartner,
            List<UserAccount> users,
            List<AccessRole> roles) { }

    /**
     * User with optional primary structure and role, plus the linked structures in the user's own
     * order.
     */
    public record AccountDetailView(
            UserAccount user,
            Optional<Structure> primaryStructure,
            Optional<AccessRole> accessRole,
            List<Structure> linkedStructures) { }

    /**
     * A soft-deleted subscription is reported as not found, like a missing one. Structures are
     * sorted by name case-insensitively, with null names last; payments are the first page of
     * PAYMENT_HISTORY_LIMIT rows, newest creation first.
     */
    public AbonnementDetailView loadAbonnementDetail(String abonnementId) {
        Abonnement abonnement = abonnementRepository.findById(abonnementId)
                .filter(a -> a.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
        List<Structure> structures = structureRepository.findByAbonnementId(abonnementId).stream()
                .filter(s -> s.getDeleteAt() == null)
                .sorted(Comparator.comparing(Structure::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .toList();
        List<PaymentHistory> payments = paymentHistoryRepository
                .findByAbonnementIdOrderByCreateAtDesc(abonnementId, PageRequest.of(0, PAYMENT_HISTORY_LIMIT))
                .getContent();
        return new AbonnementDetailView(abonnement, structures, payments, resolvePartnerSummary(abonnement.getLocalPartnerId()));
    }

    public StructureDetailView loadStructureDetail(String structureId) {
        Structure structure = structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable"));
        Optional<Abonnement> abonnement = Optional.empty();
        // A null or blank subscription id skips the lookup, and a deleted subscription also leaves
        // it empty.
        if (structure.getAbonnementId() != null && !structure.getAbonnementId().isBlank()) {
            abonnement = abonnementRepository.findById(structure.getAbonnementId())
                    .filter(a -> a.getDeleteAt() == null);
        }
        // Users are matched on the structure's apiObjetId rather than its id, oldest first.
        List<UserAccount> users = userAccountRepository.findActiveByApiObjetIdOrderByCreateAtAsc(
                structure.getApiObjetId());
        // Soft-deleted roles are dropped, and the rest are sorted by role name case-insensitively
        // with null names last.
        List<AccessRole> roles = accessRoleRepository.findByStructureId(structureId).stream()
                .filter(r -> r.getDeleteAt() == null)
                .sorted(Comparator.comparing(AccessRole::getRoleName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .toList();
        // The partner is reached only through the subscription, so a structure without a live
        // subscription has no partner.
        Optional<AdminLocalPartnerSummary> partner = abonnement
                .map(Abonnement::getLocalPartnerId)
                .flatMap(this::resolvePartnerSummary);
        return new StructureDetailView(structure, abonnement, partner, users, roles);
    }

    private Optional<AdminLocalPartnerSummary> resolvePartnerSummary(String partnerId) {
        // A null or blank id returns empty without a repository call; an unknown or soft-deleted
        // partner also yields empty.
        if (partnerId == null || partnerId.isBlank()) {
            return Optional.empty();
        }
        return localPartnerRepository.findByIdAndDeleteAtIsNull(partnerId).map(AdminLocalPartnerSummary::from);
    }

    /**
     * Returns empty for an empty input; otherwise it copies each usage counter next to its limit
     * and adds an expiry flag.
     */
    public Optional<AdminAbonnementUsageStats> loadAbonnementUsageStats(Optional<Abonnement> abonnement) {
        if (abonnement.isEmpty()) {
            return Optional.empty();
        }
        Abonnement a = abonnement.get();
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // A subscription with no expiry date is never expired; the check compares instants against
        // the current time.
        boolean expired = a.getExpireAt() != null && a.getExpireAt().isBefore(now);
        return Optional.of(new AdminAbonnementUsageStats(
                a.getId(),
                a.getSubscriptionMode(),
                a.getExpireAt(),
                expired,
                a.getNbrUser(),
                a.getFreeModeMaxUser(),
                a.getNbrFacture(),
                a.getFreeModeMaxFacture(),
                a.getFactureAmountThisMonth(),
                a.getFreeModeMaxFactureAmountPeerMonth(),
                a.getCurrency(),
                a.getNbrShop(),
                a.getMaxStructure(),
                a.getNbrInventaireThisMonth(),
                a.getFreeModeMaxInventairePeerMonth(),
                a.getNbrRapportThisMonth(),
                a.getFreeModeMaxRapportPeerMonth()));
    }

    public AccountDetailView loadAccountDetail(String userId) {
        UserAccount user = userAccountRepository.findByIdAndDeleteAtIsNull(userId)
                .orElseThrow(() -> new EntityNotFoundException("Compte introuvable"));
        Optional<Structure> primaryStructure = Optional.empty();
        // As with roles below, a null or blank id skips the lookup and a soft-deleted result is
        // treated as absent.
        if (user.getStructureId() != null && !user.getStructureId().isBlank()) {
            primaryStructure = structureRepository.findById(user.getStructureId())
                    .filter(s -> s.getDeleteAt() == null);
        }
        Optional<AccessRole> accessRole = Optional.empty();
        if (user.getRoleId() != null && !user.getRoleId().isBlank()) {
            accessRole = accessRoleRepository.findById(user.getRoleId())
                    .filter(r -> r.getDeleteAt() == null);
        }
        List<String> extraIds = user.getStructureListIds();
        List<Structure> linkedStructures = List.of();
        if (extraIds != null && !extraIds.isEmpty()) {
            // Fetches all linked structures in one query, keyed by id; when an id repeats, the
            // first entity is kept.
            Map<String, Structure> byId = structureRepository.findByIdInAndDeleteAtIsNull(new ArrayList<>(extraIds)).stream()
                    .collect(Collectors.toMap(Structure::getId, s -> s, (a, b) -> a, LinkedHashMap::new));
            // Rebuilds the list in the user's own id order; unknown or soft-deleted ids are
            // dropped, and an id listed twice appears twice.
            linkedStructures = extraIds.stream().map(byId::get).filter(Objects::nonNull).toList();
        }
        return new AccountDetailView(user, primaryStructure, accessRole, linkedStructures);
    }
}
