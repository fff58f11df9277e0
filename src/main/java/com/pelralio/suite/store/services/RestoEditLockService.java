/*
 * Manages short-lived edit locks so that one user at a time edits a dine-in table or a
 * takeaway/delivery order: a SUR_PLACE order with a table id is locked through its table, and any
 * other order through its own row. Each lock is a holder user id plus an expiry set TTL_SECONDS
 * ahead, and a lock past its expiry counts as free. The mutating methods reload the row through a
 * ForUpdate finder, check the holder, change the fields and save, and the acquire and release
 * paths then publish an "edit-lock" event. The hydrate methods only fill display fields (locked
 * flag, holder name) on entities loaded for reading.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.RestoEditLockResponse;
import com.pelralio.suite.store.exceptions.RestoTableLockedException;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Verrous d'édition — table (service) et commande à emporter / livraison (préparation).
 */
@Service
@RequiredArgsConstructor
public class RestoEditLockService {

    /**
     * Error code set on each exception built by editLockedException.
     */
    public static final String CODE = "EDIT_LOCKED";
    /**
     * Role entry that canStealLock looks for; a user whose role lists it may take over a lock held
     * by someone else.
     */
    private static final String ROLE_MODIFIER_AUTRUI = "RESTO_COMMANDES_MODIFIER_AUTRUI";
    /**
     * Lock lifetime in seconds: acquire and heartbeat set the expiry to now plus 90, so a holder
     * that stops heartbeating loses the lock after at most 90 seconds.
     */
    public static final long TTL_SECONDS = 90;

    private final RestoTableRepository tableRepository;
    private final RestoCommandeRepository commandeRepository;
    private final UserAccountRepository userAccountRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final RestoCommandeSseHub restoCommandeSseHub;

    /**
     * Takes or renews the table lock for the actor and records commandeId (blank becomes null) as
     * the linked order. It throws the edit-locked exception when another user holds an unexpired
     * lock and the actor lacks the takeover role. Otherwise it overwrites the lock, publishes an
     * event keyed by the order id if one was given or else by the table id, and answers acquired =
     * true.
     */
    @Transactional
    public RestoEditLockResponse acquireTableLock(String tableId, String structureId, String apiObjetId,
                                                  String acteurUserAccountId, String commandeId) {
        requireActor(acteurUserAccountId);
        validateTenant(structureId, apiObjetId);
        // Loaded through the ForUpdate finder before the holder check, so the check and the
        // overwrite both use this read; a missing table throws EntityNotFoundException.
        RestoTable table = lockTable(tableId, structureId, apiObjetId);
        String actor = acteurUserAccountId.trim();
        assertTableLockFreeOrMine(table, actor, canStealLock(actor));
        applyTableLock(table, actor, blankToNull(commandeId));
        tableRepository.save(table);
        publish(structureId, tableId, blankToNull(commandeId));
        return toTableResponse(table, true);
    }

