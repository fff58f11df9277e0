/*
 * Applies row changes pushed by devices to the database and serves paged pulls of rows changed
 * since a given version. A push keeps only changes whose table is in the caller's syncOrder and
 * sorts them by it. It reserves one contiguous block of versions, stamps each row, then applies
 * each change in its own new transaction. Guards run first (closed presence month, cashed order
 * floor, stock variant labelling), then an INSERT or UPDATE built from the columns found in
 * information_schema. A pull counts matching rows per table, has a page planner cut the page into
 * table slices, and reads each slice as row_to_json in read-only transactions. Column metadata is
 * cached per instance, and history recording failures are only logged.
 */
package com.pelralio.suite.store.sync.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;
import com.pelralio.suite.store.presence.PresenceEvenementCalcul;
import com.pelralio.suite.store.presence.PresencePointageRegles;
import com.pelralio.suite.store.services.AccessRoleGuideConfigGuard;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;
import com.pelralio.suite.store.sync.SyncPasswordColumnGuard;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;
import com.pelralio.suite.store.util.ServiceSansMouvementStock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Manual sync service: applies pushed changes and serves paged pulls.
 */
@Slf4j
@Service("syncManualService")
@Profile({"dev", "prod", "migration"})
public class SyncManualServiceImpl implements SyncManualService {

    // Every query in this class goes through this one EntityManager. It runs inside whichever
    // TransactionTemplate callback is active, or the caller's transaction for readCurrentVersion.
    @PersistenceContext
    private EntityManager entityManager;

    // Used only by formatDateTime. Pulled update_at values are therefore sent as local date-times
    // without an offset, after extractDateTime has moved Timestamps to UTC.
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    // Default Jackson mapper. It parses row_to_json text and option snapshots, and serialises Maps
    // and nested lists into JSON SQL literals.
    private final ObjectMapper objectMapper = new ObjectMapper();
    /** Default page size when callers omit the limit. */
    private static final int DEFAULT_PAGE_SIZE = 100;

    // Per-transaction limit for each pull count or page query, so one slow table read cannot hold
    // the request longer than this many seconds.
    private static final int READ_ONLY_TX_TIMEOUT_SECONDS = 25;

    // Writing template with REQUIRES_NEW: each execute suspends any surrounding transaction and
    // commits or rolls back on its own.
    private final TransactionTemplate transactionTemplate;
    // Same propagation as the writing template, but marked read-only and bounded by
    // READ_ONLY_TX_TIMEOUT_SECONDS; used only by the pull queries.
    private final TransactionTemplate readOnlyTransactionTemplate;
    // Receives push and pull outcomes. Its exceptions are caught and logged at every call site, so
    // history failures never change a sync response.
    private final SyncHistoriqueService syncHistoriqueService;

    // Cache pour les colonnes de chaque table (evite des appels répétés en BDD)
    private final Map<String, Set<String>> tableColumnsCache = new ConcurrentHashMap<>();
    // Foreign-key column sets per table, filled lazily by foreignKeyColumns. When the lookup
    // throws, ConcurrentHashMap stores no entry, so the next call tries again.
    private final Map<String, Set<String>> foreignKeyColumnsCache = new ConcurrentHashMap<>();

    // Cache de présence de colonne par table (évite un EXISTS par écriture).
    private final Map<String, Boolean> tableHasColumnCache = new ConcurrentHashMap<>();

    /** Tolérance d'arrondi (moins d'un centime) sur les montants comparés. */
    private static final double SYNC_NET_EPS = 0.009;

