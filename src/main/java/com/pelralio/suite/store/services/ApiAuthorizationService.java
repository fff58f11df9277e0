/*
 * Decides whether the API caller may act on a structure, and throws MultiStructureException with
 * an HTTP status (400, 403 or 404) when the caller may not. A user reaches a structure through
 * RoleIdStructureId links whose deleteAt is null, and each link points to an AccessRole.
 * roleAllows matches that role's key list against the requested key, one of its aliases in
 * ROLE_ALIASES, or a dashboard tab implied by DASHBOARD_VIEW. The "IfAuthenticated" variants
 * return without checking when ApiSecurityContext reports no authentication. When a principal
 * exists, resolveUserId makes its id win over any userId sent in the request.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state: only the injected repositories and the static alias map, which is
 * filled once when the class loads.
 */
@Service
public class ApiAuthorizationService {

    /**
     * A row links a user account, a role and a structure; any row with a non-null deleteAt is
     * ignored as revoked by every check below.
     */
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    private final AccessRoleRepository accessRoleRepository;
    /**
     * Read only by the same-abonnement check, to get a structure's abonnement and deletion state.
     */
    private final StructureRepository structureRepository;
    /**
     * Receives the already resolved user id for the multi-structure selection methods near the
     * end.
     */
    private final MultiStructureAccessService multiStructureAccessService;

    /** Clés d’accès historiques ↔ clés canoniques (équivalentes dans les deux sens). */
    private static final Map<String, Set<String>> ROLE_ALIASES = buildRoleAliases();

    /**
     * Each pair is registered in both directions, so a request for RESTO_MES_VENTES accepts a role
     * holding CAISSE_MES_VENTES, and the reverse also holds.
     */
    private static Map<String, Set<String>> buildRoleAliases() {
        Map<String, Set<String>> map = new HashMap<>();
        addAliasPair(map, RoleKey.RAPPORT_VENTE_VIEW.getName(), RoleKey.RESTO_RAPPORT_VENTE_VIEW.getName());
        addAliasPair(map, RoleKey.FACTURE_VIEW.getName(), RoleKey.RESTO_ADDITIONS_VIEW.getName());
        addAliasPair(map, RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(), RoleKey.RESTO_BONS_VIEW.getName());
        addAliasPair(map, RoleKey.BON_REMBOURSEMENT_VIEW.getName(), RoleKey.RESTO_BONS_REMBOURSEMENT_VIEW.getName());
        addAliasPair(map, RoleKey.CAISSE_MES_VENTES.getName(), RoleKey.RESTO_MES_VENTES.getName());
        addAliasPair(map, RoleKey.CAISSE_VIEW.getName(), RoleKey.RESTO_COMMANDES_VIEW.getName());
        return map;
    }

    private static void addAliasPair(Map<String, Set<String>> map, String roleName, String otherRoleName) {
        // computeIfAbsent creates the set the first time a key is seen, so a key used in several
        // pairs gathers all its partners instead of overwriting them. Lookups go only one step, so
        // aliases are not chained transitively.
        map.computeIfAbsent(roleName, k -> new HashSet<>()).add(otherRoleName);
        map.computeIfAbsent(otherRoleName, k -> new HashSet<>()).add(roleName);
    }

    /** Clés équivalentes à {@code roleKey}, ou {@code null} s’il n’y en a pas. */
    public static Set<String> aliasesOf(String roleKey) {
        if (roleKey == null) return null;
        // Hands back the set stored in ROLE_ALIASES itself, not a copy.
        return ROLE_ALIASES.get(roleKey);
    }

    public ApiAuthorizationService(
            RoleIdStructureIdRepository roleIdStructureIdRepository,
            AccessRoleRepository accessRoleRepository,
            StructureRepository structureRepository,
            MultiStructureAccessService multiStructureAccessService
    ) {
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.structureRepository = structureRepository;
        this.multiStructureAccessService = multiStructureAccessService;
    }

    /**
     * With a principal, a non-blank request id must equal the principal id after trimming, or the
     * call fails with 403; a null or blank request id falls back to the principal. Example:
     * principal "u1" with request " u1 " returns "u1", and request "u2" throws. Without a
     * principal, the request value comes back as given, possibly null or untrimmed.
     */
    public String resolveUserId(String requestUserId) {
        return ApiSecurityContext.currentUserId()
                .map(principalId -> {
                    if (requestUserId != null && !requestUserId.isBlank() && !principalId.equals(requestUserId.trim())) {
                        throw new MultiStructureException(HttpStatus.FORBIDDEN, "userId ne correspond pas à l'utilisateur authentifié");
                    }
                    return principalId;
                })
                .orElse(requestUserId);
    }