    /**
     * Only extends the expiry; the holder and the linked order stay. An expired lock, even the
     * actor's own, cannot be heartbeated and must be acquired again, and no event is published.
     */
    @Transactional
    public RestoEditLockResponse heartbeatTableLock(String tableId, String structureId, String apiObjetId,
                                                    String acteurUserAccountId) {
        requireActor(acteurUserAccountId);
        validateTenant(structureId, apiObjetId);
        RestoTable table = lockTable(tableId, structureId, apiObjetId);
        String actor = acteurUserAccountId.trim();
        // The || short-circuit matters: when the lock is inactive the user id may be null, and the
        // trim on the right is never reached.
        if (!isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())
                || !Objects.equals(table.getEditLockUserId().trim(), actor)) {
            throwEditLocked(table.getEditLockUserId());
        }
        table.setEditLockExpiresAt(OffsetDateTime.now().plusSeconds(TTL_SECONDS));
        tableRepository.save(table);
        return toTableResponse(table, true);
    }

    /**
     * Clears the lock unless another user holds an unexpired one, so an expired lock is cleared
     * whoever held it. The linked order id is dropped too, and the event is keyed by the table id.
     */
    @Transactional
    public void releaseTableLock(String tableId, String structureId, String apiObjetId, String acteurUserAccountId) {
        requireActor(acteurUserAccountId);
        validateTenant(structureId, apiObjetId);
        RestoTable table = lockTable(tableId, structureId, apiObjetId);
        String actor = acteurUserAccountId.trim();
        if (isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())
                && !Objects.equals(table.getEditLockUserId().trim(), actor)) {
            throwEditLocked(table.getEditLockUserId());
        }
        clearTableLock(table);
        tableRepository.save(table);
        publish(structureId, tableId, null);
    }

    /**
     * The plain findCommande read only chooses the path. A SUR_PLACE order with a table goes to
     * acquireTableLock with this order's id as the link, so the response then describes the table
     * lock. Other orders are reloaded with lockCommandeRow and locked on their own row, with the
     * event keyed by the order id.
     */
    @Transactional
    public RestoEditLockResponse acquireCommandeLock(String commandeId, String structureId, String apiObjetId,
                                                     String acteurUserAccountId) {
        requireActor(acteurUserAccountId);
        validateTenant(structureId, apiObjetId);
        RestoCommande commande = findCommande(commandeId, structureId, apiObjetId);
        String actor = acteurUserAccountId.trim();
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            return acquireTableLock(commande.getTableId(), structureId, apiObjetId, actor, commande.getId());
        }
        RestoCommande locked = lockCommandeRow(commandeId, structureId, apiObjetId);
        assertCommandeLockFreeOrMine(locked, actor, canStealLock(actor));
        applyCommandeLock(locked, actor);
        commandeRepository.save(locked);
        publish(structureId, null, locked.getId());
        return toCommandeResponse(locked, true);
    }

    /**
     * Routes like acquireCommandeLock; on the order path only the current, unexpired holder can
     * extend the lock, as in heartbeatTableLock, and nothing is published.
     */
    @Transactional
    public RestoEditLockResponse heartbeatCommandeLock(String commandeId, String structureId, String apiObjetId,
                                                       String acteurUserAccountId) {
        requireActor(acteurUserAccountId);
        validateTenant(structureId, apiObjetId);
        RestoCommande commande = findCommande(commandeId, structureId, apiObjetId);
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            return heartbeatTableLock(commande.getTableId(), structureId, apiObjetId, acteurUserAccountId);
        }
        RestoCommande locked = lockCommandeRow(commandeId, structureId, apiObjetId);
        String actor = acteurUserAccountId.trim();
        if (!isActiveLock(locked.getEditLockUserId(), locked.getEditLockExpiresAt())
                || !Objects.equals(locked.getEditLockUserId().trim(), actor)) {
            throwEditLocked(locked.getEditLockUserId());
        }
        locked.setEditLockExpiresAt(OffsetDateTime.now().plusSeconds(TTL_SECONDS));
        commandeRepository.save(locked);
        return toCommandeResponse(locked, true);
    }

    /**
     * Routes like acquireCommandeLock and applies releaseTableLock's rule to the order row; the
     * event uses the commandeId argument as given.
     */
    @Transactional
    public void releaseCommandeLock(String commandeId, String structureId, String apiObjetId,
                                    String acteurUserAccountId) {
        requireActor(acteurUserAccountId);
        validateTenant(structureId, apiObjetId);
        RestoCommande commande = findCommande(commandeId, structureId, apiObjetId);
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            releaseTableLock(commande.getTableId(), structureId, apiObjetId, acteurUserAccountId);
            return;
        }
        RestoCommande locked = lockCommandeRow(commandeId, structureId, apiObjetId);
        String actor = acteurUserAccountId.trim();
        if (isActiveLock(locked.getEditLockUserId(), locked.getEditLockExpiresAt())
                && !Objects.equals(locked.getEditLockUserId().trim(), actor)) {
            throwEditLocked(locked.getEditLockUserId());
        }
        clearCommandeLock(locked);
        commandeRepository.save(locked);
        publish(structureId, null, commandeId);
    }

    /**
     * Vérifie le verrou (table ou commande) et renouvelle le TTL.
     */
    @Transactional
    public void assertAndHoldEditLock(RestoCommande commande, String acteurUserAccountId) {
        // A null order skips every check. Unlike the acquire methods, tenant ids are taken from
        // the order and not validated, no event is published, and the table path re-links the
        // table to this order's id; another user's unexpired lock still throws unless the actor
        // may take it over.
        if (commande == null) {
            return;
        }
        requireActor(acteurUserAccountId);
        String actor = acteurUserAccountId.trim();
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            RestoTable table = lockTable(commande.getTableId(), commande.getStructureId(), commande.getApiObjetId());
            assertTableLockFreeOrMine(table, actor, canStealLock(actor));
            applyTableLock(table, actor, commande.getId());
            tableRepository.save(table);
        } else {
            RestoCommande locked = lockCommandeRow(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
            assertCommandeLockFreeOrMine(locked, actor, canStealLock(actor));
            applyCommandeLock(locked, actor);
            commandeRepository.save(locked);
        }
    }

    /** Prise de verrou sur une table en conservant la commande liée déjà enregistrée. */
    @Transactional
    public void assertAndHoldTableCreateLock(String tableId, String structureId, String apiObjetId,
                                             String acteurUserAccountId) {
        // Skips validateTenant. The third argument passes back the table's stored order link, so a
        // recorded order id survives the renewal, even one left by a lock that has since expired.
        requireActor(acteurUserAccountId);
        String actor = acteurUserAccountId.trim();
        RestoTable table = lockTable(tableId, structureId, apiObjetId);
        assertTableLockFreeOrMine(table, actor, canStealLock(actor));
        applyTableLock(table, actor, table.getEditLockCommandeId());
        tableRepository.save(table);
    }

    /**
     * Prepares a table for display and does not save it. An inactive lock, including one that has
     * merely expired, has its leftover holder, expiry and order link cleared on the object; an
     * active one gets editLocked = true and the holder's display name.
     */
    public void hydrateTableEditLock(RestoTable table) {
        if (table == null) {
            return;
        }
        if (!isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())) {
            table.setEditLockUserId(null);
            table.setEditLockExpiresAt(null);
            table.setEditLockCommandeId(null);
            table.setEditLocked(false);
            table.setEditLockUserNom(null);
            return;
        }
        table.setEditLocked(true);
        table.setEditLockUserNom(resolveUserDisplayName(table.getEditLockUserId()));
    }

    public void hydrateCommandeEditLock(RestoCommande commande) {
        hydrateCommandeEditLock(commande, null);
    }

    /**
     * Hydrate le verrou effectif d'une commande : verrou propre à la commande
     * (à emporter / livraison) ou verrou porté par la table pour une commande
     * {@code SUR_PLACE} liée. Si {@code table} est fourni, évite une requête
     * supplémentaire.
     */
    public void hydrateCommandeEditLock(RestoCommande commande, RestoTable table) {
        if (commande == null) {
            return;
        }
        // The order's own lock takes precedence; the table is consulted only when it is inactive.
        boolean active = isActiveLock(commande.getEditLockUserId(), commande.getEditLockExpiresAt());
        String lockUserId = active ? commande.getEditLockUserId() : null;

        // Fallback table uniquement pour les commandes ni encaissées, ni clôturées, ni annulées.
        boolean inheritTableLock = !isSettledOrFrozen(commande.getStatut());
        // The repository is queried only when no table was passed in and the order is SUR_PLACE
        // with a table id; if none is found, table stays null and nothing is inherited.
        if (!active && inheritTableLock
                && table == null
                && commande.getModeService() == ModeServiceResto.SUR_PLACE
                && !isBlank(commande.getTableId())) {
            table = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    commande.getTableId(), commande.getStructureId(), commande.getApiObjetId()).orElse(null);
        }
        // A table passed in is used as given, without the SUR_PLACE or table-id test. Example: the
        // order's own lock has expired, its status is not settled, and the table is locked by user
        // U until a future time, so active becomes true and editLockUserId becomes U.
        if (!active && inheritTableLock && table != null
                && isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())) {
            active = true;
            lockUserId = table.getEditLockUserId();
        }

        commande.setEditLocked(active);
        if (active) {
            commande.setEditLockUserId(lockUserId);
            commande.setEditLockUserNom(resolveUserDisplayName(lockUserId));
        } else {
            commande.setEditLockUserNom(null);
        }
    }

    /**
     * Orders in these three statuses never inherit the table lock in hydrateCommandeEditLock; a
     * null status counts as not settled.
     */
    private static boolean isSettledOrFrozen(StatutCommandeResto statut) {
        return statut == StatutCommandeResto.ENCAISSEE
                || statut == StatutCommandeResto.CLOTUREE
                || statut == StatutCommandeResto.ANNULEE;
    }

    /**
     * True only for an unexpired lock held by someone other than the actor; a blank actor counts
     * as another user, so any active lock reports true. It reads fields only and makes no database
     * call.
     */
    public boolean isTableEditLockedForOther(RestoTable table, String acteurUserAccountId) {
        if (table == null) {
            return false;
        }
        if (!isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())) {
            return false;
        }
        if (isBlank(acteurUserAccountId)) {
            return true;
        }
        return !Objects.equals(table.getEditLockUserId().trim(), acteurUserAccountId.trim());
    }

    /**
     * Plain finder, unlike lockTable; throws EntityNotFoundException when the finder returns
     * empty.
     */
    public RestoTable loadTable(String tableId, String structureId, String apiObjetId) {
        return tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée: " + tableId));
    }

    // ── Privé ────────────────────────────────────────────────────────────────

    private boolean canStealLock(String userAccountId) {
        // Each lookup step returns false when it fails: a blank id, no user found, no role id, a
        // missing or deleted role, or a null role list. Only an exact entry in the role's list
        // grants takeover.
        if (isBlank(userAccountId)) {
            return false;
        }
        UserAccount user = userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim()).orElse(null);
        if (user == null || isBlank(user.getRoleId())) {
            return false;
        }
        AccessRole role = accessRoleRepository.findById(user.getRoleId().trim()).orElse(null);
        if (role == null || role.getDeleteAt() != null || role.getRoles() == null) {
            return false;
        }
        return role.getRoles().contains(ROLE_MODIFIER_AUTRUI);
    }

    /**
     * Returns normally when the lock is inactive, is held by the actor, or steal is true, and
     * throws only for another user's unexpired lock without steal. Callers then overwrite the
     * holder, so a takeover replaces the other user's lock outright.
     */
    private void assertTableLockFreeOrMine(RestoTable table, String actor, boolean steal) {
        if (!isActiveLock(table.getEditLockUserId(), table.getEditLockExpiresAt())) {
            return;
        }
        if (Objects.equals(table.getEditLockUserId().trim(), actor)) {
            return;
        }
        if (steal) {
            return;
        }
        throwEditLocked(table.getEditLockUserId());
    }

    /**
     * Same rule as assertTableLockFreeOrMine, applied to the order's own lock fields.
     */
    private void assertCommandeLockFreeOrMine(RestoCommande commande, String actor, boolean steal) {
        if (!isActiveLock(commande.getEditLockUserId(), commande.getEditLockExpiresAt())) {
            return;
        }
        if (Objects.equals(commande.getEditLockUserId().trim(), actor)) {
            return;
        }
        if (steal) {
            return;
        }
        throwEditLocked(commande.getEditLockUserId());
    }

    /**
     * Overwrites holder, expiry and order link together; a null commandeId unlinks any previous
     * order.
     */
    private void applyTableLock(RestoTable table, String actor, String commandeId) {
        table.setEditLockUserId(actor);
        table.setEditLockExpiresAt(OffsetDateTime.now().plusSeconds(TTL_SECONDS));
        table.setEditLockCommandeId(commandeId);
    }

    private void clearTableLock(RestoTable table) {
        table.setEditLockUserId(null);
        table.setEditLockExpiresAt(null);
        table.setEditLockCommandeId(null);
    }

    /**
     * Order locks carry no link field, only the holder and the expiry.
     */
    private void applyCommandeLock(RestoCommande commande, String actor) {
        commande.setEditLockUserId(actor);
        commande.setEditLockExpiresAt(OffsetDateTime.now().plusSeconds(TTL_SECONDS));
    }

    private void clearCommandeLock(RestoCommande commande) {
        commande.setEditLockUserId(null);
        commande.setEditLockExpiresAt(null);
    }

    private RestoTable lockTable(String tableId, String structureId, String apiObjetId) {
        return tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(
                        tableId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée: " + tableId));
    }

    /**
     * On the order path this runs after findCommande, so the holder check and the write use the
     * row read through the ForUpdate finder.
     */
    private RestoCommande lockCommandeRow(String id, String structureId, String apiObjetId) {
        return commandeRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullForUpdate(
                        id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée: " + id));
    }

    private RestoCommande findCommande(String id, String structureId, String apiObjetId) {
        return commandeRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée: " + id));
    }

    /**
     * Every caller passes acquired = true, since failures leave by exception; building the holder
     * name costs one user lookup.
     */
    private RestoEditLockResponse toTableResponse(RestoTable table, boolean acquired) {
        return RestoEditLockResponse.builder()
                .acquired(acquired)
                .tableId(table.getId())
                .commandeId(table.getEditLockCommandeId())
                .editLockUserId(table.getEditLockUserId())
                .editLockUserNom(resolveUserDisplayName(table.getEditLockUserId()))
                .editLockExpiresAt(table.getEditLockExpiresAt())
                .build();
    }

    private RestoEditLockResponse toCommandeResponse(RestoCommande commande, boolean acquired) {
        return RestoEditLockResponse.builder()
                .acquired(acquired)
                .commandeId(commande.getId())
                .editLockUserId(commande.getEditLockUserId())
                .editLockUserNom(resolveUserDisplayName(commande.getEditLockUserId()))
                .editLockExpiresAt(commande.getEditLockExpiresAt())
                .build();
    }

    /**
     * Always throws. The holder's name is looked up and added to the message when non-blank, and a
     * null holder id gives a null name and the bare message.
     */
    private void throwEditLocked(String lockedByUserId) {
        String nom = resolveUserDisplayName(lockedByUserId);
        throw editLockedException(lockedByUserId, nom);
    }

    /**
     * Public so other code can raise the same conflict error; the name is appended in parentheses
     * only when nom is non-blank.
     */
    public static RestoTableLockedException editLockedException(String lockedByUserId, String nom) {
        return new RestoTableLockedException(
                "Édition en cours par un autre utilisateur" + (nom != null && !nom.isBlank() ? " (" + nom + ")" : ""),
                CODE,
                lockedByUserId,
                nom);
    }

    /**
     * One event type serves table and order locks. The payload is the order id when present,
     * otherwise the table id; for example, acquireTableLock with a linked order sends the order
     * id.
     */
    private void publish(String structureId, String tableId, String commandeId) {
        restoCommandeSseHub.publish(structureId, "edit-lock", commandeId != null ? commandeId : tableId);
    }

    /**
     * The id is trimmed before lookup; the result is null for a blank id or when no user is found.
     */
    private String resolveUserDisplayName(String userAccountId) {
        if (isBlank(userAccountId)) {
            return null;
        }
        return userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim())
                .map(this::formatUserName)
                .orElse(null);
    }

    /**
     * Example: first name " Ana " and a null last name give "Ana"; when both are blank or null,
     * the account id is returned.
     */
    private String formatUserName(UserAccount u) {
        String first = u.getFirstName() == null ? "" : u.getFirstName().trim();
        String last = u.getLastName() == null ? "" : u.getLastName().trim();
        String full = (first + " " + last).trim();
        return full.isEmpty() ? u.getId() : full;
    }

    /**
     * Uses a strict isAfter, so an expiry equal to the current instant already counts as expired,
     * and a blank holder or a null expiry is never active. Comparing Instants makes the offset of
     * expiresAt irrelevant.
     */
    public static boolean isActiveLock(String userId, OffsetDateTime expiresAt) {
        if (userId == null || userId.isBlank() || expiresAt == null) {
            return false;
        }
        return expiresAt.toInstant().isAfter(Instant.now());
    }

    private void requireActor(String acteurUserAccountId) {
        if (isBlank(acteurUserAccountId)) {
            throw new IllegalArgumentException("acteurUserAccountId est requis");
        }
    }

    /**
     * Called only by the id-driven public methods; the assertAndHold methods work with ids taken
     * from the order or supplied by the caller.
     */
    private void validateTenant(String structureId, String apiObjetId) {
        if (isBlank(structureId)) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (isBlank(apiObjetId)) {
            throw new IllegalArgumentException("L'identifiant API objet est requis");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Trims, so " c1 " is stored as "c1" and "  " as null.
     */
    private static String blankToNull(String value) {
        return isBlank(value) ? null : value.trim();
    }
}
