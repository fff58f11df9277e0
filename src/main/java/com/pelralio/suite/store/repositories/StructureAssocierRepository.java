package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.StructureAssocier;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Repository pour la gestion des associations entre structures.
 * 
 * Permet de gérer les relations d'affiliation entre structures.
 */
@Repository
public interface StructureAssocierRepository extends JpaRepository<StructureAssocier, String>, 
       JpaSpecificationExecutor<StructureAssocier> {

    /**
     * Cherche une association par structure source et structure destination.
     */
    Optional<StructureAssocier> findByStructureSourceIdAndStructureDestinationIdAndDeleteAtIsNull(
            String structureSourceId, String structureDestinationId);

    /**
     * Récupère toutes les associations d'une structure source.
     */
    List<StructureAssocier> findByStructureSourceIdAndDeleteAtIsNull(String structureSourceId);

    /**
     * Récupère toutes les associations d'une structure destination.
     */
    List<StructureAssocier> findByStructureDestinationIdAndDeleteAtIsNull(String structureDestinationId);

    /**
     * Récupère toutes les associations pour une application.
     */
    List<StructureAssocier> findByApiObjetIdAndDeleteAtIsNull(String apiObjetId);

    /**
     * Teste l'existence d'une association.
     */
    boolean existsByStructureSourceIdAndStructureDestinationIdAndDeleteAtIsNull(
            String structureSourceId, String structureDestinationId);

    /**
     * Récupère toutes les associations d'une structure source (sans filtre deleteAt).
     */
    List<StructureAssocier> findByStructureSourceId(String structureSourceId);

    /**
     * Récupère toutes les associations pour une structure destination (sans filtre deleteAt).
     */
    List<StructureAssocier> findByStructureDestinationId(String structureDestinationId);

    /**
     * Récupère les associations entre deux structures (sans filtre deleteAt).
     */
    List<StructureAssocier> findByStructureSourceIdAndStructureDestinationId(
            String structureSourceId, String structureDestinationId);
}
