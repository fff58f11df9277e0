/*
 * Spring Data JPA access to Client rows, nearly always scoped by structure id and hiding
 * soft-deleted rows through deleteAt IS NULL; findAllWithPhone is the one query that spans every
 * structure. Fixed JPQL queries sit beside the Specification support inherited from
 * JpaSpecificationExecutor. One group of queries selects clients due for AI analysis by checking
 * for CrmWhatsAppMessage rows newer than aiLastAnalyzedAt. The findAnalyzable queries select
 * clients that can be analysed at all, meaning not lost and with a non-blank phone.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extending JpaSpecificationExecutor lets callers build dynamic Specification filters in addition
 * to the fixed queries declared here.
 */
@Repository
public interface ClientRepository extends JpaRepository<Client,String>, JpaSpecificationExecutor<Client> {

    /**
     * Returns every live client of the structure in one unpaged list, so the result grows with the
     * structure.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL")
    List<Client> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId);

    /**
     * Only ids are selected, so no Client entities are loaded; a nonPaye of zero or null fails the
     * comparison and is excluded.
     */
    @Query("SELECT c.id FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL AND c.nonPaye > 0")
    List<String> findIdsWithUnpaidByStructureId(@Param("structureId") String structureId);

    /**
     * Pageable sets page size and sort; because the return type is Page, Spring Data also runs a
     * derived count query for the total.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL")
    Page<Client> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId , Pageable pageable);

    /**
     * BETWEEN is inclusive at both ends: a client created exactly at endDate is returned.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL AND c.createAt BETWEEN :startDate AND :endDate")
    Page<Client> findAllByStructureIdAndCreateDateBetween(@Param("structureId") String structureId,
                                                     @Param("startDate") OffsetDateTime startDate,
                                                     @Param("endDate") OffsetDateTime endDate,
                                                     Pageable pageable);

    /**
     * The type is matched exactly, and soft-deleted clients are excluded like everywhere else.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.clientType = :clientType AND c.deleteAt IS NULL")
    Page<Client> findAllByStructureIdAndClientType(@Param("structureId") String structureId , @Param("clientType") ClientType clientType , Pageable pageable);

    /**
     * Derived from the method name with no structure check, so any non-deleted id resolves
     * whatever structure owns it.
     */
    Optional<Client> findByIdAndDeleteAtIsNull(String id);

    /**
     * When unPaid is false the second condition is always true and every client of the type is
     * returned. When it is true, only clients with nonPaye > 0 are returned. Soft-deleted clients
     * are left out.
     */
    @Query("""
    SELECT c
    FROM Client c
    WHERE c.structureId = :structureId
      AND c.clientType = :clientType
      AND c.deleteAt IS NULL
      AND (
            :unPaid = false
            OR c.nonPaye > 0
      )
""")
    Page<Client> findAllByStructureIdAndClientTypeAndUnpaid(
            @Param("structureId") String structureId,
            @Param("clientType") ClientType clientType,
            @Param("unPaid") boolean unPaid,
            Pageable pageable
    );
    /**
     * Adds the structure check, so an id belonging to another structure yields an empty Optional.
     */
    @Query("SELECT c FROM Client c WHERE c.id = :id AND c.structureId = :structureId AND c.deleteAt IS NULL")
    Optional<Client> findByIdAndStructureIdAndDeleteAtIsNull(@Param("id") String id, @Param("structureId") String structureId);

    /**
     * Case-insensitive equality, not LIKE: "Jean Dupont" matches "jean dupont" but not "Jean
     * Dupont". Because it returns Optional, Spring Data throws if more than one row matches.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND LOWER(c.nomComplet) = LOWER(:nomComplet) AND c.deleteAt IS NULL")
    Optional<Client> findByStructureIdAndNomCompletAndDeleteAtIsNull(@Param("structureId") String structureId, @Param("nomComplet") String nomComplet);

    /**
     * Recherche tolerante au format telephone : compare en ignorant espaces,
     * tirets et +, afin de ne pas manquer un client dont le numero est stocke
     * differemment.
     */
    @Query("SELECT c FROM Client c\n" +
           "WHERE c.structureId = :structureId\n" +
           "  AND c.deleteAt IS NULL\n" +
           "  AND c.telephone IS NOT NULL\n" +
           "  AND TRIM(c.telephone) <> ''\n" +
           "  AND (\n" +
           "        c.telephone = :telephone\n" +
           "        OR REPLACE(REPLACE(REPLACE(c.telephone, ' ', ''), '-', ''), '+', '')\n" +
           "           = REPLACE(REPLACE(REPLACE(:telephone, ' ', ''), '-', ''), '+', '')\n" +
           "  )\n")
    List<Client> findByStructureIdAndTelephoneLoose(@Param("structureId") String structureId,
                                                    @Param("telephone") String telephone);

