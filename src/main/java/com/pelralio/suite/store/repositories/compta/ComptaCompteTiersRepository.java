/*
 * Spring Data repository for third-party accounts (ComptaCompteTiers). Each declared query is
 * scoped to a structureId and skips rows whose deleteAt is set, although inherited methods such as
 * findById are not. Two existence checks test whether numeroCompte is already taken, ignoring
 * case, and one of them excludes a given id for edits. Lookups return the first active account for
 * a number, an apiObjetId or an entiteMetierId. The paged search queries combine optional filters,
 * each disabled by a null or empty argument.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaCompteTiers;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaCompteTiersRepository extends JpaRepository<ComptaCompteTiers, String> {

    Page<ComptaCompteTiers> findAllByStructureIdAndDeleteAtIsNull(String structureId, Pageable pageable);

    Optional<ComptaCompteTiers> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * Case-insensitive test of whether numeroCompte is already used by an active account of the
     * structure, suited to creating an account.
     */
    boolean existsByStructureIdAndNumeroCompteIgnoreCaseAndDeleteAtIsNull(String structureId, String numeroCompte);

    /**
     * Same test, but the account with the given id is ignored, so saving an edited account does
     * not count its own number.
     */
    boolean existsByStructureIdAndNumeroCompteIgnoreCaseAndIdNotAndDeleteAtIsNull(String structureId, String numeroCompte, String id);

    /**
     * Retourne le premier compte non supprimé portant ce numéro exact (casse insensible).
     */
    Optional<ComptaCompteTiers> findFirstByStructureIdAndNumeroCompteIgnoreCaseAndDeleteAtIsNull(
            String structureId, String numeroCompte);

    /**
     * Retourne le compte tiers dont le lien vers un objet upstream est codé sur apiObjetId.
     */
    Optional<ComptaCompteTiers> findFirstByStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String structureId, String apiObjetId);

    /**
     * Retourne le compte tiers dont le lien vers un objet métier est codé sur entiteMetierId.
     */
    Optional<ComptaCompteTiers> findFirstByStructureIdAndEntiteMetierIdAndDeleteAtIsNull(
            String structureId, String entiteMetierId);

    /**
     * A null typeTiers, or a null or empty compteCollectifId or search, turns that filter off. The
     * search matches a lowercase substring of numeroCompte, intitule or telephone, or
     * compteRattachement cast to text, and that last match is case-sensitive. For example, "411"
     * matches a rattachement whose text is "4110000".
     */
    @Query("""
            SELECT c FROM ComptaCompteTiers c
            WHERE c.structureId = :structureId
            AND c.deleteAt IS NULL
            AND (:typeTiers IS NULL OR c.typeTiers = :typeTiers)
            AND (COALESCE(:compteCollectifId, '') = '' OR c.compteCollectifId = :compteCollectifId)
            AND (COALESCE(:search, '') = '' OR
                 LOWER(c.numeroCompte) LIKE LOWER(CONCAT('%', :search, '%')) OR
                 LOWER(c.intitule) LIKE LOWER(CONCAT('%', :search, '%')) OR
                 LOWER(c.telephone) LIKE LOWER(CONCAT('%', :search, '%')) OR 
                 CAST(c.compteRattachement AS string) LIKE CONCAT('%', :search, '%')
            )
            """)
    Page<ComptaCompteTiers> search(
            @Param("structureId") String structureId,
            @Param("search") String search,
            @Param("typeTiers") ComptaTypeTiers typeTiers,
            @Param("compteCollectifId") String compteCollectifId,
            Pageable pageable
    );

    /**
     * Has no type or collectif filter, and the search also covers codeTiers cast to text. The cast
     * columns are matched case-sensitively, while intitule and telephone are lowercased.
     */
    @Query("""
            SELECT c FROM ComptaCompteTiers c 
            WHERE c.structureId = :structureId 
            AND c.deleteAt IS NULL
            AND (COALESCE(:search, '') = '' OR 
                 CAST(c.compteRattachement AS string) LIKE CONCAT('%', :search, '%') OR 
                 CAST(c.codeTiers AS string) LIKE CONCAT('%', :search, '%') OR 
                 LOWER(c.intitule) LIKE LOWER(CONCAT('%', :search, '%')) OR 
                 LOWER(c.telephone) LIKE LOWER(CONCAT('%', :search, '%')))
            """)
    Page<ComptaCompteTiers> findAllByStructureIdAndDeleteAtIsNullAndSearch(
            @Param("structureId") String structureId,
            @Param("search") String search,
            Pageable pageable
    );

    /**
     * Fetches the given ids in one query, dropping ids that belong to another structure or are
     * soft-deleted.
     */
    List<ComptaCompteTiers> findAllByStructureIdAndIdInAndDeleteAtIsNull(String structureId, List<String> ids);

    /**
     * Keeps accounts whose compteRattachement text starts with prefixe, so "401" matches "401000"
     * but not "14010". The optional search then narrows on codeTiers or intitule.
     */
    @Query("""
            SELECT c FROM ComptaCompteTiers c
            WHERE c.structureId = :structureId
            AND c.deleteAt IS NULL
            AND CAST(c.compteRattachement AS string) LIKE CONCAT(CAST(:prefixe AS string), '%')
            AND (COALESCE(:search, '') = '' OR
                 CAST(c.codeTiers AS string) LIKE CONCAT('%', :search, '%') OR
                 LOWER(c.intitule) LIKE LOWER(CONCAT('%', :search, '%')))
            """)
    Page<ComptaCompteTiers> findAllByStructureIdAndRattachementPrefixe(
            @Param("structureId") String structureId,
            @Param("prefixe") String prefixe,
            @Param("search") String search,
            Pageable pageable
    );
}
