/*
 * Declares create, read, update and delete operations on RestoGroupeOption records scoped by
 * structure and API object ids, with whole entities passed to create and update.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RestoGroupeOption;

import java.util.List;

public interface RestoGroupeOptionService {
    List<RestoGroupeOption> findAll(String structureId, String apiObjetId);
    RestoGroupeOption getById(String id, String structureId, String apiObjetId);
    RestoGroupeOption create(RestoGroupeOption groupeOption);
    RestoGroupeOption update(RestoGroupeOption groupeOption);
    void delete(String id, String structureId, String apiObjetId);
}
