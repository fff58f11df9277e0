package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmFolder;
import com.pelralio.suite.store.models.enums.CrmFolderType;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Dossiers CRM, filtres par {@link CrmFolderType} et soft delete.
 */
public interface CrmFolderRepository extends JpaRepository<CrmFolder, String> {

    /**
     * Liste paginee des dossiers actifs d'un type, avec filtre optionnel
     * LIKE insensible a la casse sur nom + description.
     */
    @Query("SELECT f FROM CrmFolder f\n" +
            "WHERE f.folderType = :type\n" +
            "  AND f.deleteAt IS NULL\n" +
            "  AND (:q IS NULL OR :q = '' OR LOWER(f.name) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(f.description) LIKE LOWER(CONCAT('%', :q, '%')))\n")
    Page<CrmFolder> searchActiveByType(@Param("type") CrmFolderType type,
                                       @Param("q") String q,
                                       Pageable pageable);

    /**
     * Looks up by id only. The folder type is not checked.
     */
    Optional<CrmFolder> findByIdAndDeleteAtIsNull(String id);

    /** Unicite du nom dans un meme type (case-insensitive). */
    boolean existsByFolderTypeAndNameIgnoreCaseAndDeleteAtIsNullAndIdNot(CrmFolderType folderType, String name, String id);

    boolean existsByFolderTypeAndNameIgnoreCaseAndDeleteAtIsNull(CrmFolderType folderType, String name);

    long countByFolderTypeAndDeleteAtIsNull(CrmFolderType folderType);
}
