package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.enums.CategoryType;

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
 * Repository pour la gestion des catégories
 */
@Repository
public interface CategoryRepository extends JpaRepository<Category, String>,
        JpaSpecificationExecutor<Category> {

    /**
     * Récupère toutes les catégories d'une structure et application
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId " +
           "AND c.apiObjetId = :apiObjetId " +
           "AND c.deleteAt IS NULL")
    Page<Category> findByStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            Pageable pageable);

    /**
     * Récupère les catégories d'une structure par date de création
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId " +
           "AND c.apiObjetId = :apiObjetId " +
           "AND c.deleteAt IS NULL " +
           "AND c.createAt BETWEEN :startDate AND :endDate")
    Page<Category> findAllByStructureIdAndApiObjetIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Récupère les catégories d'une structure par type
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId " +
           "AND c.apiObjetId = :apiObjetId " +
           "AND c.categoryType = :categoryType " +
           "AND c.deleteAt IS NULL")
    Page<Category> findAllByStructureIdAndApiObjetIdAndCategoryType(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            @Param("categoryType") CategoryType categoryType,
            Pageable pageable);

    /**
     * Récupère les catégories d'une structure par types multiples
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId " +
           "AND c.apiObjetId = :apiObjetId " +
           "AND c.categoryType IN :categoryTypes " +
           "AND c.deleteAt IS NULL")
    Page<Category> findAllByStructureIdAndApiObjetIdAndCategoryTypeIn(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            @Param("categoryTypes") List<CategoryType> categoryTypes,
            Pageable pageable);

    /**
     * Recherche une catégorie par titre, type, structure et application
     */
    Optional<Category> findByTitreAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String titre, CategoryType categoryType, String structureId, String apiObjetId);

    /**
     * Recherche une catégorie par titre (insensible à la casse), type, structure et application
     */
    @Query("SELECT c FROM Category c " +
           "WHERE c.structureId = :structureId " +
           "  AND c.apiObjetId = :apiObjetId " +
           "  AND c.categoryType = :categoryType " +
           "  AND LOWER(c.titre) = LOWER(:titre) " +
           "  AND c.deleteAt IS NULL ")
    Optional<Category> findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("titre") String titre,
            @Param("categoryType") CategoryType categoryType,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Récupère une catégorie par ID, structure et application
     */
    Optional<Category> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * Récupère plusieurs catégories par ID, structure et application
     */
    @Query("SELECT c FROM Category c WHERE c.id IN :ids " +
           "AND c.structureId = :structureId " +
           "AND c.apiObjetId = :apiObjetId " +
           "AND c.deleteAt IS NULL")
    List<Category> findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("ids") List<String> ids,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Récupère plusieurs catégories par ID et structure (ApiObjetId facultatif)
     */
    @Query("SELECT c FROM Category c WHERE c.id IN :ids " +
           "AND c.structureId = :structureId " +
           "AND c.deleteAt IS NULL")
    List<Category> findByIdInAndStructureIdAndDeleteAtIsNull(
            @Param("ids") List<String> ids,
            @Param("structureId") String structureId);

    /**
     * Récupère recherche catégories par structureId et catégorie type
     */
    List<Category> findAllByStructureIdAndCategoryTypeAndDeleteAtIsNull(String structureId, CategoryType categoryType);

    /**
     * Récupère catégories par structureId
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId AND c.deleteAt IS NULL ORDER BY c.priority ASC, c.titre ASC")
    List<Category> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId);

    /**
     * Cherche les categories par un ensemble de types de categories
     */
    @Query("SELECT c FROM Category c " +
            "WHERE c.categoryType IN :types " +
            "AND c.deleteAt IS NULL")
    List<Category> findAllByCategoryTypeInAndDeleteAtIsNull(@Param("types") List<CategoryType> types);

}
