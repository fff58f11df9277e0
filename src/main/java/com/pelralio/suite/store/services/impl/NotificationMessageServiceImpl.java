/*
 * Creates, updates, soft-deletes and queries notification messages scoped to a structure, and
 * counts available notifications per user. Write methods run in transactions that roll back on any
 * exception, and most read methods run in read-only transactions. Deletion only stamps deleteAt,
 * and both getNotificationMessageById and updateNotificationMessage treat a stamped record as
 * missing. countAvailableNotificationsByUserId reshapes repository rows into the list of maps that
 * the SSE scheduler publishes.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.NotificationMessageService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class NotificationMessageServiceImpl implements NotificationMessageService {
    
    @Autowired
    private NotificationMessageRepository notificationMessageRepository;
    @Autowired
    SyncLocalContextRepository syncLocalContextRepository;
    
    @Autowired
    private StructureRepository structureRepository;
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public NotificationMessage createNotificationMessage(NotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            throw new IllegalArgumentException("Les informations de la notification sont requises");
        }
        // The id is trimmed before the emptiness test, so an id made only of spaces is rejected
        // the same way as null.
        if (notificationMessage.getStructureId() == null || notificationMessage.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Vérifier que la structure existe
        Optional<Structure> structureOpt = structureRepository.findById(notificationMessage.getStructureId());
        if (structureOpt.isEmpty()) {
            throw new EntityNotFoundException("Structure introuvable avec l'identifiant: " + notificationMessage.getStructureId());
        }

        Structure structure = structureOpt.get();
        // The stored structure supplies apiObjetId, and its value replaces whatever the caller put
        // in that field.
        notificationMessage.setApiObjetId(structure.getApiObjetId());
        
        // S'assurer que les champs booléens ont des valeurs par défaut
        if (notificationMessage.getSee() == null) {
            notificationMessage.setSee(false);
        }
        if (notificationMessage.getOpened() == null) {
            notificationMessage.setOpened(false);
        }
        // Définir la date de création et de mise à jour avec l'heure du serveur
        notificationMessage.setCreateAt(OffsetDateTime.now());
        // now() is read twice, so createAt and updateAt can differ by the time that passes between
        // the two calls.
        notificationMessage.setUpdateAt(OffsetDateTime.now());
        
        return notificationMessageRepository.save(notificationMessage);
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public NotificationMessage updateNotificationMessage(NotificationMessage notificationMessage) {
        if (notificationMessage == null || notificationMessage.getId() == null || notificationMessage.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la notification est requis pour la mise à jour");
        }
        
        Optional<NotificationMessage> existingOpt = notificationMessageRepository.findById(notificationMessage.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Notification introuvable avec l'identifiant: " + notificationMessage.getId());
        }
        
        NotificationMessage existing = existingOpt.get();
        // A soft-deleted record is reported as not found, so a deleted notification cannot be
        // edited.
        if (existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("La notification a été supprimée");
        }
        
        // Mettre à jour les champs modifiables
        if (notificationMessage.getLabel() != null) {
            existing.setLabel(notificationMessage.getLabel());
        }
        if (notificationMessage.getTitle() != null) {
            existing.setTitle(notificationMessage.getTitle());
        }
        if (notificationMessage.getSubtitle() != null) {
            existing.setSubtitle(notificationMessage.getSubtitle());
        }

        if (notificationMessage.getType() != null) {
            existing.setType(notificationMessage.getType());
        }
        if (notificationMessage.getSee() != null) {
            existing.setSee(notificationMessage.getSee());
        }
        if (notificationMessage.getOpened() != null) {
            existing.setOpened(notificationMessage.getOpened());
        }
        if (notificationMessage.getRoute() != null) {
            existing.setRoute(notificationMessage.getRoute());
        }
        // Saves the loaded entity with only the non-null incoming fields copied in. A field cannot
        // be cleared to null here, fields outside the list above such as structureId never change,
        // and updateAt keeps its stored value.
        return notificationMessageRepository.save(existing);
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteNotificationMessage(String id) {
        // The same trimmed blank check as in create is applied to the id.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la notification est requis");
        }
        
        Optional<NotificationMessage> notificationOpt = notificationMessageRepository.findById(id);
        if (notificationOpt.isEmpty()) {
            throw new EntityNotFoundException("Notification introuvable avec l'identifiant: " + id);
        }
        
        // Suppression logique
        NotificationMessage notification = notificationOpt.get();
        // Deletion is logical: the row stays and only deleteAt is set. Calling this again on a
        // deleted notification replaces the timestamp with the current time.
        notification.setDeleteAt(OffsetDateTime.now());
        notificationMessageRepository.save(notification);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Optional<NotificationMessage> getNotificationMessageById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la notification est requis");
        }
        
        Optional<NotificationMessage> notificationOpt = notificationMessageRepository.findById(id);
        // A row that exists but has been soft-deleted comes back as Optional.empty(), exactly like
        // an unknown id.
        if (notificationOpt.isPresent() && notificationOpt.get().getDeleteAt() != null) {
            return Optional.empty();
        }
        return notificationOpt;
    }
    
    @Override
    @Transactional(readOnly = true)
    public Page<NotificationMessage> findAllNotificationMessages(String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Only the structure id is validated. Paging and sorting come entirely from the pageable
        // that is passed in.
        return notificationMessageRepository.findByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Page<NotificationMessage> findAllNotificationMessageBySee(Boolean see, String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // see is a Boolean object, so null is rejected explicitly instead of being passed to the
        // query.
        if (see == null) {
            throw new IllegalArgumentException("Le statut de lecture est requis");
        }
        return notificationMessageRepository.findBySeeAndStructureIdAndDeleteAtIsNull(see, structureId, pageable);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Page<NotificationMessage> findAllNotificationMessageBySenderId(String senderId, String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (senderId == null || senderId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'expéditeur est requis");
        }
        return notificationMessageRepository.findBySenderIdAndStructureIdAndDeleteAtIsNull(senderId, structureId, pageable);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Page<NotificationMessage> findAllNotificationMessageByType(String type, String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Le type de notification est requis");
        }
        return notificationMessageRepository.findByTypeAndStructureIdAndDeleteAtIsNull(type, structureId, pageable);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Page<NotificationMessage> findAllNotificationMessageByUserId(String userId, String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        return notificationMessageRepository.findByUserIdAndStructureIdAndDeleteAtIsNull(userId, structureId, pageable);
    }
    
    @Override
    @Transactional(readOnly = true)
    public Page<NotificationMessage> findAllNotificationMessagesByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("La date de début est requise");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("La date de fin est requise");
        }
        // Only a start strictly after the end is rejected, so equal start and end instants pass
        // this check.
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("La date de début doit être antérieure à la date de fin");
        }
        return notificationMessageRepository.findAllByCreateDateBetween(startDate, endDate, structureId, pageable);
    }


    @Override
    public void makeNotificationsAsSee(String notificationId) {
        // Runs without a transaction annotation or argument check. An id with no row does nothing;
        // otherwise see becomes true and the entity is saved with updateAt unchanged.
        Optional<NotificationMessage> notificationMessage = notificationMessageRepository.findById(notificationId);
        
        if(notificationMessage.isPresent()){
            NotificationMessage nm = notificationMessage.get();
            nm.setSee(true);
            notificationMessageRepository.save(nm);
        }
    }

    @Override
    public void makeNotificationsAsOpenned(String notificationId) {
        // Mirrors makeNotificationsAsSee for the opened flag: missing rows are ignored and only
        // opened is changed.
        Optional<NotificationMessage> notificationMessage = notificationMessageRepository.findById(notificationId);
        
        if(notificationMessage.isPresent()){
            NotificationMessage nm = notificationMessage.get();
            nm.setOpened(true);
            notificationMessageRepository.save(nm);
        }
    }

    @Override
    public long countAllAvailableNotificationWithStructureId(String structureId) {
        // structureId goes straight to the repository count, without the blank check that the
        // other structure-scoped methods perform.
        return notificationMessageRepository.countAllAvailableNotificationWithUserId(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Map<String, Object>> countAvailableNotificationsByUserId(String structureId) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Each repository row becomes a LinkedHashMap, so the keys keep the order userId then
        // count. For example, rows (u1, 3) and (u2, 1) give [{userId=u1, count=3}, {userId=u2,
        // count=1}]. Stream.toList returns an unmodifiable list.
        return notificationMessageRepository.countAvailableNotificationsByUserId(structureId).stream()
                .map(result -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("userId", result.getUserId());
                    item.put("count", result.getNotificationCount());
                    return item;
                })
                .toList();
    }
}
