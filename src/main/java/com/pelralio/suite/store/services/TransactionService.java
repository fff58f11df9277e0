/*
 * Declares the Transaction service contract: single create, delete and id lookup, and paged
 * queries by supplier payment, by date window with many optional filters, and by facture for a
 * client. It also offers a list lookup of sales by chaineRacine.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.PayementType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TransactionService {
    /**
     * Returns a paged list of transactions for one paiementId within a structure, with paging and
     * sort carried by the Pageable.
     */
    Page<Transaction> findAllByPaiementFournisseur(
        String structureId, String paiementId, Pageable pageable
    );
    Transaction createTransaction(Transaction transaction);
    void deleteTransaction(String id);
    Optional<Transaction> findTransactionById(String id);    
    /**
     * Both findAllTransactionsByDate overloads take the same leading filters. This one has no
     * column filters, while the next adds a List<ColumnFilterDTO> as its last argument, so callers
     * without column filters can use the shorter form.
     */
    Page<Transaction> findAllTransactionsByDate(
        String structureId, 
        OffsetDateTime startDate, 
        OffsetDateTime endDate,
        int page, 
        int size, 
        String search,
        Boolean active,
        List<String> clientIds,
        List<String> categoryIds,
        List<TypeFilterOptionDTO> typeFilters,
        List<PayementType> paymentTypes,
        String paidMode,
        Boolean orderByCreationDate,
        List<String> factureIds
    );

    Page<Transaction> findAllTransactionsByDate(
        String structureId, 
        OffsetDateTime startDate, 
        OffsetDateTime endDate,
        int page, 
        int size, 
        String search,
        Boolean active,
        List<String> clientIds,
        List<String> categoryIds,
        List<TypeFilterOptionDTO> typeFilters,
        List<PayementType> paymentTypes,
        String paidMode,
        Boolean orderByCreationDate,
        List<String> factureIds,
        List<ColumnFilterDTO> columnFilters
    );
    
    /**
     * The contract carries paging twice, as page and size ints and as a Pageable, so callers pass
     * both.
     */
    Page<Transaction> findAllFactureTransactions(
        String structureId, String clientId, int page, int size, String paidMode, Boolean returnMode, Pageable pageable);
    
    /**
     * Takes the same parameter list as findAllFactureTransactions.
     */
    Page<Transaction> findAllFactureTransactionsWithDeleted(
        String structureId, String clientId, int page, int size, String paidMode, Boolean returnMode, Pageable pageable);
    
    /**
     * Recherche toutes les ventes qui ont une chaîne liée correspondant à la chaîne racine
     * @param structureId ID de la structure
     * @param chaineRacine Chaîne racine à rechercher dans chaineLie
     * @return Liste des transactions de vente correspondantes
     */
    List<Transaction> findVentesByChaineRacine(String structureId, String chaineRacine);

}
