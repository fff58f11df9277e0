/*
 * Manages expense records (Depense) per structure. It covers creation, the moves between pending,
 * approved and rejected, soft deletion, and paged or summed queries. Approve, reject and update
 * all load the row through lockDepense and read its state through normalizeState, which treats a
 * missing state as pending. When an expense is approved, on create or on approve,
 * triggerComptaForDepense checks it and may publish a DepenseValidee event for accounting. The
 * class-level @Transactional runs each public method in one transaction, so whatever
 * findByIdForUpdate holds lasts until the method returns.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.DepenseRepository;
import com.pelralio.suite.store.services.DepenseService;
import com.pelralio.suite.store.services.compta.ComptaAutoEvents;
import com.pelralio.suite.store.specifications.DepenseSpecification;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class DepenseServiceImpl implements DepenseService {

    @Autowired
    private DepenseRepository depenseRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private ClientRepository clientRepository;

    /**
     * Used only by getDepenseListStats, which builds its criteria query by hand to sum amounts in
     * the database.
     */
    @Autowired
    private EntityManager entityManager;

    @Override
    public Depense createDepense(Depense depense) {
        // A blank id such as "  " is rejected the same way as null, because the value is trimmed
        // before the emptiness check.
        if (depense.getStructureId() == null || depense.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // The two timestamps come from separate now() calls, so they can differ by a few
        // microseconds.
        depense.setCreateAt(OffsetDateTime.now());
        depense.setUpdateAt(OffsetDateTime.now());
        // A caller may supply VALIDE directly, which skips the approval flow and goes straight to
        // the accounting check after saving.
        if (depense.getDepenseState() == null) {
            depense.setDepenseState(DemandeDepenseState.EN_ATTENTTE);
        }
        Depense saved = depenseRepository.save(depense);
        // The check runs on the saved entity, so the published event carries the id the repository
        // assigned.
        if (saved.getDepenseState() == DemandeDepenseState.VALIDE) {
            triggerComptaForDepense(saved);
        }
        return saved;
    }

    /**
     * Approuve une dépense sous verrou, uniquement depuis EN_ATTENTTE.
     */
    @Override
    public Depense approuverDepense(String id, String validateByAccountId) {
        // The validator is checked before lockDepense, so bad input never takes the row lock.
        if (validateByAccountId == null || validateByAccountId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du valideur est requis");
        }
        Depense existing = lockDepense(id);
        DemandeDepenseState state = normalizeState(existing.getDepenseState());

        // Repeating an approval with the same validator returns the row unchanged and publishes no
        // second accounting event; a different validator gets an exception instead.
        if (state == DemandeDepenseState.VALIDE) {
            if (validateByAccountId.equals(existing.getValidateByAccountId())) {
                return existing;
            }
            throw new IllegalStateException("Cette dépense est déjà approuvée. Elle ne peut plus être approuvée une seconde fois.");
        }
        // Every state other than pending, including REGETE, ends here, so a rejected expense can
        // never be approved.
        if (state != DemandeDepenseState.EN_ATTENTTE) {
            throw new IllegalStateException("Cette dépense n'est plus en attente. Elle ne peut plus être approuvée.");
        }

        existing.setDepenseState(DemandeDepenseState.VALIDE);
        existing.setValidateByAccountId(validateByAccountId.trim());
        existing.setUpdateAt(OffsetDateTime.now());

        // The accounting event is published only after the new state and validator are saved, and
        // it carries just the expense id.
        Depense saved = depenseRepository.save(existing);
        triggerComptaForDepense(saved);
        return saved;
    }

    /**
     * Refuse une dépense sous verrou, uniquement depuis EN_ATTENTTE.
     */
    @Override
    public Depense rejeterDepense(String id) {
        // Rejection takes no validator id, and the lock and soft-delete checks still apply.
        Depense existing = lockDepense(id);
        DemandeDepenseState state = normalizeState(existing.getDepenseState());

        // Rejecting an already rejected expense is a no-op that returns the current row.
        if (state == DemandeDepenseState.REGETE) {
            return existing;
        }
        // Only a pending or null state may be rejected; any other state throws.
        if (state != DemandeDepenseState.EN_ATTENTTE) {
            throw new IllegalStateException("Cette dépense est déjà approuvée. Elle ne peut plus être refusée.");
        }

        existing.setDepenseState(DemandeDepenseState.REGETE);
        // The validator is cleared, so a rejected expense never keeps a validator id.
        existing.setValidateByAccountId(null);
        existing.setUpdateAt(OffsetDateTime.now());

        return depenseRepository.save(existing);
    }

    @Override
    public Page<Depense> findAllByPaiementFournisseur(String structureId, String paiementFournisseurId, Pageable pageable) {
        return depenseRepository.findAllByStructureIdAndPaymentFournisseurIdAndDeleteAtIsNull(
                structureId, paiementFournisseurId, pageable);
    }

    @Override
    public Depense updateDepense(Depense depense) {
        if (depense.getId() == null || depense.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la dépense est requis pour la mise à jour");
        }
        // Locking also confirms that the row exists and is not soft-deleted before the caller's
        // copy overwrites it.
        Depense existingDepense = lockDepense(depense.getId());
        DemandeDepenseState currentState = normalizeState(existingDepense.getDepenseState());
        DemandeDepenseState requestedState = depense.getDepenseState();
        // Update cannot change the state. For example, stored EN_ATTENTTE with requested VALIDE
        // logs a warning and saves EN_ATTENTTE, and no accounting event is published; approval
        // must go through approuverDepense.
        if (requestedState != null && requestedState != currentState) {
            log.warn("[Depense] Changement de statut ignoré pour {} : {} -> {}.",
                    depense.getId(), currentState, requestedState);
        }
        // A null stored state is written back as EN_ATTENTTE here, because currentState has been
        // normalized.
        depense.setDepenseState(currentState);
        depense.setValidateByAccountId(existingDepense.getValidateByAccountId());
        depense.setUpdateAt(OffsetDateTime.now());
        // The caller's object is saved, so every field other than state, validator and updateAt
        // comes from the caller as given, createAt and deleteAt included.
        return depenseRepository.save(depense);
    }

    /**
     * A missing id throws EntityNotFoundException, while a soft-deleted row throws
     * IllegalStateException. The lookup goes through findByIdForUpdate rather than findById.
     */
    private Depense lockDepense(String id) {
        Depense existing = depenseRepository.findByIdForUpdate(id)
                .orElseThrow(() -> new EntityNotFoundException("Dépense non trouvée avec l'ID: " + id));
        if (existing.getDeleteAt() != null) {
            throw new IllegalStateException("Cette dépense a été supprimée.");
        }
        return existing;
    }

    /**
     * Rows with no stored state behave as pending in every state check.
     */
    private static DemandeDepenseState normalizeState(DemandeDepenseState state) {
        return state == null ? DemandeDepenseState.EN_ATTENTTE : state;
    }

    /**
     * Each failed check logs a warning and returns, so the approval itself still succeeds, only
     * without an accounting event.
     */
    private void triggerComptaForDepense(Depense depense) {
        if (depense.getStructureId() == null || depense.getStructureId().trim().isEmpty()) {
            log.warn("[Compta] Dépense {} non comptabilisée : structureId manquant.", depense.getId());
            return;
        }
        // A supplier payment id lifts the category requirement. A row with paymentFournisseurId
        // "p1" and no category is published, while the same row without "p1" is skipped.
        boolean reglementFournisseur = depense.getPaymentFournisseurId() != null
                && !depense.getPaymentFournisseurId().trim().isEmpty();
        if (!reglementFournisseur
                && (depense.getCategoryId() == null || depense.getCategoryId().trim().isEmpty())) {
            log.warn("[Compta] Dépense {} non comptabilisée : categoryId manquant.", depense.getId());
            return;
        }
        // Amounts that are null, zero or negative are skipped. For example, 0 logs a warning and
        // publishes nothing.
        if (depense.getSommeDepense() == null || depense.getSommeDepense() <= 0) {
            log.warn("[Compta] Dépense {} non comptabilisée : sommeDepense doit être > 0.", depense.getId());
            return;
        }
        eventPublisher.publishEvent(new ComptaAutoEvents.DepenseValidee(depense.getId()));
    }

    @Override
    public void deleteDepense(String id) {
        // Soft delete only sets deleteAt. The lookup does not filter out deleted rows, so deleting
        // twice stamps a new time, and no lock is taken here.
        Depense depense = depenseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Dépense non trouvée avec l'ID: " + id));
        depense.setDeleteAt(OffsetDateTime.now());
        depenseRepository.save(depense);
    }

    @Override
    public Optional<Depense> getDepenseById(String id) {
        // Soft-deleted rows are excluded, and the client is attached only when a record is found.
        Optional<Depense> depenseOpt = depenseRepository.findByIdAndDeleteAtIsNull(id);
        depenseOpt.ifPresent(this::hydrateClient);
        return depenseOpt;
    }

    @Override
    public Page<Depense> findAllDepenses(String structureId, Pageable pageable) {
        // Pages from this method and the other plain repository finders are returned without
        // attaching clients.
        return depenseRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCommandeId(String commandeId, String structureId, Pageable pageable) {
        return depenseRepository.findAllByCommandeIdAndStructureIdAndDeleteAtIsNull(commandeId, structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable,
            String filter,
            List<String> userIds,
            List<String> categoryIds,
            List<String> clientIds,
            List<String> depenseStates,
            List<ColumnFilterDTO> columnFilters) {
        // getDepenseListStats builds the same specification, so its totals cover exactly the rows
        // this list can page through.
        Specification<Depense> spec = DepenseSpecification.findByDateRangeWithFilters(
                structureId,
                startDate,
                endDate,
                filter,
                userIds,
                categoryIds,
                clientIds,
                depenseStates,
                columnFilters);
        Page<Depense> page = depenseRepository.findAll(spec, pageable);
        // Clients are attached only for the rows of the current page, after paging has been
        // applied.
        hydrateClients(page.getContent());
        return page;
    }

    @Override
    public ListFinancialStatsDTO getDepenseListStats(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String filter,
            List<String> userIds,
            List<String> categoryIds,
            List<String> clientIds,
            List<String> depenseStates,
            List<ColumnFilterDTO> columnFilters) {
        Specification<Depense> spec = DepenseSpecification.findByDateRangeWithFilters(
                structureId,
                startDate,
                endDate,
                filter,
                userIds,
                categoryIds,
                clientIds,
                depenseStates,
                columnFilters);

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Object[]> query = cb.createQuery(Object[].class);
        Root<Depense> root = query.from(Depense.class);
        // The specification may return null when there is nothing to filter on, which the where
        // step below accounts for.
        Predicate basePredicate = spec.toPredicate(root, query, cb);

        // Every state other than EN_ATTENTTE counts toward the first total, including REGETE. Rows
        // with a null state fall into neither total, because SQL comparisons with null are not
        // true. For example, 100 VALIDE, 40 EN_ATTENTTE and 10 REGETE give 110 and 40.
        Expression<Double> totalDepenseExpr = cb.<Double>selectCase()
                .when(cb.notEqual(root.get("depenseState"), DemandeDepenseState.EN_ATTENTTE), root.get("sommeDepense"))
                .otherwise(0.0);
        Expression<Double> totalEnAttenteExpr = cb.<Double>selectCase()
                .when(cb.equal(root.get("depenseState"), DemandeDepenseState.EN_ATTENTTE), root.get("sommeDepense"))
                .otherwise(0.0);

        // coalesce turns the null sum of an empty match into 0.0.
        query.multiselect(
                cb.coalesce(cb.sum(totalDepenseExpr), 0.0),
                cb.coalesce(cb.sum(totalEnAttenteExpr), 0.0));

        if (basePredicate != null) {
            query.where(basePredicate);
        }

        Object[] result = entityManager.createQuery(query).getSingleResult();
        return new ListFinancialStatsDTO(toDouble(result[0]), toDouble(result[1]));
    }

    /**
     * Any Number is widened to double; null and non-numeric values count as 0.0.
     */
    private static double toDouble(Object value) {
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        return 0.0;
    }

    /**
     * Distinct non-blank client ids are loaded with one findAllById call instead of one query per
     * row.
     */
    private void hydrateClients(List<Depense> depenses) {
        if (depenses == null || depenses.isEmpty()) {
            return;
        }
        List<String> clientIds = depenses.stream()
                .map(Depense::getClientId)
                .filter(id -> id != null && !id.trim().isEmpty())
                .distinct()
                .collect(Collectors.toList());
        if (clientIds.isEmpty()) {
            return;
        }
        Map<String, Client> clientsById = new HashMap<>();
        for (Client client : clientRepository.findAllById(clientIds)) {
            clientsById.put(client.getId(), client);
        }
        for (Depense depense : depenses) {
            String clientId = depense.getClientId();
            if (clientId == null || clientId.trim().isEmpty()) {
                continue;
            }
            // A client id with no matching client leaves the expense's client set to null.
            depense.setClient(clientsById.get(clientId));
        }
    }

    /**
     * Single-record version of hydrateClients, using one findById; an id with no match leaves the
     * client untouched.
     */
    private void hydrateClient(Depense depense) {
        if (depense == null) {
            return;
        }
        String clientId = depense.getClientId();
        if (clientId == null || clientId.trim().isEmpty()) {
            return;
        }
        clientRepository.findById(clientId).ifPresent(depense::setClient);
    }

    @Override
    public Page<Depense> findAllDepensesByTypeAndCreateDateBetween(String depenseType, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByTypeAndCreateDateBetween(depenseType, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCreateDateBetweenByState(DemandeDepenseState depenseState, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByStateAndCreateDateBetween(depenseState, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCreateDateBetweenByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByStateAndAccountAndCreateDateBetween(depenseState, neededByAccountId, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByUpdateDateBetweenByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByStateAndAccountAndUpdateDateBetween(depenseState, neededByAccountId, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByDepenseType(String depenseType, String structureId, Pageable pageable) {
        return depenseRepository.findAllByDepenseTypeAndStructureIdAndDeleteAtIsNull(depenseType, structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByNeededByAccountId(String neededByAccountId, String structureId, Pageable pageable) {
        return depenseRepository.findAllByNeededByAccountIdAndStructureIdAndDeleteAtIsNull(neededByAccountId, structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByValidateByAccountId(String validateByAccountId, String structureId, Pageable pageable) {
        return depenseRepository.findAllByValidateByAccountIdAndStructureIdAndDeleteAtIsNull(validateByAccountId, structureId, pageable);
    }

}
