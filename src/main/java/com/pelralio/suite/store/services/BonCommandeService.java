/*
 * Contract for BonCommande orders: create, update, delete and lookup by id, plus Spring Data pages
 * scoped by an optionId. The pages are narrowed by a free-text search, a CommandeStatus, a
 * creation-date range or a panier id, and the caller's Pageable drives paging and sorting.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.BonCommande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface BonCommandeService {

    BonCommande createCommande(BonCommande commande);

    BonCommande updateCommande(BonCommande commande);

    void deleteCommande(String id);

    Optional<BonCommande> getCommandeById(String id);

    Page<BonCommande> findAllCommandes(String optionId, Pageable pageable, String search);

    Page<BonCommande> findAllCommandesByStatus(CommandeStatus status, String optionId, Pageable pageable);

    Page<BonCommande> findAllCommandesByCreateDateBetween(OffsetDateTime start, OffsetDateTime end, String optionId, Pageable pageable);

    Page<BonCommande> findAllCommandesByPanierId(String panierId, String optionId, Pageable pageable);

}
