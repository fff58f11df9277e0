/*
 * CRUD and paged lookups for orders (Commande), always scoped by structure. Creating an order
 * requires a structureId and sets both timestamps. Updating keeps the stored createAt and replaces
 * everything else with the incoming entity. Deleting sets deleteAt rather than removing the row.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.enums.CommandeStatus;
import com.pelralio.suite.store.repositories.CommandeRepository;
import com.pelralio.suite.store.services.CommandeService;
import com.pelralio.suite.store.specifications.CommandeSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class CommandeServiceImpl implements CommandeService {

    @Autowired
    private CommandeRepository commandeRepository;

    /**
     * structureId is the only field checked here; the rest of the order is saved as sent.
     */
    @Override
    public Commande createCommande(Commande commande) {
        // Validation: check required fields
        if (commande.getStructureId() == null || commande.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Set timestamps
        commande.setCreateAt(OffsetDateTime.now());
        commande.setUpdateAt(OffsetDateTime.now());

        return commandeRepository.save(commande);
    }

    /**
     * The existing row is loaded with findById, so a soft-deleted order can still be updated. Its
     * deleteAt is whatever the incoming entity carries, because only createAt is copied from the
     * stored row.
     */
    @Override
    public Commande updateCommande(Commande commande) {
        // Validate that ID is present
        if (commande.getId() == null || commande.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la commande est requis pour la mise à jour");
        }

        // Check if entity exists
        Commande existingCommande = commandeRepository.findById(commande.getId())
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + commande.getId()));

        // Preserve createAt timestamp
        commande.setCreateAt(existingCommande.getCreateAt());

        // Update timestamp
        commande.setUpdateAt(OffsetDateTime.now());

        return commandeRepository.save(commande);
    }

    @Override
    public void deleteCommande(String id) {
        // A repeated delete finds the already-deleted order and overwrites its deleteAt with the
        // current time.
        Commande commande = commandeRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + id));

        // Soft delete by setting deleteAt
        commande.setDeleteAt(OffsetDateTime.now());
        commandeRepository.save(commande);
    }

    @Override
    public Optional<Commande> getCommandeById(String id) {
        // Soft-deleted orders are returned as empty.
        return commandeRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<Commande> findAllCommandes(String structureId, Pageable pageable) {
        // This listing and the status, supplier and user lookups below all leave out deleted
        // orders in their repository queries.
        return commandeRepository.findByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }

    @Override
    public Page<Commande> findAllCommandesByStatus(CommandeStatus commandeStatus, String structureId,
            Pageable pageable) {
        // The repository takes structureId first, which is the reverse of this method's parameter
        // order. The same swap applies to the supplier and user lookups below.
        return commandeRepository.findAllByStructureIdAndCommandeStatus(structureId, commandeStatus, pageable);
    }

    @Override
    public Page<Commande> findAllCommandesByCreateDateBetween(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, Pageable pageable, String filter) {
        // A null columnFilters list means only the free-text filter applies.
        return findAllCommandesByCreateDateBetween(structureId, startDate, endDate, pageable, filter, null);
    }

    @Override
    public Page<Commande> findAllCommandesByCreateDateBetween(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        return commandeRepository.findAll(
                CommandeSpecification.findByStructureIdAndCreateDateBetweenWithFilters(structureId, startDate, endDate, filter, columnFilters),
                pageable);
    }

    @Override
    public Page<Commande> findAllCommandesByFourniseurId(String fourniseurId, String structureId, Pageable pageable) {
        return commandeRepository.findAllByStructureIdAndFourniseurAccountId(structureId, fourniseurId, pageable);
    }

    @Override
    public Page<Commande> findAllCommandesByUserId(String userId, String structureId, Pageable pageable) {
        return commandeRepository.findAllByStructureIdAndUserAccountId(structureId, userId, pageable);
    }
}
