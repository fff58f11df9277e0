/*
 * Declares persistence operations for FileStorage records, where the lookup and the update are
 * scoped by a structureId and their results are wrapped in an Optional.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.admin.dto.FileRecompressionResultRow;
import com.pelralio.suite.store.models.FileStorage;

import java.util.Optional;

public interface FileStorageDbService {

  FileStorage save(FileStorage storage);

  Optional<FileStorage> findByStructureIdAndId(String structureId, String id);

  Optional<FileStorage> update(String structureId, FileStorage source);

  /**
   * Unlike the lookup and update, takes only an id with no structureId, and yields an Optional
   * FileRecompressionResultRow.
   */
  Optional<FileRecompressionResultRow> recompressStoredFile(String id);

}
