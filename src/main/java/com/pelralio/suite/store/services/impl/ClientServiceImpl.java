/*
 * Client persistence and listing service: creates, updates, soft-deletes and re-reads clients,
 * changes their status, and builds paginated client lists with per-client invoice statistics.
 * Single-client reads compute the statistics through repository calls in calculateClientAmounts.
 * List reads build one native SQL statement from CLIENT_SELECT, a FROM clause with an invoice
 * aggregate, a WHERE clause and an ORDER BY. Named parameters for that statement are bound by a
 * separate pass. That pass must walk the column filters in exactly the same order and with the
 * same skipping rules as the clause builder, or the parameter names `cf0`, `cf1`… stop matching.
 * Status changes are saved first and then reported to ClientCrmService with their trigger.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientStatusChangeTrigger;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ClientCrmService;
import com.pelralio.suite.store.services.ClientService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ClientServiceImpl implements ClientService {

    /** Statistiques client : factures supprimées et remplacées exclues. */
    private static final String CLIENT_STATS_FROM = "FROM client c\n"
            + "LEFT JOIN (\n"
            + "    SELECT\n"
            + "        f.client_id,\n"
            + "        f.structure_id,\n"
            + "        COUNT(f.id)::float8 AS nbr_achat,\n"
            + "        COUNT(CASE WHEN f.facture_status IN ('NON_PAYE', 'AVANCES') THEN 1 END)::float8 AS nbr_produit,\n"
            + "        COALESCE(SUM(f.montant_total), 0)::float8 AS amount_facture,\n"
            + "        COALESCE(SUM(GREATEST(0, COALESCE(f.reste_apayer, 0))), 0)::float8 AS non_paye\n"
            + "    FROM facture f\n"
            + "    WHERE f.delete_at IS NULL\n"
            + "      AND f.remplacee_par_facture_id IS NULL\n"
            + "    GROUP BY f.client_id, f.structure_id\n"
            + ") f_stats ON f_stats.client_id = c.id AND f_stats.structure_id = c.structure_id\n";

    /**
     * Same aggregate as CLIENT_STATS_FROM, but the inner subquery is also restricted to
     * `:structureId`, so only that structure's invoices are grouped. The outer WHERE binds the
     * same parameter name, so one setParameter call fills both places. The rows returned are the
     * same as with the unscoped form, because the join already requires the invoice structure to
     * equal the client's structure.
     */
    private static final String CLIENT_STATS_FROM_SCOPED = "FROM client c\n"
            + "LEFT JOIN (\n"
            + "    SELECT\n"
            + "        f.client_id,\n"
            + "        f.structure_id,\n"
            + "        COUNT(f.id)::float8 AS nbr_achat,\n"
            + "        COUNT(\n"
            + "            CASE\n"
            + "                WHEN f.facture_status IN ('NON_PAYE', 'AVANCES')\n"
            + "                THEN 1\n"
            + "            END\n"
            + "        )::float8 AS nbr_produit,\n"
            + "        COALESCE(SUM(f.montant_total), 0)::float8 AS amount_facture,\n"
            + "        COALESCE(SUM(GREATEST(0, COALESCE(f.reste_apayer, 0))), 0)::float8 AS non_paye\n"
            + "    FROM facture f\n"
            + "    WHERE f.delete_at IS NULL\n"
            + "      AND f.remplacee_par_facture_id IS NULL\n"
            + "      AND f.structure_id = :structureId\n"
            + "    GROUP BY\n"
            + "        f.client_id,\n"
            + "        f.structure_id\n"
            + ") f_stats\n"
            + "    ON f_stats.client_id = c.id\n"
            + "   AND f_stats.structure_id = c.structure_id\n";

    /**
     * Column list read by the native query mapped onto Client in findClientsNative. The four
     * statistics are wrapped in COALESCE so a client with no invoice row in f_stats gets 0 instead
     * of NULL. Their aliases (nbr_achat, nbr_produit, amount_facture, non_paye) are also the names
     * buildClientOrderBy sorts on.
     */
    private static final String CLIENT_SELECT =
            "SELECT\n"
            + "    c.id,\n"
            + "    c.api_objet_id,\n"
            + "    c.structure_id,\n"
            + "    c.pays,\n"
            + "    c.ville,\n"
            + "    c.adresse,\n"
            + "    c.longitude,\n"
            + "    c.latitude,\n"
            + "    COALESCE(f_stats.nbr_achat, 0) AS nbr_achat,\n"
            + "    COALESCE(f_stats.nbr_produit, 0) AS nbr_produit,\n"
            + "    COALESCE(f_stats.amount_facture, 0) AS amount_facture,\n"
            + "    COALESCE(f_stats.non_paye, 0) AS non_paye,\n"
            + "    c.nom_complet,\n"
            + "    c.email,\n"
            + "    c.telephone,\n"
            + "    c.profile_image,\n"
            + "    c.whatsapp_profile_name,\n"
            + "    c.whatsapp_opt_out,\n"
            + "    c.client_type,\n"
            + "    c.genre,\n"
            + "    c.client_status,\n"
            + "    c.prospect_qualification_id,\n"
            + "    c.company_id,\n"
            + "    c.date_naissance,\n"
            + "    c.last_follow_up_at,\n"
            + "    c.last_follow_up_type,\n"
            + "    c.is_lost,\n"
            + "    c.lost_at,\n"
            + "    c.lost_reason,\n"
            + "    c.satisfaction_level,\n"
            + "    c.client_pain_point,\n"
            + "    c.ai_summary,\n"
            + "    c.ai_last_analyzed_at,\n"
            + "    c.suite_data_version,\n"
            + "    c.create_at,\n"
            + "    c.update_at,\n"
            + "    c.delete_at\n";

    @Autowired
    private ClientRepository clientRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private FactureRepository factureRepository;

    @Autowired
    private FactureEquipementRepository  factureEquipementRepository;

    /**
     * Receives a record of every status change made here, after the client has been saved.
     */
    @Autowired
    private ClientCrmService clientCrmService;

    /**
     * Used to run the native list and count queries, and to clear the persistence context after a
     * failed insert in getOrCreateClientDivers.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Client createClient(Client client) {
        // A null, empty or whitespace-only structure id is rejected before anything is written. No
        // other field is validated here.
        if (client.getStructureId() == null || client.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        client.setCreateAt(OffsetDateTime.now());
        client.setUpdateAt(OffsetDateTime.now());
        return clientRepository.save(client);
    }

    /**
     * findById does not filter on delete_at, so a soft-deleted client can still have its status
     * changed. A missing id raises EntityNotFoundException.
     */
    @Override
    public Client setClientStatus(String id, ClientStatus status) {
        Client client = clientRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Client non trouvé avec l'ID: " + id));
        ClientStatus previous = client.getClientStatus();
        // A null status resets the client to CLIENT rather than clearing it.
        ClientStatus next = status == null ? ClientStatus.CLIENT : status;
        client.setClientStatus(next);
        client.setUpdateAt(OffsetDateTime.now());
        Client saved = clientRepository.save(client);
        // Recorded even when previous equals next, for example setting CLIENT on a client that is
        // already CLIENT.
        clientCrmService.recordStatusChange(id, previous, next, ClientStatusChangeTrigger.MANUAL, null);
        return saved;
    }

    /**
     * Silently does nothing for a blank id, a missing or soft-deleted client, or a client whose
     * status is anything other than PROSPECT. A second call on an already promoted client is
     * therefore a no-op.
     */
    @Override
    public void promoteProspectIfPaid(String clientId) {
        if (clientId == null || clientId.isBlank()) {
            return;
        }
        Client client = clientRepository.findByIdAndDeleteAtIsNull(clientId).orElse(null);
        if (client == null || client.getClientStatus() != ClientStatus.PROSPECT) {
            return;
        }
        // Only the first page of 100 invoices in the client's own structure is examined. One
        // invoice that is PAYE or AVANCES is enough, so a partial advance already promotes the
        // prospect.
        boolean paid = factureRepository
                .findAllByClientIdAndStructureIdAndDeleteAtIsNull(clientId, client.getStructureId(),
                        PageRequest.of(0, 100))
                .getContent()
                .stream()
                .anyMatch(f -> f.getFactureStatus() == FactureStatus.PAYE
                        || f.getFactureStatus() == FactureStatus.AVANCES);
        if (paid) {
            ClientStatus previous = client.getClientStatus();
            client.setClientStatus(ClientStatus.CLIENT);
            client.setUpdateAt(OffsetDateTime.now());
            clientRepository.save(client);
            // The trigger INVOICE_PAID distinguishes this automatic promotion from the MANUAL
            // change made by setClientStatus.
            clientCrmService.recordStatusChange(clientId, previous, ClientStatus.CLIENT,
                    ClientStatusChangeTrigger.INVOICE_PAID, null);
        }
    }

    /**
     * The incoming object replaces the stored one. Any field other than createAt and
     * whatsappOptOut is taken exactly as sent, including nulls.
     */
    @Override
    public Client updateClient(Client client) {
        if (client.getId() == null || client.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du client est requis pour la mise à jour");
        }
        Client existingClient = clientRepository.findById(client.getId())
                .orElseThrow(() -> new EntityNotFoundException("Client non trouvé avec l'ID: " + client.getId()));
        // Creation time always comes from the stored row, so a caller cannot change or erase it.
        client.setCreateAt(existingClient.getCreateAt());
        // An omitted opt-out flag keeps the stored value. A stored null becomes false, because
        // Boolean.TRUE.equals(null) is false.
        if (client.getWhatsappOptOut() == null) {
            client.setWhatsappOptOut(Boolean.TRUE.equals(existingClient.getWhatsappOptOut()));
        }
        client.setUpdateAt(OffsetDateTime.now());
        return clientRepository.save(client);
    }

    @Override
    public void deleteClient(String id) {
        // Soft delete: the row stays and only delete_at is stamped. Deleting an already deleted
        // client simply moves the timestamp forward.
        Client client = clientRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Client non trouvé avec l'ID: " + id));
        client.setDeleteAt(OffsetDateTime.now());
        clientRepository.save(client);
    }

    /**
     * Returns empty for soft-deleted clients. When a client is found, its invoice statistics are
     * filled in before it is returned.
     */
    @Override
    public Optional<Client> getClientById(String id) {
        Optional<Client> clientOpt = clientRepository.findByIdAndDeleteAtIsNull(id);
        if (clientOpt.isPresent()) {
            Client client = clientOpt.get();
            calculateClientAmounts(client);
        }
        return clientOpt;
    }

    /**
     * Same lookup as getClientById but without the statistics queries, for callers that only need
     * the stored fields.
     */
    @Override
    public Optional<Client> justGetClientById(String id) {
        return clientRepository.findByIdAndDeleteAtIsNull(id);
    }

    /**
     * Fills the four statistics fields on the given client in place. The two sums come from
     * repository aggregates; the two counts come from loading the invoices and filtering them in
     * memory.
     */
    private void calculateClientAmounts(Client client) {
        // Without both ids, the per-structure invoice queries cannot be scoped, so every statistic
        // is set to zero instead.
        if (client.getStructureId() == null || client.getId() == null) {
            client.setAmountFacture(0.0);
            client.setNonPaye(0.0);
            client.setNbrAchat(0.0);
            client.setNbrProduit(0.0);
            return;
        }

        // Calculer le montant total des factures du client
        Double amountFacture = factureRepository.sumMontantTotalByClientIdAndStructureId(client.getId(), client.getStructureId());
        
        // Calculer la somme des reste_apayer
        Double nonPaye = factureRepository.sumResteApayerByClientIdAndStructureId(client.getId(), client.getStructureId());
        
        // Calculer le nombre d'achats (factures)
        Page<Facture> facturesPage = factureRepository.findAllByClientIdAndStructureIdAndDeleteAtIsNull(
            client.getId(), client.getStructureId(), Pageable.unpaged());
        // Pageable.unpaged loads every non-deleted invoice of the client. Replaced invoices are
        // then left out, so this count is the number of current invoices.
        List<Facture> factures = facturesPage.getContent().stream()
            .filter(f -> f.getRemplaceeParFactureId() == null)
            .toList();
        // Example: three current invoices with statuses PAYE, NON_PAYE and AVANCES give nbrAchat 3
        // and nbrProduit 2.
        Long nbrAchat = (long) factures.size();
        
        // Nombre de factures avec statut NON_PAYE ou AVANCES
        Long nbrProduit = factures.stream()
            .filter(f -> f.getFactureStatus() == FactureStatus.NON_PAYE || 
                         f.getFactureStatus() == FactureStatus.AVANCES)
            .count();
        
        // The sum queries can return null when nothing matches; this is mapped to 0.0 so the
        // fields are never null after this method.
        client.setAmountFacture(amountFacture != null ? amountFacture : 0.0);
        client.setNonPaye(nonPaye != null ? nonPaye : 0.0);
        client.setNbrAchat(nbrAchat != null ? nbrAchat.doubleValue() : 0.0);
        client.setNbrProduit(nbrProduit != null ? nbrProduit.doubleValue() : 0.0);
    }

    /**
     * Returns the shared "DIVERS" client of a structure, creating it on first use. synchronized
     * only serializes calls on this bean instance inside one JVM. A concurrent insert from
     * elsewhere is handled by the catch block below.
     */
    @Override
    public synchronized Client getOrCreateClientDivers(String structureId) {
        Optional<Client> existing = findActiveClientDivers(structureId);
        if (existing.isPresent()) {
            Client client = existing.get();
            calculateClientAmounts(client);
            return client;
        }

        // A missing structure raises EntityNotFoundException before any client is built.
        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new EntityNotFoundException("Structure non trouvée avec l'ID: " + structureId));

        Client clientDivers = new Client();
        // The structure id is reused as the client id only if no client row already has that id.
        // Otherwise the id is left unset on the new object.
        if (!clientRepository.existsById(structureId)) {
            clientDivers.setId(structure.getId());
        }
        clientDivers.setApiObjetId(structure.getApiObjetId());
        clientDivers.setStructureId(structureId);
        clientDivers.setNomComplet("DIVERS");
        clientDivers.setClientType(ClientType.PARTICULIER);
        // Town, country and street address are all copied from the structure's single address
        // field. The structure's creation time is stored as the birth date.
        clientDivers.setVille(structure.getAdresse());
        clientDivers.setPays(structure.getAdresse());
        clientDivers.setEmail(structure.getEmail());
        clientDivers.setAdresse(structure.getAdresse());
        clientDivers.setDateNaissance(structure.getCreateAt());
        clientDivers.setTelephone(structure.getPhone()); // téléphone de la structure
        clientDivers.setCreateAt(OffsetDateTime.now());
        clientDivers.setUpdateAt(OffsetDateTime.now());

        try {
            // saveAndFlush forces the INSERT to run now, so a constraint failure is raised inside
            // this try rather than at commit.
            Client savedClient = clientRepository.saveAndFlush(clientDivers);
            calculateClientAmounts(savedClient);
            return savedClient;
        } catch (Exception e) {
            // Clearing detaches the entity that failed to insert, so the re-read below queries the
            // database instead of returning stale state. If another caller created the DIVERS
            // client first, that row is returned; otherwise the original exception is rethrown.
            entityManager.clear();
            Optional<Client> retryClient = findActiveClientDivers(structureId);
            if (retryClient.isPresent()) {
                Client client = retryClient.get();
                calculateClientAmounts(client);
                return client;
            }
            throw e;
        }
    }

    /**
     * The DIVERS client is identified only by its exact name within the structure, among rows that
     * are not soft-deleted.
     */
    private Optional<Client> findActiveClientDivers(String structureId) {
        return clientRepository.findByStructureIdAndNomCompletAndDeleteAtIsNull(structureId, "DIVERS");
    }

    /**
     * Lists non-deleted clients of a structure with statistics from the unscoped aggregate,
     * optionally narrowed by the free-text filter and the column filters.
     */
    @Override
    public Page<Client> findAllClients(
            String structureId,
            Pageable pageable,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return findClientsNative(structureId, null, null, null, null, pageable, filter, columnFilters, CLIENT_STATS_FROM);
    }

    /**
     * Same as findAllClients. When unPaid is TRUE, only clients with a positive unpaid total are
     * kept.
     */
    @Override
    public Page<Client> findAllClientsWithUnpaid(
            String structureId,
            Boolean unPaid,
            Pageable pageable,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return findClientsNative(structureId, null, null, null, unPaid, pageable, filter, columnFilters, CLIENT_STATS_FROM);
    }

    /**
     * The creation-date range applies only when both bounds are non-null. If one bound is null,
     * the range is ignored.
     */
    @Override
    public Page<Client> findAllClientsByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return findClientsNative(structureId, null, startDate, endDate, null, pageable, filter, columnFilters, CLIENT_STATS_FROM);
    }

    /**
     * Type-filtered listing, using the structure-scoped aggregate.
     */
    @Override
    public Page<Client> findAllClientsByType(
            ClientType clientType,
            String structureId,
            Pageable pageable,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return findClientsNative(structureId, clientType, null, null, null, pageable, filter, columnFilters, CLIENT_STATS_FROM_SCOPED);
    }

    @Override
    public Page<Client> findAllClientsByTypeWithUnpaid(
            ClientType clientType,
            String structureId,
            Boolean unPaid,
            Pageable pageable,
            String filter,
            List<ColumnFilterDTO> columnFilters) {
        return findClientsNative(
                structureId,
                clientType,
                null,
                null,
                unPaid,
                pageable,
                filter,
                columnFilters,
                CLIENT_STATS_FROM_SCOPED);
    }

    /**
     * Builds and runs the data query and a matching count query, and returns them as one page.
     * Both queries share fromClause and whereClause, so the total always counts the same rows the
     * page is taken from.
     */
    private Page<Client> findClientsNative(
            String structureId,
            ClientType clientType,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Boolean unPaid,
            Pageable pageable,
            String filter,
            List<ColumnFilterDTO> columnFilters,
            String fromClause) {

        // The filter is trimmed and lowercased once here, and the same value drives both the WHERE
        // clause and the bound parameter. A blank filter adds no condition.
        String normalizedFilter = filter == null ? null : filter.trim().toLowerCase();
        StringBuilder whereClause = new StringBuilder();

        whereClause.append("WHERE c.structure_id = :structureId\n");
        whereClause.append("  AND c.delete_at IS NULL\n");

        if (clientType != null) {
            whereClause.append(" AND c.client_type = :clientType ");
        }
        if (startDate != null && endDate != null) {
            whereClause.append(" AND c.create_at BETWEEN :startDate AND :endDate ");
        }
        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {
            whereClause.append("  AND (\n");
            whereClause.append("    LOWER(COALESCE(c.nom_complet, '')) LIKE :filter\n");
            whereClause.append("    OR LOWER(COALESCE(c.email, '')) LIKE :filter\n");
            whereClause.append("    OR LOWER(COALESCE(c.telephone, '')) LIKE :filter\n");
            whereClause.append("  )\n");
        }
        // Adds no parameter: the condition reads f_stats directly, so bindClientListParameters has
        // nothing to mirror for it. A null or FALSE unPaid adds nothing.
        if (Boolean.TRUE.equals(unPaid)) {
            whereClause.append(" AND COALESCE(f_stats.non_paye, 0) > 0 ");
        }

        appendClientColumnFilters(whereClause, columnFilters);

        // ORDER BY is appended only to the data query. The count query below omits it, since
        // ordering does not change a count.
        String sql = CLIENT_SELECT + fromClause + whereClause + buildClientOrderBy(pageable.getSort());
        Query query = entityManager.createNativeQuery(sql, Client.class);
        bindClientListParameters(query, structureId, clientType, startDate, endDate, normalizedFilter, columnFilters);
        // Offset and size come from the Pageable. For example, page 2 with size 20 skips 40 rows
        // and returns at most 20. The offset is narrowed to int.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<Client> clients = query.getResultList();

        String countSql = "SELECT COUNT(*) " + fromClause + whereClause;
        Query countQuery = entityManager.createNativeQuery(countSql);
        bindClientListParameters(countQuery, structureId, clientType, startDate, endDate, normalizedFilter, columnFilters);
        // COUNT(*) comes back as some Number subtype depending on the driver, hence the cast to
        // Number before longValue.
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new PageImpl<>(clients, pageable, total);
    }

    /**
     * Must set a parameter exactly when findClientsNative or appendClientColumnFilters emitted its
     * placeholder. An unbound placeholder, or a value for one that was not emitted, makes the
     * query fail.
     */
    private void bindClientListParameters(
            Query query,
            String structureId,
            ClientType clientType,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String normalizedFilter,
            List<ColumnFilterDTO> columnFilters) {

        query.setParameter("structureId", structureId);
        if (clientType != null) {
            query.setParameter("clientType", clientType.name());
        }
        if (startDate != null && endDate != null) {
            query.setParameter("startDate", startDate);
            query.setParameter("endDate", endDate);
        }
        if (normalizedFilter != null && !normalizedFilter.isEmpty()) {
            // The % on both sides turns the LIKE into a substring match. For example, "dup" finds
            // "Dupont" and "a.dupuis@x".
            query.setParameter("filter", "%" + normalizedFilter + "%");
        }
        bindClientColumnFilterParams(query, columnFilters);
    }

    /**
     * Appends one AND condition per usable column filter. Filters with a null or blank column or
     * value are skipped. Unknown column names are dropped without error.
     */
    private void appendClientColumnFilters(StringBuilder sql, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null || columnFilter.getColumn() == null || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = columnFilter.getColumn().trim();
            // Parameter names are numbered only over applied filters. For example, [ville,
            // unknown, email] yields cf0 and cf1, not cf0 and cf2. bindClientColumnFilterParams
            // reproduces this counting.
            String paramName = "cf" + index;
            String operator = columnFilter.getOperator();
            boolean applied = true;
            switch (column) {
                case "nomComplet" -> appendNativeTextFilter(sql, "c.nom_complet", paramName, operator);
                case "telephone" -> appendNativeTextFilter(sql, "c.telephone", paramName, operator);
                case "ville" -> appendNativeTextFilter(sql, "c.ville", paramName, operator);
                case "email" -> appendNativeTextFilter(sql, "c.email", paramName, operator);
                case "pays" -> appendNativeTextFilter(sql, "c.pays", paramName, operator);
                case "adresse" -> appendNativeTextFilter(sql, "c.adresse", paramName, operator);
                case "clientType" -> appendNativeTextFilter(sql, "c.client_type::text", paramName, operator);
                case "nbrAchat" -> appendNativeNumberFilter(sql, "f_stats.nbr_achat", paramName, operator);
                case "nbrProduit" -> appendNativeNumberFilter(sql, "f_stats.nbr_produit", paramName, operator);
                case "amountFacture" -> appendNativeNumberFilter(sql, "f_stats.amount_facture", paramName, operator);
                case "nonPaye" -> appendNativeNumberFilter(sql, "f_stats.non_paye", paramName, operator);
                case "createAt" -> ColumnFilterUtils.appendNativeDateFilter(sql, "c.create_at", paramName, operator);
                case "dateNaissance" -> ColumnFilterUtils.appendNativeDateFilter(sql, "c.date_naissance", paramName, operator);
                case "updateAt" -> ColumnFilterUtils.appendNativeDateFilter(sql, "c.update_at", paramName, operator);
                // A NULL status is compared as CLIENT, so filtering on CLIENT also returns rows
                // with no stored status.
                case "clientStatus" -> appendNativeTextFilter(sql, "COALESCE(c.client_status, 'CLIENT')::text", paramName, operator);
                case "prospectQualificationId", "qualification" -> {
                    // The value "none", in any case, selects clients with no qualification or a
                    // blank one. It emits no placeholder, but the index still advances, exactly as
                    // in the bind pass.
                    if ("none".equalsIgnoreCase(columnFilter.getValue().trim())) {
                        sql.append("AND (c.prospect_qualification_id IS NULL OR TRIM(c.prospect_qualification_id) = '') ");
                    } else {
                        appendNativeTextFilter(
                                sql,
                                "COALESCE(c.prospect_qualification_id, '')",
                                paramName,
                                operator);
                    }
                }
                // The value is bound as a boolean in the bind pass; a NULL is_lost counts as
                // false.
                case "isLost" -> sql.append("AND COALESCE(c.is_lost, false) = :").append(paramName).append(" ");
                case "satisfactionLevel" -> appendNativeNumberFilter(sql, "c.satisfaction_level", paramName, operator);
                case "lastFollowUpAt" -> ColumnFilterUtils.appendNativeDateFilter(
                        sql,
                        "c.last_follow_up_at",
                        paramName,
                        operator);
                // The bound whole number is joined with ' days' and cast to an interval; for
                // example, 30 becomes '30 days'. Clients never followed up (NULL) always match.
                case "noFollowUpSinceDays" -> sql
                        .append("AND (c.last_follow_up_at IS NULL OR c.last_follow_up_at < NOW() - (:")
                        .append(paramName).append(" || ' days')::interval) ");
                // Marks the filter as not applied, so it consumes no parameter index.
                default -> applied = false;
            }
            if (applied) {
                index++;
            }
        }
    }

    /**
     * Case-insensitive on both sides. NULL columns compare as an empty string. For an exact
     * operator the whole value must match; otherwise it is a substring match.
     */
    private void appendNativeTextFilter(StringBuilder sql, String columnExpr, String paramName, String operator) {
        if (ColumnFilterUtils.isExactText(operator)) {
            sql.append("AND LOWER(COALESCE(").append(columnExpr).append(", '')) = LOWER(:").append(paramName).append(") ");
        } else {
            sql.append("AND LOWER(COALESCE(").append(columnExpr).append(", ''))")
                    .append(" LIKE LOWER(CONCAT('%', :").append(paramName).append(", '%')) ");
        }
    }

    /**
     * Missing statistics compare as 0. For "contains", the number is first rendered as text with
     * two decimals and no padding. For example, 1500 becomes "1500.00", so searching "50" matches
     * it.
     */
    private void appendNativeNumberFilter(StringBuilder sql, String columnExpr, String paramName, String operator) {
        String normalized = ColumnFilterUtils.normalizeOperator(operator);
        if ("contains".equals(normalized)) {
            sql.append("AND LOWER(TO_CHAR(COALESCE(").append(columnExpr).append(", 0), 'FM999999999999990.00')) LIKE LOWER(CONCAT('%', :")
                    .append(paramName).append(", '%')) ");
            return;
        }
        // Any other operator is translated to a SQL comparison by ColumnFilterUtils and compared
        // against a bound number.
        sql.append("AND COALESCE(").append(columnExpr).append(", 0) ")
                .append(ColumnFilterUtils.sqlNumberOperator(operator))
                .append(" :").append(paramName).append(" ");
    }

    /**
     * Second pass over the same list. The skip test and index increments must stay identical to
     * appendClientColumnFilters for each column, or values land on the wrong cfN.
     */
    private void bindClientColumnFilterParams(Query query, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }
        int index = 0;
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null || columnFilter.getColumn() == null || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = columnFilter.getColumn().trim();
            switch (column) {
                case "nomComplet", "telephone", "ville", "email", "pays", "adresse", "clientType" -> {
                    query.setParameter("cf" + index, columnFilter.getValue().trim());
                    index++;
                }
                case "nbrAchat", "nbrProduit", "amountFacture", "nonPaye" -> {
                    String op = ColumnFilterUtils.normalizeOperator(columnFilter.getOperator());
                    if ("contains".equals(op)) {
                        query.setParameter("cf" + index, columnFilter.getValue().trim());
                    } else {
                        // An unparsable number is bound as 0.0 rather than failing the query.
                        Double number = ColumnFilterUtils.parseNumber(columnFilter.getValue());
                        query.setParameter("cf" + index, number != null ? number : 0.0);
                    }
                    index++;
                }
                case "createAt", "dateNaissance", "updateAt", "lastFollowUpAt" -> {
                    query.setParameter("cf" + index, ColumnFilterUtils.bindDateParamValue(
                            columnFilter.getValue(),
                            columnFilter.getOperator()));
                    index++;
                }
                case "clientStatus" -> {
                    query.setParameter("cf" + index, columnFilter.getValue().trim());
                    index++;
                }
                case "prospectQualificationId", "qualification" -> {
                    // For "none" no value is bound, because no placeholder was emitted. The index
                    // still moves on to stay aligned.
                    if (!"none".equalsIgnoreCase(columnFilter.getValue().trim())) {
                        query.setParameter("cf" + index, columnFilter.getValue().trim());
                    }
                    index++;
                }
                case "isLost" -> {
                    // Boolean.parseBoolean yields true only for "true", ignoring case. Any other
                    // text filters on false.
                    query.setParameter("cf" + index, Boolean.parseBoolean(columnFilter.getValue().trim()));
                    index++;
                }
                case "satisfactionLevel", "noFollowUpSinceDays" -> {
                    Double number = ColumnFilterUtils.parseNumber(columnFilter.getValue());
                    // Fractional input is truncated; for example, "7.9" binds 7. An unparsable
                    // value binds 0.
                    query.setParameter("cf" + index, number != null ? number.intValue() : 0);
                    index++;
                }
                // Unknown columns bind nothing and do not advance the index, matching the applied
                // flag in the clause builder.
                default -> {
                }
            }
        }
    }

    /**
     * With no sort, the newest clients come first. Each requested property is mapped to a fixed
     * column or alias, so the property string itself never appears in the SQL. Unknown properties
     * fall back to create_at.
     */
    private String buildClientOrderBy(Sort sort) {
        if (sort == null || sort.isUnsorted()) {
            return " ORDER BY c.create_at DESC";
        }
        List<String> orders = new ArrayList<>();
        for (Sort.Order order : sort) {
            String column = switch (order.getProperty()) {
                case "id" -> "c.id";
                case "apiObjetId" -> "c.api_objet_id";
                case "structureId" -> "c.structure_id";
                case "pays" -> "c.pays";
                case "ville" -> "c.ville";
                case "adresse" -> "c.adresse";
                case "longitude" -> "c.longitude";
                case "latitude" -> "c.latitude";
                // Statistics are sorted by their select-list aliases, which are the COALESCE-ed
                // values, so clients without invoices sort as 0.
                case "nbrAchat" -> "nbr_achat";
                case "nbrProduit" -> "nbr_produit";
                case "amountFacture" -> "amount_facture";
                case "nonPaye" -> "non_paye";
                case "nomComplet" -> "c.nom_complet";
                case "email" -> "c.email";
                case "telephone" -> "c.telephone";
                case "clientType" -> "c.client_type";
                case "dateNaissance" -> "c.date_naissance";
                case "suiteDataVersion" -> "c.suite_data_version";
                case "createAt" -> "c.create_at";
                case "updateAt" -> "c.update_at";
                case "deleteAt" -> "c.delete_at";
                default -> "c.create_at";
            };
            // Orders are kept in request order. For example, nomComplet ascending then createAt
            // descending gives "c.nom_complet ASC, c.create_at DESC".
            orders.add(column + (order.isAscending() ? " ASC" : " DESC"));
        }
        return " ORDER BY " + String.join(", ", orders);
    }

}
