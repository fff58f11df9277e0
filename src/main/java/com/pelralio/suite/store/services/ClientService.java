/*
 * Client management covers create, update and delete, two single-client lookups, status setting, a
 * per-structure system client and paged listings narrowed by creation date, ClientType or unpaid
 * state. Every listing takes a structureId, a Pageable, a searchField and a List<ColumnFilterDTO>.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClientService {

    public Client createClient(final Client client);

    /** Statut métier (CLIENT / PROSPECT) */
    public Client setClientStatus(final String clientId, final ClientStatus status);

    /** PROSPECT avec au moins une facture payée → CLIENT (automatique) */
    public void promoteProspectIfPaid(final String clientId);

    public Client updateClient(final Client client);

    public void deleteClient(final String id);

    /**
     * getClientById and justGetClientById have the same signature, so callers choose between them
     * by name alone. Both return Optional.
     */
    public Optional<Client> getClientById(final String id);

    public Optional<Client> justGetClientById(final String id);

    /**
     * Client système unique « Divers » par structure (vente au comptoir / anonymes).
     * Le crée en base s’il n’existe pas encore.
     */
    Client getOrCreateClientDivers(final String structureId);

    public Page<Client> findAllClients(final String structureId, final Pageable pageable, final String searchField, final List<ColumnFilterDTO> columnFilters);

    /**
     * unpaidOnly is a boxed Boolean, so a caller can pass null as well as true or false.
     */
    public Page<Client> findAllClientsWithUnpaid(final String structureId, final Boolean unpaidOnly, final Pageable pageable, final String searchField, final List<ColumnFilterDTO> columnFilters);

    public Page<Client> findAllClientsByCreateDateBetween(final String structureId,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate, final Pageable pageable, final String searchField, final List<ColumnFilterDTO> columnFilters);

    public Page<Client> findAllClientsByType(final ClientType type, final String structureId,
            final Pageable pageable, final String searchField, final List<ColumnFilterDTO> columnFilters);

    /**
     * This variant adds a ClientType before the structureId and otherwise keeps the parameter
     * order of findAllClientsWithUnpaid.
     */
    public Page<Client> findAllClientsByTypeWithUnpaid(final ClientType type, final String structureId,
            final Boolean unpaidOnly, final Pageable pageable, final String searchField, final List<ColumnFilterDTO> columnFilters);
}
