/*
 * Manages tasks held in a repository: creation with a generated reference, partial updates, soft
 * deletes, filtered paged listing and status counts. Listing and counting share one JPA
 * Specification built from the same filter arguments, so the counts describe the same rows as the
 * page. A status change on update triggers a WhatsApp message to the client. Each message is
 * composed into a template request, then either queued on the optional outbox or sent at once, and
 * a successful direct send is recorded through the completion service. Two scheduled jobs drive
 * reminders: a frequent one stores an in-app reminder for the employee the day before and sets
 * userReminderSend, and a daily one sends the client reminder; all the client WhatsApp senders
 * except the report one return early while userReminderSend is null.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.dto.OutboxTacheWhatsAppPayload;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppConfirmMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppRemindMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppReportMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsappDesertMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsappThankMessageTemplate;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.TacheNotificationType;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.services.ClientCrmService;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;
import com.pelralio.suite.store.services.TacheEquipementService;
import com.pelralio.suite.store.services.TacheNotificationCompletionService;
import com.pelralio.suite.store.services.TacheService;
import com.pelralio.suite.store.util.ColumnFilterUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class TacheServiceImpl implements TacheService {

    @Autowired
    private TacheRepository tacheRepository;

    @Autowired
    private EntityManager entityManager;

    /**
     * Creates and updates the equipment rows linked to a task; it is called only after the task
     * row is saved, so the task id exists.
     */
    @Autowired
    private TacheEquipementService tacheEquipementService;

    /**
     * Injected but not called anywhere in this class.
     */
    @Autowired
    private NotificationService notificationService;

    @Autowired
    private WhatsAppService whatsAppService;

    /**
     * Stores the employee-facing TASK_REMINDER messages written by
     * collectAndSaveNotificationsForTask and answers whether an active one already exists.
     */
    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    @Autowired
    private ClientCrmService clientCrmService;

    /**
     * Records that a given notification type was delivered for a task id; it is called only after
     * a direct WhatsApp send that succeeded, never after queuing.
     */
    @Autowired
    private TacheNotificationCompletionService tacheNotificationCompletionService;

    /**
     * Optional bean: when it is absent the field stays null and dispatchTacheNotification falls
     * back to sending synchronously inside the caller's thread and transaction.
     */
    @Autowired(required = false)
    private SyncMessageOutboxService syncMessageOutboxService;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public Tache createTache(Tache tache, List<Equipement> equipements) {
        if (tache == null) {
            throw new IllegalArgumentException("Les informations de la tâche sont requises");
        }
        if (tache.getStructureId() == null || tache.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // The reference and both timestamps are always overwritten, so values sent by the caller
        // for these fields are ignored.
        tache.setReference(generateReference());
        tache.setCreateAt(OffsetDateTime.now());
        tache.setUpdateAt(OffsetDateTime.now());

        // Saving first gives the task its id, which the equipment rows below need as their foreign
        // key.
        Tache savedTache = tacheRepository.save(tache);

        // A null or empty equipment list is allowed and simply creates no links.
        if (equipements != null && !equipements.isEmpty()) {
            tacheEquipementService.createTacheEquipementsFromEquipements(
                    equipements,
                    savedTache.getId(),
                    tache.getStructureId()
            );
        }

        return savedTache;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Tache updateTache(Tache tache, List<Equipement> equipements) {
        if (tache == null || tache.getId() == null || tache.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis pour la mise à jour");
        }

        // Soft-deleted tasks are treated as absent, so they cannot be updated.
        Optional<Tache> existingOpt = tacheRepository.findByIdAndDeleteAtIsNull(tache.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Tâche introuvable avec l'identifiant: " + tache.getId());
        }

        Tache existing = existingOpt.get();

        if (tache.getLabel() != null) {
            existing.setLabel(tache.getLabel());
        }
        if (tache.getDescription() != null) {
            existing.setDescription(tache.getDescription());
        }
        if (tache.getTacheStatus() != null) {
            existing.setTacheStatus(tache.getTacheStatus());
        }
        if (tache.getClientId() != null) {
            existing.setClientId(tache.getClientId());
        }
        if (tache.getEmployeAccountId() != null) {
            existing.setEmployeAccountId(tache.getEmployeAccountId());
        }
        // An update to ABANDONNE that leaves desertReason null sets the default text, but only
        // when no reason is stored yet.
        if (tache.getDesertReason() != null ) {
            existing.setDesertReason(tache.getDesertReason());}
        else if ("ABANDONNE".equals(tache.getTacheStatus()) && existing.getDesertReason() == null) {
            existing.setDesertReason("violation de notre politique commerciale");
        }

        // Sans statut fourni, la mise à jour passe par la branche par défaut
        switch (tache.getTacheStatus() == null ? "" : tache.getTacheStatus()) {
            case "EN_COURS":
                sendConfirmNotificationToCostumerWithWathsapp(existing);
                break;
            case "ABANDONNE":
                // Runs after the desert reason is resolved above, so the message carries either
                // the caller's reason or the default text.
                sendDesertNotificationToCostumerWithWathsapp(existing);
                break;
            case "TERMINE":
                sendThankNotificationToCostumerWithWathsapp(existing);
                break;
            case "A_VENIR":
                // Both dates are copied as given, including null, and only on this branch; a date
                // change under any other status is not stored.
                existing.setStartAt(tache.getStartAt());
                existing.setEndAt(tache.getEndAt());
                // The incoming object supplies only the label; client, structure and the new start
                // date come from the stored task, which already holds the dates set just above.
                sendReportNotificationToCostumersWithWhatsApp(tache, existing);
                break;
            default:
                log.info("mise a jour sans envoie d'un message");
        }

        // The messages above are dispatched before this save; in the direct-send path the
        // completion service marks the flag on its own, separate from the entity saved here.
        Tache updatedTache = tacheRepository.save(existing);

        // A follow-up is recorded on every save whose stored status is TERMINE and whose client id
        // is not blank, including repeat updates, unlike the thank message which is gated by its
        // flag.
        if ("TERMINE".equals(updatedTache.getTacheStatus())
                && updatedTache.getClientId() != null && !updatedTache.getClientId().isBlank()) {
            clientCrmService.recordFollowUp(updatedTache.getClientId(), ClientFollowUpType.TASK);
        }

        if (equipements != null && !equipements.isEmpty()) {
            // Uses the structureId carried by the incoming object, not the stored one.
            tacheEquipementService.updateTacheEquipementsFromEquipements(
                    equipements,
                    updatedTache.getId(),
                    tache.getStructureId()
            );
        }

        return updatedTache;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTache(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis pour la suppression");
        }

        // Looks up by plain id, so a task that is already soft-deleted is found again and gets a
        // fresh deleteAt.
        Optional<Tache> existingOpt = tacheRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Tâche introuvable avec l'identifiant: " + id);
        }

        Tache existing = existingOpt.get();
        existing.setDeleteAt(OffsetDateTime.now());

        tacheRepository.save(existing);
    }

    @Override
    public Optional<Tache> findTacheById(String id) {
        // A blank id throws instead of returning an empty Optional; an unknown or soft-deleted id
        // returns empty.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        return tacheRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<Tache> findAllTachesAdvanced(
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            String clientId,
            String employeAccountId,
            String tacheStatus,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable,
            List<ColumnFilterDTO> columnFilters) {

        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Specification<Tache> spec = buildSpecification(
                structureId,
                filter,
                clientId,
                employeAccountId,
                tacheStatus,
                startDate,
                endDate,
                columnFilters);

        // Default order is newest first by createAt; isAscending null or false gives descending
        // order for a custom column too.
        Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            // The sort key is passed through Utils.snakeToCamel so it can name the entity property
            // used by Sort.
            String normalizedSort = Utils.snakeToCamel(sortBy.trim());
            sort = Sort.by(isAscending != null && isAscending
                    ? Sort.Direction.ASC
                    : Sort.Direction.DESC, normalizedSort);
        }

        // Paging uses the page and size arguments; the Pageable argument takes no part in the
        // query.
        Pageable pageRequest = PageRequest.of(page, size, sort);
        return tacheRepository.findAll(spec, pageRequest);
    }

    @Override
    public ListFinancialStatsDTO getTacheListStats(String structureId, String filter, String clientId,
            String employeAccountId, String tacheStatus, OffsetDateTime startDate, OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Specification<Tache> spec = buildSpecification(structureId, filter, clientId, employeAccountId,
                tacheStatus, startDate, endDate, columnFilters);

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Object[]> query = cb.createQuery(Object[].class);
        Root<Tache> root = query.from(Tache.class);

        // The specification is applied to a hand-built aggregate query rather than through the
        // repository, so its predicate is added as the WHERE clause below.
        Predicate basePredicate = spec.toPredicate(root, query, cb);

        // Each row maps to 1 or 0 and SUM adds them; with three TERMINE, two EN_COURS and one
        // ABANDONNE row the result is 3 and 2.
        Expression<Long> effectueesExpr = cb.<Long>selectCase()
                .when(cb.equal(root.get("tacheStatus"), "TERMINE"), 1L)
                .otherwise(0L);

        Expression<Long> enAttenteExpr = cb.<Long>selectCase()
                .when(root.get("tacheStatus").in("A_VENIR", "EN_COURS"), 1L)
                .otherwise(0L);

        // SUM over zero matching rows yields null in SQL, so coalesce turns it into 0.
        query.multiselect(
                cb.coalesce(cb.sum(effectueesExpr), 0L),
                cb.coalesce(cb.sum(enAttenteExpr), 0L));

        if (basePredicate != null) {
            query.where(basePredicate);
        }

        Object[] result = entityManager.createQuery(query).getSingleResult();

        // Both counts are returned as doubles; for the example above the DTO gets 3.0 and 2.0.
        return new ListFinancialStatsDTO(
                toDouble(result[0]),
                toDouble(result[1]));
    }

    /**
     * Converts any Number from the aggregate result to double; null or a non-numeric value becomes
     * 0.
     */
    private static double toDouble(Object value) {
        if (value == null) {
            return 0d;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return 0d;
    }

    /**
     * Returns a lambda, so nothing is evaluated until the repository or the stats query calls it
     * with their own root and builder; all predicates are combined with AND.
     */
    private Specification<Tache> buildSpecification(
            String structureId,
            String filter,
            String clientId,
            String employeAccountId,
            String tacheStatus,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            List<ColumnFilterDTO> columnFilters) {
        return (root, query, cb) -> {

            List<Predicate> predicates = new ArrayList<>();

            // The structure and not-deleted conditions are always present, so results never mix
            // structures or include soft-deleted tasks.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // The search text is lowercased and wrapped in percent signs for a case-insensitive
            // contains match; "Vidange" becomes "%vidange%" and matches a row if label,
            // description or reference contains it.
            if (StringUtils.hasText(filter)) {
                Predicate labelPredicate = cb.like(
                        cb.lower(root.get("label")),
                        "%" + filter.toLowerCase() + "%");
                Predicate descriptionPredicate = cb.like(
                        cb.lower(root.get("description")),
                        "%" + filter.toLowerCase() + "%");
                Predicate referencePredicate = cb.like(
                        cb.lower(root.get("reference")),
                        "%" + filter.toLowerCase() + "%");
                predicates.add(cb.or(labelPredicate, descriptionPredicate, referencePredicate));
            }

            if (StringUtils.hasText(clientId)) {
                predicates.add(cb.equal(root.get("clientId"), clientId));
            }

            if (StringUtils.hasText(employeAccountId)) {
                predicates.add(cb.equal(root.get("employeAccountId"), employeAccountId));
            }

            if (StringUtils.hasText(tacheStatus)) {
                predicates.add(cb.equal(root.get("tacheStatus"), tacheStatus));
            }

            // startDate bounds the task start and endDate bounds the task end, so with both set a
            // task must lie wholly inside the window.
            if (startDate != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("startAt"), startDate));
            }

            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("endAt"), endDate));
            }

            addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Translates each column filter into one predicate appended to the shared list; unknown column
     * names are ignored by the default branch.
     */
    private void addColumnFilterPredicates(Root<Tache> root, CriteriaBuilder cb,
            List<Predicate> predicates, List<ColumnFilterDTO> columnFilters) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        Join<Tache, Client> clientJoin = null;
        Join<Tache, com.pelralio.suite.store.models.UserAccount> employeJoin = null;

        for (ColumnFilterDTO columnFilter : columnFilters) {
            // Entries with a blank column or blank value are skipped instead of rejected.
            if (columnFilter == null
                    || columnFilter.getColumn() == null || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String value = columnFilter.getValue().trim();
            // The operator is passed on without trimming or checks; its meaning is decided by
            // ColumnFilterUtils.
            String operator = columnFilter.getOperator();

            switch (column) {
                case "reference" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("reference"), value, operator));
                case "label" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("label"), value, operator));
                case "description" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("description"), value, operator));
                case "tacheStatus" -> predicates.add(
                        ColumnFilterUtils.textPredicate(cb, root.get("tacheStatus"), value, operator));
                case "startAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("startAt"), value, operator));
                case "endAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("endAt"), value, operator));
                case "createAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("createAt"), value, operator));
                case "updateAt" -> predicates.add(
                        ColumnFilterUtils.datePredicate(cb, root.get("updateAt"), value, operator));
                // Both names filter on the joined client's nomComplet, not on the raw client id.
                case "clientId", "client" -> {
                    // The join is made once per query and reused, so several client filters do not
                    // add duplicate joins.
                    if (clientJoin == null) {
                        clientJoin = root.join("client", JoinType.LEFT);
                    }
                    predicates.add(
                            ColumnFilterUtils.textPredicate(cb, clientJoin.get("nomComplet"), value, operator));
                }
                // Matches the employee by first name, last name, or the full name built as first
                // name, space, last name; with first name A and last name B the value "A B"
                // matches only through the concatenation.
                case "firstName" -> {
                    if (employeJoin == null) {
                        employeJoin = root.join("employeAccount", JoinType.LEFT);
                    }
                    predicates.add(cb.or(
                            ColumnFilterUtils.textPredicate(cb, employeJoin.get("firstName"), value, operator),
                            ColumnFilterUtils.textPredicate(cb, employeJoin.get("lastName"), value, operator),
                            ColumnFilterUtils.textPredicate(
                                    cb,
                                    cb.concat(
                                            cb.concat(cb.coalesce(employeJoin.get("firstName"), ""), " "),
                                            cb.coalesce(employeJoin.get("lastName"), "")),
                                    value,
                                    operator)));
                }
                default -> {
                }
            }
        }
    }

    /**
     * Sends the rescheduling message; unlike the other three senders it checks neither
     * userReminderSend nor an already-sent flag, so each A_VENIR update dispatches again for a
     * live task with a client.
     */
    public void sendReportNotificationToCostumersWithWhatsApp(Tache tache, Tache existingTache) {
        if (existingTache.getDeleteAt() != null || existingTache.getClient() == null) {
            return;
        }

        WhatsAppTemplateRequest request = buildReportNotificationRequest(
                existingTache.getClient().getNomComplet(),
                existingTache.getStructure().getName(),
                formateDate(existingTache.getStartAt()),
                formatTime(existingTache.getStartAt()),
                tache.getLabel(),
                existingTache.getStructure().getAdresse(),
                existingTache.getClient().getTelephone());
        dispatchTacheNotification(existingTache, TacheNotificationType.REPORT, request);
    }

    @Override
    public void sendDesertNotificationToCostumerWithWathsapp(Tache tache) {
        if (tache.getDeleteAt() != null || tache.getUserReminderSend() == null
                || tache.getDesertNotificationSend()) {
            return;
        }

        WhatsAppTemplateRequest request = buildDesertNotificationRequest(
                tache.getClient().getNomComplet(),
                formateDate(tache.getStartAt()),
                tache.getDesertReason(),
                formatTime(tache.getStartAt()),
                tache.getStructure().getName(),
                tache.getStructure().getAdresse(),
                tache.getLabel(),
                tache.getClient().getTelephone());
        dispatchTacheNotification(tache, TacheNotificationType.DESERT, request);
    }

    @Override
    public void sendThankNotificationToCostumerWithWathsapp(Tache tache) {
        if (tache.getDeleteAt() != null || tache.getUserReminderSend() == null
                || tache.getFinishedNotificationSend()) {
            return;
        }

        WhatsAppTemplateRequest request = buildThankNotificationRequest(
                tache.getClient().getNomComplet(),
                tache.getStructure().getName(),
                tache.getStructure().getAdresse(),
                tache.getClient().getTelephone());
        dispatchTacheNotification(tache, TacheNotificationType.THANK, request);
    }

    @Override
    public void sendConfirmNotificationToCostumerWithWathsapp(Tache tache) {
        if (tache.getDeleteAt() != null || tache.getUserReminderSend() == null
                || tache.getConfirmNotificationSend()) {
            return;
        }

        WhatsAppTemplateRequest request = buildConfirmNotificationRequest(
                tache.getClient().getNomComplet(),
                formatTime(tache.getStartAt()),
                tache.getStructure().getName(),
                formateDate(tache.getStartAt()),
                tache.getStructure().getAdresse(),
                tache.getLabel(),
                tache.getClient().getTelephone());
        dispatchTacheNotification(tache, TacheNotificationType.CONFIRM, request);
    }

    /**
     * Single exit point for every WhatsApp task message; a null request means composition failed
     * and nothing is sent or recorded.
     */
    private void dispatchTacheNotification(
            Tache tache,
            TacheNotificationType type,
            WhatsAppTemplateRequest request) {
        if (request == null) {
            return;
        }
        if (syncMessageOutboxService != null) {
            // In the outbox path the sent flag is not marked here; the payload carries task id and
            // type so marking can happen when the queued message is processed.
            syncMessageOutboxService.enqueueWhatsAppTacheNotification(
                    OutboxTacheWhatsAppPayload.builder()
                            .structureId(tache.getStructureId())
                            .tacheId(tache.getId())
                            .notificationType(type)
                            .request(request)
                            .build());
            log.info("{} mise en file pour la tâche {}", type.getReminderLabel(), tache.getId());
        } else {
            sendTacheNotificationNow(tache, type, request);
        }
    }

    /**
     * Sends synchronously and marks the notification sent only on a successful response, so a
     * thrown error, a null response or a rejection leaves the flag unset and a later update or run
     * can retry.
     */
    private void sendTacheNotificationNow(
            Tache tache,
            TacheNotificationType type,
            WhatsAppTemplateRequest request) {
        MessagingResponse response;
        try {
            response = whatsAppService.sendTemplatedMessage(request);
        } catch (Exception e) {
            log.error("Erreur lors de l'envoi de la notification {} par WhatsApp à: {}",
                    type.getReminderLabel(), request.getTo(), e);
            return;
        }

        if (response != null && response.isSuccess()) {
            tacheNotificationCompletionService.markNotificationSent(tache.getId(), type);
        } else {
            log.error("Notification {} refusée par WhatsApp pour {}: {}",
                    type.getReminderLabel(), request.getTo(),
                    response == null ? "réponse absente" : response.getErrorDetails());
        }
    }

    /**
     * Runs daily at 09:00 UTC and sends the client reminder for tasks starting on the next
     * calendar day.
     */
    @Scheduled(cron = "0 0 9 * * ?", zone = "UTC")
    @Transactional(rollbackFor = Exception.class)
    public void sendRemindNotificationToCostumerWithWathsapp() {
        // Loads every task of every structure, including deleted ones, which the loop below
        // filters out.
        List<Tache> taches = tacheRepository.findAll();

        if (taches.isEmpty()) {
            return;
        }

        for (Tache tache : taches) {
            OffsetDateTime now = OffsetDateTime.now();
            // Counts calendar days between today and the start date, each in its own offset; a
            // start tomorrow at any hour gives 1, while a null start gives 0 and is skipped.
            long daysUntil = ChronoUnit.DAYS.between(now.toLocalDate(),
                    tache.getStartAt() == null ? now.toLocalDate() : tache.getStartAt().toLocalDate());

            // Only a live task whose employee reminder step ran, whose client reminder is not yet
            // sent and that starts tomorrow gets a message.
            if (tache.getDeleteAt() != null || tache.getUserReminderSend() == null
                    || tache.getCostumerReminderSend() || daysUntil != 1) {
                continue;
            }

            WhatsAppTemplateRequest reminderRequest = buildReminderNotificationRequest(
                    tache.getClient().getNomComplet(),
                    formatTime(tache.getStartAt()),
                    tache.getStructure().getName(),
                    tache.getStructure().getAdresse(),
                    tache.getLabel(),
                    tache.getClient().getTelephone());
            dispatchTacheNotification(tache, TacheNotificationType.REMINDER, reminderRequest);
        }
    }

    /**
     * Runs every 30 seconds after the previous run finishes, starting one second after startup,
     * and creates the employee's in-app reminder for tasks starting tomorrow.
     */
    @Scheduled(fixedDelay = 30000, initialDelay = 1000)
    @Transactional(rollbackFor = Exception.class)
    public void collectAndSaveNotificationsForTask() {
        // Bounds are UTC midnight of tomorrow and of the day after, so "tomorrow" here is the UTC
        // calendar day.
        OffsetDateTime tomorrowStart = OffsetDateTime.now(ZoneOffset.UTC)
                .plusDays(1)
                .truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime dayAfterTomorrowStart = tomorrowStart.plusDays(1);
        List<Tache> taches = tacheRepository.findTasksToNotifyForUserReminder(
                tomorrowStart, dayAfterTomorrowStart);

        if (taches.isEmpty()) {
            return;
        }

        for (Tache tache : taches) {
            // Without an employee there is no recipient, so the task is skipped and its flag stays
            // unset.
            if (!StringUtils.hasText(tache.getEmployeAccountId())) {
                log.warn("Notification ignorée pour la tâche {}: employeAccountId absent", tache.getId());
                continue;
            }

            // When an active reminder already exists, the flag is set without writing a second
            // message.
            if (notificationMessageRepository.existsActiveReminderForTask(
                    tache.getId(), tache.getEmployeAccountId(), "TASK_REMINDER")) {
                tache.setUserReminderSend(true);
                tacheRepository.save(tache);
                continue;
            }

            NotificationMessage notificationMessage = new NotificationMessage();
            notificationMessage.setSection_id(tache.getId());
            notificationMessage.setApiObjetId(UUID.randomUUID().toString());
            notificationMessage.setLabel(tache.getLabel());
            notificationMessage.setStructureId(tache.getStructureId());
            notificationMessage.setType("TASK_REMINDER");
            notificationMessage.setUserId(tache.getEmployeAccountId());
            // The sender is the account that created the task, or the employee itself when no
            // creator is recorded.
            notificationMessage.setSenderId(StringUtils.hasText(tache.getCreateAccountId())
                    ? tache.getCreateAccountId()
                    : tache.getEmployeAccountId());
            notificationMessage.setSubtitle(tache.getLabel());
            notificationMessage.setTitle("Rappel de tâche");
            notificationMessage.setContent(buildReminderMessage(tache));

            notificationMessageRepository.save(notificationMessage);

            // Setting userReminderSend also unlocks the client WhatsApp senders, which return
            // early while this flag is null.
            tache.setUserReminderSend(true);
            tacheRepository.save(tache);

            log.info("Notification J-1 enregistrée pour la tâche {}", tache.getId());
        }
    }

    /**
     * Builds references of the form T-, an eight-digit date, a dash and a five-digit number from
     * 10000 to 99999; the date uses the system default zone and uniqueness is not checked here.
     */
    private String generateReference() {
        String prefix = "T";

        String date = LocalDate.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000);

        return prefix + "-" + date + "-" + randomNumber;
    }

    /**
     * Each builder below wraps one template's data into a send request; any exception while
     * building is logged and turned into null, which dispatchTacheNotification treats as nothing
     * to send.
     */
    private WhatsAppTemplateRequest buildReminderNotificationRequest(String costumerName, String hour,
            String structureName, String structureAdresse, String tacheLabel, String phoneNumber) {

        try {

            WhatsAppRemindMessageTemplate template = WhatsAppRemindMessageTemplate.builder()
                    .costumerName(costumerName)
                    .hour(hour)
                    .structureName(structureName)
                    .structureAdresse(structureAdresse)
                    .tacheLabel(tacheLabel)
                    .build();

            return WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

        } catch (Exception e) {
            log.error("Erreur lors de la composition du message de rappel WhatsApp à: {}", phoneNumber, e);
            return null;
        }
    }

    private WhatsAppTemplateRequest buildConfirmNotificationRequest(String costumerName, String hour,
            String structureName, String date, String structureAdresse, String tacheLabel, String phoneNumber) {

        try {

            WhatsAppConfirmMessageTemplate template = WhatsAppConfirmMessageTemplate.builder()
                    .costumerName(costumerName)
                    .hour(hour)
                    .date(date)
                    .structureName(structureName)
                    .structureAdresse(structureAdresse)
                    .tacheLabel(tacheLabel)
                    .build();

            return WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

        } catch (Exception e) {
            log.error("Erreur lors de la composition de la confirmation WhatsApp à: {}", phoneNumber, e);
            return null;
        }
    }

    private WhatsAppTemplateRequest buildThankNotificationRequest(
            String costumerName, String structureName, String structureAdresse, String phoneNumber) {

        try {

            WhatsappThankMessageTemplate template = WhatsappThankMessageTemplate.builder()
                    .customerName(costumerName)
                    .structureName(structureName)
                    .structureAddress(structureAdresse)
                    .build();

            return WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

        } catch (Exception e) {
            log.error("Erreur lors de la composition du message de remerciement WhatsApp à: {}", phoneNumber, e);
            return null;
        }
    }

    private WhatsAppTemplateRequest buildReportNotificationRequest(String costumerName,
            String structureName, String newDate, String newHour, String tacheLabel, String structureAdresse,
            String phoneNumber) {

        try {

            WhatsAppReportMessageTemplate template = WhatsAppReportMessageTemplate.builder()
                    .costumerName(costumerName)
                    .structureName(structureName)
                    .newDate(newDate)
                    .newHour(newHour)
                    .tacheLabel(tacheLabel)
                    .structureAdresse(structureAdresse)
                    .build();

            return WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

        } catch (Exception e) {
            log.error("Erreur lors de la composition du message de report WhatsApp à: {}", phoneNumber, e);
            return null;
        }
    }

    private WhatsAppTemplateRequest buildDesertNotificationRequest(
            String customerName,
            String date,
            String desertReason,
            String hour,
            String structureName,
            String structureAddress,
            String tacheLabel,
            String phoneNumber) {

        try {

            WhatsappDesertMessageTemplate template = WhatsappDesertMessageTemplate.builder()
                    .customerName(customerName)
                    .hour(hour)
                    .structureName(structureName)
                    .tacheLabel(tacheLabel)
                    .date(date)
                    .desertReason(desertReason)
                    .structureAddress(structureAddress)
                    .build();

            return WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

        } catch (Exception e) {
            log.error("Erreur lors de la composition du message d'abandon WhatsApp à: {}", phoneNumber, e);
            return null;
        }
    }

    /**
     * Composes the in-app reminder text; with employee A B, no client name, label Vidange and a
     * start at 14:05 it gives "Mme/Mr A B," then a blank line, "vous avez un rendez-vous demain
     * avec Mme/Mr le client", "Objet : Vidange" and "a  14:05".
     */
    private String buildReminderMessage(Tache tache) {
        StringBuilder message = new StringBuilder();

        message.append("Mme/Mr ");
        UserAccount employe = tache.getEmployeAccount();
        // With no employee the greeting is just "Mme/Mr ," and missing parts of the name are left
        // out.
        if (employe != null) {
            if (StringUtils.hasText(employe.getFirstName())) {
                message.append(employe.getFirstName()).append(" ");
            }
            if (StringUtils.hasText(employe.getLastName())) {
                message.append(employe.getLastName());
            }
        }
        message.append(",\n\n");

        String clientName = "le client";
        Client client = tache.getClient();
        if (client != null && StringUtils.hasText(client.getNomComplet())) {
            clientName = client.getNomComplet();
        }

        message.append("vous avez un rendez-vous demain avec Mme/Mr ").append(clientName).append("\n");

        if (StringUtils.hasText(tache.getLabel())) {
            message.append("Objet : ").append(tache.getLabel()).append("\n");
        }

        if (tache.getStartAt() != null) {
            message.append("a  ").append(formatTime(tache.getStartAt())).append("\n");
        }

        return message.toString();
    }

    /**
     * Formats hour and minute zero-padded in the value's own offset, so 9:05 gives "09:05"; null
     * gives an empty string so templates still receive text.
     */
    private String formatTime(OffsetDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        return String.format("%02d:%02d",
                dateTime.getHour(),
                dateTime.getMinute());
    }

    /**
     * Formats as day, month and four-digit year separated by slashes, in the value's own offset;
     * null gives an empty string.
     */
    private String formateDate(OffsetDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }

        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
                .ofPattern("dd/MM/yyyy");

        return dateTime.format(formatter);
    }
}
