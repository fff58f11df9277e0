package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.RestoOpenCommandesResponse;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.FormeTable;
import com.pelralio.suite.store.models.enums.StatutTable;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Restaurant tables scoped to a structure and an API object, with floor-plan positions, QR codes,
 * merging and splitting of tables.
 */
public interface RestoTableService {

    RestoTable createTable(RestoTable table);

    RestoTable updateTable(RestoTable table);

    /**
     * Persiste la position x/y/rotation d'une table.
     */
    RestoTable updatePosition(String id, String structureId, String apiObjetId, double x, double y, double rotation);

    void deleteTable(String id, String structureId, String apiObjetId);

    /**
     * Regénère le QR code d'une table.
     */
    RestoTable regenererQrCode(String id, String structureId, String apiObjetId);

    /** Fusionne {@code autresTableIds} dans {@code tableId}. */
    List<RestoTable> fusionner(String tableId, List<String> autresTableIds, String structureId, String apiObjetId);

    /** Libère les tables liées pour redevenir indépendantes. */
    List<RestoTable> diviser(String tableId, String structureId, String apiObjetId);

    Optional<RestoTable> getTableById(String id, String structureId, String apiObjetId);

    List<RestoTable> findTablesByZone(String zoneId, String structureId, String apiObjetId);

    Page<RestoTable> findAllTables(String structureId, String apiObjetId, Pageable pageable,
            String zoneId, String search, List<StatutTable> statuts, List<FormeTable> types, Boolean actif);

    /**
     * Liste complète des tables correspondant aux filtres (non paginée).
     */
    List<RestoTable> findTablesForPlan(String structureId, String apiObjetId,
            String zoneId, String search, List<StatutTable> statuts, List<FormeTable> types,
            String userId, Boolean actif);

    /**
     * Commandes ouvertes pour une table donnée, avec leurs factures associées.
     */
    RestoOpenCommandesResponse getOpenCommandes(String tableId, String structureId, String apiObjetId, String userId);
}
