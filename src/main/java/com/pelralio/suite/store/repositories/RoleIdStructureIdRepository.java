package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RoleIdStructureId;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository pour l'entité {@link RoleIdStructureId}.
 * 
 * Fournit les opérations CRUD et des requêtes personnalisées pour gérer les
 * associations rôle-structure des utilisateurs.
 * 
 * @see RoleIdStructureId
 * @see JpaRepository
 */
@Repository
public interface RoleIdStructureIdRepository extends JpaRepository<RoleIdStructureId, String> {

    /**
     * Recherche les associations rôle-structure par ID de compte utilisateur,
     * excluant les éléments supprimés
     * 
     * @param userAccountId identifiant du compte utilisateur
     * @return liste des associations non supprimées
     */
    List<RoleIdStructureId> findByUserAccountIdAndDeleteAtIsNull(String userAccountId);

    /**
     * Recherche les associations rôle-structure par ID de structure
     * 
     * @param structureId identifiant de la structure
     * @return liste des associations
     */
    List<RoleIdStructureId> findByStructureId(String structureId);

    /**
     * Recherche les associations rôle-structure actives par ID de structure
     *
     * @param structureId identifiant de la structure
     * @return liste des associations non supprimées
     */
    List<RoleIdStructureId> findByStructureIdAndDeleteAtIsNull(String structureId);

    /**
     * Recherche les associations actives pour un ensemble d'utilisateurs dans une structure
     *
     * @param structureId    identifiant de la structure
     * @param userAccountIds identifiants des comptes utilisateurs
     * @return liste des associations non supprimées pour ces utilisateurs dans cette structure
     */
    List<RoleIdStructureId> findByStructureIdAndUserAccountIdInAndDeleteAtIsNull(
            String structureId, Collection<String> userAccountIds);

    /**
     * Recherche les associations rôle-structure par ID de rôle
     * 
     * @param roleId identifiant du rôle
     * @return liste des associations
     */
    List<RoleIdStructureId> findByRoleId(String roleId);

    /**
     * Recherche les associations rôle-structure non supprimées pour un rôle donné.
     *
     * @param roleId identifiant du rôle
     * @return liste des associations non supprimées
     */
    List<RoleIdStructureId> findByRoleIdAndDeleteAtIsNull(String roleId);

    /**
     * Recherche les associations rôle-structure par ID de l'application
     * 
     * @param apiObjetId identifiant de l'application
     * @return liste des associations
     */
    List<RoleIdStructureId> findByApiObjetId(String apiObjetId);

    /**
     * Recherche les associations rôle-structure par utilisateur et structure
     * 
     * @param userAccountId identifiant du compte utilisateur
     * @param structureId   identifiant de la structure
     * @return liste des associations
     */
    @Query("SELECT r FROM RoleIdStructureId r WHERE r.userAccountId = :userAccountId AND r.structureId = :structureId")
    List<RoleIdStructureId> findByUserAccountIdAndStructureId(@Param("userAccountId") String userAccountId,
                                                               @Param("structureId") String structureId);

    /**
     * Recherche une association rôle-structure spécifique
     * 
     * @param userAccountId identifiant du compte utilisateur
     * @param structureId   identifiant de la structure
     * @param roleId        identifiant du rôle
     * @return association si trouvée, Optional.empty() sinon
     */
    @Query("SELECT r FROM RoleIdStructureId r WHERE r.userAccountId = :userAccountId AND r.structureId = :structureId AND r.roleId = :roleId")
    Optional<RoleIdStructureId> findByUserAccountIdAndStructureIdAndRoleId(
            @Param("userAccountId") String userAccountId,
            @Param("structureId") String structureId,
            @Param("roleId") String roleId);

    /**
     * Supprime toutes les associations rôle-structure d'un utilisateur dans une structure
     *
     * @param userAccountId identifiant du compte utilisateur
     * @param structureId   identifiant de la structure
     */
    void deleteByUserAccountIdAndStructureId(String userAccountId, String structureId);
}
