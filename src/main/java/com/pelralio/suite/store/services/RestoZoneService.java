/*
 * Declares zone operations within a structure and API object: create, update and delete, a lookup
 * that returns an Optional so absence is not an exception, and two listings, one complete and one
 * paged with a search string.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RestoZone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RestoZoneService {

    RestoZone createZone(RestoZone zone);

    RestoZone updateZone(RestoZone zone);

    void deleteZone(String id, String structureId, String apiObjetId);

    Optional<RestoZone> getZoneById(String id, String structureId, String apiObjetId);

    List<RestoZone> findAllZones(String structureId, String apiObjetId);

    Page<RestoZone> findAllZonesPaged(String structureId, String apiObjetId, Pageable pageable, String search);
}
