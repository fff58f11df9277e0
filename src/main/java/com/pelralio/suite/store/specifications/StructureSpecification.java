package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.models.Structure;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Spécifications JPA pour les requêtes dynamiques sur Structure
 * 
 * Ces méthodes permettent de construire des requêtes dynamiques avec filtres
 * conditionnels.
 */
public class StructureSpecification {

    /**
     * Spécification pour récupérer les structures d'un API Objet avec filtre optionnel
     * 
     * @param apiObjetId ID de l'API Objet (optionnel)
     * @param filter Filtre de recherche optionnel (sur name, email, adresse)
     * @return Specification pour la requête dynamique
     */
    public static Specification<Structure> findByApiObjetIdWithFilters(
            String apiObjetId, String filter) {
        
        // Unlike the other specifications here, apiObjetId is optional: when null or blank,
        // structures from every API Objet are returned.
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Structures non supprimées, et apiObjetId s'il est fourni
            predicates.add(criteriaBuilder.isNull(root.get("deleteAt")));
            if (apiObjetId != null && !apiObjetId.trim().isEmpty()) {
                predicates.add(criteriaBuilder.equal(root.get("apiObjetId"), apiObjetId));
            }
            
            // Filtre optionnel : recherche dans name, email, adresse
            if (filter != null && !filter.trim().isEmpty()) {
                // The filter is checked with trim() but not trimmed before use, so surrounding
                // spaces stay in the pattern; " abc " matches only values containing those spaces.
                String searchPattern = "%" + filter.toLowerCase() + "%";
                Predicate namePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("name")), 
                    searchPattern
                );
                Predicate emailPredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("email")), 
                    searchPattern
                );
                Predicate adressePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("adresse")), 
                    searchPattern
                );
                // A match in any one of name, email or adresse is enough; the OR group is then
                // ANDed with the other predicates. A row whose field is null fails the LIKE on
                // that field only.
                predicates.add(criteriaBuilder.or(namePredicate, emailPredicate, adressePredicate));
            }
            
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Spécification pour récupérer toutes les structures avec filtre optionnel
     * 
     * @param apiObjetId ID de l'API Objet (obligatoire)
     * @param currentStructureId ID de la structure actuelle (non utilisé dans le filtrage)
     * @param filter Filtre de recherche optionnel (sur name, email, adresse)
     * @return Specification pour la requête
     */
    public static Specification<Structure> findAllStructuresSpec(
            String apiObjetId, String currentStructureId, String filter) {
        
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Filtre obligatoire : apiObjetId
            predicates.add(criteriaBuilder.isNull(root.get("deleteAt")));
            // apiObjetId is not checked for null here; with a null it becomes an equality against
            // null, which matches no rows in SQL.
            predicates.add(criteriaBuilder.equal(root.get("apiObjetId"), apiObjetId));
            
            // Filtre optionnel : recherche dans name, email, adresse
            if (filter != null && !filter.trim().isEmpty()) {
                // As above, the untrimmed filter is lowercased into the pattern, so leading or
                // trailing spaces take part in the match.
                String searchPattern = "%" + filter.toLowerCase() + "%";
                Predicate namePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("name")), 
                    searchPattern
                );
                Predicate emailPredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("email")), 
                    searchPattern
                );
                Predicate adressePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("adresse")), 
                    searchPattern
                );
                predicates.add(criteriaBuilder.or(
                    namePredicate, 
                    emailPredicate, 
                    adressePredicate
                ));
            }
            
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Spécification pour récupérer les structures non liées avec filtre optionnel
     * 
     * @param apiObjetId ID de l'API Objet (obligatoire)
     * @param currentStructureId ID de la structure actuelle à exclure
     * @param linkedStructureIds Liste des IDs des structures déjà liées à exclure
     * @param filter Filtre de recherche optionnel (sur name, email, adresse)
     * @return Specification pour la requête
     */
    public static Specification<Structure> findUnlinkedStructuresSpec(
            String apiObjetId, String currentStructureId, 
            List<String> linkedStructureIds, String filter) {
        
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Filtre obligatoire : apiObjetId et exclusion de la structure actuelle
            predicates.add(criteriaBuilder.isNull(root.get("deleteAt")));
            // The current structure is excluded only when its id is non-blank.
            predicates.add(criteriaBuilder.equal(root.get("apiObjetId"), apiObjetId));
            if (currentStructureId != null && !currentStructureId.trim().isEmpty()) {
                predicates.add(criteriaBuilder.notEqual(root.get("id"), currentStructureId));
            }
            
            // Exclusion des structures déjà liées
            if (linkedStructureIds != null && !linkedStructureIds.isEmpty()) {
                // When linkedStructureIds is null or empty, no exclusion is added and every other
                // structure of the API Objet is returned.
                predicates.add(criteriaBuilder.not(
                    root.get("id").in(linkedStructureIds)
                ));
            }
            
            // Filtre optionnel : recherche dans name, email, adresse
            if (filter != null && !filter.trim().isEmpty()) {
                // Untrimmed filter: surrounding spaces remain in the LIKE pattern.
                String searchPattern = "%" + filter.toLowerCase() + "%";
                Predicate namePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("name")), 
                    searchPattern
                );
                Predicate emailPredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("email")), 
                    searchPattern
                );
                Predicate adressePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("adresse")), 
                    searchPattern
                );
                predicates.add(criteriaBuilder.or(
                    namePredicate, 
                    emailPredicate, 
                    adressePredicate
                ));
            }
            
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Spécification pour récupérer les structures liées avec filtre optionnel
     * 
     * @param apiObjetId ID de l'API Objet (obligatoire)
     * @param currentStructureId ID de la structure actuelle à exclure
     * @param linkedStructureIds Liste des IDs des structures liées à inclure
     * @param filter Filtre de recherche optionnel (sur name, email, adresse)
     * @return Specification pour la requête
     */
    public static Specification<Structure> findLinkedStructuresSpec(
            String apiObjetId, String currentStructureId, 
            List<String> linkedStructureIds, String filter) {
        
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            
            // Filtre obligatoire : apiObjetId et exclusion de la structure actuelle
            predicates.add(criteriaBuilder.isNull(root.get("deleteAt")));
            predicates.add(criteriaBuilder.equal(root.get("apiObjetId"), apiObjetId));
            if (currentStructureId != null && !currentStructureId.trim().isEmpty()) {
                predicates.add(criteriaBuilder.notEqual(root.get("id"), currentStructureId));
            }
            
            // Filtre pour inclure seulement les structures liées
            if (linkedStructureIds != null && !linkedStructureIds.isEmpty()) {
                // When linkedStructureIds is null or empty, an always-false predicate is added
                // instead, so an empty list is returned.
                predicates.add(root.get("id").in(linkedStructureIds));
            } else {
                predicates.add(criteriaBuilder.disjunction());
            }
            
            // Filtre optionnel : recherche dans name, email, adresse
            if (filter != null && !filter.trim().isEmpty()) {
                // Untrimmed filter: surrounding spaces remain in the LIKE pattern.
                String searchPattern = "%" + filter.toLowerCase() + "%";
                Predicate namePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("name")), 
                    searchPattern
                );
                Predicate emailPredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("email")), 
                    searchPattern
                );
                Predicate adressePredicate = criteriaBuilder.like(
                    criteriaBuilder.lower(root.get("adresse")), 
                    searchPattern
                );
                predicates.add(criteriaBuilder.or(
                    namePredicate, 
                    emailPredicate, 
                    adressePredicate
                ));
            }
            
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
