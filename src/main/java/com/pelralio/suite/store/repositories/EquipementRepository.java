/*
 * Spring Data JPA repository for Equipement rows keyed by String id, mixing derived finders, JPQL
 * queries written against entity properties, and PostgreSQL native queries written against
 * snake_case columns of the equipement table. Most reads are scoped to one structure and drop rows
 * whose delete_at is set, and the bulk delete methods stamp delete_at instead of removing rows.
 * The native searches reuse the same building blocks: a case-insensitive substring filter that is
 * skipped when the filter is null or empty, type predicates that leave out complement-like rows
 * and keep stock-tracked types, and department restrictions over the departement_list text array.
 * Each paged native query carries a count query with the same WHERE clause, so Page totals agree
 * with the rows returned. The update methods run bulk UPDATEs, and most of them clear the
 * persistence context afterwards so that later reads reload fresh state.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EquipementRepository extends JpaRepository<Equipement, String> {

    /**
     * Native SQL fragment that keeps a row only if its type is none of the five complement-like
     * labels and its accompagnement_est_supplement flag is not true. COALESCE is needed because
     * NOT IN against a NULL type yields NULL and would drop the row. For example, a row with type
     * NULL and flag NULL becomes '' and false and is kept, while a PRODUIT row with the flag set
     * to true is rejected. The fragment assumes the table alias e. Interface fields are implicitly
     * static final, which makes these constants usable inside annotations.
     */
    String EXCLU_COMPLEMENT_PREDICATE =
            "(COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') "
                    + "AND COALESCE(e.accompagnement_est_supplement, false) = false)";

    /**
     * Native fragment for rows whose quantity is tracked. It applies the complement exclusion
     * first. Then PRODUIT, BOISSON and EMBALLAGE pass unless plat_qte_mode is SANS_SUIVI, and PLAT
     * passes only when plat_qte_mode is DEFINI or NULL. Traced cases: PRODUIT with mode NULL gives
     * '' <> 'SANS_SUIVI', so it is kept. PLAT with mode NULL is read as 'DEFINI', so it is kept.
     * PLAT with any other mode is dropped. A row with a NULL type passes the exclusion but matches
     * no type branch, so it is dropped.
     */
    String STOCK_TRACKED_PREDICATE =
            "(" + EXCLU_COMPLEMENT_PREDICATE + " AND (" +
            "(e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') OR " +
            "(e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') OR " +
            "(e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') OR " +
            "(e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI')" +
            "))";

    /**
     * Widens the stock-tracked fragment with an OR so that FORFAITS rows always pass. Example: a
     * FORFAITS row with accompagnement_est_supplement true fails the inner fragment, but it is
     * still kept through the FORFAITS branch.
     */
    String STOCK_TRACKED_OR_FORFAIT_PREDICATE = "(" + STOCK_TRACKED_PREDICATE + " OR " +
            "e.equipement_type = 'FORFAITS')";

    /**
     * Derived finder that returns every row of the structure whose deleteAt is null, whatever its
     * type. An unknown structure id gives an empty list.
     */
    List<Equipement> findByStructureIdAndDeleteAtIsNull(String structureId);
    /**
     * Same as the structure listing, but it also requires the availableOnWeb flag to be true. Rows
     * where the flag is false or null are left out.
     */
    List<Equipement> findByStructureIdAndAvailableOnWebTrueAndDeleteAtIsNull(String structureId);
    /**
     * Lists the non-deleted rows of one structure with exactly the given EquipementType. Passing a
     * null type makes the derived query compare with IS NULL.
     */
    List<Equipement> findByStructureIdAndEquipementTypeAndDeleteAtIsNull(String structureId, EquipementType equipementType);
    /**
     * Looks up by primary key but returns an empty Optional when the row is soft-deleted. It does
     * not check the structure.
     */
    Optional<Equipement> findByIdAndDeleteAtIsNull(String id);

    /**
     * Returns the row only when the id, the owning structure and a null deleteAt all match. This
     * keeps a caller from reaching another structure's row by its id.
     */
    Optional<Equipement> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    // Find all active (non-deleted) equipements for a structure
    @Query("SELECT e FROM Equipement e WHERE e.structureId = :structureId AND e.deleteAt IS NULL")
    List<Equipement> findAllActiveByStructureId(@Param("structureId") String structureId);

    /**
     * Saleable items for the AI context.
     * Includes PRODUIT, SERVICE, and FORFAITS — not PLAT/BOISSON/COCKTAIL rows (those stay out of this list).
     */
    @Query("SELECT e FROM Equipement e\n" +
            "WHERE e.structureId = :structureId\n" +
            "  AND e.deleteAt IS NULL\n" +
            "  AND e.equipementType IN (PRODUIT, SERVICE, FORFAITS)\n")
    List<Equipement> findSaleableForAi(@Param("structureId") String structureId);

    /**
     * Returns only the ids of rows modified strictly after since, for incremental syncs. The
     * comparison is strict, so a row whose updateAt equals since exactly is not returned. Passing
     * the newest timestamp already seen therefore does not return that row again. Soft-deleted
     * rows are filtered out even when their updateAt is recent.
     */
    @Query("SELECT e.id FROM Equipement e WHERE e.structureId = :structureId AND e.deleteAt IS NULL AND e.updateAt > :since")
    List<String> findIdsByStructureIdAndUpdateAtAfter(
            @Param("structureId") String structureId,
            @Param("since") OffsetDateTime since
    );

    /**
     * Bulk load by ids that skips soft-deleted rows and does not check the structure. Ids with no
     * active row are simply missing from the result, so the list can be shorter than the input.
     */
    @Query("SELECT e FROM Equipement e WHERE e.id IN :ids AND e.deleteAt IS NULL")
    List<Equipement> findAllByIdInAndDeleteAtIsNull(@Param("ids") List<String> ids);

    /**
     * Existence check on id and a null deleteAt only. It ignores which structure owns the row.
     */
    boolean existsByIdAndDeleteAtIsNull(String id);

    /** Fetch by id + tenant, excluding soft-deleted rows. */
    @Query("SELECT e FROM Equipement e WHERE e.id = :id AND e.structureId = :structureId AND e.deleteAt IS NULL")
    Optional<Equipement> findByIdAndStructureId(@Param("id") String id, @Param("structureId") String structureId);

    /**
     * Looks up the structure's active row that carries a given sourceId. If more than one active
     * row shares that sourceId in the structure, Spring Data throws instead of picking one.
     */
    @Query("SELECT e FROM Equipement e WHERE e.structureId = :structureId AND e.sourceId = :sourceId AND e.deleteAt IS NULL")
    Optional<Equipement> findByStructureIdAndSourceId(@Param("structureId") String structureId, @Param("sourceId") String sourceId);

    /**
     * Lists active rows by category id across all structures, because no structure condition is
     * applied.
     */
    @Query("SELECT e FROM Equipement e WHERE e.categoryId = :categoryId AND e.deleteAt IS NULL")
    List<Equipement> findByCategoryIdAndDeleteAtIsNull(@Param("categoryId") String categoryId);

    /** Rows in this tenant still labeled with this category name (denormalized). */
    @Query("SELECT COUNT(e) FROM Equipement e\n" +
            "WHERE e.structureId = :structureId\n" +
            "  AND e.deleteAt IS NULL\n" +
            "  AND LOWER(TRIM(COALESCE(e.category, ''))) = LOWER(TRIM(:category))\n")
    long countByStructureIdAndCategoryIgnoreCase(@Param("structureId") String structureId, @Param("category") String category);

    /** Renames every active equipement row in a tenant that shared the same category label (treat as one logical category). */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("UPDATE Equipement e\n" +
            "SET e.category = :newCategory\n" +
            "WHERE e.structureId = :structureId\n" +
            "  AND e.deleteAt IS NULL\n" +
            "  AND LOWER(TRIM(COALESCE(e.category, ''))) = LOWER(TRIM(:oldCategory))\n")
    int renameCategoryLabel(
            @Param("structureId") String structureId,
            @Param("oldCategory") String oldCategory,
            @Param("newCategory") String newCategory
    );

    /**
     * Finds the active PRODUIT rows linked to one apiObjetId within a set of structures. PRODUIT
     * is the EquipementType constant compared against the mapped type. An empty structureIds list
     * matches nothing.
     */
    @Query("""
            SELECT e
            FROM Equipement e
            WHERE e.apiObjetId = :apiObjetId
            AND e.structureId IN :structureIds
            AND e.equipementType = PRODUIT
            AND e.deleteAt IS NULL
        """)
    List<Equipement> findAllByApiObjetIdAndStructureIds(
            @Param("apiObjetId") String apiObjetId,
            @Param("structureIds") List<String> structureIds
    );

    /**
     * Returns every active PRODUIT row belonging to any of the listed structures, with no text
     * filter or paging.
     */
    @Query("""
            SELECT e
            FROM Equipement e
            WHERE e.structureId IN :structureIds
            AND e.equipementType = PRODUIT
            AND e.deleteAt IS NULL
        """)
    List<Equipement> findAllByStructureIds(
            @Param("structureIds") List<String> structureIds
    );

    /**
     * Matches the apiObjetId, a structure in structureIds and a sourceId in sourceIds, all at
     * once. Unlike the neighbouring queries it applies no type restriction, so any active row type
     * can be returned.
     */
    @Query("""
        SELECT e
        FROM Equipement e
        WHERE e.apiObjetId = :apiObjetId
        AND e.structureId IN :structureIds
        AND e.sourceId IN :sourceIds
        AND e.deleteAt IS NULL
    """)
    List<Equipement> findAllByApiObjetIdAndStructureIdsAndSourceIds(
            String apiObjetId,
            List<String> structureIds,
            Set<String> sourceIds
    );

    /**
     * Version native avec pagination - requête SQL pour trouver les équipements d'une structure
     * qui n'ont pas de doublon dans une autre structure (basé sur source_id)
     * 
     * @param structureId L'ID de la structure pour laquelle chercher les équipements
     * @param otherStructureId L'ID de la structure où chercher les doublons
     * @param filter Filtre optionnel pour la recherche (peut être null)
     * @param pageable Pagination
     * @return Page d'équipements sans doublon
     */
    @Query(value = "SELECT e.* " +
            "FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND NOT EXISTS ( " +
            "    SELECT 1 FROM equipement e1 " +
            "    WHERE e.source_id = e1.source_id " +
            "    AND e1.structure_id = :otherStructureId " +
            "    AND e1.delete_at IS NULL" +
            ") " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
                    "WHERE e.structure_id = :structureId " +
                    "AND e.delete_at IS NULL " +
                    "AND NOT EXISTS ( " +
                    "    SELECT 1 FROM equipement e1 " +
                    "    WHERE e.source_id = e1.source_id " +
                    "    AND e1.structure_id = :otherStructureId " +
                    "    AND e1.delete_at IS NULL" +
                    ") " +
                    "AND (:filter IS NULL OR :filter = '' OR " +
                    "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllEquipementsLiason(
        @Param("structureId") String structureId,
        @Param("otherStructureId") String otherStructureId,
        @Param("filter") String filter,
        Pageable pageable
    );

    /**
     * Pages through the rows whose id appears in the ids array. The Java String[] is cast to
     * text[] and tested with ANY, so an empty array returns no rows. When filter is non-empty, a
     * row is kept if any of eight text columns contains it, ignoring case. A NULL column only
     * fails its own branch. LIKE treats % and _ in the filter as wildcards, so the filter 5_0
     * matches 500 and 510. No structure restriction is applied here.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.id = ANY(CAST(:ids AS text[])) " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", 
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
                    "WHERE e.id = ANY(CAST(:ids AS text[])) " +
                    "AND e.delete_at IS NULL " +
                    "AND (:filter IS NULL OR :filter = '' OR " +
                    "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findByListIdWithFilter(@Param("ids") String[] ids, @Param("filter") String filter, Pageable pageable);

    /**
     * Same id-array and eight-column filter as the previous search, plus an exact structure_id
     * match. Ids belonging to other structures are silently dropped from both the page and the
     * total. The count query repeats every condition, so any edit must be mirrored there or page
     * totals will drift.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.id = ANY(CAST(:ids AS text[])) " +
            "AND e.delete_at IS NULL " +
            "AND e.structure_id = :structureId " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))",
            countQuery = "SELECT COUNT(*) " +
                    "FROM equipement e " +
                    "WHERE e.id = ANY(CAST(:ids AS text[])) " +
                    "AND e.delete_at IS NULL " +
                    "AND e.structure_id = :structureId " +
                    "AND (:filter IS NULL OR :filter = '' OR " +
                    "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                    "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
    Page<Equipement> findByListIdAndStructureIdWithFilter
        (@Param("ids") String[] ids, @Param("filter") String filter, Pageable pageable, @Param("structureId") String structureId);

    /**
     * Version native limitée (LIMIT), triée par pertinence de la recherche
     * Cherche les équipements qui ne sont pas des PLAT, BOISSON ou COCKTAIL
     */
    @Query(value = "SELECT * FROM (" +
            "    SELECT e.* " +
            "    FROM equipement e " +
            "    WHERE e.structure_id = :structureId " +
            "    AND (" +
            "            (:userHasNoDepartement = true AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0))" +
            "            OR (:userHasNoDepartement = false AND (" +
            "                    e.departement_list IS NULL OR " +
            "                    array_length(e.departement_list, 1) IS NULL OR " +
            "                    array_length(e.departement_list, 1) = 0 OR " +
            "                    EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:arrayDeptIds AS text[])))" +
            "            ))" +
            "        ) " +
            "    AND e.delete_at IS NULL " +
            "    AND (COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "         AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "    AND (e.equipement_type IS NULL OR e.equipement_type NOT IN ('PLAT', 'BOISSON','COCKTAIL')) " +
            "    AND (:filter IS NULL OR :filter = '' OR ( " +
            "           LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) " +
            "            OR similarity(LOWER(e.name), LOWER(:filter)) > CAST(:similarityThreshold AS float) " +
            "            OR levenshtein(LOWER(e.name), LOWER(:filter)) <= CAST(:levenshteinThreshold AS int) " +
            "            OR LOWER(COALESCE(e.description, '')) LIKE LOWER(CONCAT('%', :filter, '%')) " +
            "            OR similarity(LOWER(LEFT(COALESCE(e.description, ''), 255)), LOWER(LEFT(:filter, 255))) > CAST(:similarityThreshold AS float) " +
            "            OR levenshtein(LOWER(LEFT(COALESCE(e.description, ''), 255)), LOWER(LEFT(:filter, 255))) <= CAST(:levenshteinThreshold AS int) " +
            "        )) " +
            "    AND (:categoryId IS NULL OR :categoryId = '' OR e.category_id = :categoryId) " +
            "    AND (:codeBar IS NULL OR :codeBar = '' OR LOWER(e.code_bar) = LOWER(:codeBar))" +
            ") sub " +
            "ORDER BY " +
            "    CASE WHEN :filter IS NULL OR :filter = '' THEN 0 ELSE " +
            "        GREATEST(" +
            "            similarity(LOWER(sub.name), LOWER(:filter)), " +
            "            1.0 / (1.0 + levenshtein(LOWER(sub.name), LOWER(:filter))), " +
            "            similarity(LOWER(LEFT(COALESCE(sub.description, ''), 255)), LOWER(LEFT(:filter, 255))), " +
            "            1.0 / (1.0 + levenshtein(LOWER(LEFT(COALESCE(sub.description, ''), 255)), LOWER(LEFT(:filter, 255)))) " +
            "        ) " +
            "    END DESC, " +
            "    sub.name ASC " +
            "LIMIT :limit",
            nativeQuery = true)
    List<Equipement> findAllEquipementsVente(
        @Param("structureId") String structureId,
        @Param("userHasNoDepartement") boolean userHasNoDepartement,
        @Param("arrayDeptIds") String[] arrayDeptIds,
        @Param("filter") String filter,
        @Param("categoryId") String categoryId,
        @Param("codeBar") String codeBar,
        @Param("similarityThreshold") double similarityThreshold,
        @Param("levenshteinThreshold") int levenshteinThreshold,
        @Param("limit") int limit
    );
    /**
     * Version optimisée pour la recherche rapide par code-barres uniquement
     * Quand il y a un code-barres, on retourne directement les équipements qui matchent
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "     AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "AND (e.equipement_type IS NULL OR e.equipement_type NOT IN ('PLAT', 'BOISSON','COCKTAIL')) " +
            "AND LOWER(e.code_bar) = LOWER(:codeBar) " +
            "AND (" +
            "        (:userHasNoDepartement = true AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0))" +
            "        OR (:userHasNoDepartement = false AND (" +
            "                e.departement_list IS NULL OR " +
            "                array_length(e.departement_list, 1) IS NULL OR " +
            "                array_length(e.departement_list, 1) = 0 OR " +
            "                EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:arrayDeptIds AS text[])))))" +
            ") " +
            "LIMIT :limit",
            nativeQuery = true)
    List<Equipement> findAllEquipementsVenteCodeBar(
        @Param("structureId") String structureId,
        @Param("userHasNoDepartement") boolean userHasNoDepartement,
        @Param("arrayDeptIds") String[] arrayDeptIds,
        @Param("codeBar") String codeBar,
        @Param("limit") int limit
    );


    /**
     * Barcode lookup for PLAT, BOISSON, COCKTAIL and SERVICE rows, compared case-insensitively
     * with the whole code. Example: ab12 matches AB12, but AB1 does not match. Rows with a NULL
     * code_bar never match. No complement exclusion or department restriction applies, and LIMIT
     * caps how many rows come back.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND e.equipement_type IN ('PLAT', 'BOISSON', 'COCKTAIL', 'SERVICE') " +
            "AND LOWER(e.code_bar) = LOWER(:codeBar) " +
            "LIMIT :limit",
            nativeQuery = true)
    List<Equipement> findAllEquipementsRestoCodeBar(
            @Param("structureId") String structureId,
            @Param("codeBar") String codeBar,
            @Param("limit") int limit
    );

    /**
     * Paged search over the active PRODUIT and FORFAITS rows of a structure. A null or empty
     * filter returns them all. Otherwise a row is kept if name, trock_name, sub_category,
     * code_bar, code_n_p_i_u, numero_de_lot, description or category contains the filter, ignoring
     * case. For example, the filter lab keeps a row whose category is Laboratoire even if its name
     * does not match. Rows are ordered by name. The count query has no ORDER BY because it only
     * counts.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " +  
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))" +
            "ORDER BY name ASC",
            nativeQuery = true, countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllEquipementsByStructureId(@Param("structureId") String structureId, @Param("filter") String filter, Pageable pageable);


    /**
     * Version native avec pagination - utilise la vraie pagination PostgreSQL avec LIMIT/OFFSET
     * Cherche les équipements d'une structure liés à un fournisseur spécifique
     */
    @Query(value = "SELECT e.* " +
            "FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (((COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "      AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "     AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))) " +
            "OR e.equipement_type = 'FORFAITS') " +
            "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '')" +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))" +
            "ORDER BY name ASC",
            nativeQuery = true, 
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (((COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "      AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "      AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "           OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "           OR (e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "           OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))) " +
            "OR e.equipement_type = 'FORFAITS') " +
            "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '') " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllEquipementsByStructureIdAndFournisseurId(
        @Param("structureId") String structureId, 
        @Param("fournisseurId") String fournisseurId, 
        @Param("filter") String filter, 
        Pageable pageable
    );

    /**
     * Version native avec pagination - utilise la vraie pagination PostgreSQL avec LIMIT/OFFSET
     * Cherche les équipements d'une structure liés à un fournisseur et des départements spécifiques
     */
    @Query(value = "SELECT e.* " +
            "FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND ((COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "      AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "     AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))) " +
            "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '') " +
            "AND (\n" +
            "    :arrayDeptIds IS NULL \n" +
            "    OR array_length(CAST(:arrayDeptIds AS text[]), 1) IS NULL\n" +
            "    OR e.departement_list && CAST(:arrayDeptIds AS text[])\n" +
            ") " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "ORDER BY name ASC",
            nativeQuery = true, 
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND ((COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "      AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "      AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "           OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "           OR (e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "           OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))) " +
            "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '') " +
            "AND (\n" +
            "    :arrayDeptIds IS NULL \n" +
            "    OR array_length(CAST(:arrayDeptIds AS text[]), 1) IS NULL\n" +
            "    OR e.departement_list && CAST(:arrayDeptIds AS text[])\n" +
            ") " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllEquipementsByStructureIdAndFournisseurIdAndDepartementsId(
        @Param("structureId") String structureId, 
        @Param("fournisseurId") String fournisseurId, 
        @Param("arrayDeptIds") String[] arrayDeptIds, 
        @Param("filter") String filter, 
        Pageable pageable
    );

    /**
     * Paged list of the structure's stock-tracked rows with the same inline rules as the
     * stock-tracked constant: complements excluded, PRODUIT, BOISSON and EMBALLAGE unless
     * SANS_SUIVI, and PLAT only when DEFINI or NULL. FORFAITS rows are not included here, and no
     * supplier or department restriction applies. The eight-column text filter narrows the result
     * when it is non-empty.
     */
    @Query(value = "SELECT e.* " +
            "FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND ((COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "      AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "     AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))) " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))",
            nativeQuery = true, 
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND ((COALESCE(e.equipement_type, '') NOT IN ('COMPLEMENTS', 'COMPLEMENT', 'COMPLMENTS', 'ACCOMPAGNEMENT', 'SUPPLEMENT') " +
            "      AND COALESCE(e.accompagnement_est_supplement, false) = false) " +
            "     AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'EMBALLAGE' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') " +
            "          OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))) " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllEquipementsApprovissionnement(
        @Param("structureId") String structureId, 
        @Param("filter") String filter, 
        Pageable pageable
    );

    /**
     * Paged PRODUIT search with optional array filters. Each array is ignored when it is null or
     * empty, because array_length of an empty array is NULL. Example: categoryIds {} leaves
     * categories unrestricted, while {"c1"} keeps only rows with category_id c1. When
     * departementIds is set, a row must have at least one listed department in departement_list. A
     * NULL list unnests to no rows, so those rows are dropped. When fourniseurIds is set, rows
     * with a NULL fourniseur_id are dropped.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND e.equipement_type = 'PRODUIT' " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND e.equipement_type = 'PRODUIT' " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))")
    Page<Equipement> findAllEquipementsAdvanced(
        @Param("structureId") String structureId,
        @Param("filter") String filter,
        @Param("categoryIds") String[] categoryIds,
        @Param("departementIds") String[] departementIds,
        @Param("fourniseurIds") String[] fourniseurIds,
        Pageable pageable
    );

    /**
     * Gives the same row set as findAllEquipementsAdvanced for identical arguments, with the
     * PRODUIT condition written first. An empty array skips its condition. A non-empty array
     * requires a match, so rows with a NULL category, supplier or department list are excluded.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = 'PRODUIT' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = 'PRODUIT' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))")
    Page<Equipement> findAllEquipementsMagasinAdvanced(
        @Param("structureId") String structureId,
        @Param("filter") String filter,
        @Param("categoryIds") String[] categoryIds,
        @Param("departementIds") String[] departementIds,
        @Param("fourniseurIds") String[] fourniseurIds,
        Pageable pageable
    );

    /**
     * Pages the active SERVICE rows of a structure, with no text filter. A null or empty
     * departementIds returns every service. Otherwise only services whose departement_list shares
     * at least one id with the array are kept. Example: the array {"d1"} keeps a service listing
     * d1 and d2, but drops one with an empty or NULL list.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = 'SERVICE' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = 'SERVICE' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))))")
    Page<Equipement> findAllServicesByStructureIdAndDepartementIds(
        @Param("structureId") String structureId,
        @Param("departementIds") String[] departementIds,
        Pageable pageable
    );

    /**
     * SERVICE counterpart of the advanced search, adding serviceRangeTypes. When that array is
     * non-empty, service_range_type must equal one of its values. A NULL service_range_type then
     * fails the test. Each of the four arrays is skipped independently when it is null or empty,
     * and all active conditions must hold together.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = 'SERVICE' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[]))) " +
            "AND (:serviceRangeTypes IS NULL OR array_length(:serviceRangeTypes, 1) IS NULL OR e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = 'SERVICE' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[]))) " +
            "AND (:serviceRangeTypes IS NULL OR array_length(:serviceRangeTypes, 1) IS NULL OR e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])))")
    Page<Equipement> findAllServicesAdvanced(
        @Param("structureId") String structureId,
        @Param("filter") String filter,
        @Param("categoryIds") String[] categoryIds,
        @Param("departementIds") String[] departementIds,
        @Param("fourniseurIds") String[] fourniseurIds,
        @Param("serviceRangeTypes") String[] serviceRangeTypes,
        Pageable pageable
    );

    /**
     * Pages the active FORFAITS rows of a structure. It takes an optional department overlap test
     * and the eight-column text filter, but no category or supplier arrays. With both
     * departementIds and filter empty, every active forfait of the structure is returned.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = 'FORFAITS' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = 'FORFAITS' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllForfaitsByStructureIdAndDepartementIds(
        @Param("structureId") String structureId,
        @Param("departementIds") String[] departementIds,
        @Param("filter") String filter,
        Pageable pageable
    );

    /**
     * FORFAITS version of the advanced search. An empty category, department or supplier array
     * skips that condition. A non-empty one requires a match, so rows whose column or list is NULL
     * are excluded.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = 'FORFAITS' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = 'FORFAITS' " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
            "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
            "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
            "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))")
    Page<Equipement> findAllForfaitsAdvanced(
        @Param("structureId") String structureId,
        @Param("filter") String filter,
        @Param("categoryIds") String[] categoryIds,
        @Param("departementIds") String[] departementIds,
        @Param("fourniseurIds") String[] fourniseurIds,
        Pageable pageable
    );

    /**
     * Pages rows that are soft-deleted (delete_at set) and whose creation time falls within the
     * range. The range is not about when they were deleted. BETWEEN includes both ends, so a row
     * created exactly at endDate is returned. The text filter here checks only name, trock_name,
     * code_bar and code_n_p_i_u.
     */
    @Query(value = "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NOT NULL " +
            "AND e.create_at BETWEEN :startDate AND :endDate " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
            "",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NOT NULL " +
            "AND e.create_at BETWEEN :startDate AND :endDate " +
            "AND (:filter IS NULL OR :filter = '' OR " +
            "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        @Param("filter") String filter,
        Pageable pageable
    );


    /**
     * Bulk UPDATE on the produit_forfaits table rather than on equipement. It stamps delete_at on
     * every still-active link row that points at the given equipement id, and rows already deleted
     * keep their original timestamp. Because it is a modifying query, it must run inside a
     * transaction. clearAutomatically detaches loaded entities afterwards so that stale copies are
     * not reused.
     */
    @Modifying(clearAutomatically = true)
    @org.springframework.data.jpa.repository.Query(value = 
        "UPDATE produit_forfaits SET delete_at = CURRENT_TIMESTAMP WHERE equipement_id = :equipementId AND delete_at IS NULL", 
        nativeQuery = true)
    void softDeleteProduitForfaitsByEquipementId(@Param("equipementId") String equipementId);

    /**
     * Réinitialise le stock de tous les produits (PRODUIT) d'une structure à 0.
     * Met à jour qte_restante à 0 pour tous les équipements de type PRODUIT
     * non supprimés de la structure donnée.
     * @param structureId L'ID de la structure dont on veut réinitialiser les stocks
     */
    @Modifying(clearAutomatically = true)
    @Query(value = "UPDATE equipement SET qte_restante = 0, update_at = CURRENT_TIMESTAMP " +
            "WHERE structure_id = :structureId " +
            "AND delete_at IS NULL " +
            "AND equipement_type = 'PRODUIT'", nativeQuery = true)
    void resetStockByStructureId(@Param("structureId") String structureId);

    /**
     * Suppression en masse (soft delete) de tous les produits (PRODUIT)
     * non encore supprimés d'une structure.
     */
    @Modifying(clearAutomatically = true)
    @Query(value = "UPDATE equipement SET delete_at = CURRENT_TIMESTAMP, update_at = CURRENT_TIMESTAMP, deleted_by = :deletedBy "
            + "WHERE structure_id = :structureId AND delete_at IS NULL AND equipement_type = 'PRODUIT'", nativeQuery = true)
    int deleteAllEquipementsByStructureId(@Param("structureId") String structureId, @Param("deletedBy") String deletedBy);

    /**
     * Nettoie les doublons PRODUIT actifs d'une structure sur la clé (name + code_bar):
     * ne garde que l'enregistrement le plus récent (update_at DESC, id DESC), supprime (soft) les autres.
     */
    @Modifying(clearAutomatically = true)
    @Query(value = "WITH ranked AS ("
            + "  SELECT id, "
            + "         ROW_NUMBER() OVER (PARTITION BY LOWER(TRIM(name)), LOWER(TRIM(code_bar)) ORDER BY update_at DESC, id DESC) AS rn "
            + "  FROM equipement "
            + "  WHERE structure_id = :structureId AND delete_at IS NULL AND equipement_type = 'PRODUIT'"
            + ") "
            + "UPDATE equipement e "
            + "SET delete_at = CURRENT_TIMESTAMP, update_at = CURRENT_TIMESTAMP "
            + "FROM ranked r "
            + "WHERE e.id = r.id AND r.rn > 1", nativeQuery = true)
    int cleanDuplicateEquipementsByStructureId(@Param("structureId") String structureId);

    /**
     * Charge les équipements correspondant aux IDs donnés,
     * dans l'ordre du tableau fourni
     */
    @Query(value = """
    SELECT *
            FROM equipement e
           WHERE e.id = ANY(:ids)
           ORDER BY array_position(CAST(:ids AS text[]), e.id)
           """, nativeQuery = true)
    List<Equipement> findAllByIdsOrdered(@Param("ids") String[] ids);

    /**
     * The path e.structure.id is used instead of structureId, and soft-deleted rows are excluded.
     * More than one active case-insensitive name match in the structure makes the Optional lookup
     * throw.
     */
    @Query("""
    SELECT e
    FROM Equipement e
    WHERE e.structure.id = :structureId
      AND LOWER(e.name) = LOWER(:name)
      AND e.deleteAt IS NULL
""")
    Optional<Equipement> findByStructureIdAndNameIgnoreCase(
            @Param("structureId") String structureId,
            @Param("name") String name
    );

    /**
     * Derived finder that keeps only the listed ids belonging to the given structure. Ids owned by
     * other structures are dropped without error, so comparing the result size with the input size
     * shows whether any id was rejected. It does not test deleteAt.
     */
    List<Equipement> findAllByIdInAndStructureId(List<String> ids, String structureId);

    /**
     * Réinitialise le stock (qte_restante = 0) pour une liste d'équipements donnés
     * @param equipementIds Liste des IDs des équipements à réinitialiser
     * @param structureId ID de la structure (pour vérification de sécurité)
     */
    @Modifying
    @Query("UPDATE Equipement e SET e.qteRestante = 0 WHERE e.id IN :equipementIds AND e.structureId = :structureId AND e.deleteAt IS NULL")
    void resetStockByEquipementIds(@Param("equipementIds") List<String> equipementIds, @Param("structureId") String structureId);

    /**
     * Matches rows whose departement_list array contains the given id as one element, using = ANY.
     * Rows with a NULL or empty list never match. The query has no structure or delete_at
     * condition.
     */
    @Query(value = """
            SELECT *
            FROM equipement e
            WHERE :departementId = ANY(e.departement_list)
            """, nativeQuery = true)
    List<Equipement> findByDepartementId(String departementId);

    /**
     * Returns true when at least one active row in the structure has exactly this name, ignoring
     * case. It uses COUNT(e) > 0, so several matches do not throw the way the Optional name lookup
     * does. Note that name is the first parameter and structureId the second.
     */
    @Query("""
    SELECT COUNT(e) > 0
    FROM Equipement e
    WHERE e.structureId = :structureId
      AND LOWER(e.name) = LOWER(:name)
      AND e.deleteAt IS NULL
""")
    boolean existsByNameIgnoreCaseAndStructureId(
            @Param("name") String name,
            @Param("structureId") String structureId
    );

}
