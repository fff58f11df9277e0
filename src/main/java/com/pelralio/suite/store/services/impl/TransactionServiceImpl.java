/*
 * Records, soft-deletes and searches payment transactions scoped to a structure, and attaches each
 * transaction's invoice (Facture) after a paged search. Creation and deletion validate their input
 * first and throw IllegalArgumentException when a required value is missing. Deletion only stamps
 * deleteAt, so the row stays in the table. The date search builds a JPA Specification. It always
 * applies the structure, the not-deleted check and the date range, and ANDs in optional list, text
 * and per-column filters. The page is then sorted, fetched and enriched with invoices in one batch
 * lookup, so the same invoice repository serves both filtering and hydration.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.TransactionRepository;
import com.pelralio.suite.store.services.TransactionService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class TransactionServiceImpl implements TransactionService {

    /**
     * Source of all transaction reads and writes, including the paged Specification query.
     */
    @Autowired
    private TransactionRepository transactionRepository;

    /**
     * Used both to turn invoice reference text into invoice ids for filters and to load invoices
     * for hydration.
     */
    @Autowired
    private FactureRepository factureRepository;

    @Override
    public Page<Transaction> findAllByPaiementFournisseur(String structureId, String paiementFournisseurId,
            Pageable pageable) {
        return null;
    }

    /**
     * Rolls back on any exception, checked ones included, not only runtime ones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Transaction createTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Les informations de la transaction sont requises");
        }

        if (transaction.getStructureId() == null || transaction.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (transaction.getSenderId() == null || transaction.getSenderId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'expéditeur est requis");
        }

        if (transaction.getFactureId() == null || transaction.getFactureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la facture est requis");
        }

        // Zero is rejected along with negatives; ids are only trimmed for the emptiness check and
        // are saved exactly as given.
        if (transaction.getMontant() == null || transaction.getMontant() <= 0) {
            throw new IllegalArgumentException("Le montant de la transaction doit être positif");
        }

        // Timestamps are set here, overwriting any caller values; the two separate now() calls can
        // differ by a few nanoseconds.
        transaction.setCreateAt(OffsetDateTime.now());

        transaction.setUpdateAt(OffsetDateTime.now());
        Transaction savedTransaction = transactionRepository.save(transaction);

        return savedTransaction;
    }

    /**
     * Soft delete: the row keeps its data and is hidden from the date search and from
     * findTransactionById by its non-null deleteAt.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTransaction(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la transaction est requis pour la suppression");
        }

        // findById is not limited to live rows, so deleting an already deleted transaction
        // succeeds and moves its deleteAt to the new time.
        Optional<Transaction> existingOpt = transactionRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Transaction introuvable avec l'identifiant: " + id);
        }
        Transaction existing = existingOpt.get();
        existing.setDeleteAt(OffsetDateTime.now());
        transactionRepository.save(existing);

    }

    /**
     * Blank ids throw instead of returning an empty Optional; soft-deleted rows come back empty,
     * not as an error.
     */
    @Override
    public Optional<Transaction> findTransactionById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la transaction est requis");
        }

        return transactionRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<Transaction> findAllTransactionsByDate(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, int page, int size, String sortBy, Boolean isAscending,
            List<String> userIds, List<String> clientIds, List<TypeFilterOptionDTO> typeFilterOptions,
            List<PayementType> payementTypes, String filter, Boolean isRecouvrement, List<String> factureIds) {
        // Passing null column filters makes addColumnFilterPredicates return at once, so only the
        // list, text and recovery filters apply.
        return findAllTransactionsByDate(structureId, startDate, endDate, page, size, sortBy, isAscending,
                userIds, clientIds, typeFilterOptions, payementTypes, filter, isRecouvrement, factureIds, null);
    }

    /**
     * Structure and both dates are mandatory because the specification always constrains on them;
     * page and size go straight to PageRequest.
     */
    @Override
    public Page<Transaction> findAllTransactionsByDate(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, int page, int size, String sortBy, Boolean isAscending,
            List<String> userIds, List<String> clientIds, List<TypeFilterOptionDTO> typeFilterOptions,
            List<PayementType> payementTypes, String filter, Boolean isRecouvrement,
            List<String> factureIds, List<ColumnFilterDTO> columnFilters) {

        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Les dates de début et de fin sont requises");
        }

        Specification<Transaction> spec = buildSpecification(structureId, startDate, endDate, userIds, clientIds,
                typeFilterOptions, payementTypes, filter, isRecouvrement, factureIds, columnFilters);

        Sort sortOrder;
        // The client's sort key goes through Utils.snakeToCamel before use as an entity property.
        // A null or false isAscending sorts descending, so isAscending=null with sortBy set gives
        // DESC.
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sortOrder = Sort.by(direction, Utils.snakeToCamel(sortBy));
        } else {
            // With no sort key, the newest transactions come first.
            sortOrder = Sort.by(Sort.Direction.DESC, "createAt");
        }

        Pageable pageable = PageRequest.of(page, size, sortOrder);

        Page<Transaction> transactionPage = transactionRepository.findAll(spec, pageable);
        // Invoices are attached after paging, so only the transactions on this page trigger an
        // invoice lookup.
        hydrateFactures(transactionPage.getContent());
        return transactionPage;
    }

    /**
     * Recharge la facture associée à chaque transaction (facture_id) : chaque
     * transaction est reliée à sa facture via son id.
     */
    private void hydrateFactures(List<Transaction> transactions) {
        // Duplicates and nulls are dropped so one findAllById call covers the page. For example,
        // three transactions on invoices A, A and null query only [A].
        List<String> factureIds = transactions.stream()
                .map(Transaction::getFactureId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (factureIds.isEmpty()) {
            return;
        }
        // Maps invoice id to entity so each transaction is matched in constant time instead of
        // scanning the result list.
        Map<String, Facture> factureById = factureRepository.findAllById(factureIds).stream()
                .collect(Collectors.toMap(Facture::getId, Function.identity()));
        transactions.forEach(transaction -> {
            if (transaction.getFactureId() != null) {
                // If the invoice no longer exists, the map returns null and the transaction's
                // facture is set to null.
                transaction.setFacture(factureById.get(transaction.getFactureId()));
            }
        });
    }

    /**
     * Unlike the date search, this does not filter on deleteAt or convert sortBy, so the sort key
     * must already be an entity property name.
     */
    @Override
    public Page<Transaction> findAllFactureTransactions(String factureId, String structureId, int page, int size,
            String sortBy, Boolean isAscending, Pageable pageable) {
        if (factureId == null || factureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la facture est requis");
        }

        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
        // Falls back to createAt descending when no key is given; a null isAscending counts as
        // descending.
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            sort = Sort.by(
                    (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC,
                    sortBy);
        }

        Pageable pageRequest = PageRequest.of(page, size, sort);

        return transactionRepository.findAllByFactureIdAndStructureId(factureId, structureId, pageRequest);
    }

    /**
     * Same validation and sorting as findAllFactureTransactions; only the repository method
     * differs.
     */
    @Override
    public Page<Transaction> findAllFactureTransactionsWithDeleted(String factureId, String structureId, int page,
            int size, String sortBy, Boolean isAscending, Pageable pageable) {
        if (factureId == null || factureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la facture est requis");
        }

        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            sort = Sort.by(
                    (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC,
                    sortBy);
        }

        Pageable pageRequest = PageRequest.of(page, size, sort);

        return transactionRepository.findAllByFactureIdAndStructureIdWithDeleted(factureId, structureId, pageRequest);
    }

    /**
     * Every argument is captured by the returned lambda. Predicates are rebuilt each time Spring
     * Data turns the specification into a query, so the invoice lookups inside run on every
     * evaluation.
     */
    private Specification<Transaction> buildSpecification(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            List<String> userIds,
            List<String> clientIds,
            List<TypeFilterOptionDTO> typeFilterOptions,
            List<PayementType> paymentTypes,
            String filter,
            Boolean isRecouvrement,
            List<String> factureIds,
            List<ColumnFilterDTO> columnFilters) {

        // The intersection cast makes the lambda object implement Serializable as well as
        // Specification.
        return (Specification<Transaction> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            predicates.add(cb.equal(root.get("structureId"), structureId));

            // Soft-deleted transactions never appear in this search.
            predicates.add(cb.isNull(root.get("deleteAt")));

            if (clientIds != null && !clientIds.isEmpty()) {
                predicates.add(root.get("receiverId").in(clientIds));
            }

            // A null flag means no constraint. False also matches rows whose isRecouvrement is
            // null, so rows that never set the flag count as direct.
            if (isRecouvrement != null) {
                if (isRecouvrement) {
                    predicates.add(cb.isTrue(root.get("isRecouvrement")));
                } else {
                    predicates.add(cb.or(
                            cb.isFalse(root.get("isRecouvrement")),
                            cb.isNull(root.get("isRecouvrement"))));
                }
            }

            if (userIds != null && !userIds.isEmpty()) {
                predicates.add(root.get("senderId").in(userIds));
            }

            if (paymentTypes != null && !paymentTypes.isEmpty()) {
                predicates.add(root.get("payementType").in(paymentTypes));
            }

            if (factureIds != null && !factureIds.isEmpty()) {
                predicates.add(root.get("factureId").in(factureIds));
            }

            // SQL BETWEEN includes both ends, so transactions created exactly at startDate or
            // endDate are included.
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));

            // hasText skips null, empty and whitespace-only filters. For filter "Abc", the pattern
            // "%abc%" is matched case-insensitively against comment, sender name and receiver
            // name.
            if (StringUtils.hasText(filter)) {
                Predicate commentPredicate = cb.like(cb.lower(root.get("comment")),
                        "%" + filter.toLowerCase() + "%");
                Predicate senderNamePredicate = cb.like(cb.lower(root.get("senderName")),
                        "%" + filter.toLowerCase() + "%");
                Predicate receiverNamePredicate = cb.like(cb.lower(root.get("receiverName")),
                        "%" + filter.toLowerCase() + "%");

                // Invoice references are matched in a separate query, and the resulting ids become
                // an IN clause on factureId.
                List<String> matchingFactureIds = factureRepository
                        .findByReferenceOrNoFactureContainingIgnoreCase(filter)
                        .stream()
                        .map(Facture::getId)
                        .toList();
                // An empty IN list is avoided. cb.disjunction() is an always-false OR with no
                // terms, so the other three text matches still decide the row.
                Predicate factureReferencePredicate = matchingFactureIds.isEmpty()
                        ? cb.disjunction()
                        : root.get("factureId").in(matchingFactureIds);

                // The text filter passes if any one field matches, but it is ANDed with every
                // other predicate.
                predicates.add(cb.or(commentPredicate, senderNamePredicate, receiverNamePredicate,
                        factureReferencePredicate));
            }

            // Column filters are appended last and combined with AND like the rest.
            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Each accepted column filter adds at most one predicate. Column names, including aliases such
     * as "vendeur" and "client", map to entity fields.
     */
    private void addColumnFilterPredicates(Root<Transaction> root, CriteriaBuilder cb, List<Predicate> predicates,
            List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        for (ColumnFilterDTO filter : columnFilters) {
            // Entries with a blank column or value are skipped silently instead of failing the
            // whole search.
            if (filter == null || filter.getColumn() == null || filter.getColumn().trim().isEmpty()
                    || filter.getValue() == null || filter.getValue().trim().isEmpty()) {
                continue;
            }
            String column = filter.getColumn().trim();
            String value = filter.getValue().trim();
            String operator = filter.getOperator();
            // Built once per entry but used only by the payementType fallback.
            String filterPattern = "%" + value.toLowerCase() + "%";

            // Date, text and number columns hand the operator to ColumnFilterUtils; the other
            // columns ignore the operator.
            switch (column) {
                case "createAt" ->
                    predicates.add(ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                case "senderName", "vendeur" ->
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("senderName"), value, operator));
                case "receiverName", "client" ->
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("receiverName"), value, operator));
                case "transactionType" ->
                    predicates.add(ColumnFilterUtils.textPredicate(cb, root.get("transactionType"), value, operator));
                // Upper-cases the value and tries an exact enum match first.
                case "payementType" -> {
                    try {
                        predicates.add(cb.equal(root.get("payementType"), PayementType.valueOf(value.toUpperCase())));
                    } catch (IllegalArgumentException e) {
                        // A value with no matching enum constant makes valueOf throw. The column
                        // is then compared as lowercased text containing the value, so partial
                        // input still narrows the results.
                        predicates.add(cb.like(cb.lower(root.get("payementType").as(String.class)), filterPattern));
                    }
                }
                case "montant" ->
                    predicates.add(ColumnFilterUtils.numberPredicate(cb, root.get("montant"), value, operator));
                // The value is treated as invoice reference text. With no matching invoices the
                // predicate is always false, so the page is empty.
                case "facture_ref", "factureId" -> {
                    List<String> matchingFactureIds = factureRepository
                            .findByReferenceOrNoFactureContainingIgnoreCase(value)
                            .stream()
                            .map(Facture::getId)
                            .toList();
                    if (matchingFactureIds.isEmpty()) {
                        predicates.add(cb.disjunction());
                    } else {
                        predicates.add(root.get("factureId").in(matchingFactureIds));
                    }
                }
                // Accepts words or booleans. "recouvrement" and "1" select recovery rows, while
                // "direct" and "0" select false-or-null rows. Text containing both keywords, or
                // neither, adds no predicate.
                case "statut", "isRecouvrement" -> {
                    String normalized = value.trim().toLowerCase();
                    boolean wantRecouvrement = normalized.contains("recouvre") || "true".equals(normalized)
                            || "1".equals(normalized);
                    boolean wantDirect = normalized.contains("direct") || "false".equals(normalized)
                            || "0".equals(normalized);
                    if (wantRecouvrement && !wantDirect) {
                        predicates.add(cb.isTrue(root.get("isRecouvrement")));
                    } else if (wantDirect && !wantRecouvrement) {
                        predicates.add(cb.or(cb.isFalse(root.get("isRecouvrement")), cb.isNull(root.get("isRecouvrement"))));
                    }
                }
                default -> {
                    // Colonne inconnue : ignorée.
                }
            }
        }
    }

    /**
     * Runs in a read-only transaction and returns a plain list, without paging or invoice
     * hydration.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Transaction> findVentesByChaineRacine(String rootId, String structureId) {
        if (rootId == null || rootId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la facture est requis");
        }
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Only rootId is trimmed. Deleted rows and rows from other structures are removed in
        // memory after the repository returns, and structureId must match exactly, untrimmed.
        return transactionRepository.findVentesByChaineRacine(rootId.trim()).stream()
                .filter(transaction -> transaction.getDeleteAt() == null)
                .filter(transaction -> structureId.equals(transaction.getStructureId()))
                .toList();
    }

}