    /**
     * Every live client of the structure.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL")
    List<Client> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId);

    // Tous les clients avec telephone renseigne et non supprimes
    @Query("SELECT c FROM Client c\n" +
           "WHERE c.deleteAt IS NULL\n" +
           "  AND c.telephone IS NOT NULL\n" +
           "  AND TRIM(c.telephone) <> ''\n")
    List<Client> findAllWithPhone();

        /**
     * Clients d'une structure dont au moins un message n'a pas encore ete
     * analyse (message plus recent que aiLastAnalyzedAt).
     */
    @Query("SELECT c FROM Client c\n" +
           "WHERE c.structureId = :structureId\n" +
           "  AND c.deleteAt IS NULL\n" +
           "  AND COALESCE(c.isLost, false) = false\n" +
           "  AND EXISTS (\n" +
           "      SELECT 1 FROM CrmWhatsAppMessage m\n" +
           "      WHERE m.structureId = :structureId\n" +
           "        AND m.peerId = c.id\n" +
           "        AND m.peerType = 'CLIENT'\n" +
           "        AND (c.aiLastAnalyzedAt IS NULL OR m.createAt > c.aiLastAnalyzedAt)\n" +
           "  )\n")
    List<Client> findClientsNeedingAiAnalysis(@Param("structureId") String structureId);

    /**
     * Same as findClientsNeedingAiAnalysis, restricted to one clientStatus; COALESCE treats a null
     * isLost as not lost, and a client never analysed qualifies as soon as one CLIENT message
     * exists.
     */
    @Query("SELECT c FROM Client c\n" +
           "WHERE c.structureId = :structureId\n" +
           "  AND c.deleteAt IS NULL\n" +
           "  AND COALESCE(c.isLost, false) = false\n" +
           "  AND c.clientStatus = :status\n" +
           "  AND EXISTS (\n" +
           "      SELECT 1 FROM CrmWhatsAppMessage m\n" +
           "      WHERE m.structureId = :structureId\n" +
           "        AND m.peerId = c.id\n" +
           "        AND m.peerType = 'CLIENT'\n" +
           "        AND (c.aiLastAnalyzedAt IS NULL OR m.createAt > c.aiLastAnalyzedAt)\n" +
           "  )\n")
    List<Client> findClientsNeedingAiAnalysisByStatus(@Param("structureId") String structureId,
                                                      @Param("status") ClientStatus status);

    /**
     * No message check here: every live, not-lost client with a phone qualifies, and TRIM rejects
     * phones made only of spaces.
     */
    @Query("SELECT c FROM Client c\n" +
           "WHERE c.structureId = :structureId\n" +
           "  AND c.deleteAt IS NULL\n" +
           "  AND COALESCE(c.isLost, false) = false\n" +
           "  AND c.telephone IS NOT NULL\n" +
           "  AND TRIM(c.telephone) <> ''\n")
    List<Client> findAnalyzableByStructureId(@Param("structureId") String structureId);

    /**
     * The findAnalyzableByStructureId filter plus an exact clientStatus match.
     */
    @Query("SELECT c FROM Client c\n" +
           "WHERE c.structureId = :structureId\n" +
           "  AND c.deleteAt IS NULL\n" +
           "  AND COALESCE(c.isLost, false) = false\n" +
           "  AND c.clientStatus = :status\n" +
           "  AND c.telephone IS NOT NULL\n" +
           "  AND TRIM(c.telephone) <> ''\n")
    List<Client> findAnalyzableByStructureIdAndStatus(@Param("structureId") String structureId,
                                                      @Param("status") ClientStatus status);

}
