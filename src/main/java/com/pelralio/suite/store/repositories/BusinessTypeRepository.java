package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository pour la gestion des types d'activité
 */
@Repository
public interface BusinessTypeRepository extends JpaRepository<BusinessTypeModel, String> {

    /**
     * Trouve un type d'activité par son nom
     */
    Optional<BusinessTypeModel> findByName(String name);

    /**
     * Trouve tous les types d'activité disponibles
     */
    List<BusinessTypeModel> findByAvailableTrue();

    /**
     * Trouve les types d'activité par catégorie
     */
    List<BusinessTypeModel> findByCategory(BusinessCategory category);

    /**
     * Trouve les types d'activité disponibles par catégorie
     */
    List<BusinessTypeModel> findByCategoryAndAvailableTrue(BusinessCategory category);

    /**
     * Trouve les types d'activité par nom d'application
     */
    List<BusinessTypeModel> findByAppName(String appName);

    /**
     * Trouve les types d'activité disponibles par nom d'application
     */
    List<BusinessTypeModel> findByAppNameAndAvailableTrue(String appName);

    /**
     * Recherche les types d'activité par un terme de recherche dans le nom
     */
    List<BusinessTypeModel> findByNameContainingIgnoreCase(String name);

    /**
     * Recherche les types d'activité par un terme de recherche dans la description
     */
    List<BusinessTypeModel> findByDescriptionContainingIgnoreCase(String description);

    /**
     * Vérifie si un type d'activité existe par son nom
     */
    boolean existsByName(String name);

    /**
     * Trouve tous les types d'activité, triés par priorité
     */
    @Query("SELECT b FROM BusinessTypeModel b WHERE b.deleteAt IS NULL ORDER BY b.priority ASC, b.name ASC")
    List<BusinessTypeModel> findAllOrderByPriority();

    /**
     * Trouve tous les types d'activité disponibles, triés par priorité
     */
    @Query("SELECT b FROM BusinessTypeModel b WHERE b.available = true AND b.deleteAt IS NULL ORDER BY b.priority ASC, b.name ASC")
    List<BusinessTypeModel> findAllAvailableOrderByPriority();

    /**
     * Recherche avancée avec filtres multiples
     */
    @Query("SELECT b FROM BusinessTypeModel b WHERE b.deleteAt IS NULL " +
           "AND (:category IS NULL OR b.category = :category) " +
           "AND (:available IS NULL OR b.available = :available) " +
           "AND (:appName IS NULL OR b.appName = :appName) " +
           "AND (:searchTerm IS NULL OR " +
           "LOWER(b.name) LIKE LOWER(CONCAT('%', :searchTerm, '%')) OR " +
           "LOWER(b.description) LIKE LOWER(CONCAT('%', :searchTerm, '%'))) " +
           "ORDER BY b.priority ASC, b.name ASC")
    List<BusinessTypeModel> findWithFilters(
            @Param("category") BusinessCategory category,
            @Param("available") Boolean available,
            @Param("appName") String appName,
            @Param("searchTerm") String searchTerm
    );
}
