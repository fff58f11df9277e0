/*
 * Records, at most once per task and notification kind, that a notification was sent.
 * markNotificationSent finds the non-deleted task and stops if the matching flag is already set.
 * Otherwise it sets the flag, saves the task and appends a ReminderNotification history row copied
 * from the task. isAlreadyFlagged and applyFlag hold the same type-to-flag mapping and must change
 * together. Invalid input and missing tasks end the call without an exception.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ReminderNotification;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.models.enums.TacheNotificationType;
import com.pelralio.suite.store.repositories.ReminderNotificationRepository;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.services.TacheNotificationCompletionService;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de complétion des notifications de tâche envoyées.
 *
 * La correspondance "type de notification → flag booléen" est centralisée ici.
 */
@Slf4j
@Service
public class TacheNotificationCompletionServiceImpl implements TacheNotificationCompletionService {

    private final TacheRepository tacheRepository;
    private final ReminderNotificationRepository reminderNotificationRepository;

    public TacheNotificationCompletionServiceImpl(TacheRepository tacheRepository,
                                                   ReminderNotificationRepository reminderNotificationRepository) {
        this.tacheRepository = tacheRepository;
        this.reminderNotificationRepository = reminderNotificationRepository;
    }

    @Override
    @Transactional
    public void markNotificationSent(String tacheId, TacheNotificationType type) {
        // Returns silently rather than throwing, so callers get no signal that nothing was
        // recorded.
        if (tacheId == null || tacheId.isBlank() || type == null) {
            return;
        }

        Optional<Tache> tacheOpt = tacheRepository.findByIdAndDeleteAtIsNull(tacheId);
        if (tacheOpt.isEmpty()) {
            log.warn("Notification {} envoyée mais tâche {} introuvable : comptabilisation ignorée", type, tacheId);
            return;
        }

        Tache tache = tacheOpt.get();

        // Makes repeated calls idempotent. Because CONFIRM and REPORT share one flag, a REPORT
        // after a CONFIRM for the same task is skipped and not added to the history.
        if (isAlreadyFlagged(tache, type)) {
            log.debug("Notification {} déjà comptabilisée pour la tâche {}", type, tacheId);
            return;
        }

        applyFlag(tache, type);
        tacheRepository.save(tache);

        // Historise la notification envoyée
        var reminderNotification = new ReminderNotification();
        // Each history row gets a fresh random identifier, while label, structure and client are
        // copied from the task as it is now.
        reminderNotification.setApiObjetId(UUID.randomUUID().toString());
        reminderNotification.setLabel(tache.getLabel());
        reminderNotification.setStructureId(tache.getStructureId());
        reminderNotification.setType(type.getReminderLabel());
        reminderNotification.setClientId(tache.getClientId());
        reminderNotificationRepository.save(reminderNotification);

        log.info("{} envoyée et comptabilisée pour la tâche {}", type.getReminderLabel(), tacheId);
    }

    /**
     * Vérifie si la notification correspondant à ce type a déjà été comptabilisée.
     * CONFIRM et REPORT partagent le même flag confirmNotificationSend.
     */
    private boolean isAlreadyFlagged(Tache tache, TacheNotificationType type) {
        // A switch expression over the enum must cover every constant, so adding a
        // TacheNotificationType without a case here stops compilation.
        return switch (type) {
            case CONFIRM, REPORT -> Boolean.TRUE.equals(tache.getConfirmNotificationSend());
            case DESERT          -> Boolean.TRUE.equals(tache.getDesertNotificationSend());
            case THANK           -> Boolean.TRUE.equals(tache.getFinishedNotificationSend());
            case REMINDER        -> Boolean.TRUE.equals(tache.getCostumerReminderSend());
        };
    }

    /**
     * This statement switch has no such check: a type missing here would set no flag, yet the task
     * would still be saved and the row added to the history.
     */
    private void applyFlag(Tache tache, TacheNotificationType type) {
        switch (type) {
            case CONFIRM, REPORT -> tache.setConfirmNotificationSend(true);
            case DESERT          -> tache.setDesertNotificationSend(true);
            case THANK           -> tache.setFinishedNotificationSend(true);
            case REMINDER        -> tache.setCostumerReminderSend(true);
        }
    }
}