    // Builds two templates on the same manager. Writes and version reads get REQUIRES_NEW; pull
    // reads also get read-only mode and the timeout.
    public SyncManualServiceImpl(PlatformTransactionManager transactionManager,
                                 SyncHistoriqueService syncHistoriqueService) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.readOnlyTransactionTemplate = new TransactionTemplate(transactionManager);
        this.readOnlyTransactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.readOnlyTransactionTemplate.setReadOnly(true);
        this.readOnlyTransactionTemplate.setTimeout(READ_ONLY_TX_TIMEOUT_SECONDS);
        this.syncHistoriqueService = syncHistoriqueService;
    }

    /**
     * PUSH main flow.
     */
    @Override
    public SyncPushResponse pushChanges(SyncPushRequest request) {
        // Logs the number of pushed changes, or 0 when the list is null.
        log.info("PUSH - deviceId={}, changes={}",
                request.getDeviceId(),
                request.getChanges() != null ? request.getChanges().size() : 0);

        // applied plus conflicts equals the number of sorted changes, because every change ends in
        // exactly one of the two counters.
        int applied = 0;
        int conflicts = 0;
        // One list shared by every per-change transaction. Guard helpers append their refusals to
        // it directly, and the catch blocks below append integrity and other errors.
        List<SyncPushResponse.ConflictItem> conflictItems = new ArrayList<>();

        // Aucun changement : renvoyer la version courante
        if (request.getChanges() == null || request.getChanges().isEmpty()) {
            // An empty push still answers with the structure's current version. readCurrentVersion
            // gives 0 when structureId is null.
            long version = transactionTemplate.execute(status -> readCurrentVersion(request.getStructureId()));
            // History is written only when the push names a structure, and a failure there is
            // logged without affecting the response.
            if (request.getStructureId() != null) {
                try {
                    syncHistoriqueService.recordPushSuccess(
                            request.getStructureId(),
                            request.getDeviceId(),
                            0,
                            version,
                            List.of());
                } catch (Exception e) {
                    log.warn("Sync historique push (vide) non enregistré: {}", e.getMessage());
                }
            }
            // Empty push: nothing applied, no conflicts, and the version read above.
            return new SyncPushResponse(0, 0, version, new ArrayList<>());
        }

        // syncOrder is required only once there is something to apply. An empty push returns
        // before this check.
        List<String> syncOrder = request.getSyncOrder();
        if (syncOrder == null || syncOrder.isEmpty()) {
            throw new IllegalArgumentException("syncOrder requis");
        }

        // Trier les changements selon l'ordre fourni
        List<SyncPushRequest.ChangeItem> sortedChanges = request.getChanges().stream()
                .filter(c -> syncOrder.contains(c.getTableName().toLowerCase()))
                .sorted(Comparator.comparing((SyncPushRequest.ChangeItem item) -> {
                    // Order key is the position in syncOrder. Table names are lower-cased before
                    // both the filter and this lookup, so syncOrder entries must be lower-case to
                    // match. Changes for tables missing from syncOrder are dropped and counted
                    // neither as applied nor as conflicts. Sorting is stable, so changes to one
                    // table keep their pushed order. Example: syncOrder [structure, equipement]
                    // and changes equipement A, structure B, equipement C give B, A, C.
                    int index = syncOrder.indexOf(item.getTableName().toLowerCase());
                    return index == -1 ? Integer.MAX_VALUE : index;
                })).collect(Collectors.toCollection(ArrayList::new));

        // Allocate a contiguous version range in one short transaction (not held for all changes).
        final long firstVersion = transactionTemplate.execute(status ->
                allocateBatchVersions(request.getStructureId(), sortedChanges.size()));

        // Assign unique version to each change in sorted order
        for (int i = 0; i < sortedChanges.size(); i++) {
            // Each change's rowData is modified in place. Any key that becomes suite_data_version
            // after camelCase conversion is removed, then the reserved version is set. Example:
            // firstVersion 40 and three sorted changes stamp 41, 42 and 43 in sorted order.
            SyncPushRequest.ChangeItem change = sortedChanges.get(i);
            Map<String, Object> rowData = change.getRowData();
            // Enlever suite_data_version existant (camelCase ou snake_case)
            rowData.keySet().removeIf(k -> "suite_data_version".equals(camelToSnakeCase(k)));
            // Ajouter la nouvelle version (correspond à la colonne en base)
            rowData.put("suite_data_version", firstVersion + i + 1);
        }

        // Process changes in sorted order — one short transaction per change so that a
        // single DB error never poisons the whole batch.
        for (SyncPushRequest.ChangeItem change : sortedChanges) {
            // Each change gets its own REQUIRES_NEW transaction, and SET LOCAL lasts only for that
            // transaction. A failing change therefore rolls back alone, and later changes start
            // from a fresh transaction.
            Boolean ok = transactionTemplate.execute(status -> {
                try {
                    // Marque la transaction comme application de sync.
                    entityManager.createNativeQuery("SET LOCAL app.sync_apply = 'true'").executeUpdate();
                    // A false result here means a guard refused the change and has already added
                    // its own conflict item. The transaction is not marked for rollback, so
                    // anything the guard wrote, such as the closed-month journal row, commits.
                    return applyChange(change, request.getDeviceId(), conflictItems);
                } catch (DataIntegrityViolationException | ConstraintViolationException ex) {
                    // Integrity failures are reported with the server's copy of the row. If the
                    // failed statement left the transaction unusable, the tolerant lookup falls
                    // back to a map holding only the id.
                    log.warn("Data integrity error for {}/{}: {}",
                            change.getTableName(), change.getId(), ex.getMessage());
                    conflictItems.add(new SyncPushResponse.ConflictItem(
                            change.getTableName(),
                            change.getId(),
                            "DATA_INTEGRITY_VIOLATION",
                            getSafeServerRow(change.getTableName(), change.getId())));
                    // Rolls back this change only. The exception is swallowed here, so the
                    // template returns false instead of throwing and the loop moves on.
                    status.setRollbackOnly();
                    return false;
                } catch (Exception ex) {
                    // Any other failure puts the exception message in the reason code and sends no
                    // server row.
                    log.warn("Error applying change for {}/{}: {}",
                            change.getTableName(), change.getId(), ex.getMessage());
                    conflictItems.add(new SyncPushResponse.ConflictItem(
                            change.getTableName(),
                            change.getId(),
                            "ERROR: " + ex.getMessage(),
                            null));
                    status.setRollbackOnly();
                    return false;
                }
            });
            // A null result from the template counts as a conflict, not as applied.
            if (Boolean.TRUE.equals(ok)) applied++;
            else conflicts++;
        }

        // Reports the last reserved version even when some changes failed, so the block stays
        // consumed. Example: firstVersion 40 with three changes reports 43.
        long version = firstVersion + sortedChanges.size();

        log.info("PUSH END - applied={}, conflicts={}, latestVersion={}", applied, conflicts, version);
        // Records applied changes and the full conflict list, including guard refusals, under the
        // same logged-only failure rule as the empty push.
        if (request.getStructureId() != null) {
            try {
                syncHistoriqueService.recordPushSuccess(
                        request.getStructureId(),
                        request.getDeviceId(),
                        applied,
                        version,
                        conflictItems);
            } catch (Exception e) {
                log.warn("Sync historique push non enregistré: {}", e.getMessage());
            }
        }
        return new SyncPushResponse(applied, conflicts, version, conflictItems);
    }

    /**
     * Reserves a block of {@code count} versions in one call; callers assign
     * {@code firstVersion + i + 1}. Returns 0 when the result is not numeric.
     */
    private long allocateBatchVersions(UUID structureId, int count) {
        // Calls the database function with the structure and the block size. The value it returns
        // is the version just before the block, because callers stamp firstVersion + i + 1. With
        // the 0 fallback, a batch of three would be stamped 1, 2 and 3.
        Query q = entityManager.createNativeQuery("SELECT get_next_suite_data_version_batch(?, ?)");
        q.setParameter(1, structureId);
        q.setParameter(2, count);
        Object result = q.getSingleResult();
        if (result instanceof BigInteger) {
            return ((BigInteger) result).longValue();
        }
        if (result instanceof Number) {
            return ((Number) result).longValue();
        }
        return 0L;
    }

    /**
     * Apply a single change: insert or update, unless a guard rejects it as a conflict.
     */
    private boolean applyChange(SyncPushRequest.ChangeItem change, UUID deviceId,
            List<SyncPushResponse.ConflictItem> conflicts) {
        // Guards run in a fixed order. The closed-month check comes before any row lookup, then
        // the cashed-order check, then the existence query. After that, the variant rule runs on
        // both paths and the unlabelled-alignment rule only on updates.
        String tableName = change.getTableName();
        String id = change.getId();
        Map<String, Object> rowData = change.getRowData();

        change.getUpdateAt();

        // Refus « mois clos » : le changement touche la présence d'un mois déjà
        // clôturé ; il est journalisé puis refusé, sans écriture.
        if (presenceMoisClos(tableName, rowData)) {
            // The refused change is journaled in this same transaction. That write commits because
            // this method returns false normally, without throwing.
            ecrireConflitMoisClos(tableName, id, deviceId, rowData);
            conflicts.add(new SyncPushResponse.ConflictItem(tableName, id, "MOIS_CLOS", null));
            return false;
        }

        // Commande déjà encaissée : le serveur contrôle le net projeté.
        if (!commandeEncaisseeSyncAcceptee(tableName, id, rowData, conflicts)) {
            return false;
        }

        // Check if row exists and get update_at
        String sql = String.format("SELECT update_at, suite_data_version FROM %s WHERE id = ?", escapeTableName(tableName));
        // The table name is quoted as an identifier and the id is bound. The pushed table must
        // have update_at and suite_data_version columns, or this query fails and the change
        // becomes an ERROR conflict.
        Query checkQuery = entityManager.createNativeQuery(sql);
        checkQuery.setParameter(1, id);
        List<Object[]> results = checkQuery.getResultList();

        // A missing id means insert. The alignment rule is skipped here because there is no stored
        // movement to compare with.
        if (results.isEmpty()) {
            // Déclinaison obligatoire contrôlée aussi avant insertion.
            if (!mouvementDeclinaisonAccepte(tableName, rowData, conflicts)) {
                return false;
            }
            // Insert new row
            insertRow(tableName, rowData, deviceId);
            return true;
        } else {
            // Updates must also carry a variant when the equipment has active variants, before the
            // stored and pushed quantities are compared.
            if (!mouvementDeclinaisonAccepte(tableName, rowData, conflicts)) {
                return false;
            }
            if (!mouvementNonEtiqueteResteAligne(tableName, id, rowData, conflicts)) {
                return false;
            }
            // Ligne existante
            Object[] row = results.getFirst();
            OffsetDateTime existingUpdateAt = extractDateTime(row[0]);
            // Update row
            updateRow(tableName, id, rowData,deviceId);
            return true;
        }
    }

    // ===== Sync du net accepté — serveur juge unique =====

    /**
     * Statuts de commande qu'une poussée peut demander pour une commande encaissée.
     */
    private static final Set<String> SYNC_QUITTE_ENCAISSEE = Set.of(
            "OUVERTE", "EN_PREPARATION", "PRETE", "SERVIE", "CLOTUREE", "ENVOYEE");

    /**
     * Refuse la mutation d'une commande supprimée, clôturée ou annulée, et pour une
     * commande encaissée, toute mutation qui ferait passer le net projeté sous le montant
     * encaissé, qui la clôture, l'annule ou la supprime (delete_at) alors que de l'argent
     * est encaissé.
     */
    private boolean commandeEncaisseeSyncAcceptee(String tableName, String id,
            Map<String, Object> rowData, List<SyncPushResponse.ConflictItem> conflicts) {
        // Only the order table and its two child tables are checked. For child rows, the order id
        // comes from the pushed commande_id, in camelCase or snake_case.
        String table = tableName == null ? "" : tableName.toLowerCase(Locale.ROOT);
        if (!(table.equals("resto_commande")
                || table.equals("resto_ligne_commande")
                || table.equals("resto_commande_emballage"))) {
            return true;
        }
        String commandeId = table.equals("resto_commande") ? id : texteLigne(rowData, "commande_id");
        // A child row without an order id cannot be tied to a stored order, so it passes.
        if (commandeId == null || commandeId.isBlank()) {
            return true;
        }
        // Column positions are fixed by this SELECT: 0 statut, 1 facture_status, 2 montant_paye, 3
        // remise, 4 frais_livraison, 5 delete_at. netProjeteSync reads positions 3 and 4 directly.
        List<Object[]> serveurs = entityManager.createNativeQuery(
                        "SELECT statut, facture_status, montant_paye, remise, frais_livraison, delete_at\n"
                                + "FROM resto_commande WHERE id = ?\n")
                .setParameter(1, commandeId)
                .getResultList();
        // An unknown order is accepted, which lets the first push of a new order and its lines
        // through.
        if (serveurs == null || serveurs.isEmpty() || serveurs.get(0) == null) {
            return true; // commande inconnue côté serveur : pas de refus
        }
        Object[] serveur = serveurs.get(0);
        // A server-side soft delete, CLOTUREE or ANNULEE freezes the order. Any later change to
        // the order row, its lines or its packaging is refused with COMMANDE_FIGEE.
        String statut = syncText(serveur[0]);
        String facture = syncText(serveur[1]);
        double montantPaye = syncDouble(serveur[2]);
        // Commande supprimée/clôturée/annulée : figée côté serveur, toute mutation est refusée.
        if (serveur[5] != null
                || "CLOTUREE".equalsIgnoreCase(statut)
                || "ANNULEE".equalsIgnoreCase(statut)) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "COMMANDE_FIGEE", null));
            return false;
        }
        // Only a server status of ENCAISSEE goes on to the money checks. Any other live status
        // accepts the change as it is.
        if (!"ENCAISSEE".equalsIgnoreCase(statut)) {
            return true; // addition encore modifiable : le net flottant est normal
        }
        // Clôture poussée d'une commande déjà encaissée : refusée.
        String statutPousse = table.equals("resto_commande")
                ? texteLigne(rowData, "statut") : null;
        // A pushed status is read only from the order row itself, trimmed and upper-cased, so "
        // cloturee" counts as CLOTUREE.
        String statutPousseNorm = statutPousse == null
                ? null : statutPousse.trim().toUpperCase(Locale.ROOT);
        // CLOTUREE is a member of SYNC_QUITTE_ENCAISSEE, so this condition is met exactly when the
        // pushed status is CLOTUREE.
        if (statutPousseNorm != null && SYNC_QUITTE_ENCAISSEE.contains(statutPousseNorm)
                && "CLOTUREE".equals(statutPousseNorm)) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "COMMANDE_FIGEE", null));
            return false;
        }
        // The floor is the amount already cashed, plus a flag saying it came from the legacy
        // montant_paye rather than from transactions.
        PlancherSync plancher = plancherEncaisseSync(commandeId, montantPaye, facture);
        // Annulation d'une commande déjà encaissée : refusée dès qu'un encaissement
        // existe ou qu'une ligne commerciale reste.
        boolean annulationDemandee = statutPousseNorm != null && "ANNULEE".equals(statutPousseNorm);
        // The projected net uses the stored lines, packaging and charges with the incoming row
        // applied on top, so the change is judged by its effect.
        double net = netProjeteSync(commandeId, table, id, rowData, serveur);
        // Cancelling is refused when money is cashed or a live line with positive quantity
        // remains, and the reason code follows the floor. Example: floor 0 with one line of
        // quantity 2 gives COMMANDE_FIGEE. Floor 12.50 gives ENCAISSEMENT_PLANCHER.
        if (annulationDemandee
                && (plancher.montant > SYNC_NET_EPS
                    || resteLigneCommercialeSync(commandeId, table, id, rowData))) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id,
                    plancher.montant > SYNC_NET_EPS ? "ENCAISSEMENT_PLANCHER" : "COMMANDE_FIGEE",
                    null));
            return false;
        }
        // Suppression de la commande (delete_at) alors que de l'argent est encaissé : refusée.
        if (table.equals("resto_commande")
                && valeurLigne(rowData, "delete_at") != null
                && plancher.montant > SYNC_NET_EPS) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "ENCAISSEMENT_PLANCHER", null));
            return false;
        }
        // The tolerance favours the device. Example: floor 30.00 and net 29.995 gives 30.004,
        // which is not below 30, so the change is accepted. Net 29.98 gives 29.989, which is below
        // 30, so it is refused.
        if (net + SYNC_NET_EPS < plancher.montant) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "ENCAISSEMENT_PLANCHER", null));
            return false;
        }
        // Donnée legacy (montant payé sans transaction encaissée) :
        //  - net projeté ≤ encaissé : montant_paye/facture_status persistés conservés.
        //  - net projeté > encaissé : facture contrôlée, montant_paye sous le plancher retiré.
        if (table.equals("resto_commande") && plancher.legacy && rowData != null) {
            // Legacy orders only, for the order row itself. Example: legacy montant_paye 20 and
            // net 18 keep the stored amount and invoice status by dropping the pushed keys. Net 25
            // first checks the pushed invoice status, then drops a pushed montant_paye below 20.
            if (net <= plancher.montant + SYNC_NET_EPS) {
                conserverMontantLegacy(rowData);
            } else {
                if (!factureLegacyAuDessusAcceptee(tableName, id, rowData, conflicts)) {
                    return false;
                }
                retirerMontantPayeSousPlancher(rowData, plancher.montant);
            }
        }
        return true;
    }

    /**
     * Plancher encaissé : somme des transactions actives de la commande. Sans aucune
     * transaction, montant payé legacy si la facture est PAYE ou AVANCES.
     */
    private PlancherSync plancherEncaisseSync(String commandeId, double montantPaye, String facture) {
        // Column positions: 0 montant, 1 statut, 2 delete_at. Soft-deleted transactions are read
        // too and filtered in the loop.
        List<Object[]> txs = entityManager.createNativeQuery(
                        "SELECT montant, statut, delete_at FROM resto_transaction_commande\n"
                                + "WHERE commande_id = ?\n")
                .setParameter(1, commandeId)
                .getResultList();
        // Without any transaction row, the stored montant_paye counts only when the invoice status
        // is PAYE or AVANCES. This is the only source of a legacy floor. If transactions exist but
        // are all cancelled or deleted, the floor is 0 and not legacy.
        if (txs == null || txs.isEmpty()) {
            if (montantPaye > SYNC_NET_EPS
                    && ("PAYE".equalsIgnoreCase(facture) || "AVANCES".equalsIgnoreCase(facture))) {
                return new PlancherSync(montantPaye, true);
            }
            return new PlancherSync(0.0, false);
        }
        boolean anyActive = false;
        double somme = 0.0;
        for (Object[] tx : txs) {
            // Soft-deleted and ANNULEE transactions add nothing. Example: 10 active, 5 cancelled
            // and 7 deleted give a floor of 10.
            if (tx == null || (tx.length > 2 && tx[2] != null)) continue;
            String statut = tx.length > 1 ? syncText(tx[1]) : null;
            if ("ANNULEE".equalsIgnoreCase(statut)) continue;
            anyActive = true;
            somme += syncDouble(tx[0]);
        }
        // With no active transaction the sum is still 0, so both branches give a zero, non-legacy
        // floor.
        return anyActive ? new PlancherSync(somme, false) : new PlancherSync(0.0, false);
    }

    /** Conserve le montant legacy : montant_paye et facture_status poussés sont retirés. */
    private void conserverMontantLegacy(Map<String, Object> rowData) {
        // Removing the keys keeps these columns out of the UPDATE's SET list, so the stored values
        // stay as they are.
        rowData.keySet().removeIf(cle -> {
            String snake = camelToSnakeCase(cle);
            return "montant_paye".equals(snake) || "facture_status".equals(snake);
        });
    }

    /**
     * Poussée d'une commande legacy au-dessus de l'encaissé : refusée (COMMANDE_FIGEE) si elle
     * force le statut NON_PAYE / OFFERT / DEGUSTATION ; acceptée sinon.
     */
    private boolean factureLegacyAuDessusAcceptee(String tableName, String id,
            Map<String, Object> rowData, List<SyncPushResponse.ConflictItem> conflicts) {
        // A missing or blank pushed invoice status leaves the stored one in place and is accepted.
        String facturePousse = texteLigne(rowData, "facture_status");
        if (facturePousse == null || facturePousse.isBlank()) {
            return true;
        }
        String code = facturePousse.trim().toUpperCase(Locale.ROOT);
        if ("NON_PAYE".equals(code) || "OFFERT".equals(code) || "DEGUSTATION".equals(code)) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "COMMANDE_FIGEE", null));
            return false;
        }
        return true;
    }

    /**
     * Retire montant_paye de la ligne poussée s'il est inférieur au plancher encaissé.
     */
    private void retirerMontantPayeSousPlancher(Map<String, Object> rowData, double plancher) {
        // Example: floor 20 and pushed 15 gives 15.009, which is below 20, so the key is removed
        // and the stored amount is kept. A pushed 19.995 stays, because it is within the
        // tolerance.
        Object valeur = valeurLigne(rowData, "montant_paye");
        if (valeur == null) {
            return;
        }
        double montant = syncDouble(valeur);
        if (montant + SYNC_NET_EPS < plancher) {
            rowData.keySet().removeIf(cle -> "montant_paye".equals(camelToSnakeCase(cle)));
        }
    }

    /** Montant encaissé existant + indicateur de donnée legacy. */
    private static final class PlancherSync {
        /**
         * Cashed amount in currency units, compared with SYNC_NET_EPS tolerance throughout.
         */
        final double montant;
        /**
         * True only when the floor came from the stored montant_paye with no transaction rows.
         */
        final boolean legacy;

        private PlancherSync(double montant, boolean legacy) {
            this.montant = montant;
            this.legacy = legacy;
        }
    }

    /**
     * Net projeté = (prix + suppléments) × quantité des lignes vivantes, plus les
     * emballages vivants, plus les frais de livraison, moins la remise (bornée entre 0
     * et le total). Les lignes annulées ou supprimées sont exclues.
     *
     * Lignes et emballages sont lus depuis l'état serveur, puis la ligne entrante est
     * appliquée dessus (mise à jour ou ajout).
     */
    private double netProjeteSync(String commandeId, String table, String id,
            Map<String, Object> rowData, Object[] serveur) {
        // Line arrays hold [0] price, [1] quantity, [2] supplements, [3] deleted flag and [4]
        // status code. Packaging arrays hold [0] price, [1] quantity and [2] deleted flag. The
        // incoming row overwrites only its own entry.
        Map<String, double[]> lignes = chargerLignesSync(commandeId); // prix, qte, sup, supprimée, statutCode
        Map<String, double[]> emballages = chargerEmballagesSync(commandeId); // prix, qte, supprimé
        if (table.equals("resto_ligne_commande")) {
            appliquerLigneSync(lignes, id, rowData);
        } else if (table.equals("resto_commande_emballage")) {
            appliquerEmballageSync(emballages, id, rowData);
        }
        double somme = 0.0;
        for (double[] ligne : lignes.values()) {
            // Deleted flags are 0.0 or 1.0 and are compared with 0.5. Cancelled lines are
            // recognised by their status code.
            if (ligne[3] > 0.5 || "ANNULEE".equalsIgnoreCase(statutCode(ligne[4]))) {
                continue;
            }
            // Supplements are added per unit before multiplying. Example: price 8, supplements 1.5
            // and quantity 2 give 19; packaging 0.5 × 2 adds 1; delivery 3 gives 23; discount 5
            // leaves 18. A discount of -2 becomes 0, giving 23. A discount of 40 is capped at 23,
            // giving 0.
            double apayer = ligne[0] + ligne[2];
            somme += apayer * ligne[1];
        }
        for (double[] emballage : emballages.values()) {
            if (emballage[2] > 0.5) {
                continue;
            }
            somme += emballage[0] * emballage[1];
        }
        // Delivery charge and discount come from the pushed order row when it has a non-null
        // value, otherwise from the stored order. For child rows they always come from the stored
        // order.
        double frais = table.equals("resto_commande") && valeurLigne(rowData, "frais_livraison") != null
                ? syncDouble(valeurLigne(rowData, "frais_livraison"))
                : syncDouble(serveur[4]);
        double remise = table.equals("resto_commande") && valeurLigne(rowData, "remise") != null
                ? syncDouble(valeurLigne(rowData, "remise"))
                : syncDouble(serveur[3]);
        if (remise < 0) remise = 0.0;
        somme += frais;
        if (remise > somme) remise = somme;
        return Math.max(0.0, somme - remise);
    }

    /**
     * Lignes de la commande côté serveur ({@code resto_ligne_commande}) :
     * id -> {prixUnitaire, quantite, sommeSupplements, supprimee, statutCode}. Les suppléments
     * sont dérivés du snapshot {@code options_choisies} (somme prixSupplement×qté). Les lignes
     * supprimées (delete_at) sont marquées, le statutCode permet d'exclure les lignes annulées.
     */
    private Map<String, double[]> chargerLignesSync(String commandeId) {
        // The array order differs from the SELECT order: the price is row[2] and the quantity is
        // row[1].
        List<Object[]> rows = entityManager.createNativeQuery(
                        "SELECT id, quantite, prix_unitaire, statut_ligne, delete_at, options_choisies\n"
                                + "FROM resto_ligne_commande WHERE commande_id = ?\n")
                .setParameter(1, commandeId)
                .getResultList();
        Map<String, double[]> lignes = new LinkedHashMap<>();
        if (rows == null) return lignes;
        for (Object[] row : rows) {
            if (row == null || row[0] == null) continue;
            // A deleted line is kept in the map with flag 1.0, so an incoming update for it still
            // finds its entry.
            double supprimee = row[4] != null ? 1.0 : 0.0;
            lignes.put(row[0].toString(), new double[] {
                    syncDouble(row[2]), syncDouble(row[1]), supplementsOptionsSync(syncText(row[5])), supprimee,
                    codeStatut(syncText(row[3]))
            });
        }
        return lignes;
    }

    /** Emballages de la commande : id -> {prixUnitaire, quantite, supprime}. */
    private Map<String, double[]> chargerEmballagesSync(String commandeId) {
        // Same layout idea as the lines: price, quantity, then 1.0 when soft-deleted.
        List<Object[]> rows = entityManager.createNativeQuery(
                        "SELECT id, prix_unitaire, quantite, delete_at\n"
                                + "FROM resto_commande_emballage WHERE commande_id = ?\n")
                .setParameter(1, commandeId)
                .getResultList();
        Map<String, double[]> emballages = new LinkedHashMap<>();
        if (rows == null) return emballages;
        for (Object[] row : rows) {
            if (row == null || row[0] == null) continue;
            emballages.put(row[0].toString(), new double[] {
                    syncDouble(row[1]), syncDouble(row[2]), row[3] != null ? 1.0 : 0.0
            });
        }
        return emballages;
    }

    /** Applique une ligne entrante à son état serveur (remplace ou ajoute). */
    private void appliquerLigneSync(Map<String, double[]> lignes, String id, Map<String, Object> rowData) {
        // Only pushed non-null fields overwrite the stored values. A new line starts at quantity
        // 0, so it adds nothing until a quantity is pushed. A pushed null delete_at does not clear
        // an existing deleted flag. The array is modified in place in a map that was loaded for
        // this call only.
        if (id == null) return;
        double[] actuel = lignes.getOrDefault(id, new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 });
        if (valeurLigne(rowData, "prix_unitaire") != null) actuel[0] = syncDouble(valeurLigne(rowData, "prix_unitaire"));
        if (valeurLigne(rowData, "options_choisies") != null) actuel[2] = supplementsOptionsSync(texteLigne(rowData, "options_choisies"));
        if (valeurLigne(rowData, "quantite") != null) actuel[1] = syncDouble(valeurLigne(rowData, "quantite"));
        if (valeurLigne(rowData, "delete_at") != null) actuel[3] = 1.0;
        if (valeurLigne(rowData, "statut_ligne") != null) actuel[4] = codeStatut(texteLigne(rowData, "statut_ligne"));
        lignes.put(id, actuel);
    }

    private void appliquerEmballageSync(Map<String, double[]> emballages, String id, Map<String, Object> rowData) {
        if (id == null) return;
        // A new packaging row defaults to quantity 1, unlike lines. Example: a new packaging row
        // pushed with only price 0.8 adds 0.8 to the net.
        double[] actuel = emballages.getOrDefault(id, new double[] { 0.0, 1.0, 0.0 });
        if (valeurLigne(rowData, "prix_unitaire") != null) actuel[0] = syncDouble(valeurLigne(rowData, "prix_unitaire"));
        if (valeurLigne(rowData, "quantite") != null) actuel[1] = syncDouble(valeurLigne(rowData, "quantite"));
        if (valeurLigne(rowData, "delete_at") != null) actuel[2] = 1.0;
        emballages.put(id, actuel);
    }

    /**
     * La commande conserve-t-elle au moins une ligne commerciale vivante
     * (non supprimée, non annulée, quantité positive) ? Sert de garde à
     * l'annulation d'une commande encaissée. L'application virtuelle de la
     * ligne entrante est reprise à l'identique de {@link #netProjeteSync}.
     */
    private boolean resteLigneCommercialeSync(String commandeId, String table, String id,
            Map<String, Object> rowData) {
        // Reloads the lines, a second query, and applies only line changes. Packaging never counts
        // as a commercial line.
        Map<String, double[]> lignes = chargerLignesSync(commandeId);
        if (table.equals("resto_ligne_commande")) {
            appliquerLigneSync(lignes, id, rowData);
        }
        for (double[] ligne : lignes.values()) {
            if (ligne[3] > 0.5 || "ANNULEE".equalsIgnoreCase(statutCode(ligne[4]))) continue;
            if (ligne[1] > SYNC_NET_EPS) return true;
        }
        return false;
    }

    /**
     * Statut de ligne en code numérique (pour passer dans un tableau double[]) ;
     * l'annulation se lit par {@code code == 1}, un statut absent donne 0.
     */
    private static double codeStatut(String statut) {
        // The codes exist only so the status fits in a double[]. Only 1.0 (ANNULEE) is read back,
        // while every other non-null status maps to a code other than 1.
        if (statut == null) return 0.0;
        switch (statut.trim().toUpperCase(Locale.ROOT)) {
            case "ANNULEE":
                return 1.0;
            case "EN_ATTENTE":
                return 5.0;
            case "EN_PREPARATION":
                return 2.0;
            case "PRETE":
                return 3.0;
            case "SERVIE":
                return 4.0;
            default:
                return 6.0;
        }
    }

    // Any code other than 1.0 comes back as an empty string, which never equals ANNULEE.
    private static String statutCode(double code) {
        if (code == 1.0) return "ANNULEE";
        return ""; // non-annulée quel qu'il soit
    }

    /** Somme prixSupplement×quantité du snapshot JSON des options. */
    private double supplementsOptionsSync(String json) {
        // Only JSON arrays are summed. Each option uses prixSupplement (default 0) times quantite
        // (default 1, and non-positive values count as 1). Example:
        // [{"prixSupplement":1.5,"quantite":2},{"prixSupplement":0.5}] gives 3.5. Parse errors
        // give 0.
        if (json == null || json.isBlank() || !json.trim().startsWith("[")) return 0.0;
        try {
            JsonNode options = objectMapper.readTree(json);
            if (!options.isArray()) return 0.0;
            double somme = 0.0;
            for (JsonNode option : options) {
                double prix = option.path("prixSupplement").asDouble(0.0);
                double qte = option.path("quantite").asDouble(1.0);
                if (qte <= 0) qte = 1.0;
                somme += prix * qte;
            }
            return somme;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    // Numbers are widened as they are. Null, blank or unparseable text becomes 0, so "12.50" gives
    // 12.5 and "abc" gives 0.
    private static double syncDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) return 0.0;
        String texte = value.toString().trim();
        if (texte.isEmpty()) return 0.0;
        try {
            return Double.parseDouble(texte);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Un mouvement de stock sur un équipement ayant des déclinaisons actives doit porter
     * une déclinaison. Seul le mouvement {@code mouvementRaisonType = creationProduit}
     * sans déclinaison est toléré.
     */
    private boolean mouvementDeclinaisonAccepte(String tableName, Map<String, Object> rowData,
            List<SyncPushResponse.ConflictItem> conflicts) {
        // This guard reads exact snake_case keys with rowData.get, so camelCase payload keys are
        // not seen here. It only applies to mouvement_stock.
        if (tableName == null || !"mouvement_stock".equalsIgnoreCase(tableName) || rowData == null) {
            return true;
        }
        String declinaisonId = syncText(rowData.get("declinaison_id"));
        String raison = syncText(rowData.get("mouvement_raison_type"));
        // A product-creation movement may skip the variant, but only when no variant is given at
        // all.
        if ((declinaisonId == null || declinaisonId.isBlank()) && "creationProduit".equals(raison)) {
            return true;
        }
        String equipementId = syncText(rowData.get("equipement_id"));
        if (equipementId == null || equipementId.isBlank()) {
            return true;
        }
        // Counts the equipment's variants that are not soft-deleted. Zero active variants means
        // labelling is not required.
        Number actifs = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM equipement_declinaison\n"
                                + "WHERE equipement_id = :equipementId AND delete_at IS NULL\n")
                .setParameter("equipementId", equipementId)
                .getSingleResult();
        if (actifs == null || actifs.longValue() == 0) {
            return true;
        }
        // The reported row id is the payload's own id value, not the id from the change item.
        if (declinaisonId == null || declinaisonId.isBlank()) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, syncText(rowData.get("id")), "DECLINAISON_REQUISE", null));
            return false;
        }
        return true;
    }

    /**
     * Mise à jour d'un mouvement existant sur un équipement à déclinaisons actives :
     * refusée si elle efface la déclinaison, ou si un mouvement non étiqueté le reste
     * avec un delta jugé désaligné par {@link EquipementDeclinaisonStockRules}.
     */
    private boolean mouvementNonEtiqueteResteAligne(String tableName, String id,
            Map<String, Object> rowData, List<SyncPushResponse.ConflictItem> conflicts) {
        if (tableName == null || !"mouvement_stock".equalsIgnoreCase(tableName)
                || rowData == null || id == null) {
            return true;
        }
        // The pushed variant is read in either casing. An explicit null counts as empty.
        String nouvelleDeclinaison = syncText(valeurLigne(rowData, "declinaison_id"));
        // Column positions: 0 quantite, 1 mouvement_type, 2 declinaison_id, 3 equipement_id. The
        // equipment is taken from the stored row, not from the push.
        List<Object[]> actuels = entityManager.createNativeQuery(
                        "SELECT quantite, mouvement_type, declinaison_id, equipement_id\n"
                                + "FROM mouvement_stock WHERE id = ?\n")
                .setParameter(1, id)
                .getResultList();
        if (actuels == null || actuels.isEmpty() || actuels.get(0) == null) {
            return true; // mouvement absent : rien à comparer
        }
        Object[] actuel = actuels.get(0);
        String ancienneDeclinaison = syncText(actuel[2]);
        String equipementId = syncText(actuel[3]);
        boolean ancienneVide = ancienneDeclinaison == null || ancienneDeclinaison.isBlank();
        boolean nouvelleVide = nouvelleDeclinaison == null || nouvelleDeclinaison.isBlank();
        if (equipementId == null || equipementId.isBlank()) {
            return true;
        }
        Number actifs = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM equipement_declinaison\n"
                                + "WHERE equipement_id = ? AND delete_at IS NULL\n")
                .setParameter(1, equipementId)
                .getSingleResult();
        if (actifs == null || actifs.longValue() == 0) {
            return true; // aucune déclinaison active, rien à aligner
        }
        // Stored label removed by the push: refused. Pushed label present: accepted. Both empty:
        // the signed quantity change decides. Example: stored RETRAIT 3 (-3) and pushed AJOUT 2
        // (+2) give a change of 5, which is passed to the stock rules.
        if (!ancienneVide && nouvelleVide) {
            // L'étiquette est effacée alors que l'étiquetage est obligatoire.
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "DECLINAISON_REQUISE", null));
            return false;
        }
        if (!(ancienneVide && nouvelleVide)) {
            // Nouvelle déclinaison renseignée : accepté.
            return true;
        }
        double ancien = signeSync(syncText(actuel[1]), actuel[0]);
        // The pushed type and quantity are read as they arrive, so a push that omits them counts
        // as a movement of 0.
        double nouveau = signeSync(syncText(valeurLigne(rowData, "mouvement_type")),
                valeurLigne(rowData, "quantite"));
        if (EquipementDeclinaisonStockRules.mouvementNonEtiqueteDesaligne(true, nouveau - ancien)) {
            conflicts.add(new SyncPushResponse.ConflictItem(
                    tableName, id, "DECLINAISON_REQUISE", null));
            return false;
        }
        return true;
    }

    /** Variation signée d'une quantité de stock (retrait → négatif, autres types → 0). */
    private static double signeSync(String type, Object quantite) {
        // AJOUT and REBON keep the quantity's sign, RETRAIT negates it, and any other or null type
        // gives 0. Types are trimmed but case-sensitive. Example: "RETRAIT" with "4" gives -4.
        double valeur = 0.0;
        if (quantite instanceof Number) {
            valeur = ((Number) quantite).doubleValue();
        } else if (quantite != null && !quantite.toString().isBlank()) {
            try {
                valeur = Double.parseDouble(quantite.toString().trim());
            } catch (NumberFormatException ignored) {
                valeur = 0.0;
            }
        }
        if (type == null) return 0.0;
        switch (type.trim()) {
            case "AJOUT":
            case "REBON":
                return valeur;
            case "RETRAIT":
                return -valeur;
            default:
                return 0.0;
        }
    }

    // Plain toString, with null kept as null, so callers can test for blank text.
    private static String syncText(Object value) {
        return value == null ? null : value.toString();
    }

    // The cache key is the table name as given, and the catalog lookup compares it exactly. A
    // table with no matching columns caches an empty set, after which every pushed column for it
    // is skipped.
    private Set<String> getTableColumns(String tableName) {
        // Utilise le cache si disponible
        return tableColumnsCache.computeIfAbsent(tableName, name -> {
            String sql = "SELECT column_name FROM information_schema.columns WHERE table_schema = 'public' AND table_name = ?";
            Query query = entityManager.createNativeQuery(sql);
            query.setParameter(1, name);
            List<String> results = query.getResultList();
            return new HashSet<>(results);
        });
    }

    /**
     * Indique si une table contient une colonne donnée, via un {@code EXISTS} mis en cache.
     * Substitut léger de {@link #getTableColumns(String)} pour les garde-fous qui ne testent
     * qu'une seule colonne.
     */
    private boolean tableHasColumn(String tableName, String columnName) {
        // The key joins table and column with a dot. A cached answer is kept for the life of this
        // instance, so columns added later are not seen by it.
        String cacheKey = tableName + "." + columnName;
        return tableHasColumnCache.computeIfAbsent(cacheKey, k -> {
            Query q = entityManager.createNativeQuery(
                    "SELECT EXISTS (" +
                            "  SELECT 1 FROM information_schema.columns " +
                            "  WHERE table_schema = 'public'" +
                            "     AND table_name = ?" +
                            "     AND column_name = ?" +
                            ")");
            q.setParameter(1, tableName);
            q.setParameter(2, columnName);
            return (Boolean) q.getSingleResult();
        }).booleanValue();
    }

    // Blank names and lookup errors give an empty set, which leaves blank foreign-key values
    // untouched for that call.
    private Set<String> foreignKeyColumns(String tableName) {
        if (tableName == null || tableName.isBlank()) {
            return Set.of();
        }
        try {
            return foreignKeyColumnsCache.computeIfAbsent(tableName, this::readForeignKeyColumns);
        } catch (Exception e) {
            log.warn("Lecture des clés étrangères impossible pour {} : {}", tableName, e.getMessage());
            return Set.of();
        }
    }

    // Returns foreign-key columns that are not also part of the primary key. An id that is both a
    // primary key and a reference to a parent is never turned into null. The result is an
    // immutable copy.
    private Set<String> readForeignKeyColumns(String tableName) {
        Query query = entityManager.createNativeQuery(
                "SELECT kcu.column_name\n"
                        + "FROM information_schema.table_constraints tc\n"
                        + "JOIN information_schema.key_column_usage kcu\n"
                        + "  ON tc.constraint_name = kcu.constraint_name\n"
                        + " AND tc.table_schema = kcu.table_schema\n"
                        + " AND tc.table_name = kcu.table_name\n"
                        + "WHERE tc.table_schema = 'public'\n"
                        + "  AND tc.table_name = ?\n"
                        + "  AND tc.constraint_type = 'FOREIGN KEY'\n"
                        + "  AND NOT EXISTS (\n"
                        + "      SELECT 1\n"
                        + "      FROM information_schema.table_constraints pk\n"
                        + "      JOIN information_schema.key_column_usage pk_col\n"
                        + "        ON pk.constraint_name = pk_col.constraint_name\n"
                        + "       AND pk.table_schema = pk_col.table_schema\n"
                        + "       AND pk.table_name = pk_col.table_name\n"
                        + "      WHERE pk.table_schema = 'public'\n"
                        + "        AND pk.table_name = tc.table_name\n"
                        + "        AND pk.constraint_type = 'PRIMARY KEY'\n"
                        + "        AND pk_col.column_name = kcu.column_name\n"
                        + "  )\n");
        query.setParameter(1, tableName);
        List<?> results = query.getResultList();
        Set<String> columns = new HashSet<>();
        if (results == null) {
            return Set.of();
        }
        for (Object column : results) {
            if (column == null) {
                continue;
            }
            String name = column.toString();
            if (!name.isBlank()) {
                columns.add(name);
            }
        }
        return Set.copyOf(columns);
    }

    /**
     * Insert row from the pushed data, limited to existing columns.
     */
    private void insertRow(String tableName, Map<String, Object> rowData, UUID deviceId) {
        // Normalisation runs first: blank foreign keys become null and file_storage gets a
        // non-null base64.
        normalizeRowDataForTable(tableName, rowData);
        Set<String> existingColumns = getTableColumns(tableName);

        StringBuilder sql = new StringBuilder("INSERT INTO ")
                .append(escapeTableName(tableName))
                .append(" (");

        StringBuilder values = new StringBuilder(" VALUES (");

        // Add modified_by_device_id
        rowData.put("modified_by_device_id", deviceId.toString());

        // Columns come in map iteration order. When a camelCase key and its snake_case twin both
        // appear, the first one reached wins and the other is skipped. Values are written as SQL
        // literals by formatValue, not as bound parameters.
        boolean first = true;
        // Track columns added to avoid duplicates
        Set<String> addedColumns = new HashSet<>();
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            String columnName = camelToSnakeCase(entry.getKey());

            // Skip si déjà traité ou si colonne n'existe pas
            if ("modified_by_device_id".equals(columnName) || addedColumns.contains(columnName)) {
                continue;
            }
            if (!existingColumns.contains(columnName)) {
                log.debug("Colonne ignorée (n'existe pas): {} dans {}", columnName, tableName);
                continue;
            }
            if (SyncPasswordColumnGuard.skipColumn(tableName, columnName, entry.getValue(), false, true)) {
                continue;
            }

            if (!first) {
                sql.append(", ");
                values.append(", ");
            }

            sql.append(escapeColumnName(columnName));
            values.append(formatValue(entry.getValue()));

            addedColumns.add(columnName);
            first = false;
        }

        sql.append(")").append(values).append(")");

        // Runs inside the per-change transaction opened by pushChanges.
        entityManager.createNativeQuery(sql.toString()).executeUpdate();
    }

    /**
     * Update row from the pushed data, limited to existing and unguarded columns.
     */
    private void updateRow(String tableName, String id, Map<String, Object> rowData, UUID deviceId) {
        // Checked before normalisation, because normalisation fills a missing or null base64 with
        // an empty string. The filled key is then removed, so an update without file content does
        // not blank the stored content.
        boolean base64Absent = "file_storage".equalsIgnoreCase(tableName) && valeurLigne(rowData, "base64") == null;
        normalizeRowDataForTable(tableName, rowData);
        if (base64Absent) {
            rowData.keySet().removeIf(k -> "base64".equals(camelToSnakeCase(k)));
        }
        Set<String> existingColumns = getTableColumns(tableName);
        String typeEntrant = null;
        String typePersiste = null;
        // For equipement, the incoming type is used when present. The stored type is fetched only
        // when the push has no type but does carry qte_restante, which is the only case the stock
        // rule needs it.
        if (tableName != null && "equipement".equalsIgnoreCase(tableName.trim())) {
            typeEntrant = valeurColonne(rowData, "equipement_type");
            if ((typeEntrant == null || typeEntrant.isBlank()) && contientColonne(rowData, "qte_restante")) {
                typePersiste = typeEquipementPersiste(id);
            }
        }
        String persistedCurrentSessionId = null;
        // The session guard applies only when the table has that column. The stored session is
        // read once, before the SET list is built.
        boolean guardRestoSession = tableName != null
                && "resto_commande".equalsIgnoreCase(tableName.trim())
                && existingColumns.contains("current_session_id");
        if (guardRestoSession) {
            persistedCurrentSessionId = currentSessionIdPersiste(id);
        }

        StringBuilder sql = new StringBuilder("UPDATE ")
                .append(escapeTableName(tableName))
                .append(" SET ");

        // Update modified_by_device_id
        rowData.put("modified_by_device_id", deviceId.toString());

        boolean first = true;
        // Track columns added to avoid duplicates
        Set<String> updatedColumns = new HashSet<>();
        // Filters run in this order: id and device columns, presence time stamp, duplicate column,
        // unknown column, password guard, guide config guard, remaining quantity, current session.
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            String columnName = camelToSnakeCase(entry.getKey());

            // Don't update id, modified_by_device_id, ou si déjà traité
            if ("id".equals(columnName) || "modified_by_device_id".equals(columnName)) {
                continue;
            }
            // L'horodatage d'un événement de présence n'est jamais réécrit.
            if ("presence_evenement".equalsIgnoreCase(tableName) && "horodatage".equals(columnName)) {
                continue;
            }
            if (updatedColumns.contains(columnName)) {
                continue;
            }

            // Skip si colonne n'existe pas
            if (!existingColumns.contains(columnName)) {
                log.debug("Colonne ignorée (n'existe pas): {} dans {}", columnName, tableName);
                continue;
            }

            if (SyncPasswordColumnGuard.skipColumn(tableName, columnName, entry.getValue(), true, true)) {
                continue;
            }

            // Protection config guide : jamais écraser une config existante avec null.
            if (AccessRoleGuideConfigGuard.skipNullGuideConfigOnUpdate(
                    tableName, columnName, entry.getValue(), true)) {
                continue;
            }

            // qte_restante poussée par le client : ignorée selon ServiceSansMouvementStock
            // (type entrant ou, à défaut, type persisté).
            if (ServiceSansMouvementStock.ignorerQteRestanteClient(
                    tableName, columnName, typeEntrant, typePersiste, true)) {
                continue;
            }
            // A stored session id is never replaced, and a null or blank incoming one is never
            // written. Example: stored null and incoming "S1" writes S1. Stored "S1" and incoming
            // "S2" is skipped.
            if (guardRestoSession && "current_session_id".equals(columnName)
                    && skipRestoCurrentSessionId(persistedCurrentSessionId, entry.getValue())) {
                continue;
            }

            if (!first) {
                sql.append(", ");
            }

            sql.append(escapeColumnName(columnName)).append(" = ").append(formatValue(entry.getValue()));
            updatedColumns.add(columnName);
            first = false;
        }

        // Aucune colonne applicable (ex. UPDATE ne portant que la config guide null) — ne pas exécuter UPDATE vide.
        if (first) {
            log.debug("UPDATE ignoré, aucune colonne applicable {} {}", tableName, id);
            return;
        }

        // The id is quoted as a string literal by formatValue.
        sql.append(" WHERE id = ").append(formatValue(id));

        entityManager.createNativeQuery(sql.toString()).executeUpdate();
    }

    // Only String values in foreign-key columns are changed. Blank text and the word null in any
    // case become SQL NULL, while numbers and other text such as "0" are left alone. Example:
    // {"parentId": " "} with a parent_id foreign key becomes {"parentId": null}.
    void nullifyBlankForeignKeys(Map<String, Object> rowData, Set<String> foreignKeyColumns) {
        if (rowData == null || foreignKeyColumns == null || foreignKeyColumns.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            String columnName = camelToSnakeCase(entry.getKey());
            if (columnName == null || !foreignKeyColumns.contains(columnName)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof String text && blankForeignKeyToken(text)) {
                entry.setValue(null);
            }
        }
    }

    // Called only with a non-null String, checked by the caller's pattern match.
    private static boolean blankForeignKeyToken(String text) {
        if (text.isBlank()) {
            return true;
        }
        String trimmed = text.trim();
        return "null".equalsIgnoreCase(trimmed);
    }

    // All tables get foreign-key clean-up. Only file_storage gets the base64 rule after it.
    private void normalizeRowDataForTable(String tableName, Map<String, Object> rowData) {
        if (tableName == null || rowData == null) {
            return;
        }

        nullifyBlankForeignKeys(rowData, foreignKeyColumns(tableName));

        if (!"file_storage".equalsIgnoreCase(tableName)) {
            return;
        }

        // The existing key is kept in its own casing. If there is none, a snake_case key is added,
        // so a NOT NULL content column always receives a value on insert.
        String base64Key = findRowDataKey(rowData, "base64");
        if (base64Key == null) {
            rowData.put("base64", "");
            return;
        }

        if (rowData.get(base64Key) == null) {
            rowData.put(base64Key, "");
        }
    }

    // Returns the first key, in iteration order, whose snake_case form matches. Null means no such
    // key.
    private String findRowDataKey(Map<String, Object> rowData, String expectedColumnName) {
        for (String key : rowData.keySet()) {
            if (expectedColumnName.equals(camelToSnakeCase(key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Get server row using JSON.
     */
    private Map<String, Object> getServerRow(String tableName, String id) {
        // The table's own name is the row alias given to row_to_json. A parse failure inside
        // parseJsonToMap yields an empty map. The single-id map is returned only for result types
        // that are neither text nor Map.
        String sql = String.format(
                "SELECT CAST(row_to_json(%s.*) AS TEXT) FROM %s WHERE id = ?",
                escapeTableName(tableName), escapeTableName(tableName));
        Query query = entityManager.createNativeQuery(sql);
        query.setParameter(1, id);
        List<Object> results = query.getResultList();

        if (results.isEmpty()) {
            return Collections.emptyMap();
        }

        Object result = results.getFirst();
        try {
            if (result instanceof String) {
                return parseJsonToMap((String) result);
            } else if (result instanceof Map) {
                return (Map<String, Object>) result;
            }
        } catch (Exception e) {
            log.warn("Error parsing row: {}", e.getMessage());
        }

        return Collections.singletonMap("id", id);
    }

    /**
     * Variante tolérante utilisée dans les conflits quand une ligne cassée ne doit
     * pas faire échouer toute la transaction de synchronisation.
     */
    private Map<String, Object> getSafeServerRow(String tableName, String id) {
        // Any exception from the lookup is logged and replaced by a map holding only the id, so
        // building a conflict item cannot itself throw.
        try {
            return getServerRow(tableName, id);
        } catch (Exception e) {
            log.warn("Error loading server row for {}/{}: {}", tableName, id, e.getMessage());
            return Collections.singletonMap("id", id);
        }
    }

    @Override
    public SyncChangesResponse pullChanges(SyncPullRequest request) {
        long pullStartedAt = System.nanoTime();
        // A negative page becomes 0, and a null or non-positive limit becomes DEFAULT_PAGE_SIZE. A
        // null since becomes 0, which selects every versioned row.
        int page = request.getPage() != null ? Math.max(0, request.getPage()) : 0;
        int pageSize = request.getLimit() != null && request.getLimit() > 0
                ? request.getLimit()
                : DEFAULT_PAGE_SIZE;
        log.info("PULL - since={}, limit={}, page={}", request.getSince(), pageSize, page);

        Long since = request.getSince() != null ? request.getSince() : 0L;
        String structureId = request.getStructureId();
        UUID deviceId = request.getDeviceId();

        List<String> syncOrder = request.getSyncOrder();

        // structureId obligatoire
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("structureId requis");
        }

        if (deviceId == null) {
            throw new IllegalArgumentException("deviceId requis");
        }

        // syncOrder obligatoire
        if (syncOrder == null || syncOrder.isEmpty()) {
            throw new IllegalArgumentException("syncOrder requis");
        }

        // One count per syncOrder table, each in its own read-only transaction. A failed count is
        // recorded as 0, so the planner gives that table no rows on any page.
        List<Long> countsByTable = new ArrayList<>(syncOrder.size());
        for (String tableName : syncOrder) {
            long tableStartedAt = System.nanoTime();
            try {
                long count = countChangesForTable(tableName, since, structureId, deviceId);
                countsByTable.add(count);
                log.debug("PULL count table={} rows={} durationMs={}",
                        tableName, count, (System.nanoTime() - tableStartedAt) / 1_000_000L);
            } catch (Exception e) {
                countsByTable.add(0L);
                log.warn("PULL count failed table={} durationMs={} error={}",
                        tableName, (System.nanoTime() - tableStartedAt) / 1_000_000L, e.getMessage());
            }
        }
        // The planner turns the per-table counts into the table slices for the requested page.
        // Each slice is then read with its own offset and limit.
        long totalChanges = SyncPullPagePlanner.totalCount(countsByTable);
        List<SyncPullPagePlanner.TableSlice> slices = SyncPullPagePlanner.planPage(syncOrder, countsByTable, page, pageSize);

        List<SyncChangesResponse.ChangeItem> results = new ArrayList<>(pageSize);

        // Page reads are not tolerant like counts: a failure is logged and rethrown, so the whole
        // pull fails.
        for (SyncPullPagePlanner.TableSlice slice : slices) {
            long tableStartedAt = System.nanoTime();
            try {
                List<SyncChangesResponse.ChangeItem> changes = getChangesForTable(
                        slice.tableName(), since, structureId, deviceId, slice.offsetInTable(), slice.limit());
                if (changes != null && !changes.isEmpty()) {
                    results.addAll(changes);
                }
                if (log.isDebugEnabled()) {
                    int rowCount = changes != null ? changes.size() : 0;
                    log.debug("PULL page table={} offset={} limit={} rows={} durationMs={}",
                            slice.tableName(), slice.offsetInTable(), slice.limit(), rowCount,
                            (System.nanoTime() - tableStartedAt) / 1_000_000L);
                }
            } catch (Exception e) {
                log.warn("PULL page failed table={} offset={} limit={} durationMs={} error={}",
                        slice.tableName(), slice.offsetInTable(), slice.limit(),
                        (System.nanoTime() - tableStartedAt) / 1_000_000L, e.getMessage());
                throw e;
            }
        }

        // A malformed structureId fails here, after the page has been read.
        UUID structureUuid = UUID.fromString(structureId);
        Long latestVersion = getLatestSuiteDataVersion(structureUuid);
        long pullDurationMs = (System.nanoTime() - pullStartedAt) / 1_000_000L;
        log.info("PULL END - version={}, totalChanges={}, pageRows={}, page={}, size={}, durationMs={}",
                latestVersion, totalChanges, results.size(), page, pageSize, pullDurationMs);
        // History is written only for page 0, so a pull spread over several pages is recorded
        // once. The total is capped at Integer.MAX_VALUE.
        if (page == 0) {
            try {
                syncHistoriqueService.recordPullSuccess(
                        structureUuid,
                        (int) Math.min(Integer.MAX_VALUE, totalChanges),
                        latestVersion != null ? latestVersion : 0L);
            } catch (Exception e) {
                log.warn("Sync historique pull non enregistré: {}", e.getMessage());
            }
        }
        return new SyncChangesResponse(latestVersion, results, (int) Math.min(Integer.MAX_VALUE, totalChanges));
    }

    // Uses the same filter and bindings as the page query, so counts and slices describe the same
    // set of rows. Tables without suite_data_version count as 0.
    private long countChangesForTable(String tableName, Long since, String structureId, UUID deviceId) {
        TablePullFilter filter = buildTablePullFilter(tableName);
        if (!filter.hasVersion()) {
            return 0L;
        }

        String whereClause = filter.whereClause();
        String sql = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s",
                escapeTableName(tableName),
                whereClause
        );

        Long count = readOnlyTransactionTemplate.execute(status -> {
            Query query = entityManager.createNativeQuery(sql);
            bindPullQueryParameters(query, since, structureId, deviceId, filter);
            Object result = query.getSingleResult();
            Long value = extractLong(result);
            return value != null ? value : 0L;
        });
        return count != null ? count : 0L;
    }

    private List<SyncChangesResponse.ChangeItem> getChangesForTable(
            String tableName,
            Long since,
            String structureId,
            UUID deviceId,
            int offsetInTable,
            int limit) {
        // Slices with no rows to read return without any query.
        if (limit <= 0) {
            return Collections.emptyList();
        }

        TablePullFilter filter = buildTablePullFilter(tableName);
        if (!filter.hasVersion()) {
            return Collections.emptyList();
        }

        String whereClause = filter.whereClause();
        // Tables without update_at or modified_by_device_id select NULL in their place, so the
        // five result positions are always the same. Ordering by version lets offsets address the
        // same sequence between page requests, as long as the matching rows do not change in
        // between.
        String sql = String.format(
                "SELECT id, suite_data_version, %s, %s, " +
                "       CAST(row_to_json(%s.*) AS TEXT) as row_data " +
                "FROM %s WHERE %s " +
                "ORDER BY suite_data_version ASC " +
                "LIMIT :limit OFFSET :offset",
                tableHasColumn(tableName, "update_at") ? "update_at" : "NULL",
                filter.bindModifiedByDeviceId() ? "modified_by_device_id" : "NULL",
                escapeTableName(tableName),
                escapeTableName(tableName),
                whereClause
        );

        return readOnlyTransactionTemplate.execute(status -> {
            Query query = entityManager.createNativeQuery(sql);
            bindPullQueryParameters(query, since, structureId, deviceId, filter);
            query.setParameter("limit", limit);
            query.setParameter("offset", offsetInTable);

            List<Object[]> results = query.getResultList();
            return mapPullRows(tableName, results);
        });
    }

    // Every item is sent with operation UPDATE. A row whose JSON cannot be parsed gets empty data.
    // A row that throws while being mapped is logged and left out, so a page can hold fewer items
    // than its slice.
    private List<SyncChangesResponse.ChangeItem> mapPullRows(String tableName, List<Object[]> results) {
        List<SyncChangesResponse.ChangeItem> changes = new ArrayList<>(results.size());

        for (Object[] row : results) {
            try {
                SyncChangesResponse.ChangeItem item = new SyncChangesResponse.ChangeItem();
                item.setTableName(tableName);
                item.setId(extractString(row[0]));
                item.setSuiteDataVersion(extractLong(row[1]));
                item.setUpdateAt(formatDateTime(extractDateTime(row[2])));
                item.setModifiedByDeviceId(extractString(row[3]));
                item.setOperation("UPDATE");

                if (row[4] != null) {
                    String jsonString = row[4].toString();
                    try {
                        Map<String, Object> rowData = parseJsonToMap(jsonString);
                        item.setRowData(rowData);
                    } catch (Exception e) {
                        log.warn("Error parsing JSON: {}", e.getMessage());
                        item.setRowData(new HashMap<>());
                    }
                } else {
                    item.setRowData(new HashMap<>());
                }

                changes.add(item);
            } catch (Exception e) {
                log.warn("Error processing row: {}", e.getMessage());
            }
        }

        return changes;
    }

    // Example: with every column present, the clause is "suite_data_version > :since AND
    // structure_id = :structureId" followed by the device condition. The table named structure
    // filters on its own id. A versioned table with neither is not filtered by structure at all.
    TablePullFilter buildTablePullFilter(String tableName) {
        boolean hasVersion = tableHasColumn(tableName, "suite_data_version");
        if (!hasVersion) {
            return new TablePullFilter(false, false, false, "");
        }

        boolean hasStructureId = tableHasColumn(tableName, "structure_id");
        boolean hasModifiedByDeviceId = tableHasColumn(tableName, "modified_by_device_id");
        boolean bindStructureId = hasStructureId || "structure".equalsIgnoreCase(tableName);

        StringBuilder whereClause = new StringBuilder("suite_data_version > :since");
        if (hasStructureId) {
            whereClause.append(" AND structure_id = :structureId");
        } else if ("structure".equalsIgnoreCase(tableName)) {
            whereClause.append(" AND id = :structureId");
        }
        // IS DISTINCT FROM treats a NULL device column as different, so rows with no device trace
        // are returned to every device.
        if (hasModifiedByDeviceId) {
            // L'appareil exclut ses propres writes, mais pas les écritures sans trace d'appareil.
            whereClause.append(" AND (CAST(modified_by_device_id AS text) IS DISTINCT FROM :deviceId OR modified_by_device_id IS NULL)");
        }

        return new TablePullFilter(true, bindStructureId, hasModifiedByDeviceId, whereClause.toString());
    }

    private void bindPullQueryParameters(
            Query query,
            Long since,
            String structureId,
            UUID deviceId,
            TablePullFilter filter) {
        // Only the parameters present in the clause are bound. A null deviceId would leave
        // :deviceId unbound, which pullChanges prevents by rejecting it first.
        query.setParameter("since", since);
        if (filter.bindStructureId()) {
            query.setParameter("structureId", structureId);
        }
        if (filter.bindModifiedByDeviceId() && deviceId != null) {
            query.setParameter("deviceId", deviceId.toString());
        }
    }

    // Built by buildTablePullFilter; tells the count and page queries whether to run at all and
    // which parameters to bind.
    record TablePullFilter(
            boolean hasVersion,
            boolean bindStructureId,
            boolean bindModifiedByDeviceId,
            String whereClause) {
    }

    // Null, blank or invalid JSON gives a new empty mutable map rather than an exception.
    private Map<String, Object> parseJsonToMap(String jsonString) {
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return new HashMap<>();
        }
        try {
            return objectMapper.readValue(jsonString, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.warn("Error parsing JSON: {}", e.getMessage());
            return new HashMap<>();
        }
    }

    @Override
    public Long getLatestSuiteDataVersion(UUID structureId) {
        // Runs in its own new transaction, so the version read does not join a caller's
        // transaction.
        return transactionTemplate.execute(status -> readCurrentVersion(structureId));
    }

    /**
     * Current structure version = MAX(suite_data_version) over the public tables carrying that
     * column (except sync_* and structure_suite_counter), filtered on the structure. Read only.
     * Valeur lue dans la transaction courante.
     */
    private long readCurrentVersion(UUID structureId) {
        // Tables are found again on every call, with no cache, and each one gets its own MAX
        // query. Ids are compared as text, so the match does not depend on the column's type.
        // Example: table A max 12 and table B max 30 give 30. Versioned tables with neither
        // structure_id nor the structure name are read unfiltered.
        if (structureId == null) {
            return 0L;
        }
        String metadataSql =
                "SELECT t.table_name,\n"
                        + "       EXISTS (\n"
                        + "           SELECT 1\n"
                        + "           FROM information_schema.columns c\n"
                        + "           WHERE c.table_schema = 'public'\n"
                        + "             AND c.table_name = t.table_name\n"
                        + "             AND c.column_name = 'structure_id'\n"
                        + "       ) AS has_structure_id\n"
                        + "FROM (\n"
                        + "    SELECT DISTINCT table_name\n"
                        + "    FROM information_schema.columns\n"
                        + "    WHERE table_schema = 'public'\n"
                        + "      AND column_name = 'suite_data_version'\n"
                        + "      AND table_name NOT LIKE 'sync_%'\n"
                        + "      AND table_name <> 'structure_suite_counter'\n"
                        + ") t\n";
        List<Object[]> tables = entityManager.createNativeQuery(metadataSql).getResultList();

        long maxVersion = 0L;
        String structureIdText = structureId.toString();
        for (Object[] tableRow : tables) {
            String tableName = tableRow[0] != null ? tableRow[0].toString() : null;
            if (tableName == null || tableName.isBlank()) {
                continue;
            }

            boolean hasStructureId = Boolean.TRUE.equals(tableRow[1]);
            String whereClause = "";
            if (hasStructureId) {
                whereClause = " WHERE structure_id::text = ?1";
            } else if ("structure".equalsIgnoreCase(tableName)) {
                whereClause = " WHERE id::text = ?1";
            }

            Query query = entityManager.createNativeQuery(
                    "SELECT COALESCE(MAX(suite_data_version), 0) FROM "
                            + escapeTableName(tableName)
                            + whereClause);
            if (hasStructureId || "structure".equalsIgnoreCase(tableName)) {
                query.setParameter(1, structureIdText);
            }
            Object result = query.getSingleResult();
            Long tableMax = extractLong(result);
            if (tableMax != null && tableMax > maxVersion) {
                maxVersion = tableMax;
            }
        }
        return maxVersion;
    }

    // ===== Helper methods =====

    private String escapeTableName(String name) {
        // Wraps the name in double quotes and doubles any quote inside it. The name then matches
        // the catalog exactly, including case.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Quote a value as a JSON literal for use with native SQL queries.
     */
    private String quoteJson(Object value) {
        // The JSON text becomes one quoted SQL string. If serialisation fails, the value's
        // toString is quoted the same way.
        try {
            String json = objectMapper.writeValueAsString(value);
            // Single quotes doubled inside the SQL literal
            return "'" + json.replace("'", "''") + "'";
        } catch (Exception e) {
            return "'" + String.valueOf(value).replace("'", "''") + "'";
        }
    }

    private String escapeColumnName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // null becomes NULL; Maps and lists containing Maps or lists become JSON strings. Flat lists
    // and object arrays become array literals: ["a", null, 2] becomes '{"a", NULL, 2}' and an
    // empty list becomes '{}'. Strings have quotes doubled, so it's becomes 'it''s'. Date-times
    // and UUIDs are quoted, booleans become TRUE or FALSE, and other values such as numbers are
    // written unquoted.
    private String formatValue(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Map<?, ?>) {
            return quoteJson(value);
        } else if (value instanceof java.util.List<?>) {
            java.util.List<?> list = (java.util.List<?>) value;
            if (list.stream().anyMatch(item -> item instanceof Map<?, ?> || item instanceof java.util.List<?>)) {
                return quoteJson(value);
            }
            if (list.isEmpty()) {
                return "'{}'";
            }
            String elements = list.stream()
                    .map(item -> {
                        if (item == null) {
                            return "NULL";
                        }
                        if (item instanceof String) {
                            return "\"" + item.toString().replace("\"", "\\\"") + "\"";
                        }
                        return item.toString();
                    })
                    .collect(java.util.stream.Collectors.joining(", "));
            return "'{" + elements.replace("'", "''") + "}'";
        } else if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            if (array.length == 0) {
                return "'{}'";
            }
            String elements = Arrays.stream(array)
                    .map(item -> {
                        if (item == null) {
                            return "NULL";
                        }
                        if (item instanceof String) {
                            return "\"" + item.toString().replace("\"", "\\\"") + "\"";
                        }
                        return item.toString();
                    })
                    .collect(java.util.stream.Collectors.joining(", "));
            return "'{" + elements.replace("'", "''") + "}'";
        } else {
            return switch (value) {
                case String s -> "'" + value.toString().replace("'", "''") + "'";
                case OffsetDateTime offsetDateTime -> "'" + offsetDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "'";
                case Boolean b -> b ? "TRUE" : "FALSE";
                case UUID uuid -> "'" + value.toString() + "'";
                default -> value.toString();
            };
        }
    }

    // Only OffsetDateTime and Timestamp are recognised, the latter read as UTC. Any other type,
    // including text, gives null.
    private OffsetDateTime extractDateTime(Object value) {
        return switch (value) {
            case OffsetDateTime offsetDateTime -> offsetDateTime;
            case Timestamp timestamp -> timestamp.toInstant().atOffset(ZoneOffset.UTC);
            case null, default -> null;
        };
    }

    // Any Number is narrowed with longValue; non-numbers and null give null.
    private Long extractLong(Object value) {
        return switch (value) {
            case Long l -> l;
            case BigInteger bigInteger -> bigInteger.longValue();
            case Number number -> number.longValue();
            case null, default -> null;
        };
    }

    private String extractString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Lecture d'une cellule dont le nom de colonne peut arriver en camelCase (payload
     * client) ou snake_case. Retourne la première valeur texte trimée non vide (null sinon).
     */
    private String valeurColonne(Map<String, Object> rowData, String columnName) {
        // Scans every key, so the first matching key with non-blank text wins, in either casing.
        // Blank values are passed over rather than returned.
        if (rowData == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            if (columnName.equals(camelToSnakeCase(entry.getKey())) && entry.getValue() != null) {
                String texte = entry.getValue().toString().trim();
                if (!texte.isEmpty()) {
                    return texte;
                }
            }
        }
        return null;
    }

    /** Indique si la ligne poussée porte la colonne (camelCase ou snake_case). */
    private boolean contientColonne(Map<String, Object> rowData, String columnName) {
        if (rowData == null) {
            return false;
        }
        for (String key : rowData.keySet()) {
            if (columnName.equals(camelToSnakeCase(key))) {
                return true;
            }
        }
        return false;
    }

    // Returns true to skip the column. Any stored non-blank session wins. Otherwise only a
    // non-blank incoming value is written.
    private static boolean skipRestoCurrentSessionId(String persisted, Object incoming) {
        if (persisted != null && !persisted.isBlank()) {
            return true;
        }
        if (incoming == null) {
            return true;
        }
        if (incoming instanceof String s) {
            return s.isBlank();
        }
        return incoming.toString().isBlank();
    }

    // Returns the stored session trimmed, or null when the row or the value is missing or blank.
    private String currentSessionIdPersiste(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        List<Object> rows = entityManager.createNativeQuery(
                        "SELECT current_session_id FROM resto_commande WHERE id = ?")
                .setParameter(1, id)
                .getResultList();
        if (rows == null || rows.isEmpty() || rows.getFirst() == null) {
            return null;
        }
        String value = rows.getFirst().toString().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Type d'équipement tel que persisté en base, non trimé.
     */
    private String typeEquipementPersiste(String id) {
        // Returns null for a blank id, a missing row or a NULL type.
        if (id == null || id.isBlank()) {
            return null;
        }
        List<Object> rows = entityManager.createNativeQuery(
                        "SELECT equipement_type FROM equipement WHERE id = ?")
                .setParameter(1, id)
                .getResultList();
        if (rows == null || rows.isEmpty() || rows.get(0) == null) {
            return null;
        }
        return rows.get(0).toString();
    }

    private String formatDateTime(OffsetDateTime dateTime) {
        return dateTime == null ? null : dateTime.format(DATE_FORMATTER);
    }

    /**
     * Convert camelCase to snake_case.
     * Handles patterns like: supervisorId -> supervisor_id, userRoleLinkId -> user_role_link_id
     */
    private String camelToSnakeCase(String input) {
        // Lower-cases the first letter and puts an underscore before each later capital, unless
        // one is already there. Examples: supervisorId gives supervisor_id, parent_Id gives
        // parent_id, URL gives u_r_l, and snake_case keys come back unchanged. Digits are never
        // split off.
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        result.append(Character.toLowerCase(input.charAt(0)));

        for (int i = 1; i < input.length(); i++) {
            char currentChar = input.charAt(i);

            if (Character.isUpperCase(currentChar)) {
                // Add underscore unless the previous character already is one
                if (input.charAt(i - 1) != '_') {
                    result.append('_');
                }
                result.append(Character.toLowerCase(currentChar));
            } else {
                result.append(currentChar);
            }
        }

        return result.toString();
    }

    /**
     * Indique si le changement touche la présence d'un mois déjà clos pour la structure
     * (événement, ligne de fiche ou clôture). Sans la colonne {@code presence_cloture.annee},
     * aucun blocage.
     */
    private boolean presenceMoisClos(String tableName, Map<String, Object> rowData) {
        // Only presence tables are checked, and only when presence_cloture has an annee column.
        // Without a structure id, or without a readable time stamp or year and month, nothing is
        // blocked.
        if (tableName == null || rowData == null) {
            return false;
        }
        String table = tableName.toLowerCase(Locale.ROOT);
        if (!(table.equals("presence_evenement")
                || table.equals("presence_fiche_ligne")
                || table.equals("presence_cloture"))) {
            return false;
        }
        if (!tableHasColumn("presence_cloture", "annee")) {
            return false; // migration non présente : aucun enforcement
        }
        String structureId = texteLigne(rowData, "structure_id");
        if (table.equals("presence_evenement")) {
            LocalDateTime horodatage = dateLocaleLigne(rowData, "horodatage");
            if (horodatage == null || structureId == null || structureId.isBlank()) {
                return false;
            }
            // Memo per year and month for this one check, so the predicate does not query the same
            // month twice.
            Map<String, Boolean> cacheClos = new HashMap<>();
            Predicate<LocalDate> moisClos = date -> {
                if (date == null) {
                    return false;
                }
                String cle = date.getYear() + "-" + date.getMonthValue();
                return cacheClos.computeIfAbsent(cle,
                        k -> presenceClotureExiste(structureId, date.getYear(), date.getMonthValue()));
            };
            // The collaborator's stored history goes through horsServicesMoisClos with the
            // closed-month predicate, then jourCourant with the event time. moisBloque then
            // decides from the event's date, that day and the same predicate.
            LocalDate jourCourant = PresencePointageRegles.jourCourant(
                    PresencePointageRegles.horsServicesMoisClos(
                            historiquePresence(structureId, texteLigne(rowData, "collaborateur_id")), moisClos),
                    horodatage);
            return PresencePointageRegles.moisBloque(horodatage.toLocalDate(), jourCourant, moisClos);
        }
        // Fiche lines and closures carry annee and mois, as numbers or numeric text. Pushing a
        // closure for a month already closed is itself refused.
        Integer annee = entierLigne(rowData, "annee");
        Integer mois = entierLigne(rowData, "mois");
        if (structureId == null || structureId.isBlank() || annee == null || mois == null) {
            return false;
        }
        return presenceClotureExiste(structureId, annee, mois);
    }

    // Only closures that are not soft-deleted count. A failing query is logged and treated as an
    // open month, so it never blocks a push.
    private boolean presenceClotureExiste(String structureId, int annee, int mois) {
        try {
            List<?> trouve = entityManager.createNativeQuery(
                            "SELECT 1 FROM presence_cloture WHERE structure_id = ? AND annee = ? AND mois = ?"
                                    + " AND delete_at IS NULL LIMIT 1")
                    .setParameter(1, structureId)
                    .setParameter(2, annee)
                    .setParameter(3, mois)
                    .getResultList();
            return trouve != null && !trouve.isEmpty();
        } catch (RuntimeException e) {
            log.warn("Contrôle de mois clos impossible: {}", e.getMessage());
            return false;
        }
    }

    /** Historique brut (type, horodatage, annulation) nécessaire à la continuité de statut. */
    private List<PresenceEvenementCalcul> historiquePresence(String structureId, String collaborateurId) {
        // Returns events in time-stamp order, skipping rows calculPresence cannot read. Missing
        // ids or a query error give an empty history.
        if (structureId == null
                || structureId.isBlank()
                || collaborateurId == null
                || collaborateurId.isBlank()) {
            return List.of();
        }
        try {
            List<Object[]> lignes = entityManager.createNativeQuery(
                            "SELECT type, horodatage, statut FROM presence_evenement"
                                    + " WHERE structure_id = ? AND collaborateur_id = ? AND delete_at IS NULL"
                                    + " ORDER BY horodatage ASC")
                    .setParameter(1, structureId)
                    .setParameter(2, collaborateurId)
                    .getResultList();
            List<PresenceEvenementCalcul> calculs = new ArrayList<>();
            for (Object[] ligne : lignes) {
                PresenceEvenementCalcul calcul = calculPresence(ligne);
                if (calcul != null) {
                    calculs.add(calcul);
                }
            }
            return calculs;
        } catch (RuntimeException e) {
            log.warn("Historique présence indisponible pour synchro mois clos: {}", e.getMessage());
            return List.of();
        }
    }

    // An unknown type or an unsupported time-stamp type drops the event. An event counts as
    // cancelled only when its status is ANNULE, in any case.
    private PresenceEvenementCalcul calculPresence(Object[] ligne) {
        if (ligne == null || ligne.length < 3) {
            return null;
        }
        PresenceTypeEvenement type;
        try {
            type = PresenceTypeEvenement.valueOf(String.valueOf(ligne[0]).trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return null;
        }
        LocalDateTime horodatage = null;
        if (ligne[1] instanceof LocalDateTime dateTime) {
            horodatage = dateTime;
        } else if (ligne[1] instanceof OffsetDateTime dateHeure) {
            horodatage = dateHeure.toLocalDateTime();
        } else if (ligne[1] instanceof Timestamp timestamp) {
            horodatage = timestamp.toLocalDateTime();
        }
        if (horodatage == null) {
            return null;
        }
        PresenceEvenementCalcul calcul = new PresenceEvenementCalcul();
        calcul.setType(type);
        calcul.setHorodatage(horodatage);
        calcul.setAnnule("ANNULE".equalsIgnoreCase(String.valueOf(ligne[2])));
        return calcul;
    }

    // Without a valid structure_id, UUID.fromString throws and the journal row is skipped with a
    // warning. The pushed row is stored as JSON, or as {} if it cannot be serialised.
    private void ecrireConflitMoisClos(String tableName, String id, UUID deviceId, Map<String, Object> rowData) {
        // Sans structure_id valide, le conflit n'est pas journalisé.
        String structureId = texteLigne(rowData, "structure_id");
        final UUID structureUuid;
        try {
            structureUuid = UUID.fromString(structureId);
        } catch (RuntimeException e) {
            log.warn("Conflit mois clos non journalisé, structure_id invalide: {}", structureId);
            return;
        }
        String json;
        try {
            json = objectMapper.writeValueAsString(rowData);
        } catch (Exception ignored) {
            json = "{}";
        }
        entityManager.createNativeQuery(
                        "INSERT INTO sync_manual_conflict\n"
                                + "    (id, structure_id, device_id, table_name, row_id, error_code, error_message,\n"
                                + "     server_row_data, resolved, created_at)\n"
                                + "VALUES (?1, ?2, ?3, ?4, ?5, 'MOIS_CLOS', ?6, CAST(?7 AS jsonb), false, now())\n")
                .setParameter(1, UUID.randomUUID())
                .setParameter(2, structureUuid)
                .setParameter(3, deviceId != null ? deviceId : new UUID(0L, 0L))
                .setParameter(4, tableName)
                .setParameter(5, id == null ? "" : id)
                .setParameter(6, "Mois déjà clos : changement non appliqué, instantané inchangé")
                .setParameter(7, json)
                .executeUpdate();
    }

    // The exact snake_case key wins, even when its value is null. Otherwise the first key whose
    // snake_case form matches is used. Example: {"montantPaye": 12} read as montant_paye gives 12.
    private Object valeurLigne(Map<String, Object> rowData, String snake) {
        if (rowData.containsKey(snake)) {
            return rowData.get(snake);
        }
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            if (snake.equals(camelToSnakeCase(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String texteLigne(Map<String, Object> rowData, String snake) {
        Object valeur = valeurLigne(rowData, snake);
        return valeur == null ? null : valeur.toString();
    }

    // Numbers are truncated with intValue. Numeric text is parsed after trimming, so "12" gives
    // 12, while "x" or other types give null.
    private Integer entierLigne(Map<String, Object> rowData, String snake) {
        Object valeur = valeurLigne(rowData, snake);
        if (valeur instanceof Number) {
            return ((Number) valeur).intValue();
        }
        if (valeur instanceof String && !((String) valeur).isBlank()) {
            try {
                return Integer.parseInt(((String) valeur).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    // Text is tried first as a date-time with offset, keeping the local time of that offset, then
    // as a plain local date-time. Anything else gives null.
    private LocalDateTime dateLocaleLigne(Map<String, Object> rowData, String snake) {
        Object valeur = valeurLigne(rowData, snake);
        if (valeur instanceof LocalDateTime) {
            return (LocalDateTime) valeur;
        }
        if (valeur instanceof OffsetDateTime) {
            return ((OffsetDateTime) valeur).toLocalDateTime();
        }
        if (valeur instanceof Timestamp) {
            return ((Timestamp) valeur).toLocalDateTime();
        }
        if (valeur instanceof String && !((String) valeur).isBlank()) {
            try {
                return OffsetDateTime.parse((String) valeur).toLocalDateTime();
            } catch (Exception ignored) {
                try {
                    return LocalDateTime.parse((String) valeur);
                } catch (Exception ignoredEncore) {
                    return null;
                }
            }
        }
        return null;
    }
}