    /**
     * Unlike resolveUserId, a null or blank request id is refused when a principal exists. Without
     * a principal there is no check at all.
     */
    public void requireSameUser(String requestUserId) {
        ApiSecurityContext.currentUserId().ifPresent(principalId -> {
            if (requestUserId == null || requestUserId.isBlank() || !principalId.equals(requestUserId.trim())) {
                throw new MultiStructureException(HttpStatus.FORBIDDEN, "Accès refusé pour cet utilisateur");
            }
        });
    }

    public void requireLinked(String userId, String structureId) {
        // The user id is validated before the structure id, so a call missing both fails with
        // "userId requis".
        String resolved = requireResolvedUserId(userId);
        if (structureId == null || structureId.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "structureId requis");
        }
        List<RoleIdStructureId> links = roleIdStructureIdRepository.findByUserAccountIdAndStructureId(resolved, structureId.trim());
        // The user must have at least one link on the structure that is not soft-deleted; an empty
        // list also ends in 403.
        boolean ok = links.stream().anyMatch(l -> l.getDeleteAt() == null);
        if (!ok) {
            throw new MultiStructureException(HttpStatus.FORBIDDEN, "Utilisateur non associé à cette structure");
        }
    }

    public void requirePermission(String userId, String structureId, String roleKey) {
        String resolved = requireResolvedUserId(userId);
        if (structureId == null || structureId.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "structureId requis");
        }
        // roleKey is compared exactly as given, without trimming, so surrounding spaces prevent
        // any match.
        if (roleKey == null || roleKey.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "roleKey requis");
        }
        List<RoleIdStructureId> links = roleIdStructureIdRepository.findByUserAccountIdAndStructureId(resolved, structureId.trim());
        // No link at all gives "non associé", while links that are all deleted fall through to the
        // "Permission refusée" message below.
        if (links == null || links.isEmpty()) {
            throw new MultiStructureException(HttpStatus.FORBIDDEN, "Utilisateur non associé à cette structure");
        }
        boolean allowed = false;
        // Stops at the first active link whose role grants the key. Each step calls roleAllows,
        // which makes one repository lookup for the role.
        for (RoleIdStructureId link : links) {
            if (link.getDeleteAt() != null) continue;
            if (roleAllows(link.getRoleId(), roleKey)) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            throw new MultiStructureException(HttpStatus.FORBIDDEN, "Permission refusée pour cette structure: " + roleKey);
        }
    }

    public void requirePermissionIfAuthenticated(String userId, String structureId, String roleKey) {
        // Without authentication nothing is checked, even when a userId is passed.
        if (!ApiSecurityContext.isAuthenticated()) {
            return;
        }
        requirePermission(userId, structureId, roleKey);
    }

    public void requireLinkedIfAuthenticated(String userId, String structureId) {
        if (!ApiSecurityContext.isAuthenticated()) {
            return;
        }
        requireLinked(userId, structureId);
    }

    /**
     * Variante JWT uniquement (sans body.userId) : vérifie le rattachement à la structure avec l’utilisateur connecté.
     */
    public void requireLinkedToStructureIfAuthenticated(String structureId) {
        if (!ApiSecurityContext.isAuthenticated()) {
            return;
        }
        // If the context is authenticated but yields no user id, uid is null and requireLinked
        // fails with 400 "userId requis".
        String uid = ApiSecurityContext.currentUserId().orElse(null);
        requireLinked(uid, structureId);
    }

    /**
     * Indique si l’utilisateur authentifié (JWT) a la permission sur la structure — sans exception HTTP.
     * Même logique d’autorisation que {@link #requirePermissionOnStructureIfAuthenticated(String, RoleKey)}.
     */
    public boolean hasPermissionOnStructure(String structureId, RoleKey roleKey) {
        // Applies the same link and role rules as requirePermission, but each failure case returns
        // false instead of throwing. The user id comes only from the principal and is trimmed
        // here.
        if (!ApiSecurityContext.isAuthenticated() || roleKey == null) {
            return false;
        }
        String userId = ApiSecurityContext.currentUserId().orElse(null);
        if (userId == null || userId.isBlank() || structureId == null || structureId.isBlank()) {
            return false;
        }
        List<RoleIdStructureId> links = roleIdStructureIdRepository.findByUserAccountIdAndStructureId(
                userId.trim(), structureId.trim());
        if (links == null || links.isEmpty()) {
            return false;
        }
        for (RoleIdStructureId link : links) {
            if (link.getDeleteAt() != null) {
                continue;
            }
            if (roleAllows(link.getRoleId(), roleKey.getName())) {
                return true;
            }
        }
        return false;
    }

    public void requirePermissionOnStructureIfAuthenticated(String structureId, RoleKey roleKey) {
        // A null key gives 400 even for unauthenticated calls, because this check runs before the
        // authentication check in the String overload.
        if (roleKey == null) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "roleKey requis");
        }
        requirePermissionOnStructureIfAuthenticated(structureId, roleKey.getName());
    }

    public void requirePermissionOnStructureIfAuthenticated(String structureId, String roleKey) {
        if (!ApiSecurityContext.isAuthenticated()) {
            return;
        }
        String uid = ApiSecurityContext.currentUserId().orElse(null);
        // Passing the principal id through requirePermission sends it through resolveUserId again,
        // where it matches itself.
        this.requirePermission(uid, structureId, roleKey);
    }

    /**
     * OK si l’utilisateur a au moins une des permissions sur la structure.
     */
    public void requirePermissionOnStructureIfAuthenticated(String structureId, RoleKey... anyOf) {
        if (!ApiSecurityContext.isAuthenticated()) {
            return;
        }
        // Null and blank keys are skipped. The first key that passes requirePermission ends the
        // method with success.
        if (anyOf == null || anyOf.length == 0) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "roleKey requis");
        }
        String uid = ApiSecurityContext.currentUserId().orElse(null);
        MultiStructureException deny = null;
        boolean checked = false;
        for (RoleKey k : anyOf) {
            if (k == null || k.getName() == null || k.getName().isBlank()) {
                continue;
            }
            checked = true;
            try {
                requirePermission(uid, structureId, k.getName());
                return;
            } catch (MultiStructureException e) {
                // Errors other than 403, such as a missing structureId (400), are rethrown at once
                // instead of trying the next key.
                if (e.getStatus() != HttpStatus.FORBIDDEN) {
                    throw e;
                }
                // When every key is refused, the last 403 is rethrown, so the message names the
                // last key tried. Example: for {A, null, B} with both refused, the message ends in
                // B.
                deny = e;
            }
        }
        // Every entry was null or blank, which is treated as no key given.
        if (!checked) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "roleKey requis");
        }
        if (deny != null) {
            throw deny;
        }
        throw new MultiStructureException(HttpStatus.FORBIDDEN, "Permission refusée pour cette structure");
    }

    /**
     * Autorise l’utilisateur JWT si l’un des rôles est accordé soit sur <strong>cette</strong> structure
     * ({@code structureId}), soit sur <strong>n’importe quelle autre</strong> structure du <strong>même</strong> abonnement.
     */
    public void requirePermissionOnStructureOrSameAbonnementIfAuthenticated(String structureId, RoleKey... anyOf) {
        if (!ApiSecurityContext.isAuthenticated()) {
            return;
        }
        // Checks run in this order: authentication, structureId, keys, user id, then target
        // structure (404 if missing or deleted) and its abonnement (400 if blank).
        if (structureId == null || structureId.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "structureId requis");
        }
        if (anyOf == null || anyOf.length == 0) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "roleKey requis");
        }
        // An authenticated context without a principal id ends in 400 "userId requis".
        String userId = requireResolvedUserId(ApiSecurityContext.currentUserId().orElse(null));
        // The set removes duplicate keys, so each role is tested once per distinct key.
        Set<String> keys = new HashSet<>();
        for (RoleKey k : anyOf) {
            if (k != null && k.getName() != null && !k.getName().isBlank()) {
                keys.add(k.getName());
            }
        }
        if (keys.isEmpty()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "roleKey requis");
        }
        Structure target = structureRepository.findById(structureId.trim()).orElse(null);
        if (target == null || target.getDeleteAt() != null) {
            throw new MultiStructureException(HttpStatus.NOT_FOUND, "Structure introuvable");
        }
        String abonnementId = target.getAbonnementId();
        if (abonnementId == null || abonnementId.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "Abonnement de la structure introuvable");
        }
        // Scans every active link the user has, not only links on the target. Example: target S1
        // and structure S2 both belong to abonnement A; a link on S2 whose role grants a key is
        // enough, even with no link on S1. The target's own links pass the same abonnement test.
        List<RoleIdStructureId> links = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId);
        for (RoleIdStructureId link : links) {
            if (link.getStructureId() == null || link.getStructureId().isBlank()) {
                continue;
            }
            // Costs one structure lookup per link, plus one role lookup per key in roleAllows.
            Structure sLinked = structureRepository.findById(link.getStructureId()).orElse(null);
            if (sLinked == null || sLinked.getDeleteAt() != null) {
                continue;
            }
            if (!abonnementId.equals(sLinked.getAbonnementId())) {
                continue;
            }
            for (String rk : keys) {
                if (roleAllows(link.getRoleId(), rk)) {
                    return;
                }
            }
        }
        throw new MultiStructureException(
                HttpStatus.FORBIDDEN,
                "Permission refusée pour cette structure (abonnement): " + String.join("|", keys));
    }

    /**
     * Rien à vérifier pour l’utilisateur lui-même (ou sans JWT) ; pour un autre utilisateur, l’un des rôles est exigé
     * sur chacune de ses structures, ou sur une structure du même abonnement.
     */
    public void requireSameUserOrPermissionOnStructuresIfAuthenticated(String userId, List<String> structureIds,
                                                                       RoleKey... anyOf) {
        String principalId = ApiSecurityContext.currentUserId().orElse(null);
        // With no principal, or when the principal is the requested user, nothing is checked.
        if (principalId == null || principalId.equals(userId.trim())) {
            return;
        }
        // Every listed structure must pass on its own, so one refusal fails the whole call; an
        // empty list passes.
        for (String structureId : structureIds) {
            requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId, anyOf);
        }
    }

    public List<Structure> authorizeStructures(String userId, String abonnementId, String roleKey, List<String> structureIds) {
        // With no principal and no userId, the value passed on may be null.
        String resolved = resolveUserId(userId);
        return multiStructureAccessService.authorizeSelection(resolved, abonnementId, roleKey, structureIds);
    }

    /**
     * Resolves the user the same way, but delegates to authorize instead of authorizeSelection.
     */
    public List<Structure> authorizeAtLeastTwo(String userId, String abonnementId, String roleKey, List<String> structureIds) {
        String resolved = resolveUserId(userId);
        return multiStructureAccessService.authorize(resolved, abonnementId, roleKey, structureIds);
    }

    public List<Structure> eligibleStructures(String userId, String abonnementId, String roleKey) {
        String resolved = resolveUserId(userId);
        return multiStructureAccessService.eligibleStructures(resolved, abonnementId, roleKey);
    }

    /**
     * Trims the result, so the id is trimmed even when it came from the request without a
     * principal. Example: " u1 " with no principal gives "u1".
     */
    private String requireResolvedUserId(String userId) {
        String resolved = resolveUserId(userId);
        if (resolved == null || resolved.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "userId requis");
        }
        return resolved.trim();
    }

    /**
     * Tried in order: the exact key, then its one-step aliases, then dashboard tabs implied by
     * DASHBOARD_VIEW. A missing role, a deleted role or a null key list gives false. Example: a
     * role holding only CAISSE_VIEW, asked for RESTO_COMMANDES_VIEW, matches through its alias.
     */
    private boolean roleAllows(String roleId, String roleKey) {
        if (roleId == null || roleId.isBlank()) return false;
        AccessRole role = accessRoleRepository.findById(roleId).orElse(null);
        if (role == null || role.getDeleteAt() != null || role.getRoles() == null) return false;
        if (role.getRoles().contains(roleKey)) return true;
        // Aliases are looked up by the requested key only, not by the keys the role holds; the
        // pairs are symmetric, so this gives the same result.
        Set<String> aliases = ROLE_ALIASES.get(roleKey);
        if (aliases != null) {
            for (String alias : aliases) {
                if (role.getRoles().contains(alias)) return true;
            }
        }
        // DASHBOARD_VIEW donne un accès implicite à tous les onglets du tableau de bord.
        if (!role.getRoles().contains(RoleKey.DASHBOARD_VIEW.getName())) {
            return false;
        }
        // Grants only if the requested key's name equals one of the tab roles; aliases of the
        // requested key are not checked in this step.
        for (RoleKey r : RoleKey.dashboardTabRoles()) {
            if (r.getName().equals(roleKey)) {
                return true;
            }
        }
        return false;
    }
}
