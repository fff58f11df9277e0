/*
 * Declares create, read, update and delete operations on restaurant bon print configurations.
 * Reads and deletes are scoped by structure and post id, while create and update take the whole
 * config.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RestoBonPrintConfig;

import java.util.List;

public interface RestoBonPrintConfigService {
    List<RestoBonPrintConfig> findAll(String structureId, String posteId);
    RestoBonPrintConfig getById(String structureId, String posteId, String id);
    RestoBonPrintConfig create(RestoBonPrintConfig config);
    RestoBonPrintConfig update(RestoBonPrintConfig config);
    void delete(String structureId, String posteId, String id);
}
