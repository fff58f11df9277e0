package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.enums.TacheNotificationType;

/**
 * Service pour gérer la persistance des dates d'envoi de notifications sur les tâches
 */
public interface TacheNotificationCompletionService {

    /**
     * Marque une notification comme envoyée en persistant la date d'envoi sur la tâche
     * 
     * @param tacheId ID de la tâche
     * @param notificationType Type de notification envoyée
     */
    void markNotificationSent(String tacheId, TacheNotificationType notificationType);
}
