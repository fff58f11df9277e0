/*
 * Declares operations on RestoPlat entities: a paged listing within a structure and API object
 * narrowed by a search string, plus lookup by id, create, update and delete.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RestoPlat;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RestoPlatService {
    Page<RestoPlat> findAll(String structureId, String apiObjetId, Pageable pageable, String search);
    RestoPlat getById(String id, String structureId, String apiObjetId);
    RestoPlat create(RestoPlat plat);
    RestoPlat update(RestoPlat plat);
    void delete(String id, String structureId, String apiObjetId);
}
