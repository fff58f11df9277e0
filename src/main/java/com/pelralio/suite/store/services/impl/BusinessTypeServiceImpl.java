/*
 * Manages business type records through the repository. Creation checks that the name is unique
 * and generates an id, updates copy fields one by one, deletion is soft, and availability can be
 * toggled. Lookups and searches pass straight to repository queries. Each write first loads the
 * record or checks the name, stamps updateAt and then saves. Reads run in read-only transactions,
 * while writes carry no transaction annotation of their own. On the update, delete and toggle
 * paths a missing id throws IllegalArgumentException instead of returning empty.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.repositories.BusinessTypeRepository;
import com.pelralio.suite.store.services.BusinessTypeService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessTypeServiceImpl implements BusinessTypeService {

    /**
     * Set once through constructor injection and used by every method; the class holds no other
     * state.
     */
    private final BusinessTypeRepository businessTypeRepository;

    @Autowired
    public BusinessTypeServiceImpl(BusinessTypeRepository businessTypeRepository) {
        this.businessTypeRepository = businessTypeRepository;
    }

    @Override
    public BusinessTypeModel createBusinessType(BusinessTypeModel businessType) {
        // Vérifier si un type avec le même nom existe déjà
        if (businessTypeRepository.existsByName(businessType.getName())) {
            // A duplicate name stops creation before any field is touched, so the argument is left
            // unchanged on failure.
            throw new IllegalArgumentException("Un type de business avec ce nom existe d\u00e9j\u00e0 : " + businessType.getName());
        }
        
        // Générer l'ID si pas fourni
        if (businessType.getId() == null || businessType.getId().isEmpty()) {
            // An id the caller supplies is kept as is; only a null or empty id is replaced with a
            // random UUID.
            businessType.setId(UUID.randomUUID().toString());
        }
        
        // createAt and updateAt come from two separate now() calls, so on a new record they can
        // differ very slightly.
        businessType.setCreateAt(OffsetDateTime.now());
        businessType.setUpdateAt(OffsetDateTime.now());
        
        return businessTypeRepository.save(businessType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getAllBusinessTypes() {
        // The ordering comes from the repository query; this service adds no sorting or filtering
        // of its own.
        return businessTypeRepository.findAllOrderByPriority();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<BusinessTypeModel> getBusinessTypeById(String id) {
        return businessTypeRepository.findById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<BusinessTypeModel> getBusinessTypeByName(String name) {
        return businessTypeRepository.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getAvailableBusinessTypes() {
        return businessTypeRepository.findAllAvailableOrderByPriority();
    }

    @Override
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getBusinessTypesByCategory(BusinessCategory category) {
        return businessTypeRepository.findByCategoryAndAvailableTrue(category);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getBusinessTypesByAppName(String appName) {
        return businessTypeRepository.findByAppNameAndAvailableTrue(appName);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> searchBusinessTypes(String searchTerm) {
        return businessTypeRepository.findByNameContainingIgnoreCase(searchTerm);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> searchBusinessTypesWithFilters(BusinessCategory category, Boolean available, String appName, String searchTerm) {
        // All four filters go unchanged to one repository query, and that query decides how a null
        // filter is treated.
        return businessTypeRepository.findWithFilters(category, available, appName, searchTerm);
    }

    @Override
    public BusinessTypeModel updateBusinessType(String id, BusinessTypeModel updatedBusinessType) {
        // Unlike getBusinessTypeById, which returns an empty Optional, a missing id here throws
        // IllegalArgumentException.
        BusinessTypeModel existingBusinessType = businessTypeRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Type de business non trouv\u00e9 avec l'ID : " + id));

        // Vérifier si le nom a changé et s'il y a des conflits
        if (!existingBusinessType.getName().equals(updatedBusinessType.getName()) &&
            businessTypeRepository.existsByName(updatedBusinessType.getName())) {
            // The existence check runs only when the name changes, so a record never collides with
            // its own name. For example, saving "Retail" as "Retail" skips the check, while
            // renaming "Retail" to "Food" fails if "Food" already exists.
            throw new IllegalArgumentException("Un type de business avec ce nom existe d\u00e9j\u00e0 : " + updatedBusinessType.getName());
        }

        // Mettre à jour les champs
        existingBusinessType.setName(updatedBusinessType.getName());
        // Each listed field is overwritten, with null too, so callers must send the full record.
        // id, createAt and deleteAt keep their stored values.
        existingBusinessType.setIconName(updatedBusinessType.getIconName());
        existingBusinessType.setDescription(updatedBusinessType.getDescription());
        existingBusinessType.setCategory(updatedBusinessType.getCategory());
        existingBusinessType.setAppName(updatedBusinessType.getAppName());
        existingBusinessType.setAvailable(updatedBusinessType.getAvailable());
        existingBusinessType.setDownloadLink(updatedBusinessType.getDownloadLink());
        existingBusinessType.setColor(updatedBusinessType.getColor());
        existingBusinessType.setPriority(updatedBusinessType.getPriority());
        existingBusinessType.setUpdateAt(OffsetDateTime.now());

        return businessTypeRepository.save(existingBusinessType);
    }

    @Override
    public void deleteBusinessType(String id) {
        BusinessTypeModel businessType = businessTypeRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Type de business non trouv\u00e9 avec l'ID : " + id));
        
        // Soft delete
        businessType.setDeleteAt(OffsetDateTime.now());
        // This is a soft delete: the row stays stored with deleteAt set, and findById in this
        // class still returns it.
        businessType.setUpdateAt(OffsetDateTime.now());
        businessTypeRepository.save(businessType);
    }

    @Override
    public BusinessTypeModel toggleBusinessTypeAvailability(String id) {
        BusinessTypeModel businessType = businessTypeRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Type de business non trouv\u00e9 avec l'ID : " + id));
        
        // Flips whatever value is stored, so true becomes false and false becomes true, and saves
        // it with a fresh updateAt.
        businessType.setAvailable(!businessType.getAvailable());
        businessType.setUpdateAt(OffsetDateTime.now());
        
        return businessTypeRepository.save(businessType);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsBusinessType(String id) {
        // Checks only the id, so a soft-deleted row still counts as existing.
        return businessTypeRepository.existsById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsBusinessTypeByName(String name) {
        return businessTypeRepository.existsByName(name);
    }
}
