package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmCampaign;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Campaigns of a structure, with soft delete on deleteAt.
 */
@Repository
public interface CrmCampaignRepository extends JpaRepository<CrmCampaign, String> {

    /**
     * Liste des campagnes actives (non soft-deleted), plus recentes en premier.
     */
    List<CrmCampaign> findByStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(String structureId);

    /** Lookup d'une campagne par id + structureId, rejette les soft-deletes. */
    Optional<CrmCampaign> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * Campagnes non supprimees ayant le statut donne.
     */
    List<CrmCampaign> findByStatusAndDeleteAtIsNull(String status);

    /**
     * Verrou pessimiste sur une campagne active — serialise les writes
     * concurrents. Le verrou est tenu jusqu'a la fin de la transaction
     * appelante.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from CrmCampaign c where c.id = :id" +
            " and c.structureId = :structureId and c.deleteAt is null")
    Optional<CrmCampaign> lockActive(@Param("id") String id,
                                     @Param("structureId") String structureId);
}
