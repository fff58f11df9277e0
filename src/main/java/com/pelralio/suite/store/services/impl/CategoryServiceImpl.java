/*
 * Handles categories scoped by structure and API object id. Creation runs after required-field
 * checks, and an update replaces the stored record while keeping its creation date. Deletion is
 * soft and also cleans up linked department rows and the department lists of equipment. Categories
 * can be found or created by title, and paged searches are built from CategorySpecification. The
 * class-level @Transactional wraps every public method, so the several repository writes in
 * deleteCategory commit or roll back together. Create, update and find-or-create all set createAt
 * and updateAt here and store a null description as an empty string.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.services.CategoryService;
import com.pelralio.suite.store.specifications.CategorySpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CategoryServiceImpl implements CategoryService {

    /**
     * Repositories are field-injected and shared by all methods; only deleteCategory uses the
     * equipment repository.
     */
    @Autowired
    private CategoryRepository categoryRepository;
    
    @Autowired
    private DepartementStructureidRepository departementStructureidRepository;
    
    @Autowired
    private EquipementRepository equipementRepository;

    @Override
    public Category createCategory(Category category) {
        // Validation des champs requis
        if (category.getStructureId() == null || category.getStructureId().trim().isEmpty()) {
            // Each check trims first, so a value of only spaces is rejected just like null. The
            // first failing check wins and nothing is saved.
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (category.getApiObjetId() == null || category.getApiObjetId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant API objet est requis");
        }
        if (category.getTitre() == null || category.getTitre().trim().isEmpty()) {
            throw new IllegalArgumentException("Le titre de la cat\u00e9gorie est requis");
        }
        
        // Définir les dates de création et de mise à jour
        category.setCreateAt(OffsetDateTime.now());
        category.setUpdateAt(OffsetDateTime.now());
        // Description is the only optional field given a default. For example, a category sent
        // with just structureId, apiObjetId and titre is stored with description "".
        if(category.getDescription() == null){
            category.setDescription("");
        }
        return categoryRepository.save(category);
    }

    /**
     * This only delegates, so it runs the same validation and defaults as createCategory, and any
     * rule added there applies here too.
     */
    @Override
    public Category createCategoryInOtherStructure(Category category) {
        // Même logique que createCategory mais explicite pour les autres structures
        return createCategory(category);
    }

    @Override
    public Category updateCategory(Category category) {
        if (category.getId() == null || category.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la cat\u00e9gorie est requis pour la mise \u00e0 jour");
        }
        
        // The stored record is loaded only to copy its createAt. The argument itself is what gets
        // saved, so every other field, deleteAt included, comes from the caller.
        Category existingCategory = categoryRepository.findById(category.getId())
            .orElseThrow(() -> new EntityNotFoundException("Cat\u00e9gorie non trouv\u00e9e avec l'ID: " + category.getId()));
        
        // Préserver la date de création
        category.setCreateAt(existingCategory.getCreateAt());
        category.setUpdateAt(OffsetDateTime.now());
        if(category.getDescription() == null){
            category.setDescription("");
        }
        return categoryRepository.save(category);
    }

    @Override
    public void deleteCategory(String id) {
        // Récupérer la catégorie à supprimer
        Category category = categoryRepository.findById(id)
            .orElseThrow(() -> new EntityNotFoundException("Cat\u00e9gorie non trouv\u00e9e avec l'ID: " + id));
        
        // Vérifier s'il y a des équipements associés à cette catégorie
        List<Equipement> associatedEquipements = equipementRepository.findByCategoryIdAndDeleteAtIsNull(category.getId());
        // This check runs before anything is changed, so a category still used by active equipment
        // is left untouched. For example, three linked equipments produce a message with the count
        // 3 and no deletion.
        if (!associatedEquipements.isEmpty()) {
            throw new IllegalArgumentException("Impossible de supprimer cette cat\u00e9gorie : elle est associ\u00e9e \u00e0 " + associatedEquipements.size() + " \u00e9quipement(s). Veuillez r\u00e9assigner ou supprimer les \u00e9quipements avant de supprimer la cat\u00e9gorie.");
        }

        // Soft delete de la catégorie
        category.setDeleteAt(OffsetDateTime.now());
        
        // Suppression des associations
        List<DepartementStructureid> existingDepartments = 
            departementStructureidRepository.findByDepartementId(id);
            
        // Here the category id is matched against departement ids, and each matching association
        // row is hard deleted, unlike the category itself.
        if (!existingDepartments.isEmpty()) {
            departementStructureidRepository.deleteAll(existingDepartments);
        }
        
        List<Equipement> equipementsFound = equipementRepository.findByDepartementId(id);
        // Each equipment found by that id loses every occurrence of it from its department list.
        // removeIf with Objects.equals also copes with null entries in the list.
        for (Equipement equipement : equipementsFound) {
            // Remove the deleted category ID from the equipment's department list
            equipement.getDepartementList().removeIf(deptId -> 
                Objects.equals(deptId, id));
        }
        // Equipment is saved before the category with its deleteAt. All of this runs in one
        // transaction, so a failure also rolls back the association deletes.
        equipementRepository.saveAll(equipementsFound);
        
        categoryRepository.save(category);
    }

    @Override
    public Optional<Category> getCategoryById(String id, String structureId, String apiObjetId) {
        // Scoped to the given structure and API object id. The repository method's name also asks
        // for rows with no deletion date.
        return categoryRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            id, structureId, apiObjetId
        );
    }

    @Override
    public Optional<Category> getCategoryByNameAndType(String name, CategoryType categoryType, String structureId, String apiObjetId) {
        return categoryRepository.findByTitreAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            name, categoryType, structureId, apiObjetId
        );
    }

    @Override
    public List<Category> findCategoryByListId(List<String> ids, String structureId, String apiObjetId) {
        // An id that matches no row in the given scope is simply absent from the result, and no
        // error reports it.
        return categoryRepository.findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(ids, structureId, apiObjetId);
    }


    @Override
    public Category saveIfNotExist(String name, CategoryType categoryType, String structureId, String apiObjetId) {
        // A null or blank name becomes "" and is rejected. A valid name is trimmed before both the
        // lookup and the save, so "  Boissons " matches "Boissons" and is stored as "Boissons".
        String titre = name == null ? "" : name.trim();
        if (titre.isEmpty()) {
            throw new IllegalArgumentException("Le nom de la cat\u00e9gorie est requis");
        }
        try {
            // The lookup ignores case, so "boissons" finds an existing "Boissons" and returns it
            // instead of creating a second one.
            Optional<Category> existingCategory = categoryRepository.findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                titre, categoryType, structureId, apiObjetId);
            if (existingCategory.isPresent()) {
                return existingCategory.get();
            }
        } catch (IncorrectResultSizeDataAccessException plusieurs) {
            // If several rows match when case is ignored, such as "Boissons" and "BOISSONS", the
            // single-result query throws. The method then neither reuses a row nor creates a new
            // one.
            throw new IllegalArgumentException(
                "Plusieurs cat\u00e9gories portent ce titre avec une casse diff\u00e9rente. "
                    + "Corrigez la ligne : aucune fusion et aucune nouvelle cat\u00e9gorie.");
        }

        // Unlike createCategory, this path does not check structureId and apiObjetId for blanks
        // before saving the new row.
        Category newCategory = new Category();
        newCategory.setTitre(titre);
        newCategory.setCategoryType(categoryType);
        newCategory.setStructureId(structureId);
        newCategory.setApiObjetId(apiObjetId);
        newCategory.setCreateAt(OffsetDateTime.now());
        newCategory.setUpdateAt(OffsetDateTime.now());
        if(newCategory.getDescription() == null){
            newCategory.setDescription("");
        }
        
        return categoryRepository.save(newCategory);
    }

    @Override
    public Page<Category> findAllCategorys(String structureId, String apiObjetId, Pageable pageable, String filter) {
        // Passes a null column filter list on, and CategorySpecification decides what null means.
        return findAllCategorys(structureId, apiObjetId, pageable, filter, null);
    }
    
    @Override
    public Page<Category> findAllCategorys(String structureId, String apiObjetId, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        Specification<Category> spec = CategorySpecification.findByStructureWithFilters(structureId, apiObjetId, filter, columnFilters);
        // Filtering is left to the specification, while paging and sorting follow the caller's
        // Pageable.
        return categoryRepository.findAll(spec, pageable);
    }

    @Override
    public Page<Category> findAllCategorysByCreateDateBetween(String structureId, String apiObjetId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return categoryRepository.findAllByStructureIdAndApiObjetIdAndCreateDateBetween(
            structureId, apiObjetId, startDate, endDate, pageable
        );
    }

    @Override
    public Page<Category> findAllCategorysByType(CategoryType categoryType, String structureId, String apiObjetId, Pageable pageable, String filter) {
        return findAllCategorysByType(categoryType, structureId, apiObjetId, pageable, filter, null);
    }
    
    @Override
    public Page<Category> findAllCategorysByType(CategoryType categoryType, String structureId, String apiObjetId, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        Specification<Category> spec = CategorySpecification.findByStructureAndTypeWithFilters(categoryType, structureId, apiObjetId, filter, columnFilters);
        return categoryRepository.findAll(spec, pageable);
    }

    @Override
    public Page<Category> findAllCategorysByListType(List<CategoryType> categoryTypes, String structureId, String apiObjetId, Pageable pageable) {
        // Passes null for both the text filter and the column filters.
        return findAllCategorysByListType(categoryTypes, structureId, apiObjetId, pageable, null, null);
    }
    
    @Override
    public Page<Category> findAllCategorysByListType(List<CategoryType> categoryTypes, String structureId, String apiObjetId, Pageable pageable, String filter, List<ColumnFilterDTO> columnFilters) {
        Specification<Category> spec = CategorySpecification.findByStructureAndTypesWithFilters(categoryTypes, structureId, apiObjetId, filter, columnFilters);
        return categoryRepository.findAll(spec, pageable);
    }
}
