package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ListFinancialStatsDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Tache;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The WhatsApp method names keep their spelling as written. Callers must use them as they stand.
 */
public interface TacheService {

    /**
     * Envoie une notification au client via WhatsApp.
     */
    void sendDesertNotificationToCostumerWithWathsapp(Tache tache);

    /**
     * Envoie une notification de remerciement au client via WhatsApp.
     */
    void sendThankNotificationToCostumerWithWathsapp(Tache tache);

    /**
     * Envoie une notification de confirmation au client via WhatsApp.
     */
    void sendConfirmNotificationToCostumerWithWathsapp(Tache tache);

    /**
     * The Equipement list travels with the task on create.
     */
    Tache createTache(Tache tache, List<Equipement> equipements);
    
    /**
     * The Equipement list also travels with the task on update, mirroring createTache.
     */
    Tache updateTache(Tache tache, List<Equipement> equipements);
    
    void deleteTache(String tacheId);

    Optional<Tache> findTacheById(String tacheId);
    
    /**
     * Takes explicit page and size as well as a Pageable. Status, paid and include arrive as raw
     * strings. The date bounds and column filters narrow the result. getTacheListStats takes the
     * same filters without paging.
     */
    Page<Tache> findAllTachesAdvanced(
        String structureId, 
        int size, 
        int page, 
        String search, 
        Boolean ascending, 
        String sortField, 
        String status, 
        String paid,
        String include, 
        OffsetDateTime startDate, 
        OffsetDateTime endDate, 
        Pageable pageable, 
        List<ColumnFilterDTO> columnFilters);

    /**
     * Calcule les statistiques agrégées pour une liste de tâches avec filtres.
     */
    ListFinancialStatsDTO getTacheListStats(
        String structureId,
        String ids,
        String status,
        String paid,
        String include,
        OffsetDateTime startDate,
        OffsetDateTime endDate,
        List<ColumnFilterDTO> columnFilters
    );
}
