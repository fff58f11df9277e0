package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.StructureAssocier;

import java.util.List;
import java.util.Optional;

public interface StructureAssocierService {

    // ==================== CRÉATION ====================

    /**
     * Lie deux structures ensemble
     * @param structureAssocier L'entité contenant les informations de liaison
     * @return La liaison créée
     */
    StructureAssocier linkStructureTogether(StructureAssocier structureAssocier);

    // ==================== RÉCUPÉRATION ====================

    /**
     * Récupère une liaison par son ID
     * @param id L'ID de la liaison
     * @return Option contenant la liaison si trouvée
     */
    Optional<StructureAssocier> getStructureAssocierById(String id);

    /**
     * Récupère toutes les liaisons où une structure donnée est source
     * @param sourceStructureId L'ID de la structure source
     * @return Liste des structures associées
     */
    List<StructureAssocier> getStructureAssociersBySourceId(String sourceStructureId);

    /**
     * Récupère toutes les liaisons où une structure donnée est destination
     * @param destinationStructureId L'ID de la structure destination
     * @return Liste des structures associées
     */
    List<StructureAssocier> getStructureAssociersByDestinationId(String destinationStructureId);

    /**
     * Récupère toutes les liaisons pour un apiObjetId donné
     * @param apiObjetId L'ID de l'objet API
     * @return Liste des structures associées
     */
    List<StructureAssocier> getStructureAssociersByApiObjetId(String apiObjetId);

    // ==================== SUPPRESSION ====================


    /**
     * Supprime une liaison par son ID
     * @param id L'ID de la liaison
     */
    void deleteStructureAssocier(String id);

    // ==================== VÉRIFICATIONS ====================

    /**
     * Vérifie si une liaison existe entre deux structures
     * @param sourceStructureId L'ID de la structure source
     * @param destinationStructureId L'ID de la structure destination
     * @return true si la liaison existe
     */
    boolean existsLink(String sourceStructureId, String destinationStructureId);
}
