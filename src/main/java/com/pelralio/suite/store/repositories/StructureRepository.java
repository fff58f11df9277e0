package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.dto.PublicStructureLogoProjection;
import com.pelralio.suite.store.models.Structure;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RestResource;
import org.springframework.stereotype.Repository;

/**
 * Also extends JpaSpecificationExecutor, so callers can run Specification filters beyond the fixed
 * methods below.
 */
@Repository
public interface StructureRepository
        extends JpaRepository<Structure, String>, JpaSpecificationExecutor<Structure> {

    /**
     * With an Optional return, Spring Data raises an exception if more than one structure has this
     * name. Rows whose deleteAt is set are still searched.
     */
    Optional<Structure> findByName(String name);

    /**
     * The slug comparison ignores case, so 'Shop' and 'shop' return the same rows.
     */
    List<Structure> findByCatalogueSlugIgnoreCaseAndDeleteAtIsNull(String catalogueSlug);

    Optional<Structure> findByEmail(String email);

    List<Structure> findByBusinessId(String businessId);

    /**
     * Paged twin of the list overload above. Neither overload filters on deleteAt.
     */
    Page<Structure> findByBusinessId(String businessId, Pageable pageable);

    List<Structure> findByAbonnementId(String abonnementId);

    List<Structure> findByDeleteAtIsNull();

    /**
     * Counts the same set that findByDeleteAtIsNull returns, without loading the entities.
     */
    long countByDeleteAtIsNull();

    Page<Structure> findAllByDeleteAtIsNullOrderByNameAsc(Pageable pageable);

    List<Structure> findByApiObjetIdAndDeleteAtIsNull(String apiObjetId);

    /**
     * Exact match on pays with no deleteAt filter, so rows whose deleteAt is set are included.
     * findByCity works the same way.
     */
    @Query("SELECT s FROM Structure s WHERE s.pays = :pays")
    List<Structure> findByCountry(@Param("pays") String pays);

    @Query("SELECT s FROM Structure s WHERE s.ville = :ville")
    List<Structure> findByCity(@Param("ville") String ville);

    /**
     * Trims each value before DISTINCT, so ' Lyon' and 'Lyon' collapse into one 'Lyon'. Null,
     * blank and deleted rows are dropped.
     */
    @Query("""
            SELECT DISTINCT TRIM(s.ville) FROM Structure s
            WHERE s.deleteAt IS NULL AND s.ville IS NOT NULL AND TRIM(s.ville) <> ''
            ORDER BY TRIM(s.ville) ASC
            """)
    List<String> findDistinctVilles();

    /**
     * These existence checks also count rows whose deleteAt is set.
     */
    boolean existsByName(String name);

    boolean existsByEmail(String email);

    /**
     * A null or empty q returns every active row. Otherwise q is matched case-insensitively as a
     * substring of name, id or email, so q 'ab' matches the name 'Labo'. Percent and underscore
     * inside q still act as LIKE wildcards.
     */
    @Query("""
            SELECT s FROM Structure s
            WHERE s.deleteAt IS NULL
              AND (:q IS NULL OR :q = ''
                   OR LOWER(s.name) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(s.id) LIKE LOWER(CONCAT('%', :q, '%'))
                   OR LOWER(s.email) LIKE LOWER(CONCAT('%', :q, '%')))
            ORDER BY s.name ASC
            """)
    Page<Structure> searchActive(@Param("q") String q, Pageable pageable);

    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.deleteAt IS NULL")
    Page<Structure> findAllStructure(@Param("apiObjetId") String apiObjetId, Pageable pageable);

    /**
     * Mirror of findAllLinkedStructures. Together, the two queries split an apiObjetId's active
     * structures, except excludedStructureId, by whether the id is in linkedStructureIds.
     */
    @Query("""
            SELECT s FROM Structure s
            WHERE s.apiObjetId = :apiObjetId
              AND s.id != :excludedStructureId
              AND s.id NOT IN :linkedStructureIds
              AND s.deleteAt IS NULL
            """)
    Page<Structure> findAllUnlinkedStructures(
            @Param("apiObjetId") String apiObjetId,
            @Param("excludedStructureId") String excludedStructureId,
            @Param("linkedStructureIds") List<String> linkedStructureIds,
            Pageable pageable
    );

    /**
     * A listed id that belongs to another apiObjetId, or whose deleteAt is set, is not returned.
     */
    @Query("""
            SELECT s FROM Structure s
            WHERE s.apiObjetId = :apiObjetId
              AND s.id != :excludedStructureId
              AND s.id IN :linkedStructureIds
              AND s.deleteAt IS NULL
            """)
    Page<Structure> findAllLinkedStructures(
            @Param("apiObjetId") String apiObjetId,
            @Param("excludedStructureId") String excludedStructureId,
            @Param("linkedStructureIds") List<String> linkedStructureIds,
            Pageable pageable
    );

    /**
     * Ids that are missing or have deleteAt set are simply absent, so the result can be shorter
     * than ids.
     */
    @Query("SELECT s FROM Structure s WHERE s.id IN :ids AND s.deleteAt IS NULL")
    List<Structure> findByIdInAndDeleteAtIsNull(@Param("ids") List<String> ids);

    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.id NOT IN :ids AND s.deleteAt IS NULL")
    Page<Structure> findByIdNotInAndDeleteAtIsNullAndApiObjetId(
            @Param("ids") List<String> ids,
            @Param("apiObjetId") String apiObjetId,
            Pageable pageable
    );

    /**
     * This overload takes no ids argument and applies no id exclusion, so it returns the whole
     * active group for apiObjetId.
     */
    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.deleteAt IS NULL")
    Page<Structure> findByIdNotInAndDeleteAtIsNullAndApiObjetId(
            @Param("apiObjetId") String apiObjetId,
            Pageable pageable
    );

    /**
     * Kept out of Spring Data REST export. In this native PostgreSQL query, each structure with a
     * null delete_at sums the montant_total of its invoices that have facture_status 'PAYE', a
     * null delete_at, a null or blank remplacee_par_facture_id, and a create_at between
     * fromInclusive and asOf, both bounds inclusive. The 'XAF' test sits inside the LEFT JOIN, so
     * a structure with another currency_code stays in the result with 0. Turnover is pooled under
     * 'A:'+abonnement_id, or 'S:'+id when there is no abonnement. For example, X at 100 and Y at 0
     * sharing abonnement ab1 both get licenseca 100 and both pass. commercetype is the
     * business_type name if present; otherwise it is business_id, unless business_id is 16 or more
     * hex digits or dashes.
     */
    @RestResource(exported = false)
    @Query(value = """
            WITH structure_turnover AS (
                SELECT s.id AS structure_id,
                       CAST(COALESCE(SUM(COALESCE(f.montant_total, 0)), 0) AS double precision) AS structure_ca
                FROM structure s
                LEFT JOIN facture f
                    ON f.structure_id = s.id
                   AND f.delete_at IS NULL
                   AND (
                        f.remplacee_par_facture_id IS NULL
                        OR btrim(f.remplacee_par_facture_id) = ''
                   )
                   AND f.facture_status = 'PAYE'
                   AND f.create_at >= :fromInclusive
                   AND f.create_at <= :asOf
                   AND btrim(coalesce(s.currency_code, '')) = 'XAF'
                WHERE s.delete_at IS NULL
                GROUP BY s.id
            ),
            license_member AS (
                SELECT s.id AS structure_id,
                       CASE
                           WHEN btrim(coalesce(s.abonnement_id, '')) <> ''
                               THEN 'A:' || btrim(s.abonnement_id)
                           ELSE 'S:' || s.id
                       END AS license_key,
                       COALESCE(st.structure_ca, 0) AS structure_ca
                FROM structure s
                JOIN structure_turnover st ON st.structure_id = s.id
                WHERE s.delete_at IS NULL
            ),
            license_turnover AS (
                SELECT lm.license_key AS license_key,
                       CAST(SUM(lm.structure_ca) AS double precision) AS license_ca
                FROM license_member lm
                GROUP BY lm.license_key
            ),
            logo_candidate AS (
                SELECT s.id AS id,
                       s.name AS name,
                       s.ville AS ville,
                       s.pays AS pays,
                       s.create_at AS createat,
                       s.abonnement_id AS abonnementid,
                       lm.license_key AS licensekey,
                       lm.structure_ca AS structureca,
                       lt.license_ca AS licenseca,
                       CASE
                           WHEN btrim(coalesce(bt.name, '')) <> ''
                               THEN btrim(bt.name)
                           WHEN btrim(coalesce(s.business_id, '')) ~ '^[0-9a-fA-F-]{16,}$'
                               THEN ''
                           ELSE btrim(coalesce(s.business_id, ''))
                       END AS commercetype,
                       CASE
                           WHEN btrim(coalesce(s.url_media_logo_structure, '')) <> ''
                               THEN btrim(s.url_media_logo_structure)
                           ELSE btrim(coalesce(s.url_media_logo, ''))
                       END AS rawlogo
                FROM structure s
                JOIN license_member lm ON lm.structure_id = s.id
                JOIN license_turnover lt ON lt.license_key = lm.license_key
                LEFT JOIN business_type bt ON bt.id = s.business_id AND bt.delete_at IS NULL
                WHERE s.delete_at IS NULL
                  AND lt.license_ca > 0
            )
            SELECT id, name, ville, pays, commercetype, rawlogo,
                   licensekey, structureca, licenseca, createat, abonnementid
            FROM logo_candidate
            WHERE (
                rawlogo ~ '^https://[^[:space:]]+$'
                OR (
                    rawlogo ~ '^db://file_storage/[^/[:space:]]+/[^/[:space:]]+$'
                    AND strpos(rawlogo, '..') = 0
                    AND strpos(rawlogo, chr(92)) = 0
                )
            )
            """, nativeQuery = true)
    List<PublicStructureLogoProjection> findRecentPublicStructureLogos(
            @Param("fromInclusive") OffsetDateTime fromInclusive,
            @Param("asOf") OffsetDateTime asOf
    );

}
