/*
 * Works out which structures a user may act on under one role key within one abonnement, and
 * checks a requested selection against that set. eligibleStructures walks the user's role links,
 * keeps each structure once, and accepts it only if the linked AccessRole grants the key directly,
 * through an alias from ApiAuthorizationService, or through DASHBOARD_VIEW for a dashboard tab
 * role, and the structure is live and belongs to the abonnement. authorizeSelection rejects any
 * requested id outside that set and requires one currency across the selection; authorize
 * additionally demands at least two ids. Every failure is a MultiStructureException carrying an
 * HTTP status.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MultiStructureAccessService {

    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final StructureRepository structureRepository;

    public MultiStructureAccessService(RoleIdStructureIdRepository roleIdStructureIdRepository,
                                       AccessRoleRepository accessRoleRepository,
                                       StructureRepository structureRepository) {
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.structureRepository = structureRepository;
    }

    /**
     * Blank or null user or abonnement ids fail with BAD_REQUEST before any repository call; the
     * result keeps the order in which structures first appear among the links.
     */
    public List<Structure> eligibleStructures(String userAccountId, String abonnementId, String roleKey) {
        if (userAccountId == null || userAccountId.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "L'utilisateur est requis");
        }
        if (abonnementId == null || abonnementId.isBlank()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "L'abonnement est requis");
        }

        // By Spring Data derived-query naming, only links whose deleteAt is null are loaded.
        List<RoleIdStructureId> links = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userAccountId);
        // LinkedHashMap both removes duplicate structure ids and preserves first-accepted order.
        Map<String, Structure> structures = new LinkedHashMap<>();

        for (RoleIdStructureId link : links) {
            if (link.getStructureId() == null || link.getStructureId().isBlank()) {
                continue;
            }
            // A rejected link does not block its structure: if the first link to S carries a role
            // without the key and a later link to S carries one with it, S is still accepted.
            if (structures.containsKey(link.getStructureId()) || !roleAllows(link.getRoleId(), roleKey)) {
                continue;
            }

            Structure structure = structureRepository.findById(link.getStructureId()).orElse(null);
            // A structure with a null abonnementId never matches, since equals is called on the
            // non-null argument.
            if (structure == null || structure.getDeleteAt() != null || !abonnementId.equals(structure.getAbonnementId())) {
                continue;
            }
            structures.put(structure.getId(), structure);
        }

        return new ArrayList<>(structures.values());
    }

    public List<Structure> authorize(String userAccountId,
                                     String abonnementId,
                                     String roleKey,
                                     List<String> structureIds) {
        // Aggregation needs two or more ids; a single authorized id still fails here with
        // BAD_REQUEST.
        if (structureIds == null || structureIds.size() < 2) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "Au moins deux structures sont requises pour l'agrégation");
        }
        return authorizeSelection(userAccountId, abonnementId, roleKey, structureIds);
    }

    /** Validates a (possibly single) structure selection. */
    public List<Structure> authorizeSelection(String userAccountId,
                                              String abonnementId,
                                              String roleKey,
                                              List<String> structureIds) {
        if (structureIds == null || structureIds.isEmpty()) {
            throw new MultiStructureException(HttpStatus.BAD_REQUEST, "Au moins une structure est requise");
        }
        Map<String, Structure> eligible = new LinkedHashMap<>();
        for (Structure structure : eligibleStructures(userAccountId, abonnementId, roleKey)) {
            eligible.put(structure.getId(), structure);
        }

        // Output follows the request order and keeps duplicates, so ["A","A"] returns A twice; a
        // null or blank roleKey leaves the eligible set empty, so every id fails with FORBIDDEN.
        List<Structure> selected = new ArrayList<>();
        for (String structureId : structureIds) {
            Structure structure = eligible.get(structureId);
            if (structure == null) {
                throw new MultiStructureException(HttpStatus.FORBIDDEN, "Structure non autorisée pour ce rôle");
            }
            selected.add(structure);
        }

        assertSameCurrency(selected);
        return selected;
    }

    private void assertSameCurrency(List<Structure> structures) {
        // Each structure is compared with the first one, so a single mismatch anywhere raises
        // CONFLICT.
        String currency = currencyOf(structures.get(0));
        for (int index = 1; index < structures.size(); index++) {
            if (!currency.equals(currencyOf(structures.get(index)))) {
                throw new MultiStructureException(HttpStatus.CONFLICT, "Les structures sélectionnées n'utilisent pas la même devise");
            }
        }
    }

    private String currencyOf(Structure structure) {
        // A missing code becomes an empty string, so two structures both lacking a code agree,
        // while "EUR " and "EUR" agree after trimming.
        return structure.getCurrencyCode() == null ? "" : structure.getCurrencyCode().trim();
    }

    /**
     * roleIdStructureId holds the link's role id and is looked up as an AccessRole id; a missing,
     * deleted or role-less AccessRole grants nothing.
     */
    private boolean roleAllows(String roleIdStructureId, String roleKey) {
        if (roleKey == null || roleKey.isBlank() || roleIdStructureId == null || roleIdStructureId.isBlank()) {
            return false;
        }

        AccessRole role = accessRoleRepository.findById(roleIdStructureId).orElse(null);
        if (role == null || role.getDeleteAt() != null || role.getRoles() == null) {
            return false;
        }

        if (role.getRoles().contains(roleKey)) {
            return true;
        }
        // aliasesOf may return null, which is treated like an empty alias set.
        Set<String> aliases = ApiAuthorizationService.aliasesOf(roleKey);
        if (aliases != null) {
            for (String alias : aliases) {
                if (role.getRoles().contains(alias)) {
                    return true;
                }
            }
        }
        // DASHBOARD_VIEW grants every dashboard tab role.
        return isDashboardTabRole(roleKey) && role.getRoles().contains(RoleKey.DASHBOARD_VIEW.getName());
    }

    /**
     * Linear scan comparing roleKey with the name of each dashboard tab role.
     */
    private boolean isDashboardTabRole(String roleKey) {
        for (RoleKey tab : RoleKey.dashboardTabRoles()) {
            if (tab.getName().equals(roleKey)) {
                return true;
            }
        }
        return false;
    }

}
