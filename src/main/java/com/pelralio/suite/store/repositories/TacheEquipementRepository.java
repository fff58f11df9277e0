/*
 * Stores links between a tacheId and an equipementId. A link is active while its deleteAt is null,
 * and every custom query here filters on that. softDeleteAllByTacheId stamps deleteAt instead of
 * removing rows, so later lookups skip those links.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.TacheEquipement;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TacheEquipementRepository extends JpaRepository<TacheEquipement, String> {

    @Query("SELECT te FROM TacheEquipement te WHERE te.tacheId = :tacheId AND te.deleteAt IS NULL")
    Page<TacheEquipement> findAllByTacheId(@Param("tacheId") String tacheId, Pageable pageable);

    @Query("SELECT te FROM TacheEquipement te WHERE te.equipementId = :equipementId AND te.deleteAt IS NULL")
    Page<TacheEquipement> findAllByEquipementId(@Param("equipementId") String equipementId, Pageable pageable);

    Optional<TacheEquipement> findByIdAndDeleteAtIsNull(String id);

    /**
     * If more than one active link exists for the same pair, the Optional return makes Spring Data
     * raise an exception.
     */
    @Query("SELECT te FROM TacheEquipement te WHERE te.tacheId = :tacheId AND te.equipementId = :equipementId AND te.deleteAt IS NULL")
    Optional<TacheEquipement> findByTacheIdAndEquipementId(@Param("tacheId") String tacheId, @Param("equipementId") String equipementId);

    /**
     * Stamps CURRENT_TIMESTAMP on each still-active link of the task; links already deleted keep
     * their earlier deleteAt. Without clearAutomatically, entities already loaded in the
     * persistence context still show a null deleteAt.
     */
    @Modifying
    @Transactional
    @Query("UPDATE TacheEquipement te SET te.deleteAt = CURRENT_TIMESTAMP WHERE te.tacheId = :tacheId AND te.deleteAt IS NULL")
    void softDeleteAllByTacheId(@Param("tacheId") String tacheId);
}
