package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FileStorage;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Every lookup is scoped by structure and skips soft-deleted rows, so an id from another structure
 * or a deleted file gives an empty Optional.
 */
@Repository
public interface FileStorageRepository extends JpaRepository<FileStorage, String> {
    // Trouve un fichier par son ID avec validation de la structure
    Optional<FileStorage> findByStructureIdAndIdAndDeleteAtIsNull(String structureId, String id);
}
